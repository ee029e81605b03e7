package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;

public class AgvControlActionBuilderArgo85322 extends AgvControlActionBuilder {


    public AgvControlActionBuilderArgo85322(@NotNull IAhtModel inModel) {
        super(inModel);
    }

    /**
     * Every branch reaches the last two clauses, which read the worker's first assigned move. So
     * the worker must have at least one assigned move, even when it is parking, or get(0) throws.
     */
    @Override
    protected boolean isMoveForDispatchToBusySingleAction(IAhtMove inMove,
                                                          IAhtWorker inWorker,
                                                          IAhtControlActionType inActionType) {
        // Because of the grouping below, a parking worker skips the transfer-type, job-step and
        // zone checks. The two precedence checks at the end still apply to it.
        return inMove.isDispatchable() && inMove.getRelatedMoveKeys().isEmpty() && !inMove.isCarried()
                && !inMove.isBlocked() && !inMove.isAbandoned()
                // First check that worker is parking or in certain laden job step types.
                /*
                 * The AGV can either be parking, or it can have an asynchronous transfer type at the QC while being
                 * laden to or laden at its destination.
                 */
                && (inWorker.isParking()
                        || (QueueServerClass.getAsynchronousTransferType().equalTransferType(inWorker.getTransferTypeAtQc())
                                && (AhtJobStepTypeAdapter.LadenToDest.equals(AhtJobStepTypeAdapter.getAdapter(inWorker.getJobStepType())) ||
                                AhtJobStepTypeAdapter.LadenAtDest.equals(AhtJobStepTypeAdapter.getAdapter(inWorker.getJobStepType())))) ||
                                
                                // Next check the relationship between agv's assigned job and candidate move.
                            // Either one of the following must be true:
                            // 1) The candidate is preceding the agv's assigned job at the receive stage and receives
                            // in the zone the assigned job delivers to.
                            // 2) The agv's assigned job is preceding the candidate at the deliver stage and delivers
                            // to the zone the candidate receives from.
                            ((inMove.isPreceeding(inWorker.getAssignedMoves().get(0), AhtDriveStage.RECEIVE_STAGE) &&
                             inMove.getAssociatedZone(AhtDriveStage.RECEIVE_STAGE).equals(inWorker.getAssignedMoves().get(0).getAssociatedZone(AhtDriveStage.DELIVER_STAGE)))
                                    || (inWorker.getAssignedMoves().get(0).isPreceeding(inMove, AhtDriveStage.DELIVER_STAGE) &&
                                    inWorker.getAssignedMoves().get(0).getAssociatedZone(AhtDriveStage.DELIVER_STAGE).equals(inMove.getAssociatedZone(AhtDriveStage.RECEIVE_STAGE)))))
                        // Next, if our AGV's assigned job is preceding at the receive stage, then the dispatch to busy
                        // is only allowed if it is async fetch soft.
                        && (!inMove.isPreceeding(inWorker.getAssignedMoves().get(0), AhtDriveStage.RECEIVE_STAGE) || ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT.equals(
                                AhtControlAction.getTransferTypeAtOrigin(inMove, inActionType))) && // Finally, if our AGV's assigned job is preceding the candidate at the deliver stage,
                        // then the dispatch to
                        // busy is not allowed.
                        !inMove.isPreceeding(inWorker.getAssignedMoves().get(0), AhtDriveStage.DELIVER_STAGE);
    }

    /**
     * The worker must have at least one assigned move, because only the last one is inspected.
     * That move qualifies if it is Planned, if it has no receive-stage crane time, or if that time
     * is strictly more than ten minutes away. With now at 08:00, a crane time of 08:10 fails and
     * 08:10:01 passes.
     */
    @Override
    protected boolean isWorkerForDispatchToBusySecondCycleAction(IAhtWorker inWorker) {
        return inWorker.isEligibleForCancel()
                && !inWorker.isStuckWithCurrentMove()
                && ("Planned".equals(inWorker.getAssignedMoves().get(inWorker.getAssignedMoves().size() - 1).getStatus().getNameKey())
                        || inWorker.getAssignedMoves().get(inWorker.getAssignedMoves().size() - 1).getEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE) == null
                        || DateUtils.addMinutes(ArgoUtils.timeNow(), 10).before(inWorker.getAssignedMoves().get(inWorker.getAssignedMoves().size() - 1).getEstimatedCraneMoveTime(
                                AhtDriveStage.RECEIVE_STAGE)));
    }

    /**
     * Unlike the single action, this accepts a worker with exactly one assigned move without the
     * zone relationship. That single move also lifts both precedence restrictions. The swap check
     * against the last assigned move applies in every case. The worker needs at least one assigned
     * move.
     */
    @Override
    protected boolean isMoveForDispatchToBusySecondCycleAction(IAhtMove inMove,
                                                               IAhtWorker inWorker,
                                                               IAhtControlActionType inActionType) {

    return inMove.isDispatchable() && inMove.getRelatedMoveKeys().isEmpty() && !inMove.isCarried()
            && !inMove.isBlocked() && !inMove.isAbandoned()
            // Make sure the potential move isn't already one of the workers assigned moves.
            && !inWorker.getAssignedMoves().contains(inMove)
            && (
            // The worker has a single assigned move.
            inWorker.getAssignedMoves().size() == 1
                    || "Park".equals(inWorker
                            .getAssignedMoves().get(0).getInstructionType().getNameKey())
                    || (QueueServerClass.getAsynchronousTransferType().equals(inWorker.getAssignedMoves()
                            .get(0).getEndWaypoint().getTransferType()) &&
                               (AhtJobStepTypeAdapter.LadenToDest.equals(AhtJobStepTypeAdapter.getAdapter(inWorker.getJobStepType())) || 
                                        AhtJobStepTypeAdapter.LadenAtDest.equals(AhtJobStepTypeAdapter.getAdapter(inWorker.getJobStepType()))))
                    || ((inMove.isPreceeding(inWorker.getAssignedMoves().get(0), AhtDriveStage.RECEIVE_STAGE) && inMove.getAssociatedZone(AhtDriveStage.RECEIVE_STAGE)
                            .equals(inWorker.getAssignedMoves().get(0).getAssociatedZone(AhtDriveStage.DELIVER_STAGE)))
                            || (inWorker.getAssignedMoves().get(0).isPreceeding(inMove, AhtDriveStage.DELIVER_STAGE) && inWorker.getAssignedMoves().get(0).getAssociatedZone(AhtDriveStage.DELIVER_STAGE)
                            .equals(inMove.getAssociatedZone(AhtDriveStage.RECEIVE_STAGE))))) && (
            // Next, if our AGV's assigned job is preceding at the receive stage, then the dispatch to busy is only
            // allowed if it is async fetch soft, or if the worker has a single assigned move.
            !inMove.isPreceeding(inWorker.getAssignedMoves().get(0), AhtDriveStage.RECEIVE_STAGE)
                    || ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT.equals(AhtControlAction.getTransferTypeAtOrigin(inMove,
                            inActionType)) || inWorker.getAssignedMoves().size() == 1) && (
            // Finally, if our AGV's assigned job is preceding the candidate at the deliver stage, then the dispatch to
            // busy is only allowed if the worker has a single assigned move.
            !inMove.isPreceeding(inWorker.getAssignedMoves().get(0), AhtDriveStage.DELIVER_STAGE)
                    || inWorker.getAssignedMoves().size() == 1)
            // Swapping opportunities are not taken: the potential move must not be swappable with the last assigned
            // move at the receive stage.
            && !inMove.isSwappableWith(inWorker.getAssignedMoves().get(inWorker.getAssignedMoves().size() - 1), AhtDriveStage.RECEIVE_STAGE);

    }

    /**
     * Because && binds tighter than ||, a parking worker passes on its own. Otherwise the worker
     * must be laden, its first move must end at an asynchronous transfer, and it must be laden at
     * its destination or its first move must be a Park. That laden branch reads get(0), so a laden
     * worker needs at least one assigned move.
     */
    @Override
    protected boolean isWorkerForDispatchTwinToBusyAction(IAhtWorker inWorker) {
        return inWorker.isBusy() && !inWorker.isStuckWithCurrentMove()
                && inWorker.getAssignedMoves().size() < 2
                && inWorker.isAutoDispacthed() && (inWorker.isParking() || inWorker.isLaden()
                        // Currently two-part dispatch to busy is only available for delivery into a queue server
                        // block.
                        && QueueServerClass.getAsynchronousTransferType().equals(inWorker.getAssignedMoves()
                                .get(0).getEndWaypoint().getTransferType())
                        // The AGV is laden at its destination, or its first assigned move is a park instruction.
                        && (AhtJobStepTypeAdapter.LadenAtDest.equals(AhtJobStepTypeAdapter.getAdapter(inWorker.getJobStepType()))
                        || "Park".equals(inWorker.getAssignedMoves().get(0)
                        .getInstructionType().getNameKey())));
    }

    /**
     * Decides whether the move may be cancelled for the worker:
     * - return true: if the move is in the Planned status.
     * - return false: if the fetch time is within ten minutes.
     * - return false: if the worker is at the to collect job step and the estimated crane move time is within ten minutes.
     * - return true: if none of the other checks apply.
     */
    @Override
    protected boolean isAhtMoveCancelableForAhtWorker(IAhtMove inAhtMove, IAhtWorker inAhtWorker) {
        // Planned moves can always be cancelled.
        if ("Planned".equals(inAhtMove.getStatus().getNameKey())) {
            return true;
        }
        // The receive-stage time is compared against the same ten-minute cutoff as the time used
        // below.
        Date fetchTime = inAhtMove.getEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE);
        Date timeTenMinFromNow = DateUtils.addMinutes(ArgoUtils.timeNow(), 10);
        // Check if encroach fetch time.
        if (fetchTime != null && timeTenMinFromNow.after(fetchTime)) {
            return false;
        }
        // Check if the worker is at the to collect point.
        if (isAhtWorkerJobStepAtToCollect(inAhtWorker)) {
            // Then check if encroached the emt time.
            Date emtTime = inAhtMove.getEstimatedCraneMoveTime();
            if (emtTime != null && timeTenMinFromNow.after(emtTime)) {
                return false;
            }
        }
        // A move with no estimated times passes both time checks and stays cancelable.
        return true;
    }
}
