/*
 * Tests the step that decides which scheduler moves get locked. Each test builds small yards in
 * memory from a RgcProblemSnapshot, a configuration override and one or two CHE zones, then runs
 * an RgcSchedulerSolveStrategyTester up to the DetermineLockedMoves stage. Next it gives each
 * move's first sub-move three things: an estimated move time 300 seconds after the previous move,
 * an assigned worker and, for chosen grid cells, the in-move-stage-to-be-locked flag. It then
 * calls determineLockedMoves directly. Finally it checks the per-worker entry count in
 * _emtSortedLockedMoveList, keyed by worker gkey, and isLocked on every move. The scenarios vary
 * only which cells are flagged, how many workers share the grid and the maximum EMT gap allowed
 * for locking.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RgcSchedulerNoDbLockedMovesGapMethodBasedSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {


  private static final Logger LOGGER = Logger.getLogger(RgcSchedulerNoDbLockedMovesGapMethodBasedSaTestSuite.class);

  /**
   * Fully qualified class name of RgcSchedulerSolveStrategyTester, the same type every test
   * constructs directly; getStrategy returns it.
   */
  private static String STRATEGY =  RgcSchedulerSolveStrategyTester.class.getName();

  /**
   * Hands the base test case the name held in STRATEGY; the value is set once when the class
   * loads, so every test in the suite reports the same strategy.
   */
  @Override
  protected String getStrategy ( ) {
    return STRATEGY;
  }

  /**
   * The test name goes straight to the base constructor; each test reads it back through
   * getTestName to build its output path.
   */
  public RgcSchedulerNoDbLockedMovesGapMethodBasedSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * test scenario 1
   * 5 tracks
   * 1 rgc
   * 5 rows
   */
  public void testDetermineLockedMovesGapMethodBasedScenario1 (

  ) throws Exception {
      // A new snapshot per test keeps moves and lock flags from one scenario out of the next; the
      // data initializer fills the model taken from it.
      RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
      IRgcModel model = problemSnapshot.getModel();
      // Grid size of 5 rows by 5 tracks gives 25 moves, all for one RGC; the assertions after the
      // run check this as numRows*numTracks.
      int numTracks = 5;
      int numRgcs = 1;
      int numRows = 5;
      // Row spacing written as 5.00 times 100, i.e. 500.0, in the same times-100 style as the zone
      // bounds below.
      double rowSpacing = 5.00*100;
      // Wraps the default scheduler configuration, so only the values set on the next lines differ
      // from the defaults. The same provider object goes to the data initializer, the calculators
      // and the tester.
      RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
      // Output path is derived from the running test's name.
      configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
      configOverride.setBoundingBoxWidthInCm(10.0);
      // Lock gap limit of 1200 seconds. Moves are spaced 300 s apart, so a gap of four steps
      // equals the limit, and five steps, 1500 s or one full row of five tracks, exceeds it.
      configOverride.setMaxTimeDifferenceBetweenEMTsToLockInSeconds(1200.0);
      // no of tracks vs number of rows
      initializeTestDataWithMovesOnSameVirtualBay(model,numTracks, numRgcs,numRows,configOverride,rowSpacing);

      // One CHE zone from 0.0 to 12600.0 for the single RGC. setCheRangesForTest pairs it with the
      // model's worker, and the resulting map is passed into setCalculators.
      double cheZones[][] = { { 0.0, 126.0 * 100.0 } };
      Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
      setCalculators(model,problemSnapshot,configOverride,cheRangesForTest);

      // The tester wraps the snapshot and the overridden configuration. Running it up to
      // DetermineLockedMoves prepares the solver model that the following assertions and every
      // later getCompositeMove lookup read.
      RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot,configOverride);
      schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.DetermineLockedMoves);
      // Before any move is edited, checks that the solver model matches the requested grid: 5
      // active rows, 5 tracks, 1 RGC and 25 included moves.
      assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == numRows);
      assertTrue(schedulerTester.getSolverModel().getNumTracks() == numTracks);
      assertTrue(schedulerTester.getSolverModel().getNumRgcs() == numRgcs);
      assertTrue(schedulerTester.getRgcModel().getIncludedRgcMoves().size() == numRows*numTracks);
      // set properties of moves
      Date estimatedMoveTime = new Date();
      // 300 seconds converted to milliseconds is 300000, the step added to the EMT after each
      // move; the first move gets the wall-clock time taken just above.
      long timeDifferenceBetweenTwoMoves = TimeUnit.MILLISECONDS.convert(300, TimeUnit.SECONDS);
      // The one active RGC's worker is assigned to every move. Its gkey is also the key under
      // which the locked-move list is read after determination.
      IRgcWorker worker = schedulerTester.getActiveRgcList().get(0).getWorker();
      assertNotNull(worker);

      // Walks the grid row by row and then track by track, so EMTs rise in row-major order. The
      // move at (row, bay) gets base + (row*5 + bay)*300 s; for example (1,0) is at 1500 s and
      // (4,4) at 7200 s.
      for (int row = 0 ; row < schedulerTester.getSolverModel().getNumActiveRows(); row++) {
        for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
          RgcCompositeMoveData compositeMoveData = null;
          // Tracks 1 and 3 are fetched as LOADBOTTOM moves and the rest as DISCHARGEBOTTOM. The
          // checking loop below repeats this choice, so it reads back the same moves edited here.
          if ((bay == 1) || (bay == 3)) {
            compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
          } else {
            compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
          }
          // Only the first move of each composite gets the EMT, worker and flag, and only that
          // move's isLocked state is asserted later.
          IRgcMove rgcMove = compositeMoveData.getFirstMove();
          assertNotNull(rgcMove);
          rgcMove.getMutator().setEstimatedMoveTime(estimatedMoveTime);
          rgcMove.getMutator().setAssignedWorker(worker);
          // Flags row 0, tracks 0 to 2, whose EMTs are 0, 300 and 600 s after the base.
          if((row < 1) && (bay < 3)) {
            rgcMove.getMutator().setInMoveStageToBeLocked(true);
          }
          // The next EMT is built as a new Date rather than by changing the instance just handed
          // to the mutator, so the previous move keeps its own time.
          long millisecs = estimatedMoveTime.getTime();
          millisecs = millisecs + timeDifferenceBetweenTwoMoves;
          estimatedMoveTime = new Date(millisecs);
        }
      }

      // Runs lock determination on the edited moves; results are read through
      // _emtSortedLockedMoveList and each move's isLocked.
      schedulerTester.determineLockedMoves();
      // Three flagged moves spanning 600 s, within the 1200 s limit, are expected to be the
      // worker's only entries.
      assertTrue(schedulerTester._emtSortedLockedMoveList.get(worker.getGkey()).size() == 3);
      // All 25 moves are checked, so any lock outside the flagged three fails the test.
      for (int row = 0 ; row < schedulerTester.getSolverModel().getNumActiveRows(); row++) {
        for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
          RgcCompositeMoveData compositeMoveData = null;
          if ((bay == 1) || (bay == 3)) {
            compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
          } else {
            compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
          }
          IRgcMove rgcMove = compositeMoveData.getFirstMove();
          assertNotNull(rgcMove);
          if((row< 1) && (bay < 3)) {
            assertTrue(rgcMove.isLocked());
          }
          else
          {
            assertFalse(rgcMove.isLocked());
          }
        }
      }
  }

  /**
   * test scenario 2
   * 5 tracks
   * 1 rgc
   * 5 rows
   */
  public void testDetermineLockedMovesGapMethodBasedScenario2 (

  ) throws Exception {
    // Same 5 by 5 single-RGC grid and 1200 s limit as scenario 1; only the flagged cells differ.
    RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
    IRgcModel model = problemSnapshot.getModel();
    int numTracks = 5;
    int numRgcs = 1;
    int numRows = 5;
    double rowSpacing = 5.00*100;
    RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
    configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
    configOverride.setBoundingBoxWidthInCm(10.0);
    configOverride.setMaxTimeDifferenceBetweenEMTsToLockInSeconds(1200.0);
    // no of tracks vs number of rows
    initializeTestDataWithMovesOnSameVirtualBay(model,numTracks, numRgcs,numRows,configOverride,rowSpacing);

    double cheZones[][] = { { 0.0, 126.0 * 100.0 } };
    Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
    setCalculators(model,problemSnapshot,configOverride,cheRangesForTest);

    RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot,configOverride);
    // Stops the scheduler at the DetermineLockedMoves stage so the moves can be edited before
    // determineLockedMoves is called below.
    schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.DetermineLockedMoves);
    assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == numRows);
    assertTrue(schedulerTester.getSolverModel().getNumTracks() == numTracks);
    assertTrue(schedulerTester.getSolverModel().getNumRgcs() == numRgcs);
    assertTrue(schedulerTester.getRgcModel().getIncludedRgcMoves().size() == numRows*numTracks);
    // set properties of moves
    Date estimatedMoveTime = new Date();
    long timeDifferenceBetweenTwoMoves = TimeUnit.MILLISECONDS.convert(300, TimeUnit.SECONDS);
    // Index 0 of the active RGC list is the only worker here, since numRgcs is 1.
    IRgcWorker worker = schedulerTester.getActiveRgcList().get(0).getWorker();
    assertNotNull(worker);

    for (int row = 0 ; row < schedulerTester.getSolverModel().getNumActiveRows(); row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        rgcMove.getMutator().setEstimatedMoveTime(estimatedMoveTime);
        rgcMove.getMutator().setAssignedWorker(worker);
        // Flags only tracks 0 and 2 of row 0, at 0 and 600 s. The LOADBOTTOM move on track 1, at
        // 300 s, stays unflagged between them.
        if((row < 1) && ((bay ==0) || (bay == 2))) {
          rgcMove.getMutator().setInMoveStageToBeLocked(true);
        }
        long millisecs = estimatedMoveTime.getTime();
        millisecs = millisecs + timeDifferenceBetweenTwoMoves;
        estimatedMoveTime = new Date(millisecs);
      }
    }

    schedulerTester.determineLockedMoves();
    // Three entries are expected although only two moves were flagged. The unflagged move at 300
    // s, whose EMT lies between the two flagged ones, is expected to be locked too.
    assertTrue(schedulerTester._emtSortedLockedMoveList.get(worker.getGkey()).size() == 3);
    for (int row = 0 ; row < schedulerTester.getSolverModel().getNumActiveRows(); row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        // Same expected pattern as scenario 1: row 0, tracks 0 to 2, locked, including the
        // unflagged track 1.
        if((row< 1) && (bay < 3)) {
          assertTrue(rgcMove.isLocked());
        }
        else
        {
          assertFalse(rgcMove.isLocked());
        }
      }
    }
  }


  /**
   * test scenario 3
   * 5 tracks
   * 1 rgc
   * 5 rows
   */
  public void testDetermineLockedMovesGapMethodBasedScenario3 (

  ) throws Exception {
    // Same grid and 1200 s limit; here the two flagged moves are one full row apart.
    RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
    IRgcModel model = problemSnapshot.getModel();
    int numTracks = 5;
    int numRgcs = 1;
    int numRows = 5;
    double rowSpacing = 5.00*100;
    RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
    configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
    configOverride.setBoundingBoxWidthInCm(10.0);
    configOverride.setMaxTimeDifferenceBetweenEMTsToLockInSeconds(1200.0);
    // no of tracks vs number of rows
    initializeTestDataWithMovesOnSameVirtualBay(model,numTracks, numRgcs,numRows,configOverride,rowSpacing);

    double cheZones[][] = { { 0.0, 126.0 * 100.0 } };
    Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
    setCalculators(model,problemSnapshot,configOverride,cheRangesForTest);

    RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot,configOverride);
    schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.DetermineLockedMoves);
    assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == numRows);
    assertTrue(schedulerTester.getSolverModel().getNumTracks() == numTracks);
    assertTrue(schedulerTester.getSolverModel().getNumRgcs() == numRgcs);
    assertTrue(schedulerTester.getRgcModel().getIncludedRgcMoves().size() == numRows*numTracks);
    // set properties of moves
    Date estimatedMoveTime = new Date();
    long timeDifferenceBetweenTwoMoves = TimeUnit.MILLISECONDS.convert(300, TimeUnit.SECONDS);
    // All 25 moves are assigned to this worker below, so its list is the only one checked.
    IRgcWorker worker = schedulerTester.getActiveRgcList().get(0).getWorker();
    assertNotNull(worker);

    for (int row = 0 ; row < schedulerTester.getSolverModel().getNumActiveRows(); row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        rgcMove.getMutator().setEstimatedMoveTime(estimatedMoveTime);
        rgcMove.getMutator().setAssignedWorker(worker);
        // Flags track 0 of rows 0 and 1. In row-major EMT order they are five steps apart, at 0 s
        // and 1500 s.
        if(((row == 0) && (bay == 0)) || ((row == 1) && (bay == 0))) {
          rgcMove.getMutator().setInMoveStageToBeLocked(true);
        }
        long millisecs = estimatedMoveTime.getTime();
        millisecs = millisecs + timeDifferenceBetweenTwoMoves;
        // Each step adds exactly 300000 ms, so after the fifth move of row 0 the EMT has moved on
        // by 1500 s.
        estimatedMoveTime = new Date(millisecs);
      }
    }

    schedulerTester.determineLockedMoves();
    // Only one entry is expected: the 1500 s gap to the second flagged move exceeds the 1200 s
    // limit, so only the move at 0 s should be locked.
    assertTrue(schedulerTester._emtSortedLockedMoveList.get(worker.getGkey()).size() == 1);
    for (int row = 0 ; row < schedulerTester.getSolverModel().getNumActiveRows(); row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        // The second flagged move, (1,0), falls into the else branch and must not be locked
        // despite its flag.
        if((row == 0) && (bay == 0))
        {
          assertTrue(rgcMove.isLocked());
        }
        else
        {
          assertFalse(rgcMove.isLocked());
        }
      }
    }
  }

  /**
   * test scenario 4
   * 5 tracks
   * 1 rgc
   * 5 rows
   */
  public void testDetermineLockedMovesGapMethodBasedScenario4 (

  ) throws Exception {
    // Same 5 by 5 grid and 1200 s limit; here the flagged moves are not the earliest ones for the
    // worker.
    RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
    IRgcModel model = problemSnapshot.getModel();
    int numTracks = 5;
    int numRgcs = 1;
    int numRows = 5;
    double rowSpacing = 5.00*100;
    RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
    configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
    configOverride.setBoundingBoxWidthInCm(10.0);
    configOverride.setMaxTimeDifferenceBetweenEMTsToLockInSeconds(1200.0);
    // no of tracks vs number of rows
    initializeTestDataWithMovesOnSameVirtualBay(model,numTracks, numRgcs,numRows,configOverride,rowSpacing);

    double cheZones[][] = { { 0.0, 126.0 * 100.0 } };
    Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
    setCalculators(model,problemSnapshot,configOverride,cheRangesForTest);

    RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot,configOverride);
    // Prepares the solver model for this scenario; the row, track and RGC counts are checked next.
    schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.DetermineLockedMoves);
    assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == numRows);
    assertTrue(schedulerTester.getSolverModel().getNumTracks() == numTracks);
    assertTrue(schedulerTester.getSolverModel().getNumRgcs() == numRgcs);
    assertTrue(schedulerTester.getRgcModel().getIncludedRgcMoves().size() == numRows*numTracks);
    // set properties of moves
    Date estimatedMoveTime = new Date();
    long timeDifferenceBetweenTwoMoves = TimeUnit.MILLISECONDS.convert(300, TimeUnit.SECONDS);
    IRgcWorker worker = schedulerTester.getActiveRgcList().get(0).getWorker();
    assertNotNull(worker);

    for (int row = 0 ; row < schedulerTester.getSolverModel().getNumActiveRows(); row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        rgcMove.getMutator().setEstimatedMoveTime(estimatedMoveTime);
        rgcMove.getMutator().setAssignedWorker(worker);
        // Flags (0,3) at 900 s and (1,0) at 1500 s, two moves 600 s apart with four unflagged
        // moves before the first of them.
        if(((row == 0) && (bay == 3)) || ((row == 1) && (bay == 0))) {
          rgcMove.getMutator().setInMoveStageToBeLocked(true);
        }
        long millisecs = estimatedMoveTime.getTime();
        millisecs = millisecs + timeDifferenceBetweenTwoMoves;
        estimatedMoveTime = new Date(millisecs);
      }
    }

    schedulerTester.determineLockedMoves();
    // Six entries are expected: all five row 0 moves from 0 to 1200 s plus (1,0) at 1500 s. So the
    // unflagged moves at 0, 300, 600 and 1200 s, before and between the flagged ones, are expected
    // locked too.
    assertTrue(schedulerTester._emtSortedLockedMoveList.get(worker.getGkey()).size() == 6);
    for (int row = 0 ; row < schedulerTester.getSolverModel().getNumActiveRows(); row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        // All of row 0 plus track 0 of row 1 must be locked; row 1 tracks 1 to 4 and all of rows 2
        // to 4 must not be.
        if(((row == 0)) || ((row == 1) && (bay == 0)))
        {
          assertTrue(rgcMove.isLocked());
        }
        else
        {
          assertFalse(rgcMove.isLocked());
        }
      }
    }
  }



  /**
   * test scenario 5
   * 1 track
   * 1 rgc
   * 1 row
   */
  public void testDetermineLockedMovesGapMethodBasedScenario5 (

  ) throws Exception {
    RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
    IRgcModel model = problemSnapshot.getModel();
    // Edge case: one track, one row, one RGC, so exactly one move exists.
    int numTracks = 1;
    int numRgcs = 1;
    int numRows = 1;
    double rowSpacing = 5.00*100;
    RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
    configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
    configOverride.setBoundingBoxWidthInCm(10.0);
    configOverride.setMaxTimeDifferenceBetweenEMTsToLockInSeconds(1200.0);
    // no of tracks vs number of rows
    initializeTestDataWithMovesOnSameVirtualBay(model,numTracks, numRgcs,numRows,configOverride,rowSpacing);

    double cheZones[][] = { { 0.0, 126.0 * 100.0 } };
    Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
    setCalculators(model,problemSnapshot,configOverride,cheRangesForTest);

    RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot,configOverride);
    schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.DetermineLockedMoves);
    assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == numRows);
    assertTrue(schedulerTester.getSolverModel().getNumTracks() == numTracks);
    assertTrue(schedulerTester.getSolverModel().getNumRgcs() == numRgcs);
    // With a 1 by 1 grid, exactly one included move is expected.
    assertTrue(schedulerTester.getRgcModel().getIncludedRgcMoves().size() == numRows*numTracks);
    // set properties of moves
    Date estimatedMoveTime = new Date();
    long timeDifferenceBetweenTwoMoves = TimeUnit.MILLISECONDS.convert(300, TimeUnit.SECONDS);
    IRgcWorker worker = schedulerTester.getActiveRgcList().get(0).getWorker();
    assertNotNull(worker);

    for (int row = 0 ; row < schedulerTester.getSolverModel().getNumActiveRows(); row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        // With a single track, bay is only ever 0, so the LOADBOTTOM branch is never taken here.
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        rgcMove.getMutator().setEstimatedMoveTime(estimatedMoveTime);
        rgcMove.getMutator().setAssignedWorker(worker);
        // The sole move, at the base EMT, is flagged.
        if((row == 0)&&(bay ==0)) {
          rgcMove.getMutator().setInMoveStageToBeLocked(true);
        }
        long millisecs = estimatedMoveTime.getTime();
        millisecs = millisecs + timeDifferenceBetweenTwoMoves;
        estimatedMoveTime = new Date(millisecs);
      }
    }

    schedulerTester.determineLockedMoves();
    // One flagged move with no other move to compare against is expected to give one locked entry.
    assertTrue(schedulerTester._emtSortedLockedMoveList.get(worker.getGkey()).size() == 1);
    for (int row = 0 ; row < schedulerTester.getSolverModel().getNumActiveRows(); row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        // With one move, the check needs no condition: that move must be locked.
        assertTrue(rgcMove.isLocked());
      }
    }
  }

  /**
   * test scenario 6
   * 5 tracks
   * 1 rgc
   * 5 rows
   */
  public void testDetermineLockedMovesGapMethodBasedScenario6 (

  ) throws Exception {
    RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
    IRgcModel model = problemSnapshot.getModel();
    // Same 5 by 5 grid and 1200 s limit, but no move is set to be locked.
    int numTracks = 5;
    int numRgcs = 1;
    int numRows = 5;
    double rowSpacing = 5.00*100;
    RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
    configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
    configOverride.setBoundingBoxWidthInCm(10.0);
    configOverride.setMaxTimeDifferenceBetweenEMTsToLockInSeconds(1200.0);
    // no of tracks vs number of rows
    initializeTestDataWithMovesOnSameVirtualBay(model,numTracks, numRgcs,numRows,configOverride,rowSpacing);

    double cheZones[][] = { { 0.0, 126.0 * 100.0 } };
    Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
    setCalculators(model,problemSnapshot,configOverride,cheRangesForTest);

    RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot,configOverride);
    schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.DetermineLockedMoves);
    assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == numRows);
    assertTrue(schedulerTester.getSolverModel().getNumTracks() == numTracks);
    assertTrue(schedulerTester.getSolverModel().getNumRgcs() == numRgcs);
    assertTrue(schedulerTester.getRgcModel().getIncludedRgcMoves().size() == numRows*numTracks);
    // set properties of moves
    Date estimatedMoveTime = new Date();
    long timeDifferenceBetweenTwoMoves = TimeUnit.MILLISECONDS.convert(300, TimeUnit.SECONDS);
    IRgcWorker worker = schedulerTester.getActiveRgcList().get(0).getWorker();
    assertNotNull(worker);

    for (int row = 0 ; row < schedulerTester.getSolverModel().getNumActiveRows(); row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        rgcMove.getMutator().setEstimatedMoveTime(estimatedMoveTime);
        rgcMove.getMutator().setAssignedWorker(worker);
        // Sets the flag explicitly to false on (0,0); no move in this scenario has it set to true.
        if((row == 0)&&(bay ==0)) {
          rgcMove.getMutator().setInMoveStageToBeLocked(false);
        }
        long millisecs = estimatedMoveTime.getTime();
        millisecs = millisecs + timeDifferenceBetweenTwoMoves;
        estimatedMoveTime = new Date(millisecs);
      }
    }

    schedulerTester.determineLockedMoves();
    // The worker's list is expected empty when nothing was flagged.
    assertTrue(schedulerTester._emtSortedLockedMoveList.get(worker.getGkey()).isEmpty());
    for (int row = 0 ; row < schedulerTester.getSolverModel().getNumActiveRows(); row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        // Every move, including (0,0), must be unlocked.
        assertFalse(rgcMove.isLocked());
      }
    }
  }


  /**
   * test scenario 7
   * 5 tracks
   * 1 rgc
   * 5 rows
   */
  public void testDetermineLockedMovesGapMethodBasedScenario7 (

  ) throws Exception {
    RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
    IRgcModel model = problemSnapshot.getModel();
    int numTracks = 5;
    int numRgcs = 1;
    int numRows = 5;
    double rowSpacing = 5.00*100;
    RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
    configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
    configOverride.setBoundingBoxWidthInCm(10.0);
    // Raises the limit to 120000 seconds, far above the 7200 s span of the whole 25-move sequence.
    configOverride.setMaxTimeDifferenceBetweenEMTsToLockInSeconds(120000.0);
    initializeTestDataWithMovesOnSameVirtualBay(model,numTracks, numRgcs,numRows,configOverride,rowSpacing);

    double cheZones[][] = { { 0.0, 126.0 * 100.0 } };
    Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
    setCalculators(model,problemSnapshot,configOverride,cheRangesForTest);

    RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot,configOverride);
    schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.DetermineLockedMoves);
    assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == numRows);
    assertTrue(schedulerTester.getSolverModel().getNumTracks() == numTracks);
    assertTrue(schedulerTester.getSolverModel().getNumRgcs() == numRgcs);
    assertTrue(schedulerTester.getRgcModel().getIncludedRgcMoves().size() == numRows*numTracks);
    // set properties of moves
    Date estimatedMoveTime = new Date();
    long timeDifferenceBetweenTwoMoves = TimeUnit.MILLISECONDS.convert(300, TimeUnit.SECONDS);
    IRgcWorker worker = schedulerTester.getActiveRgcList().get(0).getWorker();
    assertNotNull(worker);

    for (int row = 0 ; row < schedulerTester.getSolverModel().getNumActiveRows(); row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        rgcMove.getMutator().setEstimatedMoveTime(estimatedMoveTime);
        rgcMove.getMutator().setAssignedWorker(worker);
        // Flags only the first move, (0,0) at 0 s, and the last, (4,4) at 7200 s.
        if(((row == 0)&&(bay ==0)) || ((row == 4)&&(bay ==4))) {
          rgcMove.getMutator().setInMoveStageToBeLocked(true);
        }
        long millisecs = estimatedMoveTime.getTime();
        millisecs = millisecs + timeDifferenceBetweenTwoMoves;
        estimatedMoveTime = new Date(millisecs);
      }
    }

    schedulerTester.determineLockedMoves();
    // All 25 moves are expected locked. The 7200 s gap between the two flagged moves is within the
    // limit, and every move between them in EMT order is expected to be included.
    assertTrue(schedulerTester._emtSortedLockedMoveList.get(worker.getGkey()).size() == 25);
    for (int row = 0 ; row < schedulerTester.getSolverModel().getNumActiveRows(); row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        // No condition here: every move in the grid must be locked.
        assertTrue(rgcMove.isLocked());
      }
    }
  }

  /**
   * test scenario 8
   * 5 tracks
   * 2 rgcs
   * 6 rows
   */
  public void testDetermineLockedMovesGapMethodBasedScenario8 (

  ) throws Exception {
    RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
    IRgcModel model = problemSnapshot.getModel();
    int numTracks = 5;
    // Two RGCs and six rows give 30 moves. Rows 0 to 2 are assigned to the first worker and rows 3
    // to 5 to the second, 15 moves each.
    int numRgcs = 2;
    int numRows = 6;
    double rowSpacing = 5.00*100;
    RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
    configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
    configOverride.setBoundingBoxWidthInCm(10.0);
    // Same large 120000 s limit as scenario 7, well above each worker's 4200 s span.
    configOverride.setMaxTimeDifferenceBetweenEMTsToLockInSeconds(120000.0);
    initializeTestDataWithMovesOnSameVirtualBay(model,numTracks, numRgcs,numRows,configOverride,rowSpacing);

    // Two overlapping zones, 0 to 12600 and 4900 to 15100, one per RGC; setCheRangesForTest pairs
    // each with a worker in the returned map.
    double cheZones[][] = { { 0.0, 126.0 * 100.0 } , { 49.0*100.0, 151.0 * 100.0 }} ;
    Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
    setCalculators(model,problemSnapshot,configOverride,cheRangesForTest);

    RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot,configOverride);
    schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.DetermineLockedMoves);
    assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == numRows);
    assertTrue(schedulerTester.getSolverModel().getNumTracks() == numTracks);
    assertTrue(schedulerTester.getSolverModel().getNumRgcs() == numRgcs);
    // 6 rows by 5 tracks gives 30 included moves across both RGCs.
    assertTrue(schedulerTester.getRgcModel().getIncludedRgcMoves().size() == numRows*numTracks);
    // set properties of moves
    Date estimatedMoveTime = new Date();
    long timeDifferenceBetweenTwoMoves = TimeUnit.MILLISECONDS.convert(300, TimeUnit.SECONDS);
    // Workers are taken by position in the active RGC list. Index 0 receives rows 0 to 2 below,
    // and index 1 receives rows 3 to 5.
    IRgcWorker worker1 = schedulerTester.getActiveRgcList().get(0).getWorker();
    assertNotNull(worker1);
    IRgcWorker worker2 = schedulerTester.getActiveRgcList().get(1).getWorker();
    assertNotNull(worker2);

    // Uses a fixed bound of 3 instead of getNumActiveRows, because this loop covers only the first
    // worker's half of the grid.
    for (int row = 0 ; row < 3; row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        rgcMove.getMutator().setEstimatedMoveTime(estimatedMoveTime);
        rgcMove.getMutator().setAssignedWorker(worker1);
        // For worker1, flags (0,0) at 0 s and (2,4), its 15th move, at 14*300 = 4200 s.
        if(((row == 0)&&(bay ==0)) || ((row == 2)&&(bay ==4))) {
          rgcMove.getMutator().setInMoveStageToBeLocked(true);
        }
        long millisecs = estimatedMoveTime.getTime();
        millisecs = millisecs + timeDifferenceBetweenTwoMoves;
        estimatedMoveTime = new Date(millisecs);
      }
    }

    // Restarts the EMT clock, so the second worker's moves begin at about the same time as the
    // first worker's instead of following on after them.
    estimatedMoveTime = new Date();
    // Rows 3 to 5 complete the six-row grid, and every move in them goes to worker2.
    for (int row = 3 ; row < 6; row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        rgcMove.getMutator().setEstimatedMoveTime(estimatedMoveTime);
        rgcMove.getMutator().setAssignedWorker(worker2);
        // For worker2, flags (3,0) and (5,4), again the first and last of its 15 moves, 4200 s
        // apart.
        if(((row == 3)&&(bay ==0)) || ((row == 5)&&(bay ==4))) {
          rgcMove.getMutator().setInMoveStageToBeLocked(true);
        }
        long millisecs = estimatedMoveTime.getTime();
        millisecs = millisecs + timeDifferenceBetweenTwoMoves;
        estimatedMoveTime = new Date(millisecs);
      }
    }

    schedulerTester.determineLockedMoves();
    // Each worker is expected to hold all 15 of its moves: the 4200 s span is within the 120000 s
    // limit, and the two lists are keyed separately by gkey.
    assertTrue(schedulerTester._emtSortedLockedMoveList.get(worker1.getGkey()).size() == 15);
    assertTrue(schedulerTester._emtSortedLockedMoveList.get(worker2.getGkey()).size() == 15);
    // Checks all 30 moves across both workers; each must be locked.
    for (int row = 0 ; row < schedulerTester.getSolverModel().getNumActiveRows(); row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        assertTrue(rgcMove.isLocked());
      }
    }
  }

  /**
   * test scenario 9
   * 5 tracks
   * 2 rgcs
   * 6 rows
   */
  public void testDetermineLockedMovesGapMethodBasedScenario9 (

  ) throws Exception {
    RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
    IRgcModel model = problemSnapshot.getModel();
    int numTracks = 5;
    int numRgcs = 2;
    int numRows = 6;
    double rowSpacing = 5.00*100;
    RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
    configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
    configOverride.setBoundingBoxWidthInCm(10.0);
    // Same two-worker layout and flagged cells as scenario 8, but with the 1200 s limit, which the
    // 4200 s span between each worker's flagged moves exceeds.
    configOverride.setMaxTimeDifferenceBetweenEMTsToLockInSeconds(1200.0);
    initializeTestDataWithMovesOnSameVirtualBay(model,numTracks, numRgcs,numRows,configOverride,rowSpacing);

    double cheZones[][] = { { 0.0, 126.0 * 100.0 } , { 49.0*100.0, 151.0 * 100.0 }} ;
    Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
    setCalculators(model,problemSnapshot,configOverride,cheRangesForTest);

    RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot,configOverride);
    schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.DetermineLockedMoves);
    assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == numRows);
    assertTrue(schedulerTester.getSolverModel().getNumTracks() == numTracks);
    assertTrue(schedulerTester.getSolverModel().getNumRgcs() == numRgcs);
    assertTrue(schedulerTester.getRgcModel().getIncludedRgcMoves().size() == numRows*numTracks);
    // set properties of moves
    Date estimatedMoveTime = new Date();
    long timeDifferenceBetweenTwoMoves = TimeUnit.MILLISECONDS.convert(300, TimeUnit.SECONDS);
    // As in scenario 8, index 0 takes rows 0 to 2 and index 1 takes rows 3 to 5.
    IRgcWorker worker1 = schedulerTester.getActiveRgcList().get(0).getWorker();
    assertNotNull(worker1);
    IRgcWorker worker2 = schedulerTester.getActiveRgcList().get(1).getWorker();
    assertNotNull(worker2);

    for (int row = 0 ; row < 3; row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        rgcMove.getMutator().setEstimatedMoveTime(estimatedMoveTime);
        rgcMove.getMutator().setAssignedWorker(worker1);
        // Same flags as scenario 8 for worker1: (0,0) at 0 s and (2,4) at 4200 s.
        if(((row == 0)&&(bay ==0)) || ((row == 2)&&(bay ==4))) {
          rgcMove.getMutator().setInMoveStageToBeLocked(true);
        }
        long millisecs = estimatedMoveTime.getTime();
        millisecs = millisecs + timeDifferenceBetweenTwoMoves;
        estimatedMoveTime = new Date(millisecs);
      }
    }

    // The second worker's EMTs again restart near the first worker's base, so its flagged moves
    // are also 4200 s apart.
    estimatedMoveTime = new Date();
    for (int row = 3 ; row < 6; row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        rgcMove.getMutator().setEstimatedMoveTime(estimatedMoveTime);
        rgcMove.getMutator().setAssignedWorker(worker2);
        if(((row == 3)&&(bay ==0)) || ((row == 5)&&(bay ==4))) {
          rgcMove.getMutator().setInMoveStageToBeLocked(true);
        }
        long millisecs = estimatedMoveTime.getTime();
        millisecs = millisecs + timeDifferenceBetweenTwoMoves;
        estimatedMoveTime = new Date(millisecs);
      }
    }

    schedulerTester.determineLockedMoves();
    // With the gap over the limit, each worker is expected to keep only its earliest flagged move,
    // one entry each.
    assertTrue(schedulerTester._emtSortedLockedMoveList.get(worker1.getGkey()).size() == 1);
    assertTrue(schedulerTester._emtSortedLockedMoveList.get(worker2.getGkey()).size() == 1);
    for (int row = 0 ; row < schedulerTester.getSolverModel().getNumActiveRows(); row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        // Expected locks are (0,0) for worker1 and (3,0) for worker2. Each worker's last flagged
        // move, (2,4) and (5,4), must stay unlocked.
        if(((row == 0)||(row==3))&&(bay ==0))
        {
          assertTrue(rgcMove.isLocked());
        }
        else
        {
          assertFalse(rgcMove.isLocked());
        }
      }
    }
  }

  /**
   * test scenario 10
   * 5 tracks
   * 1 rgc
   * 5 rows
   */
  public void testDetermineLockedMovesGapMethodBasedScenario10 (

  ) throws Exception {
    RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
    IRgcModel model = problemSnapshot.getModel();
    // Single-RGC 5 by 5 grid with the 1200 s limit; the flagged block sits at the end of the EMT
    // sequence.
    int numTracks = 5;
    int numRgcs = 1;
    int numRows = 5;
    double rowSpacing = 5.00*100;
    RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
    configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
    configOverride.setBoundingBoxWidthInCm(10.0);
    configOverride.setMaxTimeDifferenceBetweenEMTsToLockInSeconds(1200.0);
    initializeTestDataWithMovesOnSameVirtualBay(model,numTracks, numRgcs,numRows,configOverride,rowSpacing);

    double cheZones[][] = { { 0.0, 126.0 * 100.0 } };
    Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
    setCalculators(model,problemSnapshot,configOverride,cheRangesForTest);

    RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot,configOverride);
    schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.DetermineLockedMoves);
    assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == numRows);
    assertTrue(schedulerTester.getSolverModel().getNumTracks() == numTracks);
    assertTrue(schedulerTester.getSolverModel().getNumRgcs() == numRgcs);
    assertTrue(schedulerTester.getRgcModel().getIncludedRgcMoves().size() == numRows*numTracks);
    // set properties of moves
    Date estimatedMoveTime = new Date();
    long timeDifferenceBetweenTwoMoves = TimeUnit.MILLISECONDS.convert(300, TimeUnit.SECONDS);
    IRgcWorker worker = schedulerTester.getActiveRgcList().get(0).getWorker();
    assertNotNull(worker);

    for (int row = 0 ; row < schedulerTester.getSolverModel().getNumActiveRows(); row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        // The 21st move, (4,0), receives base + 20*300 = 6000 s here.
        rgcMove.getMutator().setEstimatedMoveTime(estimatedMoveTime);
        rgcMove.getMutator().setAssignedWorker(worker);
        // Flags row 4, tracks 0 to 2, at 6000, 6300 and 6600 s: the same track pattern as scenario
        // 1, but after 20 unflagged moves.
        if((row == 4) && (bay < 3)) {
          rgcMove.getMutator().setInMoveStageToBeLocked(true);
        }
        long millisecs = estimatedMoveTime.getTime();
        millisecs = millisecs + timeDifferenceBetweenTwoMoves;
        estimatedMoveTime = new Date(millisecs);
      }
    }

    schedulerTester.determineLockedMoves();
    // The only change from scenario 1 is where the flagged block sits: 6000 s after the worker's
    // earliest move at 0 s, beyond the 1200 s limit. The test expects an empty list.
    assertTrue(schedulerTester._emtSortedLockedMoveList.get(worker.getGkey()).isEmpty());
    for (int row = 0 ; row < schedulerTester.getSolverModel().getNumActiveRows(); row++) {
      for (int bay = 0; bay < schedulerTester.getSolverModel().getNumTracks(); bay++) {
        RgcCompositeMoveData compositeMoveData = null;
        if ((bay == 1) || (bay == 3)) {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.LOADBOTTOM);
        } else {
          compositeMoveData = schedulerTester.getCompositeMove(row, bay, RgcMoveType.DISCHARGEBOTTOM);
        }
        IRgcMove rgcMove = compositeMoveData.getFirstMove();
        assertNotNull(rgcMove);
        // All 25 moves must be unlocked, the three flagged ones included.
        assertFalse(rgcMove.isLocked());
      }
    }
  }

}
