package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Basic time window calculator:
 *
 *  - ready time is just the schedule snapshot
 *  - due time depends on the "expected workload" of the schedule
 */
public class BasicTimeWindowCalculator
        extends AbstractAscCalculator
        implements ITimeWindowCalculator<IAscMove>,
                   IImminentHorizonCalculator {

    /**
     * Only the first model configures the instance. Once _dueTime is set, later models are ignored
     * and the first horizon is kept.
     */
    @Override
    public void setAscModel( IAscModel inModel ) {
        if (isAlreadyConfigured()) {
            return;
        }
        super.setAscModel(inModel);
        Date snapshotTime = inModel.getSnapshotTime();

        // estimate the imminent horizon: the maximum of the latest transfer time and a fixed time per move,
        // plus the latest worker start time.

        // walk the workers to determine the maximum "start time" for any worker
        int maxWorkerStartTimeSeconds = 0;
        for (IAscWorker worker : inModel.getWorkers()) {
            int myWorkerStartTime = AscSchedulerUtils.getRelativeTimeSecondsNotNegative(worker.getStartTime(), snapshotTime);
            if (maxWorkerStartTimeSeconds < myWorkerStartTime) {
                maxWorkerStartTimeSeconds = myWorkerStartTime;
            }
        }

        // walk the moves to determine the latest transport interchange time
        int maxTransferTime = 0;
        for (IAscMove m : inModel.getMoves()) {
            Date transferDate = m.getTransportInterchangeTime();
            if (transferDate != null) {
                // The signed variant is used here; a transfer before the snapshot never exceeds
                // the starting 0.
                int transferTime = AscSchedulerUtils.getRelativeTimeSeconds(transferDate, snapshotTime);
                if (transferTime > maxTransferTime) {
                    maxTransferTime = transferTime;
                }
            }
        }
        // The 360 s margin is added even when no move has a transfer time, so this term is at
        // least 360.
        maxTransferTime += 360;

        // determine the number of moves in the model
        int nMoves = inModel.getMoves().size();

        // allow a fixed number of seconds per move
        int totalWorkload = nMoves * 1000;

        // choose the max of the two
        int horizonLength = Math.max(totalWorkload, maxTransferTime);

        // add the latest worker start time
        horizonLength += maxWorkerStartTimeSeconds;

        // the horizon is never less than 10 minutes from the snapshot time
        horizonLength = Math.max(horizonLength, 600);

        _imminentHorizonDurationSeconds = horizonLength;
        // A copy of the snapshot time; the same instance is returned for every move.
        _readyTime = new Date(snapshotTime.getTime());
        _dueTime = AscSchedulerUtils.getAbsoluteTime(_imminentHorizonDurationSeconds, snapshotTime);
    }

    protected boolean isAlreadyConfigured() {
        return _dueTime != null;
    }

    /**
     * Gets the imminent horizon duration, in seconds.  This value is static
     * for any given schedule snapshot.
     *
     * @return imminent horizon duration in seconds from the snapshot time
     */
    @Override
    public int getImminentHorizonDuration() {
        return _imminentHorizonDurationSeconds;
    }

    /**
     * Basic time window calculator: ready time is always the schedule snapshot
     *
     * @param inMove Move
     *
     * @return the "ready after time" for the move, when using the imminent move window horizon (which is static)
     */
    @Override
    @NotNull
    public Date getReadyTime( @NotNull IAscMove inMove ) {
        return _readyTime;
    }

    /**
     * Basic time window calculator: due time depends on the "expected workload".
     * See the setter for details on this calculation.
     *
     * @param inMove Move
     *
     * @return the "due before time" for the move, when using the imminent move window horizon (which is static)
     */
    @Override
    public @NotNull Date getDueTime( @NotNull IAscMove inMove ) {
        return _dueTime;
    }

    private Date _readyTime;
    private Date _dueTime;
    private int _imminentHorizonDurationSeconds;
}
