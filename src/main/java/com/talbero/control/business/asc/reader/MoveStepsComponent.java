/*
 * Builds the move steps of the ASC model and seeds times for moves already being worked.
 * beforeProcess caches the model's move, move-step and worker sets and the snapshot time. doRun
 * first gives every move one step per operation in its workflow, registering each step with the
 * model, then sets times on the steps of each busy worker's current move. Step creation must come
 * first because the worker pass reads the steps it attached.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.util.BizViolation;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class MoveStepsComponent extends AbstractAscModelReaderComponent {

  protected IndexSet<IAscMove> _registeredMoves;
  protected IndexSet<IAscMoveStep> _registeredMoveSteps;
  protected IndexSet<IAscWorker> _registeredWorkers;
  protected Date _snapshotTime;

  @Override
  protected void beforeProcess(IAscModelReaderContext inContext) {
    super.beforeProcess(inContext);
    final IAscModel model = inContext.getModel();
    _registeredMoves = model.getMoves();
    _registeredMoveSteps = model.getMoveSteps();
    _registeredWorkers = model.getWorkers();
    _snapshotTime = inContext.getModel().getSnapshotTime();
  }

  @Override
  protected void doRun(IAscModelReaderContext inContext) throws BizViolation {

    // each move
    for(IAscMove move : _registeredMoves) {

      // each move step
      final List<IAscMoveStep> moveStepsInThisMove = new LinkedList<IAscMoveStep>();
      for (IAscOperationType operationType : move.getMoveWorkflow().getOperations()) {
        // The gkey comes from the step set's nextIndex, read before the step is added to that set.
        final Long moveStepGkey = new Long(_registeredMoveSteps.nextIndex());
        // For example, move 4 with operation name key X gives the name "move 4 operation X".
        final String moveStepName = "move " + move.getIndex() + " operation " + operationType.getNameKey();
        final BasicAscMoveStep moveStep = new BasicAscMoveStep(moveStepGkey, moveStepName);
        moveStep.setMoveAndOperationType(move, operationType);

        moveStepsInThisMove.add(moveStep);
        _registeredMoveSteps.add(moveStep);
      }

      // The per-move list keeps workflow order, so index 0 is the first operation, which the
      // worker pass relies on.
      move.getMutator().setMoveSteps(moveStepsInThisMove);
    }

    for (IAscWorker worker : _registeredWorkers) {
      if (worker.isBusy()) {
        final Date workerAvailableTime = worker.getStartTime();
        final IAscMove move = worker.getCurrentMove();
        final List<IAscMoveStep> moveSteps = move.getMoveSteps();
        // Every step of the current move is collapsed to zero length at the worker's start time.
        for (IAscMoveStep moveStep : moveSteps) {
          moveStep.setStartTime(workerAvailableTime);
          moveStep.setEndTime(workerAvailableTime);
        }

        // The first step is then stretched to begin at the snapshot time, so it spans from the
        // snapshot to the worker's available time. This requires the current move to have at least
        // one step.
        IAscMoveStep firstMoveStep = moveSteps.get(0);
        firstMoveStep.setStartTime(_snapshotTime);
      }
    }
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(MoveStepsComponent.class);
}
