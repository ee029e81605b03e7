package com.talbero.argo.business.xps.model;

/** Stand-in for the host platform's EcEvent: only what this module calls. */
public class EcEvent extends com.talbero.framework.persistence.HibernatingEntity {
    private Long _eceventCheId;
    private String _eceventCheName;
    private Long _eceventGkey;
    private Boolean _eceventIsTwinMove = Boolean.FALSE;
    private java.util.Date _eceventLastEstMoveTime;
    private String _eceventLocId;
    private String _eceventLocSlot;
    private com.talbero.argo.business.atoms.LocTypeEnum _eceventLocType;
    private String _eceventMoveKind;
    private String _eceventOperatorName;
    private String _eceventPosOperationalPosId;
    private String _eceventPowName;
    private Object _eceventStartDistance;
    private Long _eceventSubType;
    private java.util.Date _eceventTimestamp;
    private String _eceventTransactionId;
    private Object _eceventTravelDistance;
    private Long _eceventType;
    private String _eceventTypeDescription;
    private String _eceventUnitIdName;
    private String _eceventUnitReference;
    private String _eceventWorkAssignmentErrorDetails;
    private Long _eceventWorkAssignmentGkey;
    private String _eceventWorkAssignmentId;
    private com.talbero.argo.business.atoms.WaMovePurposeEnum _eceventWorkAssignmentMovePurposeEnum;
    private String _eceventWorkQueue;
    private com.talbero.argo.business.model.Yard _eceventYard;

    /** @return the EceventCheId value held. */
    public Long getEceventCheId() {
        return _eceventCheId;
    }

    /** Keeps the EceventCheId value. */
    public void setEceventCheId(final Long inValue) {
        _eceventCheId = inValue;
    }

    /** @return the EceventCheName value held. */
    public String getEceventCheName() {
        return _eceventCheName;
    }

    /** Keeps the EceventCheName value. */
    public void setEceventCheName(final String inValue) {
        _eceventCheName = inValue;
    }

    /** @return the EceventGkey value held. */
    public Long getEceventGkey() {
        return _eceventGkey;
    }

    /** Keeps the EceventGkey value. */
    public void setEceventGkey(final Long inValue) {
        _eceventGkey = inValue;
    }

    /** @return the EceventIsTwinMove value held. */
    public Boolean getEceventIsTwinMove() {
        return _eceventIsTwinMove;
    }

    /** Keeps the EceventIsTwinMove value. */
    public void setEceventIsTwinMove(final Boolean inValue) {
        _eceventIsTwinMove = inValue;
    }

    /** @return the EceventLastEstMoveTime value held. */
    public java.util.Date getEceventLastEstMoveTime() {
        return _eceventLastEstMoveTime;
    }

    /** Keeps the EceventLastEstMoveTime value. */
    public void setEceventLastEstMoveTime(final java.util.Date inValue) {
        _eceventLastEstMoveTime = inValue;
    }

    /** @return the EceventLocId value held. */
    public String getEceventLocId() {
        return _eceventLocId;
    }

    /** @return the EceventLocSlot value held. */
    public String getEceventLocSlot() {
        return _eceventLocSlot;
    }

    /** Keeps the EceventLocSlot value. */
    public void setEceventLocSlot(final String inValue) {
        _eceventLocSlot = inValue;
    }

    /** @return the EceventLocType value held. */
    public com.talbero.argo.business.atoms.LocTypeEnum getEceventLocType() {
        return _eceventLocType;
    }

    /** @return the EceventMoveKind value held. */
    public String getEceventMoveKind() {
        return _eceventMoveKind;
    }

    /** Keeps the EceventMoveKind value. */
    public void setEceventMoveKind(final String inValue) {
        _eceventMoveKind = inValue;
    }

    /** Keeps the EceventOperatorName value. */
    public void setEceventOperatorName(final String inValue) {
        _eceventOperatorName = inValue;
    }

    /** @return the EceventPosOperationalPosId value held. */
    public String getEceventPosOperationalPosId() {
        return _eceventPosOperationalPosId;
    }

    /** Keeps the EceventPosOperationalPosId value. */
    public void setEceventPosOperationalPosId(final String inValue) {
        _eceventPosOperationalPosId = inValue;
    }

    /** @return the EceventPowName value held. */
    public String getEceventPowName() {
        return _eceventPowName;
    }

    /** Keeps the EceventStartDistance value. */
    public void setEceventStartDistance(final Object inValue) {
        _eceventStartDistance = inValue;
    }

    /** @return the EceventSubType value held. */
    public Long getEceventSubType() {
        return _eceventSubType;
    }

    /** Keeps the EceventSubType value. */
    public void setEceventSubType(final Long inValue) {
        _eceventSubType = inValue;
    }

    /** @return the EceventTimestamp value held. */
    public java.util.Date getEceventTimestamp() {
        return _eceventTimestamp;
    }

    /** Keeps the EceventTimestamp value. */
    public void setEceventTimestamp(final java.util.Date inValue) {
        _eceventTimestamp = inValue;
    }

    /** @return the EceventTransactionId value held. */
    public String getEceventTransactionId() {
        return _eceventTransactionId;
    }

    /** Keeps the EceventTransactionId value. */
    public void setEceventTransactionId(final String inValue) {
        _eceventTransactionId = inValue;
    }

    /** Keeps the EceventTravelDistance value. */
    public void setEceventTravelDistance(final Object inValue) {
        _eceventTravelDistance = inValue;
    }

    /** @return the EceventType value held. */
    public Long getEceventType() {
        return _eceventType;
    }

    /** @return the EceventTypeDescription value held. */
    public String getEceventTypeDescription() {
        return _eceventTypeDescription;
    }

    /** Keeps the EceventTypeDescription value. */
    public void setEceventTypeDescription(final String inValue) {
        _eceventTypeDescription = inValue;
    }

    /** @return the EceventUnitIdName value held. */
    public String getEceventUnitIdName() {
        return _eceventUnitIdName;
    }

    /** Keeps the EceventUnitIdName value. */
    public void setEceventUnitIdName(final String inValue) {
        _eceventUnitIdName = inValue;
    }

    /** @return the EceventUnitReference value held. */
    public String getEceventUnitReference() {
        return _eceventUnitReference;
    }

    /** Keeps the EceventUnitReference value. */
    public void setEceventUnitReference(final String inValue) {
        _eceventUnitReference = inValue;
    }

    /** @return the EceventWorkAssignmentErrorDetails value held. */
    public String getEceventWorkAssignmentErrorDetails() {
        return _eceventWorkAssignmentErrorDetails;
    }

    /** @return the EceventWorkAssignmentGkey value held. */
    public Long getEceventWorkAssignmentGkey() {
        return _eceventWorkAssignmentGkey;
    }

    /** Keeps the EceventWorkAssignmentGkey value. */
    public void setEceventWorkAssignmentGkey(final Long inValue) {
        _eceventWorkAssignmentGkey = inValue;
    }

    /** @return the EceventWorkAssignmentId value held. */
    public String getEceventWorkAssignmentId() {
        return _eceventWorkAssignmentId;
    }

    /** @return the EceventWorkAssignmentMovePurposeEnum value held. */
    public com.talbero.argo.business.atoms.WaMovePurposeEnum getEceventWorkAssignmentMovePurposeEnum() {
        return _eceventWorkAssignmentMovePurposeEnum;
    }

    /** @return the EceventWorkQueue value held. */
    public String getEceventWorkQueue() {
        return _eceventWorkQueue;
    }

    /** @return the EceventYard value held. */
    public com.talbero.argo.business.model.Yard getEceventYard() {
        return _eceventYard;
    }

    /** Keeps the EceventYard value. */
    public void setEceventYard(final com.talbero.argo.business.model.Yard inValue) {
        _eceventYard = inValue;
    }

    /** @return the primary key: the EceventGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _eceventGkey;
    }

    /** Host operation clone; not available outside the host platform. */
    public Object clone() throws CloneNotSupportedException {
        throw new UnsupportedOperationException("clone needs the host platform");
    }

    /** Host operation create; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.EcEvent create(final Object inEceventTypeDescription, final com.talbero.argo.business.xps.model.Che inChe, final String inUnitName, final String inArg3, final String inArg4, final boolean inArg5, final Object inArg6, final Object inArg7, final Object inArg8, final Object inArg9, final com.talbero.argo.business.model.LocPosition inLocPosition) {
        throw new UnsupportedOperationException("create needs the host platform");
    }

    /** Host operation create; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.EcEvent create(final String inEceventTypeDescription, final java.util.Date inEventTime, final com.talbero.argo.business.xps.model.Che inQc, final String inUnitIdName, final String inWorkQueue, final String inWiMoveKind, final Object inIsTwinMove, final Object inWaGkey, final String inWaId, final String inUnitRef, final String inTransactionId, final com.talbero.argo.business.model.LocPosition inCheLastKnownLocPos, final Object inTrolleyType, final boolean inSuppressDuplicates) {
        throw new UnsupportedOperationException("create needs the host platform");
    }

    /**
     * Records an event of the CHE in the in-memory store: its type description, time, CHE, unit, work queue, point of work, move kind,
     * twin flag, work assignment, unit reference, transaction and position (location, slot and operational position), at the CHE's yard.
     * The trolley type is not kept; duplicates are stored as well (suppressing them is the host's rule).
     */
    public static com.talbero.argo.business.xps.model.EcEvent create(final String inEceventTypeDescription, final java.util.Date inEventTime, final com.talbero.argo.business.xps.model.Che inChe, final String inUnitId, final String inWorkQueueName, final String inPowName, final Object inWiMoveKind, final Object inIsTwinMove, final Object inWaGkey, final String inWaId, final String inUnitReference, final Object inTransactionId, final Object inPosition, final Object inTrolleyType, final boolean inSuppressDuplicates) {
        final EcEvent event = new EcEvent();
        event._eceventTypeDescription = inEceventTypeDescription;
        event._eceventTimestamp = inEventTime;
        event._eceventCheId = inChe.getCheId();
        event._eceventCheName = inChe.getCheShortName();
        event._eceventYard = inChe.getCheYard();
        event._eceventUnitIdName = inUnitId;
        event._eceventWorkQueue = inWorkQueueName;
        event._eceventPowName = inPowName;
        event._eceventMoveKind = (String) inWiMoveKind;
        event._eceventIsTwinMove = (Boolean) inIsTwinMove;
        event._eceventWorkAssignmentGkey = (Long) inWaGkey;
        event._eceventWorkAssignmentId = inWaId;
        event._eceventUnitReference = inUnitReference;
        event._eceventTransactionId = (String) inTransactionId;
        if (inPosition != null) {
            final com.talbero.argo.business.model.LocPosition position = (com.talbero.argo.business.model.LocPosition) inPosition;
            event._eceventLocType = position.getPosLocType();
            event._eceventLocId = position.getPosLocId();
            event._eceventLocSlot = position.getPosSlot();
            event._eceventPosOperationalPosId = position.getPosOperationalPosId();
        }
        com.talbero.framework.persistence.HibernateApi.getInstance().save(event);
        return event;
    }

    /** Host operation create; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.EcEvent create(final String inEceventTypeDescription, final java.util.Date inEventTime, final com.talbero.argo.business.xps.model.Che inChe, final Object inUnitId, final Object inWorkQueueName, final Object inPointofworkName, final Object inWiMoveKind, final boolean inIsTwinMove, final Long inWaGkey, final String inWaId, final String inUnitReference, final String inTransactionId, final com.talbero.argo.business.model.LocPosition inPosition, final com.talbero.argo.business.model.LocPosition inPrevPosition, final Object inEcEventType, final Object inSubEcEventType, final boolean inSuppressDuplicates) {
        throw new UnsupportedOperationException("create needs the host platform");
    }

    /** Host operation findByPkey; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.EcEvent findByPkey(final Long inYrdGkey, final Long inEcEventPkey) {
        throw new UnsupportedOperationException("findByPkey needs the host platform");
    }

    /** Host operation findByWaAndEventType; not available outside the host platform. */
    public static java.util.List findByWaAndEventType(final Long inWorkassignmentGkey, final String inEventType) {
        throw new UnsupportedOperationException("findByWaAndEventType needs the host platform");
    }

    /** Host operation findEarliestEcEventOfType; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.EcEvent findEarliestEcEventOfType(final String inQcName, final String inEceventTypeDescription, final Object inWorkassignmentGkey) {
        throw new UnsupportedOperationException("findEarliestEcEventOfType needs the host platform");
    }

    /** Host operation findLatestEcEventOfType; not available outside the host platform. */
    public static com.talbero.argo.business.xps.model.EcEvent findLatestEcEventOfType(final String inQcName, final String inEceventTypeDescription, final Object inWorkassignmentGkey) {
        throw new UnsupportedOperationException("findLatestEcEventOfType needs the host platform");
    }

    /** Host operation isAnyEventMatchingWaAndEventType; not available outside the host platform. */
    public static boolean isAnyEventMatchingWaAndEventType(final Long inQcWaGkey, final String inEceventTypeDescription) {
        throw new UnsupportedOperationException("isAnyEventMatchingWaAndEventType needs the host platform");
    }
}
