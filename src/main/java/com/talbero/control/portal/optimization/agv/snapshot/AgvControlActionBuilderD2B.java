package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;

public class AgvControlActionBuilderD2B extends AgvControlActionBuilder {

    public AgvControlActionBuilderD2B(@NotNull IAhtModel inModel) {
        super(inModel);
    }

    @Override
    protected boolean isDispatchToBusyEnabled() {
        // Here and below, _model is cast to AhtProblemSnapshot, so any other model type throws
        // ClassCastException.
        return ((AhtProblemSnapshot) _model).getConfigProvider().getDispatchToBusyConfiguration().isDispatchToBusyEnabled();
    }

    @Override
    protected boolean isWorkerForDispatchToBusySingleAction(IAhtWorker inWorker) {
        // The common conditions apply first. After that, only laden or parking workers qualify.
        return isCommonD2BWorkerConditionsSatisfied(inWorker) &&
               (inWorker.isLaden() || inWorker.isParking());
    }

    @Override
    protected boolean isMoveForDispatchToBusySingleAction(IAhtMove inMove,
                                                          IAhtWorker inWorker,
                                                          IAhtControlActionType inActionType) {
        return    inMove.isDispatchable()
               && inMove.getRelatedMoveKeys().isEmpty()
               && !inMove.isCarried()
               && !inMove.isBlocked()
               && !inMove.isAbandoned()
               // Make sure the potential move isn't already one of the workers assigned moves.
               && !inWorker.getAssignedMoves().contains(inMove)
               && isMoveForDispatchToBusySingleActionGivenLadenMoveKind(inMove, inWorker, inActionType);
    }

    /**
     * Wrap this check as method because it is shared by isMoveForDispatchToBusySingleAction and
     * isMoveForDispatchToBusySecondCycleAction.
     */
    protected boolean isMoveForDispatchToBusySingleActionGivenLadenMoveKind(IAhtMove inMove,
                                                                            IAhtWorker inWorker,
                                                                            IAhtControlActionType inActionType) {
        // This return comes before any get(0), so a parking worker needs no assigned move here.
        if (inWorker.isParking()) {
            return true; // avoid extra checks when the AGV is Parking.
        }

        // Every candidate that is not LOAD, including YARD, falls under the load-to-discharge
        // toggle.
        if ("LOAD".equals(inWorker.getAssignedMoves().get(0).getMoveKind().getNameKey())) {
            if ("LOAD".equals(inMove.getMoveKind().getNameKey())) {
                if (!((AhtProblemSnapshot) _model).getConfigProvider().getDispatchToBusyConfiguration().isDispatchToBusyLoadToLoadEnabled()) {
                    return false;
                }
            } else {
                if (!((AhtProblemSnapshot) _model).getConfigProvider().getDispatchToBusyConfiguration().isDispatchToBusyLoadToDischargeEnabled()) {
                    return false;
                }
            }
            // Loads get no async-fetch-soft exception: the candidate may not precede the first
            // assigned move at either stage.
            return inWorker.isEligibleForLoadD2B() &&
                   !inMove.isDriveStagePrecedingAnyOfInputMovesDriveStages(AhtDriveStage.RECEIVE_STAGE, inWorker.getAssignedMoves().get(0)) &&
                   !inMove.isDriveStagePrecedingAnyOfInputMovesDriveStages(AhtDriveStage.DELIVER_STAGE, inWorker.getAssignedMoves().get(0));

        } else {
            // Only the worker's first assigned move is consulted, in this test and in the
            // conditions below.
            boolean agvDeliveringToSameBlockAsD2BMove = isAgvDeliveringToSameBlockAsD2BMove(inMove, inWorker);
            // For DSCH/YARD D2B :
            // Conditions : 1) Worker assigned move.(inWorker.getAssignedMoves().get(0)) is either Queue or Transfer point Destination or WA active or same block as our D2B move
            //              2) Worker assigned move's AGV is en route to or arrived at the ASC
            //              3) Our new assigned move's receive stage does not precede, unless it is async fetch soft and its deliver stage does not precede
            return (  inWorker.getAssignedMoves().get(0).isAsynchDeliver()
                 || inWorker.getAssignedMoves().get(0).isAscWaActive()
                 || agvDeliveringToSameBlockAsD2BMove
                 )
                 && (   !inMove.isDriveStagePrecedingAnyOfInputMovesDriveStages(AhtDriveStage.RECEIVE_STAGE, inWorker.getAssignedMoves().get(0))
                      // ...unless the transfer at the origin is async fetch soft
                     || (ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT.equals(AhtControlAction.getTransferTypeAtOrigin(inMove, inActionType))
                            && !inMove.isDriveStagePrecedingAnyOfInputMovesDriveStages(AhtDriveStage.DELIVER_STAGE, inWorker.getAssignedMoves().get(0)))
                    )
                 && inWorker.getAssignedMoves().get(0).isAgvEnrouteOrArrivedAtAsc();
        }
    }

    /*
     * Whether the worker's first assigned move delivers to the same block the D2B move starts from.
     */
    protected boolean isAgvDeliveringToSameBlockAsD2BMove(IAhtMove inD2BMove, IAhtWorker inWorker) {
        // The result stays false unless both waypoints are bin-backed and both block keys are
        // non-null and equal.
        boolean agvDeliveringToSameBlockAsD2B = false;
        if (inD2BMove.getStartWaypoint() instanceof BinBackedAhtWaypoint && inWorker.getAssignedMoves().get(0).getEndWaypoint() instanceof BinBackedAhtWaypoint) {
            Serializable endBlockGkey = ((BinBackedAhtWaypoint) inWorker.getAssignedMoves().get(0).getEndWaypoint()).getBlockKey();
            Serializable startBlockGkey = ((BinBackedAhtWaypoint) inD2BMove.getStartWaypoint()).getBlockKey();
            if (startBlockGkey != null && endBlockGkey != null && startBlockGkey.equals(endBlockGkey)) {
                agvDeliveringToSameBlockAsD2B = true;
            }
        }
        return agvDeliveringToSameBlockAsD2B;
    }


    @Override
    protected boolean isMoveForDispatchTwinToBusyAction(IAhtMove inMove,
                                                        IAhtMove inTwinMove,
                                                        IAhtWorker inWorker,
                                                        Collection<IAhtWorker> inWorkers) {
        // Make sure the potential move isn't already assigned to an AGV worker.
        for (IAhtWorker worker : inWorkers) {
            if (worker.getAssignedMoves().contains(inMove)) {
                return false;
            }
        }

        return  inMove.isDispatchable()
                // The move must not have a job yet.
                && (inMove.getJobGKey() == null)
                && !inMove.isAbandoned()
                && inMove.getRelatedMoveKeys().contains(inTwinMove.getGkey())
                // Lastly, no drive stage of the potential twin move may precede any drive stage of our AGV's move.
                && !inMove.isAnyDriveStagePrecedingAnyOfInputMovesDriveStages(inWorker.getAssignedMoves().get(0));
    }

    @Override
    protected boolean isWorkerForDispatchTwinToBusyAction(IAhtWorker inWorker) {
        // The worker qualifies if it is parking, or if it is laden toward an asynchronous delivery
        // while en route to or at the ASC, or if it is eligible for load D2B.
        return isCommonD2BWorkerConditionsSatisfied(inWorker) &&
               (
                   inWorker.isParking()
                   ||
                   // Currently two-part dispatch to busy is available for agv that is laden and heading to external or queue server.
                   (   inWorker.isLaden()
                    && inWorker.getAssignedMoves().get(0).isAgvEnrouteOrArrivedAtAsc()
                    && inWorker.getAssignedMoves().get(0).isAsynchDeliver()
                   ) ||
                   inWorker.isEligibleForLoadD2B()
               );
    }

    @Override
    protected boolean isWorkerForDispatchToBusySecondCycleAction(IAhtWorker inWorker) {
        return    inWorker.isEligibleForCancel()
               && !inWorker.isStuckWithCurrentMove()
               // The last assigned move should be eligible for cancel.
               && isAhtMoveCancelableForAhtWorker(inWorker.getAssignedMoves().get(inWorker.getAssignedMoves().size() - 1), inWorker);

    }


    @Override
    protected boolean isAhtMoveCancelableForAhtWorker(IAhtMove inAhtMove, IAhtWorker inAhtWorker) {
        // Inspect the move kind for special treatment.
        String moveKindName = inAhtMove.getMoveKind().getNameKey();
        // Set the duration representing the scheduling horizon to ten minutes by default.
        int schedulingHorizonInSeconds = 600;

        // The configured duration is in seconds, so a value of 900 puts the horizon at now plus 15
        // minutes. Only the load path uses this horizon; non-loads use fixed ten-minute cutoffs.
        if ("LOAD".equals(moveKindName) || "DSCH".equals(moveKindName) ||
            "YARD".equals(moveKindName)) {
            // For now only for these kinds of moves can the scheduling horizon be potentially different from the default
            // of ten minutes.
            schedulingHorizonInSeconds = ((AhtProblemSnapshot) _model).getConfigProvider().getTotalPeriodDurationForMoveKind(moveKindName);

        }

        // A single "now" keeps the scheduling horizon and the seven-minute cutoff consistent with
        // each other.
        Date now = ArgoUtils.timeNow();
        Date schedulingHorizon = DateUtils.addSeconds(now, schedulingHorizonInSeconds);
        // Cutoff for cancelling an assigned load in the Planned status.
        Date sevenMinuteHorizon = DateUtils.addMinutes(now, 7);

        // If this move is a LOAD, then the relevant cancellation horizon is for its Put, but otherwise we
        // always look at the Fetch for cancellation.
        Date emtTime = inAhtMove.getEstimatedCraneMoveTime("LOAD".equals(moveKindName) ? new AhtDriveStage("Put") : new AhtDriveStage("Fetch"));

        // The time passed on is the Put-stage time for loads and the Fetch-stage time otherwise.
        if ("LOAD".equals(moveKindName)) {
            return shouldAllowCancellationForLoads(inAhtMove, inAhtWorker, schedulingHorizon, sevenMinuteHorizon, emtTime);
        } else {
            return shouldAllowCancellationForNonLoads(inAhtMove, inAhtWorker, emtTime);
        }
    }

    /**
     * The checks run in order: Planned allows, then too-late and imminent-fetch refuse, then the
     * to-collect time check refuses.
     */
    protected boolean shouldAllowCancellationForNonLoads(IAhtMove inAhtMove, IAhtWorker inAhtWorker, Date inEmtTime) {
        // Non-loads in the Planned status can always be cancelled.
        if ("Planned".equals(inAhtMove.getStatus().getNameKey())) {
            return true;
        }
        // The worker may already be too late to cancel.
        if(isWorkerTooLateToCancel(inAhtWorker)) {
            return false;
        }
        
        if(isFetchTimeImminent(inAhtMove)) {
            return false;
        }
        
        // Exactly ten minutes ahead is not "after", so that move remains cancelable; a null time
        // skips the check.
        Date tenMinutesFromNow = DateUtils.addMinutes(ArgoUtils.timeNow(), 10);
        // Then check if encroach the emt time.
        if (isAhtWorkerJobStepAtToCollect(inAhtWorker) && inEmtTime != null && tenMinutesFromNow.after(inEmtTime)) {
            return false;
        }

        return true;
    }

    /**
     * Example with a 600-second horizon and an EMT eight minutes away. The EMT is not beyond the
     * horizon. A Planned move is cancelable because eight minutes exceeds seven; any other status
     * is not.
     */
    protected boolean shouldAllowCancellationForLoads(IAhtMove inAhtMove,
                                                      IAhtWorker inAhtWorker,
                                                      Date inSchedulingHorizon,
                                                      Date inPlannedCutoffHorizon,
                                                      Date inEmtTime) {
        // If the move's EMT occurs AFTER the scheduling horizon then go ahead and cancel
        // regardless whether it is in PLANNED status.
        if (inEmtTime != null && inSchedulingHorizon.before(inEmtTime)) {
            return true;
        }
        // For a PLANNED status load, decide if the move is suitably far in the future to warrant cancellation.
        if ("Planned".equals(inAhtMove.getStatus().getNameKey())) {
            // When stuck, a Planned load is cancelled even if its EMT is null or close.
            if (inAhtWorker.isStuckWithCurrentMove()) {
                // If we are stuck with the move then go ahead and cancel.
                return true;
            }
            // A null EMT refuses cancellation for a Planned load that is not stuck.
            return  inEmtTime != null && inPlannedCutoffHorizon.before(inEmtTime);
        } else {
            // the move should not be cancelled
            return false;
        }
    }

    @Override
    protected boolean isMoveForDispatchToBusySecondCycleAction(IAhtMove inMove,
                                                               IAhtWorker inWorker,
                                                               IAhtControlActionType inActionType) {
        // A worker with exactly one assigned move skips the laden and move-kind checks, including
        // the load toggles.
        return    inMove.isDispatchable()
               && inMove.getRelatedMoveKeys().isEmpty()
               && !inMove.isCarried()
               && !inMove.isBlocked()
               && !inMove.isAbandoned()
               // Make sure the potential move isn't already one of the workers assigned moves.
               && !inWorker.getAssignedMoves().contains(inMove)
               && (
                      // The worker has a single assigned move, or the single action checks pass.
                      inWorker.getAssignedMoves().size() == 1
                      || isMoveForDispatchToBusySingleActionGivenLadenMoveKind(inMove, inWorker, inActionType)
                  );
    }
    /**
     * Returns true when the receive-stage time is past or under ten minutes away. It returns false
     * for exactly ten minutes or a null time.
     */
    protected boolean isFetchTimeImminent(IAhtMove inAhtMove) {
        Date fetchTime = inAhtMove.getEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE);
        Date tenMinutesFromNow = DateUtils.addMinutes(ArgoUtils.timeNow(), 10);
        if (fetchTime != null && tenMinutesFromNow.after(fetchTime)) {
            return true;
        }
        return false;
    }

}
