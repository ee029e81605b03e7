/*
 * Integration tests for rehandles: each test loads a spreadsheet snapshot of one yard block into
 * the database, runs the ascid scheduler or a plain model read over that block, and checks the
 * rehandle, intrastack, split intrastack, transfer out and preposition moves it produces. Every
 * test looks up its sheet by key from _dataPathMap, which setUp rebuilds. It then writes the model
 * with writeModelToDatabase and passes the returned block gkey to runAscidScheduler or
 * readAscidModelFromDatabase. Many tests change persisted entities between the write and the run,
 * inside a session that startHibernateWithAscUser opens and a finally block closes with
 * endHibernate, or inside PersistenceTemplate and sessionForYard1111 callbacks. Results are
 * checked on the returned models, by counting AscMove rows per block and purpose, and by following
 * dispatch through runCheDispatcher and the task handlers.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.reader.AscRehandleFinderComponent;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelCompareAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.MoveTimeTestUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.ServicesField;
import com.talbero.services.business.api.ServicesCompoundField;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.event.EventFieldChange;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.BaseIntraBlockDeckerDataProvider;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.deckingengine.AbstractRiseDecker;
import com.talbero.yard.deckingengine.model.DeckingProblemData;
import com.talbero.yard.deckingengine.nbhd.RehandleDeckingNbhdStrategy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests of rehandles with ascid-sa optimizer
 */
@SuppressWarnings("ConstantConditions")
public class AscidRehandleSaTestSuite extends BaseAscDataTestCase {

  /**
   * Key of the target WorkInstruction of unit 01XY000001 in the two no-allocation tests. It is a
   * field, not a local, because an anonymous CarinaPersistenceCallback can only capture
   * effectively final locals. The value is assigned in one callback and read back in a later
   * callback of the same test to hydrate the WorkInstruction again.
   */
  long _targetWiKey;
  /**
   * UnitFacilityVisit gkey of unit 01XY000002, taken from its NEW_UFV_GKEY_PROPERTY inside a
   * callback. Later callbacks use it as the related entity key when looking up the
   * CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION event. Like _targetWiKey, it only holds a meaningful
   * value during the test method that sets it.
   */
  long _rehandleUfvGKey;

  /**
   * Passes the test name to the base class; this constructor sets none of the suite's own state.
   */
  public AscidRehandleSaTestSuite(String inS) {
    super(inS);
  }

  /**
   * super.setUp runs first so the base fixtures exist before the log levels are set and the path
   * map is built. LOGGER is put back to INFO at the start of every test, because several tests
   * raise it to DEBUG and it is static.
   */
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    LOGGER.setLevel(Level.INFO);
    // _taskHandlers is a final instance field with an initialiser, so it is set before setUp runs
    // even though it is declared near the end of the class. Naming a package makes the DEBUG level
    // apply to every log4j logger under that package; tearDown lowers it to WARN.
    Logger.getLogger(_taskHandlers).setLevel(Level.DEBUG);
    createDataPathMap();
  }

  /**
   * Maps each test key to its spreadsheet. Keys do not always match method names:
   * testRehandleNoAllocations uses testDeckOutOfAlloc, testRehandleReeferNoAllocations uses
   * testDeckReeferOutOfAlloc, and the yard twin test uses
   * testRehandleForYardTwinOutboundMoveWithSeq. Several keys share one file, so those tests differ
   * only in what they change after loading.
   */
  protected void createDataPathMap() {
    // A new map is built on every setUp, so one test cannot see entries left by another through
    // this field.
    _dataPathMap = new HashMap<>();
    _dataPathMap.put("test1", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.test1.xlsx");
    _dataPathMap.put("test2", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.test2.xlsx");
    _dataPathMap.put("test3", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.test3.xlsx");
    _dataPathMap.put("test4", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.test4.xlsx");
    _dataPathMap.put("test5", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.test5.xlsx");
    _dataPathMap.put("testAssignmentLogic1", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testAssignmentLogic1.xlsx");
    _dataPathMap.put("testAssignmentLogic2", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testAssignmentLogic2.xlsx");
    _dataPathMap.put("testAssignmentLogic3", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testAssignmentLogic3.xlsx");
    _dataPathMap.put("testOngoingRehandleWithMoveUnderneath", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.ongoingRehandleWithMoveUnderneath.xlsx");
    // testOngoingRehandleMove and testOngoingRehandleWithNoMovesBelow load the same sheet; the
    // second deletes the move of 01XY000001 from the in-memory model before writing it.
    _dataPathMap.put("testOngoingRehandleMove", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testOngoingRehandle.xlsx");
    _dataPathMap.put("testOngoingRehandleWithNoMovesBelow", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testOngoingRehandle.xlsx");
    _dataPathMap.put("testDuplicatesCausedByIntrastack", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testDuplicates.xlsx");
    _dataPathMap.put("testRehandlingUnpluggedReefer", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testRehandlingUnpluggedReefer.xlsx");
    _dataPathMap.put("testRehandlingUnpluggedReeferWithUncoveredDeckingRange", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testRehandlingUnpluggedReeferWithUncoveredDeckingRange.xlsx");
    // The live and dry reefer tests share the same two sheets, one with reefer slots free and one
    // without. They differ only in how the 01XY000002 unit's power state is changed before the
    // run.
    _dataPathMap.put("testRehandlingLiveReeferAvailReeferStack", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testRehandlingReeferWReeferSlotsAvailable.xlsx");
    _dataPathMap.put("testRehandlingLiveReeferNoAvailReeferStack", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testRehandlingReeferNoReeferSlotsAvailable.xlsx");
    _dataPathMap.put("testRehandlingDryReeferAvailReeferStack", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testRehandlingReeferWReeferSlotsAvailable.xlsx");
    _dataPathMap.put("testRehandlingDryReeferNoAvailReeferStack", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testRehandlingReeferNoReeferSlotsAvailable.xlsx");
    _dataPathMap.put("testRehandlingPluggedReefer", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testRehandlingUnpluggedReefer.xlsx");
    _dataPathMap.put("testRehandleTankContainer", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testRehandleTankContainer.xlsx");
    _dataPathMap.put("testDoNotDeckRehandleOnTopOfOutboundMove", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testDoNotDeckRehandleOnTopOfOutboundMove.xlsx");
    _dataPathMap.put("testDoNotDeckRehandleInSameBay", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testDoNotDeckRehandleInSameBay.xlsx");
    // testRehandleRevertWi reuses the test1 sheet, so its starting checks match test1: 2 units, 1
    // move and no rehandle.
    _dataPathMap.put("testRehandleRevertWi", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.test1.xlsx");
    _dataPathMap.put("testTwoYardMovesWithTwoRehandlesEach", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testTwoMovesWithTwoRehandlesEach.xlsx");
    _dataPathMap.put("testToCheckIntraStackMoveIsCompletedBeforeTransferOut", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testToCheckIntraStackMoveIsCompletedBeforeTransferOut.xlsx");
    _dataPathMap.put("testRehandleIsNotScheduledForOngoingMove", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testRehandleIsNotScheduledForOngoingMove.xlsx");
    _dataPathMap.put("testRehandleHazardFTD", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testRehandleHazardFTD.xlsx");
    _dataPathMap.put("testDeckOutOfAlloc", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testDeckOutOfAlloc.xlsx");
    _dataPathMap.put("testDeckReeferOutOfAlloc", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testDeckReeferOutOfAlloc.xlsx");
    _dataPathMap.put("testBlockUnnecessaryRehandleWithNoAgvDispatched", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testBlockUnnecessaryRehandleWithNoAgvDispatched.xlsx");
    _dataPathMap.put("testBlockUnnecessaryRehandleForPrepositionMovesWithNoAgvDispatched", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testBlockUnnecessaryRehandleForPrepositionMovesWithNoAgvDispatched.xlsx");
    _dataPathMap.put("testNotBlockRehandleForPrepositionMovesWithNoAgvDispatched", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testNotBlockRehandleForPrepositionMovesWithNoAgvDispatched.xlsx");
    _dataPathMap.put("testRehandleForYardTwinOutboundMoveWithSeq", "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.testRehandleForYardTwinOutboundMoveWithSeq.xlsx");
    _dataPathMap.put("testIntrastackMoveAboveTransferOut", "testdata/ascdata/id/singleTestCases/AscidRehandleSaTestSuite.testIntrastackMoveAboveTransferOut.xlsx");
    _dataPathMap.put("testRehandleWhenProUnavailableForHigherTierContainer", "testdata/ascdata/id/singleTestCases/AscidRehandleSaTestSuite.testRehandleWhenProUnavailableForHigherTierContainer.xlsx");
  }

  @Override
  public void tearDown() throws Exception {
    Logger.getLogger(_taskHandlers).setLevel(Level.WARN);
    super.tearDown();
  }


  /**
   * A single rehandle is created for 01XY000002 and dispatched to the background queue.
   *
   * @throws Exception
   */
  public void test1() throws Exception {
    // Read input data
    String filepath = getDataPathForTest("test1");
    // readImminentDispatchModel builds the in-memory model from the sheet. writeModelToDatabase
    // persists it and returns the block gkey, which every later scheduler call and database count
    // in the test is keyed on.
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // Checks on the input: 2 units, 1 move and no rehandle, so any rehandle found afterwards was
    // created by the scheduler run.
    assertEquals(2, excelModel.getUnits().size());
    assertEquals(1, excelModel.getMoves().size());
    assertEquals(0, countRehandles(excelModel));

    // Run solver
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    // Check results
    IAscModel resultsModel = results.getResultsModel();
    // One move becomes two: the original move plus one rehandle. assertRehandle also requires
    // 01XY000002 to have exactly one move, and that move must be the rehandle.
    assertEquals(2, resultsModel.getMoves().size());
    assertEquals(1, countRehandles(resultsModel));
    assertRehandle(resultsModel, "01XY000002");

    // dispatch and assert rehandle queue
    dispatchAndAssertRehandleQueue(resultsModel, "01XY000002");
  }

  /**
   * Rehandle the container which is blocking the take out spot; a single rehandle is created for 01XY000003.
   *
   * @throws Exception
   */
  public void test2() throws Exception {
    // Read input data
    String filepath = getDataPathForTest("test2");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // Three units and one move with no rehandle. After the run, only 01XY000003 gets a rehandle,
    // so the middle unit 01XY000002 is left in place.
    assertEquals(3, excelModel.getUnits().size());
    assertEquals(1, excelModel.getMoves().size());
    assertEquals(0, countRehandles(excelModel));

    // Run solver
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    // Check results
    IAscModel resultsModel = results.getResultsModel();
    assertEquals(2, resultsModel.getMoves().size());
    assertEquals(1, countRehandles(resultsModel));
    assertRehandle(resultsModel, "01XY000003");

    // dispatch and assert rehandle queue
    dispatchAndAssertRehandleQueue(resultsModel, "01XY000003");
  }


  /**
   * Two rehandles are created (01XY000003 and 01XY000002) and dispatched over two scheduler runs.
   *
   * @throws Exception
   */
  public void test3() throws Exception {

    String filepath = getDataPathForTest("test3");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // Same input shape as test2, but here both units above the target must be rehandled, so the
    // results model grows from 1 to 3 moves.
    assertEquals(3, excelModel.getUnits().size());
    assertEquals(1, excelModel.getMoves().size());
    assertEquals(0, countRehandles(excelModel));

    // Run solver
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    // Check results
    IAscModel resultsModel = results.getResultsModel();
    // 3 moves = 1 original + 2 rehandles, one each for 01XY000003 and 01XY000002.
    assertEquals(3, resultsModel.getMoves().size());
    assertEquals(2, countRehandles(resultsModel));
    assertRehandle(resultsModel, "01XY000003");
    assertRehandle(resultsModel, "01XY000002");

    // dispatch and assert rehandle queue
    dispatchAndAssertRehandleQueue(resultsModel, "01XY000003");

    // The second run starts after dispatchAndAssertRehandleQueue has completed the first rehandle
    // through the task handlers. The rehandle of 01XY000002 is then taken from the new results
    // model and dispatched.
    results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    resultsModel = results.getResultsModel();

    dispatchAndAssertRehandleQueue(resultsModel, "01XY000002");

  }


  /**
   * Test case similar to test3, but with two yard moves in the model.
   *
   * @throws Exception
   */
  public void test4() throws Exception {
    String filepath = getDataPathForTest("test4");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // Two yard moves over three units give only one new move, so both moves together need just a
    // single rehandle, of 01XY000002.
    assertEquals(3, excelModel.getUnits().size());
    assertEquals(2, excelModel.getMoves().size());
    assertEquals(0, countRehandles(excelModel));

    // Run solver
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    // Check results
    IAscModel dbModel = results.getResultsModel();
    assertEquals(3, dbModel.getMoves().size());
    assertEquals(1, countRehandles(dbModel));
    assertRehandle(dbModel, "01XY000002");
  }

  /**
   * Two yard moves over four units, each blocked by one unit: two moves in, four out, with
   * rehandles for 01XY000002 and 01XY000004.
   */
  public void test5() throws Exception {
    String filepath = getDataPathForTest("test5");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    assertEquals(2, excelModel.getMoves().size());
    assertEquals(4, excelModel.getUnits().size());
    assertEquals(0, countRehandles(excelModel));

    // Run solver
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    // Check results
    IAscModel resultsModel = results.getResultsModel();
    assertEquals(4, resultsModel.getMoves().size());
    assertEquals(2, countRehandles(resultsModel));
    assertRehandle(resultsModel, "01XY000002");
    assertRehandle(resultsModel, "01XY000004");
  }

  /**
   * test scheduler can handle rehandle when multiple yard moves need it and it has a worker already assigned to it
   *
   * @throws Exception
   */
  public void testAssignmentLogic1() throws Exception {
    String filepath = getDataPathForTest("testAssignmentLogic1");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    // Check results
    IAscModel resultsModel = results.getResultsModel();
    // Counts AscMove rows stored for the block, not moves in the results model. This checks that
    // the scheduler persisted its moves: 3 here.
    assertAscMoveCountInDatabase(3, blockGkey);
    // Every move, rehandles included, must go to worker C03XYE, the worker the javadoc describes
    // as already assigned.
    for (IAscMove move : resultsModel.getMoves()) {
      IAscWorker worker = move.getAssignedWorker();
      assertEquals("move was assigned to an unexpected crane", "C03XYE", worker.getNameKey());
    }
  }


   /**
   * test scheduler can handle rehandle problem when that block doesn't previously have a 'DemandSupplyData' object
   *
   * @throws Exception
   */
  public void testAssignmentLogic2() throws Exception {
    String filepath = getDataPathForTest("testAssignmentLogic2");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    // Check results
    IAscModel resultsModel = results.getResultsModel();
    // Five AscMove rows for the block, all expected on C03XYE. This shows the run works even
    // though the block starts without that data object.
    assertAscMoveCountInDatabase(5, blockGkey);
    for (IAscMove move : resultsModel.getMoves()) {
      IAscWorker worker = move.getAssignedWorker();
      assertEquals("move was assigned to an unexpected crane", "C03XYE", worker.getNameKey());
    }
  }



   /**
   * test scheduler assign the worker from ongoing single-asc move properly.
   *
   * @throws Exception
   */
  public void testAssignmentLogic3() throws Exception {
    String filepath = getDataPathForTest("testAssignmentLogic3");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // The provider is fetched first so its search limit can be raised before createSolveContext
    // builds the context from it. Setting it after the context is created would not affect this
    // run.
    AscTestConfigurationProvider configProvider = getAscidConfigProvider();

    // Run solver to allow more time in this large problem
    configProvider.setSearchEngineTimeLimit(30);

    // Ten moves are expected, all on C03XYE, the worker of the ongoing move.
    AscSchedulerTestResults results = runAscidSchedulerWithSolveContext(createSolveContext(blockGkey, configProvider));
    results.assertSuccess();
    // Check results
    IAscModel resultsModel = results.getResultsModel();
    assertEquals("unexpected number of moves", 10, resultsModel.getMoves().size());
    for (IAscMove move : resultsModel.getMoves()) {
      IAscWorker worker = move.getAssignedWorker();
      assertEquals("move was assigned to an unexpected crane", "C03XYE", worker.getNameKey());
    }
  }

  /**
   * test scheduler can handle rehandle solution when there are earlier completed moves below the rehandled container
   *
   * @throws Exception
   */
  public void testOngoingRehandleWithMoveUnderneath() throws Exception {
    String filepath = getDataPathForTest("testOngoingRehandleWithMoveUnderneath");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    // The test keeps its own provider so that, after the run, it can read how many times
    // AscRehandleFinderComponent called the rehandle decker.
    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
    results.assertSuccess();
    // Check results
    IAscModel resultsModel = results.getResultsModel();
    assertEquals("unexpected number of moves", 3, resultsModel.getMoves().size());
    // The worker is looked up by name in the results model. It must be busy and hold all three
    // moves.
    IAscWorker myWorker = resultsModel.getWorkers().findByNameKey("C03XYE");
    assertTrue("worker should be busy: "+ myWorker, myWorker.isBusy());
    assertTrue( "all moves should be assigned to worker " + myWorker, myWorker.getAssignedMoves().size() == 3);
    assertAscMoveCountInDatabase(3, blockGkey);
    // Two of the three stored moves are rehandles; the third is the move they clear.
    assertAscMoveCountInDatabase(2, WaMovePurposeEnum.REHANDLE, blockGkey);

    // Exactly one decker call during the run: the completed moves below the rehandled unit must
    // not trigger more decking.
    assertEquals("unexpected number of calls to the rehandle decker",
                 1, configProvider.getModelReaderComponent(AscRehandleFinderComponent.class).getRehandleDeckerInvocationCount());
  }


  /**
   * The test needs to verify
   * * snapshot data read twice from database will produce two identical models of the id domain
   * * same snapshot data read twice from database will lead to identical sets of AscMove gkeys
   */

  public void testRepeatedReads() throws Exception {
    // The five basic sheets are listed by path directly instead of through the path map. Each one
    // is written, read twice and compared.
    List<String> filepaths = Arrays.asList(
        "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.test1.xlsx",
        "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.test2.xlsx",
        "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.test3.xlsx",
        "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.test4.xlsx",
        "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.test5.xlsx"
    );
    for (String f : filepaths) {
      IAscModel excelModel = AscTestUtils.readImminentDispatchModel(f);
      Serializable blockGkey = writeModelToDatabase(excelModel);
      // Two separate reads of the same block. AscModelCompareAssertions compares the models, and
      // the gkey sets check that the reads reuse the stored AscMove rows instead of creating new
      // ones each time.
      IAscModel modelOne = readAscidModelFromDatabase(blockGkey);
      IAscModel modelTwo = readAscidModelFromDatabase(blockGkey);
      new AscModelCompareAssertions(modelOne, modelTwo).doAssert();
      Set<Serializable> setOne = new HashSet();
      Set<Serializable> setTwo = new HashSet();
      for (IAscMove move : modelOne.getMoves()) {
        setOne.add(move.getMoveGkey());
      }
      for (IAscMove move : modelTwo.getMoves()) {
        setTwo.add(move.getMoveGkey());
      }
      assertEquals("the two sets should contain identical AscMove gkeys", setOne, setTwo);
      // Runs at the end of every iteration, before the next sheet is written.
      this.purgeTestBlocks();
    }
  }

  /**
   * No scheduler run here: only a model read through the test's provider. A rehandle already
   * stored as ongoing must be read back as in progress and must not invoke the decker, so the
   * count is 0.
   */
  public void testOngoingRehandleMove() throws Exception {
    String filepath = getDataPathForTest("testOngoingRehandleMove");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    IAscModel dbModel = readAscidModelFromDatabase(blockGkey, configProvider);
    assertRehandle(dbModel, "01XY000002");
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
    // Two stored moves: the ongoing rehandle of 01XY000002 and the move below it.
    assertAscMoveCountInDatabase(2, blockGkey);
    IAscMove ongoingMove = dbModel.findFirstMoveForUnit("01XY000002");
    assertTrue("expected this move to be ongoing: " + ongoingMove, ongoingMove.isMoveInProgress()); // ongoing is treated like fixedSequence
    assertEquals("unexpected number of calls to the rehandle decker",
                 0, configProvider.getModelReaderComponent(AscRehandleFinderComponent.class).getRehandleDeckerInvocationCount());
  }

  public void testOngoingRehandleWithNoMovesBelow() throws Exception {
    String filepath = getDataPathForTest("testOngoingRehandleWithNoMovesBelow");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    // Deleting the 01XY000001 move from the in-memory model before the write means only the
    // ongoing rehandle reaches the database. That is why both the model and the database then hold
    // exactly one move.
    AscSnapshotTestUtils.deleteMove(
        excelModel.findFirstMoveForUnit("01XY000001"),
        excelModel
    );
    Serializable blockGkey = writeModelToDatabase(excelModel);
    IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
    assertRehandle(dbModel, "01XY000002");
    assertEquals("unexpected number of moves", 1, dbModel.getMoves().size());
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
    assertAscMoveCountInDatabase(1, blockGkey);
    IAscMove ongoingMove = dbModel.findFirstMoveForUnit("01XY000002");
    assertTrue("expected this move to be ongoing: " + ongoingMove, ongoingMove.isMoveInProgress()); // ongoing is treated like fixedSequence
  }

  /**
   * While we are missing the SourceSink in the solver model, it is possible to find two ascid-tuples
   * for a move. One is at the original UFV's position as ASCMove chain and another one is
   * at the destination of ascmove upon dispatch. The scheduler knows this, but the rehandle
   * decker occasionally 'gets it wrong' and rehandles the UFV again. Here is a test for that.
   *
   * Runs the ascid Scheduler 3 times and checks each time that the number of rehandles and intrastack moves
   * stays the same and that the rehandle decker has been called once.
   *
   * @throws Exception
   */
  public void testDuplicatesCausedByIntrastack() throws Exception {
    String filepath = getDataPathForTest("testDuplicatesCausedByIntrastack");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    // A fresh provider each iteration gives a decker count for that run alone. Expecting 1 every
    // time, together with stable totals of 4 rehandles and 1 intrastack, shows that repeated runs
    // neither add nor remove rehandles.
    for (int i = 0; i < 3; i++) { // run ascid 3 times
      AscTestConfigurationProvider configProvider = getAscidConfigProvider();
      AscSchedulerTestResults testResults = runAscidScheduler(blockGkey, configProvider);
      testResults.assertSuccess();
      // Checked on both the results model and the stored rows, so a duplicate kept only in memory
      // or only in the database would still fail.
      assertEquals("unexpected number of rehandles", 4, countRehandles(testResults.getResultsModel()));
      assertEquals("unexpected number of intrastack", 1, countMoves(testResults.getResultsModel(), WaMovePurposeEnum.INTRASTACK));
      assertAscMoveCountInDatabase(4, WaMovePurposeEnum.REHANDLE, blockGkey);
      assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
      assertEquals("unexpected number of calls to the rehandle decker",
                   1, configProvider.getModelReaderComponent(AscRehandleFinderComponent.class).getRehandleDeckerInvocationCount());
    }
  }

  /**
   * Only a model read, which goes through model reader components such as
   * AscRehandleFinderComponent. One stored rehandle must exist after it.
   */
  public void testRehandlingUnpluggedReefer() throws Exception {
    String filepath = getDataPathForTest("testRehandlingUnpluggedReefer");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
    assertRehandle(dbModel, "01XY000002");
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
  }

  public void testRehandlingUnpluggedReeferWithUncoveredDeckingRange() throws Exception {
    // Raises the decker and neighbourhood strategy loggers to DEBUG for this test only. tearDown
    // does not lower them.
    Logger.getLogger(AbstractRiseDecker.class).setLevel(Level.DEBUG);
    Logger.getLogger(BaseIntraBlockDeckerDataProvider.class).setLevel(Level.DEBUG);
    Logger.getLogger(RehandleDeckingNbhdStrategy.class).setLevel(Level.DEBUG);
    LOGGER.setLevel(Level.DEBUG);
    String filepath = getDataPathForTest("testRehandlingUnpluggedReeferWithUncoveredDeckingRange");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // the test data file has a gap in the decking allocation range, so instead of a single move
    // we expect split decking moves with intrastack steering clear of the uncovered decking area
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    // assert alterations to the model
    assertEquals(1, countRehandles(results.getResultsModel()));
    // 4 moves in all: the rehandle, two SPLIT_INTRASTACK steps and one more move. The split steps
    // are checked both in the model and in the database.
    assertEquals("unexpected number of SPLIT_INTRASTACK", 2, countMoves(results.getResultsModel(), WaMovePurposeEnum.SPLIT_INTRASTACK));

    assertAscMoveCountInDatabase(2, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
    assertEquals("unexpected number of moves in model", 4, results.getResultsModel().getMoves().size());
    assertAscMoveCountInDatabase(4, blockGkey);
    // After dispatch, the loop only logs each move's sequence, worker and WorkAssignment status;
    // it asserts nothing.
    runCheDispatcher();
    for (IAscMove move : results.getResultsModel().getMoves()) {
      LOGGER.debug("Move: " + move.getUnit().getUnitId() +
          "; sequence: " + move.getAssignedSequence() +
          " assigned ASC" + (move.getAssignedWorker() != null ? move.getAssignedWorker().getNameKey() : "<none>"));

      // Each iteration opens its own session because AscMove.get needs one. The finally closes it
      // even if a log call throws.
      startHibernateWithAscUser();
      try {
        AscMove ascMove = AscMove.get(move.getMoveGkey());

        // AscMove.get may return null for a move gkey in the results model, so the null check
        // keeps the logging from failing.
        if (ascMove != null) {
          LOGGER.debug(" AscMove " + ascMove.getAscmoveGkey() + "; related WI: " + ascMove.getAscmoveRelatedWiGkey());
          WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
          if (wa != null) {
            LOGGER.debug(" Found WorkAssignment; status: " + wa.getWorkassignmentStatusEnum());
          }
        }
      } finally {
        endHibernate();
      }
    }
  }

  public void testRehandlingLiveReeferAvailReeferStack() throws Exception {
    LOGGER.setLevel(Level.DEBUG);
    String filepath = getDataPathForTest("testRehandlingLiveReeferAvailReeferStack");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    LOGGER.debug("Update container so it wants power");

    // The unit is changed after the write and before the scheduler run, so the run reads the
    // changed power state.
    startHibernateWithAscUser();
    try {

      // Set the 01XY000002 reefer to want power
      IAscUnit modelUnit = excelModel.getUnits().findByNameKey("01XY000002");
      // NEW_UFV_GKEY_PROPERTY holds the gkey of the UnitFacilityVisit created for this model unit
      // when it was written. Tests use it to load the persisted entity.
      Serializable ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
      assertNotNull("Ufv does not exist", ufv);

      // This and testRehandlingDryReeferAvailReeferStack both call updateOnPowerStatus; only the
      // second argument differs, true here and false there.
      ufv.getUfvUnit().updateOnPowerStatus(false, true, false);
      Container ctr = Container.findContainer(modelUnit.getUnitId());
      // The three log lines record the container reefer type and the powered and wants-power
      // flags, to help when the expected counts do not match.
      LOGGER.debug("Cntr eq reefer type: " + ctr.getEqRfrType());
      LOGGER.debug("Unit is on power: " + ufv.getUfvUnit().getUnitIsPowered());
      LOGGER.debug("Unit wants power: " + ufv.getUfvUnit().getUnitWantPowered());

    } finally {
      endHibernate();
    }

    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
    results.assertSuccess();

    IAscModel resultsModel = results.getResultsModel();
    assertNotNull(resultsModel);
    // With a reefer slot free, the run still produces the target move plus one rehandle, and the
    // decker is called once.
    assertEquals(2, resultsModel.getMoves().size());
    assertEquals(1, countRehandles(resultsModel));
    assertEquals("unexpected number of calls to the rehandle decker",
                 1, configProvider.getModelReaderComponent(AscRehandleFinderComponent.class).getRehandleDeckerInvocationCount());
  }

  public void testRehandlingLiveReeferNoAvailReeferStack() throws Exception {
    LOGGER.setLevel(Level.DEBUG);
    String filepath = getDataPathForTest("testRehandlingLiveReeferNoAvailReeferStack");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    LOGGER.debug("Update container so it wants power");

    // Only the key leaves the first session. A later session hydrates a new WorkInstruction from
    // it instead of reusing the entity loaded here.
    Serializable targetWiKey = null;
    startHibernateWithAscUser();
    try {

      // Setup the target move to get the service event
      ControlTestUtils.purgeAllServiceEventsAndAlarms();

      // Find the WI of the 01XY000001 move (target move)
      IAscUnit modelUnit = excelModel.getUnits().findByNameKey("01XY000001");
      Serializable ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
      assertNotNull("Target ufv does not exist", ufv);
      // The next WorkInstruction of 01XY000001 is the move under the reefer. That is the one
      // expected to be bypassed.
      WorkInstruction targetWi = ufv.getNextWorkInstruction();
      assertNotNull("Target WI does not exist", targetWi);
      targetWiKey = targetWi.getPrimaryKey();

      // Set the 01XY000002 reefer to want power
      modelUnit = excelModel.getUnits().findByNameKey("01XY000002");
      ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
      assertNotNull("Ufv does not exist", ufv);

      ufv.getUfvUnit().updateOnPowerStatus(false, true, false);
      Container ctr = Container.findContainer(modelUnit.getUnitId());
      LOGGER.debug("Cntr eq reefer type: " + ctr.getEqRfrType());
      LOGGER.debug("Unit is on power: " + ufv.getUfvUnit().getUnitIsPowered());
      LOGGER.debug("Unit wants power: " + ufv.getUfvUnit().getUnitWantPowered());

    } finally {
      endHibernate();
    }

    // No reefer slot is free, so the reefer cannot be rehandled; isSchedulingRequired must be
    // false.
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    // the solver should be blocked from generating a schedule in this scenario
    assertFalse("No schedule should have been generated", results.isSchedulingRequired());

    startHibernateWithAscUser();
    try {
      //TODO There should be an WI error event in ServiceEvent table
      WorkInstruction targetWi = WorkInstruction.hydrate(targetWiKey);
      // SYSTEM_BYPASS on the target WorkInstruction, plus the CHE_SCHEDULE_ERROR event matched by
      // description, is how the blocked move shows up.
      WiSuspendStateEnum suspendState = targetWi.getWiSuspendState();
      assertTrue(WiSuspendStateEnum.SYSTEM_BYPASS.equals(suspendState)); // todo can we get better tagging of this bypass (attribute named something like "bypassedByAscid")
      assertEventWithDescriptionExists(targetWi.getPrimaryKey(),
                                       "This move is below a blocked reefer or hazard move (rehandle FTD) - WI is bypassed",
                                       EventEnum.CHE_SCHEDULE_ERROR);
    } finally {
      endHibernate();
    }

  }



  /**
   * When a HAZARD container is on FTD and some berth moves are located under it,
   * those moves have to stay put. Bypass the relevant container
   *
   * @throws Exception
   */
  public void testRehandleHazardFTD() throws Exception {
    LOGGER.setLevel(Level.DEBUG);
    String filepath = getDataPathForTest("testRehandleHazardFTD");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    LOGGER.debug("Update container so it wants power");

    Serializable targetWiKey = null;
    startHibernateWithAscUser();
    try {

      // Remove allocation
      YardTestUtils.removeAllAllocationRangesForBlock(blockGkey);

      // Setup the target move to get the service event
      ControlTestUtils.purgeAllServiceEventsAndAlarms();

      // Find the WI of the 01XY000001 move (target move)
      IAscUnit modelUnit = excelModel.getUnits().findByNameKey("01XY000001");
      Serializable ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
      assertNotNull("Target ufv does not exist", ufv);
      WorkInstruction targetWi = ufv.getNextWorkInstruction();
      assertNotNull("Target WI does not exist", targetWi);
      targetWiKey = targetWi.getPrimaryKey();

      // Set the 01XY000002 to be HAZARD
      modelUnit = excelModel.getUnits().findByNameKey("01XY000002");
      ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
      assertNotNull("Ufv does not exist", ufv);
      ControlTestUtils.attachHazardsToUnit(ufv, "4.1", "1567");
    } finally {
      endHibernate();
    }

    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    // The first run uses a provider with bypass turned off: no schedule, and the target
    // WorkInstruction must not be bypassed. The later runs use the default provider through
    // runAscidScheduler and expect SYSTEM_BYPASS.
    configProvider.setShouldBypassMoveBlockedByReeferOrHazard(false);
    AscSchedulerTestResults results = runAscidSchedulerWithSolveContext(createSolveContext(blockGkey, configProvider));

    // the solver should be blocked from generating a schedule in this scenario
    assertFalse("No schedule should have been generated", results.isSchedulingRequired());

    startHibernateWithAscUser();
    try {
      WorkInstruction targetWi = WorkInstruction.hydrate(targetWiKey);
      WiSuspendStateEnum suspendState = targetWi.getWiSuspendState();
      assertFalse(WiSuspendStateEnum.SYSTEM_BYPASS.equals(suspendState));
      // Events are cleared between runs so each event check sees only the events from the run just
      // before it.
      ControlTestUtils.purgeAllServiceEventsAndAlarms();
    } finally {
      endHibernate();
    }

    // Second run, default configuration: the same block state now ends with the target move
    // bypassed.
    results = runAscidScheduler(blockGkey);
    // the solver should be blocked from generating a schedule in this scenario
    assertFalse("No schedule should have been generated", results.isSchedulingRequired());


    startHibernateWithAscUser();
    try {
      WorkInstruction targetWi = WorkInstruction.hydrate(targetWiKey);
      WiSuspendStateEnum suspendState = targetWi.getWiSuspendState();
      assertTrue(WiSuspendStateEnum.SYSTEM_BYPASS.equals(suspendState)); // todo can we get better tagging of this bypass (attribute named something like "bypassedByAscid")

      assertEventWithDescriptionExists(targetWi.getPrimaryKey(),
                                       "This move is below a blocked reefer or hazard move (rehandle FTD) - WI is bypassed",
                                       EventEnum.CHE_SCHEDULE_ERROR);
      ControlTestUtils.purgeAllServiceEventsAndAlarms();

      // Move the hazard to 01XY000003 and reset the bypass
      IAscUnit modelUnit = excelModel.getUnits().findByNameKey("01XY000002");
      Serializable ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
      ControlTestUtils.clearHazardsInUnit(ufv);

      modelUnit = excelModel.getUnits().findByNameKey("01XY000003");
      ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
      assertNotNull("Ufv does not exist", ufv);
      ControlTestUtils.attachHazardsToUnit(ufv, "4.1", "1567");
      // Without this reset, the SYSTEM_BYPASS left by the second run would pass the third check
      // whether or not that run bypassed the move.
      targetWi.updateWiSuspendState(WiSuspendStateEnum.NONE);
    } finally {
      endHibernate();
    }

    results = runAscidScheduler(blockGkey);
    // the solver should be blocked from generating a schedule in this scenario
    assertFalse("No schedule should have been generated", results.isSchedulingRequired());

    startHibernateWithAscUser();
    try {
      WorkInstruction targetWi = WorkInstruction.hydrate(targetWiKey);
      WiSuspendStateEnum suspendState = targetWi.getWiSuspendState();
      assertTrue(WiSuspendStateEnum.SYSTEM_BYPASS.equals(suspendState)); // todo can we get better tagging of this bypass (attribute named something like "bypassedByAscid")
      assertEventWithDescriptionExists(targetWi.getPrimaryKey(),
                                       "This move is below a blocked reefer or hazard move (rehandle FTD) - WI is bypassed",
                                       EventEnum.CHE_SCHEDULE_ERROR);
    } finally {
      endHibernate();
    }
  }

  /**
   * Rehandles a unit whose only allocation range is blocked and checks the service event raised
   * for rehandling a unit without an allocation range.
   *
   * @throws Exception
   */
  public void testRehandleNoAllocations() throws Exception {
    LOGGER.setLevel(Level.DEBUG);
    String filepath = getDataPathForTest("testDeckOutOfAlloc");
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    final Serializable blockGkey = writeModelToDatabase(excelModel);
    // The row and column pairs name two stacks. 16/4 is where the temporary allocation is placed,
    // and the stowed container pair 5/1 is the expected landing spot in step 5.
    final int rowWithAllocation = 16;
    final int colWithAllocation = 4;
    final int rowWithStowedContainer = 5;
    final int colWithStowedContainer = 1;

    PersistenceTemplate pt;
    MessageCollector msg;

    // The try/finally puts STKMTY back to 70 even if an assertion fails, because decking penalty
    // changes persist beyond this test.
    try {
      // STEP 1 -- refine penalty
      pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          // refine, not empty stack
          Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
          // TIMRHO is set to 10 before any run, so every scheduler run in this test decks with
          // that penalty.
          updatedPenaltiesMap.put("TIMRHO", "10");
          ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
        }
      });
      assertFalse("testRehandleNoAllocations(): refine penalty", msg.containsMessage());


      // STEP 2 -- purge allocations and look for errors in schedule
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          // Allocations are removed inside the transaction, before the target move and the
          // rehandle unit are looked up.
          YardTestUtils.removeAllAllocationRangesForBlock(blockGkey);
          // Setup the target move to get the service event
          ControlTestUtils.purgeAllServiceEventsAndAlarms();

          // Find the WI of the 01XY000001 move (target move)
          IAscUnit modelUnit = excelModel.getUnits().findByNameKey("01XY000001");
          Serializable ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
          UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
          assertNotNull("Target ufv does not exist", ufv);
          WorkInstruction targetWi = ufv.getNextWorkInstruction();
          assertNotNull("Target WI does not exist", targetWi);
          // The casts to Long match the primitive long fields; a key of another type would throw
          // ClassCastException here.
          _targetWiKey = (Long) targetWi.getPrimaryKey();

          // Set the 01XY000002 to be rehandle
          modelUnit = excelModel.getUnits().findByNameKey("01XY000002");
          _rehandleUfvGKey = (Long) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
          UnitFacilityVisit rehandleUfv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, _rehandleUfvGKey);

          // Create a "dummy" range to place the rehandle move into
          StackBlock block = StackBlock.hydrate(blockGkey);
          // The range spans one stack from the block's minimum to its maximum tier. Its 16/4
          // values match the bay 16 and cell 4 the rehandle is expected to reach in step 4.
          BlockRange rangeForAllocation = new BlockRange(block, 16, 16, 4, 4, (int) block.getMinTier(), (int) block.getMaxTier()); // unit allocation range

          // Add the dummy stow allocation
          YardTestUtils.createTestAllocationGroupForUfvWithRange(rehandleUfv, rangeForAllocation);

          // Add a block status to emulate a stow allocation
          YardTestUtils.findOrCreateStackStatusForRange(block, 16L, 16L, 4L, 4L,
                                                        StackStatusUtils.getStatusCharsForTempBlocked("X     ",
                                                                                                      true));
        }
      });
      assertFalse("testRehandleNoAllocations(): 1", msg.containsMessage());
      // A schedule must still be produced, with the rehandle decked outside any allocation.
      AscSchedulerTestResults results = runAscidScheduler(blockGkey);

      assertTrue("Schedule should have been generated", results.isSchedulingRequired());


      // STEP 3 - see that service event to WI was released
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          WorkInstruction targetWi = WorkInstruction.hydrate(_targetWiKey);
          WiSuspendStateEnum suspendState = targetWi.getWiSuspendState();
          // Not BYPASS, yet the CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION event is expected. This
          // event is keyed on the rehandled unit's UnitFacilityVisit gkey, not on the target
          // WorkInstruction key.
          assertFalse(WiSuspendStateEnum.BYPASS.equals(suspendState));

          assertEventWithDescriptionExists(_rehandleUfvGKey,
                                           "Che rehandled a unit which did not have an allocation range in the block served by this Che",
                                           EventEnum.CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION);

          ControlTestUtils.purgeAllServiceEventsAndAlarms();
        }
      });
      assertFalse("testRehandleNoAllocations(): 2", msg.containsMessage());


      // STEP 4 - remove the block status
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          StackBlock block = StackBlock.hydrate(blockGkey);
          // Purges stack status over every row of the block's maximum column. The next run is then
          // expected to deck the rehandle at bay 16, cell 4.
          YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMaxColumn(), block.getMaxColumn());
        }
      });
      assertFalse("testRehandleNoAllocations(): 3", msg.containsMessage());
      results = runAscidScheduler(blockGkey);

      assertTrue("Schedule should have been generated", results.isSchedulingRequired());

      // A new rehandle should be up on the board putting the container on another spot
      IAscModel resultsModel = results.getResultsModel();
      assertEquals(2, resultsModel.getMoves().size());
      for (IAscMove move : resultsModel.getMoves()) {
        // Only the first REHANDLE move is checked; the loop breaks after it, and moves with other
        // purposes are skipped.
        if (WaMovePurposeEnum.REHANDLE.equals(move.getMovePurpose())) {
          assertEquals(16, move.getEndWaypoint().getCoordinates().getBayIndex());
          assertEquals(4, move.getEndWaypoint().getCoordinates().getCellIndex());
          break;
        }
      }


      // STEP 5 -- set penalty for stack empty to high and look for errors in schedule
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          // TOTALLY RESTRICTED
          Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
          // STKMTY gets the totally restricting penalty string from DeckingProblemData. The
          // rehandle is then expected at bay 5, cell 1, tier 2, on top of the stowed container
          // instead of in stack 16/4.
          updatedPenaltiesMap.put("STKMTY", DeckingProblemData.getStringForTotallyRestrictingPenalty());
          ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
        }
      });
      assertFalse("testRehandleNoAllocations(): XXXXX penalty", msg.containsMessage());

      results = runAscidScheduler(blockGkey);

      // A new rehandle should be up on the board putting the container on another spot, on top of a stowed container
      assertTrue("Schedule should have been generated", results.isSchedulingRequired());
      resultsModel = results.getResultsModel();
      assertEquals(2, resultsModel.getMoves().size());
      for (IAscMove move : resultsModel.getMoves()) {
        if (WaMovePurposeEnum.REHANDLE.equals(move.getMovePurpose())) {
          assertEquals(rowWithStowedContainer, move.getEndWaypoint().getCoordinates().getBayIndex());
          assertEquals(colWithStowedContainer, move.getEndWaypoint().getCoordinates().getCellIndex());
          assertEquals(2, move.getEndWaypoint().getCoordinates().getTierIndex());
          break;
        }
      }

      // STEP 6 - see that service event to WI was released
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          WorkInstruction targetWi = WorkInstruction.hydrate(_targetWiKey);
          WiSuspendStateEnum suspendState = targetWi.getWiSuspendState();
          assertFalse(WiSuspendStateEnum.BYPASS.equals(suspendState));

          // The same no-allocation event must be raised again, because the new landing spot is
          // also outside the unit's allocation.
          assertEventWithDescriptionExists(_rehandleUfvGKey,
                                           "Che rehandled a unit which did not have an allocation range in the block served by this Che",
                                           EventEnum.CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION);

          ControlTestUtils.purgeAllServiceEventsAndAlarms();
        }
      });
      assertFalse("testRehandleNoAllocations(): 2", msg.containsMessage());
    } finally {
      // STEP 7 -- reset decking rules.  set stack empty to something reasonable
      pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
          // STKMTY is reset to 70, replacing the restricting value set in step 5.
          updatedPenaltiesMap.put("STKMTY", "70");
          ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
        }
      });
      assertFalse("testRehandleNoAllocations(): finally", msg.containsMessage());
    }
  }

  /**
   * Runs steps 1 to 3 and step 7 of testRehandleNoAllocations on the reefer sheet. It stops after
   * checking that the no-allocation event exists for the rehandled reefer.
   */
  public void testRehandleReeferNoAllocations() throws Exception {
    LOGGER.setLevel(Level.DEBUG);
    String filepath = getDataPathForTest("testDeckReeferOutOfAlloc");
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    final Serializable blockGkey = writeModelToDatabase(excelModel);
    final int rowWithAllocation = 16;
    final int colWithAllocation = 4;
    final int rowWithStowedContainer = 5;
    final int colWithStowedContainer = 1;

    PersistenceTemplate pt;
    MessageCollector msg;

    try {
      // STEP 1 -- refine penalty
      pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          // refine, not empty stack
          Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
          updatedPenaltiesMap.put("TIMRHO", "10");
          ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
        }
      });
      assertFalse("testRehandleNoAllocations(): refine penalty", msg.containsMessage());


      // STEP 2 -- purge allocations and look for errors in schedule
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          // Same set-up as testRehandleNoAllocations: allocations removed, events cleared, target
          // and rehandle keys stored in the fields, and a blocked 16/4 allocation added.
          YardTestUtils.removeAllAllocationRangesForBlock(blockGkey);
          // Setup the target move to get the service event
          ControlTestUtils.purgeAllServiceEventsAndAlarms();

          // Find the WI of the 01XY000001 move (target move)
          IAscUnit modelUnit = excelModel.getUnits().findByNameKey("01XY000001");
          Serializable ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
          UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
          assertNotNull("Target ufv does not exist", ufv);
          WorkInstruction targetWi = ufv.getNextWorkInstruction();
          assertNotNull("Target WI does not exist", targetWi);
          _targetWiKey = (Long) targetWi.getPrimaryKey();

          // Set the 01XY000002 to be rehandle
          modelUnit = excelModel.getUnits().findByNameKey("01XY000002");
          _rehandleUfvGKey = (Long) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
          UnitFacilityVisit rehandleUfv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, _rehandleUfvGKey);

          // Create a "dummy" range to place the rehandle move into
          StackBlock block = StackBlock.hydrate(blockGkey);
          BlockRange rangeForAllocation = new BlockRange(block, 16, 16, 4, 4, (int) block.getMinTier(), (int) block.getMaxTier()); // unit allocation range

          // Add the dummy stow allocation
          YardTestUtils.createTestAllocationGroupForUfvWithRange(rehandleUfv, rangeForAllocation);

          // Add a block status to emulate a stow allocation
          YardTestUtils.findOrCreateStackStatusForRange(block, 16L, 16L, 4L, 4L,
                                                        StackStatusUtils.getStatusCharsForTempBlocked("X     ",
                                                                                                      true));
        }
      });
      assertFalse("testRehandleNoAllocations(): 1", msg.containsMessage());

      // Unlike the dry-cargo test, the schedule is not inspected here; only the flag, the suspend
      // state and the event are checked.
      AscSchedulerTestResults results = runAscidScheduler(blockGkey);
      assertTrue("Schedule should have been generated", results.isSchedulingRequired());


      // STEP 3 - see that service event to WI was released
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          WorkInstruction targetWi = WorkInstruction.hydrate(_targetWiKey);
          WiSuspendStateEnum suspendState = targetWi.getWiSuspendState();
          assertFalse(WiSuspendStateEnum.BYPASS.equals(suspendState));

          assertEventWithDescriptionExists(_rehandleUfvGKey,
                                           "Che rehandled a unit which did not have an allocation range in the block served by this Che",
                                           EventEnum.CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION);

          ControlTestUtils.purgeAllServiceEventsAndAlarms();
        }
      });
      assertFalse("testRehandleNoAllocations(): 2", msg.containsMessage());
    } finally {
      // STEP 7 -- reset decking rules.  set stack empty to something reasonable
      pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      // Puts STKMTY back to 70 even when an earlier step failed. TIMRHO keeps the value set in
      // step 1.
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
          updatedPenaltiesMap.put("STKMTY", "70");
          ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
        }
      });
      assertFalse("testRehandleNoAllocations(): finally", msg.containsMessage());
    }
  }



  public void testRehandlingDryReeferAvailReeferStack() throws Exception {
    LOGGER.setLevel(Level.DEBUG);
    String filepath = getDataPathForTest("testRehandlingDryReeferAvailReeferStack");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    LOGGER.debug("Update container so it wants power");

    startHibernateWithAscUser();
    try {

      // Set the 01XY000002 reefer to be powered off
      IAscUnit modelUnit = excelModel.getUnits().findByNameKey("01XY000002");
      Serializable ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
      assertNotNull("Ufv does not exist", ufv);
      // All three power flags are false, so the reefer is treated as dry, not live. One rehandle
      // is still expected when a reefer slot is free.
      ufv.getUfvUnit().updateOnPowerStatus(false, false, false);

      Container ctr = Container.findContainer(modelUnit.getUnitId());
      LOGGER.debug("Cntr eq reefer type: " + ctr.getEqRfrType());
      LOGGER.debug("Unit is on power: " + ufv.getUfvUnit().getUnitIsPowered());
      LOGGER.debug("Unit wants power: " + ufv.getUfvUnit().getUnitWantPowered());

    } finally {
      endHibernate();
    }

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    IAscModel resultsModel = results.getResultsModel();
    assertNotNull(resultsModel);
    assertEquals(2, resultsModel.getMoves().size());
    assertEquals(1, countRehandles(resultsModel));
  }

  public void testRehandlingDryReeferNoAvailReeferStack() throws Exception {
    LOGGER.setLevel(Level.DEBUG);
    String filepath = getDataPathForTest("testRehandlingDryReeferNoAvailReeferStack");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    LOGGER.debug("Update container so it wants power");

    startHibernateWithAscUser();
    try {

      // Set the 01XY000002 reefer to not require power
      IAscUnit modelUnit = excelModel.getUnits().findByNameKey("01XY000002");
      Serializable ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
      assertNotNull("Ufv does not exist", ufv);
      // Here the unit is changed with updateRequiresPower(false), not with power flags. The run
      // must still produce one rehandle even with no reefer slot free.
      ufv.getUfvUnit().updateRequiresPower(false);
      Container ctr = Container.findContainer(modelUnit.getUnitId());
      LOGGER.debug("Cntr eq reefer type: " + ctr.getEqRfrType());
      LOGGER.debug("Unit is on power: " + ufv.getUfvUnit().getUnitIsPowered());
      LOGGER.debug("Unit wants power: " + ufv.getUfvUnit().getUnitWantPowered());

    } finally {
      endHibernate();
    }

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    IAscModel resultsModel = results.getResultsModel();
    assertNotNull(resultsModel);
    assertEquals(2, resultsModel.getMoves().size());
    assertEquals(1, countRehandles(resultsModel));
  }

  /**
   * Uses the unplugged reefer sheet but powers the reefer on before a plain model read.
   */
  public void testRehandlingPluggedReefer() throws Exception {
    String filepath = getDataPathForTest("testRehandlingPluggedReefer");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    startHibernateWithAscUser();
    try {
      IAscUnit modelUnit = excelModel.getUnits().findByNameKey("01XY000002");
      Serializable ufvGkey = (Serializable) modelUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
      assertNotNull("Ufv does not exist", ufv);
      ControlTestUtils.powerOnReefer(ufv);
    } finally {
      endHibernate();
    }
    IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
    // Both moves are read as blocked while one rehandle row is stored, so a plugged reefer keeps
    // the move below it waiting.
    assertBlockedMoveCount(2, dbModel);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
  }

  public void testRehandleTankContainer() throws Exception {
    String filepath = getDataPathForTest("testRehandleTankContainer");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    // Only the results model is taken; assertSuccess is not called in this test.
    IAscModel dbModel = runAscidScheduler(blockGkey).getResultsModel();
    assertRehandle(dbModel, "01XY000002");
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
  }


  /**
   * Verify that a rehandle container is not placed above an outbound yard move.
   * container 01XY000002 needs to be rehandled, but it cannot land on the stack of 01XY000003
   * @throws Exception
   */
  public void testDoNotDeckRehandleOnTopOfOutboundMove() throws Exception {
    String filepath = getDataPathForTest("testDoNotDeckRehandleOnTopOfOutboundMove");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    IAscModel dbModel = runAscidScheduler(blockGkey).getResultsModel();
    // Three stored moves. The rehandle's end waypoint must not be in the same stack as the start
    // of the outbound move of 01XY000003.
    assertAscMoveCountInDatabase(3, blockGkey);
    assertRehandle(dbModel, "01XY000002");
    IAscMove rehandle = dbModel.findFirstMoveForUnit("01XY000002");
    IAscMove outbound = dbModel.findFirstMoveForUnit("01XY000003");
    assertFalse("rehandle should not be decked on top of outbound move", rehandle.getEndWaypoint().isSameStack(outbound.getStartWaypoint()));
  }

  /**
   * Don't rehandle to a bay we have just visited.
   * The rehandle of 01XY000002 must not be decked to bay 1.
   *
   * @throws Exception
   */
  public void testDoNotDeckRehandleInSameBay() throws Exception {
    String filepath = getDataPathForTest("testDoNotDeckRehandleInSameBay");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    IAscModel dbModel = runAscidScheduler(blockGkey).getResultsModel();
    // Five stored moves. The rehandle of 01XY000002 may go anywhere except bay index 1.
    assertAscMoveCountInDatabase(5, blockGkey);
    assertRehandle(dbModel, "01XY000002");
    IAscMove rehandle = dbModel.findFirstMoveForUnit("01XY000002");
    assertFalse("rehandle should not be decked to bay 1", rehandle.getEndWaypoint().getCoordinates().getBayIndex() == 1);
  }


  /**
   * test that unassociate work instructions can be revert a rehandle wi to the existed wi
   * This test case is based on test1.
   * @throws java.lang.Exception
   */
  public void testRehandleRevertWi() throws Exception {
    String filepath = getDataPathForTest("testRehandleRevertWi");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    assertEquals(2, excelModel.getUnits().size());
    assertEquals(1, excelModel.getMoves().size());
    assertEquals(0, countRehandles(excelModel));

    // Run solver
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    // Check results
    IAscModel resultsModel = results.getResultsModel();
    assertEquals(2, resultsModel.getMoves().size());
    assertEquals(1, countRehandles(resultsModel));
    assertRehandle(resultsModel, "01XY000002");
    // Collects the AscMove gkeys of the first run, so their rows can be looked up again after the
    // second run.
    ArrayList<Serializable> gkeyList = new ArrayList<>();
    for (IAscMove move : results.getResultsModel().getMoves()) {
      // Each move in the results model is expected to have an assigned worker, since its name key
      // is read while logging.
      LOGGER.debug("Move: " + move.getNameKey() + "; WI gkey: " + move.getWiGkey() +
          " assigned ASC" + move.getAssignedWorker().getNameKey());

      startHibernateWithAscUser();
      try {
        AscMove ascMove = AscMove.get(move.getMoveGkey());

        if (ascMove != null) {
          gkeyList.add(ascMove.getAscmoveGkey());
          LOGGER.debug(" AscMove " + ascMove.getAscmoveGkey() + "; related WI: " + ascMove.getAscmoveRelatedWiGkey());
          WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
          if (wa != null) {
            LOGGER.debug("Found WorkAssignment; status: " + wa.getWorkassignmentStatusEnum());
          } else {
            LOGGER.debug("No WorkAssignment found");
          }
        }
      } finally {
        endHibernate();
      }
    }

    // Expected move execute first is 01XY000001 since it is an outbound move
    IAscUnit asc = results.getResultsModel().getUnits().findByNameKey("01XY000001");
    // The first move of the outbound unit 01XY000001, whose WorkInstruction is deleted below.
    IAscMove move = asc.getMoves().get(0);
    assertNotNull(move);

    // Delete scheduled WI to simulate user rejected it on TOS canvas
    startHibernateWithAscUser();
    try {
      Serializable gkey = null;
      // Uses the related WorkInstruction gkey when the move carries one as a Long; otherwise it
      // falls back to the move's own WorkInstruction gkey.
      if (move.containsOptionalProperty("RELATED_WORK_INSTRUCTION_GKEY", Long.class)) {
        gkey = (Serializable) move.getOptionalProperty("RELATED_WORK_INSTRUCTION_GKEY");
      }
      else {
        gkey = move.getWiGkey();
      }
      assertNotNull(gkey);
      WorkInstruction wi = WorkInstruction.hydrate(gkey);
      assertNotNull("work instruction cannot be null", wi);

      LOGGER.debug("WI move stage: "+wi.getWiMoveStage());

      // Deleting the scheduled WorkInstruction stands for the user rejecting it. The following
      // dispatcher run is expected to hand the rehandle work assignment back to the original move.
      ArgoUtils.carefulDelete(wi);
    } finally {
      endHibernate();
    }

    // run che dispatcher to make rehandle wi back to original yard move and assign to 01XY000001
    runCheDispatcher();

    // Logs every move of the first run. The assertion inside the loop checks the work assignment
    // of the 01XY000001 move found above, so it must be PENDING_DISPATCH.
    for (IAscMove move1 : results.getResultsModel().getMoves()) {
      LOGGER.debug("Move: " + move1.getNameKey() + "; WI gkey: " + move1.getWiGkey()
                   + " assigned ASC" + move1.getAssignedWorker().getNameKey());
      startHibernateWithAscUser();
      try {
        AscMove ascMove = AscMove.get(move1.getMoveGkey());
        if (ascMove != null) {
          LOGGER.debug(" AscMove " + ascMove.getAscmoveGkey() + "; related WI: " + ascMove.getAscmoveRelatedWiGkey());
          WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
          if (wa != null) {
            LOGGER.debug("Found WorkAssignment; status: " + wa.getWorkassignmentStatusEnum());
          } else {
            LOGGER.debug("No WorkAssignment found");
          }
        }
      } finally {
        endHibernate();
      }

      // rehandle WA is assigned back to the original asc_move
      assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.PENDING_DISPATCH);
    }

    // Run scheduler again to see there isn't a new WA created.
    AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
    // The second run must find nothing to schedule, so reverting did not leave work that creates a
    // new work assignment.
    assertFalse("The solver should not have created a schedule", results2.isSchedulingRequired());

    // check WA is still there in database
    startHibernateWithAscUser();
    try {
      // Only logs whether each first-run AscMove and its work assignment still exist; nothing is
      // asserted.
      for (Serializable gkey : gkeyList) {
        AscMove ascMove = AscMove.get(gkey);
        if (ascMove != null) {
          WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
          if (wa != null) {
            LOGGER.debug("WorkAssignment still exists: " + gkey);
          }
        }
        else {
          LOGGER.debug("WorkAssignment " + gkey + " deleted");
        }
      }
    } finally {
      endHibernate();
    }
  }


  /**
   * Test two yard moves with two rehandles each.
   * The rehandle move of 01XY000008 is redirected to its origin and its work assignment is marked complete,
   * then the scheduler and the CHE dispatcher are run twice more.
   * @throws Exception
   */
  public void testTwoYardMovesWithTwoRehandlesEach() throws Exception {
    // Unit whose rehandle is redirected to its own starting stack and tier, and whose work
    // assignment is then marked complete.
    final String rehUnitID2 = "01XY000008";

    String filePath01 = getDataPathForTest("testTwoYardMovesWithTwoRehandlesEach");
    IAscModel model01 = AscTestUtils.readImminentDispatchModel(filePath01);
    Serializable block01 = writeModelToDatabase(model01);

    AscSchedulerTestResults results = runAscidScheduler(block01);
    results.assertSuccess();
    LOGGER.debug("ASC scheduler run 1");
    for (IAscMove move : results.getResultsModel().getMoves()) {
      LOGGER.debug("Move " + move.getMoveGkey() + " for unit " + move.getUnit().getUnitId() );
      startHibernateWithAscUser();
      try {
        AscMove ascMove = AscMove.get(move.getMoveGkey());
        // Setting the destination stack and tier to the origin makes this rehandle end where it
        // starts.
        if (ascMove.getUfv().getUfvUnit().getUnitId().equals(rehUnitID2)) {
          ascMove.setAscmoveDestYardStackGkey(ascMove.getAscmoveOriginYardStackGkey());
          ascMove.setAscmoveDestTier(ascMove.getAscmoveOriginTier());
        }
      } finally {
        endHibernate();
      }
    }

    runCheDispatcher();
    LOGGER.debug("Che dispatcher run 1");

    for (IAscMove move : results.getResultsModel().getMoves()) {
      LOGGER.debug("Move: " + move.getUnit().getUnitId() +
          "; sequence: " + move.getAssignedSequence() +
          " assigned ASC" + (move.getAssignedWorker() != null ? move.getAssignedWorker().getNameKey() : "<none>"));

      startHibernateWithAscUser();
      try {
        AscMove ascMove = AscMove.get(move.getMoveGkey());

        if (ascMove != null) {
          LOGGER.debug(" AscMove " + ascMove.getAscmoveGkey() + "; related WI: " + ascMove.getAscmoveRelatedWiGkey());
          WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
          if (wa != null) {
            LOGGER.debug(" Found WorkAssignment; status: " + wa.getWorkassignmentStatusEnum());
          }
          // After the first dispatch, the work assignment of 01XY000008's move is marked COMPLETED
          // and saved. The next runs then treat that rehandle as done.
          if (ascMove.getUfv().getUfvUnit().getUnitId().equals(rehUnitID2)){
            wa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
            HibernateApi.getInstance().save(wa);
            LOGGER.debug("Just marked the WA complete");
          }
        }
      } finally {
        endHibernate();
      }
    }

    // Runs two and three must succeed. The test only logs their moves and the state of the first
    // run's rows.
    AscSchedulerTestResults results2 = runAscidScheduler(block01);
    results2.assertSuccess();
    LOGGER.debug("ASC scheduler run 2");
    for (IAscMove move : results2.getResultsModel().getMoves()) {
      LOGGER.debug("Move " + move.getMoveGkey() + " for unit " + move.getUnit().getUnitId() );
    }

    runCheDispatcher();
    LOGGER.debug("Che dispatcher run 2");
    // Loops over the first run's results model again, so it logs the stored state of the AscMove
    // rows created by that run.
    for (IAscMove move : results.getResultsModel().getMoves()) {
      LOGGER.debug("Move: " + move.getUnit().getUnitId() +
          "; sequence: " + move.getAssignedSequence() +
          " assigned ASC" + (move.getAssignedWorker() != null ? move.getAssignedWorker().getNameKey() : "<none>"));
      startHibernateWithAscUser();
      try {
        AscMove ascMove = AscMove.get(move.getMoveGkey());

        if (ascMove != null) {
          LOGGER.debug(" AscMove " + ascMove.getAscmoveGkey() + "; related WI: " + ascMove.getAscmoveRelatedWiGkey());
          WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
          if (wa != null) {
            LOGGER.debug(" Found WorkAssignment; status: " + wa.getWorkassignmentStatusEnum());
          }
        }
      } finally {
        endHibernate();
      }
    }

    AscSchedulerTestResults results31 = runAscidScheduler(block01);
    results31.assertSuccess();
    LOGGER.debug("ASC scheduler run 3");
    for (IAscMove move : results31.getResultsModel().getMoves()) {
      LOGGER.debug("Move " + move.getMoveGkey() + " for unit " + move.getUnit().getUnitId());
    }

    runCheDispatcher();
    LOGGER.debug("Che dispatcher run 3");
    for (IAscMove move : results.getResultsModel().getMoves()) {
      LOGGER.debug("Move: " + move.getUnit().getUnitId() +
          "; sequence: " + move.getAssignedSequence() +
          " assigned ASC" + (move.getAssignedWorker() != null ? move.getAssignedWorker().getNameKey() : "<none>"));
      startHibernateWithAscUser();
      try {
        AscMove ascMove = AscMove.get(move.getMoveGkey());

        if (ascMove != null) {
          LOGGER.debug(" AscMove " + ascMove.getAscmoveGkey() + "; related WI: " + ascMove.getAscmoveRelatedWiGkey());
          WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
          if (wa != null) {
            LOGGER.debug(" Found WorkAssignment; status: " + wa.getWorkassignmentStatusEnum());
          }
        }
      } finally {
        endHibernate();
      }
    }

  }

  /**
  * Verify that intrastack moves are never scheduled before transferouts
  * when the destination of the transfer out is just outside the block
  *
  * @throws Exception
  */
  public void testToCheckIntraStackMoveIsCompletedBeforeTransferOut() throws Exception {
    String filepath = getDataPathForTest("testToCheckIntraStackMoveIsCompletedBeforeTransferOut");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    // Two stored moves for the block: one SPLIT_INTRASTACK and one TRANSFER_OUT.
    assertAscMoveCountInDatabase(2, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

    IAscModel ascModel = results.getResultsModel();

    List<IAscMove> list = ascModel.getUnits().findByNameKey("01XY000001").getMoves();

    // Both moves belong to 01XY000001. The test takes index 0 as the intrastack and index 1 as the
    // transfer out, relying on that order in the unit's move list.
    Serializable intrastackMoveGkey = list.get(0).getMoveGkey();
    Serializable transferOutMoveGkey = list.get(1).getMoveGkey();

    runCheDispatcher();

    // Simulate the Intrastack WA has been rejected in TOS, same as Che Dispatch has failed
    // Status will be UNKNOWN in Che Dispatch Integration Test
    assertWaStatusUnknown(intrastackMoveGkey);

    startHibernateWithAscUser();
    try {
      AscMove moveEntity = AscMove.get(intrastackMoveGkey);
      WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
      Date commandsUpdatedTime = Calendar.getInstance().getTime();
      // Rejects the intrastack work assignment through the task handlers with the current time;
      // the last argument is null.
      _ascTasks.processAscOrderRejected(wa, commandsUpdatedTime, null);
    } finally {
      endHibernate();
    }

    runCheDispatcher();

    // Simulate the success of Transfer Out after Intrastack has been rejected
    assertWaStatusForAscMove(intrastackMoveGkey, WaStatusEnum.REJECTED);
    // After the rejection, the intrastack stays REJECTED and the transfer out becomes
    // PENDING_DISPATCH.
    assertWaStatusForAscMove(transferOutMoveGkey, WaStatusEnum.PENDING_DISPATCH);
    startHibernateWithAscUser();
    try {
      AscMove transferOut = AscMove.get(transferOutMoveGkey);
      // A start time of now and an end time 50,000 ms later make the transfer out look underway
      // before the next dispatcher run.
      transferOut.setAscmoveStartTime(new Date());
      transferOut.setAscmoveEndTime(new Date(System.currentTimeMillis() + 50000));
    } finally {
      endHibernate();
    }

    runCheDispatcher();
    assertWaStatusForAscMove(intrastackMoveGkey, WaStatusEnum.REJECTED);
    assertWaStatusForAscMove(transferOutMoveGkey, WaStatusEnum.PENDING_DISPATCH);

    // Run the ASC Scheduler again and verify the Intrastack move has not been rescheduled yet
    AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);

    results2.assertSuccess();
    // The run succeeds but finds no moves to schedule, so the rejected intrastack is not scheduled
    // again while the transfer out is underway.
    assertFalse("no moves should be detected, scheduler should not run", results2.isSchedulingRequired());
  }

  /*
  * Verify that new rehandles are not scheduled for ongoing moves.
  * In this scenario the transfer out move of 01KI000006 is ongoing.
  */
  public void testRehandleIsNotScheduledForOngoingMove() throws Exception {
    IAscMove move006 = null;
    String filepath = getDataPathForTest("testRehandleIsNotScheduledForOngoingMove");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    final Serializable blockGkey = writeModelToDatabase(excelModel);

    // Two stored moves, both transfer outs, before any run.
    assertAscMoveCountInDatabase(2, blockGkey);

    // get the two transfer out moves in the test data
    assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

    // set the initiated flag to true for the move of unit 01KI000006
    Serializable gkey000006 = (Serializable) excelModel.findFirstMoveForUnit("01KI000006").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
    IAscMove ongoingMove = excelModel.findFirstMoveForUnit("01KI000006");
    assertNotNull("No asc moves found", ongoingMove);
    // The sheet already marks this move as in progress. The stored row also gets its initiated
    // flag before the run.
    assertTrue("Asc move for unit 01KI000006 is not an ongoing - ", ongoingMove.isMoveInProgress());

    startHibernateWithAscUser();
    try {
      AscMove ascMove = AscMove.get(gkey000006);
      if (ascMove != null) {
        ascMove.setAscmoveIsInitiated(true);
      }
    } finally {
      endHibernate();
    }

    // Run the ASC Scheduler and verify no rehandles
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);

    results.assertSuccess();
    // The counts are unchanged after the run: still 2 moves and no rehandle, so the ongoing move
    // got no new rehandle.
    assertAscMoveCountInDatabase(2, blockGkey);
    assertAscMoveCountInDatabase(0, WaMovePurposeEnum.REHANDLE, blockGkey);
  }

  /*
  * checks whether the work assignment of a move has status UNKNOWN in database
  */
  protected boolean isWaStatusUnknown(Serializable inAscMoveGkey) {
    // Opens and closes its own session, so callers use it outside any open session. The return
    // inside the try still runs the finally that ends the session.
    startHibernateWithAscUser();
    try {
      AscMove moveEntity = AscMove.get(inAscMoveGkey);
      assertNotNull("cannot locate AscMove gkey=" + inAscMoveGkey, moveEntity);
      WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
      assertNotNull("cannot locate work assignment for " + moveEntity, wa);
      return WaStatusEnum.UNKNOWN.equals(wa.getWorkassignmentStatusEnum());
    } finally {
      endHibernate();
    }
  }

  /**
   * returns the number of ASCMove entities found in the model with move-purpose rehandle
   *
   * @param inModel ASC Model
   * @return number of rehandles
   */
  private static int countRehandles(IAscModel inModel) {
    // Counts moves whose purpose is REHANDLE through countMoves.
    return countMoves(inModel, WaMovePurposeEnum.REHANDLE);
  }


  /**
   * Assert that there is only one move for the given unit
   * and that move has move purpose 'rehandle'
   */
  private static void assertRehandle(IAscModel inModel, String inUnitId) {
    // The unit must exist, have exactly one move, and that move's purpose must be REHANDLE; a unit
    // with a second move fails even when one of them is a rehandle.
    IAscUnit myUnit = inModel.getUnits().findByNameKey(inUnitId);
    assertNotNull("can't find unit " + inUnitId, myUnit);
    assertEquals("expecting exactly one move for unit " + myUnit, 1, myUnit.getMoves().size());
    IAscMove rehandleMove = myUnit.getMoves().get(0);
    assertTrue("move purpose must be rehandle for: " + myUnit, rehandleMove.getMovePurpose().equals(WaMovePurposeEnum.REHANDLE));
  }

  /**
   * Dispatch rehandles through the CHE dispatcher and assert they reach the
   * background queue
   */
  private void dispatchAndAssertRehandleQueue(@NotNull IAscModel inModel, @NotNull String inUnitId) throws Exception {
    // Finds the first move of the unit in the given model, runs the CHE dispatcher once, then
    // checks the stored AscMove and its work assignment inside one session.
    IAscMove myMove = inModel.findFirstMoveForUnit(inUnitId);
    assertNotNull("can't find BasicASCMove for unit " + inUnitId, myMove);
    runCheDispatcher();
    startHibernateWithAscUser();
    try {
      AscMove rehandleMove = AscMove.get(myMove.getMoveGkey());
      assertNotNull("can't find rehandle move for unit " + inUnitId, rehandleMove);
      WorkAssignment wa = rehandleMove.getAscmoveWorkAssignment();
      // UNKNOWN is taken as dispatched, and the work assignment must carry the REHANDLE purpose.
      assertEquals("move should be dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
      assertEquals("Expected a rehandle move ", WaMovePurposeEnum.REHANDLE, wa.getWorkassignmentMovePurposeEnum());

      // Each WorkInstruction tied to the work assignment must be on the background work queue.
      // completeAscMoveWithTaskHandlers runs once per WorkInstruction found, for the same AscMove.
      List<WorkInstruction> workInstructions = WorkInstruction.findAssociatedWorkInstruction(rehandleMove.getAscmoveWorkAssignmentGkey());
      for (WorkInstruction rehandleWi : workInstructions) {
        assertNotNull("can't find rehandle work instruction for unit " + inUnitId, rehandleWi);

        String rehandleWqName = rehandleWi.getWiWorkQueue().getWqName();
        assertEquals("expecting rehandle queue " + WorkQueue.getBackgroundWqName(), WorkQueue.getBackgroundWqName(), rehandleWqName);

        completeAscMoveWithTaskHandlers(rehandleMove.getAscmoveGkey());
      }
    } finally {
      endHibernate();
    }
  }

  /**
   * Fails the test when findServiceEventEntity returns null for the given entity key, event type
   * and description prefix.
   */
  private void assertEventWithDescriptionExists(Serializable inRelatedEntityKey,
                                                @NotNull String inEventDescription, EventEnum inEventEnum) {
    Event serviceEventEntity = findServiceEventEntity(inRelatedEntityKey, inEventEnum, inEventDescription);
    assertNotNull(serviceEventEntity);
  }

  /**
   * The event type must exist for the enum id. The query then searches EventFieldChange rows for
   * the alarm description field whose new value starts with the given text, whose event has that
   * type and whose event's related entity gkey is the given key.
   */
  private Event findServiceEventEntity(Serializable inRelatedEntityKey, EventEnum inEventEnum, @NotNull String inEventDescription) {
    EventType eventType = EventType.findEventType(inEventEnum.getId());
    assertNotNull(eventType);

    DomainQuery dq = QueryUtils.createDomainQuery("EventFieldChange")
                               .addDqPredicate(PredicateFactory
                                                   .eq(ServicesField.EVNTFC_METAFIELD_ID, ArgoField.ECALARM_DESCRIPTION.getFieldId()))
                               .addDqPredicate(PredicateFactory.like(ServicesField.EVNTFC_NEW_VAL, inEventDescription
                                   + "%"))
                               .addDqPredicate(PredicateFactory
                                                   .eq(ServicesCompoundField.EVNTFC_EVENT_TYPE, eventType.getPrimaryKey()))
                               .addDqPredicate(PredicateFactory.eq(MetafieldIdFactory
                                                                       .getCompoundMetafieldId(ServicesField.EVNTFC_EVENT,
                                                                                               ServicesField.EVNT_RELATED_ENTITY_GKEY),
                                                                   inRelatedEntityKey));
    // Returns the parent Event of the unique matching field change, or null when none is found.
    EventFieldChange eventFc = (EventFieldChange) _hibernateApi.getUniqueEntityByDomainQuery(dq);

    return eventFc != null ? eventFc.getEvntfcEvent() : null;
  }

  /**
   * Package name used as a log4j logger name; setUp and tearDown set levels on it, and the levels
   * cover every logger under that package.
   */
  private final String _taskHandlers = "com.talbero.control.business.taskhandlers";
  /**
   * Used only to reject the intrastack work assignment in
   * testToCheckIntraStackMoveIsCompletedBeforeTransferOut.
   */
  private final AscTasks _ascTasks = new AscTasks();
  /**
   * Static logger shared by all tests; some tests raise it to DEBUG, and setUp lowers it to INFO.
   */
  private static final Logger LOGGER = Logger.getLogger(AscidRehandleSaTestSuite.class);

  /**
   * The move of 01XYLOAD02 is changed to shift on board; no moves are expected in the original model
   * of the scheduler run.
   *
   * @throws Exception
   */
  public void testBlockUnnecessaryRehandleWithNoAgvDispatched() throws Exception{
    String filePath = getDataPathForTest("testBlockUnnecessaryRehandleWithNoAgvDispatched");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // invokeRunnable runs the lambda in a yard session, and throwIfError rethrows any failure, so
    // assertions inside the lambda still fail the test.
    sessionForYard1111().invokeRunnable(() -> {
      // Change the move kind to shift on board for the move of XYLOAD02 so that this will not be picked by the DRAY rehandle finder.
      List<WorkInstruction> wis = AscTestUtils.findWorkInstructionForContainer("01XYLOAD02", WiMoveStageEnum.PLANNED);
      assertNotNull(wis);
      assertEquals(wis.size(), 1);
      // Exactly one planned WorkInstruction for 01XYLOAD02 is expected. Its move kind is changed
      // before the scheduler reads the block.
      wis.get(0).updateWiMoveKind(WiMoveKindEnum.ShiftOnBoard);
    }).throwIfError();


    // getOriginalModel is the model read before solving, so an empty move set means no rehandle
    // was even created while reading.
    IAscModel model = runAscidScheduler(blockGkey).getOriginalModel();
    assertTrue(model.getMoves().isEmpty());
  }

  /**
   * Same as testBlockUnnecessaryRehandleWithNoAgvDispatched, but with preposition enabled.
   *
   * @throws Exception
   */
  public void testBlockUnnecessaryRehandleForPrepositionMovesWithNoAgvDispatched() throws Exception {
    String filePath = getDataPathForTest("testBlockUnnecessaryRehandleForPrepositionMovesWithNoAgvDispatched");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    sessionForYard1111().invokeRunnable(() -> {
      List<WorkInstruction> wis = AscTestUtils.findWorkInstructionForContainer("01XYLOAD02", WiMoveStageEnum.PLANNED);
      assertNotNull(wis);
      assertEquals(wis.size(), 1);
      wis.get(0).updateWiMoveKind(WiMoveKindEnum.ShiftOnBoard);
    }).throwIfError();
    AscTestConfigurationProvider configurationProvider = getAscidConfigProvider();
    // With preposition enabled and a minimum of 2 bays per move, the model read must still contain
    // no moves.
    configurationProvider.setPrepositionEnabled(true);
    configurationProvider.setPrepositionMinimumBaysForMove(2);
    IAscModel model = runAscidScheduler(blockGkey, configurationProvider).getOriginalModel();
    assertTrue(model.getMoves().isEmpty());
  }

  /**
   * With preposition enabled, a rehandle and a preposition move are expected.
   * @throws Exception
   */
  public void testNotBlockRehandleForPrepositionMovesWithNoAgvDispatched() throws Exception {
    String filePath = getDataPathForTest("testNotBlockRehandleForPrepositionMovesWithNoAgvDispatched");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    sessionForYard1111().invokeRunnable(() -> {
      List<WorkInstruction> wis = AscTestUtils.findWorkInstructionForContainer("01XYLOAD02", WiMoveStageEnum.PLANNED);
      assertNotNull(wis);
      assertEquals(wis.size(), 1);
      wis.get(0).updateWiMoveKind(WiMoveKindEnum.ShiftOnBoard);
    }).throwIfError();
    AscTestConfigurationProvider configurationProvider = getAscidConfigProvider();
    configurationProvider.setPrepositionEnabled(true);
    configurationProvider.setPrepositionMinimumBaysForMove(2);
    // Here the results model is used, since the rehandle and the preposition move are produced by
    // the run.
    IAscModel model = runAscidScheduler(blockGkey, configurationProvider).getResultsModel();
    IndexSet<IAscMove> moves = model.getMoves(); // get the moves
    assertEquals(moves.size(), 2);
    // Check one is REHANDLE and the other is PP
    for (IAscMove move : moves) {
      if(move.getUnit().getUnitId().equals("01XYLOAD02")) {
        assertEquals(WaMovePurposeEnum.REHANDLE, move.getMovePurpose());
      }
      if(move.getUnit().getUnitId().equals("01XYLOAD01")) {
        assertEquals(WaMovePurposeEnum.PREPOSITION, move.getMovePurpose());
      }
    }

  }

  /*
   * Update the option "TRKSSQ" (=2) to set the max sequential yard-twin for the rehandle finder
   * Check if a rehandle is created for two sequenced yard moves of a twin
   */
  public void testRehandleForYardTwinOutboundMoveWhenSeq2StackedTopOfSeq1() throws Exception {
    String filepath = getDataPathForTest("testRehandleForYardTwinOutboundMoveWithSeq");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    sessionForYard1111().invokeRunnable(() -> {
      // Sets TRKSSQ to 2 in the same session as the WorkInstruction changes, before the scheduler
      // run.
      ArgoTestUtil.setTRKSSQEcParameter("2");

      IAscUnit unit1 = excelModel.getUnits().findByNameKey("09XY000001");
      Serializable ufvGkey = (Serializable) unit1.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
      assertNotNull("Target ufv does not exist", ufv);
      // Both WorkInstructions are made yard moves on the yard's transfer work queue, with sequence
      // 1 for 09XY000001 and 2 for 09XY000002.
      WorkQueue transferQueue = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), WorkQueue.getTransferWqName());
      WorkInstruction wi1 = ufv.getNextWorkInstruction();
      assertNotNull(wi1);
      wi1.updateWiMoveKind(WiMoveKindEnum.YardMove);
      wi1.updateWiWorkQueue(transferQueue);
      wi1.updateWiSequence(1L);

      IAscUnit unit2 = excelModel.getUnits().findByNameKey("09XY000002");
      ufvGkey = (Serializable) unit2.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
      assertNotNull("Target ufv does not exist", ufv);
      WorkInstruction wi2 = ufv.getNextWorkInstruction();
      assertNotNull(wi2);
      wi2.updateWiMoveKind(WiMoveKindEnum.YardMove);
      wi2.updateWiWorkQueue(transferQueue);
      wi2.updateWiSequence(2L);
    }).throwIfError();
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
    // Three stored moves including one rehandle. dispatchAndAssertRehandleQueue then requires the
    // first move of 09XY000002 to be that rehandle and to reach the background queue.
    assertAscMoveCountInDatabase(3, blockGkey);
    dispatchAndAssertRehandleQueue(resultsModel , "09XY000002");
  }


  /**
   * An intrastack move above a transfer out: no rehandle is created, only one transfer out and one intrastack move.
   *
   * @throws Exception
   */
  public void testIntrastackMoveAboveTransferOut() throws Exception {
    String filePath = getDataPathForTest("testIntrastackMoveAboveTransferOut");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    // No rehandle may be created: the two stored moves are one TRANSFER_OUT and one INTRASTACK.
    assertAscMoveCountInDatabase(2, blockGkey);
    assertAscMoveCountInDatabase(0, WaMovePurposeEnum.REHANDLE, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
  }


  /**
   * When the assigned pro for higher tier container is not available then block the move of lower container
   * @throws Exception
   */
  public void testRehandleWhenProUnavailableForHigherTierContainer() throws Exception {
    sessionForYard1111().invokeRunnable(() -> {
      // The move time source is switched to pushrate time before the sheet is written, so the work
      // times set below are computed from pushrate offsets.
      MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());
    }).throwIfError();
    String filePath = getDataPathForTest("testRehandleWhenProUnavailableForHigherTierContainer");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    sessionForYard1111().invokeRunnable(() -> {
      List<WorkInstruction> wis1 = AscTestUtils.findWorkInstructionForContainer("01XYLOAD01", WiMoveStageEnum.PLANNED);
      assertNotNull(wis1);
      assertEquals(1, wis1.size());
      WorkInstruction wi = wis1.get(0);
      wi.updateWiPushrateTimeOffset(100L); // set a high offset for the wi so that its wiEmt is in the future
      // The work queue's point of work supplies the base pushrate offset; setting it to 0 works
      // together with the 100 offset on the WorkInstruction.
      PointOfWork pow = wi.getWiWorkQueue().getWqPowViaWorkShift();
      assertNotNull(pow);
      pow.setPointofworkBasePushrateOffset(0L); // set the pushrate offset of pow to 0 thereby the wiEmt of dependant wi will be in past compared to the wiEmt of the smaller ctrs
    }).throwIfError();

    // We could not set the wiEmt as null using code. So a wi which has a pushrate offset of -1 means that its wiEmt has already passed and doesn't expect a pro
    sessionForYard1111().invokeRunnable(() -> {
      List<WorkInstruction> wis2 = AscTestUtils.findWorkInstructionForContainer("01XYLOAD02", WiMoveStageEnum.PLANNED);
      assertNotNull(wis2);
      assertEquals(1, wis2.size());
      wis2.get(0).updateWiPushrateTimeOffset(-1L);
      // The move time provider bean is used to confirm that the -1 offset gives 01XYLOAD02 a null
      // move time before the run.
      IWiMoveTimeProvider wiMoveTimeProvider = (IWiMoveTimeProvider) Roastery.getBean("wiMoveTimeProvider");
      Date wiEmt = wiMoveTimeProvider.getValidatedWiMoveTime(wis2.get(0), ArgoUtils.timeNow());
      assertNull("Expecting the wiEmt to be null", wiEmt);
    }).throwIfError();

    // The model read before solving already holds two moves: a TRANSFER_OUT for 01XYLOAD01 and a
    // REHANDLE for 01XYLOAD02. The stored rows match that.
    IAscModel model = runAscidScheduler(blockGkey).getOriginalModel();
    assertEquals(2, model.getMoves().size());
    assertAscMoveCountInDatabase(2, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT,blockGkey);
    IAscMove move1 = model.findFirstMoveForUnit("01XYLOAD01");
    assertNotNull(move1);
    assertEquals("Move purpose should be transfer out ", WaMovePurposeEnum.TRANSFER_OUT, move1.getMovePurpose());
    IAscMove move2 = model.findFirstMoveForUnit("01XYLOAD02");
    assertNotNull(move2);
    assertEquals("Move purpose should be rehandle", WaMovePurposeEnum.REHANDLE, move2.getMovePurpose());
  }
}
