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
 * Tests that build RGC scheduler problems with trains, railcars and moves, run the scheduler
 * without a database, and check the resulting row assignments and boundary indices.
 */
public class RgcSchedulerNoDbSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {


    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsExtendingCheRangeTestNullPointer() throws Exception {
        RgcProblemSnapshot snapshot = new RgcProblemSnapshot();
        IRgcModel model = snapshot.getModel();

        int nTracks = 7;
        int nRgcs = 2;
        int nRows = 11;
        double trackSpacing = 2000.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configurationProviderOverrides = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configurationProviderOverrides.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        solveContext.setConfigProviderOverride(configurationProviderOverrides);

        // Set up model data
        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel(model);

        // Set up rail tracks and trains
        IndexSet<IRgcRailTrack> railTracks = model.getRailTracks();
        IndexSet<IRgcTrain> trains = model.getTrains();

        // The counter gives this train id 0. The loop reassigns the variable before any use, so
        // only the trains created in the loop reach the model.
        RgcTrain train = new RgcTrain((long) atomicInteger.getAndIncrement());

        for (int i = 0; i < nTracks; ++i) {
            // Set up railtracks
            RgcRailTrack railTrack = new RgcRailTrack(Long.valueOf(atomicInteger.getAndIncrement()));
            railTracks.add(railTrack);

            // Set up trains
            train = new RgcTrain((long) atomicInteger.getAndIncrement());
            // The link is made in both directions, train to track here and track to train below,
            // so the model can be walked either way.
            train.getRailTracks().add(railTrack); // link the track to the train
            trains.add(train);

            // go add train to rail
            railTracks.getByIndex(i).getMutator().getTrains().add(train);
        }

        // This runs after the loop so that all nTracks tracks exist when their line strings are
        // laid out with the 2000 spacing.
        setTrackLineStrings(nTracks, model, trackSpacing);

        Coordinate xyLoc = new Coordinate(2100, 7000);
        Coordinate yzLoc = new Coordinate(2051.01, 0);

        // Each railcar gets its own one-move set. The move's xy location equals the railcar's
        // coordinate, and yzLoc is set separately for each move.
        IRgcRailcar railcar = createRailcar(model, 6, 6, atomicInteger, new Coordinate(2100, 7000));
        IndexSet<IRgcMove> moves = new IndexSet<>(0);

        IRgcMove move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        xyLoc = new Coordinate(3650.38, 7000);
        yzLoc = new Coordinate(3511.01, 0);

        railcar = createRailcar(model, 6, 6, atomicInteger, new Coordinate(3650.38, 7000));
        moves = new IndexSet<>(0);

        move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        xyLoc = new Coordinate(5200.76, 7000);
        yzLoc = new Coordinate(5336.01, 0);

        railcar = createRailcar(model, 6, 6, atomicInteger, new Coordinate(5200.76, 7000));
        moves = new IndexSet<>(0);

        move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);
        // Only this move and the one at x 8301.52 have their unit flagged as in the transfer zone.
        // All other units start outside it.
        move.getUnit().getMutator().setUnitInTransferZone();

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        xyLoc = new Coordinate(6200.76, 6000);
        yzLoc = new Coordinate(3146.01, 0);

        railcar = createRailcar(model, 5, 5, atomicInteger, new Coordinate(6200.76, 6000));
        moves = new IndexSet<>(0);

        move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        xyLoc = new Coordinate(6751.14, 7000);
        yzLoc = new Coordinate(6796, 0);

        railcar = createRailcar(model, 6, 6, atomicInteger, new Coordinate(6751.14, 7000));
        moves = new IndexSet<>(0);

        move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        xyLoc = new Coordinate(8301.52, 7000);
        yzLoc = new Coordinate(9351.01, 0);

        railcar = createRailcar(model, 6, 6, atomicInteger, new Coordinate(8301.52, 7000));
        moves = new IndexSet<>(0);

        move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);
        move.getUnit().getMutator().setUnitInTransferZone();

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        xyLoc = new Coordinate(10219.79, 7000);
        yzLoc = new Coordinate(9716.01, 0);

        railcar = createRailcar(model, 6, 6, atomicInteger, new Coordinate(10219.79, 7000));
        moves = new IndexSet<>(0);

        move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        xyLoc = new Coordinate(11182.28, 6000);
        yzLoc = new Coordinate(11176.01, 0);

        railcar = createRailcar(model, 5, 5, atomicInteger, new Coordinate(11182.28, 6000));
        moves = new IndexSet<>(0);

        // This is the only LOADBOTTOM move. Every other move in this test is LOADTOP.
        move = createMove(model, RgcMoveType.LOADBOTTOM, railcar, atomicInteger, xyLoc, yzLoc, 1l);

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        xyLoc = new Coordinate(11870.76, 7000);
        yzLoc = new Coordinate(11906.01, 0);

        railcar = createRailcar(model, 6, 6, atomicInteger, new Coordinate(11870.76, 7000));
        moves = new IndexSet<>(0);

        move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        xyLoc = new Coordinate(12185.76, 7000);
        yzLoc = new Coordinate(18476.01, 0);

        railcar = createRailcar(model, 6, 6, atomicInteger, new Coordinate(12185.76, 7000));
        moves = new IndexSet<>(0);

        move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        xyLoc = new Coordinate(14109.8, 7000);
        yzLoc = new Coordinate(8621.01, 0);

        railcar = createRailcar(model, 6, 6, atomicInteger, new Coordinate(14109.8, 7000));
        moves = new IndexSet<>(0);

        move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        Coordinate[] startPoints = new Coordinate[nRgcs];
        for (int i = 0; i < nRgcs; i++) {
            // Spreads the RGC start points along x using integer division: 11 / 2 = 5, so RGC 0
            // starts at x = 0 and RGC 1 at x = 5 * 1 * 2000 = 10000. Changing nRows to an even
            // value or changing nRgcs moves these starts.
            startPoints[i] = new Coordinate((nRows / nRgcs) * i * trackSpacing, 0);
        }

        CoordinateSequence startCoordinates = new CoordinateArraySequence(startPoints);
        createWorkers(nRgcs, configurationProviderOverrides, startCoordinates, null, model);

        // One zone per RGC, in worker order. The zones overlap between 12453 and 16103, so moves
        // in that band fall within reach of both RGCs.
        double[][] cheZones = {
                {0, 16103},
                {12453, 29973}
        };

        // setting range the RGC can dig
        Map<IRgcWorker, List<Double>> cheRanges = setCheRangesForTest(model, cheZones);

        // setting class being used to generate snapshot
        setCalculators(model, snapshot, configurationProviderOverrides, cheRanges);

        // The scheduler is run on the snapshot built above, so every model change must be finished
        // before this property is set.
        solveContext.setProperty("PREPOPULATED_SNAPSHOT", snapshot);

        ISolveStatusEvent solveStatusEvent = runRgcScheduler(solveContext);
        // The cast assumes the scheduler reports an RgcSchedulerSolveCompletionEvent. Any other
        // event type throws ClassCastException here.
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", solveStatusEvent.isSuccess());

        runAssertions(completionEvent, false);

        RgcStatus rgc1Status = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc2Status = completionEvent.getRgcStatusList().get(1);


        // Each boundary list holds one entry per track, seven here. RGC 0 covers rows 0 to 5 on
        // every track except track 5, where it is held to row 3.
        assertTrue("Row Boundary Index Error", rgc1Status.getStartRowBoundaryIndices().get(0) == 0
                && rgc1Status.getEndRowBoundaryIndices().get(0) == 5);

        assertTrue("Row Boundary Index Error", rgc1Status.getStartRowBoundaryIndices().get(1) == 0
                && rgc1Status.getEndRowBoundaryIndices().get(1) == 5);

        assertTrue("Row Boundary Index Error", rgc1Status.getStartRowBoundaryIndices().get(2) == 0
                && rgc1Status.getEndRowBoundaryIndices().get(2) == 5);

        assertTrue("Row Boundary Index Error", rgc1Status.getStartRowBoundaryIndices().get(3) == 0
                && rgc1Status.getEndRowBoundaryIndices().get(3) == 5);

        assertTrue("Row Boundary Index Error", rgc1Status.getStartRowBoundaryIndices().get(4) == 0
                && rgc1Status.getEndRowBoundaryIndices().get(4) == 5);

        assertTrue("Row Boundary Index Error", rgc1Status.getStartRowBoundaryIndices().get(5) == 3
                && rgc1Status.getEndRowBoundaryIndices().get(5) == 3);

        assertTrue("Row Boundary Index Error", rgc1Status.getStartRowBoundaryIndices().get(6) == 0
                && rgc1Status.getEndRowBoundaryIndices().get(6) == 5);


        // RGC 1 covers rows 6 to 10 on every track except track 5, where it is held to row 7.
        // Together with RGC 0 this spans all 11 rows, 0 to 10.
        assertTrue("Row Boundary Index Error", rgc2Status.getStartRowBoundaryIndices().get(0) == 6
                && rgc2Status.getEndRowBoundaryIndices().get(0) == 10);

        assertTrue("Row Boundary Index Error", rgc2Status.getStartRowBoundaryIndices().get(1) == 6
                && rgc2Status.getEndRowBoundaryIndices().get(1) == 10);

        assertTrue("Row Boundary Index Error", rgc2Status.getStartRowBoundaryIndices().get(2) == 6
                && rgc2Status.getEndRowBoundaryIndices().get(2) == 10);

        assertTrue("Row Boundary Index Error", rgc2Status.getStartRowBoundaryIndices().get(3) == 6
                && rgc2Status.getEndRowBoundaryIndices().get(3) == 10);

        assertTrue("Row Boundary Index Error", rgc2Status.getStartRowBoundaryIndices().get(4) == 6
                && rgc2Status.getEndRowBoundaryIndices().get(4) == 10);

        assertTrue("Row Boundary Index Error", rgc2Status.getStartRowBoundaryIndices().get(5) == 7
                && rgc2Status.getEndRowBoundaryIndices().get(5) == 7);

        assertTrue("Row Boundary Index Error", rgc2Status.getStartRowBoundaryIndices().get(6) == 6
                && rgc2Status.getEndRowBoundaryIndices().get(6) == 10);
    }

    public void testRgcSchedulerStrategyWithLoadsAndDischargesMoreRGCsThanNeeded() throws Exception {
        RgcProblemSnapshot snapshot = new RgcProblemSnapshot();
        IRgcModel model = snapshot.getModel();

        int nTracks = 5;
        int nRgcs = 10;
        int nLoadsDischargesPerTrack = 5;
        double trackSpacing = 100.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configurationProviderOverrides = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configurationProviderOverrides.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // The separation distance and bounding box width are both set to 10 cm, far below the 100
        // spacing between tracks.
        configurationProviderOverrides.setMinSeparationDistanceInCm(10.0);
        configurationProviderOverrides.setBoundingBoxWidthInCm(10.0);
        solveContext.setConfigProviderOverride(configurationProviderOverrides);

        // Ten RGCs serve only five tracks, so the expected outcome is that the surplus RGCs stay
        // idle.
        initializeTestDataWithDualMoveType(model, nTracks, nRgcs, nLoadsDischargesPerTrack, configurationProviderOverrides, trackSpacing);

        // Passing null means no CHE ranges are given, unlike the first test, which sets explicit
        // zones.
        setCalculators(model, snapshot, configurationProviderOverrides, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", snapshot);

        ISolveStatusEvent solveStatusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", solveStatusEvent.isSuccess());

        runAssertions(completionEvent, false);
        
        RgcStatus rgc5 = completionEvent.getRgcStatusList().get(5);
        RgcStatus rgc6 = completionEvent.getRgcStatusList().get(6);
        RgcStatus rgc7 = completionEvent.getRgcStatusList().get(7);
        RgcStatus rgc8 = completionEvent.getRgcStatusList().get(8);
        RgcStatus rgc9 = completionEvent.getRgcStatusList().get(9);

        // A row start and end of -1 mark an RGC with no assignment. RGCs 5 through 9 must all
        // report it.
        assertTrue("RGC5 should not be assigned any work", rgc5.getRowStart() == -1 && rgc5.getRowEnd() == -1);
        assertTrue("RGC6 should not be assigned any work", rgc6.getRowStart() == -1 && rgc6.getRowEnd() == -1);
        assertTrue("RGC7 should not be assigned any work", rgc7.getRowStart() == -1 && rgc7.getRowEnd() == -1);
        assertTrue("RGC8 should not be assigned any work", rgc8.getRowStart() == -1 && rgc8.getRowEnd() == -1);
        assertTrue("RGC9 should not be assigned any work", rgc9.getRowStart() == -1 && rgc9.getRowEnd() == -1);
    }


    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsOnlySingleTz() throws Exception {
        RgcProblemSnapshot snapshot = new RgcProblemSnapshot();
        IRgcModel model = snapshot.getModel();

        int nTracks = 1;
        int nRgcs = 2;
        int nLoadsDischargesPerTrack = 10;
        double trackSpacing = 10;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configurationProviderOverrides = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configurationProviderOverrides.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configurationProviderOverrides.setMinSeparationDistanceInCm(10.0);
        // The same kinematic constants are used in both single-transfer-zone tests, so the two
        // differ only in loadOffsetDist.
        configurationProviderOverrides.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 1.0, 1.0, 1.0, null));
        configurationProviderOverrides.setBoundingBoxWidthInCm(10.0);
        solveContext.setConfigProviderOverride(configurationProviderOverrides);

        // With an offset of 45, the work is expected to split evenly: rows 0 to 4 go to RGC 0 and
        // rows 5 to 9 to RGC 1.
        double loadOffsetDist = 45;

        initializeTestDataWithAllMoveTypesWithRegularSpacingAndSingleTz(model, nTracks, nRgcs, nLoadsDischargesPerTrack, configurationProviderOverrides, trackSpacing, loadOffsetDist);

        setCalculators(model, snapshot, configurationProviderOverrides, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", snapshot);

        ISolveStatusEvent solveStatusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", solveStatusEvent.isSuccess());

        runAssertions(completionEvent, false);
        
        RgcStatus rgc1Status = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc2Status = completionEvent.getRgcStatusList().get(1);

        // The ten rows per track number 0 to 9, so these two ranges cover every row exactly once.
        assertTrue("RGC0 should assigned rows 0 to 4", rgc1Status.getRowStart() == 0 && rgc1Status.getRowEnd() == 4);
        assertTrue("RGC1 should assigned rows 5 to 9", rgc2Status.getRowStart() == 5 && rgc2Status.getRowEnd() == 9);
    }
    
    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsOnlySingleTzAtStart() throws Exception {
        RgcProblemSnapshot snapshot = new RgcProblemSnapshot();
        IRgcModel model = snapshot.getModel();

        int nTracks = 1;
        int nRgcs = 2;
        int nLoadsDischargesPerTrack = 10;
        double trackSpacing = 10;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configurationProviderOverrides = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configurationProviderOverrides.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configurationProviderOverrides.setMinSeparationDistanceInCm(10.0);
        configurationProviderOverrides.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 1.0, 1.0, 1.0, null));
        configurationProviderOverrides.setBoundingBoxWidthInCm(10.0);
        solveContext.setConfigProviderOverride(configurationProviderOverrides);

        // With an offset of 0, the expected result is that RGC 0 takes all ten rows and RGC 1
        // stays idle.
        double loadOffsetDist = 0;

        initializeTestDataWithAllMoveTypesWithRegularSpacingAndSingleTz(model, nTracks, nRgcs, nLoadsDischargesPerTrack, configurationProviderOverrides, trackSpacing, loadOffsetDist);

        setCalculators(model, snapshot, configurationProviderOverrides, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", snapshot);

        ISolveStatusEvent solveStatusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", solveStatusEvent.isSuccess());

        runAssertions(completionEvent, false);
        
        RgcStatus rgc1Status = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc2Status = completionEvent.getRgcStatusList().get(1);

        // RGC 0 must span rows 0 to 9, and RGC 1 must report the -1 pair for no assignment.
        assertTrue("RGC0 should assigned rows 0 to 9", rgc1Status.getRowStart() == 0 && rgc1Status.getRowEnd() == 9);
        assertTrue("RGC1 should not be assigned any work", rgc2Status.getRowStart() == -1 && rgc2Status.getRowEnd() == -1);
    }

}
