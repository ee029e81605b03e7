package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scheduler solve tests that build an RGC problem snapshot in memory and hand it to the solve
 * through the PREPOPULATED_SNAPSHOT property. Each test builds its tracks, railcars, moves and
 * workers with seeded or fixed values, so every run gets the same input.
 */
public class RgcSchedulerNoDbSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase
{

    /**
     * Ten tracks of 100 rows with unit spacing, three RGCs and a CHE range per worker. The middle
     * range is built to hold no move, and the test expects worker index 1 to end with no moves and
     * to be reported as not available.
     */
    public void testRgcSchedulerStrategyInvalidCheZoneMapping() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Create the snapshot and related config provider
        int numTracks = 10;     // num tracks
        int numRgcs = 3;       // num rgc's on a track
        int numRows = 100;      // num rows per a track
        int movesPerPlatform = 10;
        double rowSpacing = 1.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());

        // Set an output path.
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        // Set the kinematics
        configOverride.setKinematicConstants(new RgcKinematicConstants(.5, .5, .33, .67, 0.5, 0.5, 1.0, null));
        configOverride.setMinSeparationDistanceInCm(10);
        configOverride.setBoundingBoxWidthInCm(0);

        solveContext.setConfigProviderOverride(configOverride);

        // Generate the trains
        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);


        // Create the railcar and moves
        IRgcRailcar theRailCar = null;
        IndexSet<IRgcMove> movesForRailcar = null;

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
        {
            int moveCountPerPlatform = 0;

            for (int i = 0; i < numRows; i++)
            {
                // this filters out coords in the middle of the track
                if (!((i > 9) && (i < 91)))
                {
                    Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);
                    Coordinate inTzCoord = new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1));

                    // A new railcar starts at the first kept row of each group, so its own
                    // position is that row. The moves keep their own row positions.
                    if (moveCountPerPlatform == 0)
                    {
                        theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
                        movesForRailcar = new IndexSet<>(0);
                    }

                    // Only the constants declared before NONE make moves. Any constant placed
                    // after NONE would be skipped too.
                    for (RgcMoveType moveType : RgcMoveType.values())
                    {
                        if (moveType == RgcMoveType.NONE)
                        {
                            break;
                        }
                        IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
                        movesForRailcar.add(theMove);
                    }

                    moveCountPerPlatform++;

                    // setMoves is called only when the count reaches movesPerPlatform. Rows 0–9
                    // fill one group of ten. The counter restarts on each track, so a group that
                    // ends short at the end of a track is never passed to setMoves.
                    if (moveCountPerPlatform == movesPerPlatform)
                    {
                        theRailCar.getMutator().setMoves(movesForRailcar);
                        moveCountPerPlatform = 0;
                    }
                }
            }
        }

        // generate the Rgcs
        Coordinate[] coordinates = new Coordinate[numRgcs];
        // numRows / numRgcs is integer division. With 100 rows and 3 RGCs this gives 33, so the
        // starts are x = 0, 33 and 66.
        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++)
        {
            coordinates[workerIdx] = new Coordinate(numRows / numRgcs * workerIdx * rowSpacing, 0.0);  // make sure the start coordinates are spaced apart
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(numRgcs, configOverride, startPositions, null, model);

        // Move positions are x 0–9 and 91–99. They fall in the first and third ranges, and none
        // falls in 30–60. The index-1 assertions below rely on this. Worker index 1 also starts at
        // x = 33, inside that range.
        double[][] cheZones = new double[][]
                {{-11, 9}, {30, 60}, {80, 1000}};
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        // The snapshot must be complete before this call. The workers, calculators and CHE ranges
        // are all set above.
        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        assertTrue("Rgc 1 should not have any scheduled moves", completionEvent.getResultsModel().getWorkers().getByIndex(1).getAssignedMoves().isEmpty());
        assertFalse("Rgc 1 should be deactivated by the scheduler", completionEvent.getRgcStatusList().get(1).isAvailable());

        runAssertions(completionEvent, false);
    }

    /**
     * Track 0 already has work when track 1 and all three RGCs are added. Track 0 move times rise
     * along the track.
     */
    public void testRgcSchedulerStrategyOneRgcHasWorkWhileNewTrainAndWorkersComeOn() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Create the snapshot and related config provider
        int numTracks = 2;
        int numRgcs = 3;
        int numRows = 10;
        double rowSpacing = 100.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());

        // Set an output path.
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        // Set the kinematics
        configOverride.setMinSeparationDistanceInCm(1);
        configOverride.setKinematicConstants(new RgcKinematicConstants(.5, .5, .33, .67, 1, 1, 1, null));
        configOverride.setBoundingBoxWidthInCm(10);

        solveContext.setConfigProviderOverride(configOverride);

        // Generate the trains
        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        // Create the railcar and moves
        List<IRgcMove> movesAlreadyAssigned = new ArrayList<>();

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
        {
            for (int i = 0; i < numRows; i++)
            {
                Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);
                // The transfer zone lies one spacing past the last track. Tracks sit at y = 0 and
                // 100, so the zone is at y = 300.
                Coordinate inTzCoord = new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1));

                IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);

                for (RgcMoveType moveType : RgcMoveType.values())
                {
                    if (moveType == RgcMoveType.NONE)
                    {
                        break;
                    }
                    IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);

                    if (railTrackIdx == 0)
                    {
                        // Times are in milliseconds and 10 s apart per row, from 999999999 at row
                        // 0 up to 1000089999 at row 9, so the earliest move is at the low end.
                        // Every move type on a row gets the same time. The sum stays well inside
                        // int range.
                        theMove.getMutator().setEstimatedMoveTime(new Date(999999999 + i * 10000));
                    }

                    // Only track 0 moves are gathered here. Track 1 moves are left out of this
                    // list.
                    if (railTrackIdx == 0)
                    {
                        movesAlreadyAssigned.add(theMove);
                    }

                    movesForRailcar.add(theMove);
                }
                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }


        // generate the Rgcs
        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++)
        {
            // 10 / 3 = 3 in integer division, so with spacing 100 the starts are x = 0, 300 and
            // 600.
            coordinates[workerIdx] = new Coordinate(numRows / numRgcs * workerIdx * rowSpacing, 0.0);  // make sure the start coordinates are spaced apart
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        // movesAlreadyAssigned is fully built before the workers are created with it.
        createWorkers(numRgcs, configOverride, startPositions, movesAlreadyAssigned, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, false);
    }

    /**
     * Same layout as the test above, but the track 0 move times fall along the track. This test
     * also uses a larger minimum separation of 150 in place of 1.
     */
    public void testRgcSchedulerStrategyOneRgcReverseDirectionHasWorkWhileNewTrainAndWorkersComeOn() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Create the snapshot and related config provider
        int numTracks = 2;
        int numRgcs = 3;
        int numRows = 10;
        double rowSpacing = 100.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());

        // Set an output path.
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        // Set the kinematics
        configOverride.setMinSeparationDistanceInCm(150);
        configOverride.setKinematicConstants(new RgcKinematicConstants(.5, .5, .33, .67, 1, 1, 1, null));
        configOverride.setBoundingBoxWidthInCm(10);

        solveContext.setConfigProviderOverride(configOverride);

        // Generate the trains
        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        // Create the railcar and moves
        List<IRgcMove> movesAlreadyAssigned = new ArrayList<>();

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
        {
            for (int i = 0; i < numRows; i++)
            {
                Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);
                Coordinate inTzCoord = new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1));

                IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);

                for (RgcMoveType moveType : RgcMoveType.values())
                {
                    if (moveType == RgcMoveType.NONE)
                    {
                        break;
                    }
                    IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);

                    if (railTrackIdx == 0)
                    {
                        // Times fall by 10 s per row, from 999999999 at row 0 down to 999909999 at
                        // row 9, so the earliest move is at the far end of the track.
                        theMove.getMutator().setEstimatedMoveTime(new Date(999999999 - i * 10000));
                    }

                    if (railTrackIdx == 0)
                    {
                        movesAlreadyAssigned.add(theMove);
                    }

                    movesForRailcar.add(theMove);
                }

                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }

        // generate the Rgcs
        Coordinate[] coordinates = new Coordinate[numRgcs];

        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++)
        {
            coordinates[workerIdx] = new Coordinate(numRows / numRgcs * workerIdx * rowSpacing, 0.0);  // make sure the start coordinates are spaced apart
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, movesAlreadyAssigned, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, false);
    }

    /**
     * Railcar positions along each track are spaced at random but in a repeatable way. The
     * transfer zone x matches the railcar x.
     */
    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsRandomAlignment() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Create the snapshot and related config provider
        int numTracks = 2;
        int numRgcs = 3;
        int numRows = 10;
        double rowSpacing = 100.0;

        // The fixed seed makes the positions the same on every run. The generator is not reset
        // between tracks, so track 1 gets different positions from track 0.
        Random generator = new Random(1);

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());

        // Set an output path.
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        // Set the kinematics
        configOverride.setMinSeparationDistanceInCm(10);
        configOverride.setKinematicConstants(new RgcKinematicConstants(.5, .5, .33, .67, 1, 1, 1, null));
        configOverride.setBoundingBoxWidthInCm(10);

        solveContext.setConfigProviderOverride(configOverride);

        // Generate the trains
        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);



        // Create the railcar and moves
        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
        {
            double distanceAlongTrack = 0.0;

            for (int i = 0; i < numRows; i++)
            {
                double value = generator.nextDouble();
                // Each step adds between 0 and rowSpacing, so positions never decrease along a
                // track. Ten rows reach at most x = 1000, and two railcars can share nearly the
                // same x.
                distanceAlongTrack = distanceAlongTrack + value * rowSpacing;

                Coordinate inTrackCoord = new Coordinate(distanceAlongTrack, rowSpacing * railTrackIdx);
                Coordinate inTzCoord = new Coordinate(distanceAlongTrack, rowSpacing * (numTracks + 1));

                IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);

                for (RgcMoveType moveType : RgcMoveType.values())
                {
                    if (moveType == RgcMoveType.NONE)
                    {
                        break;
                    }
                    IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
                    movesForRailcar.add(theMove);
                }
                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }

        // generate the Rgcs
        Coordinate[] coordinates = new Coordinate[numRgcs];

        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++)
        {
            coordinates[workerIdx] = new Coordinate(numRows / numRgcs * workerIdx * rowSpacing, 0.0);  // make sure the start coordinates are spaced apart
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, null, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, false);
    }

    /**
     * Uses the same seeded steps as the random alignment test, but the transfer zone x runs
     * against the railcar spacing.
     */
    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsRandomTZ() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Create the snapshot and related config provider
        int numTracks = 2;
        int numRgcs = 3;
        int numRows = 10;
        double rowSpacing = 100.0;

        // Seed 1 gives the same sequence as the random alignment test, so the track positions
        // match that test and only the transfer zone positions differ.
        Random generator = new Random(1);

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());

        // Set an output path.
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        // Set the kinematics
        configOverride.setMinSeparationDistanceInCm(10);
        configOverride.setKinematicConstants(new RgcKinematicConstants(.5, .5, .33, .67, 1, 1, 1, null));
        configOverride.setBoundingBoxWidthInCm(10);

        solveContext.setConfigProviderOverride(configOverride);

        // Generate the trains
        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        // Create the railcar and moves
        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
        {
            double distanceAlongTrack = 0.0;

            for (int i = 0; i < numRows; i++)
            {
                double value = generator.nextDouble();
                distanceAlongTrack = distanceAlongTrack + value * rowSpacing;

                // Invert the tz position
                double tzDistance = (1 - value) * 1000;

                Coordinate inTrackCoord = new Coordinate(distanceAlongTrack, rowSpacing * railTrackIdx);
                Coordinate inTzCoord = new Coordinate(tzDistance, rowSpacing * (numTracks + 1));

                IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);

                for (RgcMoveType moveType : RgcMoveType.values())
                {
                    if (moveType == RgcMoveType.NONE)
                    {
                        break;
                    }
                    IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
                    movesForRailcar.add(theMove);
                }
                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }

        // generate the Rgcs
        Coordinate[] coordinates = new Coordinate[numRgcs];

        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++)
        {
            coordinates[workerIdx] = new Coordinate(numRows / numRgcs * workerIdx * rowSpacing, 0.0);  // make sure the start coordinates are spaced apart
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(numRgcs, configOverride, startPositions, null, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, false);
    }
}
