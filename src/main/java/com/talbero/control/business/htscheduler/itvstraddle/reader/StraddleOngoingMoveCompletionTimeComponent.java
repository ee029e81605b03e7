/*
 * Estimates, in seconds, when each busy straddle will finish its current move, keyed by CHE gkey.
 * Workers that are not busy, or that have no eligible move kinds, are skipped. A worker found in
 * the model's schedule-to-busy map uses its own estimated completion time, measured from the
 * snapshot time. Any other worker gets drive time plus lead time from computeRemainingTimeForChe.
 * When no estimate can be made, the worker's eligible move kinds are cleared.
 */
package com.talbero.control.business.htscheduler.itvstraddle.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.htscheduler.reader.OngoingMoveCompletionTimeComponent;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IItvMove;
import com.talbero.framework.util.BizViolation;

import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class StraddleOngoingMoveCompletionTimeComponent extends OngoingMoveCompletionTimeComponent {
    private static final Logger LOGGER = Logger.getLogger(StraddleOngoingMoveCompletionTimeComponent.class);

    @Override
    protected Map<Long, Long> getCheToOngoingMoveCompletionTimeMap() {
        Map<Long, IAhtWorker> cheToWorkerMap = getModel().getAhtWorkersMap();
        Map<Long, IItvMove> scheduleToBusyItvMoves = getModel().getScheduleToBusyItvMoves();
        Map<Long, Long> cheOngoingMoveEndTimeMap = new HashMap<>();

        for (Map.Entry<Long, IAhtWorker> entry : cheToWorkerMap.entrySet()) {
            Long cheGkey = entry.getKey();
            IAhtWorker worker = entry.getValue();

            if (!getModel().isBusy(cheGkey)) {
                LOGGER.trace("Che " + worker.getNameKey() + " is not busy, skipping ongoing move completion time");
                continue;
            }

            // An empty set of eligible move kinds is what marks a worker as excluded, and the
            // failure paths below create this state by clearing the set.
            if (worker.getEligibleMoveKinds().isEmpty()) {
                LOGGER.trace("Che " + worker.getNameKey() + " does not have eligible move kinds set, will not be considered for schedule-to-busy");
                continue;
            }

            // For these workers the stored completion time is used directly, and the drive-time
            // calculation is skipped.
            if (scheduleToBusyItvMoves.containsKey(cheGkey)) {
                Date estimatedCompletionTime = worker.getEstimatedCompletionTime();
                if (estimatedCompletionTime == null) {
                    LOGGER.warn("Estimated completion time of the ongoing move is null, straddle " + worker.getNameKey() + " will not be considered for scheduling");
                    // Clearing the move kinds, and not only skipping the worker, leaves it with an
                    // empty set, which the eligibility check treats as not to be scheduled.
                    worker.clearEligibleMoveKinds();
                    continue;
                }
                // The result is signed: a completion time before the snapshot gives a negative
                // number of seconds.
                Long secondsInBetween = ChronoUnit.SECONDS.between(getSnapshotTime().toInstant(), estimatedCompletionTime.toInstant());
                cheOngoingMoveEndTimeMap.put(cheGkey, secondsInBetween);
            } else {
                computeRemainingTimeForChe(cheGkey, worker, cheOngoingMoveEndTimeMap);
            }
        }
        return cheOngoingMoveEndTimeMap;
    }

    /**
     * Drive time + Lead time
     */
    protected void computeRemainingTimeForChe(@NotNull Long inCheGkey, @NotNull IAhtWorker inWorker, @NotNull Map<Long, Long> inCheOngoingMoveEndTimeMap) {
        try {
            IHtCandidateMove ongoingMove = getOngoingMoveForItv(inCheGkey);
            // With no ongoing move there is nothing to time, so the worker is excluded rather than
            // given a guessed value.
            if (ongoingMove == null) {
                LOGGER.warn("Ongoing HtCandidate move not found for Che:" + inWorker.getNameKey() + ". Skipping ongoing move time completion calculation");
                inWorker.clearEligibleMoveKinds();
                return;
            }
            WiMoveKindEnum currentMoveKind = ongoingMove.getWiEffectiveMoveKind();
            Double driveTime = 0.0;
            int leadTime = getConfigProvider().getStraddleLeadTimeAtQuayInSeconds();
            if (WiMoveKindEnum.VeslDisch.equals(currentMoveKind) || WiMoveKindEnum.YardMove.equals(currentMoveKind)) {
                driveTime = computeDriveTime(inWorker, inWorker.getLastKnownWaypoint(), inWorker.getPlannedDestination());
                leadTime = getConfigProvider().getStraddleLeadTimeAtWatersideInSeconds();
            }
            LOGGER.trace("Computed " + driveTime + " as drive time and " + leadTime + " as lead time for Che: " + inWorker.getNameKey());
            inCheOngoingMoveEndTimeMap.put(inCheGkey, driveTime.longValue() + leadTime);
        } catch (BizViolation e) {
            LOGGER.warn("Error while calculating drive time for Che:" + inWorker.getNameKey() + ", will not be considered for scheduling", e);
            inWorker.clearEligibleMoveKinds();
        }

    }

}
