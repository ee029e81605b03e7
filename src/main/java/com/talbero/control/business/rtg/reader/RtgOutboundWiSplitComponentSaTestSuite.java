/*
 * Runs once for each outbound move kind, yard move and vessel load, and checks that the sequencer
 * data provider splits an outbound move's work instruction into a lift WI and a carry WI. Each
 * test builds lane A with one crane covering the whole lane and an outbound move from A1 bay 1,
 * writes it through the harness, and runs the data provider for the lane. The resulting gkeys are
 * then checked inside sessions. A second provider run must not add more WIs. One test also moves
 * the unit between runs and checks that the move's end coordinate and the lift WI's to-position
 * follow it.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Tests that outbound moves get their work instruction split into a lift wi
 * and a carry wi by the sequencer data provider.
 */
@SuppressWarnings("Duplicates")
@RunWith(Parameterized.class)
public class RtgOutboundWiSplitComponentSaTestSuite extends BaseN4Test implements RtgMixin {

  /**
   * Set by the Parameterized runner through the constructor; every outbound move built by the
   * tests uses this kind.
   */
  private final WiMoveKindEnum _moveKind;

  public RtgOutboundWiSplitComponentSaTestSuite(WiMoveKindEnum inMoveKind) {
    _moveKind = inMoveKind;
  }

  /**
   * The name pattern "{0}" labels each of the two runs with its move kind.
   */
  @Parameterized.Parameters(name = "{0}")
  public static Collection<Object[]> data() {
    return Arrays.asList(new Object[][]{{WiMoveKindEnum.YardMove}, {WiMoveKindEnum.VeslLoad}});
  }


  /**
   * The split is expected while the truck is still only in transit, before it reaches the transfer
   * zone.
   */
  @Test
  public void testOutboundWithTruckInTransit() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    builder.createOutboundMove()
        .withMoveKind(_moveKind)
        .from(builder.coordinate("A1", 1, 1, 1))
        .withTruckInTransit();
    harness().writeModel(builder);

    IRtgModel result = runRtgSequencerDataProvider(builder.getLaneName());
    IRtgMove move = result.getMoves().get(0);
    assertSplitWiCreated(move);

    // split wi should not be created again
    assertSplitWiNotRecreated(builder.getLaneName());
  }

  /**
   * The truck has arrived at T1 and the move is marked for priority, so besides the split the lift
   * WI must carry the priority fetch state.
   */
  @Test
  public void testOutboundWithTruckArrivedAtTz() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    ICoordinate coord = builder.coordinate("T1", 1, 1, 1);
    builder.createOutboundMove()
        .withMoveKind(_moveKind)
        .from(builder.coordinate("A1", 1, 1, 1))
        .withTruckArrivedAt(coord)
        .withMarkedForPriority();
    harness().writeModel(builder);

    IRtgModel result = runRtgSequencerDataProvider(builder.getLaneName());
    IRtgMove move = result.getMoves().get(0);
    // Only the gkey is kept, because the entity is read again in a fresh session.
    long liftWiGkey = assertSplitWiCreated(move);
    assertLiftWiIsMarkedForPriority(liftWiGkey);

    // split wi should not be created again
    assertSplitWiNotRecreated(builder.getLaneName());
  }

  @Test
  public void testUpdateMoveEndCoord() throws Exception {
    Assume.assumeFalse("the wi split component does not update the position for gate moves",
                       WiMoveKindEnum.Delivery.equals(_moveKind));

    int updatedPosBayIndex = 3;

    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();
    IRtgMove rtgMove = builder.createOutboundMove()
        .withMoveKind(_moveKind)
        .from(builder.coordinate("A1", 1, 1, 1))
        .withTruckInTransit();
    harness().writeModel(builder);

    IRtgModel result = runRtgSequencerDataProvider(builder.getLaneName());
    IRtgMove move = result.getMoves().get(0);
    assertSplitWiCreated(move);

    // Corrects the unit's yard position to A1 bay 3 in its own session, so the next provider run
    // reads the new position. The coordinate is mapped to a yard position using a 20-foot basic
    // length.
    session().openAndRun(() -> {
                           ICoordinate newToPosition = builder.coordinate("A1", 3, 1, 1);
                           LocPosition position = RtgTestUtils.getYardPositionForCoordinate(newToPosition, EquipBasicLengthEnum.BASIC20);

                           UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, rtgMove.getUfvGkey());
                           ufv.correctPosition(position, false);
                         }
    );

    // The second run must refresh the existing split move: its end bay becomes 3, and the lift
    // WI's to-position bin matches the end coordinate's bin.
    IRtgModel newResult = runRtgSequencerDataProvider(builder.getLaneName());

    IRtgMove newMove = newResult.getMoves().get(0);
    Assert.assertEquals(3, newMove.getEndCoordinate().getFirstBayIndex());

    session().openAndRun(() -> {
                           WorkInstruction liftWi = getEntity(WorkInstruction.class, newMove.getLiftWiGkey());
                           Assert.assertEquals(newMove.getEndCoordinate().getBinGkey(), liftWi.getWiToPosition().getPosBin().getAbnGkey());

                         }
    );
  }

  /**
   * Opens its own session because the WI entity can only be loaded inside one.
   */
  private void assertLiftWiIsMarkedForPriority(long inLiftWiGkey) {
    session().openAndRun(() -> {
    WorkInstruction expectedLiftWi = getEntity(WorkInstruction.class, inLiftWiGkey);
    Assert.assertEquals("expected priority mark", WiEcStateEnum.PRIORITY_FETCH, expectedLiftWi.getWiEcStateFetch());
    });
  }

  /**
   * Checks that the move holds both gkeys, that the carry WI's previous WI is the lift WI, that
   * both share one move kind, and that the lift WI sits on the transfer work queue. Returns the
   * lift WI gkey.
   */
  private long assertSplitWiCreated(IRtgMove inMove) {
    Assert.assertNotNull("lift wi for split move should not be null", inMove.getLiftWiGkey());
    Assert.assertNotNull("Carry wi for split move should not be null", inMove.getCarryWiGkey());
    session().openAndRun(() -> {
                           WorkInstruction carryWi = getEntity(WorkInstruction.class, inMove.getCarryWiGkey());
                           WorkInstruction expectedLiftWi = carryWi.getPreviousWorkInstruction();
                           Assert.assertEquals("unexpected lift wi", expectedLiftWi.getWiGkey(), inMove.getLiftWiGkey());
                           Assert.assertEquals(expectedLiftWi.getWiMoveKind(), carryWi.getWiMoveKind());

                           // The transfer work queue is looked up by its configured name and
                           // compared by primary key.
                           WorkQueue transferWq = WorkQueue.findWorkQueue(WorkQueue.getTransferWqName());
                           Assert.assertEquals(expectedLiftWi.getWiWqPkey(), transferWq.getWqPkey());

                         }
    );
    return inMove.getLiftWiGkey();
  }

  /**
   * Runs the provider again and counts the current WIs of the first move's unit. Exactly two, the
   * lift WI and the carry WI, means the split was not repeated.
   */
  private void assertSplitWiNotRecreated(String inLaneName) {
    IRtgModel result = runRtgSequencerDataProvider(inLaneName);
    IRtgMove move = result.getMoves().get(0);
    session().openAndRun(() -> {
                           UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, move.getUfvGkey());
                           List<WorkInstruction> wiList = ufv.getCurrentWiList();
                           Assert.assertEquals(wiList.size(), 2); // lift wi and carry wi
                         }
    );
  }
}
