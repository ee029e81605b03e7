/*
 * Runs the scheduler on twenty-move load and discharge problems and checks that each trolley's
 * intervals come out in EMT order. The moves are shuffled before scheduling, so the result does
 * not just repeat the order they were built in. Both tests set the shared config provider to a
 * search engine time limit of 5 and one worker thread.
 */
package com.talbero.control.portal.optimization.qc.ilog;

import com.talbero.control.portal.optimization.qc.FastQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.config.QcSchedulerTestConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import static com.talbero.control.portal.optimization.qc.model.ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET;

public class QcIlogLargerProblemsSaTestSuite extends FastQcSchedulerTestCase {

    public void testLoad20() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        for (int i = 0; i < 20; i++) {
            builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, i * 50, HAS_NOT_ARRIVED_YET);
            // Each withEmt call directly follows the move it belongs to. Arrivals are 50 apart and
            // each EMT is 90 after its arrival; for example, i = 3 gives an arrival at 150 and an
            // EMT of 240. EMT order therefore equals arrival order.
            builder.withEmt(i * 50 + 90);
        }
        QcSchedulerTestConfigurationProvider configProvider = getConfigProvider();
        configProvider.setSearchEngineTimeLimit(5);
        configProvider.setSearchEngineNumWorkerThreads(1);

        IQcModel results = runSchedulerForModel(shuffleMoves(builder), configProvider).getResultsModel();
        // Both trolleys are checked, since a through-platform move has an interval on each of
        // them.
        assertIntervalsOrderedByEmt(results.getSchedule().getIntervalsForTrolley(QcMoveState.MAIN));
        assertIntervalsOrderedByEmt(results.getSchedule().getIntervalsForTrolley(QcMoveState.PORTAL));
    }

    /**
     * Same setup and checks as testLoad20, with through-platform discharges instead of loads.
     */
    public void testDsch20() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();
        for (int i = 0; i < 20; i++) {
            builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, i * 50, HAS_NOT_ARRIVED_YET);
            builder.withEmt(i * 50 + 90);
        }
        QcSchedulerTestConfigurationProvider configProvider = getConfigProvider();
        configProvider.setSearchEngineTimeLimit(5);
        configProvider.setSearchEngineNumWorkerThreads(1);

        IQcModel results = runSchedulerForModel(shuffleMoves(builder), configProvider).getResultsModel();
        assertIntervalsOrderedByEmt(results.getSchedule().getIntervalsForTrolley(QcMoveState.MAIN));
        assertIntervalsOrderedByEmt(results.getSchedule().getIntervalsForTrolley(QcMoveState.PORTAL));

    }
}
