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
import com.vividsolutions.jts.geom.LineSegment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Tests the algorithm of the RGC Scheduler when there are ongoing moves.
 */
public class RgcSchedulerNoDbOngoingMoveSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {

    /**
     * The test name goes to the base case. Each test reads it back through getTestName() to build
     * its own output path.
     */
    public RgcSchedulerNoDbOngoingMoveSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * This test cases covers the following:
     * 1. If a worker has an ongoing move in between the rows he is supposed to be working, the worker should continue
     * working in a certain direction until a certain point (end of assigned range for forward travel, beginning of
     * assigned range for backward).
     * 1a. If the ongoing move is in between row 3 and row 4 with three moves in row 4 and three moves in row 3, this move
     * should be the last move worked for the travelling forward case.
     *
     * @throws Exception
     */
    public void testRgcSchedulerStrategyOngoingMoveInBetweenRowsThreeAndFourForward() throws Exception {
        // Each test builds a new snapshot and model, so state set up in one test is not shared
        // with another through these locals.
        final RgcProblemSnapshot theRgcProblemSnapshot = new RgcProblemSnapshot();
        final IRgcModel theModel = theRgcProblemSnapshot.getModel();
        final int theNumTracks = 10;
        final int theNumRgcs = 1;
        // There is one row per track; both counts are 10 here.
        final int theNumRows = theNumTracks;
        // Row spacing is in cm. Asserted positions are row times spacing; for example, the start
        // of 400 pairs with in-progress move 4: 4 × 100 = 400.
        final double theRowSpacing = 100.0; // cm

        // Create solve context and initialize rgc snapshot
        final RgcSchedulerSolveContext theSolveContext = createSolveContext(theModel);
        // This provider wraps the default scheduler configuration. The setters below change this
        // wrapper only, which is then installed as the override on the solve context.
        final RgcTestConfigurationProvider theTestConfigurationProvider =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        // Each test writes to an output path derived from its own name, so runs of different tests
        // do not share a directory name.
        theTestConfigurationProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // Define bounding box width to constrain the solution space
        theTestConfigurationProvider.setBoundingBoxWidthInCm(10);
        // The override is installed before the data is initialized, and the same provider is then
        // passed to the initializer and to setCalculators.
        theSolveContext.setConfigProviderOverride(theTestConfigurationProvider);
        // The boolean is the only input that differs between this test and its Backwards twin:
        // true here, false there. It goes with the opposite expected direction and last move.
        // "RDSC" is passed unchanged in every test.
        initializeTestDataWithPriorScheduledMoves(theModel, theNumTracks, theNumRgcs, theNumRows,
                theTestConfigurationProvider, "RDSC", true, theRowSpacing);

        // Set pre-assigned moves
        List<IRgcMove> theAssignedMovesList = new ArrayList<>();

        // Make a move in row 4 already in progress
        final IRgcMove theInProgressMove = theModel.getRgcMoves().getByIndex(4);
        // The move is flagged in progress before the assignment loop. The loop does not skip it,
        // so the in-progress move is also in worker 0's assigned list.
        theInProgressMove.getMutator().setMoveInProgress();

        // TODO: fix cached container functionality so that this list is easier to populate
        for (IRgcMove theMove : theModel.getRgcMoves()) {
            // Both sides of the link are set: each move names worker 0, and worker 0's list names
            // each move. The list is filled completely before setAssignedMoves receives it, so it
            // holds every move whether the mutator keeps the list or copies it.
            theMove.getMutator().setAssignedWorker(theModel.getWorkers().getByIndex(0));
            theAssignedMovesList.add(theMove);
        }
        theModel.getWorkers().getByIndex(0).getMutator().setAssignedMoves(theAssignedMovesList);

        // Configure calculator
        setCalculators(theModel, theRgcProblemSnapshot, theTestConfigurationProvider, null);
        // The snapshot stored here is the same object whose model was mutated above. The property
        // key is spelled the same way in every test.
        theSolveContext.setProperty("PREPOPULATED_SNAPSHOT", theRgcProblemSnapshot);

        // Call solve
        final ISolveStatusEvent theSolverEvent = runRgcScheduler(theSolveContext);
        // Get the solve result
        final RgcSchedulerSolveCompletionEvent theCompletionEvent = (RgcSchedulerSolveCompletionEvent) theSolverEvent.getCompletionEvent();
        // The completion event is cast on the line above, which throws ClassCastException if the
        // event has another type, before this success check runs.
        assertTrue("The scheduler should have successfully run", theSolverEvent.isSuccess());

        // The shared checks from the base case run with false in every test in this suite.
        runAssertions(theCompletionEvent, false);

        // Verify that the worker is still working on the same track
        assertTrue("Worker should start at position 400 on the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y == 400);

        // Direction is read by comparing the y of the first coordinate of line 0 with that of line
        // 3. A negative difference means y grows along the route, which these tests call the tail.
        // The line list needs at least four entries, or get(3) throws.
        assertTrue("Worker should work towards the tail of the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
                        theCompletionEvent.getRgcStatusList().get(0).getLineList().get(3).getCoordinate(0).y < 0);

        // Index 8 is the slot the message calls the last move. The in-row tests, which create one
        // more move, read index 9 instead, so the sequence is one entry shorter than the number of
        // moves.
        final IRgcMove theLastSequencedMove = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(8);

        // Taken together, these assertions require the worker to start at move 4's row, head
        // toward higher y, and finish on move 0. So the rows below the in-progress move are worked
        // after the rows above it.
        assertTrue("Move 0 should be performed last", theLastSequencedMove.equals(
                theModel.getRgcMoves().getByIndex(0)));
    }

    /**
     * This test cases covers the following:
     * 1. If a worker has an ongoing move in between the rows he is supposed to be working, the worker should continue
     * working in a certain direction until a certain point (end of assigned range for forward travel, beginning of
     * assigned range for backward).
     * 1a. If the ongoing move is in between row 3 and row 4 with three moves in row 4 and three moves in row 3, this move
     * should be the last move worked for the travelling backward case.
     *
     * @throws Exception
     */
    public void testRgcSchedulerStrategyOngoingMoveInBetweenRowsThreeAndFourBackwards() throws Exception {
        final RgcProblemSnapshot theRgcProblemSnapshot = new RgcProblemSnapshot();
        final IRgcModel theModel = theRgcProblemSnapshot.getModel();
        final int theNumTracks = 10;
        final int theNumRgcs = 1;
        final int theNumRows = theNumTracks;
        final double theRowSpacing = 100.0; // cm

        // Create solve context and initialize rgc snapshot
        final RgcSchedulerSolveContext theSolveContext = createSolveContext(theModel);
        final RgcTestConfigurationProvider theTestConfigurationProvider =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        theTestConfigurationProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // Define bounding box width to constrain the solution space
        theTestConfigurationProvider.setBoundingBoxWidthInCm(10);
        theSolveContext.setConfigProviderOverride(theTestConfigurationProvider);
        initializeTestDataWithPriorScheduledMoves(theModel, theNumTracks, theNumRgcs, theNumRows,
                theTestConfigurationProvider, "RDSC", false, theRowSpacing);

        // Set pre-assigned moves
        List<IRgcMove> theAssignedMovesList = new ArrayList<>();

        // Make a move in row 4 already in progress
        final IRgcMove theInProgressMove = theModel.getRgcMoves().getByIndex(4);
        theInProgressMove.getMutator().setMoveInProgress();

        // TODO: fix cached container functionality so that this list is easier to populate
        for (IRgcMove theMove : theModel.getRgcMoves()) {
            theMove.getMutator().setAssignedWorker(theModel.getWorkers().getByIndex(0));
            theAssignedMovesList.add(theMove);
        }
        theModel.getWorkers().getByIndex(0).getMutator().setAssignedMoves(theAssignedMovesList);

        // Configure calculator
        setCalculators(theModel, theRgcProblemSnapshot, theTestConfigurationProvider, null);
        theSolveContext.setProperty("PREPOPULATED_SNAPSHOT", theRgcProblemSnapshot);

        // Call solve
        final ISolveStatusEvent theSolverEvent = runRgcScheduler(theSolveContext);
        // Get the solve result
        final RgcSchedulerSolveCompletionEvent theCompletionEvent = (RgcSchedulerSolveCompletionEvent) theSolverEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", theSolverEvent.isSuccess());

        runAssertions(theCompletionEvent, false);

        // Verify that the worker is still working on the same track
        assertTrue("Worker should start at position 400 on the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y == 400);

        // A positive difference means y shrinks along the route, toward the head or front. For
        // example, the route starts at 400 and moves toward lower rows.
        assertTrue("Worker should work towards the front of the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
                        theCompletionEvent.getRgcStatusList().get(0).getLineList().get(3).getCoordinate(0).y > 0);

        final IRgcMove theLastSequencedMove = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(8);

        // This mirrors the forward case. The worker starts at 400, heads toward lower y and
        // finishes on move 9, so the rows above the in-progress move are worked last.
        assertTrue("Move 9 should be performed last", theLastSequencedMove.equals(
                theModel.getRgcMoves().getByIndex(9)));
    }

    /**
     * This test cases covers the following:
     * 1. If a worker has an ongoing move in the same row as its previous move is supposed to be assigned in, this move
     * should take precedence.
     * 1a. If the ongoing move is in row 3 and there are three moves in the row 3 with one move in row 4, this move
     * should be the last move worked for the travelling forward case.
     *
     * @throws Exception
     */
    public void testRgcSchedulerStrategyOngoingMoveInRowThreeForward() throws Exception {
        final RgcProblemSnapshot theRgcProblemSnapshot = new RgcProblemSnapshot();
        final IRgcModel theModel = theRgcProblemSnapshot.getModel();
        final int theNumTracks = 10;
        final int theNumRgcs = 1;
        final int theNumRows = theNumTracks;
        final double theRowSpacing = 100.0; // cm

        // Create solve context and initialize rgc snapshot
        final RgcSchedulerSolveContext theSolveContext = createSolveContext(theModel);
        final RgcTestConfigurationProvider theTestConfigurationProvider =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        theTestConfigurationProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // Define bounding box width to constrain the solution space
        theTestConfigurationProvider.setBoundingBoxWidthInCm(10);
        theSolveContext.setConfigProviderOverride(theTestConfigurationProvider);
        initializeTestDataWithPriorScheduledMoves(theModel, theNumTracks, theNumRgcs, theNumRows,
                theTestConfigurationProvider, "RDSC", true, theRowSpacing);

        final List<IRgcMove> theAssignedMovesList = new ArrayList<>();

        // With spacing 100, x = 100 × 3 = 300 and y = 100 × (4 % 10) = 400. The modulo keeps the
        // track index within 0–9 if theNumTracks changes.
        final Coordinate theInTrackCoord = new Coordinate(theRowSpacing * 3,
                theRowSpacing * (4 % theNumTracks));
        // y = 100 × (1 + 10) = 1100, one spacing past the largest track position of 900; x is the
        // same 300 as the track coordinate.
        final Coordinate theInTzCoord = new Coordinate(theRowSpacing * 3,
                theRowSpacing * (1 + theNumTracks));

        // 4 % theNumTracks = 4 is passed for both railcar arguments. The counter is a new
        // AtomicInteger(9999), separate from the one given to createMove, even though both start
        // at the same value.
        final IRgcRailcar theRailCar =
                createRailcar(theModel, 4 % theNumTracks, 4 % theNumTracks, new AtomicInteger(9999),
                        theInTrackCoord);

        // Initialize RailcarMoves
        final IndexSet<IRgcMove> theRailCarMoveList = new IndexSet<>(0);
        final IRgcMove theMove =
                createMove(theModel, RgcMoveType.DISCHARGEBOTTOM, theRailCar, new AtomicInteger(9999),
                        theInTrackCoord, theInTzCoord, 1);
        // The forward test uses 1000030002 ms here and the backward test uses 999969996 ms. Apart
        // from the direction flag, this is the only setup difference between the two in-row tests.
        final Date theEstimatedMoveTime = new Date(1000030002L);
        theMove.getMutator().setEstimatedMoveTime(theEstimatedMoveTime);
        theRailCarMoveList.add(theMove);
        // The railcar's move list is set only after the move is built and timed, so the railcar
        // holds the one move created here.
        theRailCar.getMutator().setMoves(theRailCarMoveList);

        final IRgcMove theInProgressMove = theMove;
        // This is the same object as theMove. It is flagged in progress after being attached to
        // the railcar and before the assignment loop.
        theInProgressMove.getMutator().setMoveInProgress();

        // This loop runs after the new move is created, so every move the model holds at this
        // point is assigned to worker 0.
        for (IRgcMove theCurrentMove : theModel.getRgcMoves()) {
            theCurrentMove.getMutator().setAssignedWorker(theModel.getWorkers().getByIndex(0));
            theAssignedMovesList.add(theCurrentMove);
        }
        theModel.getWorkers().getByIndex(0).getMutator().setAssignedMoves(theAssignedMovesList);

        // Configure calculator
        setCalculators(theModel, theRgcProblemSnapshot, theTestConfigurationProvider, null);
        theSolveContext.setProperty("PREPOPULATED_SNAPSHOT", theRgcProblemSnapshot);

        // Call solve
        final ISolveStatusEvent theSolverEvent = runRgcScheduler(theSolveContext);
        // Get the solve result
        final RgcSchedulerSolveCompletionEvent theCompletionEvent = (RgcSchedulerSolveCompletionEvent) theSolverEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", theSolverEvent.isSuccess());

        runAssertions(theCompletionEvent, false);

        // Verify that the worker is still working on the same track
        assertTrue("Worker should start at position 0 on the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y == 300);

        // Verify that is goes to the tail of the track
        assertTrue("Worker should work towards the tail of the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
                        theCompletionEvent.getRgcStatusList().get(0).getLineList().get(3).getCoordinate(0).y < 0);

        // The index is 9 here, where the row-3-and-4 tests use 8, because this test adds one move
        // to the generated data.
        final IRgcMove theLastSequencedMove = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(9);

        assertTrue("Move 0 should be performed last", theLastSequencedMove.equals(
                theModel.getRgcMoves().getByIndex(0)));
    }

    /**
     * This test cases covers the following:
     * 1. If a worker has an ongoing move in the same row as its previous move is supposed to be assigned in, this move
     * should take precedence.
     * 2a. If the ongoing move is in row 3 and there are three moves in the row 3 with one move in row 4, this move
     * should be the last move worked for the travelling backward case.
     *
     * @throws Exception
     */
    public void testRgcSchedulerStrategyOngoingMoveInRowThreeBackward() throws Exception {
        final RgcProblemSnapshot theRgcProblemSnapshot = new RgcProblemSnapshot();
        final IRgcModel theModel = theRgcProblemSnapshot.getModel();
        final int theNumTracks = 10;
        final int theNumRgcs = 1;
        final int theNumRows = theNumTracks;
        final double theRowSpacing = 100.0; // cm

        // Create solve context and initialize rgc snapshot
        final RgcSchedulerSolveContext theSolveContext = createSolveContext(theModel);
        final RgcTestConfigurationProvider theTestConfigurationProvider =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        theTestConfigurationProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // Define bounding box width to constrain the solution space
        theTestConfigurationProvider.setBoundingBoxWidthInCm(10);
        theSolveContext.setConfigProviderOverride(theTestConfigurationProvider);
        initializeTestDataWithPriorScheduledMoves(theModel, theNumTracks, theNumRgcs, theNumRows,
                theTestConfigurationProvider, "RDSC", false, theRowSpacing);

        final List<IRgcMove> theAssignedMovesList = new ArrayList<>();

        final Coordinate theInTrackCoord = new Coordinate(theRowSpacing * 3,
                theRowSpacing * (4 % theNumTracks));
        final Coordinate theInTzCoord = new Coordinate(theRowSpacing * 3,
                theRowSpacing * (1 + theNumTracks));

        final IRgcRailcar theRailCar =
                createRailcar(theModel, 4 % theNumTracks, 4 % theNumTracks, new AtomicInteger(9999),
                        theInTrackCoord);

        // Initialize RailcarMoves
        final IndexSet<IRgcMove> theRailCarMoveList = new IndexSet<>(0);
        final IRgcMove theMove =
                createMove(theModel, RgcMoveType.DISCHARGEBOTTOM, theRailCar, new AtomicInteger(9999),
                        theInTrackCoord, theInTzCoord, 1);
        // This estimated time is smaller than the 1000030002 ms used in the forward in-row test.
        final Date theEstimatedMoveTime = new Date(999969996L);
        theMove.getMutator().setEstimatedMoveTime(theEstimatedMoveTime);
        theRailCarMoveList.add(theMove);
        theRailCar.getMutator().setMoves(theRailCarMoveList);

        final IRgcMove theInProgressMove = theMove;
        theInProgressMove.getMutator().setMoveInProgress();

        for (IRgcMove theCurrentMove : theModel.getRgcMoves()) {
            theCurrentMove.getMutator().setAssignedWorker(theModel.getWorkers().getByIndex(0));
            theAssignedMovesList.add(theCurrentMove);
        }
        theModel.getWorkers().getByIndex(0).getMutator().setAssignedMoves(theAssignedMovesList);

        // Configure calculator
        setCalculators(theModel, theRgcProblemSnapshot, theTestConfigurationProvider, null);
        theSolveContext.setProperty("PREPOPULATED_SNAPSHOT", theRgcProblemSnapshot);

        // Call solve
        final ISolveStatusEvent theSolverEvent = runRgcScheduler(theSolveContext);
        // Get the solve result
        final RgcSchedulerSolveCompletionEvent theCompletionEvent = (RgcSchedulerSolveCompletionEvent) theSolverEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", theSolverEvent.isSuccess());

        runAssertions(theCompletionEvent, false);

        // Verify that the worker is still working on the same track
        assertTrue("Worker should start at position 0 on the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y == 300);

        // Verify that it goes to the front of the track
        assertTrue("Worker should work towards the head of the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
                        theCompletionEvent.getRgcStatusList().get(0).getLineList().get(3).getCoordinate(0).y > 0);

        // Index 9 is the last slot, as in the forward in-row test. Only the expected move differs:
        // move 9 instead of move 0.
        final IRgcMove theLastSequencedMove = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(9);

        assertTrue("Move 9 should be performed last", theLastSequencedMove.equals(
                theModel.getRgcMoves().getByIndex(9)));
    }

    /**
     * This test cases covers the following:
     * 1. If the worker has an ongoing move that would start before its first scheduled move if it followed
     * the pre-assigned schedule and the worker is working forward, the worker should start there.
     *
     * @throws Exception
     */
    public void testRgcSchedulerStrategyOngoingMoveStartsSoonerThanFirstRowForward() throws Exception {
        final RgcProblemSnapshot theRgcProblemSnapshot = new RgcProblemSnapshot();
        final IRgcModel theModel = theRgcProblemSnapshot.getModel();
        final int theNumTracks = 10;
        final int theNumRgcs = 1;
        final int theNumRows = theNumTracks;
        final double theRowSpacing = 100.0; // cm

        // Create solve context and initialize rgc snapshot
        final RgcSchedulerSolveContext theSolveContext = createSolveContext(theModel);
        final RgcTestConfigurationProvider theTestConfigurationProvider =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        theTestConfigurationProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // Define bounding box width to constrain the solution space
        theTestConfigurationProvider.setBoundingBoxWidthInCm(10);
        theSolveContext.setConfigProviderOverride(theTestConfigurationProvider);
        initializeTestDataWithPriorScheduledMoves(theModel, theNumTracks, theNumRgcs, theNumRows,
                theTestConfigurationProvider, "RDSC", true, theRowSpacing);

        // Set pre-assigned moves
        List<IRgcMove> theAssignedMovesList = new ArrayList<>();

        // Make the first move already in progress
        final IRgcMove theInProgressMove = theModel.getRgcMoves().getByIndex(0);
        // Move 0 is the lowest row, so the expected start is y = 0.
        theInProgressMove.getMutator().setMoveInProgress();

        // TODO: fix cached container functionality so that this list is easier to populate
        for (IRgcMove theMove : theModel.getRgcMoves()) {
            theMove.getMutator().setAssignedWorker(theModel.getWorkers().getByIndex(0));
            theAssignedMovesList.add(theMove);
        }
        theModel.getWorkers().getByIndex(0).getMutator().setAssignedMoves(theAssignedMovesList);

        // Configure calculator
        setCalculators(theModel, theRgcProblemSnapshot, theTestConfigurationProvider, null);
        theSolveContext.setProperty("PREPOPULATED_SNAPSHOT", theRgcProblemSnapshot);

        // Call solve
        final ISolveStatusEvent theSolverEvent = runRgcScheduler(theSolveContext);
        // Get the solve result
        final RgcSchedulerSolveCompletionEvent theCompletionEvent = (RgcSchedulerSolveCompletionEvent) theSolverEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", theSolverEvent.isSuccess());

        // With move 0 in progress, the worker is expected to start at y = 0 and end with move 9.
        runAssertions(theCompletionEvent, false);

        // Verify that the worker is still working on the same track
        assertTrue("Worker should start at position 0 on the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y == 0);

        assertTrue("Worker should work towards the tail of the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
                        theCompletionEvent.getRgcStatusList().get(0).getLineList().get(3).getCoordinate(0).y < 0);

        // Index 8 is the last slot, and it holds move 9, the highest row, because the worker
        // starts at row 0.
        final IRgcMove theLastSequencedMove = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(8);

        assertTrue("Move 9 should be performed last", theLastSequencedMove.equals(
                theModel.getRgcMoves().getByIndex(9)));
    }

    /**
     * This test cases covers the following:
     * 1. If the worker has an ongoing move that would start after its last scheduled move if it followed
     * the pre-assigned schedule and the worker is working backward, the worker should start there.
     *
     * @throws Exception
     */
    public void testRgcSchedulerStrategyOngoingMoveStartsLaterThanLastRowBackward() throws Exception {
        final RgcProblemSnapshot theRgcProblemSnapshot = new RgcProblemSnapshot();
        final IRgcModel theModel = theRgcProblemSnapshot.getModel();
        final int theNumTracks = 10;
        final int theNumRgcs = 1;
        final int theNumRows = theNumTracks;
        final double theRowSpacing = 100.0; // cm

        // Create solve context and initialize rgc snapshot
        final RgcSchedulerSolveContext theSolveContext = createSolveContext(theModel);
        final RgcTestConfigurationProvider theTestConfigurationProvider =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        theTestConfigurationProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // Define bounding box width to constrain the solution space
        theTestConfigurationProvider.setBoundingBoxWidthInCm(10);
        theSolveContext.setConfigProviderOverride(theTestConfigurationProvider);
        initializeTestDataWithPriorScheduledMoves(theModel, theNumTracks, theNumRgcs, theNumRows,
                theTestConfigurationProvider, "RDSC", false, theRowSpacing);

        // Set pre-assigned moves
        List<IRgcMove> theAssignedMovesList = new ArrayList<>();

        // Make the last move already in progress
        final IRgcMove theInProgressMove = theModel.getRgcMoves().getByIndex(9);
        // Move 9 is the highest row, so the expected start is 9 × 100 = 900.
        theInProgressMove.getMutator().setMoveInProgress();

        // TODO: fix cached container functionality so that this list is easier to populate
        for (IRgcMove theMove : theModel.getRgcMoves()) {
            theMove.getMutator().setAssignedWorker(theModel.getWorkers().getByIndex(0));
            theAssignedMovesList.add(theMove);
        }
        theModel.getWorkers().getByIndex(0).getMutator().setAssignedMoves(theAssignedMovesList);

        // Configure calculator
        setCalculators(theModel, theRgcProblemSnapshot, theTestConfigurationProvider, null);
        theSolveContext.setProperty("PREPOPULATED_SNAPSHOT", theRgcProblemSnapshot);

        // Call solve
        final ISolveStatusEvent theSolverEvent = runRgcScheduler(theSolveContext);
        // Get the solve result
        final RgcSchedulerSolveCompletionEvent theCompletionEvent = (RgcSchedulerSolveCompletionEvent) theSolverEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", theSolverEvent.isSuccess());

        runAssertions(theCompletionEvent, false);

        // Verify that the worker is still working on the same track
        assertEquals("Worker should start at position 900 on the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y, 900, 0.000001);

        // A positive difference means the route runs from 900 toward lower y, and it ends on move
        // 0 at index 8.
        assertTrue("Worker should work towards the head of the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
                        theCompletionEvent.getRgcStatusList().get(0).getLineList().get(3).getCoordinate(0).y > 0);

        // Index 8 is the last slot, as in the other tests that use the ten generated moves
        // unchanged.
        final IRgcMove theLastSequencedMove = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(8);

        assertTrue("Move 0 should be performed last", theLastSequencedMove.equals(
                theModel.getRgcMoves().getByIndex(0)));
    }

    /**
     * This test cases covers the following:
     * 1. If the worker has an ongoing move that would start before its first scheduled move if it followed
     * the pre-assigned schedule and the worker is working backward, the worker should start there.
     *
     * @throws Exception
     */
    public void testRgcSchedulerStrategyOngoingMoveStartsSoonerThanFirstRowBackward() throws Exception {
        final RgcProblemSnapshot theRgcProblemSnapshot = new RgcProblemSnapshot();
        final IRgcModel theModel = theRgcProblemSnapshot.getModel();
        final int theNumTracks = 10;
        final int theNumRgcs = 1;
        final int theNumRows = theNumTracks;
        final double theRowSpacing = 100.0; // cm

        // Create solve context and initialize rgc snapshot
        final RgcSchedulerSolveContext theSolveContext = createSolveContext(theModel);
        final RgcTestConfigurationProvider theTestConfigurationProvider =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        theTestConfigurationProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // Define bounding box width to constrain the solution space
        theTestConfigurationProvider.setBoundingBoxWidthInCm(10);
        theSolveContext.setConfigProviderOverride(theTestConfigurationProvider);
        initializeTestDataWithPriorScheduledMoves(theModel, theNumTracks, theNumRgcs, theNumRows,
                theTestConfigurationProvider, "RDSC", false, theRowSpacing);

        // Set pre-assigned moves
        List<IRgcMove> theAssignedMovesList = new ArrayList<>();

        // Make the first move already in progress
        final IRgcMove theInProgressMove = theModel.getRgcMoves().getByIndex(0);
        theInProgressMove.getMutator().setMoveInProgress();

        // TODO: fix cached container functionality so that this list is easier to populate
        for (IRgcMove theMove : theModel.getRgcMoves()) {
            theMove.getMutator().setAssignedWorker(theModel.getWorkers().getByIndex(0));
            theAssignedMovesList.add(theMove);
        }
        theModel.getWorkers().getByIndex(0).getMutator().setAssignedMoves(theAssignedMovesList);

        // Configure calculator
        setCalculators(theModel, theRgcProblemSnapshot, theTestConfigurationProvider, null);
        theSolveContext.setProperty("PREPOPULATED_SNAPSHOT", theRgcProblemSnapshot);

        // Call solve
        final ISolveStatusEvent theSolverEvent = runRgcScheduler(theSolveContext);
        // Get the solve result
        final RgcSchedulerSolveCompletionEvent theCompletionEvent = (RgcSchedulerSolveCompletionEvent) theSolverEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", theSolverEvent.isSuccess());

        runAssertions(theCompletionEvent, false);

        // Verify that the worker is still working on the same track
        assertTrue("Worker should start at position 0 on the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y == 0);

        // The expectations match the Forward variant exactly. With move 0 in progress, the false
        // flag does not change the start of 0, the tail direction, or move 9 coming last.
        assertTrue("Worker should work towards the tail of the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
                        theCompletionEvent.getRgcStatusList().get(0).getLineList().get(3).getCoordinate(0).y < 0);

        final IRgcMove theLastSequencedMove = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(8);

        assertTrue("Move 9 should be performed last", theLastSequencedMove.equals(
                theModel.getRgcMoves().getByIndex(9)));
    }

    /**
     * This test cases covers the following:
     * 1. If the worker has an ongoing move that would start after its last scheduled move if it followed
     * the pre-assigned schedule and the worker is working forward, the worker should start there.
     *
     * @throws Exception
     */
    public void testRgcSchedulerStrategyOngoingMoveStartsLaterThanLastRowForward() throws Exception {
        final RgcProblemSnapshot theRgcProblemSnapshot = new RgcProblemSnapshot();
        final IRgcModel theModel = theRgcProblemSnapshot.getModel();
        final int theNumTracks = 10;
        final int theNumRgcs = 1;
        final int theNumRows = theNumTracks;
        final double theRowSpacing = 100.0; // cm

        // Create solve context and initialize rgc snapshot
        final RgcSchedulerSolveContext theSolveContext = createSolveContext(theModel);
        final RgcTestConfigurationProvider theTestConfigurationProvider =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        theTestConfigurationProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // Define bounding box width to constrain the solution space
        theTestConfigurationProvider.setBoundingBoxWidthInCm(10);
        theSolveContext.setConfigProviderOverride(theTestConfigurationProvider);
        initializeTestDataWithPriorScheduledMoves(theModel, theNumTracks, theNumRgcs, theNumRows,
                theTestConfigurationProvider, "RDSC", true, theRowSpacing);

        // Set pre-assigned moves
        List<IRgcMove> theAssignedMovesList = new ArrayList<>();

        // Make the last move already in progress
        final IRgcMove theInProgressMove = theModel.getRgcMoves().getByIndex(9);
        theInProgressMove.getMutator().setMoveInProgress();

        // TODO: fix cached container functionality so that this list is easier to populate
        for (IRgcMove theMove : theModel.getRgcMoves()) {
            theMove.getMutator().setAssignedWorker(theModel.getWorkers().getByIndex(0));
            theAssignedMovesList.add(theMove);
        }
        theModel.getWorkers().getByIndex(0).getMutator().setAssignedMoves(theAssignedMovesList);

        // Configure calculator
        setCalculators(theModel, theRgcProblemSnapshot, theTestConfigurationProvider, null);
        theSolveContext.setProperty("PREPOPULATED_SNAPSHOT", theRgcProblemSnapshot);

        // Call solve
        final ISolveStatusEvent theSolverEvent = runRgcScheduler(theSolveContext);
        // Get the solve result
        final RgcSchedulerSolveCompletionEvent theCompletionEvent = (RgcSchedulerSolveCompletionEvent) theSolverEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", theSolverEvent.isSuccess());

        runAssertions(theCompletionEvent, false);

        // Verify that the worker is still working on the same track
        assertEquals("Worker should start at position 900 on the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y, 900, 0.000001);

        // The expectations match the backward StartsLater variant. With move 9 in progress, the
        // true flag still gives a start of 900, the head direction, and move 0 last.
        assertTrue("Worker should work towards the head of the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
                        theCompletionEvent.getRgcStatusList().get(0).getLineList().get(3).getCoordinate(0).y > 0);

        // Index 8 is the last slot, and it holds move 0, the lowest row.
        final IRgcMove theLastSequencedMove = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(8);

        assertTrue("Move 0 should be performed last", theLastSequencedMove.equals(
                theModel.getRgcMoves().getByIndex(0)));
    }

    /**
     * This test cases covers the following:
     * 1. If a worker has an ongoing move in the row beyond the rows assigned to this worker and the worker is traviling
     * backward and there is another worker assigned to those rows, the worker in question should continue to work
     * backwards until he reaches a viable workspace for the other row-owning worker.
     *
     * @throws Exception
     */
    public void testRgcSchedulerStrategyOngoingMoveBeyondLastRowMovingBackwardNewRgcActivatedInFront() throws Exception {
        final RgcProblemSnapshot theRgcProblemSnapshot = new RgcProblemSnapshot();
        final IRgcModel theModel = theRgcProblemSnapshot.getModel();
        final int theNumTracks = 10;
        final int theNumRgcs = 2;
        final int theNumRows = theNumTracks;
        final double theRowSpacing = 1000.0; // cm

        // Create solve context and initialize rgc snapshot
        final RgcSchedulerSolveContext theSolveContext = createSolveContext(theModel);
        final RgcTestConfigurationProvider theTestConfigurationProvider =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        theTestConfigurationProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // Define bounding box width to constrain the solution space
        theTestConfigurationProvider.setBoundingBoxWidthInCm(10);
        theSolveContext.setConfigProviderOverride(theTestConfigurationProvider);
        initializeTestDataWithPriorScheduledMoves(theModel, theNumTracks, theNumRgcs, theNumRows,
                theTestConfigurationProvider, "RDSC", false, theRowSpacing);

        // Set pre-assigned moves
        List<IRgcMove> theAssignedMovesList = new ArrayList<>();

        // Make the last move already in progress
        final IRgcMove theInProgressMove = theModel.getRgcMoves().getByIndex(9);
        theInProgressMove.getMutator().setMoveInProgress();

        // TODO: fix cached container functionality so that this list is easier to populate
        for (IRgcMove theMove : theModel.getRgcMoves()) {
            // Each move names worker 1 as its assigned worker, which matches the list handed to
            // worker 1 below.
            theMove.getMutator().setAssignedWorker(theModel.getWorkers().getByIndex(1));
            theAssignedMovesList.add(theMove);
        }
        // Activate RGC 1 in front
        theModel.getAssignedWorkers().add(theModel.getWorkers().getByIndex(1));
        // Worker 0 receives an empty list, not null.
        theModel.getWorkers().getByIndex(0).getMutator().setAssignedMoves(new ArrayList<IRgcMove>());
        // Worker 1 was added just above and worker 0 is removed here. The result must still
        // contain status entries for both workers, since index 0 and index 1 are both read.
        theModel.getAssignedWorkers().remove(theModel.getWorkers().getByIndex(0));
        theModel.getWorkers().getByIndex(1).getMutator().setAssignedMoves(theAssignedMovesList);

        // Configure calculator
        setCalculators(theModel, theRgcProblemSnapshot, theTestConfigurationProvider, null);
        theSolveContext.setProperty("PREPOPULATED_SNAPSHOT", theRgcProblemSnapshot);

        // Call solve
        final ISolveStatusEvent theSolverEvent = runRgcScheduler(theSolveContext);
        // Get the solve result
        final RgcSchedulerSolveCompletionEvent theCompletionEvent = (RgcSchedulerSolveCompletionEvent) theSolverEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", theSolverEvent.isSuccess());

        runAssertions(theCompletionEvent, false);

        // Verify that the worker is still working on the same track
        assertTrue("Worker 0 should start at position 0 on the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y == 0);

        assertTrue("Worker 0 should work towards the tail of the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
                        theCompletionEvent.getRgcStatusList().get(0).getLineList().get(3).getCoordinate(0).y < 0);

        // Worker 0 was removed from the assigned workers and given an empty list. Even so, the
        // assertions expect a status at index 0 holding moves 0–3, while worker 1 keeps the higher
        // rows.
        final IRgcMove theFirstSequencedMove0 = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(0);

        assertTrue("Worker 1 should start at on move 0", theFirstSequencedMove0.equals(
                theModel.getRgcMoves().getByIndex(0)));

        // Index 3 is the fourth entry of status 0, the last of moves 0–3.
        final IRgcMove theLastSequencedMove0 = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(3);

        assertTrue("Worker 1 should end with move 3", theLastSequencedMove0.equals(
                theModel.getRgcMoves().getByIndex(3)));

        // Worker 1's list starts at move 8 and, at index 4, ends at move 4, so it works five
        // entries from high index to low. With worker 0's four entries (moves 0–3), the asserted
        // positions cover moves 0–8; the in-progress move 9 is in neither.
        final IRgcMove theFirstSequencedMove1 = theCompletionEvent.getRgcStatusList().get(1).getSequencedMoveList().get(0);

        assertTrue("Worker 1 should start start on move 8", theFirstSequencedMove1.equals(
                theModel.getRgcMoves().getByIndex(8)));

        final IRgcMove theLastSequencedMove1 = theCompletionEvent.getRgcStatusList().get(1).getSequencedMoveList().get(4);

        assertTrue("Worker 1 should end with move 4", theLastSequencedMove1.equals(
                theModel.getRgcMoves().getByIndex(4)));
    }

    /**
     * This test cases covers the following:
     * 1. If a worker has an ongoing move in the row beyond the rows assigned to this worker and the worker is traviling
     * backward and there is another worker assigned to those rows, the worker in question should continue to work
     * backwards until he reaches a viable workspace for the other row-owning worker.
     *
     * @throws Exception
     */
    public void testRgcSchedulerStrategyOngoingMoveBeyondLastRowMovingBackwardNewRgcActivatedBehind() throws Exception {
        final RgcProblemSnapshot theRgcProblemSnapshot = new RgcProblemSnapshot();
        final IRgcModel theModel = theRgcProblemSnapshot.getModel();
        final int theNumTracks = 10;
        final int theNumRgcs = 2;
        final int theNumRows = theNumTracks;
        final double theRowSpacing = 1000.0; // cm

        // Create solve context and initialize rgc snapshot
        final RgcSchedulerSolveContext theSolveContext = createSolveContext(theModel);
        final RgcTestConfigurationProvider theTestConfigurationProvider =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        theTestConfigurationProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // Define bounding box width to constrain the solution space
        theTestConfigurationProvider.setBoundingBoxWidthInCm(10);
        theSolveContext.setConfigProviderOverride(theTestConfigurationProvider);
        initializeTestDataWithPriorScheduledMoves(theModel, theNumTracks, theNumRgcs, theNumRows,
                theTestConfigurationProvider, "RDSC", false, theRowSpacing);

        // Set pre-assigned moves
        List<IRgcMove> theAssignedMovesList = new ArrayList<>();

        // Make the last move already in progress
        final IRgcMove theInProgressMove = theModel.getRgcMoves().getByIndex(9);
        theInProgressMove.getMutator().setMoveInProgress();

        // TODO: fix cached container functionality so that this list is easier to populate
        for (IRgcMove theMove : theModel.getRgcMoves()) {
            theMove.getMutator().setAssignedWorker(theModel.getWorkers().getByIndex(0));
            theAssignedMovesList.add(theMove);
        }
        theModel.getWorkers().getByIndex(1).getMutator().setAssignedMoves(new ArrayList<IRgcMove>());
        // Only worker 1 is removed. Worker 0 is not explicitly added to the assigned workers in
        // this test, unlike the InFront tests that add worker 1.
        theModel.getAssignedWorkers().remove(theModel.getWorkers().getByIndex(1));
        theModel.getWorkers().getByIndex(0).getMutator().setAssignedMoves(theAssignedMovesList);

        // Configure calculator
        setCalculators(theModel, theRgcProblemSnapshot, theTestConfigurationProvider, null);
        theSolveContext.setProperty("PREPOPULATED_SNAPSHOT", theRgcProblemSnapshot);

        // Call solve
        final ISolveStatusEvent theSolverEvent = runRgcScheduler(theSolveContext);
        // Get the solve result
        final RgcSchedulerSolveCompletionEvent theCompletionEvent = (RgcSchedulerSolveCompletionEvent) theSolverEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", theSolverEvent.isSuccess());

        runAssertions(theCompletionEvent, false);

        // Verify that the worker is still working on the same track
        assertTrue("Worker should start at position 9000 on the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y == 9000);

        assertTrue("Worker should work towards the head of the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
                        theCompletionEvent.getRgcStatusList().get(0).getLineList().get(3).getCoordinate(0).y > 0);

        // In this Behind variant worker 0 owns every move and worker 1 was removed. The
        // expectations are the reverse of the InFront variant: worker 0 runs from move 3 down to
        // move 0, and worker 1 runs from move 4 up to move 8.
        final IRgcMove theFirstSequencedMove0 = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(0);

        assertTrue("Worker 0 should start at on move 3", theFirstSequencedMove0.equals(
                theModel.getRgcMoves().getByIndex(3)));

        final IRgcMove theLastSequencedMove0 = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(3);

        assertTrue("Worker 0 should end with move 0", theLastSequencedMove0.equals(
                theModel.getRgcMoves().getByIndex(0)));

        // Worker 1 gets five entries (moves 4–8 at indices 0–4) and worker 0 gets four (moves
        // 3–0). Move 9, which is in progress, is again not among the asserted entries.
        final IRgcMove theFirstSequencedMove1 = theCompletionEvent.getRgcStatusList().get(1).getSequencedMoveList().get(0);

        assertTrue("Worker 1 should start start on move 4", theFirstSequencedMove1.equals(
                theModel.getRgcMoves().getByIndex(4)));

        final IRgcMove theLastSequencedMove1 = theCompletionEvent.getRgcStatusList().get(1).getSequencedMoveList().get(4);

        assertTrue("Worker 1 should end with move 8", theLastSequencedMove1.equals(
                theModel.getRgcMoves().getByIndex(8)));
    }

    /**
     * This test cases covers the following:
     * 1. If a worker has an ongoing move in the row beyond the rows assigned to this worker and the worker is traviling
     * forward and there is another worker assigned to those rows, the worker in question should continue to work
     * backwards until he reaches a viable workspace for the other row-owning worker.
     *
     * @throws Exception
     */
    public void testRgcSchedulerStrategyOngoingMoveBeyondLastRowMovingForwardNewRgcActivatedInFront() throws Exception {
        final RgcProblemSnapshot theRgcProblemSnapshot = new RgcProblemSnapshot();
        final IRgcModel theModel = theRgcProblemSnapshot.getModel();
        final int theNumTracks = 10;
        final int theNumRgcs = 2;
        final int theNumRows = theNumTracks;
        final double theRowSpacing = 1000.0; // cm

        // Create solve context and initialize rgc snapshot
        final RgcSchedulerSolveContext theSolveContext = createSolveContext(theModel);
        final RgcTestConfigurationProvider theTestConfigurationProvider =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        theTestConfigurationProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // Define bounding box width to constrain the solution space
        theTestConfigurationProvider.setBoundingBoxWidthInCm(10);
        theSolveContext.setConfigProviderOverride(theTestConfigurationProvider);
        initializeTestDataWithPriorScheduledMoves(theModel, theNumTracks, theNumRgcs, theNumRows,
                theTestConfigurationProvider, "RDSC", true, theRowSpacing);

        // Set pre-assigned moves
        List<IRgcMove> theAssignedMovesList = new ArrayList<>();

        // Make the last move already in progress
        final IRgcMove theInProgressMove = theModel.getRgcMoves().getByIndex(9);
        // Move 9 is in progress, and worker 1 is expected to start at its row: 9 × 1000 = 9000.
        theInProgressMove.getMutator().setMoveInProgress();

        // TODO: fix cached container functionality so that this list is easier to populate
        for (IRgcMove theMove : theModel.getRgcMoves()) {
            theMove.getMutator().setAssignedWorker(theModel.getWorkers().getByIndex(1));
            theAssignedMovesList.add(theMove);
        }
        theModel.getWorkers().getByIndex(0).getMutator().setAssignedMoves(new ArrayList<IRgcMove>());
        theModel.getAssignedWorkers().remove(theModel.getWorkers().getByIndex(0));
        theModel.getWorkers().getByIndex(1).getMutator().setAssignedMoves(theAssignedMovesList);
        // Here worker 1 is added to the assigned workers last, after its list is set. The backward
        // InFront test adds it first, and both are expected to give the same sequences.
        theModel.getAssignedWorkers().add(theModel.getWorkers().getByIndex(1));

        // Configure calculator
        setCalculators(theModel, theRgcProblemSnapshot, theTestConfigurationProvider, null);
        theSolveContext.setProperty("PREPOPULATED_SNAPSHOT", theRgcProblemSnapshot);

        // Call solve
        final ISolveStatusEvent theSolverEvent = runRgcScheduler(theSolveContext);
        // Get the solve result
        final RgcSchedulerSolveCompletionEvent theCompletionEvent = (RgcSchedulerSolveCompletionEvent) theSolverEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", theSolverEvent.isSuccess());

        runAssertions(theCompletionEvent, false);

        // Verify that the worker 0 is working at the beginning of the track and worker 1 at the end
        assertTrue("Worker 0 should start at position 0 on the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y == 0);

        assertTrue("Worker 0 should work towards the tail of the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
                        theCompletionEvent.getRgcStatusList().get(1).getLineList().get(3).getCoordinate(0).y < 0);

        // 9000 is row 9 × 1000 cm, the row of in-progress move 9.
        assertTrue("Worker 1 should start at position 9000 on the track",
                theCompletionEvent.getRgcStatusList().get(1).getLineList().get(0).getCoordinate(0).y == 9000);

        // A positive difference means worker 1 moves toward lower y from 9000, ending with move 4
        // in its asserted sequence.
        assertTrue("Worker 1 should work towards the head of the track",
                theCompletionEvent.getRgcStatusList().get(1).getLineList().get(0).getCoordinate(0).y -
                        theCompletionEvent.getRgcStatusList().get(1).getLineList().get(3).getCoordinate(0).y > 0);

        final IRgcMove theFirstSequencedMove0 = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(0);

        assertTrue("Worker 0 should start at on move 0", theFirstSequencedMove0.equals(
                theModel.getRgcMoves().getByIndex(0)));

        final IRgcMove theLastSequencedMove0 = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(3);

        assertTrue("Worker 0 should end with move 3", theLastSequencedMove0.equals(
                theModel.getRgcMoves().getByIndex(3)));

        final IRgcMove theFirstSequencedMove1 = theCompletionEvent.getRgcStatusList().get(1).getSequencedMoveList().get(0);

        // Worker 1's sequence is moves 8 down to 4 (five entries). With worker 0's moves 0–3, the
        // asserted entries cover moves 0–8.
        assertTrue("Worker 1 should start start on move 8", theFirstSequencedMove1.equals(
                theModel.getRgcMoves().getByIndex(8)));

        final IRgcMove theLastSequencedMove1 = theCompletionEvent.getRgcStatusList().get(1).getSequencedMoveList().get(4);

        assertTrue("Worker 1 should end with move 4", theLastSequencedMove1.equals(
                theModel.getRgcMoves().getByIndex(4)));
    }

    /**
     * This test cases covers the following:
     * 1. If a worker has an ongoing move in the row beyond the rows assigned to this worker and the worker is traviling
     * forward and there is another worker assigned to those rows, the worker in question should continue to work
     * backwards until he reaches a viable workspace for the other row-owning worker.
     *
     * @throws Exception
     */
    public void testRgcSchedulerStrategyOngoingMoveBeyondFirstRowMovingForwardNewRgcActivatedInFront() throws Exception {
        final RgcProblemSnapshot theRgcProblemSnapshot = new RgcProblemSnapshot();
        final IRgcModel theModel = theRgcProblemSnapshot.getModel();
        final int theNumTracks = 10;
        final int theNumRgcs = 2;
        final int theNumRows = theNumTracks;
        final double theRowSpacing = 1000.0; // cm

        // Create solve context and initialize rgc snapshot
        final RgcSchedulerSolveContext theSolveContext = createSolveContext(theModel);
        final RgcTestConfigurationProvider theTestConfigurationProvider =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        theTestConfigurationProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // Define bounding box width to constrain the solution space
        theTestConfigurationProvider.setBoundingBoxWidthInCm(10);
        theSolveContext.setConfigProviderOverride(theTestConfigurationProvider);
        initializeTestDataWithPriorScheduledMoves(theModel, theNumTracks, theNumRgcs, theNumRows,
                theTestConfigurationProvider, "RDSC", true, theRowSpacing);

        // Set pre-assigned moves
        List<IRgcMove> theAssignedMovesList = new ArrayList<>();

        // Make the first move already in progress
        final IRgcMove theInProgressMove = theModel.getRgcMoves().getByIndex(0);
        // Move 0 is in progress, and worker 0 is expected to start at row 1 (1000 cm) with move 1.
        theInProgressMove.getMutator().setMoveInProgress();

        // TODO: fix cached container functionality so that this list is easier to populate
        for (IRgcMove theMove : theModel.getRgcMoves()) {
            theMove.getMutator().setAssignedWorker(theModel.getWorkers().getByIndex(1));
            theAssignedMovesList.add(theMove);
        }
        theModel.getWorkers().getByIndex(0).getMutator().setAssignedMoves(new ArrayList<IRgcMove>());
        theModel.getAssignedWorkers().remove(theModel.getWorkers().getByIndex(0));
        theModel.getWorkers().getByIndex(1).getMutator().setAssignedMoves(theAssignedMovesList);
        theModel.getAssignedWorkers().add(theModel.getWorkers().getByIndex(1));

        // Configure calculator
        setCalculators(theModel, theRgcProblemSnapshot, theTestConfigurationProvider, null);
        theSolveContext.setProperty("PREPOPULATED_SNAPSHOT", theRgcProblemSnapshot);

        // Call solve
        final ISolveStatusEvent theSolverEvent = runRgcScheduler(theSolveContext);
        // Get the solve result
        final RgcSchedulerSolveCompletionEvent theCompletionEvent = (RgcSchedulerSolveCompletionEvent) theSolverEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", theSolverEvent.isSuccess());

        runAssertions(theCompletionEvent, false);

        // Verify that the worker 0 is working at row 1
        assertTrue("Worker 0 should start at position 1000 on the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y == 1000);

        assertTrue("Worker 0 should work towards the tail of the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
                        theCompletionEvent.getRgcStatusList().get(1).getLineList().get(3).getCoordinate(0).y < 0);

        // 3438.4 is not a multiple of the 1000 cm row spacing, so worker 1 is expected to start
        // between rows 3 and 4 rather than on a row. The == comparison needs this exact double, so
        // changes to kinematics, spacing or bounding box width can move it.
        assertTrue("Worker 1 should start at position 3438.4 on the track",
                theCompletionEvent.getRgcStatusList().get(1).getLineList().get(0).getCoordinate(0).y == 3438.4);

        // Both workers are expected to go toward higher y. Worker 1 starts at 3438.4 and ends on
        // move 9, the highest index.
        assertTrue("Worker 1 should work towards the tail of the track",
                theCompletionEvent.getRgcStatusList().get(1).getLineList().get(0).getCoordinate(0).y -
                        theCompletionEvent.getRgcStatusList().get(1).getLineList().get(3).getCoordinate(0).y < 0);

        // Worker 0 holds moves 1–3 at indices 0–2 (three entries), and worker 1 holds moves 4–9 at
        // indices 0–5 (six entries). That makes 3 + 6 = 9 of the ten moves; move 0, which is in
        // progress, is not among the asserted entries.
        final IRgcMove theFirstSequencedMove0 = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(0);

        assertTrue("Worker 0 should start at on move 1", theFirstSequencedMove0.equals(
                theModel.getRgcMoves().getByIndex(1)));

        final IRgcMove theLastSequencedMove0 = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(2);

        assertTrue("Worker 0 should end with move 3", theLastSequencedMove0.equals(
                theModel.getRgcMoves().getByIndex(3)));

        final IRgcMove theFirstSequencedMove1 = theCompletionEvent.getRgcStatusList().get(1).getSequencedMoveList().get(0);

        assertTrue("Worker 1 should start start on move 4", theFirstSequencedMove1.equals(
                theModel.getRgcMoves().getByIndex(4)));

        final IRgcMove theLastSequencedMove1 = theCompletionEvent.getRgcStatusList().get(1).getSequencedMoveList().get(5);

        assertTrue("Worker 1 should end with move 9", theLastSequencedMove1.equals(
                theModel.getRgcMoves().getByIndex(9)));
    }

    /**
     * This test cases covers the following:
     * 1. If a worker has an ongoing move in the row beyond the rows assigned to this worker and the worker is traviling
     * forward and there is another worker assigned to those rows, the worker in question should continue to work
     * backwards until he reaches a viable workspace for the other row-owning worker.
     *
     * @throws Exception
     */
    public void testRgcSchedulerStrategyOngoingMoveBeyondFirstRowMovingForwardNewRgcActivatedBehind() throws Exception {
        final RgcProblemSnapshot theRgcProblemSnapshot = new RgcProblemSnapshot();
        final IRgcModel theModel = theRgcProblemSnapshot.getModel();
        final int theNumTracks = 10;
        final int theNumRgcs = 2;
        final int theNumRows = theNumTracks;
        final double theRowSpacing = 1000.0; // cm

        // Create solve context and initialize rgc snapshot
        final RgcSchedulerSolveContext theSolveContext = createSolveContext(theModel);
        final RgcTestConfigurationProvider theTestConfigurationProvider =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        theTestConfigurationProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // Define bounding box width to constrain the solution space
        theTestConfigurationProvider.setBoundingBoxWidthInCm(10);
        theSolveContext.setConfigProviderOverride(theTestConfigurationProvider);
        initializeTestDataWithPriorScheduledMoves(theModel, theNumTracks, theNumRgcs, theNumRows,
                theTestConfigurationProvider, "RDSC", true, theRowSpacing);

        // Set pre-assigned moves
        List<IRgcMove> theAssignedMovesList = new ArrayList<>();

        // Make the first move already in progress
        final IRgcMove theInProgressMove = theModel.getRgcMoves().getByIndex(0);
        // Move 0 is in progress, so worker 0's asserted sequence starts at move 1 instead.
        theInProgressMove.getMutator().setMoveInProgress();

        // TODO: fix cached container functionality so that this list is easier to populate
        for (IRgcMove theMove : theModel.getRgcMoves()) {
            theMove.getMutator().setAssignedWorker(theModel.getWorkers().getByIndex(0));
            theAssignedMovesList.add(theMove);
        }
        theModel.getWorkers().getByIndex(1).getMutator().setAssignedMoves(new ArrayList<IRgcMove>());
        theModel.getAssignedWorkers().remove(theModel.getWorkers().getByIndex(1));
        theModel.getWorkers().getByIndex(0).getMutator().setAssignedMoves(theAssignedMovesList);

        // Configure calculator
        setCalculators(theModel, theRgcProblemSnapshot, theTestConfigurationProvider, null);
        theSolveContext.setProperty("PREPOPULATED_SNAPSHOT", theRgcProblemSnapshot);

        // Call solve
        final ISolveStatusEvent theSolverEvent = runRgcScheduler(theSolveContext);
        // Get the solve result
        final RgcSchedulerSolveCompletionEvent theCompletionEvent = (RgcSchedulerSolveCompletionEvent) theSolverEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", theSolverEvent.isSuccess());

        runAssertions(theCompletionEvent, false);

        // The expected sequence is the same as in the InFront variant of this case: worker 0 takes
        // moves 1–3 and worker 1 takes moves 4–9. This holds even though here worker 0 owns the
        // moves and worker 1 was removed. No start positions are asserted in this test.
        final IRgcMove theFirstSequencedMove0 = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(0);

        assertTrue("Worker 0 should start at on move 1", theFirstSequencedMove0.equals(
                theModel.getRgcMoves().getByIndex(1)));

        final IRgcMove theLastSequencedMove0 = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(2);

        assertTrue("Worker 0 should end with move 3", theLastSequencedMove0.equals(
                theModel.getRgcMoves().getByIndex(3)));

        final IRgcMove theFirstSequencedMove1 = theCompletionEvent.getRgcStatusList().get(1).getSequencedMoveList().get(0);

        assertTrue("Worker 1 should start start on move 4", theFirstSequencedMove1.equals(
                theModel.getRgcMoves().getByIndex(4)));

        final IRgcMove theLastSequencedMove1 = theCompletionEvent.getRgcStatusList().get(1).getSequencedMoveList().get(5);

        assertTrue("Worker 1 should end with move 9", theLastSequencedMove1.equals(
                theModel.getRgcMoves().getByIndex(9)));
    }

    /**
     * This test cases covers the following:
     * 1. If a worker has an ongoing move in the row beyond the rows assigned to this worker and the worker is traviling
     * forward and there is another worker assigned to those rows, the worker in question should continue to work
     * backwards until he reaches a viable workspace for the other row-owning worker.
     *
     * @throws Exception
     */
    public void testRgcSchedulerStrategyOngoingMoveBeyondLastRowMovingForwardNewRgcActivatedBehind() throws Exception {
        final RgcProblemSnapshot theRgcProblemSnapshot = new RgcProblemSnapshot();
        final IRgcModel theModel = theRgcProblemSnapshot.getModel();
        final int theNumTracks = 10;
        final int theNumRgcs = 2;
        final int theNumRows = theNumTracks;
        final double theRowSpacing = 1000.0; // cm

        // Create solve context and initialize rgc snapshot
        final RgcSchedulerSolveContext theSolveContext = createSolveContext(theModel);
        final RgcTestConfigurationProvider theTestConfigurationProvider =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        theTestConfigurationProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // Define bounding box width to constrain the solution space
        theTestConfigurationProvider.setBoundingBoxWidthInCm(10);
        theSolveContext.setConfigProviderOverride(theTestConfigurationProvider);
        initializeTestDataWithPriorScheduledMoves(theModel, theNumTracks, theNumRgcs, theNumRows,
                theTestConfigurationProvider, "RDSC", true, theRowSpacing);

        // Set pre-assigned moves
        List<IRgcMove> theAssignedMovesList = new ArrayList<>();

        // Make the last move already in progress
        final IRgcMove theInProgressMove = theModel.getRgcMoves().getByIndex(9);
        // Move 9 is in progress, yet worker 0's asserted sequence starts at move 3. The
        // in-progress move does not appear in either worker's asserted entries.
        theInProgressMove.getMutator().setMoveInProgress();

        // TODO: fix cached container functionality so that this list is easier to populate
        for (IRgcMove theMove : theModel.getRgcMoves()) {
            theMove.getMutator().setAssignedWorker(theModel.getWorkers().getByIndex(0));
            theAssignedMovesList.add(theMove);
        }
        theModel.getWorkers().getByIndex(1).getMutator().setAssignedMoves(new ArrayList<IRgcMove>());
        theModel.getAssignedWorkers().remove(theModel.getWorkers().getByIndex(1));
        theModel.getWorkers().getByIndex(0).getMutator().setAssignedMoves(theAssignedMovesList);

        // Configure calculator
        setCalculators(theModel, theRgcProblemSnapshot, theTestConfigurationProvider, null);
        theSolveContext.setProperty("PREPOPULATED_SNAPSHOT", theRgcProblemSnapshot);

        // Call solve
        final ISolveStatusEvent theSolverEvent = runRgcScheduler(theSolveContext);
        // Get the solve result
        final RgcSchedulerSolveCompletionEvent theCompletionEvent = (RgcSchedulerSolveCompletionEvent) theSolverEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", theSolverEvent.isSuccess());

        runAssertions(theCompletionEvent, false);

        // The sequence matches the backward Behind test, although the direction flag is true here.
        // Worker 0 works moves 3 down to 0 and worker 1 works moves 4 up to 8.
        final IRgcMove theFirstSequencedMove0 = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(0);

        assertTrue("Worker 0 should start with move 3", theFirstSequencedMove0.equals(
                theModel.getRgcMoves().getByIndex(3)));

        final IRgcMove theLastSequencedMove0 = theCompletionEvent.getRgcStatusList().get(0).getSequencedMoveList().get(3);

        assertTrue("Worker 0 should end with move 0", theLastSequencedMove0.equals(
                theModel.getRgcMoves().getByIndex(0)));

        final IRgcMove theFirstSequencedMove1 = theCompletionEvent.getRgcStatusList().get(1).getSequencedMoveList().get(0);

        assertTrue("Worker 1 should start start on move 4", theFirstSequencedMove1.equals(
                theModel.getRgcMoves().getByIndex(4)));

        final IRgcMove theLastSequencedMove1 = theCompletionEvent.getRgcStatusList().get(1).getSequencedMoveList().get(4);

        assertTrue("Worker 1 should end with move 8", theLastSequencedMove1.equals(
                theModel.getRgcMoves().getByIndex(8)));
    }

    /**
     * This test cases covers the following:
     * 1. If a worker has an ongoing move which also happens to be the next move, he should finish before starting the
     * following
     *
     * @throws Exception
     */
    public void testRgcSchedulerStrategyOnGoingMovesNotReassigned() throws Exception {
        final RgcProblemSnapshot theRgcProblemSnapshot = new RgcProblemSnapshot();
        final IRgcModel theModel = theRgcProblemSnapshot.getModel();
        final int theNumTracks = 10;
        final int theNumRgcs = 1;
        final int theNumRows = theNumTracks;
        final double theRowSpacing = 100.0; // cm

        // Create solve context and initialize rgc snapshot
        final RgcSchedulerSolveContext theSolveContext = createSolveContext(theModel);
        final RgcTestConfigurationProvider theTestConfigurationProvider =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        theTestConfigurationProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // Define bounding box width to constrain the solution space
        theTestConfigurationProvider.setBoundingBoxWidthInCm(10);
        theSolveContext.setConfigProviderOverride(theTestConfigurationProvider);
        initializeTestDataWithPriorScheduledMoves(theModel, theNumTracks, theNumRgcs, theNumRows,
                theTestConfigurationProvider, "RDSC", true, theRowSpacing);


        // Make the first move (row 1) be in progress and set the estimated time to null
        final IRgcMove theInProgressMove = theModel.getRgcMoves().getByIndex(0);
        theInProgressMove.getMutator().setMoveInProgress();
        // Only this move is linked to worker 0 in the test's own code.
        theInProgressMove.getMutator().setAssignedWorker(theModel.getWorkers().getByIndex(0));
        // The in-progress move has no estimated time. It is the only move in worker 0's assigned
        // list; the other generated moves keep whatever assignment the data initializer gave them.
        theInProgressMove.getMutator().setEstimatedMoveTime(null);

        // Reassign that move to the worker, so that it is told to remain in the workspace
        List<IRgcMove> theAssignedMovesList = new ArrayList<>();
        // The list holds only the in-progress move.
        theAssignedMovesList.add(theInProgressMove);
        theModel.getWorkers().getByIndex(0).getMutator().setAssignedMoves(theAssignedMovesList);

        // Configure calculator
        setCalculators(theModel, theRgcProblemSnapshot, theTestConfigurationProvider, null);
        theSolveContext.setProperty("PREPOPULATED_SNAPSHOT", theRgcProblemSnapshot);

        // Call solve
        final ISolveStatusEvent theSolverEvent = runRgcScheduler(theSolveContext);
        // Get the solve result
        final RgcSchedulerSolveCompletionEvent theCompletionEvent = (RgcSchedulerSolveCompletionEvent) theSolverEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", theSolverEvent.isSuccess());

        runAssertions(theCompletionEvent, false);

        // Verify that the worker 0 is working at row 1
        assertTrue("Worker should start at position 0 on the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y == 0);

        // Even with a single assigned move, the line list must have at least four entries for
        // get(3).
        assertTrue("Worker should work towards the tail of the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
                        theCompletionEvent.getRgcStatusList().get(0).getLineList().get(3).getCoordinate(0).y < 0);
    }

    /**
     * This test cases covers the following:
     * 1. If a worker has an ongoing move which also happens to be the next move, he should finish before starting the
     * following
     *
     * @throws Exception
     */
    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsPriorEmts() throws Exception {
        final RgcProblemSnapshot theRgcProblemSnapshot = new RgcProblemSnapshot();
        final IRgcModel theModel = theRgcProblemSnapshot.getModel();
        final int theNumTracks = 10;
        final int theNumRgcs = 10;
        // 10 × 10 = 100 rows spread over 10 tracks. At 100 cm spacing, row r lies at y = r × 100,
        // so the last row, 99, is at 9900.
        final int theNumRows = theNumTracks * 10;
        final double theRowSpacing = 100.0; // cm

        // Create solve context and initialize rgc snapshot
        final RgcSchedulerSolveContext theSolveContext = createSolveContext(theModel);
        final RgcTestConfigurationProvider theTestConfigurationProvider =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        theTestConfigurationProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        // These kinematic constants replace the default provider's values. The same arguments are
        // used in all three multi-train tests, and the asserted rows and positions are tied to
        // them.
        theTestConfigurationProvider.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5,
                1000, 1000, 1.0, 1.0, 1.0, null));

        // Define bounding box width to constrain the solution space
        theTestConfigurationProvider.setBoundingBoxWidthInCm(10);
        theSolveContext.setConfigProviderOverride(theTestConfigurationProvider);
        // The last argument is theNumRows (100) here and 1 in the two StopShort tests. Apart from
        // the in-progress index, it is the only setup difference among these three tests. It goes
        // with the change in the asserted split from 0–32 / 33–66 to 0–33 / 34–66.
        initializeTestDataWithAllMoveTypesWithRegularSpacingAndEmts(theModel, theNumTracks, theNumRgcs, theNumRows,
                theTestConfigurationProvider, theRowSpacing, true, theNumRows);


        // Set pre-assigned moves
        List<IRgcMove> theAssignedMovesList = new ArrayList<>();

        // Make a move already in progress
        final IRgcMove theInProgressMove = theModel.getRgcMoves().getByIndex(25 * 10 + 6);
        theInProgressMove.getMutator().setMoveInProgress();

        // TODO: fix cached container functionality so that this list is easier to populate
        for (IRgcMove theMove : theModel.getRgcMoves()) {
            theMove.getMutator().setAssignedWorker(theModel.getWorkers().getByIndex(0));
            theAssignedMovesList.add(theMove);
        }
        // Activate RGC 0
        theModel.getAssignedWorkers().add(theModel.getWorkers().getByIndex(0));

        // Configure calculator
        setCalculators(theModel, theRgcProblemSnapshot, theTestConfigurationProvider, null);
        theSolveContext.setProperty("PREPOPULATED_SNAPSHOT", theRgcProblemSnapshot);

        // Call solve
        final ISolveStatusEvent theSolverEvent = runRgcScheduler(theSolveContext);
        // Get the solve result
        final RgcSchedulerSolveCompletionEvent theCompletionEvent = (RgcSchedulerSolveCompletionEvent) theSolverEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", theSolverEvent.isSuccess());

        runAssertions(theCompletionEvent, false);

        // Statuses 1 and 2 are read, so the completion event must report at least three RGC
        // statuses.
        final RgcStatus theRgcStatus0 = theCompletionEvent.getRgcStatusList().get(0);
        final RgcStatus theRgcStatus1 = theCompletionEvent.getRgcStatusList().get(1);
        final RgcStatus theRgcStatus2 = theCompletionEvent.getRgcStatusList().get(2);

        // The three ranges must cover all 100 rows with no gap or overlap: 0–32, 33–66 and 67–99
        // give 33 + 34 + 33 = 100. Reading statuses 1 and 2 needs the status list to hold at least
        // three entries, even though only RGC 0 was added to the assigned workers.
        assertTrue("RGC0 should assigned rows 0 to 32", theRgcStatus0.getRowStart() == 0 &&
                theRgcStatus0.getRowEnd() == 32);

        assertTrue("RGC1 should assigned rows 33 to 66", theRgcStatus1.getRowStart() == 33 &&
                theRgcStatus1.getRowEnd() == 66);

        assertTrue("RGC2 should assigned rows 67 to 99", theRgcStatus2.getRowStart() == 67 &&
                theRgcStatus2.getRowEnd() == 99);

        // Verify that the worker 0 is working at row 64
        assertTrue("Worker 0 should start at position 6400 on the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y == 6400);

        // A positive difference means y decreases from 6400, toward lower row numbers. That is the
        // side where RGC0's asserted range 0–32 lies.
        assertTrue("Worker 0 should work towards the head of the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
                        theCompletionEvent.getRgcStatusList().get(0).getLineList().get(3).getCoordinate(0).y > 0);

    }

    /**
     * This test cases covers the following:
     * 1. If a worker has an ongoing move which also happens to be the next move, he should finish before starting the
     * following
     *
     * @throws Exception
     */
    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsPriorEmtsStopShort() throws Exception {
        final RgcProblemSnapshot theRgcProblemSnapshot = new RgcProblemSnapshot();
        final IRgcModel theModel = theRgcProblemSnapshot.getModel();
        final int theNumTracks = 10;
        final int theNumRgcs = 10;
        final int theNumRows = theNumTracks * 10;
        final double theRowSpacing = 100.0; // cm

        // Create solve context and initialize rgc snapshot
        final RgcSchedulerSolveContext theSolveContext = createSolveContext(theModel);
        final RgcTestConfigurationProvider theTestConfigurationProvider =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        theTestConfigurationProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        theTestConfigurationProvider.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5,
                1000, 1000, 1.0, 1.0, 1.0, null));

        // Define bounding box width to constrain the solution space
        theTestConfigurationProvider.setBoundingBoxWidthInCm(10);
        theSolveContext.setConfigProviderOverride(theTestConfigurationProvider);
        initializeTestDataWithAllMoveTypesWithRegularSpacingAndEmts(theModel, theNumTracks, theNumRgcs, theNumRows,
                theTestConfigurationProvider, theRowSpacing, true, 1);


        // Set pre-assigned moves
        List<IRgcMove> theAssignedMovesList = new ArrayList<>();

        // Make a move already in progress
        final IRgcMove theInProgressMove = theModel.getRgcMoves().getByIndex(4);
        // Move 4 is in progress, and the start assertion expects y = 100. That is row 1 at 100 cm
        // spacing, which is inside RGC0's asserted range of 0–33.
        theInProgressMove.getMutator().setMoveInProgress();

        // TODO: fix cached container functionality so that this list is easier to populate
        for (IRgcMove theMove : theModel.getRgcMoves()) {
            theMove.getMutator().setAssignedWorker(theModel.getWorkers().getByIndex(0));
            if (theMove.getEstimatedMoveTime() != null) {
                theAssignedMovesList.add(theMove);
            }
        }
        // Activate RGC 0
        theModel.getAssignedWorkers().add(theModel.getWorkers().getByIndex(0));

        // Configure calculator
        setCalculators(theModel, theRgcProblemSnapshot, theTestConfigurationProvider, null);
        // The StopShort tests use the same key and flow as the full-data test; only the data
        // argument and the in-progress index differ.
        theSolveContext.setProperty("PREPOPULATED_SNAPSHOT", theRgcProblemSnapshot);

        // Call solve
        final ISolveStatusEvent theSolverEvent = runRgcScheduler(theSolveContext);
        // Get the solve result
        final RgcSchedulerSolveCompletionEvent theCompletionEvent = (RgcSchedulerSolveCompletionEvent) theSolverEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", theSolverEvent.isSuccess());

        runAssertions(theCompletionEvent, false);

        final RgcStatus theRgcStatus0 = theCompletionEvent.getRgcStatusList().get(0);
        final RgcStatus theRgcStatus1 = theCompletionEvent.getRgcStatusList().get(1);
        final RgcStatus theRgcStatus2 = theCompletionEvent.getRgcStatusList().get(2);

        // The tiling rule is the same, but the first boundary sits one row later: 0–33, 34–66 and
        // 67–99 give 34 + 33 + 33 = 100.
        assertTrue("RGC0 should assigned rows 0 to 33", theRgcStatus0.getRowStart() == 0 &&
                theRgcStatus0.getRowEnd() == 33);

        assertTrue("RGC1 should assigned rows 34 to 66", theRgcStatus1.getRowStart() == 34 &&
                theRgcStatus1.getRowEnd() == 66);

        assertTrue("RGC2 should assigned rows 67 to 99", theRgcStatus2.getRowStart() == 67 &&
                theRgcStatus2.getRowEnd() == 99);

        // Verify that the worker 0 is working at row 1
        assertTrue("Worker should start at position 100 on the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y == 100);

        // A negative difference means the worker moves from y = 100 toward higher rows.
        assertTrue("Worker should work towards the tail of the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
                        theCompletionEvent.getRgcStatusList().get(0).getLineList().get(3).getCoordinate(0).y < 0);
    }

    /**
     * This test cases covers the following:
     * 1. If a worker has an ongoing move which also happens to be the next move, he should finish before starting the
     * following
     *
     * @throws Exception
     */
    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsPriorEmtsStopShortInRowPrior() throws Exception {
        final RgcProblemSnapshot theRgcProblemSnapshot = new RgcProblemSnapshot();
        final IRgcModel theModel = theRgcProblemSnapshot.getModel();
        final int theNumTracks = 10;
        final int theNumRgcs = 10;
        final int theNumRows = theNumTracks * 10;
        final double theRowSpacing = 100.0; // cm

        // Create solve context and initialize rgc snapshot
        final RgcSchedulerSolveContext theSolveContext = createSolveContext(theModel);
        final RgcTestConfigurationProvider theTestConfigurationProvider =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        theTestConfigurationProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        theTestConfigurationProvider.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5,
                1000, 1000, 1.0, 1.0, 1.0, null));

        // Define bounding box width to constrain the solution space
        theTestConfigurationProvider.setBoundingBoxWidthInCm(10);
        theSolveContext.setConfigProviderOverride(theTestConfigurationProvider);
        initializeTestDataWithAllMoveTypesWithRegularSpacingAndEmts(theModel, theNumTracks, theNumRgcs, theNumRows,
                theTestConfigurationProvider, theRowSpacing, true, 1);


        // Set pre-assigned moves
        List<IRgcMove> theAssignedMovesList = new ArrayList<>();

        // Make a move already in progress
        final IRgcMove theInProgressMove = theModel.getRgcMoves().getByIndex(8);
        // Move 8 is in progress, and the start assertion expects y = 200 (row 2). That is one row
        // further than the StopShort test that uses move 4, with the same data and the same row
        // split.
        theInProgressMove.getMutator().setMoveInProgress();

        // TODO: fix cached container functionality so that this list is easier to populate
        for (IRgcMove theMove : theModel.getRgcMoves()) {
            theMove.getMutator().setAssignedWorker(theModel.getWorkers().getByIndex(0));
            if (theMove.getEstimatedMoveTime() != null) {
                theAssignedMovesList.add(theMove);
            }
        }
        // Activate RGC 0
        theModel.getAssignedWorkers().add(theModel.getWorkers().getByIndex(0));

        // Configure calculator
        setCalculators(theModel, theRgcProblemSnapshot, theTestConfigurationProvider, null);
        theSolveContext.setProperty("PREPOPULATED_SNAPSHOT", theRgcProblemSnapshot);

        // Call solve
        final ISolveStatusEvent theSolverEvent = runRgcScheduler(theSolveContext);
        // Get the solve result
        final RgcSchedulerSolveCompletionEvent theCompletionEvent = (RgcSchedulerSolveCompletionEvent) theSolverEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", theSolverEvent.isSuccess());

        runAssertions(theCompletionEvent, false);

        final RgcStatus theRgcStatus0 = theCompletionEvent.getRgcStatusList().get(0);
        final RgcStatus theRgcStatus1 = theCompletionEvent.getRgcStatusList().get(1);
        final RgcStatus theRgcStatus2 = theCompletionEvent.getRgcStatusList().get(2);

        // This split matches the StopShort test exactly. Moving the in-progress move from index 4
        // to index 8 changes only the start row, not the row ranges.
        assertTrue("RGC0 should assigned rows 0 to 33", theRgcStatus0.getRowStart() == 0 &&
                theRgcStatus0.getRowEnd() == 33);

        assertTrue("RGC1 should assigned rows 34 to 66", theRgcStatus1.getRowStart() == 34 &&
                theRgcStatus1.getRowEnd() == 66);

        assertTrue("RGC2 should assigned rows 67 to 99", theRgcStatus2.getRowStart() == 67 &&
                theRgcStatus2.getRowEnd() == 99);

        // Verify that the worker 0 is working at row 2
        assertTrue("Worker should start at position 200 on the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y == 200);

        assertTrue("Worker should work towards the tail of the track",
                theCompletionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
                        theCompletionEvent.getRgcStatusList().get(0).getLineList().get(3).getCoordinate(0).y < 0);
    }
}
