/*
 * Tests the start-location check end to end. A model read from a spreadsheet is written to the
 * database, and a first scheduler run must yield exactly one move. A second work instruction is
 * then created for the same unit, at a position in a stack next to the move's origin stack, inside
 * a Hibernate session that must be closed afterwards. The scheduler is run again with the sequence
 * component replaced by a subclass that counts delete calls. The test expects no scheduling to be
 * required and exactly one delete call.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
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

  public AscWorkInstructionSequenceComponentSaTestSuite(final String inS) {
    super(inS);
  }

  public void testDeleteMovesWithInconsistentStartLocation() throws Exception {
    String modelFilePath =
        "testdata/ascdata/id/singleTestCases/AscWorkInstructionSequenceComponentSaTestSuite.testDeleteMovesWithInconsistentStartLocation.xlsx";
    IAscModel model = AscTestUtils.readImminentDispatchModel(modelFilePath);
        
    Serializable blockGkey = writeModelToDatabase(model);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    IAscModel resultsModel = results.getResultsModel();
    // This single move is the baseline that the inserted work instruction is later added to.
    assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());

    // now modify the work instruction.
    IAscMove move = resultsModel.findFirstMoveForUnit("01XY000001");
    Serializable ascMoveGkey = move.getMoveGkey();
    startHibernateWithAscUser();
    try {
      AscMove moveEntity = AscMove.hydrate(ascMoveGkey);
      YardStack originStack = YardStack.hydrate(moveEntity.getAscmoveOriginYardStackGkey());
      // The inserted work instruction targets a stack next to the move's origin stack, so it
      // differs from the existing move. The second run is expected to delete that unit's chain
      // once.
      YardStack insertStack = YardStack.hydrate(originStack.getAdjacentStackGkey(2, 0));
      LocPosition insertPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
          insertStack, "", EquipBasicLengthEnum.BASIC40, 1L);
      Che che = Che.hydrate(moveEntity.getAscmoveCraneGkey());
      UnitYardVisit uyv = moveEntity.getAscmoveUyv();
      CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv.getUyvGkey(), insertPosition);
      WorkInstruction insertedWi = getControlManager().findOrCreateWIForCheUnitAssignment(cheUnitAssignment, che);
      insertedWi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
    } finally {
      // Ending the session in finally keeps a failure during setup from leaving the Hibernate
      // session open.
      endHibernate();
    }
    
    // now run asc again. The inserted work instruction should be found, and the first move determined.
    final AtomicInteger callCounter = new AtomicInteger();
    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    // Only the provider passed to the second run carries the counting subclass; the first run used
    // the default components.
    configProvider.replaceComponent(
        AscWorkInstructionSequenceComponent.class,
        new AscWorkInstructionSequenceComponent() {
          @Override
          protected void deleteMoveAndSucceedingMoves(
              final ICandidateMove inMove,
              final String inReason) {
            callCounter.getAndIncrement();
            // Delegating to the real method keeps the deletion behaviour unchanged, so the
            // subclass only counts calls.
            super.deleteMoveAndSucceedingMoves(inMove, inReason);
          }
    });

    AscSchedulerTestResults results2 = runAscidScheduler(blockGkey, configProvider);
    results2.assertSuccess();
    // With the chain deleted, no moves remain to schedule.
    assertFalse("no moves should be detected, scheduling is not required", results2.isSchedulingRequired());
    assertEquals("deleteMoveAndSucceedingMoves was not called", 1, callCounter.get());
  }

}
