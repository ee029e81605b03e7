/*
 * Represents one scheduling zone: its key and name, its zone type, its move queues keyed by queue
 * gkey, and the transfer waypoints it accepts. The zone type must be set before waypoints are
 * added, because addition checks each waypoint against the current type and never re-checks it
 * later. getEligibleWaypoints narrows those waypoints for one instruction type, and
 * createAgvParkingMoves relies on it to decide which parking types get a move.
 * createAgvDeferralWorkers reads the queue map through hasWork, so the queues should be filled
 * before workers are created.
 */
package com.talbero.control.portal.optimization.agv.snapshot.layout;

import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.agv.model.AgvDeferralWorker;
import com.talbero.control.portal.optimization.agv.model.IAgvInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAgvMove;
import com.talbero.control.portal.optimization.agv.model.IAgvWorker;
import com.talbero.control.portal.optimization.agv.model.IAgvWorkerType;
import com.talbero.control.portal.optimization.agv.model.IAgvZone;
import com.talbero.control.portal.optimization.agv.model.IAgvZoneQueue;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AgvParkingMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class represent the agv model zone that related to the AGV scheduler.
 * It contains the entity properties that related to it.
 * Each zone must have the properties that uniquely identifying it.
 * Related to getters.
 *
 */
public class AgvZone extends AbstractIndexableObject implements IAgvZone {
    /**
     * Identifier of zones.
     */
    private final Serializable _gkey;
    private final String _nameKey;
    private IZoneType _zoneType;

    /**
     * Map of AGV zones queues that mapped from AGV zone queue gkey to
     * AGV zone queue object that contains the queue moves related to this zone.
     */
    private Map<Serializable, IAgvZoneQueue> _agvZoneQueueMap;
    /**
     * Holds only waypoints whose type matched the zone type when added, with no two equal entries,
     * because the list contains check uses equals.
     */
    private Collection<IAgvWaypoint> _transferZoneWaypoints = new ArrayList<IAgvWaypoint>();
    private Date _lastActivityTime;


    /**
     * Appends through addTransferZoneWaypoint, so the same null, type and duplicate checks apply,
     * and waypoints already held are kept rather than replaced.
     */
    public void setTransferZoneWaypoints(@NotNull IAgvInstructionType inAgvInstructionType, @NotNull Collection<IAgvWaypoint> inTransferZoneWaypoints) {
        for (IAgvWaypoint waypoint : inTransferZoneWaypoints) {
            addTransferZoneWaypoint(waypoint);
        }
    }

    public void addTransferZoneWaypoint(IAgvWaypoint inTransferZoneWaypoint) {
        if (inTransferZoneWaypoint == null) {
            return;
        }
        if (inTransferZoneWaypoint.getAgvWaypointType().isMatching(getZoneType()) && !_transferZoneWaypoints.contains(inTransferZoneWaypoint)) {
            _transferZoneWaypoints.add(inTransferZoneWaypoint);
        }
    }

    /**
     * The result depends on the instruction's structured representation. A Park action whose ZONE
     * equals this zone type's name key gets a new list filtered by LOCATION, and a Park action
     * naming another zone gets an empty list. Any other action, or a Park action without a ZONE,
     * gets every held waypoint. For example, with ACTION=Park, a matching ZONE and LOCATION=X,
     * only waypoints whose transfer position type name is X are returned.
     */
    @Override
    public Collection<IAgvWaypoint> getEligibleWaypoints(IAgvInstructionType inAgvInstructionType) {
        String actionType = inAgvInstructionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION);
        if (actionType != null && actionType.equals("Park")) {
            String zoneType = inAgvInstructionType.getStructuredRepresentation().get(ControlActionTypeCategory.ZONE);
            if (zoneType != null) {
                // Requires the zone type to be set for Park instructions that carry a ZONE, since
                // its name key is read here.
                if (zoneType.equals(getZoneType().getNameKey())) {
                    Collection<IAgvWaypoint> result = new ArrayList<>();
                    String locationType = inAgvInstructionType.getStructuredRepresentation().get(ControlActionTypeCategory.LOCATION);
                    // A missing LOCATION is treated the same as ANY and selects all held
                    // waypoints.
                    if (locationType == null || locationType.equals(IAgvInstructionType.ANY)) {
                        result.addAll(_transferZoneWaypoints);
                    } else {
                        for (IAgvWaypoint waypoint : _transferZoneWaypoints) {
                            if (locationType.equals(waypoint.getTransferPositionType().name())) {
                                result.add(waypoint);
                            }
                        }
                    }
                    return result;
                } else {
                    return Collections.emptyList();
                }
            }
        }
        // Returns a read-only view rather than a copy, so waypoints added later show up in it.
        return Collections.unmodifiableCollection(_transferZoneWaypoints);
    }

    /**
     * Constructor of AGV zone object.
     *
     * @param inGkey    the zone unique identifier
     * @param inNameKey the unique name of the zone.
     */
    public AgvZone(@NotNull Serializable inGkey, @NotNull String inNameKey) {
        // Only the name key is checked here, and the gkey is stored as given.
        if (inNameKey == null) {
            throw new NullPointerException();
        }

        _gkey = inGkey;
        _nameKey = inNameKey;
        // Starts with an empty map so getAgvZoneQueueMoves and hasWork can run before
        // setAgvZoneQueueMap is called.
        _agvZoneQueueMap = new HashMap<Serializable, IAgvZoneQueue>();
    }

    @Override
    @NotNull
    public Serializable getZoneGkey() {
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
    public String getZoneName() {
        return _nameKey;
    }

    @Override
    public IZoneType getZoneType() {
        return _zoneType;
    }

    public void setZoneType(IZoneType inZoneType) {
        _zoneType = inZoneType;
    }

    @Override
    public Map<Serializable, IAgvZoneQueue> getAgvZoneQueueMap() {
        return _agvZoneQueueMap;
    }

    /**
     * Replaces the map that getAgvZoneQueueMoves and hasWork read, and a null map would make both
     * of them throw.
     */
    public void setAgvZoneQueueMap(Map<Serializable, IAgvZoneQueue> inAgvZoneQueueMap) {
        _agvZoneQueueMap = inAgvZoneQueueMap;
    }

    @Override
    public List<IAgvMove> getAgvZoneQueueMoves(Serializable inAgvZoneQueueKey) {
        // An unknown queue key yields null, not an empty list. A known key yields that queue's own
        // getMoveQueue result.
        if (_agvZoneQueueMap.containsKey(inAgvZoneQueueKey)) {
            return _agvZoneQueueMap.get(inAgvZoneQueueKey).getMoveQueue();
        }
        return null;
    }

    /**
     * @param inParkingTypes the available parking instruction types
     * @return the new parking moves for the parking types that have eligible waypoints in this zone
     */
    @Override
    public Collection<IAgvMove> createAgvParkingMoves(@NotNull final Collection<IAgvInstructionType> inParkingTypes) {
        Collection<IAgvMove> parkingMoves = new ArrayList<>();
        for (IAgvInstructionType instructionType : inParkingTypes) {
            // A move is made only for Park types with at least one eligible waypoint here. For
            // example, a Park type whose ZONE names another zone type gets an empty list and is
            // skipped.
            if ("Park".equals(instructionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION)) && !getEligibleWaypoints(instructionType).isEmpty()) {
                IAgvMove parkingMove = new AgvParkingMove(this, instructionType);
                parkingMoves.add(parkingMove);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Created parking AGV move[" + parkingMove.getNameKey() + "]");
                }
            }
        }
        return parkingMoves;
    }

    /**
     * @param inDeferralTypes the available deferral worker types
     * @return the new deferral workers, created only when this zone has work
     */
    @Override
    public Collection<IAgvWorker> createAgvDeferralWorkers(@NotNull final Collection<IAgvWorkerType> inDeferralTypes) {
        Collection<IAgvWorker> deferralWorkers = new ArrayList<>();
        // For types {LiftAGV, X} in a zone with work, exactly one worker is made, for X. A zone
        // without work gets none at all.
        for (IAgvWorkerType workerType : inDeferralTypes) {
            // no deferral worker is created for the "LiftAGV" type
            if (!("LiftAGV".equals(workerType.getNameKey()))) {
                // hasWork scans every queue again for each type, and its answer does not change
                // during the loop.
                if (hasWork()) {
                    IAgvWorker deferralWorker = new AgvDeferralWorker(this, workerType);
                    deferralWorkers.add(deferralWorker);
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("Created deferral AGV worker[" + deferralWorker.getNameKey() + "]");
                    }
                }
            }
        }
        return deferralWorkers;
    }

    /**
     * @return true iff a non-parking queue of this zone holds moves.
     */
    private boolean hasWork() {
        // Queues whose name key contains Park are ignored, so parked moves alone do not count as
        // work. For example, a zone with only a non-empty "Z1.Park" queue reports no work.
        for (IAgvZoneQueue queue : _agvZoneQueueMap.values()) {
            if (!queue.getNameKey().contains("Park")) {
                if (!queue.getMoveQueue().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Date getLastActivityTime() {
        return _lastActivityTime;
    }

    public void setLastActivityTime(Date inLastActivityTime) {
        _lastActivityTime = inLastActivityTime;
    }

    @Override
    public String generateAgvZoneQueueName(String inAgvZoneQueueType) {
        // For example, zone name Z1 and queue type Park give Z1.Park, the form that hasWork checks
        // for Park.
        return getZoneName() + "." + inAgvZoneQueueType;
    }

    public boolean isAscZone() {
        // Requires the zone type to be set, because its name key is dereferenced.
        return ("ASC".equals(_zoneType.getNameKey()));
    }



    @Override
    public String toString() {
        return "AgvZone{" +
                ", _gkey=" + _gkey +
                ", _name=" + _nameKey +
                ", _index=" + getIndex() +
                ", _zoneType=" + _zoneType +
                ", _lastActivityTime=" + _lastActivityTime +
                '}';
    }

    private static final Logger LOGGER = Logger.getLogger(AgvZone.class);
}
