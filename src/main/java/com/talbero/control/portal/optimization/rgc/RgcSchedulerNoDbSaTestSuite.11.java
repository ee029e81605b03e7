package com.talbero.control.portal.optimization.rgc;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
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
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class contains the tests that do not have dependency on the DB and can run with SA.
 */
public class RgcSchedulerNoDbSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {

    /**
     * This test is just a slight modification of the test
     * testRgcSchedulerStrategyFullWorkedMultipleTrainsRandomTZ, using two workers.
     */
    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsRandomTZTwoWorkers() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Define the problem parameters.
        int numTracks = 2;
        int numRgcs = 2;
        int numRows = 10; // 10 rows should be manageable solve-time-wise. You might start to find some issues with 100 or 1000 rows.
        double rowSpacing = 100;
        Random generator = new Random(1); // Set this equal to any positive long value to get a deterministic result run after run.


        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        // Configure other configuration constants.
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setMinSeparationDistanceInCm(10.0); // Just a ring point away
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 1.0, 1.0, 1.0, null));
        configOverride.setBoundingBoxWidthInCm(10.0);

        solveContext.setConfigProviderOverride(configOverride);

        // One counter supplies ids for trains, tracks, railcars and moves alike.
        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);
        // Tracks and trains must exist before railcars are created, since createRailcar is given
        // train and track indices.
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        // Add railcars and moves.
        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            double distanceAlongTrack = 0.0;
            for (int i = 0; i < numRows; i++) {

                // Make TZ lengths random, but in the opposite order of the trains length to force having both short rows and long rows.
                // The algorithm starts with the longest rows and moves to the shortest ones, so the TZ lengths should be the opposite of that to make a worst case solve.
                // Picking random numbers between 0 and some multiple of the train length, and then scale them up for "outliers" would also be reasonable, instead of
                // making it as crazy bad as I did.
                double value = generator.nextDouble();
                // nextDouble() is in [0, 1), so each row advances between 0 and rowSpacing along
                // the track. A draw of 0.0 would put two rows at the same position. Example: value
                // 0.3 moves the row 30 further and puts its TZ at 1000 * 0.7 = 700.
                distanceAlongTrack += value * rowSpacing;
                // Short track steps get far TZ points and long steps get near ones. This is the
                // inverse pairing the comment above describes.
                double tzDistance = 1000 * (1 - value);

                Coordinate inTrackCoord = new Coordinate(distanceAlongTrack, rowSpacing * railTrackIdx);
                // The TZ line sits at y = rowSpacing * (numTracks + 1) = 300, one spacing past the
                // last track at y = 100, so it never overlaps a track.
                Coordinate inTzCoord = new Coordinate(tzDistance, rowSpacing * (numTracks + 1));

                IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);

                // Add one of each to make a very thorough test.
                for (RgcMoveType moveType : RgcMoveType.values()) {
                    if (moveType == RgcMoveType.NONE) {
                        // The loop stops at the first NONE rather than skipping it. Only the move
                        // types declared before NONE in RgcMoveType are created, so reordering
                        // that enum changes which moves this test builds.
                        break;
                    }
                    IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1L);
                    movesForRailcar.add(theMove);
                }

                // The moves are set once per railcar, after the whole set is built.
                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }

        // Add RGCS
        Coordinate[] coordinates = new Coordinate[numRgcs];
        // Spread out the RGCS along the tracks: they start at row 0/numRows = 0, 2/10 etc, and the RGC is positioned at that x coordinate.
        for (int i = 0; i < numRgcs; i++) {
            // numRows / numRgcs is integer division. With 10 rows and 2 RGCs this gives 5, so the
            // RGCs start at x = 0 and x = 500. An uneven split drops the remainder.
            coordinates[i] = new Coordinate((numRows / numRgcs) * i * rowSpacing, 0.0);
        }

        // One start coordinate per RGC, so the array length must equal numRgcs.
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(numRgcs, configOverride, startPositions, null, model);
        // This runs last, after workers and railcars exist. Null means no CHE distance map in this
        // test.
        setCalculators(model, problemSnapshot, configOverride, null);

        ISolveStatusEvent statusEvent;
        RgcSchedulerSolveCompletionEvent completionEvent;

        // This hands the in-memory snapshot to the scheduler, so the solve runs on the model built
        // here.
        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        statusEvent = runRgcScheduler(solveContext);
        completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        // Success is asserted before runAssertions inspects the completion event.
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        runAssertions(completionEvent, false);
    }

    /**
     * The data has one train which stretches across all the tracks.
     */
    public void testRgcSchedulerStrategyOneTrainAcrossMultipleTracks() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Define the problem parameters.
        int numTracks = 10;
        int numRgcs = 1;
        int numRows = 10; // 10 rows should be manageable solve-time-wise. You might start to find some issues with 100 or 1000 rows.
        double rowSpacing = 100;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        // Configure other configuration constants.
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setMinSeparationDistanceInCm(10.0); // Just a ring point away
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 1.0, 1.0, 1.0, null));
        configOverride.setBoundingBoxWidthInCm(10.0);

        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);

        // Add one train, which connects all the tracks.
        RgcTrain train = new RgcTrain(atomicInteger.getAndIncrement());
        model.getTrains().add(train);

        // Set up the RgcRailTracks and add them to the train.
        for (int i = 0; i < numTracks; i++) {
            // Ids come from the same counter as the train, so the train takes 0 and the tracks
            // take 1 to 10. Later railcars and moves continue the sequence, which keeps every id
            // unique across object kinds.
            RgcRailTrack rgcRailTrack = new RgcRailTrack(Long.valueOf(atomicInteger.getAndIncrement()));
            model.getRailTracks().add(rgcRailTrack);

            // Associate it with the train and vice versa.
            train.getRailTracks().add(rgcRailTrack);
            ((IRgcRailTrack) model.getRailTracks().getByIndex(i)).getMutator().getTrains().add(train);
        }

        // Set up the linestrings for the tracks,
        setTrackLineStrings(numTracks, model, rowSpacing);

        // Add railcars and moves.
        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            for (int i = 0; i < numRows; i++) {
                // Rows sit exactly rowSpacing apart, and each TZ point shares its row's x. With 10
                // tracks the TZ line is at y = 1100.
                Coordinate inTrackCoord = new Coordinate(i * rowSpacing, rowSpacing * railTrackIdx);
                Coordinate inTzCoord = new Coordinate(i * rowSpacing, rowSpacing * (numTracks + 1));

                // Unlike the per-track loop in the two-worker test, the first index stays 0 on
                // every track while the track index varies.
                IRgcRailcar theRailCar = createRailcar(model, 0, railTrackIdx, atomicInteger, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);

                // Add one of each to make a very thorough test.
                for (RgcMoveType moveType : RgcMoveType.values()) {
                    // As in the two-worker test, this is a break and not a skip: enum constants
                    // after NONE are never reached.
                    if (moveType == RgcMoveType.NONE) {
                        break;
                    }

                    // DISCHARGETOP is added only on rows where i % 4 == 0, which are rows 0, 4 and
                    // 8 of the 10. Every other row gets all the remaining move types, so railcars
                    // carry uneven move sets.
                    if (moveType != RgcMoveType.DISCHARGETOP || i % 4 == 0) {
                        IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1L);
                        movesForRailcar.add(theMove);
                    }

                }

                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }

        // Add RGCS
        Coordinate[] coordinates = new Coordinate[numRgcs];
        // Spread out the RGCS along the tracks: they start at row 0/numRows = 0, 2/10 etc, and the RGC is positioned at that x coordinate.
        for (int i = 0; i < numRgcs; i++) {
            // With one RGC only i = 0 runs, so the single RGC starts at x = 0.
            coordinates[i] = new Coordinate((numRows / numRgcs) * i * rowSpacing, 0.0);
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(numRgcs, configOverride, startPositions, null, model);
        setCalculators(model, problemSnapshot, configOverride, null);

        ISolveStatusEvent statusEvent;
        RgcSchedulerSolveCompletionEvent completionEvent;

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        statusEvent = runRgcScheduler(solveContext);
        completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        runAssertions(completionEvent, false);
    }

    /**
     * There are two RGCs and two tracks. The test verifies that the first RGC is assigned rows 0 to 15
     * and the second RGC rows 16 to 19.
     */
    public void testRgcSchedulerStrategyReassignRowsToPriorRgc() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Define the problem parameters.
        int numTracks = 2;
        int numRgcs = 2;
        int numRows = 20; // 10 rows should be manageable solve-time-wise. You might start to find some issues with 100 or 1000 rows.
        double rowSpacing = 100;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        // Configure other configuration constants.
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 1000.0, 1000.0, 1.0, 1.0, 1.0, null));
        // This value is numerically equal to rowSpacing, so the minimum separation is one row.
        configOverride.setMinSeparationDistanceInCm(100.0);
        configOverride.setBoundingBoxWidthInCm(10.0);

        solveContext.setConfigProviderOverride(configOverride);

        initializeTestDataWithAllMoveTypesWithRegularSpacing(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);


        // Create two che zones
        double[][] cheDistanceRanges = new double[][]{
                {0, 2000}, {1600, 2200}
        };

        // The returned map is keyed by worker, so the workers must already exist in the model
        // before this call. If row i sits at i * rowSpacing, the overlap 1600-2000 holds rows 16
        // to 19, the rows asserted for the second RGC.
        Map<IRgcWorker, List<Double>> railcarDistanceMap = setCheRangesForTest(model, cheDistanceRanges);
        setCalculators(model, problemSnapshot, configOverride, railcarDistanceMap);


        ISolveStatusEvent statusEvent;
        RgcSchedulerSolveCompletionEvent completionEvent;

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        statusEvent = runRgcScheduler(solveContext);
        completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        // Verify the rows assigned to each RGC
        RgcStatus rgc1 = (RgcStatus) completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc2 = (RgcStatus) completionEvent.getRgcStatusList().get(1);
        // The asserted ranges read as inclusive. 0-15 and 16-19 together cover all 20 rows with no
        // gap or overlap.
        assertTrue("First rgc should be assigned rows 0 to 15", rgc1.getRowStart() == 0 && rgc1.getRowEnd() == 15);
        assertTrue("Second rgc should be assigned rows 16 to 19", rgc2.getRowStart() == 16 && rgc2.getRowEnd() == 19);
        runAssertions(completionEvent, false);
    }

    /**
     * One train with two railcars, one which discharges bottom loads, and the other which loads on a virtual bay on the
     * same track position, using one RGC on one track.
     */
    public void testRgcSchedulerStrategyDischargeLoadToSameTPButDifferentVirtualBay() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Define the problem parameters.
        int numTracks = 1;
        int numRgcs = 1;
        double rowSpacing = 1; // Except for the threshold, CHE/truck/train row distance don't share the linestring between the tracks and tzs, so this distance doesn't matter except for TP row index calculation.


        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        // Configure other configuration constants.
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setMinSeparationDistanceInCm(10.0); // Just a ring point away
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 1.0, 1.0, 1.0, null));
        configOverride.setBoundingBoxWidthInCm(0.0); // No bounding box for this test (another bounding being within the bounding box of another is impossible mathematically, this is needed only for the boundings on the Tpanels/discharge onto the ship)

        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        // Add railcars and moves.
        // For the first and second railcars - intentionally place the discharge move on a virtual bay that comes earlier location-wise.
        IRgcMove theMove;
        // First railcar: discharge bottom load.
        IRgcRailcar theRailCar = createRailcar(model, 0, 0, atomicInteger, new Coordinate(0, 0));
        // The discharge move's track point (0, 0) lies before the load's (10, 0), while both use
        // the TZ point (10, 10). The moves differ in track position but share their TZ coordinate.
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate(0, rowSpacing * 0), new Coordinate(10, rowSpacing * 10), 1L);
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar);


        // Second railcar: load bottom load.
        theRailCar = createRailcar(model, 0, 0, atomicInteger, new Coordinate(10, 0));
        theMove = createMove(model, RgcMoveType.LOADBOTTOM, theRailCar, atomicInteger, new Coordinate(10, rowSpacing * 0), new Coordinate(10, rowSpacing * 10), 1L);
        movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar);

        // Add RGCS
        Coordinate[] coordinates = new Coordinate[numRgcs];
        // Spread out the RGCS along the tracks, 10 units apart.
        for (int i = 0; i < numRgcs; i++) {
            // With one RGC the loop runs once and places it at x = 0.
            coordinates[i] = new Coordinate(i * 10, 0.0);

        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(numRgcs, configOverride, startPositions, null, model);

        // Create two che zones
        double[][] cheDistanceRanges = new double[][]{
                {0, 14}, {20, 22}
        };

        // This runs after createWorkers because the returned map is keyed by worker. Only one RGC
        // exists here although two ranges are given.
        Map<IRgcWorker, List<Double>> railcarDistanceMap = setCheRangesForTest(model, cheDistanceRanges);
        setCalculators(model, problemSnapshot, configOverride, railcarDistanceMap);

        ISolveStatusEvent statusEvent;
        RgcSchedulerSolveCompletionEvent completionEvent;

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        statusEvent = runRgcScheduler(solveContext);
        completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        runAssertions(completionEvent, false);
    }

    /**
     * There are 3 RGCs and two tracks. The test verifies that the rows are split between the RGCs as
     * 0 to 11, 12 to 23 and 24 to 29.
     */
    public void testRgcSchedulerStrategyReassignRowsToPriorRgcWithThreeRgcs() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Define the problem parameters.
        int numTracks = 2;
        int numRgcs = 3;
        int numRows = 30; // 10 rows should be manageable solve-time-wise. You might start to find some issues with 100 or 1000 rows.
        double rowSpacing = 100;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        // Configure other configuration constants.
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 1000.0, 1000.0, 1.0, 1.0, 1.0, null));
        configOverride.setMinSeparationDistanceInCm(100.0);
        configOverride.setBoundingBoxWidthInCm(10.0);

        solveContext.setConfigProviderOverride(configOverride);

        initializeTestDataWithAllMoveTypesWithRegularSpacing(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);


        // Create three che zones
        double[][] cheDistanceRanges = new double[][]{
                {0, 2000}, {1000, 2900}, {2300, 3000}
        };

        // The third zone starts at 2300, so the third RGC can reach only the last rows; the
        // assertions expect 24 to 29. Ranges one and two overlap between 1000 and 2000.
        Map<IRgcWorker, List<Double>> railcarDistanceMap = setCheRangesForTest(model, cheDistanceRanges);
        setCalculators(model, problemSnapshot, configOverride, railcarDistanceMap);


        ISolveStatusEvent statusEvent;
        RgcSchedulerSolveCompletionEvent completionEvent;

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        statusEvent = runRgcScheduler(solveContext);
        completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        RgcStatus rgc1 = (RgcStatus) completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc2 = (RgcStatus) completionEvent.getRgcStatusList().get(1);
        RgcStatus rgc3 = (RgcStatus) completionEvent.getRgcStatusList().get(2);
        // The three inclusive ranges together cover rows 0 to 29 exactly once.
        assertTrue("First rgc should be assigned rows 0 to 11", rgc1.getRowStart() == 0 && rgc1.getRowEnd() == 11);
        assertTrue("Second rgc should be assigned rows 12 to 23", rgc2.getRowStart() == 12 && rgc2.getRowEnd() == 23);
        assertTrue("Third rgc should be assigned rows 24 to 29", rgc3.getRowStart() == 24 && rgc3.getRowEnd() == 29);


        runAssertions(completionEvent, false);
    }

    /**
     * In this test we set up a case in which the discharge moves on one track are located at large distances along the
     * track while the discharge moves on the other track are at small distances along the track and the CHE zone coverage
     * is complementary between the two destination CHE zones.
     */
    public void testRgcSchedulerStrategyCheZoneCoverageOnDistanceAlongTrackDiffersByTrack() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Define the problem parameters.
        int numTracks = 2;
        int numRgcs = 2;
        double rowSpacing = 1; // Except for the threshold, CHE/truck/train row distance don't share the linestring between the tracks and tzs, so this distance doesn't matter except for TP row index calculation.


        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        // Configure other configuration constants.
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // 5.0 is half the 10-unit gap between consecutive move positions on a track.
        configOverride.setMinSeparationDistanceInCm(5.0); // Just a ring point away
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 1.0, 1.0, 1.0, null));
        configOverride.setBoundingBoxWidthInCm(0.0); // No bounding box for this test (another bounding being within the bounding box of another is impossible mathematically, this is needed only for the boundings on the Tpanels/discharge onto the ship)

        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        // Add railcars and moves.
        // For the first and second RGC place a discharge moves for the first che zone stretching beyond the 2nd che zone.
        IRgcMove theMove;
        // The first RGC starts in the first platform.
        IRgcRailcar theRailCar = createRailcar(model, 0, 0, atomicInteger, new Coordinate(10, 0));
        IndexSet<IRgcMove> movesForRailcar1 = new IndexSet<>(0);
        // Railcar 1 on track 0 has moves at x = 5 and 15, and its TZ points are at y = 10.
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate(5, rowSpacing * 0), new Coordinate(5, rowSpacing * 10), 1L);
        movesForRailcar1.add(theMove);
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate(15, rowSpacing * 0), new Coordinate(15, rowSpacing * 10), 1L);
        movesForRailcar1.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar1);

        // Second railcar: discharge bottom load.
        // The second RGC starts in the second platform.
        theRailCar = createRailcar(model, 1, 1, atomicInteger, new Coordinate(20, 0));
        IndexSet<IRgcMove> movesForRailcar2 = new IndexSet<>(0);
        // Railcar 2 on track 1 (y = 1 with rowSpacing 1) has moves every 10 from x = 5 to 35,
        // reaching past the second zone's 20-22 range.
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate(5, rowSpacing * 1), new Coordinate(5, rowSpacing * 10), 1L);
        movesForRailcar2.add(theMove);
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate(15, rowSpacing * 1), new Coordinate(15, rowSpacing * 10), 1L);
        movesForRailcar2.add(theMove);
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate(25, rowSpacing * 1), new Coordinate(25, rowSpacing * 10), 1L);
        movesForRailcar2.add(theMove);
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate(35, rowSpacing * 1), new Coordinate(35, rowSpacing * 10), 1L);
        movesForRailcar2.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar2);

        // Locate the RGCs parallel to the railcars in the various platforms.
        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int i = 0; i < numRgcs; i++) {
            // RGC 0 starts at x = 0 and RGC 1 at x = 10. This is also railcar 1's x, though that
            // railcar is on the other track.
            coordinates[i] = new Coordinate(i * 10, 0.0);

        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(numRgcs, configOverride, startPositions, null, model);

        // Create two che zones
        double[][] cheDistanceRanges = new double[][]{
                {0, 10}, {20, 22}
        };

        // The first range {0, 10} and the second {20, 22} are disjoint. The assertions below
        // expect moves to follow the platform of their railcar, not these ranges.
        Map<IRgcWorker, List<Double>> railcarDistanceMap = setCheRangesForTest(model, cheDistanceRanges);
        setCalculators(model, problemSnapshot, configOverride, railcarDistanceMap);

        ISolveStatusEvent statusEvent;
        RgcSchedulerSolveCompletionEvent completionEvent;

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        statusEvent = runRgcScheduler(solveContext);
        completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        runAssertions(completionEvent, false);
        // Make sure the moves were assigned to the correct RGCs.
        for (IRgcMove move : movesForRailcar1) {
            // The check is membership only, so it does not verify move order within the sequence.
            assertTrue("First rgc should be assigned moves on the first platform", ((RgcStatus) completionEvent.getRgcStatusList().get(0)).getSequencedMoveList().contains(move));
        }
        for (IRgcMove move : movesForRailcar2) {
            assertTrue("Second rgc should be assigned moves on the second platform", ((RgcStatus) completionEvent.getRgcStatusList().get(1)).getSequencedMoveList().contains(move));
        }

    }
}
