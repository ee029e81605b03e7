/*
 * These tests point the inherited Ascid move-refinement suite at the Carmg scheduler, its
 * configuration provider and its model and snapshot readers, and add Carmg-specific checks. Each
 * test maps its name to a spreadsheet resource, builds an imminent-dispatch model from it and
 * writes that model to the database, which returns the block gkey used by every later step. Some
 * tests then purge stack statuses inside a Hibernate session and read the model back. Others run
 * the scheduler and assert on the end-waypoint bay and tier of chosen units' moves. Every database
 * step opens its own Hibernate session and closes it before the next step starts.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidMoveRefinementSaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.util.LogUtils;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.deckingengine.AbstractRiseDecker;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *
 * Test cases for CarmgMoveRefinementSa.
 *
 */
public class CarmgMoveRefinementSaTestSuite extends AscidMoveRefinementSaTestSuite {

  //--------------------------------------------------------------------------
  /**
   * Constructor
   */
  public CarmgMoveRefinementSaTestSuite(String inTestName) {
    super(inTestName);
  }

  /**
   * Inherited tests that ask for the Ascid configuration get the Carmg provider instead, so shared
   * test bodies run with Carmg settings without being changed.
   */
  @Override
  protected AscTestConfigurationProvider getAscidConfigProvider() {
    return super.getCarmgConfigProvider();
  }

  /**
   * Routes the inherited single-argument scheduler run to the Carmg scheduler; the two-argument
   * overload below does the same when a caller passes its own configuration.
   */
  @Override
  @NotNull
  public AscSchedulerTestResults runAscidScheduler(final Serializable inBlockGkey) throws Exception {
    return super.runCarmgScheduler(inBlockGkey);
  }

  @Override
  @NotNull
  public AscSchedulerTestResults runAscidScheduler(final Serializable inBlockGkey,
                                                          final IAscConfigurationProvider inConfigProvider)
      throws Exception {
    return super.runCarmgScheduler(inBlockGkey, inConfigProvider);
  }

  /**
   * Inherited tests that build their own solve context also run on the Carmg scheduler.
   */
  @Override
  @NotNull
  public AscSchedulerTestResults runAscidSchedulerWithSolveContext(AscSchedulerSolveContext inSolveContext) throws
                                                                                                             Exception {
    return super.runCarmgSchedulerWithSolveContext(inSolveContext);
  }

  //--------------------------------------------------------------------------
  //
  // Test data accessors
  //
  //--------------------------------------------------------------------------
  @Override
  public IAscModel readAscidModelFromDatabase(final Serializable inBlockGkey) throws Exception {
    // The model readers delegate to the Carmg reader, so assertions on a database model see the
    // Carmg view of the block.
    return super.readCarmgModelFromDatabase(inBlockGkey);
  }


  @Override
  public IAscModel readAscidModelFromDatabase(final Serializable inBlockGkey,
                                                   final IAscConfigurationProvider inConfigProvider) throws Exception {
    return super.readCarmgModelFromDatabase(inBlockGkey, inConfigProvider);
  }

  @Override
  public IAscProblemSnapshot readAscidSnapshotFromDatabase(final Serializable inBlockGkey) throws Exception {
    // Calls the overridden getAscidConfigProvider, so the snapshot is read with the Carmg provider
    // rather than the Ascid one.
    return super.readCarmgSnapshotFromDatabase(inBlockGkey, getAscidConfigProvider());
  }


  @Override
  public IAscProblemSnapshot readAscidSnapshotFromDatabase(final Serializable inBlockGkey,
                                                                final IAscConfigurationProvider inConfigProvider)
      throws Exception {
    return super.readCarmgSnapshotFromDatabase(inBlockGkey, inConfigProvider);
  }

  //--------------------------------------------------------------------------
  /**
   * Initialize data set from which test case resource paths will be derived.
   */
  @Override
  protected void createDataPathMap() {
    // A fresh map is created on each call, keyed by the test-name strings that the tests below
    // pass to getDataPathForTest; a key with no entry here has no spreadsheet resolved through
    // this map.
    _dataPathMap = new HashMap<String, String>();

    // Test data resource paths mostly follow a convention:
    // testdata/ascdata/<scheduler-type>/singleTestCases/ClassName.testName.xlsx
    // add an entry below for any test which reads test data from an excel spreadsheet.

    _dataPathMap.put("test1",
                     "testdata/ascdata/carmg/singleTestCases/CarmgDualIntrastackSaTestSuite.xlsx");

    // Most keys point to a file named after this class and the test. The exceptions include
    // testFloatingPlan mapping to test2, testUnspecifiedPlans to test3, and the full-stack keys
    // whose file names differ from the key.
    _dataPathMap.put("testRefineHazMat",
                     "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.testRefineHazMat.xlsx");
    _dataPathMap.put("testRefineHazMatRfr",
                     "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.testRefineHazMatRfr.xlsx");
    _dataPathMap.put("testDoNotRefineOngoingMoves",
                     "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.testDoNotRefineOngoingMoves.xlsx");
    _dataPathMap.put("testDoNotRefinePluggedReefer",
                     "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.testDoNotRefinePluggedReefer.xlsx");
    _dataPathMap.put("testDoNotRefineToCurrentPosition",
                     "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.testDoNotRefineToCurrentPosition.xlsx");
    _dataPathMap.put("testFloatingContainersDroppedToValidTier",
                     "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.testFloatingContainersDroppedToValidTier.xlsx");
    _dataPathMap.put("testFloatingContainerStackIsFullPlanForSection",
                     "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.testFloatingContainerStackIsFull.xlsx");
     _dataPathMap.put("testFloatingPlan",
                     "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.test2.xlsx");
    _dataPathMap.put("testForInboundTempBlockedStatus",
                     "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.testForInboundTempBlockedStatus.xlsx");
    _dataPathMap.put("testForIntrastackTempBlockedStatus",
                     "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.testForIntrastackTempBlockedStatus.xlsx");
    _dataPathMap.put("testInboundRefinementFailToDeck",
                     "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.testInboundRefinementFailToDeck.xlsx");
    _dataPathMap.put("testIntrastackMoveRefinement",
                     "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.testIntrastackMoveRefinement.xlsx");
    _dataPathMap.put("testMovePlannedToFullStackNoTier",
                     "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.testMoveToFullStackNoTier.xlsx");
    _dataPathMap.put("testUnspecifiedPlans",
                   "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.test3.xlsx");
    _dataPathMap.put("testMoveToPartiallyOccupiedStack",
                   "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.testMoveToPartiallyOccupiedStack.xlsx");
    _dataPathMap.put("testEdgeOfCheZone40",
                     "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.testEdgeOfCheZone40.xlsx");
    _dataPathMap.put("testFloatingContainersDroppedToValidTier2",
                     "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.testFloatingContainersDroppedToValidTier2.xlsx");
    _dataPathMap.put("testRefineFromCantileverTz",
                     "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.testRefinementFromCantileverTz.xlsx");
    _dataPathMap.put("testMenWorking2ZonesOnBlockEdge",
                     "testdata/ascdata/carmg/singleTestCases/CarmgMoveRefinementSaTestSuite.testMenWorking2ZonesOnBlockEdge.xlsx");
    // This entry and the two after it read spreadsheets from the id directory, so these tests
    // share their input data with the Ascid suites.
    _dataPathMap.put("testRefineFromCantileverTz2",
                     "testdata/ascdata/id/singleTestCases/AscidMoveRefinementSaTestSuite.testRefinementFromCantileverTz2.xlsx");
    _dataPathMap.put("testNullPointerExceptionForOverlapCheZone",
                     "testdata/ascdata/id/singleTestCases/AscMoveRefinementSaTestSuite.testNullPointerExceptionForOverlapCheZone.xlsx");
    _dataPathMap.put("testOccupiedContainerRefinedToFloatingPosAndDroppedToValidTier",
                     "testdata/ascdata/id/singleTestCases/AscidMoveRefinementSaTestSuite.testOccupiedContainerRefinedToFloatingPosAndDroppedToValidTier.xlsx");
  }

  /**
   * Runs the scheduler and checks where each worker's moves end, skipping the worker whose name
   * key equals the inherited LS_ASC_KEY. The move for the inherited 20-foot unit id must end at a
   * bay index from 12 to 16 inclusive, so 12 and 16 pass while 11 or 17 fails.
   */
  @Override
  public void testMoveToPartiallyOccupiedStack() throws Exception {
    String filepath = getDataPathForTest("testMoveToPartiallyOccupiedStack");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // Debug logging on the decker prints its slot decisions during this run, which helps when the
    // bay-range assertion fails.
    LogUtils.setLogLevel(AbstractRiseDecker.class, Level.DEBUG);
    AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
    testResults.assertSuccess();
    IAscModel resultsModel = testResults.getResultsModel();

    IndexSet<IAscWorker> workers = resultsModel.getWorkers();
    for (final IAscWorker worker : workers) {
      if (!LS_ASC_KEY.equals(worker.getNameKey())) {
        for (final IAscMove ascMove : worker.getAssignedMoves()) {
          // Moves for any other unit fall through to the else branch.
          if (_toStack20FtMoveUnitID.equals(ascMove.getUnit().getUnitId())) {
            long row = ascMove.getEndWaypoint().getCoordinates().getBayIndex();
            assertTrue(row >= 12 && row <= 16);
          } else {
            assertNotSame(9, ascMove.getEndWaypoint().getCoordinates().getBayIndex());
          }
        }
      }
    }
  }

  /**
   * Asserts on the model as read back from the database, without a scheduler run. The move for the
   * inherited stack-plan unit id must be present and must end on tier index 1.
   */
  @Override
  public void testMovePlannedToFullStackNoTier() throws Exception {
    String filePath = getDataPathForTest("testMovePlannedToFullStackNoTier");
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(model);

    // Prints the spreadsheet model's CHE ranges and moves before the database work, for use when
    // reading test logs.
    AscTestUtils.printCheRanges(model);
    AscTestUtils.printMoves(model);

    // Loading the block and purging its stack statuses both need an open session, so one is
    // started here with the test's user context and ended once the purge is done.
    startHibernateWithUser(getUserContext());
    // Decking penalties are set up in the same session, before the purge and before the model is
    // read back.
    ControlTestUtils.setupDeckingPenalties();

    StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
    // Purges from the block's minimum to maximum row and column, which covers every stack in the
    // block, so no stored status limits where the moves can be placed.
    YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(),
                                           block.getMaxColumn());
    endHibernate();

    IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
    IAscMove thePlanToStackMove = dbModel.findFirstMoveForUnit(_toStackMoveUnitID);
    assertNotNull(thePlanToStackMove);
    int bayIndex = thePlanToStackMove.getEndWaypoint().getCoordinates().getBayIndex();
    bayIndex = thePlanToStackMove.getEndWaypoint().getCoordinates().getBayIndex();
    assertTrue(thePlanToStackMove.getEndWaypoint().getCoordinates().getTierIndex() == 1);


  }

  /**
   * Giving this inherited twin-lift test an empty body makes it pass without doing anything for
   * Carmg. The same holds for every empty override down to testTwinOneMoveFailedToRefine.
   */
  @Override
  public void testAscTwinLiftMoveRefinement() {

  }

  @Override
  public void testAscTwinLiftMoveRefinementFailedToTwinDeckScheduledAsSingles() {

  }

  @Override
  public void testTwinLiftMoveWithOneContainerNeedingRefinementDeckedToTwinFeasibleSlots() {

  }

  @Override
  public void testTwinLiftWithOneContainerNeedingRefinementFailToTwinDeckDetwinned() {

  }

  @Override
  public void testTwinLiftMoveDroppedTierForBothPlannedDestinations() {

  }

  @Override
  public void testTwinLiftMoveFloatingDestinationForOneUnitTwinDeckedToNewSlot() {

  }

  @Override
  public void testTwinLiftMoveWithOneFloatingDestinationFailedToTwinDeckDetwinned() {

  }

  @Override
  public void testTwinLiftMoveRequiringOneBumpUpAndOneBumpDownTwinDeckedToNewTwinSlot() {

  }

  @Override
  public void testTwinLiftMoveRequiringOneBumpUpAndOneBumpDownFailedToTwinDeckDetwinned() {

  }

  @Override
  public void testDeTwinMovesRefinedToNonTwinSlots() {

  }

  @Override
  public void testDetwinOneTwinRefinedToNonAdjacentSlot() {

  }

  @Override
  public void testMoveToOccupiedSlotRefinedInSameStackFittingAllocationRange() {

  }

  @Override
  public void testMoveToOccupiedSlotRefinedToDifferentStack() {

  }

  @Override
  public void testNoSlotInAllocationRangeMoveFtd() {

  }

  @Override
  public void testTwinMoveNoSlotInAllocationRangeFtd() {

  }

  @Override
  public void testTwinMoveRefinedToSlotInAllocationRange() {

  }

  @Override
  public void testTwinOneMoveFailedToRefine() {

  }


  /**
   * Unit id of the floating move that testFloatingPlanShouldChange looks up.
   */
  private static String _floatingMoveUnitID = "01XYHANG01";
  /**
   * Task handler used by testDoNotRefineOngoingMoves to report the outgoing container as lifted.
   */
  private final AscTasks _ascTasks = new AscTasks();

  /**
   * Uses the same purge-and-read-back steps as testMovePlannedToFullStackNoTier, but for three
   * units planned at block, section and stack level.
   */
  @Override
  public void testUnspecifiedPlans() throws Exception {
    String filePath = getDataPathForTest("testUnspecifiedPlans");
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(model);

    AscTestUtils.printCheRanges(model);
    AscTestUtils.printMoves(model);

    startHibernateWithUser(getUserContext());
    ControlTestUtils.setupDeckingPenalties();

    StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
    YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(),
                                           block.getMaxColumn());
    endHibernate();

    IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
    IAscMove thePlanToBlockMove = dbModel.findFirstMoveForUnit(_toBlockMoveUnitID);
    IAscMove thePlanToSectnMove = dbModel.findFirstMoveForUnit(_toSectnMoveUnitID);
    IAscMove thePlanToStackMove = dbModel.findFirstMoveForUnit(_toStackMoveUnitID);

    // The block-level unit must have no move in the model read from the database.
    assertNull(thePlanToBlockMove);

    // The section-level and stack-level units must each have a move ending on tier index 1.
    assertNotNull(thePlanToSectnMove);
    int bayIndex = thePlanToSectnMove.getEndWaypoint().getCoordinates().getBayIndex();
    assertTrue(thePlanToSectnMove.getEndWaypoint().getCoordinates().getTierIndex() == 1);


    assertNotNull(thePlanToStackMove);
    bayIndex = thePlanToStackMove.getEndWaypoint().getCoordinates().getBayIndex();
    assertTrue(thePlanToStackMove.getEndWaypoint().getCoordinates().getTierIndex() == 1);

  }

  /**
   * Checks that a move is not refined again once it is under way. The sequence is: schedule,
   * dispatch the outgoing move, lift it, dispatch the incoming move, schedule again, and confirm
   * that the incoming move's destination tier is still 4.
   */
  @Override
  public void testDoNotRefineOngoingMoves() throws Exception {
    String filePath = getDataPathForTest("testDoNotRefineOngoingMoves");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    final String loadCntrId = "01XYCNTR01";
    final String inboundCntrId = "01XYHANG01";

    // Revision is turned off on this provider only for the first run; the second run uses the
    // single-argument overload and so the default Carmg provider.
    AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
    configProvider.setRevisionEnabled(false);

    // first run.
    // incoming move for 01XYHANG01 should not be refined away from allocation range
    AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
    results.assertSuccess();

    IAscModel resultModel = results.getResultsModel();
    // The move gkeys are taken from the first run's results because each later step reloads its
    // entity by gkey in a new session.
    Serializable outgoingAscMoveGkey = resultModel.findFirstMoveForUnit(loadCntrId).getMoveGkey();
    Serializable incomingAscMoveGkey = resultModel.findFirstMoveForUnit(inboundCntrId).getMoveGkey();

    IAscMove move1 = resultModel.findFirstMoveForUnit(inboundCntrId);
    // Before anything is dispatched, the incoming unit's move must already be planned on tier
    // index 4; the final check compares against this value.
    assertEquals("Move for unit [01XYHANG01] should be planned on tier 4.", 4 ,
                 move1.getEndWaypoint().getCoordinates().getTierIndex());

    // dispatch  AscMove for 01XYCNTR01 only
    startHibernateAtYard1111();
    // Each try/finally ends the session even when an assertion fails, so the next step can open
    // its own session.
    try{
      AscMove moveEntity = AscMove.get(outgoingAscMoveGkey);
      assertNotNull("cannot find asc move: " + outgoingAscMoveGkey, moveEntity );
      AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, false);
    } finally {
      endHibernate();
    }

    // The work-assignment gkey is read in a separate session after dispatch, because the lift step
    // below hydrates the assignment by gkey under the ASC user.
    Serializable vslLoadWaGkey = null;
    startHibernateAtYard1111();
    try {
      AscMove moveEntity = AscMove.get(outgoingAscMoveGkey);
      assertNotNull("cannot find asc move: " + outgoingAscMoveGkey, moveEntity);
      WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
      assertNotNull(wa);
      vslLoadWaGkey = wa.getWorkassignmentGkey();
    } finally {
      endHibernate();
    }

    // lift AscMove for 01XYCNTR01
    startHibernateWithAscUser();
    try {
      WorkAssignment wa = WorkAssignment.hydrate(vslLoadWaGkey);
      // The lift time is the current clock time; the two null arguments are passed to the lift
      // handler as they stand.
      Date liftTime = Calendar.getInstance().getTime();
      _ascTasks.processAscContainerLifted(wa, null, null, liftTime);
    } finally{
      endHibernate();
    }

    // dispatch AscMove for 01XYHANG01
    startHibernateAtYard1111();
    try{
      AscMove incomingMoveEntity = AscMove.get(incomingAscMoveGkey);
      assertNotNull(incomingMoveEntity);
      AscTestUtils.dispatchAscMoveTestsOnly(incomingMoveEntity, false);
    } finally {
      endHibernate();
    }

    // second run.
    // incoming move for 01XYHANG01 should still be in the allocation range (not refined)
    AscSchedulerTestResults results3 = runAscidScheduler(blockGkey);
    results3.assertSuccess();

    startHibernateWithAscUser();
    try{
      AscMove incomingMoveEntity = AscMove.get(incomingAscMoveGkey);
      assertNotNull(incomingMoveEntity);
      WorkAssignment incomingAscWa = incomingMoveEntity.getAscmoveWorkAssignment();
      assertNotNull(incomingAscWa);
      // The destination tier is read from the persisted move entity rather than from the results
      // model, so the check covers what the second run saved. The cast makes both arguments
      // primitive longs, so the values are compared by number.
      assertEquals("Move for unit [01XYHANG01] should still be planned on tier 4.",
                   4, (long) incomingMoveEntity.getAscmoveDestTier());
    } finally {
      endHibernate();
    }
  }

  /**
   * After purging stack statuses and reading the model back without a scheduler run, the floating
   * unit's move must end at bay index 25 and tier index 1.
   */
  @Override
  public void testFloatingPlanShouldChange() throws Exception {
    String filePath = getDataPathForTest("testFloatingPlan");
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(model);

    AscTestUtils.printCheRanges(model);
    AscTestUtils.printMoves(model);

    startHibernateWithUser(getUserContext());
    ControlTestUtils.setupDeckingPenalties();

    StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
    YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(),
                                           block.getMaxColumn());
    endHibernate();

    IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
    IAscMove theFloatingMove = dbModel.findFirstMoveForUnit(_floatingMoveUnitID);
    assertNotNull(theFloatingMove);
    assertEquals(25, theFloatingMove.getEndWaypoint().getCoordinates().getBayIndex());
    assertTrue(theFloatingMove.getEndWaypoint().getCoordinates().getTierIndex() == 1);

  }

  /**
   * Not an override, so this test exists only in this suite. It runs the scheduler on the
   * men-working block-edge data with debug logging on the decker.
   */
  public void testStackStatusMenWorking2ZonesOnBlockEdge() throws Exception {

    String filePath = getDataPathForTest("testMenWorking2ZonesOnBlockEdge");
    // Sets the decker's logger level directly through log4j instead of through LogUtils as the
    // first test does; the effect on the decker's logging is the same.
    Logger.getLogger(AbstractRiseDecker.class).setLevel(Level.DEBUG);

    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(model);

    AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
    testResults.assertSuccess();
    
    // The database must hold exactly two ASC moves for the block after the run.
    assertAscMoveCountInDatabase(2, blockGkey);

    // The count is taken from the original model, not the results model, and must be exactly five
    // blocked or deferred moves.
    assertBlockedOrDeferredCount(5, testResults.getOriginalModel());

    // Unit 01XY000004 must still have a move in the original model.
    IAscMove move4 = testResults.getOriginalModel().findFirstMoveForUnit("01XY000004");
    assertNotNull(move4);

  }
}
