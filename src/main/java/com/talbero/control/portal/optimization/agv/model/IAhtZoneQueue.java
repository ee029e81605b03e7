package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A queue of horizontal transport moves served in a zone, with the rate they are pushed at.
 */
public interface IAhtZoneQueue extends IIndexableObject {

    /**
     * @return the key of this queue
     */
    @NotNull
    Serializable getAgvZoneQueueGkey();

    /**
     * @return the moves per hour this queue is served at
     */
    long getPushRate();

    /**
     * @return the moves in the queue, in order
     */
    List<IAhtMove> getMoveQueue();

    /**
     * Removes a move from the queue.
     */
    void dequeueMove(IAhtMove inMove);

    /**
     * Adds a move to the queue.
     */
    void enqueueMove(@NotNull IAhtMove inMove);

    /**
     * Adds a move to the queue for the given drive stage.
     *
     * @param inIsEMTUpdateAllowed whether the move's estimated crane move time may be updated
     */
    void enqueueMove(@NotNull IAhtMove inMove, @Nullable IAhtDriveStage inDriveStage, boolean inIsEMTUpdateAllowed);

    /**
     * @return when the queue starts
     */
    Date getQueueStartTime();

    /**
     * @return when the queue ends
     */
    Date getQueueEndTime();
}
