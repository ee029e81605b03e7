/*
 * Builds small rail-yard scheduling problems in memory, runs the RGC scheduler over them and
 * checks the outcome; each problem has railcars carrying pairs of moves linked to each other as
 * twins. Every test follows the same order: create a snapshot and its model, build a solve context
 * with a configuration override, call setUpModel and assignTrainsToTracks, create railcars and
 * moves (linking twins in both directions), place workers at computed start coordinates, attach
 * calculators, store the snapshot in the context under PREPOPULATED_SNAPSHOT, then run the
 * scheduler and inspect the completion event. One AtomicInteger per test is handed to every create
 * call, so all objects created in a test draw from one counter. The tests differ in how the twins
 * are laid out: adjacent rows, pairs on neighbouring railcars, twins on different tracks, twins at
 * one point with different move types, twins on one track only, and a pair with one side excluded.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.RgcKinematicConstants;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Test cases for the RGC's Scheduler (trainPlanner) with twin moves.
 * <p/>
 * The purpose of the TrainPlanner (scheduler) is to assign RGC's to moves.  The TrainPlanner may utilize the RailAlignment
 * Results to make these determinations.
 */
public class RgcSchedulerNoDbTwinsSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {

    /**
     * Hands the test name to the base test case unchanged.
     */
    public RgcSchedulerNoDbTwinsSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Three workers split 100 rows that alternate between two tracks. Each row's railcar holds a
     * move twinned with a move at the next row's X position. The test expects each worker to own a
     * contiguous block of rows that starts at that worker's own start position.
     */
    public void testRgcSchedulerStrategySimpleTwins() throws Exception {
        // FIRST MAKE THE PROBLEM SNAPSHOT
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // NUMBER OF TRACK POSITIONS
        int numTracks = 2;
        // With 100 rows and 3 workers, integer division 100 / 3 gives 33, which sets the worker
        // spacing below.
        int numRgcs = 3;
        int numRows = 100;

        // Row i sits at X = i * 100, and the same factor sets the railcar Y values, so row 33 is
        // at X = 3300.
        double rowSpacing = 100.0;

        // GENERATE A NEW SOLVE CONTEXT AND POPULATE WITH OVERRIDES
        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // A 10 cm bounding box width is set in every test here except
        // testRgcSchedulerStrategySimpleTwins3.
        configOverride.setBoundingBoxWidthInCm(10.0);
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();

        // TEST CONFIG - STATIC - DO NOT MODIFY
        setUpModel(model);

        // rowSpacing is passed as the spacing argument, the same factor used for the railcar Y
        // values below.
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;

        // FIRST GENERATE COMPOSITES SINCE EACH COMPOSITE REPRESENTS A ROW TO BE DONE BY 1 RGC
        for (int i = 0; i < numRows; i++) {
            // Create railcars alternating between the tracks
            // ACCESS POINT COORDINATE IS USED TO CALCULATE HOW THESE RGC's SHOULD BE GROUPED

            Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * (i % numTracks));
            // i % numTracks alternates tracks: even rows have Y = 0 and odd rows have Y = 100.
            // Every inTzCoord sits at Y = (2 + 1) * 100 = 300, beyond both railcar Y values.
            Coordinate inTzCoord = new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1));

            // Passes i % numTracks for both index arguments, for example 1 for row 5.
            IRgcRailcar theRailCar = createRailcar(model, i % numTracks, i % numTracks, atomicInteger, inTrackCoord);
            IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);

            IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);

            movesForRailcar.add(theMove);

            // The twin's access point is one row further along at the same Y. Row 4's twin
            // therefore sits at X = 500, the same X as row 5's own move on the other track.
            IRgcMove theTwinMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(rowSpacing * (i + 1), rowSpacing * (i % numTracks)), inTzCoord, 1);

            // Links are set in both directions and both moves are flagged, so either move of the
            // pair names the other.
            theTwinMove.getMutator().setTwinMove(theMove);
            theTwinMove.getMutator().setMoveIsTwin();

            theMove.getMutator().setTwinMove(theTwinMove);
            theMove.getMutator().setMoveIsTwin();

            movesForRailcar.add(theTwinMove);

            // The railcar receives the set with the original move first and the twin second.
            theRailCar.getMutator().setMoves(movesForRailcar);
        }


        Coordinate[] coordinates = new Coordinate[numRgcs];

        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
            // Integer division happens before the double multiply: 100 / 3 = 33, so workers start
            // at X = 0, 3300 and 6600. These are the X values of rows 0, 33 and 66.
            coordinates[workerIdx] = new Coordinate(numRows / numRgcs * workerIdx * rowSpacing, 0);
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, null, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        // The snapshot is stored only after workers and calculators are attached, so the context
        // receives the fully built model.
        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        // The cast assumes the scheduler returns this completion event type; any other type throws
        // ClassCastException here.
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        // The true flag is passed in every runAssertions call in this class except
        // testRgcSchedulerStrategyTwinsStackedOnTopOfEachOther.
        runAssertions(completionEvent, true);

        // Statuses are read by list position, so these checks rely on the list order matching
        // workers 0, 1 and 2.
        RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
        RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);

        // The expected blocks hold 33, 33 and 34 rows. Each block starts at the row whose X equals
        // that worker's start X, and the last block absorbs the remainder of 100 / 3.
        assertTrue("RGC0 should assigned rows 0 to 32", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 32);
        assertTrue("RGC1 should assigned rows 33 to 65", rgc1.getRowStart() == 33 && rgc1.getRowEnd() == 65);
        assertTrue("RGC2 should assigned rows 66 to 99", rgc2.getRowStart() == 66 && rgc2.getRowEnd() == 99);
    }

    /**
     * One worker, one track and two railcars, each holding its own twinned pair. The check is that
     * the worker is assigned both moves of the second pair.
     */
    public void testRgcSchedulerStrategySimpleTwins2() throws Exception {
        // FIRST MAKE THE PROBLEM SNAPSHOT
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // NUMBER OF TRACK POSITIONS
        int numTracks = 1;
        int numRgcs = 1;
        int numRows = 2;

        double rowSpacing = 100.0;

        // GENERATE A NEW SOLVE CONTEXT AND POPULATE WITH OVERRIDES
        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setBoundingBoxWidthInCm(10.0);
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();


        // TEST CONFIG - STATIC - DO NOT MODIFY
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;

        // Create railcars on same track
        // ACCESS POINT COORDINATE IS USED TO CALCULATE HOW THESE RGC's SHOULD BE GROUPED

        Coordinate inTrackCoord = new Coordinate(rowSpacing * 0, rowSpacing * (0 % numTracks));
        // The transfer-zone point is at Y = 200, above the railcar Y of 0.
        Coordinate inTzCoord = new Coordinate(rowSpacing * 0, rowSpacing * 2);

        IRgcRailcar theRailCar = createRailcar(model, 0, 0, atomicInteger, inTrackCoord);
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);

        IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);

        movesForRailcar.add(theMove);

        // The first pair spans X = 0 and X = 100, both at Y = 0.
        IRgcMove theTwinMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(rowSpacing * 1, rowSpacing * (0)), inTzCoord, 1);

        theTwinMove.getMutator().setTwinMove(theMove);
        theTwinMove.getMutator().setMoveIsTwin();

        theMove.getMutator().setTwinMove(theTwinMove);
        theMove.getMutator().setMoveIsTwin();

        movesForRailcar.add(theTwinMove);

        theRailCar.getMutator().setMoves(movesForRailcar);

        // With one track, 1 % numTracks is 0, so the second railcar also lies at Y = 0, at X =
        // 200.
        inTrackCoord = new Coordinate(rowSpacing * 2, rowSpacing * (1 % numTracks));
        inTzCoord = new Coordinate(rowSpacing * 2, rowSpacing * 2);

        // The locals are reused for the second railcar, while firstMove and secondMove get their
        // own names because the assertion needs them.
        theRailCar = createRailcar(model, 0, 0, atomicInteger, inTrackCoord);
        movesForRailcar = new IndexSet<IRgcMove>(0);

        IRgcMove firstMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);

        movesForRailcar.add(firstMove);

        // The second pair spans X = 200 and X = 300, directly after the first pair.
        IRgcMove secondMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(rowSpacing * 3, rowSpacing * (0)), inTzCoord, 1);

        secondMove.getMutator().setTwinMove(firstMove);
        secondMove.getMutator().setMoveIsTwin();

        firstMove.getMutator().setTwinMove(secondMove);
        firstMove.getMutator().setMoveIsTwin();

        movesForRailcar.add(secondMove);

        theRailCar.getMutator().setMoves(movesForRailcar);

        Coordinate[] coordinates = new Coordinate[numRgcs];

        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
            // With one worker, workerIdx is 0, so the start is the origin whatever numRows is.
            coordinates[workerIdx] = new Coordinate(numRows / numRgcs * workerIdx * rowSpacing, 0);
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, null, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, true);

        RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);

        // Only the second pair is checked; the assertion does not name the first pair's moves.
        assertTrue("First and second set of twin moves should be assigned ", rgc0.getWorker().getAssignedMoves().contains(firstMove) && rgc0.getWorker().getAssignedMoves().contains(secondMove));
    }

    /**
     * One railcar on track 9 carries two LOADBOTTOM moves twinned 610 units apart, plus two
     * untwinned LOADTOP moves at nearly the same X values. The test checks that the rail alignment
     * calculator maps both twins to one composite move.
     */
    public void testRgcSchedulerStrategySimpleTwins3() throws Exception {
        // FIRST MAKE THE PROBLEM SNAPSHOT
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // NUMBER OF TRACK POSITIONS
        int numTracks = 10;
        // No numRows is declared here; the start positions below use a fixed 7 instead.
        int numRgcs = 1;

        // GENERATE A NEW SOLVE CONTEXT AND POPULATE WITH OVERRIDES
        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();

        // TEST CONFIG - STATIC - DO NOT MODIFY
        setUpModel(model);

        int trackId = 9;
        // Every railcar and move Y below is 9 * 610 = 5490, below the transfer-zone Y of 6100.
        double trackSpacing = 610;
        double tzYCoordinate = 6100.0;
        // trackSpacing is passed here instead of a row spacing.
        assignTrainsToTracks(numTracks, model, trackSpacing, atomicInteger);

        RgcMoveType moveType = RgcMoveType.LOADBOTTOM;

        Coordinate inTrackCoord = new Coordinate(87665.89315, trackId * trackSpacing);
        Coordinate inTzCoord = new Coordinate(87622.6162, tzYCoordinate);

        IRgcRailcar theRailCar = createRailcar(model, trackId, trackId, atomicInteger, inTrackCoord);
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);

        IRgcMove theFirstTwin = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);

        movesForRailcar.add(theFirstTwin);

        // The second twin is 88275.89315 - 87665.89315 = 610 units further along X, equal to
        // trackSpacing.
        inTrackCoord = new Coordinate(88275.89315, trackId * trackSpacing);
        inTzCoord = new Coordinate(87622.6162, tzYCoordinate);

        IRgcMove theSecondTwin = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);

        theSecondTwin.getMutator().setTwinMove(theFirstTwin);
        theSecondTwin.getMutator().setMoveIsTwin();

        theFirstTwin.getMutator().setTwinMove(theSecondTwin);
        theFirstTwin.getMutator().setMoveIsTwin();

        movesForRailcar.add(theSecondTwin);

        // The moves created from here on are LOADTOP and get no twin links.
        moveType = RgcMoveType.LOADTOP;

        // This X is 0.01 less than the second twin's X, so one LOADTOP move nearly coincides with
        // each twin.
        inTrackCoord = new Coordinate(88275.88315, trackId * trackSpacing);
        inTzCoord = new Coordinate(87622.6162, tzYCoordinate);

        IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
        movesForRailcar.add(theMove);

        // This X is about 0.0000019 less than the first twin's X of 87665.89315.
        inTrackCoord = new Coordinate(87665.893148129, trackId * trackSpacing);
        inTzCoord = new Coordinate(87622.6162, tzYCoordinate);

        // theMove is reassigned; neither LOADTOP move is referenced after being added.
        theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
        movesForRailcar.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar);

        Coordinate[] coordinates = new Coordinate[numRgcs];

        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
            // 7 / 1 * 0 * 10 is the int 0, so the single worker starts at the origin.
            coordinates[workerIdx] = new Coordinate(7 / numRgcs * workerIdx * 10, 0);
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, null, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, true);

        // The calculator is looked up by its name key in the original snapshot carried by the
        // completion event. The cast depends on that key mapping to a rail alignment calculator.
        IRailAlignmentCalculator calculator = (IRailAlignmentCalculator) completionEvent.getOriginalSnapshot().getCalculators().getByName(RailAlignmentCalculator.NAME_KEY);
        // The comparison uses ==, so both twins must resolve to the identical composite object,
        // not merely an equal one.
        assertTrue("First and second twin moves should map to same compositeMove", calculator.getMoveMatrix().lookupCompositeMove(theFirstTwin) == calculator.getMoveMatrix().lookupCompositeMove(theSecondTwin));
    }

    /**
     * Thirty railcars, one per row on each of three tracks. The railcar at row 1 of track 2
     * carries only a move twinned with the row-1 move on track 0, so the pair spans railcars on
     * different tracks. Only success and the shared assertions are checked.
     */
    public void testRgcSchedulerStrategyTwinsOnDifferentTracks() throws Exception {
        // FIRST MAKE THE PROBLEM SNAPSHOT
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // NUMBER OF TRACK POSITIONS
        int numTracks = 3;
        int numRgcs = 1;
        int numRows = 10;

        double rowSpacing = 100.0;

        // GENERATE A NEW SOLVE CONTEXT AND POPULATE WITH OVERRIDES
        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setBoundingBoxWidthInCm(10.0);
        solveContext.setConfigProviderOverride(configOverride);

        // TEST CONFIG - STATIC - DO NOT MODIFY
        setUpModel(model);

        AtomicInteger atomicInteger = new AtomicInteger();

        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;

        // Holds the track-0, row-1 move for later linking; it stays null until that iteration
        // runs.
        IRgcMove theMoveToTwin = null;

        // Tracks are visited in ascending order, so theMoveToTwin is set at track 0 before track 2
        // uses it. Reordering the loops would dereference null at the linking step.
        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            for (int i = 0; i < numRows; i++) {
                // Create railcars on track railTrackIdx; row 1 of track 2 twins with row 1 of track 0
                // ACCESS POINT COORDINATE IS USED TO CALCULATE HOW THESE RGC's SHOULD BE GROUPED

                Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);
                Coordinate inTzCoord = new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1));

                IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);

                // The track-2, row-1 railcar skips its ordinary move, so its only move is the twin
                // added below.
                if (!(i == 1 && railTrackIdx == 2)) {
                    IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);

                    movesForRailcar.add(theMove);


                    if (i == 1 && railTrackIdx == 0) {
                        theMoveToTwin = theMove;
                    }

                }

                if (i == 1 && railTrackIdx == 2) {

                    // The twin uses the access point the skipped move would have had, X = 100 and
                    // Y = 200. Its partner sits at X = 100, Y = 0.
                    IRgcMove theTwinMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);

                    theTwinMove.getMutator().setTwinMove(theMoveToTwin);
                    theTwinMove.getMutator().setMoveIsTwin();

                    theMoveToTwin.getMutator().setTwinMove(theTwinMove);
                    theMoveToTwin.getMutator().setMoveIsTwin();

                    movesForRailcar.add(theTwinMove);

                }
                // Each railcar gets its own set, created fresh in each iteration.
                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }


        Coordinate[] coordinates = new Coordinate[numRgcs];

        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
            coordinates[workerIdx] = new Coordinate(numRows / numRgcs * workerIdx * rowSpacing, 0);
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, null, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, true);
    }

    /**
     * Thirty railcars on three tracks. The track-0, row-1 railcar carries a DISCHARGEBOTTOM move
     * and a DISCHARGETOP twin at exactly the same access and transfer-zone coordinates.
     */
    public void testRgcSchedulerStrategyTwinsStackedOnTopOfEachOther() throws Exception {
        // FIRST MAKE THE PROBLEM SNAPSHOT
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // NUMBER OF TRACK POSITIONS
        int numTracks = 3;
        int numRgcs = 1;
        int numRows = 10;

        double rowSpacing = 100.0;

        // GENERATE A NEW SOLVE CONTEXT AND POPULATE WITH OVERRIDES
        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setBoundingBoxWidthInCm(10.0);
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            for (int i = 0; i < numRows; i++) {
                // Create railcars on track railTrackIdx
                // ACCESS POINT COORDINATE IS USED TO CALCULATE HOW THESE RGC's SHOULD BE GROUPED

                Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);
                Coordinate inTzCoord = new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1));

                IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);

                IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);

                movesForRailcar.add(theMove);

                // Only the track-0, row-1 railcar gets a second move. It is created after theMove,
                // so theMove already exists to be linked.
                if (i == 1 && railTrackIdx == 0) {
                    // Both access points are (100, 0) and both transfer-zone points are (100,
                    // 400); only the move type differs.
                    IRgcMove theMoveToTwin = theMove;
                    // Twin moves stacked on top of each other (same X value)
                    // ACCESS POINT COORDINATE IS USED TO CALCULATE HOW THESE RGC's SHOULD BE GROUPED

                    IRgcMove theTwinMove = createMove(model, RgcMoveType.DISCHARGETOP, theRailCar, atomicInteger, new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx), new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1)), 1);

                    theTwinMove.getMutator().setTwinMove(theMoveToTwin);
                    theTwinMove.getMutator().setMoveIsTwin();

                    theMoveToTwin.getMutator().setTwinMove(theTwinMove);
                    theMoveToTwin.getMutator().setMoveIsTwin();

                    movesForRailcar.add(theTwinMove);
                }
                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }


        Coordinate[] coordinates = new Coordinate[numRgcs];

        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
            coordinates[workerIdx] = new Coordinate(numRows / numRgcs * workerIdx * rowSpacing, 0);
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, null, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        // The false flag differs from every other runAssertions call in this class.
        runAssertions(completionEvent, false);
    }


    /**
     * Ten rows alternate between two tracks under custom kinematic constants, and even rows get a
     * twin half a row further along. Since numTracks is 2, those even rows are exactly the track-0
     * railcars, so twins occur on one track only.
     */
    public void testRgcSchedulerStrategyTwinsOnSingleTrainOnly() throws Exception {
        // FIRST MAKE THE PROBLEM SNAPSHOT
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // NUMBER OF TRACK POSITIONS
        int numTracks = 2;
        int numRgcs = 1;
        int numRows = 10;

        double rowSpacing = 100.0;

        // GENERATE A NEW SOLVE CONTEXT AND POPULATE WITH OVERRIDES
        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // testRgcSchedulerStrategyTwinsWithOneExcluded sets the same kinematic constants.
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5d,
                                                                       0.5d,
                                                                       1000.0d,
                                                                       1000.0d,
                                                                       1d,
                                                                       1d,
                                                                       1d,
                                                                       null));
        configOverride.setBoundingBoxWidthInCm(10.0);
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();


        // TEST CONFIG - STATIC - DO NOT MODIFY
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;

        // FIRST GENERATE COMPOSITES SINCE EACH COMPOSITE REPRESENTS A ROW TO BE DONE BY 1 RGC
        for (int i = 0; i < numRows; i++) {
            // Create railcars alternating between the tracks
            // ACCESS POINT COORDINATE IS USED TO CALCULATE HOW THESE RGC's SHOULD BE GROUPED

            Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * (i % numTracks));
            Coordinate inTzCoord = new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1));

            IRgcRailcar theRailCar = createRailcar(model, i % numTracks, i % numTracks, atomicInteger, inTrackCoord);
            IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);

            // This coordinate equals inTrackCoord, but it is built anew rather than reused.
            IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(rowSpacing * i, rowSpacing * (i % numTracks)), inTzCoord, 1);

            movesForRailcar.add(theMove);

            // Here i % 2 equals i % numTracks, so rows 0, 2, 4, 6 and 8 on track 0 get twins, and
            // odd rows on track 1 keep a single move.
            if(i % 2 == 0) {

                // The twin sits at X = 100 * (i + 0.5), for example 250 for row 2, halfway to the
                // next row's X.
                IRgcMove theTwinMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(rowSpacing * (i + 0.5), rowSpacing * (i % numTracks)), inTzCoord, 1);

                theTwinMove.getMutator().setTwinMove(theMove);
                theTwinMove.getMutator().setMoveIsTwin();

                theMove.getMutator().setTwinMove(theTwinMove);
                theMove.getMutator().setMoveIsTwin();

                movesForRailcar.add(theTwinMove);
            }

            theRailCar.getMutator().setMoves(movesForRailcar);
        }


        Coordinate[] coordinates = new Coordinate[numRgcs];

        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
            coordinates[workerIdx] = new Coordinate(numRows / numRgcs * workerIdx * rowSpacing, 0);
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, null, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, true);

    }

    /**
     * One railcar holds a twinned pair whose twin's state is set to EXCLUDED. The scheduler must
     * succeed and report exactly one included move.
     */
    public void testRgcSchedulerStrategyTwinsWithOneExcluded() throws Exception {
        // FIRST MAKE THE PROBLEM SNAPSHOT
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // NUMBER OF TRACK POSITIONS
        int numTracks = 2;
        int numRgcs = 1;
        // numRows only feeds the start position, which is 1 / 1 * 0 * 100 = 0 with one worker.
        int numRows = 1;

        double rowSpacing = 100.0;

        // GENERATE A NEW SOLVE CONTEXT AND POPULATE WITH OVERRIDES
        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5d,
                                                                       0.5d,
                                                                       1000.0d,
                                                                       1000.0d,
                                                                       1d,
                                                                       1d,
                                                                       1d,
                                                                       null));
        configOverride.setBoundingBoxWidthInCm(10.0);
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();


        // TEST CONFIG - STATIC - DO NOT MODIFY
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;

        // Create a single railcar on the first track
        // ACCESS POINT COORDINATE IS USED TO CALCULATE HOW THESE RGC's SHOULD BE GROUPED

        Coordinate inTrackCoord = new Coordinate(rowSpacing * 0, rowSpacing * (0 % numTracks));
        Coordinate inTzCoord = new Coordinate(rowSpacing * 0, rowSpacing * (numTracks + 1));

        IRgcRailcar theRailCar = createRailcar(model, 0 % numTracks, 0 % numTracks, atomicInteger, inTrackCoord);
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);

        IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(rowSpacing * 0, rowSpacing * (0 % numTracks)), inTzCoord, 1);

        movesForRailcar.add(theMove);

        // The twin sits at X = 50, half a row past the first move at the same Y.
        IRgcMove theTwinMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(rowSpacing * (0 + 0.5), rowSpacing * (0 % numTracks)), inTzCoord, 1);

        theTwinMove.getMutator().setTwinMove(theMove);
        theTwinMove.getMutator().setMoveIsTwin();
        // Only the twin is given the EXCLUDED state; theMove's state is not set here.
        theTwinMove.getMutator().setMoveState("EXCLUDED");

        theMove.getMutator().setTwinMove(theTwinMove);
        theMove.getMutator().setMoveIsTwin();

        movesForRailcar.add(theTwinMove);

        theRailCar.getMutator().setMoves(movesForRailcar);


        Coordinate[] coordinates = new Coordinate[numRgcs];

        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
            coordinates[workerIdx] = new Coordinate(numRows / numRgcs * workerIdx * rowSpacing, 0);
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, null, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        // A null completion event or results model yields false rather than an exception, so the
        // assertion message reports the failure.
        IRgcModel resultsModel = completionEvent != null ? completionEvent.getResultsModel() : null;
        // The expected count of 1 equals the two moves created minus the one marked EXCLUDED.
        boolean isResultModelValid = resultsModel != null && resultsModel.getIncludedRgcMoves() != null && resultsModel.getIncludedRgcMoves().size() == 1;
        assertTrue("Scheduler should have planned one move.", isResultModelValid);
    }
}
