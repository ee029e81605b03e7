package com.talbero.argo.business.xps.model;

/** Stand-in for the host platform's WorkAssignment: only what this module calls. */
public class WorkAssignment extends com.talbero.framework.persistence.HibernatingEntity {
    /** Work assignment statuses of an active assignment. */
    public static final java.util.Set<com.talbero.argo.business.atoms.WaStatusEnum> ACTIVE_WA_STATUSES = com.google.common.collect.ImmutableSet.of(com.talbero.argo.business.atoms.WaStatusEnum.SENDING, com.talbero.argo.business.atoms.WaStatusEnum.SENT, com.talbero.argo.business.atoms.WaStatusEnum.ACCEPTED, com.talbero.argo.business.atoms.WaStatusEnum.PENDING_REJECTION);
    /** Active statuses without PENDING_REJECTION. */
    public static final java.util.Set<com.talbero.argo.business.atoms.WaStatusEnum> ACTIVE_WA_STATUSES_EXCLUDE_PENDING_REJECTION = com.google.common.collect.ImmutableSet.of(com.talbero.argo.business.atoms.WaStatusEnum.SENDING, com.talbero.argo.business.atoms.WaStatusEnum.SENT, com.talbero.argo.business.atoms.WaStatusEnum.ACCEPTED);
    /** Active statuses and PENDING_COMPLETION. */
    public static final java.util.Set<com.talbero.argo.business.atoms.WaStatusEnum> ACTIVE_WA_STATUSES_INCLUDE_PENDING_COMPLETION = com.google.common.collect.ImmutableSet.of(com.talbero.argo.business.atoms.WaStatusEnum.SENDING, com.talbero.argo.business.atoms.WaStatusEnum.SENT, com.talbero.argo.business.atoms.WaStatusEnum.ACCEPTED, com.talbero.argo.business.atoms.WaStatusEnum.PENDING_REJECTION, com.talbero.argo.business.atoms.WaStatusEnum.PENDING_COMPLETION);
    /** Statuses of a work assignment that is not complete yet. */
    public static final java.util.Set<com.talbero.argo.business.atoms.WaStatusEnum> INCOMPLETE_WA_STATUS_SET = com.google.common.collect.ImmutableSet.of(com.talbero.argo.business.atoms.WaStatusEnum.PENDING_DISPATCH, com.talbero.argo.business.atoms.WaStatusEnum.PENDING_REJECTION, com.talbero.argo.business.atoms.WaStatusEnum.UNKNOWN, com.talbero.argo.business.atoms.WaStatusEnum.SENDING, com.talbero.argo.business.atoms.WaStatusEnum.SENT, com.talbero.argo.business.atoms.WaStatusEnum.ACCEPTED);

    private java.util.Set _workAssignmentAlarms;
    private com.talbero.argo.business.atoms.WaAbortTypeEnum _workassignmentAbortTypeEnum;
    private com.talbero.argo.business.xps.model.Che _workassignmentChe;
    private java.io.Serializable _workassignmentChePkey;
    private java.util.Date _workassignmentCreated;
    private com.talbero.argo.business.atoms.WaDispatchTypeEnum _workassignmentDispatchTypeEnum;
    private String _workassignmentErrorDetails;
    private Long _workassignmentGkey;
    private Boolean _workassignmentHasActiveAlarm;
    private String _workassignmentIdentifier;
    private java.util.Set _workassignmentJobStepProjections;
    private com.talbero.argo.business.atoms.CheInstructionTypeEnum _workassignmentJobType;
    private java.util.Date _workassignmentLastRawStatusUpdate;
    private java.util.Date _workassignmentLastStatusUpdate;
    private com.talbero.argo.business.atoms.WaMovePurposeEnum _workassignmentMovePurposeEnum;
    private Long _workassignmentPkey;
    private String _workassignmentRawStatus;
    private Long _workassignmentStatus;
    private com.talbero.argo.business.atoms.WaStatusEnum _workassignmentStatusEnum;
    private com.talbero.argo.business.model.Yard _workassignmentYard;

    /** @return the WorkAssignmentAlarms value held. */
    public java.util.Set getWorkAssignmentAlarms() {
        return _workAssignmentAlarms;
    }

    /** @return the WorkassignmentAbortTypeEnum value held. */
    public com.talbero.argo.business.atoms.WaAbortTypeEnum getWorkassignmentAbortTypeEnum() {
        return _workassignmentAbortTypeEnum;
    }

    /** Keeps the WorkassignmentAbortTypeEnum value. */
    public void setWorkassignmentAbortTypeEnum(final com.talbero.argo.business.atoms.WaAbortTypeEnum inValue) {
        _workassignmentAbortTypeEnum = inValue;
    }

    /** @return the WorkassignmentChe value held. */
    public com.talbero.argo.business.xps.model.Che getWorkassignmentChe() {
        return _workassignmentChe;
    }

    /** Keeps the WorkassignmentChe value. */
    public void setWorkassignmentChe(final com.talbero.argo.business.xps.model.Che inValue) {
        _workassignmentChe = inValue;
    }

    /** @return the WorkassignmentChePkey value held. */
    public java.io.Serializable getWorkassignmentChePkey() {
        return _workassignmentChePkey;
    }

    /** @return the WorkassignmentCreated value held. */
    public java.util.Date getWorkassignmentCreated() {
        return _workassignmentCreated;
    }

    /** @return the WorkassignmentDispatchTypeEnum value held. */
    public com.talbero.argo.business.atoms.WaDispatchTypeEnum getWorkassignmentDispatchTypeEnum() {
        return _workassignmentDispatchTypeEnum;
    }

    /** Keeps the WorkassignmentDispatchTypeEnum value. */
    public void setWorkassignmentDispatchTypeEnum(final com.talbero.argo.business.atoms.WaDispatchTypeEnum inValue) {
        _workassignmentDispatchTypeEnum = inValue;
    }

    /** @return the WorkassignmentErrorDetails value held. */
    public String getWorkassignmentErrorDetails() {
        return _workassignmentErrorDetails;
    }

    /** Keeps the WorkassignmentErrorDetails value. */
    public void setWorkassignmentErrorDetails(final String inValue) {
        _workassignmentErrorDetails = inValue;
    }

    /** @return the WorkassignmentGkey value held. */
    public Long getWorkassignmentGkey() {
        return _workassignmentGkey;
    }

    /** Keeps the WorkassignmentGkey value. */
    public void setWorkassignmentGkey(final Long inValue) {
        _workassignmentGkey = inValue;
    }

    /** @return the WorkassignmentHasActiveAlarm value held. */
    public Boolean getWorkassignmentHasActiveAlarm() {
        return _workassignmentHasActiveAlarm;
    }

    /** @return the WorkassignmentIdentifier value held. */
    public String getWorkassignmentIdentifier() {
        return _workassignmentIdentifier;
    }

    /** Keeps the WorkassignmentIdentifier value. */
    public void setWorkassignmentIdentifier(final String inValue) {
        _workassignmentIdentifier = inValue;
    }

    /** @return the WorkassignmentJobStepProjections value held. */
    public java.util.Set getWorkassignmentJobStepProjections() {
        return _workassignmentJobStepProjections;
    }

    /** Keeps the WorkassignmentJobStepProjections value. */
    public void setWorkassignmentJobStepProjections(final java.util.Set inValue) {
        _workassignmentJobStepProjections = inValue;
    }

    /** @return the WorkassignmentJobType value held. */
    public com.talbero.argo.business.atoms.CheInstructionTypeEnum getWorkassignmentJobType() {
        return _workassignmentJobType;
    }

    /** Keeps the WorkassignmentJobType value. */
    public void setWorkassignmentJobType(final com.talbero.argo.business.atoms.CheInstructionTypeEnum inValue) {
        _workassignmentJobType = inValue;
    }

    /** Keeps the WorkassignmentLastRawStatusUpdate value. */
    public void setWorkassignmentLastRawStatusUpdate(final java.util.Date inValue) {
        _workassignmentLastRawStatusUpdate = inValue;
    }

    /** Keeps the WorkassignmentLastStatusUpdate value. */
    public void setWorkassignmentLastStatusUpdate(final java.util.Date inValue) {
        _workassignmentLastStatusUpdate = inValue;
    }

    /** @return the WorkassignmentMovePurposeEnum value held. */
    public com.talbero.argo.business.atoms.WaMovePurposeEnum getWorkassignmentMovePurposeEnum() {
        return _workassignmentMovePurposeEnum;
    }

    /** Keeps the WorkassignmentMovePurposeEnum value. */
    public void setWorkassignmentMovePurposeEnum(final com.talbero.argo.business.atoms.WaMovePurposeEnum inValue) {
        _workassignmentMovePurposeEnum = inValue;
    }

    /** @return the WorkassignmentPkey value held. */
    public Long getWorkassignmentPkey() {
        return _workassignmentPkey;
    }

    /** Keeps the WorkassignmentPkey value. */
    public void setWorkassignmentPkey(final Long inValue) {
        _workassignmentPkey = inValue;
    }

    /** @return the WorkassignmentRawStatus value held. */
    public String getWorkassignmentRawStatus() {
        return _workassignmentRawStatus;
    }

    /** Keeps the WorkassignmentRawStatus value. */
    public void setWorkassignmentRawStatus(final String inValue) {
        _workassignmentRawStatus = inValue;
    }

    /** Keeps the WorkassignmentStatus value. */
    public void setWorkassignmentStatus(final Long inValue) {
        _workassignmentStatus = inValue;
    }

    /** @return the WorkassignmentStatusEnum value held. */
    public com.talbero.argo.business.atoms.WaStatusEnum getWorkassignmentStatusEnum() {
        return _workassignmentStatusEnum;
    }

    /** Keeps the WorkassignmentStatusEnum value. */
    public void setWorkassignmentStatusEnum(final com.talbero.argo.business.atoms.WaStatusEnum inValue) {
        _workassignmentStatusEnum = inValue;
    }

    /** @return the WorkassignmentYard value held. */
    public com.talbero.argo.business.model.Yard getWorkassignmentYard() {
        return _workassignmentYard;
    }

    /** Keeps the WorkassignmentYard value. */
    public void setWorkassignmentYard(final com.talbero.argo.business.model.Yard inValue) {
        _workassignmentYard = inValue;
    }

    /** @return the primary key: the WorkassignmentGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _workassignmentGkey;
    }

    /** Host operation create; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.WorkAssignment create(final com.talbero.argo.business.xps.model.Che inChe) {
        throw new UnsupportedOperationException("create needs the host platform");
    }

    /** @return a new work assignment of the CHE, in its yard, with the status and purpose, created now and saved in the store */
    public static com.talbero.argo.business.xps.model.WorkAssignment create(final com.talbero.argo.business.xps.model.Che inCarryChe, final com.talbero.argo.business.atoms.WaStatusEnum inWaStatus, final com.talbero.argo.business.atoms.WaMovePurposeEnum inWaMovePurpose) {
        final WorkAssignment wa = new WorkAssignment();
        wa._workassignmentChe = inCarryChe;
        wa._workassignmentChePkey = inCarryChe.getChePkey();
        wa._workassignmentYard = inCarryChe.getCheYard();
        wa._workassignmentStatusEnum = inWaStatus;
        wa._workassignmentMovePurposeEnum = inWaMovePurpose;
        wa._workassignmentCreated = new java.util.Date();
        com.talbero.framework.persistence.HibernateApi.getInstance().save(wa);
        return wa;
    }

    /** @return the work assignment described: WorkAssignment[gkey:CHE:purpose:status] */
    public String describeWa() {
        return "WorkAssignment[" + _workassignmentGkey + ':' + (_workassignmentChe == null ? null : _workassignmentChe.getCheShortName()) + ':'
                + (_workassignmentMovePurposeEnum == null ? null : _workassignmentMovePurposeEnum.getName()) + ':'
                + (_workassignmentStatusEnum == null ? null : _workassignmentStatusEnum.getName()) + ']';
    }

    /** Host operation findByPkey; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.WorkAssignment findByPkey(final Object inThreadYardKey, final Long inWiItvPkey) {
        throw new UnsupportedOperationException("findByPkey needs the host platform");
    }

    /** Host operation getValueObject; not available outside the host platform. */
    public com.talbero.framework.util.ValueObject getValueObject(final com.talbero.framework.metafields.MetafieldIdList inFields) {
        throw new UnsupportedOperationException("getValueObject needs the host platform");
    }

    /** @return whether the status held is an active one (sending, sent, accepted, pending rejection) */
    public boolean hasSomeActiveStatus() {
        return hasSomeActiveStatus(_workassignmentStatusEnum);
    }

    /** @return whether the status is an active one (sending, sent, accepted, pending rejection) */
    public static boolean hasSomeActiveStatus(final com.talbero.argo.business.atoms.WaStatusEnum inWorkassignmentStatusEnum) {
        return ACTIVE_WA_STATUSES.contains(inWorkassignmentStatusEnum);
    }

    /** @return the stored work assignment with the key (a number or its text), or null */
    public static com.talbero.argo.business.xps.model.WorkAssignment hydrate(final Object inWaGkey) {
        return com.talbero.framework.persistence.HibernateApi.getInstance().get(WorkAssignment.class, (java.io.Serializable) inWaGkey);
    }

    /** Host operation isPrepositionForDelayedWa; not available outside the host platform. */
    public boolean isPrepositionForDelayedWa() {
        throw new UnsupportedOperationException("isPrepositionForDelayedWa needs the host platform");
    }

    /** Host operation isProductiveAhtWorkAssignment; not available outside the host platform. */
    public boolean isProductiveAhtWorkAssignment() {
        throw new UnsupportedOperationException("isProductiveAhtWorkAssignment needs the host platform");
    }

    /** Host operation isRepositionWorkAssignment; not available outside the host platform. */
    public boolean isRepositionWorkAssignment() {
        throw new UnsupportedOperationException("isRepositionWorkAssignment needs the host platform");
    }

    /** Host operation isServicingWorkAssignment; not available outside the host platform. */
    public boolean isServicingWorkAssignment() {
        throw new UnsupportedOperationException("isServicingWorkAssignment needs the host platform");
    }

    /** Host operation isUnorderedWorkAssignment; not available outside the host platform. */
    public boolean isUnorderedWorkAssignment() {
        throw new UnsupportedOperationException("isUnorderedWorkAssignment needs the host platform");
    }

    /** Host operation isUnorderedWorkAssignment; not available outside the host platform. */
    public static boolean isUnorderedWorkAssignment(final com.talbero.argo.business.atoms.WaMovePurposeEnum inMovePurpose) {
        throw new UnsupportedOperationException("isUnorderedWorkAssignment needs the host platform");
    }

    /** Host operation isWaTwinLeader; not available outside the host platform. */
    public boolean isWaTwinLeader(final com.talbero.argo.business.xps.model.WorkAssignment inTwinQcWa) {
        throw new UnsupportedOperationException("isWaTwinLeader needs the host platform");
    }

    /** Host operation isWorkAssignmentAbortedOrRejected; not available outside the host platform. */
    public boolean isWorkAssignmentAbortedOrRejected() {
        throw new UnsupportedOperationException("isWorkAssignmentAbortedOrRejected needs the host platform");
    }

    /** Host operation isWorkAssignmentFinished; not available outside the host platform. */
    public boolean isWorkAssignmentFinished() {
        throw new UnsupportedOperationException("isWorkAssignmentFinished needs the host platform");
    }

    /** @return whether the status held is an incomplete one (pending dispatch or rejection, unknown, sending, sent, accepted) */
    public boolean isWorkAssignmentIncomplete() {
        return INCOMPLETE_WA_STATUS_SET.contains(_workassignmentStatusEnum);
    }

    /** @return whether the work assignment is one without work instructions: no stored instruction names it */
    public boolean isWorkAssignmentWowi() {
        return com.talbero.inventory.business.moves.WorkInstruction.findAssociatedWorkInstruction(_workassignmentGkey).isEmpty();
    }

    /** Host operation updateJobType; not available outside the host platform. */
    public void updateJobType(final com.talbero.argo.business.atoms.CheInstructionTypeEnum inCheInstructionType) {
        throw new UnsupportedOperationException("updateJobType needs the host platform");
    }

    /** Updates the held workassignmentChe value. */
    public void updateWorkassignmentChe(final Object inCarryChe) {
        setWorkassignmentChe((com.talbero.argo.business.xps.model.Che) inCarryChe);
    }
}
