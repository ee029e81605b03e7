/*
 * Drives the scheduler with small hand-built models meant to reach its occupancy limits, then
 * checks either the failure it reports or the timing of the resulting schedule. Each test builds
 * moves with QcModelBuilder and may swap move-time or occupancy-penalty calculators on a
 * configuration provider. It then calls runSchedulerForModel and reads the intervals for one
 * trolley from the results model. Calculators are always replaced on the provider before that
 * provider is passed to the run. Two tests expect the run to throw and check only the exception
 * message.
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
import com.talbero.control.portal.optimization.qc.model.IQcMoveInterval;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Tests ILOG-based scheduler using input to stress Occupancy Constraint
 */
public class QcIlogOccupancyConstraintSaTestSuite extends FastQcSchedulerTestCase {
    /**
     * Writes the caught exception text to the log so the scheduler's reason for failing shows in
     * the test output.
     */
    private static final Logger       LOGGER       = Logger.getLogger(QcIlogOccupancyConstraintSaTestSuite.class);

    /**
     * Three loads to the platform cannot be scheduled; ILOG must report no feasible solution
     */
    public void testThreeLoadsToPlatform() throws Exception {

        final QcModelBuilder builder = new QcModelBuilder();

        // All three moves share this state, so no vehicle is in the transfer zone at the start.
        final ITransportArrival.ArrivalState tvArr = ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET;

        // Three load-to-platform moves arrive at 10, 15 and 15; the expected outcome is that no
        // schedule fits them.
        builder.addMoveWithArrival(QcMoveFlow.LOAD_TO_PLATFORM, 10, tvArr);
        builder.addMoveWithArrival(QcMoveFlow.LOAD_TO_PLATFORM, 15, tvArr);
        builder.addMoveWithArrival(QcMoveFlow.LOAD_TO_PLATFORM, 15, tvArr);
        // Reaching fail() means the scheduler returned a model despite the infeasible input.
        try {
            runSchedulerForModel(builder).getResultsModel();
            fail("should have thrown exception");
        } catch (IllegalStateException e) {
            LOGGER.info(e.toString());
            // Only IllegalStateException is caught; any other exception type escapes and errors
            // the test rather than failing this assertion.
            assertTrue("ILOG should report no feasible solution", e.getMessage().contains("no feasible solution"));
        }
    }

    /**
     * Negative test: too many transport vehicles in the transfer zone initially
     */
    public void testTransferZoneOccupancy() {
        final QcModelBuilder builder = new QcModelBuilder();
        // 7 moves already in the transfer zone
        for (int i = 0; i < 7; i++) {
            // Seven direct loads already in the transfer zone, arrived 10 before the start, form
            // the initial state that must be rejected.
            builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        }
        try {
            runSchedulerForModel(builder).getResultsModel();
            fail("should have thrown exception");
        } catch (Throwable e) {
            LOGGER.info(e.toString());
            assertTrue(e.getMessage().contains("initial conditions in transfer zone indicate too many AGVs"));
        }
    }

    /**
     * Since main trolley is taking its time, occupancy constraint should limit
     * portal trolley to the capacity of the platform
     */
    public void testPlatformCapacityConstraintDuringLoad() throws Exception {
        final QcModelBuilder builder = new QcModelBuilder();
        // Four identical loads through the platform, all arriving at 10, compete for the same
        // trolleys and platform.
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

        final BasicQcMoveTimeCalculator c = new BasicQcMoveTimeCalculator();
        // Portal drive times of 1 against main drive times of 20 make the main trolley the
        // bottleneck, so the platform fills while it works.
        c.setPortalCraneDriveTimes(1, 1);
        c.setMainCraneDriveTimes(20, 20);
        final QcSchedulerTestConfigurationProvider configProvider = getConfigProvider();
        // The replacement must happen before the run below, which receives this provider.
        configProvider.replaceCalculator(IQcMoveTimeCalculator.NAME_KEY, IQcMoveTimeCalculator.class, c);

        final IQcModel results = runSchedulerForModel(builder, configProvider).getResultsModel();
        final List<IQcMoveInterval> intervals = results.getSchedule().getIntervalsForTrolley(QcMoveState.PORTAL);
        // The first portal move starts when its vehicle arrives at 10 and lasts one unit.
        assertInterval(intervals.get(0), 10, 11);
        // main trolley move is now slow - hence portal returns to it as late as possible
        assertEquals("unexpected end time", 51, intervals.get(3).getEndTime());
    }

    /**
     * Since portal trolley is taking its time, occupancy constraint should limit
     * main trolley to the capacity of the platform
     */
    public void testPlatformCapacityConstraintDuringDischarge() throws Exception {
        final QcModelBuilder builder = new QcModelBuilder();
        // Four discharges through the platform; this time the portal trolley is the slow side.
        builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.addMoveWithArrival(QcMoveFlow.DSCH_THROUGH_PLATFORM, 10, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

        final BasicQcMoveTimeCalculator c = new BasicQcMoveTimeCalculator();
        c.setPortalCraneDriveTimes(20, 20);
        c.setMainCraneDriveTimes(1, 1);
        final QcSchedulerTestConfigurationProvider configProvider = getConfigProvider();
        configProvider.replaceCalculator(IQcMoveTimeCalculator.NAME_KEY, IQcMoveTimeCalculator.class, c);

        final IQcModel results = runSchedulerForModel(builder, configProvider).getResultsModel();
        final List<IQcMoveInterval> intervals = results.getSchedule().getIntervalsForTrolley(QcMoveState.MAIN);
        // The first main move starts at 0 and lasts one unit, before the vehicle arrival at 10.
        assertInterval(intervals.get(0), 0, 1);
        // portal trolley move is now slow - hence main returns to it as late as possible
        assertEquals("unexpected end time", 121, intervals.get(3).getEndTime());
    }

    /**
     * A move in the transfer zone cannot skip through a platform already full with ongoing moves
     */
    public void testMoveCannotSkipThroughFullPlatform() throws Exception {
        final QcModelBuilder builder = new QcModelBuilder();
        // Two moves have sat on the platform since 10 before the start, each with a late EMT of
        // 800; together they fill the platform.
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -90, ITransportArrival.ArrivalState.DEPARTED_TRANSFER_ZONE);
        // asOngoingMove and withEmt apply to the move added just before them.
        builder.asOngoingMove(QcMoveState.PLATFORM, -10);
        builder.withEmt(800);
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -90, ITransportArrival.ArrivalState.DEPARTED_TRANSFER_ZONE);
        builder.asOngoingMove(QcMoveState.PLATFORM, -10);
        builder.withEmt(800);
        // The third move waits in the transfer zone with EMT 0, far earlier than the other two.
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        builder.withEmt(0);
        final QcSchedulerTestConfigurationProvider configProvider = super.getConfigProvider();

        final BasicOccupancyPenaltyCalculator calc = new BasicOccupancyPenaltyCalculator();
        // Zero admission-delay and transfer-zone penalties mean holding the third move in the
        // transfer zone adds no cost under these settings.
        calc.setAdmissionDelayPenalty(0);
        calc.setOccupancyPenalty(QcMoveState.TZ, 0);
        configProvider.replaceCalculator(IOccupancyPenaltyCalculator.NAME_KEY, IOccupancyPenaltyCalculator.class, calc);
        // The cast assumes the provider's default move-time calculator is a
        // BasicQcMoveTimeCalculator; this edits that instance in place instead of replacing it.
        final BasicQcMoveTimeCalculator c = (BasicQcMoveTimeCalculator) configProvider.getCalculators().getByName(IQcMoveTimeCalculator.NAME_KEY);
        c.setPlatformTransitionTime(10);

        // Shuffling keeps the result from depending on the order the moves were added.
        final IQcModel results = runSchedulerForModel(shuffleMoves(builder), configProvider).getResultsModel();
        final IQcMoveInterval firstMainCraneMove = results.getSchedule().getIntervalsForTrolley(QcMoveState.MAIN).get(0);
        // move-3 has the earliest EMT, but the full platform forces the main trolley to service an ongoing move first
        assertFalse("Move-3 cannot be the first one serviced by the main crane", "Move-3".equals(firstMainCraneMove.getMove().getNameKey()));
    }

}
