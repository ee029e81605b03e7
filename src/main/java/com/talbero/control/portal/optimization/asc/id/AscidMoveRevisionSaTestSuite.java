/*
 * Exercises the scheduler's move-revision step against block models read from spreadsheets, as
 * JUnit-style test cases built on BaseAscMoveRevisionTestCase. Each test looks up its spreadsheet
 * through the name-to-path map filled in setUp and writes the model to the database to get the
 * block gkey. It may then change persisted state inside a session that is started and closed with
 * endHibernate, and adjust an AscTestConfigurationProvider before running the scheduler. It checks
 * revision counts, move counts, the per-worker REVISION_WORKLOAD_COUNT property, AscMove counts in
 * the database, work assignment status or twin-lift pairing. Some tests solve twice on one block
 * or run the CHE dispatcher in between, and the twin-lift and two-move helpers share a static
 * block gkey that each writes before use.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AbstractAscModelReaderComponent;
import com.talbero.control.business.asc.reader.AscLayoutComponent;
import com.talbero.control.business.asc.reader.AscMoveRefinementComponent;
import com.talbero.control.business.asc.reader.AscMoveRevisionComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.dispatch.CheDispatchSolveCompletionEvent;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscMoveRevisionTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * No code here calls the test methods; they are found by their test prefix, as in JUnit 3 style
 * test cases, so the inspection for unused declarations is silenced for the whole class.
 */
@SuppressWarnings("UnusedDeclaration")
public class AscidMoveRevisionSaTestSuite extends BaseAscMoveRevisionTestCase {

  /**
   * Passes the test name straight to the base test case; no other state is set here.
   */
  public AscidMoveRevisionSaTestSuite(final String inS) {
    super(inS);
  }

  /**
   * Calls the base setUp first so its fixture exists before anything here runs, then raises log
   * verbosity and builds the data path map; every key a test passes to getDataPathForTest must
   * have an entry in that map.
   */
  @Override
  protected void setUp() throws Exception {
    super.setUp();

    // The suite logger goes to DEBUG, which also covers the reader component in
    // testMoveRevisionWithFollowUpMove because it returns this same logger; the revision and
    // layout components go to TRACE so their most detailed output is printed.
    LOGGER.setLevel(Level.DEBUG);
    Logger.getLogger(AscMoveRevisionComponent.class).setLevel(Level.TRACE);
    Logger.getLogger(AscLayoutComponent.class).setLevel(Level.TRACE);

    // The dispatch packages are raised to DEBUG for the tests that run the CHE dispatcher after
    // solving.
    LogUtils.setLogLevel("com.talbero.extension.dispatch.auto", Level.DEBUG);
    LogUtils.setLogLevel("com.talbero.control.business.dispatch", Level.DEBUG); //The dispatch logic

    ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
    // createDataPathMap assigns a new map rather than adding to an old one, so each test starts
    // from exactly the entries listed there.
    createDataPathMap();
  }

  /**
   * Baseline case: a single-move spreadsheet, with the block's allocation ranges removed, solved
   * with no provider passed, must give exactly one revision. The same spreadsheet backs
   * testDoNotReviseHazMat, testDoNotReviseMoveWithFutureMove, testDoNotReviseDefiniteMove,
   * testDisableRevision and testRevisionWithBigMinBayConfig, so their zero-revision results can be
   * set against this one, though those tests do not remove the allocation ranges first.
   */
  public void testDetectSingleMove() throws Exception {
    final String filePath = getDataPathForTest("testDetectSingleMove");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    // writeModelToDatabase persists the spreadsheet model and returns the block gkey on which
    // every later scheduler run and database check in the test is keyed.
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // The allocation ranges are removed in their own session, opened by startHibernateAtYard1111
    // and ended before the scheduler runs, so the solve sees the block without them.
    startHibernateAtYard1111();
    YardTestUtils.removeAllAllocationRangesForBlock(blockGkey);
    endHibernate();

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);

    // assertSuccess is checked before the results model is read, so a failed solve is reported as
    // such and not as a wrong revision count.
    results.assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertRevisionCount(1, resultsModel);
  }

  /**
   * Solves twice on one written block to pin the min-workload threshold. Worker C04XYW reports a
   * REVISION_WORKLOAD_COUNT of 2 in both runs: with a threshold of 3 the revision is refused
   * because 2 < 3, and with a threshold of 2 it is applied because 2 ≥ 2. The move count stays at
   * 2 in both runs.
   */
  public void testMinWorkloadExcludesMove() throws Exception {
    // Reuses the testDetectSingleMove key, so this runs on the baseline single-move spreadsheet
    // but without removing allocation ranges.
    final String filePath = getDataPathForTest("testDetectSingleMove");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // First run checks that high min_workload prevents revision from being applied.
    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    configProvider.setRevisionMinWorkload(3);
    // assertSuccess returns the results it was called on, which lets it be chained onto the run.
    final AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider).assertSuccess();
    results.assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertEquals("unexpected number of moves", 2, resultsModel.getMoves().size());
    // The workload is read as the worker's optional property and cast to Integer; if the scheduler
    // did not set it, the unboxing throws NullPointerException and the test errors instead of
    // failing this assertion.
    assertEquals("unexpected workload", 2, ((Integer) resultsModel.getWorkers().findByNameKey("C04XYW").getOptionalProperty("REVISION_WORKLOAD_COUNT")).intValue());
    assertRevisionCount(0, resultsModel);

    // Second run checks that workload scheduled by base/state of data is included in counting.
    AscTestConfigurationProvider configProvider1 = getAscidConfigProvider();
    // Setting the threshold equal to the counted workload of 2 is what shows the check accepts a
    // workload that is at least the threshold, not only one strictly above it.
    configProvider1.setRevisionMinWorkload(2);
    final AscSchedulerTestResults results2 = runAscidScheduler(blockGkey, configProvider1).assertSuccess();
    IAscModel resultsModel1 = results2.getResultsModel();
    assertEquals("unexpected number of moves", 2, resultsModel1.getMoves().size());
    assertEquals("unexpected workload", 2, ((Integer) resultsModel1.getWorkers().findByNameKey("C04XYW").getOptionalProperty("REVISION_WORKLOAD_COUNT")).intValue());
    assertRevisionCount(1, resultsModel1);
  }

  /**
   * With two cranes in the spreadsheet only C04XYE's workload is checked: it must be 1, with two
   * moves in the results and one revision, and no provider is passed.
   */
  public void testRevisionWorkloadTwoCranes() throws Exception {
    final String filePath = getDataPathForTest("testRevisionWorkloadTwoCranes");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    Serializable blockGkey = writeModelToDatabase(excelModel);

    AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertEquals("unexpected number of moves", 2, resultsModel.getMoves().size());
    assertEquals("unexpected workload", 1, ((Integer) resultsModel.getWorkers().findByNameKey("C04XYE").getOptionalProperty("REVISION_WORKLOAD_COUNT")).intValue());
    assertRevisionCount(1, resultsModel);
  }

  /**
   * Three moves are expected here, one more than in the two-crane case, and C04XYE's workload must
   * be 2 with one revision.
   */
  public void testRevisionWorkloadCountsOutboundMove() throws Exception {
    final String filePath = getDataPathForTest("testRevisionWorkloadCountsOutboundMove");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    Serializable blockGkey = writeModelToDatabase(excelModel);

    AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertEquals("unexpected number of moves", 3, resultsModel.getMoves().size());
    assertEquals("unexpected workload", 2, ((Integer) resultsModel.getWorkers().findByNameKey("C04XYE").getOptionalProperty("REVISION_WORKLOAD_COUNT")).intValue());
    assertRevisionCount(1, resultsModel);
  }

  /**
   * Two runs on one block bound the threshold from both sides with a workload of 0: 0 ≥ 0 lets the
   * revision through, while 0 < 1 refuses it; both runs must see the same three moves.
   */
  public void testEndLoadingBlockWithMultipleCheRanges() throws Exception {
    final String filePath = getDataPathForTest("testEndLoadingBlockWithMultipleCheRanges");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    AscTestConfigurationProvider configProvider = getAscidConfigProvider();

    // First run: a min workload of 0 allows the revision with a workload of 0
    configProvider.setRevisionMinWorkload(0);
    final AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider).assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertEquals("unexpected number of moves", 3, resultsModel.getMoves().size());
    assertEquals("unexpected workload", 0, ((Integer) resultsModel.getWorkers().findByNameKey("C04XYE").getOptionalProperty("REVISION_WORKLOAD_COUNT")).intValue());
    assertRevisionCount(1, resultsModel);

    // Second run: a min workload of 1 refuses the revision
    AscTestConfigurationProvider configProvider1 = getAscidConfigProvider();
    configProvider1.setRevisionMinWorkload(1);
    // Here assertSuccess is called on its own line instead of being chained; the check is the
    // same.
    final AscSchedulerTestResults results1 = runAscidScheduler(blockGkey, configProvider1);
    results1.assertSuccess();
    IAscModel resultsModel1 = results1.getResultsModel();
    assertEquals("unexpected number of moves", 3, resultsModel1.getMoves().size());
    // Only the move and revision counts are checked in the second run; the workload property is
    // not read again.
    assertRevisionCount(0, resultsModel1);
  }

  /**
   * C04XYW must report a workload of 1 across two moves, with one revision, and no provider is
   * passed.
   */
  public void testMinWorkloadOngoingMove() throws Exception {
    final String filePath = getDataPathForTest("testMinWorkloadOngoingMove");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    Serializable blockGkey = writeModelToDatabase(excelModel);

    AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertEquals("unexpected number of moves", 2, resultsModel.getMoves().size());
    assertEquals("unexpected workload", 1, ((Integer) resultsModel.getWorkers().findByNameKey("C04XYW").getOptionalProperty("REVISION_WORKLOAD_COUNT")).intValue());
    assertRevisionCount(1, resultsModel);
  }

  /**
   * Same flow as testDetectSingleMove on a spreadsheet with a cantilever block, without removing
   * allocation ranges; one revision is expected.
   */
  public void testDetectSingleCantileverMove() throws Exception {
    final String filePath = getDataPathForTest("testDetectSingleCantileverMove");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    Serializable blockGkey = writeModelToDatabase(excelModel);

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);

    results.assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertRevisionCount(1, resultsModel);
  }

  /**
   * Runs the single-move spreadsheet that gives one revision in testDetectSingleMove with revision
   * switched off in the provider, and expects zero.
   */
  public void testDisableRevision() throws Exception {
    final String filePath = getDataPathForTest("testDisableRevision");
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    Serializable blockGkey = writeModelToDatabase(excelModel);

    final AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    testConfig.setRevisionEnabled(false);

    // The provider goes in through createSolveContext and runAscidSchedulerWithSolveContext rather
    // than through the overload that takes the block gkey and provider directly.
    AscSchedulerTestResults results = runAscidSchedulerWithSolveContext(createSolveContext(blockGkey, testConfig));

    results.assertSuccess();
    final IAscModel resultsModel = results.getResultsModel();
    assertRevisionCount(0, resultsModel);
  }

  /**
   * A minimum of 44 bays for a move, on the single-move spreadsheet, must leave the move
   * unrevised, where testDetectSingleMove gets one revision without this setting.
   */
  public void testRevisionWithBigMinBayConfig() throws Exception {
    final String filePath = getDataPathForTest("testRevisionWithBigMinBayConfig");
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    Serializable blockGkey = writeModelToDatabase(excelModel);

    final AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    testConfig.setRevisionMinimumBaysForMove(44);

    AscSchedulerTestResults results = runAscidSchedulerWithSolveContext(createSolveContext(blockGkey, testConfig));

    results.assertSuccess();
    final IAscModel resultsModel = results.getResultsModel();
    assertRevisionCount(0, resultsModel);
  }

  /**
   * Records UNIT_1's planned end waypoint from the spreadsheet, then solves with one revision
   * expected. Each move's AscMove, work assignment and work instruction are logged before and
   * after the CHE dispatcher runs. Finally every move's work assignment status must be UNKNOWN and
   * UNIT_1's end waypoint must differ from the recorded one.
   */
  public void testDetectSingleMoveWithDispatch() throws Exception {
    final String filePath = getDataPathForTest("testDetectSingleMoveWithDispatch");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    Serializable blockGkey = writeModelToDatabase(excelModel);

    IAscWaypoint originalPlannedWp = null;

    // Only the waypoint of the last UNIT_1 move in model order is kept; if UNIT_1 has no move the
    // variable stays null.
    for (IAscMove move : excelModel.getMoves()) {
      LOGGER.debug("Move: " + move.getUnit().getUnitId() + "; destination: " + move.getEndWaypoint()); //DEBUG

      if (move.getUnit().getUnitId().equals(UNIT_1)) {
        originalPlannedWp = move.getEndWaypoint();
      }
    }

    //Initial ASC solve
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);

    results.assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertRevisionCount(1, resultsModel);


    // Each move gets its own session, ended in the finally block so a failing lookup still closes
    // it; moves with no AscMove entity are passed over.
    for (final IAscMove move : results.getResultsModel().getMoves()) { //DEBUG
      LOGGER.debug("Move: " + move.getUnit().getUnitId() + " assigned ASC" + move.getAssignedWorker().getNameKey()
          + "; destination: " + move.getEndWaypoint()); //DEBUG

      startHibernateWithAscUser();
      try {
        // AscMove.get may return null for a move gkey with no persisted entity, and the branch
        // below logs nothing for that case.
        AscMove ascMove = AscMove.get(move.getMoveGkey());

        if (ascMove != null) {
          Serializable wiGkey = move.getWiGkey();

          LOGGER.debug(" AscMove " + ascMove.getAscmoveGkey() + "; related WI: " + wiGkey); //DEBUG

          WorkAssignment wa = ascMove.getAscmoveWorkAssignment();

          if (wa != null) {
            LOGGER.debug("Found WorkAssignment; status: " + wa.getWorkassignmentStatusEnum()); //DEBUG
          }
          else {
            LOGGER.debug("No WorkAssignment found"); //DEBUG
          }

          // The work instruction is fetched by the gkey carried on the model move, and both
          // outcomes are only logged, so this loop fails the test only through an exception.
          WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);

          if (wi != null) {
            LOGGER.debug("Found WorkInstruction; destination: " + wi.getWiToPosition()); //DEBUG
          }
          else {
            LOGGER.debug("No WorkInstruction found"); //DEBUG
          }
        }
      } finally {
        endHibernate();
      }
    }

    // The CHE dispatcher runs between the two logging passes, so the database lookups in the
    // second pass show the state it left behind.
    runCheDispatcher();

    IAscWaypoint revisedWp = null;

    // The second pass also takes UNIT_1's end waypoint from the results model and, after logging,
    // checks each move's work assignment status in the database.
    for (final IAscMove move : results.getResultsModel().getMoves()) { //DEBUG
      LOGGER.debug("Move: " + move.getUnit().getUnitId() + " assigned ASC" + move.getAssignedWorker().getNameKey()
          + "; destination: " + move.getEndWaypoint()); //DEBUG

      if (move.getUnit().getUnitId().equals(UNIT_1)) {
        revisedWp = move.getEndWaypoint();
      }

      startHibernateWithAscUser();
      try {
        AscMove ascMove = AscMove.get(move.getMoveGkey());

        if (ascMove != null) {
          Serializable wiGkey = move.getWiGkey();

          LOGGER.debug(" AscMove " + ascMove.getAscmoveGkey() + "; related WI: " + wiGkey); //DEBUG

          WorkAssignment wa = ascMove.getAscmoveWorkAssignment();

          if (wa != null) {
            LOGGER.debug("Found WorkAssignment; status: " + wa.getWorkassignmentStatusEnum()); //DEBUG
          }
          else {
            LOGGER.debug("No WorkAssignment found"); //DEBUG
          }

          WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);

          if (wi != null) {
            LOGGER.debug("Found WorkInstruction; destination: " + wi.getWiToPosition()); //DEBUG
          }
          else {
            LOGGER.debug("No WorkInstruction found"); //DEBUG
          }
        }
      } finally {
        endHibernate();
      }

      // After dispatch every move's work assignment must be in status UNKNOWN.
      assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.UNKNOWN);
    }

    // Fails if UNIT_1's end waypoint from the results is the same waypoint that was recorded from
    // the spreadsheet before solving.
    assertTrue("The move should have been planned to a different location", originalPlannedWp != revisedWp);
  }

  /**
   * Attaches hazards to UNIT_1's unit visit before solving and expects no revision on the
   * single-move spreadsheet that revises in testDetectSingleMove.
   */
  public void testDoNotReviseHazMat() throws Exception {
    final String filePath = getDataPathForTest("testDoNotReviseHazMat");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateWithAscUser();
    try {
      IAscUnit modelUnit = excelModel.getUnits().findByNameKey(UNIT_1);
      // The unit visit gkey is read from the model unit's NEW_UFV_GKEY_PROPERTY, which links the
      // spreadsheet unit to its persisted visit; assertNotNull stops the test if that gkey loads
      // nothing.
      Serializable ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");

      UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
      assertNotNull("Ufv does not exist", ufv);
      // The hazard arguments are passed as given, and the session is ended in finally before the
      // scheduler reads the block.
      ControlTestUtils.attachHazardsToUnit(ufv, "4.1", "1567");

    } finally {
      endHibernate();
    }

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);

    results.assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertRevisionCount(0, resultsModel);
  }

  /**
   * No setup beyond writing the model: the reefer case comes wholly from the spreadsheet, and zero
   * revisions are expected.
   */
  public void testDoNotReviseReefer() throws Exception {
    final String filePath = getDataPathForTest("testDoNotReviseReefer");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    Serializable blockGkey = writeModelToDatabase(excelModel);

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);

    results.assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertRevisionCount(0, resultsModel);
  }

  /**
   * The ongoing case likewise comes wholly from the spreadsheet; zero revisions are expected.
   */
  public void testDoNotReviseOngoing() throws Exception {
    final String filePath = getDataPathForTest("testDoNotReviseOngoing");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    Serializable blockGkey = writeModelToDatabase(excelModel);

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);

    results.assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertRevisionCount(0, resultsModel);
  }

  /**
   * With revision on and a 10-bay minimum, the INBD1234567 move must be present in the results,
   * the block must hold exactly one AscMove, that AscMove must be TRANSFER_IN, and one revision
   * must be counted.
   */
  public void testInboundToOccupiedDestination() throws Exception {
    final String filePath = getDataPathForTest("testInboundToOccupiedDestination");
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(model);

    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    configProvider.setRevisionEnabled(true);
    configProvider.setRevisionMinimumBaysForMove(10);
    AscSchedulerTestResults testResults = runAscidScheduler(blockGkey, configProvider);
    testResults.assertSuccess();
    IAscModel resultsModel = testResults.getResultsModel();

    // assert on result model
    IAscMove theLongMove = resultsModel.findFirstMoveForUnit("INBD1234567");
    assertNotNull(theLongMove);

    // Together the two database counts mean the one AscMove on the block is the TRANSFER_IN move,
    // so the revision adds no second AscMove.
    assertAscMoveCountInDatabase(1, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
    assertRevisionCount(1, resultsModel);
  }

  /**
   * Shares its spreadsheet with testInboundFailsToDeckOnlyPlannedStackAvailable but temp-blocks
   * every stack in the block before solving, then expects no AscMove on the block and no revision.
   */
  public void testInboundFailsToDeck() throws Exception {
    final String filePath = getDataPathForTest("testInboundFailsToDeck");
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(model);

    startHibernateAtYard1111();

    try {
      StackBlock mainStowageBlock = (StackBlock) HibernateApi.getInstance().get(StackBlock.class, blockGkey);

      // The logical area runs from the block's minimum to maximum row and column, so the query
      // covers every stack in the block.
      List<AbstractStack> rowHighTps =
          mainStowageBlock.findStacksInLogicalArea(
              mainStowageBlock.getMinRow(), mainStowageBlock.getMaxRow(), mainStowageBlock.getMinColumn(), mainStowageBlock.getMaxColumn());
      for (AbstractStack stack : rowHighTps) {
        // findOrCreateStackStatus gives a status to a stack that has none yet, so stacks without a
        // prior status are blocked too.
        final StackStatus stackStatus = StackStatus.findOrCreateStackStatus(stack, ContextHelper.getThreadYard());

        // Simply prevent everything from deckin'
        final String tempBlockedStackStatusChars = StackStatusUtils.getStatusCharsForTempBlocked(stackStatus.getStackstatusStatusChars(), true);
        stackStatus.setStackstatusStatusChars(tempBlockedStackStatusChars);
      }
    } finally {
      endHibernate();
    }

    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    configProvider.setRevisionEnabled(true);
    configProvider.setRevisionMinimumBaysForMove(10);
    AscSchedulerTestResults testResults = runAscidScheduler(blockGkey, configProvider);
    testResults.assertSuccess();

    // assert on result model
    assertAscMoveCountInDatabase(0, blockGkey);
    // The revision count is taken from the original model, not the results model, here and in the
    // next test.
    assertRevisionCount(0, testResults.getOriginalModel());

  }

  /**
   * Temp-blocks every stack in the block except the INBD1234567 move's planned destination stack
   * and the stack at offset (-1, 0) from it. With only those two stacks open, one AscMove must be
   * on the block and no revision counted.
   */
  public void testInboundFailsToDeckOnlyPlannedStackAvailable() throws Exception {
    final String filePath = getDataPathForTest("testInboundFailsToDeckOnlyPlannedStackAvailable");
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(model);

    startHibernateAtYard1111();

    try {
      // findMoveForContainer returns the persisted AscMove for the unit on this block; its
      // destination yard stack gkey must be set for the exemption below to work.
      AscMove move = findMoveForContainer("INBD1234567", blockGkey);
      final Long destYardStackGkey = move.getAscmoveDestYardStackGkey();
      assertNotNull("The destination yard stack should be available on the AscMove entity", destYardStackGkey);

      final AbstractBin destBin = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, destYardStackGkey);
      final YardStack destStack = YardStack.downcast(destBin);
      // The adjacent stack gkey at offset (-1, 0) is returned as an object and cast to Long; both
      // gkeys are asserted non-null because the loop calls equals on them.
      final Long adjacentStackGkey = (Long) destStack.getAdjacentStackGkey(-1, 0);
      assertNotNull("The adjacent stack to the destination yard stack should be available", adjacentStackGkey);

      StackBlock mainStowageBlock = (StackBlock) HibernateApi.getInstance().get(StackBlock.class, blockGkey);

      List<AbstractStack> rowHighTps =
          mainStowageBlock.findStacksInLogicalArea(
              mainStowageBlock.getMinRow(), mainStowageBlock.getMaxRow(), mainStowageBlock.getMinColumn(), mainStowageBlock.getMaxColumn());
      for (AbstractStack stack : rowHighTps) {

        // This is all we can deck at.
        if (destYardStackGkey.equals(stack.getAbnGkey()) || adjacentStackGkey.equals(stack.getAbnGkey())) {
          continue;
        }

        final StackStatus stackStatus = StackStatus.findOrCreateStackStatus(stack, ContextHelper.getThreadYard());

        // Simply prevent everything from deckin'
        final String tempBlockedStackStatusChars = StackStatusUtils.getStatusCharsForTempBlocked(stackStatus.getStackstatusStatusChars(), true);
        stackStatus.setStackstatusStatusChars(tempBlockedStackStatusChars);
      }
    } finally {
      endHibernate();
    }

    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    configProvider.setRevisionEnabled(true);
    configProvider.setRevisionMinimumBaysForMove(10);
    AscSchedulerTestResults testResults = runAscidScheduler(blockGkey, configProvider);
    testResults.assertSuccess();

    // assert on result model
    assertAscMoveCountInDatabase(1, blockGkey);
    assertRevisionCount(0, testResults.getOriginalModel());

  }

  /**
   * Adds a second work instruction for UNIT_1 after the one that writing the spreadsheet produced,
   * then expects no revision on the single-move spreadsheet that revises in testDetectSingleMove.
   */
  public void testDoNotReviseMoveWithFutureMove() throws Exception {
    final String filePath = getDataPathForTest("testDoNotReviseMoveWithFutureMove");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateWithAscUser();
    try {
      IAscUnit modelUnit = excelModel.getUnits().findByNameKey(UNIT_1);
      Serializable ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");

      UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
      assertNotNull("Ufv does not exist", ufv);

      // The first move's work instruction gkey comes from its NEW_WORK_INSTRUCTION_GKEY_PROPERTY
      // and is loaded through _hibernateApi.
      Serializable wiGkey = (Serializable) modelUnit.getMoves().get(0).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
      WorkInstruction firstWi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey);

      // The new instruction goes into a yard work queue named TEST, created if absent, at that
      // queue's next sequence number.
      WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TEST", WqTypeEnum.YARD);
      // The target is a fixed yard position string, built with the visit's basic length.
      LocPosition position = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "M40011.1", null, ufv.getBasicLength(), true);

      // The move number for the new instruction is taken from calculateNewWiMoveNumberNext on the
      // first instruction, and the instruction is created for the visit's yard visit in the thread
      // yard.
      WorkInstruction.createWorkInstruction(ufv.getUyvForYard(ContextHelper.getThreadYard()), firstWi.calculateNewWiMoveNumberNext(), wq, wq.getNextSequenceNbrForNewWi(), position);

    } finally {
      endHibernate();
    }

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);

    results.assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertRevisionCount(0, resultsModel);
  }

  /**
   * Marks UNIT_1's first work instruction as a definite move and expects no revision on the
   * single-move spreadsheet.
   */
  public void testDoNotReviseDefiniteMove() throws Exception {
    final String filePath = getDataPathForTest("testDoNotReviseDefiniteMove");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateWithAscUser();
    try {
      IAscUnit modelUnit = excelModel.getUnits().findByNameKey(UNIT_1);
      Serializable ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");

      IAscMove move = excelModel.findFirstMoveForUnit(UNIT_1);
      assertNotNull(move);
      WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, (Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));
      assertNotNull(wi);
      wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
      // The flush sends the field change to the database inside the session, and the getter check
      // confirms the entity holds true before the session ends.
      _hibernateApi.flush();
      assertTrue("WI should be Definite", wi.getWiIsDefiniteMove());

    } finally {
      endHibernate();
    }

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);

    results.assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertRevisionCount(0, resultsModel);
  }

    /**
     * Takes the largest first bay index over all workers' ranges on the stowage block, then
     * requires the results move at index 1 to end at or beyond that bay, with one revision. For
     * example, ranges starting at bays 1 and 12 give 12, so an end bay index of 11 fails and 12
     * passes.
     */
    public void testMoveRevisionWithCranesCoveringOneWaypoint() throws Exception {
        final String filePath = getDataPathForTest("testMoveRevisionWithCranesCoveringOneWaypoint");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        // Find the largest first bay index over the workers' ranges.
        IndexSet<IAscWorker> workers = excelModel.getWorkers();
        // Starting at 0 means an empty worker set leaves the bound at 0.
        int maxStartIndex = 0;

        for (final IAscWorker worker : workers) {
            int startIndex = worker.getRangeOverStowageBlock().getFirstBayIndex();
            maxStartIndex = Math.max(maxStartIndex, startIndex);
        }

        AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();

        IAscMove moves = resultsModel.getMoves().getByIndex(1);
        assertTrue("Unexpected move start waypoint ", maxStartIndex <= moves.getEndWaypoint().getCoordinates().getBayIndex());
        assertRevisionCount(1, resultsModel);
    }

  /**
   * Zero revisions are expected; the crane layout comes only from the spreadsheet.
   */
  public void testMoveRevisionWithNoCranesDontOverlap() throws Exception {
    final String filePath = getDataPathForTest("testMoveRevisionWithNoCranesDontOverlap");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);

    results.assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertRevisionCount(0, resultsModel);
  }

  /**
   * Forces every move's target time to the snapshot time through an extra reader component and
   * expects five moves, all counted as revised. After dispatch it checks C04XYW's first move in
   * the database. It then solves again without that provider and checks the second move of that
   * move's unit.
   */
  public void testMoveRevisionWithFollowUpMove() throws Exception {
    final String filePath = getDataPathForTest("testMoveRevisionWithFollowUpMove");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    final Serializable blockGkey = writeModelToDatabase(excelModel);

    // Sets the target time of every move to the snapshot time.
    final IAscModelReaderComponent component = new AbstractAscModelReaderComponent() {
      @Override
      protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        final Date snapshotTime = inContext.getModel().getSnapshotTime();
        for (final IAscMove move : inContext.getModel().getMoves()) {
          move.getMutator().setTargetTime(snapshotTime);
        }
      }

      @Override
      protected Logger getLogger() {
        return AscidMoveRevisionSaTestSuite.LOGGER;
      }
    };

    final AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    configProvider.addModelReaderComponent(component);

    AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
    results.assertSuccess();

    //Assure correct state of model
    IAscModel resultsModel = results.getResultsModel();
    assertRevisionCount(5, resultsModel);
    assertEquals("Incorrect number of Asc Moves", 5, resultsModel.getMoves().size());

    //Call CHE dispatcher
    runCheDispatcher();

    startHibernateWithAscUser();
    try {

      // get(0) takes C04XYW's first assigned move and throws if the worker has none.
      Long ascMoveGkey = resultsModel.getWorkers().findByNameKey("C04XYW").getAssignedMoves().get(0).getMoveGkey();

      AscMove ascMove = AscMove.get(ascMoveGkey);
      UnitFacilityVisit ufv = ascMove.getUfv();
      WorkAssignment wa = ascMove.getAscmoveWorkAssignment();

      // After dispatch this move's work assignment must be UNKNOWN, and its unit visit must have
      // three work instructions.
      assertEquals("unexpected wa status", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());

      assertWorkInstructionCount(ufv, 3);

      // Logs the move's work instruction and the one after it; if getNextWorkInstruction returned
      // null, calling describeWi on it would end the test with an exception.
      LOGGER.debug(ascMove.getAscmoveWorkInstruction().describeWi());
      LOGGER.debug(ascMove.getAscmoveWorkInstruction().getNextWorkInstruction().describeWi());
    } finally {
      endHibernate();
    }

    for (final IAscMove move : results.getResultsModel().getMoves()) { //DEBUG
      LOGGER.debug("Move: " + move.getNameKey() + "; WI gkey: " + move.getWiGkey() + " assigned ASC" + move.getAssignedWorker().getNameKey());
    }


    // Re-run Ascid to check if still same:
    AscSchedulerTestResults resultsNext = runAscidScheduler(blockGkey);
    resultsNext.assertSuccess();

    //Assure correct state of model
    IAscModel resultsModelNext = resultsNext.getResultsModel();
    // The unit of C04XYW's first move is found by name key, and its moves are read from the
    // results unit: there must be two, the second an intra-stack move ending at bay index 80 and
    // assigned to C04XYL.
    String unitId = resultsModelNext.getWorkers().findByNameKey("C04XYW").getAssignedMoves().get(0).getUnit().getNameKey();
    List<IAscMove> movesForUnit = (resultsModelNext.getUnits().findByNameKey(unitId)).getMoves();
    assertEquals("Unexpected number of moves", 2, movesForUnit.size());
    assertTrue("Wrong move type", movesForUnit.get(1).isIntraStackMove());
    assertEquals("Unexpected endpoint", 80, movesForUnit.get(1).getEndWaypoint().getCoordinates().getBayIndex());
    assertEquals("Assigned to the wrong crane", "C04XYL", (movesForUnit.get(1).getAssignedWorker().getNameKey()));

  }

  /**
   * With a 10-bay minimum and a workload threshold of 1, two revisions are expected on this
   * spreadsheet.
   */
  public void testMoveRevisionWhenCheRangeNotCoveredByAllWorkers() throws Exception {
    final String filePath = getDataPathForTest("testMoveRevisionWhenCheRangeNotCoveredByAllWorkers");
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(model);

    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    configProvider.setRevisionEnabled(true);
    configProvider.setRevisionMinimumBaysForMove(10);
    configProvider.setRevisionMinWorkload(1);
    AscSchedulerTestResults testResults = runAscidScheduler(blockGkey, configProvider);
    testResults.assertSuccess();
    IAscModel resultsModel = testResults.getResultsModel();

    assertRevisionCount(2, resultsModel);
  }

  /**
   * Sets the preferred start bay index and the preferred decking range to 5 each, with a workload
   * threshold of 1. One revision is required, and C04XYW's first assigned move must end at a first
   * bay index above 6: 7 passes, 6 fails.
   */
  public void testMoveRevisionFor40WhenCheRangeNotCoveredByAllWorkers() throws Exception {
    final String filePath = getDataPathForTest("testMoveRevisionFor40WhenCheRangeNotCoveredByAllWorkers");
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(model);

    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    configProvider.setRevisionEnabled(true);
    configProvider.setPreferredStartBayIndexForMoveRevision(5);
    configProvider.setPreferredDeckingRangeForMoveRevision(5);
    configProvider.setRevisionMinWorkload(1);
    AscSchedulerTestResults testResults = runAscidScheduler(blockGkey, configProvider);
    testResults.assertSuccess();
    IAscModel resultsModel = testResults.getResultsModel();

    assertRevisionCount(1, resultsModel);
    List<IAscMove> assignedWatersideMoves = resultsModel.getWorkers().findByNameKey("C04XYW").getAssignedMoves();
    // The list is checked for null and emptiness first, so get(0) below cannot throw.
    assertTrue("Empty assigned move.", assignedWatersideMoves != null && !assignedWatersideMoves.isEmpty());

    assertTrue("Assigned revision move destination should be accessible by the landside ASC.",
        assignedWatersideMoves.get(0).getEndWaypoint().getCoordinates().getFirstBayIndex() > 6);
  }

  /**
   * Combines a 10-bay minimum, a workload threshold of 1 and a preferred start bay index of 10,
   * and expects one revision.
   */
  public void testMoveRevisionIfTransferInCraneDoesNotCoverDeckingRange() throws Exception {
    final String filePath = getDataPathForTest("testMoveRevisionIfTransferInCraneDoesNotCoverDeckingRange");
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(model);

    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    configProvider.setRevisionEnabled(true);
    configProvider.setRevisionMinimumBaysForMove(10);
    configProvider.setRevisionMinWorkload(1);
    configProvider.setPreferredStartBayIndexForMoveRevision(10);
    AscSchedulerTestResults testResults = runAscidScheduler(blockGkey, configProvider);
    testResults.assertSuccess();
    IAscModel resultsModel = testResults.getResultsModel();

    assertRevisionCount(1, resultsModel);
  }

  /**
   * Expects two revisions, dispatches, then solves again without the provider and dispatches
   * again, logging C04XYW's moves after each dispatch. Past the revision count only assertSuccess
   * on the second solve is checked. The logging loops dereference each move's work assignment and
   * work instruction, so a move missing either ends the test with an exception.
   */
  public void testFollowupMoveScheduledForSingleCrane() throws Exception {
    final String filePath = getDataPathForTest("testFollowupMoveScheduledForSingleCrane");
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(model);

    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    configProvider.setRevisionEnabled(true);
    configProvider.setRevisionMinimumBaysForMove(10);
    configProvider.setRevisionMinWorkload(1);
    AscSchedulerTestResults testResults = runAscidScheduler(blockGkey, configProvider);
    testResults.assertSuccess();
    IAscModel resultsModel = testResults.getResultsModel();

    assertRevisionCount(2, resultsModel);

    runCheDispatcher();

    startHibernateWithAscUser();
    try {
      // Each of C04XYW's assigned moves is looked up by gkey as a persisted AscMove inside the
      // session.
      List<IAscMove> ascMoves = resultsModel.getWorkers().findByNameKey("C04XYW").getAssignedMoves();

      for (final IAscMove move : ascMoves) { //DEBUG
        Long ascMoveGkey = move.getMoveGkey();
        AscMove ascMove = AscMove.get(ascMoveGkey);

        ascMove.getUfv();
        WorkAssignment wa = ascMove.getAscmoveWorkAssignment();

        LOGGER.debug(wa.getWorkassignmentStatusEnum());
        LOGGER.debug(ascMove.getAscmoveWorkInstruction().describeWi());
      }
    } finally {
      endHibernate();
    }

    for (final IAscMove move : testResults.getResultsModel().getMoves()) { //DEBUG
      LOGGER.debug("Move: " + move.getNameKey() + "; WI gkey: " + move.getWiGkey() + " assigned ASC" + move.getAssignedWorker().getNameKey());
    }

    // Re-run Ascid to check if still same:
    AscSchedulerTestResults testResults1 = runAscidScheduler(blockGkey);
    testResults1.assertSuccess();
    IAscModel resultsModel1 = testResults1.getResultsModel();

    runCheDispatcher();

    startHibernateWithAscUser();
    try {
      List<IAscMove> ascMoves = resultsModel1.getWorkers().findByNameKey("C04XYW").getAssignedMoves();

      for (final IAscMove move : ascMoves) { //DEBUG
        Long ascMoveGkey = move.getMoveGkey();
        AscMove ascMove = AscMove.get(ascMoveGkey);

        ascMove.getUfv();
        WorkAssignment wa = ascMove.getAscmoveWorkAssignment();

        LOGGER.debug(wa.getWorkassignmentStatusEnum());
        LOGGER.debug(ascMove.getAscmoveWorkInstruction().describeWi());
      }
    } finally {
      endHibernate();
    }
  }

  /**
   * Uses the two-move spreadsheet and, after a solve with two revisions, rewrites the first move
   * to share the second move's destination. Both are sequenced and the first unit is moved to a
   * new yard position. The dispatcher must then report the AGV transfer-zone error and leave the
   * second move's assignment UNKNOWN. Last, the first unit is restored, the second assignment
   * lifted, and a new solve must refine no moves.
   */
  public void testDoNotInsertWorkInstructionIfDispatchFails() throws Exception {
    final String filePath = getDataPathForTest("testDetectTwoMoveWithDispatch");
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(model);

    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    configProvider.setRevisionEnabled(true);
    configProvider.setRevisionMinimumBaysForMove(10);
    configProvider.setRevisionMinWorkload(1);
    AscSchedulerTestResults testResults = runAscidScheduler(blockGkey, configProvider);
    testResults.assertSuccess();
    IAscModel resultsModel = testResults.getResultsModel();

    assertRevisionCount(2, resultsModel);

    // Every move must carry CREATE_WORK_INSTRUCTION_TO_DESTINATION as Boolean.TRUE; a missing
    // property and false both fail.
    for (IAscMove move : resultsModel.getMoves()) {
      assertTrue("CREATE_WORK_INSTRUCTION_TO_DESTINATION", Boolean.TRUE.equals(move.getOptionalProperty("CREATE_WORK_INSTRUCTION_TO_DESTINATION")));
    }

    IAscMove move00001 = resultsModel.findFirstMoveForUnit(UNIT_1);
    IAscMove move00002 = resultsModel.findFirstMoveForUnit(UNIT_2);

    Serializable waGkey = null;

    startHibernateWithAscUser();
    try {
      AscMove moveEntity01 = AscMove.hydrate(move00001.getMoveGkey());
      AscMove moveEntity02 = AscMove.hydrate(move00002.getMoveGkey());

      // The second move's work assignment gkey is kept outside the session for
      // advanceWorkAssignmentToLifted after dispatch.
      waGkey = moveEntity02.getAscmoveWorkAssignmentGkey();

      // The first move takes the second move's destination stack and tier, sequence index 1 and a
      // start time of now; the second gets sequence index 2 and a start time of now, so the first
      // is ordered ahead of it.
      moveEntity01.setAscmoveDestYardStackGkey(moveEntity02.getAscmoveDestYardStackGkey());
      moveEntity01.setAscmoveDestTier(moveEntity02.getAscmoveDestTier());
      moveEntity01.setAscmoveSequenceIndex(1L);
      moveEntity01.setAscmoveStartTime(new Date());
      // The first unit's position is corrected to a yard position built from the thread yard's bin
      // model with BASIC40 length; the false flag is passed as given.
      moveEntity01.getUfv().correctPosition(LocPosition.createYardPosition(ContextHelper.getThreadYard(), ContextHelper.getThreadYard().getYrdBinModel(), "",
          EquipBasicLengthEnum.BASIC40, 1L), false);


      moveEntity02.setAscmoveSequenceIndex(2L);
      moveEntity02.setAscmoveStartTime(new Date());
    }
    finally {
      endHibernate();
    }

    // The returned event's completion event is cast to CheDispatchSolveCompletionEvent to reach
    // the dispatch exceptions collected during the run.
    ISolveStatusEvent event = runCheDispatcher();
    CheDispatchSolveCompletionEvent completionEvent = (CheDispatchSolveCompletionEvent) event.getCompletionEvent();

    MessageCollector mc = completionEvent.getDispatchExceptions();

    assertTrue("AGV not in transfer zone error was not thrown", mc.containsMessage(ControlPropertyKeys.DISPATCH_VALIDATE_AGV_NOT_IN_TRANSFER_ZONE_FOR_INBOUND_MOVE));

    // The second move's work assignment must stay UNKNOWN after the dispatch that reported the
    // error.
    assertWaStatusForAscMove(move00002.getMoveGkey(), WaStatusEnum.UNKNOWN);

    // With the gkey saved earlier, the second move's work assignment is advanced to lifted before
    // the state reset.
    advanceWorkAssignmentToLifted(waGkey);

    // hard state reset.
    startHibernateWithAscUser();
    try {
      AscMove moveEntity01 = AscMove.hydrate(move00001.getMoveGkey());
      // The first unit is put back at the origin position built from its AscMove, and the yard's
      // live positionable cache is rebuilt after the session before solving again.
      LocPosition tzPosition = moveEntity01.createAscmoveOriginLocPosition();
      moveEntity01.getUfv().correctPosition(tzPosition, false);
    } finally {
      endHibernate();
    }
    rebuildLivePositionableCacheForYard();

    // A fresh provider is kept in a variable so that its AscMoveRefinementComponent can be read
    // after the run; a refined move count of 0 is required.
    AscTestConfigurationProvider configurationProvider = getAscidConfigProvider();
    testResults = runAscidScheduler(blockGkey, configurationProvider);
    testResults.assertSuccess();
    assertEquals(0, configurationProvider.findComponent(AscMoveRefinementComponent.class).getRefinedMoveCount());
  }

  /**
   * Writes the twin-lift spreadsheet with UNIT_1 and UNIT_2 marked twin-suitable and enables
   * revision with a workload threshold of 1. Both destinations must move, with one revision
   * counted and a single AscMove on the block.
   */
  public void testTwinLiftMovesRevisedToTwinFeasibleSlots() throws Exception {
    final IAscModel excelModel = populateDbWithTwinLiftMove("testDetectTwinLiftMoveRevision", UNIT_1, UNIT_2);
    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    testConfig.setRevisionEnabled(true);
    testConfig.setRevisionMinWorkload(1);

    // Both initial moves should be above 40s, and thus revisable to twin-feasible slots
    int initialBayIndex1 = getFirstAscMoveDestBayIndexForUnit(excelModel, UNIT_1);
    int initialBayIndex2 = getFirstAscMoveDestBayIndexForUnit(excelModel, UNIT_2);
    assertTrue(initialBayIndex1 > 40);
    assertTrue(initialBayIndex2 > 40);

    // The work instruction gkeys are what the helper uses to find each unit's candidate move in
    // the results, so both must be present.
    Long wiGkey1 = (Long) excelModel.findFirstMoveForUnit(UNIT_1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
    Long wiGkey2 = (Long) excelModel.findFirstMoveForUnit(UNIT_2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
    assertNotNull(wiGkey1);
    assertNotNull(wiGkey2);

    // _blockGkey was set by populateDbWithTwinLiftMove above, so this run targets the block just
    // written.
    final AscSchedulerTestResults results = runAscidScheduler(_blockGkey, testConfig);
    results.assertSuccess();
    final IAscModel resultsModel = results.getResultsModel();

    // Both single moves are revised; only 1 AscMove entity is created, as a twin lift move.
    assertRevisionCount(1, resultsModel);
    assertAscMoveCountInDatabase(1, _blockGkey);

    // Confirm move endpoints have been moved to twin feasible slots
    assertRevisedAscTwinLiftMoveCreated(results, initialBayIndex1, initialBayIndex2, wiGkey1, wiGkey2);
  }

  /**
   * Same twin-lift setup, but the temp-blocking on block M4XY leaves bay 10 as the only open bay
   * from 1 to 40. No revision is expected, one AscMove stays on the block, and both destinations
   * keep their initial bay indexes.
   */
  public void testTwinLiftMovesRequiringRevisionFailedToTwinDeckNotRevised() throws Exception {
    final IAscModel excelModel = populateDbWithTwinLiftMove("testDetectTwinLiftMoveRevision", UNIT_1, UNIT_2);

    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    testConfig.setRevisionEnabled(true);
    testConfig.setRevisionMinWorkload(1);

    // Both initial moves should be above 40, and thus usually revisable
    int initialBayIndex1 = getFirstAscMoveDestBayIndexForUnit(excelModel, UNIT_1);
    int initialBayIndex2 = getFirstAscMoveDestBayIndexForUnit(excelModel, UNIT_2);
    assertTrue(initialBayIndex1 > 40);
    assertTrue(initialBayIndex2 > 40);

    Long wiGkey1 = (Long) excelModel.findFirstMoveForUnit(UNIT_1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
    Long wiGkey2 = (Long) excelModel.findFirstMoveForUnit(UNIT_2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
    assertNotNull(wiGkey1);
    assertNotNull(wiGkey2);

    // Block bays 1-9 and 11-40 to limit the decking range for the move
    tempBlockAscBlockForRange("M4XY", 1, 9, 1, 4);
    tempBlockAscBlockForRange("M4XY", 11, 40, 1, 4);

    final AscSchedulerTestResults results = runAscidScheduler(_blockGkey, testConfig);
    results.assertSuccess();
    final IAscModel resultsModel = results.getResultsModel();

    // Both single moves are examined, but no revision occurred
    // only 1 AscMove (the original Twin Move) exists; no new Moves were created
    assertRevisionCount(0, resultsModel);
    assertAscMoveCountInDatabase(1, _blockGkey);

    // Confirm move dest points have not been moved to twin feasible slots
    assertUnrevisedAscTwinLiftMoveCreated(results, initialBayIndex1, initialBayIndex2, wiGkey1, wiGkey2);
  }

  /**
   * Uses the spreadsheet where only UNIT_2's destination lies below the configured minimum bays,
   * yet both final bays must differ from the initial ones, with one revision and one AscMove on
   * the block.
   */
  public void testTwinLiftWithOneContainerNeedingRevisionDeckedToTwinFeasibleSlots() throws Exception {
    final IAscModel excelModel = populateDbWithTwinLiftMove("testDetectTwinLiftWithOneContainerNeedingRevision", UNIT_1, UNIT_2);
    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    testConfig.setRevisionEnabled(true);
    testConfig.setRevisionMinWorkload(1);

    // The first move's destination is not below the revision minimum bays; the second is, thus revisable
    int initialBayIndex1 = getFirstAscMoveDestBayIndexForUnit(excelModel, UNIT_1);
    int initialBayIndex2 = getFirstAscMoveDestBayIndexForUnit(excelModel, UNIT_2);
    // The minimum bays are read back from the provider, so these checks follow the configured
    // value: with a minimum of 10, an initial bay of 9 is below it and 10 is not.
    assertFalse(initialBayIndex1 < testConfig.getRevisionMinBaysForMove());
    assertTrue(initialBayIndex2 < testConfig.getRevisionMinBaysForMove());

    Long wiGkey1 = (Long) excelModel.findFirstMoveForUnit(UNIT_1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
    Long wiGkey2 = (Long) excelModel.findFirstMoveForUnit(UNIT_2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
    assertNotNull(wiGkey1);
    assertNotNull(wiGkey2);

    final AscSchedulerTestResults results = runAscidScheduler(_blockGkey, testConfig);
    results.assertSuccess();
    final IAscModel resultsModel = results.getResultsModel();

    // Only 1 revision is counted;
    // only 1 AscMove entity is created, as a twin lift move.
    assertRevisionCount(1, resultsModel);
    assertAscMoveCountInDatabase(1, _blockGkey);

    // Confirm move dest points have been moved to twin feasible slots
    assertRevisedAscTwinLiftMoveCreated(results, initialBayIndex1, initialBayIndex2, wiGkey1, wiGkey2);
  }

  /**
   * Same one-needs-revision setup with bays 1 to 9, 11 to 23 and 26 to 40 blocked, leaving bays
   * 10, 24 and 25 open from 1 to 40; no revision is expected and both destinations keep their
   * initial bays.
   */
  public void testTwinLiftWithOneContainerNeedingRevisionFailToTwinDeckNotRevised() throws Exception {
    final IAscModel excelModel = populateDbWithTwinLiftMove("testDetectTwinLiftWithOneContainerNeedingRevision", UNIT_1, UNIT_2);
    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    testConfig.setRevisionEnabled(true);
    testConfig.setRevisionMinWorkload(1);

    // The first move's destination is not below the revision minimum bays; the second is, thus revisable
    int initialBayIndex1 = getFirstAscMoveDestBayIndexForUnit(excelModel, UNIT_1);
    int initialBayIndex2 = getFirstAscMoveDestBayIndexForUnit(excelModel, UNIT_2);
    assertFalse(initialBayIndex1 < testConfig.getRevisionMinBaysForMove());
    assertTrue(initialBayIndex2 < testConfig.getRevisionMinBaysForMove());

    Long wiGkey1 = (Long) excelModel.findFirstMoveForUnit(UNIT_1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
    Long wiGkey2 = (Long) excelModel.findFirstMoveForUnit(UNIT_2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
    assertNotNull(wiGkey1);
    assertNotNull(wiGkey2);

    // Block bay areas 1-9, 11-23 and 26-40 to limit the decking range for the Twin Move
    tempBlockAscBlockForRange("M4XY", 1, 9, 1, 4);
    tempBlockAscBlockForRange("M4XY", 11, 23, 1, 4);
    tempBlockAscBlockForRange("M4XY", 26, 40, 1, 4);

    final AscSchedulerTestResults results = runAscidScheduler(_blockGkey, testConfig);
    results.assertSuccess();
    final IAscModel resultsModel = results.getResultsModel();

    // No revision occurred;
    // only 1 AscMove entity exists, as a twin lift move.
    assertRevisionCount(0, resultsModel);
    assertAscMoveCountInDatabase(1, _blockGkey);

    // Confirm move dest points have not been moved
    assertUnrevisedAscTwinLiftMoveCreated(results, initialBayIndex1, initialBayIndex2, wiGkey1, wiGkey2);
  }

  /**
   * Threshold 3 on two revisable twin pairs expects no revision, while the next test runs the same
   * data with threshold 2 and expects two, so the pair of tests differs only in the threshold.
   */
  public void testTwinLiftMovesNotRevisedWhenCheWorkloadThresholdNotMet() throws Exception {
    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    testConfig.setRevisionEnabled(true);
    testConfig.setRevisionMinWorkload(3);

    assertTwoRevisableTwinMovesNotRevisedByScheduler(testConfig);
  }

  public void testTwinLiftMovesRevisedWhenCheWorkloadThresholdMet() throws Exception {
    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    testConfig.setRevisionEnabled(true);
    testConfig.setRevisionMinWorkload(2);

    assertTwoRevisableTwinMovesRevisedByScheduler(testConfig);
  }

  /**
   * Single-move counterpart: threshold 3 expects no revision and threshold 2 in the next test
   * expects two, on the same spreadsheet with no twin marking.
   */
  public void testSingleMovesNotRevisedWhenCheWorkloadThresholdNotMet() throws Exception {
    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    testConfig.setRevisionEnabled(true);
    testConfig.setRevisionMinWorkload(3);

    assertTwoRevisableSingleMovesNotRevisedByScheduler(testConfig);
  }

  public void testSingleMovesRevisedWhenCheWorkloadThresholdMet() throws Exception {
    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    testConfig.setRevisionEnabled(true);
    testConfig.setRevisionMinWorkload(2);

    assertTwoRevisableSingleMovesRevisedByScheduler(testConfig);
  }

  /**
   * Maps each test name to its spreadsheet test data file.
   */
  protected void createDataPathMap() {
    // Several tests share a file: testSingleMove.xlsx backs six keys, testInboundFailsToDeck
    // reuses the file of testInboundFailsToDeckOnlyPlannedStackAvailable, and the key for
    // testFollowupMoveScheduledForSingleCrane maps to a file of another name. The twin-lift keys
    // point into a separate folder from the single-move ones.
    _dataPathMap = new HashMap<String, String>();
    _dataPathMap.put("testMoveRevisionWithFollowUpMove", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testMoveRevisionWithFollowUpMove.xlsx");
    _dataPathMap.put("testMoveRevisionIfTransferInCraneDoesNotCoverDeckingRange", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testMoveRevisionIfTransferInCraneDoesNotCoverDeckingRange.xlsx");
    _dataPathMap.put("testFollowupMoveScheduledForSingleCrane", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testIfFollowupScheduledAfterTraninForSingleCrane.xlsx");
    _dataPathMap.put("testMoveRevisionWhenCheRangeNotCoveredByAllWorkers", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testMoveRevisionWhenCheRangeNotCoveredByAllWorkers.xlsx");
    _dataPathMap.put("testMoveRevisionFor40WhenCheRangeNotCoveredByAllWorkers", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testMoveRevisionFor40WhenCheRangeNotCoveredByAllWorkers.xlsx");
    _dataPathMap.put("testMoveRevisionWithNoCranesDontOverlap", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testMoveRevisionWithNoCranesDontOverlap.xlsx");
    _dataPathMap.put("testMoveRevisionWithNoCantileverCranesCoverBothWaypoints", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testMoveRevisionWithNoCantileverCranesCoverBothWaypoints.xlsx");
    _dataPathMap.put("testMoveRevisionWithCranesCoveringOneWaypoint", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testMoveRevisionWithCranesCoveringOneWaypoint.xlsx");
    _dataPathMap.put("testDoNotReviseDefiniteMove", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testSingleMove.xlsx");
    _dataPathMap.put("testDoNotReviseMoveWithFutureMove", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testSingleMove.xlsx");
    _dataPathMap.put("testInboundFailsToDeckOnlyPlannedStackAvailable", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testInboundFailsToDeckOnlyPlannedStackAvailable.xlsx");
    _dataPathMap.put("testInboundFailsToDeck", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testInboundFailsToDeckOnlyPlannedStackAvailable.xlsx");
    _dataPathMap.put("testInboundToOccupiedDestination", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testInboundToOccupiedDestination.xlsx");
    _dataPathMap.put("testDoNotReviseOngoing", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testDoNotReviseOngoing.xlsx");
    _dataPathMap.put("testDoNotReviseReefer", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testDoNotReviseReefer.xlsx");
    _dataPathMap.put("testDoNotReviseHazMat", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testSingleMove.xlsx");
    _dataPathMap.put("testDetectSingleMoveWithDispatch", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testDetectSingleMoveWithDispatch.xlsx");
    _dataPathMap.put("testRevisionWithBigMinBayConfig", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testSingleMove.xlsx");
    _dataPathMap.put("testDisableRevision", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testSingleMove.xlsx");
    _dataPathMap.put("testDetectSingleCantileverMove", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testSingleMoveWCantileverBlock.xlsx");
    _dataPathMap.put("testDetectSingleMove", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testSingleMove.xlsx");
    _dataPathMap.put("testDetectTwinLiftMoveRevision", "testdata/ascdata/id/twinLiftTestCases/AscMoveRevisionSaTestSuite.testTwinLiftMoveRevision.xlsx");
    _dataPathMap.put("testDetectTwinLiftWithOneContainerNeedingRevision",
        "testdata/ascdata/id/twinLiftTestCases/AscMoveRevisionSaTestSuite.testTwinLiftMoveRevisionWithOneContainerNeedingRevision.xlsx");
    _dataPathMap.put("testRevisionWorkloadTwoCranes", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testRevisionWorkloadTwoCranes.xlsx");
    _dataPathMap.put("testRevisionWorkloadCountsOutboundMove", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testRevisionWorkloadCountsOutboundMove.xlsx");
    _dataPathMap.put("testEndLoadingBlockWithMultipleCheRanges", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testEndLoadingBlockWithMultipleCheRanges.xlsx");
    _dataPathMap.put("testMinWorkloadOngoingMove", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testMinWorkloadOngoingMove.xlsx");
    _dataPathMap.put("testDetectTwoMoveWithDispatch", "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testDetectTwoMoveWithDispatch.xlsx");
    _dataPathMap.put("testTwoTwinLiftRevisableMoves", "testdata/ascdata/id/twinLiftTestCases/AscMoveRevisionSaTestSuite.testTwoTwinLiftRevisableMoves.xlsx");
  }

  /**
   * Both single-move wrappers fix the expected outcome and pass on to one shared check.
   */
  private void assertTwoRevisableSingleMovesNotRevisedByScheduler(@NotNull final AscTestConfigurationProvider inTestConfig) throws Exception {
    assertTwoSingleMovesScheduledWithGivenConfiguration(inTestConfig, false);
  }

  private void assertTwoRevisableSingleMovesRevisedByScheduler(@NotNull final AscTestConfigurationProvider inTestConfig) throws Exception {
    assertTwoSingleMovesScheduledWithGivenConfiguration(inTestConfig, true);
  }

  /**
   * Reads the twin-lift revision spreadsheet without marking any work instruction twin-suitable,
   * so UNIT_1 and UNIT_2 stay two single moves. It stores the block in the static _blockGkey,
   * solves with the given provider and expects two AscMoves on the block, neither carrying
   * twin-lift fields. Unlike populateDbWithTwinLiftMove, it does not remove allocation ranges.
   */
  private void assertTwoSingleMovesScheduledWithGivenConfiguration(@NotNull AscTestConfigurationProvider inTestConfig,
                                                                   boolean inIsRevisionExpected) throws Exception {
    final String filePath = getDataPathForTest("testDetectTwinLiftMoveRevision");
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    _blockGkey = writeModelToDatabase(excelModel);

    // Both initial moves should be above the revision minimum bays, and thus revisable, assuming worker conditions are met.
    int initialBayIndex1 = getFirstAscMoveDestBayIndexForUnit(excelModel, UNIT_1);
    int initialBayIndex2 = getFirstAscMoveDestBayIndexForUnit(excelModel, UNIT_2);
    assertTrue(initialBayIndex1 > inTestConfig.getRevisionMinBaysForMove());
    assertTrue(initialBayIndex2 > inTestConfig.getRevisionMinBaysForMove());

    AscSchedulerTestResults results = runAscidScheduler(_blockGkey, inTestConfig);
    results.assertSuccess();

    IAscModel resultsModel = results.getResultsModel();
    final IndexSet<IAscMove> ascMoves = resultsModel.getMoves();
    // The expected count is 2 when revision is expected, one per single move, and 0 otherwise.
    int expectedRevisionCount = inIsRevisionExpected ? 2 : 0;
    assertRevisionCount(expectedRevisionCount, resultsModel);
    assertAscMoveCountInDatabase(2, _blockGkey);

    for (IAscMove ascMove : ascMoves) {
      assertNoTwinLiftAscMoveFields(ascMove);
    }
  }

  private void assertTwoRevisableTwinMovesNotRevisedByScheduler(@NotNull final AscTestConfigurationProvider inTestConfig) throws Exception {
    assertTwoRevisableTwinLiftMovesScheduledWithGivenConfiguration(inTestConfig, false);
  }

  private void assertTwoRevisableTwinMovesRevisedByScheduler(@NotNull final AscTestConfigurationProvider inTestConfig) throws Exception {
    assertTwoRevisableTwinLiftMovesScheduledWithGivenConfiguration(inTestConfig, true);
  }

  /**
   * Writes the two-pair spreadsheet with UNIT_1 and UNIT_2 marked twin-suitable by
   * populateDbWithTwinLiftMove and UNIT_3 and UNIT_4 marked here. It checks that all four initial
   * bays exceed the configured minimum, solves, and expects two AscMoves on the block whether or
   * not revision happens.
   */
  private void assertTwoRevisableTwinLiftMovesScheduledWithGivenConfiguration(@NotNull final AscTestConfigurationProvider inTestConfig,
                                                                              boolean inIsRevisionExpected) throws Exception {
    final IAscModel excelModel = populateDbWithTwinLiftMove("testTwoTwinLiftRevisableMoves", UNIT_1, UNIT_2);
    updateWiTwinLiftSuitable(excelModel, UNIT_3, UNIT_4);

    // All initial moves should be above the revision minimum bays, and thus revisable, assuming worker conditions are met
    int initialBayIndex1 = getFirstAscMoveDestBayIndexForUnit(excelModel, UNIT_1);
    int initialBayIndex2 = getFirstAscMoveDestBayIndexForUnit(excelModel, UNIT_2);
    int initialBayIndex3 = getFirstAscMoveDestBayIndexForUnit(excelModel, UNIT_3);
    int initialBayIndex4 = getFirstAscMoveDestBayIndexForUnit(excelModel, UNIT_4);
    assertTrue(initialBayIndex1 > inTestConfig.getRevisionMinBaysForMove());
    assertTrue(initialBayIndex2 > inTestConfig.getRevisionMinBaysForMove());
    assertTrue(initialBayIndex3 > inTestConfig.getRevisionMinBaysForMove());
    assertTrue(initialBayIndex4 > inTestConfig.getRevisionMinBaysForMove());

    Long wiGkey1 = (Long) excelModel.findFirstMoveForUnit(UNIT_1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
    Long wiGkey2 = (Long) excelModel.findFirstMoveForUnit(UNIT_2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
    Long wiGkey3 = (Long) excelModel.findFirstMoveForUnit(UNIT_3).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
    Long wiGkey4 = (Long) excelModel.findFirstMoveForUnit(UNIT_4).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
    assertNotNull(wiGkey1);
    assertNotNull(wiGkey2);
    assertNotNull(wiGkey3);
    assertNotNull(wiGkey4);

    final AscSchedulerTestResults results = runAscidScheduler(_blockGkey, inTestConfig);
    results.assertSuccess();
    final IAscModel resultsModel = results.getResultsModel();

    assertAscMoveCountInDatabase(2, _blockGkey);

    // Revision is counted once per pair, so two pairs give 2; each pair is then checked for mutual
    // companions and for changed end bays.
    if (inIsRevisionExpected) {
      // One revision is counted for each twin lift pair
      assertRevisionCount(2, resultsModel);

      // Confirm move endpoints have been moved to twin feasible slots
      assertRevisedAscTwinLiftMoveCreated(results, initialBayIndex1, initialBayIndex2, wiGkey1, wiGkey2);
      assertRevisedAscTwinLiftMoveCreated(results, initialBayIndex3, initialBayIndex4, wiGkey3, wiGkey4);
    } else {
      assertRevisionCount(0, resultsModel);

      // Confirm move dest points have not been moved to twin feasible slots
      assertUnrevisedAscTwinLiftMoveCreated(results, initialBayIndex1, initialBayIndex2, wiGkey1, wiGkey2);
      assertUnrevisedAscTwinLiftMoveCreated(results, initialBayIndex3, initialBayIndex4, wiGkey3, wiGkey4);
    }
  }

  /**
   * Reads and writes the named spreadsheet, stores the block gkey in the static field, then marks
   * the two units' work instructions twin-suitable before removing the block's allocation ranges.
   */
  @NotNull
  private IAscModel populateDbWithTwinLiftMove(@NotNull String inMethodName, @NotNull String inUnit1,
                                               @NotNull String inUnit2) throws BizViolation {
    final String filePath = getDataPathForTest(inMethodName);
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    _blockGkey = writeModelToDatabase(excelModel);
    updateWiTwinLiftSuitable(excelModel, inUnit1, inUnit2);

    // The lambda reads _blockGkey when it runs, which is after the assignment above; throwIfError
    // turns a failure inside the runnable into an exception here.
    sessionForYard1111().invokeRunnable(() -> YardTestUtils.removeAllAllocationRangesForBlock(_blockGkey)).throwIfError();
    return excelModel;
  }

  private void assertRevisedAscTwinLiftMoveCreated(@NotNull final AscSchedulerTestResults inResults,
                                                   int inInitialBayIndex1,
                                                   int inInitialBayIndex2,
                                                   @NotNull final Long inWiGkey1,
                                                   @NotNull final Long inWiGkey2) {
    assertAscTwinLiftMoveCreated(inResults, inInitialBayIndex1, inInitialBayIndex2, inWiGkey1, inWiGkey2, true);
  }

  private void assertUnrevisedAscTwinLiftMoveCreated(@NotNull final AscSchedulerTestResults inResults,
                                                     int inInitialBayIndex1,
                                                     int inInitialBayIndex2,
                                                     @NotNull final Long inWiGkey1,
                                                     @NotNull final Long inWiGkey2) {
    assertAscTwinLiftMoveCreated(inResults, inInitialBayIndex1, inInitialBayIndex2, inWiGkey1, inWiGkey2, false);
  }

  /**
   * Finds each work instruction's candidate move in the results and requires each to name the
   * other as its twin-lift companion. It then compares final and initial end bays: both must
   * differ when revision is expected and both must match otherwise. Last, the results move at
   * index 1 must carry twin-lift fields.
   */
  private void assertAscTwinLiftMoveCreated(@NotNull final AscSchedulerTestResults inResults,
                                            int inInitialBayIndex1,
                                            int inInitialBayIndex2,
                                            @NotNull final Long inWiGkey1,
                                            @NotNull final Long inWiGkey2,
                                            boolean inIsMoveRevisionExpected) {
    IAscModel inResultsModel = inResults.getResultsModel();
    // If getCandidateMoveForWi returns null for a gkey, reading the end waypoint below throws and
    // the test errors.
    ICandidateMove wiMove1 = inResults.getCandidateMoveForWi(inWiGkey1);
    ICandidateMove wiMove2 = inResults.getCandidateMoveForWi(inWiGkey2);

    int finalBayIndex1 = wiMove1.getEndWaypoint().getCoordinates().getBayIndex();
    int finalBayIndex2 = wiMove2.getEndWaypoint().getCoordinates().getBayIndex();

    assertEquals("Expected the twin reference to the candidate move2 ", wiMove2, wiMove1.getTwinLiftCompanion());
    assertEquals("Expected the twin reference to the candidate move1 ", wiMove1, wiMove2.getTwinLiftCompanion());
    if (inIsMoveRevisionExpected) {
      assertNotSame("Expected destination to be revised", inInitialBayIndex1, finalBayIndex1);
      assertNotSame("Expected destination to be revised", inInitialBayIndex2, finalBayIndex2);
    } else {
      assertEquals("Expected destination not to be revised", inInitialBayIndex1, finalBayIndex1);
      assertEquals("Expected destination not to be revised", inInitialBayIndex2, finalBayIndex2);
    }

    // Confirm the twin lift fields of the AscMove
    IAscMove ascMove = inResultsModel.getMoves().getByIndex(1);
    assertTwinLiftAscMoveFields(ascMove);
  }

  /**
   * LOGGER is shared with the anonymous reader component in testMoveRevisionWithFollowUpMove, and
   * setUp sets it to DEBUG.
   */
  private static final Logger LOGGER = Logger.getLogger(AscidMoveRevisionSaTestSuite.class);

  /**
   * Unit ids are matched by name key against the units in the spreadsheets.
   */
  private static final String UNIT_1 = "04XY000001";
  private static final String UNIT_2 = "04XY000002";
  private static final String UNIT_3 = "04XY000003";
  private static final String UNIT_4 = "04XY000004";
  private static final String UNIT_5 = "04XY000005";
  private static final String UNIT_6 = "04XY000006";

  /**
   * Static, so its value outlives a single test instance; every method that reads it assigns it
   * first, through populateDbWithTwinLiftMove or
   * assertTwoSingleMovesScheduledWithGivenConfiguration.
   */
  private static Serializable _blockGkey = null;

}
