/*
 * Models a vehicle parking job as a move the optimizer can plan, so it answers the same move
 * queries as container moves, mostly with fixed values. One constructor builds it from a
 * special-action record. The other takes a zone and an instruction type, sets status "Planned",
 * picks the move kind from the zone type name and then calls setParkingZone, which fills both
 * transfer-zone maps from the zone's eligible waypoints and uses one of them as both start and
 * end. Quarantine queries go to the parking zone when it supports them, and to a dummy otherwise.
 * Crane times and planned arrival times are kept per drive stage in hash maps.
 */
package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AbstractAhtMove;
import com.talbero.control.portal.optimization.agv.model.AhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.AhtMoveStatus;
import com.talbero.control.portal.optimization.agv.model.DummyAhtQuarantineExceptionAware;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtMoveStatus;
import com.talbero.control.portal.optimization.agv.model.IAhtQuarantineExceptionAware;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvSpecialActionRecord;
import com.talbero.framework.persistence.Entity;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AhtParkingMove extends AbstractAhtMove implements IAhtMove, IAhtQuarantineExceptionAware {

    final private Serializable _gkey;                   // move identifier
    final private String _nameKey;

    private Serializable _jobGKey;
    /**
     * Only exposed through getRelatedMoveKeys, as a read-only view.
     */
    private List<Serializable> _relatedMoveIDs = new ArrayList<Serializable>();
    private IMoveKind _moveKind;

    /**
     * The origin and destination maps are keyed by transfer position type and filled together by
     * setParkingZone, so both hold the same waypoints; a later waypoint with the same position
     * type replaces an earlier one.
     */
    private Map<ZoneLocationGroupType, IAhtWaypoint> _origTZWaypoints = new HashMap<ZoneLocationGroupType, IAhtWaypoint>();
    private Map<ZoneLocationGroupType, IAhtWaypoint> _destTZWaypoints = new HashMap<ZoneLocationGroupType, IAhtWaypoint>();
    /**
     * Lookups use the drive stage as a hash key, so the no-argument crane-time accessors, which
     * create a new AhtDriveStage on each call, find stored entries only if drive stages compare
     * equal by value.
     */
    private Map<IAhtDriveStage, Date> _craneEMT = new HashMap<IAhtDriveStage, Date>(); // drive stage, EMT
    private Map<IAhtDriveStage, Date> _truckEMT = new HashMap<IAhtDriveStage, Date>(); // drive stage, EMT

    private IAhtWaypoint _startWaypoint;
    private IAhtWaypoint _endWaypoint;
    private IAhtMoveStatus _status;
    /**
     * Set once in each constructor; setParkingZone uses it to ask the zone for eligible waypoints,
     * so it has to be assigned before that call.
     */
    private final IAhtInstructionType _instructionType;

    private AgvSpecialActionRecord _parkingJobRecord;
    private IAhtZone _parkingZone;

    protected List<IAhtControlActionType> _allowableControlActionTypes = new ArrayList<IAhtControlActionType>();

    public IAhtZone getParkingZone() {
        return _parkingZone;
    }

    /**
     * The zone must not be null, since its waypoints are read at once. Neither map is cleared
     * first, so a second call adds to, or replaces, the entries left by the first zone. When the
     * zone yields no eligible waypoints, start and end keep their previous values.
     */
    public void setParkingZone(IAhtZone inParkingZone) {
        _parkingZone = inParkingZone;
        for (IAhtWaypoint point : _parkingZone.getEligibleWaypoints(_instructionType)) {
            _origTZWaypoints.put(point.getTransferPositionType(), point);
            _destTZWaypoints.put(point.getTransferPositionType(), point);
        }
        if (!_origTZWaypoints.isEmpty()) {
            // Start and end become the same waypoint, and which one is picked depends on HashMap
            // iteration order, not on the order in which the zone returned them.
            _startWaypoint = _origTZWaypoints.values().iterator().next();
            _endWaypoint = _startWaypoint;
        }
    }

    @Override
    public Class<? extends Entity> getRelatedEntityClass() {
        return findDelegateZone().getRelatedEntityClass();
    }

    @Override
    @Nullable
    public Serializable getRelatedEntityPrimaryKey() {
        return findDelegateZone().getRelatedEntityPrimaryKey();
    }

    @Override
    @Nullable
    public Serializable getEcAlarmCheKey() {
        return findDelegateZone().getEcAlarmCheKey();
    }

    @Override
    public String getQuarantineDescription() {
        return getNameKey();
    }

    /**
     * A null zone also fails the instanceof test, so this never returns null; a new dummy is
     * created on every call when the zone cannot answer quarantine queries.
     */
    @NotNull
    private IAhtQuarantineExceptionAware findDelegateZone() {
        IAhtZone zone = getParkingZone();
        if (zone instanceof IAhtQuarantineExceptionAware) {
            return (IAhtQuarantineExceptionAware) zone;
        } else {
            return new DummyAhtQuarantineExceptionAware();
        }
    }

    /**
     * Takes both the key and the instruction type from the record; the name key is the string form
     * of a second synthesizeGkey call on the same record.
     */
    public AhtParkingMove(AgvSpecialActionRecord inAgvParkingJobRecord) {
        _gkey = inAgvParkingJobRecord.synthesizeGkey();
        _nameKey = inAgvParkingJobRecord.synthesizeGkey().toString();
        _parkingJobRecord = inAgvParkingJobRecord;
        _instructionType = new AhtInstructionType(inAgvParkingJobRecord.getTypeName());
    }

    public AhtParkingMove(@NotNull IAhtZone inParkingZone, @NotNull IAhtInstructionType inAgvInstructionType) {
        // Example: an instruction type with name key P and a zone named Z1 give the key and name
        // key PZ1.
        _gkey = synthesizeGkey(inAgvInstructionType.getNameKey(), inParkingZone.getZoneName());
        _nameKey = _gkey.toString();
        _instructionType = inAgvInstructionType;
        _status = new AhtMoveStatus("Planned");

        IZoneType zoneType = inParkingZone.getZoneType();

        // Zone type names are matched case-sensitively: Rail gives RDSC, Quay gives DSCH and every
        // other name gives YARD; MoveKind throws IllegalArgumentException if its enum lookup
        // fails.
        if ("Rail".equals(zoneType.getNameKey())) {
            setMoveKind(new MoveKind("RDSC"));
        } else if ("Quay".equals(zoneType.getNameKey())) {
            setMoveKind(new MoveKind("DSCH"));
        } else {
            setMoveKind(new MoveKind("YARD"));
        }

        // Runs last because it reads _instructionType, which is assigned above.
        setParkingZone(inParkingZone);
    }

    public static Serializable synthesizeGkey(String inParkingTypeName, String inZoneName) {
        return inParkingTypeName + inZoneName;
    }

    // from IAhtMove interface

    @Override
    @NotNull
    public Serializable getGkey() {
        return _gkey;
    }


    /**
     * Returns the live map rather than a copy, so changes made by a caller alter this move's
     * eligible zones.
     */
    @Override
    public Map<ZoneLocationGroupType, IAhtWaypoint> getEligibleTransferZonesAtOrigin() {
        return _origTZWaypoints;
    }

    @Override
    public Map<ZoneLocationGroupType, IAhtWaypoint> getEligibleTransferZonesAtDestination() {
        return _destTZWaypoints;

    }

    @Override
    @Nullable
    public Serializable getIntendedCraneGkey(@NotNull IAhtDriveStage inAgvDriveStage) {
        // Intended crane keys are not tracked: this returns null and the setter below discards its
        // input.
        return null;
    }

    @Override
    public void setIntendedCraneGkey(@NotNull IAhtDriveStage inAgvDriveStage, @NotNull Serializable inCraneKey) {

    }

    @Override
    public boolean isTwinnable() {
        return false;
    }

    @Override
    public boolean isOpportunisticTwin() {
        return false;
    }

    @Override
    @NotNull
    public Serializable getMoveGkey() {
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
    public IAhtInstructionType getInstructionType() {
        return _instructionType;
    }

    @SuppressWarnings("unused")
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

    @NotNull
    @Override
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
        // Throws NullPointerException at once rather than storing null, which the crane-time
        // accessors would dereference.
        if (inMoveKind == null) {
            throw new NullPointerException();
        }

        _moveKind = inMoveKind;
    }

    @Override
    @NotNull
    public IAhtWaypoint getStartWaypoint() {
        return _startWaypoint;
    }

    @Override
    public void setStartWaypoint(@NotNull IAhtWaypoint inStartWaypoint) {
        // Same immediate null rejection as setMoveKind, applied to the start and end waypoints.
        if (inStartWaypoint == null) {
            throw new NullPointerException();
        }

        _startWaypoint = inStartWaypoint;
    }

    @Override
    @NotNull
    public IAhtWaypoint getEndWaypoint() {
        return _endWaypoint;
    }

    @Override
    public void setEndWaypoint(@NotNull IAhtWaypoint inWaypoint) {
        if (inWaypoint == null) {
            throw new NullPointerException();
        }

        _endWaypoint = inWaypoint;
    }

    @Override
    public ControlHorizTransferTypeEnum getPreferedCraneTransferType(@NotNull IAhtDriveStage inAgvDriveStage) {
        return ControlHorizTransferTypeEnum.NO_TRANSFER;
    }

    @Override
    public void setPreferedCraneTransferType(@NotNull IAhtDriveStage inAgvDriveStage, @NotNull ControlHorizTransferTypeEnum inPrefTT) {

    }

    @Override
    public Date getEstimatedCraneMoveTime() {
        // Requires a move kind to be set, since its name key is read. DSCH and RDSC kinds use the
        // Fetch stage and all others use Put, so a move built on a Quay zone reads the Fetch
        // entry.
        if ("DSCH".equals(_moveKind.getNameKey()) || "RDSC".equals(_moveKind.getNameKey())) {
            return getEstimatedCraneMoveTime(new AhtDriveStage("Fetch"));
        }

        return getEstimatedCraneMoveTime(new AhtDriveStage("Put"));
    }

    @Override
    public void setEstimatedCraneMoveTime(Date inCraneEMT) {
        // Uses the same stage choice as the getter, so a value set here is read back there as long
        // as the move kind has not changed in between.
        if ("DSCH".equals(_moveKind.getNameKey()) || "RDSC".equals(_moveKind.getNameKey())) {
            setEstimatedCraneMoveTime(new AhtDriveStage("Fetch"), inCraneEMT);
        } else {
            setEstimatedCraneMoveTime(new AhtDriveStage("Put"), inCraneEMT);
        }
    }

    @Override
    public Date getEstimatedCraneMoveTime(@NotNull IAhtDriveStage inAgvDriveStage) {
        return _craneEMT.get(inAgvDriveStage);
    }

    @Override
    public void setEstimatedCraneMoveTime(@NotNull IAhtDriveStage inAgvDriveStage, @Nullable Date inCraneEMT) {
        // A null time is stored as a mapping to null, which the getter returns in the same way as
        // for an absent stage.
        _craneEMT.put(inAgvDriveStage, inCraneEMT);
    }

    @Override
    public Date getPlannedArrivalTime(@NotNull IAhtDriveStage inAgvDriveStage) {
        return _truckEMT.get(inAgvDriveStage);
    }

    @Override
    public void setPlannedArrivalTime(@NotNull IAhtDriveStage inAgvDriveStage, @NotNull Date inAgvArrivalTime) {
        // Planned arrival times go to the separate _truckEMT map, so they never mix with crane
        // times for the same stage.
        _truckEMT.put(inAgvDriveStage, inAgvArrivalTime);
    }

    @Override
    @NotNull
    public IAhtMoveStatus getStatus() {
        return _status;
    }

    @Override
    public void setStatus(IAhtMoveStatus inStatus) {
        _status = inStatus;
    }

    @Override
    public void setItvDispatchedTime(@NotNull Date inItvDispatchDate) {

    }


    @Override
    public <T> T getOptionalProperty(String inKey) {
        // The cast is unchecked, so a stored value of another type fails with ClassCastException
        // where the caller uses the result.
        return (T) _properties.getOptionalProperty(inKey);
    }

    @Override
    public void setOptionalProperty(@NotNull String inKey, @NotNull Object inValue) {
        // Both the key and the value are rejected when null, before they reach the property store.
        if (inKey == null || inValue == null) {
            throw new NullPointerException();
        } else {
            _properties.setOptionalProperty(inKey, inValue);
        }
    }

    @Override
    public boolean containsOptionalProperty(@NotNull String inKey, @NotNull Class<?> inExpectedType) {
        return _properties.containsOptionalProperty(inKey, inExpectedType);
    }

    /**
     * Initialized with the other field initializers before either constructor body runs, so its
     * place below the methods that use it does not matter.
     */
    private final IOptionalProperties _properties = new BasicOptionalProperties();
    @Override
    public String getVesselPosition() {
        return null;
    }

    @Override
    public void setVesselPosition(String inVesselPosition) {
    }

    @Override
    @Nullable
    public IAhtZone getAssociatedZone(IAhtDriveStage inDriveStage) {
        // The same parking zone is returned for every drive stage, and null if none has been set.
        return _parkingZone;
    }

    @Override
    public List<Serializable> getRelatedMoveKeys() {
        // Callers get a read-only view backed by the list, not a copy.
        return Collections.unmodifiableList(_relatedMoveIDs);
    }

    /**
     * This and the precedence and swap checks below return false whatever the arguments.
     */
    @Override
    public boolean isPreceeding(@NotNull IAhtMove inAgvMove) {
        return false;
    }

    @Override
    public boolean isPreceeding(@NotNull IAhtMove inAgvMove, @NotNull IAhtDriveStage inAgvDriveStage) {
        return false;
    }

    @Override
    public boolean isDriveStagePrecedingAnyOfInputMovesDriveStages(@NotNull IAhtDriveStage inAgvDriveStage, @NotNull IAhtMove inAgvMove) {
        return false;
    }

    @Override
    public boolean isAnyDriveStagePrecedingAnyOfInputMovesDriveStages(@NotNull IAhtMove inAgvMove) {
        return false;
    }

    @Override
    public boolean isSwappableWith(@NotNull IAhtMove inAgvMove, @NotNull IAhtDriveStage inDriveStage) {
        return false;
    }

    @Override
    public boolean isAbandoned() {
        return false;
    }

    /**
     * These flags are fixed at true, and their setters below store nothing.
     */
    @Override
    public boolean isAscWaActive() {
        return true;
    }

    @Override
    public boolean isAsynchDeliver() {
        return true;
    }

    @Override
    public boolean isAgvEnrouteOrArrivedAtAsc() {
        return true;
    }

    @Override
    public void setAgvEnrouteOrArrivedAtAsc(boolean inAgvEnroute) {
    }

    @Override
    public void setAscWaActive(boolean inAscWaActive) {
    }

    @Override
    public void setAsynchDeliver(boolean inAscWaActive) {
    }

    @Override
    public void setDispatchToBusyFlags(WorkInstruction inWorkInstruction, WiMoveKindEnum inWiMoveKindEnum) {

    }

    @Override
    public boolean isAgvDeliveringToSameZone(IAhtWorker inWorker) {
        return false;
    }

    @Override
    public void addToAllowableControlActions(IAhtControlActionType inIAhtControlActionType) {
        _allowableControlActionTypes.add(inIAhtControlActionType);
    }

    @Override
    public boolean isControlActionTypeAllowable(IAhtControlActionType inAhtControlActionType) {
        // Only the ACTION part of the structured representation is compared, case-sensitively,
        // with "Park"; if that map has no ACTION entry, get returns null and this throws
        // NullPointerException.
        return inAhtControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).
                equals("Park");
    }

    @Override
    public boolean isInFirstActiveWq() {
        return false;
    }

    @Override
    public void setInFirstActiveWq(boolean inIsInFirstActiveWq) {

    }

    @Override
    public void setWiSequenceByWqPos(int inWiSequenceByWqPow) {

    }

    @Override
    public int getWiSequenceByWqPow() {
        // Fixed at -1; setWiSequenceByWqPos above stores nothing.
        return -1;
    }

    @Override
    public boolean isMustFetchDirectIfSecondTwin() {
        return false;
    }

    @Override
    public String toString() {
        // Prints the name key under the label _jobId, since getJobId returns the same value.
        return "AgvParkingMove{" +
                ", _jobId=" + _nameKey +
                ", _moveKind=" + _moveKind +
                ", _startWaypoint=" + _startWaypoint +
                ", _endWaypoint=" + _endWaypoint +
                ", _status=" + _status +
                ", _index=" + getIndex() +
                '}';
    }

    private final static Logger LOGGER = LogManager.getLogger(AhtParkingMove.class);
}
