package com.talbero.control.business.htscheduler;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.ash.brpriority.IDtmBasedAssignmentProviderComponent;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.WorkerJobAssignment;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class is responsible for creating assignments of eligible workers to moves based
 * on the drive time from the worker's planned destination to the start of the move.
 * For a busy worker, the time until it completes its ongoing move is added to the
 * drive time.
 */
public class DtmBasedHtAssignmentProviderComponent implements
        IDtmBasedAssignmentProviderComponent {

    /**
     * The model answers eligibility, busy state and ongoing move completion times. The config
     * provider supplies the offsets that are added for busy workers.
     */
    public DtmBasedHtAssignmentProviderComponent(@NotNull IHtSchedulerModel inModel,
                                                 @NotNull IHtSchedulerConfigProvider inConfigProvider) {
        _model = inModel;
        _configProvider = inConfigProvider;
    }

    @Override
    public List<IWorkerJobAssignment> createDtmBasedJobAssignment(@NotNull Collection<IAhtWorker> inWorkers,
                                                                  @NotNull Collection<IAhtMove> inMoves) {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        List<IWorkerJobAssignment> assignments = new ArrayList<>();
        for (IAhtMove move : inMoves) {
            // Only input workers that the model also lists as eligible for this move are kept.
            // Collecting into a set means a worker passed twice still gets one assignment per
            // move.
            Collection<IAhtWorker> eligibleWorkers = inWorkers.stream()
                    .filter(_model.getEligibleWorkers(move)::contains)
                    .collect(Collectors.toSet());
            // A move with no eligible worker is skipped with a warning rather than failing the
            // call, so other moves still get assignments.
            if (eligibleWorkers.isEmpty()) {
                LOGGER.warn("No worker is eligible for move " + move);
                continue;
            }
            // A move can contribute several assignments, one per eligible worker whose drive time
            // resolves.
            assignments.addAll(createAssignmentsForMove(move, eligibleWorkers));
        }
        ct.reportInterval("createDtmBasedJobAssignment");
        return assignments;
    }

    /**
     * Creates an assignment of every input worker to the input move. The drive time from
     * the planned destination of the worker to the start of the input move is fetched and
     * the assignment is created with such cost. Workers whose drive time cannot be
     * resolved are skipped.
     * @param inMove input AHTMove
     * @param inWorkers input AHTWorkers
     * @return list of worker job assignments for input move
     */
    protected List<IWorkerJobAssignment> createAssignmentsForMove(
            @NotNull IAhtMove inMove,
            @NotNull Collection<IAhtWorker> inWorkers) {
        List<IWorkerJobAssignment> assignments = new ArrayList<>();
        for (IAhtWorker worker : inWorkers) {
            // A BizViolation drops only this worker for this move. Other exception types are not
            // caught and end the whole call.
            try {
                double driveTime = computeDriveTime(inMove, worker);
                assignments.add(createNewAssignment(inMove, worker, driveTime));
            } catch (BizViolation inBizViolation) {
                StringBuilder msg = new StringBuilder("Error while resolving drive time for " +
                        "move ").append(inMove).append(" and worker ").append(worker);
                LOGGER.error(msg, inBizViolation);
            }
        }
        return assignments;
    }

    /**
     * Creates {@link IWorkerJobAssignment} for input move and worker. Additional
     * work is done in case the worker is busy (includes ongoing move completion time).
     * @param inMove input move
     * @param inWorker input worker
     * @param inDriveTimeSeconds drive time of worker
     *
     * @return {@link IWorkerJobAssignment} for input move and worker
     */
    protected IWorkerJobAssignment createNewAssignment(
            @NotNull IAhtMove inMove,
            @NotNull IAhtWorker inWorker,
            double inDriveTimeSeconds) {
        // Only busy workers get the remaining time of their ongoing move added to the drive time.
        return _model.isBusy(inWorker.getGkey()) ?
                createNewAssignmentWithBusyWorker(inMove, inWorker, inDriveTimeSeconds) :
                createNewAssignmentWithIdleWorker(inMove, inWorker, inDriveTimeSeconds);
    }

    protected IWorkerJobAssignment createNewAssignmentWithIdleWorker(
            @NotNull IAhtMove inMove,
            @NotNull IAhtWorker inWorker,
            double inDriveTimeSeconds) {
        LOGGER.debug("Idle worker " + inWorker.getNameKey() + " Move " + inMove.getNameKey() +
                " time to origin is " + inDriveTimeSeconds);
        return new WorkerJobAssignment(inMove, inWorker, inDriveTimeSeconds);
    }

    protected IWorkerJobAssignment createNewAssignmentWithBusyWorker(
            @NotNull IAhtMove inMove,
            @NotNull IAhtWorker inWorker,
            double inDriveTimeSeconds) {
        long secondsUntilWorkerCompletesOngoingMove = getSecondsUntilWorkerCompletesOngoingMove(inWorker);
        // Example: a drive time of 100 s plus 100 s until the ongoing move ends gives a cost of
        // 200 s.
        double timeToOrigin = inDriveTimeSeconds + secondsUntilWorkerCompletesOngoingMove;
        LOGGER.debug("Busy worker " + inWorker.getNameKey() + " Move " + inMove.getNameKey() +
                " time to origin is " + timeToOrigin);
        return new WorkerJobAssignment(inMove, inWorker, timeToOrigin);
    }

    /**
     * Returns the seconds until the worker completes its ongoing move. If the estimated
     * completion lies in the future, at least the configured minimum completion time offset
     * is used. If the estimated completion already lies in the past, the worker is either
     * given the default offset or, when the delay exceeds the configured threshold, it is
     * considered stuck and the default time until a late worker finishes its move is used.
     */
    protected long getSecondsUntilWorkerCompletesOngoingMove(@NotNull IAhtWorker inWorker) {
        // The worker gkey must be a Long, or this cast fails. A value of zero or less means the
        // estimated completion is now or already past.
        long secondsUntilWorkerCompletesJob = _model.getSecondsUntilCheCompletesOngoingMove(
                (Long) inWorker.getGkey());
        if (secondsUntilWorkerCompletesJob > 0) {
            // Example: with an offset of 30 s, an estimate of 10 s becomes 30 s, while an estimate
            // of 45 s stays 45 s.
            long timeOffset = Math.max(secondsUntilWorkerCompletesJob,
                    getDefaultOngoingMoveCompletionTimeOffset());
            LOGGER.debug("Busy worker " + inWorker.getNameKey() + " expected to complete its " +
                    "move " + timeOffset + " seconds from now");
            return timeOffset;
        } else {
            // The negative remainder becomes a positive lateness. Zero counts as zero seconds
            // late.
            return getSecondsUntilMoveCompletionForLateOngoingMove(inWorker,
                    Math.abs(secondsUntilWorkerCompletesJob));
        }
    }

    protected long getSecondsUntilMoveCompletionForLateOngoingMove(@NotNull IAhtWorker inWorker,
                                                                   long inSecondsInThePast) {
        String logMsg = "Expected busy worker " + inWorker.getNameKey() + " to complete " +
                "its move " + inSecondsInThePast + " seconds ago.";
        // The comparison is strict, so lateness equal to the threshold already counts as stuck.
        if (inSecondsInThePast < getSecondsUntilOngoingMoveConsideredLate()) {
            LOGGER.debug(logMsg + " Worker not considered stuck since within " +
                    getSecondsUntilOngoingMoveConsideredLate() + " seconds. Defaulting to " +
                    "completion in " + getDefaultOngoingMoveCompletionTimeOffset() + " seconds");
            return getDefaultOngoingMoveCompletionTimeOffset();
        } else {
            LOGGER.debug(logMsg + " Worker considered stuck since over " +
                    getSecondsUntilOngoingMoveConsideredLate() + " seconds." +
                    " Defaulting to completion in " + getDefaultSecondsUntilLateWorkerFinishesMove() +
                    " seconds");
            return getDefaultSecondsUntilLateWorkerFinishesMove();
        }
    }

    protected double computeDriveTime(
            @NotNull IAhtMove inMove,
            @NotNull IAhtWorker inWorker) throws BizViolation {
        // The drive time is computed as if the worker were idle at its planned destination. For
        // busy workers the ongoing move time is added separately. One timestamp is used for both
        // time arguments so they name the same instant.
        Date timeNow = ArgoUtils.timeNow();
        return getControlManager().getRefinedDriveTime(
                inWorker,
                CheJobStepStateEnum.IDLE,
                inWorker.getPlannedDestination(),
                inMove.getStartWaypoint(),
                timeNow,
                timeNow
        );
    }

    protected long getDefaultOngoingMoveCompletionTimeOffset() {
        return _configProvider.getOngoingMoveCompletionTimeOffset();
    }

    protected long getSecondsUntilOngoingMoveConsideredLate() {
        return _configProvider.getSecondsUntilOngoingMoveConsideredLate();
    }

    protected long getDefaultSecondsUntilLateWorkerFinishesMove() {
        return _configProvider.getDefaultSecondsUntilLateHtFinishesMove();
    }

    protected IControlManager getControlManager() {
        // The bean is looked up for every worker and move pair. Tests override computeDriveTime to
        // avoid this lookup.
        return (IControlManager) Roastery.getBean("controlManager");
    }

    protected IHtSchedulerModel _model;
    protected IHtSchedulerConfigProvider _configProvider;

    protected static final Logger LOGGER = Logger.getLogger(DtmBasedHtAssignmentProviderComponent.class);
}
