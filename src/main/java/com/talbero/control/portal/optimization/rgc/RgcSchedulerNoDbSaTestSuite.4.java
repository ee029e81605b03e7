package com.talbero.control.portal.optimization.rgc;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcTrain;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.RgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.RgcTrain;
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
 * Scheduler scenarios built fully in memory and handed to the solver as a prepopulated snapshot.
 */
@SuppressWarnings({"unchecked", "Duplicates", "unused"})
public class RgcSchedulerNoDbSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {

	/**
	 * This test makes 5 RGCs and 10 tracks with 100 rows each, spaced 100.0 apart, with transfer zones on both sides
	 * and all move types on the railcars.  The bounding box width is configured to 10 cm.  Checks the rows that each
	 * RGC is assigned.
	 *
	 * @throws Exception
	 */
	public void testRgcSchedulerStrategyFullWorkedMultipleTrainsTzOnBothSidesCollisionAvoidance() throws Exception {
		// Make a new model and load it in.
		final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		// Initial Parameters
		final int numTracks = 10;     // How many rail tracks
		final int numRgcs = 5;
		final int numRows = 100;
		final double rowSpacing = 100.0;


		RgcSchedulerSolveContext solveContext = createSolveContext(model);


		// Config Provider Overrides.
		final RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(2.33, 2.33, 2, 2, 0.5, 0.5, 1219.2, null));
		configOverride.setBoundingBoxWidthInCm(10.0);

		// Assign this config override back into the solve context.
		solveContext.setConfigProviderOverride(configOverride);

		// Add tracks, trains, railcars and moves of all types with transfer zones on both sides.
		initializeTestDataWithAllMoveTypesWithRegularSpacingTwoTz(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);
		setCalculators(model, problemSnapshot, configOverride, null);
		// The scheduler is handed the fully built snapshot through this property, so it is set
		// only after tracks, railcars, workers and calculators exist.
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		// Now run the scheduler and get a good completion event.
		final ISolveStatusEvent completionEventWrapper = runRgcScheduler(solveContext);
		// The cast runs before isSuccess is checked, so a completion event of another type fails
		// here rather than at the assertion.
		final RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) completionEventWrapper.getCompletionEvent();

		assertTrue("The scheduler should have successfully run", completionEventWrapper.isSuccess());

		runAssertions(completionEvent, false);

		// Validate what RGCs we have and which have work and which do not....
		RgcStatus rgcStatus0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgcStatus1 = completionEvent.getRgcStatusList().get(1);
		RgcStatus rgcStatus2 = completionEvent.getRgcStatusList().get(2);
		RgcStatus rgcStatus3 = completionEvent.getRgcStatusList().get(3);
		RgcStatus rgcStatus4 = completionEvent.getRgcStatusList().get(4);

		// The 100 rows are split over the first three RGCs as 33, 33 and 34. RGC3 and RGC4 get -1
		// for both start and end, the same values checked for an RGC with no work.
		assertTrue("RGC0 should assigned rows 0 to 32", rgcStatus0.getRowStart() == 0 && rgcStatus0.getRowEnd() == 32);
		assertTrue("RGC1 should assigned rows 33 to 65", rgcStatus1.getRowStart() == 33 && rgcStatus1.getRowEnd() == 65);
		assertTrue("RGC2 should assigned rows 66 to 99", rgcStatus2.getRowStart() == 66 && rgcStatus2.getRowEnd() == 99);
		assertTrue("RGC3 should assigned rows 74 to 97", rgcStatus3.getRowStart() == -1 && rgcStatus3.getRowEnd() == -1);
		assertTrue("RGC4 should assigned no work", rgcStatus4.getRowStart() == -1 && rgcStatus4.getRowEnd() == -1);
	}

	/**
	 * This method uses a leveling off and sees if work assignment works, with 3 RGCs over 10 tracks where the
	 * discharge-top move is only on every fourth row.
	 *
	 * @throws Exception
	 */
	public void testRgcSchedulerStrategyFullWorkedMultipleTrainsLevelingOffTest() throws Exception {
		// Make a new model and load it in.
		final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		// Initial Parameters
		final int numTracks = 10;     // How many rail tracks
		final int numRgcs = 3;
		final int numRows = 10;
		final double rowSpacing = 100.0;

		RgcSchedulerSolveContext solveContext = createSolveContext(model);


		// Config Provider Overrides.
		final RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		// The minimum separation is kept equal to the 10 cm bounding box width.
		configOverride.setMinSeparationDistanceInCm(10.0);
		configOverride.setKinematicConstants(new RgcKinematicConstants(.5, .5, 1000.0, 1000.0, 1.0, 1.0, 1, null));
		configOverride.setBoundingBoxWidthInCm(10.0);

		// Assign this config override back into the solve context.
		solveContext.setConfigProviderOverride(configOverride);

		// Add tracks, assign each train to a track, add railcars and their moves.
		final AtomicInteger railcarIndex = new AtomicInteger();

		setUpModel(model);

		// The shared counter hands out ids here, so the railcars created below continue from the
		// last track and train id.
		assignTrainsToTracks(numTracks, model, rowSpacing, railcarIndex);

		// Having assigned trains to tracks, now assign railcars to trains and moves to railcars...
		for (int trackNbr = 0; trackNbr < numTracks; trackNbr++) {
			for (int rowNbr = 0; rowNbr < numRows; rowNbr++) {
				// Create the rail car
				Coordinate railCarLoc = new Coordinate(rowSpacing * rowNbr, rowSpacing * trackNbr);
				// The transfer zone is placed at y = 100 * (10 + 1) = 1100, which is 200 past the
				// last track at y = 900.
				Coordinate transferZoneLoc = new Coordinate(rowSpacing * rowNbr, rowSpacing * (numTracks + 1));
				IRgcRailcar railcar = createRailcar(model, trackNbr, trackNbr, railcarIndex, railCarLoc);
				IndexSet<IRgcMove> moveList = new IndexSet<IRgcMove>(0);
				for (RgcMoveType moveType : RgcMoveType.values()) {
					if (moveType == RgcMoveType.NONE) {
						// This relies on NONE being declared after every real move type, since the
						// loop stops at NONE; a type declared after NONE would never get a move.
						break;
					}
					// With 10 rows, only rows 0, 4 and 8 get a discharge-top move. This is the
					// leveling off under test.
					if (moveType == RgcMoveType.DISCHARGETOP && rowNbr % 4 != 0) {
						continue;
					}

					final IRgcMove move = createMove(model, moveType, railcar, railcarIndex, railCarLoc, transferZoneLoc, 1L);
					moveList.add(move);
				}
				railcar.getMutator().setMoves(moveList);
			}
		}
		// Create N rgcs;
		Coordinate[] coordArray = new Coordinate[numRgcs];
		for (int i = 0; i < numRgcs; i++) {
			// Assign them to the end of tracks
			coordArray[i] = new Coordinate((numRows / numRgcs) * i * rowSpacing, 0.0);
		}

		final CoordinateSequence coordSeq = new CoordinateArraySequence(coordArray);

		createWorkers(numRgcs, configOverride, coordSeq, null, model);
		setCalculators(model, problemSnapshot, configOverride, null);
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		// Now run the scheduler and get a good completion event.
		final ISolveStatusEvent completionEventWrapper = runRgcScheduler(solveContext);
		final RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) completionEventWrapper.getCompletionEvent();

		assertTrue("The scheduler should have successfully run", completionEventWrapper.isSuccess());

		runAssertions(completionEvent, false);

		// RGC2 should start at 600.0 and its first line should end at 800.0.
		RgcStatus rgcStatus2 = completionEvent.getRgcStatusList().get(2);
		assertTrue("RGC2 should start at location 600", rgcStatus2.getLineList().get(0).getCoordinate(0).y == 600);
		assertTrue("RGC2 should immediately move to location 800 for the leveling off discharge", rgcStatus2.getLineList().get(0).getCoordinate(1).y == 800);
	}


	/**
	 * This is for testing leveling off with widely spaced railcars on tracks 3 and 6, including twin moves and CHE
	 * ranges, and checks the row boundaries of both RGCs.
	 *
	 * @throws Exception
	 */
	public void testRgcSchedulerStrategyFullWorkedMultipleTrainsLevelingOffTestNullPointer() throws Exception {
		// Make a new model and load it in.
		final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();


		// Initial Parameters
		final int numTracks = 7;     // How many rail tracks
		final int numRgcs = 2;
		final int numRows = 10;
		final double rowSpacing = 2000.0;

		RgcSchedulerSolveContext solveContext = createSolveContext(model);


		// Config Provider Overrides.
		final RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		solveContext.setConfigProviderOverride(configOverride);

		// Add tracks, assign each train to a track, add railcars and their moves.
		final AtomicInteger railcarIndex = new AtomicInteger();

		setUpModel(model);

		IndexSet<IRgcRailTrack> railTracks = model.getRailTracks();
		IndexSet<IRgcTrain> trains = model.getTrains();
		// This is a dummy train so the index starts at 1
		RgcTrain train = new RgcTrain(railcarIndex.getAndIncrement());

		for (int i = 0; i < numTracks; i++) {
			RgcRailTrack rt = new RgcRailTrack((long) railcarIndex.getAndIncrement());
			railTracks.add(rt);

			// Also make a train for this train/track pair...
			train = new RgcTrain(railcarIndex.getAndIncrement());
			train.getRailTracks().add(rt);
			trains.add(train);

			// This adds the back link from track to train, so track and train each reference the
			// other.
			railTracks.getByIndex(i).getMutator().getTrains().add(train);
		}

		setTrackLineStrings(numTracks, model, rowSpacing);

		// Now that we have our tracks, add railcars with their moves on tracks 3 and 6.
		Coordinate railCarLocation = new Coordinate(3562.239999999990690, 4000.0);
		Coordinate tzLocation = new Coordinate(3502.100000000006, 0);
		// Railcars on track 6 carry y = 4000 and those on track 3 carry y = 3000. All transfer
		// zones are at y = 0.
		IRgcRailcar railcar = createRailcar(model, 6, 6, railcarIndex, new Coordinate(3562.239999999990690, 4000.0));
		IndexSet<IRgcMove> movelist = new IndexSet<IRgcMove>(0);
		IRgcMove move = createMove(model, RgcMoveType.LOADTOP, railcar, railcarIndex, railCarLocation, tzLocation, 1L);
		// Only some units are put in the transfer zone, so both cases are covered.
		move.getUnit().getMutator().setUnitInTransferZone();
		movelist.add(move);
		railcar.getMutator().setMoves(movelist);


		railCarLocation = new Coordinate(5095.000000000000000000, 3000.000000000000000000);
		tzLocation = new Coordinate(5330.9000000000233, 0);
		// The two twin moves sit 305 either side of this railcar: (5095 + 5705) / 2 = 5400.
		railcar = createRailcar(model, 3, 3, railcarIndex, new Coordinate(5400, 3000.0));
		movelist = new IndexSet<IRgcMove>(0);
		move = createMove(model, RgcMoveType.LOADBOTTOM, railcar, railcarIndex, railCarLocation, tzLocation, 1L);
		move.getMutator().setMoveIsTwin();
		railCarLocation = new Coordinate(5705.000000000000000000, 3000.000000000000000000);
		IRgcMove move2 = createMove(model, RgcMoveType.LOADBOTTOM, railcar, railcarIndex, railCarLocation, tzLocation, 1L);
		move2.getMutator().setMoveIsTwin();
		move.getUnit().getMutator().setUnitInTransferZone();
		movelist.add(move);
		movelist.add(move2);
		// Assign twin to the other.
		move.getMutator().setTwinMove(move2);
		move2.getMutator().setTwinMove(move);
		railcar.getMutator().setMoves(movelist);


		railCarLocation = new Coordinate(16018.339999999997, 4000.000000000000000000);
		tzLocation = new Coordinate(15938, 0);
		railcar = createRailcar(model, 6, 6, railcarIndex, new Coordinate(16018.339999999997, 4000.000000000000000000));
		movelist = new IndexSet<IRgcMove>(0);
		move = createMove(model, RgcMoveType.LOADTOP, railcar, railcarIndex, railCarLocation, tzLocation, 1L);
		move.getUnit().getMutator().setUnitInTransferZone();
		movelist.add(move);
		railcar.getMutator().setMoves(movelist);


		railCarLocation = new Coordinate(7530, 3000.000000000000000000);
		tzLocation = new Coordinate(7891.3000000000175, 0);
		// This single move sits 305 before the railcar (7835 - 7530).
		railcar = createRailcar(model, 3, 3, railcarIndex, new Coordinate(7835, 3000.0));
		movelist = new IndexSet<IRgcMove>(0);
		move = createMove(model, RgcMoveType.LOADBOTTOM, railcar, railcarIndex, railCarLocation, tzLocation, 1L);
		movelist.add(move);
		railcar.getMutator().setMoves(movelist);


		railCarLocation = new Coordinate(9861.7200000000011, 3000.000000000000000000);
		tzLocation = new Coordinate(10085.800000000017, 0);
		// Same twin layout as on the earlier track-3 railcar: (9861.72 + 10471.72) / 2 = 10166.72.
		// This time only the second twin's unit is marked as in the transfer zone.
		railcar = createRailcar(model, 3, 3, railcarIndex, new Coordinate(10166.720000000000, 3000.000000000000000000));
		movelist = new IndexSet<IRgcMove>(0);
		move = createMove(model, RgcMoveType.LOADBOTTOM, railcar, railcarIndex, railCarLocation, tzLocation, 1L);
		move.getMutator().setMoveIsTwin();
		railCarLocation = new Coordinate(10471.720000000001, 3000.000000000000000000);
		move2 = createMove(model, RgcMoveType.LOADBOTTOM, railcar, railcarIndex, railCarLocation, tzLocation, 1L);
		move2.getMutator().setMoveIsTwin();
		move2.getUnit().getMutator().setUnitInTransferZone();
		movelist.add(move);
		movelist.add(move2);
		// Assign twin to the other.
		move.getMutator().setTwinMove(move2);
		move2.getMutator().setTwinMove(move);
		railcar.getMutator().setMoves(movelist);


		railCarLocation = new Coordinate(20913.320000000007, 4000.000000000000000000);
		tzLocation = new Coordinate(20327.099999999977, 0);
		railcar = createRailcar(model, 6, 6, railcarIndex, new Coordinate(20913.320000000007, 4000.000000000000000000));
		movelist = new IndexSet<IRgcMove>(0);
		move = createMove(model, RgcMoveType.LOADBOTTOM, railcar, railcarIndex, railCarLocation, tzLocation, 1L);
		movelist.add(move);
		railcar.getMutator().setMoves(movelist);


		Coordinate[] coordArray = new Coordinate[numRgcs];
		for (int i = 0; i < numRgcs; i++) {
			// Assign them to the end of tracks
			coordArray[i] = new Coordinate((numRows / numRgcs) * i * rowSpacing, 0.0);
		}

		final CoordinateSequence coordSeq = new CoordinateArraySequence(coordArray);


		createWorkers(numRgcs, configOverride, coordSeq, null, model);
		// Two ranges for the two RGCs, overlapping from 12463 to 23801. The railcars at 16018.34
		// and 20913.32 lie in the overlap, and the ones below 12463 lie only in the first range.
		// This must follow createWorkers because the returned map is keyed by worker.
		double[][] cheZones = new double[][]{
			{0.000000000000000000000, 23801.000000000000000000000,},
			{12463.00000000000000000, 30385.000000000000000000000,},
		};
		// Unlike the other tests, this one passes real CHE ranges to setCalculators instead of
		// null.
		Map<IRgcWorker, List<Double>> cheRanges = setCheRangesForTest(model, cheZones);
		setCalculators(model, problemSnapshot, configOverride, cheRanges);
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		// Now run the scheduler and get a good completion event.
		final ISolveStatusEvent completionEventWrapper = runRgcScheduler(solveContext);
		final RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) completionEventWrapper.getCompletionEvent();

		assertTrue("The scheduler should have successfully run", completionEventWrapper.isSuccess());

		runAssertions(completionEvent, false);

		// Check the start and end row boundaries on tracks 3 and 6 for both RGCs.
		RgcStatus rgcStatus0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgcStatus1 = completionEvent.getRgcStatusList().get(1);


		// Boundary indices are read per track number; only tracks 3 and 6 hold railcars.
		assertTrue("RGC0 should start at row 1 on track 3 and row 0 on track 6", rgcStatus0.getStartRowBoundaryIndices().get(3) == 1 && rgcStatus0.getStartRowBoundaryIndices().get(6) == 0);
		assertTrue("RGC1 should start at row 4 on track 3 and row 4 on track 6", rgcStatus1.getStartRowBoundaryIndices().get(3) == 4 && rgcStatus1.getStartRowBoundaryIndices().get(6) == 4);


		assertTrue("RGC0 should end at row 3 on track 3 and row 0 on track 6", rgcStatus0.getEndRowBoundaryIndices().get(3) == 3 && rgcStatus0.getEndRowBoundaryIndices().get(6) == 0);
		assertTrue("RGC1 should end at row 5 on track 3 and row 5 on track 6", rgcStatus1.getEndRowBoundaryIndices().get(3) == 5 && rgcStatus1.getEndRowBoundaryIndices().get(6) == 5);
	}
}
