/*
 * Checks how a crane move's schedule reacts to the timing of its transport arrival, for three
 * discharge flows and three load flows. Each scenario builds a fresh QcModelBuilder, runs the
 * scheduler on it and reads the intervals per trolley from the results model. Discharge cases
 * expect the move to start at 0 whatever the arrival, with only the interval end stretched to a
 * late arrival. Load cases expect the start to wait for the arrival. The "Unspecified" tests
 * repeat the discharge cases with the arrival added apart from the move rather than attached to
 * it.
 */
package com.talbero.control.portal.optimization.qc.ilog;

import com.talbero.control.portal.optimization.qc.FastQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMoveInterval;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import static com.talbero.control.portal.optimization.qc.model.ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET;
import static com.talbero.control.portal.optimization.qc.model.ITransportArrival.ArrivalState.IN_TRANSFER_ZONE;

public class QcIlogArrivalSaTestSuite extends FastQcSchedulerTestCase {

    /**
     * Three scenarios: already in the transfer zone at -10, not yet arrived at 10, and not yet
     * arrived at 90. The first two expect the same 0..80 main interval, because an arrival at 10
     * falls inside that slot and so does not shift it.
     */
    public void testDirectDischargeSpecificArrival() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, -10, IN_TRANSFER_ZONE);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);


        builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 10, HAS_NOT_ARRIVED_YET);

        resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);


        builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 90, HAS_NOT_ARRIVED_YET);

        resultsModel = runSchedulerForModel(builder).getResultsModel();
        IQcMoveInterval i = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.MAIN).get(0);
        // An arrival at 90 lies past the natural end of 80, so the main interval is expected to
        // stretch and finish at 90. Only the end time is pinned; the start is left unchecked.
        assertEquals("unexpected end time for " + i, 90, i.getEndTime());
    }


    public void testDischargeFromPlatformSpecificArrival() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DSCH_FROM_PLATFORM, -10, IN_TRANSFER_ZONE);
        // Every platform-discharge scenario applies asOngoingMove(PLATFORM, -20) to the move, and
        // only the portal trolley's interval is asserted, at 0..80 for arrivals at -10 and 10.
        builder.asOngoingMove(QcMoveState.PLATFORM, -20);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 0, 80);


        builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DSCH_FROM_PLATFORM, 10, HAS_NOT_ARRIVED_YET);
        builder.asOngoingMove(QcMoveState.PLATFORM, -20);

        resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 0, 80);


        builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DSCH_FROM_PLATFORM, 90, HAS_NOT_ARRIVED_YET);
        builder.asOngoingMove(QcMoveState.PLATFORM, -20);

        resultsModel = runSchedulerForModel(builder).getResultsModel();
        IQcMoveInterval i = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.PORTAL).get(0);
        // The arrival at 90 pushes the portal interval's end to 90, which mirrors the direct case
        // on the other trolley.
        assertEquals("unexpected end time for " + i, 90, i.getEndTime());
    }


    public void testDischargeThroughPlatformSpecificArrival() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, -10, IN_TRANSFER_ZONE);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);
        // Both trolleys are used in sequence: main 0..80, then portal 80..160. The portal leg
        // starts exactly when the main leg ends.
        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 80, 160);


        builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 10, HAS_NOT_ARRIVED_YET);

        resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);
        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 80, 160);


        builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 180, HAS_NOT_ARRIVED_YET);

        resultsModel = runSchedulerForModel(builder).getResultsModel();
        IQcMoveInterval i = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.PORTAL).get(0);
        // Here the arrival at 180 lies beyond the portal end of 160, so the portal interval must
        // end at 180; the main interval is not checked.
        assertEquals("unexpected end time for " + i, 180, i.getEndTime());
    }


    public void testDirectDischargeUnspecifiedArrival() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMove(QcMoveFlow.DIRECT_DSCH);
        // The arrival comes from addArrival after addMove instead of from addMoveWithArrival. All
        // expected times match testDirectDischargeSpecificArrival, so the outcome must not depend
        // on which way the arrival was supplied.
        builder.addArrival(-10, IN_TRANSFER_ZONE);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);


        builder = new QcModelBuilder();
        builder.addMove(QcMoveFlow.DIRECT_DSCH);
        builder.addArrival(10, HAS_NOT_ARRIVED_YET);

        resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);


        builder = new QcModelBuilder();
        builder.addMove(QcMoveFlow.DIRECT_DSCH);
        builder.addArrival(90, HAS_NOT_ARRIVED_YET);

        resultsModel = runSchedulerForModel(builder).getResultsModel();
        IQcMoveInterval i = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.MAIN).get(0);
        assertEquals("unexpected end time for " + i, 90, i.getEndTime());
    }


    /**
     * asOngoingMove is applied between addMove and addArrival, and the expectations equal those of
     * testDischargeFromPlatformSpecificArrival: portal 0..80 for -10 and 10, and an end at 90 for
     * an arrival at 90.
     */
    public void testDischargeFromPlatformUnspecifiedArrival() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMove(QcMoveFlow.DSCH_FROM_PLATFORM);
        builder.asOngoingMove(QcMoveState.PLATFORM, -20);
        builder.addArrival(-10, IN_TRANSFER_ZONE);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 0, 80);


        builder = new QcModelBuilder();
        builder.addMove(QcMoveFlow.DSCH_FROM_PLATFORM);
        builder.asOngoingMove(QcMoveState.PLATFORM, -20);
        builder.addArrival(10, HAS_NOT_ARRIVED_YET);

        resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 0, 80);


        builder = new QcModelBuilder();
        builder.addMove(QcMoveFlow.DSCH_FROM_PLATFORM);
        builder.asOngoingMove(QcMoveState.PLATFORM, -20);
        builder.addArrival(90, HAS_NOT_ARRIVED_YET);

        resultsModel = runSchedulerForModel(builder).getResultsModel();
        IQcMoveInterval i = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.PORTAL).get(0);
        assertEquals("unexpected end time for " + i, 90, i.getEndTime());
    }


    /**
     * Same expectations as testDischargeThroughPlatformSpecificArrival: main 0..80 then portal
     * 80..160, and a portal end of 180 for an arrival at 180.
     */
    public void testDischargeThroughPlatformUnspecifiedArrival() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
        builder.addArrival(-10, IN_TRANSFER_ZONE);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);
        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 80, 160);


        builder = new QcModelBuilder();
        builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
        builder.addArrival(10, HAS_NOT_ARRIVED_YET);

        resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);
        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 80, 160);


        builder = new QcModelBuilder();
        builder.addMove(QcMoveFlow.DSCH_THROUGH_PLATFORM);
        builder.addArrival(180, HAS_NOT_ARRIVED_YET);

        resultsModel = runSchedulerForModel(builder).getResultsModel();
        IQcMoveInterval i = resultsModel.getSchedule().getIntervalsForTrolley(QcMoveState.PORTAL).get(0);
        assertEquals("unexpected end time for " + i, 180, i.getEndTime());
    }


    public void testDirectLoadSpecificArrival() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, IN_TRANSFER_ZONE);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
        // An arrival already in the zone at -10 still gives a start of 0, not -10, so the schedule
        // never begins before time 0.
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);


        builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 10, HAS_NOT_ARRIVED_YET);

        resultsModel = runSchedulerForModel(builder).getResultsModel();
        // Unlike discharge, the same arrival at 10 shifts the load to 10..90 and keeps its 80-unit
        // length.
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 10, 90);


        builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 180, HAS_NOT_ARRIVED_YET);

        resultsModel = runSchedulerForModel(builder).getResultsModel();
        // The start follows the arrival again: 180 + 80 = 260.
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 180, 260);
    }


    /**
     * Uses only the portal trolley, with the same timings as a direct load: 0..80, 10..90 and
     * 180..260 for arrivals at -10, 10 and 180.
     */
    public void testLoadToPlatformSpecificArrival() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_TO_PLATFORM, -10, IN_TRANSFER_ZONE);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 0, 80);


        builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_TO_PLATFORM, 10, HAS_NOT_ARRIVED_YET);

        resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 10, 90);


        builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_TO_PLATFORM, 180, HAS_NOT_ARRIVED_YET);

        resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 180, 260);
    }


    public void testLoadThroughPlatformSpecificArrival() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -10, IN_TRANSFER_ZONE);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 0, 80);
        // Load order is the reverse of discharge: the portal leg comes first (0..80), then the
        // main leg (80..160).
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 80, 160);


        builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 10, HAS_NOT_ARRIVED_YET);

        resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 10, 90);
        // Only the first leg waits for the arrival: portal 10..90, and main then follows directly
        // at 90..170.
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 90, 170);


        builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 180, HAS_NOT_ARRIVED_YET);

        resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.PORTAL, 180, 260);
        // Portal 180..260, then main 260..340, i.e. each leg keeps 80 units and the second starts
        // at the end of the first.
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 260, 340);
    }

}
