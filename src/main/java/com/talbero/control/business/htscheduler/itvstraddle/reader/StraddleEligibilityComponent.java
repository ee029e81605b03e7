/*
 * Narrows the generic worker eligibility rules for straddles by checking each CHE's weight limit
 * and twin lift settings. getWorkersForScheduling first drops workers whose CHE is missing from
 * the model or has no maximum weight. isWorkerEligible then combines the inherited move kind check
 * with the straddle check. The straddle check sends a move with no related keys to the single-move
 * weight test and a move with related keys to the twin tests. All limits are inclusive, so a
 * weight exactly at the maximum still passes.
 */
package com.talbero.control.business.htscheduler.itvstraddle.reader;

import com.talbero.control.business.htscheduler.reader.WorkerEligibilityComponent;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * ITV Straddle Scheduler - Component which determines whether a container is eligible to be moved by a straddle
 */
public class StraddleEligibilityComponent extends WorkerEligibilityComponent {

    @Override
    protected List<IAhtWorker> getWorkersForScheduling() {
        List<IAhtWorker> validWorkers = new ArrayList<>();
        for (IAhtWorker worker : super.getWorkersForScheduling()) {
            IHtChe htChe = getHtChe((Long) worker.getGkey());

            if (htChe == null) {
                LOGGER.error("Worker " + worker.getNameKey() + " does not match an IHtChe on the model, not eligible for scheduling");
                continue;
            } else if (htChe.getCheMaximumWeightInKg() == null) {
                LOGGER.error("Che " + htChe.getCheShortName() + " maximum weight is null, not eligible for scheduling");
                continue;
            } else {
                validWorkers.add(worker);
            }
        }

        return validWorkers;
    }

    /**
     * Determines whether a worker is eligible to perform a given move: the worker must be able to execute the move kind,
     * and the straddle's weight and twin lift limits must allow the single or twin move.
     *
     * @param inWorker The worker being checked for eligibility
     * @param inMove the move to be checked against the worker
     * @return true if it is eligible to be scheduled, false otherwise
     */
    @Override
    protected boolean isWorkerEligible(@NotNull IAhtWorker inWorker, @NotNull IAhtMove inMove) {
        // The straddle weight and twin checks run only when the move kind check passes, because &&
        // short-circuits.
        return isWorkerEligibleToExecuteMoveKind(inWorker, inMove)
                && isStraddleEligibleToExecuteMove(inWorker, inMove);
    }

    protected boolean isStraddleEligibleToExecuteMove(@NotNull IAhtWorker inWorker, @NotNull IAhtMove inMove) {
        IHtChe htChe = getHtChe((Long) inWorker.getGkey());
        IHtCandidateMove candidateMove = getMove((Long) inMove.getMoveGkey());

        // Only the first related move key is used as the twin: for related keys [42], WI 42 is
        // looked up as the twin move.
        if (inMove.getRelatedMoveKeys().isEmpty()) {
            return isStraddleEligibleForSingleMove(htChe, candidateMove);
        } else {
            return isStraddleEligibleForTwinMove(htChe, candidateMove, (Long) inMove.getRelatedMoveKeys().get(0));
        }
    }

    protected boolean isStraddleEligibleForSingleMove(@NotNull IHtChe inChe, @NotNull IHtCandidateMove inCandidateMove) {
        if (!isUnitWithinCheMaxWeight(inChe, inCandidateMove)) {
            LOGGER.debug("Container " + inCandidateMove.getPrimaryEqId() + " with weight(kg) " + inCandidateMove.getUnitGoodsAndCtrWtKg()
                    + " exceeds weight(kg) limit " + inChe.getCheMaximumWeightInKg() + " of Che " + inChe.getCheShortName());
            return false;
        } else {
            return true;
        }
    }

    /**
     * The checks run in a fixed order and the first failure decides: missing twin candidate, no
     * twin lift capability, combined weight over the maximum, then weight difference over the
     * allowance.
     */
    protected boolean isStraddleEligibleForTwinMove(@NotNull IHtChe inChe, @NotNull IHtCandidateMove inCandidateMove, @NotNull Long inTwinWiGkey) {
        IHtCandidateMove twinMove = getMove(inTwinWiGkey);
        // A twin WI key with no candidate move on the model rejects the pair rather than falling
        // back to a single-move check.
        if(twinMove == null){
            LOGGER.error("No candidate move for WI " + inTwinWiGkey + " which was expected twin of container " + inCandidateMove.getPrimaryEqId());
            return false;
        }
        else if (!isCheTwinCapable(inChe)) {
            LOGGER.debug("Che " + inChe.getCheShortName() + " not twin lift capable, cannot lift twin containers "
                    + inCandidateMove.getPrimaryEqId() + " and " + twinMove.getPrimaryEqId());
            return false;
        } else if (!areTwinUnitsWithinCheMaxWeight(inChe, inCandidateMove, twinMove)) {
            LOGGER.debug("Twin containers " + inCandidateMove.getPrimaryEqId() + " and " + twinMove.getPrimaryEqId()
                    + " with weights(kg) of " + inCandidateMove.getUnitGoodsAndCtrWtKg() + " and " + twinMove.getUnitGoodsAndCtrWtKg()
                    + " exceed total maximum weight(kg) " + inChe.getCheMaximumWeightInKg() + " of Che " + inChe.getCheShortName());
            return false;
        } else if (!isTwinWgtDiffWithinCheLimit(inChe, inCandidateMove, twinMove)) {
            LOGGER.debug("Twin containers " + inCandidateMove.getPrimaryEqId() + " and " + twinMove.getPrimaryEqId()
                    + " with weights(kg) of " + inCandidateMove.getUnitGoodsAndCtrWtKg() + " and " + twinMove.getUnitGoodsAndCtrWtKg()
                    + " exceed allowed twin weight(kg) difference " + inChe.getCheTwinDiffWgtAllowanceInKg() + " of Che " + inChe.getCheShortName());
            return false;
        } else {
            LOGGER.trace("Worker " + inChe.getCheShortName() + " is eligible to to be assigned twin moves " +
                    inCandidateMove.getPrimaryEqId() + " and " + twinMove.getPrimaryEqId());
            return true;
        }
    }

    protected boolean isUnitWithinCheMaxWeight(@NotNull IHtChe inChe, @NotNull IHtCandidateMove inMove) {
        // The bound is inclusive: a 40000 kg unit on a CHE with a 40000 kg maximum gives compareTo
        // 0 and passes.
        return inMove.getUnitGoodsAndCtrWtKg().compareTo(inChe.getCheMaximumWeightInKg()) <= 0;
    }

    protected boolean areTwinUnitsWithinCheMaxWeight(@NotNull IHtChe inChe, @NotNull IHtCandidateMove inMove, @NotNull IHtCandidateMove inTwinMove) {
        // Both weights are summed before the comparison: 18000 kg and 20000 kg give 38000 kg,
        // which passes a 40000 kg maximum but fails a 35000 kg one.
        Double combinedWeightKg = Double.sum(inMove.getUnitGoodsAndCtrWtKg(), inTwinMove.getUnitGoodsAndCtrWtKg());
        return combinedWeightKg.compareTo(inChe.getCheMaximumWeightInKg()) <= 0;
    }

    protected boolean isCheTwinCapable(@NotNull IHtChe inChe) {
        return inChe.isCheTwinLiftCapable();
    }

    protected boolean isTwinWgtDiffWithinCheLimit(@NotNull IHtChe inChe, @NotNull IHtCandidateMove inMove, @NotNull IHtCandidateMove inTwinMove) {
        // A null allowance rejects the twin pair and logs the whole CHE instead of throwing on the
        // comparison below.
        if (inChe.getCheTwinDiffWgtAllowanceInKg() == null) {
            LOGGER.error("Straddle has null twin diff weight allowance field, not capable of move: " + inChe);
            return false;
        }

        // With weights of 18000 and 20000 kg the difference is 2000 kg, so an allowance of 2000 or
        // more passes and one of 1999 fails.
        return getWeightDifferenceBetweenContainers(inMove, inTwinMove).compareTo(inChe.getCheTwinDiffWgtAllowanceInKg()) <= 0;
    }

    protected Double getWeightDifferenceBetweenContainers(@NotNull IHtCandidateMove inFirstMove, @NotNull IHtCandidateMove inSecondMove) {
        // The absolute value makes argument order irrelevant: (18000, 20000) and (20000, 18000)
        // both give 2000.
        return Math.abs(inFirstMove.getUnitGoodsAndCtrWtKg() - inSecondMove.getUnitGoodsAndCtrWtKg());
    }

    @Override
    protected IHtChe getHtChe(@NotNull Long inCheGkey) {
        return super.getHtChe(inCheGkey);
    }

    @Override
    protected IHtCandidateMove getMove(@NotNull Long inWiGkey) {
        return super.getMove(inWiGkey);
    }

    private static final Logger LOGGER = Logger.getLogger(StraddleEligibilityComponent.class);
}
