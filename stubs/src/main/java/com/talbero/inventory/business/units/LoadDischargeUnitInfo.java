package com.talbero.inventory.business.units;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's unit part of a load or discharge transaction: values kept as set. */
public class LoadDischargeUnitInfo {

    private final UnitFacilityVisit _ufv;
    private final String _unitId;
    private final String _position;
    private String _tier;
    private String _doorDir;
    private boolean _replan;

    /** Creates the info of the unit with the id at the position. */
    public LoadDischargeUnitInfo(final String inUnitId, final String inPosition) {
        this(null, inUnitId, inPosition);
    }

    /** Creates the info of the visit's unit with the id at the position. */
    public LoadDischargeUnitInfo(@Nullable final UnitFacilityVisit inUfv, final String inUnitId, final String inPosition) {
        _ufv = inUfv;
        _unitId = inUnitId;
        _position = inPosition;
    }

    /** @return the visit, or null */
    @Nullable
    public UnitFacilityVisit getUfv() {
        return _ufv;
    }

    /** @return the unit id */
    public String getUnitId() {
        return _unitId;
    }

    /** @return the equipment id: the unit id */
    public String getEquipID() {
        return _unitId;
    }

    /** @return the position */
    public String getPosition() {
        return _position;
    }

    /** @return the tier */
    public String getTier() {
        return _tier;
    }

    /** Sets the tier. @return this */
    public LoadDischargeUnitInfo setTier(final String inTier) {
        _tier = inTier;
        return this;
    }

    /** @return the door direction */
    public String getDoorDir() {
        return _doorDir;
    }

    /** Sets the door direction. @return this */
    public LoadDischargeUnitInfo setDoorDir(final String inDoorDir) {
        _doorDir = inDoorDir;
        return this;
    }

    /** Sets whether the move is to be planned again. @return this */
    public LoadDischargeUnitInfo setReplan(final boolean inReplan) {
        _replan = inReplan;
        return this;
    }
}
