package com.talbero.argo.business.xps.model;

import com.talbero.framework.persistence.HibernatingEntity;

/** Stand-in for the host platform's generated persistent base of CraneActivity: its fields, only what this module calls. */
public abstract class CraneActivityHbr extends HibernatingEntity {

    private java.util.Date _craneactivityAbsoluteStartTime;
    private com.talbero.argo.business.reference.CraneDelayType _craneactivityCraneDelayType;
    private Long _craneactivityDuration;
    private Long _craneactivityGkey;
    private com.talbero.argo.business.atoms.CaKindEnum _craneactivityKindEnum;
    private com.talbero.argo.business.atoms.CaPlanStatusEnum _craneactivityPlanStatusEnum;
    private com.talbero.argo.business.atoms.CaPositioningEnum _craneactivityPositioningEnum;
    private Long _craneactivityPositioningObjPkey;
    private String _craneactivityUserDefined;

    /** @return the CraneactivityAbsoluteStartTime value held. */
    public java.util.Date getCraneactivityAbsoluteStartTime() {
        return _craneactivityAbsoluteStartTime;
    }

    /** Keeps the CraneactivityAbsoluteStartTime value. */
    public void setCraneactivityAbsoluteStartTime(final java.util.Date inValue) {
        _craneactivityAbsoluteStartTime = inValue;
    }

    /** @return the CraneactivityCraneDelayType value held. */
    public com.talbero.argo.business.reference.CraneDelayType getCraneactivityCraneDelayType() {
        return _craneactivityCraneDelayType;
    }

    /** @return the CraneactivityDuration value held. */
    public Long getCraneactivityDuration() {
        return _craneactivityDuration;
    }

    /** Keeps the CraneactivityDuration value. */
    public void setCraneactivityDuration(final Long inValue) {
        _craneactivityDuration = inValue;
    }

    /** @return the CraneactivityGkey value held. */
    public Long getCraneactivityGkey() {
        return _craneactivityGkey;
    }

    /** @return the CraneactivityKindEnum value held. */
    public com.talbero.argo.business.atoms.CaKindEnum getCraneactivityKindEnum() {
        return _craneactivityKindEnum;
    }

    /** @return the CraneactivityPlanStatusEnum value held. */
    public com.talbero.argo.business.atoms.CaPlanStatusEnum getCraneactivityPlanStatusEnum() {
        return _craneactivityPlanStatusEnum;
    }

    /** Keeps the CraneactivityPlanStatusEnum value. */
    public void setCraneactivityPlanStatusEnum(final com.talbero.argo.business.atoms.CaPlanStatusEnum inValue) {
        _craneactivityPlanStatusEnum = inValue;
    }

    /** @return the CraneactivityPositioningEnum value held. */
    public com.talbero.argo.business.atoms.CaPositioningEnum getCraneactivityPositioningEnum() {
        return _craneactivityPositioningEnum;
    }

    /** @return the CraneactivityPositioningObjPkey value held. */
    public Long getCraneactivityPositioningObjPkey() {
        return _craneactivityPositioningObjPkey;
    }

    /** Keeps the CraneactivityPositioningObjPkey value. */
    public void setCraneactivityPositioningObjPkey(final Long inValue) {
        _craneactivityPositioningObjPkey = inValue;
    }

    /** @return the CraneactivityUserDefined value held. */
    public String getCraneactivityUserDefined() {
        return _craneactivityUserDefined;
    }

    /** Keeps the CraneactivityUserDefined value. */
    public void setCraneactivityUserDefined(final String inValue) {
        _craneactivityUserDefined = inValue;
    }

    /** @return the primary key: the CraneactivityGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _craneactivityGkey;
    }
}
