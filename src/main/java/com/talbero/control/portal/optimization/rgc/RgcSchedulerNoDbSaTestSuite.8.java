package com.talbero.control.portal.optimization.rgc;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.RgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.RgcTrain;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.RgcKinematicConstants;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.log4j.Logger;

public class RgcSchedulerNoDbSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {

	private static final Logger LOGGER = Logger.getLogger(RgcSchedulerNoDbSaTestSuite.class);

	public void testRgcSchedulerStrategySomeRailsHaveNoTrains() throws Exception
	{
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 10;
		int numRgcs = 3;
		int numRows = 30;
		int movesPerPlatform = 1;
		double rowSpacing = 1.00;

		// Instantiate scheduler solve context
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		// Create test configuration
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
			RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

		configOverride.setKinematicConstants(
			new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 0.5, 0.5, 1.0, null));

		configOverride.setMinSeparationDistanceInCm( 10.0);
		configOverride.setBoundingBoxWidthInCm( 1.0 );
		solveContext.setConfigProviderOverride(configOverride);


		// One counter supplies ids for tracks, trains, railcars and moves, so no two objects in
		// the model share an id.
		AtomicInteger atomicInteger = new AtomicInteger();

		setUpModel(model);

		// Create the rail tracks; only tracks from index 5 on get a train
		for (int i = 0; i < numTracks; i++)
		{
			RgcRailTrack railTrack = new RgcRailTrack((long) atomicInteger.getAndIncrement());
			model.getRailTracks().add(railTrack);
			if (i >= 5) {
				// The link is made both ways: the train lists the track, and the track lists the
				// train.
				RgcTrain train = new RgcTrain((long)atomicInteger.getAndIncrement());
				train.getRailTracks().add(railTrack);
				model.getTrains().add(train);
				((IRgcRailTrack) model.getRailTracks().getByIndex(i)).getMutator().getTrains().add(train);
			}
		}

		// Runs after all numTracks tracks exist, since it is given the full count.
		setTrackLineStrings(numTracks, model, rowSpacing);
		
		int moveCountPerPlatform = 0;
		IndexSet<IRgcMove> movesForRailcar = null;
		IRgcRailcar theRailCar = null;
		for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
		{
			// Only tracks 0 to 4 get railcars and moves, and these are exactly the tracks left
			// without a train above, so every move lies on a trainless track.
			if (railTrackIdx > 4) {
				continue;
			}

			// Create railcars and their moves along the rail track
			for (int i = 0; i < numRows; i++) {
				Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);
				// Every move's TZ point lies on one line at y = rowSpacing * (numTracks + 1). With
				// 10 tracks at y = 0 to 9, that puts it at y = 11.
				Coordinate inTzCoord = new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1));

				if (moveCountPerPlatform == 0) {
					// A railcar is created only at the start of each group of movesPerPlatform
					// rows. With a group size of 1, every row gets its own railcar.
					theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
					movesForRailcar = new IndexSet<IRgcMove>(0);
				}

				for (final RgcMoveType moveType : RgcMoveType.values()) {
					// This is a break, not a continue, so enum constants declared after NONE never
					// get a move; reordering RgcMoveType changes which move types each row
					// creates.
					if (moveType == RgcMoveType.NONE) {
						break;
					}

					IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1L);
					movesForRailcar.add(theMove);
				}
				moveCountPerPlatform++;

				if (moveCountPerPlatform == movesPerPlatform) {
					// Moves are attached to the railcar only once its group is full. A partial
					// group at the end would never be set.
					theRailCar.getMutator().setMoves(movesForRailcar);
					moveCountPerPlatform = 0;
				}
			}
		}

		Coordinate[] coordinates = new Coordinate[numRgcs];
		for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
			// Workers are spread evenly along y = 0 using integer division. With 30 rows and 3
			// workers the step is 10, so they start at x = 0, 10 and 20.
			coordinates[workerIdx] = new Coordinate(workerIdx *
				(numRows / numRgcs) * rowSpacing, 0.0);
		}
		CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
		createWorkers(numRgcs, configOverride, startPositions, null, model);

		double[][] cheZones = {
			{0, 30},
			{0, 31},
			{0, 32}
		};
		Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

		setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

		// Set only after the model, workers and calculators are complete, since this context is
		// what runRgcScheduler is given.
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		// Invoke the scheduler
		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		runAssertions(completionEvent, false);
	}
	
	public void testRgcSchedulerStrategyAllRailsHaveTrainsButSomeTrainsHaveNoMoves() throws Exception
	{
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 10;
		int numRgcs = 3;
		int numRows = 30;
		int movesPerPlatform = 10;
		double rowSpacing = 1.00;

		// Instantiate scheduler solve context
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		// Create test configuration
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
			RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

		configOverride.setKinematicConstants(
			new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 0.5, 0.5, 1.0, null));

		configOverride.setMinSeparationDistanceInCm( 10.0);
		configOverride.setBoundingBoxWidthInCm( 1.0 );
		solveContext.setConfigProviderOverride(configOverride);


		AtomicInteger atomicInteger = new AtomicInteger();

		setUpModel(model);

		// Create the rail tracks, each with a train
		assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);
		
		int moveCountPerPlatform = 0;
		IndexSet<IRgcMove> movesForRailcar = null;
		IRgcRailcar theRailCar = null;
		for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
		{
			// Tracks 0 to 5 get railcars and moves, so the trains on tracks 6 to 9 are present but
			// have nothing to work.
			if (railTrackIdx > 5) {
				continue;
			}

			// Create railcars and their moves along the rail track
			for (int i = 0; i < numRows; i++) {
				Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);
				Coordinate inTzCoord = new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1));

				// The counter carries across tracks, so numRows must be a multiple of
				// movesPerPlatform. Here 30 rows in groups of 10 give three railcars per track,
				// and the counter is back at zero when the next track starts.
				if (moveCountPerPlatform == 0) {
					theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
					movesForRailcar = new IndexSet<IRgcMove>(0);
				}

				for (final RgcMoveType moveType : RgcMoveType.values()) {
					if (moveType == RgcMoveType.NONE) {
						break;
					}

					IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1L);
					movesForRailcar.add(theMove);
				}
				moveCountPerPlatform++;

				if (moveCountPerPlatform == movesPerPlatform) {
					theRailCar.getMutator().setMoves(movesForRailcar);
					moveCountPerPlatform = 0;
				}
			}
		}

		Coordinate[] coordinates = new Coordinate[numRgcs];
		for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
			coordinates[workerIdx] = new Coordinate(workerIdx *
				(numRows / numRgcs) * rowSpacing, 0.0);
		}
		CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
		createWorkers(numRgcs, configOverride, startPositions, null, model);

		double[][] cheZones = {
			{0, 30},
			{0, 31},
			{0, 32}
		};
		Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

		setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		// Invoke the scheduler
		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		runAssertions(completionEvent, false);
	}


	/**
	 * Counts the result assertions by message prefix. If the wording of those messages in
	 * RgcResultsAssertions changes, both counts drop to zero.
	 */
	private void platformsOrMovesNotAssignedAssertion(
		RgcSchedulerSolveCompletionEvent inCompletionEvent,
		int inNumUnassignedPlatforms,
		int inNumUnassignedMoves
	)
	{
		RgcResultsAssertions rgcResultsAssertions = new RgcResultsAssertions(
			inCompletionEvent.getResultsModel(),
			inCompletionEvent.getOriginalSnapshot().getCalculators());

		rgcResultsAssertions.doAssertProtected();
		rgcResultsAssertions.doOptionalAsserts();

		Collection<Throwable> assertions = rgcResultsAssertions.getAssertions();

		int platformAssertionCount = 0;
		int moveAssertionCount = 0;
		for (Throwable t : assertions) {
			// Every assertion is logged, including those matching neither prefix.
			LOGGER.warn(t.getMessage());
			if (t.getMessage().startsWith("No moves on platform")) {
				platformAssertionCount++;
			}
			if (t.getMessage().startsWith("Move is unassigned")) {
				moveAssertionCount++;
			}

		}

		// The counts must match exactly; extra unassigned platforms or moves fail just as missing
		// ones do.
		assertTrue("Expect to have " + inNumUnassignedPlatforms + " platform moves not assigned.", platformAssertionCount == inNumUnassignedPlatforms);
		assertTrue("Expect to have " + inNumUnassignedMoves + " moves not assigned", moveAssertionCount == inNumUnassignedMoves);

	}

	public void testRgcSchedulerStrategyOnlyOneMove() throws Exception
	{
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 2;
		int numRgcs = 3;
		int numRows = 1;
		double rowSpacing = 1.00;

		// Instantiate scheduler solve context
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		// Create test configuration
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
			RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

		configOverride.setKinematicConstants(
			new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 0.5, 0.5, 1.0, null));

		configOverride.setMinSeparationDistanceInCm( 10.0);
		configOverride.setBoundingBoxWidthInCm( 0.0 );
		solveContext.setConfigProviderOverride(configOverride);


		AtomicInteger atomicInteger = new AtomicInteger();

		setUpModel(model);

		// Create the rail tracks, each with a train
		assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);
		
		for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
		{
			// Only track 0 gets a railcar; track 1 keeps its train with no moves.
			if (railTrackIdx > 0) {
				continue;
			}

			// Create the railcar
			IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, new Coordinate(0, 0));
			
			// Create the platform geometries
			Coordinate coord = new Coordinate(10, 0);
			Point point = _geometryFactory.createPoint( coord);	  
			Coordinate[] coordinates = new Coordinate[5];
			coordinates[0] = new Coordinate( 9, 1);
			coordinates[1] = new Coordinate( 11, 1);
			coordinates[2] = new Coordinate( 11, -1);
			coordinates[3] = new Coordinate( 9, -1);
			coordinates[4] = new Coordinate( 9, 1);
			LinearRing lr = _geometryFactory.createLinearRing(coordinates);
			// The ring is closed, with the first point equal to the last, as a JTS LinearRing
			// requires. Its 9..11 by -1..1 square has centroid (10, 0). This check stops a
			// mistyped corner from silently moving the platform away from its centroid point.
			assertTrue("Polygon centroid to equal coordinate " + coord, lr.getCentroid().getCoordinate().distance(coord) < 1E-6);

			// The centroid and geometry maps share the key 2L. The raw Map cast below lets a
			// LinearRing go into the geometry map whatever value type it declares.
			theRailCar.getPlatformCentroidMap().put(2L,  point);
			((Map) theRailCar.getPlatformToTpGeometryMap()).put(2L,  lr);			
			
			coord = new Coordinate(20, 0);
			point = _geometryFactory.createPoint( coord);	  
			coordinates = new Coordinate[5];
			coordinates[0] = new Coordinate( 19, 1);
			coordinates[1] = new Coordinate( 21, 1);
			coordinates[2] = new Coordinate( 21, -1);
			coordinates[3] = new Coordinate( 19, -1);
			coordinates[4] = new Coordinate( 19, 1);
			lr = _geometryFactory.createLinearRing(coordinates);
			assertTrue("Polygon centroid to equal coordinate " + coord, lr.getCentroid().getCoordinate().distance(coord) < 1E-6);

			theRailCar.getPlatformCentroidMap().put(3L,  point);
			((Map) theRailCar.getPlatformToTpGeometryMap()).put(3L, lr);			
			
			IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);
			RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
			// The in-track point (10, 0) is the centroid of platform 2L above, and the last
			// argument matches that map key. The TZ point has y = numTracks + 1 = 3.
			IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(10, rowSpacing * railTrackIdx), new Coordinate(12, rowSpacing * (numTracks + 1)), 2L);
			movesForRailcar.add(theMove);
			theRailCar.getMutator().setMoves(movesForRailcar);
		}

		Coordinate[] coordinates = new Coordinate[numRgcs];
		for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
			// Integer division: 1 / 3 is 0, so all three workers start at (0, 0).
			coordinates[workerIdx] = new Coordinate(workerIdx *
				(numRows / numRgcs) * rowSpacing, 0.0);
		}
		CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
		createWorkers(numRgcs, configOverride, startPositions, null, model);

		double[][] cheZones = {
			{0, 30},
			{0, 31},
			{0, 32}
		};
		Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

		setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		// Invoke the scheduler
		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		runAssertions(completionEvent, false);
	}


	public void testRgcSchedulerStrategyPreferLoadsToDischarges() throws Exception
	{
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 3;
		int numRgcs = 2;
		int numRows = 2;
		int movesPerPlatform = 1;
		double rowSpacing = 1.00;

		// Instantiate scheduler solve context
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		// Create test configuration
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
			RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

		configOverride.setKinematicConstants(
			new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 0.5, 0.5, 1.0, null));

		configOverride.setMinSeparationDistanceInCm( 1.0);
		configOverride.setBoundingBoxWidthInCm( 0.0 );
		solveContext.setConfigProviderOverride(configOverride);


		AtomicInteger atomicInteger = new AtomicInteger();

		setUpModel(model);

		// Create the rail tracks, each with a train
		assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);
		
		int moveCountPerPlatform = 0;
		IndexSet<IRgcMove> movesForRailcar = null;
		IRgcRailcar theRailCar = null;
		List<IRgcMove> firstMoves = new ArrayList<>();
		for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
		{
			// Create railcars and their moves along the rail track; track 1 gets loads, the others discharges
			for (int i = 0; i < numRows; i++) {
				Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);

				if (moveCountPerPlatform == 0) {
					theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
					movesForRailcar = new IndexSet<IRgcMove>(0);
				}

				// Track 1 is the middle of three tracks, so each load row sits between discharge
				// rows on tracks 0 and 2. Only the loads are collected for the ordering checks
				// below.
				final RgcMoveType moveType = (railTrackIdx == 1) ? RgcMoveType.LOADBOTTOM : RgcMoveType.DISCHARGEBOTTOM;

				IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger,
					new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx),
					new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1)), 1L);
				movesForRailcar.add(theMove);

				if (moveType == RgcMoveType.LOADBOTTOM) {
					firstMoves.add(theMove);
				}

				moveCountPerPlatform++;

				if (moveCountPerPlatform == movesPerPlatform) {
					theRailCar.getMutator().setMoves(movesForRailcar);
					moveCountPerPlatform = 0;
				}
			}
		}

		Coordinate[] coordinates = new Coordinate[numRgcs];
		for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
			// 2 / 2 = 1, so the two workers start at x = 0 and x = 1.
			coordinates[workerIdx] = new Coordinate(workerIdx *
				(numRows / numRgcs) * rowSpacing, 0.0);
		}
		CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
		createWorkers(numRgcs, configOverride, startPositions, null, model);

		double[][] cheZones = {
			{0, 30},
			{0, 31},
			{0, 32}
		};
		Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

		setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		// Invoke the scheduler
		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		// Check that each load move starts before the discharge moves on tracks 0 and 2 in the same row
		runAssertions(completionEvent, false);
		// The calculator is read from the original snapshot, so its move matrix holds the EMTs
		// computed during this solve.
		RailAlignmentCalculator railAlignmentCalculator = (RailAlignmentCalculator) completionEvent.getOriginalSnapshot().getCalculators().getByName(IRailAlignmentCalculator.NAME_KEY);
		IRgcSchedulerMoveMatrix moveMatrix = railAlignmentCalculator.getMoveMatrix();
		for (IRgcMove firstMove : firstMoves) {
			final RgcCompositeMoveData compositeFirstMoveData = railAlignmentCalculator.getMoveMatrix().lookupCompositeMove(firstMove);
			// The row index of the load's composite move is used to find the discharges on tracks
			// 0 and 2 in that same row.
			final int rowIdx = compositeFirstMoveData.getRowIndex();
			final double firstMoveEmt = compositeFirstMoveData.getFirstEmt();
			final double dischargeEmt1 = moveMatrix.getCompositeMove(rowIdx,0,RgcMoveType.DISCHARGEBOTTOM).getFirstEmt();
			// The comparison is strict, so a load whose first EMT ties with a discharge in the
			// same row fails.
			assertTrue("Load move in Tz must occur first", firstMoveEmt < dischargeEmt1);

			final double dischargeEmt2 = moveMatrix.getCompositeMove(rowIdx,2,RgcMoveType.DISCHARGEBOTTOM).getFirstEmt();
			assertTrue("Load move in Tz must occur first", firstMoveEmt < dischargeEmt2);

		}
	}


}
