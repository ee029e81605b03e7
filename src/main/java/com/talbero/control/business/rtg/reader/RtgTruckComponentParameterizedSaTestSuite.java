/*
 * Runs every test below once per row of data(), covering the yard, vessel, rail and road move
 * kinds, so each of the eight tests runs four times. Each test builds a lane-A model with one
 * crane covering the whole lane and adds a single inbound or outbound move of the row's kind. It
 * then writes the model through the harness and runs the RTG sequencer data provider for that
 * lane. The assertions check how many moves come back and, when one does, its direction and truck
 * arrival stage. Inbound tests use only the row's inbound kind, and outbound tests only its
 * outbound kind.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Parameterized testing of truck behavior against all relevant move kinds.
 */
@RunWith(value = Parameterized.class)
public class RtgTruckComponentParameterizedSaTestSuite extends BaseN4Test implements RtgMixin {

  /**
   * Inbound move kind from the current row; the yard row uses YardMove for both directions, while
   * each other row pairs a discharge or receival with a load or delivery.
   */
  private final WiMoveKindEnum _inboundMoveKind;
  private final WiMoveKindEnum _outboundMoveKind;

  /**
   * The name pattern {0} labels each run with the row's first element, such as "rail", which is
   * why every row carries a string that the constructor does not store.
   */
  @Parameterized.Parameters(name = "{0}")
  public static Collection<Object[]> data() {
    return Arrays.asList(new Object[][]{
        {"yard", WiMoveKindEnum.YardMove, WiMoveKindEnum.YardMove},
        {"vessel", WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad},
        {"rail", WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad},
        {"road", WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery},
    });
  }

  /**
   * JUnit calls this once per row, passing the row's three elements in order; inName only serves
   * the run's display name.
   */
  public RtgTruckComponentParameterizedSaTestSuite(String inName,
                                                   WiMoveKindEnum inInboundMoveKind,
                                                   WiMoveKindEnum inOutboundMoveKind) {
    _inboundMoveKind = inInboundMoveKind;
    _outboundMoveKind = inOutboundMoveKind;
  }

  /**
   * Shared by the in-transit and arrived tests: it runs the data provider for the builder's lane
   * and requires exactly one resulting move. It then checks that this move has the source move's
   * container and a carry work instruction gkey, and returns it for the direction and stage
   * checks.
   */
  private IRtgMove getRtgMoveAndAssertBasics(RtgModelBuilder inBuilder,
                                             @NotNull String inSourceCntrId) {
    IRtgModel result = runRtgSequencerDataProvider(inBuilder.getLaneName());
    Assert.assertEquals("expecting one move", 1, result.getMoves().size());

    IRtgMove resultMove = result.getMoves().get(0);

    Assert.assertNotNull(resultMove);
    Assert.assertEquals(inSourceCntrId, resultMove.getContainerId());
    Assert.assertNotNull(resultMove.getCarryWiGkey());
    return resultMove;
  }

  private static void assertTruckInTransit(@NotNull IRtgMove inMove) {
    Assert.assertEquals(ITruckProperties.ArrivalStage.TRANSIT, inMove.getTruckArrivalStage());
  }

  private static void assertTruckArrivedAtTp(@NotNull IRtgMove inMove) {
    Assert.assertEquals(ITruckProperties.ArrivalStage.AT_TP, inMove.getTruckArrivalStage());
  }

  @Test
  public void testForInboundTruckNotDispatched() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    // The estimated move time one minute ahead matters for the rail row, because
    // RtgWiMoveFilterComponent excludes rail moves with no estimated move time; no truck state is
    // set here, unlike the tests below.
    IRtgMove sourceMove = builder.createInboundMove()
        .to(builder.coordinate("A1", 1, 1, 1))
        .withMoveKind(_inboundMoveKind)
        .withEmt(builder.nowPlus(1L, TimeUnit.MINUTES));

    harness().writeModel(builder);

    IRtgModel result = runRtgSequencerDataProvider(builder.getLaneName());
    // The expected count follows the move's own gate flag rather than the row, so the test holds
    // for whichever rows the model treats as gate moves.
    if (sourceMove.isGateMove()) {
      // gate moves without a dispatched truck are filtered out
      Assert.assertEquals("unexpected number of moves", 0, result.getMoves().size());
    } else {
      Assert.assertEquals("unexpected number of moves", 1, result.getMoves().size());
    }
  }

  @Test
  public void testForInboundTruckInTransitNoSplit() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    // Only a destination is given here; the split variant below differs only by adding a T1 source
    // coordinate.
    IRtgMove sourceMove = builder.createInboundMove()
        .to(builder.coordinate("A1", 1, 1, 1))
        .withMoveKind(_inboundMoveKind)
        .withTruckInTransit();

    harness().writeModel(builder);

    IRtgMove resultMove = getRtgMoveAndAssertBasics(builder, sourceMove.getContainerId());
    Assert.assertTrue(resultMove.isInbound());
    assertTruckInTransit(resultMove);
  }

  @Test
  public void testForInboundTruckInTransitSplit() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    // The T1 source is the only change from the no-split test, and the result must still be a
    // single inbound move in transit.
    IRtgMove sourceMove = builder.createInboundMove()
        .from(builder.coordinate("T1", 1, 1, 1))
        .to(builder.coordinate("A1", 1, 1, 1))
        .withMoveKind(_inboundMoveKind)
        .withTruckInTransit();

    harness().writeModel(builder);

    IRtgMove resultMove = getRtgMoveAndAssertBasics(builder, sourceMove.getContainerId());
    Assert.assertTrue(resultMove.isInbound());
    assertTruckInTransit(resultMove);
  }

  @Test
  public void testForInboundTruckArrived() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    // The truck arrives at the same T1 coordinate the move starts from, so the resulting move is
    // expected at the AT_TP stage rather than TRANSIT.
    IRtgMove sourceMove = builder.createInboundMove()
        .from(builder.coordinate("T1", 1, 1, 1))
        .to(builder.coordinate("A1", 1, 1, 1))
        .withMoveKind(_inboundMoveKind)
        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));

    harness().writeModel(builder);

    IRtgMove resultMove = getRtgMoveAndAssertBasics(builder, sourceMove.getContainerId());
    Assert.assertTrue(resultMove.isInbound());
    assertTruckArrivedAtTp(resultMove);
  }

  // == outbound ===================================================================================


  @Test
  public void testForOutboundTruckNotDispatched() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    // Mirrors the inbound not-dispatched case: the container is taken from A1, no destination is
    // given, and the move is due in one minute.
    IRtgMove sourceMove = builder.createOutboundMove()
        .from(builder.coordinate("A1", 1, 1, 1))
        .withMoveKind(_outboundMoveKind)
        .withEmt(builder.nowPlus(1L, TimeUnit.MINUTES));

    harness().writeModel(builder);

    IRtgModel result = runRtgSequencerDataProvider(builder.getLaneName());
    if (sourceMove.isGateMove()) {
      // gate moves without a dispatched truck are filtered out
      Assert.assertEquals("unexpected number of moves", 0, result.getMoves().size());
    } else {
      Assert.assertEquals("unexpected number of moves", 1, result.getMoves().size());
    }
  }

  @Test
  public void testForOutboundTruckInTransitNoSplit() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    // Only the A1 source is given; the split variant below adds a T1 destination.
    IRtgMove sourceMove = builder.createOutboundMove()
        .from(builder.coordinate("A1", 1, 1, 1))
        .withMoveKind(_outboundMoveKind)
        .withTruckInTransit();

    harness().writeModel(builder);

    IRtgMove resultMove = getRtgMoveAndAssertBasics(builder, sourceMove.getContainerId());
    Assert.assertTrue(resultMove.isOutbound());
    assertTruckInTransit(resultMove);
  }

  @Test
  public void testForOutboundTruckInTransitSplit() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    IRtgMove sourceMove = builder.createOutboundMove()
        .from(builder.coordinate("A1", 1, 1, 1))
        .to(builder.coordinate("T1", 1, 1, 1))
        .withMoveKind(_outboundMoveKind)
        .withTruckInTransit();

    harness().writeModel(builder);

    IRtgMove resultMove = getRtgMoveAndAssertBasics(builder, sourceMove.getContainerId());
    Assert.assertTrue(resultMove.isOutbound());
    assertTruckInTransit(resultMove);
  }

  @Test
  public void testForOutboundTruckArrived() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    // The truck waits at T1, which is this move's destination, whereas in the inbound arrived test
    // T1 is the source.
    IRtgMove sourceMove = builder.createOutboundMove()
        .from(builder.coordinate("A1", 1, 1, 1))
        .to(builder.coordinate("T1", 1, 1, 1))
        .withMoveKind(_outboundMoveKind)
        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));

    harness().writeModel(builder);

    IRtgMove resultMove = getRtgMoveAndAssertBasics(builder, sourceMove.getContainerId());
    Assert.assertTrue(resultMove.isOutbound());
    assertTruckArrivedAtTp(resultMove);
  }
}
