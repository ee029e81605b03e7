package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.business.agv.AgvTestUtils;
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
import com.vividsolutions.jts.geom.LineSegment;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.log4j.Logger;

/**
 * Scheduler tests that build the whole problem snapshot in memory, solve it, and check how moves
 * are assigned and ordered among rgcs.
 */
public class RgcSchedulerNoDbSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {

    /**
     * Builds two tracks and two rgcs with che zones 0 to 10 and 20 to 30. The expectations go by
     * railcar rather than by each move's x. The x=15 move of the first railcar lies outside 0 to
     * 10 yet is expected on rgc0. The x=5 move of the railcar on track 1 is expected on rgc1.
     */
    public void testRgcSchedulerStrategyCheZoneCoverageOnDistanceAlongTrackDiffersByTrack2() throws Exception {
        //Moves should be assigned to the rgcs according to the che zones set up below.
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 2;
        int numRgcs = 2;
        double rowSpacing = 1.0;
        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setMinSeparationDistanceInCm(5);
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 1, 1, 1, null));
        configOverride.setBoundingBoxWidthInCm(0);
        solveContext.setConfigProviderOverride(configOverride);
        // Shared counter passed to every create call, so each train, track, railcar and move gets
        // its own id from getAndIncrement.
        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel(model);

        // Tracks and trains must exist before createRailcar, which refers to tracks by index.
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        //First railcar on track 0
        //move0
        IRgcRailcar theRailCar = createRailcar(model, 0, 0, atomicInteger, new Coordinate(10, 0));
        IndexSet<IRgcMove> movesForRailcar1 = new IndexSet<IRgcMove>(0);
        IRgcMove theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate(5, rowSpacing * 0),  new Coordinate(5, rowSpacing * 10), 1);
        movesForRailcar1.add(theMove);
        //move1
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM,  theRailCar, atomicInteger,new Coordinate(15, rowSpacing * 0),  new Coordinate(15, rowSpacing * 10), 1);
        movesForRailcar1.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar1);

        //Railcar on track 1
        theRailCar = createRailcar(model, 1, 1, atomicInteger, new Coordinate(20, 0));
        IndexSet<IRgcMove> movesForRailcar2 = new IndexSet<IRgcMove>(0);
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger,new Coordinate(5, rowSpacing * 1),  new Coordinate(5, rowSpacing * 10), 1);
        movesForRailcar2.add(theMove);
        //move1
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger,new Coordinate(15, rowSpacing * 1), new Coordinate(15, rowSpacing * 10), 1);
        movesForRailcar2.add(theMove);
        //move2
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger,new Coordinate(25, rowSpacing * 1), new Coordinate(25, rowSpacing * 10), 1);
        movesForRailcar2.add(theMove);
        //move3
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger,new Coordinate(35, rowSpacing * 1), new Coordinate(35, rowSpacing * 10), 1);
        movesForRailcar2.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar2);

        theRailCar = createRailcar(model, 0, 0, atomicInteger, new Coordinate(25, 0));
        IndexSet<IRgcMove> movesForRailcar3 = new IndexSet<IRgcMove>(0);
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate(20, rowSpacing * 0), new Coordinate(20, rowSpacing * 10),  1);
        movesForRailcar3.add(theMove);
        //move1
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger,new Coordinate(30, rowSpacing * 0),  new Coordinate(30, rowSpacing * 10), 1);
        movesForRailcar3.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar3);


        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0; workerIdx < numRgcs; ++workerIdx) {
            // Worker k starts at x = 10k on y = 0: rgc0 at 0, rgc1 at 10.
            coordinates[workerIdx] = new Coordinate(workerIdx * 10, 0);
        }
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, null, model);

        //Che zones: rgc 0 covers 0 to 10, rgc 1 covers 20 to 30.
        double[][] cheZones = new double[][]{{0, 10}, {20, 30}};
        // Rows of cheZones are given in worker order, so zone i belongs to rgc i.
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        // Runs after the che ranges are built, because the calculators take them as input.
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        // The scheduler receives the in-memory snapshot under this key. It has to be set before
        // runRgcScheduler.
        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

        // The cast throws ClassCastException if the completion event is of another type.
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, false);

        //Verify the assignments
        //rgc0
        for (IRgcMove move : movesForRailcar1) {
            assertTrue("First rgc should be assigned moves on the first platform on first track",
                    completionEvent.getRgcStatusList().get(0).getSequencedMoveList().contains(move));
        }

        //rgc1 should be assigned the moves on the second track
        for (IRgcMove move : movesForRailcar2) {
            assertTrue("Second rgc should be assigned moves on the first platform on second track",
                    completionEvent.getRgcStatusList().get(1).getSequencedMoveList().contains(move));
        }
        //rgc1 should also be assigned the second platform on the first track
        for (IRgcMove move : movesForRailcar3) {
            assertTrue("First rgc should be assigned moves on the second platform on first track",
                    completionEvent.getRgcStatusList().get(1).getSequencedMoveList().contains(move));
        }

    }

    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsRgcShouldNotEntangle() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 10;
        int numRgcs = 10;
        int numRows = 100;
        double rowSpacing = 100;
        RgcSchedulerSolveContext solveContext = createSolveContext(null);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 1000, 1000, 1, 1,  1, null));
        configOverride.setBoundingBoxWidthInCm(10);
        configOverride.setMinSeparationDistanceInCm(200);
        configOverride.setDifferentInWorkTolerance(0.001);
        solveContext.setConfigProviderOverride(configOverride);
        int numberOfEmts = 1;
        initializeTestDataWithAllMoveTypesWithRegularSpacingAndEmts(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, true, numberOfEmts);

        List<IRgcMove> assignedMoves = new ArrayList<IRgcMove>();
        // The fifth move, at index 4, is marked in progress before the solve.
        IRgcMove inProgressMove = model.getRgcMoves().getByIndex(4);
        inProgressMove.getMutator().setMoveInProgress();

        // Every move is given to worker 0 before the solve. Only moves that already have an
        // estimated move time are collected.
        for (IRgcMove move : model.getRgcMoves()) {
            move.getMutator().setAssignedWorker(model.getWorkers().getByIndex(0));
            if (move.getEstimatedMoveTime() != null) {
                assignedMoves.add(move);
            }
        }

        // Registers worker 0 as assigned, matching the pre-assignment of every move above.
        model.getAssignedWorkers().add(model.getWorkers().getByIndex(0));

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        runAssertions(completionEvent, false);

        //Assert that each rgc is assigned its own block of rows
        RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
        RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);
        RgcStatus rgc3 = completionEvent.getRgcStatusList().get(3);
        RgcStatus rgc4 = completionEvent.getRgcStatusList().get(4);
        RgcStatus rgc5 = completionEvent.getRgcStatusList().get(5);
        RgcStatus rgc6 = completionEvent.getRgcStatusList().get(6);
        RgcStatus rgc7 = completionEvent.getRgcStatusList().get(7);
        RgcStatus rgc8 = completionEvent.getRgcStatusList().get(8);
        RgcStatus rgc9 = completionEvent.getRgcStatusList().get(9);

        // 100 rows shared by 10 rgcs gives 10 rows each, so rgc k must get rows 10k to 10k+9. This
        // holds even though every move was assigned to worker 0 beforehand.
        assertTrue("RGC0 should assigned rows 0 to 9", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 9);
        assertTrue("RGC1 should assigned rows 10 to 19", rgc1.getRowStart() == 10 && rgc1.getRowEnd() == 19);
        assertTrue("RGC2 should assigned rows 20 to 29", rgc2.getRowStart() == 20 && rgc2.getRowEnd() == 29);
        assertTrue("RGC3 should assigned rows 30 to 39", rgc3.getRowStart() == 30 && rgc3.getRowEnd() == 39);
        assertTrue("RGC4 should assigned rows 40 to 49", rgc4.getRowStart() == 40 && rgc4.getRowEnd() == 49);
        assertTrue("RGC5 should assigned rows 50 to 59", rgc5.getRowStart() == 50 && rgc5.getRowEnd() == 59);
        assertTrue("RGC6 should assigned rows 60 to 69", rgc6.getRowStart() == 60 && rgc6.getRowEnd() == 69);
        assertTrue("RGC7 should assigned rows 70 to 79", rgc7.getRowStart() == 70 && rgc7.getRowEnd() == 79);
        assertTrue("RGC8 should assigned rows 80 to 89", rgc8.getRowStart() == 80 && rgc8.getRowEnd() == 89);
        assertTrue("RGC9 should assigned rows 90 to 99", rgc9.getRowStart() == 90 && rgc9.getRowEnd() == 99);


        //Assert that the path of the first rgc starts at position 100 and then moves towards the tail of the track.
        assertTrue("Worker should start at position 100 on the track", ((LineSegment) completionEvent.getRgcStatusList().get(0).getLineList().get(0)).getCoordinate(0).y == 100);
        // The y of segment 0 minus the y of segment 3 must be negative, so y grows along the path.
        // The line list must hold at least four segments, or get(3) throws.
        assertTrue("Worker should work towards the tail of the track", ((LineSegment) completionEvent.getRgcStatusList().get(0).getLineList().get(0)).getCoordinate(0).y -
                ((LineSegment) completionEvent.getRgcStatusList().get(0).getLineList().get(3)).getCoordinate(0).y < 0);
        //Assert that the rgcs complete their work within the expected time ranges
        for (RgcStatus rgc : completionEvent.getRgcStatusList()) {
            if (rgc.getId() > 1) {
                assertTrue("RGC" + rgc.getId() + " should finish around time 5100 to 5300", rgc.getFinishTime() > 5100 && rgc.getFinishTime() < 5300);
            } else if (rgc.getId() == 0) {
                assertTrue("RGC0 should finish around time 5100 to 5200", rgc.getFinishTime() > 5100 && rgc.getFinishTime() < 5200);
            } else {
                assertTrue("RGC1 should finish around time 5600 to 5700", rgc.getFinishTime() > 5600 && rgc.getFinishTime() < 5700);
            }
        }
    }

    public void testRgcSchedulerLockedMoveOutsideCheRange() throws Exception {
        AgvTestUtils.setMoreVerboseLogging(true);

        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 7;
        int numRgcs = 1;
        int numRows = 10;
        double rowSpacing = 2000;
        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());

        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        solveContext.setConfigProviderOverride(configOverride);
        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel(model);

        IndexSet<IRgcRailTrack> railTracks = model.getRailTracks();
        IndexSet<IRgcTrain> trains = model.getTrains();

        RgcTrain train = new RgcTrain((long) atomicInteger.getAndIncrement());
	    List<Serializable> moveGkeys = new ArrayList<Serializable>();
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);

        // Each track gets its own train, linked in both directions: the train lists the track and
        // the track lists the train.
        for (int i = 0; i < numTracks; i++) {
            RgcRailTrack railTrack = new RgcRailTrack(Long.valueOf(atomicInteger.getAndIncrement()));
            railTracks.add(railTrack);
            train = new RgcTrain((long) atomicInteger.getAndIncrement());
            train.getRailTracks().add(railTrack);
            trains.add(train);
            railTracks.getByIndex(i).getMutator().getTrains().add(train);
        }

        // Line strings are set only after all tracks exist, since they are built per track index
        // up to numTracks.
        setTrackLineStrings(numTracks, model, rowSpacing);

        Date timeNow = ArgoUtils.timeNow();

        Coordinate inTrackCoord = new Coordinate(1499.9999999996799, 2000);
        Coordinate inTzCoord = new Coordinate(2416.01857305452, 0);
        // All three railcars sit on track index 2.
        IRgcRailcar theRailCar = createRailcar(model, 2, 2, atomicInteger, new Coordinate(2099.99999999968, 2000));
        IRgcMove theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, inTrackCoord,  inTzCoord, 1);
	    theMove.getMutator().setEstimatedMoveTime(timeNow);
	    // All three moves are flagged to be locked in the move stage. The final assertions expect
	    // each to come out locked.
	    theMove.getMutator().setInMoveStageToBeLocked(true);
        movesForRailcar.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar);
	    moveGkeys.add(theMove.getGkey());

        inTrackCoord = new Coordinate(3067.736666666344, 2000);
	    inTzCoord = new Coordinate(3146.018553332484, 0);
        theRailCar = createRailcar(model, 2, 2, atomicInteger, new Coordinate(3067.736666666344, 2000));
        movesForRailcar.clear();
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
	    theMove.getMutator().setInMoveStageToBeLocked(true);
        movesForRailcar.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar);
	    moveGkeys.add(theMove.getGkey());

        inTrackCoord = new Coordinate(4067.736666666344, 2000);
        inTzCoord = new Coordinate(3511.018543471466, 0);
        theRailCar = createRailcar(model, 2, 2, atomicInteger, new Coordinate(4067.736666666344, 2000));
        movesForRailcar.clear();
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
	    theMove.getMutator().setInMoveStageToBeLocked(true);
        movesForRailcar.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar);
	    moveGkeys.add(theMove.getGkey());

        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0; workerIdx < numRgcs; ++workerIdx) {
            // Start x is (numRows / numRgcs) * workerIdx * rowSpacing, using integer division for
            // the first factor. With 10 rows, 1 rgc and spacing 2000, worker 0 starts at x=0. A
            // second worker would start at 10 * 1 * 2000 = 20000.
            coordinates[workerIdx] = new Coordinate((numRows / numRgcs) * workerIdx * rowSpacing, 0);
        }
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, null, model);
	    // The single worker's che range starts at 1868.40, so the first move's track x of 1499.99
	    // lies outside it, while the second and third moves (3067.74 and 4067.74) lie inside. This
	    // is the locked move outside the che range that the test name refers to.
	    double[][] cheZones = new double[][]{{1868.40236325, 27053.634132036008}};
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

	    // Clears the estimated move time on every move, including the one set on the first move
	    // above, so the solve starts with no estimates.
	    for (IRgcMove move : model.getRgcMoves()) {
		    move.getMutator().setEstimatedMoveTime(null);
	    }

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        runAssertions(completionEvent, false);
	    IRgcModel resultsModel = completionEvent.getResultsModel();
	    List<IRgcMove> resultMoves = new ArrayList<IRgcMove>(resultsModel.getIncludedRgcMoves());
	    // Result moves are copied into a list before sorting, so the ordering checks below use the
	    // sorted copy.
	    Collections.sort(resultMoves, new RgcMoveEmtComparator());
	    // The locked move outside the che range must still come first after sorting with
	    // RgcMoveEmtComparator, followed by the other two in creation order.
	    assertEquals(" Move with Gkey: " + moveGkeys.get(0) + " is not first scheduled move", moveGkeys.get(0), resultMoves.get(0).getGkey());
	    assertEquals(" Move with Gkey: " + moveGkeys.get(1) + " is not second scheduled move", moveGkeys.get(1), resultMoves.get(1).getGkey());
	    assertEquals(" Move with Gkey: " + moveGkeys.get(2) + " is not third scheduled move", moveGkeys.get(2), resultMoves.get(2).getGkey());

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

	    // A second solve on the same context and snapshot. Calculators were set again just above.
	    // The three moves must keep their order and report themselves locked.
	    statusEvent = runRgcScheduler(solveContext);
	    completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
	    resultMoves = new ArrayList<IRgcMove>(resultsModel.getIncludedRgcMoves());
	    Collections.sort(resultMoves, new RgcMoveEmtComparator());
	    assertEquals(" Move with Gkey: " + moveGkeys.get(0) + " is not first scheduled move", moveGkeys.get(0), resultMoves.get(0).getGkey());
	    assertEquals(" Move with Gkey: " + moveGkeys.get(1) + " is not second scheduled move", moveGkeys.get(1), resultMoves.get(1).getGkey());
	    assertEquals(" Move with Gkey: " + moveGkeys.get(2) + " is not third scheduled move", moveGkeys.get(2), resultMoves.get(2).getGkey());
	    assertTrue("Move: " + resultMoves.get(0) + " is not locked", resultMoves.get(0).isLocked());
	    assertTrue("Move: " + resultMoves.get(1) + " is not locked", resultMoves.get(1).isLocked());
	    assertTrue("Move: " + resultMoves.get(2) + " is not locked", resultMoves.get(2).isLocked());
    }

    private static final Logger LOGGER = Logger.getLogger(RgcSchedulerNoDbSaTestSuite.class);

}
