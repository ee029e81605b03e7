/*
 * Models an AGV parking move as an IAgvMove that is built either from a special-action record or
 * from a parking zone plus an instruction type. When a zone is given, setParkingZone fills the
 * origin and destination transfer-zone maps with the same eligible waypoints and uses one of them
 * as both start and end waypoint. Crane-specific setters do nothing, and their getters return
 * fixed values. Crane move times and planned arrival times are kept per drive stage. The
 * stage-less crane-time accessors choose FETCH or PUT from the move kind, so a move kind must be
 * set before they are called.
 */
package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.agv.model.AgvInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAgvInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAgvMove;
import com.talbero.control.portal.optimization.agv.model.IAgvMoveStatus;
import com.talbero.control.portal.optimization.agv.model.IAgvZone;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvSpecialActionRecord;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgvParkingMove extends AbstractIndexableObject implements IAgvMove {

    private final Serializable _gkey;
    private final String       _nameKey;
    private Serializable       _jobGKey;
    private List<Serializable> _relatedMoveIDs   = new ArrayList<Serializable>();
    private IMoveKind          _moveKind;
    /**
     * Keyed by transfer position type, so when two eligible waypoints share a type the later one
     * replaces the earlier; the destination map is filled with exactly the same entries.
     */
    private Map<ZoneLocationGroupType, IAgvWaypoint> _origTZWaypoints = new HashMap<ZoneLocationGroupType, IAgvWaypoint>();
    private Map<ZoneLocationGroupType, IAgvWaypoint> _destTZWaypoints = new HashMap<ZoneLocationGroupType, IAgvWaypoint>();
    /**
     * The stage-less crane-time accessors build a new AgvDriveStage on each call, so a stored
     * entry is found only when drive stages with the same name compare equal as HashMap keys.
     */
    private Map<IAgvDriveStage, Date> _craneEMT  = new HashMap<IAgvDriveStage, Date>();
    private Map<IAgvDriveStage, Date> _truckEMT  = new HashMap<IAgvDriveStage, Date>();
    private IAgvWaypoint _startWaypoint;
    private IAgvWaypoint _endWaypoint;
    private IAgvMoveStatus _status;
    private final IAgvInstructionType  _instructionType;
    private AgvSpecialActionRecord  _parkingJobRecord;
    private IAgvZone _parkingZone;
    private final IOptionalProperties _properties = new BasicOptionalProperties();

    public IAgvZone getParkingZone() {
        return _parkingZone;
    }

    public void setParkingZone(IAgvZone inParkingZone) {
        _parkingZone = inParkingZone;
        // The eligible waypoints depend on _instructionType, so the instruction type has to be
        // assigned before this method runs, as the zone constructor does.
        for (IAgvWaypoint waypoint : _parkingZone.getEligibleWaypoints(_instructionType)) {
             _origTZWaypoints.put(waypoint.getTransferPositionType(), waypoint);
             _destTZWaypoints.put(waypoint.getTransferPositionType(), waypoint);
        }
        // If the zone offers no eligible waypoint, start and end keep their previous values, which
        // are null on a newly built move.
        if (!_origTZWaypoints.isEmpty()) {
            // Takes the first value in HashMap iteration order, which does not follow insertion
            // order, so with several transfer types any one of them may become the start; the end
            // is the same waypoint, so the AGV parks where it starts.
            _startWaypoint = _origTZWaypoints.values().iterator().next();
            _endWaypoint = _startWaypoint;
        }
    }

    /**
     * Takes its key, name key and instruction type from the record, but does not set a move kind
     * or parking zone; these must be set before getMoveKind, the stage-less crane-time accessors
     * or getAssociatedZone are relied on.
     */
    public AgvParkingMove(AgvSpecialActionRecord inAgvParkingJobRecord) {
        _gkey = inAgvParkingJobRecord.synthesizeGkey();
        _nameKey = inAgvParkingJobRecord.synthesizeGkey().toString();
        _parkingJobRecord = inAgvParkingJobRecord;
        _instructionType = new AgvInstructionType(inAgvParkingJobRecord.getTypeName());
    }

    public AgvParkingMove(@NotNull IAgvZone inParkingZone,
                          @NotNull IAgvInstructionType inAgvInstructionType) {
        // The key is the instruction type's name key followed directly by the zone name, for
        // example "Park" and "Z1" give "ParkZ1".
        _gkey = synthesizeGkey(inAgvInstructionType.getNameKey(), inParkingZone.getZoneName());
        _nameKey = _gkey.toString();
        _instructionType = inAgvInstructionType;
        IZoneType zoneType = inParkingZone.getZoneType();
        // The zone type's name selects the move kind: "Rail" gives RDSC, "Quay" gives DSCH and any
        // other name gives YARD, which later decides whether crane times use the FETCH or the PUT
        // stage.
        if ("Rail".equals(zoneType.getNameKey())) {
            setMoveKind(new MoveKind("RDSC"));
        } else if ("Quay".equals(zoneType.getNameKey())) {
            setMoveKind(new MoveKind("DSCH"));
        } else {
            setMoveKind(new MoveKind("YARD"));
        }
        // Runs last, so the waypoint lookup sees the instruction type that has already been
        // assigned.
        setParkingZone(inParkingZone);
    }

    /**
     * Concatenates the two names with no separator.
     */
    public static Serializable synthesizeGkey(String inParkingTypeName, String inZoneName) {
        return inParkingTypeName + inZoneName;
    }

    @Override
    @NotNull
    public Serializable getGkey() {
        return _gkey;
    }

    @Override
    public Map<ZoneLocationGroupType, IAgvWaypoint> getEligibleTransferZonesAtOrigin() {
        return _origTZWaypoints;
    }

    @Override
    public Map<ZoneLocationGroupType, IAgvWaypoint> getEligibleTransferZonesAtDestination() {
        return _destTZWaypoints;
    }

    @Nullable
    @Override
    public Serializable getIntendedCraneGkey(@NotNull IAgvDriveStage inAgvDriveStage) {
        return null;
    }

    @Override
    public void setIntendedCraneGkey(@NotNull IAgvDriveStage inAgvDriveStage, @NotNull Serializable inCraneKey) {
    /* Do nothing */
    }

    @Override
    @NotNull
    public Serializable getMoveGkey() {
        // The move key is the same as the gkey, and getJobId likewise returns the name key.
        return getGkey();
    }

    @Override
    public Serializable getJobGKey() {
        return _jobGKey;
    }

    @Override
    public void setJobGKey(Serializable inJobGKey) {
        _jobGKey = inJobGKey;
    }

    @Override
    public IAgvInstructionType getInstructionType() {
        return _instructionType;
    }

    public AgvSpecialActionRecord getParkingJobRecord() {
        return _parkingJobRecord;
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    @NotNull
    public String getNameKey() {
        return _nameKey;
    }

    @Override
    @NotNull
    public String getJobId() {
        return _nameKey;
    }

    @Override
    @NotNull
    public IMoveKind getMoveKind() {
        return _moveKind;
    }

    @Override
    public void setMoveKind(@NotNull IMoveKind inMoveKind) {
        // Rejects null at runtime, because the annotation alone does not stop a null argument; the
        // same holds for the two waypoint setters.
        if (inMoveKind == null) {
            throw new NullPointerException();
        }
        _moveKind = inMoveKind;
    }

    @Override
    @NotNull
    public IAgvWaypoint getStartWaypoint() {
        return _startWaypoint;
    }

    @Override
    public void setStartWaypoint(@NotNull IAgvWaypoint inStartWaypoint) {
        if (inStartWaypoint == null) {
            throw new NullPointerException();
        }
        _startWaypoint = inStartWaypoint;
    }

    @Override
    @NotNull
    public IAgvWaypoint getEndWaypoint() {
        return _endWaypoint;
    }

    @Override
    public void setEndWaypoint(@NotNull IAgvWaypoint inWaypoint) {
        if (inWaypoint == null) {
            throw new NullPointerException();
        }
        _endWaypoint = inWaypoint;
    }

    @Override
    public ControlHorizTransferTypeEnum getPreferedCraneTransferType(@NotNull IAgvDriveStage inAgvDriveStage) {
        return ControlHorizTransferTypeEnum.NO_TRANSFER;
    }

    @Override
    public void setPreferedCraneTransferType(@NotNull IAgvDriveStage inAgvDriveStage, @NotNull ControlHorizTransferTypeEnum inPrefTT) {
    /*do nothing...*/
    }

    @Override
    public Date getEstimatedCraneMoveTime() {
        // DSCH and RDSC moves use the FETCH stage and every other kind, such as YARD, uses PUT;
        // for example, a zone of type "Quay" gives DSCH, so the time is read under FETCH.
        if ("DSCH".equals(_moveKind.getNameKey()) || "RDSC".equals(_moveKind.getNameKey())) {
            return getEstimatedCraneMoveTime(new AgvDriveStage(IAgvDriveStage.FETCH));
        }
        return getEstimatedCraneMoveTime(new AgvDriveStage(IAgvDriveStage.PUT));
    }

    @Override
    public void setEstimatedCraneMoveTime(Date inCraneEMT) {
        // Uses the same FETCH/PUT choice as the getter, so a value set here is read back by the
        // stage-less getter as long as the move kind does not change in between.
        if ("DSCH".equals(_moveKind.getNameKey()) || "RDSC".equals(_moveKind.getNameKey())) {
            setEstimatedCraneMoveTime(new AgvDriveStage(IAgvDriveStage.FETCH), inCraneEMT);
        } else {
            setEstimatedCraneMoveTime(new AgvDriveStage(IAgvDriveStage.PUT), inCraneEMT);
        }
    }

    @Override
    public Date getEstimatedCraneMoveTime(@NotNull IAgvDriveStage inAgvDriveStage) {
        return _craneEMT.get(inAgvDriveStage);
    }

    @Override
    public void setEstimatedCraneMoveTime(@NotNull IAgvDriveStage inAgvDriveStage, @NotNull Date inCraneEMT) {
        _craneEMT.put(inAgvDriveStage, inCraneEMT);
    }

    @Override
    public Date getPlannedArrivalTime(@NotNull IAgvDriveStage inAgvDriveStage) {
        // Planned AGV arrival times are kept per drive stage in a separate map from the crane
        // times; a stage that was never set gives null.
        return _truckEMT.get(inAgvDriveStage);
    }

    @Override
    public void setPlannedArrivalTime(@NotNull IAgvDriveStage inAgvDriveStage, @NotNull Date inAgvArrivalTime) {
        _truckEMT.put(inAgvDriveStage, inAgvArrivalTime);
    }

    @Override
    @NotNull
    public IAgvMoveStatus getStatus() {
        return _status;
    }

    @Override
    public void setStatus(IAgvMoveStatus inStatus) {
        _status = inStatus;
    }

    @Override
    public <T> T getOptionalProperty(String inKey) {
        // The cast is unchecked, so asking for the wrong type fails with ClassCastException where
        // the caller uses the result, not here.
        return (T) _properties.getOptionalProperty(inKey);
    }

    @Override
    public void setOptionalProperty(@NotNull String inKey, @NotNull Object inValue) {
        if (inKey == null || inValue == null) {
            throw new NullPointerException();
        }
        _properties.setOptionalProperty(inKey, inValue);
    }

    @Override
    public boolean containsOptionalProperty(@NotNull String inKey, @NotNull Class<?> inExpectedType) {
        return _properties.containsOptionalProperty(inKey, inExpectedType);
    }

    @Override
    public String getVesselPosition() {
        return null;
    }

    @Override
    public void setVesselPosition(String inVesselPosition) {
    /* Do nothing */
    }

    @Nullable
    @Override
    public IAgvZone getAssociatedZone(IAgvDriveStage inDriveStage) {
        // Returns the parking zone for every drive stage, because the move starts and ends in the
        // same zone.
        return _parkingZone;
    }

    @Override
    public List<Serializable> getRelatedMoveKeys() {
        // Returns a read-only view, so callers cannot change the move's related keys through it.
        return Collections.unmodifiableList(_relatedMoveIDs);
    }

    public void addRelatedMoveKey(@NotNull Serializable inRelatedMoveKey) {
    /* Do nothing */
    }

    @Override
    public boolean isPreceeding(IAgvMove inAgvMove) {
        return false;
    }

    @Override
    public boolean isAbandoned() {
        return false;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AgvParkingMove{");
        sb.append(", _jobId=").append(_nameKey);
        sb.append(", _moveKind=").append(_moveKind);
        sb.append(", _startWaypoint=").append(_startWaypoint);
        sb.append(", _endWaypoint=").append(_endWaypoint);
        sb.append(", _status=").append(_status);
        // The index comes from AbstractIndexableObject.
        sb.append(", _index=").append(getIndex());
        sb.append('}');
        return sb.toString();
    }
}
