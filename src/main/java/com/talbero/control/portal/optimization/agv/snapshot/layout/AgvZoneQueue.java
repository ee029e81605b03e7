package com.talbero.control.portal.optimization.agv.snapshot.layout;

import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.agv.model.IAgvMove;
import com.talbero.control.portal.optimization.agv.model.IAgvZone;
import com.talbero.control.portal.optimization.agv.model.IAgvZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.move.AgvDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvDriveStage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Queue of the AGV moves of a zone, kept ordered by estimated crane move time.
 *
 */
public class AgvZoneQueue extends AbstractIndexableObject implements IAgvZoneQueue {


    /**
     * A queue built without a zone fails every zone-association check, so enqueueMove rejects
     * every move.
     */
    public AgvZoneQueue(@NotNull Serializable inGkey, @NotNull String inNameKey) {
        this(inGkey, inNameKey, null);
    }

    public AgvZoneQueue(@NotNull Serializable inGkey, @NotNull String inNameKey, @NotNull IAgvZone inZone) {
        if (inNameKey == null) {
            throw new NullPointerException();
        }
        
        _gkey = inGkey;
        _nameKey = inNameKey;
        _moveQueue = new ArrayList<>();
        _zone = inZone;
        _moveDriveStages = new HashMap<>();
    }

    @Override
    @NotNull
    public Serializable getAgvZoneQueueGkey() {
        return getGkey();
    }

    @Override
    @NotNull
    public Serializable getGkey() {
        return _gkey;
    }
    
    @Override
    @NotNull
    public String getNameKey() {
        return _nameKey;
    }
    
    @Override
    public Date getQueueStartTime() {
        List<IAgvMove> sortedQueue = getMoveQueue();

        if (!sortedQueue.isEmpty()) {
            // Moves without an estimated time sort first. So if the head has no time, the start
            // time is used instead.
            Date startTime = extractEstimatedMoveTime(sortedQueue.get(0));
            return (startTime != null) ? startTime : _startTime;
        }

        return _startTime;
    }
    
    private Date getQueueEndTime(List<IAgvMove> inMoves) {
        // This can return null when the last move has no estimated time. The empty-list case
        // always returns a date.
        if (!inMoves.isEmpty()) {
            return extractEstimatedMoveTime(inMoves.get(inMoves.size() - 1));
        }
        return _startTime != null ? _startTime : new Date();
    }

    @Override
    public Date getQueueEndTime() {
        List<IAgvMove> sortedQueue = getMoveQueue();

        Date result = null;
        // Drops moves from the tail until one has an estimated time. An empty prefix ends the loop
        // with the start time or now, so the result is never null.
        int cutOff = sortedQueue.size();

        while (result == null) {
            result = getQueueEndTime(sortedQueue.subList(0, cutOff));
            cutOff--;
        }

        return result;
    }

    public void setStartTime(Date inStartTime) {
        // Null is ignored, so the previous start time stays.
        if (inStartTime != null) {
            _startTime = inStartTime;
        }
    }

    @Override
    public long getPushRate() {
        return _pushRate;
    }

    public void setPushRate(long inPushRate) {
        // Values of zero or below are ignored. The rate stays 0 until set, and the cycle time then
        // falls back to 10 hours.
        if (inPushRate > 0)
            _pushRate = inPushRate;
    }
    
    /**
     * Removes an <tt>IAgvMove</tt> from the queue together with its drive stage.
     *
     * @param inMove the <tt>IAgvMove</tt> to dequeue
     */
    @Override
    public void dequeueMove(IAgvMove inMove) {
        _moveQueue.remove(inMove);
        // The drive stage is keyed by gkey, while the queue entry is removed by equals.
        _moveDriveStages.remove(inMove.getGkey());
    }

    /**
     * Enqueues an <tt>IAgvMove</tt> to the queue using the default drive stage of the
     * zone of this queue and the queue tail time, if move is associated with the drive stage.
     *
     * @param inMove the <tt>IAgvMove</tt> to enqueue
     */
    @Override
    public void enqueueMove(IAgvMove inMove) {
        enqueueMove(inMove, null, true);
    }

    @Override
    public void enqueueMove(IAgvMove inMove, @Nullable IAgvDriveStage inDriveStage, boolean inIsEMTUpdateAllowed) {
        // A move that is already queued, or that is not tied to this zone, is logged and dropped.
        if (_moveQueue.contains(inMove) || (!validateNextMoveZoneAssociation(inMove, inDriveStage))) {
            LOGGER.warn("The move[" + inMove + "] is not valid to add to the queue[" + this + "]");
            return;
        }

        // The tail time is read before the move is added. An unvalidated estimated time is
        // replaced by tail + cycle time, for example 08:00 at 40 moves/hour gives 08:01:30.
        if (!validateNextMoveTimeAndSequence(inMove, inDriveStage) && inIsEMTUpdateAllowed) {
            Date newTime = calculateEstimatedMoveTimeForNextMove();
            if (newTime != null) {
                inMove.setEstimatedCraneMoveTime((inDriveStage != null) ? inDriveStage : extractAssociatedDriveStage(inMove), newTime);
                LOGGER.warn("Updated the estimated crane move time of [" + inMove + "to be: " + newTime);
            }
        }

        _moveQueue.add(inMove);
        // Without an explicit stage, the stage is worked out again on each lookup, trying receive
        // and then deliver.
        if (inDriveStage != null) {
            _moveDriveStages.put(inMove.getGkey(), inDriveStage);
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Enqueued an AGV move[" + inMove.getNameKey() + "] to the queue[" + getNameKey() + "] of the zone[" +
                    ((_zone != null) ? _zone.getNameKey() : null) + "] with the drive stage[" + extractAssociatedDriveStage(inMove) +
                    "] with the estimated crane move time: " + extractEstimatedMoveTime(inMove));
        }
    }

    /**
     * Sorts the queue by estimated move time and returns it unmodifiable.
     *
     * @return AGV move queue
     */
    @Override
    public List<IAgvMove> getMoveQueue() {
        // Sorts the backing list in place. Every read, including toString and hasWork, reorders
        // _moveQueue, and the returned view follows later changes.
        return Collections.unmodifiableList(
                sortAgvMoveListOnEMT(_moveQueue));
    }

    /**
     * Use with care!! This method replace the existed queue, while creating it
     *
     * @param inMoveQueue the list of moves.
     */
    public void setMoveQueue(List<IAgvMove> inMoveQueue) {
        // The list is stored as given, not copied. Later sorts reorder the caller's list.
        this._moveQueue = inMoveQueue;
    }

    class AgvMoveListEMTComparator implements Comparator<IAgvMove>, Serializable {

        @Override
        public int compare(IAgvMove inAgvMove1, IAgvMove inAgvMove2) {
            Date thisTime = extractEstimatedMoveTime(inAgvMove1);
            Date thatTime = extractEstimatedMoveTime(inAgvMove2);

            // moves without an estimated time keep their order in the queue
            if (thisTime == null && thatTime == null) {
                // With both times missing, the moves keep their relative position in the backing
                // list.
                return 0;
            }
            if (thisTime == null) {
                // Moves without a time sort before timed ones, so the tail holds the latest known
                // time.
                return -1;
            }
            if (thatTime == null) {
                return 1;
            }

            return extractEstimatedMoveTime(inAgvMove1).compareTo(extractEstimatedMoveTime(inAgvMove2));
        }
    }

    private AgvMoveListEMTComparator _comparator = new AgvMoveListEMTComparator();

    /**
     * Orders the chosen AGV move list based on estimated move time
     *
     * @param inAgvMoveList the original list of AGV move to be sorted according to Crane scheduler estimation
     * @return sorted list by estimated crane move time.
     */
    private List<IAgvMove> sortAgvMoveListOnEMT(List<IAgvMove> inAgvMoveList) {
        Collections.sort(inAgvMoveList, _comparator);
        return inAgvMoveList;
    }

    /**
     * Validates that the next move has an association with this queue zone object.
     *
     * @param inAgvMove the <tt>IAgvMove</tt> to add to the queue of this zone.
     * @return true iff the move is valid to add to the queue.
     */
    private boolean validateNextMoveZoneAssociation(IAgvMove inAgvMove, @Nullable IAgvDriveStage inDriveStage) {
        if (inDriveStage != null) {
            // An explicit stage must map this move to this zone. Otherwise either the receive
            // stage or the deliver stage may match.
            return ((_zone != null) && (_zone.equals(inAgvMove.getAssociatedZone(inDriveStage))));
        }

        IAgvDriveStage receive = AgvDriveStage.RECEIVE_STAGE;
        if ((_zone != null) && (_zone.equals(inAgvMove.getAssociatedZone(receive)))) {
            return true;
        }

        IAgvDriveStage deliver = AgvDriveStage.DELIVER_STAGE;
        if ((_zone != null) && (_zone.equals(inAgvMove.getAssociatedZone(deliver)))) {
            return true;
        }

        return false;
    }

    /**
     * Validates that the next move has an EMT that is later than previous move in queue.
     *
     * @param inAgvMove the <tt>IAgvMove</tt> to validate.
     * @return true iff the move is with valid EMT.
     */
    private boolean validateNextMoveTimeAndSequence(IAgvMove inAgvMove, @Nullable IAgvDriveStage inDriveStage) {
        Date emt = null;

        if (inDriveStage == null) {
            emt = extractEstimatedMoveTime(inAgvMove);
        } else {
            emt = extractEstimatedMoveTime(inAgvMove, inDriveStage);
        }

        if (inAgvMove != null && emt != null) {
            // The order check applies only to "NotDispatched" moves. Other moves pass whenever
            // they have an estimated time.
            if ("NotDispatched".equals(inAgvMove.getStatus().getNameKey())) {
                if (getQueueEndTime().after(emt)) {// if EMT is lower than the last move in queue
                    return false;
                }
            }
        } else {
            // A move with no estimated time fails validation, so the caller may give it one.
            return false;
        }

        return true;
    }

    private static final int ZERO_PUSH_RATE_CYCLE_TIME = 10 * 60 * 60; // 10 hours, used when no push rate is set

    /**
     * The time that this crane spends on a single cycle (in or out).
     *
     * @return the integer value of the cycle time.
     */
    private int calculateCycleTime() {
        if (getPushRate() > 0) {
            // Integer division. For example, 40 moves/hour gives 3600 / 40 = 90 seconds, and 7
            // moves/hour gives 514 seconds.
            return new Double((1 * 60 * 60) / getPushRate()).intValue();
        }
        return ZERO_PUSH_RATE_CYCLE_TIME;
    }

    /**
     * Calculate the time for the next move in the queue, according to the previous move
     * time and deduced from the cycle time.
     *
     * @return EMT Date for the next move in the queue
     */
    private Date calculateEstimatedMoveTimeForNextMove() {
        try {
            // use the tail of the queue as reference
            Date referenceDate = getQueueEndTime();
            // add the cycle length to the reference time
            int offsetSec = calculateCycleTime();
            return DateUtils.addSeconds(referenceDate, offsetSec);
        } catch (Exception e) {
            LOGGER.warn("Could not calculate the estimate move time for the next move to" +
                    " add to the queue[" + _nameKey + "]: " + e);
        }

        return null;
    }

    private Date extractEstimatedMoveTime(IAgvMove inAgvMove) {
        IAgvDriveStage stage = extractAssociatedDriveStage(inAgvMove);
        return extractEstimatedMoveTime(inAgvMove, stage);
    }

    private Date extractEstimatedMoveTime(IAgvMove inAgvMove, IAgvDriveStage inAgvDriveStage) {
        if (inAgvDriveStage != null) {
            return inAgvMove.getEstimatedCraneMoveTime(inAgvDriveStage);
        }
        return null;
    }

    private IAgvDriveStage extractAssociatedDriveStage(IAgvMove inAgvMove) {
        // An explicitly stored stage wins over a derived one. Receive is tried before deliver.
        if (_moveDriveStages.containsKey(inAgvMove.getGkey())) {
            return _moveDriveStages.get(inAgvMove.getGkey());
        }

        IAgvDriveStage receive = AgvDriveStage.RECEIVE_STAGE;
        if ((_zone != null) && (_zone.equals(inAgvMove.getAssociatedZone(receive)))) {
            return receive;
        }

        IAgvDriveStage deliver = AgvDriveStage.DELIVER_STAGE;
        if ((_zone != null) && (_zone.equals(inAgvMove.getAssociatedZone(deliver)))) {
            return deliver;
        }

        return null;
    }

    /**
     * Identifier of zone queues.
     */
    private final Serializable _gkey;
    
    /**
     * AGV queue unique name.
     */
    private final String _nameKey;
    
    /**
     * AGV queue push rate in moves/hour, used for tail time calculation of the queue.
     */
    private long _pushRate;
    
    /**
     * AGV queue start time, used as head and tail time of the queue
     * when no move time is known.
     */
    private Date _startTime = DateUtils.addMinutes(new Date(), -3);
    
    /**
     * AGV zone with "parent" association to this queue.
     */
    private IAgvZone _zone;

    /**
     * Contains all the AGV queue moves.
     */
    private List<IAgvMove> _moveQueue;

    /**
     * The drive stage that specify for each move in the queue
     * the zone that the move is associated with this queue
     * used for validation that this is the queue of this move
     * and for calculation of the tail time of the queue.
     */
    private Map<Serializable, IAgvDriveStage> _moveDriveStages;
    private static final Logger LOGGER = Logger.getLogger(AgvZoneQueue.class);

    private static final int MAX_ALLOWED_CRANE_SCHEDULER_LAPSE_IN_MINUTES = 3;

    @Override
    public String toString() {
        return "AgvZoneQueue{" +
                ", _gkey=" + _gkey +
                ", _name=" + _nameKey +
                ", _parentZone=" + ((_zone != null) ? _zone.getNameKey() : null) +
                ", _pushRate=" + _pushRate +
                ", _headTime=" + getQueueStartTime() +
                ", _tailTime=" + getQueueEndTime() +
                ", _size=" + _moveQueue.size() +
                '}';
    }
}
