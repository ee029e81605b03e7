package com.talbero.control.business.dispatch2.rtg;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.layout.ICoordinate;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

// ------------------------------------------------------------------------
// Summary: Tests the precedence created by SA and the dispatch order of
//          twin moves when the TRKDIR and TRKSSQ parameters are in play
// ------------------------------------------------------------------------
public class RtgDispatchTrkdirTrkssqSaTestSuite extends BaseN4Test implements RtgMixin {
    
    /**
     * Reset TRKDIR and TRKSSQ to "0" after each test run
     */
    @After
    public void tearDown() {
        // Every test sets both parameters itself, so this reset only keeps a value from this suite
        // from carrying into tests that do not set them.
        updateTrkEcParameters("0", "0");
    }

    /**
     * Inbound test for moves going to different bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Lift front first"
     * TRAFFIC-DIRECTION as "ASCENDING" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToDifferentBay_TrkDirFollow_TrkssqLiftFrontFirst_TrafficDirectionAscending() {

        boolean isInbound = true;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.ASCENDING;
        String trkdir = "1";
        String trkssq = "2";
        // True means builder.move(0), the move to bay index 1, leads; ASCENDING orders the bay-1
        // move before the bay-2 twin.
        boolean expectedMove1Dispatched = true;
        // TRAFFIC_DIRECTION is expected only where TRKDIR is "1", the bays differ and the
        // direction is ASCENDING or DESCENDING. Every other case in this suite expects TRUCK_SEQ.
        String expectedPrecedence = "TRAFFIC_DIRECTION";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to different bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Lift front first"
     * TRAFFIC-DIRECTION as "DESCENDING" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToDifferentBay_TrkDirFollow_TrkssqLiftFrontFirst_TrafficDirectionDescending() {
        
        boolean isInbound = true;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.DESCENDING;
        String trkdir = "1";
        String trkssq = "2";
        // DESCENDING reverses the bay order, so the bay-2 twin leads although TRKSSQ is set for
        // lift front first. Traffic direction outranks TRKSSQ once it applies.
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRAFFIC_DIRECTION";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to different bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Lift front first"
     * TRAFFIC-DIRECTION as "BOTH" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToDifferentBay_TrkDirFollow_TrkssqLiftFrontFirst_TrafficDirectionBoth() {
        
        boolean isInbound = true;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.BOTH;
        String trkdir = "1";
        String trkssq = "2";
        boolean expectedMove1Dispatched = true;
        // BOTH gives no single bay order, so even with TRKDIR "1" the relation falls back to
        // TRUCK_SEQ and TRKSSQ "2" keeps the first move in front.
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to different bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Lift front first"
     * TRAFFIC-DIRECTION as "UNKNOWN" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToDifferentBay_TrkDirFollow_TrkssqLiftFrontFirst_TrafficDirectionUnknown() {
        
        boolean isInbound = true;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.UNKNOWN;
        String trkdir = "1";
        String trkssq = "2";
        boolean expectedMove1Dispatched = true;
        // UNKNOWN behaves like BOTH: with no direction to follow, TRUCK_SEQ decides and the first
        // move leads.
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to different bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Lift rear first"
     * TRAFFIC-DIRECTION as "ASCENDING" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToDifferentBay_TrkDirFollow_TrkssqLiftRearFirst_TrafficDirectionAscending() {
        
        boolean isInbound = true;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.ASCENDING;
        String trkdir = "1";
        String trkssq = "3";
        // Under TRUCK_SEQ, TRKSSQ "3" puts the twin first (see the BOTH case below). Here
        // ASCENDING still puts the first move in front, because direction decides.
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRAFFIC_DIRECTION";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to different bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Lift rear first"
     * TRAFFIC-DIRECTION as "DESCENDING" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToDifferentBay_TrkDirFollow_TrkssqLiftRearFirst_TrafficDirectionDescending() {
        
        boolean isInbound = true;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.DESCENDING;
        String trkdir = "1";
        String trkssq = "3";
        boolean expectedMove1Dispatched = false;
        // Direction and TRKSSQ agree on the twin here, so only the precedence name shows which
        // rule decided. A TRUCK_SEQ relation would fail the check even with the right order.
        String expectedPrecedence = "TRAFFIC_DIRECTION";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to different bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Lift rear first"
     * TRAFFIC-DIRECTION as "BOTH" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToDifferentBay_TrkDirFollow_TrkssqLiftRearFirst_TrafficDirectionBoth() {
        
        boolean isInbound = true;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.BOTH;
        String trkdir = "1";
        String trkssq = "3";
        // Without a usable direction, TRKSSQ "3" decides and the twin leads.
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to different bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Lift rear first"
     * TRAFFIC-DIRECTION as "UNKNOWN" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToDifferentBay_TrkDirFollow_TrkssqLiftRearFirst_TrafficDirectionUnknown() {
        
        boolean isInbound = true;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.UNKNOWN;
        String trkdir = "1";
        String trkssq = "3";
        boolean expectedMove1Dispatched = false;
        // Same result as BOTH: UNKNOWN leaves TRUCK_SEQ in charge and the twin leads.
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to different bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Lift front first"
     * TRAFFIC-DIRECTION as "ASCENDING" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToDifferentBay_TrkDirDontFollow_TrkssqLiftFrontFirst_TrafficDirectionAscending() {
        
        boolean isInbound = true;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.ASCENDING;
        // TRKDIR "0" ignores the zone direction. Even with different bays and ASCENDING the
        // relation is TRUCK_SEQ, unlike the matching TRKDIR "1" test.
        String trkdir = "0";
        String trkssq = "2";
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to different bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Lift front first"
     * TRAFFIC-DIRECTION as "DESCENDING" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToDifferentBay_TrkDirDontFollow_TrkssqLiftFrontFirst_TrafficDirectionDescending() {
        
        boolean isInbound = true;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.DESCENDING;
        String trkdir = "0";
        String trkssq = "2";
        // Compare the TRKDIR "1" DESCENDING test, where the twin leads. With direction ignored,
        // TRKSSQ "2" keeps the first move in front.
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to different bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Lift front first"
     * TRAFFIC-DIRECTION as "BOTH" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToDifferentBay_TrkDirDontFollow_TrkssqLiftFrontFirst_TrafficDirectionBoth() {
        
        boolean isInbound = true;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.BOTH;
        String trkdir = "0";
        String trkssq = "2";
        boolean expectedMove1Dispatched = true;
        // BOTH gives the same result with either TRKDIR value.
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to different bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Lift front first"
     * TRAFFIC-DIRECTION as "UNKNOWN" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToDifferentBay_TrkDirDontFollow_TrkssqLiftFrontFirst_TrafficDirectionUnknown() {
        
        boolean isInbound = true;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.UNKNOWN;
        String trkdir = "0";
        String trkssq = "2";
        boolean expectedMove1Dispatched = true;
        // UNKNOWN gives the same result with either TRKDIR value.
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to different bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Lift rear first"
     * TRAFFIC-DIRECTION as "ASCENDING" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToDifferentBay_TrkDirDontFollow_TrkssqLiftRearFirst_TrafficDirectionAscending() {
        
        boolean isInbound = true;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.ASCENDING;
        String trkdir = "0";
        String trkssq = "3";
        // All four directions in this group expect the twin first under TRUCK_SEQ; with TRKDIR "0"
        // the direction never changes the outcome.
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to different bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Lift rear first"
     * TRAFFIC-DIRECTION as "DESCENDING" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToDifferentBay_TrkDirDontFollow_TrkssqLiftRearFirst_TrafficDirectionDescending() {
        
        boolean isInbound = true;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.DESCENDING;
        String trkdir = "0";
        String trkssq = "3";
        boolean expectedMove1Dispatched = false;
        // Direction is ignored, so the expectation matches the ASCENDING case above.
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to different bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Lift rear first"
     * TRAFFIC-DIRECTION as "BOTH" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToDifferentBay_TrkDirDontFollow_TrkssqLiftRearFirst_TrafficDirectionBoth() {
        
        boolean isInbound = true;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.BOTH;
        String trkdir = "0";
        String trkssq = "3";
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to different bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Lift rear first"
     * TRAFFIC-DIRECTION as "UNKNOWN" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToDifferentBay_TrkDirDontFollow_TrkssqLiftRearFirst_TrafficDirectionUnknown() {
        
        boolean isInbound = true;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.UNKNOWN;
        String trkdir = "0";
        String trkssq = "3";
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }


    /**
     * Inbound test for moves going to same bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Lift front first"
     * TRAFFIC-DIRECTION as "ASCENDING" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToSameBay_TrkDirFollow_TrkssqLiftFrontFirst_TrafficDirectionAscending() {

        boolean isInbound = true;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.ASCENDING;
        String trkdir = "1";
        String trkssq = "2";
        boolean expectedMove1Dispatched = true;
        // Both moves go to bay index 1, so there is no bay order for the direction to impose. Even
        // with TRKDIR "1" and ASCENDING the relation is TRUCK_SEQ, not TRAFFIC_DIRECTION as in the
        // different-bay test.
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to same bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Lift front first"
     * TRAFFIC-DIRECTION as "DESCENDING" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToSameBay_TrkDirFollow_TrkssqLiftFrontFirst_TrafficDirectionDescending() {

        boolean isInbound = true;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.DESCENDING;
        String trkdir = "1";
        String trkssq = "2";
        // DESCENDING does not reverse a same-bay pair; TRKSSQ "2" still puts the first move in
        // front.
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to same bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Lift front first"
     * TRAFFIC-DIRECTION as "BOTH" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToSameBay_TrkDirFollow_TrkssqLiftFrontFirst_TrafficDirectionBoth() {

        boolean isInbound = true;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.BOTH;
        String trkdir = "1";
        String trkssq = "2";
        // BOTH gives the same same-bay result as ASCENDING and DESCENDING.
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to same bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Lift front first"
     * TRAFFIC-DIRECTION as "UNKNOWN" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToSameBay_TrkDirFollow_TrkssqLiftFrontFirst_TrafficDirectionUnknown() {

        boolean isInbound = true;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.UNKNOWN;
        String trkdir = "1";
        String trkssq = "2";
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to same bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Lift rear first"
     * TRAFFIC-DIRECTION as "ASCENDING" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToSameBay_TrkDirFollow_TrkssqLiftRearFirst_TrafficDirectionAscending() {

        boolean isInbound = true;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.ASCENDING;
        String trkdir = "1";
        String trkssq = "3";
        // TRKSSQ "3" puts the twin first, and ASCENDING cannot override it within one bay. In the
        // different-bay test with these settings the first move leads instead.
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to same bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Lift rear first"
     * TRAFFIC-DIRECTION as "DESCENDING" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToSameBay_TrkDirFollow_TrkssqLiftRearFirst_TrafficDirectionDescending() {

        boolean isInbound = true;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.DESCENDING;
        String trkdir = "1";
        String trkssq = "3";
        // The twin leads under TRUCK_SEQ here, while the different-bay test with these settings
        // expects TRAFFIC_DIRECTION for the same order.
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to same bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Lift rear first"
     * TRAFFIC-DIRECTION as "BOTH" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToSameBay_TrkDirFollow_TrkssqLiftRearFirst_TrafficDirectionBoth() {

        boolean isInbound = true;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.BOTH;
        String trkdir = "1";
        String trkssq = "3";
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to same bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Lift rear first"
     * TRAFFIC-DIRECTION as "UNKNOWN" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToSameBay_TrkDirFollow_TrkssqLiftRearFirst_TrafficDirectionUnknown() {

        boolean isInbound = true;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.UNKNOWN;
        String trkdir = "1";
        String trkssq = "3";
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to same bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Lift front first"
     * TRAFFIC-DIRECTION as "ASCENDING" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToSameBay_TrkDirDontFollow_TrkssqLiftFrontFirst_TrafficDirectionAscending() {

        boolean isInbound = true;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.ASCENDING;
        // With TRKDIR "0" and a same-bay pair only TRKSSQ matters; all eight same-bay inbound
        // tests with TRKDIR "0" expect TRUCK_SEQ.
        String trkdir = "0";
        String trkssq = "2";
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to same bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Lift front first"
     * TRAFFIC-DIRECTION as "DESCENDING" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToSameBay_TrkDirDontFollow_TrkssqLiftFrontFirst_TrafficDirectionDescending() {

        boolean isInbound = true;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.DESCENDING;
        String trkdir = "0";
        String trkssq = "2";
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to same bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Lift front first"
     * TRAFFIC-DIRECTION as "BOTH" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToSameBay_TrkDirDontFollow_TrkssqLiftFrontFirst_TrafficDirectionBoth() {

        boolean isInbound = true;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.BOTH;
        String trkdir = "0";
        String trkssq = "2";
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to same bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Lift front first"
     * TRAFFIC-DIRECTION as "UNKNOWN" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToSameBay_TrkDirDontFollow_TrkssqLiftFrontFirst_TrafficDirectionUnknown() {

        boolean isInbound = true;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.UNKNOWN;
        String trkdir = "0";
        String trkssq = "2";
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to same bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Lift rear first"
     * TRAFFIC-DIRECTION as "ASCENDING" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToSameBay_TrkDirDontFollow_TrkssqLiftRearFirst_TrafficDirectionAscending() {

        boolean isInbound = true;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.ASCENDING;
        String trkdir = "0";
        String trkssq = "3";
        // TRKSSQ "3" puts the twin first for every direction in this group.
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to same bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Lift rear first"
     * TRAFFIC-DIRECTION as "DESCENDING" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToSameBay_TrkDirDontFollow_TrkssqLiftRearFirst_TrafficDirectionDescending() {

        boolean isInbound = true;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.DESCENDING;
        String trkdir = "0";
        String trkssq = "3";
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to same bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Lift rear first"
     * TRAFFIC-DIRECTION as "BOTH" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToSameBay_TrkDirDontFollow_TrkssqLiftRearFirst_TrafficDirectionBoth() {

        boolean isInbound = true;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.BOTH;
        String trkdir = "0";
        String trkssq = "3";
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Inbound test for moves going to same bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Lift rear first"
     * TRAFFIC-DIRECTION as "UNKNOWN" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Inbound_ToSameBay_TrkDirDontFollow_TrkssqLiftRearFirst_TrafficDirectionUnknown() {

        boolean isInbound = true;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.UNKNOWN;
        String trkdir = "0";
        String trkssq = "3";
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }


    /**
     * Outbound test for moves coming from different bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Set front first"
     * TRAFFIC-DIRECTION as "ASCENDING" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromDifferentBay_TrkDirFollow_TrkssqSetFrontFirst_TrafficDirectionAscending() {
        
        boolean isInbound = false;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.ASCENDING;
        String trkdir = "1";
        // Outbound tests use TRKSSQ "0" and "1", which the doc comments label set front first and
        // set rear first. The inbound values "2" and "3" are not used for outbound moves here.
        String trkssq = "0";
        boolean expectedMove1Dispatched = true;
        // Outbound pairs from different bays get TRAFFIC_DIRECTION under the same conditions as
        // inbound ones: TRKDIR "1" with ASCENDING or DESCENDING.
        String expectedPrecedence = "TRAFFIC_DIRECTION";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from different bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Set front first"
     * TRAFFIC-DIRECTION as "DESCENDING" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromDifferentBay_TrkDirFollow_TrkssqSetFrontFirst_TrafficDirectionDescending() {
        
        boolean isInbound = false;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.DESCENDING;
        String trkdir = "1";
        String trkssq = "0";
        // DESCENDING puts the twin from bay index 2 first despite set front first.
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRAFFIC_DIRECTION";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from different bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Set front first"
     * TRAFFIC-DIRECTION as "BOTH" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromDifferentBay_TrkDirFollow_TrkssqSetFrontFirst_TrafficDirectionBoth() {
        
        boolean isInbound = false;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.BOTH;
        String trkdir = "1";
        String trkssq = "0";
        boolean expectedMove1Dispatched = true;
        // BOTH falls back to TRUCK_SEQ, and TRKSSQ "0" keeps the first move in front.
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from different bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Set front first"
     * TRAFFIC-DIRECTION as "UNKNOWN" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromDifferentBay_TrkDirFollow_TrkssqSetFrontFirst_TrafficDirectionUnknown() {
        
        boolean isInbound = false;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.UNKNOWN;
        String trkdir = "1";
        String trkssq = "0";
        boolean expectedMove1Dispatched = true;
        // UNKNOWN gives the same fallback as BOTH.
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from different bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Set rear first"
     * TRAFFIC-DIRECTION as "ASCENDING" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromDifferentBay_TrkDirFollow_TrkssqSetRearFirst_TrafficDirectionAscending() {
        
        boolean isInbound = false;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.ASCENDING;
        String trkdir = "1";
        String trkssq = "1";
        // ASCENDING overrides set rear first, so the first move, from bay index 1, still leads.
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRAFFIC_DIRECTION";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from different bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Set rear first"
     * TRAFFIC-DIRECTION as "DESCENDING" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromDifferentBay_TrkDirFollow_TrkssqSetRearFirst_TrafficDirectionDescending() {
        
        boolean isInbound = false;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.DESCENDING;
        String trkdir = "1";
        String trkssq = "1";
        boolean expectedMove1Dispatched = false;
        // Direction and TRKSSQ both point at the twin; only the TRAFFIC_DIRECTION name shows which
        // rule decided.
        String expectedPrecedence = "TRAFFIC_DIRECTION";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from different bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Set rear first"
     * TRAFFIC-DIRECTION as "BOTH" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromDifferentBay_TrkDirFollow_TrkssqSetRearFirst_TrafficDirectionBoth() {
        
        boolean isInbound = false;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.BOTH;
        String trkdir = "1";
        String trkssq = "1";
        // With no direction to follow, TRKSSQ "1" puts the twin first.
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from different bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Set rear first"
     * TRAFFIC-DIRECTION as "UNKNOWN" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromDifferentBay_TrkDirFollow_TrkssqSetRearFirst_TrafficDirectionUnknown() {
        
        boolean isInbound = false;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.UNKNOWN;
        String trkdir = "1";
        String trkssq = "1";
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from different bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Set front first"
     * TRAFFIC-DIRECTION as "ASCENDING" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromDifferentBay_TrkDirDontFollow_TrkssqSetFrontFirst_TrafficDirectionAscending() {
        
        boolean isInbound = false;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.ASCENDING;
        // With TRKDIR "0", different bays no longer yield TRAFFIC_DIRECTION.
        String trkdir = "0";
        String trkssq = "0";
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from different bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Set front first"
     * TRAFFIC-DIRECTION as "DESCENDING" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromDifferentBay_TrkDirDontFollow_TrkssqSetFrontFirst_TrafficDirectionDescending() {
        
        boolean isInbound = false;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.DESCENDING;
        String trkdir = "0";
        String trkssq = "0";
        // The first move leads even under DESCENDING, because the direction is ignored.
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from different bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Set front first"
     * TRAFFIC-DIRECTION as "BOTH" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromDifferentBay_TrkDirDontFollow_TrkssqSetFrontFirst_TrafficDirectionBoth() {
        
        boolean isInbound = false;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.BOTH;
        String trkdir = "0";
        String trkssq = "0";
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from different bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Set front first"
     * TRAFFIC-DIRECTION as "UNKNOWN" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromDifferentBay_TrkDirDontFollow_TrkssqSetFrontFirst_TrafficDirectionUnknown() {
        
        boolean isInbound = false;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.UNKNOWN;
        String trkdir = "0";
        String trkssq = "0";
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from different bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Set rear first"
     * TRAFFIC-DIRECTION as "ASCENDING" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromDifferentBay_TrkDirDontFollow_TrkssqSetRearFirst_TrafficDirectionAscending() {
        
        boolean isInbound = false;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.ASCENDING;
        String trkdir = "0";
        String trkssq = "1";
        // Once TRKDIR is "0", TRKSSQ "1" puts the twin first for every direction.
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from different bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Set rear first"
     * TRAFFIC-DIRECTION as "DESCENDING" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromDifferentBay_TrkDirDontFollow_TrkssqSetRearFirst_TrafficDirectionDescending() {
        
        boolean isInbound = false;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.DESCENDING;
        String trkdir = "0";
        String trkssq = "1";
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from different bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Set rear first"
     * TRAFFIC-DIRECTION as "BOTH" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromDifferentBay_TrkDirDontFollow_TrkssqSetRearFirst_TrafficDirectionBoth() {
        
        boolean isInbound = false;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.BOTH;
        String trkdir = "0";
        String trkssq = "1";
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from different bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Set rear first"
     * TRAFFIC-DIRECTION as "UNKNOWN" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromDifferentBay_TrkDirDontFollow_TrkssqSetRearFirst_TrafficDirectionUnknown() {
        
        boolean isInbound = false;
        boolean isSameBay = false;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.UNKNOWN;
        String trkdir = "0";
        String trkssq = "1";
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }


    /**
     * Outbound test for moves coming from same bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Set front first"
     * TRAFFIC-DIRECTION as "ASCENDING" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromSameBay_TrkDirFollow_TrkssqSetFrontFirst_TrafficDirectionAscending() {

        boolean isInbound = false;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.ASCENDING;
        String trkdir = "1";
        String trkssq = "0";
        boolean expectedMove1Dispatched = true;
        // Same-bay origin gives no bay order, so the relation is TRUCK_SEQ even with TRKDIR "1"
        // and ASCENDING.
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from same bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Set front first"
     * TRAFFIC-DIRECTION as "DESCENDING" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromSameBay_TrkDirFollow_TrkssqSetFrontFirst_TrafficDirectionDescending(){
        
        boolean isInbound = false;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.DESCENDING;
        String trkdir = "1";
        String trkssq = "0";
        // DESCENDING leaves a same-bay pair in TRKSSQ order, so the first move leads.
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from same bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Set front first"
     * TRAFFIC-DIRECTION as "BOTH" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromSameBay_TrkDirFollow_TrkssqSetFrontFirst_TrafficDirectionBoth(){
        
        boolean isInbound = false;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.BOTH;
        String trkdir = "1";
        String trkssq = "0";
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from same bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Set front first"
     * TRAFFIC-DIRECTION as "UNKNOWN" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromSameBay_TrkDirFollow_TrkssqSetFrontFirst_TrafficDirectionUnknown(){
        
        boolean isInbound = false;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.UNKNOWN;
        String trkdir = "1";
        String trkssq = "0";
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from same bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Set rear first"
     * TRAFFIC-DIRECTION as "ASCENDING" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromSameBay_TrkDirFollow_TrkssqSetRearFirst_TrafficDirectionAscending(){
        
        boolean isInbound = false;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.ASCENDING;
        String trkdir = "1";
        String trkssq = "1";
        // Set rear first puts the twin first, and ASCENDING does not override it within one bay.
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from same bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Set rear first"
     * TRAFFIC-DIRECTION as "DESCENDING" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromSameBay_TrkDirFollow_TrkssqSetRearFirst_TrafficDirectionDescending(){
        
        boolean isInbound = false;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.DESCENDING;
        String trkdir = "1";
        String trkssq = "1";
        boolean expectedMove1Dispatched = false;
        // The twin leads here under TRUCK_SEQ; the different-bay test with these settings expects
        // TRAFFIC_DIRECTION for the same order.
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from same bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Set rear first"
     * TRAFFIC-DIRECTION as "BOTH" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromSameBay_TrkDirFollow_TrkssqSetRearFirst_TrafficDirectionBoth(){
        
        boolean isInbound = false;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.BOTH;
        String trkdir = "1";
        String trkssq = "1";
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from same bays, TRKDIR as "Same as TRAFFIC-DIRECTION", and TRKSSQ as "Set rear first"
     * TRAFFIC-DIRECTION as "UNKNOWN" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromSameBay_TrkDirFollow_TrkssqSetRearFirst_TrafficDirectionUnknown(){
        
        boolean isInbound = false;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.UNKNOWN;
        String trkdir = "1";
        String trkssq = "1";
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from same bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Set front first"
     * TRAFFIC-DIRECTION as "ASCENDING" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromSameBay_TrkDirDontFollow_TrkssqSetFrontFirst_TrafficDirectionAscending(){
        
        boolean isInbound = false;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.ASCENDING;
        // Every same-bay test with TRKDIR "0" expects TRUCK_SEQ, and only TRKSSQ sets the order.
        String trkdir = "0";
        String trkssq = "0";
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from same bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Set front first"
     * TRAFFIC-DIRECTION as "DESCENDING" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromSameBay_TrkDirDontFollow_TrkssqSetFrontFirst_TrafficDirectionDescending(){
        
        boolean isInbound = false;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.DESCENDING;
        String trkdir = "0";
        String trkssq = "0";
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from same bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Set front first"
     * TRAFFIC-DIRECTION as "BOTH" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromSameBay_TrkDirDontFollow_TrkssqSetFrontFirst_TrafficDirectionBoth(){
        
        boolean isInbound = false;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.BOTH;
        String trkdir = "0";
        String trkssq = "0";
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from same bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Set front first"
     * TRAFFIC-DIRECTION as "UNKNOWN" will allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromSameBay_TrkDirDontFollow_TrkssqSetFrontFirst_TrafficDirectionUnknown(){
        
        boolean isInbound = false;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.UNKNOWN;
        String trkdir = "0";
        String trkssq = "0";
        boolean expectedMove1Dispatched = true;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from same bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Set rear first"
     * TRAFFIC-DIRECTION as "ASCENDING" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromSameBay_TrkDirDontFollow_TrkssqSetRearFirst_TrafficDirectionAscending() {
        
        boolean isInbound = false;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.ASCENDING;
        String trkdir = "0";
        String trkssq = "1";
        // TRKSSQ "1" puts the twin first regardless of direction.
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from same bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Set rear first"
     * TRAFFIC-DIRECTION as "DESCENDING" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromSameBay_TrkDirDontFollow_TrkssqSetRearFirst_TrafficDirectionDescending() {
        
        boolean isInbound = false;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.DESCENDING;
        String trkdir = "0";
        String trkssq = "1";
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from same bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Set rear first"
     * TRAFFIC-DIRECTION as "BOTH" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromSameBay_TrkDirDontFollow_TrkssqSetRearFirst_TrafficDirectionBoth() {
        
        boolean isInbound = false;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.BOTH;
        String trkdir = "0";
        String trkssq = "1";
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }

    /**
     * Outbound test for moves coming from same bays, TRKDIR as "Don't follow TRAFFIC-DIRECTION", and TRKSSQ as "Set rear first"
     * TRAFFIC-DIRECTION as "UNKNOWN" will not allow MOVE1 to be dispatched first
     */
    @Test
    public void testTwinDispatchForSequence_Outbound_FromSameBay_TrkDirDontFollow_TrkssqSetRearFirst_TrafficDirectionUnknown() {
        
        boolean isInbound = false;
        boolean isSameBay = true;
        TrafficDirectionEnum trafficDirection = TrafficDirectionEnum.UNKNOWN;
        String trkdir = "0";
        String trkssq = "1";
        boolean expectedMove1Dispatched = false;
        String expectedPrecedence = "TRUCK_SEQ";
        runRtgSequencerAndDispatcherAndAssertMoves(isInbound,
                                                   isSameBay,
                                                   trafficDirection,
                                                   trkdir,
                                                   trkssq,
                                                   expectedMove1Dispatched,
                                                   expectedPrecedence);
    }


    /**
     * Builds one twinned pair between truck-zone point T1 (2,1,1) and lane A1, writes it, then
     * sets the zone's traffic direction and TRKDIR/TRKSSQ. It then runs the sequencer and the
     * dispatcher on that model. It checks which move is sequenced first, that the first-sequenced
     * move has a direct precedence of the named kind over the second, and that exactly one
     * dispatch goes out for that same move. inExpectedPrecedence must match the name the
     * precedence model uses, e.g. "TRUCK_SEQ" or "TRAFFIC_DIRECTION".
     */
    private void runRtgSequencerAndDispatcherAndAssertMoves(boolean inIsInbound,
                                                            boolean inIsSameBay,
                                                            TrafficDirectionEnum inTzTrafficDirection,
                                                            String inTrkdir,
                                                            String inTrkssq,
                                                            boolean inExpectMove1Dispatched,
                                                            String inExpectedPrecedence) {
        
        // Create twin moves between the truck zone and the same or different bays based on inIsSameBay
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.yard().useUniqueBinCodeForThisTestSuite();

        builder.coordinate("T1", 1, 1, 1);
        // Both moves start or end at this one truck-zone point, and the first move's truck is
        // marked as arrived here; the twin is created without its own arrival point.
        ICoordinate tzPoint2 = builder.coordinate("T1", 2, 1, 1);
        // Exactly one crane, covering the whole lane; the checks below expect it to hold both
        // assignments.
        builder.createCrane().coveringEntireLane();

        // Inbound pairs go from tzPoint2 into A1 with a YardMove first move; outbound pairs go
        // from A1 to tzPoint2 with a VeslLoad first move.
        if (inIsInbound){
            // Create the first inbound move from the truck zone into the yard
            builder.createInboundMove()
                    .to(builder.coordinate("A1", 1, 1, 1))
                    .from(tzPoint2)
                    .withSlotOnCarriage("1")
                    .withMoveKind(WiMoveKindEnum.YardMove)
                    .withTruckArrivedAt(tzPoint2);
            
            // Twin it with a move going to the same or a different bay based on inIsSameBay
            if (inIsSameBay) {
                // createTwinCarryWithPrevious pairs with the move created just before it, so no
                // other move may be built between the two. In the same-bay case the twin's target
                // differs from the first move's only in the third coordinate (2 against 1), so
                // both land in bay index 1 and every same-bay test expects TRUCK_SEQ. The first
                // move rides in carriage slot "1" and the twin in slot "3". In the same-bay tests,
                // TRKSSQ "2" puts the slot "1" move first and "3" puts the slot "3" twin first.
                builder.createTwinCarryWithPrevious()
                        .withSlotOnCarriage("3")
                        .to(builder.coordinate("A1", 1, 2, 1))
                        .from(tzPoint2);
            }
            else {
                // In the different-bay case the twin's second coordinate is 2 while the first
                // move's is 1. This bay difference is what lets traffic direction order the pair.
                // In this suite ASCENDING leads with the bay-1 move and DESCENDING leads with the
                // bay-2 twin.
                builder.createTwinCarryWithPrevious()
                        .withSlotOnCarriage("3")
                        .to(builder.coordinate("A1", 2, 2, 1))
                        .from(tzPoint2);
            }
        } else {
            // Create the first outbound move from the yard to the truck zone
            builder.createOutboundMove()
                    .from(builder.coordinate("A1", 1, 1, 1))
                    .to(tzPoint2)
                    .withMoveKind(WiMoveKindEnum.VeslLoad)
                    .withTruckArrivedAt(tzPoint2);
            
            // Twin it with a move coming from the same or a different bay based on inIsSameBay
            if (inIsSameBay) {
                // Outbound moves carry no carriage slot, unlike the inbound pair. Under TRUCK_SEQ
                // their order follows TRKSSQ: "0" leads with the first move, "1" with the twin.
                // Here the origin differs from the first move's only in the third coordinate, so
                // the pair stays in bay index 1.
                builder.createTwinCarryWithPrevious()
                       .from(builder.coordinate("A1", 1, 2, 1))
                       .to(tzPoint2);
            } else {
                // Different-bay origin: the second coordinate is 2 against the first move's 1.
                // This is what makes TRAFFIC_DIRECTION possible for outbound pairs when TRKDIR is
                // "1".
                builder.createTwinCarryWithPrevious()
                       .from(builder.coordinate("A1", 2, 2, 1))
                       .to(tzPoint2);
            }
        }

        // Written once, before the traffic direction and TRKDIR/TRKSSQ are changed; the sequencer
        // runs only after all three are in place.
        harness().writeModel(builder);

        // Get the original moves that are created for future assertion
        IRtgMove originalMove0 = builder.move(0);
        // builder.move takes the creation index. Index 0 is the first move built in the branch
        // above, which the test doc comments call MOVE1, and index 1 is its twin. So
        // inExpectMove1Dispatched true means index 0 must lead, not index 1.
        IRtgMove originalMove1 = builder.move(1);

        // Set the truck zone traffic direction based on inTzTrafficDirection
        setTrafficDirection(builder, inTzTrafficDirection);

        // Set TRKDIR and TRKSSQ based on inTrkdir and inTrkssq
        updateTrkEcParameters(inTrkdir, inTrkssq);
        
        // Run Sequencer and assert the moves
        RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName())
                                                   .assertMoveCount(2);

        // getOnlyCrane expects the single crane created above, and both assignments are read from
        // it.
        IRtgMove move0 = sequencerResults.getOnlyCrane().getAssignments().get(0).getMove();
        // Assignments are read in sequenced order, so move0 here is whichever move the sequencer
        // put first, not necessarily originalMove0. The precedence check below therefore runs from
        // the first-sequenced move to the second. A relation in the other direction, or one with a
        // name other than inExpectedPrecedence, fails the test. assertMoveCount(2) above
        // guarantees that index 1 exists.
        IRtgMove move1 = sequencerResults.getOnlyCrane().getAssignments().get(1).getMove();

        // Based on inExpectMove1Dispatched, assert that either originalMove0 or originalMove1 gets sequenced first
        if (inExpectMove1Dispatched) {
            // Compared by getLiftWiGkey rather than by object, so the check does not depend on the
            // sequencer returning the builder's own instances.
            Assert.assertEquals("incorrect move came first", originalMove0.getLiftWiGkey(), move0.getLiftWiGkey());
        }
        else {
            // The twin, builder index 1, is expected to be sequenced first.
            Assert.assertEquals("incorrect move came first", originalMove1.getLiftWiGkey(), move0.getLiftWiGkey());
        }
        // Assert that the correct precedence was created based on inExpectedPrecedence
        Assert.assertTrue("expecting precedence: " + inExpectedPrecedence,
                sequencerResults.getModel().getPrecedenceModel().hasDirectRelation(move0, move1, inExpectedPrecedence));

        // Run Dispatcher and assert that only one move should be dispatched
        RtgDispatcherResults dispatcherResults = runRtgDispatcher();
        // A single successful dispatch is expected from the pair. The request then shows which
        // move the dispatcher started with, and that must be the move the sequencer put first.
        dispatcherResults.assertOneDispatchSuccess();
        
        // Based on inExpectMove1Dispatched, assert that originalMove0 or originalMove1 was dispatched
        if (inExpectMove1Dispatched) {
            // The request's getWiGkey is compared with the expected move's lift gkey, so the
            // dispatcher has to agree with the sequencer order checked above.
            Assert.assertEquals(dispatcherResults.getOnlyDispatchRequest().getWiGkey(), originalMove0.getLiftWiGkey());
        } else {
            // The twin's lift gkey is expected on the dispatch request.
            Assert.assertEquals(dispatcherResults.getOnlyDispatchRequest().getWiGkey(), originalMove1.getLiftWiGkey());
        }
    }
    
}
