/*
 * Checks that the scheduler orders and times moves on the main trolley by their EMT. Two overrides
 * supply the settings: occupancy penalties for admission delay and transfer-zone stay are zeroed,
 * and drive times are 13 and 11 for the main trolley and 9 and 7 for the portal trolley, with no
 * platform transition time. Each test builds direct moves with QcModelBuilder, runs the scheduler,
 * and compares start times or the order of MAIN intervals.
 */
package com.talbero.control.portal.optimization.qc.ilog;

import com.talbero.control.portal.optimization.qc.FastQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.calculator.BasicOccupancyPenaltyCalculator;
import com.talbero.control.portal.optimization.qc.calculator.BasicQcMoveTimeCalculator;
import com.talbero.control.portal.optimization.qc.calculator.IOccupancyPenaltyCalculator;
import com.talbero.control.portal.optimization.qc.calculator.IQcMoveTimeCalculator;
import com.talbero.control.portal.optimization.qc.config.QcSchedulerTestConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.IQcMoveInterval;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import java.util.List;

/**
 * Tests ILOG-based scheduler using input that requires evaluation of Ready/Due-Time to sort moves.
 */
public class QcIlogReadyDueTimeSaTestSuite extends FastQcSchedulerTestCase {

    @Override
    protected QcSchedulerTestConfigurationProvider getConfigProvider() {
        // Starts from the provider super returns and swaps only the occupancy-penalty calculator,
        // leaving the others as they are.
        final QcSchedulerTestConfigurationProvider configProvider = super.getConfigProvider();
        final BasicOccupancyPenaltyCalculator calc = new BasicOccupancyPenaltyCalculator();
        // With no admission-delay or transfer-zone penalty, keeping a move waiting in the transfer
        // zone costs nothing under these two settings.
        calc.setAdmissionDelayPenalty(0);
        calc.setOccupancyPenalty(QcMoveState.TZ, 0);
        configProvider.replaceCalculator(IOccupancyPenaltyCalculator.NAME_KEY, IOccupancyPenaltyCalculator.class, calc);
        return configProvider;
    }

    @Override
    protected IQcMoveTimeCalculator getMoveTimeCalculator() {
        final BasicQcMoveTimeCalculator calc = new BasicQcMoveTimeCalculator();
        // The two main drive times, 13 and 11, sum to 24, the spacing of back-to-back direct moves
        // checked in testSequenceBasedOnEmt.
        calc.setMainCraneDriveTimes(13, 11);
        calc.setPortalCraneDriveTimes(9, 7);
        // Zero platform transition time keeps that term out of every asserted duration.
        calc.setPlatformTransitionTime(0);
        return calc;
    }

    /**
     * Simplest test using one move
     */
    public void testDirectLoad() throws Exception {
        final QcModelBuilder builder = new QcModelBuilder();
        // One direct load is already in the transfer zone; toAbsoluteTime turns the offset 180
        // into the absolute time stored as its EMT.
        final IQcMove move = builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        move.setEmt(builder.toAbsoluteTime(180));
        final IQcModel results = runSchedulerForModel(builder).getResultsModel();
        // The main interval runs from 0 to 13, the first main drive time, even though the EMT is
        // 180.
        assertInterval(results, 0, QcMoveState.MAIN, 0, 13);
    }

    public void testDirectDischarge() throws Exception {
        final QcModelBuilder builder = new QcModelBuilder();
        final IQcMove move = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        move.setEmt(builder.toAbsoluteTime(180));
        final IQcModel results = runSchedulerForModel(builder).getResultsModel();
        // A direct discharge gets the same 0 to 13 main interval as the direct load.
        assertInterval(results, 0, QcMoveState.MAIN, 0, 13);
    }

    /**
     * Moves are sequenced on the main trolley by their EMT
     */
    public void testSequenceBasedOnEmt() throws Exception {
        final QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        // withEmt sets the EMT of the move just added; the EMTs 90, 180 and 270 rise with the
        // order of addition.
        builder.withEmt(90);
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        builder.withEmt(180);
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        builder.withEmt(270);

        // Moves are shuffled before scheduling, so the expected order must come from EMT, not from
        // insertion order.
        final IQcModel results = runSchedulerForModel(shuffleMoves(builder)).getResultsModel();
        IQcMove move = results.getMoves().findByNameKey("Move-1");
        assertEquals("unexpected start time", 0, results.getSchedule().getScheduledInterval(QcMoveState.MAIN, move).getStartTime());
        move = results.getMoves().findByNameKey("Move-2");
        // 24 is 13 + 11, the two main drive times, so each move starts as soon as the previous one
        // finishes; the third therefore starts at 48.
        assertEquals("unexpected start time", 24, results.getSchedule().getScheduledInterval(QcMoveState.MAIN, move).getStartTime());
        move = results.getMoves().findByNameKey("Move-3");
        assertEquals("unexpected start time", 48, results.getSchedule().getScheduledInterval(QcMoveState.MAIN, move).getStartTime());
    }

    /**
     * Moves already past their EMT are serviced earliest EMT first
     */
    public void testSequenceBasedOnEmtLate() throws Exception {
        final QcModelBuilder builder = new QcModelBuilder();
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        // All EMTs are already past, at -90, -180 and -270, so Move-3 is the most overdue.
        builder.withEmt(-90);
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        builder.withEmt(-180);
        builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        builder.withEmt(-270);
        final IQcModel results = runSchedulerForModel(shuffleMoves(builder)).getResultsModel();
        final List<IQcMoveInterval> intervals = results.getSchedule().getIntervalsForTrolley(QcMoveState.MAIN);
        // The expected order is earliest EMT first: Move-3, then Move-2, then Move-1.
        assertEquals("unexpected move order", "Move-3", intervals.get(0).getMove().getNameKey());
        assertEquals("unexpected move order", "Move-2", intervals.get(1).getMove().getNameKey());
        assertEquals("unexpected move order", "Move-1", intervals.get(2).getMove().getNameKey());
    }

}
