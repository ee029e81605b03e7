/*
 * Holds a CHE's persisted state as plain private fields behind getters and setters, with no
 * checks, conversion or defaults beyond Java's own (null, false or 0). The AutomatedChe flag can
 * also be reached through getCheIsAutomated and setCheIsAutomated. That setter accepts any object
 * and keeps true only for Boolean.TRUE, so null or any other value becomes false. getPrimaryKey
 * returns the CheGkey, so the key stays null until setCheGkey is called.
 */
package com.talbero.argo.business.xps.model;

import com.talbero.framework.persistence.HibernatingEntity;

/** Stand-in for the host platform's generated persistent base of Che: its fields, only what this module calls. */
public abstract class CheHbr extends HibernatingEntity {

    private boolean _automatedChe;
    private java.util.Set _cheAlarms;
    private String _cheAttachedChassisId;
    private String _cheAutoCheOperationalStatus;
    private String _cheAutoCheTechnicalStatus;
    private String _cheAutoCheWorkStatus;
    private String _cheECStateFlexString1;
    private Long _cheEnergyLevel;
    private com.talbero.argo.business.atoms.BatteryStateEnum _cheEnergyStateEnum;
    private Long _cheGkey;
    private Boolean _cheHasActiveAlarm;
    private Long _cheId;
    private Boolean _cheIsCharging;
    private boolean _cheIsOcrDataBeingAccepted;
    private Long _cheJobDistance;
    private com.talbero.argo.business.atoms.CheJobStepStateEnum _cheJobStepStateEnum;
    private Long _cheKind;
    private com.talbero.argo.business.atoms.CheKindEnum _cheKindEnum;
    private java.util.Date _cheLastJobstepTransition;
    private com.talbero.argo.business.model.LocPosition _cheLastKnownLocPos;
    private Long _cheLastKnownLocPosBinGkey;
    private String _cheLastPosition;
    private java.util.Date _cheLastTime;
    private Double _cheLiftCapacityInKg;
    private com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum _cheLiftOperationalStatus;
    private boolean _cheManualDispatch;
    private Long _cheMaximumHeight;
    private Object _cheMaximumWeight;
    private Double _cheMaximumWeightInKg;
    private com.talbero.argo.business.atoms.CheOperatingModeEnum _cheOperatingModeEnum;
    private Long _chePkey;
    private String _chePlanPosition;
    private com.talbero.argo.business.xps.model.PointOfWork _chePointOfWork;
    private com.talbero.argo.business.xps.model.ChePool _chePool;
    private Object _chePowPkey;
    private Object _cheQualifiers;
    private String _cheShortName;
    private com.talbero.argo.business.atoms.CheStatusEnum _cheStatusEnum;
    private Boolean _cheSuspendAutoDispatch;
    private java.util.Date _cheTimeAvailableUnavailable;
    private java.util.Date _cheTimeCompleteLastJob;
    private java.util.Date _cheTimeDispatch;
    private java.util.Date _cheTimeFinish;
    private Object _cheTimeLift;
    private Long _cheToJobDistance;
    private Double _cheTwinDiffWgtAllowanceInKg;
    private Object _cheTwinDiffWgtAllowanceKg;
    private Boolean _cheTwinLiftCapable;
    private java.util.Set<com.talbero.argo.business.xps.model.WorkAssignment> _cheWorkAssignments;
    private Long _cheWorkLoad;
    private long _cheWorkLoadPredeck;
    private com.talbero.argo.business.model.Yard _cheYard;
    private Object _hasTrailer;
    private com.talbero.yard.business.layout.ICoordinate _lastKnownPosition;
    private com.talbero.framework.business.atoms.LifeCycleStateEnum _lifeCycleState;
    private Object _truckTpArrivalTime;
    private Object _truckTzArrivalTime;
    private com.talbero.framework.business.atoms.LifeCycleStateEnum _xpeCheLifeCycleState;

    /** @return the AutomatedChe value held. */
    public boolean isAutomatedChe() {
        return _automatedChe;
    }

    /** Keeps the AutomatedChe value. */
    public void setAutomatedChe(final boolean inValue) {
        _automatedChe = inValue;
    }

    /** @return the CheAlarms value held. */
    public java.util.Set getCheAlarms() {
        return _cheAlarms;
    }

    /** @return the CheAttachedChassisId value held. */
    public String getCheAttachedChassisId() {
        return _cheAttachedChassisId;
    }

    /** Keeps the CheAttachedChassisId value. */
    public void setCheAttachedChassisId(final String inValue) {
        _cheAttachedChassisId = inValue;
    }

    /** @return the CheAutoCheOperationalStatus value held. */
    public String getCheAutoCheOperationalStatus() {
        return _cheAutoCheOperationalStatus;
    }

    /** Keeps the CheAutoCheOperationalStatus value. */
    public void setCheAutoCheOperationalStatus(final String inValue) {
        _cheAutoCheOperationalStatus = inValue;
    }

    /** @return the CheAutoCheTechnicalStatus value held. */
    public String getCheAutoCheTechnicalStatus() {
        return _cheAutoCheTechnicalStatus;
    }

    /** Keeps the CheAutoCheTechnicalStatus value. */
    public void setCheAutoCheTechnicalStatus(final String inValue) {
        _cheAutoCheTechnicalStatus = inValue;
    }

    /** @return the CheAutoCheWorkStatus value held. */
    public String getCheAutoCheWorkStatus() {
        return _cheAutoCheWorkStatus;
    }

    /** Keeps the CheAutoCheWorkStatus value. */
    public void setCheAutoCheWorkStatus(final String inValue) {
        _cheAutoCheWorkStatus = inValue;
    }

    /** @return the CheECStateFlexString1 value held. */
    public String getCheECStateFlexString1() {
        return _cheECStateFlexString1;
    }

    /** Keeps the CheECStateFlexString1 value. */
    public void setCheECStateFlexString1(final String inValue) {
        _cheECStateFlexString1 = inValue;
    }

    /** @return the CheEnergyLevel value held. */
    public Long getCheEnergyLevel() {
        return _cheEnergyLevel;
    }

    /** Keeps the CheEnergyLevel value. */
    public void setCheEnergyLevel(final Long inValue) {
        _cheEnergyLevel = inValue;
    }

    /** @return the CheEnergyStateEnum value held. */
    public com.talbero.argo.business.atoms.BatteryStateEnum getCheEnergyStateEnum() {
        return _cheEnergyStateEnum;
    }

    /** Keeps the CheEnergyStateEnum value. */
    public void setCheEnergyStateEnum(final com.talbero.argo.business.atoms.BatteryStateEnum inValue) {
        _cheEnergyStateEnum = inValue;
    }

    /** @return the CheGkey value held. */
    public Long getCheGkey() {
        return _cheGkey;
    }

    /** Keeps the CheGkey value. */
    public void setCheGkey(final Long inValue) {
        _cheGkey = inValue;
    }

    /** @return the CheHasActiveAlarm value held. */
    public Boolean getCheHasActiveAlarm() {
        return _cheHasActiveAlarm;
    }

    /** @return the CheId value held. */
    public Long getCheId() {
        return _cheId;
    }

    /** Keeps the CheId value. */
    public void setCheId(final Long inValue) {
        _cheId = inValue;
    }

    /** @return whether the CHE is automated: the AutomatedChe value held */
    public Boolean getCheIsAutomated() {
        return _automatedChe;
    }

    /** Keeps the CheIsAutomated value as the AutomatedChe value. */
    public void setCheIsAutomated(final Object inValue) {
        _automatedChe = Boolean.TRUE.equals(inValue);
    }

    /** @return the CheIsCharging value held. */
    public Boolean getCheIsCharging() {
        return _cheIsCharging;
    }

    /** Keeps the CheIsCharging value. */
    public void setCheIsCharging(final Boolean inValue) {
        _cheIsCharging = inValue;
    }

    /** Keeps the CheIsOcrDataBeingAccepted value. */
    public void setCheIsOcrDataBeingAccepted(final boolean inValue) {
        _cheIsOcrDataBeingAccepted = inValue;
    }

    /** Keeps the CheJobDistance value. */
    public void setCheJobDistance(final Long inValue) {
        _cheJobDistance = inValue;
    }

    /** @return the CheJobStepStateEnum value held. */
    public com.talbero.argo.business.atoms.CheJobStepStateEnum getCheJobStepStateEnum() {
        return _cheJobStepStateEnum;
    }

    /** Keeps the CheJobStepStateEnum value. */
    public void setCheJobStepStateEnum(final com.talbero.argo.business.atoms.CheJobStepStateEnum inValue) {
        _cheJobStepStateEnum = inValue;
    }

    /** @return the CheKind value held. */
    public Long getCheKind() {
        return _cheKind;
    }

    /** Keeps the CheKind value. */
    public void setCheKind(final Long inValue) {
        _cheKind = inValue;
    }

    /** @return the CheKindEnum value held. */
    public com.talbero.argo.business.atoms.CheKindEnum getCheKindEnum() {
        return _cheKindEnum;
    }

    /** Keeps the CheKindEnum value. */
    public void setCheKindEnum(final com.talbero.argo.business.atoms.CheKindEnum inValue) {
        _cheKindEnum = inValue;
    }

    /** @return the CheLastJobstepTransition value held. */
    public java.util.Date getCheLastJobstepTransition() {
        return _cheLastJobstepTransition;
    }

    /** Keeps the CheLastJobstepTransition value. */
    public void setCheLastJobstepTransition(final java.util.Date inValue) {
        _cheLastJobstepTransition = inValue;
    }

    /** @return the CheLastKnownLocPos value held. */
    public com.talbero.argo.business.model.LocPosition getCheLastKnownLocPos() {
        return _cheLastKnownLocPos;
    }

    /** Keeps the CheLastKnownLocPos value. */
    public void setCheLastKnownLocPos(final com.talbero.argo.business.model.LocPosition inValue) {
        _cheLastKnownLocPos = inValue;
    }

    /** @return the CheLastKnownLocPosBinGkey value held. */
    public Long getCheLastKnownLocPosBinGkey() {
        return _cheLastKnownLocPosBinGkey;
    }

    /** @return the CheLastPosition value held. */
    public String getCheLastPosition() {
        return _cheLastPosition;
    }

    /** Keeps the CheLastPosition value. */
    public void setCheLastPosition(final String inValue) {
        _cheLastPosition = inValue;
    }

    /** @return the CheLastTime value held. */
    public java.util.Date getCheLastTime() {
        return _cheLastTime;
    }

    /** Keeps the CheLastTime value. */
    public void setCheLastTime(final java.util.Date inValue) {
        _cheLastTime = inValue;
    }

    /** @return the CheLiftCapacityInKg value held. */
    public Double getCheLiftCapacityInKg() {
        return _cheLiftCapacityInKg;
    }

    /** @return the CheLiftOperationalStatus value held. */
    public com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum getCheLiftOperationalStatus() {
        return _cheLiftOperationalStatus;
    }

    /** Keeps the CheLiftOperationalStatus value. */
    public void setCheLiftOperationalStatus(final com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum inValue) {
        _cheLiftOperationalStatus = inValue;
    }

    /** Keeps the CheManualDispatch value. */
    public void setCheManualDispatch(final boolean inValue) {
        _cheManualDispatch = inValue;
    }

    /** @return the CheMaximumHeight value held. */
    public Long getCheMaximumHeight() {
        return _cheMaximumHeight;
    }

    /** Keeps the CheMaximumHeight value. */
    public void setCheMaximumHeight(final Long inValue) {
        _cheMaximumHeight = inValue;
    }

    /** Keeps the CheMaximumWeight value. */
    public void setCheMaximumWeight(final Object inValue) {
        _cheMaximumWeight = inValue;
    }

    /** @return the CheMaximumWeightInKg value held. */
    public Double getCheMaximumWeightInKg() {
        return _cheMaximumWeightInKg;
    }

    /** Keeps the CheMaximumWeightInKg value. */
    public void setCheMaximumWeightInKg(final Double inValue) {
        _cheMaximumWeightInKg = inValue;
    }

    /** @return the CheOperatingModeEnum value held. */
    public com.talbero.argo.business.atoms.CheOperatingModeEnum getCheOperatingModeEnum() {
        return _cheOperatingModeEnum;
    }

    /** Keeps the CheOperatingModeEnum value. */
    public void setCheOperatingModeEnum(final com.talbero.argo.business.atoms.CheOperatingModeEnum inValue) {
        _cheOperatingModeEnum = inValue;
    }

    /** @return the ChePkey value held. */
    public Long getChePkey() {
        return _chePkey;
    }

    /** Keeps the ChePkey value. */
    public void setChePkey(final Long inValue) {
        _chePkey = inValue;
    }

    /** @return the ChePlanPosition value held. */
    public String getChePlanPosition() {
        return _chePlanPosition;
    }

    /** Keeps the ChePlanPosition value. */
    public void setChePlanPosition(final String inValue) {
        _chePlanPosition = inValue;
    }

    /** @return the ChePointOfWork value held. */
    public com.talbero.argo.business.xps.model.PointOfWork getChePointOfWork() {
        return _chePointOfWork;
    }

    /** Keeps the ChePointOfWork value. */
    public void setChePointOfWork(final com.talbero.argo.business.xps.model.PointOfWork inValue) {
        _chePointOfWork = inValue;
    }

    /** @return the ChePool value held. */
    public com.talbero.argo.business.xps.model.ChePool getChePool() {
        return _chePool;
    }

    /** Keeps the ChePool value. */
    public void setChePool(final com.talbero.argo.business.xps.model.ChePool inValue) {
        _chePool = inValue;
    }

    /** Keeps the ChePowPkey value. */
    public void setChePowPkey(final Object inValue) {
        _chePowPkey = inValue;
    }

    /** Keeps the CheQualifiers value. */
    public void setCheQualifiers(final Object inValue) {
        _cheQualifiers = inValue;
    }

    /** @return the CheShortName value held. */
    public String getCheShortName() {
        return _cheShortName;
    }

    /** Keeps the CheShortName value. */
    public void setCheShortName(final String inValue) {
        _cheShortName = inValue;
    }

    /** @return the CheStatusEnum value held. */
    public com.talbero.argo.business.atoms.CheStatusEnum getCheStatusEnum() {
        return _cheStatusEnum;
    }

    /** Keeps the CheStatusEnum value. */
    public void setCheStatusEnum(final com.talbero.argo.business.atoms.CheStatusEnum inValue) {
        _cheStatusEnum = inValue;
    }

    /** @return the CheSuspendAutoDispatch value held. */
    public Boolean getCheSuspendAutoDispatch() {
        return _cheSuspendAutoDispatch;
    }

    /** Keeps the CheSuspendAutoDispatch value. */
    public void setCheSuspendAutoDispatch(final Boolean inValue) {
        _cheSuspendAutoDispatch = inValue;
    }

    /** @return the CheTimeAvailableUnavailable value held. */
    public java.util.Date getCheTimeAvailableUnavailable() {
        return _cheTimeAvailableUnavailable;
    }

    /** Keeps the CheTimeAvailableUnavailable value. */
    public void setCheTimeAvailableUnavailable(final java.util.Date inValue) {
        _cheTimeAvailableUnavailable = inValue;
    }

    /** @return the CheTimeCompleteLastJob value held. */
    public java.util.Date getCheTimeCompleteLastJob() {
        return _cheTimeCompleteLastJob;
    }

    /** Keeps the CheTimeCompleteLastJob value. */
    public void setCheTimeCompleteLastJob(final java.util.Date inValue) {
        _cheTimeCompleteLastJob = inValue;
    }

    /** @return the CheTimeDispatch value held. */
    public java.util.Date getCheTimeDispatch() {
        return _cheTimeDispatch;
    }

    /** Keeps the CheTimeDispatch value. */
    public void setCheTimeDispatch(final java.util.Date inValue) {
        _cheTimeDispatch = inValue;
    }

    /** @return the CheTimeFinish value held. */
    public java.util.Date getCheTimeFinish() {
        return _cheTimeFinish;
    }

    /** Keeps the CheTimeLift value. */
    public void setCheTimeLift(final Object inValue) {
        _cheTimeLift = inValue;
    }

    /** Keeps the CheToJobDistance value. */
    public void setCheToJobDistance(final Long inValue) {
        _cheToJobDistance = inValue;
    }

    /** @return the CheTwinDiffWgtAllowanceInKg value held. */
    public Double getCheTwinDiffWgtAllowanceInKg() {
        return _cheTwinDiffWgtAllowanceInKg;
    }

    /** Keeps the CheTwinDiffWgtAllowanceInKg value. */
    public void setCheTwinDiffWgtAllowanceInKg(final Double inValue) {
        _cheTwinDiffWgtAllowanceInKg = inValue;
    }

    /** Keeps the CheTwinDiffWgtAllowanceKg value. */
    public void setCheTwinDiffWgtAllowanceKg(final Object inValue) {
        _cheTwinDiffWgtAllowanceKg = inValue;
    }

    /** @return the CheTwinLiftCapable value held. */
    public Boolean getCheTwinLiftCapable() {
        return _cheTwinLiftCapable;
    }

    /** @return the CheTwinLiftCapable value held. */
    public Boolean isCheTwinLiftCapable() {
        return _cheTwinLiftCapable;
    }

    /** Keeps the CheTwinLiftCapable value. */
    public void setCheTwinLiftCapable(final Boolean inValue) {
        _cheTwinLiftCapable = inValue;
    }

    /** @return the CheWorkAssignments value held. */
    public java.util.Set<com.talbero.argo.business.xps.model.WorkAssignment> getCheWorkAssignments() {
        return _cheWorkAssignments;
    }

    /** @return the CheWorkLoad value held. */
    public Long getCheWorkLoad() {
        return _cheWorkLoad;
    }

    /** Keeps the CheWorkLoad value. */
    public void setCheWorkLoad(final Long inValue) {
        _cheWorkLoad = inValue;
    }

    /** Keeps the CheWorkLoadPredeck value. */
    public void setCheWorkLoadPredeck(final long inValue) {
        _cheWorkLoadPredeck = inValue;
    }

    /** @return the CheYard value held. */
    public com.talbero.argo.business.model.Yard getCheYard() {
        return _cheYard;
    }

    /** Keeps the CheYard value. */
    public void setCheYard(final com.talbero.argo.business.model.Yard inValue) {
        _cheYard = inValue;
    }

    /** Keeps the HasTrailer value. */
    public void setHasTrailer(final Object inValue) {
        _hasTrailer = inValue;
    }

    /** @return the LastKnownPosition value held. */
    public com.talbero.yard.business.layout.ICoordinate getLastKnownPosition() {
        return _lastKnownPosition;
    }

    /** @return the LifeCycleState value held. */
    public com.talbero.framework.business.atoms.LifeCycleStateEnum getLifeCycleState() {
        return _lifeCycleState;
    }

    /** Keeps the LifeCycleState value. */
    public void setLifeCycleState(final com.talbero.framework.business.atoms.LifeCycleStateEnum inValue) {
        _lifeCycleState = inValue;
    }

    /** Keeps the TruckTpArrivalTime value. */
    public void setTruckTpArrivalTime(final Object inValue) {
        _truckTpArrivalTime = inValue;
    }

    /** Keeps the TruckTzArrivalTime value. */
    public void setTruckTzArrivalTime(final Object inValue) {
        _truckTzArrivalTime = inValue;
    }

    /** Keeps the XpeCheLifeCycleState value. */
    public void setXpeCheLifeCycleState(final com.talbero.framework.business.atoms.LifeCycleStateEnum inValue) {
        _xpeCheLifeCycleState = inValue;
    }

    /** @return the primary key: the CheGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _cheGkey;
    }
}
