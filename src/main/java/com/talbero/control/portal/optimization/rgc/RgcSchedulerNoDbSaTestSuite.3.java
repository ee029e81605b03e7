package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.calculators.DistanceBasedMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.RgcKinematicConstants;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;

/**
 * Test methods that build an RGC scheduling problem, run the scheduler, and check the resulting row
 * assignments and move distances.
 */
public class RgcSchedulerNoDbSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {

	/**
	 * Curved-track case with three tracks, one RGC and ten rows. Checks cross-track distances
	 * between move start waypoints rather than row assignments.
	 */
	public void testRgcSchedulerStrategyFullWorkedMultipleTrainsCurveTrackClockwise() throws Exception {
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 3;
		int numRgcs = 1;
		int numRows = 10;
		double trackSpacing = 500;
		double maxRadius = 20000;
		RgcSchedulerSolveContext solveContext = createSolveContext(model);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
				RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(1d, 1d, 1000d, 1000d, 1.0, 1.0, 1.0, null));
		// 1 cm here, against 10 cm in the straight-track tests.
		configOverride.setBoundingBoxWidthInCm(1d);
		solveContext.setConfigProviderOverride(configOverride);
		initializeTestDataWithAllMoveTypesWithRegularSpacingCurvedTrack(model, numTracks, numRgcs, numRows,
				configOverride, trackSpacing, maxRadius, true);
		setCalculators(model, problemSnapshot, configOverride, null);
		// Set after the model is populated and the calculators are attached, so the snapshot
		// handed to the run already holds both.
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		// The cast runs before the success assertion, so a completion event of another type fails
		// with a ClassCastException instead of the assertion message.
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent
				.getCompletionEvent();

		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		runAssertions(completionEvent, false);
		// Looked up by name on the original snapshot; the cast throws if that name is registered
		// to a calculator that is not an IRgcMoveTimeCalculator.
		IRgcMoveTimeCalculator moveTimeCalculator = (IRgcMoveTimeCalculator) completionEvent
				.getOriginalSnapshot().getCalculators()
				.getByName(DistanceBasedMoveTimeCalculator.NAME_KEY);
		IRgcMove move0 = (IRgcMove) model.getRgcMoves().getByIndex(0);
		IRgcMove move1 = (IRgcMove) model.getRgcMoves().getByIndex(77);
		IRgcMove move2 = (IRgcMove) model.getRgcMoves().getByIndex(117);
		// Expects about 5 m between moves 0 and 77 and about 10 m between moves 0 and 117. Each
		// check passes only when the result is strictly within 1 m of the expected value, so an
		// error of exactly 1 m fails.
		assertTrue(
				"Cross Track distance between move 0 and move 1 is about 3 meters",
				Math.abs(moveTimeCalculator.computeCrossTrackDistanceInMeters(
						move0.getStartWaypoint(), move1.getStartWaypoint()) - 5) < 1);
		assertTrue(
				"Cross Track distance between move 0 and move 2 is about 6 meters",
				Math.abs(moveTimeCalculator.computeCrossTrackDistanceInMeters(
						move0.getStartWaypoint(), move2.getStartWaypoint()) - 10) < 1);
	}

	/**
	 * Large case: 1000 rows shared by 10 RGCs across 10 tracks, run with logging lowered to WARN.
	 */
	public void testRgcSchedulerStrategyFullWorkedMultipleTrains()
			throws Exception {
		// Restored to DEBUG only at the end of the method; if an assertion fails first, the level
		// stays at WARN for whatever runs next.
		setLoggingLevels(Level.WARN);
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 10;
		int numRgcs = 10;
		int numRows = 1000;
		double rowSpacing = 100;
		RgcSchedulerSolveContext solveContext = createSolveContext(model);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
				RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils
				.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(.5d, .5d, 1000d, 1000d, 1, 1, 1, null));
		configOverride.setBoundingBoxWidthInCm(10.0d);
		solveContext.setConfigProviderOverride(configOverride);
		initializeTestDataWithAllMoveTypesWithRegularSpacing(model, numTracks,
				numRgcs, numRows, configOverride, rowSpacing);
		setCalculators(model, problemSnapshot, configOverride, null);
		solveContext.setProperty(
				"PREPOPULATED_SNAPSHOT",
				problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent
				.getCompletionEvent();

		assertTrue("The scheduler should have successfully run",
				statusEvent.isSuccess());
		runAssertions(completionEvent, false);
		// The status list is read by position, one entry per RGC in creation order.
		RgcStatus rgc0 = (RgcStatus) completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = (RgcStatus) completionEvent.getRgcStatusList().get(1);
		RgcStatus rgc2 = (RgcStatus) completionEvent.getRgcStatusList().get(2);
		RgcStatus rgc3 = (RgcStatus) completionEvent.getRgcStatusList().get(3);
		RgcStatus rgc4 = (RgcStatus) completionEvent.getRgcStatusList().get(4);
		RgcStatus rgc5 = (RgcStatus) completionEvent.getRgcStatusList().get(5);
		RgcStatus rgc6 = (RgcStatus) completionEvent.getRgcStatusList().get(6);
		RgcStatus rgc7 = (RgcStatus) completionEvent.getRgcStatusList().get(7);
		RgcStatus rgc8 = (RgcStatus) completionEvent.getRgcStatusList().get(8);
		RgcStatus rgc9 = (RgcStatus) completionEvent.getRgcStatusList().get(9);
		// Row ranges are inclusive. 1000 rows over 10 RGCs gives 100 contiguous rows each, so RGC
		// k covers rows 100k to 100k + 99.
		assertTrue("RGC0 should assigned rows 0 to 99",
				rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 99);
		assertTrue("RGC1 should assigned rows 100 to 199",
				rgc1.getRowStart() == 100 && rgc1.getRowEnd() == 199);
		assertTrue("RGC2 should assigned rows 200 to 299",
				rgc2.getRowStart() == 200 && rgc2.getRowEnd() == 299);
		assertTrue("RGC3 should assigned rows 300 to 399",
				rgc3.getRowStart() == 300 && rgc3.getRowEnd() == 399);
		assertTrue("RGC4 should assigned rows 400 to 499",
				rgc4.getRowStart() == 400 && rgc4.getRowEnd() == 499);
		assertTrue("RGC5 should assigned rows 500 to 599",
				rgc5.getRowStart() == 500 && rgc5.getRowEnd() == 599);
		assertTrue("RGC6 should assigned rows 600 to 699",
				rgc6.getRowStart() == 600 && rgc6.getRowEnd() == 699);
		assertTrue("RGC7 should assigned rows 700 to 799",
				rgc7.getRowStart() == 700 && rgc7.getRowEnd() == 799);
		assertTrue("RGC8 should assigned rows 800 to 899",
				rgc8.getRowStart() == 800 && rgc8.getRowEnd() == 899);
		assertTrue("RGC9 should assigned rows 900 to 999",
				rgc9.getRowStart() == 900 && rgc9.getRowEnd() == 999);
		setLoggingLevels(Level.DEBUG);
	}

	/**
	 * Sparse case: only 10 rows at 2500 spacing for 10 RGCs, against 100 spacing elsewhere.
	 */
	public void testRgcSchedulerStrategyFullWorkedMultipleTrainsSparse()
			throws Exception {
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 10;
		int numRgcs = 10;
		int numRows = 10;
		double rowSpacing = 2500;
		RgcSchedulerSolveContext solveContext = createSolveContext(model);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
				RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils
				.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(.5d, .5d, 1000d, 1000d, 1, 1, 1, null));
		configOverride.setBoundingBoxWidthInCm(10.0d);
		solveContext.setConfigProviderOverride(configOverride);
		initializeTestDataWithAllMoveTypesWithRegularSpacing(model, numTracks,
				numRgcs, numRows, configOverride, rowSpacing);
		setCalculators(model, problemSnapshot, configOverride, null);
		solveContext.setProperty(
				"PREPOPULATED_SNAPSHOT",
				problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent
				.getCompletionEvent();

		assertTrue("The scheduler should have successfully run",
				statusEvent.isSuccess());
		runAssertions(completionEvent, false);
		RgcStatus rgc0 = (RgcStatus) completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = (RgcStatus) completionEvent.getRgcStatusList().get(1);
		RgcStatus rgc2 = (RgcStatus) completionEvent.getRgcStatusList().get(2);
		RgcStatus rgc3 = (RgcStatus) completionEvent.getRgcStatusList().get(3);
		RgcStatus rgc4 = (RgcStatus) completionEvent.getRgcStatusList().get(4);
		RgcStatus rgc5 = (RgcStatus) completionEvent.getRgcStatusList().get(5);
		RgcStatus rgc6 = (RgcStatus) completionEvent.getRgcStatusList().get(6);
		RgcStatus rgc7 = (RgcStatus) completionEvent.getRgcStatusList().get(7);
		RgcStatus rgc8 = (RgcStatus) completionEvent.getRgcStatusList().get(8);
		RgcStatus rgc9 = (RgcStatus) completionEvent.getRgcStatusList().get(9);
		// With one row per RGC, start and end coincide and RGC k owns exactly row k.
		assertTrue("RGC0 should assigned rows 0 to 0",
				rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 0);
		assertTrue("RGC1 should assigned rows 1 to 1",
				rgc1.getRowStart() == 1 && rgc1.getRowEnd() == 1);
		assertTrue("RGC2 should assigned rows 2 to 2",
				rgc2.getRowStart() == 2 && rgc2.getRowEnd() == 2);
		assertTrue("RGC3 should assigned rows 3 to 3",
				rgc3.getRowStart() == 3 && rgc3.getRowEnd() == 3);
		assertTrue("RGC4 should assigned rows 4 to 4",
				rgc4.getRowStart() == 4 && rgc4.getRowEnd() == 4);
		assertTrue("RGC5 should assigned rows 5 to 5",
				rgc5.getRowStart() == 5 && rgc5.getRowEnd() == 5);
		assertTrue("RGC6 should assigned rows 6 to 6",
				rgc6.getRowStart() == 6 && rgc6.getRowEnd() == 6);
		assertTrue("RGC7 should assigned rows 7 to 7",
				rgc7.getRowStart() == 7 && rgc7.getRowEnd() == 7);
		assertTrue("RGC8 should assigned rows 8 to 8",
				rgc8.getRowStart() == 8 && rgc8.getRowEnd() == 8);
		assertTrue("RGC9 should assigned rows 9 to 9",
				rgc9.getRowStart() == 9 && rgc9.getRowEnd() == 9);
	}

	/**
	 * Two RGCs and two rows, with a 200 cm minimum separation and explicit CHE ranges.
	 */
	public void testRgcSchedulerStrategyFullWorkedMultipleTrainsTwoRows()
			throws Exception {
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 10;
		int numRgcs = 2;
		int numRows = 2;
		double rowSpacing = 100;
		RgcSchedulerSolveContext solveContext = createSolveContext(model);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
				RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils
				.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(.5d, .5d, 1000d, 1000d, 1, 1, 1, null));
		configOverride.setMinSeparationDistanceInCm(200);
		configOverride.setBoundingBoxWidthInCm(10.0d);
		solveContext.setConfigProviderOverride(configOverride);
		initializeTestDataWithAllMoveTypesWithRegularSpacing(model, numTracks,
				numRgcs, numRows, configOverride, rowSpacing);
		// One {low, high} pair per row of the array. Lower bounds step by 1 from -1000 to -991,
		// and every upper bound is 1000.
		double[][] cheZones = new double[][] { { -1000, 1000 },
				{ -999, 1000 }, { -998, 1000 }, { -997, 1000 }, { -996, 1000 },
				{ -995, 1000 }, { -994, 1000 }, { -993, 1000 }, { -992, 1000 },
				{ -991, 1000 } };
		Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(
				model, cheZones);
		// This is the only test here that passes CHE ranges; the others pass null.
		setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);
		solveContext.setProperty(
				"PREPOPULATED_SNAPSHOT",
				problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent
				.getCompletionEvent();

		assertTrue("The scheduler should have successfully run",
				statusEvent.isSuccess());
		runAssertions(completionEvent, false);
		RgcStatus rgc0 = (RgcStatus) completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = (RgcStatus) completionEvent.getRgcStatusList().get(1);
		// Only RGC0 is checked; it is expected to cover both rows, 0 to 1.
		assertTrue("RGC0 should assigned rows 0 to 1",
				rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 1);
	}

	/**
	 * Two-TZ layout: 100 rows for 5 RGCs, where only three RGCs are expected to receive rows.
	 */
	public void testRgcSchedulerStrategyFullWorkedMultipleTrainsTzOnBothSides()
			throws Exception {
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 10;
		int numRgcs = 5;
		int numRows = 100;
		double rowSpacing = 100;
		RgcSchedulerSolveContext solveContext = createSolveContext(model);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
				RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils
				.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(.5d, .5d, 1000d, 1000d, 1, 1, 1, null));
		configOverride.setBoundingBoxWidthInCm(10.0d);
		solveContext.setConfigProviderOverride(configOverride);
		initializeTestDataWithAllMoveTypesWithRegularSpacingTwoTz(model,
				numTracks, numRgcs, numRows, configOverride, rowSpacing);
		setCalculators(model, problemSnapshot, configOverride, null);
		solveContext.setProperty(
				"PREPOPULATED_SNAPSHOT",
				problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent
				.getCompletionEvent();

		assertTrue("The scheduler should have successfully run",
				statusEvent.isSuccess());
		runAssertions(completionEvent, false);
		RgcStatus rgc0 = (RgcStatus) completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = (RgcStatus) completionEvent.getRgcStatusList().get(1);
		RgcStatus rgc2 = (RgcStatus) completionEvent.getRgcStatusList().get(2);
		RgcStatus rgc3 = (RgcStatus) completionEvent.getRgcStatusList().get(3);
		RgcStatus rgc4 = (RgcStatus) completionEvent.getRgcStatusList().get(4);
		// 100 rows split as 0-33 (34 rows), 34-67 (34 rows) and 68-99 (32 rows). The assertion
		// checks 33 as the end of the first range.
		assertTrue("RGC0 should assigned rows 0 to 34",
				rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 33);
		assertTrue("RGC1 should assigned rows 34 to 67",
				rgc1.getRowStart() == 34 && rgc1.getRowEnd() == 67);
		assertTrue("RGC2 should assigned rows 68 to 99",
				rgc2.getRowStart() == 68 && rgc2.getRowEnd() == 99);
		// A start and end of -1 mark an RGC with no assigned rows.
		assertTrue("RGC3 should assigned not work",
				rgc3.getRowStart() == -1 && rgc3.getRowEnd() == -1);
		assertTrue("RGC4 should assigned no work",
				rgc4.getRowStart() == -1 && rgc4.getRowEnd() == -1);
	}

	/**
	 * Same layout as the five-RGC case but with ten RGCs. Only the first five statuses are
	 * checked, and they must match the five-RGC split exactly.
	 */
	public void testRgcSchedulerStrategyFullWorkedMultipleTrainsTzOnBothSidesTenRgcs()
			throws Exception {
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 10;
		int numRgcs = 10;
		int numRows = 100;
		double rowSpacing = 100;
		RgcSchedulerSolveContext solveContext = createSolveContext(model);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
				RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils
				.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(.5d, .5d, 1000d, 1000d, 1, 1, 1, null));
		configOverride.setBoundingBoxWidthInCm(10.0d);
		solveContext.setConfigProviderOverride(configOverride);
		initializeTestDataWithAllMoveTypesWithRegularSpacingTwoTz(model,
				numTracks, numRgcs, numRows, configOverride, rowSpacing);
		setCalculators(model, problemSnapshot, configOverride, null);
		solveContext.setProperty(
				"PREPOPULATED_SNAPSHOT",
				problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent
				.getCompletionEvent();

		assertTrue("The scheduler should have successfully run",
				statusEvent.isSuccess());
		runAssertions(completionEvent, false);
		RgcStatus rgc0 = (RgcStatus) completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = (RgcStatus) completionEvent.getRgcStatusList().get(1);
		RgcStatus rgc2 = (RgcStatus) completionEvent.getRgcStatusList().get(2);
		RgcStatus rgc3 = (RgcStatus) completionEvent.getRgcStatusList().get(3);
		RgcStatus rgc4 = (RgcStatus) completionEvent.getRgcStatusList().get(4);
		assertTrue("RGC0 should assigned rows 0 to 34",
				rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 33);
		assertTrue("RGC1 should assigned rows 34 to 67",
				rgc1.getRowStart() == 34 && rgc1.getRowEnd() == 67);
		assertTrue("RGC2 should assigned rows 68 to 99",
				rgc2.getRowStart() == 68 && rgc2.getRowEnd() == 99);
		// RGC3 and RGC4 must stay idle even though five more RGCs are available; RGCs 5 to 9 are
		// not checked.
		assertTrue("RGC3 should assigned not work",
				rgc3.getRowStart() == -1 && rgc3.getRowEnd() == -1);
		assertTrue("RGC4 should assigned no work",
				rgc4.getRowStart() == -1 && rgc4.getRowEnd() == -1);
	}

}
