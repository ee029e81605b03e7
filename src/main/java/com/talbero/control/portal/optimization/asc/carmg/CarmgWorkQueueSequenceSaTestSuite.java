/*
 * Tests how the scheduler, fed a container block built from spreadsheet data, turns the order of
 * work instructions in a work queue into precedence relations between yard moves, and how a
 * configured sequence tolerance lets moves move ahead of or behind their queue order. Each test
 * reads its spreadsheet into a model, writes it to the database, then opens a Hibernate session to
 * check or change the created work instructions (twinning them, or moving one into a new vessel
 * work queue) and closes the session before the scheduler runs. The resulting precedence tree is
 * then checked pair by pair, and two tests also run the dispatcher and check work assignment
 * statuses. The instance map of spreadsheet paths and the static logger are the only state shared
 * across the tests.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.LineOperator;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Carmg test for work queue sequence.
 */
public class CarmgWorkQueueSequenceSaTestSuite extends BaseAscDataTestCase {

  /**
   * The String argument is passed to the base test case unchanged; the spreadsheet path map is
   * built right after the base constructor returns, so every test instance has its paths before
   * any test method runs.
   */
  public CarmgWorkQueueSequenceSaTestSuite( String inS ) {
    super( inS );
    // Must run before any call to getDataPathForTest, since the tests find their spreadsheet only
    // through the map this fills.
    createDataPathMap();
  }

  @Override
  public void setUp() throws Exception {
    // Base setup runs first so the shared test environment exists before this suite adjusts its
    // own logging.
    super.setUp();
    // Raises the logger to INFO so the per-unit work queue lines logged in each test are written;
    // the logger is static, so the level holds for every instance of this suite.
    LOGGER.setLevel( Level.INFO );
  }

  @Override
  protected AscTestConfigurationProvider getAscidConfigProvider() {
    // Every generic configuration request from the base class is answered with the Carmg provider,
    // so base helpers that ask for a provider get the same kind the tests set tolerances on.
    return super.getCarmgConfigProvider();
  }

  @Override
  @NotNull
  public AscSchedulerTestResults runAscidScheduler( Serializable inBlockGkey ) throws Exception {
    // Maps the generic scheduler entry point onto the Carmg scheduler, so every test call to
    // runAscidScheduler(blockGkey) schedules with the Carmg variant and default configuration.
    return super.runCarmgScheduler( inBlockGkey );
  }

  @Override
  @NotNull
  public AscSchedulerTestResults runAscidScheduler(  Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider ) throws Exception {
    // Same delegation, but with a caller-supplied provider; the tests use this overload whenever
    // they have set a sequence tolerance.
    return super.runCarmgScheduler( inBlockGkey, inConfigProvider );
  }

  @Override
  @NotNull
  public AscSchedulerTestResults runAscidSchedulerWithSolveContext( AscSchedulerSolveContext inSolveContext ) throws Exception {
    // Forwards an already built solve context to the Carmg scheduler unchanged.
    return super.runCarmgSchedulerWithSolveContext( inSolveContext );
  }
  
  @Override
  public IAscModel readAscidModelFromDatabase( Serializable inBlockGkey ) throws Exception {
    // Reads the block's model through the Carmg reader so the base class's model checks see the
    // same data the Carmg scheduler would.
    return super.readCarmgModelFromDatabase( inBlockGkey );
  }

  @Override
  public IAscModel readAscidModelFromDatabase( Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider ) throws Exception {
    // Overload that lets the caller pick the configuration used while reading the model.
    return super.readCarmgModelFromDatabase( inBlockGkey, inConfigProvider );
  }
  
  @Override
  public IAscProblemSnapshot readAscidSnapshotFromDatabase( Serializable inBlockGkey ) throws Exception {
    // Passes getAscidConfigProvider(), which returns the Carmg provider, so the one-argument
    // snapshot read matches the two-argument one called with that provider.
    return super.readCarmgSnapshotFromDatabase( inBlockGkey, getAscidConfigProvider() );
  }
  
  @Override
  public IAscProblemSnapshot readAscidSnapshotFromDatabase( Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider ) throws Exception {
    // Reads the problem snapshot with the given provider through the Carmg reader.
    return super.readCarmgSnapshotFromDatabase( inBlockGkey, inConfigProvider );
  }

  /**
   * Replaces the inherited path map with a fresh one keyed by test name, with the spreadsheet path
   * relative to the test data root as the value; a key that is missing here leaves its test
   * without input data.
   */
  protected void createDataPathMap() {
    _dataPathMap = new HashMap<>();
    
    _dataPathMap.put("testBaseSequencing", "testdata/ascdata/carmg/singleTestCases/CarmgWorkQueueSequencingSaTestSuite.testBaseSequencing.xlsx" );
    _dataPathMap.put("testSequencingAppliedToLoadsOnly", "testdata/ascdata/carmg/singleTestCases/CarmgWorkQueueSequencingSaTestSuite.testSequencingAppliedToLoadsOnly.xlsx" );
    _dataPathMap.put("testSwapInOneStack", "testdata/ascdata/carmg/singleTestCases/CarmgWorkQueueSequencingSaTestSuite.testSwapInOneStack.xlsx" );
    // This key points at the same spreadsheet as testSwapInOneStack, so the two tests differ only
    // in the configuration they schedule with.
    _dataPathMap.put("testSwapInOneStackNotAllowed", "testdata/ascdata/carmg/singleTestCases/CarmgWorkQueueSequencingSaTestSuite.testSwapInOneStack.xlsx" );
    _dataPathMap.put("testSwapInDifferentWq", "testdata/ascdata/carmg/singleTestCases/CarmgWorkQueueSequencingSaTestSuite.testSwapInDifferentWq.xlsx" );
    _dataPathMap.put("testWorstCaseStacking", "testdata/ascdata/carmg/singleTestCases/CarmgWorkQueueSequencingSaTestSuite.testWorstCaseStacking.xlsx" );
    _dataPathMap.put("testMixedWq", "testdata/ascdata/carmg/singleTestCases/CarmgWorkQueueSequencingSaTestSuite.testMixedWq.xlsx" );
    _dataPathMap.put("testSingleAndTwinCarriedTwins", "testdata/ascdata/carmg/singleTestCases/CarmgWorkQueueSequencingSaTestSuite.testSingleAndTwinCarriedTwins.xlsx" );
    // The key is looked up by testDonotEnforceSequencingAppliedToLoadsDifferentCranes and the next
    // one by testEnForecSequencingAppliedToRoadDifferentCranes, so keys need not match test method
    // names.
    _dataPathMap.put("testLoadSequencingDifferentCrane", "testdata/ascdata/carmg/singleTestCases/CarmgWorkQueueSequencingSaTestSuite.testLoadSequencingDifferentCrane.xlsx" );
    _dataPathMap.put("testRoadSequencingDifferentCrane", "testdata/ascdata/carmg/singleTestCases/CarmgWorkQueueSequencingSaTestSuite.testRoadSequencingDifferentCrane.xlsx" );
  }

  /**
   * Checks the plain case: with default configuration, six moves in one work queue must come out
   * as the precedence chain 1 → 2 → 3 → 4 → 5 → 6.
   */
  public void testBaseSequencing() throws Exception {
    String filepath = getDataPathForTest("testBaseSequencing");

    // The spreadsheet is turned into a model first and written to the database, which yields the
    // block key the scheduler is later run against.
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // Work instructions are hydrated only inside this session; the try/finally makes sure
    // endHibernate runs even when an assertion inside fails.
    startHibernateWithAscUser();
    try {
      Map<String, WorkQueue> workQueueMap = new HashMap<String, WorkQueue>();

      for (IAscMove move : excelModel.getMoves()) {
        String unitId = move.getUnit().getUnitId();
        // The test expects writing the model to have stored the key of each newly created work
        // instruction on its move under this property; a missing key fails the test here instead
        // of in hydrate.
        Serializable wiGkey = (Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull("a work instruction should be created for " + move, wiGkey);
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        WorkQueue wq = wi.getWiWorkQueue();
        // Keyed by unit id, so a unit with several moves keeps only the work queue of the last one
        // visited.
        workQueueMap.put(unitId, wq);
        LOGGER.info(unitId + " work queue: " + wq + " name=" + wq.getWqName());
      }
      
      // same work queue for 1 and 6
      assertSame("expected same work queue", workQueueMap.get("01XY000001"), workQueueMap.get("01XY000006"));
      
    } finally {
      // The scheduler below runs only after this session is closed.
      endHibernate();
    }

    // the scheduler should generate a precedence relations in the order of the units (1 - 6)
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    // Checks first that the scheduler found work at all, so a failure reads as "nothing to
    // schedule" rather than as a missing precedence relation.
    assertTrue("scheduler should find at least one move" , results.isSchedulingRequired());
    results.assertSuccess();

    IAscModel resultsModel = results.getResultsModel();
    // The precedence tree is taken from the original snapshot's calculators by its name key and
    // cast; the cast fails if a different calculator type is registered under that key.
    AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);
    // findFirstMoveForUnit returns the first move of each unit in the results model; in this
    // spreadsheet each of the six units is expected to have that move.
    IAscMove move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
    IAscMove move000002 = resultsModel.findFirstMoveForUnit("06XY000002");
    IAscMove move000003 = resultsModel.findFirstMoveForUnit("06XY000003");
    IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
    IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
    IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");

    assertNotNull("cannot locate move 06XY000001", move000001);
    assertNotNull("cannot locate move 06XY000002", move000002);
    assertNotNull("cannot locate move 06XY000003", move000003);
    assertNotNull("cannot locate move 06XY000004", move000004);
    assertNotNull("cannot locate move 06XY000005", move000005);
    assertNotNull("cannot locate move 06XY000006", move000006);

    // Each assertion checks that the first argument precedes the second; only neighbouring pairs
    // are checked, which is enough to pin the whole order of the chain.
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000001, move000002));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000002, move000003));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000003, move000004));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000004, move000005));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000006));
  }

  /**
   * Same six-move chain as the base case, plus a seventh unit whose move must not be tied into it;
   * the spreadsheet's comments place that unit outside the load sequencing.
   */
  public void testSequencingAppliedToLoadsOnly() throws Exception {
    String filepath = getDataPathForTest("testSequencingAppliedToLoadsOnly");

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateWithAscUser();
    try {
      Map<String, WorkQueue> workQueueMap = new HashMap<String, WorkQueue>();

      for (IAscMove move : excelModel.getMoves()) {
        String unitId = move.getUnit().getUnitId();
        Serializable wiGkey = (Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull("a work instruction should be created for " + move, wiGkey);
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        WorkQueue wq = wi.getWiWorkQueue();
        workQueueMap.put(unitId, wq);
        LOGGER.info(unitId + " work queue: " + wq + " name=" + wq.getWqName());
      }

      // same work queue for 1 and 6
      assertSame("expected same work queue", workQueueMap.get("06XY000001"), workQueueMap.get("06XY000006"));
      
    } finally {
      endHibernate();
    }

    // the scheduler should generate a precedence relations in the order of the units (1 - 6)
    // but not for 06XY000007
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    assertTrue("scheduler should find at least one move" , results.isSchedulingRequired());
    results.assertSuccess();

    IAscModel resultsModel = results.getResultsModel();
    AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);
    IAscMove move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
    IAscMove move000002 = resultsModel.findFirstMoveForUnit("06XY000002");
    IAscMove move000003 = resultsModel.findFirstMoveForUnit("06XY000003");
    IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
    IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
    IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");
    // Unit 7's move must exist in the results, or the negative checks below would be made against
    // null.
    IAscMove move000007 = resultsModel.findFirstMoveForUnit("06XY000007");

    assertNotNull("cannot locate move 06XY000001", move000001);
    assertNotNull("cannot locate move 06XY000002", move000002);
    assertNotNull("cannot locate move 06XY000003", move000003);
    assertNotNull("cannot locate move 06XY000004", move000004);
    assertNotNull("cannot locate move 06XY000005", move000005);
    assertNotNull("cannot locate move 06XY000006", move000006);
    assertNotNull("cannot locate move 06XY000007", move000007);

    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000001, move000002));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000002, move000003));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000003, move000004));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000004, move000005));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000006));

    // Checked against every move of the chain, not only the last one, so unit 7 may not be placed
    // after any of them.
    assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000001, move000007));
    assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000002, move000007));
    assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000003, move000007));
    assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000004, move000007));
    assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000005, move000007));
    assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000006, move000007));
  }

  /**
   * Two units in one work queue but on different cranes: no dependency between their moves is
   * expected, and the dispatcher should still release the first one.
   */
  public void testDonotEnforceSequencingAppliedToLoadsDifferentCranes() throws Exception {
    String filepath = getDataPathForTest("testLoadSequencingDifferentCrane");

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateWithAscUser();
    try {
      Map<String, WorkQueue> workQueueMap = new HashMap<String, WorkQueue>();

      for (IAscMove move : excelModel.getMoves()) {
        String unitId = move.getUnit().getUnitId();
        Serializable wiGkey = (Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull("a work instruction should be created for " + move, wiGkey);
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        WorkQueue wq = wi.getWiWorkQueue();
        workQueueMap.put(unitId, wq);
        LOGGER.info(unitId + " work queue: " + wq + " name=" + wq.getWqName());
      }

      // same work queue
      assertSame("expected same work queue", workQueueMap.get("06XY000001"), workQueueMap.get("06XY000002"));

    } finally {
      endHibernate();
    }

    // Moves and keys are declared outside the session block because they are filled only from the
    // scheduler results.
    IAscMove move000001;
    IAscMove move000002;
    Long firstMoveGkey = null;
    Long secondMoveGkey = null;
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    assertTrue("scheduler should find at least one move" , results.isSchedulingRequired());
    results.assertSuccess();

    IAscModel resultsModel = results.getResultsModel();
    AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);
    move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
    move000002 = resultsModel.findFirstMoveForUnit("06XY000002");

    assertNotNull("cannot locate move 06XY000001", move000001);
    assertNotNull("cannot locate move 06XY000002", move000002);
    // Compares worker objects by identity: the two moves must be assigned to different workers,
    // which is the premise of this test.
    assertNotSame("both moves are assigned to the same ASC", move000001.getAssignedWorker(), move000002.getAssignedWorker());

    // Move keys are kept because the dispatcher check below looks up work assignments by move key,
    // not by move object.
    firstMoveGkey = move000001.getMoveGkey();
    secondMoveGkey = move000002.getMoveGkey();

    // None of them has depends on
    assertNull( "move should not have any depends on set", move000001.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
    // Neither move carries a DEPENDS_ON_MOVE_GKEY property, so the scheduler has linked nothing
    // across the two cranes.
    assertNull( "move should not have any depends on set", move000002.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));

    // the first move should be dispatched first
    runCheDispatcher();
    // After one dispatcher pass, the first move's work assignment is pending dispatch while the
    // second has stayed UNKNOWN, i.e. it has not been released yet.
    assertWaStatusForAscMove( firstMoveGkey, WaStatusEnum.PENDING_DISPATCH);
    assertWaStatusForAscMove( secondMoveGkey, WaStatusEnum.UNKNOWN);
  }

  /**
   * Mirror image of the previous test with road moves: here the scheduler is expected to set a
   * dependency across cranes, and the dispatcher result is reversed.
   */
  public void testEnForecSequencingAppliedToRoadDifferentCranes() throws Exception {
    String filepath = getDataPathForTest("testRoadSequencingDifferentCrane");

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateWithAscUser();
    try {
      Map<String, WorkQueue> workQueueMap = new HashMap<String, WorkQueue>();

      for (IAscMove move : excelModel.getMoves()) {
        String unitId = move.getUnit().getUnitId();
        Serializable wiGkey = (Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull("a work instruction should be created for " + move, wiGkey);
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        WorkQueue wq = wi.getWiWorkQueue();
        workQueueMap.put(unitId, wq);
        LOGGER.info(unitId + " work queue: " + wq + " name=" + wq.getWqName());
      }

      // same work queue 
      assertSame("expected same work queue", workQueueMap.get("06XY000001"), workQueueMap.get("06XY000002"));

    } finally {
      endHibernate();
    }

    IAscMove move000001;
    IAscMove move000002;
    Long firstMoveGkey = null;
    Long secondMoveGkey = null;
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    assertTrue("scheduler should find at least one move" , results.isSchedulingRequired());
    results.assertSuccess();

    IAscModel resultsModel = results.getResultsModel();
    AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);
    move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
    move000002 = resultsModel.findFirstMoveForUnit("06XY000002");

    assertNotNull("cannot locate move 06XY000001", move000001);
    assertNotNull("cannot locate move 06XY000002", move000002);

    // Keys are captured before dispatching so the status checks below can find each move's work
    // assignment.
    firstMoveGkey = move000001.getMoveGkey();
    secondMoveGkey = move000002.getMoveGkey();

    // The first should have no dependency while the second should have one
    assertNull( "move should not have any depends on set", move000001.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));
    // second move should be the one dependent
    assertNotNull( "move should have a depends on set", move000002.getOptionalProperty("DEPENDS_ON_MOVE_GKEY"));

    // the second move should be dispatched first
    runCheDispatcher();
    // The reversed statuses confirm the dispatcher followed the dependency set on the second move
    // rather than plain unit order.
    assertWaStatusForAscMove( firstMoveGkey, WaStatusEnum.UNKNOWN);
    assertWaStatusForAscMove( secondMoveGkey, WaStatusEnum.PENDING_DISPATCH);
  }

  /**
   * Same work queue for all six units, but with a tolerance of 2 the scheduler may reorder moves
   * within one stack, and the test pins the resulting order.
   */
  public void testSwapInOneStack() throws Exception {
    String filepath = getDataPathForTest("testSwapInOneStack");

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateWithAscUser();
    try {
      Map<String, WorkQueue> workQueueMap = new HashMap<String, WorkQueue>();

      for (IAscMove move : excelModel.getMoves()) {
        String unitId = move.getUnit().getUnitId();
        Serializable wiGkey = (Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull("a work instruction should be created for " + move, wiGkey);
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        WorkQueue wq = wi.getWiWorkQueue();
        workQueueMap.put(unitId, wq);
        LOGGER.info(unitId + " work queue: " + wq + " name=" + wq.getWqName());
      }

      assertSame("expected same work queue", workQueueMap.get("06XY000001"), workQueueMap.get("06XY000006"));

    } finally {
      endHibernate();
    }

    // with a tolerance of 2 the expected order is 3, 2, 1, 4, 5, 6
    AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
    // The tolerance is set on the provider before the scheduler run; the scheduler reads it only
    // through the provider passed in the call below.
    configProvider.setWqWiSequenceTolerance(2);

    AscSchedulerTestResults results = runAscidScheduler( blockGkey, configProvider);
    assertTrue("scheduler should find at least one move" , results.isSchedulingRequired());
    results.assertSuccess();

    IAscModel resultsModel = results.getResultsModel();
    AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);
    IAscMove move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
    IAscMove move000002 = resultsModel.findFirstMoveForUnit("06XY000002");
    IAscMove move000003 = resultsModel.findFirstMoveForUnit("06XY000003");
    IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
    IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
    IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");

    assertNotNull("cannot locate move 06XY000001", move000001);
    assertNotNull("cannot locate move 06XY000002", move000002);
    assertNotNull("cannot locate move 06XY000003", move000003);
    assertNotNull("cannot locate move 06XY000004", move000004);
    assertNotNull("cannot locate move 06XY000005", move000005);
    assertNotNull("cannot locate move 06XY000006", move000006);

    // Traced chain for tolerance 2: 3 → 2, 2 → 1, 1 → 4, 4 → 5, 5 → 6, i.e. units 1–3 run in
    // reverse and the rest keep queue order.
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000003, move000002));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000002, move000001));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000001, move000004));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000004, move000005));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000006));
  }

  /**
   * Uses the same spreadsheet as testSwapInOneStack but the default provider, whose tolerance
   * keeps the order of the queue: the expected chain is plain 1 → 6.
   */
  public void testSwapInOneStackNotAllowed() throws Exception {
    String filepath = getDataPathForTest("testSwapInOneStackNotAllowed");

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateWithAscUser();
    try {
      Map<String, WorkQueue> workQueueMap = new HashMap<String, WorkQueue>();

      for (IAscMove move : excelModel.getMoves()) {
        String unitId = move.getUnit().getUnitId();
        Serializable wiGkey = (Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull("a work instruction should be created for " + move, wiGkey);
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        WorkQueue wq = wi.getWiWorkQueue();
        workQueueMap.put(unitId, wq);
        LOGGER.info(unitId + " work queue: " + wq + " name=" + wq.getWqName());
      }

      assertSame("expected same work queue", workQueueMap.get("06XY000001"), workQueueMap.get("06XY000006"));

    } finally {
      endHibernate();
    }

    // the scheduler should generate a precedence relations in the order of the units (1 - 6)
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    assertTrue("scheduler should find at least one move" , results.isSchedulingRequired());
    results.assertSuccess();

    IAscModel resultsModel = results.getResultsModel();
    AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);
    IAscMove move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
    IAscUnit unit002 = resultsModel.getUnits().findByNameKey("06XY000002");
    // get(1) takes each unit's second move, not its first, so the precedence check targets that
    // move; the unit must have at least two moves or this throws.
    IAscMove move000002 = unit002.getMoves().get(1);
    IAscUnit unit003 = resultsModel.getUnits().findByNameKey("06XY000003");
    IAscMove move000003 = unit003.getMoves().get(1);
    IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
    IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
    IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");

    assertNotNull("cannot locate move 06XY000001", move000001);
    assertNotNull("cannot locate move 06XY000002", move000002);
    assertNotNull("cannot locate move 06XY000003", move000003);
    assertNotNull("cannot locate move 06XY000004", move000004);
    assertNotNull("cannot locate move 06XY000005", move000005);
    assertNotNull("cannot locate move 06XY000006", move000006);

    // Without the tolerance the same stack yields the unit order 1 → 2 → 3 → 4 → 5 → 6, where the
    // tolerance-2 run gave 3, 2, 1, 4, 5, 6.
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000001, move000002));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000002, move000003));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000003, move000004));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000004, move000005));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000006));
  }

  /**
   * Moves unit 1 into its own vessel work queue on another quay crane, then checks that with
   * tolerance 2 its move is still chained into the same order as in testSwapInOneStack.
   */
  public void testSwapInDifferentWq() throws Exception {
    String filepath = getDataPathForTest("testSwapInDifferentWq");

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateWithAscUser();
    try {
      // plan unit 1 as a load into its own work queue on quay crane XYQ2
      IAscUnit unit01 = excelModel.getUnits().findByNameKey( "06XY000001" );
      // The facility visit key for unit 1 is expected to have been stored on the model unit when
      // it was written to the database.
      Serializable ufv01Gkey = (Serializable) unit01.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      UnitFacilityVisit ufv = UnitFacilityVisit.hydrate( ufv01Gkey);
      // The yard visit is taken for the thread's current yard, the same yard used below for the
      // crane and the chassis position.
      UnitYardVisit uyv = ufv.getUyvForYard( ContextHelper.getThreadYard());
      
      IAscMove move02 = excelModel.findFirstMoveForUnit( "06XY000002");
      Serializable wi02Gkey = (Serializable) move02.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
      WorkInstruction wi02 = (WorkInstruction) HibernateApi.getInstance().get( WorkInstruction.class, wi02Gkey);
      UnitFacilityVisit ufv02 = wi02.getWiUfv();
      WorkQueue wq02 = wi02.getWiWorkQueue();
      
      String pointOfWorkId = "XYQ2";
      // Finds or creates the quay crane equipment for this id; the final argument is passed as
      // true here and for the vessel and yard positions below.
      Che qcChe = Che.findOrCreateChe(pointOfWorkId, ContextHelper.getThreadYard(), true);
      // The point of work is looked up from the crane's id, and the test stops here if none
      // exists, since the work queue and plan below need it.
      PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
      assertNotNull("POW should not be null", pow);
      
      // The vessel visit comes from the unit's outbound carrier visit, so the new load goes onto
      // the vessel the unit is already due to leave on.
      CarrierVisit visit = uyv.getUyvUfv().getUfvObCv();
      LocPosition vesselPosition = LocPosition.createVesselPosition(visit,
          "030482", DoorDirectionEnum.AFT.getKey(), true);
      // A fresh work queue on that visit and point of work; it is this queue, not the one from the
      // spreadsheet, that the final not-same check is made against.
      WorkQueue wq01 = ControlTestUtils.createWorkQueueForVesselVisit(visit, vesselPosition, pow, false, 2500L, true);
      // Plans unit 1 as a load to slot 030482 with the AFT door direction into the new queue,
      // giving the work instruction that the estimated move time and transport are set on.
      WorkInstruction wi01 = ControlTestUtils.planUnitLoad(uyv, "GEN_VESSEL", "030482", pow, wq01, false, DoorDirectionEnum.AFT);
      

      Date snapshotTime = excelModel.getSnapshotTime();
      // Estimated move time is the model's snapshot time plus 60 s, converted to milliseconds: 60
      // s → 60000 ms added to the snapshot's epoch value.
      wi01.setEstimatedMoveTime(new Date(snapshotTime.getTime() + TimeUnit.MILLISECONDS.convert(60L, TimeUnit.SECONDS)));
      
      // Create chassis
      UnitFacilityVisit chassisUfv = createChassisUfvInYard("06XYCHS001");
      assertNotNull(chassisUfv);
      Unit chsUnit = chassisUfv.getUfvUnit();
      // The chassis gets line operator UNK, found or created by id.
      LineOperator line = LineOperator.findOrCreateLineOperator("UNK");
      chsUnit.updateLineOperator(line);
      // Unit 1's basic length is reused for the chassis position, so the two are placed with the
      // same length class.
      EquipBasicLengthEnum basicLength = ufv.getBasicLength();
      LocPosition tzLocPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S60011", "",
          basicLength, true);
      // Puts the chassis at the new yard position; the object is checked for null again and then
      // saved.
      chassisUfv.correctPosition(tzLocPosition, false);
      assertNotNull(chassisUfv);
      _hibernateApi.save(chassisUfv);
      
      String transportId = "UTR001";
      String itvChePool = "XYITVPOOL";
      Che utrChe = null;
      // The pool and then the transport vehicle are found or created; the vehicle is set to
      // WORKING so it counts as available equipment.
      ChePool chePool = ControlTestUtils.findOrCreateChePool(itvChePool);
      utrChe = ControlTestUtils.findOrCreateChe(transportId, CheKindEnum.ITV, chePool, null);
      utrChe.setCheStatusEnum(CheStatusEnum.WORKING);
      Long utrCheGkey = utrChe.getCheGkey();
      // A new work assignment for that vehicle, with status and move purpose both UNKNOWN, is
      // attached to unit 1's load instruction.
      WorkAssignment utrWa = WorkAssignment.create(utrChe);
      utrWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
      utrWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.UNKNOWN);
      wi01.updateWiItvWorkAssignment(utrWa);
      // The fetch and carry equipment ids are set to the same vehicle id, so one vehicle both
      // fetches and carries unit 1.
      wi01.updateMvhsFetchCheId(transportId);
      wi01.updateMvhsCarryCheId(transportId);

      LOGGER.info("06XY000001 work queue: " + wq01 + " name=" + wq01.getWqName());

      // This map is filled from the instructions created with the spreadsheet, so unit 1 here maps
      // to its original queue, not to wq01.
      Map<String, WorkQueue> workQueueMap = new HashMap<String, WorkQueue>();
      for (IAscMove move : excelModel.getMoves()) {
        String unitId = move.getUnit().getUnitId();
        Serializable wiGkey = (Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull("a work instruction should be created for " + move, wiGkey);
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        WorkQueue wq = wi.getWiWorkQueue();
        workQueueMap.put(unitId, wq);
        LOGGER.info(unitId + " work queue: " + wq + " name=" + wq.getWqName());
      }

      // Proves unit 1's new queue really is separate from the queue unit 6 stays in.
      assertNotSame("expected different work queue", wq01, workQueueMap.get("06XY000006"));

    } finally {
      endHibernate();
    }

    // with a tolerance of 2 the expected order is 3, 2, 1, 4, 5, 6
    AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
    // Same tolerance as testSwapInOneStack, so any change in the expected order could only come
    // from the queue move.
    configProvider.setWqWiSequenceTolerance(2);
    
    AscSchedulerTestResults results = runAscidScheduler( blockGkey, configProvider);
    assertTrue("scheduler should find at least one move" , results.isSchedulingRequired());
    results.assertSuccess();

    IAscModel resultsModel = results.getResultsModel();
    AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);
    IAscMove move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
    IAscMove move000002 = resultsModel.findFirstMoveForUnit("06XY000002");
    IAscMove move000003 = resultsModel.findFirstMoveForUnit("06XY000003");
    IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
    IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
    IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");

    assertNotNull("cannot locate move 06XY000001", move000001);
    assertNotNull("cannot locate move 06XY000002", move000002);
    assertNotNull("cannot locate move 06XY000003", move000003);
    assertNotNull("cannot locate move 06XY000004", move000004);
    assertNotNull("cannot locate move 06XY000005", move000005);
    assertNotNull("cannot locate move 06XY000006", move000006);

    // The asserted chain is 3 → 2 → 1 → 4 → 5 → 6 again, the same as in the one-queue case.
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000003, move000002));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000002, move000001));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000001, move000004));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000004, move000005));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000006));
    
  }

  /**
   * A stacking layout where a tolerance of only 1 is used; the expected chain moves unit 3 to
   * fifth place.
   */
  public void testWorstCaseStacking() throws Exception {
    String filepath = getDataPathForTest("testWorstCaseStacking");

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateWithAscUser();
    try {
      Map<String, WorkQueue> workQueueMap = new HashMap<String, WorkQueue>();

      for (IAscMove move : excelModel.getMoves()) {
        String unitId = move.getUnit().getUnitId();
        Serializable wiGkey = (Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull("a work instruction should be created for " + move, wiGkey);
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        WorkQueue wq = wi.getWiWorkQueue();
        workQueueMap.put(unitId, wq);
        LOGGER.info(unitId + " work queue: " + wq + " name=" + wq.getWqName());
      }

      assertSame("expected same work queue", workQueueMap.get("06XY000001"), workQueueMap.get("06XY000006"));

    } finally {
      endHibernate();
    }

    // with a tolerance of 1 the expected order is 2, 1, 4, 5, 3, 6
    AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
    // Tolerance 1 lets a move shift by at most the distance seen in the chain below: units 1 and 2
    // swap, and unit 3 drops behind 4 and 5.
    configProvider.setWqWiSequenceTolerance(1);

    AscSchedulerTestResults results = runAscidScheduler( blockGkey, configProvider);
    assertTrue("scheduler should find at least one move" , results.isSchedulingRequired());
    results.assertSuccess();

    IAscModel resultsModel = results.getResultsModel();
    AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);
    IAscMove move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
    IAscMove move000002 = resultsModel.findFirstMoveForUnit("06XY000002");
    // Units 3, 5 and 6 are checked through their second moves via get(1), unlike units 1, 2 and 4,
    // which are checked through their first.
    IAscUnit unit003 = resultsModel.getUnits().findByNameKey("06XY000003");
    IAscMove move000003 = unit003.getMoves().get(1);
    IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
    IAscUnit unit005 = resultsModel.getUnits().findByNameKey("06XY000005");
    IAscMove move000005 = unit005.getMoves().get(1);
    IAscUnit unit006 = resultsModel.getUnits().findByNameKey("06XY000006");
    IAscMove move000006 = unit006.getMoves().get(1);

    assertNotNull("cannot locate move 06XY000001", move000001);
    assertNotNull("cannot locate move 06XY000002", move000002);
    assertNotNull("cannot locate move 06XY000003", move000003);
    assertNotNull("cannot locate move 06XY000004", move000004);
    assertNotNull("cannot locate move 06XY000005", move000005);
    assertNotNull("cannot locate move 06XY000006", move000006);

    // Traced chain for tolerance 1: 2 → 1, 1 → 4, 4 → 5, 5 → 3, 3 → 6, i.e. the order 2, 1, 4, 5,
    // 3, 6.
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000002, move000001));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000001, move000004));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000004, move000005));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000003));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000003, move000006));
  }

  /**
   * Twins the six work instructions pairwise and runs the scheduler twice on the same block, first
   * with default configuration and then with tolerance 2, checking how the precedence chain
   * changes.
   */
  public void testSingleAndTwinCarriedTwins() throws Exception {
    String filepath = getDataPathForTest("testSingleAndTwinCarriedTwins");

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateWithAscUser();
    try {
      Map<String, WorkQueue> workQueueMap = new HashMap<String, WorkQueue>();
      // Keeps each unit's work instruction as well, so the pairs can be twinned after the loop
      // while the session is still open.
      Map<String, WorkInstruction> wiMap = new HashMap<String, WorkInstruction>();

      for (IAscMove move : excelModel.getMoves()) {
        String unitId = move.getUnit().getUnitId();
        Serializable wiGkey = (Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull("a work instruction should be created for " + move, wiGkey);
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        WorkQueue wq = wi.getWiWorkQueue();
        workQueueMap.put(unitId, wq);
        wiMap.put(unitId,wi);
        LOGGER.info(unitId + " work queue: " + wq + " name=" + wq.getWqName());
      }
      assertSame("expected same work queue", workQueueMap.get("06XY000001"), workQueueMap.get("06XY000006"));

      // twin the work instructions pairwise: 1/2, 3/4, 5/6
      WorkInstruction wi1 = wiMap.get("06XY000001");
      WorkInstruction wi2 = wiMap.get("06XY000002");
      // Orders and twins instructions 1 and 2; the second of each pair is then given the vessel
      // position built below.
      ControlTestUtils.orderAndTwinWorkInstructions(wi1, wi2, true);
      // The vessel position at slot 030182 (AFT) is built from unit 2's outbound carrier visit and
      // reused as is for instructions 4 and 6.
      LocPosition vesselPosition = LocPosition.createVesselPosition(wi2.getWiUfv().getUfvObCv(),
          "030182", DoorDirectionEnum.AFT.getKey(), true);
      wi2.updateWiPosition(vesselPosition);

      WorkInstruction wi3 = wiMap.get("06XY000003");
      WorkInstruction wi4 = wiMap.get("06XY000004");
      ControlTestUtils.orderAndTwinWorkInstructions(wi3, wi4, true);
      // The same position object is passed again, so 2, 4 and 6 all end up with the same slot.
      wi4.updateWiPosition(vesselPosition);

      WorkInstruction wi5 = wiMap.get("06XY000005");
      WorkInstruction wi6 = wiMap.get("06XY000006");
      ControlTestUtils.orderAndTwinWorkInstructions(wi5, wi6, true);
      wi6.updateWiPosition(vesselPosition);

      // Sets a test parameter to "1" inside the session, before the scheduler runs.
      ArgoTestUtil.setTRKSSQEcParameter("1");
    } finally {
      endHibernate();
    }

    // First run with default configuration after the twinning is in place.
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    assertTrue("scheduler should find at least one move" , results.isSchedulingRequired());
    results.assertSuccess();

    IAscModel resultsModel = results.getResultsModel();
    AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);
    IAscMove move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
    IAscMove move000002 = resultsModel.findFirstMoveForUnit("06XY000002");
    IAscMove move000003reh = resultsModel.findFirstMoveForUnit("06XY000003");
    // Unit 3's first move must be a rehandle; the precedence checks then use its second move, got
    // with get(1).
    assertTrue("First move for 003 should be a rehandle", WaMovePurposeEnum.REHANDLE.equals(move000003reh.getMovePurpose()));
    IAscUnit unit003 = resultsModel.getUnits().findByNameKey("06XY000003");
    IAscMove move000003 = unit003.getMoves().get(1);
    IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
    IAscMove move000005reh = resultsModel.findFirstMoveForUnit("06XY000005");
    assertTrue("First move for 005 should be a rehandle", WaMovePurposeEnum.REHANDLE.equals(move000005reh.getMovePurpose()));
    IAscUnit unit005 = resultsModel.getUnits().findByNameKey("06XY000005");
    IAscMove move000005 = unit005.getMoves().get(1);
    IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");

    assertNotNull("cannot locate move 06XY000001", move000001);
    assertNotNull("cannot locate move 06XY000002", move000002);
    assertNotNull("cannot locate move 06XY000003", move000003);
    assertNotNull("cannot locate move 06XY000004", move000004);
    assertNotNull("cannot locate move 06XY000005", move000005);
    assertNotNull("cannot locate move 06XY000006", move000006);

    // With default tolerance: within pairs 1/2 and 5/6 the second-numbered move goes first, 1
    // precedes unit 3's non-rehandle move, and no link from that move to 4 may exist.
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000002, move000001));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000001, move000003));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000006, move000005));
    assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000003, move000004));

    // run again with a tolerance of 2
    AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
    // The second run takes a tolerance of 2 for the same block written earlier; nothing is
    // rewritten between the runs.
    configProvider.setWqWiSequenceTolerance( 2 );

    // A separate results object, so the first run's tree and moves are not used again here.
    AscSchedulerTestResults results2 = runAscidScheduler( blockGkey, configProvider);
    assertTrue("scheduler should find at least one move" , results2.isSchedulingRequired());
    results2.assertSuccess();

    IAscModel resultsModel1 = results2.getResultsModel();
    AscMovePrecedenceTree pTree1 = (AscMovePrecedenceTree) results2.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);
    IAscMove move0000011 = resultsModel1.findFirstMoveForUnit("06XY000001");
    IAscMove move0000021 = resultsModel1.findFirstMoveForUnit("06XY000002");
    // In this run unit 3 is checked through its first move, found without index; only unit 5's
    // first move is checked to be a rehandle.
    IAscMove move0000031 = resultsModel1.findFirstMoveForUnit("06XY000003");
    IAscMove move0000041 = resultsModel1.findFirstMoveForUnit("06XY000004");
    IAscMove move000005reh1 = resultsModel1.findFirstMoveForUnit("06XY000005");
    assertTrue("First move for 005 should be a rehandle", WaMovePurposeEnum.REHANDLE.equals(move000005reh1.getMovePurpose()));
    IAscUnit unit0051 = resultsModel1.getUnits().findByNameKey("06XY000005");
    IAscMove move0000051 = unit0051.getMoves().get(1);
    IAscMove move0000061 = resultsModel1.findFirstMoveForUnit("06XY000006");

    assertNotNull("cannot locate move 06XY000001", move0000011);
    assertNotNull("cannot locate move 06XY000002", move0000021);
    assertNotNull("cannot locate move 06XY000003", move0000031);
    assertNotNull("cannot locate move 06XY000004", move0000041);
    assertNotNull("cannot locate move 06XY000005", move0000051);
    assertNotNull("cannot locate move 06XY000006", move0000061);

    // With tolerance 2, unit 3 now precedes 1 and 4, while 2 → 1 and 6 → 5 remain.
    assertTrue("precedence constraint should exist", pTree1.hasPrecedenceRelation(move0000021, move0000011));
    assertTrue("precedence constraint should exist", pTree1.hasPrecedenceRelation(move0000031, move0000011));
    assertTrue("precedence constraint should exist", pTree1.hasPrecedenceRelation(move0000061, move0000051));
    assertTrue("precedence constraint should exist", pTree1.hasPrecedenceRelation(move0000031, move0000041));
    // The 1 → 4 link must be absent in this run, so tolerance 2 loosens the chain between the
    // pairs.
    assertFalse("precedence constraint should NOT exist", pTree1.hasPrecedenceRelation(move0000011, move0000041));
  }

  /**
   * Same pairwise twinning as testSingleAndTwinCarriedTwins, scheduled once with a tolerance of 4.
   */
  public void testMixedWq() throws Exception {
    String filepath = getDataPathForTest("testMixedWq");

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateWithAscUser();
    try {
      Map<String, WorkQueue> workQueueMap = new HashMap<String, WorkQueue>();
      Map<String, WorkInstruction> wiMap = new HashMap<String, WorkInstruction>();

      for (IAscMove move : excelModel.getMoves()) {
        String unitId = move.getUnit().getUnitId();
        Serializable wiGkey = (Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull("a work instruction should be created for " + move, wiGkey);
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        WorkQueue wq = wi.getWiWorkQueue();
        workQueueMap.put(unitId, wq);
        wiMap.put(unitId,wi);
        LOGGER.info(unitId + " work queue: " + wq + " name=" + wq.getWqName());
      }
      // 1 and 6 are in the same work queue
      assertSame("expected same work queue", workQueueMap.get("06XY000001"), workQueueMap.get("06XY000006"));


      // twin the work instructions pairwise: 1/2, 3/4, 5/6
      WorkInstruction wi1 = wiMap.get("06XY000001");
      WorkInstruction wi2 = wiMap.get("06XY000002");
      // Each pair is twinned in the same order as in the previous test, and the second instruction
      // of every pair gets the shared vessel position.
      ControlTestUtils.orderAndTwinWorkInstructions(wi1, wi2, true);
      LocPosition vesselPosition = LocPosition.createVesselPosition(wi2.getWiUfv().getUfvObCv(),
          "030182", DoorDirectionEnum.AFT.getKey(), true);
      wi2.updateWiPosition(vesselPosition);

      WorkInstruction wi3 = wiMap.get("06XY000003");
      WorkInstruction wi4 = wiMap.get("06XY000004");
      ControlTestUtils.orderAndTwinWorkInstructions(wi3, wi4, true);
      wi4.updateWiPosition(vesselPosition);

      WorkInstruction wi5 = wiMap.get("06XY000005");
      WorkInstruction wi6 = wiMap.get("06XY000006");
      ControlTestUtils.orderAndTwinWorkInstructions(wi5, wi6, true);
      wi6.updateWiPosition(vesselPosition);

      // Same parameter value as in the previous test, set before the session closes.
      ArgoTestUtil.setTRKSSQEcParameter("1");
    } finally {
      endHibernate();
    }

    AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
    // With tolerance 4, only the within-pair order is asserted below; no link between pairs is
    // checked.
    configProvider.setWqWiSequenceTolerance( 4 );

    AscSchedulerTestResults results = runAscidScheduler( blockGkey, configProvider);
    assertTrue("scheduler should find at least one move" , results.isSchedulingRequired());
    results.assertSuccess();

    IAscModel resultsModel = results.getResultsModel();
    AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) results.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);
    IAscMove move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
    IAscMove move000002 = resultsModel.findFirstMoveForUnit("06XY000002");
    IAscMove move000003reh = resultsModel.findFirstMoveForUnit("06XY000003");
    assertTrue("First move for 003 should be a rehandle", WaMovePurposeEnum.REHANDLE.equals(move000003reh.getMovePurpose()));
    IAscUnit unit003 = resultsModel.getUnits().findByNameKey("06XY000003");
    IAscMove move000003 = unit003.getMoves().get(1);
    IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
    IAscMove move000005reh = resultsModel.findFirstMoveForUnit("06XY000005");
    assertTrue("First move for 005 should be a rehandle", WaMovePurposeEnum.REHANDLE.equals(move000005reh.getMovePurpose()));
    IAscUnit unit005 = resultsModel.getUnits().findByNameKey("06XY000005");
    IAscMove move000005 = unit005.getMoves().get(1);
    IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");

    assertNotNull("cannot locate move 06XY000001", move000001);
    assertNotNull("cannot locate move 06XY000002", move000002);
    assertNotNull("cannot locate move 06XY000003", move000003);
    assertNotNull("cannot locate move 06XY000004", move000004);
    assertNotNull("cannot locate move 06XY000005", move000005);
    assertNotNull("cannot locate move 06XY000006", move000006);

    // In all three twin pairs the even-numbered move precedes the odd one: 2 → 1, 4 → 3, 6 → 5;
    // units 3 and 5 are checked through their second moves after their first ones are confirmed as
    // rehandles.
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000002, move000001));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000004, move000003));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000006, move000005));

  }

  /**
   * Static, so it is initialized when the class loads, before any instance exists; the INFO level
   * set in setUp therefore applies to this one logger for every test.
   */
  private static final Logger LOGGER = Logger.getLogger(CarmgWorkQueueSequenceSaTestSuite.class);

}
