package com.talbero.control.business.htscheduler.reader;

import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.framework.util.time.CodeTimer;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This component populates the list of eligible workers for each work instruction based on certain conditions
 * Requires the following data in the model:<ul>
 * <li>List of workers ready for scheduling</li>
 * <li>List of work instructions ready for scheduling</li>
 * </ul>
 *
 * Populates the following on the model:<ul>
 * <li>Eligible workers for each work instruction</li>
 * </ul>
 */
public class WorkerEligibilityComponent extends AbstractHtSchedulerDataProviderComponent {

    private static final Logger LOGGER = Logger.getLogger(WorkerEligibilityComponent.class);

    @Override
    protected boolean shouldRun() {
        // The && stops early, so moves are not read when there are no workers.
        return !getModel().getAhtWorkersForScheduling().isEmpty() && !getModel().getAhtMovesForScheduling().isEmpty();
    }

    @Override
    protected void doRun() {
        CodeTimer ct = new CodeTimer(LOGGER);
        findEligibleWorkers();
        ct.reportInterval("findEligibleWorkers");

    }

    protected void findEligibleWorkers() {
        List<IAhtWorker> workers = getWorkersForScheduling();
        // Every move is checked against every worker, for example 50 moves and 10 workers make 500
        // checks. The worker list is fetched once, outside the loop.
        for (IAhtMove move : getModel().getAhtMovesForScheduling().values()) {
            for (IAhtWorker worker : workers) {
                if (isWorkerEligible(worker, move)) {
                    setEligibleWorkerForMove(worker, move);
                }
            }
        }
    }

    protected void setEligibleWorkerForMove(@NotNull IAhtWorker inWorker, @NotNull IAhtMove inMove) {
        // This message looks up the candidate move again. In the default path, moves with no
        // candidate never get here, because the eligibility check already returned false for them.
        getModel().setEligibleWorkerForMove(inWorker, inMove,
                "Worker " + inWorker.getNameKey() + " is eligible to be assigned to container " +
                        getMove((Long) inMove.getMoveGkey()).getPrimaryEqId());
    }

    protected List<IAhtWorker> getWorkersForScheduling() {
        return getModel().getAhtWorkersForScheduling();
    }

    /**
     * Return true if the worker is eligible to be assigned to the move
     */
    protected boolean isWorkerEligible(@NotNull IAhtWorker inWorker, @NotNull IAhtMove inMove) {
        // This is the hook for more eligibility rules. Today it is only the move-kind check.
        return isWorkerEligibleToExecuteMoveKind(inWorker, inMove);
    }

    /**
     * Checks if the worker is eligible to be assigned to the given movekind
     */
    protected boolean isWorkerEligibleToExecuteMoveKind(@NotNull IAhtWorker inWorker, @NotNull IAhtMove inMove) {
        // The move gkey of the IAhtMove is used as the wi gkey of the candidate move.
        IHtCandidateMove candidateMove = getMove((Long) inMove.getMoveGkey());
        // An unmatched move is logged as an error and treated as ineligible for every worker.
        if (candidateMove == null) {
            LOGGER.error("Could not find HtCandidateMove matching IAhtMove " + inMove);
            return false;
        }
        // The candidate's effective move kind is what gets compared, not any kind on the IAhtMove.
        return inWorker.getEligibleMoveKinds().contains(candidateMove.getWiEffectiveMoveKind());
    }


    protected IHtChe getHtChe(@NotNull Long inCheGkey) {
        return getModel().getHtChe(inCheGkey);
    }


    protected IHtCandidateMove getMove(@NotNull Long inWiGkey) {
        return getModel().getMove(inWiGkey);
    }

}
