package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IIndexableObject;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A zone of interest to horizontal transport control, such as a quay, ASC or rail transfer zone, with
 * the queues of moves served in it.
 */
public interface IAhtZone extends IIndexableObject {

    /**
     * @return the key of the zone
     */
    @NotNull
    Serializable getZoneGkey();

    /**
     * @return the name of the zone
     */
    String getZoneName();

    /**
     * @return the type of the zone
     */
    IZoneType getZoneType();

    /**
     * Sets the most prime movers the zone takes at once.
     */
    void setMaxPm(long inMaxPm);

    /**
     * @return the most prime movers the zone takes at once
     */
    long getMaxPm();

    /**
     * @return the queues of the zone, by key
     */
    Map<Serializable, IAhtZoneQueue> getAgvZoneQueueMap();

    /**
     * @return the moves of the queue with the given key
     */
    List<IAhtMove> getAgvZoneQueueMoves(Serializable inZoneQueueGkey);

    /**
     * @return the name of a queue of the given type in this zone
     */
    String generateAgvZoneQueueName(String inZoneQueueType);

    /**
     * @return the waypoints of the zone eligible for the instruction type
     */
    Collection<IAhtWaypoint> getEligibleWaypoints(IAhtInstructionType inInstructionType);

    /**
     * @return when the zone was last active
     */
    Date getLastActivityTime();

    /**
     * @return the parking moves into this zone for those of the given types it has waypoints for
     */
    Collection<IAhtMove> createAgvParkingMoves(@NotNull Collection<IAhtInstructionType> inInstructionTypes);

    /**
     * Sets whether workers may park in this zone.
     */
    void setEligibleForParking(boolean inEligibleForParking);

    /**
     * Sets the factor the zone's push rate is multiplied by.
     */
    void setPushRateFactor(double inPushRateFactor);

    /**
     * @return the factor the zone's push rate is multiplied by
     */
    double getPushRateFactor();

    /**
     * @return the deferral workers of this zone, one per type given
     */
    Collection<IAhtWorker> createAgvDeferralWorkers(@NotNull Collection<IAhtWorkerType> inWorkerTypes);

    /**
     * @return whether the zone's quay crane has performed a move recently
     */
    boolean hasQcPerformedMoveRecently();

    /**
     * @return whether the zone's quay crane portal trolley is available
     */
    Boolean isPortalTrolleyAvailable();

    /**
     * @param inCheckFor20ftPlatforms whether 20ft rather than 40ft platform slots are counted
     * @return the number of free platform slots of the zone's quay crane
     */
    Integer getNumPlatformsAvailable(boolean inCheckFor20ftPlatforms);
}
