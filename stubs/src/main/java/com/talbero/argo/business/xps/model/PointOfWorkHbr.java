package com.talbero.argo.business.xps.model;

import com.talbero.framework.persistence.HibernatingEntity;

/** Stand-in for the host platform's generated persistent base of PointOfWork: its fields, only what this module calls. */
public abstract class PointOfWorkHbr extends HibernatingEntity {

    private com.talbero.argo.business.xps.model.Che _craneChe;
    private String _id;
    private com.talbero.framework.business.atoms.LifeCycleStateEnum _lifeCycleState;
    private java.util.Set _pointofworkAlarms;
    private Long _pointofworkBasePushrateOffset;
    private Long _pointofworkCheId;
    private long _pointofworkDispatchMode;
    private com.talbero.argo.business.atoms.PowDispatchModeEnum _pointofworkDispatchModeEnum;
    private boolean _pointofworkDoesTwoTwentiesDischarge;
    private Long _pointofworkGkey;
    private Boolean _pointofworkHasActiveAlarm;
    private Boolean _pointofworkIsRailPow;
    private Boolean _pointofworkIsRoadPow;
    private Long _pointofworkJobListPriority;
    private java.util.Date _pointofworkLastDispatchTime;
    private java.util.Date _pointofworkLastQuayOrRailAccess;
    private Long _pointofworkMaximumPms;
    private String _pointofworkName;
    private com.talbero.argo.business.xps.model.ChePool _pointofworkOwnerPool;
    private Long _pointofworkPkey;
    private Long _pointofworkPushRate;
    private com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum _pointofworkPushRateStrategyTypeEnum;
    private Long _pointofworkQclaneOffsetMm;
    private com.talbero.argo.business.model.Yard _pointofworkYard;

    /** @return the CraneChe value held. */
    public com.talbero.argo.business.xps.model.Che getCraneChe() {
        return _craneChe;
    }

    /** Keeps the CraneChe value. */
    public void setCraneChe(final com.talbero.argo.business.xps.model.Che inValue) {
        _craneChe = inValue;
    }

    /** @return the Id value held. */
    public String getId() {
        return _id;
    }

    /** @return the LifeCycleState value held. */
    public com.talbero.framework.business.atoms.LifeCycleStateEnum getLifeCycleState() {
        return _lifeCycleState;
    }

    /** Keeps the LifeCycleState value. */
    public void setLifeCycleState(final com.talbero.framework.business.atoms.LifeCycleStateEnum inValue) {
        _lifeCycleState = inValue;
    }

    /** @return the PointofworkAlarms value held. */
    public java.util.Set getPointofworkAlarms() {
        return _pointofworkAlarms;
    }

    /** @return the PointofworkBasePushrateOffset value held. */
    public Long getPointofworkBasePushrateOffset() {
        return _pointofworkBasePushrateOffset;
    }

    /** Keeps the PointofworkBasePushrateOffset value. */
    public void setPointofworkBasePushrateOffset(final Long inValue) {
        _pointofworkBasePushrateOffset = inValue;
    }

    /** @return the PointofworkCheId value held. */
    public Long getPointofworkCheId() {
        return _pointofworkCheId;
    }

    /** Keeps the PointofworkCheId value. */
    public void setPointofworkCheId(final Long inValue) {
        _pointofworkCheId = inValue;
    }

    /** Keeps the PointofworkDispatchMode value. */
    public void setPointofworkDispatchMode(final long inValue) {
        _pointofworkDispatchMode = inValue;
    }

    /** @return the PointofworkDispatchModeEnum value held. */
    public com.talbero.argo.business.atoms.PowDispatchModeEnum getPointofworkDispatchModeEnum() {
        return _pointofworkDispatchModeEnum;
    }

    /** Keeps the PointofworkDispatchModeEnum value. */
    public void setPointofworkDispatchModeEnum(final com.talbero.argo.business.atoms.PowDispatchModeEnum inValue) {
        _pointofworkDispatchModeEnum = inValue;
    }

    /** @return the PointofworkDoesTwoTwentiesDischarge value held. */
    public boolean getPointofworkDoesTwoTwentiesDischarge() {
        return _pointofworkDoesTwoTwentiesDischarge;
    }

    /** Keeps the PointofworkDoesTwoTwentiesDischarge value. */
    public void setPointofworkDoesTwoTwentiesDischarge(final boolean inValue) {
        _pointofworkDoesTwoTwentiesDischarge = inValue;
    }

    /** @return the PointofworkGkey value held. */
    public Long getPointofworkGkey() {
        return _pointofworkGkey;
    }

    /** Keeps the PointofworkGkey value. */
    public void setPointofworkGkey(final Long inValue) {
        _pointofworkGkey = inValue;
    }

    /** @return the PointofworkHasActiveAlarm value held. */
    public Boolean getPointofworkHasActiveAlarm() {
        return _pointofworkHasActiveAlarm;
    }

    /** @return the PointofworkIsRailPow value held. */
    public Boolean getPointofworkIsRailPow() {
        return _pointofworkIsRailPow;
    }

    /** Keeps the PointofworkIsRailPow value. */
    public void setPointofworkIsRailPow(final Boolean inValue) {
        _pointofworkIsRailPow = inValue;
    }

    /** @return the PointofworkIsRoadPow value held. */
    public Boolean getPointofworkIsRoadPow() {
        return _pointofworkIsRoadPow;
    }

    /** Keeps the PointofworkIsRoadPow value. */
    public void setPointofworkIsRoadPow(final Boolean inValue) {
        _pointofworkIsRoadPow = inValue;
    }

    /** @return the PointofworkJobListPriority value held. */
    public Long getPointofworkJobListPriority() {
        return _pointofworkJobListPriority;
    }

    /** Keeps the PointofworkJobListPriority value. */
    public void setPointofworkJobListPriority(final Long inValue) {
        _pointofworkJobListPriority = inValue;
    }

    /** @return the PointofworkLastDispatchTime value held. */
    public java.util.Date getPointofworkLastDispatchTime() {
        return _pointofworkLastDispatchTime;
    }

    /** @return the PointofworkLastQuayOrRailAccess value held. */
    public java.util.Date getPointofworkLastQuayOrRailAccess() {
        return _pointofworkLastQuayOrRailAccess;
    }

    /** Keeps the PointofworkLastQuayOrRailAccess value. */
    public void setPointofworkLastQuayOrRailAccess(final java.util.Date inValue) {
        _pointofworkLastQuayOrRailAccess = inValue;
    }

    /** @return the PointofworkMaximumPms value held. */
    public Long getPointofworkMaximumPms() {
        return _pointofworkMaximumPms;
    }

    /** Keeps the PointofworkMaximumPms value. */
    public void setPointofworkMaximumPms(final Long inValue) {
        _pointofworkMaximumPms = inValue;
    }

    /** @return the PointofworkName value held. */
    public String getPointofworkName() {
        return _pointofworkName;
    }

    /** Keeps the PointofworkName value. */
    public void setPointofworkName(final String inValue) {
        _pointofworkName = inValue;
    }

    /** @return the PointofworkOwnerPool value held. */
    public com.talbero.argo.business.xps.model.ChePool getPointofworkOwnerPool() {
        return _pointofworkOwnerPool;
    }

    /** Keeps the PointofworkOwnerPool value. */
    public void setPointofworkOwnerPool(final com.talbero.argo.business.xps.model.ChePool inValue) {
        _pointofworkOwnerPool = inValue;
    }

    /** @return the PointofworkPkey value held. */
    public Long getPointofworkPkey() {
        return _pointofworkPkey;
    }

    /** Keeps the PointofworkPkey value. */
    public void setPointofworkPkey(final Long inValue) {
        _pointofworkPkey = inValue;
    }

    /** @return the PointofworkPushRate value held. */
    public Long getPointofworkPushRate() {
        return _pointofworkPushRate;
    }

    /** Keeps the PointofworkPushRate value. */
    public void setPointofworkPushRate(final Long inValue) {
        _pointofworkPushRate = inValue;
    }

    /** @return the PointofworkPushRateStrategyTypeEnum value held. */
    public com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum getPointofworkPushRateStrategyTypeEnum() {
        return _pointofworkPushRateStrategyTypeEnum;
    }

    /** Keeps the PointofworkPushRateStrategyTypeEnum value. */
    public void setPointofworkPushRateStrategyTypeEnum(final com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum inValue) {
        _pointofworkPushRateStrategyTypeEnum = inValue;
    }

    /** @return the PointofworkQclaneOffsetMm value held. */
    public Long getPointofworkQclaneOffsetMm() {
        return _pointofworkQclaneOffsetMm;
    }

    /** Keeps the PointofworkQclaneOffsetMm value. */
    public void setPointofworkQclaneOffsetMm(final Long inValue) {
        _pointofworkQclaneOffsetMm = inValue;
    }

    /** @return the PointofworkYard value held. */
    public com.talbero.argo.business.model.Yard getPointofworkYard() {
        return _pointofworkYard;
    }

    /** Keeps the PointofworkYard value. */
    public void setPointofworkYard(final com.talbero.argo.business.model.Yard inValue) {
        _pointofworkYard = inValue;
    }

    /** @return the primary key: the PointofworkGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _pointofworkGkey;
    }
}
