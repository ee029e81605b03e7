/*
 * Checks that the RGC scheduler honours a per-move order stored in each move's SEQ_NUM optional
 * property. testMoveSort loads the Groovy solve strategy and runs its sortMovesBySequence on
 * EasyMock moves whose SEQ_NUM holds the index each move should end at. The five scenario tests
 * each build their own snapshot with 24 discharge moves on tracks 0 and 1 over 12 rows, using one
 * or two RGCs. Each one runs the same steps in the same order: solve context and config override,
 * matrix-driven model setup, CHE ranges, priority data, calculators, then the run on the
 * prepopulated snapshot. They then check the move count, the number of moves per RGC, and that
 * each RGC's moves, taken in EMT order, have strictly rising SEQ_NUM values. No state is shared
 * between tests apart from the static logger and the two script paths.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.move.RgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.framework.util.BizFailure;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

/**
 * The RgcSchedulerWiSequenceNoDbSaTestSuite class tests the functionality of the RGC scheduler
 * when work instructions are given a specified sequence as an optional property of a move.
 */
public class RgcSchedulerWiSequenceNoDbSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {

    /**
     * Set to DEBUG in the constructor so that the before-and-after SEQ_NUM dumps in testMoveSort
     * are written; the level is set again each time a suite instance is built.
     */
    private static final Logger LOGGER = Logger.getLogger(RgcSchedulerWiSequenceNoDbSaTestSuite.class);
    /**
     * Groovy configuration provider that every scenario test wraps in an
     * RgcTestConfigurationProvider before applying its own overrides.
     */
    private static final String RGC_SCHEDULER_SEQ_CONFIG_PROVIDER = "test/extension/groovy/RgcSchedulerWiSequenceConfigProvider.groovy";
    /**
     * Groovy solve strategy script that getRgcSchedulerSeqSolveStrategy instantiates; only
     * testMoveSort uses it directly.
     */
    private static final String RGC_SCHEDULER_SOLVE_STRATEGY = "extension/system/rgc/RgcSchedulerSolveStrategy.groovy";
    public RgcSchedulerWiSequenceNoDbSaTestSuite(@NotNull String inTestName) {
        super(inTestName);

        // The level is raised here rather than in a single test, so it applies to every test
        // method run on this instance.
        LOGGER.setLevel(Level.DEBUG);
    }

    /**
     * The list is filled in scrambled order and the strategy is asked to sort it; the test then
     * reads moveList again, so it passes only if sortMovesBySequence reorders the list it was
     * given in place. A method that returned a new sorted list and left the argument alone would
     * fail at index 0.
     */
    public void testMoveSort() throws Exception {
        BaseRgcSchedulerSolveStrategy solveStrategy = getRgcSchedulerSeqSolveStrategy();
        assertNotNull("Test SolveStrategy is null", solveStrategy);
        LOGGER.info("Using Test SolveStrategy - " + RGC_SCHEDULER_SOLVE_STRATEGY);
        List<IRgcMove> moveList = new ArrayList<IRgcMove>();
        Date t = new Date();
        // Arguments are wqGkey, wqOrder, wiSeq, activation time, queue type and expected index.
        // Expected order: gkey 5 (wqOrder 0.0) at 0 and 1, gkey 4 at 2 and 3, gkey 3 at 4 and 5,
        // gkey 2 at 6 and 7, gkey 1 at 8 and 9. Within each gkey pair, wiSeq 1 is expected before
        // wiSeq 2.
        moveList.add(createRgcMove(4, 1.0, 2, t, WqTypeEnum.DISCH, 3));
        // The two gkey 1 moves share wqOrder 2.0 with the gkey 2 moves but are activated 10
        // seconds later; they are expected after gkey 2, at indices 8 and 9.
        moveList.add(createRgcMove(1, 2.0, 1, DateUtils.addSeconds(t,10), WqTypeEnum.DISCH, 8));
        // The gkey 3 LOAD moves share wqOrder 1.0 with the gkey 4 DISCH moves and are expected
        // after them, at indices 4 and 5.
        moveList.add(createRgcMove(3, 1.0, 2, t, WqTypeEnum.LOAD, 5));
        moveList.add(createRgcMove(5, 0.0, 2, t, WqTypeEnum.DISCH, 1));
        moveList.add(createRgcMove(1, 2.0, 2, DateUtils.addSeconds(t,10), WqTypeEnum.DISCH, 9));
        moveList.add(createRgcMove(3, 1.0, 1, t, WqTypeEnum.LOAD, 4));
        moveList.add(createRgcMove(2, 2.0, 1, t, WqTypeEnum.DISCH, 6));
        moveList.add(createRgcMove(4, 1.0, 1, t, WqTypeEnum.DISCH, 2));
        moveList.add(createRgcMove(2, 2.0, 2, t, WqTypeEnum.DISCH, 7));
        moveList.add(createRgcMove(5, 0.0, 1, t, WqTypeEnum.DISCH, 0));

        LOGGER.debug(" Moves before sorting");
        for(IRgcMove move : moveList) {
            LOGGER.debug(" Move Seq: " + move.getOptionalProperty("SEQ_NUM"));
        }

        // Wrapping the list in an Object[] makes InvokerHelper pass it as the single argument,
        // rather than spreading the list's elements as separate arguments.
        Object[] args = { moveList };
        // The call is dispatched through Groovy's dynamic invocation, so a renamed method or a
        // changed signature only fails when the test runs, not when it compiles.
        InvokerHelper.invokeMethod(solveStrategy, "sortMovesBySequence", args);
        LOGGER.debug(" Moves after sorting");
        int idx = 0;
        for(IRgcMove move : moveList) {
            LOGGER.debug(" Move Seq: " + move.getOptionalProperty("SEQ_NUM"));
            // The Integer cast holds because createRgcMove stubs SEQ_NUM with an autoboxed int;
            // with idx starting at 0, the sorted list must read 0, 1, …, 9 exactly.
            assertEquals(" Move at index = " + idx + " was not in the correct order", idx, ((Integer)move.getOptionalProperty("SEQ_NUM")).intValue());
            idx++;
        }
    }



    /**
     * Rgc move sequence on two tracks with one single RGC - one direction
     *
     */
    public void testOneRgcSequenceByTrackOneDirection() throws Exception {
        // Every scenario test gets a fresh snapshot, so the model, moves and workers are never
        // reused across tests.
        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();

        final IRgcModel model = problemSnapshot.getModel();

        // Only tracks 0 and 1 appear in the matrix, but numTracks still scales row positions: a
        // move in row i is placed at x = 100 * i * 4 = 400i.
        final int numTracks = 4;
        final int numRgcs = 1;
        final int numRows = 12;
        final double rowSpacing = 100.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        // The override wraps the sequence config provider; the setters that follow change only the
        // output path, the bounding-box width and the minimum separation for this run.
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getRgcSchedulerConfigProvider(RGC_SCHEDULER_SEQ_CONFIG_PROVIDER));
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setBoundingBoxWidthInCm(10.0);
        // 1000 cm is the minimum separation handed to the scheduler; with two RGCs starting at x 0
        // and 2400, the starts are 2400 apart.
        configOverride.setMinSeparationDistanceInCm(1000.0);
        solveContext.setConfigProviderOverride(configOverride);

        //row, track, wqOrder, wiSeq, iseq, mtype
        int[][] moveMatrix = {

                {0,0,0,0,0,0},
                {0,1,1,0,12,0},
                {1,0,0,1,1,0},
                {1,1,1,1,13,0},
                {2,0,0,2,2,0},
                {2,1,1,2,14,0},
                {3,0,0,3,3,0},
                {3,1,1,3,15,0},
                {4,0,0,4,4,0},
                {4,1,1,4,16,0},
                {5,0,0,5,5,0},
                {5,1,1,5,17,0},

                {6,0,0,6,6,0},
                {6,1,1,6,18,0},
                {7,0,0,7,7,0},
                {7,1,1,7,19,0},
                {8,0,0,8,8,0},
                {8,1,1,8,20,0},
                {9,0,0,9,9,0},
                {9,1,1,9,21,0},
                {10,0,0,10,10,0},
                {10,1,1,10,22,0},
                {11,0,0,11,11,0},
                {11,1,1,11,23,0},

        };

        LOGGER.info("Testing Rgc Sequence Scheduler with 2 RGCs and 24 moves...");
        // Column 4 (iseq) becomes both SEQ_NUM and wqGkey. In every matrix of this suite, iseq =
        // wiSeq + 12 * track, so track 0 holds SEQ 0–11 and track 1 holds SEQ 12–23. Here both
        // tracks count up with the row.
        initializeTestDataWithMovesFromMatrix(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, moveMatrix);

        // The tz coordinates reach at most x = 400 * 11 + 100 = 4500, so every move lies inside
        // both ranges, which start at 0 and 1000 and both end at 5500.
        final double[][] cheZones = {{0, 5500}, {1000, 5500}};
        final Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setModelPriorityData(model,false, false, Arrays.asList(0L), 0.0, null);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        // The fully built snapshot is stored on the context before runRgcScheduler is called;
        // everything done to the model must happen before this point.
        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
        final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        // The cast assumes the run produced an RgcSchedulerSolveCompletionEvent; any other
        // completion type throws ClassCastException before the assertions are reached.
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        //make sure that the scheduler ran successfully
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        // Checked only after isSuccess, so a failed run is reported by the clearer message above
        // instead of by these generic assertions.
        runAssertions(completionEvent, false);

        //should have same number of moves in final results as originally input
        int numScheduledMoves = completionEvent.getResultsModel().getIncludedRgcMoves().size();
        // 24 is the number of matrix rows, so this fails if any move is left out of the results
        // model.
        assertEquals("Unexpected number of moves in final schedule: " + numScheduledMoves,24, numScheduledMoves);
        LOGGER.info(" RGC Scheduler scheduled 24 moves - as expected");

        // All moves should be scheduled for rgc-0
        checkMovesAssignedToRgc(completionEvent, 0, 24);
        LOGGER.info("Number of moves assigned to RGC0 = 24 - as expected");

        //Make sure that all moves are scheduled in sequence
        checkMovesAssignedInSequenceToRgcs(completionEvent);

    }

    /**
     * Rgc move sequence on two tracks with one single RGC - change direction
     *
     */
    public void testOneRgcSequenceByTrackChangeDirection() throws Exception {
        // Same setup as the one-direction test; only the wiSeq and iseq columns of track 1 differ.
        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();

        final IRgcModel model = problemSnapshot.getModel();

        final int numTracks = 4;
        final int numRgcs = 1;
        final int numRows = 12;
        final double rowSpacing = 100.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getRgcSchedulerConfigProvider(RGC_SCHEDULER_SEQ_CONFIG_PROVIDER));
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setBoundingBoxWidthInCm(10.0);
        configOverride.setMinSeparationDistanceInCm(1000.0);
        solveContext.setConfigProviderOverride(configOverride);

        //row, track, wqOrder, wiSeq, iseq, mtype
        int[][] moveMatrix = {
                {0,0,0,0,0,0},
                {0,1,1,11,23,0},
                {1,0,0,1,1,0},
                {1,1,1,10,22,0},
                {2,0,0,2,2,0},
                {2,1,1,9,21,0},
                {3,0,0,3,3,0},
                {3,1,1,8,20,0},
                {4,0,0,4,4,0},
                {4,1,1,7,19,0},
                {5,0,0,5,5,0},
                {5,1,1,6,18,0},

                {6,0,0,6,6,0},
                {6,1,1,5,17,0},
                {7,0,0,7,7,0},
                {7,1,1,4,16,0},
                {8,0,0,8,8,0},
                {8,1,1,3,15,0},
                {9,0,0,9,9,0},
                {9,1,1,2,14,0},
                {10,0,0,10,10,0},
                {10,1,1,1,13,0},
                {11,0,0,11,11,0},
                {11,1,1,0,12,0},

        };

        LOGGER.info("Testing Rgc Sequence Scheduler with 2 RGCs and 24 moves...");
        // Track 1's wiSeq counts down as the row rises, so SEQ 12 is at row 11 and SEQ 23 is at
        // row 0. The single RGC must cover track 0 going up the rows and then track 1 coming back
        // down to pass the sequence check.
        initializeTestDataWithMovesFromMatrix(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, moveMatrix);

        final double[][] cheZones = {{0, 5500}, {1000, 5500}};
        final Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setModelPriorityData(model,false, false, Arrays.asList(0L), 0.0, null);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
        // This run uses the context and config override built above; nothing is shared with the
        // previous test's run.
        final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        //make sure that the scheduler ran successfully
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        runAssertions(completionEvent, false);

        //should have same number of moves in final results as originally input
        int numScheduledMoves = completionEvent.getResultsModel().getIncludedRgcMoves().size();
        assertEquals("Unexpected number of moves in final schedule: " + numScheduledMoves,24, numScheduledMoves);
        LOGGER.info(" RGC Scheduler scheduled 24 moves - as expected");

        // All moves should be scheduled for rgc-0
        checkMovesAssignedToRgc(completionEvent, 0, 24);
        LOGGER.info("Number of moves assigned to RGC0 = 24 - as expected");

        //Make sure that all moves are scheduled in sequence
        checkMovesAssignedInSequenceToRgcs(completionEvent);

    }
    /**
     * Rgc move sequence on two tracks with two RGCs - one direction
     *
     */
    public void testTwoRgcsSequenceByTrackOneDirection() throws Exception {
        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();

        final IRgcModel model = problemSnapshot.getModel();

        final int numTracks = 4;
        // With two RGCs, initializeTestDataWithMovesFromMatrix starts them at x = (12 / 2) * idx *
        // 100 * 4, i.e. 0 and 2400. That is the x of row 0 and of row 6.
        final int numRgcs = 2;
        final int numRows = 12;
        final double rowSpacing = 100.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getRgcSchedulerConfigProvider(RGC_SCHEDULER_SEQ_CONFIG_PROVIDER));
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setBoundingBoxWidthInCm(10.0);
        configOverride.setMinSeparationDistanceInCm(1000.0);
        solveContext.setConfigProviderOverride(configOverride);

        //row, track, wqOrder, wiSeq, iseq, mtype
        int[][] moveMatrix = {

                {0,0,0,0,0,0},
                {0,1,1,0,12,0},
                {1,0,0,1,1,0},
                {1,1,1,1,13,0},
                {2,0,0,2,2,0},
                {2,1,1,2,14,0},
                {3,0,0,3,3,0},
                {3,1,1,3,15,0},
                {4,0,0,4,4,0},
                {4,1,1,4,16,0},
                {5,0,0,5,5,0},
                {5,1,1,5,17,0},

                {6,0,0,6,6,0},
                {6,1,1,6,18,0},
                {7,0,0,7,7,0},
                {7,1,1,7,19,0},
                {8,0,0,8,8,0},
                {8,1,1,8,20,0},
                {9,0,0,9,9,0},
                {9,1,1,9,21,0},
                {10,0,0,10,10,0},
                {10,1,1,10,22,0},
                {11,0,0,11,11,0},
                {11,1,1,11,23,0},

        };

        LOGGER.info("Testing Rgc Sequence Scheduler with 2 RGCs and 24 moves...");
        // Same matrix as the single-RGC one-direction test. Rows 0–5 carry SEQ 0–5 and 12–17, and
        // rows 6–11 carry SEQ 6–11 and 18–23, so each six-row half can be worked in rising SEQ
        // order by one RGC.
        initializeTestDataWithMovesFromMatrix(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, moveMatrix);

        final double[][] cheZones = {{0, 5500}, {1000, 5500}};
        final Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setModelPriorityData(model,false, false, Arrays.asList(0L), 0.0, null);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
        final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        //make sure that the scheduler ran successfully
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        runAssertions(completionEvent, false);

        //should have same number of moves in final results as originally input
        int numScheduledMoves = completionEvent.getResultsModel().getIncludedRgcMoves().size();
        // Only the total is checked here; the 12-and-12 split is asserted separately for each RGC
        // below.
        assertEquals("Unexpected number of moves in final schedule: " + numScheduledMoves,24, numScheduledMoves);
        LOGGER.info(" RGC Scheduler scheduled 24 moves - as expected");

        // Half of the moves should be scheduled for rgc-0
        checkMovesAssignedToRgc(completionEvent, 0, 12);
        LOGGER.info("Number of moves assigned to RGC0 = 12 - as expected");

        // Half of the moves should be scheduled for rgc-1
        checkMovesAssignedToRgc(completionEvent, 1, 12);
        LOGGER.info("Number of moves assigned to RGC1 = 12 - as expected");


        //Make sure that all moves are scheduled in sequence
        checkMovesAssignedInSequenceToRgcs(completionEvent);

    }

    /**
     * Rgc move sequence on two tracks with two RGCs - change direction
     *
     */
    public void testTwoRgcsSequenceByTrackChangeDirection() throws Exception {
        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();

        final IRgcModel model = problemSnapshot.getModel();

        final int numTracks = 4;
        // Two RGCs again, starting at x 0 and 2400 as in the previous test.
        final int numRgcs = 2;
        final int numRows = 12;
        final double rowSpacing = 100.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getRgcSchedulerConfigProvider(RGC_SCHEDULER_SEQ_CONFIG_PROVIDER));
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setBoundingBoxWidthInCm(10.0);
        configOverride.setMinSeparationDistanceInCm(1000.0);
        solveContext.setConfigProviderOverride(configOverride);

        //row, track, wqOrder, wiSeq, iseq, mtype
        int[][] moveMatrix = {

                {0,0,0,0,0,0},
                {0,1,1,5,17,0},
                {1,0,0,1,1,0},
                {1,1,1,4,16,0},
                {2,0,0,2,2,0},
                {2,1,1,3,15,0},
                {3,0,0,3,3,0},
                {3,1,1,2,14,0},
                {4,0,0,4,4,0},
                {4,1,1,1,13,0},
                {5,0,0,5,5,0},
                {5,1,1,0,12,0},

                {6,0,0,6,6,0},
                {6,1,1,11,23,0},
                {7,0,0,7,7,0},
                {7,1,1,10,22,0},
                {8,0,0,8,8,0},
                {8,1,1,9,21,0},
                {9,0,0,9,9,0},
                {9,1,1,8,20,0},
                {10,0,0,10,10,0},
                {10,1,1,7,19,0},
                {11,0,0,11,11,0},
                {11,1,1,6,18,0},

        };

        LOGGER.info("Testing Rgc Sequence Scheduler with 2 RGCs and 24 moves...");
        // Track 0 counts up throughout. On track 1, rows 0–5 carry wiSeq 5..0 (SEQ 17..12) and
        // rows 6–11 carry wiSeq 11..6 (SEQ 23..18), so within each half track 1 must be worked
        // from its highest row back down.
        initializeTestDataWithMovesFromMatrix(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, moveMatrix);

        final double[][] cheZones = {{0, 5500}, {1000, 5500}};
        final Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setModelPriorityData(model,false, false, Arrays.asList(0L), 0.0, null);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
        final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        //make sure that the scheduler ran successfully
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        runAssertions(completionEvent, false);

        //should have same number of moves in final results as originally input
        int numScheduledMoves = completionEvent.getResultsModel().getIncludedRgcMoves().size();
        // Every scenario uses 24 moves, so the expected total is the same in every test.
        assertEquals("Unexpected number of moves in final schedule: " + numScheduledMoves,24, numScheduledMoves);
        LOGGER.info(" RGC Scheduler scheduled 24 moves - as expected");

        // Half of the moves should be scheduled for rgc-0
        checkMovesAssignedToRgc(completionEvent, 0, 12);
        LOGGER.info("Number of moves assigned to RGC0 = 12 - as expected");

        // Half of the moves should be scheduled for rgc-1
        checkMovesAssignedToRgc(completionEvent, 1, 12);
        LOGGER.info("Number of moves assigned to RGC1 = 12 - as expected");


        //Make sure that all moves are scheduled in sequence
        checkMovesAssignedInSequenceToRgcs(completionEvent);

    }


    /**
     * Rgc move sequence on two tracks with two RGCs - different directions
     *
     */
    public void testTwoRgcsSequenceByTrackDifferentDirections() throws Exception {
        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();

        final IRgcModel model = problemSnapshot.getModel();

        final int numTracks = 4;
        // Two RGCs; the row-6 start of the second crane matches the point where the direction
        // changes in the matrix below.
        final int numRgcs = 2;
        final int numRows = 12;
        final double rowSpacing = 100.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getRgcSchedulerConfigProvider(RGC_SCHEDULER_SEQ_CONFIG_PROVIDER));
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setBoundingBoxWidthInCm(10.0);
        configOverride.setMinSeparationDistanceInCm(1000.0);
        solveContext.setConfigProviderOverride(configOverride);

        //row, track, wqOrder, wiSeq, iseq, mtype
        int[][] moveMatrix = {

                {0,0,0,0,0,0},
                {0,1,1,0,12,0},
                {1,0,0,1,1,0},
                {1,1,1,1,13,0},
                {2,0,0,2,2,0},
                {2,1,1,2,14,0},
                {3,0,0,3,3,0},
                {3,1,1,3,15,0},
                {4,0,0,4,4,0},
                {4,1,1,4,16,0},
                {5,0,0,5,5,0},
                {5,1,1,5,17,0},

                {6,0,0,11,11,0},
                {6,1,1,11,23,0},
                {7,0,0,10,10,0},
                {7,1,1,10,22,0},
                {8,0,0,9,9,0},
                {8,1,1,9,21,0},
                {9,0,0,8,8,0},
                {9,1,1,8,20,0},
                {10,0,0,7,7,0},
                {10,1,1,7,19,0},
                {11,0,0,6,6,0},
                {11,1,1,6,18,0},

        };

        LOGGER.info("Testing Rgc Sequence Scheduler with 2 RGCs and 24 moves...");
        // Rows 0–5 count up on both tracks, while rows 6–11 count down on both: track 0 carries
        // SEQ 11..6 and track 1 carries SEQ 23..18.
        initializeTestDataWithMovesFromMatrix(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, moveMatrix);

        final double[][] cheZones = {{0, 5500}, {1000, 5500}};
        final Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setModelPriorityData(model,false, false, Arrays.asList(0L), 0.0, null);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
        final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        //make sure that the scheduler ran successfully
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        runAssertions(completionEvent, false);

        //should have same number of moves in final results as originally input
        int numScheduledMoves = completionEvent.getResultsModel().getIncludedRgcMoves().size();
        // The per-RGC counts below assume every move was scheduled, which this assertion checks
        // first.
        assertEquals("Unexpected number of moves in final schedule: " + numScheduledMoves,24, numScheduledMoves);
        LOGGER.info(" RGC Scheduler scheduled 24 moves - as expected");

        // Half of the moves should be scheduled for rgc-0
        checkMovesAssignedToRgc(completionEvent, 0, 12);
        LOGGER.info("Number of moves assigned to RGC0 = 12 - as expected");

        // Half of the moves should be scheduled for rgc-1
        checkMovesAssignedToRgc(completionEvent, 1, 12);
        LOGGER.info("Number of moves assigned to RGC1 = 12 - as expected");


        //Make sure that all moves are scheduled in sequence
        checkMovesAssignedInSequenceToRgcs(completionEvent);

    }

    /**
     * Rgc move sequence on two tracks with two RGCs - changing directions
     *
     */
    public void testTwoRgcsSequenceByTrackChangeDirections() throws Exception {
        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();

        final IRgcModel model = problemSnapshot.getModel();

        final int numTracks = 4;
        // Two RGCs, each expected to take twelve moves, with opposite travel patterns in its half.
        final int numRgcs = 2;
        final int numRows = 12;
        final double rowSpacing = 100.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getRgcSchedulerConfigProvider(RGC_SCHEDULER_SEQ_CONFIG_PROVIDER));
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setBoundingBoxWidthInCm(10.0);
        configOverride.setMinSeparationDistanceInCm(1000.0);
        solveContext.setConfigProviderOverride(configOverride);

        //row, track, wqOrder, wiSeq, iseq, mtype
        int[][] moveMatrix = {

                {0,0,0,0,0,0},
                {0,1,1,5,17,0},
                {1,0,0,1,1,0},
                {1,1,1,4,16,0},
                {2,0,0,2,2,0},
                {2,1,1,3,15,0},
                {3,0,0,3,3,0},
                {3,1,1,2,14,0},
                {4,0,0,4,4,0},
                {4,1,1,1,13,0},
                {5,0,0,5,5,0},
                {5,1,1,0,12,0},

                {6,0,0,11,11,0},
                {6,1,1,6,18,0},
                {7,0,0,10,10,0},
                {7,1,1,7,19,0},
                {8,0,0,9,9,0},
                {8,1,1,8,20,0},
                {9,0,0,8,8,0},
                {9,1,1,9,21,0},
                {10,0,0,7,7,0},
                {10,1,1,10,22,0},
                {11,0,0,6,6,0},
                {11,1,1,11,23,0},

        };

        LOGGER.info("Testing Rgc Sequence Scheduler with 2 RGCs and 24 moves...");
        // In rows 0–5, track 0 counts up and track 1 counts down (SEQ 17..12). In rows 6–11, track
        // 0 counts down (SEQ 11..6) and track 1 counts up (SEQ 18..23).
        initializeTestDataWithMovesFromMatrix(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, moveMatrix);

        final double[][] cheZones = {{0, 5500}, {1000, 5500}};
        final Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setModelPriorityData(model,false, false, Arrays.asList(0L), 0.0, null);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
        final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        //make sure that the scheduler ran successfully
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        // The same flag value as in the other scenarios is passed to runAssertions.
        runAssertions(completionEvent, false);

        //should have same number of moves in final results as originally input
        int numScheduledMoves = completionEvent.getResultsModel().getIncludedRgcMoves().size();
        assertEquals("Unexpected number of moves in final schedule: " + numScheduledMoves,24, numScheduledMoves);
        LOGGER.info(" RGC Scheduler scheduled 24 moves - as expected");

        // Half of the moves should be scheduled for rgc-0
        checkMovesAssignedToRgc(completionEvent, 0, 12);
        LOGGER.info("Number of moves assigned to RGC0 = 12 - as expected");

        // Half of the moves should be scheduled for rgc-1
        checkMovesAssignedToRgc(completionEvent, 1, 12);
        LOGGER.info("Number of moves assigned to RGC1 = 12 - as expected");


        //Make sure that all moves are scheduled in sequence
        checkMovesAssignedInSequenceToRgcs(completionEvent);

    }



    //================ HELPER METHODS ====================

    /**
     * Get the RGC scheduler solve strategy.
     * @return the solve strategy
     */
    protected BaseRgcSchedulerSolveStrategy getRgcSchedulerSeqSolveStrategy() {
        // A fresh strategy instance is built from the Groovy script on each call; the cast fails
        // if the script's class is not a BaseRgcSchedulerSolveStrategy.
        try {
            return (BaseRgcSchedulerSolveStrategy) ArgoTestUtil.createGroovyClassInstance(RGC_SCHEDULER_SOLVE_STRATEGY);
        } catch (Exception e) {
            // Any load or cast failure is logged, then rethrown wrapped in BizFailure, so the
            // calling test fails with an error rather than receiving null.
            LOGGER.error("failed to load " + getStrategy(), e);
            throw BizFailure.wrap(e);
        }
    }
    
    
    
    protected IRgcMove createRgcMove(long inWqGkey, double inWqOrder, long inWiSeq, Date inTime, WqTypeEnum inType, int inSeqNum) {
        // createMock gives a default EasyMock mock, which throws on any call that was not
        // recorded. If sortMovesBySequence starts reading another getter, testMoveSort fails with
        // an unexpected-call error.
        IRgcMove move = EasyMock.createMock(RgcMove.class);
        // anyTimes lets the sort's comparator read each value as often as it likes without
        // breaking the expectations.
        EasyMock.expect(move.getWqOrder()).andReturn(inWqOrder).anyTimes();
        EasyMock.expect(move.getWiSequence()).andReturn(inWiSeq).anyTimes();
        EasyMock.expect(move.getWqType()).andReturn(inType).anyTimes();
        EasyMock.expect(move.getWqLastActivationTime()).andReturn(inTime).anyTimes();
        EasyMock.expect(move.getWqGkey()).andReturn(inWqGkey).anyTimes();
        // inSeqNum is autoboxed to Integer here, which is why the callers cast the result to
        // Integer.
        EasyMock.expect(move.getOptionalProperty("SEQ_NUM")).andReturn(inSeqNum).anyTimes();

        // replay switches the mock from recording to answering; until it runs, the getters would
        // not return the stubbed values.
        EasyMock.replay(move);
        return move;
    }

    /**
     * Reads the solved results model, not the input model, so only moves that ended up assigned to
     * a worker are checked.
     */
    protected void checkMovesAssignedInSequenceToRgcs(RgcSchedulerSolveCompletionEvent inCompletionEvent) {
        IndexSet<IRgcWorker> workers = inCompletionEvent.getResultsModel().getWorkers();
        for(IRgcWorker worker : workers) {
            LOGGER.info("Checking results for RGC: " + worker.getNameKey());

            // Moves are put into EMT order first; the assertion then requires SEQ_NUM to rise
            // strictly along that order, so ties and any step backwards both fail.
            List<IRgcMove> sortedMoves = sortMovesByEMT(worker.getAssignedMoves());
            // Starting at -1 lets SEQ 0 pass as the first move; an RGC with no assigned moves
            // passes without any assertion being made.
            int prevSeq = -1;
            for(IRgcMove move : sortedMoves) {
                int seqNum = ((Integer)move.getOptionalProperty("SEQ_NUM")).intValue();

                assertTrue("Move was not in Sequence for Rgc: " + worker.getNameKey() + " prevSeq = " + prevSeq + "move Seq: " + seqNum,
                        prevSeq < seqNum);
                prevSeq = seqNum;
            }
            LOGGER.info(" All moves for RGC: " + worker.getNameKey() + " are assigned in sequence - as expected.");
        }

    }



    /**
     * Initialize test data with template column: {row, track, wqOrder, wiSeq, iseq, mtype}
     * @param inModel - working model.
     * @param inNumTracks - number of tracks.
     * @param inNumRgcs - number of cranes.
     * @param inNumRows - number of rows per train.
     * @param inConfigOverride - configuration override.
     * @param inRowSpacing - row spacing.
     * @param inMatrix - input matrix for moves data.
     */
    protected void initializeTestDataWithMovesFromMatrix(IRgcModel inModel, 
            int inNumTracks, 
            int inNumRgcs,
            int inNumRows,
            RgcTestConfigurationProvider inConfigOverride, 
            double inRowSpacing,
            int[][] inMatrix) {

        // Set up locations, crane runway, common priority & objective data in the model.
        AtomicInteger atomicInteger = new AtomicInteger();
        // setUpModel must run before the tracks, railcars, moves and workers are added, because
        // they are placed into the model it prepares.
        setUpModel(inModel);

        // Create train lists per track.
        assignTrainsToTracks(inNumTracks, inModel, inRowSpacing, atomicInteger);
        // Every move gets this same activation time, so in the scenario tests activation time
        // cannot be what separates moves.
        Date t = new Date();
        int mCount = 0;
        List<IRgcMove> lockedList = new ArrayList<IRgcMove>();

        // One railcar and one move are built per matrix row, so a 24-row matrix yields 24 moves.
        for(int idx = 0; idx < inMatrix.length; idx++) {
            //create move here
            RgcMoveType moveType = (inMatrix[idx][5] == 0) ? RgcMoveType.DISCHARGEBOTTOM : RgcMoveType.LOADBOTTOM;

            // Column 5 picks DISCHARGEBOTTOM for 0 and LOADBOTTOM for anything else; every matrix
            // in this suite uses 0.
            int i = inMatrix[idx][0];
            int j = inMatrix[idx][1];
            // Track coordinate: x = 100 * row * 4 and y = 100 * track. Example: row 3, track 1
            // gives (1200, 100).
            Coordinate inTrackCoord = new Coordinate(inRowSpacing * i * inNumTracks, inRowSpacing * j);
            // Transfer coordinate: x = 400 * row + 100 * track and y = 100 * (4 + 1) = 500.
            // Example: row 3, track 1 gives (1300, 500).
            Coordinate inTzCoord = new Coordinate(inRowSpacing * i *  inNumTracks + j * inRowSpacing, inRowSpacing * (inNumTracks + 1));
            // The track index is passed for both of the helper's int arguments, and the railcar is
            // placed at the move's track coordinate.
            IRgcRailcar theRailCar = createRailcar(inModel, j, j, atomicInteger, inTrackCoord);
            IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);
            // The move is created for its own railcar; the helper's final argument is 1L for every
            // row.
            IRgcMove theMove = createMove(inModel, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1L);
            double wqOrder = inMatrix[idx][2];
            int wiSeq = inMatrix[idx][3];
            int iseq = inMatrix[idx][4];

            // wqOrder is the matrix's track column, so all track-0 moves have order 0.0 and all
            // track-1 moves have order 1.0. wqName is the same value as text, e.g. "1.0".
            theMove.getMutator().setWqOrder(wqOrder);
            theMove.getMutator().setWqName(Double.toString(wqOrder));
            // iseq is used both as wqGkey and as SEQ_NUM, so every move has a distinct gkey and
            // its expected position.
            theMove.getMutator().setWqGkey((long) iseq);
            theMove.getMutator().setWiSequence((long) wiSeq);
            theMove.getMutator().setWqLastActivationTime(t);
            // The work-queue type is DISCH for every move, whatever moveType column 5 selected.
            theMove.getMutator().setWqType(WqTypeEnum.DISCH);
            // Set through the move itself, not its mutator, because
            // checkMovesAssignedInSequenceToRgcs reads it back with getOptionalProperty.
            theMove.setOptionalProperty("SEQ_NUM", iseq);
            movesForRailcar.add(theMove);

            // The railcar's move set is replaced by a set holding only this move.
            theRailCar.getMutator().setMoves(movesForRailcar);

            //the first five moves go to the locked list
            if(mCount < 5) {
                // The first five matrix rows are collected in matrix order and handed to
                // createWorkers; in these matrices those are rows 0–2, alternating track 0 and
                // track 1, starting and ending on track 0.
                lockedList.add(theMove);
                mCount++;
            }

        }

        //create workers from coordinates
        Coordinate coordinates[] = new Coordinate[inNumRgcs];
        // Each worker's start x is (numRows / numRgcs) * idx * rowSpacing * numTracks, using
        // integer division: with 12 rows and 2 RGCs that is 0 and 2400. With 5 RGCs it would be 12
        // / 5 = 2 rows per worker, not 2.4.
        for(int workerIdx = 0; workerIdx < inNumRgcs; workerIdx++) {
            coordinates[workerIdx] = new Coordinate((inNumRows / inNumRgcs) * workerIdx * inRowSpacing * inNumTracks, 0); //start at 0 pos every time
        }
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        // Workers are created last, after every move and railcar exists, and receive the start
        // positions in index order together with the collected list.
        createWorkers(inNumRgcs, inConfigOverride, startPositions, lockedList, inModel);

    }
}
