/*
 * Runs the preposition scheduling tests of the parent suite against the grand-model configuration.
 * It overrides the parent's scheduler-run, model-read and snapshot-read hooks so that each call to
 * the "Ascid" method goes to the matching "Ascgm" method, and it returns the grand-model
 * configuration provider in place of the id one. Several tests are also redefined here with their
 * own spreadsheets and expected counts. Each test follows the same order: load a spreadsheet
 * model, write it to the database to get a block key, then schedule or read that block and assert
 * move counts both in the model and in the database. The dispatch tests add more steps inside a
 * Hibernate session: they run the CHE dispatcher, drive the work assignment through AscTasks, and
 * then schedule again to check how the ongoing or completed move is treated.
 */
package com.talbero.control.portal.optimization.asc.gm;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidPrepositionSaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelCompareAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Run all {@link AscidPrepositionSaTestSuite} but using grand model configuration.
 *
 */
public class AscgmPrepositionSaTestSuite extends AscidPrepositionSaTestSuite {

  /**
   * The name is handed to the parent unchanged; this class adds no state of its own.
   */
  public AscgmPrepositionSaTestSuite(String name) {
    super(name);
  }

  /**
   * Takes its data from the same spreadsheet as testPrepositionOngoingMoveAfterDispatch, but stops
   * after dispatch without starting the move. The two super. calls below skip this class's
   * overrides, so the first run uses the parent's solve-context method and the parent's config
   * provider. The later runAscidScheduler call goes through the override that routes to the
   * grand-model scheduler.
   */
  @Override
  public void testPrepositionDispatchBeforeAccept() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/" +
        "AscPrepositionSaTestSuite.testPrepositionOngoingMoveAfterDispatch.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    // The returned block key ties every later scheduler run and database count to this one loaded
    // block.
    Serializable blockGkey = writeModelToDatabase(excelModel);

    //do normal scheduling
    AscSchedulerTestResults results = super.runAscidSchedulerWithSolveContext(
        createSolveContext(blockGkey, super.getAscidConfigProvider()));
    results.assertSuccess();

    IAscModel resultsModel = results.getResultsModel();
    //verify preposition move was schedule and is next in line to dispatch
    IAscMove move = resultsModel.findFirstMoveForUnit("04XY000001");
    // Being assigned with sequence 1 means the dispatcher, which runs next, picks this move first.
    assertTrue("move should be next in line to dispatch",
        move.isAssigned() && move.getAssignedSequence() == 1);

    // The key is taken from the results model so the persisted AscMove can be loaded again inside
    // a new Hibernate session after dispatch.
    Serializable moveGkey = move.getMoveGkey();

    //dispatch preposition move
    runCheDispatcher();

    //verify preposition move is in dispatch and is not yet started
    startHibernateWithAscUser();
    // The finally block ends the Hibernate session even when an assertion throws, so the scheduler
    // run that follows does not inherit an open session.
    try {
      AscMove moveEntity = AscMove.get(moveGkey);
      assertNotNull("cannot find asc move: " + moveGkey, moveEntity);
      WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
      assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
      assertEquals("unexpected move purpose after dispatch", WaMovePurposeEnum.PREPOSITION,
          wa.getWorkassignmentMovePurposeEnum());
      // The test treats a status of UNKNOWN with purpose PREPOSITION as dispatched but not yet
      // started.
      assertEquals("move was not dispatched", WaStatusEnum.UNKNOWN,
          wa.getWorkassignmentStatusEnum());
    } finally {
      endHibernate();
    }

    //do normal scheduling
    AscSchedulerTestResults results1 = runAscidScheduler(blockGkey);
    assertTrue("Scheduler should run as there should be one transfer out move other than ongoing moves. ", results1.isSchedulingRequired());
    // The original model is the block as read before solving, so isMoveInProgress here reflects
    // the persisted state of the dispatched move and not the solver's output.
    IAscModel model = results1.getOriginalModel();
    IAscMove move1 = model.findFirstMoveForUnit("04XY000001");
    assertTrue("move should be ongoing", move1.isMoveInProgress());
    assertEquals("move type for ongoing move should be PREPOSITION",
        WaMovePurposeEnum.PREPOSITION, move1.getMovePurpose());

  }

  /**
   * Extends the dispatch scenario by starting the move. It then checks that the grand-model
   * scheduler and the ASCST scheduler both still see the move as an ongoing preposition.
   */
  @Override
  public void testPrepositionOngoingMoveAfterDispatch() throws Exception {

    String filePath = "testdata/ascdata/id/singleTestCases/" +
        "AscPrepositionSaTestSuite.testPrepositionOngoingMoveAfterDispatch.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);


    //do normal scheduling
    AscSchedulerTestResults results = super.runAscidSchedulerWithSolveContext(createSolveContext(blockGkey, super.getAscidConfigProvider()));
    results.assertSuccess();

    IAscModel resultsModel = results.getResultsModel();
    //verify preposition move was schedule and is next in line to dispatch
    IAscMove move = resultsModel.findFirstMoveForUnit("04XY000001");
    assertTrue("move should be next in line to dispatch",
        move.isAssigned() && move.getAssignedSequence() == 1);

    Serializable moveGkey = move.getMoveGkey();

    //dispatch preposition move
    runCheDispatcher();


    //start move
    //verify preposition move is in dispatch and is not yet started
    startHibernateWithAscUser();
    try {
      AscMove moveEntity = AscMove.get(moveGkey);
      assertNotNull("cannot find asc move: " + moveGkey, moveEntity);
      WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
      assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
      assertEquals("unexpected move purpose after dispatch", WaMovePurposeEnum.PREPOSITION, wa.getWorkassignmentMovePurposeEnum());
      assertEquals("move was not dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
      // Unlike the dispatch-only test, this reports the crane moving to lift the container, which
      // starts the move before rescheduling.
      new AscTasks().processAscMovingToLiftContainer(wa, new Date());
    } finally {
      endHibernate();
    }

    //do normal scheduling
    AscSchedulerTestResults results1 = runAscidScheduler(blockGkey);
    assertTrue("Scheduler should run as there should be one transfer out move other than ongoing moves. ", results1.isSchedulingRequired());
    IAscModel model = results1.getOriginalModel();
    IAscMove move1 = model.findFirstMoveForUnit("04XY000001");
    assertTrue("move should be ongoing", move1.isMoveInProgress());
    assertEquals("move type for ongoing move should be PREPOSITION",
        WaMovePurposeEnum.PREPOSITION, move1.getMovePurpose());

    //run the ASCST scheduler and verify the ongoing preposition move is kept
    AscSchedulerTestResults stResults = runAscstScheduler(blockGkey);
    assertTrue("Scheduler should run as there should be one transfer out move other than ongoing moves. ", stResults.isSchedulingRequired());
    IAscModel stModel = stResults.getOriginalModel();
    IAscMove pmove = stModel.findFirstMoveForUnit("04XY000001");
    assertTrue("move should be ongoing", pmove.isMoveInProgress());
    assertEquals("move type for ongoing move should be PREPOSITION",
        WaMovePurposeEnum.PREPOSITION, pmove.getMovePurpose());

    //we need to have 1 preposition ongoing move in the model
    assertPrepositionCount(1, model, blockGkey);
    //verify that there are 2 asc moves in the database
    assertAscMoveCountInDatabase(2, blockGkey);

  }

  @Override
  public void testPrepositionCompleteShouldNotReplannedToOtherTz() throws Exception {
    // Unlike the earlier dispatch tests, this one loads its spreadsheet from the grandmodel data
    // folder.
    String filePath = "testdata/ascdata" +
        "/grandmodel/AscgmPrepositionSaTestSuite.testPrepositionCompleteShouldNotReplannedToOtherTz.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    //do normal scheduling
    AscSchedulerTestResults results = super.runAscidSchedulerWithSolveContext(
        createSolveContext(blockGkey, super.getAscidConfigProvider()));
    results.assertSuccess();

    IAscModel resultsModel = results.getResultsModel();
    //verify preposition move was schedule and is next in line to dispatch
    IAscMove move = resultsModel.findFirstMoveForUnit("04XY000001");
    assertTrue("move should be next in line to dispatch",
        move.isAssigned() && move.getAssignedSequence() == 1);

    Serializable moveGkey = move.getMoveGkey();

    //dispatch preposition move
    runCheDispatcher();

    //complete preposition move
    startHibernateWithAscUser();

    try {
      AscMove moveEntity = AscMove.get(moveGkey);
      assertNotNull("cannot find asc move: " + moveGkey, moveEntity);
      WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
      assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
      assertEquals("unexpected move purpose after dispatch",
          WaMovePurposeEnum.PREPOSITION, wa.getWorkassignmentMovePurposeEnum());
      assertEquals("move was not dispatched", WaStatusEnum.UNKNOWN,
          wa.getWorkassignmentStatusEnum());

      // Reports the move starting and then the container landing with the current time, which
      // together take the work assignment through to completion.
      new AscTasks().processAscMovingToLiftContainer(wa, new Date());
      Date setTime = Calendar.getInstance().getTime();
      new AscTasks().processAscContainerLanded(wa, null, setTime);

      // Re-reads the work assignment by primary key so the check covers the stored status and not
      // only the in-memory object.
      WorkAssignment dbWa = WorkAssignment.hydrate(wa.getPrimaryKey());
      assertEquals("move was not complete",
          WaStatusEnum.COMPLETED, dbWa.getWorkassignmentStatusEnum());
    } finally {
      endHibernate();
    }

    //do normal scheduling and assert the completed preposition is not planned again

    AscSchedulerTestResults results1 = runAscidScheduler(blockGkey);
    assertTrue("Scheduler should run as there should be one transfer out move too. ",
        results1.isSchedulingRequired());
    IAscModel model = results1.getOriginalModel();
    // The completed preposition stays in the database, which still counts 1, but the scheduler's
    // original model holds 0 prepositions, so it is not planned again.
    assertEquals("unexpected number of prepositions", 0, countPrepositions(model));
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
    assertAscMoveCountInDatabase(2, blockGkey);
  }

  /**
   * Any code in the hierarchy that asks for the id provider receives the grand-model provider,
   * except where it calls super.getAscidConfigProvider() directly.
   */
  @Override
  protected AscTestConfigurationProvider getAscidConfigProvider() {
    return super.getAscgmConfigProvider();
  }

  /**
   * This method and the overrides below each forward to the grand-model version with the same
   * arguments, so tests written against the Ascid methods run on the grand model without changes.
   */
  @NotNull
  @Override
  public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey) throws Exception {
    return super.runAscgmScheduler(inBlockGkey);
  }

  @NotNull
  @Override
  public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
    return super.runAscgmScheduler(inBlockGkey, inConfigProvider);
  }

  @NotNull
  @Override
  public AscSchedulerTestResults runAscidSchedulerWithSolveContext(AscSchedulerSolveContext inSolveContext) throws Exception {
    return super.runAscgmSchedulerWithSolveContext(inSolveContext);
  }

  @Override
  public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey) throws Exception {
    return super.readAscgmModelFromDatabase(inBlockGkey);
  }

  @Override
  public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
    return super.readAscgmModelFromDatabase(inBlockGkey, inConfigProvider);
  }

  /**
   * The one-argument snapshot read passes the grand-model provider explicitly, because the
   * parent's grand-model snapshot read is called here with a provider argument.
   */
  @Override
  public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey) throws Exception {
    return super.readAscgmSnapshotFromDatabase(inBlockGkey, getAscgmConfigProvider());
  }

  @Override
  public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
    return super.readAscgmSnapshotFromDatabase(inBlockGkey, inConfigProvider);
  }

  /**
   * Reads the spreadsheet with readGrandModel and calls runAscgmScheduler directly instead of
   * going through the Ascid hooks.
   */
  @Override
  public void testWithRehandles() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/" +
        "AscPrepositionSaTestSuite.testWithRehandles.xlsx";
    IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);


    AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
    results.assertSuccess();

    IAscModel model = results.getResultsModel();

    // The three per-type counts (1 preposition, 2 rehandles, 1 outbound) add up to 4, the model's
    // move count.
    assertEquals("unexpected number of moves", 4, model.getMoves().size());
    assertEquals("unexpected number of prepositions", 1, countMoves(model, IAscMove.PREPOSITION_PREDICATE));
    assertEquals("unexpected number of rehandles", 2, countMoves(model, IAscMove.REHANDLE_PREDICATE));
    assertEquals("unexpected number of outbound moves", 1, countMoves(model, IAscMove.OUTBOUND_PREDICATE));
    // The database holds 5 moves, one more than the scheduled model, while its rehandle and
    // preposition counts match the model's.
    assertAscMoveCountInDatabase(5, blockGkey);
    assertAscMoveCountInDatabase(2, WaMovePurposeEnum.REHANDLE, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
  }

  /**
   * Reads the same block twice without scheduling and requires both reads to give equal models.
   * The model holds 2 moves, while the database counts 3: one preposition, one transfer out and
   * one intrastack.
   */
  public void testRepeatedReads() throws Exception{
    String filePath = "testdata/ascdata/id/singleTestCases/" +
        "AscPrepositionSaTestSuite.testSingleMove.xlsx";
    IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    IAscModel model1 = readAscgmModelFromDatabase(blockGkey);
    IAscModel model2 = readAscgmModelFromDatabase(blockGkey);

    assertEquals("unexpected number of moves", 2, model1.getMoves().size());
    assertEquals("unexpected number of prepositions", 1, countMoves(model1, IAscMove.PREPOSITION_PREDICATE));
    assertEquals("unexpected number of outbound moves", 1, countMoves(model1, IAscMove.OUTBOUND_PREDICATE));

    assertAscMoveCountInDatabase(3, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);

    // AscModelCompareAssertions compares the two models built by the reads, so any difference
    // between consecutive reads of the same block makes the test fail.
    AscModelCompareAssertions m1 = new AscModelCompareAssertions(model1, model2);
    m1.doAssert();
  }

  /**
   * Only reads the model, without solving, to check which four prepositions were selected.
   */
  @Override
  public void testPrepositionSortOrder() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/" +
        "AscPrepositionSaTestSuite.testMultiplePrepositions.xlsx";
    IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    AscTestConfigurationProvider testConfig = getAscgmConfigProvider();
    // These settings match testMultiplePrepositions, so both tests see the same set of preposition
    // candidates for this spreadsheet.
    testConfig.setPrepositionMinimumBaysForMove(5);
    testConfig.setMaximumOpportunisticMoveCount(15);
    IAscModel model = readAscgmModelFromDatabase(blockGkey, testConfig);

    // Passing the block key lets assertPrepositionCount compare the model with the persisted moves
    // of this block.
    assertPrepositionCount(4, model, blockGkey);
    assertNotNull("must select prepositions with the closest wi estimated move time",
        model.getUnits().findByNameKey("04XY000001"));
    assertNotNull("must select prepositions with the closest wi estimated move time",
        model.getUnits().findByNameKey("04XY000010"));
    assertNotNull("must select prepositions with the closest wi estimated move time",
        model.getUnits().findByNameKey("04XY000009"));
    assertNotNull("must select prepositions with the closest wi estimated move time",
        model.getUnits().findByNameKey("04XY000002"));
  }

  @Override
  public void testMultiplePrepositions() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/" +
        "AscPrepositionSaTestSuite.testMultiplePrepositions.xlsx";
    IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    AscTestConfigurationProvider testConfig = getAscgmConfigProvider();
    testConfig.setPrepositionMinimumBaysForMove(5);
    testConfig.setMaximumOpportunisticMoveCount(15);
    // The adjusted provider is passed to the scheduler so that the minimum-bay and
    // opportunistic-move limits apply during solving.
    AscSchedulerTestResults results = runAscgmScheduler(blockGkey, testConfig);
    results.assertSuccess();

    IAscModel model = results.getResultsModel();

    // The 15 moves break down as 10 transfer out, 4 preposition and 1 intrastack, and the database
    // holds the same 15.
    assertEquals("unexpected number of moves", 15, model.getMoves().size());
    assertEquals("unexpected number of transfer out moves", 10, countMoves(model, WaMovePurposeEnum.TRANSFER_OUT));
    assertEquals("unexpected number of preposition moves", 4, countMoves(model, WaMovePurposeEnum.PREPOSITION));
    assertEquals("unexpected number of intrastack moves", 1, countMoves(model, WaMovePurposeEnum.INTRASTACK));
    assertAscMoveCountInDatabase(15, blockGkey);
    assertPrepositionCount(4, results.getResultsModel(), blockGkey);
  }

  /**
   * Reads the same block twice with different preposition limits: a maximum of 0 must give no
   * prepositions, and a maximum of 1 must give exactly one.
   */
  @Override
  public void testMaxIncludedPrepositions() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/" +
        "AscPrepositionSaTestSuite.testMultiplePrepositions.xlsx";
    IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    AscTestConfigurationProvider testConfig = getAscgmConfigProvider();
    testConfig.setMaxPrepositionMoves(0);
    testConfig.setPrepositionMinimumBaysForMove(5);
    IAscModel model = readAscgmModelFromDatabase(blockGkey, testConfig);

    assertPrepositionCount(0, model, blockGkey);

    // A second provider is fetched and configured before the second read, so the cap of 1 is what
    // applies to that read.
    AscTestConfigurationProvider testConfig1 = getAscgmConfigProvider();
    testConfig1.setMaxPrepositionMoves(1);
    testConfig1.setPrepositionMinimumBaysForMove(5);
    IAscModel model1 = readAscgmModelFromDatabase(blockGkey, testConfig1);

    assertPrepositionCount(1, model1, blockGkey);

  }

  /**
   * Goes through the overridden read hook, so the model comes from the grand-model reader.
   */
  @Override
  public void testPrepositionInsteadOfHousekeeping() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/" +
        "AscPrepositionSaTestSuite.testPrepositionInsteadOfHousekeeping.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    IAscModel model = readAscidModelFromDatabase(blockGkey);

    assertEquals("unexpected number of moves", 2, model.getMoves().size());
    assertEquals("unexpected number of prepositions", 1, countMoves(model, WaMovePurposeEnum.PREPOSITION));
    assertEquals("unexpected number of transfer out", 1, countMoves(model, WaMovePurposeEnum.TRANSFER_OUT));
    // The model has no housekeeping move, while the database holds 3 moves: one each of transfer
    // out, preposition and intrastack.
    assertEquals("unexpected number of housekeeping moves", 0, countMoves(model, WaMovePurposeEnum.HOUSEKEEPING));
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
    assertAscMoveCountInDatabase(3, blockGkey);
  }

  /**
   * Schedules a block where unit 04XY000001 has moves above it and checks that a preposition is
   * still produced for it, alongside 3 persisted rehandles.
   */
  @Override
  public void testPrepositionAboveRehandles() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/" +
        "AscPrepositionSaTestSuite.testPrepositionAboveRehandles.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
    results.assertSuccess();

    IAscModel model = results.getResultsModel();
    List<IAscMove> moves04XY000001 = model.getUnits().findByNameKey("04XY000001").getMoves();
    // Iterables.find returns the first move of this unit that matches the preposition predicate.
    IAscMove preposition = Iterables.find(moves04XY000001, IAscMove.PREPOSITION_PREDICATE);
    assertNotNull("expected a preposition for 04XY000001", preposition);

    assertAscMoveCountInDatabase(3, WaMovePurposeEnum.REHANDLE, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
  }

  @Override
  public void testPrepositionShouldBePlannedForDirectTransferZone() throws Exception {
    String filePath = "testdata/ascdata" +
        "/grandmodel/AscgmPrepositionSaTestSuite.testPrepositionShouldBePlannedForDirectTransferZone.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // Routed to the grand-model scheduler by the override above; its original model is enough to
    // check the planned preposition's destination.
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    assertTrue("Scheduler should run as there should be one transfer out move too. ",
        results.isSchedulingRequired());
    IAscModel model = results.getOriginalModel();
    assertEquals("unexpected number of prepositions", 1, countPrepositions(model));
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
    assertAscMoveCountInDatabase(2, blockGkey);

    List<IAscMove> moves04XY000001 = model.getUnits().findByNameKey("04XY000001").getMoves();
    IAscMove preposition = Iterables.find(moves04XY000001, IAscMove.PREPOSITION_PREDICATE);
    // The bay index of the preposition's end waypoint decides the check: any index below 38 is
    // accepted as near the direct interchange transfer point.
    int prepositionBayIndex = preposition.getEndWaypoint().getCoordinates().getBayIndex();
    assertTrue("Preposition should be planned near by direct interchange transfer point",
        prepositionBayIndex < 38);
  }


  /**
   * Overrides the inherited move-split test so that it calls fail at once; the message gives the
   * reason for this configuration.
   */
  public void testWithMoveSplit() throws Exception {
    fail("move splits are not yet considered in the grand model.");
  }


  private final static Logger LOGGER = Logger.getLogger(AscgmPrepositionSaTestSuite.class);
}
