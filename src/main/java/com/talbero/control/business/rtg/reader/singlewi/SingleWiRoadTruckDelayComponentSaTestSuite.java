package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.RtgRoadTruckDelayComponent;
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
 * Tests for evaluating the urgency of road truck moves based on the truck's delay since gate in, when reading the RTG lanes.
 */
public class SingleWiRoadTruckDelayComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {
    private static final Long MINUTES_FOR_FIRST_ROAD_MOVE_BECOMES_URGENT = 30L;
    private static final Long MINUTES_FOR_SUBSEQUENT_ROAD_MOVE_BECOMES_URGENT = 20L;

    /**
     * The following member fields can be set in each test. If the tests leave them untouched, they keep the defaults
     * assigned in setUp.
     */
    private Long _minutesForFirstRoadMoveBecomesUrgent;
    private Long _minutesForSubsequentRoadMoveBecomesUrgent;

    @Before
    public void setUp() throws Exception {
        // Setting of log levels, prior to the test; for changing logging statements in IDE.
        _loggers.setLevel(RtgRoadTruckDelayComponent.class, Level.TRACE);

        // Every test starts from these defaults: 30 minutes until the first road move becomes
        // urgent, then 20 more minutes for each following move.
        _minutesForFirstRoadMoveBecomesUrgent = MINUTES_FOR_FIRST_ROAD_MOVE_BECOMES_URGENT;
        _minutesForSubsequentRoadMoveBecomesUrgent = MINUTES_FOR_SUBSEQUENT_ROAD_MOVE_BECOMES_URGENT;
    }

    @Test
    public void testRoadTruckDelayWith1Inbound0OutboundAfterGateIn() {
        int minutesPassedSinceGateIn = 0;
        int inboundMoves = 1;
        int outboundMoves = 0;

        // There is only 1 Inbound move. It is expected to be non-urgent, because no time has passed since gate in.
        boolean[] expectedUrgent = {false};

        // The arguments repeat the values above, in order: minutes since gate in, inbound count,
        // outbound count.
        runSequencerAndAssert(0, 1, 0, expectedUrgent);
    }

    @Test
    public void testRoadTruckDelayWith1Inbound0OutboundAfter29Minutes() {
        int minutesPassedSinceGateIn = 29;
        int inboundMoves = 1;
        int outboundMoves = 0;

        // There is only 1 Inbound move, and the test is expected to be non-urgent (because 29 < 30)
        boolean[] expectedUrgent = {false};

        runSequencerAndAssert(29, 1, 0, expectedUrgent);
    }

    @Test
    public void testRoadTruckDelayWith1Inbound0OutboundAfter31Minutes() {
        int minutesPassedSinceGateIn = 31;
        int inboundMoves = 1;
        int outboundMoves = 0;

        // There is only 1 Inbound move, so it must be the first Road move, and the test is designed to be urgent (so 30 < 31).
        boolean[] expectedUrgent = {true};

        runSequencerAndAssert(31, 1, 0, expectedUrgent);
    }

    @Test
    public void testRoadTruckDelayWith2Inbound0OutboundAfterGateIn() {
        int minutesPassedSinceGateIn = 0;
        int inboundMoves = 2;
        int outboundMoves = 0;

        // There are 2 Inbound moves. Both are expected to be non-urgent, because no time has passed since gate in.
        boolean[] expectedUrgent = {false, false};

        runSequencerAndAssert(0, 2, 0, expectedUrgent);
    }

    @Test
    public void testRoadTruckDelayWith2Inbound0OutboundAfter31Minutes() {
        int minutesPassedSinceGateIn = 31;
        int inboundMoves = 2;
        int outboundMoves = 0;

        // There are 2 Inbound moves. The first IB is expected to be urgent, since the truck has been waiting more than 30 minutes.
        // The second IB is expected to be non-urgent, since its threshold of 30 + 20 minutes has not been reached.
        boolean[] expectedUrgent = {true, false};

        runSequencerAndAssert(31, 2, 0, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith2Inbound0OutboundAfter51Minutes() {
        int minutesPassedSinceGateIn = 51;
        int inboundMoves = 2;
        int outboundMoves = 0;

        // There are 2 Inbound moves. The first IB is expected to be urgent, since the truck has been waiting more than 30 minutes.
        // The second IB is expected to be urgent as well, since more than 30 + 20 minutes have passed.
        boolean[] expectedUrgent = {true, true};

        runSequencerAndAssert(51, 2, 0, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith2Inbound1OutboundAfterGateIn() {
        int minutesPassedSinceGateIn = 0;
        int inboundMoves = 2;
        int outboundMoves = 1;

        // There are 2 Inbound moves and 1 Outbound move. Since no time has passed since gate in, all moves are expected to be non-urgent.
        boolean[] expectedUrgent = {false, false, false};

        runSequencerAndAssert(0, 2, 1, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith2Inbound1OutboundAfter31Minutes() {
        int minutesPassedSinceGateIn = 31;
        int inboundMoves = 2;
        int outboundMoves = 1;

        // There are 2 Inbound moves and 1 Outbound move. Only the threshold of the first move has been passed.
        // Therefore, the first IB is expected to be urgent where the second IB and the OB are expected to be non-urgent.
        boolean[] expectedUrgent = {true, false, false};

        runSequencerAndAssert(31, 2, 1, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith2Inbound1OutboundAfter51Minutes() {
        int minutesPassedSinceGateIn = 51;
        int inboundMoves = 2;
        int outboundMoves = 1;

        // There are 2 Inbound moves and 1 Outbound move. The thresholds of both IBs (30 and 50 minutes) have been passed, so both are
        // expected to be urgent. The threshold of the OB (70 minutes) has not been reached, so it is expected to be non-urgent.

        boolean[] expectedUrgent = {true, true, false};

        runSequencerAndAssert(51, 2, 1, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith2Inbound1OutboundAfter71Minutes() {
        int minutesPassedSinceGateIn = 71;
        int inboundMoves = 2;
        int outboundMoves = 1;

        // There are 2 Inbound moves and 1 Outbound move. The thresholds of all moves (30, 50 and 70 minutes) have been passed,
        // so all moves are expected to be urgent.

        boolean[] expectedUrgent = {true, true, true};

        runSequencerAndAssert(71, 2, 1, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith2Inbound2OutboundAfterGateIn() {
        int minutesPassedSinceGateIn = 0;
        int inboundMoves = 2;
        int outboundMoves = 2;

        // There are 2 Inbound moves and 2 Outbound moves. Since no time has passed since gate in, all moves are expected to be non-urgent.
        boolean[] expectedUrgent = {false, false, false, false};

        runSequencerAndAssert(0, 2, 2, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith2Inbound2OutboundAfter31Minutes() {
        int minutesPassedSinceGateIn = 31;
        int inboundMoves = 2;
        int outboundMoves = 2;

        // There are 2 Inbound moves and 2 Outbound moves. Only the threshold of the first move has been passed.
        // Therefore, the first IB is expected to be urgent where the remaining moves are expected to be non-urgent.
        boolean[] expectedUrgent = {true, false, false, false};

        runSequencerAndAssert(31, 2, 2, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith2Inbound2OutboundAfter51Minutes() {
        int minutesPassedSinceGateIn = 51;
        int inboundMoves = 2;
        int outboundMoves = 2;

        // There are 2 Inbound moves and 2 Outbound moves. The thresholds of both IBs (30 and 50 minutes) have been passed, so both are
        // expected to be urgent. The thresholds of the OBs (70 and 90 minutes) have not been reached, so both are expected to be non-urgent.

        boolean[] expectedUrgent = {true, true, false, false};

        runSequencerAndAssert(51, 2, 2, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith2Inbound2OutboundAfter71Minutes() {
        int minutesPassedSinceGateIn = 71;
        int inboundMoves = 2;
        int outboundMoves = 2;

        // There are 2 Inbound moves and 2 Outbound moves. The thresholds of both IBs and of the first OB (70 minutes) have been passed,
        // so they are expected to be urgent. The threshold of the second OB (90 minutes) has not been reached, so it is expected to be non-urgent.

        boolean[] expectedUrgent = {true, true, true, false};

        runSequencerAndAssert(71, 2, 2, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith2Inbound2OutboundAfter91Minutes() {
        int minutesPassedSinceGateIn = 91;
        int inboundMoves = 2;
        int outboundMoves = 2;

        // There are 2 Inbound moves and 2 Outbound moves. The thresholds of all moves have been passed, so all moves are expected to be urgent.
        boolean[] expectedUrgent = {true, true, true, true};

        runSequencerAndAssert(91, 2, 2, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith1Inbound2OutboundAfterGateIn() {
        int minutesPassedSinceGateIn = 0;
        int inboundMoves = 1;
        int outboundMoves = 2;

        // There is 1 Inbound move and 2 Outbound moves. Since no time has passed since gate in, all moves are expected to be non-urgent.
        boolean[] expectedUrgent = {false, false, false};

        runSequencerAndAssert(0, 1, 2, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith1Inbound2OutboundAfter31Minutes() {
        int minutesPassedSinceGateIn = 31;
        int inboundMoves = 1;
        int outboundMoves = 2;

        // There is 1 Inbound move and 2 Outbound moves. Only the threshold of the first move has been passed. Therefore, the IB is expected
        // to be urgent where the OBs are expected to be non-urgent.
        boolean[] expectedUrgent = {true, false, false};

        runSequencerAndAssert(31, 1, 2, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith1Inbound2OutboundAfter51Minutes() {
        int minutesPassedSinceGateIn = 51;
        int inboundMoves = 1;
        int outboundMoves = 2;

        // There is 1 IB and 2 OBs. The thresholds of the IB and the first OB have been passed, so they are expected to be urgent.
        // The threshold of the second OB (70 minutes) has not been reached, so it is expected to be non-urgent.

        boolean[] expectedUrgent = {true, true, false};

        runSequencerAndAssert(51, 1, 2, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith1Inbound2OutboundAfter71Minutes() {
        int minutesPassedSinceGateIn = 71;
        int inboundMoves = 1;
        int outboundMoves = 2;

        // There is 1 IB and 2 OBs. The thresholds of all moves have been passed, so all moves are expected to be urgent.
        boolean[] expectedUrgent = {true, true, true};

        runSequencerAndAssert(71, 1, 2, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith0Inbound2OutboundAfterGateIn() {
        int minutesPassedSinceGateIn = 0;
        int inboundMoves = 0;
        int outboundMoves = 2;

        // There are no IBs and 2 OBs. Since no time has passed since gate in, all moves are expected to be non-urgent.
        boolean[] expectedUrgent = {false, false};

        runSequencerAndAssert(0, 0, 2, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith0Inbound2OutboundAfter31Minutes() {
        int minutesPassedSinceGateIn = 31;
        int inboundMoves = 0;
        int outboundMoves = 2;

        // There are no IBs and 2 OBs. Only the threshold of the first move has been passed. Therefore, the first OB is expected to be urgent where
        // the second OB is expected to be non-urgent.
        boolean[] expectedUrgent = {true, false};

        runSequencerAndAssert(31, 0, 2, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith0Inbound2OutboundAfter51Minutes() {
        int minutesPassedSinceGateIn = 51;
        int inboundMoves = 0;
        int outboundMoves = 2;

        // There are 2 OBs. The truck will have been here for 51 minutes.
        // The thresholds of both OBs (30 and 50 minutes) have been passed, so both are expected to be urgent.
        boolean[] expectedUrgent = {true, true};

        runSequencerAndAssert(51, 0, 2, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith0Inbound1OutboundAfterGateIn() {
        int minutesPassedSinceGateIn = 0;
        int inboundMoves = 0;
        int outboundMoves = 1;

        // There are no IBs and 1 OB. Since no time has passed since gate in, the move is expected to be non-urgent.
        boolean[] expectedUrgent = {false};

        runSequencerAndAssert(0, 0, 1, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith0Inbound1OutboundAfter31Minutes() {
        int minutesPassedSinceGateIn = 31;
        int inboundMoves = 0;
        int outboundMoves = 1;

        // There are no IBs and 1 OB.
        // The threshold of the first move has been passed. Therefore, the OB is expected to be urgent.
        boolean[] expectedUrgent = {true};

        runSequencerAndAssert(31, 0, 1, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith1Inbound1OutboundAfterGateIn() {
        int minutesPassedSinceGateIn = 0;
        int inboundMoves = 1;
        int outboundMoves = 1;

        // There is 1 IB and 1 OB. Since no time has passed since gate in, all moves are expected to be non-urgent.
        boolean[] expectedUrgent = {false, false};

        runSequencerAndAssert(0, 1, 1, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith1Inbound1OutboundAfter31Minutes() {
        int minutesPassedSinceGateIn = 31;
        int inboundMoves = 1;
        int outboundMoves = 1;

        // There are 1 IB and 1 OB. Only the threshold of the first move has been passed. Therefore, the IB is expected to be urgent where
        // the OB is expected to be non-urgent.
        boolean[] expectedUrgent = {true, false};

        runSequencerAndAssert(31, 1, 1, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayWith1Inbound1OutboundAfter51Minutes() {
        int minutesPassedSinceGateIn = 51;
        int inboundMoves = 1;
        int outboundMoves = 1;

        // There is 1 IB and 1 OB. The thresholds of both moves (30 and 50 minutes) have been passed, so both are expected to be urgent.
        boolean[] expectedUrgent = {true, true};

        runSequencerAndAssert(51, 1, 1, expectedUrgent);

    }

    @Test
    public void testRoadTruckDelayMinutesForFirstRoadMoveBecomesUrgent0() {
        int minutesPassedSinceGateIn = 91;
        int inboundMoves = 2;
        int outboundMoves = 2;

        // If this value is set to zero, then no truck should ever become urgent
        _minutesForFirstRoadMoveBecomesUrgent = 0L;

        boolean[] expectedUrgent = {false, false, false, false};

        runSequencerAndAssert(91, 2, 2, expectedUrgent);
    }

    @Test
    public void testRoadTruckDelayMinutesForFirstRoadMoveBecomesUrgentNull() {
        int minutesPassedSinceGateIn = 91;
        int inboundMoves = 2;
        int outboundMoves = 2;

        // If this value is set to null, then no truck should ever become urgent
        _minutesForFirstRoadMoveBecomesUrgent = null;

        boolean[] expectedUrgent = {false, false, false, false};

        runSequencerAndAssert(91, 2, 2, expectedUrgent);
    }

    @Test
    public void testRoadTruckDelayMinutesForSubsequentRoadMoveBecomesUrgent0() {
        int minutesPassedSinceGateIn = 91;
        int inboundMoves = 2;
        int outboundMoves = 2;

        // If this value is set to zero, then all road moves should be urgent except for the last one.
        _minutesForSubsequentRoadMoveBecomesUrgent = 0L;

        boolean[] expectedUrgent = {true, true, true, false};

        runSequencerAndAssert(91, 2, 2, expectedUrgent);
    }

    @Test
    public void testRoadTruckDelayMinutesForSubsequentRoadMoveBecomesUrgentNull() {
        int minutesPassedSinceGateIn = 91;
        int inboundMoves = 2;
        int outboundMoves = 2;

        // If this value is set to null, then all road moves should be urgent except for the last one.
        _minutesForSubsequentRoadMoveBecomesUrgent = null;

        boolean[] expectedUrgent = {true, true, true, false};

        runSequencerAndAssert(91, 2, 2, expectedUrgent);
    }

    @Test
    /**
     * Create 2 lanes with 1 crane in those lanes covering the entire lanes, respectively. Add 1 IB and 1 OB to each one of the lanes and read both the
     * lanes. Test that moves from either lane should be affected by the high delay.
     */
    public void testRoadTruckDelayWithMovesForDifferentLanes() {
        int minutesPassedSinceGateIn = 71;
        RtgModelBuilder builderA = newBuilderForLaneA();
        RtgModelBuilder builderB = newBuilderForLaneB();
        builderA.createCrane().coveringEntireLane();
        builderB.createCrane().coveringEntireLane();

        // In Lane A: Create an Import move into slot 1.
        builderA.createInboundMove()
                .withMoveKind(WiMoveKindEnum.Receival)
                .to(builderA.coordinate("A1", 5, 1, 1))
                .withTruckInTransit();

        // In Lane B: Create 1 import move with the same Truck (so the import move in Lane A) into slot 2.
        builderB.createInboundMove()
                .withMoveKind(WiMoveKindEnum.Receival)
                .to(builderB.coordinate("B", 5, 2, 1))
                .withTruck(builderA.move(0).getTruck());

        // In Lane A: Create an Export move from slot 3.
        builderA.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.Delivery)
                .from(builderA.coordinate("A1", 5, 3, 1))
                .withTruck(builderA.move(0).getTruck());

        // In Lane B: Create an Export move from slot 2.
        builderB.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.Delivery)
                .from(builderB.coordinate("B", 5, 2, 1))
                .withTruck(builderA.move(0).getTruck());


        harness().writeModels(builderA, builderB);

        Date referenceDate = builderA.getReferenceDate();
        // Gate-in is placed 71 minutes before the reference date, past the first three thresholds
        // (30, 50, 70) but short of the fourth (90).
        Date calculatedGateInTime = DateUtils.addMinutes(referenceDate, -1 * minutesPassedSinceGateIn);
        // Sequence numbers and gate-in time are set after writeModels, on the entities written for
        // both lanes.
        session().openAndRun(() -> {
            for (int i = 0; i < 2; i++) {
                TruckTransaction tranA = getEntity(TruckTransaction.class, (Serializable) builderA.move(i).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
                // Lane A takes sequence numbers 1 and 2 for the truck shared by both lanes.
                tranA.setTranSeqNbr(i + 1);
            }
            for (int i = 0; i < 2; i++) {
                TruckTransaction tranB = getEntity(TruckTransaction.class, (Serializable) builderB.move(i).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
                // Lane B continues the same truck's numbering at 3 and 4 instead of restarting at
                // 1. At 71 minutes, Lane B's first move (threshold 70) is expected to be urgent
                // and its second (threshold 90) is not. Both of Lane A's moves (thresholds 30 and
                // 50) are expected to be urgent.
                tranB.setTranSeqNbr(i + 3);
            }

            // Pick the tvd from one of the moves and set the gate in time
            Long tvdGkey = (Long) builderA.move(0).getTruck().findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY);
            TruckVisitDetails tvd = getEntity(TruckVisitDetails.class, tvdGkey);
            tvd.setTvdtlsCallUpTime(calculatedGateInTime);
            tvd.setTvdtlsEnteredYard(calculatedGateInTime);
        });

        // Each lane is sequenced on its own with the same config. Urgency still follows the
        // truck's sequence numbers across both lanes.
        RtgSequencerResults resultsA = runRtgSequencer(builderA.getLaneName(), getTestConfigProvider());

        // Each move in Lane A should have executed 30+ minutes after the truck arrived to the gate. In other words, every move should be labeled as urgent.
        assertMoveUrgentKeySet(resultsA.getMoveForContainer(builderA.move(0).getContainerId()));
        assertMoveUrgentKeySet(resultsA.getMoveForContainer(builderA.move(1).getContainerId()));

        RtgSequencerResults resultsB = runRtgSequencer(builderB.getLaneName(), getTestConfigProvider());

        // The first move of Lane B should be urgent, because the truck has been waiting for a long time.
        assertMoveUrgentKeySet(resultsB.getMoveForContainer(builderB.move(0).getContainerId()));

        // The second move of Lane B should be non-urgent, because its threshold has not been reached yet.
        assertMoveUrgentKeyNotSet(resultsB.getMoveForContainer(builderB.move(1).getContainerId()));


    }

    /**
     * Runs one single-lane scenario and checks urgency move by move. Builder moves are indexed in
     * creation order, inbound first and then outbound, and each position's threshold is the first
     * interval plus one subsequent interval per earlier move. With the defaults 30 and 20,
     * positions 0 to 3 cross their thresholds at 30, 50, 70 and 90 minutes. Only the first
     * inExpectedUrgent.length moves are checked, so the array needs one entry per built move.
     */
    private void runSequencerAndAssert(int inMinutesPassedSinceGateIn, int inInboundMoves, int inOutboundMoves, boolean[] inExpectedUrgent) {
        RtgModelBuilder builder = createMoves(inInboundMoves, inOutboundMoves, inMinutesPassedSinceGateIn);
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), getTestConfigProvider());

        for (int i = 0; i < inExpectedUrgent.length; i++) {
            IRtgMove move = results.getMoveForContainer(builder.move(i).getContainerId());
            if (inExpectedUrgent[i]) {
                assertMoveUrgentKeySet(move);
            } else {
                assertMoveUrgentKeyNotSet(move);
            }
        }
    }

    /**
     * Reads the threshold fields at call time, so a test must assign them before calling
     * runSequencerAndAssert.
     */
    private IRtgSequencerConfigProvider getTestConfigProvider() {
        RtgSequencerTestConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
        testConfigProvider.setMinutesForFirstRoadMoveBecomesUrgent(_minutesForFirstRoadMoveBecomesUrgent);
        testConfigProvider.setMinutesForSubsequentRoadMoveBecomesUrgent(_minutesForSubsequentRoadMoveBecomesUrgent);
        return testConfigProvider;
    }

    /**
     * Builds at most two inbound and two outbound moves, in row A1, bay 5, and the second move of
     * each kind is a twin carry with the first. A count above 2 still builds only two moves of
     * that kind, while the sequence loop below iterates over the full count. Callers therefore
     * keep each count within 0 to 2.
     */
    private RtgModelBuilder createMoves(int inInboundMoves, int inOutboundMoves, int inMinutesPassedSinceGateIn) {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // Inbound moves are created before outbound ones, so they take the earliest positions and
        // the lowest thresholds.
        if (inInboundMoves >= 1) {
            builder.createInboundMove()
                    .withMoveKind(WiMoveKindEnum.Receival)
                    .to(builder.coordinate("A1", 5, 1, 1))
                    .withTruckInTransit();
            if (inInboundMoves >= 2) {
                builder.createTwinCarryWithPrevious().to(builder.coordinate("A1", 5, 2, 1));
            }
        }
        if (inOutboundMoves >= 1) {
            // When an inbound exists, outbound moves reuse move 0's truck, so the gate-in time set
            // on that truck's visit applies to all of them. Without an inbound, the first outbound
            // creates the truck in transit and becomes move 0 itself.
            if (inInboundMoves >= 1) {
                builder.createOutboundMove()
                        .withMoveKind(WiMoveKindEnum.Delivery)
                        .from(builder.coordinate("A1", 5, 3, 1))
                        .withTruck(builder.move(0).getTruck());
            } else {
                builder.createOutboundMove()
                        .withMoveKind(WiMoveKindEnum.Delivery)
                        .from(builder.coordinate("A1", 5, 3, 1))
                        .withTruckInTransit();
            }
            if (inOutboundMoves >= 2) {
                builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 5, 4, 1));
            }
        }
        harness().writeModel(builder);

        Date referenceDate = builder.getReferenceDate();
        // Gate-in is counted back from the builder's reference date rather than the clock. For
        // example, 51 puts gate-in 51 minutes before the reference date, past the 30 and 50 minute
        // thresholds but short of 70.
        Date calculatedGateInTime = DateUtils.addMinutes(referenceDate, -1 * inMinutesPassedSinceGateIn);
        // Must run after writeModel, because it loads the written TruckTransaction and
        // TruckVisitDetails entities by the gkeys recorded on the builder moves.
        session().openAndRun(() -> {
            // Transaction sequence numbers follow builder order, starting at 1. Every expectation
            // in this suite matches thresholds ordered by these numbers. Renumbering here shifts
            // which moves are expected to be urgent.
            for (int i = 0; i < inInboundMoves + inOutboundMoves; i++) {
                TruckTransaction tran = getEntity(TruckTransaction.class, (Serializable) builder.move(i).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
                tran.setTranSeqNbr(i + 1);
            }

            // Pick the tvd from one of the moves and set the gate in time
            Long tvdGkey = (Long) builder.move(0).getTruck().findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY);
            // Only the visit of move 0's truck is updated. Any move on a different truck would not
            // receive this gate-in time.
            TruckVisitDetails tvd = getEntity(TruckVisitDetails.class, tvdGkey);
            // Call-up time and yard entry time get the same instant, so these tests do not
            // distinguish between the two.
            tvd.setTvdtlsCallUpTime(calculatedGateInTime);
            tvd.setTvdtlsEnteredYard(calculatedGateInTime);
        });
        return builder;
    }

    /**
     * Passes only when the key exists and holds Boolean.TRUE.
     */
    private static void assertMoveUrgentKeySet(IRtgMove inRtgMove) {
        Assert.assertTrue("Move did not have expected key: URGENT_ROAD_MOVE", inRtgMove.containsKey(IRtgMove.URGENT_ROAD_MOVE));
        Assert.assertEquals("Move did not have the TRUE set for: URGENT_ROAD_MOVE",
                Boolean.TRUE,
                inRtgMove.getValue(IRtgMove.URGENT_ROAD_MOVE)
        );
    }

    /**
     * Fails if the key is present at all, even when it holds FALSE. A non-urgent move must leave
     * the key unset.
     */
    private static void assertMoveUrgentKeyNotSet(IRtgMove inRtgMove) {
        Assert.assertFalse("Move had URGENT_ROAD_MOVE key set when it was not expected.", inRtgMove.containsKey(IRtgMove.URGENT_ROAD_MOVE));
    }

}
