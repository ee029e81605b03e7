package com.talbero.control.portal.optimization.agv.snapshot.layout;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;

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
 * Moves are kept sorted by their EMT at the drive stage linked to this queue's zone. Start and end
 * times are only used while they lie inside a window around the queue start time.
 */
public class AhtZoneQueue extends AbstractIndexableObject implements IAhtZoneQueue {
	
	/**
	 * Constructs an AGV Zone Queue with the given {@code inGkey} and {@code inNameKey}.
	 * @param inGkey
	 * @param inNameKey
	 */
	public AhtZoneQueue(@NotNull Serializable inGkey, @NotNull String inNameKey) {
		// With no zone, every enqueueMove is rejected, because the zone association check needs a
		// zone.
		this(inGkey, inNameKey, null);
	}

	/**
	 * Constructs an AGV Zone Queue with the given {@code inGkey}, {@code inNameKey}, and {@code inZone}.
	 * @param inGkey
	 * @param inNameKey
	 * @param inZone
	 */
	public AhtZoneQueue(@NotNull Serializable inGkey, @NotNull String inNameKey, @NotNull IAhtZone inZone) {
		if (inNameKey == null) {
			throw new NullPointerException();
		}
		_gkey = inGkey;
		_nameKey = inNameKey;
		_moveQueue = new ArrayList<IAhtMove>();
		_zone = inZone;
		_moveDriveStages = new HashMap<Serializable, IAhtDriveStage>();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@NotNull
	public Serializable getAgvZoneQueueGkey() {
		return getGkey();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@NotNull
	public Serializable getGkey() {
		return _gkey;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@NotNull
	public String getNameKey() {
		return _nameKey;
	}

	/**
	 * {@inheritDoc}
	 * Hint: If none of EMTs of the moves inside the queue are in the future,
	 * returns the start time of this queue as it is. Previous AGV algorithmic
	 * decisions might have used the start time. If none of EMTs of the moves
	 * inside the queue are in future, resetting the start time would invalidate
	 * any previously completed calculations.
	 * @return
	 */
	@Override
	public Date getQueueStartTime() {
		// getMoveQueue sorts the backing list in place, so the head here is the earliest EMT.
		// Moves without an EMT are sorted to the end.
		List<IAhtMove> sortedQueue = getMoveQueue();
		if (!sortedQueue.isEmpty()) {
			Date result = extractEstimatedMoveTime(sortedQueue.get(0));
			if (result != null && isValidForQueueTimespanCalculations(result)) {
				return result;
			}
		}

		// Either the queue is empty or the first move's EMT is not available or not valid
		return _startTime;
	}

	/**
	 * Returns null when the last move has no EMT or its EMT is outside the window. An empty list
	 * yields the queue start time.
	 */
	@Nullable
	private Date getQueueEndTime(List<IAhtMove> inMoves) {
		// check if a move has an EMT that cannot be reached
		if (!inMoves.isEmpty()) {
			Date result = extractEstimatedMoveTime(inMoves.get(inMoves.size() - 1));
			return (result != null && isValidForQueueTimespanCalculations(result)) ? result : null;
		}
		return _startTime;
	}

	/**
	 * {@inheritDoc}
	 * @return
	 */
	@Override
	public Date getQueueEndTime() {
		List<IAhtMove> sortedQueue = getMoveQueue();

		// begin with the last (and presumed greatest) move, and walk backwards until we find
		// an EMT that is valid with respect to the queue's start and end time. Therefore, the
		// loop below will cease when the value assigned to to date is not null.
		Date result = null;
		// Each pass drops the last move. With 3 moves where the last two are invalid, the passes
		// use subList(0,3), then (0,2), then (0,1). If none is valid, subList(0,0) returns
		// _startTime, which is never null, so the loop ends.
		int cutOff = sortedQueue.size();
		while (result == null) {
			result = getQueueEndTime(sortedQueue.subList(0, cutOff));
			cutOff--;
		}
		return result;
    }

	private boolean isValidForQueueTimespanCalculations(@NotNull Date inReferenceTime) {
		// Both bounds use _startTime. For example, at 30 moves/h the cycle is 120 s. With 4 queued
		// moves the window runs from start − 600 s to start + 480 + 1800 s.
		return !isInFutureBeyondLimit(inReferenceTime, null) && !isInPastBeyondLimit(inReferenceTime, null);
	}

    /**
     * Check if this is far enough into the future that it is time to start moving everything after it.
     * This is the queue start time + one cycle time per queued move + 30 minutes
     * @param inReferenceTime
     * @param inStartTime
     * @return true if referenceTime is too far in the future
     */
	private boolean isInFutureBeyondLimit(@NotNull Date inReferenceTime, @Nullable Date inStartTime) {
		Date startTime = (inStartTime != null ? inStartTime : _startTime); // use supplied or field queue start time
		// 1800 s is the fixed 30-minute slack. getMoveQueue() also re-sorts the queue as a side
		// effect.
		Date cutOffTime = DateUtils.addSeconds(startTime, calculateCycleTime() * (getMoveQueue().size()) + 1800);
		return inReferenceTime.after(cutOffTime);
	}

    /**
     * Check if time is far enough in the past that we have to change the queue start time and bump everything out
     * This is basically the end of the time of the queue start time - 5*the cycle time
     * @param inReferenceTime
     * @param inStartTime
     * @return true if referenceTime is too far in the past
     */
	@Nullable
	private boolean isInPastBeyondLimit(@NotNull Date inReferenceTime, @Nullable Date inStartTime) {
		Date startTime = (inStartTime != null ? inStartTime : _startTime); // use supplied or field queue start time
		// The limit lies 5 cycle times before the start time.
		Date cutoffTime = DateUtils.addSeconds(startTime, calculateCycleTime() * -MAX_UNDERWAY_MOVES_DELAY_BUFFER_TO_INDICATE_INACTIVE_QUEUE);
		return inReferenceTime.before(cutoffTime);
	}

	public void setStartTime(Date inStartTime) {
		// Null is ignored. A time earlier than (now − 3 min) minus 5 cycle times is also ignored.
		// At 120 s per cycle, that rejects anything more than 13 minutes back.
		if (inStartTime != null && !isInPastBeyondLimit(inStartTime, getConservativeTimeNow())) {
			_startTime = inStartTime;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getPushRate() {
		return _pushRate;
	}

    /**
     * Sets the push rate of this queue.
     *
     * @param inPushRate PushRate
     */
    public void setPushRate(long inPushRate) {
        // Zero or negative rates are ignored. Until a positive rate is set, the rate stays 0 and
        // the cycle time is 10 hours.
        if (inPushRate > 0) {
            _pushRate = inPushRate;
        }
    }

    /**
     * Returns the time now, allowing a buffer time for processing
     * Calculated from MAX_ALLOWED_CRANE_SCHEDULER_LAPSE_IN_MINUTES
     *
     * @return A conservative now that is MAX_ALLOWED_CRANE_SCHEDULER_LAPSE_IN_MINUTES behind the actual system.
     */
    @NotNull
    private static Date getConservativeTimeNow() {
        return DateUtils.addMinutes(ArgoUtils.timeNow(), - MAX_ALLOWED_CRANE_SCHEDULER_LAPSE_IN_MINUTES);
    }

    /**
	 * {@inheritDoc}
	 * @return the immutable move queue
	 */
	@Override
	public List<IAhtMove> getMoveQueue() {
		// This sorts _moveQueue itself, so the list must be mutable. The returned view is not a
		// copy and reflects later changes.
		return Collections.unmodifiableList(sortAgvMoveListOnEMT(_moveQueue));
	}

    /**
     * Removes the completed move from the queue. Note that a move can be present in the queue <b>only</b> once.
     *
     * @param inMove CompletedMove
     */
    @Override
    public void dequeueMove(IAhtMove inMove) {
        // Only the first occurrence is removed. The drive stage entry is dropped by gkey, so a
        // null move fails here.
        _moveQueue.remove(inMove);
        _moveDriveStages.remove(inMove.getGkey());
    }

	/**
	 * {@inheritDoc}
	 * Note that this method does update the estimated crane move time in order to guarantee
	 * that the move will be processed.
	 * @param inMove
	 */
	@Override
	public void enqueueMove(@NotNull IAhtMove inMove) {
        enqueueMove(inMove, null, true);
	}

	/**
	 * {@inheritDoc}
	 * @param inDriveStage If the move zone association is validated against the first drive stage, the first drive stage
	 *                     will be added to the {@code _moveDriveStages} to save the drive stage for this queue. It is
	 *                     convenience for the case where the same move is supposed to be processed in two zone queues
	 *                     (one for its FROM and other for TO).
	 * @param inIsEMTUpdateAllowed
	 */
    @Override
    public void enqueueMove(@NotNull IAhtMove inMove, @Nullable IAhtDriveStage inDriveStage, boolean inIsEMTUpdateAllowed) {
        if (validateNextMoveZoneAssociation(inMove, inDriveStage)) {
            // The EMT is rewritten only when the move fails the time/sequence check and updates
            // are allowed. The new EMT is the current queue end plus one cycle time, worked out
            // before the move is added.
            if (!validateNextMoveTimeAndSequence(inMove, inDriveStage) && inIsEMTUpdateAllowed) {
                Date newTime = calculateEstimatedMoveTimeForNextMove();
                if (newTime != null) {
					// use the drive stage of this zone
                    inMove.setEstimatedCraneMoveTime((inDriveStage != null) ? inDriveStage : extractAssociatedDriveStage(inMove), newTime);
                    LOGGER.warn("Updated the estimated crane move time of [" + inMove + "to be: " + newTime);
                }
            }
            // A move already queued is not added twice, and its recorded drive stage is kept.
            if (!_moveQueue.contains(inMove)) {
                _moveQueue.add(inMove);
				if (inDriveStage != null) {
					_moveDriveStages.put(inMove.getGkey(), inDriveStage);
				}
			}
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Enqueued an AGV move[" + inMove.getNameKey() + "] to the queue[" + getNameKey() + "] of the zone[" +
                        (_zone != null ? _zone.getNameKey() : null) + "] with the drive stage[" + extractAssociatedDriveStage(inMove) +
                        "] with the estimated crane move time: " + extractEstimatedMoveTime(inMove));
            }
        } else {
            LOGGER.warn("The move[" + inMove + "] is not valid to add to the queue[" + this + "]");
        }
    }

    /**
     * Reset move queue (for planning purposes)
     *
     * @param inMoveQueue List of moves
     */
    public void setMoveQueue(List<IAhtMove> inMoveQueue) {
        // The list is stored as given, not copied, and later sorted in place. Recorded drive
        // stages are not cleared.
        _moveQueue = inMoveQueue;
    }

    /**
     * Sorts the given list of moves on their estimated move times. Moves with empty estimated move times are pushed to
     * the end of the list.
     *
     * @param inAgvMoveList List of moves
     */
    private List<IAhtMove> sortAgvMoveListOnEMT(List<IAhtMove> inAgvMoveList) {
        // Collections.sort is stable, so moves with equal EMTs keep their order.
        Collections.sort(inAgvMoveList, _comparator);
        return inAgvMoveList;
    }

    /**
     * Returns {@code true} if this moves first stage or second stage, whichever is valid at the time of invocation,
     * can be traversed through this queue's zone.
     *
     * @param inAgvMove Move to check
     * @return True/False
     */
    private boolean validateNextMoveZoneAssociation(IAhtMove inAgvMove, @Nullable IAhtDriveStage inDriveStage) {
        if (inDriveStage != null) {
            // An explicit stage is checked only against that stage.
            return _zone != null && _zone.equals(inAgvMove.getAssociatedZone(inDriveStage));
        } else {
            // Receive is tried before deliver, matching extractAssociatedDriveStage.
            IAhtDriveStage receive = AhtDriveStage.RECEIVE_STAGE;
            if (_zone != null && _zone.equals(inAgvMove.getAssociatedZone(receive))) {
                return true;
            }
            IAhtDriveStage deliver = AhtDriveStage.DELIVER_STAGE;
            return _zone != null && _zone.equals(inAgvMove.getAssociatedZone(deliver));
        }
    }

    /**
     * Checks if the move still has a valid time or sequence for adding to the queue.
     *
     * @param inMove Move
     * @return True/False
     */
    private boolean validateNextMoveTimeAndSequence(@NotNull IAhtMove inMove, @Nullable IAhtDriveStage inDriveStage) {
        Date emt = null;
        if (inDriveStage == null) {
            emt = extractEstimatedMoveTime(inMove);
        } else {
            emt = extractEstimatedMoveTime(inMove, inDriveStage);
        }
        // A missing EMT counts as invalid, so an allowed enqueue will assign one.
        if (emt == null) {
            return false;
        }
        /*
         * If the status of this move is still [Planned], then check whether it's estimated crane move time would
         * fit in the sequence of moves that are already in the queue.
         */
        if ("Planned".equals(inMove.getStatus().getNameKey())) {
            if (getQueueEndTime().after(emt)) {
                return false;
            }
        }
        return true;
    }

    private static final int ZERO_PUSH_RATE_CYCLE_TIME = 10 * 60 * 60;                     // 10 hours in seconds

    /**
     * Returns the cycle time in seconds per move, derived from the hourly push rate.
     *
     * @return Cycle time
     */
    private int calculateCycleTime() {
        if (getPushRate() > 0) {
            // Integer division happens before the Double conversion. 7 moves/h gives 514 s, and
            // rates above 3600/h give 0.
            return new Double(3600 / getPushRate()).intValue();
        }
        return ZERO_PUSH_RATE_CYCLE_TIME;  // Return 10 hours to keep things moving for a long period
    }

    /**
     * Calculates the next available time for the new move to be added to the queue.
     * This is simply the estimated crane move time of the previous move + cycle time.
     *
     * @return Next available time for a move to be added to this queue.
     */
    private Date calculateEstimatedMoveTimeForNextMove() {
        try {
            // Any exception is logged and yields null, which leaves the move's EMT unchanged.
            Date referenceDate = getQueueEndTime();
            int offsetSec = calculateCycleTime();
            return DateUtils.addSeconds(referenceDate, offsetSec);
        } catch (Exception e) {
            LOGGER.warn("Could not calculate the estimate move time for the next move to add to the queue[" + _nameKey + "]: "
                    + e);
        }
        return null;
    }

    /**
     * Extract the relevant EMT of the drive stage pertinent to this queue.
     *
     * @param inAgvMove AGV move
     * @return The EMT at the drive stage associated with this queue, or null if there is none
     */
    private Date extractEstimatedMoveTime(IAhtMove inAgvMove) {
        // Null when neither the recorded stage nor the receive/deliver zones match this queue.
        IAhtDriveStage stage = extractAssociatedDriveStage(inAgvMove);
        return extractEstimatedMoveTime(inAgvMove, stage);
    }

    /**
     * Extract the relevant EMT of the given drive stage {@code inAgvDriveStage}.
     *
     * @param inAgvMove AGV move
     * @param inAgvDriveStage AGV drive stage
     * @return The EMT at the given drive stage, or null if no drive stage is given
     */
    private Date extractEstimatedMoveTime(IAhtMove inAgvMove, IAhtDriveStage inAgvDriveStage) {
        if (inAgvDriveStage != null) {
            return inAgvMove.getEstimatedCraneMoveTime(inAgvDriveStage);
        }
        return null;
    }

	private IAhtDriveStage extractAssociatedDriveStage(IAhtMove inAgvMove) {
		// A recorded stage takes precedence. That way a move queued in both its FROM and TO zone
		// uses the right stage in each queue.
		if (_moveDriveStages.containsKey(inAgvMove.getGkey())) {
			return _moveDriveStages.get(inAgvMove.getGkey());
		} else {
			IAhtDriveStage receive = AhtDriveStage.RECEIVE_STAGE;
			if (_zone != null && _zone.equals(inAgvMove.getAssociatedZone(receive))) {
				return receive;
			}
			IAhtDriveStage deliver = AhtDriveStage.DELIVER_STAGE;
			if (_zone != null && _zone.equals(inAgvMove.getAssociatedZone(deliver))) {
				return deliver;
			}
			return null;
		}
	}

	@Override
	public String toString() {
		// Computing head and tail time re-sorts the queue.
		return "AgvZoneQueue{" +
				", _gkey=" + _gkey +
				", _name=" + _nameKey +
				", _parentZone=" + (_zone != null ? _zone.getNameKey() : null) +
				", _pushRate=" + _pushRate +
				", _headTime=" + getQueueStartTime() +
				", _tailTime=" + getQueueEndTime() +
				", _size=" + _moveQueue.size() +
				'}';
	}

	private final Serializable _gkey;
	private final String _nameKey;
	private long _pushRate;
	/**
	 * Starts at now minus 3 minutes and never becomes null, which the end-time loop relies on.
	 */
	private Date _startTime = getConservativeTimeNow();
	private IAhtZone _zone;
	private List<IAhtMove> _moveQueue;
	private Map<Serializable, IAhtDriveStage> _moveDriveStages;

    private static final int MAX_ALLOWED_CRANE_SCHEDULER_LAPSE_IN_MINUTES = 3;

    private static final Logger LOGGER = Logger.getLogger(AhtZoneQueue.class);

    /**
     * This is an inner comparator, so it reads EMTs through this queue's stages and zone.
     */
    private AgvMoveListEMTComparator _comparator = new AgvMoveListEMTComparator();

	class AgvMoveListEMTComparator implements Comparator<IAhtMove>, Serializable {

		@Override
		public int compare(IAhtMove inAgvMove1, IAhtMove inAgvMove2) {
			Date thisTime = extractEstimatedMoveTime(inAgvMove1);
			Date thatTime = extractEstimatedMoveTime(inAgvMove2);
			if (thisTime == null && thatTime == null) {
				// Two moves without an EMT keep their order, as the sort is stable.
				return 0;
			} else if (thisTime == null) {
				return 1;
			} else if (thatTime == null) {
				return -1;
			} else {
				return thisTime.compareTo(thatTime);
			}
		}
	}

	private static final int MAX_UNDERWAY_MOVES_DELAY_BUFFER_TO_INDICATE_INACTIVE_QUEUE = 5;
}
