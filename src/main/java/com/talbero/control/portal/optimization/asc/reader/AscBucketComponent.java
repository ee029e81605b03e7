/*
 * Divides the model's timeline into consecutive time buckets, places each accepted candidate move
 * in one of them, and then adjusts the times of imminent moves. beforeProcess must run first,
 * because it caches the bucket set, the snapshot time and the candidate moves that every later
 * step reads. doRun then works in a fixed order: it copies entity start and end times onto
 * snapshot moves, builds the imminent, candidate and far-ahead buckets in that order, and assigns
 * moves by target time. It then reorders the model's moves by bucket, sets target buckets, clamps
 * imminent moves to the snapshot time and removes per-worker overlaps.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.BasicAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.util.BizViolation;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Serves as its own comparator, so the move sort in sortMovesInBucketOrder orders by current
 * bucket.
 */
public class AscBucketComponent extends AbstractAscModelReaderComponent implements Comparator<IAscMove> {

    protected ICandidateMoveCollection _candidateMoves;
    protected IndexSet<IAscTimeBucket> _buckets;
    protected Date _snapshotTime;

    /**
     * Set by createImminentBucket; every bucket lookup and the imminent time adjustments depend on
     * it.
     */
    protected IAscTimeBucket _imminentBucket;
    protected IAscTimeBucket _farAheadBucket;
    /**
     * Holds the first candidate bucket, or the far-ahead bucket when no candidate buckets are
     * configured. Moves whose target time falls in the imminent window land here.
     */
    protected IAscTimeBucket _firstCandidateBucket;

    @Override
    protected void beforeProcess(IAscModelReaderContext inContext) {

        super.beforeProcess(inContext);

        // createBuckets adds to this set in time order, and later code relies on that order
        // through index 1 and getLast.
        _buckets = inContext.getModel().getTimeBuckets();
        _snapshotTime = inContext.getModel().getSnapshotTime();
        _candidateMoves = inContext.getCandidateMoves();
    }

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {

        // Must come before assignMovesToBuckets, because the scheduled-imminent check and the
        // start-time fallback read the snapshot times copied here.
        setStartAndEndTimes();
        createBuckets();
        assignMovesToBuckets();
        // Needs the current buckets from assignment. assignTargetBuckets in turn reads the flag
        // that assignment sets.
        sortMovesInBucketOrder();
        assignTargetBuckets();

        // adjust "imminent" move times
        ensureImminentMovesAfterSnapshotTime();
        // Runs after the clamp, so chains are built from times already raised to the snapshot
        // time.
        ensureImminentMovesNoOverlap();
    }

    protected void sortMovesInBucketOrder() {

        IndexSet<IAscMove> moveSet = getContext().getModel().getMoves();
        List<IAscMove> moves = Lists.newArrayList(moveSet);
        Collections.sort(moves, this);
        // The same set instance is cleared and refilled, so the model keeps its reference.
        // Collections.sort is stable, so moves in one bucket keep their prior relative order.
        moveSet.clear();
        moveSet.addAll(moves);
    }

    @Override
    public int compare(IAscMove inMoveOne, IAscMove inMoveTwo) {

        // Orders moves ascending by the index of the bucket they were assigned to.
        return Integer.compare(inMoveOne.getCurrentBucket().getIndex(), inMoveTwo.getCurrentBucket().getIndex());
    }

    protected void setStartAndEndTimes() {

        for (ICandidateMove candidateMove : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {

            AscMove ascMoveEntity = candidateMove.getAscMoveEntity();

            // Entities without an assignment keep whatever times the snapshot move already has.
            if (ascMoveEntity.isAssigned() == false) {
                continue;
            }

            IAscMove snapshotMove = candidateMove.getSnapshotMove();
            Date startDate = ascMoveEntity.getAscmoveStartTime();
            if (startDate != null) {
                // Stores a copy, so the snapshot move does not share a Date instance with the
                // entity. A null entity time leaves the snapshot time unchanged.
                snapshotMove.getMutator().setStartTime(new Date(startDate.getTime()));
            }

            Date endDate = ascMoveEntity.getAscmoveEndTime();
            if (endDate != null) {
                snapshotMove.getMutator().setEndTime(new Date(endDate.getTime()));
            }
        }
    }

    protected void createBuckets() {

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

        // Spans the snapshot time plus the configured imminent duration; for example, 600 seconds
        // ends the bucket ten minutes after the snapshot.
        Date startTime = new Date(_snapshotTime.getTime());
        Date endTime = new Date(startTime.getTime() + getImminentBucketDurationMiliseconds());

        BasicAscTimeBucket myBucket = new BasicAscTimeBucket("imminent bucket");
        myBucket.setStartDate(startTime);
        myBucket.setEndDate(endTime);
        myBucket.setHorizonEnum(ControlAscTimeHorizonEnum.IMMINENT);

        _imminentBucket = myBucket;
        _buckets.add(myBucket);
    }

    protected void createFarAheadBucket() {

        // The last bucket is the final candidate bucket, or the imminent bucket when there are
        // none. The far-ahead bucket covers the four hours after it.
        IAscTimeBucket lastBucket = Iterables.getLast(_buckets);
        Date startTime = new Date(lastBucket.getBucketEnd().getTime());
        Date endTime = new Date(startTime.getTime() + TimeUnit.HOURS.toMillis(4));

        BasicAscTimeBucket myBucket = new BasicAscTimeBucket("far ahead bucket");
        myBucket.setStartDate(startTime);
        myBucket.setEndDate(endTime);
        myBucket.setHorizonEnum(ControlAscTimeHorizonEnum.FAR_AHEAD);

        _farAheadBucket = myBucket;
        _buckets.add(myBucket);
        // This is reached only when createCandidateBuckets left the field null because the count
        // was zero or less.
        if (_firstCandidateBucket == null) {
            _firstCandidateBucket = myBucket;
        }
    }

    protected void createCandidateBuckets() {

        // Buckets are contiguous, each starting where the previous one ended. For example, with
        // the imminent end at 10:00 and three buckets of 900 seconds, they cover 10:00–10:15,
        // 10:15–10:30 and 10:30–10:45.
        Date bucketTime = _imminentBucket.getBucketEnd();

        int n = getCandiateBucketCount();

        for (int i=0; i<n; i++) {

            String name = "candidate bucket " + (i+1);

            BasicAscTimeBucket myBucket = new BasicAscTimeBucket(name);
            Date startDate = new Date(bucketTime.getTime());
            Date endDate = new Date(startDate.getTime() + getCandidateBucketDurationMilliseconds());
            bucketTime = endDate;
            myBucket.setStartDate(startDate);
            myBucket.setEndDate(endDate);
            myBucket.setHorizonEnum(ControlAscTimeHorizonEnum.CANDIDATE);

            _buckets.add(myBucket);
        }

        // Index 1 is the first candidate bucket only because the imminent bucket was added first.
        // With no candidate buckets the far-ahead bucket takes its place.
        _firstCandidateBucket = n > 0 ? Iterables.get(_buckets, 1) : null;
    }

    protected void assignMovesToBuckets() {

        // Each accepted move goes into exactly one bucket. findBucketForMove always yields one of
        // the buckets built above, never null.
        for (ICandidateMove candidateMove : _candidateMoves.filter(CandidateMoveState.ACCEPTED)) {

            IAscMove m = candidateMove.getSnapshotMove();
            IAscTimeBucket b = findBucketForMove(candidateMove, m);
            b.getMutator().addMove(m);
            LOGGER.debug(m.getNameKey() + " assigned to bucket " + b);
        }
    }

    protected void assignTargetBuckets() {

        IAscModel model = getContext().getModel();
        for (IAscMove m : model.getMoves()) {
            // An absent property reads as null and counts as false here. Flagged moves sit in the
            // first candidate bucket but still target the imminent bucket.
            if (Boolean.TRUE.equals(m.getOptionalProperty(USE_IMMINENT_TARGET_BUCKET))) {
                m.getMutator().setTargetBucket(_imminentBucket);
            } else {
                m.getMutator().setTargetBucket(m.getCurrentBucket());
            }
        }
    }

    /**
     * Checks run in order: scheduled-imminent, promoted and ongoing moves all go to the imminent
     * bucket. The rest are placed by target time, going to the far-ahead bucket when no time
     * exists. A time inside the imminent window is redirected to the first candidate bucket, and
     * the move is flagged.
     */
    protected IAscTimeBucket findBucketForMove(ICandidateMove inCandidateMove, IAscMove inSnapshotMove) {

        if (isScheduledImminentMove(inCandidateMove, inSnapshotMove)) {
            LOGGER.debug("move has been scheduled as an imminent move, will be assigned to imminent bucket: " + inSnapshotMove);
            return _imminentBucket;
        }

        if (inCandidateMove.getAscMoveEntity().isPromoted()) {
            LOGGER.debug("AscMoves marked as 'promoted' are assigned to the imminent bucket: " + inSnapshotMove);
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
        }

        IAscTimeBucket myBucket = findBucketForTime(targetTime);

        if (myBucket == _imminentBucket) {
            LOGGER.debug("target time is in the imminent bucket, but this move has not yet been scheduled and will be placed in the first available candidate bucket: " + inSnapshotMove);
            inSnapshotMove.setOptionalProperty(USE_IMMINENT_TARGET_BUCKET, Boolean.TRUE);
            return _firstCandidateBucket;
        }

        return myBucket;
    }

    protected boolean isScheduledImminentMove(ICandidateMove inCandidateMove, IAscMove inSnapshotMove) {

        AscMove moveEntity = inCandidateMove.getAscMoveEntity();

        // All four conditions are required: the entity's horizon is imminent, the snapshot move is
        // assigned, and both of its times are present.
        return ControlAscTimeHorizonEnum.IMMINENT.equals(moveEntity.getAscmoveTimeHorizon())
                && inSnapshotMove.isAssigned()
                && inSnapshotMove.getStartTime() != null
                && inSnapshotMove.getEndTime() != null;
    }

    protected Date findTargetTimeMaybeNull(ICandidateMove inCandidateMove, IAscMove inSnapshotMove) {

        // Sources are tried in priority order: holistic target time, transport interchange time,
        // then the move's start time. The first non-null value wins.
        Date targetTime = inSnapshotMove.getHolisticTargetTime();
        if (targetTime != null) {
            LOGGER.debug(inCandidateMove.getDisplayName() + " target time " + targetTime + " obtained from holistic target time");
            return targetTime;
        }
        targetTime = inSnapshotMove.getTransportInterchangeTime();
        if (targetTime != null) {
            LOGGER.debug(inCandidateMove.getDisplayName() + " target time " + targetTime + " obtained from transport interchange time");
            return targetTime;
        }
        targetTime = inSnapshotMove.getStartTime();
        if (targetTime != null) {
            LOGGER.debug(inCandidateMove.getDisplayName() + " target time " + targetTime + " obtained from move start time");
            return targetTime;
        }

        LOGGER.debug(inCandidateMove.getDisplayName() + " target time is null");
        return null;
    }

    /**
     * @return
     *          The imminent bucket if the target time preceeds its start date.
     */
    protected IAscTimeBucket findBucketForTime(Date inTime) {

        // TODO Handle moves scheduled in bucket -1 - will put them in bucket 0

        if (inTime.before(_imminentBucket.getBucketStart())) {
            // Any time before the snapshot start is treated as imminent. For example, a target an
            // hour in the past returns the imminent bucket.
            return _imminentBucket;
        }

        // Buckets are scanned in creation order, and the first one containing the time wins.
        // Whether a boundary instant belongs to the earlier or the later bucket depends on
        // containsDate.
        for (IAscTimeBucket b : _buckets) {
            if (b.containsDate(inTime)) {
                return b;
            }
        }
        // Times past the end of the far-ahead bucket also fall back to the far-ahead bucket.
        return _farAheadBucket;
    }

    protected void ensureImminentMovesAfterSnapshotTime() {

        for (IAscMove move : _imminentBucket.getMoves()) {

            Date startTime = move.getStartTime();

            // A null start or end time, as on an unassigned move, is left as it is. The Date
            // objects are adjusted in place rather than through the mutator.
            if (startTime != null && startTime.before(_snapshotTime)) {
                // Raises an early start to exactly the snapshot time; the end is handled the same
                // way below.
                startTime.setTime(_snapshotTime.getTime());
            }

            Date endTime = move.getEndTime();
            if (endTime != null && endTime.before(_snapshotTime)) {
                endTime.setTime(_snapshotTime.getTime());
            }
        }
    }

    // Shift each worker's imminent moves so none starts before the previous one ends.
    protected void ensureImminentMovesNoOverlap() {

        // For each worker, the chain starts at the snapshot time and follows the order of that
        // worker's assigned imminent moves.
        IndexSet<IAscWorker> workers = getContext().getModel().getWorkers();

        for (IAscWorker worker : workers) {
            Date previousDate = new Date(_snapshotTime.getTime());
            for (IAscMove move : Iterables.filter(worker.getAssignedMoves(), IAscMove.IMMINENT_PREDICATE)) {
                Date start = move.getStartTime();
                Date end = move.getEndTime();

                // For example, if A ends at 10:05 and B runs 10:03–10:10, B's start becomes 10:05.
                if (start.before(previousDate)) {
                    start.setTime(previousDate.getTime());
                    LOGGER.debug("adjusting start time: " + start + " move=" + move.getNameKey());
                }

                if (end.before(start)) {
                    // For example, if B originally ran 10:03–10:04, its start becomes 10:05 and
                    // its end is raised to 10:05 as well, giving it zero length.
                    end.setTime(start.getTime());
                    LOGGER.debug("adjusting end time: " + end + " move=" + move.getNameKey());
                }

                // The next move in the chain may not start before this one's end.
                previousDate = end;
            }
        }
    }

    protected int getCandiateBucketCount() {

        return getContext().getConfigProvider().getCandidateBucketCount();
    }

    protected long getImminentBucketDurationMiliseconds() {

        // The configuration gives the duration in seconds, which is converted to milliseconds for
        // Date arithmetic.
        return TimeUnit.SECONDS.toMillis(getContext().getConfigProvider().getImminentBucketDurationSeconds());
    }

    protected long getCandidateBucketDurationMilliseconds() {

        return TimeUnit.SECONDS.toMillis(getContext().getConfigProvider().getCandidateBucketDurationSeconds());
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(AscBucketComponent.class);

    /**
     * Optional-property key that findBucketForMove sets and assignTargetBuckets reads.
     */
    protected static final String USE_IMMINENT_TARGET_BUCKET = "USE_IMMINENT_TARGET_BUCKET";
}
