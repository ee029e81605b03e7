/*
 * Checks how the quay crane scheduler places moves that are already under way when it runs. Each
 * test builds a model with QcModelBuilder, marks a move as ongoing in a trolley state with a start
 * time at or before zero, runs it through the inherited runSchedulerForModel, and compares the
 * MAIN or PORTAL trolley intervals in the results schedule with fixed start and end times. Each
 * asOngoingMove call directly follows the add call for its move. In the expected values a full
 * interval spans 80 time units, and a later move on the same trolley starts 50 after the previous
 * one ends.
 */
package com.talbero.control.portal.optimization.qc.ilog;

import com.talbero.control.portal.optimization.qc.FastQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMoveInterval;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import java.util.List;

import static com.talbero.control.portal.optimization.qc.model.ITransportArrival.ArrivalState.DEPARTED_TRANSFER_ZONE;
import static com.talbero.control.portal.optimization.qc.model.ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET;
import static com.talbero.control.portal.optimization.qc.model.ITransportArrival.ArrivalState.IN_TRANSFER_ZONE;

/**
 * Test methods use the test-prefix naming and the inherited assert helpers; zero is the reference
 * time, and several assertions forbid an ongoing interval from ending after it.
 */
public class QcIlogOngoingMoveSaTestSuite extends FastQcSchedulerTestCase {

    public QcIlogOngoingMoveSaTestSuite() {
    }

    /**
     * The move has sat in the TZ state since -10, yet the expected MAIN interval starts at 0, not
     * -10. The time already spent in TZ therefore shortens nothing, and the main leg gets its full
     * 80 units from 0 to 80.
     */
    public void testOngoingDirectLoadInTzState() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, IN_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.TZ, -10);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);
    }
    
    /**
     * Once the move is in MAIN, its recorded start counts: started at -10, it is expected to end
     * at -10 + 80 = 70, so only 70 units remain after zero.
     */
    public void testOngoingDirectLoadInMainState() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -40, DEPARTED_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.MAIN, -10);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.MAIN, -10, 70);

        // Second scenario changes only the arrival state to IN_TRANSFER_ZONE; the expected
        // interval stays -10 to 70, so the transport state does not alter an ongoing main
        // interval.
        builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -40, IN_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.MAIN, -10);

        resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.MAIN, -10, 70);
    }
    
    /**
     * A start of -320 plus 80 would give -240, an end already in the past. The test pins only the
     * start and requires the end not to pass zero, leaving the exact end open.
     */
    public void testOngoingDirectLoadInMainStateRunningLate() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -400, DEPARTED_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.MAIN, -320);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        IQcMoveInterval interval = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.MAIN).get(0);
        assertEquals("unexpected start time", -320, interval.getStartTime());
        assertFalse("end time cannot be greater than 0", interval.getEndTime() > 0);
    }

    /**
     * The TZ state gives no credit on the portal leg either: the PORTAL interval is expected to
     * run a full 0 to 80, even though the move entered TZ at -40.
     */
    public void testOngoingLoadThroughPlatformInTzState() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -40, IN_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.TZ, -40);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 0, 80);
    }

    /**
     * Ongoing in PORTAL since -30, the interval is expected to end at -30 + 80 = 50. The second
     * scenario repeats this with a departed transport and expects the same span.
     */
    public void testOngoingLoadThroughPlatformInPortalState() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -40, IN_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PORTAL, -30);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.PORTAL, -30, 50);

        builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -40, DEPARTED_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PORTAL, -30);

        resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.PORTAL, -30, 50);
    }

    /**
     * With the container on the platform since -30, the next leg is on MAIN and is expected to
     * start fresh at 0 and end at 80. The schedule must still hold exactly one PORTAL interval for
     * the move.
     */
    public void testOngoingLoadThroughPlatformInPlatformState() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -180, IN_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PLATFORM, -30);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);

        List<IQcMoveInterval> portalIntervals = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.PORTAL);
        assertEquals("unexpected number of portal intervals", 1, portalIntervals.size());

        // ongoing move to platform and then have truck depart the portal early (this should not happen, but lets check it can survive
        builder = new QcModelBuilder();
        // Same setup with the transport already departed; the expected MAIN span and the single
        // PORTAL interval must not change.
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -180, DEPARTED_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PLATFORM, -30);

        resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);

        portalIntervals = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.PORTAL);
        assertEquals("unexpected number of portal intervals", 1, portalIntervals.size());
    }

    /**
     * Arrival and platform times are both -30, which the name treats as inconsistent. The main leg
     * is still expected at 0 to 80.
     */
    public void testOngoingLoadThroughPlatformInconsistentArrivalTime() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -30, IN_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PLATFORM, -30);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);
    }

    /**
     * Two moves wait on the platform, started at -320 and -20. Their main legs are expected back
     * to back: 0 to 80, then 80 + 50 = 130 to 210. Each move keeps one PORTAL interval, two in
     * all.
     */
    public void testTwoLoadThroughPlatformBothOnPlatform() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -400, DEPARTED_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PLATFORM, -320);
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -100, DEPARTED_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PLATFORM, -20);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        List<IQcMoveInterval> mainIntervals = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.MAIN);
        assertInterval(mainIntervals.get(0), 0, 80);
        // The second start follows the first end by the 50-unit gap used throughout these
        // expectations.
        assertInterval(mainIntervals.get(1), 130, 210);

        List<IQcMoveInterval> portalIntervals = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.PORTAL);
        // One PORTAL interval per move, even though both moves are already past the portal stage.
        assertEquals("unexpected number of portal intervals", 2, portalIntervals.size());
    }

    public void testTwoLoadThroughPlatformBothOnPlatformInvalidTimes() throws Exception {
        // overlapping 80 second platform ongoing moves converted to cover 130 seconds
        QcModelBuilder builder = new QcModelBuilder();
        // Both moves share the arrival time -100, and their platform starts are only 30 apart.
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -100, DEPARTED_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PLATFORM, -50);
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -100, DEPARTED_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PLATFORM, -20);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        List<IQcMoveInterval> mainIntervals = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.MAIN);
        // The expected MAIN intervals match the consistent two-move case exactly, so the
        // overlapping platform times do not shift the schedule.
        assertInterval(mainIntervals.get(0), 0, 80);
        assertInterval(mainIntervals.get(1), 130, 210);
    }

    public void testTwoLoadThroughPlatformOneInMain() throws Exception {
        //main ongoing move leaves 40 seconds, platform ongoing moves 80 seconds
        QcModelBuilder builder = new QcModelBuilder();
        // The first move is on MAIN since -40, so it ends at -40 + 80 = 40. The second, waiting on
        // the platform, is expected from 40 + 50 = 90 to 170.
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -400, DEPARTED_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.MAIN, -40);
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -100, DEPARTED_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PLATFORM, -20);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.MAIN, -40, 40);
        assertInterval(resultsModel, 1, QcMoveState.MAIN, 90, 170);
    }

    /**
     * Load through platform already on MAIN since -30 is expected to end at -30 + 80 = 50, whether
     * the transport is still in the transfer zone or has left.
     */
    public void testOngoingLoadThroughPlatformInMainState() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -180, IN_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.MAIN, -30);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.MAIN, -30, 50);

        builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -180, DEPARTED_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.MAIN, -30);

        resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.MAIN, -30, 50);
    }
    
    /**
     * A direct discharge on MAIN since -30 with the transport in the transfer zone is expected to
     * end at 50, the full 80 units after its start.
     */
    public void testOngoingDirectDischargeInMainState() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, -30, IN_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.MAIN, -30);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.MAIN, -30, 50);
    }
    
    /**
     * The first move started on MAIN at -120, so 80 units would end at -40. The test instead
     * requires an end of exactly zero, via an equality check.
     */
    public void testOngoingDirectDischargeInMainStateCraneRunningLate() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, -180, IN_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.MAIN, -120);
        // This second move gets an arrival but no asOngoingMove call, so it is scheduled from
        // scratch.
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, -180, IN_TRANSFER_ZONE);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        IQcMoveInterval i1 = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.MAIN).get(0);
        assertTrue("move should end at or before t=0", i1.getEndTime() == 0);
        // The second, not-yet-started move is expected at 50 to 130: the 50-unit gap after the
        // first ends at 0, then 80 units.
        assertInterval(resultsModel, 1, QcMoveState.MAIN, 50, 130);
    }
    
    /**
     * The transport has not arrived and is due at 90, while the main leg started at -20. Without
     * the wait the move would end at -20 + 80 = 60. The expected end of 90 shows the direct
     * discharge must run until the transport arrival.
     */
    public void testOngoingDirectDischargeInMainStateTransportRunningLate() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 90, HAS_NOT_ARRIVED_YET);
        builder.asOngoingMove(QcMoveState.MAIN, -20);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.MAIN, -20, 90);
    }

    /**
     * For discharge through the platform, the main leg ends at -20 + 80 = 60. The PORTAL leg of
     * the same move is expected to start exactly then and run 80 units to 140, with no 50-unit gap
     * between the two legs.
     */
    public void testOngoingDischargeThroughPlatformInMainState() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -20, IN_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.MAIN, -20);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.MAIN, -20, 60);
        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 60, 140);
    }

    /**
     * The container has sat on the platform since -20, but the PORTAL leg is expected to start at
     * 0 with its full 80 units.
     */
    public void testOngoingDischargeThroughPlatformInPlatformState() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -20, IN_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PLATFORM, -20);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 0, 80);
    }

    /**
     * Already on PORTAL since -20, the move is expected to finish at 60. The transport arrival at
     * -10 comes after that start and does not move it.
     */
    public void testOngoingDischargeThroughPlatformInPortalState() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -10, IN_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PORTAL, -20);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.PORTAL, -20, 60);
    }

    /**
     * Load to platform from the TZ state is expected to use the PORTAL trolley from 0 to 80, with
     * no credit for the time in TZ.
     */
    public void testOngoingLoadToPlatformInTzState() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_TO_PLATFORM, -20, IN_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.TZ, -20);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 0, 80);
    }

    /**
     * With the transport departed and the move ongoing in PORTAL since -20, it is expected to end
     * at 60.
     */
    public void testOngoingLoadToPlatformInPortalState() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_TO_PLATFORM, -20, DEPARTED_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PORTAL, -20);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.PORTAL, -20, 60);
    }
    
    /**
     * addMove is used without an arrival because this flow is not tied to a transport. From the
     * platform state the main leg is expected from 0 to 80.
     */
    public void testOngoingLoadFromPlatformInPlatformState() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMove(QcMoveFlow.LOAD_FROM_PLATFORM);
        builder.asOngoingMove(QcMoveState.PLATFORM, -20);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);
        // allowed but not required to do anything on the portal crane
    }
    
    /**
     * Ongoing on MAIN since -20, the load from the platform is expected to end at -20 + 80 = 60.
     */
    public void testOngoingLoadFromPlatformInMainState() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMove(QcMoveFlow.LOAD_FROM_PLATFORM);
        builder.asOngoingMove(QcMoveState.MAIN, -20);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.MAIN, -20, 60);
        // allowed but not required to do anything on the portal crane
    }
    
    /**
     * Discharge to the platform, also added without an arrival, follows the same MAIN timing, -20
     * to 60.
     */
    public void testDischargeToPlatformInMainState() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMove(QcMoveFlow.DSCH_TO_PLATFORM);
        builder.asOngoingMove(QcMoveState.MAIN, -20);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.MAIN, -20, 60);
        // allowed but not required to do anything on the portal crane
    }
    
    /**
     * As with the late direct load, -120 plus 80 would end at -40. Only the start and the
     * no-later-than-zero bound are fixed.
     */
    public void testDischargeToPlatformInMainStateRunningLate() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMove(QcMoveFlow.DSCH_TO_PLATFORM);
        builder.asOngoingMove(QcMoveState.MAIN, -120);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        IQcMoveInterval i = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.MAIN).get(0);
        assertEquals("unexpected start time", -120, i.getStartTime());
        assertFalse("end time cannot be greater than 0", i.getEndTime() > 0);
    }
    
    /**
     * The container has been on the platform since -120, yet the PORTAL leg is still expected to
     * start at 0 with a full 80 units.
     */
    public void testDischargeFromPlatformInPlatformState() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DSCH_FROM_PLATFORM, -10, IN_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PLATFORM, -120);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 0, 80);
    }
 
    /**
     * Ongoing on PORTAL since -20 with the transport present, the move is expected to end at 60.
     */
    public void testDischargeFromPlatformInPortalState() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DSCH_FROM_PLATFORM, -10, IN_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PORTAL, -20);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.PORTAL, -20, 60);
    }
    
    /**
     * Start -120 plus 80 gives -40. The test fixes the start and only bounds the end at zero.
     */
    public void testDischargeFromPlatformInPortalStateRunningLate() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DSCH_FROM_PLATFORM, -10, IN_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PORTAL, -120);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        IQcMoveInterval i = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.PORTAL).get(0);
        assertEquals("unexpected start time", -120, i.getStartTime());
        assertFalse("end time cannot be greater than 0", i.getEndTime() > 0);
    }
    
    /**
     * The transport is not due until 90, so the portal interval that started at -120 is expected
     * to stretch to end at 90 instead of -40 or 0.
     */
    public void testDischargeFromPlatformInPortalStateWithLateTransport() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DSCH_FROM_PLATFORM, 90, HAS_NOT_ARRIVED_YET);
        builder.asOngoingMove(QcMoveState.PORTAL, -120);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        assertInterval(resultsModel, 0, QcMoveState.PORTAL, -120, 90);
    }

    public void testAllPossibleOngoingMovesLoad() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();

        // ongoing up move just put container in TZ, so we should have a portal move directly after
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -10, IN_TRANSFER_ZONE);
        // Each of the six moves below gets its own arrival and ongoing state; the later assertions
        // depend on exactly this set.
        builder.asOngoingMove(QcMoveState.TZ, -10);

        // ongoing down move just took container from TZ, so portal move should be almost done
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -15, IN_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.TZ, -15);

        // ongoing up move is in portal
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -40, DEPARTED_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PORTAL, -20);

        // ongoing down move is on platform just waiting for retrieve
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -290, DEPARTED_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PLATFORM, -120);

        // another ongoing down move waiting on platform for retrieve
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -350, DEPARTED_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PLATFORM, -180);

        // ongoing up move mostly completed on mainside.  This will force a new down move for the main crane
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -320, DEPARTED_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.MAIN, -190);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        List<IQcMoveInterval> portalCraneIntervals = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.PORTAL);
        // Six PORTAL intervals, one per move, including those already past the portal stage.
        assertEquals("unexpected number of intervals", 6, portalCraneIntervals.size());

        // three ongoing moves
        assertInterval(portalCraneIntervals.get(3), -20, 60);
        // The checked portal intervals form a chain: -20 to 60, then 60 + 50 = 110 to 190, then
        // 190 + 50 = 240 to 320. Intervals 0 to 2 are not checked.
        assertInterval(portalCraneIntervals.get(4), 110, 190);
        assertInterval(portalCraneIntervals.get(5), 240, 320);

        List<IQcMoveInterval> mainCraneIntervals = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.MAIN);

        // all six moves on the main crane
        assertEquals("unexpected number of intervals", 6, mainCraneIntervals.size());
        // The first main interval is not checked. The rest start 130 apart (80 long plus a 50
        // gap): 50, 180, 310, 440, 570.
        assertInterval(mainCraneIntervals.get(1), 50, 130);
        assertInterval(mainCraneIntervals.get(2), 180, 260);
        assertInterval(mainCraneIntervals.get(3), 310, 390);
        assertInterval(mainCraneIntervals.get(4), 440, 520);
        assertInterval(mainCraneIntervals.get(5), 570, 650);
    }

    public void testAllPossibleOngoingMovesDischarge() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();

        // ongoing up move is on main side
        builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 600, HAS_NOT_ARRIVED_YET);
        // All but the last move are given arrival times in the future with HAS_NOT_ARRIVED_YET.
        builder.asOngoingMove(QcMoveState.MAIN, -10);

        // ongoing down move is almost complete directly over the transport
        builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 500, HAS_NOT_ARRIVED_YET);
        builder.asOngoingMove(QcMoveState.PLATFORM, -100);

        // ongoing down move is in middle of main crane move to transport
        builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 400, HAS_NOT_ARRIVED_YET);
        builder.asOngoingMove(QcMoveState.PLATFORM, -200);

        // ongoing up move is just starting to come over from the TZ
        builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -60, IN_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PORTAL, -10);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();

        List<IQcMoveInterval> portalCraneIntervals = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.PORTAL);
        // Four PORTAL intervals, one per move; interval 1 is left unchecked.
        assertEquals("unexpected number of intervals", 4, portalCraneIntervals.size());

        // three ongoing moves
        assertInterval(portalCraneIntervals.get(0), -10, 70);
        // 530 + 50 = 580 gives the start of the last portal interval, which runs 80 units to 660.
        assertInterval(portalCraneIntervals.get(2), 450, 530);
        assertInterval(portalCraneIntervals.get(3), 580, 660);

        List<IQcMoveInterval> mainCraneIntervals = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.MAIN);

        // four main crane moves
        assertEquals("unexpected number of intervals", 4, mainCraneIntervals.size());
        // Only a lower bound is placed on the last main interval; it must not end before 120. The
        // other main intervals are checked only by count.
        assertTrue("illegal main crane action", mainCraneIntervals.get(3).getEndTime() >= 120);
    }

}
