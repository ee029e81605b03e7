package com.talbero.control.portal.optimization.rgc;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.RgcKinematicConstants;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each test builds an RgcProblemSnapshot in memory, hands it to the scheduler through the
 * PREPOPULATED_SNAPSHOT property, and then checks the row range each RGC ends up with. The
 * expected ranges depend on every geometry and configuration value set in the test, so a change to
 * any of them needs new expected rows.
 */
public class RgcSchedulerNoDbSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {

    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsOnlySingleTzAtEnd() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 1;
        int numRgcs = 2;
        int numRows = 10;
        double rowSpacing = 10.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        //Scheduler Configuration (Override Default Values)
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setMinSeparationDistanceInCm(100);
        // Passing 1.0 here and int 1 in the other tests gives the same value, because the ints are
        // widened to double.
        configOverride.setKinematicConstants(new RgcKinematicConstants(.50, 0.50, 0.33, 0.67, 1.0, 1.0, 1.0, null));
        configOverride.setBoundingBoxWidthInCm(10.0);
        solveContext.setConfigProviderOverride(configOverride);

        //Generate All Possible Move Types
        double tzDistanceAlongTrack = 0;
        // With tzDistanceAlongTrack at 0, every move in this test shares one TZ at the very start
        // of the track.
        initializeTestDataWithAllMoveTypesWithRegularSpacingAndSingleTz(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, tzDistanceAlongTrack);

        //Set The Line String For Each Track
        for (int trackIdx = 0 ; trackIdx < model.getRailTracks().size() ; trackIdx++)
        {
            // 21 points cover i = -10..10. This makes each track a straight line from x = -5000 to
            // x = 5000 in steps of 500, at y = rowSpacing * trackIdx. Here that is y = 0 for the
            // single track.
            Coordinate[] coordinates = new Coordinate[21];

            for (int i = -10; i <= 10 ; i++)
            {
                // The index is shifted by 10 so that i = -10 lands in slot 0 and i = 10 in slot
                // 20.
                coordinates[i+10] = new Coordinate(500*i,rowSpacing*trackIdx);
            }

            LineString ls = (LineString) _geometryFactory.createLineString(coordinates);
            ((IRgcRailTrack) model.getRailTracks().getByIndex(trackIdx)).getMutator().setLineString(ls);
        }

        // There is one row per RGC, and the table length must match numRgcs (2 here).
        double[][] cheZones =
                {
                        {0.0, 5089.0},
                        {1.0, 5090.0}
                };

        Map<IRgcWorker, List<Double>> cheRanges = setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRanges);

        // This must be set before runRgcScheduler so the run works on this snapshot.
        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        // The cast assumes the RGC scheduler always reports this completion type; any other type
        // throws ClassCastException.
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        //True Indicates a Robust But Slower Assertion For Input Validation for Debugging Purposes
        runAssertions(completionEvent, false);

        RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);

        //No RGC will Be Assigned Moves With X Axis Less Than SegmentStartX
        assertTrue("RGC0 should assigned rows -1 to -1", rgc0.getRowStart() == -1 && rgc0.getRowEnd() == -1);
        assertTrue("RGC1 should not be assigned any work", rgc1.getRowStart() == 0 && rgc1.getRowEnd() == 9);
    }

    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsOnlyTwoTz() throws Exception {

        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 1;
        int numRgcs = 2;
        int numRows = 10;
        double rowSpacing = 10.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        //Scheduler Configuration (Override Default Values)
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setMinSeparationDistanceInCm(10);
        configOverride.setKinematicConstants(new RgcKinematicConstants(.50, 0.50, 0.33, 0.67, 1, 1, 1, null));
        configOverride.setBoundingBoxWidthInCm(0.0);
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger idGenerator = new AtomicInteger();
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, idGenerator);

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
        {
            for (int i = 0 ; i < numRows ; i++)
            {
                // The y value is rowSpacing (10) for every car. With one track this puts the cars
                // at x = 0..90, one row every 10.
                Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing);
                IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, idGenerator, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet(0);

                for (RgcMoveType moveType : RgcMoveType.values())
                {
                    // The loop stops at NONE, so only the move types declared before NONE in
                    // RgcMoveType are generated. Reordering that enum changes the moves in these
                    // tests.
                    if (moveType == RgcMoveType.NONE)
                        break;

                    Coordinate tzCoordinate;

                    // Rows 0-4 share a TZ at x = 40, and rows 5-9 share one at x = 50. This split
                    // is what the 0-4 / 5-9 assertions below expect.
                    if (i < 5)
                        tzCoordinate = new Coordinate(40.0, rowSpacing * (numTracks + 1));
                    else
                        tzCoordinate = new Coordinate(50.0,rowSpacing * (numTracks + 1));


                    IRgcMove theMove = createMove(model, moveType, theRailCar, idGenerator, inTrackCoord,tzCoordinate,1);
                    movesForRailcar.add(theMove);
                }

                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }

        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0 ; workerIdx < numRgcs ; workerIdx++)
        {
            // The integer division fixes the spacing between starts. 10 / 2 = 5 gives starts at x
            // = 0 and 50.
            coordinates[workerIdx] = new Coordinate(((numRows/numRgcs)*workerIdx)*rowSpacing,0.0);
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        String[] moveTypes = null;
        createWorkers(numRgcs, configOverride, startPositions, moveTypes, model);

        // Calculators are set only after tracks, cars, moves and workers are all in the model.
        // Every test here keeps that order.
        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        //True Indicates a Robust But Slower Assertion For Input Validation for Debugging Purposes
        runAssertions(completionEvent, false);

        RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);

        assertTrue("RGC0 should assigned rows 0 to 4", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 4);
        assertTrue("RGC1 should assigned rows 5 to 9", rgc1.getRowStart() == 5 && rgc1.getRowEnd() == 9);
    }

    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsOnlyThreeTz() throws Exception {

        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 10;
        int numRgcs = 3;
        int numRows = 100;
        double rowSpacing = 1.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        //Scheduler Configuration (Override Default Values)
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setMinSeparationDistanceInCm(10);
        configOverride.setKinematicConstants(new RgcKinematicConstants(.50, 0.50, 0.33, 0.67, 1, 1, 1, null));
        configOverride.setBoundingBoxWidthInCm(0.0);
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger idGenerator = new AtomicInteger();
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, idGenerator);

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
        {
            for (int i = 0 ; i < numRows ; i++)
            {
                // Car (i, track t) sits at (i, t) with rowSpacing 1, so the 100 rows span x =
                // 0..99 on each of the 10 tracks.
                Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);
                IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, idGenerator, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet(0);

                for (RgcMoveType moveType : RgcMoveType.values())
                {
                    if (moveType == RgcMoveType.NONE)
                        break;

                    Coordinate tzCoordinate;

                    // There are three TZ groups: rows 0-19 at x = 20, 20-59 at x = 30, and 60-99
                    // at x = 80. The TZ y value is 1 * (10 + 1) = 11, past the last track at y =
                    // 9.
                    if (i < 20)
                        tzCoordinate = new Coordinate(20.0, rowSpacing * (numTracks + 1));
                    else if (i < 60)
                        tzCoordinate = new Coordinate(30.0,rowSpacing * (numTracks + 1));
                    else
                        tzCoordinate = new Coordinate(80.0,rowSpacing * (numTracks + 1));

                    IRgcMove theMove = createMove(model, moveType, theRailCar, idGenerator, inTrackCoord,tzCoordinate,1);
                    movesForRailcar.add(theMove);
                }

                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }

        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0 ; workerIdx < numRgcs ; workerIdx++)
        {
            // 100 / 3 truncates to 33, so the starts are at x = 0, 33 and 66.
            coordinates[workerIdx] = new Coordinate(((numRows/numRgcs)*workerIdx)*rowSpacing,0.0);
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        String[] moveTypes = null;
        createWorkers(numRgcs, configOverride, startPositions, moveTypes, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        //True Indicates a Robust But Slower Assertion For Input Validation for Debugging Purposes
        runAssertions(completionEvent, false);

        RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
        RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);

        // The expected boundaries fall inside the TZ groups rather than at the 20/60 splits.
        assertTrue("RGC0 should assigned rows 0 to 43", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 43);
        assertTrue("RGC1 should assigned rows 44 to 61", rgc1.getRowStart() == 44 && rgc1.getRowEnd() == 61);
        assertTrue("RGC2 should assigned rows 62 to 99", rgc2.getRowStart() == 62 && rgc2.getRowEnd() == 99);
    }

    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsReasonableCollisions() throws Exception {

        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 10;
        int numRgcs = 3;
        int numRows = 100;
        double rowSpacing = 1.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        //Scheduler Configuration (Override Default Values)
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setMinSeparationDistanceInCm(10);
        configOverride.setKinematicConstants(new RgcKinematicConstants(.50, 0.50, 0.33, 0.67, 1, 1, 1, null));
        configOverride.setBoundingBoxWidthInCm(0.0);
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger idGenerator = new AtomicInteger();
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, idGenerator);

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
        {
            for (int i = 0 ; i < numRows ; i++)
            {
                Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);
                IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, idGenerator, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet(0);

                for (RgcMoveType moveType : RgcMoveType.values())
                {
                    if (moveType == RgcMoveType.NONE)
                        break;

                    Coordinate tzCoordinate;

                    // Rows 0-29 all share a TZ at x = 29. From row 30 on, each row's TZ sits
                    // directly across from the car at x = i, so only the first 30 rows converge on
                    // one point.
                    if (i < 30)
                        tzCoordinate = new Coordinate(29.0, rowSpacing * (numTracks + 1));
                    else
                        tzCoordinate = new Coordinate(rowSpacing * i,rowSpacing * (numTracks + 1));


                    IRgcMove theMove = createMove(model, moveType, theRailCar, idGenerator, inTrackCoord,tzCoordinate,1);
                    movesForRailcar.add(theMove);
                }

                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }


        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0 ; workerIdx < numRgcs ; workerIdx++)
        {
            // Starts are at x = 0, 33 and 66, as in the previous test.
            coordinates[workerIdx] = new Coordinate(((numRows/numRgcs)*workerIdx)*rowSpacing,0.0);
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        String[] moveTypes = null;
        createWorkers(numRgcs, configOverride, startPositions, moveTypes, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        //True Indicates a Robust But Slower Assertion For Input Validation for Debugging Purposes
        runAssertions(completionEvent, false);

        RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
        RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);

        assertTrue("RGC0 should assigned rows 0 to 9", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 9);
        assertTrue("RGC1 should assigned rows 10 to 38", rgc1.getRowStart() == 10 && rgc1.getRowEnd() == 38);
        assertTrue("RGC2 should assigned rows 61 to 99", rgc2.getRowStart() == 39 && rgc2.getRowEnd() == 99);
    }

    public void testRgcSchedulerStrategyPotentiallyOverlappingPlatform() throws Exception {

        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 10;
        int numRgcs = 3;
        int numRows = 100;
        // Each platform holds 10 moves, so platform boundaries fall on every 10th row.
        int movesPerPlatform = 10;
        double rowSpacing = 1.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        //Scheduler Configuration (Override Default Values)
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setKinematicConstants(new RgcKinematicConstants(.50, .50, 0.33, 0.67, 0.5, 0.5, 1.0, null));
        configOverride.setMinSeparationDistanceInCm(10);
        // The width of 1.0 differs from the 0.0 used in the other 100-row tests.
        configOverride.setBoundingBoxWidthInCm(1.0);
        solveContext.setConfigProviderOverride(configOverride);

        initializeTestDataWithAllMoveTypesWithRegularSpacingMultipleMovesPerPlatform(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, movesPerPlatform);

        //Expected Worker Plan:
        //RGC 1 Start Row Is 0 And End Row Is 39
        //RGC 2 Start Row Is 40 And End Row Is 69
        //RGC 3 Start Row Is 70 And End Row Is 99
        double[][] cheZones =
                {
                        {5.0, 93.0},
                        {5.0, 94.0},
                        {5.0, 95.0}
                };

        Map<IRgcWorker, List<Double>> cheRanges = setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRanges);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        //True Indicates a Robust But Slower Assertion For Input Validation for Debugging Purposes
        runAssertions(completionEvent, false);

        RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
        RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);

        // Only the first start and end boundary index of each RGC are checked. Each expected start
        // is a multiple of movesPerPlatform (0, 40, 70), and each end is one less than the next
        // multiple (39, 69, 99).
        assertTrue("RGC0 should assigned have rows rounded to 0 to 39", rgc0.getStartRowBoundaryIndices().get(0) == 0 && rgc0.getEndRowBoundaryIndices().get(0) == 39);
        assertTrue("RGC1 should assigned have rows rounded to 40 to 69", rgc1.getStartRowBoundaryIndices().get(0) == 40 && rgc1.getEndRowBoundaryIndices().get(0) == 69);
        assertTrue("RGC2 should assigned have rows rounded to 70 to 99", rgc2.getStartRowBoundaryIndices().get(0) == 70 && rgc2.getEndRowBoundaryIndices().get(0) == 99);
    }
}
