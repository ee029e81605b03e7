package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scheduler scenarios built without a database: three tracks of rows at fixed spacing, with loads
 * whose units start in the transfer zone. Each test checks the EMT order of composite moves in the
 * rail alignment move matrix.
 */
public class RgcSchedulerNoDbSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {
    
    /**
     * Tests that a load move whose unit starts in the transfer zone is scheduled before the discharge and the
     * other load move of its row.
     */
    public void testRgcSchedulerStrategyUnitsAlreadyInTransferZone()
            throws Exception {

        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 3;
        int numRgcs = 2;
        int numRows = 2;
        // With one move per platform, the counter below resets on every row, so each row on each
        // track gets its own railcar.
        int movesPerPlatform = 1;
        double rowSpacing = 1.0;
        
        RgcSchedulerSolveContext solveContext = createSolveContext(model);
      
        RgcTestConfigurationProvider configOverride =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        
        //Set kinematic constants
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5,0.5,0.33,0.67,
                0.5,0.5,1.0,null));
        
        configOverride.setMinSeparationDistanceInCm(1);
        configOverride.setBoundingBoxWidthInCm(00.0);
 
        solveContext.setConfigProviderOverride(configOverride);

        // A single counter is passed to every create helper in this test.
        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);
        
        IRgcRailcar theRailCar = null;
        int moveCountPerPlatform = 0;
        IndexSet<IRgcMove> movesForRailcar = null;
        List<IRgcMove> firstMoves = new ArrayList<IRgcMove>();
        
        // Create positions and moves. INBOUND AND OUTBOUND TRAINS.  Create moves one track at a time.
        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            for (int i=0; i < numRows; i++) {                
                // x follows the row and y follows the track, so every track shares the same row
                // positions.
                Coordinate inTrackCoord = new Coordinate(rowSpacing*i, rowSpacing*railTrackIdx);
                // The transfer zone lies beyond the last track: with 3 tracks and spacing 1.0, row
                // 1 maps to track point (1.0, 2.0) on track 2 and to transfer zone point (1.0,
                // 4.0).
                Coordinate inTzCoord = new Coordinate(rowSpacing*i, rowSpacing*(numTracks+1));
                
                //Create a rail car at the beginning of every platform.
                if (moveCountPerPlatform == 0){
                    theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
        
                    movesForRailcar = new IndexSet<IRgcMove>(0);
                }
           
                RgcMoveType moveType;
                IRgcMove theMove;
                
                if (railTrackIdx == 1) {
                    moveType = RgcMoveType.LOADBOTTOM;
                    theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
                    // Only track 1 units start in the transfer zone; the track 2 loads below are
                    // otherwise identical, which lets the ordering assertions tell the two apart.
                    theMove.getUnit().getMutator().setUnitInTransferZone();
                }
                else if (railTrackIdx == 2) {
                    moveType = RgcMoveType.LOADBOTTOM;
                    theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
                }
                else {
                    moveType = RgcMoveType.DISCHARGEBOTTOM;
                    theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
                }
              
                movesForRailcar.add(theMove);
                
                if (railTrackIdx == 1) {
                    firstMoves.add(theMove);
                }
                
                moveCountPerPlatform++;
                // When the platform is full the railcar receives its move set and the next row
                // starts a new railcar. Moves must be added to movesForRailcar before this point.
                if (moveCountPerPlatform == movesPerPlatform) {
                    theRailCar.getMutator().setMoves(movesForRailcar);
                    moveCountPerPlatform = 0;
                }
            }
        }
        
        // Create workers
        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
            // numRows/numRgcs is integer division. With 2 rows and 2 RGCs the workers start at x
            // 0.0 and 1.0, one per row. With 1 RGC the only worker starts at x 0.0. An uneven
            // split such as 3/2 truncates to 1.
            coordinates[workerIdx] = new Coordinate((numRows/numRgcs)*workerIdx*rowSpacing,0);
        }
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        
        createWorkers(numRgcs, configOverride, startPositions, null, model);
     
        // Create max/min heights for CHEs
        double[][] cheZones = {{0,30},{0,31},{0,32}};
        
        // Runs after createWorkers because the returned ranges are keyed by worker.
        Map<IRgcWorker, List<Double>> cheRangesForTest =setCheRangesForTest(model, cheZones);

        // Calculators are set only once the moves, workers and CHE ranges exist in the model.
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);
        
        // The scheduler is handed this hand-built snapshot, so every setup step above must be
        // finished before the run.
        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        
        RgcSchedulerSolveCompletionEvent completionEvent =
                (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        // Perform assertions
        runAssertions(completionEvent, false);
        
        // The move matrix is read from the rail alignment calculator of the completion event's
        // original snapshot. The cast assumes that calculator is registered under NAME_KEY.
        RailAlignmentCalculator railAlignmentCalculator =
                (RailAlignmentCalculator)completionEvent.getOriginalSnapshot().getCalculators().getByName(
                        IRailAlignmentCalculator.NAME_KEY);
        
        IRgcSchedulerMoveMatrix moveMatrix = railAlignmentCalculator.getMoveMatrix();
        
        for (IRgcMove firstMove : firstMoves) {
            RgcCompositeMoveData compositeFirstMoveData =
                    railAlignmentCalculator.getMoveMatrix().lookupCompositeMove(firstMove);
            
            // The row index ties the transfer zone load to the discharge and plain load built at
            // the same x position.
            int rowIdx = compositeFirstMoveData.getRowIndex();
        
            double firstMoveEmt = compositeFirstMoveData.getFirstEmt();
            // Index 0 matches the railTrackIdx on which the discharge moves were built, so this is
            // the discharge of the same row as the transfer zone load.
            double dischargeEmt = moveMatrix.getCompositeMove(rowIdx, 0, RgcMoveType.DISCHARGEBOTTOM).getFirstEmt();
            
            assertTrue("Load move in Tz must occur first", firstMoveEmt < dischargeEmt);
            
            // Index 2 matches the track holding the plain loads. Together with the check above,
            // this requires the order: transfer zone load, discharge, then plain load.
            double loadEmt = moveMatrix.getCompositeMove(rowIdx, 2, RgcMoveType.LOADBOTTOM).getFirstEmt();
            assertTrue("Load move in Tz must occur first", (firstMoveEmt < loadEmt) && (dischargeEmt < loadEmt));
        }
    }

    
    /**
     * Tests that twin load moves whose units start in the transfer zone are scheduled before the discharge and the
     * other load move of their row.
     */
    public void testRgcSchedulerStrategyTwinLoadsAlreadyInTransferZone()
            throws Exception {

        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 3;
        int numRgcs = 2;
        int numRows = 2;
        int movesPerPlatform = 1;
        double rowSpacing = 1.0;
        
        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configOverride =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        
        //Set kinematic constants
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5,0.5,0.33,0.67,
                0.5,0.5,1.0,null));
        
        configOverride.setMinSeparationDistanceInCm(1);
        configOverride.setBoundingBoxWidthInCm(00.0); 
        
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        IRgcRailcar theRailCar = null;
        int moveCountPerPlatform = 0;
        IndexSet<IRgcMove> movesForRailcar = null;
        List<IRgcMove> firstMoves = new ArrayList<IRgcMove>();
        
        // Create positions and moves. INBOUND AND OUTBOUND TRAINS.  Create moves one track at a time.
        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            for (int i=0; i < numRows; i++) {                
                Coordinate inTrackCoord = new Coordinate(rowSpacing*i, rowSpacing*railTrackIdx);
                Coordinate inTzCoord = new Coordinate(rowSpacing*i, rowSpacing*(numTracks+1));
                
                //Create a rail car at the beginning of every platform.
                if (moveCountPerPlatform == 0){
                    theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
        
                    movesForRailcar = new IndexSet<IRgcMove>(0);
                }
           
                IRgcMove theMove;
                
                if (railTrackIdx == 1) {
                    RgcMoveType moveType = RgcMoveType.LOADBOTTOM;
                    theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
                    theMove.getUnit().getMutator().setUnitInTransferZone();
                    
                    // The twin sits half a row spacing further along the same track, for example x
                    // 1.5 for row 1, and shares the row's transfer zone coordinate.
                    IRgcMove twinMove = createMove(
                            model, moveType, theRailCar, atomicInteger, new Coordinate(rowSpacing*i + 0.5, rowSpacing*railTrackIdx), 
                            inTzCoord, 1);
                    
                    twinMove.getUnit().getMutator().setUnitInTransferZone();
                    
                    // Both moves are flagged as twins and linked in both directions; each must
                    // point back to the other.
                    theMove.getMutator().setMoveIsTwin();
                    twinMove.getMutator().setMoveIsTwin();
                    theMove.getMutator().setTwinMove(twinMove);
                    twinMove.getMutator().setTwinMove(theMove);
                    
                    // The twin goes in ahead of theMove on the same railcar, so each track-1
                    // railcar carries both halves of the pair.
                    movesForRailcar.add(twinMove);
                }
                else if (railTrackIdx == 2) {
                    RgcMoveType moveType = RgcMoveType.LOADBOTTOM;
                    theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(rowSpacing*i, rowSpacing*railTrackIdx),
                            new Coordinate(rowSpacing*i, rowSpacing*(numTracks+1)), 1);
                }
                else {
                    RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
                    theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(rowSpacing*i, rowSpacing*railTrackIdx),
                            new Coordinate(rowSpacing*i, rowSpacing*(numTracks+1)), 1);
                }
              
                movesForRailcar.add(theMove);
                
                if (railTrackIdx == 1) {
                    firstMoves.add(theMove);
                    // getTwinMove returns the twinMove linked above, so both halves are looked up
                    // and both are checked against the same row.
                    firstMoves.add(theMove.getTwinMove());
                }
                                
                moveCountPerPlatform++;
                if (moveCountPerPlatform == movesPerPlatform) {
                    theRailCar.getMutator().setMoves(movesForRailcar);
                    moveCountPerPlatform = 0;
                }
            }
        }
        
        // Create workers
        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
            coordinates[workerIdx] = new Coordinate((numRows/numRgcs)*workerIdx*rowSpacing, 0);
        }
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        
        createWorkers(numRgcs, configOverride, startPositions, null, model);
     
        // Create max/min heights for CHEs
        double[][] cheZones = {{0,30},{0,31},{0,32}};
        
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);
        
        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        
        RgcSchedulerSolveCompletionEvent completionEvent =
                (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        // Perform assertions
        runAssertions(completionEvent, false);
        
        RailAlignmentCalculator railAlignmentCalculator =
                (RailAlignmentCalculator)completionEvent.getOriginalSnapshot().getCalculators().getByName(
                        IRailAlignmentCalculator.NAME_KEY);
        
        IRgcSchedulerMoveMatrix moveMatrix = railAlignmentCalculator.getMoveMatrix();
        
        for (IRgcMove firstMove : firstMoves) {
            RgcCompositeMoveData compositeFirstMoveData =
                    railAlignmentCalculator.getMoveMatrix().lookupCompositeMove(firstMove);
            
            int rowIdx = compositeFirstMoveData.getRowIndex();
            
            // A twin composite carries two EMTs; taking the larger means the later of the two
            // halves must still come before the discharge and the plain load.
            double firstMoveEmt = Math.max(compositeFirstMoveData.getFirstEmt(), compositeFirstMoveData.getSecondEmt()); 
            double dischargeEmt = moveMatrix.getCompositeMove(rowIdx, 0, RgcMoveType.DISCHARGEBOTTOM).getFirstEmt();
            
            assertTrue("Load move in Tz must occur first", firstMoveEmt < dischargeEmt);
            
            double loadEmt = moveMatrix.getCompositeMove(rowIdx, 2, RgcMoveType.LOADBOTTOM).getFirstEmt();
            assertTrue("Load move in Tz must occur first", (firstMoveEmt < loadEmt) && (dischargeEmt < loadEmt));
        }
    }
    
    /**
     * Tests that the RGC scheduler's selected assignment and solution respect the leveling off constraint
     * when a load unit starts in the transfer zone.
     */
    public void testRgcSchedulerStrategyUnitsAlreadyInTransferZoneButInvalidDueToLevelingOffConstraint()
            throws Exception {

        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 3;
        // A single RGC handles every row in this scenario.
        int numRgcs = 1;
        int numRows = 2;
        int movesPerPlatform = 1;
        double rowSpacing = 1.0;
        
        RgcSchedulerSolveContext solveContext = createSolveContext(model);
      
        RgcTestConfigurationProvider configOverride =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        
        //Set kinematic constants
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5,0.5,0.33,0.67,
                0.5,0.5,1.0,null));
        
        configOverride.setMinSeparationDistanceInCm(1);
        configOverride.setBoundingBoxWidthInCm(00.0);
 
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);
        
        IRgcRailcar theRailCar = null;
        int moveCountPerPlatform = 0;
        IndexSet<IRgcMove> movesForRailcar = null;
        List<IRgcMove> firstMoves = new ArrayList<IRgcMove>();
        
        // Create positions and moves. INBOUND AND OUTBOUND TRAINS.  Create moves one track at a time.
        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            for (int i=0; i < numRows; i++) {                
                Coordinate inTrackCoord = new Coordinate(rowSpacing*i, rowSpacing*railTrackIdx);
                Coordinate inTzCoord = new Coordinate(rowSpacing*i, rowSpacing*(numTracks+1));
                
                //Create a rail car at the beginning of every platform.
                if (moveCountPerPlatform == 0){
                    theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
        
                    movesForRailcar = new IndexSet<IRgcMove>(0);
                }
           
                RgcMoveType moveType;
                IRgcMove theMove;
                
                if (railTrackIdx == 1) {
                    moveType = RgcMoveType.LOADBOTTOM;
                    theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
                    theMove.getUnit().getMutator().setUnitInTransferZone();
                    
                }
                else {
                    moveType = RgcMoveType.DISCHARGEBOTTOM;
                    theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
                }
              
                movesForRailcar.add(theMove);
                
                // Adds a second, discharge move to the same railcar on row 1 of track 1, at the
                // same coordinates as that row's load. It goes in before the railcar's moves are
                // set below.
                if (railTrackIdx == 1 && i == 1) {
                    moveType = RgcMoveType.DISCHARGEBOTTOM;
                    theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(rowSpacing*i, rowSpacing*railTrackIdx),
                            new Coordinate(rowSpacing*i, rowSpacing*(numTracks+1)), 1);
                    movesForRailcar.add(theMove);
                }
                
                // The extra discharge above reassigns moveType and theMove, so on row 1 of track 1
                // this check sees DISCHARGEBOTTOM and that row's load is not collected; firstMoves
                // ends up holding only the row-0 load.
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
        
        // Create workers
        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
            coordinates[workerIdx] = new Coordinate((numRows/numRgcs)*workerIdx*rowSpacing,0);
        }
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        
        createWorkers(numRgcs, configOverride, startPositions, null, model);
     
        // Create max/min heights for CHEs
        double[][] cheZones = {{0,30},{0,31},{0,32}};
        
        Map<IRgcWorker, List<Double>> cheRangesForTest =setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);
        
        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        
        RgcSchedulerSolveCompletionEvent completionEvent =
                (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        // Perform assertions
        runAssertions(completionEvent, false);
        
        RailAlignmentCalculator railAlignmentCalculator =
                (RailAlignmentCalculator)completionEvent.getOriginalSnapshot().getCalculators().getByName(
                        IRailAlignmentCalculator.NAME_KEY);
        
        IRgcSchedulerMoveMatrix moveMatrix = railAlignmentCalculator.getMoveMatrix();
        
        for (IRgcMove firstMove : firstMoves) {
            RgcCompositeMoveData compositeFirstMoveData =
                    railAlignmentCalculator.getMoveMatrix().lookupCompositeMove(firstMove);
            
            int rowIdx = compositeFirstMoveData.getRowIndex();
        
            double firstMoveEmt = compositeFirstMoveData.getFirstEmt();
            double dischargeEmt1 = moveMatrix.getCompositeMove(rowIdx, 0, RgcMoveType.DISCHARGEBOTTOM).getFirstEmt();
        
            // This test expects the opposite order to the first test: the transfer zone load must
            // not come before the discharge on track 0 of its row.
            assertFalse("Load move in Tz must occur first", firstMoveEmt < dischargeEmt1);
            
            // In this test track 2 holds discharges, not loads, so index 2 is looked up as
            // DISCHARGEBOTTOM.
            double dischargeEmt2 = moveMatrix.getCompositeMove(rowIdx, 2, RgcMoveType.DISCHARGEBOTTOM).getFirstEmt();
            assertFalse("Load move in Tz must occur first", firstMoveEmt < dischargeEmt2);
        }
    }
}
