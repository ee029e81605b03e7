/*
 * Builds small in-memory rgc scheduling problems by hand and runs the scheduler on them. Some
 * tests check that it reports failure when the che zones cannot keep the workers apart; the others
 * check which workers receive moves when it succeeds. Every test follows the same order: create a
 * snapshot and its model, make a solve context and a configuration override, fill the model with
 * tracks, railcars, moves and workers, then build per-worker che ranges and calculators. The
 * snapshot is then stored on the context under PREPOPULATED_SNAPSHOT, the scheduler is run, and
 * the returned status event is inspected. Each che zone is a {start, end} pair listed in worker
 * order, and the assertions read results back by the same worker index.
 */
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

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * This class tests infeasible problem instances.
 *
 */
public class RgcSchedulerNoDbFeasibilitySaTestSuite extends BasicRgcSchedulerNoDbSaTestCase
{
    /**
     * Passes the test name to the base case; each test later calls getTestName() to build the
     * output path for its run.
     */
    public RgcSchedulerNoDbFeasibilitySaTestSuite( @NotNull String inTestName )
    {
        super( inTestName );
    }


    /**
     * Test rgc scheduler where the allowed che zone is too tight.
     *
     * @throws Exception if there is an un-caught exception
     */
    public void testRgcSchedulerStrategyInfeasibleCheZone() throws Exception
    {
        // Each test builds its own snapshot, so no model state carries from one test to the next;
        // the model it owns is filled below and the same snapshot is later handed to the solve
        // context.
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Ten tracks by 100 rows with two workers; a row spacing of 1 keeps the generated grid
        // compact, so the che zones below are compared against small coordinates.
        int numTracks = 10;
        int numRgcs = 2;
        int numRows = 100;
        double rowSpacing = 1;

        // The context is created from the model before any data is added to it; it is the only
        // argument runRgcScheduler receives at the end.
        RgcSchedulerSolveContext solveContext = createSolveContext( model );
        // The override starts from the default scheduler provider, and the setters below replace
        // individual settings on it.
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider( RgcTestUtils.getDefaultRgcSchedulerConfigProvider() );
        // A 10 cm separation is the quantity the two che zones below are too narrow to honour.
        configOverride.setMinSeparationDistanceInCm( 10.0 );
        configOverride.setBoundingBoxWidthInCm( 0.0 );
        // The output path is keyed by the test name.
        configOverride.setOutputPath( RgcTestUtils.getDefaultOutputPath( getTestName() ) );
        // The same override object is also passed to the data and calculator builders below, so
        // the context and those builders all read one set of settings.
        solveContext.setConfigProviderOverride( configOverride );

        // Generates the yard in one call from the track, worker and row counts, the override, the
        // single move type "RDSC" and the row spacing.
        initializeTestDataWithSingleMoveType( model, numTracks, numRgcs, numRows, configOverride, "RDSC", rowSpacing );

        // Worker 0 may range over 0 to 5 and worker 1 over 0 to 9, so the widest gap the pair can
        // hold is 9 - 0 = 9, one short of the 10 cm separation; no placement satisfies both zones
        // and the separation.
        double[][] cheZones = {{0.0, 5.0}, {0.0, 9.0}};
        // setCheRangesForTest is called only after the model holds its workers, because the map it
        // returns is keyed by worker; that map is what setCalculators receives next.
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest( model, cheZones );
        setCalculators( model, problemSnapshot, configOverride, cheRangesForTest );

        // runRgcScheduler is given only the context, so this property is how the prepared snapshot
        // and its model reach the scheduler.
        solveContext.setProperty( "PREPOPULATED_SNAPSHOT", problemSnapshot );

        ISolveStatusEvent statusEvent = runRgcScheduler( solveContext );

        // Failure alone is not enough: the message check on the next line pins the failure to the
        // separation-versus-span check, so a failure raised for any other reason still fails the
        // test.
        assertTrue( statusEvent.isFailure() );
        assertTrue( statusEvent.getMessages().toString().contains( "There are too many rgcs and not enough total che span to guarantee minimum separation distance." ) );
    }


    /**
     * Test rgc scheduler where the allowed che zone is too tight.
     *
     * @throws Exception if there is an un-caught exception
     */
    public void testRgcSchedulerStrategyInfeasibleCheZoneThreeWorkers() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 10;
        // Same setup as the two-worker test with one more worker; only the che zones change.
        int numRgcs = 3;
        int numRows = 100;
        double rowSpacing = 1;

        RgcSchedulerSolveContext solveContext = createSolveContext( model );
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider( RgcTestUtils.getDefaultRgcSchedulerConfigProvider() );
        configOverride.setMinSeparationDistanceInCm( 10.0 );
        configOverride.setBoundingBoxWidthInCm( 0.0 );
        configOverride.setOutputPath( RgcTestUtils.getDefaultOutputPath( getTestName() ) );
        solveContext.setConfigProviderOverride( configOverride );

        initializeTestDataWithSingleMoveType( model, numTracks, numRgcs, numRows, configOverride, "RDSC", rowSpacing );

        // With a 10 cm separation the three workers must be at least 10 apart in order. Worker 0
        // is at most 5, so worker 1 must be at 15 or more, which in its 20-to-25 zone means at
        // least 20. Worker 2 then needs 30 or more, but its zone ends at 26, so the problem cannot
        // be met.
        double[][] cheZones = {{0.0, 5.0}, {20.0, 25.0}, {21.0, 26.0}};
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest( model, cheZones );
        setCalculators( model, problemSnapshot, configOverride, cheRangesForTest );

        solveContext.setProperty( "PREPOPULATED_SNAPSHOT", problemSnapshot );

        ISolveStatusEvent statusEvent = runRgcScheduler( solveContext );

        assertTrue( statusEvent.isFailure() );
        assertTrue( statusEvent.getMessages().toString().contains( "There are too many rgcs and not enough total che span to guarantee minimum separation distance." ) );
    }


    /**
     * Test rgc scheduler where the allowed che zone is too tight.
     *
     * @throws Exception if there is an un-caught exception
     */
    public void testRgcSchedulerStrategyInfeasibleCheZoneFiveWorkers() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 10;
        // Five workers over the same ten tracks and 100 rows as above.
        int numRgcs = 5;
        int numRows = 100;
        // Rows are 100 apart here instead of 1, so the grid stretches a hundred times further than
        // in the two tests above.
        double rowSpacing = 100;

        RgcSchedulerSolveContext solveContext = createSolveContext( model );
        // Unlike the other infeasibility tests, no separation distance is set here, so the default
        // provider's separation decides the outcome.
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider( RgcTestUtils.getDefaultRgcSchedulerConfigProvider() );
        configOverride.setBoundingBoxWidthInCm( 0.0 );
        configOverride.setOutputPath( RgcTestUtils.getDefaultOutputPath( getTestName() ) );
        solveContext.setConfigProviderOverride( configOverride );

        initializeTestDataWithSingleMoveType( model, numTracks, numRgcs, numRows, configOverride, "RDSC", rowSpacing );

        // All five zones end at 1000 but start only 1 apart, at 0 through 4; the expected message
        // shows that the default separation cannot be met across five workers within these ranges.
        double[][] cheZones = {{0.0, 1000.0}, {1, 1000.0}, {2.0, 1000.0}, {3.0, 1000.0}, {4.0, 1000.0}};
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest( model, cheZones );
        setCalculators( model, problemSnapshot, configOverride, cheRangesForTest );

        solveContext.setProperty( "PREPOPULATED_SNAPSHOT", problemSnapshot );

        ISolveStatusEvent statusEvent = runRgcScheduler( solveContext );

        assertTrue( statusEvent.isFailure() );
        assertTrue( statusEvent.getMessages().toString().contains( "There are too many rgcs and not enough total che span to guarantee minimum separation distance." ) );
    }


    /**
     * Test rgc scheduler where the middle RGC gets work.
     *
     * @throws Exception if there is an un-caught exception
     */
    public void testRgcSchedulerMiddleRgcGetsWork() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // One track and three workers, with no row count because the railcars and moves are built
        // by hand below rather than generated.
        int numTracks = 1;
        int numRgcs = 3;
        double rowSpacing = 1;

        RgcSchedulerSolveContext solveContext = createSolveContext( model );
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider( RgcTestUtils.getDefaultRgcSchedulerConfigProvider() );
        configOverride.setOutputPath( RgcTestUtils.getDefaultOutputPath( getTestName() ) );
        configOverride.setMinSeparationDistanceInCm( 10.0 );
        // The same kinematic constants are passed in all six hand-built single-track tests, so
        // only the railcar positions and che zones differ between them.
        configOverride.setKinematicConstants( new RgcKinematicConstants( 0.5, 0.5, 0.33, 0.67, 1.0, 1.0, 1.0, null ) );
        configOverride.setBoundingBoxWidthInCm( 0.0 );

        solveContext.setConfigProviderOverride( configOverride );

        // One counter instance is passed to every builder call below, so all of them share its
        // state.
        AtomicInteger atomicInteger = new AtomicInteger();

        // setUpModel runs before assignTrainsToTracks, and both run before any railcar is created
        // against this model.
        setUpModel( model );
        assignTrainsToTracks( numTracks, model, rowSpacing, atomicInteger );


        // A single railcar at x = 10, which is exactly where worker 1 starts (workers sit at 0, 10
        // and 20).
        IRgcRailcar theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 10.0, 0.0 ) );
        // The set is filled first and only then installed on the railcar with setMoves.
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);

        // The move runs from (10, 0) to (10, rowSpacing * numTracks) = (10, 1), so it stays on x =
        // 10 along its whole length.
        IRgcMove theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 10.0 , rowSpacing * 0.0 ), new Coordinate( 10.0, rowSpacing * (double)numTracks ), 1 );
        movesForRailcar.add( theMove );

        theRailCar.getMutator().setMoves( movesForRailcar );


        // Worker i starts at x = 10 * i, giving 0, 10 and 20, so neighbours begin exactly the 10
        // cm separation apart; the int product is widened to double by the Coordinate constructor.
        Coordinate[] coordinates = new Coordinate[numRgcs];
        for ( int workerIdx = 0; workerIdx < numRgcs; ++workerIdx )
        {
            coordinates[workerIdx] = new Coordinate( workerIdx * 10, 0.0 );
        }

        // The start positions are wrapped as a JTS coordinate sequence, the form createWorkers
        // takes.
        CoordinateSequence startPositions = new CoordinateArraySequence( coordinates );
        createWorkers( numRgcs, configOverride, startPositions, null, model );

        // All three zones contain x = 10, so the zones alone do not pick a worker. If worker 0
        // took the car at 10, worker 2 would need 30, past its zone end of 20. If worker 2 took
        // it, worker 0 would need -10, below its zone start of 0. Only worker 1 at 10 leaves room
        // for 0 and 20.
        double[][] cheZones = {{0.0, 18.0}, {0.0, 19.0}, {0.0, 20.0}};
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest( model, cheZones );
        setCalculators( model, problemSnapshot, configOverride, cheRangesForTest );

        solveContext.setProperty( "PREPOPULATED_SNAPSHOT", problemSnapshot );

        ISolveStatusEvent statusEvent = runRgcScheduler( solveContext );
        // The cast is made before success is checked; the event is used only by the assertions
        // that follow.
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue( "The scheduler should have successfully run", statusEvent.isSuccess() );
        // The base case's shared result checks run before the per-worker expectations.
        runAssertions( completionEvent, false );

        // RgcStatus entries are read by worker index 0 to 2, and an empty sequenced move list
        // means that worker was given no moves.
        assertTrue( "Rgc 0 should get no work", completionEvent.getRgcStatusList().get( 0 ).getSequencedMoveList().isEmpty() );
        assertTrue( "Rgc 1 should get work", !completionEvent.getRgcStatusList().get( 1 ).getSequencedMoveList().isEmpty() );
        assertTrue( "Rgc 2 should get no work", completionEvent.getRgcStatusList().get( 2 ).getSequencedMoveList().isEmpty() );
    }


    /**
     * Test rgc scheduler where the first RGC gets work.
     *
     * @throws Exception if there is an un-caught exception
     */
    public void testRgcSchedulerFirstRgcGetsWork() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 1;
        int numRgcs = 3;
        double rowSpacing = 1;

        RgcSchedulerSolveContext solveContext = createSolveContext( model );
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider( RgcTestUtils.getDefaultRgcSchedulerConfigProvider() );
        configOverride.setOutputPath( RgcTestUtils.getDefaultOutputPath( getTestName() ) );
        configOverride.setMinSeparationDistanceInCm( 10.0 );
        configOverride.setKinematicConstants( new RgcKinematicConstants( 0.5, 0.5, 0.33, 0.67, 1.0, 1.0, 1.0, null ) );
        configOverride.setBoundingBoxWidthInCm( 0.0 );

        solveContext.setConfigProviderOverride( configOverride );

        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel( model );
        assignTrainsToTracks( numTracks, model, rowSpacing, atomicInteger );


        // The car and its move sit at x = 0, worker 0's start, and the move runs to (0, 10): a
        // fixed length of 10 rather than rowSpacing * numTracks as in the middle test.
        IRgcRailcar theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 0.0, 0.0 ) );
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);

        IRgcMove theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 0.0 , rowSpacing * 0.0 ), new Coordinate( 0.0, rowSpacing * 10.0 ), 1 );
        movesForRailcar.add( theMove );

        theRailCar.getMutator().setMoves( movesForRailcar );


        Coordinate[] coordinates = new Coordinate[numRgcs];
        for ( int workerIdx = 0; workerIdx < numRgcs; ++workerIdx )
        {
            coordinates[workerIdx] = new Coordinate( workerIdx * 10, 0.0 );
        }

        CoordinateSequence startPositions = new CoordinateArraySequence( coordinates );
        createWorkers( numRgcs, configOverride, startPositions, null, model );

        // With the car at 0, worker 0 at 0, worker 1 at 10 and worker 2 at 20 all fit their zones.
        // If worker 1 or worker 2 stood at 0, worker 0 would need -10 or -20, below every zone
        // start of 0.
        double[][] cheZones = {{0.0, 18.0}, {0.0, 19.0}, {0.0, 20.0}};
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest( model, cheZones );
        setCalculators( model, problemSnapshot, configOverride, cheRangesForTest );

        solveContext.setProperty( "PREPOPULATED_SNAPSHOT", problemSnapshot );

        ISolveStatusEvent statusEvent = runRgcScheduler( solveContext );
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue( "The scheduler should have successfully run", statusEvent.isSuccess() );
        runAssertions( completionEvent, false );

        assertTrue( "Rgc 0 should get work", !completionEvent.getRgcStatusList().get( 0 ).getSequencedMoveList().isEmpty() );
        assertTrue( "Rgc 1 should get no work", completionEvent.getRgcStatusList().get( 1 ).getSequencedMoveList().isEmpty() );
        assertTrue( "Rgc 2 should get no work", completionEvent.getRgcStatusList().get( 2 ).getSequencedMoveList().isEmpty() );
    }


    /**
     * Test rgc scheduler where the last RGC gets work.
     *
     * @throws Exception if there is an un-caught exception
     */
    public void testRgcSchedulerLastRgcGetsWork() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 1;
        int numRgcs = 3;
        double rowSpacing = 1;

        RgcSchedulerSolveContext solveContext = createSolveContext( model );
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider( RgcTestUtils.getDefaultRgcSchedulerConfigProvider() );
        configOverride.setOutputPath( RgcTestUtils.getDefaultOutputPath( getTestName() ) );
        configOverride.setMinSeparationDistanceInCm( 10.0 );
        configOverride.setKinematicConstants( new RgcKinematicConstants( 0.5, 0.5, 0.33, 0.67, 1.0, 1.0, 1.0, null ) );
        configOverride.setBoundingBoxWidthInCm( 0.0 );

        solveContext.setConfigProviderOverride( configOverride );

        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel( model );
        assignTrainsToTracks( numTracks, model, rowSpacing, atomicInteger );

        // The car and its move are at x = 20, worker 2's start and the upper end of worker 2's
        // zone.
        IRgcRailcar theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 20.0, 0.0 ) );
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);

        IRgcMove theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 20.0 , rowSpacing * 0.0 ), new Coordinate( 20.0, rowSpacing * 10.0 ), 1 );
        movesForRailcar.add( theMove );

        theRailCar.getMutator().setMoves( movesForRailcar );


        Coordinate[] coordinates = new Coordinate[numRgcs];
        for ( int workerIdx = 0; workerIdx < numRgcs; ++workerIdx )
        {
            coordinates[workerIdx] = new Coordinate( workerIdx * 10, 0.0 );
        }

        CoordinateSequence startPositions = new CoordinateArraySequence( coordinates );
        createWorkers( numRgcs, configOverride, startPositions, null, model );

        // Worker 2 at 20 sits at the top of its 0-to-20 zone, with workers 1 and 0 fitting at 10
        // and 0. If worker 0 or 1 stood at 20 instead, worker 2 would need 40 or 30, past its zone
        // end.
        double[][] cheZones = {{0.0, 18.0}, {0.0, 19.0}, {0.0, 20.0}};
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest( model, cheZones );
        setCalculators( model, problemSnapshot, configOverride, cheRangesForTest );

        solveContext.setProperty( "PREPOPULATED_SNAPSHOT", problemSnapshot );

        ISolveStatusEvent statusEvent = runRgcScheduler( solveContext );
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue( "The scheduler should have successfully run", statusEvent.isSuccess() );
        runAssertions( completionEvent, false );

        assertTrue( "Rgc 0 should get no work", completionEvent.getRgcStatusList().get( 0 ).getSequencedMoveList().isEmpty() );
        assertTrue( "Rgc 1 should get no work", completionEvent.getRgcStatusList().get( 1 ).getSequencedMoveList().isEmpty() );
        assertTrue( "Rgc 2 should get work", !completionEvent.getRgcStatusList().get( 2 ).getSequencedMoveList().isEmpty() );
    }


    /**
     * Test rgc scheduler where the first RGC gets more work.
     *
     * @throws Exception if there is an un-caught exception
     */
    public void testRgcSchedulerFirstRgcGetsMoreWork() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 1;
        int numRgcs = 3;
        double rowSpacing = 1;

        RgcSchedulerSolveContext solveContext = createSolveContext( model );
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider( RgcTestUtils.getDefaultRgcSchedulerConfigProvider() );
        configOverride.setOutputPath( RgcTestUtils.getDefaultOutputPath( getTestName() ) );
        configOverride.setMinSeparationDistanceInCm( 10.0 );
        configOverride.setKinematicConstants( new RgcKinematicConstants( 0.5, 0.5, 0.33, 0.67, 1.0, 1.0, 1.0, null ) );
        configOverride.setBoundingBoxWidthInCm( 0.0 );

        solveContext.setConfigProviderOverride( configOverride );

        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel( model );
        assignTrainsToTracks( numTracks, model, rowSpacing, atomicInteger );

        // Six one-move railcars follow, at x = 0, 10, 11, 12, 20 and 22, each with a move along
        // its own x from y = 0 to y = 10.
        IRgcRailcar theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 0.0, 0.0 ) );
        IRgcMove theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 0.0 , rowSpacing * 0.0 ), new Coordinate( 0.0, rowSpacing * 10.0 ), 1 );
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add( theMove );
        theRailCar.getMutator().setMoves( movesForRailcar );

        theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 10.0, 0.0 ) );
        theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 10.0 , rowSpacing * 0.0 ), new Coordinate( 10.0, rowSpacing * 10.0 ), 1 );
        movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add( theMove );
        theRailCar.getMutator().setMoves( movesForRailcar );

        theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 11.0, 0.0 ) );
        theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 11.0 , rowSpacing * 0.0 ), new Coordinate( 11.0, rowSpacing * 10.0 ), 1 );
        movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add( theMove );
        theRailCar.getMutator().setMoves( movesForRailcar );

        theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 12.0, 0.0 ) );
        theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 12.0 , rowSpacing * 0.0 ), new Coordinate( 12.0, rowSpacing * 10.0 ), 1 );
        movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add( theMove );
        theRailCar.getMutator().setMoves( movesForRailcar );

        //a gap in the che zone will be created here between railcar 4 (12,0) and railcar 5 (20,0)

        theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 20.0, 0.0 ) );
        theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 20.0 , rowSpacing * 0.0 ), new Coordinate( 20.0, rowSpacing * 10.0 ), 1 );
        movesForRailcar.add( theMove );
        theRailCar.getMutator().setMoves( movesForRailcar );

        theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 22.0, 0.0 ) );
        theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 22.0 , rowSpacing * 0.0 ), new Coordinate( 22.0, rowSpacing * 10.0 ), 1 );
        movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add( theMove );
        theRailCar.getMutator().setMoves( movesForRailcar );


        // Workers start at 0, 10 and 20, as in the single-car tests.
        Coordinate[] coordinates = new Coordinate[numRgcs];
        for ( int workerIdx = 0; workerIdx < numRgcs; ++workerIdx )
        {
            coordinates[workerIdx] = new Coordinate( workerIdx * 10, 0.0 );
        }

        CoordinateSequence startPositions = new CoordinateArraySequence( coordinates );
        createWorkers( numRgcs, configOverride, startPositions, null, model );

        //note that the RGC can only visit the first 5 moves in the che zone and maintain the min separation distance, even though the first RGC can get more work.
        double[][] cheZones = {{0.0, 14.0}, {14.0, 22.0}, {15.0, 24.0}};
        // The zones are 0–14, 14–22 and 15–24. Keeping workers 1 and 2 at least 10 apart forces
        // worker 1 to 14 and worker 2 to 24, and no railcar sits at either spot. Worker 0 then has
        // at most 14 - 10 = 4, which still reaches the car at 0; this matches the assertions that
        // only worker 0 gets moves.
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest( model, cheZones );
        setCalculators( model, problemSnapshot, configOverride, cheRangesForTest );

        solveContext.setProperty( "PREPOPULATED_SNAPSHOT", problemSnapshot );

        ISolveStatusEvent statusEvent = runRgcScheduler( solveContext );
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue( "The scheduler should have successfully run", statusEvent.isSuccess() );

        assertTrue( "Rgc 0 should get work", !completionEvent.getRgcStatusList().get( 0 ).getSequencedMoveList().isEmpty() );
        assertTrue( "Rgc 1 should get no work", completionEvent.getRgcStatusList().get( 1 ).getSequencedMoveList().isEmpty() );
        assertTrue( "Rgc 2 should get no work", completionEvent.getRgcStatusList().get( 2 ).getSequencedMoveList().isEmpty() );
    }


    /**
     * Test rgc scheduler where the first and last RGC gets work.
     * The middle RGC won't be able to get work because it can't maintain the min separation distance.
     *
     * @throws Exception if there is an un-caught exception
     */
    public void testRgcSchedulerFirstAndLastRgcGetsWork() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 1;
        int numRgcs = 3;
        double rowSpacing = 1;

        RgcSchedulerSolveContext solveContext = createSolveContext( model );
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider( RgcTestUtils.getDefaultRgcSchedulerConfigProvider() );
        configOverride.setOutputPath( RgcTestUtils.getDefaultOutputPath( getTestName() ) );
        configOverride.setMinSeparationDistanceInCm( 10.0 );
        configOverride.setKinematicConstants( new RgcKinematicConstants( 0.5, 0.5, 0.33, 0.67, 1.0, 1.0, 1.0, null ) );
        configOverride.setBoundingBoxWidthInCm( 0.0 );

        solveContext.setConfigProviderOverride( configOverride );

        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel( model );
        assignTrainsToTracks( numTracks, model, rowSpacing, atomicInteger );

        // Railcars are at x = 0, 10, 11, 12, 30 and 35, each with a move from y = 0 to y = 10
        // along its own x.
        IRgcRailcar theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 0.0, 0.0 ) );
        IRgcMove theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 0.0 , rowSpacing * 0.0 ), new Coordinate( 0.0, rowSpacing * 10.0 ), 1 );
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add( theMove );
        theRailCar.getMutator().setMoves( movesForRailcar );

        theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 10.0, 0.0 ) );
        theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 10.0 , rowSpacing * 0.0 ), new Coordinate( 10.0, rowSpacing * 10.0 ), 1 );
        movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add( theMove );
        theRailCar.getMutator().setMoves( movesForRailcar );

        theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 11.0, 0.0 ) );
        theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 11.0 , rowSpacing * 0.0 ), new Coordinate( 11.0, rowSpacing * 10.0 ), 1 );
        movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add( theMove );
        theRailCar.getMutator().setMoves( movesForRailcar );

        theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 12.0, 0.0 ) );
        theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 12.0 , rowSpacing * 0.0 ), new Coordinate( 12.0, rowSpacing * 10.0 ), 1 );
        movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add( theMove );
        theRailCar.getMutator().setMoves( movesForRailcar );

        // The car at 30 leaves x = 13 to 29 without any railcar, which covers worker 1's whole
        // 14-to-22 zone.
        theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 30.0, 0.0 ) );
        theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 30.0 , rowSpacing * 0.0 ), new Coordinate( 30.0, rowSpacing * 10.0 ), 1 );
        movesForRailcar.add( theMove );
        theRailCar.getMutator().setMoves( movesForRailcar );

        theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 35.0, 0.0 ) );
        theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 35.0 , rowSpacing * 0.0 ), new Coordinate( 35.0, rowSpacing * 10.0 ), 1 );
        movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add( theMove );
        theRailCar.getMutator().setMoves( movesForRailcar );


        Coordinate[] coordinates = new Coordinate[numRgcs];
        for ( int workerIdx = 0; workerIdx < numRgcs; ++workerIdx )
        {
            coordinates[workerIdx] = new Coordinate( workerIdx * 10, 0.0 );
        }

        CoordinateSequence startPositions = new CoordinateArraySequence( coordinates );
        // Workers start at 0, 10 and 20.
        createWorkers( numRgcs, configOverride, startPositions, null, model );

        //the gap in the middle RGC cannot get any work
        double[][] cheZones = {{0.0, 14.0}, {14.0, 22.0}, {15.0, 30.0}};
        // The zones are 0–14, 14–22 and 15–30. Worker 2 can reach the car at 30 at the top of its
        // zone, and worker 0 can reach the cars at 0 and 10 within its zone. Worker 1's zone holds
        // no car at all, so the expected split gives work to workers 0 and 2 only.
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest( model, cheZones );
        setCalculators( model, problemSnapshot, configOverride, cheRangesForTest );

        solveContext.setProperty( "PREPOPULATED_SNAPSHOT", problemSnapshot );

        ISolveStatusEvent statusEvent = runRgcScheduler( solveContext );
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue( "The scheduler should have failed run", statusEvent.isSuccess() );

        assertTrue( "Rgc 0 should get work", !completionEvent.getRgcStatusList().get( 0 ).getSequencedMoveList().isEmpty() );
        assertTrue( "Rgc 1 should get no work", completionEvent.getRgcStatusList().get( 1 ).getSequencedMoveList().isEmpty() );
        assertTrue( "Rgc 2 should get work", !completionEvent.getRgcStatusList().get( 2 ).getSequencedMoveList().isEmpty() );
    }


    /**
     * Test rgc scheduler where the first RGC gets more work because of a gap in the che zone
     *
     * @throws Exception if there is an un-caught exception
     */
    public void testRgcSchedulerFirstRgcGetsMoreWorkGapInCheZone() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 1;
        // Only two workers here, starting at 0 and 10.
        int numRgcs = 2;
        double rowSpacing = 1;

        RgcSchedulerSolveContext solveContext = createSolveContext( model );
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider( RgcTestUtils.getDefaultRgcSchedulerConfigProvider() );
        configOverride.setOutputPath( RgcTestUtils.getDefaultOutputPath( getTestName() ) );
        configOverride.setMinSeparationDistanceInCm( 10.0 );
        configOverride.setKinematicConstants( new RgcKinematicConstants( 0.5, 0.5, 0.33, 0.67, 1.0, 1.0, 1.0, null ) );
        configOverride.setBoundingBoxWidthInCm( 0.0 );

        solveContext.setConfigProviderOverride( configOverride );

        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel( model );
        assignTrainsToTracks( numTracks, model, rowSpacing, atomicInteger );

        // Railcars are at x = 0, 10, 11, 12, 20 and 22, each with a move from y = 0 to y = 10
        // along its own x.
        IRgcRailcar theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 0.0, 0.0 ) );
        IRgcMove theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 0.0 , rowSpacing * 0.0 ), new Coordinate( 0.0, rowSpacing * 10.0 ), 1 );
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add( theMove );
        theRailCar.getMutator().setMoves( movesForRailcar );

        theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 10.0, 0.0 ) );
        theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 10.0 , rowSpacing * 0.0 ), new Coordinate( 10.0, rowSpacing * 10.0 ), 1 );
        movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add( theMove );
        theRailCar.getMutator().setMoves( movesForRailcar );

        theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 11.0, 0.0 ) );
        theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 11.0 , rowSpacing * 0.0 ), new Coordinate( 11.0, rowSpacing * 10.0 ), 1 );
        movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add( theMove );
        theRailCar.getMutator().setMoves( movesForRailcar );

        theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 12.0, 0.0 ) );
        theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 12.0 , rowSpacing * 0.0 ), new Coordinate( 12.0, rowSpacing * 10.0 ), 1 );
        movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add( theMove );
        theRailCar.getMutator().setMoves( movesForRailcar );

        //a gap in the che zone will be created here between railcar 4 (12,0) and railcar 5 (20,0)

        theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 20.0, 0.0 ) );
        theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 20.0 , rowSpacing * 0.0 ), new Coordinate( 20.0, rowSpacing * 10.0 ), 1 );
        movesForRailcar.add( theMove );
        theRailCar.getMutator().setMoves( movesForRailcar );

        theRailCar = createRailcar( model, 0, 0, atomicInteger, new Coordinate( 22.0, 0.0 ) );
        theMove = createMove( model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate( 22.0 , rowSpacing * 0.0 ), new Coordinate( 22.0, rowSpacing * 10.0 ), 1 );
        movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add( theMove );
        theRailCar.getMutator().setMoves( movesForRailcar );


        Coordinate[] coordinates = new Coordinate[numRgcs];
        for ( int workerIdx = 0; workerIdx < numRgcs; ++workerIdx )
        {
            coordinates[workerIdx] = new Coordinate( workerIdx * 10, 0.0 );
        }

        CoordinateSequence startPositions = new CoordinateArraySequence( coordinates );
        createWorkers( numRgcs, configOverride, startPositions, null, model );

        //note that the RGC can only visit the first 5 moves in the che zone and maintain the min separation distance, even though the first RGC can get more work.
        double[][] cheZones = {{0.0, 14.0}, {20.0, 22.0}};

        // Cars at 0, 10, 11 and 12 lie in worker 0's zone of 0 to 14, and cars at 20 and 22 lie in
        // worker 1's zone of 20 to 22; no railcar sits in the 14-to-20 gap. For worker 0 to serve
        // the car at 12, worker 1 must be at 22, the top of its zone.
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest( model, cheZones );
        setCalculators( model, problemSnapshot, configOverride, cheRangesForTest );

        solveContext.setProperty( "PREPOPULATED_SNAPSHOT", problemSnapshot );

        ISolveStatusEvent statusEvent = runRgcScheduler( solveContext );
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue( "The scheduler should have successfully run", statusEvent.isSuccess() );

        // This test asserts only success and the shared checks, not which worker gets which car.
        runAssertions( completionEvent, false );
    }


    /**
     * Test rgc scheduler where the allowable che zones turn out to be infeasible:
     * 4 rgcs, 10 tracks (columns), and 12 rows.
     * For the balanced strategy, there will be 3 rgcs that will be able to accommodate the work.
     * There is no way to distribute work to 4 rgcs with an even number of work in each che zone.
     * But, there is a way to distribute work to 3 rgcs and one rgc gets no work.
     *
     * @throws Exception if there is an un-caught exception
     */
    public void testRgcSchedulerStrategyBalancedSolutionNotPossible() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 10;
        // Four workers, ten tracks and twelve rows 100 apart; the asserted row ranges below run
        // from 0 to 11.
        int numRgcs = 4;
        int numRows = 12;
        double rowSpacing = 100;

        RgcSchedulerSolveContext solveContext = createSolveContext( model );
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider( RgcTestUtils.getDefaultRgcSchedulerConfigProvider() );
        configOverride.setBoundingBoxWidthInCm( 0.0 );
        // A separation of 400 spans four row spacings of 100.
        configOverride.setMinSeparationDistanceInCm( 400 );
        configOverride.setOutputPath( RgcTestUtils.getDefaultOutputPath( getTestName() ) );

        solveContext.setConfigProviderOverride( configOverride );

        initializeTestDataWithSingleMoveType( model, numTracks, numRgcs, numRows, configOverride, "RDSC", rowSpacing );

        // Every zone ends at 1200, which is 12 rows times the row spacing of 100, and the starts 0
        // to 3 barely differ, so the zones hardly restrict the workers.
        double[][] cheZones = {{0.0, 1200.0}, {1, 1200.0}, {2.0, 1200.0}, {3.0, 1200.0}};
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest( model, cheZones );
        setCalculators( model, problemSnapshot, configOverride, cheRangesForTest );

        solveContext.setProperty( "PREPOPULATED_SNAPSHOT", problemSnapshot );

        ISolveStatusEvent statusEvent = runRgcScheduler( solveContext );
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue( "The scheduler should have run successfully", statusEvent.isSuccess() );

        RgcStatus rgc1 = completionEvent.getRgcStatusList().get( 0 );
        RgcStatus rgc2 = completionEvent.getRgcStatusList().get( 1 );
        RgcStatus rgc3 = completionEvent.getRgcStatusList().get( 2 );
        RgcStatus rgc4 = completionEvent.getRgcStatusList().get( 3 );

        // The asserted starts 0, 4 and 8 are four rows apart, matching 400 / 100. A fourth worker
        // would need row 12, but the rows run only from 0 to 11, so worker 4 is expected to
        // receive nothing.
        assertTrue( "First rgc should be assigned rows 0 to 0", rgc1.getRowStart() == 0 && rgc1.getRowEnd() == 0 );
        assertTrue( "Second rgc should be assigned rows 4 to 4", rgc2.getRowStart() == 4 && rgc2.getRowEnd() == 4 );
        assertTrue( "Third rgc should be assigned rows 8 to 8", rgc3.getRowStart() == 8 && rgc3.getRowEnd() == 8 );
        assertTrue( "Fourth rgc should not be assigned any moves", rgc4.getSequencedMoveList().isEmpty() );

    }


    /**
     * Test rgc scheduler with restricted che zones:
     * 4 rgcs, 10 tracks (columns), and 12 rows.
     *
     * @throws Exception if there is an un-caught exception
     */
    public void testRgcSchedulerStrategyBalancedSolutionNotPossible2() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 10;
        int numRgcs = 4;
        int numRows = 12;
        double rowSpacing = 100;

        RgcSchedulerSolveContext solveContext = createSolveContext( model );
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider( RgcTestUtils.getDefaultRgcSchedulerConfigProvider() );
        configOverride.setBoundingBoxWidthInCm( 0.0 );
        // A separation of 300 spans three row spacings of 100, one less than in the test above.
        configOverride.setMinSeparationDistanceInCm( 300 );
        configOverride.setOutputPath( RgcTestUtils.getDefaultOutputPath( getTestName() ) );

        solveContext.setConfigProviderOverride( configOverride );

        initializeTestDataWithSingleMoveType( model, numTracks, numRgcs, numRows, configOverride, "RDSC", rowSpacing );

        // Worker 0's zone covers the full 0 to 1200. The other three start at 350, 355 and 360,
        // which fall between the row at 300 and the row at 400 if rows are laid out one row
        // spacing apart.
        double[][] cheZones = {{0.0, 1200.0}, {350, 1200.0}, {355.0, 1200.0}, {360.0, 1200.0}};
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest( model, cheZones );
        setCalculators( model, problemSnapshot, configOverride, cheRangesForTest );

        solveContext.setProperty( "PREPOPULATED_SNAPSHOT", problemSnapshot );

        ISolveStatusEvent statusEvent = runRgcScheduler( solveContext );
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue( "The scheduler should have run successfully", statusEvent.isSuccess() );

        RgcStatus rgc1 = completionEvent.getRgcStatusList().get( 0 );
        RgcStatus rgc2 = completionEvent.getRgcStatusList().get( 1 );
        RgcStatus rgc3 = completionEvent.getRgcStatusList().get( 2 );
        RgcStatus rgc4 = completionEvent.getRgcStatusList().get( 3 );

        // The asserted ranges split the 12 rows into 4, 3, 3 and 2, and every worker is expected
        // to get work, unlike the 400 cm case above.
        assertTrue( "First rgc should be assigned rows 0 to 3", rgc1.getRowStart() == 0 && rgc1.getRowEnd() == 3 );
        assertTrue( "Second rgc should be assigned rows 4 to 6", rgc2.getRowStart() == 4 && rgc2.getRowEnd() == 6 );
        assertTrue( "Third rgc should be assigned rows 7 to 9", rgc3.getRowStart() == 7 && rgc3.getRowEnd() == 9 );
        assertTrue( "Fourth rgc should be assigned rows 10 to 11", rgc4.getRowStart() == 10 && rgc4.getRowEnd() == 11 );
    }


    /**
     * Test rgc scheduler where the allowable che zones with a gap and the rgcs doesn't have the full che zones allowed
     * 4 rgcs, 10 tracks (columns), and 12 rows.
     *
     * @throws Exception if there is an un-caught exception
     */
    public void testRgcSchedulerStrategyBalancedSolutionNotPossible3() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 10;
        int numRgcs = 4;
        int numRows = 12;
        double rowSpacing = 100;

        RgcSchedulerSolveContext solveContext = createSolveContext( model );
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider( RgcTestUtils.getDefaultRgcSchedulerConfigProvider() );
        configOverride.setBoundingBoxWidthInCm( 0.0 );
        // Same 300 cm separation and upper zones as the test above; only worker 0's zone changes.
        configOverride.setMinSeparationDistanceInCm( 300 );
        configOverride.setOutputPath( RgcTestUtils.getDefaultOutputPath( getTestName() ) );

        solveContext.setConfigProviderOverride( configOverride );

        initializeTestDataWithSingleMoveType( model, numTracks, numRgcs, numRows, configOverride, "RDSC", rowSpacing );

        // Worker 0's zone of 100 to 200 covers only rows 1 and 2 at a row spacing of 100, while
        // the other three zones match the test above.
        double[][] cheZones = {{100, 200.0}, {350.0, 1200.0}, {355.0, 1200.0}, {360.0, 1200.0}};
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest( model, cheZones );
        setCalculators( model, problemSnapshot, configOverride, cheRangesForTest );

        solveContext.setProperty( "PREPOPULATED_SNAPSHOT", problemSnapshot );

        ISolveStatusEvent statusEvent = runRgcScheduler( solveContext );
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue( "The scheduler should have run successfully", statusEvent.isSuccess() );

        RgcStatus rgc1 = completionEvent.getRgcStatusList().get( 0 );
        RgcStatus rgc2 = completionEvent.getRgcStatusList().get( 1 );
        RgcStatus rgc3 = completionEvent.getRgcStatusList().get( 2 );
        RgcStatus rgc4 = completionEvent.getRgcStatusList().get( 3 );

        // Rows 1 and 2 match 100 / 100 and 200 / 100, so worker 0 is confined to its narrow zone.
        // Rows 0 and 3 appear in no asserted range, while workers 2 to 4 keep the same ranges as
        // in the test above.
        assertTrue( "First rgc should be assigned rows 1 to 2", rgc1.getRowStart() == 1 && rgc1.getRowEnd() == 2 );
        assertTrue( "Second rgc should be assigned rows 4 to 6", rgc2.getRowStart() == 4 && rgc2.getRowEnd() == 6 );
        assertTrue( "Third rgc should be assigned rows 7 to 9", rgc3.getRowStart() == 7 && rgc3.getRowEnd() == 9 );
        assertTrue( "Fourth rgc should be assigned rows 10 to 11", rgc4.getRowStart() == 10 && rgc4.getRowEnd() == 11 );
    }
}
