package com.talbero.control.business.htscheduler;

import com.talbero.control.business.htscheduler.reader.HtCheSwapHandler;
import com.talbero.control.business.htscheduler.reader.IHtCheSwapHandler;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This component runs only when ITV load swap at waterside is enabled. It revokes assignments
 * whose move takes part in an active CheSwap.
 */
public class FilterAssignmentWithCheSwapComponent extends AbstractHtSchedulerSolutionHandlerComponent {

    @Override
    protected boolean shouldRun() {
        return isItvLoadSwapAtWatersideEnabled();
    }

    @Override
    protected void doProcessSolution() {
        filterAssignmentsWithActiveCheSwap();
    }

    /**
     * Goes through all assignments and verifies that the associated move is not part of
     * an active CheSwap. If it is, the assignment is revoked. An assignment will not always
     * have a candidate move associated with it. Thus, checking for a null object before.
     */
    protected void filterAssignmentsWithActiveCheSwap() {
        // One handler is created per pass and shared by all assignments.
        IHtCheSwapHandler cheSwapHandler = getCheSwapHandler();
        for (IWorkerJobAssignment assignment : getAssignments()) {
            // The model may hold no candidate move for the move gkey. Such assignments are kept
            // unchanged.
            IHtCandidateMove candidateMove = resolveCandidateMove(assignment.getMove());
            if (candidateMove != null && cheSwapHandler.checkIfMoveIsPartOfActiveCheSwap(candidateMove)) {
                assignment.revokeAssignment("move has active CheSwap");
            }
        }
    }

    protected IHtCandidateMove resolveCandidateMove(@NotNull IAhtMove inMove) {
        // The move gkey must be a Long, or this cast fails.
        return getModel().getMove((Long) inMove.getMoveGkey());
    }

    protected IHtCheSwapHandler getCheSwapHandler() {
        return new HtCheSwapHandler(getDataAccessor());
    }

    protected static final Logger LOGGER = Logger.getLogger(FilterAssignmentWithCheSwapComponent.class);
}
