/*
 * Builds the time buckets of an ASC optimization model from the snapshot time and configuration,
 * then places each accepted candidate move into one of them. doRun first sets move start and end
 * times, because bucket placement reads those times. It then creates one imminent bucket, a
 * configured number of back-to-back candidate buckets and a four-hour far-ahead bucket, assigns
 * moves and re-sorts the model's move set by bucket index. Finally it records target buckets and
 * adjusts imminent move times so that none starts before the snapshot or before the previous move
 * of the same worker ends. The shared fields are filled by beforeProcess and by bucket creation,
 * so the steps in doRun must run in their listed order.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscMoveStep;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.BasicAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveMutator;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.util.BizViolation;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as its own comparator, so sortMovesInBucketOrder can order model moves by the index of
 * their current bucket.
 */
public class AscBucketComponent extends AbstractAscModelReaderComponent
        implements Comparator<IAscMove> {

    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {
        super.beforeProcess(inContext);
        // Buckets are appended to this set in creation order, imminent first, so a lower index
        // means an earlier time range.
        _buckets = inContext.getModel().getTimeBuckets();
        _snapshotTime = inContext.getModel().getSnapshotTime();
        _candidateMoves = inContext.getCandidateMoves();
    }

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        // Must run before bucket assignment, because isScheduledImminentMove and
        // findTargetTimeMaybeNull read the start and end times set here.
        setStartAndEndTimes();
        createBuckets();
        assignMovesToBuckets();
        // Needs each move's current bucket, which exists only after assignMovesToBuckets.
        sortMovesInBucketOrder();
        // Reads the USE_IMMINENT_TARGET_BUCKET flag that findBucketForMove sets during assignment.
        assignTargetBuckets();
        ensureImminentMovesAfterSnapshotTime();
        ensureImminentMovesNoOverlap();
    }

    protected void sortMovesInBucketOrder() {
        IndexSet<IAscMove> moveSet = getContext().getModel().getMoves();
        // The set is cleared and refilled from the sorted list, so its contents are reinserted in
        // bucket order. Collections.sort is stable, so moves in the same bucket keep their earlier
        // relative order.
        List<IAscMove> moves = Lists.newArrayList(moveSet); // place contents in list so we can sort
        Collections.sort(moves, this);  // sort the contents
        moveSet.clear();    // clear the set
        moveSet.addAll(moves);  // replace the contents in sorted order
    }

    @Override
    public int compare(IAscMove inMoveOne, IAscMove inMoveTwo) {
        // Sorts ascending by bucket index. For example, a move in index 0 (imminent) comes before
        // a move in index 2 (second candidate bucket). Integer.compare avoids subtraction
        // overflow.
        return Integer.compare(inMoveOne.getCurrentBucket().getIndex(), inMoveTwo.getCurrentBucket().getIndex());
    }

    protected void setStartAndEndTimes() {
        // Only ACCEPTED candidates get times; moves in any other state are left untouched.
        for (ICandidateMove c : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
            IAscMoveMutator snapshotMove = c.getSnapshotMove().getMutator();
            // An ongoing move is treated as running from the snapshot time to the finish time
            // stored in its optional property.
            if (c.isOngoingMove()) {
                Date startDate = _snapshotTime;
                Date endDate = (Date) c.getOptionalProperty("ONGOING_MOVE_FINISH_TIME");
                LOGGER.debug("ongoing move setting start: " + startDate + " and end: " + endDate);
                // Copies are passed so that the later in-place setTime calls in the adjustment
                // steps cannot change _snapshotTime or the entity's own Date objects.
                snapshotMove.setStartTime(new Date(startDate.getTime()));
                snapshotMove.setEndTime(new Date(endDate.getTime()));
            } else if (snapshotMove.isAssigned() && c.hasAscMoveEntity()) {
                AscMove ascMoveEntity = c.getAscMoveEntity();
                // For scheduler-managed moves, the window runs from the end of the Unladen step to
                // the start of the Idle step. If either step is missing, the code falls through to
                // the entity's own times.
                if (ascMoveEntity.isManagedByImminentDispatchScheduler()) {
                    CheJobStepStateEnum unladenJobStepStatesEnum = snapshotMove.getMoveWorkflow().getJobStepStateEnum("Unladen");
                    CheJobStepStateEnum idleJobStepStatesEnum = snapshotMove.getMoveWorkflow().getJobStepStateEnum("Idle");
                    Date startDate = getAscMoveJobStepEndTime(ascMoveEntity, unladenJobStepStatesEnum);
                    Date endDate = getAscMoveJobStepStartTime(ascMoveEntity, idleJobStepStatesEnum);
                    if (startDate != null && endDate != null) {
                        LOGGER.info("setting startTime: " + startDate + " and endTime: " + endDate);
                        snapshotMove.setStartTime(new Date(startDate.getTime()));
                        snapshotMove.setEndTime(new Date(endDate.getTime()));
                        continue;
                    }
                }
                // This is the fallback for moves that are not scheduler-managed and for
                // scheduler-managed moves that lack a matching step.
                Date startDate = ascMoveEntity.getAscmoveStartTime();
                Date endDate = ascMoveEntity.getAscmoveEndTime();
                LOGGER.info("setting startTime: " + startDate + " and endTime: " + endDate);
                snapshotMove.setStartTime(new Date(startDate.getTime()));
                snapshotMove.setEndTime(new Date(endDate.getTime()));
            }
        }
    }

    @Nullable
    protected Date getAscMoveJobStepEndTime(AscMove inAscMove, CheJobStepStateEnum inJobStepStateEnum) {
        Set<AscMoveStep> moveSteps = inAscMove.getAscmoveMoveSteps();
        if (moveSteps != null) {
            for (AscMoveStep moveStep : moveSteps) {
                if (inJobStepStateEnum.equals(moveStep.getJobStep())) {
                    return moveStep.getEndTime();
                }
            }
        }
        return null;
    }

    @Nullable
    public static Date getAscMoveJobStepStartTime(AscMove inAscMove, CheJobStepStateEnum inJobStepStateEnum) {
        Set<AscMoveStep> moveSteps = inAscMove.getAscmoveMoveSteps();
        if (moveSteps != null) {
            for (AscMoveStep moveStep : moveSteps) {
                if (inJobStepStateEnum.equals(moveStep.getJobStep())) {
                    return moveStep.getStartTime();
                }
            }
        }
        return null;
    }

    protected void createBuckets() {
        // The order matters because candidate buckets start where the imminent bucket ends, and
        // the far-ahead bucket starts at the end of the last bucket already added.
        createImminentBucket();
        createCandidateBuckets();
        createFarAheadBucket();
        if (LOGGER.isDebugEnabled()) {
            for (IAscTimeBucket b : _buckets) {
                LOGGER.debug("created bucket: " + b);
            }
        }
    }

    protected void createImminentBucket() {
        Date startTime = new Date(_snapshotTime.getTime());
        // For example, a snapshot at 10:00:00 with a configured 300 seconds gives an imminent
        // bucket from 10:00:00 to 10:05:00.
        Date endTime = new Date(startTime.getTime() + getImminentBucketDurationMiliseconds());
        BasicAscTimeBucket myBucket = new BasicAscTimeBucket("imminent bucket");
        myBucket.setStartDate(startTime);
        myBucket.setEndDate(endTime);
        myBucket.setHorizonEnum(ControlAscTimeHorizonEnum.IMMINENT);
        _imminentBucket = myBucket;
        _buckets.add(myBucket);
    }

    protected void createFarAheadBucket() {
        IAscTimeBucket lastBucket = Iterables.getLast(_buckets);
        Date startTime = new Date(lastBucket.getBucketEnd().getTime());
        // For example, if the last candidate bucket ends at 10:35, the far-ahead bucket covers
        // 10:35 to 14:35.
        Date endTime = new Date(startTime.getTime() + TimeUnit.HOURS.toMillis(4));
        BasicAscTimeBucket myBucket = new BasicAscTimeBucket("far ahead bucket");
        myBucket.setStartDate(startTime);
        myBucket.setEndDate(endTime);
        myBucket.setHorizonEnum(ControlAscTimeHorizonEnum.FAR_AHEAD);
        _farAheadBucket = myBucket;
        _buckets.add(myBucket);
        // With zero candidate buckets, _firstCandidateBucket is still null here. The far-ahead
        // bucket then receives the moves whose target time falls in the imminent bucket.
        if (_firstCandidateBucket == null) {
            _firstCandidateBucket = myBucket;
        }
    }

    protected void createCandidateBuckets() {
        // Each bucket starts where the previous one ends. For example, an imminent end of 10:05
        // with 3 buckets of 600 seconds gives 10:05–10:15, 10:15–10:25 and 10:25–10:35.
        Date bucketTime = _imminentBucket.getBucketEnd();
        int n = getCandiateBucketCount();
        for (int i = 0; i < n; i++) {
            String name = "candidate bucket " + (i + 1);
            BasicAscTimeBucket myBucket = new BasicAscTimeBucket(name);
            Date startDate = new Date(bucketTime.getTime());
            Date endDate = new Date(startDate.getTime() + getCandidateBucketDurationMilliseconds());
            bucketTime = endDate;
            myBucket.setStartDate(startDate);
            myBucket.setEndDate(endDate);
            myBucket.setHorizonEnum(ControlAscTimeHorizonEnum.CANDIDATE);
            _buckets.add(myBucket);
        }
        // Index 1 is the first candidate only if the imminent bucket sits at index 0 and at least
        // one candidate bucket exists. Otherwise the far-ahead bucket takes its place.
        _firstCandidateBucket = n > 0 ? Iterables.get(_buckets, 1) : null;
    }

    protected void assignMovesToBuckets() {
        // Each accepted move is added to exactly one bucket, chosen by findBucketForMove.
        for (ICandidateMove candidateMove : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {
            IAscMove m = candidateMove.getSnapshotMove();
            IAscTimeBucket b = findBucketForMove(candidateMove, m);
            b.getMutator().addMove(m);
            LOGGER.debug(m.getNameKey() + " assigned to bucket " + b);
        }
    }

    /**
     * Moves flagged with USE_IMMINENT_TARGET_BUCKET get the imminent bucket as their target bucket,
     * even though they are contained in another bucket.
     * <p/>
     * Otherwise, the target bucket is the bucket that currently contains the move.
     */
    protected void assignTargetBuckets() {
        IAscModel model = getContext().getModel();
        for (IAscMove m : model.getMoves()) {
            // A missing property reads as null, which Boolean.TRUE.equals treats as false.
            if (Boolean.TRUE.equals(m.getOptionalProperty(USE_IMMINENT_TARGET_BUCKET))) {
                m.getMutator().setTargetBucket(_imminentBucket);
            } else {
                m.getMutator().setTargetBucket(m.getCurrentBucket());
            }
        }
    }

    /**
     * Placement of moves into buckets is based on several factors.
     * 1) has the move been scheduled as an imminent move; if so place it in the imminent bucket.
     * 2) If the move has been promoted, place it in the imminent bucket
     * 3) Is this an ongoing move? If so it belongs in the imminent bucket
     * 4) if none of the above applies, use the bucket containing the target time. If that is the
     * imminent bucket, the move goes in the first candidate bucket and is flagged to target the imminent bucket.
     * <p/>
     * In the event that no time can be determined, the move goes in the far ahead bucket
     */
    protected IAscTimeBucket findBucketForMove(ICandidateMove inCandidateMove, IAscMove inSnapshotMove) {
        // The rules are checked in order and the first match wins, so a scheduled imminent move is
        // never redirected by the later time-based rule.
        if (isScheduledImminentMove(inCandidateMove, inSnapshotMove)) {
            LOGGER.debug("move has been scheduled as an imminent move, will be assigned to imminent bucket: " + inSnapshotMove);
            return _imminentBucket;
        }
        // hasAscMoveEntity is checked first because getAscMoveEntity is only read when an entity
        // exists.
        if (inCandidateMove.hasAscMoveEntity() && inCandidateMove.getAscMoveEntity().isPromoted()) {
            LOGGER.debug("AscMoves marked as " + "'promoted'" + " are assigned to the imminent bucket: " + inSnapshotMove);
            return _imminentBucket;
        }
        if (inCandidateMove.isOngoingMove()) {
            LOGGER.debug("move is marked as ongoing, and will be assigned to imminent bucket: " + inSnapshotMove);
            return _imminentBucket;
        }
        Date targetTime = findTargetTimeMaybeNull(inCandidateMove, inSnapshotMove);
        if (targetTime == null) {
            LOGGER.debug("move assigned to far ahead bucket because target time could not be determined: " + inSnapshotMove);
            return _farAheadBucket;
        } else {
            IAscTimeBucket myBucket = findBucketForTime(targetTime);
            // Identity comparison works because findBucketForTime returns the same object that is
            // held in _imminentBucket.
            if (myBucket == _imminentBucket) {
                LOGGER.debug("target time is in the imminent bucket, but this move has not yet been scheduled and will be placed in the first available candidate bucket: "
                        + inSnapshotMove);
                // The flag lets assignTargetBuckets target the imminent bucket while the move sits
                // in a candidate bucket.
                inSnapshotMove.setOptionalProperty(USE_IMMINENT_TARGET_BUCKET, Boolean.TRUE);
                // This is the far-ahead bucket when no candidate buckets are configured.
                return _firstCandidateBucket;
            }
            return myBucket;
        }
    }

    protected boolean isScheduledImminentMove(ICandidateMove inCandidateMove, IAscMove inSnapshotMove) {
        if (!inCandidateMove.hasAscMoveEntity()) {
            return false;
        }
        AscMove moveEntity = inCandidateMove.getAscMoveEntity();
        // All four conditions must hold. For assigned entity moves, setStartAndEndTimes supplies
        // the times checked here.
        return ControlAscTimeHorizonEnum.IMMINENT.equals(moveEntity.getAscmoveTimeHorizon())
                && inSnapshotMove.isAssigned()
                && inSnapshotMove.getStartTime() != null
                && inSnapshotMove.getEndTime() != null;
    }

    /**
     * Returns a target time for the move, based on holistic target time,
     * start time, or null.
     *
     * @param inCandidateMove provides the name used for logging.
     * @param inSnapshotMove  provides the move times
     * @return different time sources are used in order of preference.
     */
    protected Date findTargetTimeMaybeNull(ICandidateMove inCandidateMove, IAscMove inSnapshotMove) {
        // The holistic target time wins over the start time. For example, a null holistic time
        // with a start time of 10:20 yields 10:20.
        Date targetTime = inSnapshotMove.getHolisticTargetTime();
        if (targetTime != null) {
            LOGGER.debug(inCandidateMove.getDisplayName() + " target time " + targetTime + " obtained from holistic target time");
            return targetTime;
        } else {
            targetTime = inSnapshotMove.getStartTime();
            if (targetTime != null) {
                LOGGER.debug(inCandidateMove.getDisplayName() + " target time " + targetTime + " obtained from move start time");
                return targetTime;
            }
        }
        LOGGER.debug(inCandidateMove.getDisplayName() + " target time is null");
        return null;
    }

    /**
     * Finds the bucket that contains a time. A time before the start of the imminent bucket
     * yields the imminent bucket; a time not contained in any bucket yields the far ahead bucket.
     *
     * @param inTime compared with buckets.
     * @return bucket that matches time, the imminent bucket for earlier times,
     * or far ahead bucket otherwise.
     */
    protected IAscTimeBucket findBucketForTime(Date inTime) {
        // An earlier time maps to the imminent bucket, which findBucketForMove then redirects to
        // the first candidate bucket.
        if (inTime.before(_imminentBucket.getBucketStart())) {
            return _imminentBucket;
        }
        // The first bucket in creation order whose containsDate accepts the time is returned.
        for (IAscTimeBucket b : _buckets) {
            if (b.containsDate(inTime)) {
                return b;
            }
        }
        return _farAheadBucket;
    }

    protected void ensureImminentMovesAfterSnapshotTime() {
        // Dates are changed in place through setTime. For example, with a snapshot at 10:00 and a
        // move running 9:58–10:03, the start becomes 10:00 and the end stays the same.
        for (IAscMove move : _imminentBucket.getMoves()) {
            Date startTime = move.getStartTime();
            if (startTime != null && startTime.before(_snapshotTime)) {
                startTime.setTime(_snapshotTime.getTime());
            }
            Date endTime = move.getEndTime();
            if (endTime != null && endTime.before(_snapshotTime)) {
                endTime.setTime(_snapshotTime.getTime());
            }
        }
    }

    protected void ensureImminentMovesNoOverlap() {
        IndexSet<IAscWorker> workers = getContext().getModel().getWorkers();
        // Each worker's imminent moves are chained in the order that getAssignedMoves returns
        // them.
        for (IAscWorker worker : workers) {
            // A fresh copy is made per worker, so each worker's chain starts at the snapshot time.
            Date previousDate = new Date(_snapshotTime.getTime());
            for (IAscMove move : Iterables.filter(worker.getAssignedMoves(), IAscMove.IMMINENT_PREDICATE)) {
                Date start = move.getStartTime();
                Date end = move.getEndTime();
                // Start and end are used without null checks, so imminent moves assigned to
                // workers must have both times set. For example, with a snapshot at 10:00, move A
                // at 10:00–10:04 and move B at 10:02–10:03, B's start becomes 10:04 and its end is
                // also raised to 10:04.
                if (start.before(previousDate)) {
                    start.setTime(previousDate.getTime());
                    LOGGER.debug("adjusting start time: " + start + " move=" + move.getNameKey());
                }
                if (end.before(start)) {
                    end.setTime(start.getTime());
                    LOGGER.debug("adjusting end time: " + end + " move=" + move.getNameKey());
                }
                // previousDate holds the move's own end Date object, which the next iteration only
                // reads.
                previousDate = end;
            }
        }
    }

    protected int getCandiateBucketCount() {
        // A count of 0 creates no candidate buckets, which leaves the far-ahead bucket to serve as
        // the first candidate.
        return getContext().getConfigProvider().getCandidateBucketCount();
    }

    protected long getImminentBucketDurationMiliseconds() {
        // The configuration is given in seconds and converted here to milliseconds.
        return TimeUnit.SECONDS.toMillis(getContext().getConfigProvider().getImminentBucketDurationSeconds());
    }

    protected long getCandidateBucketDurationMilliseconds() {
        return TimeUnit.SECONDS.toMillis(getContext().getConfigProvider().getCandidateBucketDurationSeconds());
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    protected ICandidateMoveCollection _candidateMoves;
    protected IndexSet<IAscTimeBucket> _buckets;
    protected Date _snapshotTime;
    /**
     * Set by createBuckets. findBucketForMove and the adjustment steps read these bucket fields
     * after it has run.
     */
    protected IAscTimeBucket _imminentBucket;
    protected IAscTimeBucket _farAheadBucket;
    protected IAscTimeBucket _firstCandidateBucket;

    /**
     * This is the optional-property key that findBucketForMove sets and assignTargetBuckets reads.
     */
    protected static final String USE_IMMINENT_TARGET_BUCKET = "USE_IMMINENT_TARGET_BUCKET";
    private static final Logger LOGGER = Logger.getLogger(AscBucketComponent.class);

}
