package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.calculators.DistanceBasedMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.RgcKinematicConstants;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scheduler scenarios run without a database: each test builds an RgcProblemSnapshot in memory and
 * hands it to the solver through the solve context.
 */
public class RgcSchedulerNoDbSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {

	public void testRgcSchedulerStrategyDifferentTiersPerTrain() throws Exception {
		
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		// Track index doubles as the y coordinate of a track, so tracks lie at y = 0, 1, 2 with
		// rowSpacing 1.
		final int numTracks = 3;
		final int numRgcs = 2;
		final int numRows = 100;
		// With one move per platform, every row on every track gets its own railcar, giving 300
		// railcars here.
		final int movesPerPlatform = 1;
		final double rowSpacing = 1;
		
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(
				0.5, 0.5,
				0.33, 0.67,
				0.5, 0.5,
				1.0,
				null));
		configOverride.setMinSeparationDistanceInCm(10);
		configOverride.setBoundingBoxWidthInCm(0);
		solveContext.setConfigProviderOverride(configOverride);
		// One counter shared by all the create helpers, so trains, railcars and moves draw from
		// one id sequence.
		AtomicInteger atomicInteger = new AtomicInteger();
		setUpModel(model);
		
		// Trains must exist before railcars are created for each track index.
		assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

		IRgcRailcar theRailCar = null;
		int moveCountPerPlatform = 0;
		IndexSet<IRgcMove> movesForRailcar = null;

		for(int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
			for(int i = 0; i < numRows; i++) {
				Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);
				// The transfer-zone end sits at y = numTracks + 1 = 4, one gap beyond the last
				// track at y = 2.
				Coordinate inTzCoord = new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1));
				// A counter of zero starts a new railcar and a fresh move set; the counter is not
				// reset per track, so it carries across track boundaries.
				if(moveCountPerPlatform == 0) {
					theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
					movesForRailcar = new IndexSet<>(0);
				}
				RgcMoveType moveType = RgcMoveType.LOADBOTTOM;
				IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord,1);
				movesForRailcar.add(theMove);
				// Rows 51 to 99 carry a second, discharge move, so the upper half of the rows
				// holds more work than the lower half.
				if (i > 50){
					moveType = RgcMoveType.DISCHARGEBOTTOM;
					theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord,1);
					movesForRailcar.add(theMove);

				}
				// Only the load move is counted, so a railcar can hold two moves while
				// movesPerPlatform stays 1.
				moveCountPerPlatform++;

				// Moves are attached only when the counter hits movesPerPlatform, so numTracks *
				// numRows must be a multiple of it or the last railcar's moves are never set.
				if(moveCountPerPlatform == movesPerPlatform) {
					theRailCar.getMutator().setMoves(movesForRailcar);
					moveCountPerPlatform = 0;
				}
			}
		}
		//distribute worker start positions evenly along the rows
		Coordinate[] coordinates = new Coordinate[numRgcs];
		for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
			// Integer division comes first: (100 / 2) * workerIdx gives x = 0 and 50 for the two
			// workers, all on y = 0.
			coordinates[workerIdx] = new Coordinate(((numRows/numRgcs) * workerIdx) * rowSpacing, 0);
		}
		CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
		createWorkers(numRgcs, configOverride, startPositions,null, model);
		
		setCalculators(model, problemSnapshot, configOverride,null);

		// The scheduler takes the prepared snapshot from this property, so it must be set before
		// runRgcScheduler.
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
		// The cast assumes the completion event is an RgcSchedulerSolveCompletionEvent; any other
		// type throws ClassCastException here.
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		boolean cheOutput = false;
		runAssertions(completionEvent, cheOutput);
		// Status list order is taken as worker order, index 0 first.
		RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
		// The two ranges cover all 100 rows with no gap: 63 rows for RGC0 and 37 for RGC1, the
		// split shifted by the extra discharges in rows 51 and up.
		assertTrue("RGC0 should assigned rows 0 to 62", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 62);
		assertTrue("RGC1 should assigned rows 63 to 99", rgc1.getRowStart() == 63 && rgc1.getRowEnd() == 99);
		// Tolerance of 1e-6 on the y value of the second point of the first line.
		assertEquals("RGC0 should start working at 51", rgc0.getLineList().get(0).getCoordinate(1).y, 51,  0.000001d);

	}
	public void testRgcSchedulerStrategyWithUnitKinematics() throws Exception {

		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 10;
		final int numRgcs = 3;
		final int numRows = 100;

		double rowSpacing = 100;
		
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(
				0.5, 0.5,
				1000 ,1000,
				1, 1,
				1.0,
				null));
		configOverride.setBoundingBoxWidthInCm(10);
		solveContext.setConfigProviderOverride(configOverride);

		initializeTestDataWithSingleMoveType(model, numTracks, numRgcs, numRows, configOverride, "RDSC", rowSpacing);

		setCalculators(model, problemSnapshot, configOverride,null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		runAssertions(completionEvent, false);
		RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
		RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);
		// 100 rows split as 32, 32 and 36 rows, contiguous from 0 to 99.
		assertTrue("RGC0 should assigned rows 0 to 31", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 31);
		assertTrue("RGC1 should assigned rows 32 to 63", rgc1.getRowStart() == 32 && rgc1.getRowEnd() == 63);
		assertTrue("RGC2 should assigned rows 64 to 99", rgc2.getRowStart() == 64 && rgc2.getRowEnd() == 99);
		// Double.compare with no tolerance: any change to kinematics or the time calculation that
		// moves this value by even one ulp fails the test.
		assertTrue("RGC0 should complete first discharge by 11.00002 sec", Double.compare(rgc0.getLineList().get(0).getCoordinate(1).x, 11.00002) == 0);

	}
	/**
	 * No kinematic override here, so the default constants from the config provider apply.
	 */
	public void testRgcSchedulerStrategyWithLoads() throws Exception {

		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 10;
		final int numRgcs = 3;
		final int numRows = 100;
		
		double rowSpacing = 100;

		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setBoundingBoxWidthInCm(10);
		solveContext.setConfigProviderOverride(configOverride);

		initializeTestDataWithSingleMoveType(model, numTracks, numRgcs, numRows, configOverride, "RLOD", rowSpacing);
		
		setCalculators(model, problemSnapshot, configOverride,null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		boolean cheOutput = false;
		runAssertions(completionEvent, cheOutput);

		RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
		RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);
		// Loads only, with default kinematics: 100 rows split as 33, 33 and 34.
		assertTrue("RGC0 should assigned rows 0 to 32", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 32);
		assertTrue("RGC1 should assigned rows 33 to 65", rgc1.getRowStart() == 33 && rgc1.getRowEnd() == 65);
		assertTrue("RGC2 should assigned rows 66 to 99", rgc2.getRowStart() == 66 && rgc2.getRowEnd() == 99);

	}
	public void testRgcSchedulerStrategyWithLoadsAndDischarges() throws Exception {

		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 10;
		final int numRgcs = 3;
		final int numRows = 100;
		
		double rowSpacing = 100;
		
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setBoundingBoxWidthInCm(10);
		solveContext.setConfigProviderOverride(configOverride);

		initializeTestDataWithDualMoveType(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);

		setCalculators(model, problemSnapshot, configOverride,null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		boolean cheOutput = false;
		runAssertions(completionEvent, cheOutput);
		
		RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
		RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);
		assertTrue("RGC0 should assigned rows 0 to 32", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 32);
		assertTrue("RGC1 should assigned rows 33 to 65", rgc1.getRowStart() == 33 && rgc1.getRowEnd() == 65);
		assertTrue("RGC2 should assigned rows 66 to 99", rgc2.getRowStart() == 66 && rgc2.getRowEnd() == 99);

	}

	public void testRgcSchedulerStrategyWithLoadsAndDischargesLarge() throws Exception {

		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 10;
		final int numRgcs = 10;
		final int numRows = 5000;
		
		double rowSpacing = 100;
		
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setBoundingBoxWidthInCm(10);
		solveContext.setConfigProviderOverride(configOverride);

		initializeTestDataWithDualMoveType(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);
		// Ten entries, one per worker, matching numRgcs = 10.
		double[][] cheZones ={{0,500000},{1,500000},{2,500000}, {3,500000}, {4,500000}, {5,500000}, {6,500000},{7,500000},{8,500000},{9,500000}};
		Map<IRgcWorker, List<Double>> cheRangeforTest = setCheRangesForTest(model, cheZones);
		//add che
		setCalculators(model, problemSnapshot, configOverride,cheRangeforTest);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		boolean cheOutput = false;
		runAssertions(completionEvent, cheOutput);
		
		// Ranges are 502 rows for RGC0, 503 for RGC1 to RGC8 and 474 for RGC9, contiguous through
		// row 4999 = numRows - 1.
		RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
		RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);
		RgcStatus rgc3 = completionEvent.getRgcStatusList().get(3);
		RgcStatus rgc4 = completionEvent.getRgcStatusList().get(4);
		RgcStatus rgc5 = completionEvent.getRgcStatusList().get(5);
		RgcStatus rgc6= completionEvent.getRgcStatusList().get(6);
		RgcStatus rgc7 = completionEvent.getRgcStatusList().get(7);
		RgcStatus rgc8 = completionEvent.getRgcStatusList().get(8);
		RgcStatus rgc9 = completionEvent.getRgcStatusList().get(9);
		assertTrue("RGC0 should assigned rows 0 to 501", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 501);
		assertTrue("RGC1 should assigned rows 502 to 1004", rgc1.getRowStart() == 502 && rgc1.getRowEnd() == 1004);
		assertTrue("RGC2 should assigned rows 1005 to 1507", rgc2.getRowStart() == 1005 && rgc2.getRowEnd() == 1507);
		assertTrue("RGC3 should assigned rows 1509 to 2010", rgc3.getRowStart() == 1508 && rgc3.getRowEnd() == 2010);
		assertTrue("RGC4 should assigned rows 2011 to 2513", rgc4.getRowStart() == 2011 && rgc4.getRowEnd() == 2513);
		assertTrue("RGC5 should assigned rows 2514 to 3016", rgc5.getRowStart() == 2514 && rgc5.getRowEnd() == 3016);
		assertTrue("RGC6 should assigned rows 3017 to 3519", rgc6.getRowStart() == 3017 && rgc6.getRowEnd() == 3519);
		assertTrue("RGC7 should assigned rows 3520 to 4022", rgc7.getRowStart() == 3520 && rgc7.getRowEnd() == 4022);
		assertTrue("RGC8 should assigned rows 4023 to 4525", rgc8.getRowStart() == 4023 && rgc8.getRowEnd() == 4525);
		assertTrue("RGC9 should assigned rows 4526 to 4999", rgc9.getRowStart() == 4526 && rgc9.getRowEnd() == 4999);

	}

	/**
	 * One train, one worker, ten rows: only success and the shared assertions are checked, with no
	 * row ranges.
	 */
	public void testRgcSchedulerStrategyFullWorkedSingleTrain() throws Exception {

		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 1;
		final int numRgcs = 1;
		final int numRows = 10;
		
		double rowSpacing = 100;
		
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(
				0.5, 0.5,
				1000 ,1000,
				1, 1,
				1.0,
				null));
		configOverride.setBoundingBoxWidthInCm(10);
		solveContext.setConfigProviderOverride(configOverride);

		initializeTestDataWithAllMoveTypesWithRegularSpacing(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);

		setCalculators(model, problemSnapshot, configOverride,null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		boolean cheOutput = false;
		runAssertions(completionEvent, cheOutput);
		
	}

	public void testRgcSchedulerStrategyFullWorkedMultipleTrainsCurveTrackCounterClockwise() throws Exception {
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 3;
		final int numRgcs = 1;
		final int numRows = 10;
		// A track spacing of 300 matches the expected cross-track distances below of about 3 m for
		// adjacent tracks and 6 m two tracks apart.
		final double trackSpacing = 300;
		final double maxRadius = 10000;
		
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(
				1, 1,
				1000 ,1000,
				1, 1,
				1.0,
				null));
		configOverride.setBoundingBoxWidthInCm(1);
		solveContext.setConfigProviderOverride(configOverride);

		initializeTestDataWithAllMoveTypesWithRegularSpacingCurvedTrack(model, numTracks, numRgcs, numRows,
				configOverride, trackSpacing, maxRadius, false);

		setCalculators(model, problemSnapshot, configOverride,null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		boolean cheOutput = false;
		runAssertions(completionEvent, cheOutput);

		// getByName returns an untyped calculator, hence the suppressed unchecked cast.
		@SuppressWarnings("unchecked")
		final IRgcMoveTimeCalculator moveTimeCalculator = completionEvent.getOriginalSnapshot().getCalculators().getByName(DistanceBasedMoveTimeCalculator.NAME_KEY);
		// Indices 0, 77 and 117 depend on the order in which the initialize helper creates moves;
		// changing that order changes which tracks these moves sit on and breaks the distance
		// checks.
		IRgcMove move0 = model.getRgcMoves().getByIndex(0);
		IRgcMove move1 = model.getRgcMoves().getByIndex(77);
		IRgcMove move2 = model.getRgcMoves().getByIndex(117);

		// A 0.5 m tolerance allows for the track curve instead of requiring exact multiples of the
		// spacing.
		assertTrue("Cross Track distance between move 0 and move 1 is about 3 meters",
				Math.abs(moveTimeCalculator.computeCrossTrackDistanceInMeters(
						move0.getStartWaypoint(),
						move1.getStartWaypoint()) - 3) < 0.5);

		assertTrue("Cross Track distance between move 0 and move 2 is about 6 meters",
				Math.abs(moveTimeCalculator.computeCrossTrackDistanceInMeters(
						move0.getStartWaypoint(),
						move2.getStartWaypoint()) - 6) < 0.5);
	}
}
