package com.talbero.control.portal.optimization.asc.id.ilog;

import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AbstractAscDataProvider;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.util.Date;

public class AscidIlogSolutionConverter {


    /**
     * Applies the solution to a copy of the original model
     * Copies the original model, sets step times and worker assignments from {@param inSolution}
     * @param inSolution ilog raw solution
     * @param inDataProvider data provider holding the original model and snapshot
     * @return AscSolveCompletionEvent with the original model, snapshot and the results model
     */
    public AscSolveCompletionEvent createSolutionEvent(final AscidIlogRawSolution inSolution,
                                                       final AbstractAscDataProvider inDataProvider) {
        //Copy of the original model to hold the solution
        IAscModel results = AscSchedulerUtils.copySerializableObject(inDataProvider.getOriginalModel());

        // Clears earlier assignments except each worker's current move, so the solution sequence
        // added below follows that move.
        for (IAscWorker worker : results.getWorkers()) {
            worker.getMutator().unassignAllButCurrentMove();
        }
        Date snapshotTime = results.getSnapshotTime();
        //Setting step times of moves not in progress
        for (IAscMove move : results.getMoves()) {
            // In-progress moves keep the step times they already have in the copy.
            if (move.isMoveInProgress()) {
                continue;
            }
            //MoveSteps
            for (IAscMoveStep step : move.getMoveSteps()) {
                // Throws IllegalArgumentException if a step's operation type has no solver result,
                // which aborts the whole conversion.
                int start = inSolution.getStartTimeSeconds(move, step.getOperationType());
                // Solver seconds are turned into dates against the copy's snapshot time.
                step.setStartTime(AscSchedulerUtils.getAbsoluteTime(start, snapshotTime));

                int end = inSolution.getCompletionTimeSeconds(move, step.getOperationType());
                step.setEndTime(AscSchedulerUtils.getAbsoluteTime(end, snapshotTime));
            }
        }
        //Assigning moves to workers in solution sequence
        for (IAscWorker worker : results.getWorkers()) {
            int sequence = 0;
            //Moves assignment from inSolution to the results model
            for (IAscMove origMove : inSolution.getMoveSequenceForWorker(worker)) {
                // The count is bumped before the in-progress check, so skipped moves still use up
                // a sequence number: ranks [in-progress A, B] give B sequence 2.
                sequence++;
                if (origMove.isMoveInProgress()) {
                    continue;
                }
                // The solution's moves come from the snapshot model, so the matching move in the
                // copy is found by gkey.
                IAscMove myMove = results.getMoves().getByKey(origMove.getGkey());
                myMove.getMutator().setAssignedWorker(worker, sequence);
                worker.getMutator().addNextAssignedMove(myMove);
            }
        }

        // Runs only after all step times and assignments are set.
        AscSchedulerUtils.populateMoveStepWaypoints(results);

        return new AscSolveCompletionEvent(inDataProvider.getOriginalModel(), inDataProvider.getOriginalSnapshot(), results);
    }

}
