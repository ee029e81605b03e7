/*
 * Checks the urgent-road-move flag that the RTG sequencer sets on gate moves once a truck has
 * waited long enough since gate-in. Each test passes a wait time and counts of inbound and
 * outbound moves to runSequencerAndAssert. That method calls createMoves, which builds one truck's
 * moves in lane A, writes them, numbers their truck transactions 1, 2, 3… in creation order and
 * backdates the gate-in time. It then runs the sequencer with a config built from the two
 * threshold fields and checks the URGENT_ROAD_MOVE key on each move. The expected arrays fit a
 * cutoff of 30 + 20·k minutes for the move with sequence number k+1.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.portal.optimization.rtg.config.IRtgSequencerConfigProvider;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests the {@link RtgRoadTruckDelayComponent} class.
 *
 */
public class RtgRoadTruckDelayComponentSaTestSuite extends BaseN4Test implements RtgMixin {


  /**
   * Default wait, in minutes after gate-in, before the move with sequence number 1 is expected to
   * be urgent.
   */
  private static final Long MINUTES_FOR_FIRST_ROAD_MOVE_BECOMES_URGENT = 30L;
  /**
   * Default extra wait for each later move; with the 30-minute default the cutoffs fall at 30, 50,
   * 70 and 90 minutes.
   */
  private static final Long MINUTES_FOR_SUBSEQUENT_ROAD_MOVE_BECOMES_URGENT = 20L;

  /**
   * Boxed Long so a test can set it to null and check how the sequencer treats an unset threshold;
   * getTestConfigProvider reads it at call time.
   */
  private Long _minutesForFirstRoadMoveBecomesUrgent;
  private Long _minutesForSubsequentRoadMoveBecomesUrgent;

  @Before
  public void setUp() throws Exception {
    // Turns on TRACE logging for the component that sets the urgent flag, so its decisions appear
    // in the test log.
    _loggers.setLevel(RtgRoadTruckDelayComponent.class, Level.TRACE);

    // Resets both thresholds before every test, so a test that overrides one of them does not
    // change the defaults seen by the others.
    _minutesForFirstRoadMoveBecomesUrgent = MINUTES_FOR_FIRST_ROAD_MOVE_BECOMES_URGENT;
    _minutesForSubsequentRoadMoveBecomesUrgent = MINUTES_FOR_SUBSEQUENT_ROAD_MOVE_BECOMES_URGENT;
  }

  // -- 1 moves --

  @Test
  public void testRoadTruckDelayWith1Inbound0OutboundAfterGateIn() {
    // Zero minutes: the gate-in time equals the model's reference date, so no cutoff has passed.
    int minutesPassedSinceGateIn = 0;
    int inboundMoves = 1;
    int outboundMoves = 0;
    boolean[] expectedUrgent = new boolean[] { false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith1Inbound0OutboundAfter29Minutes() {
    // 29 minutes is one short of the 30-minute first cutoff, so the single move must stay
    // non-urgent.
    int minutesPassedSinceGateIn = 29;
    int inboundMoves = 1;
    int outboundMoves = 0;
    boolean[] expectedUrgent = new boolean[] { false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith1Inbound0OutboundAfter31Minutes() {
    // 31 minutes passes the 30-minute first cutoff by one minute.
    int minutesPassedSinceGateIn = 31;
    int inboundMoves = 1;
    int outboundMoves = 0;
    boolean[] expectedUrgent = new boolean[] { true };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  // -- 2 moves --

  @Test
  public void testRoadTruckDelayWith2Inbound0OutboundAfterGateIn() {
    int minutesPassedSinceGateIn = 0;
    int inboundMoves = 2;
    int outboundMoves = 0;
    // Two inbound moves are created as a twin carry; at gate-in time neither cutoff (30 or 50) has
    // passed.
    boolean[] expectedUrgent = new boolean[] { false, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith2Inbound0OutboundAfter31Minutes() {
    int minutesPassedSinceGateIn = 31;
    int inboundMoves = 2;
    int outboundMoves = 0;
    // The second move's cutoff is 30 + 20 = 50 minutes, so at 31 minutes only the first move is
    // urgent.
    boolean[] expectedUrgent = new boolean[] { true, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith2Inbound0OutboundAfter51Minutes() {
    int minutesPassedSinceGateIn = 51;
    int inboundMoves = 2;
    int outboundMoves = 0;
    // 51 minutes passes both 30 and 50, so both moves are urgent.
    boolean[] expectedUrgent = new boolean[] { true, true };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  // -- 3 moves --

  @Test
  public void testRoadTruckDelayWith2Inbound1OutboundAfterGateIn() {
    int minutesPassedSinceGateIn = 0;
    int inboundMoves = 2;
    int outboundMoves = 1;
    // Inbound moves get sequence numbers 1 and 2 and the outbound move gets 3, so the array order
    // is inbound, inbound, outbound.
    boolean[] expectedUrgent = new boolean[] { false, false, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith2Inbound1OutboundAfter31Minutes() {
    int minutesPassedSinceGateIn = 31;
    int inboundMoves = 2;
    int outboundMoves = 1;
    boolean[] expectedUrgent = new boolean[] { true, false, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith2Inbound1OutboundAfter51Minutes() {
    int minutesPassedSinceGateIn = 51;
    int inboundMoves = 2;
    int outboundMoves = 1;
    // At 51 minutes the outbound move, with sequence number 3 and a 70-minute cutoff, is still not
    // urgent.
    boolean[] expectedUrgent = new boolean[] { true, true, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith2Inbound1OutboundAfter71Minutes() {
    int minutesPassedSinceGateIn = 71;
    int inboundMoves = 2;
    int outboundMoves = 1;
    // 71 minutes passes the third cutoff of 30 + 2·20 = 70, so all three moves are urgent.
    boolean[] expectedUrgent = new boolean[] { true, true, true };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  // -- 4 moves --

  @Test
  public void testRoadTruckDelayWith2Inbound2OutboundAfterGateIn() {
    int minutesPassedSinceGateIn = 0;
    int inboundMoves = 2;
    int outboundMoves = 2;
    boolean[] expectedUrgent = new boolean[] { false, false, false, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith2Inbound2OutboundAfter31Minutes() {
    int minutesPassedSinceGateIn = 31;
    int inboundMoves = 2;
    int outboundMoves = 2;
    boolean[] expectedUrgent = new boolean[] { true, false, false, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith2Inbound2OutboundAfter51Minutes() {
    int minutesPassedSinceGateIn = 51;
    int inboundMoves = 2;
    int outboundMoves = 2;
    boolean[] expectedUrgent = new boolean[] { true, true, false, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith2Inbound2OutboundAfter71Minutes() {
    int minutesPassedSinceGateIn = 71;
    int inboundMoves = 2;
    int outboundMoves = 2;
    // The fourth move's cutoff is 30 + 3·20 = 90, so at 71 minutes it alone is not urgent.
    boolean[] expectedUrgent = new boolean[] { true, true, true, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith2Inbound2OutboundAfter91Minutes() {
    int minutesPassedSinceGateIn = 91;
    int inboundMoves = 2;
    int outboundMoves = 2;
    // 91 minutes passes all four cutoffs (30, 50, 70, 90).
    boolean[] expectedUrgent = new boolean[] { true, true, true, true };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  // -- Miscellaneous moves combinations --

  @Test
  public void testRoadTruckDelayWith1Inbound2OutboundAfterGateIn() {
    int minutesPassedSinceGateIn = 0;
    int inboundMoves = 1;
    int outboundMoves = 2;
    // One inbound and two twinned outbound moves share one truck; sequence numbers 1, 2, 3 follow
    // creation order.
    boolean[] expectedUrgent = new boolean[] { false, false, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith1Inbound2OutboundAfter31Minutes() {
    int minutesPassedSinceGateIn = 31;
    int inboundMoves = 1;
    int outboundMoves = 2;
    boolean[] expectedUrgent = new boolean[] { true, false, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith1Inbound2OutboundAfter51Minutes() {
    int minutesPassedSinceGateIn = 51;
    int inboundMoves = 1;
    int outboundMoves = 2;
    // At 51 minutes the first outbound move (sequence 2, cutoff 50) is urgent, but the second
    // (sequence 3, cutoff 70) is not.
    boolean[] expectedUrgent = new boolean[] { true, true, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith1Inbound2OutboundAfter71Minutes() {
    int minutesPassedSinceGateIn = 71;
    int inboundMoves = 1;
    int outboundMoves = 2;
    boolean[] expectedUrgent = new boolean[] { true, true, true };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith0Inbound2OutboundAfterGateIn() {
    int minutesPassedSinceGateIn = 0;
    int inboundMoves = 0;
    int outboundMoves = 2;
    // With no inbound move, the first outbound move creates the truck arrival and gets sequence
    // number 1.
    boolean[] expectedUrgent = new boolean[] { false, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith0Inbound2OutboundAfter31Minutes() {
    int minutesPassedSinceGateIn = 31;
    int inboundMoves = 0;
    int outboundMoves = 2;
    // The first outbound move is urgent at 31 minutes because it holds sequence number 1 and so
    // the first cutoff applies to it, even though it is not inbound.
    boolean[] expectedUrgent = new boolean[] { true, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith0Inbound2OutboundAfter51Minutes() {
    int minutesPassedSinceGateIn = 51;
    int inboundMoves = 0;
    int outboundMoves = 2;
    boolean[] expectedUrgent = new boolean[] { true, true };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  // -- 1 moves --

  @Test
  public void testRoadTruckDelayWith0Inbound1OutboundAfterGateIn() {
    int minutesPassedSinceGateIn = 0;
    int inboundMoves = 0;
    int outboundMoves = 1;
    boolean[] expectedUrgent = new boolean[] { false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith0Inbound1OutboundAfter31Minutes() {
    int minutesPassedSinceGateIn = 31;
    int inboundMoves = 0;
    int outboundMoves = 1;
    // A lone outbound move behaves like a lone inbound one: it becomes urgent after 30 minutes.
    boolean[] expectedUrgent = new boolean[] { true };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith1Inbound1OutboundAfterGateIn() {
    int minutesPassedSinceGateIn = 0;
    int inboundMoves = 1;
    int outboundMoves = 1;
    boolean[] expectedUrgent = new boolean[] { false, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith1Inbound1OutboundAfter31Minutes() {
    int minutesPassedSinceGateIn = 31;
    int inboundMoves = 1;
    int outboundMoves = 1;
    // The outbound move has sequence 2 and a 50-minute cutoff, so at 31 minutes it is not urgent.
    boolean[] expectedUrgent = new boolean[] { true, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWith1Inbound1OutboundAfter51Minutes() {
    int minutesPassedSinceGateIn = 51;
    int inboundMoves = 1;
    int outboundMoves = 1;
    boolean[] expectedUrgent = new boolean[] { true, true };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  // -- Miscellaneous tests --

  /*
   *   Check that when minutesForFirstRoadMoveBecomesUrgent is set to 0,
   *   Then all moves are not set as urgent.
   */
  @Test
  public void testRoadTruckDelayMinutesForFirstRoadMoveBecomesUrgent0() {
    // Under the default thresholds, 91 minutes would mark all four moves urgent; the all-false
    // array shows that a zero first threshold suppresses the flag.
    int minutesPassedSinceGateIn = 91;
    int inboundMoves = 2;
    int outboundMoves = 2;
    // Set before runSequencerAndAssert, because getTestConfigProvider reads the field when the
    // sequencer is configured.
    _minutesForFirstRoadMoveBecomesUrgent = 0L;
    boolean[] expectedUrgent = new boolean[] { false, false, false, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  /*
   *   Check that when minutesForFirstRoadMoveBecomesUrgent is set to null,
   *   Then all moves are not set as urgent.
   */
  @Test
  public void testRoadTruckDelayMinutesForFirstRoadMoveBecomesUrgentNull() {
    int minutesPassedSinceGateIn = 91;
    int inboundMoves = 2;
    int outboundMoves = 2;
    // A null first threshold is expected to give the same all-false result as zero.
    _minutesForFirstRoadMoveBecomesUrgent = null;
    boolean[] expectedUrgent = new boolean[] { false, false, false, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  /*
   *   Check that when minutesForSubsequentRoadMoveBecomesUrgent is set to 0,
   *   Then all moves except for the last are set as urgent.
   */
  @Test
  public void testRoadTruckDelayMinutesForSubsequentRoadMoveBecomesUrgent0() {
    int minutesPassedSinceGateIn = 91;
    int inboundMoves = 2;
    int outboundMoves = 2;
    _minutesForSubsequentRoadMoveBecomesUrgent = 0L;
    // Same setup as the 91-minute default case, which expects all four urgent; with a zero
    // subsequent threshold only the last move's expectation changes, to false.
    boolean[] expectedUrgent = new boolean[] { true, true, true, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }
  /*
   *   Check that when minutesForSubsequentRoadMoveBecomesUrgent is set to null,
   *   Then all moves except for the last are set as urgent (since minutesForFirstRoadMoveBecomesUrgent is set).
   */
  @Test
  public void testRoadTruckDelayMinutesForSubsequentRoadMoveBecomesUrgentNull() {
    int minutesPassedSinceGateIn = 91;
    int inboundMoves = 2;
    int outboundMoves = 2;
    _minutesForSubsequentRoadMoveBecomesUrgent = null;
    // A null subsequent threshold is expected to match the zero case: first three urgent, last
    // not.
    boolean[] expectedUrgent = new boolean[] { true, true, true, false };
    runSequencerAndAssert(minutesPassedSinceGateIn, inboundMoves, outboundMoves, expectedUrgent);
  }

  @Test
  public void testRoadTruckDelayWithMovesForDifferentLanes() {
    // 71 minutes passes the cutoffs for sequence numbers 1 to 3 (30, 50, 70) but not 4 (90).
    int minutesPassedSinceGateIn = 71;

    RtgModelBuilder builderLaneA = RtgModelFactory.newBuilderForLaneA();
    // A second builder puts two of the truck's moves in lane BB, so the urgent check must count
    // sequence numbers across lanes.
    RtgModelBuilder builderLaneBB = RtgModelFactory.newBuilderForLaneB();

    // Add a crane on each builder.
    builderLaneA.createCrane().coveringEntireLane();
    builderLaneBB.createCrane().coveringEntireLane();

    // Inbound lift move on both builders.
    builderLaneA.createInboundMove().withMoveKind(WiMoveKindEnum.Receival)
            .to(builderLaneA.coordinate("A1", 5, 1, 1))
            .withTruckArrivedAt(builderLaneA.coordinate("T1", 5, 1, 1));

    // Reuses lane A's first truck instead of creating an arrival, so all four moves in both lanes
    // belong to one truck.
    builderLaneBB.createInboundMove().withMoveKind(WiMoveKindEnum.Receival)
            .to(builderLaneBB.coordinate("BB", 5, 2, 1))
            .withTruck(builderLaneA.move(0).getTruck());

    // Outbound moves on both builders (for the same truck).
    builderLaneA.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery)
            .from(builderLaneA.coordinate("A1", 5, 3, 1))
            .withTruck(builderLaneA.move(0).getTruck());

    builderLaneBB.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery)
            .from(builderLaneBB.coordinate("BB", 5, 4, 1))
            .withTruck(builderLaneA.move(0).getTruck());

    // Writes lane A's model together with lane BB's model as an extra setup model.
    harness().writeModels(builderLaneA, new N4SetupModel[] { builderLaneBB });

    // Get the reference date.
    Date referenceDate = builderLaneA.getReferenceDate();
    // The gate-in time is the reference date minus the wait; for 71 minutes it lies 71 minutes
    // before the reference date.
    Date gateInTime = DateUtils.addMinutes(referenceDate, -1 * minutesPassedSinceGateIn);

    // All entity changes happen inside this session block, before either lane is sequenced.
    session().openAndRun(() -> {
      // Set the correct seq number.
      for (int i = 0; i < 2; i++) {
        // Get the truck transaction for the move and update it.
        TruckTransaction tt = getEntity(TruckTransaction.class,
                (Serializable) builderLaneA.move(i).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
        // Lane A's inbound and outbound moves get sequence numbers 1 and 2.
        tt.setTranSeqNbr(i + 1);
      }

      for (int i = 0; i < 2; i++) {
        // Get the truck transaction for the move and update it.
        TruckTransaction tt = getEntity(TruckTransaction.class,
                (Serializable) builderLaneBB.move(i).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
        // Lane BB's moves continue at 3 and 4, so their cutoffs are 70 and 90 minutes rather than
        // restarting at 30.
        tt.setTranSeqNbr(i + 3);
      }

      // Manipulate the gate in time.
      Long tvdGkey = (Long) builderLaneA.move(0).getTruck().findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY);
      final TruckVisitDetails tvd = getEntity(TruckVisitDetails.class, tvdGkey);
      tvd.setTvdtlsEnteredYard(gateInTime);
    });

    // Verify lane A for urgent moves - all are urgent.
    RtgSequencerResults sequencerResultsA = runRtgSequencer(builderLaneA.getLaneName(), getTestConfigProvider());
    // Lane A holds sequence numbers 1 and 2 (cutoffs 30 and 50), so both of its moves are expected
    // to be urgent at 71 minutes.
    IRtgMove rtgMove = sequencerResultsA.getMoveForContainer(builderLaneA.move(0).getContainerId());
    assertMoveUrgentKeySet(rtgMove);
    rtgMove = sequencerResultsA.getMoveForContainer(builderLaneA.move(1).getContainerId());
    assertMoveUrgentKeySet(rtgMove);

    // Verify lane BB only first move is urgent.
    RtgSequencerResults sequencerResultsB = runRtgSequencer(builderLaneBB.getLaneName(), getTestConfigProvider());
    rtgMove = sequencerResultsB.getMoveForContainer(builderLaneBB.move(0).getContainerId());
    assertMoveUrgentKeySet(rtgMove);
    rtgMove = sequencerResultsB.getMoveForContainer(builderLaneBB.move(1).getContainerId());
    // Sequence 4 has a 90-minute cutoff, which 71 minutes does not reach.
    assertMoveUrgentKeyNotSet(rtgMove);
  }

  /**
   * Creates the specified number of inbound and outbound moves, runs the RTG sequencer on them and asserts the urgent flag per move.
   *
   * @param inMinutesPassedSinceGateIn - Indicates the time in minutes that passed since gate in.
   * @param inInboundMoves - Indicates the number of inbound moves to create.
   * @param inOutboundMoves - Indicates the number of outbound moves to create.
   * @param inExpectedUrgent - Array containing a boolean per move that indicates if for this move the URGENT_ROAD_MOVE is expected.
   *
   * Only the moves covered by the array are asserted.
   */
  private void runSequencerAndAssert(int inMinutesPassedSinceGateIn, int inInboundMoves, int inOutboundMoves, boolean[] inExpectedUrgent) {

    // Writes the moves and sets sequence numbers and gate-in time before the sequencer runs; the
    // sequencer must not run before this.
    RtgModelBuilder builder = createMoves(inInboundMoves, inOutboundMoves, inMinutesPassedSinceGateIn);

    // A new config provider is built here, so threshold fields changed by the test take effect.
    RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName(), getTestConfigProvider());

    // Assert each move.
    for (int i = 0; i < inExpectedUrgent.length; i++) {
      // Moves are looked up by container id, so index i here is creation order in the builder,
      // which matches sequence number i+1.
      IRtgMove rtgMove = sequencerResults.getMoveForContainer(builder.move(i).getContainerId());
      if (inExpectedUrgent[i]) {
        assertMoveUrgentKeySet(rtgMove);
      } else {
        assertMoveUrgentKeyNotSet(rtgMove);
      }
    }
  }

  /**
   * Returns a test RTG config provider, with the configured parameters for the tests in this test suite.
   *
   * @return a test RTG config provider, with the configured parameters for the tests in this test suite.
   */
  private IRtgSequencerConfigProvider getTestConfigProvider() {
    // Starts from the shared test config and overrides only the two urgency thresholds; null
    // values are passed through unchanged.
    RtgSequencerTestConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerConfigForTests();
    testConfigProvider.setMinutesForFirstRoadMoveBecomesUrgent(_minutesForFirstRoadMoveBecomesUrgent);
    testConfigProvider.setMinutesForSubsequentRoadMoveBecomesUrgent(_minutesForSubsequentRoadMoveBecomesUrgent);
    return testConfigProvider;
  }

  private RtgModelBuilder createMoves(int inInboundMoves, int inOutboundMoves, int inMinutesPassedSinceGateIn) {

    // Every move goes into lane A; the lane name is later used to pick which moves the sequencer
    // reads.
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    // Add a crane (always).
    builder.createCrane().coveringEntireLane();

    // Create the inbound moves.
    if (inInboundMoves >= 1) {
      // The first inbound move creates the truck arrival, so move 0 carries the truck that later
      // moves reuse.
      builder.createInboundMove().withMoveKind(WiMoveKindEnum.Receival)
              .to(builder.coordinate("A1", 5, 1, 1))
              .withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1));

      // Only 0, 1 or 2 moves of each kind are built; larger counts add nothing beyond the second.
      if (inInboundMoves >= 2) {
        // The second inbound move is built as a twin carried together with the first.
        builder.createTwinCarryWithPrevious().to(builder.coordinate("A1", 5, 2, 1));
      }
    }

    // Create the outbound moves.
    if (inOutboundMoves >= 1) {
      // When an inbound move exists, the outbound move joins its truck, so all moves share one
      // truck visit.
      if (inInboundMoves >= 1) {
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery)
                .from(builder.coordinate("A1", 5, 3, 1))
                .withTruck(builder.move(0).getTruck());
      } else {
        // With no inbound move, the outbound move creates the arrival itself, so move 0 still has
        // a truck; at least one move in total is needed, since move 0's truck is read below.
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery)
                .from(builder.coordinate("A1", 5, 3, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1));
      }

      if (inOutboundMoves >= 2) {
        // The second outbound move is twinned with the first outbound one.
        builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 5, 4, 1));
      }
    }

    // Write the model to the DB.
    harness().writeModel(builder);

    // Get the reference date.
    Date referenceDate = builder.getReferenceDate();
    // Backdating the gate-in by the wait time makes the elapsed time equal the requested minutes,
    // measured from the builder's reference date.
    Date gateInTime = DateUtils.addMinutes(referenceDate, -1 * inMinutesPassedSinceGateIn);

    session().openAndRun(() -> {
      // Set the correct seq number.
      for (int i = 0; i < inInboundMoves + inOutboundMoves; i++) {
        // Get the truck transaction for the move and update it.
        TruckTransaction tt = getEntity(TruckTransaction.class,
                (Serializable) builder.move(i).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
        // Sequence numbers follow creation order from 1: inbound moves come first, then outbound,
        // so with 2 and 2 the outbound moves get 3 and 4.
        tt.setTranSeqNbr(i + 1);
      }
      // Manipulate the gate in time.
      Long tvdGkey = (Long) builder.move(0).getTruck().findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY);
      // The truck visit is looked up from move 0's truck, which every created move shares.
      final TruckVisitDetails tvd = getEntity(TruckVisitDetails.class, tvdGkey);
      // Only the gate-in time of the truck visit is changed; the urgency cutoffs are measured from
      // it.
      tvd.setTvdtlsEnteredYard(gateInTime);
    });

    // The builder is returned so the caller can map move indexes to container ids in the sequencer
    // results.
    return builder;
  }

  private static void assertMoveUrgentKeySet(IRtgMove inRtgMove) {
    // The key must be present and its value must be Boolean.TRUE; a key present with any other
    // value fails the second assertion.
    Assert.assertTrue("Move did not have expected key: URGENT_ROAD_MOVE", inRtgMove.containsKey(IRtgMove.URGENT_ROAD_MOVE));
    Assert.assertEquals("Move did not have the TRUE set for: URGENT_ROAD_MOVE", Boolean.TRUE, inRtgMove.getValue(IRtgMove.URGENT_ROAD_MOVE));
  }

  private static void assertMoveUrgentKeyNotSet(IRtgMove inRtgMove) {
    // Requires the key to be absent entirely, so a move whose URGENT_ROAD_MOVE key is present with
    // a false value still fails this check.
    Assert.assertFalse("Move had URGENT_ROAD_MOVE key set when it was not expected.", inRtgMove.containsKey(IRtgMove.URGENT_ROAD_MOVE));
  }
}
