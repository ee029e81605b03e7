/*
 * Checks two stages of the RGC scheduler against models built in memory: splitting rows among
 * cranes when some moves are flagged to be locked, and spreading locks to related moves and then
 * sequencing them. Each test builds a new RgcProblemSnapshot and fills its model through
 * base-class helpers with a grid of rows and tracks, one CHE range per crane, and calculators. It
 * then flags moves, assigns them to workers and marks some as in progress, and passes the snapshot
 * and a configuration override to RgcSchedulerSolveStrategyTester. The tester runs up to a named
 * stop point, where its intermediate state is asserted; the test then calls the stage under test
 * and asserts the row ranges or the move order it produces. In every test all model setup comes
 * before the tester is built, and the moves and workers the assertions read are the same objects
 * the tester changes.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Suite of no-database scheduler tests; it reuses the base case's data builders, the CHE range and
 * calculator helpers and the nested tester class, and adds only the scenarios below and the
 * strategy name.
 */
public class RgcSchedulerNoDbLockedMovesMethodBasedSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {

    private static final Logger LOGGER = Logger.getLogger(RgcSchedulerNoDbLockedMovesMethodBasedSaTestSuite.class);

    /**
     * Fully qualified name of the base case's nested tester class, computed once when the class
     * loads and handed back by getStrategy, so the strategy under test is the tester itself.
     */
    private static String STRATEGY = BasicRgcSchedulerNoDbSaTestCase.RgcSchedulerSolveStrategyTester.class.getName();

    /**
     * Passes the test name to the base case; each scenario later builds its own output path from
     * getTestName(), so results of different tests are written to separate places.
     */
    public RgcSchedulerNoDbLockedMovesMethodBasedSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

    /**
     * Tells the base case which strategy class to use; returning the static name keeps every test
     * in this suite on the same tester type.
     */
    @Override
    protected String getStrategy() {
        return STRATEGY;
    }

    /**
     * - 3 RGCS - 5 Tracks - 9 Active Rows - A single contiguous Che Zone assigned across
     * RGCs - No locked moves.
     *
     * @throws Exception
     */
    public void testDetermineLockedMovesMethodScenario1() throws Exception {

        // Each scenario starts from a new snapshot, and the model taken from it is the single
        // object that the helpers fill, the test mutates and the tester later reads.
        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        final IRgcModel model = problemSnapshot.getModel();

        //Test Specific Data
        final int numTracks = 5;
        final int numRgcs = 3;
        final int numRows = 9;
        // Grid used by all balancing tests: 9 rows of 5 tracks with 3 cranes. The row-lock
        // assertions in later tests pair a move index with index / numTracks as its row, for
        // example move 16 / 5 = row 3 and move 32 / 5 = row 6.
        final double rowSpacing = 500;

        //Setup the Overrides, if any
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        // The override wraps the default scheduler configuration; in these tests only the output
        // path and the bounding box width are changed on top of it.
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        // Bounding box width of 10 cm is set the same in every test of this suite, so it is not a
        // factor that differs between scenarios.
        configOverride.setBoundingBoxWidthInCm(10.0);

        // Creates the rows, tracks, workers and moves in the model from the counts and the 500 row
        // spacing. It has to run before the CHE ranges are set, because setCheRangesForTest builds
        // a map keyed by the workers this call creates.
        initializeTestDataWithMovesOnSameVirtualBay(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);

        //Configure the CHE zones for each RGC
        //One contingous Zone
        double cheZones[][] = {
                {0, 10100},
                {4900, 15100},
                {12400, 22600}
        };
        // Three start and end pairs, one per crane. They overlap, 0-10100 with 4900-15100 and
        // 4900-15100 with 12400-22600, so together they cover one unbroken span from 0 to 22600
        // with no gap between cranes.
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        // Installs the calculators on the model and snapshot using the map returned just above, so
        // it has to follow setCheRangesForTest.
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        // The tester is built only after the model is complete, so it sees the workers, moves,
        // ranges and calculators prepared above.
        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);

        // Runs the scheduler up to the BalanceAllocation stop point; the test then checks the
        // state there and calls balanceAllocations itself, which is what lets it compare before
        // and after.
        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.BalanceAllocation);

        // Confirms the solver model took in the 9 rows, 5 tracks and 3 cranes built above; a
        // mismatch here would make the row assertions below meaningless.
        assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == 9);
        assertTrue(schedulerTester.getSolverModel().getNumTracks() == 5);
        assertTrue(schedulerTester.getSolverModel().getNumRgcs() == 3);

        // Since all regions are equal - each RGC must get 3 rows

        schedulerTester.balanceAllocations();

        //Assert
        assertTrue(schedulerTester.getActiveRgcList().size() == 3);

        // The active list is walked in order and each position is checked. With nothing locked the
        // 9 rows are split evenly, 9 / 3 = 3 rows each: positions 0, 1 and 2 get rows 0-2, 3-5 and
        // 6-8, with both ends inclusive.
        int i = 0;
        for (RgcStatus rgc : schedulerTester.getActiveRgcList()) {
            if (i == 0) {
                assertTrue(rgc.getRowStart() == 0);
                assertTrue(rgc.getRowEnd() == 2);
            } else if (i == 1) {
                assertTrue(rgc.getRowStart() == 3);
                assertTrue(rgc.getRowEnd() == 5);
            } else if (i == 2) {
                assertTrue(rgc.getRowStart() == 6);
                assertTrue(rgc.getRowEnd() == 8);
            }
            i++;
        }

    }

    /**
     * - 3 RGCS - 5 Tracks - 9 Active Rows - A single contiguous Che Zone assigned across
     * RGCs - One locked move for 2 rgcs
     *
     * @throws Exception
     */
    public void testDetermineLockedMovesMethodScenario2() throws Exception {

        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        final IRgcModel model = problemSnapshot.getModel();

        //Test Specific Data
        final int numTracks = 5;
        final int numRgcs = 3;
        final int numRows = 9;
        final double rowSpacing = 500;

        //Setup the Overrides, if any
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        configOverride.setBoundingBoxWidthInCm(10.0);

        // Same grid, ranges and configuration as the first scenario, so any change in the expected
        // split comes only from the two locked moves added below.
        initializeTestDataWithMovesOnSameVirtualBay(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);

        //Configure the CHE zones for each RGC
        //One continous Zone
        double cheZones[][] = {
                {0, 10100},
                {4900, 15100},
                {12400, 22600}
        };
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);


        //1 move on worker 0, index 16
        IndexSet<IRgcMove> rgcMoves = model.getRgcMoves();
        // Move 16 lies in row 16 / 5 = 3. It is assigned to worker 0 and flagged to be locked,
        // which should tie row 3 to worker 0.
        IRgcMove rgcMove = rgcMoves.getByIndex(16);
        rgcMove.getMutator().setAssignedWorker(model.getWorkers().getByIndex(0) );
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        // One formatter parses both time strings; the first move gets the earlier estimated time
        // and the second a later one, so the two locked moves have distinct times.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss");
        String dateInString = "25-02-2016 00:03:00";
        Date date = sdf.parse(dateInString);
        rgcMove.getMutator().setEstimatedMoveTime(date);

        //1 move on worker 1, index 32
        IRgcMove rgcMove2 = rgcMoves.getByIndex(32);
        // Move 32 lies in row 32 / 5 = 6 and goes to worker 1, so the two locks are on different
        // cranes, three rows apart.
        rgcMove2.getMutator().setAssignedWorker(model.getWorkers().getByIndex(1) );
        dateInString = "25-02-2016 00:05:00";
        date = sdf.parse(dateInString);
        rgcMove2.getMutator().setEstimatedMoveTime(date);
        rgcMove2.getMutator().setInMoveStageToBeLocked(true);

        //assign the workers to the assigned workers list
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(0) );
        // Both workers that own a locked move are entered in the model's assigned-workers list;
        // the first scenario added no worker here and had no locks.
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(1) );


        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);

        // Stops before balancing; locking is expected to have already happened by this point,
        // which the assertions below rely on.
        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.BalanceAllocation);

        assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == 9);
        assertTrue(schedulerTester.getSolverModel().getNumTracks() == 5);
        assertTrue(schedulerTester.getActiveRgcList().size() == 3);

        //check that the moves are locked
        assertTrue(rgcMoves.getByIndex(16).isLocked());
        // The flagged moves are now locked at the stop point, not only flagged.
        assertTrue(rgcMoves.getByIndex(32).isLocked());
        // _lockedRgcForRow is indexed by row and holds the gkey of the worker that owns the lock
        // on that row: row 3 must hold worker 0's gkey and row 6 worker 1's.
        assertTrue( schedulerTester._lockedRgcForRow[3].equals(model.getWorkers().getByIndex(0).getGkey()));
        assertTrue( schedulerTester._lockedRgcForRow[6].equals(model.getWorkers().getByIndex(1).getGkey()));

        // Run the test
        schedulerTester.balanceAllocations();

        //Assert
        assertTrue(schedulerTester.getActiveRgcList().size() == 3);

        // Expected split with locks: position 0 stretches to row 3 to keep its locked row (rows
        // 0-3), position 1 then runs 4-6 so it keeps row 6, and position 2 gets the remaining rows
        // 7-8. The sizes 4, 3 and 2 still add up to 9.
        int i = 0;
        for (RgcStatus rgc : schedulerTester.getActiveRgcList()) {
            if (i == 0) {
                assertTrue(rgc.getRowStart() == 0);
                assertTrue(rgc.getRowEnd() == 3);
            } else if (i == 1) {
                assertTrue(rgc.getRowStart() == 4);
                assertTrue(rgc.getRowEnd() == 6);
            } else if (i == 2) {
                assertTrue(rgc.getRowStart() == 7);
                assertTrue(rgc.getRowEnd() == 8);
            }
            i++;
        }

    }

    /**
     * - 3 RGCS - 5 Tracks - 9 Active Rows - Locked moves such that 1 RGC reaches beyond
     * the crane + CHE to the next crane, while the other 2 RGCs have <pretty broken> CHE ranges
     *
     * @throws Exception
     */
    public void testDetermineLockedMovesMethodScenario3() throws Exception {
        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        final IRgcModel model = problemSnapshot.getModel();

        //Test Specific Data
        final int numTracks = 5;
        final int numRgcs = 3;
        final int numRows = 9;
        final double rowSpacing = 500;

        //Setup the Overrides, if any
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        configOverride.setBoundingBoxWidthInCm(10.0);

        // Same grid as before; only the CHE ranges and the locked moves differ from the second
        // scenario.
        initializeTestDataWithMovesOnSameVirtualBay(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);

        //Configure the CHE zones for each RGC
        //One contingous Zone
        double cheZones[][] = {
                {0, 10100},
                {2400, 15100},
                {12400, 22600}
        };
        // Crane 1's range here starts at 2400 rather than 4900, so it reaches back far into crane
        // 0's range of 0-10100, while crane 2's range is unchanged.
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        //1 move on worker 1, index 8
        IndexSet<IRgcMove> rgcMoves = model.getRgcMoves();
        // Move 8 lies in row 8 / 5 = 1 and is given to worker 1; together with move 32 in row 6
        // this gives one crane two locks five rows apart.
        IRgcMove rgcMove = rgcMoves.getByIndex(8);
        rgcMove.getMutator().setAssignedWorker(model.getWorkers().getByIndex(1) );
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        // Same time handling as the second scenario: move 8 gets the earlier parsed time and move
        // 32 the later one.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss");
        String dateInString = "25-02-2016 00:03:00";
        Date date = sdf.parse(dateInString);
        rgcMove.getMutator().setEstimatedMoveTime(date);

        //1 more move on worker 1, index 32
        IRgcMove rgcMove2 = rgcMoves.getByIndex(32);
        rgcMove2.getMutator().setAssignedWorker(model.getWorkers().getByIndex(1) );
        dateInString = "25-02-2016 00:05:00";
        date = sdf.parse(dateInString);
        rgcMove2.getMutator().setEstimatedMoveTime(date);
        rgcMove2.getMutator().setInMoveStageToBeLocked(true);

        //assign the workers to the assigned workers list
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(1) );

        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);

        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.BalanceAllocation);

        assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == 9);
        assertTrue(schedulerTester.getSolverModel().getNumTracks() == 5);
        assertTrue(schedulerTester.getActiveRgcList().size() == 3);

        //check that the moves are locked
        assertTrue(rgcMoves.getByIndex(8).isLocked());
        assertTrue(rgcMoves.getByIndex(32).isLocked());
        // Both locked rows, 1 and 6, must record worker 1's gkey.
        assertTrue( schedulerTester._lockedRgcForRow[1].equals(model.getWorkers().getByIndex(1).getGkey()));
        assertTrue( schedulerTester._lockedRgcForRow[6].equals(model.getWorkers().getByIndex(1).getGkey()));


        // Run the test
        schedulerTester.balanceAllocations();

        //Assert
        assertTrue(schedulerTester.getActiveRgcList().size() == 3);

        // The crane in position 1 must cover every row from its first lock to its last, rows 1-6,
        // six rows in all. That leaves position 0 with only row 0 and position 2 with rows 7-8.
        int i = 0;
        for (RgcStatus rgc : schedulerTester.getActiveRgcList()) {
            if (i == 0) {
                assertTrue(rgc.getRowStart() == 0);
                assertTrue(rgc.getRowEnd() == 0);
            } else if (i == 1) {
                assertTrue(rgc.getRowStart() == 1);
                assertTrue(rgc.getRowEnd() == 6);
            } else if (i == 2) {
                assertTrue(rgc.getRowStart() == 7);
                assertTrue(rgc.getRowEnd() == 8);
            }
            i++;
        }
    }

    /**
     * - 3 RGCS - 5 Tracks - 9 Active Rows - 2 locked moves on 2 separate RGCs with crane
     * range overlap <broken CHE ranges> - 1 inactive RGC
     *
     * @throws Exception
     */
    public void testDetermineLockedMovesMethodScenario4() throws Exception {
        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        final IRgcModel model = problemSnapshot.getModel();

        //Test Specific Data
        final int numTracks = 5;
        final int numRgcs = 3;
        final int numRows = 9;
        final double rowSpacing = 500;

        //Setup the Overrides, if any
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        configOverride.setBoundingBoxWidthInCm(10.0);

        initializeTestDataWithMovesOnSameVirtualBay(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);

        //Configure the CHE zones for each RGC
        //One continous Zone
        double cheZones[][] = {
                {0, 10100},
                {2400, 15100},
                {12400, 22600}
        };
        // Same overlapping ranges as the third scenario, with crane 1 starting at 2400.
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        //1 move on worker 0, index 23
        IndexSet<IRgcMove> rgcMoves = model.getRgcMoves();
        // Move 23 lies in row 23 / 5 = 4 and goes to worker 0; move 28 lies in row 28 / 5 = 5 and
        // goes to worker 2. The two locks are in neighbouring rows on the first and last worker.
        IRgcMove rgcMove = rgcMoves.getByIndex(23);
        rgcMove.getMutator().setAssignedWorker(model.getWorkers().getByIndex(0) );
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss");
        String dateInString = "25-02-2016 00:03:00";
        Date date = sdf.parse(dateInString);
        rgcMove.getMutator().setEstimatedMoveTime(date);

        //1 move on worker 2, index 28
        IRgcMove rgcMove2 = rgcMoves.getByIndex(28);
        rgcMove2.getMutator().setAssignedWorker(model.getWorkers().getByIndex(2) );
        dateInString = "25-02-2016 00:05:00";
        date = sdf.parse(dateInString);
        rgcMove2.getMutator().setEstimatedMoveTime(date);
        rgcMove2.getMutator().setInMoveStageToBeLocked(true);

        //assign the workers to the assigned workers list
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(2) );
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(0) );

        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);

        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.BalanceAllocation);

        assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == 9);
        // Besides the grid checks, the stop point must already have left only 2 cranes active,
        // before balanceAllocations runs.
        assertTrue(schedulerTester.getSolverModel().getNumTracks() == 5);

        // Only 2 active RGCs should exist, one RGC should be deactivated.
        assertTrue(schedulerTester.getActiveRgcList().size() == 2);

        //check that the moves are locked
        assertTrue(rgcMoves.getByIndex(23).isLocked());
        assertTrue(rgcMoves.getByIndex(28).isLocked());
        // Row 4 holds worker 0's gkey and row 5 worker 2's, matching the row of each locked move.
        assertTrue( schedulerTester._lockedRgcForRow[4].equals(model.getWorkers().getByIndex(0).getGkey()));
        assertTrue( schedulerTester._lockedRgcForRow[5].equals(model.getWorkers().getByIndex(2).getGkey()));


        // Run the test
        schedulerTester.balanceAllocations();

        //Assert
        assertTrue(schedulerTester.getActiveRgcList().size() == 2);

        // With two cranes, position 0 must reach its locked row 4 (rows 0-4) and position 1 starts
        // at the other locked row 5 (rows 5-8), 5 + 4 = 9 rows.
        int i = 0;
        for (RgcStatus rgc : schedulerTester.getActiveRgcList()) {
            if (i == 0) {
                assertTrue(rgc.getRowStart() == 0);
                assertTrue(rgc.getRowEnd() == 4);
            } else if (i == 1) {
                assertTrue(rgc.getRowStart() == 5);
                assertTrue(rgc.getRowEnd() == 8);
            }
            i++;
        }
    }

    /**
     * - 3 RGCS - 5 Tracks - 9 Active Rows - 2 locked moves on 2 separate RGCs with crane
     * range overlap - 1 inactive RGC
     *
     * The inactive RGC is made available again before balancing; balancing deactivates it once more.
     *
     * @throws Exception
     */
    public void testDetermineLockedMovesMethodScenario5() throws Exception {
        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        final IRgcModel model = problemSnapshot.getModel();

        //Test Specific Data
        final int numTracks = 5;
        final int numRgcs = 3;
        final int numRows = 9;
        final double rowSpacing = 500;

        //Setup the Overrides, if any
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        configOverride.setBoundingBoxWidthInCm(10.0);

        initializeTestDataWithMovesOnSameVirtualBay(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);

        //Configure the CHE zones for each RGC
        //One continous Zone
        double cheZones[][] = {
                {0, 10100},
                {2400, 15100},
                {12400, 22600}
        };
        // Same ranges, moves, locks and assigned workers as the fourth scenario; the difference is
        // that a crane is made available again before balancing.
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        //1 move on worker 0, index 23
        IndexSet<IRgcMove> rgcMoves = model.getRgcMoves();
        // Move 23 (row 4) goes to worker 0 and move 28 (row 5) to worker 2, exactly as in the
        // fourth scenario.
        IRgcMove rgcMove = rgcMoves.getByIndex(23);
        rgcMove.getMutator().setAssignedWorker(model.getWorkers().getByIndex(0) );
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss");
        String dateInString = "25-02-2016 00:03:00";
        Date date = sdf.parse(dateInString);
        rgcMove.getMutator().setEstimatedMoveTime(date);

        //1 move on worker 2, index 28
        IRgcMove rgcMove2 = rgcMoves.getByIndex(28);
        rgcMove2.getMutator().setAssignedWorker(model.getWorkers().getByIndex(2) );
        dateInString = "25-02-2016 00:05:00";
        date = sdf.parse(dateInString);
        rgcMove2.getMutator().setEstimatedMoveTime(date);
        rgcMove2.getMutator().setInMoveStageToBeLocked(true);

        //assign the workers to the assigned workers list
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(2) );
        // Workers 2 and 0 are added in the same order as in the fourth scenario.
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(0) );

        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);

        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.BalanceAllocation);

        assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == 9);
        assertTrue(schedulerTester.getSolverModel().getNumTracks() == 5);

        // Only 2 active RGCs should exist, one RGC should be deactivated.
        assertTrue(schedulerTester.getActiveRgcList().size() == 2);

        //check that the moves are locked
        assertTrue(rgcMoves.getByIndex(23).isLocked());
        assertTrue(rgcMoves.getByIndex(28).isLocked());
        // At the stop point the same two row locks are in place as in the fourth scenario, and
        // only two cranes are active.
        assertTrue( schedulerTester._lockedRgcForRow[4].equals(model.getWorkers().getByIndex(0).getGkey()));
        assertTrue( schedulerTester._lockedRgcForRow[5].equals(model.getWorkers().getByIndex(2).getGkey()));

        //now activate the rgc that has no many work to do
        schedulerTester._rgcList.get(1).setAvailability(true);

        // All 3 RGCs are active now
        assertTrue(schedulerTester.getActiveRgcList().size() == 3);

        // Run the test
        schedulerTester.balanceAllocations();

        //Assert
        assertTrue(schedulerTester.getActiveRgcList().size() == 2);
        // _rgcList holds every crane whether active or not, while getActiveRgcList counts only
        // available ones; that is why setting position 1 available raised the count from 2 to 3.
        // Balancing must turn that crane unavailable again, so availability set from outside does
        // not survive it.
        assertTrue(!schedulerTester._rgcList.get(1).isAvailable());

        // The row ranges are the same as in the fourth scenario, rows 0-4 and 5-8, so the crane
        // that was made available again affects neither range.
        int i = 0;
        for (RgcStatus rgc : schedulerTester.getActiveRgcList()) {
            if (i == 0) {
                assertTrue(rgc.getRowStart() == 0);
                assertTrue(rgc.getRowEnd() == 4);
            } else if (i == 1) {
                assertTrue(rgc.getRowStart() == 5);
                assertTrue(rgc.getRowEnd() == 8);
            }
            i++;
        }
    }

    /**
     * - 3 RGCS - 5 Tracks - 9 Active Rows - moves flagged to be locked on 2 separate RGCs with crane
     * ranges that are separated - The crane h ranges that are separated are that of another RGC.
     * <p>
     * We'll have a continous hrange assigned for each RGC.
     * <p>
     * The moves end up unlocked, so row locks are set by hand before balancing.
     *
     * @throws Exception
     */
    public void testDetermineLockedMovesMethodScenario6() throws Exception {
        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        final IRgcModel model = problemSnapshot.getModel();

        //Test Specific Data
        final int numTracks = 5;
        final int numRgcs = 3;
        final int numRows = 9;
        final double rowSpacing = 500;

        //Setup the Overrides, if any
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        configOverride.setBoundingBoxWidthInCm(10.0);

        // Same grid as the other balancing tests; this scenario is the only one whose CHE ranges
        // do not overlap.
        initializeTestDataWithMovesOnSameVirtualBay(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);

        //Configure the CHE zones for each RGC
        //One continous Zone
        double cheZones[][] = {
                {0, 4900},
                {4900, 15100},
                {15100, 22600}
        };
        // These ranges only touch end to end, 0-4900, 4900-15100 and 15100-22600, with no shared
        // stretch between neighbouring cranes.
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        //1 move on worker 0, index 12
        IndexSet<IRgcMove> rgcMoves = model.getRgcMoves();
        // Move 12 lies in row 12 / 5 = 2 and goes to worker 0; move 33 lies in row 33 / 5 = 6 and
        // goes to worker 2.
        IRgcMove rgcMove = rgcMoves.getByIndex(12);
        rgcMove.getMutator().setAssignedWorker(model.getWorkers().getByIndex(0) );
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss");
        String dateInString = "25-02-2016 00:03:00";
        Date date = sdf.parse(dateInString);
        rgcMove.getMutator().setEstimatedMoveTime(date);

        //1 move on worker 2, index 33
        IRgcMove rgcMove2 = rgcMoves.getByIndex(33);
        rgcMove2.getMutator().setAssignedWorker(model.getWorkers().getByIndex(2) );
        dateInString = "25-02-2016 00:05:00";
        date = sdf.parse(dateInString);
        rgcMove2.getMutator().setEstimatedMoveTime(date);
        rgcMove2.getMutator().setInMoveStageToBeLocked(true);

        //assign the workers to the assigned workers list
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(2) );
        // Both owning workers are still entered in the assigned-workers list, even though their
        // moves end up unlocked.
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(0) );

        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);

        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.BalanceAllocation);

        assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == 9);
        assertTrue(schedulerTester.getSolverModel().getNumTracks() == 5);

        // All 3 RGCs should be active
        assertTrue(schedulerTester.getActiveRgcList().size() == 3);

        //check that the moves are not locked
        assertFalse(rgcMoves.getByIndex(12).isLocked());
        // Both flagged moves are still unlocked at the stop point, so being flagged and assigned
        // is not enough to lock a move.
        assertFalse(rgcMoves.getByIndex(33).isLocked());

        //no locks are set on these rows
        assertNull( schedulerTester._lockedRgcForRow[2]);
        // A null entry in _lockedRgcForRow marks a row with no lock; rows 2 and 6 have none here.
        assertNull( schedulerTester._lockedRgcForRow[6]);

        // All 3 RGCs should be active
        assertTrue(schedulerTester.getActiveRgcList().size() == 3);

        //put some fake locks here
        schedulerTester._lockedRgcForRow[2] = model.getWorkers().getByIndex(0).getGkey();
        // Row locks are written straight into the tester's array before balancing. The expected
        // result below differs from the even split, which shows balanceAllocations reads this
        // array even when no move is locked.
        schedulerTester._lockedRgcForRow[6] = model.getWorkers().getByIndex(2).getGkey();

        // Run the test
        schedulerTester.balanceAllocations();

        //Assert
        assertTrue(schedulerTester.getActiveRgcList().size() == 3);

        // Expected: position 0 gets rows 0-1, position 1 gets rows 2-6 and so spans both hand-set
        // locked rows, and position 2 gets rows 7-8.
        int i = 0;
        for (RgcStatus rgc : schedulerTester.getActiveRgcList()) {
            if (i == 0) {
                assertTrue(rgc.getRowStart() == 0);
                assertTrue(rgc.getRowEnd() == 1);
            } else if (i == 1) {
                assertTrue(rgc.getRowStart() == 2);
                assertTrue(rgc.getRowEnd() == 6);
            } else if (i == 2) {
                assertTrue(rgc.getRowStart() == 7);
                assertTrue(rgc.getRowEnd() == 8);
            }
            i++;
        }
    }

    /**
     * - 3 RGCS - 5 Tracks - 9 Active Rows - 2 locked moves on each of 2 RGCs, with the locked rows
     * of the two RGCs interleaved.
     * <p>
     * Balancing releases the lock on row 4.
     *
     * @throws Exception
     */
    public void testDetermineLockedMovesMethodScenario7() throws Exception {
        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        final IRgcModel model = problemSnapshot.getModel();

        //Test Specific Data
        final int numTracks = 5;
        final int numRgcs = 3;
        final int numRows = 9;
        final double rowSpacing = 500;

        //Setup the Overrides, if any
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        configOverride.setBoundingBoxWidthInCm(10.0);

        // Same grid and overlapping ranges as the third scenario; here each of two cranes receives
        // two locked moves.
        initializeTestDataWithMovesOnSameVirtualBay(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);

        //Configure the CHE zones for each RGC
        //One continous Zone
        double cheZones[][] = {
                {0, 10100},
                {2400, 15100},
                {12400, 22600}
        };
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        //2 moves on worker 0, indices 12 and 22
        IndexSet<IRgcMove> rgcMoves = model.getRgcMoves();
        // Move 12 lies in row 2 and goes to worker 0; with move 22 in row 4, worker 0 holds locks
        // on rows 2 and 4.
        IRgcMove rgcMove = rgcMoves.getByIndex(12);
        rgcMove.getMutator().setAssignedWorker(model.getWorkers().getByIndex(0) );
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy hh:mm:ss");
        String dateInString = "25-02-2016 00:03:00";
        Date date = sdf.parse(dateInString);
        rgcMove.getMutator().setEstimatedMoveTime(date);

        IRgcMove rgcMove2 = rgcMoves.getByIndex(22);
        rgcMove2.getMutator().setAssignedWorker(model.getWorkers().getByIndex(0) );
        dateInString = "25-02-2016 00:05:00";
        date = sdf.parse(dateInString);
        rgcMove2.getMutator().setEstimatedMoveTime(date);
        rgcMove2.getMutator().setInMoveStageToBeLocked(true);

        //2 moves on worker 1, indices 17 and 27
        IRgcMove rgcMove3 = rgcMoves.getByIndex(17);
        // Move 17 lies in row 3 and move 27 in row 5, both on worker 1, so locks alternate between
        // the two cranes over rows 2 to 5.
        rgcMove3.getMutator().setAssignedWorker(model.getWorkers().getByIndex(1) );
        dateInString = "25-02-2016 00:05:00";
        date = sdf.parse(dateInString);
        rgcMove3.getMutator().setEstimatedMoveTime(date);
        rgcMove3.getMutator().setInMoveStageToBeLocked(true);

        IRgcMove rgcMove4 = rgcMoves.getByIndex(27);
        rgcMove4.getMutator().setAssignedWorker(model.getWorkers().getByIndex(1) );
        dateInString = "25-02-2016 00:05:00";
        date = sdf.parse(dateInString);
        rgcMove4.getMutator().setEstimatedMoveTime(date);
        rgcMove4.getMutator().setInMoveStageToBeLocked(true);

        //assign the workers to the assigned workers list
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(1) );
        // Worker 1 is added before worker 0; these are the only two workers with locked moves.
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(0) );

        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);

        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.BalanceAllocation);

        assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == 9);
        assertTrue(schedulerTester.getSolverModel().getNumTracks() == 5);

        // All 3 RGCs should be active
        assertTrue(schedulerTester.getActiveRgcList().size() == 3);

        //check that the moves are locked
        assertTrue(rgcMoves.getByIndex(12).isLocked());
        // All four flagged moves are locked at the stop point.
        assertTrue(rgcMoves.getByIndex(22).isLocked());
        assertTrue(rgcMoves.getByIndex(17).isLocked());
        assertTrue(rgcMoves.getByIndex(27).isLocked());

        // Rows 2 to 5 show the interleaving: worker 0, worker 1, worker 0, worker 1.
        assertTrue( schedulerTester._lockedRgcForRow[2].equals(model.getWorkers().getByIndex(0).getGkey()));
        assertTrue( schedulerTester._lockedRgcForRow[3].equals(model.getWorkers().getByIndex(1).getGkey()));
        assertTrue( schedulerTester._lockedRgcForRow[4].equals(model.getWorkers().getByIndex(0).getGkey()));
        assertTrue( schedulerTester._lockedRgcForRow[5].equals(model.getWorkers().getByIndex(1).getGkey()));

        // All 3 RGCs should be active
        assertTrue(schedulerTester.getActiveRgcList().size() == 3);

        // Run the test
        schedulerTester.balanceAllocations();

        //Assert
        assertTrue(schedulerTester.getActiveRgcList().size() == 3);

        //the lock on row 4 has been released
        assertNull( schedulerTester._lockedRgcForRow[4]);

        // With row 4's lock released, the result is the even split 0-2, 3-5 and 6-8. Position 0
        // still covers locked row 2, and position 1 covers locked rows 3 and 5.
        int i = 0;
        for (RgcStatus rgc : schedulerTester.getActiveRgcList()) {
            if (i == 0) {
                assertTrue(rgc.getRowStart() == 0);
                assertTrue(rgc.getRowEnd() == 2);
            } else if (i == 1) {
                assertTrue(rgc.getRowStart() == 3);
                assertTrue(rgc.getRowEnd() == 5);
            } else if (i == 2) {
                assertTrue(rgc.getRowStart() == 6);
                assertTrue(rgc.getRowEnd() == 8);
            }
            i++;
        }
    }

    /**
     * Three cranes, each given a block of 15 moves with one flagged move and one in-progress move.
     * The test checks which moves are locked at the Propagate stop point and that every crane's
     * working direction is 1.
     */
    public void testDeterminePropagateMethodScenario1() throws Exception {

        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        final IRgcModel model = problemSnapshot.getModel();
        final int numTracks = 5;
        final int numRgcs = 3;
        final int numRows = 9;
        final double rowSpacing = 500;

        //Setup the Overrides, if any
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        configOverride.setBoundingBoxWidthInCm(10.0);

        // This builder variant takes a trailing boolean. It is true here and false in the second
        // propagate test, and the locked moves and working direction asserted in the two tests
        // differ.
        initializeTestDataWithMovesOnSameVirtualBaywithEMT(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, true);

        IndexSet<IRgcMove> rgcMoves = model.getRgcMoves();
        // One list per worker collects its moves, so the same lists can be stored on the workers
        // below and each move and its worker refer to each other.
        List<IRgcMove> assignedMoves0 = new ArrayList<IRgcMove>();
        List<IRgcMove> assignedMoves1 = new ArrayList<IRgcMove>();
        List<IRgcMove> assignedMoves2 = new ArrayList<IRgcMove>();

        //need to assign the moves to the Rgcs as the scheduling is based on that
        for (int i = 0; i < model.getRgcMoves().size(); i++) {
            IRgcMove rgcMove = rgcMoves.getByIndex(i);
            // Splits moves into blocks of 15 by index: 0-14 go to worker 0, 15-29 to worker 1 and
            // 30-44 to worker 2. A move at index 45 or above would match no branch and get no
            // worker.
            if(i < 15) {
                rgcMove.getMutator().setAssignedWorker(model.getWorkers().getByIndex(0) );
                assignedMoves0.add(rgcMove);
            } else if(15 <= i && 30 > i) {
                rgcMove.getMutator().setAssignedWorker(model.getWorkers().getByIndex(1) );
                assignedMoves1.add(rgcMove);
            } else if(30 <= i && 45 > i) {
                rgcMove.getMutator().setAssignedWorker(model.getWorkers().getByIndex(2) );
                assignedMoves2.add(rgcMove);
            }
        }

        //Also set the assignedMoves on the RGCs
        model.getWorkers().getByIndex(0).getMutator().setAssignedMoves(assignedMoves0);
        // Stores the lists on the worker side, so each worker's assigned moves match the moves
        // that point to it. The lock assertions below need both sides to agree.
        model.getWorkers().getByIndex(1).getMutator().setAssignedMoves(assignedMoves1);
        model.getWorkers().getByIndex(2).getMutator().setAssignedMoves(assignedMoves2);

        //assign the workers to the assigned workers list
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(0) );
        // All three workers are entered as assigned, since each has a block of moves.
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(1) );
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(2) );

        //Lock some moves
        IRgcMove rgcMove = rgcMoves.getByIndex(7);
        // In each block the move at offset 7 is flagged to be locked and the one at offset 4 is
        // marked in progress: moves 7 and 4, 22 and 19, and 37 and 34.
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        //make a move be in progress
        IRgcMove inProgressMove = rgcMoves.getByIndex(4);
        inProgressMove.getMutator().setMoveInProgress();

        rgcMove = rgcMoves.getByIndex(22);
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        //make a move be in progress
        inProgressMove = rgcMoves.getByIndex(19);
        inProgressMove.getMutator().setMoveInProgress();

        rgcMove = rgcMoves.getByIndex(37);
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        //make a move be in progress
        inProgressMove = rgcMoves.getByIndex(34);
        inProgressMove.getMutator().setMoveInProgress();

        double cheZones[][] = {
                {0, 10100},
                {2400, 15100},
                {12400, 22600}
        };
        // Here the ranges and calculators are set after the moves are assigned and flagged, the
        // reverse of the balancing tests; in both orders everything is done before the tester is
        // built.
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);

        // Stops at the Propagate point; this test only checks the state there and does not call
        // propagateRgcs itself.
        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.Propagate);

        //check that the moves are locked
        assertTrue(rgcMoves.getByIndex(0).isLocked());
        // Besides the flagged moves 7, 22 and 37, the moves at offsets 0 and 5 of every block must
        // also be locked: 0 and 5, 15 and 20, and 30 and 35.
        assertTrue(rgcMoves.getByIndex(5).isLocked());
        assertTrue(rgcMoves.getByIndex(7).isLocked());
        assertTrue(rgcMoves.getByIndex(15).isLocked());
        assertTrue(rgcMoves.getByIndex(20).isLocked());
        assertTrue(rgcMoves.getByIndex(22).isLocked());
        assertTrue(rgcMoves.getByIndex(30).isLocked());
        assertTrue(rgcMoves.getByIndex(35).isLocked());
        assertTrue(rgcMoves.getByIndex(37).isLocked());

        // determineRgcWorkingDirection must return 1 for the crane at each of the first three
        // active positions; any position past the third is not checked.
        List<RgcStatus> activeRgcList = schedulerTester.getActiveRgcList();
        int i = 0;

        for (RgcStatus rgc : activeRgcList) {
            if (i == 0 || i == 1 || i == 2) {
                assertTrue(1 == schedulerTester.determineRgcWorkingDirection(rgc));
            }
            i++;
        }
    }

    /**
     * Mirror of the first propagate test: the builder flag is false and the in-progress moves move
     * to offset 6. The locked moves and the working direction come out reversed.
     */
    public void testDeterminePropagateMethodScenario2() throws Exception {

        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        final IRgcModel model = problemSnapshot.getModel();
        final int numTracks = 5;
        final int numRgcs = 3;
        final int numRows = 9;
        final double rowSpacing = 500;

        //Setup the Overrides, if any
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        configOverride.setBoundingBoxWidthInCm(10.0);

        // Builder flag false; apart from this flag and the in-progress offsets, the setup matches
        // the first propagate test.
        initializeTestDataWithMovesOnSameVirtualBaywithEMT(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, false);

        IndexSet<IRgcMove> rgcMoves = model.getRgcMoves();
        List<IRgcMove> assignedMoves0 = new ArrayList<IRgcMove>();
        List<IRgcMove> assignedMoves1 = new ArrayList<IRgcMove>();
        List<IRgcMove> assignedMoves2 = new ArrayList<IRgcMove>();

        //need to assign the moves to the Rgcs as the scheduling is based on that
        for (int i = 0; i < model.getRgcMoves().size(); i++) {
            IRgcMove rgcMove = rgcMoves.getByIndex(i);
            // Same split into blocks of 15 per worker as in the first propagate test.
            if(i < 15) {
                rgcMove.getMutator().setAssignedWorker(model.getWorkers().getByIndex(0) );
                assignedMoves0.add(rgcMove);
            } else if(15 <= i && 30 > i) {
                rgcMove.getMutator().setAssignedWorker(model.getWorkers().getByIndex(1) );
                assignedMoves1.add(rgcMove);
            } else if(30 <= i && 45 > i) {
                rgcMove.getMutator().setAssignedWorker(model.getWorkers().getByIndex(2) );
                assignedMoves2.add(rgcMove);
            }
        }

        //Also set the assignedMoves on the RGCs
        model.getWorkers().getByIndex(0).getMutator().setAssignedMoves(assignedMoves0);
        model.getWorkers().getByIndex(1).getMutator().setAssignedMoves(assignedMoves1);
        model.getWorkers().getByIndex(2).getMutator().setAssignedMoves(assignedMoves2);

        //assign the workers to the assigned workers list
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(0) );
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(1) );
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(2) );

        //Lock some moves
        IRgcMove rgcMove = rgcMoves.getByIndex(7);
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        //make a move be in progress
        IRgcMove inProgressMove = rgcMoves.getByIndex(6);
        // In each block offset 7 is still flagged, but the in-progress move is now at offset 6:
        // moves 6, 21 and 36.
        inProgressMove.getMutator().setMoveInProgress();

        rgcMove = rgcMoves.getByIndex(22);
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        //make a move be in progress
        inProgressMove = rgcMoves.getByIndex(21);
        inProgressMove.getMutator().setMoveInProgress();

        rgcMove = rgcMoves.getByIndex(37);
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        //make a move be in progress
        inProgressMove = rgcMoves.getByIndex(36);
        inProgressMove.getMutator().setMoveInProgress();

        double cheZones[][] = {
                {0, 10100},
                {2400, 15100},
                {12400, 22600}
        };
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);

        // Stops at Propagate, as in the first propagate test, with no direct call to
        // propagateRgcs.
        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.Propagate);

        //check that the moves are locked
        assertTrue(rgcMoves.getByIndex(14).isLocked());
        // Offsets 14 and 9 of each block are locked together with offset 7 (14, 9, 7; 29, 24, 22;
        // 44, 39, 37). These mirror offsets 0 and 5 in the first test, since 14 - 0 = 14 and 14 -
        // 5 = 9.
        assertTrue(rgcMoves.getByIndex(9).isLocked());
        assertTrue(rgcMoves.getByIndex(7).isLocked());
        assertTrue(rgcMoves.getByIndex(29).isLocked());
        assertTrue(rgcMoves.getByIndex(24).isLocked());
        assertTrue(rgcMoves.getByIndex(22).isLocked());
        assertTrue(rgcMoves.getByIndex(44).isLocked());
        assertTrue(rgcMoves.getByIndex(39).isLocked());
        assertTrue(rgcMoves.getByIndex(37).isLocked());

        List<RgcStatus> activeRgcList = schedulerTester.getActiveRgcList();
        int i = 0;

        for (RgcStatus rgc : activeRgcList) {
            if (i == 0 || i == 1 || i == 2) {
                // The working direction here must be -1 for each checked crane, the opposite of
                // the first test and in line with the mirrored lock offsets.
                assertTrue(-1 == schedulerTester.determineRgcWorkingDirection(rgc));
            }
            i++;
        }
    }

    /**
     * One crane over 3 rows of 5 tracks. Nine moves are flagged to be locked with rising times and
     * one unflagged move is in progress. The test checks which moves lock at the Propagate stop
     * point and the order propagateRgcs(true) gives to the crane's sequenced move list.
     */
    public void testDeterminePropagateMethodScenario3() throws Exception {

        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        final IRgcModel model = problemSnapshot.getModel();
        final int numTracks = 5;
        // One crane and 3 rows; the assertions address moves 0 to 14.
        final int numRgcs = 1;
        final int numRows = 3;
        final double rowSpacing = 500;

        //Setup the Overrides, if any
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        configOverride.setBoundingBoxWidthInCm(10.0);

        initializeTestDataWithMovesOnSameVirtualBay(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);

        IndexSet<IRgcMove> rgcMoves = model.getRgcMoves();

        // The first flagged move gets the earliest time, 999999999 ms. The eight flagged moves
        // after it rise by 10000 ms each, up to 1000079999, in the order 0, 5, 10, 12, 7, 2, 4, 9,
        // 14.
        IRgcMove rgcMove = rgcMoves.getByIndex(0);
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(999999999));

        //lock moves and set their estimated move times
        rgcMove = rgcMoves.getByIndex(5);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000009999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(10);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000019999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(12);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000029999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(7);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000039999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(2);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000049999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(4);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000059999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(9);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000069999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(14);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000079999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        // The six unflagged moves, 1, 3, 6, 8, 11 and 13, get later times still, every one after
        // the last flagged move.
        rgcMove = rgcMoves.getByIndex(1);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000089999));
        rgcMove = rgcMoves.getByIndex(3);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000099999));
        rgcMove = rgcMoves.getByIndex(6);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000109999));
        rgcMove = rgcMoves.getByIndex(8);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000119999));
        rgcMove = rgcMoves.getByIndex(11);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000129999));
        rgcMove = rgcMoves.getByIndex(13);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000139999));
        //need to assign the moves to the Rgcs as the scheduling is based on that
        for (int i = 0; i < model.getRgcMoves().size(); i++) {
            // Every move goes to worker 0. Unlike the three-crane propagate tests, no move list is
            // set on the worker itself.
            rgcMove = rgcMoves.getByIndex(i);
            rgcMove.getMutator().setAssignedWorker(model.getWorkers().getByIndex(0) );
        }

        //assign the workers to the assigned workers list
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(0) );

        //make a move be in progress
        IRgcMove inProgressMove = rgcMoves.getByIndex(1);
        // Move 1, which is not flagged, is marked in progress.
        inProgressMove.getMutator().setMoveInProgress();

        double cheZones[][] = {
                {0, 10100}
        };
        // A single range, 0-10100, for the single crane.
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);

        // Runs up to Propagate; locking is checked here, and sequencing is checked after the test
        // calls propagateRgcs(true) itself.
        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.Propagate);

        //check that the moves are locked
        assertTrue(rgcMoves.getByIndex(0).isLocked());
        // All nine flagged moves are locked at the stop point.
        assertTrue(rgcMoves.getByIndex(5).isLocked());
        assertTrue(rgcMoves.getByIndex(10).isLocked());
        assertTrue(rgcMoves.getByIndex(12).isLocked());
        assertTrue(rgcMoves.getByIndex(7).isLocked());
        assertTrue(rgcMoves.getByIndex(2).isLocked());
        assertTrue(rgcMoves.getByIndex(4).isLocked());
        assertTrue(rgcMoves.getByIndex(9).isLocked());
        assertTrue(rgcMoves.getByIndex(14).isLocked());

        //check that the assigned moves did not get locked
        assertFalse(rgcMoves.getByIndex(1).isLocked());
        // None of the six unflagged moves is locked, the in-progress move 1 included.
        assertFalse(rgcMoves.getByIndex(6).isLocked());
        assertFalse(rgcMoves.getByIndex(11).isLocked());
        assertFalse(rgcMoves.getByIndex(3).isLocked());
        assertFalse(rgcMoves.getByIndex(8).isLocked());
        assertFalse(rgcMoves.getByIndex(13).isLocked());

        //run re order
        schedulerTester.propagateRgcs(true);

        //get the moves that have been ordered now
        List<IRgcMove> moves = schedulerTester.getActiveRgcList().get(0).getSequencedMoveList();

        //check if the moves are in the proper order and locked ones are ordered
        assertTrue(moves.get(0).getGkey().equals(rgcMoves.getByIndex(0).getGkey()));
        // The list is read from the first active crane after propagateRgcs(true). Its first nine
        // entries must be the locked moves in order of estimated time, 0, 5, 10, 12, 7, 2, 4, 9,
        // 14, not in index order.
        assertTrue(moves.get(1).getGkey().equals(rgcMoves.getByIndex(5).getGkey()));
        assertTrue(moves.get(2).getGkey().equals(rgcMoves.getByIndex(10).getGkey()));
        assertTrue(moves.get(3).getGkey().equals(rgcMoves.getByIndex(12).getGkey()));
        assertTrue(moves.get(4).getGkey().equals(rgcMoves.getByIndex(7).getGkey()));
        assertTrue(moves.get(5).getGkey().equals(rgcMoves.getByIndex(2).getGkey()));
        assertTrue(moves.get(6).getGkey().equals(rgcMoves.getByIndex(4).getGkey()));
        assertTrue(moves.get(7).getGkey().equals(rgcMoves.getByIndex(9).getGkey()));
        assertTrue(moves.get(8).getGkey().equals(rgcMoves.getByIndex(14).getGkey()));
        // After the locked part, which ends at move 14, the rest follow in falling index order,
        // 13, 11, 8, 6, 3. The in-progress move 1 is not among the 14 positions checked.
        assertTrue(moves.get(9).getGkey().equals(rgcMoves.getByIndex(13).getGkey()));
        assertTrue(moves.get(10).getGkey().equals(rgcMoves.getByIndex(11).getGkey()));
        assertTrue(moves.get(11).getGkey().equals(rgcMoves.getByIndex(8).getGkey()));
        assertTrue(moves.get(12).getGkey().equals(rgcMoves.getByIndex(6).getGkey()));
        assertTrue(moves.get(13).getGkey().equals(rgcMoves.getByIndex(3).getGkey()));

    }

    /**
     * Same as the previous test except that move 13 is the in-progress move instead of move 1,
     * which changes which moves appear at the end of the sequenced list.
     */
    public void testDeterminePropagateMethodScenario4() throws Exception {

        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        final IRgcModel model = problemSnapshot.getModel();
        final int numTracks = 5;
        // One crane, 3 rows and 5 tracks, as in the previous test.
        final int numRgcs = 1;
        final int numRows = 3;
        final double rowSpacing = 500;

        //Setup the Overrides, if any
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        configOverride.setBoundingBoxWidthInCm(10.0);

        initializeTestDataWithMovesOnSameVirtualBay(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);

        IndexSet<IRgcMove> rgcMoves = model.getRgcMoves();

        IRgcMove rgcMove = rgcMoves.getByIndex(0);
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        // Same times as the previous test: 999999999 ms for move 0, then steps of 10000 ms through
        // the flagged order 5, 10, 12, 7, 2, 4, 9, 14, and the unflagged moves after them.
        rgcMove.getMutator().setEstimatedMoveTime(new Date(999999999));

        //lock moves and set their estimated move times
        rgcMove = rgcMoves.getByIndex(5);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000009999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(10);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000019999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(12);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000029999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(7);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000039999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(2);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000049999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(4);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000059999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(9);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000069999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(14);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000079999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(1);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000089999));
        rgcMove = rgcMoves.getByIndex(3);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000099999));
        rgcMove = rgcMoves.getByIndex(6);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000109999));
        rgcMove = rgcMoves.getByIndex(8);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000119999));
        rgcMove = rgcMoves.getByIndex(11);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000129999));
        rgcMove = rgcMoves.getByIndex(13);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000139999));

        //need to assign the moves to the Rgcs as the scheduling is based on that
        for (int i = 0; i < model.getRgcMoves().size(); i++) {
            rgcMove = rgcMoves.getByIndex(i);
            // All moves go to worker 0, again with no list stored on the worker.
            rgcMove.getMutator().setAssignedWorker(model.getWorkers().getByIndex(0) );
        }

        //assign the workers to the assigned workers list
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(0) );

        //make a move be in progress
        IRgcMove inProgressMove = rgcMoves.getByIndex(13);
        // Move 13 is now in progress, so move 1 takes part in the ordering.
        inProgressMove.getMutator().setMoveInProgress();

        double cheZones[][] = {
                {0, 10100}
        };
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);

        // Same stop point as before, with propagateRgcs(true) called afterwards.
        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.Propagate);

        //check that the moves are locked
        assertTrue(rgcMoves.getByIndex(0).isLocked());
        // The flagged moves lock as in the previous test; which move is in progress makes no
        // difference to this.
        assertTrue(rgcMoves.getByIndex(5).isLocked());
        assertTrue(rgcMoves.getByIndex(10).isLocked());
        assertTrue(rgcMoves.getByIndex(12).isLocked());
        assertTrue(rgcMoves.getByIndex(7).isLocked());
        assertTrue(rgcMoves.getByIndex(2).isLocked());
        assertTrue(rgcMoves.getByIndex(4).isLocked());
        assertTrue(rgcMoves.getByIndex(9).isLocked());
        assertTrue(rgcMoves.getByIndex(14).isLocked());

        //check that the assigned moves did not get locked
        assertFalse(rgcMoves.getByIndex(1).isLocked());
        // None of the unflagged moves is locked, the in-progress move 13 included.
        assertFalse(rgcMoves.getByIndex(6).isLocked());
        assertFalse(rgcMoves.getByIndex(11).isLocked());
        assertFalse(rgcMoves.getByIndex(3).isLocked());
        assertFalse(rgcMoves.getByIndex(8).isLocked());
        assertFalse(rgcMoves.getByIndex(13).isLocked());

        //run re order
        schedulerTester.propagateRgcs(true);

        //get the moves that have been ordered now
        List<IRgcMove> moves = schedulerTester.getActiveRgcList().get(0).getSequencedMoveList();

        //check if the moves are in the proper order and locked ones are ordered
        assertTrue(moves.get(0).getGkey().equals(rgcMoves.getByIndex(0).getGkey()));
        // The locked part has the same time order as in the previous test, 0, 5, 10, 12, 7, 2, 4,
        // 9, 14.
        assertTrue(moves.get(1).getGkey().equals(rgcMoves.getByIndex(5).getGkey()));
        assertTrue(moves.get(2).getGkey().equals(rgcMoves.getByIndex(10).getGkey()));
        assertTrue(moves.get(3).getGkey().equals(rgcMoves.getByIndex(12).getGkey()));
        assertTrue(moves.get(4).getGkey().equals(rgcMoves.getByIndex(7).getGkey()));
        assertTrue(moves.get(5).getGkey().equals(rgcMoves.getByIndex(2).getGkey()));
        assertTrue(moves.get(6).getGkey().equals(rgcMoves.getByIndex(4).getGkey()));
        assertTrue(moves.get(7).getGkey().equals(rgcMoves.getByIndex(9).getGkey()));
        assertTrue(moves.get(8).getGkey().equals(rgcMoves.getByIndex(14).getGkey()));
        // The rest again follow in falling index order, 11, 8, 6, 3, 1, ending with the move that
        // was in progress in the previous test. Move 13 is not among the checked positions.
        assertTrue(moves.get(9).getGkey().equals(rgcMoves.getByIndex(11).getGkey()));
        assertTrue(moves.get(10).getGkey().equals(rgcMoves.getByIndex(8).getGkey()));
        assertTrue(moves.get(11).getGkey().equals(rgcMoves.getByIndex(6).getGkey()));
        assertTrue(moves.get(12).getGkey().equals(rgcMoves.getByIndex(3).getGkey()));
        assertTrue(moves.get(13).getGkey().equals(rgcMoves.getByIndex(1).getGkey()));

    }

    /**
     * Same single-crane setup, but the flagged moves' times now run in the reverse row direction,
     * so the locked part of the sequence starts at move 14 and ends at move 0.
     */
    public void testDeterminePropagateMethodScenario5() throws Exception {

        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        final IRgcModel model = problemSnapshot.getModel();
        final int numTracks = 5;
        final int numRgcs = 1;
        final int numRows = 3;
        final double rowSpacing = 500;

        //Setup the Overrides, if any
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        configOverride.setBoundingBoxWidthInCm(10.0);

        // Grid and configuration as in the two previous single-crane tests.
        initializeTestDataWithMovesOnSameVirtualBay(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);

        IndexSet<IRgcMove> rgcMoves = model.getRgcMoves();

        IRgcMove rgcMove = rgcMoves.getByIndex(14);
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        // Move 14 gets the earliest time, 999999999 ms; the other flagged moves follow in steps of
        // 10000 ms in the order 9, 4, 2, 7, 12, 10, 5, 0.
        rgcMove.getMutator().setEstimatedMoveTime(new Date(999999999));

        //lock moves and set their estimated move times
        rgcMove = rgcMoves.getByIndex(9);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000009999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(4);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000019999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(2);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000029999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(7);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000039999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(12);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000049999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(10);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000059999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(5);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000069999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(0);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000079999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(1);
        // The unflagged moves 1, 3, 6, 8, 11 and 13 get later times than any flagged move, as
        // before.
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000089999));
        rgcMove = rgcMoves.getByIndex(3);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000099999));
        rgcMove = rgcMoves.getByIndex(6);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000109999));
        rgcMove = rgcMoves.getByIndex(8);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000119999));
        rgcMove = rgcMoves.getByIndex(11);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000129999));
        rgcMove = rgcMoves.getByIndex(13);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000139999));
        //need to assign the moves to the Rgcs as the scheduling is based on that
        for (int i = 0; i < model.getRgcMoves().size(); i++) {
            rgcMove = rgcMoves.getByIndex(i);
            // Every move is again given to worker 0.
            rgcMove.getMutator().setAssignedWorker(model.getWorkers().getByIndex(0) );
        }

        //assign the workers to the assigned workers list
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(0) );

        //make a move be in progress
        IRgcMove inProgressMove = rgcMoves.getByIndex(1);
        // Move 1 is in progress, as in the third propagate test.
        inProgressMove.getMutator().setMoveInProgress();

        double cheZones[][] = {
                {0, 10100}
        };
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);

        // Stops at Propagate; propagateRgcs(true) is called after the lock checks.
        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.Propagate);

        //check that the moves are locked
        assertTrue(rgcMoves.getByIndex(14).isLocked());
        // The same nine moves are flagged as before, only with different times, and all of them
        // must be locked.
        assertTrue(rgcMoves.getByIndex(9).isLocked());
        assertTrue(rgcMoves.getByIndex(4).isLocked());
        assertTrue(rgcMoves.getByIndex(2).isLocked());
        assertTrue(rgcMoves.getByIndex(7).isLocked());
        assertTrue(rgcMoves.getByIndex(12).isLocked());
        assertTrue(rgcMoves.getByIndex(10).isLocked());
        assertTrue(rgcMoves.getByIndex(5).isLocked());
        assertTrue(rgcMoves.getByIndex(0).isLocked());

        //check that the assigned moves did not get locked
        assertFalse(rgcMoves.getByIndex(1).isLocked());
        // None of the six unflagged moves is locked.
        assertFalse(rgcMoves.getByIndex(6).isLocked());
        assertFalse(rgcMoves.getByIndex(11).isLocked());
        assertFalse(rgcMoves.getByIndex(3).isLocked());
        assertFalse(rgcMoves.getByIndex(8).isLocked());
        assertFalse(rgcMoves.getByIndex(13).isLocked());

        //run re order
        schedulerTester.propagateRgcs(true);

        //get the moves that have been ordered now
        List<IRgcMove> moves = schedulerTester.getActiveRgcList().get(0).getSequencedMoveList();

        //check if the moves are in the proper order and locked ones are ordered
        assertTrue(moves.get(0).getGkey().equals(rgcMoves.getByIndex(14).getGkey()));
        // The first nine entries follow time order, 14, 9, 4, 2, 7, 12, 10, 5, 0, so the list
        // starts at move 14 this time.
        assertTrue(moves.get(1).getGkey().equals(rgcMoves.getByIndex(9).getGkey()));
        assertTrue(moves.get(2).getGkey().equals(rgcMoves.getByIndex(4).getGkey()));
        assertTrue(moves.get(3).getGkey().equals(rgcMoves.getByIndex(2).getGkey()));
        assertTrue(moves.get(4).getGkey().equals(rgcMoves.getByIndex(7).getGkey()));
        assertTrue(moves.get(5).getGkey().equals(rgcMoves.getByIndex(12).getGkey()));
        assertTrue(moves.get(6).getGkey().equals(rgcMoves.getByIndex(10).getGkey()));
        assertTrue(moves.get(7).getGkey().equals(rgcMoves.getByIndex(5).getGkey()));
        assertTrue(moves.get(8).getGkey().equals(rgcMoves.getByIndex(0).getGkey()));
        // After the locked part ends at move 0, the rest follow in rising index order, 3, 6, 8,
        // 11, 13. This is the opposite of the tests whose locked part ends at move 14. Move 1, in
        // progress, is not among the checked positions.
        assertTrue(moves.get(9).getGkey().equals(rgcMoves.getByIndex(3).getGkey()));
        assertTrue(moves.get(10).getGkey().equals(rgcMoves.getByIndex(6).getGkey()));
        assertTrue(moves.get(11).getGkey().equals(rgcMoves.getByIndex(8).getGkey()));
        assertTrue(moves.get(12).getGkey().equals(rgcMoves.getByIndex(11).getGkey()));
        assertTrue(moves.get(13).getGkey().equals(rgcMoves.getByIndex(13).getGkey()));

    }

    /**
     * Same as the previous test, with move 13 in progress instead of move 1; this checks that move
     * 1 then takes its place in the rising tail.
     */
    public void testDeterminePropagateMethodScenario6() throws Exception {

        final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        final IRgcModel model = problemSnapshot.getModel();
        final int numTracks = 5;
        final int numRgcs = 1;
        final int numRows = 3;
        final double rowSpacing = 500;

        //Setup the Overrides, if any
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        configOverride.setBoundingBoxWidthInCm(10.0);

        // Grid and configuration as in the previous single-crane tests.
        initializeTestDataWithMovesOnSameVirtualBay(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);

        IndexSet<IRgcMove> rgcMoves = model.getRgcMoves();

        IRgcMove rgcMove = rgcMoves.getByIndex(14);
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        // Times as in the previous test: move 14 first at 999999999 ms, then 9, 4, 2, 7, 12, 10,
        // 5, 0 at 10000 ms steps, with the unflagged moves later.
        rgcMove.getMutator().setEstimatedMoveTime(new Date(999999999));

        //lock moves and set their estimated move times
        rgcMove = rgcMoves.getByIndex(9);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000009999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(4);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000019999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(2);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000029999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(7);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000039999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(12);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000049999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(10);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000059999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(5);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000069999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(0);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000079999));
        rgcMove.getMutator().setInMoveStageToBeLocked(true);
        rgcMove = rgcMoves.getByIndex(1);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000089999));
        rgcMove = rgcMoves.getByIndex(3);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000099999));
        rgcMove = rgcMoves.getByIndex(6);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000109999));
        rgcMove = rgcMoves.getByIndex(8);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000119999));
        rgcMove = rgcMoves.getByIndex(11);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000129999));
        rgcMove = rgcMoves.getByIndex(13);
        rgcMove.getMutator().setEstimatedMoveTime(new Date(1000139999));
        //need to assign the moves to the Rgcs as the scheduling is based on that
        for (int i = 0; i < model.getRgcMoves().size(); i++) {
            rgcMove = rgcMoves.getByIndex(i);
            // All moves go to worker 0.
            rgcMove.getMutator().setAssignedWorker(model.getWorkers().getByIndex(0) );
        }

        //assign the workers to the assigned workers list
        model.getAssignedWorkers().add( model.getWorkers().getByIndex(0) );

        //make a move be in progress
        IRgcMove inProgressMove = rgcMoves.getByIndex(13);
        // Move 13 is in progress.
        inProgressMove.getMutator().setMoveInProgress();

        double cheZones[][] = {
                {0, 10100}
        };
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);

        // Stops at Propagate before the explicit propagateRgcs(true) call.
        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.Propagate);

        //check that the moves are locked
        assertTrue(rgcMoves.getByIndex(14).isLocked());
        // All nine flagged moves must be locked.
        assertTrue(rgcMoves.getByIndex(9).isLocked());
        assertTrue(rgcMoves.getByIndex(4).isLocked());
        assertTrue(rgcMoves.getByIndex(2).isLocked());
        assertTrue(rgcMoves.getByIndex(7).isLocked());
        assertTrue(rgcMoves.getByIndex(12).isLocked());
        assertTrue(rgcMoves.getByIndex(10).isLocked());
        assertTrue(rgcMoves.getByIndex(5).isLocked());
        assertTrue(rgcMoves.getByIndex(0).isLocked());

        //check that the assigned moves did not get locked
        assertFalse(rgcMoves.getByIndex(1).isLocked());
        // The unflagged moves checked here stay unlocked.
        assertFalse(rgcMoves.getByIndex(6).isLocked());
        assertFalse(rgcMoves.getByIndex(11).isLocked());
        assertFalse(rgcMoves.getByIndex(3).isLocked());
        assertFalse(rgcMoves.getByIndex(8).isLocked());
        assertFalse(rgcMoves.getByIndex(1).isLocked());

        //run re order
        schedulerTester.propagateRgcs(true);

        //get the moves that have been ordered now
        List<IRgcMove> moves = schedulerTester.getActiveRgcList().get(0).getSequencedMoveList();

        //check if the moves are in the proper order and locked ones are ordered
        assertTrue(moves.get(0).getGkey().equals(rgcMoves.getByIndex(14).getGkey()));
        // The locked part again runs in time order from move 14 to move 0.
        assertTrue(moves.get(1).getGkey().equals(rgcMoves.getByIndex(9).getGkey()));
        assertTrue(moves.get(2).getGkey().equals(rgcMoves.getByIndex(4).getGkey()));
        assertTrue(moves.get(3).getGkey().equals(rgcMoves.getByIndex(2).getGkey()));
        assertTrue(moves.get(4).getGkey().equals(rgcMoves.getByIndex(7).getGkey()));
        assertTrue(moves.get(5).getGkey().equals(rgcMoves.getByIndex(12).getGkey()));
        assertTrue(moves.get(6).getGkey().equals(rgcMoves.getByIndex(10).getGkey()));
        assertTrue(moves.get(7).getGkey().equals(rgcMoves.getByIndex(5).getGkey()));
        assertTrue(moves.get(8).getGkey().equals(rgcMoves.getByIndex(0).getGkey()));
        // The rest follow in rising order, 1, 3, 6, 8, 11, now including move 1. The in-progress
        // move 13 is not among the 14 checked positions.
        assertTrue(moves.get(9).getGkey().equals(rgcMoves.getByIndex(1).getGkey()));
        assertTrue(moves.get(10).getGkey().equals(rgcMoves.getByIndex(3).getGkey()));
        assertTrue(moves.get(11).getGkey().equals(rgcMoves.getByIndex(6).getGkey()));
        assertTrue(moves.get(12).getGkey().equals(rgcMoves.getByIndex(8).getGkey()));
        assertTrue(moves.get(13).getGkey().equals(rgcMoves.getByIndex(11).getGkey()));

    }

}
