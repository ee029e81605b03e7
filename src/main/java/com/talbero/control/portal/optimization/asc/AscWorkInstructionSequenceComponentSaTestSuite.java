/*
 * Checks that the ASC scheduler deletes a planned move whose work instruction no longer agrees
 * with the move's start location. The test writes a model read from a spreadsheet to the database
 * and runs the scheduler once, expecting exactly one move. In its own Hibernate session it then
 * points that move's unit at another yard stack through a new work instruction. A second scheduler
 * run uses a configuration whose sequence component counts calls to deleteMoveAndSucceedingMoves,
 * and the test expects exactly one such call and no need to reschedule.
 */
package com.talbero.control.portal.optimization.asc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AscWorkInstructionSequenceComponent;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

public class AscWorkInstructionSequenceComponentSaTestSuite extends BaseAscDataTestCase {

  public AscWorkInstructionSequenceComponentSaTestSuite(String inS) {
    super(inS);
  }

  public void testDeleteMovesWithInconsistentStartLocation() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/AscWorkInstructionSequenceComponentSaTestSuite.testDeleteMovesWithInconsistentStartLocation.xlsx";
    // Given input ASC solution data setup from a file.
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    // The returned block gkey ties both scheduler runs to the same stored data.
    Serializable blockGkey = writeModelToDatabase(model);
    // ASC-scheduler will create a single move
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());
    IAscMove move = resultsModel.findFirstMoveForUnit("01XY000001");
    Serializable ascMoveGkey = move.getMoveGkey();

    // The entity edits happen in a separate session that is ended before the second run, so they
    // are finished before that run starts.
    startHibernateWithAscUser();
    try {
      AscMove moveEntity = AscMove.hydrate(ascMoveGkey);
      YardStack originStack = YardStack.hydrate(moveEntity.getAscmoveOriginYardStackGkey());
      // The new position is placed in a stack reached from the move's origin stack through
      // getAdjacentStackGkey, and uses the crane and unit visit of the same move.
      YardStack insertStack = YardStack.hydrate(originStack.getAdjacentStackGkey(2, 0));
      LocPosition insertPosition = LocPosition.createYardPosition(
              ContextHelper.getThreadYard(), insertStack, "", EquipBasicLengthEnum.BASIC40, 1l);
      Che che = Che.hydrate(moveEntity.getAscmoveCraneGkey());
      UnitYardVisit uyv = moveEntity.getAscmoveUyv();

      // Assign WI to a different location, so that it is inconsistent with the move's start location.
      CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(
              uyv.getUyvGkey(), insertPosition);
      WorkInstruction insertedWi = getControlManager().findOrCreateWIForCheUnitAssignment(cheUnitAssignment, che);
      insertedWi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
    } finally {
      endHibernate();
    }

    // Final holder, so the anonymous subclass below can update the count and the last assertion
    // can read it after the run returns.
    final AtomicInteger callCounter = new AtomicInteger();
    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    // The override counts each call and then delegates, so deletion behaves as before while the
    // test can see how often it happened.
    configProvider.replaceComponent(AscWorkInstructionSequenceComponent.class, new AscWorkInstructionSequenceComponent() {
      @Override
      protected void deleteMoveAndSucceedingMoves(ICandidateMove inMove, String inReason) {
        callCounter.getAndIncrement();
        super.deleteMoveAndSucceedingMoves(inMove, inReason);
      }
    });

    AscSchedulerTestResults results2 = runAscidScheduler(blockGkey, configProvider);
    results2.assertSuccess();
    // Once the inconsistent move is deleted, the assertion expects nothing left for the scheduler
    // to plan.
    assertFalse("no moves should be detected, scheduling is not required", results2.isSchedulingRequired());
    assertEquals("deleteMoveAndSucceedingMoves was not called", 1, callCounter.get());
  }
}
