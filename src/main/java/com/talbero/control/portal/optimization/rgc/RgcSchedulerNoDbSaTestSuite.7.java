package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.RgcRailcarWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.RgcKinematicConstants;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.LineSegment;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tests for the RGC scheduler. The tests build models with railcars, moves and workers, run the
 * scheduler, and check the resulting assignments, positions and separation distances.
 */
public class RgcSchedulerNoDbSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {

    /**
     * Run a single worker over ten tracks with a narrow CHE zone and check the number of moves it performs.
     */
    public void testRgcSchedulerStrategyRepeatedExtensionOfCheZone() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 10;
        int numRgcs = 1;
        int numRows = 100;
        int movesPerPlatform = 10;
        double rowSpacing = 1.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setKinematicConstants(new RgcKinematicConstants(.5, .5, .33, .67, .5, .5, 1.0, null));
        configOverride.setMinSeparationDistanceInCm(10.0);
        configOverride.setBoundingBoxWidthInCm(1.0); //the bounding box containing the TP is a very small square
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();

        //initialise the test data
        IRgcRailcar theRailCar = null;
        // The counter is not reset per track; it relies on the multiple checked below.
        int moveCountPerPlatform = 0; //the counter for moves per platform
        IndexSet<IRgcMove> movesForRailcar = null;
        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            //create moves on that track
            for (int i = 0; i < numRows; i++) {
                // Each track is shifted 5 along x. Track 3, row 7 gives (22, 3) on the track and
                // (22, 11) for the Tz coordinate, one past the last track.
                Coordinate inTrackCoord = new Coordinate((rowSpacing * i) + (5 * railTrackIdx), rowSpacing * railTrackIdx);
                Coordinate inTzCoord = new Coordinate((rowSpacing * i) + (5 * railTrackIdx), rowSpacing * (numTracks + 1));

                if (moveCountPerPlatform == 0) {
                    // The railcar takes the track coordinate of the first row in its block of ten.
                    theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
                    // A fresh set per railcar keeps its moves apart from the previous railcar's.
                    movesForRailcar = new IndexSet<IRgcMove>(0);
                }

                //add an example of each destination type to the test
                for (RgcMoveType moveType : RgcMoveType.values()) {
                    if (moveType == RgcMoveType.NONE) {
                        // Break, not continue: every type declared after NONE is skipped as well,
                        // so each row gets one move per type declared before NONE.
                        break;
                    }
                    IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord,
                            inTzCoord, 1);
                    movesForRailcar.add(theMove);
                }

                moveCountPerPlatform++;

                // numRows (100) is a multiple of movesPerPlatform (10), so each track ends with
                // the counter back at 0 and every railcar holds ten rows of a single track. With a
                // non-multiple, a railcar would take rows from the next track, and the last
                // railcar's moves would never be set.
                if (moveCountPerPlatform == movesPerPlatform) {
                    IRgcRailcar.IMutator railCarMutator = theRailCar.getMutator();
                    railCarMutator.setMoves(movesForRailcar);
                    moveCountPerPlatform = 0;

                }
            }
        }

        //init workers
        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
            // Integer division of rows by RGCs; with one RGC the single worker starts at x = 0.
            // With three RGCs over 100 rows the starts would be 0, 33 and 66.
            coordinates[workerIdx] = new Coordinate((numRows / numRgcs) * workerIdx * rowSpacing, 0);
        }
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, null, model);

        //setup the che range 
        double[][] cheZones = {
                {0, 10},
                {5, 93},
                {5, 94}};

        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        //Test that the worker performed 160 moves
        IndexSet<IRgcWorker> listOfWorkers = completionEvent.getResultsModel().getWorkers();
        assertTrue("Worker should have performed exactly 160 moves", listOfWorkers.getByIndex(0).getAssignedMoves().size() == 160);
    }

    /**
     * Check the unassigned platforms and moves and the row ranges of each RGC when some moves lie outside
     * every CHE zone.
     */
    public void testRgcSchedulerStrategyInaccessibleMovesOnPlatforms() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 10;
        int numRgcs = 3;
        int numRows = 100;
        int movesPerPlatform = 10;
        double rowSpacing = 1.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setKinematicConstants(new RgcKinematicConstants(.5, .5, .33, .67, .5, .5, 1.0, null));
        configOverride.setMinSeparationDistanceInCm(10.0);
        configOverride.setBoundingBoxWidthInCm(0); //only the train position counts
        solveContext.setConfigProviderOverride(configOverride);

        initializeTestDataWithAllMoveTypesWithRegularSpacingMultipleMovesPerPlatform(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, movesPerPlatform);

        //setup the che range 
        double[][] cheZones = {
                {-11, 9},
                {21, 1000.0},
                {31, 1000.0}};

        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        platformsOrMovesNotAssignedAssertion(completionEvent, 10, 400);
        RgcStatus rgc0 = (RgcStatus) completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc1 = (RgcStatus) completionEvent.getRgcStatusList().get(1);
        RgcStatus rgc2 = (RgcStatus) completionEvent.getRgcStatusList().get(2);

        assertTrue("RGC0 should assigned rows 0 to 9", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 9);
        // Together these ranges leave rows 10 to 19 to no RGC.
        assertTrue("RGC1 should assigned rows 20 to 59", rgc1.getRowStart() == 20 && rgc1.getRowEnd() == 59);
        assertTrue("RGC2 should assigned rows 60 to 99", rgc2.getRowStart() == 60 && rgc2.getRowEnd() == 99);

    }

    /**
     * Test minimum separation distance using last known position. Note the RGCs are still able to move so they may shift
     * whilst still being on correct path.
     */
    public void testRgcSchedulerStrategyRgcLastKnownPositionWithinMinSeparationDistance() throws Exception {
        //NOTE THIS TEST CAN RESULT IN THE RGCs SHIFTING TO ACCESS MOVES
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 1;
        int numRgcs = 4;
        int numRows = 100;
        double rowSpacing = 1.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        configOverride.setMinSeparationDistanceInCm(10.0);
        configOverride.setBoundingBoxWidthInCm(0);
        solveContext.setConfigProviderOverride(configOverride);

        String rgcTypeDsc = "RDSC";
        initializeTestDataWithSingleMoveType(model, numTracks, numRgcs, numRows, configOverride, rgcTypeDsc, rowSpacing);

        int workerIndex = 0;
        //assign last known positions one row apart, within the minimum separation distance
        for (IRgcWorker worker : model.getWorkers()) {
            RgcRailcarWaypoint waypoint = new RgcRailcarWaypoint(Integer.toString(workerIndex));
            // Post-increment: worker k gets x = k and the name k, so all four sit well inside the
            // 10 separation of each other.
            waypoint.setCentroid(_geometryFactory.createPoint(new Coordinate(workerIndex++, 0.0)));
            worker.getMutator().setLastKnownWaypoint(waypoint);
        }

        //setup the che range 
        double[][] cheZones = {
                {0, 100},
                {0, 101},
                {0, 102},
                {0, 103}};

        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, false);
        // Exact comparison against the 10.0 configured above.
        assertTrue("Minimum separation distance is 10", Double.compare(((RgcStatus) completionEvent.getRgcStatusList().get(0)).getMinSeparationDistance(), 10.0) == 0);
        // These read the input model, not the results model, so they check that the waypoints set
        // above still hold after the solve.
        assertTrue("Last known waypoint of worker 0 is at 0", ((IRgcWorker) model.getWorkers().getByIndex(0)).getLastKnownWaypoint().getCentroid().getCoordinate().x == 0);
        assertTrue("Last known waypoint of worker 1 is at 1", ((IRgcWorker) model.getWorkers().getByIndex(1)).getLastKnownWaypoint().getCentroid().getCoordinate().x == 1);
        assertTrue("Last known waypoint of worker 2 is at 2", ((IRgcWorker) model.getWorkers().getByIndex(2)).getLastKnownWaypoint().getCentroid().getCoordinate().x == 2);
        assertTrue("Last known waypoint of worker 3 is at 3", ((IRgcWorker) model.getWorkers().getByIndex(3)).getLastKnownWaypoint().getCentroid().getCoordinate().x == 3);

    }

    /**
     * Spread the last known positions of four RGCs ten apart and give one of them a last time, so that it
     * anchors the placement of the other RGCs.
     */
    public void testRgcSchedulerStrategyRgcLastKnownPositionAnchoredByRgc2() throws Exception {
        //NOTE THIS TEST CAN RESULT IN THE RGCs SHIFTING TO ACCESS MOVES
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 1;
        int numRgcs = 4;
        int numRows = 100;
        double rowSpacing = 1.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        configOverride.setMinSeparationDistanceInCm(10.0);
        configOverride.setBoundingBoxWidthInCm(0);
        solveContext.setConfigProviderOverride(configOverride);

        String rgcTypeDsc = "RDSC";
        initializeTestDataWithSingleMoveType(model, numTracks, numRgcs, numRows, configOverride, rgcTypeDsc, rowSpacing);

        int workerIndex = 0;
        //assign last known positions 40, 30, 20 and 10
        for (IRgcWorker worker : model.getWorkers()) {
            RgcRailcarWaypoint waypoint = new RgcRailcarWaypoint(Integer.toString(workerIndex));
            // Post-increment: worker k gets x = 40 - 10k, giving 40, 30, 20 and 10, each exactly
            // the minimum separation of 10 apart.
            waypoint.setCentroid(_geometryFactory.createPoint(new Coordinate(40 - (10 * workerIndex++), 0.0)));
            worker.getMutator().setLastKnownWaypoint(waypoint);
            // The index is incremented before this check, so it matches the worker just placed at
            // 30 (index 1), the only worker that gets a last time.
            if (workerIndex == 2) {
                //set the time for the second worker to ensure that the system sees it first
                worker.getMutator().setLastTime(new Date());
            }

        }

        //setup the che range 
        double[][] cheZones = {
                {0, 100},
                {20, 101},
                {40, 102},
                {80, 103}};

        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, false);
        assertTrue("Minimum separation distance is 10", Double.compare(((RgcStatus) completionEvent.getRgcStatusList().get(0)).getMinSeparationDistance(), 10.0) == 0);
        // As above, the input model must keep the descending positions 40, 30, 20 and 10 after the
        // solve.
        assertTrue("Initial last known waypoint of worker 0 is at 40", ((IRgcWorker) model.getWorkers().getByIndex(0)).getLastKnownWaypoint().getCentroid().getCoordinate().x == 40);
        assertTrue("Initial last known waypoint of worker 1 is at 30", ((IRgcWorker) model.getWorkers().getByIndex(1)).getLastKnownWaypoint().getCentroid().getCoordinate().x == 30);
        assertTrue("Initial last known waypoint of worker 2 is at 20", ((IRgcWorker) model.getWorkers().getByIndex(2)).getLastKnownWaypoint().getCentroid().getCoordinate().x == 20);
        assertTrue("Initial last known waypoint of worker 3 is at 10", ((IRgcWorker) model.getWorkers().getByIndex(3)).getLastKnownWaypoint().getCentroid().getCoordinate().x == 10);
        // The last known positions descend (40, 30, 20, 10), yet the start y of each RGC's first
        // line must rise with the worker index. Each must also be more than 10, the minimum
        // separation, below the next.
        assertTrue("Worker zero should start prior to worker 1", ((LineSegment) ((RgcStatus) completionEvent.getRgcStatusList().get(0)).getLineList().get(0)).getCoordinate(0).y < ((LineSegment) ((RgcStatus) completionEvent.getRgcStatusList().get(1)).getLineList().get(0)).getCoordinate(0).y - 10);
        assertTrue("Worker 1 should start prior to worker 2", ((LineSegment) ((RgcStatus) completionEvent.getRgcStatusList().get(1)).getLineList().get(0)).getCoordinate(0).y < ((LineSegment) ((RgcStatus) completionEvent.getRgcStatusList().get(2)).getLineList().get(0)).getCoordinate(0).y - 10);
        assertTrue("Worker 2 should start prior to worker 3", ((LineSegment) ((RgcStatus) completionEvent.getRgcStatusList().get(2)).getLineList().get(0)).getCoordinate(0).y < ((LineSegment) ((RgcStatus) completionEvent.getRgcStatusList().get(3)).getLineList().get(0)).getCoordinate(0).y - 10);

    }

    /**
     * Check that when the optimiser assigns two RGCs on two trains, that they can process the trains
     * separately
     */
    public void testRgcSchedulerStrategyOneTrainPerRgc() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 2;
        int numRgcs = 2;
        int numRows = 1;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setKinematicConstants(new RgcKinematicConstants(.5, .5, .33, .67, .5, .5, 1.0, null));
        configOverride.setMinSeparationDistanceInCm(10.0);
        configOverride.setBoundingBoxWidthInCm(10);
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();

        //initialise the test data
        IndexSet<IRgcMove> movesForRailcar = null;
        setUpModel(model);
        assignTrainsToTracks(numTracks, model, 1.0, atomicInteger);

        // START TRAIN 0
        movesForRailcar = new IndexSet<IRgcMove>(0);
        IRgcRailcar theRailCar = createRailcar(model, 0, 0, atomicInteger, new Coordinate(200, 0));
        RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
        IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(0, 0),
                new Coordinate(0, numTracks + 1), 1);
        movesForRailcar.add(theMove);
        theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(100, 0),
                new Coordinate(100, numTracks + 1), 1);
        movesForRailcar.add(theMove);
        theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(200, 0),
                new Coordinate(200, numTracks + 1), 1);
        movesForRailcar.add(theMove);
        theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(350, 0),
                new Coordinate(350, numTracks + 1), 1);
        movesForRailcar.add(theMove);
        IRgcRailcar.IMutator railCarMutator = theRailCar.getMutator();
        railCarMutator.setMoves(movesForRailcar);
        // END TRAIN 0
        // START TRAIN 1 - EXPECT 3 ASSIGNMENT TO RGC1
        theRailCar = createRailcar(model, 1, 1, atomicInteger, new Coordinate(250, 0));
        moveType = RgcMoveType.DISCHARGEBOTTOM;
        theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(50, 1),
                new Coordinate(50, numTracks + 1), 1);
        movesForRailcar.add(theMove);
        theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(300, 1),
                new Coordinate(300, numTracks + 1), 1);
        movesForRailcar.add(theMove);
        theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(400, 1),
                new Coordinate(400, numTracks + 1), 1);
        movesForRailcar.add(theMove);
        railCarMutator = theRailCar.getMutator();
        railCarMutator.setMoves(movesForRailcar);

        // END TRAIN 1
        
        //init workers 
        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
            // Integer division: numRows / numRgcs is 1 / 2 = 0, so both workers start at x = 0.
            coordinates[workerIdx] = new Coordinate((numRows / numRgcs) * workerIdx, 0);
        }
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, null, model);

        //setup the che range 
        double[][] cheZones = {
                {-11, 200},
                {250, 1000.0}};

        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, false);
        // Train 0's railcar lies at x = 200, the top of the first zone, and train 1's at 250, the
        // bottom of the second. The counts expect each RGC to take every move of its own train,
        // including the move at 350 outside the first zone and the one at 50 outside the second.
        assertTrue("Second rgc should have been assigned 3 moves", ((RgcStatus) completionEvent.getRgcStatusList().get(1)).getWorker().getAssignedMoves().size() == 3);
        assertTrue("First rgc should should have been assigned 4 moves", ((RgcStatus) completionEvent.getRgcStatusList().get(0)).getWorker().getAssignedMoves().size() == 4);
    }

}
