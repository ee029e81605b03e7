/*
 * Scenario helpers for ASC scheduling of UTR moves. Each run method reads a model from the given
 * file, writes it to the database to get a block gkey, then drives the scheduler
 * (runAscidScheduler) and sometimes the CHE dispatcher, and asserts move counts by purpose in both
 * the returned model and the database. Direct entity access is always wrapped in
 * startHibernateWithAscUser and a finally that calls endHibernate. Dispatch scenarios must run the
 * scheduler first to get a move gkey, then runCheDispatcher, and only then makeOngoingMove, which
 * requires a dispatched work assignment.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.LineOperator;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelCompareAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Abstract base: subclasses supply the actual test methods and file paths that call these helpers.
 */
public abstract class AbstractUtrMoveSaTestSuite extends BaseAscDataTestCase {

  public AbstractUtrMoveSaTestSuite(final String inS) {
    super(inS);
  }

  /**
   * Expects exactly one TRANSFER_IN move. It deletes the stored moves and schedules twice more to
   * check that the recreated move keeps the same gkey across passes. It then returns the model
   * from a fourth, successful run.
   */
  protected IAscModel runSingleUnitRecieveInTransferZone(@NotNull String inFilePath) throws Exception {
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFilePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // create the wi and confirm success in the return model
    IAscModel myModel = runAscidScheduler(blockGkey).getResultsModel();
    assertTransferInCount(1, myModel, blockGkey);

    // verify the input model matches the returned model
    new AscModelCompareAssertions(excelModel, myModel).doAssert();

    // now delete the moves before re-running the scheduler
    startHibernateWithAscUser();
    // The delete runs in its own session so the next scheduler pass starts with no stored moves;
    // the finally closes the session even if the delete throws.
    try {
      getAscMoveManager().deleteMoves(blockGkey);
    } finally {
      endHibernate();
    }

    // 1st pass
    IAscModel modelOne = runAscidScheduler(blockGkey).getResultsModel();
    assertTransferInCount(1, modelOne, blockGkey);

    // 2nd pass
    IAscModel modelTwo = runAscidScheduler(blockGkey).getResultsModel();
    assertTransferInCount(1, modelTwo, blockGkey);

    // verify both passes produce the same model
    new AscModelCompareAssertions(modelOne, modelTwo).doAssert();
    // Takes the first move of each model; with one TRANSFER_IN move asserted above, equal gkeys
    // show the second pass reused the stored move instead of creating a new one.
    Serializable firstAttemptGkey = modelOne.getMoves().iterator().next().getMoveGkey();
    Serializable secondAttemptGkey = modelTwo.getMoves().iterator().next().getMoveGkey();
    assertEquals("AscMove gkey should not change", firstAttemptGkey, secondAttemptGkey);

    // read the move from the database
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    IAscModel dbModel = results.getResultsModel();
    assertAscMoveCountInDatabase(1, blockGkey);
    assertTransferInCount(1, dbModel, blockGkey);
    return dbModel;
  }

  /**
   * A unit received in the yard must produce no move. The model is read from the database twice
   * without running the scheduler, and both reads must show zero moves with none stored.
   */
  protected void runSingleUnitReceiveInYard(@NotNull String inFilePath) throws Exception {
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFilePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // no wi should be generated
    IAscModel model = readAscidModelFromDatabase(blockGkey);
    assertEquals("model should not contain any moves", 0, model.getMoves().size());
    assertAscMoveCountInDatabase(0, blockGkey);

    IAscModel model1 = readAscidModelFromDatabase(blockGkey);
    assertEquals("model should not contain any moves", 0, model1.getMoves().size());
    assertAscMoveCountInDatabase(0, blockGkey);
  }

  /**
   * Mirror of the transfer-zone receive case for TRANSFER_OUT. Unlike that case, the first run
   * must also report success, and nothing is returned.
   */
  protected void runSingleUnitDeliveryInTransferZone(@NotNull String inFilePath) throws Exception {
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFilePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // create the wi and confirm success in the return model
    IAscModel myModel = runAscidScheduler(blockGkey).assertSuccess().getResultsModel();
    assertTransferOutCount(1, myModel, blockGkey);

    // verify the input model matches the returned model
    new AscModelCompareAssertions(excelModel, myModel).doAssert();

    // now delete the moves before re-running the scheduler
    startHibernateWithAscUser();
    try {
      getAscMoveManager().deleteMoves(blockGkey);
    } finally {
      endHibernate();
    }

    // 1st pass
    IAscModel modelOne = runAscidScheduler(blockGkey).getResultsModel();
    assertTransferOutCount(1, modelOne, blockGkey);

    // 2nd pass
    IAscModel modelTwo = runAscidScheduler(blockGkey).getResultsModel();
    assertTransferOutCount(1, modelTwo, blockGkey);

    // verify both passes produce the same model
    new AscModelCompareAssertions(modelOne, modelTwo).doAssert();
    assertEquals("AscMove gkeys should be equal",
        modelOne.getMoves().iterator().next().getMoveGkey(),
        modelTwo.getMoves().iterator().next().getMoveGkey());

    // read the move from the database (for sanity)
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    IAscModel dbModel = results.getResultsModel();
    assertAscMoveCountInDatabase(1, blockGkey);
    assertTransferOutCount(1, dbModel, blockGkey);
  }

  /**
   * Like the yard receive case, but it runs the scheduler twice and checks each run's original
   * model, not its results model, for zero moves.
   */
  protected void runSingleUnitDeliveryInYard(@NotNull String inFilePath) throws Exception {
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFilePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // no wi should be generated
    IAscModel model = runAscidScheduler(blockGkey).getOriginalModel();
    assertEquals("model should not contain any moves", 0, model.getMoves().size());
    assertAscMoveCountInDatabase(0, blockGkey);

    IAscModel model1 = runAscidScheduler(blockGkey).getOriginalModel();
    assertEquals("model should not contain any moves", 0, model1.getMoves().size());
    assertAscMoveCountInDatabase(0, blockGkey);
  }

  /**
   * The block gkey is cast to Long because runAssertForOutboundDispatchWithoutTzDecking takes a
   * Long; any other key type fails here with a ClassCastException.
   */
  protected void runDispatchOutboundUtrMove(@NotNull String inFilePath) throws Exception {
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFilePath);
    Long blockGkey = (Long) writeModelToDatabase(excelModel);

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    IAscModel model = results.getResultsModel();
    // The unit id "06XY000001" must be present in the file's model, since its move gkey is read
    // straight from the first match.
    Serializable ascMoveGkey = model.findFirstMoveForUnit("06XY000001").getMoveGkey();


    // dispatch wi
    runCheDispatcher();
    // UNKNOWN is the status a dispatched work assignment is expected to have here; makeOngoingMove
    // asserts the same status.
    assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
    assertSlotPositionOnCarriageForOutboundAscMove(ascMoveGkey);

    // read the move from the database (for sanity)
    runAssertForOutboundDispatchWithoutTzDecking(blockGkey);
  }

  /**
   * Walks from the AscMove to its work instruction and then to that instruction's previous one.
   * The previous instruction's to-position must name a carriage slot that is neither empty nor
   * "0".
   */
  private void assertSlotPositionOnCarriageForOutboundAscMove(Serializable inAscMoveGkey) {
    // The gkey is checked to be a Long before AscMove.get is called with it.
    assertTrue("expected Long gkey, not: " + inAscMoveGkey, inAscMoveGkey instanceof Long);
    startHibernateWithAscUser();
    try {
      AscMove ascMove = AscMove.get(inAscMoveGkey);
      assertNotNull("could not locate asc move with gkey: " + inAscMoveGkey, ascMove);
      WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
      assertNotNull("could not locate work instruction for: " + ascMove, wi);
      WorkInstruction ascWi = wi.getPreviousWorkInstruction();
      assertNotNull("could not locate previous work instruction for: " + wi, ascWi);
      LocPosition toPos = ascWi.getWiToPosition();
      // the to-position of the asc wi must name a slot on the carriage
      String slotPosOnChassis = toPos.getPosSlotOnCarriage();
      assertTrue("Should not be null or empty ", StringUtils.isNotEmpty(slotPosOnChassis));
      assertTrue("Should not be 0", ObjectUtils.notEqual("0", slotPosOnChassis));
    } finally {
      endHibernate();
    }
  }

  /**
   * Container id, CHE short name and slot are fixed values that the outbound dispatch fixture must
   * contain.
   */
  protected void runAssertForOutboundDispatchWithoutTzDecking(@NotNull Long inBlockGkey) {
    assertOutboundAscDispatchWithoutTzDecking("06XY000001", inBlockGkey, "C06XYE", "E60021.1");
  }


  /**
   * Inbound counterpart of the outbound dispatch case: the move's work instruction is set to
   * PLANNED before dispatching, and only the work assignment status is checked afterwards.
   */
  protected void runDispatchInboundUtrMove(@NotNull String inFilePath) throws Exception {
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFilePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    IAscModel model = results.getResultsModel();
    Serializable ascMoveGkey = model.findFirstMoveForUnit("04XY000001").getMoveGkey();

    // change stage to PLANNED to allow dispatching
    IAscMove ascMove = model.findFirstMoveForUnit("04XY000001");
    assertNotNull(ascMove);
    updateWorkInstructionMoveStage(ascMove.getWiGkey(), WiMoveStageEnum.PLANNED);

    runCheDispatcher();
    assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
  }

  /**
   * After dispatch the move is made ongoing. The next scheduler run's original model must then
   * show it in progress with its gkey unchanged, one move stored, and purpose TRANSFER_IN.
   */
  protected void runOngoingInboundUtrMove(@NotNull String inFilePath) throws Exception {
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFilePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    IAscModel model = runAscidScheduler(blockGkey).getResultsModel();
    Serializable moveGkey = model.findFirstMoveForUnit("04XY000001").getMoveGkey();

    // change stage to PLANNED to allow dispatching
    IAscMove ascMove = model.findFirstMoveForUnit("04XY000001");
    assertNotNull(ascMove);
    updateWorkInstructionMoveStage(ascMove.getWiGkey(), WiMoveStageEnum.PLANNED);

    runCheDispatcher();
    makeOngoingMove(moveGkey);

    IAscModel dbModel = runAscidScheduler(blockGkey).getOriginalModel();
    IAscMove move = dbModel.findFirstMoveForUnit("04XY000001");
    assertTrue("move should be ongoing", move.isMoveInProgress());
    assertEquals("asc move gkey should be preserved", moveGkey, move.getMoveGkey());
    assertAscMoveCountInDatabase(1, blockGkey);
    assertEquals("move purpose should be TRANSFER_IN", WaMovePurposeEnum.TRANSFER_IN, move.getMovePurpose());
  }

  /**
   * Differs from the inbound ongoing case: no PLANNED stage update before dispatch, the model is
   * read from the database instead of a scheduler run, and the gkey is not compared.
   */
  protected void runOngoingOutboundUtrMove(@NotNull String inFilePath) throws Exception {
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFilePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    IAscModel model = runAscidScheduler(blockGkey).getResultsModel();
    Serializable moveGkey = model.findFirstMoveForUnit("06XY000001").getMoveGkey();
    runCheDispatcher();
    makeOngoingMove(moveGkey);

    IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
    IAscMove move = dbModel.findFirstMoveForUnit("06XY000001");
    assertTrue("move should be ongoing", move.isMoveInProgress());
    assertAscMoveCountInDatabase(1, blockGkey);
    assertEquals("move purpose should be TRANSFER_OUT", WaMovePurposeEnum.TRANSFER_OUT, move.getMovePurpose());
  }

  /**
   * Two plain database reads must give equal models. A scheduler run must then yield five moves in
   * both the database and the result: 2 TRANSFER_IN + 2 TRANSFER_OUT + 1 INTRASTACK = 5.
   */
  protected void runUtrWithMixedMoves(@NotNull final String inFilePath) throws Exception {
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFilePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    IAscModel firstModel = readAscidModelFromDatabase(blockGkey);
    IAscModel secondModel = readAscidModelFromDatabase(blockGkey);
    new AscModelCompareAssertions(firstModel, secondModel).doAssert();

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    IAscModel dbModel = results.getResultsModel();
    assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
    assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
    assertAscMoveCountInDatabase(5, blockGkey);
    assertEquals("unxpected number of moves", 5, dbModel.getMoves().size());
  }


  /**
   * Change the line operator of the active unit for the specified container.
   *
   * @param inContainerNbr the container nbr to change
   */
  protected void changeContainerOwner(String inContainerNbr) {
    // Opens a session with the test's user context rather than the ASC user.
    startHibernateWithUser(this.getUserContext());

    // Uses line operator "TST1", which is found or created, so repeated calls reuse one operator.
    LineOperator line = LineOperator.findOrCreateLineOperator("TST1");

    UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
    // Looks up the active unit in the thread's complex for the container number and assigns it the
    // new line operator.
    Unit unit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), Container.findContainer(inContainerNbr));
    unit.updateLineOperator(line);

    endHibernate();
  }


  /**
   * Makes the asc move ongoing by processing its dispatched work assignment as moving to lift the container.
   *
   * @param inAscMoveGkey the gkey of the asc move to make ongoing
   */
  protected void makeOngoingMove(Serializable inAscMoveGkey) throws Exception {
    // Must follow runCheDispatcher: the work assignment has to exist and be in UNKNOWN status, or
    // the assertions below fail.
    startHibernateWithAscUser();
    try {
      AscMove moveEntity = AscMove.get(inAscMoveGkey);
      assertNotNull("cannot find asc move: " + inAscMoveGkey, moveEntity);
      // make the asc move live by making its work assignment status 'ongoing'

      WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
      assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
      assertEquals("wa must be dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());

      // Records the ASC moving to lift the container at the current time, which is what turns the
      // move into one in progress.
      _ascTasks.processAscMovingToLiftContainer(wa, new Date());
    } finally {
      endHibernate();
    }
  }

  /**
   * Checks the expected TRANSFER_IN count twice, against the rows stored for the block and against
   * the moves in the given model.
   */
  protected void assertTransferInCount(int inExpectedCount, IAscModel inModel, Serializable inBlockGkey) {
    assertAscMoveCountInDatabase(inExpectedCount, WaMovePurposeEnum.TRANSFER_IN, inBlockGkey);
    assertEquals("unexpected number of TRANSFER_IN moves",
        inExpectedCount, countMoves(inModel, WaMovePurposeEnum.TRANSFER_IN));
  }

  /**
   * Model-only variant; the block gkey parameter is accepted but not used.
   */
  protected void assertTransferInCountNoDb(int inExpectedCount, IAscModel inModel, Serializable inBlockGkey) {
    assertEquals("unexpected number of TRANSFER_IN moves",
        inExpectedCount, countMoves(inModel, WaMovePurposeEnum.TRANSFER_IN));
  }

  /**
   * Checks the expected TRANSFER_OUT count twice, against the rows stored for the block and
   * against the moves in the given model.
   */
  protected void assertTransferOutCount(int inExpectedCount, IAscModel inModel, Serializable inBlockGkey) {
    assertAscMoveCountInDatabase(inExpectedCount, WaMovePurposeEnum.TRANSFER_OUT, inBlockGkey);
    assertEquals("unexpected number of TRANSFER_OUT moves",
        inExpectedCount, countMoves(inModel, WaMovePurposeEnum.TRANSFER_OUT));
  }

  /**
   * Model-only variant; the block gkey parameter is accepted but not used.
   */
  protected void assertTransferOutCountNoDb(int inExpectedCount, IAscModel inModel, Serializable inBlockGkey) {
    assertEquals("unexpected number of TRANSFER_OUT moves",
        inExpectedCount, countMoves(inModel, WaMovePurposeEnum.TRANSFER_OUT));
  }

  /**
   * Checks that after an outbound dispatch the unit visit has exactly two current work
   * instructions. The second must be assigned to the named CHE and still point at the given
   * transport slot.
   */
  protected void assertOutboundAscDispatchWithoutTzDecking(@NotNull String inContainerId,
                                                           @NotNull Long inBlockGkey,
                                                           @NotNull String inCheShortName,
                                                           @NotNull String inTpSlot) {
    startHibernateWithAscUser();
    try {
      AscMove move000001 = findMoveForContainer(inContainerId, inBlockGkey);
      UnitFacilityVisit ufv = move000001.getUfv();
      List<WorkInstruction> ufvWis = ufv.getCurrentWiList();
      assertEquals("There should only be two WI for the ufv", 2, ufvWis.size());
      // Index 1 is taken as the ASC work instruction, relying on the list order of the unit
      // visit's current work instructions.
      WorkInstruction ascWi = ufvWis.get(1);
      Che asc = ascWi.getWiCheWorkAssignment().getWorkassignmentChe();
      // The failure message names C06XYE whatever short name is passed.
      assertEquals("ASC C06XYE is not assigned to the work instruction", inCheShortName, asc.getCheShortName());
      String wiPosition = ascWi.getWiPosition().getPosSlot();
      assertEquals("The asc's wi should continue to point at the TT or chassis position", inTpSlot, wiPosition);
    } finally {
      endHibernate();
    }
  }

}
