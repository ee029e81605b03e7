package com.talbero.yard.business.model;

import com.talbero.argo.business.model.Yard;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.yard.business.atoms.CraneSlotTypeEnum;

import java.io.Serializable;

/** Stand-in for the host platform's persistent fields of a crane slot occupant: only what this module calls. */
public abstract class CraneSlotOccupantHbr extends HibernatingEntity {

    private Long _csoGkey;
    private String _csoOperationalPosId;
    private Yard _csoYard;
    private Long _csoPowGkey;
    private CraneSlotTypeEnum _csoSlotType;
    private String _csoLinkedPositions;
    private Long _csoPositionBin;
    private Boolean _csoBlocked = Boolean.FALSE;
    private Long _csoUfvGkey;
    private String _csoUnitId;
    private String _csoUnitReference;

    @Override
    public Serializable getPrimaryKey() {
        return _csoGkey;
    }

    /** @return the key */
    public Long getCsoGkey() {
        return _csoGkey;
    }

    /** Sets the key. */
    public void setCsoGkey(final Long inGkey) {
        _csoGkey = inGkey;
    }

    /** @return the operational position id */
    public String getCsoOperationalPosId() {
        return _csoOperationalPosId;
    }

    /** Sets the operational position id. */
    public void setCsoOperationalPosId(final String inValue) {
        _csoOperationalPosId = inValue;
    }

    /** Sets the yard. */
    public void setCsoYard(final Yard inValue) {
        _csoYard = inValue;
    }

    /** @return the key of the crane's point of work */
    public Long getCsoPowGkey() {
        return _csoPowGkey;
    }

    /** Sets the key of the crane's point of work. */
    public void setCsoPowGkey(final Long inValue) {
        _csoPowGkey = inValue;
    }

    /** @return the slot type */
    public CraneSlotTypeEnum getCsoSlotType() {
        return _csoSlotType;
    }

    /** Sets the slot type. */
    public void setCsoSlotType(final CraneSlotTypeEnum inValue) {
        _csoSlotType = inValue;
    }

    /** @return the linked positions */
    public String getCsoLinkedPositions() {
        return _csoLinkedPositions;
    }

    /** Sets the linked positions. */
    public void setCsoLinkedPositions(final String inValue) {
        _csoLinkedPositions = inValue;
    }

    /** @return the key of the position's bin */
    public Long getCsoPositionBin() {
        return _csoPositionBin;
    }

    /** Sets the key of the position's bin. */
    public void setCsoPositionBin(final Long inValue) {
        _csoPositionBin = inValue;
    }

    /** @return whether the slot is blocked */
    public Boolean getCsoBlocked() {
        return _csoBlocked;
    }

    /** @return the key of the occupying unit facility visit */
    public Long getCsoUfvGkey() {
        return _csoUfvGkey;
    }

    /** Sets the key of the occupying unit facility visit. */
    public void setCsoUfvGkey(final Long inValue) {
        _csoUfvGkey = inValue;
    }

    /** @return the id of the occupying unit */
    public String getCsoUnitId() {
        return _csoUnitId;
    }

    /** Sets the id of the occupying unit. */
    public void setCsoUnitId(final String inValue) {
        _csoUnitId = inValue;
    }

    /** @return the reference of the occupying unit */
    public String getCsoUnitReference() {
        return _csoUnitReference;
    }

    /** Sets the reference of the occupying unit. */
    public void setCsoUnitReference(final String inValue) {
        _csoUnitReference = inValue;
    }
}
