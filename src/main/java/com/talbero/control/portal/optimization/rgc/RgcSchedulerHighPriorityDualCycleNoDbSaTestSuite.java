/*
 * Runs the RGC scheduler end to end on small synthetic grids, with dual cycles for high-priority
 * moves switched on, and checks the resulting schedule. Every test follows the same order: build
 * an empty snapshot and solve context, attach a configuration override, fill the model from a
 * row-by-track matrix, mark the moves on track 0 as high priority, attach calculators, store the
 * snapshot under PREPOPULATED_SNAPSHOT, run the scheduler, then assert on the completion event. In
 * each test the expected total equals the count of nonzero cells in its matrix. The expected
 * high-priority count equals the nonzero cells in column T0.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Each public method named with the test prefix is one scenario. They share no state beyond the
 * static logger, so each one builds its own snapshot, model and solve context.
 */
public class RgcSchedulerHighPriorityDualCycleNoDbSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {

	public RgcSchedulerHighPriorityDualCycleNoDbSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
		// This sets the shared static logger to DEBUG on every construction, so the level applies
		// to all scenarios in the suite, not only the one named here.
		LOGGER.setLevel(Level.DEBUG);
	}

	/**
	 * One RGC on a 5-row, 5-track grid. Column T0 holds 5 nonzero cells, so 5 high-priority moves
	 * are expected. The whole matrix holds 14 nonzero cells (3+3+2+2+4), matching the 14 scheduled
	 * moves asserted below.
	 */
	public void testRgcSchedulerHighPriorityDualCycleOneRcg1() throws Exception {
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		final int numTracks = 5;
		final int numRgcs = 1;
		final int numRows = 5;
		final double rowSpacing = 100;

		RgcSchedulerSolveContext solveContext = createSolveContext(model);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		// Every scenario uses the same bounding-box width and turns on dual cycles for
		// high-priority moves, and attaches the override to the solve context before the run.
		configOverride.setBoundingBoxWidthInCm(10);
		configOverride.setUseDualCyclesForHighPriorityMoves(Boolean.TRUE);
		solveContext.setConfigProviderOverride(configOverride);

		// Rows R0..R4 by tracks T0..T4. The counts asserted below are consistent with zero cells
		// producing no move.
		int[][] moveMatrix = {
				/*T0,T1,T2,T3,T4*/
				/*R0*/
				{1, 0, 3, 0, 1},
				/*R1*/
				{1, 0, 3, 0, 1},
				/*R2*/
				{3, 0, 0, 2, 0},
				/*R3*/
				{3, 0, 0, 0, 1},
				/*R4*/
				{1, 1, 4, 0, 1},
		};
		LOGGER.info("Testing Rgc Scheduler with 1 RGC and 5 high priority moves on Track 0...");
		initializeTestDataWithMoveTypeFromMatrix(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, moveMatrix);
		//Set all High Priority moves to be on TRACK 0
		int numHighPriorityMoves = setPriorityByTrackIndex(model, 0);
		// In this scenario this runs before the count check, unlike the others. That cannot change
		// the count, because setPriorityByTrackIndex has already returned it.
		setModelPriorityData(model, true, true, Arrays.asList(0L), 0.0, null);
		assertEquals("Unexpected number of high priority moves:  " + numHighPriorityMoves, 5, numHighPriorityMoves);
		LOGGER.info(" Number of high priority moves is " + numHighPriorityMoves + " - as expected");
		setCalculators(model, problemSnapshot, configOverride, null);
		// The snapshot is stored last, after the model has its priorities and calculators, so the
		// run is handed the prepared snapshot.
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
		// The cast assumes the scheduler returns its own completion event type. Any other type
		// throws ClassCastException before the success assertion is reached.
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		runAssertions(completionEvent, false);
		int numScheduledMoves = completionEvent.getResultsModel().getIncludedRgcMoves().size();
		// 14 equals every nonzero matrix cell, so no move may be left out of the schedule.
		assertEquals("Unexpected number of moves in final schedule: " + numScheduledMoves, 14, numScheduledMoves);
		LOGGER.info(" RGC Scheduler scheduled " + numScheduledMoves + " moves - as expected");

		// One entry for each RGC. All 5 high-priority moves go to RGC 0, and all 5 are expected to
		// be served by dual cycles.
		int[] expectedHighPriorityMoves = {5};
		int[] expectedDualCycleMoves = {5};

		checkPriorityMovesAssignedToRgcs(completionEvent, expectedHighPriorityMoves, expectedDualCycleMoves, null);
		// With one RGC, all 14 moves must land on RGC 0.
		checkMovesAssignedToRgc(completionEvent, 0, 14);
	}

	/**
	 * One RGC on an 8-row, 4-track grid. T0 is nonzero in 7 of 8 rows (R4 is empty), which gives 7
	 * high-priority moves. The matrix has 17 nonzero cells (2+3+2+1+1+2+3+3).
	 */
	public void testRgcSchedulerHighPriorityDualCycleOneRcg2() throws Exception {
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		final int numTracks = 4;
		final int numRgcs = 1;
		final int numRows = 8;
		final double rowSpacing = 100;

		RgcSchedulerSolveContext solveContext = createSolveContext(model);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setBoundingBoxWidthInCm(10);
		configOverride.setUseDualCyclesForHighPriorityMoves(Boolean.TRUE);
		solveContext.setConfigProviderOverride(configOverride);

		int[][] moveMatrix = {
				/*T0,T1,T2,T3*/
				/*R0*/
				{1, 0, 3, 0},
				/*R1*/
				{3, 0, 3, 2},
				/*R2*/
				{3, 0, 0, 1},
				/*R3*/
				{1, 0, 0, 0},
				/*R4*/
				{0, 1, 0, 0},
				/*R5*/
				{1, 1, 0, 0},
				/*R6*/
				{1, 1, 0, 3},
				/*R7*/
				{1, 3, 0, 3},
		};
		LOGGER.info("Testing Rgc Scheduler with 1 RGC and 7 high priority moves on Track 0...");
		initializeTestDataWithMoveTypeFromMatrix(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, moveMatrix);
		//Set all High Priority moves to be on TRACK 0
		int numHighPriorityMoves = setPriorityByTrackIndex(model, 0);
		// Here the count is checked before setModelPriorityData, so a wrong count fails before any
		// priority data is set.
		assertEquals("Unexpected number of high priority moves:  " + numHighPriorityMoves, 7, numHighPriorityMoves);
		LOGGER.info(" Number of high priority moves is " + numHighPriorityMoves + " - as expected");
		setModelPriorityData(model, true, true, Arrays.asList(0L), 0.0, null);
		setCalculators(model, problemSnapshot, configOverride, null);
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		runAssertions(completionEvent, false);
		int numScheduledMoves = completionEvent.getResultsModel().getIncludedRgcMoves().size();
		assertEquals("Unexpected number of moves in final schedule: " + numScheduledMoves, 17, numScheduledMoves);
		LOGGER.info(" RGC Scheduler scheduled " + numScheduledMoves + " moves - as expected");

		int[] expectedHighPriorityMoves = {7};
		// Only 3 of the 7 high-priority moves are expected on dual cycles, unlike the first
		// scenario where all of them were.
		int[] expectedDualCycleMoves = {3};

		checkPriorityMovesAssignedToRgcs(completionEvent, expectedHighPriorityMoves, expectedDualCycleMoves, null);
		checkMovesAssignedToRgc(completionEvent, 0, 17);

	}

	/**
	 * Two RGCs on an 11-row grid. T0 is nonzero in 10 rows (all but R4), and the matrix has 29
	 * nonzero cells: 2+1+2+1+1+3+3+4+4+4+4.
	 */
	public void testRgcSchedulerHighPriorityDualCycleTwoRGCs() throws Exception {
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		final int numTracks = 4;
		final int numRgcs = 2;
		final int numRows = 11;
		final double rowSpacing = 100;

		RgcSchedulerSolveContext solveContext = createSolveContext(model);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setBoundingBoxWidthInCm(10);
		configOverride.setUseDualCyclesForHighPriorityMoves(Boolean.TRUE);
		solveContext.setConfigProviderOverride(configOverride);

		int[][] moveMatrix = {
				/*T0,T1,T2,T3*/
				/*R0*/
				{1, 0, 3, 0},
				/*R1*/
				{3, 0, 0, 0},
				/*R2*/
				{3, 0, 0, 1},
				/*R3*/
				{1, 0, 0, 0},
				/*R4*/
				{0, 1, 0, 0},
				/*R5*/
				{1, 1, 0, 1},
				/*R6*/
				{1, 1, 0, 1},
				/*R7*/
				{1, 3, 1, 1},
				/*R8*/
				{1, 1, 1, 1},
				/*R9*/
				{1, 1, 1, 1},
				/*R10*/
				{1, 1, 1, 1},

		};
		LOGGER.info("Testing Rgc Scheduler with 2 RGCs and 10 high priority moves on Track 0...");
		initializeTestDataWithMoveTypeFromMatrix(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, moveMatrix);
		//Set all High Priority moves to be on TRACK 0
		int numHighPriorityMoves = setPriorityByTrackIndex(model, 0);
		assertEquals("Unexpected number of high priority moves:  " + numHighPriorityMoves, 10, numHighPriorityMoves);
		LOGGER.info(" Number of high priority moves is " + numHighPriorityMoves + " - as expected");
		setModelPriorityData(model, true, true, Arrays.asList(0L), 0.0, null);
		setCalculators(model, problemSnapshot, configOverride, null);
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		runAssertions(completionEvent, false);
		int numScheduledMoves = completionEvent.getResultsModel().getIncludedRgcMoves().size();
		assertEquals("Unexpected number of moves in final schedule: " + numScheduledMoves, 29, numScheduledMoves);
		LOGGER.info(" RGC Scheduler scheduled " + numScheduledMoves + " moves - as expected");

		// The split is indexed by RGC: 6 + 4 = 10 high-priority moves, with only RGC 0 expected to
		// use a dual cycle.
		int[] expectedHighPriorityMoves = {6, 4};
		int[] expectedDualCycleMoves = {1, 0};

		// The two-RGC scenarios use checkHighPriorityMovesAssignedToRgcs. The single-RGC ones call
		// checkPriorityMovesAssignedToRgcs with a null last argument instead.
		checkHighPriorityMovesAssignedToRgcs(completionEvent, expectedHighPriorityMoves, expectedDualCycleMoves);
		// 16 + 13 = 29, so the per-RGC counts must add up to the total asserted above.
		checkMovesAssignedToRgc(completionEvent, 0, 16);
		checkMovesAssignedToRgc(completionEvent, 1, 13);
	}

	/**
	 * Two RGCs on a 12-row grid. T0 is nonzero in 11 rows (all but R4), and the matrix has 25
	 * nonzero cells: 2+2+2+1+1+3+3+2+2+2+2+3.
	 */
	public void testRgcSchedulerHighPriorityDualCycleTwoRGCs2() throws Exception {
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		final int numTracks = 4;
		final int numRgcs = 2;
		final int numRows = 12;
		final double rowSpacing = 100;

		RgcSchedulerSolveContext solveContext = createSolveContext(model);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setBoundingBoxWidthInCm(10);
		configOverride.setUseDualCyclesForHighPriorityMoves(Boolean.TRUE);
		solveContext.setConfigProviderOverride(configOverride);

		int[][] moveMatrix = {
				/*T0,T1,T2,T3*/
				/*R0*/
				{1, 0, 3, 0},
				/*R1*/
				{3, 1, 0, 0},
				/*R2*/
				{3, 0, 0, 1},
				/*R3*/
				{1, 0, 0, 0},
				/*R4*/
				{0, 1, 0, 0},
				/*R5*/
				{1, 1, 0, 1},
				/*R6*/
				{1, 1, 0, 1},
				/*R7*/
				{1, 3, 0, 0},
				/*R8*/
				{3, 1, 0, 0},
				/*R9*/
				{1, 0, 0, 1},
				/*R10*/
				{1, 1, 0, 0},
				/*R11*/
				{1, 0, 3, 1},

		};
		LOGGER.info("Testing Rgc Scheduler with 2 RGCs and 11 high priority moves on Track 0...");
		initializeTestDataWithMoveTypeFromMatrix(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, moveMatrix);
		//Set all High Priority moves to be on TRACK 0
		int numHighPriorityMoves = setPriorityByTrackIndex(model, 0);
		assertEquals("Unexpected number of high priority moves:  " + numHighPriorityMoves, 11, numHighPriorityMoves);
		LOGGER.info(" Number of high priority moves is " + numHighPriorityMoves + " - as expected");
		setModelPriorityData(model, true, true, Arrays.asList(0L), 0.0, null);
		setCalculators(model, problemSnapshot, configOverride, null);
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		runAssertions(completionEvent, false);
		int numScheduledMoves = completionEvent.getResultsModel().getIncludedRgcMoves().size();
		assertEquals("Unexpected number of moves in final schedule: " + numScheduledMoves, 25, numScheduledMoves);
		LOGGER.info(" RGC Scheduler scheduled " + numScheduledMoves + " moves - as expected");

		// 6 + 5 = 11 high-priority moves are split across the two RGCs, with 3 and 2 of them
		// expected on dual cycles.
		int[] expectedHighPriorityMoves = {6, 5};
		int[] expectedDualCycleMoves = {3, 2};

		checkHighPriorityMovesAssignedToRgcs(completionEvent, expectedHighPriorityMoves, expectedDualCycleMoves);
		// 14 + 11 = 25, the total asserted above.
		checkMovesAssignedToRgc(completionEvent, 0, 14);
		checkMovesAssignedToRgc(completionEvent, 1, 11);
	}

	/**
	 * The logger is declared after the methods, but as a static field it is initialized with the
	 * class, before any constructor raises its level.
	 */
	private static final Logger LOGGER = Logger.getLogger(RgcSchedulerHighPriorityDualCycleNoDbSaTestSuite.class);
	private static final String HIGH_PRIORITY_TRACK_NAME = "TRA";
}
