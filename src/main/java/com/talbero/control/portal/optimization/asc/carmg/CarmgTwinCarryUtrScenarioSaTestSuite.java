/*
 * Runs the CARMG scheduler against twin-carry transfer-out scenarios loaded from spreadsheets and
 * checks the plan it produces. Every test follows the same path. It reads a model, writes it to
 * the database, pairs work instructions inside a Hibernate session and closes that session. It
 * then runs the scheduler on the returned block key and inspects the results model together with
 * the precedence tree of the original snapshot. The moves of the spreadsheet model link to their
 * persisted work instructions through the NEW_WORK_INSTRUCTION_GKEY_PROPERTY optional property, so
 * the database write must come before any hydration.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Date;

/**
 * Holds five scenario tests that share the helpers of BaseAscDataTestCase, such as model
 * persistence, session handling, scheduler runs and move-count assertions.
 */
public class CarmgTwinCarryUtrScenarioSaTestSuite extends BaseAscDataTestCase {


  /**
   * @param inName specifies name of the test case.
   */
  public CarmgTwinCarryUtrScenarioSaTestSuite(String inName) {

    // The name is only forwarded to the base class, which uses it to identify the test case.
    super(inName);

  }

  @Override
  protected void setUp() throws Exception {
    // The base setup runs first, so the rear-loading-first sequence setting is applied on top of
    // its initialised state rather than being overwritten by it.
    super.setUp();
    // This applies to every test in the class, so the sequence assertions below all assume rear
    // loading is ordered first.
    setTtSeqForRearLoadingFirst();
  }

  @Override
  protected void tearDown() throws Exception {
    // Only delegates; the class allocates no resources of its own that would need releasing.
    super.tearDown();
  }

  /**
   * When the two containers which are supposed to be twinned are stowed in the same yard bay and have the same destination bays.
   *
   * @throws Exception
   */
  public void testTwinLoadsFromSameOriginBay() throws Exception {

    // Scenario data for units 06XY000004 to 06XY000007, which are later paired 4 with 5 and 6 with
    // 7.
    String fileName = "testdata/ascdata/carmg/singleTestCases/CarmgTwinCarryUtrScenarioSaTestSuite.testTwinsFromSameBay.xlsx";

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(fileName);
    // The returned key identifies the block, and it is reused both for the scheduler run and for
    // counting the persisted moves.
    Serializable blockGkey = writeModelToDatabase(excelModel);
    // Verified before the property lookups below, because hydration depends on each move carrying
    // the gkey of the work instruction written for it.
    assertWorkInstructionWrittenForEachMove(excelModel);
    // The session must stay open while work instructions are hydrated and updated, and it is
    // closed in the finally block before the scheduler runs.
    startHibernateWithAscUser();

    try {
        // Moves are looked up in the input model, not the results model, because only the input
        // moves carry the work-instruction gkey property.
        IAscMove mv4 = excelModel.findFirstMoveForUnit("06XY000004");
        IAscMove mv5 = excelModel.findFirstMoveForUnit("06XY000005");
        IAscMove mv6 = excelModel.findFirstMoveForUnit("06XY000006");
        IAscMove mv7 = excelModel.findFirstMoveForUnit("06XY000007");

        // The optional property is cast to Serializable so it can serve as the persistence key for
        // hydration.
        WorkInstruction wi4 = WorkInstruction.hydrate((Serializable)
                                            mv4.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        WorkInstruction wi5 = WorkInstruction.hydrate((Serializable)
                                            mv5.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        WorkInstruction wi6 = WorkInstruction.hydrate((Serializable)
                                            mv6.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        WorkInstruction wi7 = WorkInstruction.hydrate((Serializable)
                                            mv7.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        // Pairs 4 with 5 and 6 with 7, both with the true flag; the assertions later expect the
        // second-named unit of each pair to be sequenced first.
        ControlTestUtils.orderAndTwinWorkInstructions(wi4, wi5, true);
        ControlTestUtils.orderAndTwinWorkInstructions(wi6, wi7, true);
        // Builds one vessel slot on the outbound carrier visit of wi4's unit, with AFT door
        // direction, so that both pairs target the same slot.
        LocPosition twinVslPos = LocPosition.createVesselPosition(wi4.getWiUfv().getUfvObCv(), "030182", DoorDirectionEnum.AFT.getKey(), true);
        // Only wi5 and wi7 are given the shared slot; wi4 and wi6 keep the positions they were
        // written with.
        wi5.updateWiPosition(twinVslPos);
        wi7.updateWiPosition(twinVslPos);

      } finally {
        // Closing the session in finally keeps a hydration failure from leaving the session open
        // for the scheduler run.
        endHibernate();
    }

    // The scheduler works on the block identified by the key, so it sees the pairing and positions
    // committed above.
    AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
    testResults.assertSuccess();

    IAscModel resultsModel = testResults.getResultsModel();
    assertNotNull(resultsModel);

    // Four TRANSFER_OUT moves means one per unit, so the scheduler added or removed no moves for
    // this block.
    assertAscMoveCountInDatabase(4, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
    // Captured after the scheduler returns and used as the reference time for the start-threshold
    // check, which is given 15 as its threshold.
    final Date now = new Date();
    // The precedence tree is taken from the original snapshot's calculators, while the moves
    // passed to it come from the results model.
    AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) testResults.getOriginalSnapshot().getCalculators()
        .getByName(IPrecedenceTree.NAME_KEY);

    // Moves are fetched again from the results model, because the worker, sequence and start-time
    // assignments are read from there.
    IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
    IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
    IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");
    IAscMove move000007 = resultsModel.findFirstMoveForUnit("06XY000007");

    assertNotNull("cannot locate move 06XY000004", move000004);
    assertNotNull("cannot locate move 06XY000005", move000005);
    assertNotNull("cannot locate move 06XY000006", move000006);
    assertNotNull("cannot locate move 06XY000007", move000007);

    // Each pair has a relation with its second-named unit as the first argument, which matches the
    // later expectation that 5 precedes 4 and 7 precedes 6.
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000004));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000007, move000006));

    // In this scenario the two pairs go to different machines: 4 and 5 to C06XYW, and 6 and 7 to
    // C06XYE.
    assertTrue("C06XYW".equals(move000004.getAssignedWorker().getNameKey()));
    assertTrue("C06XYW".equals(move000005.getAssignedWorker().getNameKey()));
    assertTrue("C06XYE".equals(move000006.getAssignedWorker().getNameKey()));
    assertTrue("C06XYE".equals(move000007.getAssignedWorker().getNameKey()));

    //First twin load/unload move must start within the threshold.
    assertMoveStartsWithinThreshold(move000005, now, 15);

    // Sequence numbers are counted per worker. For example, 5 is 1 and 4 is 2 on C06XYW, while 7
    // is also 1 on C06XYE.
    assertEquals("06XY000005 should be the first sequenced move", move000005.getAssignedSequence(), 1);
    assertEquals("06XY000004 should be the second sequenced move", move000004.getAssignedSequence(), 2);

    assertEquals("06XY000007 should be the first sequenced move", move000007.getAssignedSequence(), 1);
    assertEquals("06XY000006 should be the second sequenced move", move000006.getAssignedSequence(), 2);

    // Even though 4 and 7 are on different workers, 4 must start before 7. No precedence relation
    // between them is asserted in this scenario.
    assertTrue("the scheduler must respect the precedence between moves 4 and 7", move000004.getStartTime().before(move000007.getStartTime()));
  }

  /**
   * When the two containers which are supposed to be twinned are stowed in different yard bays and have the same destination bay.
   *
   * @throws Exception
   */
  public void testTwinLoadsFromDifferentOriginBays() throws Exception {

    // Same pairing and slot setup as the same-bay test, but the spreadsheet places the paired
    // containers in different yard bays.
    String fileName = "testdata/ascdata/carmg/singleTestCases/CarmgTwinCarryUtrScenarioSaTestSuite.testTwinsFromDifferentBays.xlsx";

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(fileName);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    assertWorkInstructionWrittenForEachMove(excelModel);
    startHibernateWithAscUser();

    try {
        IAscMove mv4 = excelModel.findFirstMoveForUnit("06XY000004");
        IAscMove mv5 = excelModel.findFirstMoveForUnit("06XY000005");
        IAscMove mv6 = excelModel.findFirstMoveForUnit("06XY000006");
        IAscMove mv7 = excelModel.findFirstMoveForUnit("06XY000007");

        WorkInstruction wi4 = WorkInstruction.hydrate((Serializable)
                                            mv4.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        WorkInstruction wi5 = WorkInstruction.hydrate((Serializable)
                                            mv5.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        WorkInstruction wi6 = WorkInstruction.hydrate((Serializable)
                                            mv6.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        WorkInstruction wi7 = WorkInstruction.hydrate((Serializable)
                                            mv7.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        ControlTestUtils.orderAndTwinWorkInstructions(wi4, wi5, true);
        ControlTestUtils.orderAndTwinWorkInstructions(wi6, wi7, true);
        LocPosition twinVslPos = LocPosition.createVesselPosition(wi4.getWiUfv().getUfvObCv(), "030182", DoorDirectionEnum.AFT.getKey(), true);
        wi5.updateWiPosition(twinVslPos);
        wi7.updateWiPosition(twinVslPos);

      } finally {
        endHibernate();
    }

    AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
    testResults.assertSuccess();

    IAscModel resultsModel = testResults.getResultsModel();
    assertNotNull(resultsModel);

    assertAscMoveCountInDatabase(4, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
    final Date now = new Date();
    AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) testResults.getOriginalSnapshot().getCalculators()
        .getByName(IPrecedenceTree.NAME_KEY);

    IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
    IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
    IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");
    IAscMove move000007 = resultsModel.findFirstMoveForUnit("06XY000007");

    assertNotNull("cannot locate move 06XY000004", move000004);
    assertNotNull("cannot locate move 06XY000005", move000005);
    assertNotNull("cannot locate move 06XY000006", move000006);
    assertNotNull("cannot locate move 06XY000007", move000007);

    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000004));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000007, move000006));
    // Unlike the same-bay scenario, the tree here also links pair 4/5 to pair 6/7, which is what
    // orders 4 before 7 across the two workers.
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000004, move000007));

    // Worker assignment matches the same-bay case: pair 4/5 on C06XYW and pair 6/7 on C06XYE.
    assertTrue("C06XYW".equals(move000004.getAssignedWorker().getNameKey()));
    assertTrue("C06XYW".equals(move000005.getAssignedWorker().getNameKey()));
    assertTrue("C06XYE".equals(move000006.getAssignedWorker().getNameKey()));
    assertTrue("C06XYE".equals(move000007.getAssignedWorker().getNameKey()));

    //First twin load/unload move must start within the threshold.
    assertMoveStartsWithinThreshold(move000005, now, 15);

    assertEquals("06XY000005 should be the first sequenced move", move000005.getAssignedSequence(), 1);
    assertEquals("06XY000004 should be the second sequenced move", move000004.getAssignedSequence(), 2);

    assertEquals("06XY000007 should be the first sequenced move", move000007.getAssignedSequence(), 1);
    assertEquals("06XY000006 should be the second sequenced move", move000006.getAssignedSequence(), 2);

    // Start times must follow the cross-pair relation asserted above, even though the two moves
    // run on different machines.
    assertTrue("the scheduler must respect the precedence between moves 4 and 7", move000004.getStartTime().before(move000007.getStartTime()));
  }

  /**
   *  Although the two containers which are supposed to be twinned are stowed in different yard bays and have the same destination bay -
   *  the optimizer is expected not to split the twin moves.
   * @throws Exception
   */
  public void testDonotSplitTwinLoadsFromDifferentOriginBays() throws Exception {

    // Only one pair, 4 with 5, is set up here, and the checks look at move counts rather than at
    // sequences.
    String fileName = "testdata/ascdata/carmg/singleTestCases/CarmgTwinCarryUtrScenarioSaTestSuite.testDonotSplitTwinsFromDifferentBays.xlsx";

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(fileName);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    assertWorkInstructionWrittenForEachMove(excelModel);
    startHibernateWithAscUser();

     try {
        IAscMove mv4 = excelModel.findFirstMoveForUnit("06XY000004");
        IAscMove mv5 = excelModel.findFirstMoveForUnit("06XY000005");

        // Only two work instructions are hydrated, so any other moves in this spreadsheet stay
        // unpaired.
        WorkInstruction wi4 = WorkInstruction.hydrate((Serializable)
                                            mv4.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        WorkInstruction wi5 = WorkInstruction.hydrate((Serializable)
                                            mv5.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        ControlTestUtils.orderAndTwinWorkInstructions(wi4, wi5, true);
        LocPosition twinVslPos = LocPosition.createVesselPosition(wi4.getWiUfv().getUfvObCv(), "030182", DoorDirectionEnum.AFT.getKey(), true);
        // Here the shared slot goes to wi4, the first-named unit, whereas the other tests update
        // the second-named unit of each pair.
        wi4.updateWiPosition(twinVslPos);

      } finally {
        // The pairing session is closed before the separate yard sessions below are opened for the
        // carriers.
        endHibernate();
    }

    //Set up utr1-
    startHibernateAtYard1111();
    // UTR1 must exist in the thread's yard; the assertion fails early if the spreadsheet or base
    // data did not provide it.
    Che utr1 = Che.findCheByShortName("UTR1", ContextHelper.getThreadYard());
    assertNotNull(utr1);

    // A 40-foot yard position at S60221.1 is created and given to both UTRs, so they share one
    // location.
    LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S60221.1", null, EquipBasicLengthEnum.BASIC40, true);

    utr1.setCheLastKnownLocPos(pos);
    // Puts UTR1 in the job step of waiting at a row to collect a container, with the transition
    // stamped at the current time.
    utr1.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    utr1.setCheLastJobstepTransition(new Date());
    // Sets the decking row tolerance to 1 within the same session as UTR1's update.
    ControlTestUtils.createOrUpdateDeckingRowTolerance(1);
    // Each carrier is updated in its own session, so UTR1's changes are ended here before UTR2 is
    // loaded.
    endHibernate();

    //Set up utr2-
    startHibernateAtYard1111();
    Che utr2 = Che.findCheByShortName("UTR2", ContextHelper.getThreadYard());
    assertNotNull(utr2);
    // Only UTR2 has its status set explicitly to WORKING; UTR1 keeps whatever status it had.
    utr2.setCheStatusEnum(CheStatusEnum.WORKING);

    pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S60221.1", null, EquipBasicLengthEnum.BASIC40, true);
    utr2.setCheLastKnownLocPos(pos);
    utr2.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    utr2.setCheLastJobstepTransition(new Date());
    endHibernate();

    // The scheduler runs only after both carrier sessions have closed, so it reads both carriers'
    // updated state.
    AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
    testResults.assertSuccess();

    IAscModel resultsModel = testResults.getResultsModel();
    assertNotNull(resultsModel);

    // Three TRANSFER_OUT moves and no SPLIT_INTRASTACK move show that the scheduler planned the
    // paired moves without splitting them.
    assertAscMoveCountInDatabase(3, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
    assertAscMoveCountInDatabase(0, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
    // No assertion follows, so the dispatcher step can only fail this test by throwing.
    runCheDispatcher();
  }

  /**
   * When the two containers which are supposed to be twinned are stowed in different yard bays.
   *
   * @throws Exception
   */
  public void testTwinLoadsWhereTwinnedContainersAreStowedInDifferentBays() throws Exception {

    // Uses the distant-bays spreadsheet with the same two pairs and the same shared slot as the
    // first two tests.
    String fileName = "testdata/ascdata/carmg/singleTestCases/CarmgTwinCarryUtrScenarioSaTestSuite.testTwinsFromDifferentDistantBays.xlsx";

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(fileName);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    assertWorkInstructionWrittenForEachMove(excelModel);
    startHibernateWithAscUser();

    try {
        IAscMove mv4 = excelModel.findFirstMoveForUnit("06XY000004");
        IAscMove mv5 = excelModel.findFirstMoveForUnit("06XY000005");
        IAscMove mv6 = excelModel.findFirstMoveForUnit("06XY000006");
        IAscMove mv7 = excelModel.findFirstMoveForUnit("06XY000007");

        WorkInstruction wi4 = WorkInstruction.hydrate((Serializable)
                                            mv4.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        WorkInstruction wi5 = WorkInstruction.hydrate((Serializable)
                                            mv5.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        WorkInstruction wi6 = WorkInstruction.hydrate((Serializable)
                                            mv6.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        WorkInstruction wi7 = WorkInstruction.hydrate((Serializable)
                                            mv7.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        ControlTestUtils.orderAndTwinWorkInstructions(wi4, wi5, true);
        ControlTestUtils.orderAndTwinWorkInstructions(wi6, wi7, true);
        LocPosition twinVslPos = LocPosition.createVesselPosition(wi4.getWiUfv().getUfvObCv(), "030182", DoorDirectionEnum.AFT.getKey(), true);
        wi5.updateWiPosition(twinVslPos);
        wi7.updateWiPosition(twinVslPos);

      } finally {
        endHibernate();
    }

    AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
    testResults.assertSuccess();

    IAscModel resultsModel = testResults.getResultsModel();
    assertNotNull(resultsModel);

    assertAscMoveCountInDatabase(4, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
    final Date now = new Date();
    AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) testResults.getOriginalSnapshot().getCalculators()
        .getByName(IPrecedenceTree.NAME_KEY);

    IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
    IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
    IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");
    IAscMove move000007 = resultsModel.findFirstMoveForUnit("06XY000007");

    assertNotNull("cannot locate move 06XY000004", move000004);
    assertNotNull("cannot locate move 06XY000005", move000005);
    assertNotNull("cannot locate move 06XY000006", move000006);
    assertNotNull("cannot locate move 06XY000007", move000007);

    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000004));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000007, move000006));
    // As in the different-bays test, the tree links 4 to 7 in addition to the two within-pair
    // relations.
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000004, move000007));

    // Here each pair is split across machines: 5 and 6 go to C06XYE, and 4 and 7 go to C06XYW.
    assertTrue("C06XYE".equals(move000005.getAssignedWorker().getNameKey()));
    assertTrue("C06XYE".equals(move000006.getAssignedWorker().getNameKey()));
    assertTrue("C06XYW".equals(move000004.getAssignedWorker().getNameKey()));
    assertTrue("C06XYW".equals(move000007.getAssignedWorker().getNameKey()));

    //First twin load/unload move must start within the threshold.
    assertMoveStartsWithinThreshold(move000005, now, 15);

    // C06XYE runs 5 then 6, and C06XYW runs 4 then 7, so both workers start from sequence 1.
    assertEquals("06XY000005 should be the first sequenced move", move000005.getAssignedSequence(), 1);
    assertEquals("06XY000006 should be the second sequenced move", move000006.getAssignedSequence(), 2);

    assertEquals("06XY000004 should be the first sequenced move", move000004.getAssignedSequence(), 1);
    assertEquals("06XY000007 should be the second sequenced move", move000007.getAssignedSequence(), 2);

    // Because pair members sit on different workers, the within-pair order is checked through
    // start times instead of sequence numbers.
    assertTrue("the scheduler must respect the precedence between moves 5 and 4", move000005.getStartTime().before(move000004.getStartTime()));
    assertTrue("the scheduler must respect the precedence between moves 7 and 6", move000007.getStartTime().before(move000006.getStartTime()));
  }

  /**
   * When all the containers which are supposed to be twinned are stowed in a single bay.
   *
   * @throws Exception
   */
  public void testTwinLoadsAllStowedInASingleBay() throws Exception {

    // All four units come from one bay, and the assertions expect a single worker to handle every
    // move.
    String fileName = "testdata/ascdata/carmg/singleTestCases/CarmgTwinCarryUtrScenarioSaTestSuite.testLoadsFromOneBay.xlsx";

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(fileName);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    assertWorkInstructionWrittenForEachMove(excelModel);
    startHibernateWithAscUser();

    try {
        IAscMove mv4 = excelModel.findFirstMoveForUnit("06XY000004");
        IAscMove mv5 = excelModel.findFirstMoveForUnit("06XY000005");
        IAscMove mv6 = excelModel.findFirstMoveForUnit("06XY000006");
        IAscMove mv7 = excelModel.findFirstMoveForUnit("06XY000007");

        WorkInstruction wi4 = WorkInstruction.hydrate((Serializable)
                                            mv4.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        WorkInstruction wi5 = WorkInstruction.hydrate((Serializable)
                                            mv5.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        WorkInstruction wi6 = WorkInstruction.hydrate((Serializable)
                                            mv6.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        WorkInstruction wi7 = WorkInstruction.hydrate((Serializable)
                                            mv7.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        ControlTestUtils.orderAndTwinWorkInstructions(wi4, wi5, true);
        ControlTestUtils.orderAndTwinWorkInstructions(wi6, wi7, true);
        LocPosition twinVslPos = LocPosition.createVesselPosition(wi4.getWiUfv().getUfvObCv(), "030182", DoorDirectionEnum.AFT.getKey(), true);
        wi5.updateWiPosition(twinVslPos);
        wi7.updateWiPosition(twinVslPos);

      } finally {
        endHibernate();
    }

    AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
    testResults.assertSuccess();

    IAscModel resultsModel = testResults.getResultsModel();
    assertNotNull(resultsModel);

    assertAscMoveCountInDatabase(4, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
    final Date now = new Date();
    AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) testResults.getOriginalSnapshot().getCalculators()
        .getByName(IPrecedenceTree.NAME_KEY);

    IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
    IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
    IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");
    IAscMove move000007 = resultsModel.findFirstMoveForUnit("06XY000007");

    assertNotNull("cannot locate move 06XY000004", move000004);
    assertNotNull("cannot locate move 06XY000005", move000005);
    assertNotNull("cannot locate move 06XY000006", move000006);
    assertNotNull("cannot locate move 06XY000007", move000007);

    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000004));
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000007, move000006));
    // All three relations are present here: the two within pairs and one from 4 to 7.
    assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000004, move000007));

    // All four moves are on C06XYE, so the two pairs share one worker.
    assertTrue("C06XYE".equals(move000004.getAssignedWorker().getNameKey()));
    assertTrue("C06XYE".equals(move000005.getAssignedWorker().getNameKey()));
    assertTrue("C06XYE".equals(move000006.getAssignedWorker().getNameKey()));
    assertTrue("C06XYE".equals(move000007.getAssignedWorker().getNameKey()));

    //First twin load/unload move must start within the threshold.
    assertMoveStartsWithinThreshold(move000005, now, 15);

    // With one worker the sequence runs 1 to 4 across both pairs: 5, 4, 7, 6. This places the
    // whole of pair 4/5 before pair 6/7, consistent with the relation from 4 to 7.
    assertEquals("06XY000005 should be the first sequenced move", move000005.getAssignedSequence(), 1);
    assertEquals("06XY000004 should be the second sequenced move", move000004.getAssignedSequence(), 2);
    assertEquals("06XY000007 should be the first sequenced move", move000007.getAssignedSequence(), 3);
    assertEquals("06XY000006 should be the second sequenced move", move000006.getAssignedSequence(), 4);
  }
}
