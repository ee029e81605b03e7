/*
 * Tracks a crane's progress through the queues of one AGV zone. The constructor and
 * activateNextQueue both call findNextQueue, which scans the zone's queues in the map's iteration
 * order from just past the active one and stops at the first queue that still has moves. The
 * active queue therefore only moves forward and becomes null once no later queue has moves.
 * getActiveMove only reads the head of the active queue's move list and never removes it. The job
 * step state and the move-kind flag are plain fields that callers set.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.simulation.combined.SimEventType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The simulated point of work of an AGV zone: the crane works the zone's queues one after the other, the moves
 * of the active queue in order, and steps through the crane's job steps.
 */
public class SimPOW implements Serializable {

    /**
     * Creates the point of work of the zone with its first queue that has moves active, and the crane waiting to
     * dispatch.
     *
     * @param inAgvZone the AGV zone
     */
    public SimPOW(@NotNull final AhtZone inAgvZone) {
        _agvZone = inAgvZone;
        // Passing null starts the scan at index 0, so the zone's first non-empty queue becomes
        // active, or null if every queue is empty.
        _activeQueue = findNextQueue(null);
    }

    /**
     * @return the AGV zone of the point of work
     */
    @NotNull
    public AhtZone getAgvZone() {
        return _agvZone;
    }

    /**
     * @return the key of the point of work: the key of its zone
     */
    public Serializable getPOWGkey() {
        return _agvZone.getGkey();
    }

    /**
     * @return the name of the point of work: the name of its zone
     */
    public String getNameKey() {
        return _agvZone.getNameKey();
    }

    /**
     * @return the queue being worked, or null when none has moves left
     */
    @Nullable
    public IAhtZoneQueue getActiveQueue() {
        return _activeQueue;
    }

    /**
     * Makes the next queue of the zone, after the active one, that has moves the active queue; none if there is
     * no such queue.
     */
    public void activateNextQueue() {
        // Once the active queue is null, findNextQueue starts again at index 0, so a call after
        // the end wraps back to the first queue that has moves.
        _activeQueue = findNextQueue(_activeQueue);
    }

    /**
     * @return the first move of the active queue, or null
     */
    @Nullable
    public IAhtMove getActiveMove() {
        // Returns null both when no queue is active and when the active queue has emptied since it
        // was chosen; the queue is not advanced here.
        if (_activeQueue == null || _activeQueue.getMoveQueue().isEmpty()) {
            return null;
        }
        return _activeQueue.getMoveQueue().get(0);
    }

    /**
     * @return the name of the crane event the point of work waits for next
     */
    @NotNull
    public String getJobStepState() {
        return _jobStepState;
    }

    /**
     * @param inJobStepState the name of the crane event the point of work waits for next
     */
    public void setJobStepState(@NotNull final String inJobStepState) {
        _jobStepState = inJobStepState;
    }

    /**
     * @return whether the active move is of another move kind than the move before it
     */
    public boolean isInMoveKindTransition() {
        return _inMoveKindTransition;
    }

    /**
     * @param inInMoveKindTransition whether the active move is of another move kind than the move before it
     */
    public void setInMoveKindTransition(final boolean inInMoveKindTransition) {
        _inMoveKindTransition = inInMoveKindTransition;
    }

    @Nullable
    private IAhtZoneQueue findNextQueue(@Nullable final IAhtZoneQueue inCurrentQueue) {
        // The map's values are copied into a list on every call so queues can be reached by index,
        // which relies on the map's iteration order staying the same between calls.
        final List<IAhtZoneQueue> queues = new ArrayList<>(_agvZone.getAgvZoneQueueMap().values());
        // A current queue that is no longer in the map gives indexOf -1, so the scan restarts at
        // 0. Example: with queues A, B, C and current B, the scan starts at index 2 and checks
        // only C.
        final int start = inCurrentQueue == null ? 0 : queues.indexOf(inCurrentQueue) + 1;
        for (int i = start; i < queues.size(); i++) {
            final IAhtZoneQueue queue = queues.get(i);
            if (!queue.getMoveQueue().isEmpty()) {
                return queue;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return String.format("%s(%s)", getClass().getSimpleName(), getNameKey());
    }

    private final AhtZone _agvZone;
    private IAhtZoneQueue _activeQueue;
    /**
     * A new point of work starts out waiting for the QC_DISPATCH event, stored by its enum name.
     */
    private String _jobStepState = SimEventType.QC_DISPATCH.name();
    private boolean _inMoveKindTransition;
}
