/*
 * Builds the steps of each model move from its workflow, with one step per operation, and
 * registers each step in the model. Each move must already have a workflow, because its operations
 * drive the loop. It then sets times on the steps of each move that a busy worker is currently
 * performing.
 */
package com.talbero.control.portal.optimization.asc.reader;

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

/**
 * Creates the move steps of each move in the ASC model from its workflow operations
 */
public class MoveStepsComponent extends AbstractAscModelReaderComponent {

    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        super.beforeProcess(inContext);
        IAscModel model = inContext.getModel();
        _registeredMoves = model.getMoves();
        _registeredMoveSteps = model.getMoveSteps();
        _registeredWorkers = model.getWorkers();
        // The snapshot time becomes the start and end time of the in-progress steps.
        _snapshotTime = inContext.getModel().getSnapshotTime();
    }

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        for (IAscMove move : _registeredMoves) {
            List<IAscMoveStep> moveStepsInThisMove = new LinkedList<IAscMoveStep>();
            for (IAscOperationType operationType : move.getMoveWorkflow().getOperations()) {
                // The key comes from the step set's nextIndex, read just before the step is added.
                Long moveStepGkey = new Long(_registeredMoveSteps.nextIndex());
                // For example, move index 3 with operation key Unladen gives the name "move 3
                // operation Unladen".
                String moveStepName = "move " + move.getIndex() + " operation " + operationType.getNameKey();
                BasicAscMoveStep moveStep = new BasicAscMoveStep(moveStepGkey, moveStepName);
                moveStep.setMoveAndOperationType(move, operationType);
                moveStepsInThisMove.add(moveStep);
                _registeredMoveSteps.add(moveStep);
            }
            // The steps are attached in workflow operation order.
            move.getMutator().setMoveSteps(moveStepsInThisMove);
        }
        // Then set the times of move steps which are already in progress.
        for (IAscWorker worker : _registeredWorkers) {
            // Only busy workers are used, and the steps of their current move are pinned to the
            // snapshot time.
            if (worker.isBusy()) {
                IAscMove move = worker.getCurrentMove();
                List<IAscMoveStep> moveSteps = move.getMoveSteps();
                for (IAscMoveStep moveStep : moveSteps) {
                    moveStep.setStartTime(_snapshotTime);
                    moveStep.setEndTime(_snapshotTime);
                }
                IAscMoveStep lastMoveStep = moveSteps.get(moveSteps.size() - 1);
                // This overwrites the end time just set to the snapshot time, so it must come
                // after the loop. The last step ends at the worker's start time.
                lastMoveStep.setEndTime(worker.getStartTime());
            }
        }


    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    protected IndexSet<IAscMove> _registeredMoves;
    protected IndexSet<IAscMoveStep> _registeredMoveSteps;
    protected IndexSet<IAscWorker> _registeredWorkers;
    protected Date _snapshotTime;


    private static final Logger LOGGER = Logger.getLogger(MoveStepsComponent.class);
}
