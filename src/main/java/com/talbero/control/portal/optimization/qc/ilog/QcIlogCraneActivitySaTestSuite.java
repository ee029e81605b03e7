/*
 * Checks how blocking activities delay crane moves. A shift activity blocks the listed trolleys
 * over a time window. A queue activity attached to a move through lastMove() adds a 600-unit gap
 * before or after that move. Each test builds one model, runs the scheduler and compares start and
 * end times on the main trolley.
 */
package com.talbero.control.portal.optimization.qc.ilog;

import com.talbero.control.portal.optimization.qc.FastQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import java.util.Arrays;

import static com.talbero.control.portal.optimization.qc.model.ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET;

public class QcIlogCraneActivitySaTestSuite extends FastQcSchedulerTestCase {

    public void testBasicLoadActivityMain() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addShiftActivity(Arrays.asList(QcMoveState.MAIN), 0, 100);
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 10, HAS_NOT_ARRIVED_YET);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
        // The main trolley is blocked 0..100 while the load arrives at 10. The later of the two,
        // 100, sets the start, which gives 100..180.
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 100, 180);
    }


    /**
     * The activity covers only the portal trolley, and only the main interval is asserted. The
     * portal leg waits until 100 and runs 100..180; the main leg follows it: 180..260.
     */
    public void testBasicLoadActivityPortal() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addShiftActivity(Arrays.asList(QcMoveState.PORTAL), 0, 100);
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 10, HAS_NOT_ARRIVED_YET);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 180, 260);
    }


    public void testBasicDischargeActivityMain() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addShiftActivity(Arrays.asList(QcMoveState.MAIN), 0, 100);
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 10, HAS_NOT_ARRIVED_YET);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
        // A discharge would start at 0 if nothing blocked it; here the main block pushes it to
        // 100..180, the same as for a load.
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 100, 180);
    }


    public void testBasicDischargeActivityPortal() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addShiftActivity(Arrays.asList(QcMoveState.PORTAL), 0, 100);
        builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 10, HAS_NOT_ARRIVED_YET);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
        // The activity blocks only the portal trolley. The main leg, which comes first in a
        // through-platform discharge, keeps its 0..80 slot; the portal interval is not checked.
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);
    }


    public void testPostWqLoadActivity() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 10, HAS_NOT_ARRIVED_YET);
        // lastMove() is called right after the first move is added, so the 600-unit post-queue
        // activity is tied to that first move, before the second one exists.
        builder.addPostQueueActivity(builder.lastMove(), 600);
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 10, HAS_NOT_ARRIVED_YET);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 10, 90);
        // The first move is 10..90. The second waits out the activity: 90 + 600 = 690, ending at
        // 770.
        assertInterval(resultsModel, 1, QcMoveState.MAIN, 690, 770);
    }


    public void testPreWqLoadActivity() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 10, HAS_NOT_ARRIVED_YET);
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 10, HAS_NOT_ARRIVED_YET);
        // Here the activity is added after the second move as a pre-queue activity. It is expected
        // to give the same 690..770 timing as the post-queue case.
        builder.addPreQueueActivity(builder.lastMove(), 600);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 10, 90);
        assertInterval(resultsModel, 1, QcMoveState.MAIN, 690, 770);
    }


    public void testPostWqDischargeActivity() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 10, HAS_NOT_ARRIVED_YET);
        builder.addPostQueueActivity(builder.lastMove(), 600);
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 10, HAS_NOT_ARRIVED_YET);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);
        // The first discharge is 0..80. The second starts after the activity: 80 + 600 = 680,
        // ending at 760.
        assertInterval(resultsModel, 1, QcMoveState.MAIN, 680, 760);
    }


    public void testPreWqDischargeActivity() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 10, HAS_NOT_ARRIVED_YET);
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 10, HAS_NOT_ARRIVED_YET);
        // Pre-queue counterpart of the discharge case above, expected to give identical times.
        builder.addPreQueueActivity(builder.lastMove(), 600);

        IQcModel resultsModel = runSchedulerForModel(builder).getResultsModel();
        assertInterval(resultsModel, 0, QcMoveState.MAIN, 0, 80);
        assertInterval(resultsModel, 1, QcMoveState.MAIN, 680, 760);
    }

}
