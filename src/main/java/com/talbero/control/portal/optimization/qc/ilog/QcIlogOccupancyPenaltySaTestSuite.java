package com.talbero.control.portal.optimization.qc.ilog;

import com.talbero.control.portal.optimization.qc.FastQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.calculator.BasicOccupancyPenaltyCalculator;
import com.talbero.control.portal.optimization.qc.calculator.BasicQcMoveTimeCalculator;
import com.talbero.control.portal.optimization.qc.calculator.IOccupancyPenaltyCalculator;
import com.talbero.control.portal.optimization.qc.calculator.IQcMoveTimeCalculator;
import com.talbero.control.portal.optimization.qc.config.QcSchedulerTestConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMoveInterval;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import java.util.List;

/**
 * Tests ILOG-based scheduler using input to verify Occupancy Penalty is properly calculated and posted for good solutions. 
 */
public class QcIlogOccupancyPenaltySaTestSuite extends FastQcSchedulerTestCase {

    /**
     * Lower TZ penalty keeps the second move in the transfer zone while the main crane is busy
     */
    public void testPenaltiesFavorTzStateDuringLoad() throws Exception {
        final QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        final QcSchedulerTestConfigurationProvider configProvider = getConfigProvider();

        final BasicQcMoveTimeCalculator c = new BasicQcMoveTimeCalculator();
        c.setPortalCraneDriveTimes(1, 1);
        // Main drive 100 each way, so the main trolley needs 200 per round trip and the second
        // move must wait somewhere.
        c.setMainCraneDriveTimes(100, 100);
        configProvider.replaceCalculator(IQcMoveTimeCalculator.NAME_KEY, IQcMoveTimeCalculator.class, c);
        final BasicOccupancyPenaltyCalculator c1 = new BasicOccupancyPenaltyCalculator();
        c1.setOccupancyPenalty(QcMoveState.PLATFORM, 2);
        c1.setOccupancyPenalty(QcMoveState.PORTAL, 2);
        // This test and the next differ only in which of TZ and PORTAL gets weight 1, while
        // PLATFORM stays at 2.
        c1.setOccupancyPenalty(QcMoveState.TZ, 1);
        configProvider.replaceCalculator(IOccupancyPenaltyCalculator.NAME_KEY, IOccupancyPenaltyCalculator.class, c1);

        final IQcModel results = runSchedulerForModel(builder, configProvider).getResultsModel();

        // single move measure of correctness:
        final List<IQcMoveInterval> intervals = results.getSchedule().getIntervalsForTrolley(QcMoveState.PORTAL);
        // Arrival 10 plus portal drive 1.
        assertInterval(intervals.get(0), 10, 11);

        // both moves measure of correctness: when favoring TZ portal starts second move only when main crane starts it
        assertInterval(intervals.get(1), 210, 211);
    }

    /**
     * Lower PORTAL penalty lets the portal trolley pick up the second move right away
     */
    public void testPenaltiesFavorPortalStateDuringLoad() throws Exception {
        final QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        final QcSchedulerTestConfigurationProvider configProvider = getConfigProvider();

        final BasicQcMoveTimeCalculator c = new BasicQcMoveTimeCalculator();
        c.setPortalCraneDriveTimes(1, 1);
        c.setMainCraneDriveTimes(100, 100);
        configProvider.replaceCalculator(IQcMoveTimeCalculator.NAME_KEY, IQcMoveTimeCalculator.class, c);
        final BasicOccupancyPenaltyCalculator c1 = new BasicOccupancyPenaltyCalculator();
        c1.setOccupancyPenalty(QcMoveState.PLATFORM, 2);
        c1.setOccupancyPenalty(QcMoveState.TZ, 2);
        // PORTAL is now the cheapest state, so the second move is picked up at once and held on
        // the portal trolley.
        c1.setOccupancyPenalty(QcMoveState.PORTAL, 1);
        configProvider.replaceCalculator(IOccupancyPenaltyCalculator.NAME_KEY, IOccupancyPenaltyCalculator.class, c1);
        final IQcModel results = runSchedulerForModel(builder, configProvider).getResultsModel();

        // single move measure of correctness:
        final List<IQcMoveInterval> intervals = results.getSchedule().getIntervalsForTrolley(QcMoveState.PORTAL);
        assertInterval(intervals.get(0), 10, 11);

        // both moves measure of correctness: when favoring destination state (PORTAL), portal starts second move as soon as previous is over, 
        // no need to wait for main crane to allow it to enter the platform.
        assertInterval(intervals.get(1), 12, 211);
    }

}
