package com.talbero.inventory.business.units;

import com.talbero.argo.business.atoms.RailConeStatusEnum;
import com.talbero.argo.business.atoms.RestowTypeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.util.Atom;
import com.talbero.inventory.business.atoms.CarrierIncompatibilityReasonEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.UnitVisitStateEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;

import java.io.Serializable;
import java.util.Date;

/** Stand-in for the host platform's persisted fields of a unit facility visit: values kept as set. */
public abstract class UnitFacilityVisitHbr extends HibernatingEntity implements Serializable {

    private Long _ufvGkey;
    private Unit _ufvUnit;
    private Facility _ufvFacility;
    private LocPosition _ufvLastKnownPosition;
    private LocPosition _ufvArrivePosition;
    private CarrierVisit _ufvActualIbCv;
    private CarrierVisit _ufvActualObCv;
    private CarrierVisit _ufvIntendedObCv;
    private CarrierVisit _ufvObCv;
    private String _ufvCasTransactionReference;
    private String _ufvCasUnitReference;
    private Date _ufvDlvTimeAppntmnt;
    private DoorDirectionEnum _ufvDoorDirection;
    private String _ufvEcsUnitReference;
    private Atom _ufvHandlingReason;
    private Long _ufvHousekeepingCurrentScore;
    private String _ufvHousekeepingCurrentSlot;
    private Long _ufvHousekeepingFutureScore;
    private String _ufvHousekeepingFutureSlot;
    private Date _ufvHousekeepingTimeStamp;
    private Boolean _ufvIsAutoCheSuitable;
    private TransferLocationEnum _ufvPreferredTransferLocation;
    private RailConeStatusEnum _ufvRailConeStatus;
    private RestowTypeEnum _ufvRestowType;
    private String _ufvStackingFactor;
    private String _ufvStowFactor;
    private Date _ufvTimeOfLastMove;
    private Date _ufvTimeIn;
    private UfvTransitStateEnum _ufvTransitState;
    private UnitVisitStateEnum _ufvVisitState;
    private YardStowRqmntEnum _ufvYardStowageType;
    private CarrierIncompatibilityReasonEnum _ufvCarrierIncompatibleReason;
    private Boolean _ufvHasActiveAlarm;
    private String _ufvOptimalRailTZSlot;
    private LocPosition _ufvLastYardPosition;

    /** @return the ufv gkey */
    public Long getUfvGkey() {
        return _ufvGkey;
    }

    /** Sets the ufv gkey. */
    public void setUfvGkey(final Long inUfvGkey) {
        _ufvGkey = inUfvGkey;
    }

    /** @return the ufv unit */
    public Unit getUfvUnit() {
        return _ufvUnit;
    }

    /** Sets the ufv unit. */
    protected void setUfvUnit(final Unit inUfvUnit) {
        _ufvUnit = inUfvUnit;
    }

    /** @return the ufv facility */
    public Facility getUfvFacility() {
        return _ufvFacility;
    }

    /** Sets the ufv facility. */
    protected void setUfvFacility(final Facility inUfvFacility) {
        _ufvFacility = inUfvFacility;
    }

    /** @return the ufv last known position */
    public LocPosition getUfvLastKnownPosition() {
        return _ufvLastKnownPosition;
    }

    /** Sets the ufv last known position. */
    protected void setUfvLastKnownPosition(final LocPosition inUfvLastKnownPosition) {
        _ufvLastKnownPosition = inUfvLastKnownPosition;
    }

    /** @return the ufv arrive position */
    public LocPosition getUfvArrivePosition() {
        return _ufvArrivePosition;
    }

    /** Sets the ufv arrive position. */
    protected void setUfvArrivePosition(final LocPosition inUfvArrivePosition) {
        _ufvArrivePosition = inUfvArrivePosition;
    }

    /** @return the ufv actual ib cv */
    public CarrierVisit getUfvActualIbCv() {
        return _ufvActualIbCv;
    }

    /** Sets the ufv actual ib cv. */
    protected void setUfvActualIbCv(final CarrierVisit inUfvActualIbCv) {
        _ufvActualIbCv = inUfvActualIbCv;
    }

    /** @return the ufv actual ob cv */
    public CarrierVisit getUfvActualObCv() {
        return _ufvActualObCv;
    }

    /** Sets the ufv actual ob cv. */
    protected void setUfvActualObCv(final CarrierVisit inUfvActualObCv) {
        _ufvActualObCv = inUfvActualObCv;
    }

    /** @return the ufv intended ob cv */
    public CarrierVisit getUfvIntendedObCv() {
        return _ufvIntendedObCv;
    }

    /** Sets the ufv intended ob cv. */
    protected void setUfvIntendedObCv(final CarrierVisit inUfvIntendedObCv) {
        _ufvIntendedObCv = inUfvIntendedObCv;
    }

    /** @return the ufv ob cv */
    public CarrierVisit getUfvObCv() {
        return _ufvObCv;
    }

    /** Sets the ufv ob cv. */
    protected void setUfvObCv(final CarrierVisit inUfvObCv) {
        _ufvObCv = inUfvObCv;
    }

    /** @return the ufv cas transaction reference */
    public String getUfvCasTransactionReference() {
        return _ufvCasTransactionReference;
    }

    /** Sets the ufv cas transaction reference. */
    protected void setUfvCasTransactionReference(final String inUfvCasTransactionReference) {
        _ufvCasTransactionReference = inUfvCasTransactionReference;
    }

    /** @return the ufv cas unit reference */
    public String getUfvCasUnitReference() {
        return _ufvCasUnitReference;
    }

    /** Sets the ufv cas unit reference. */
    protected void setUfvCasUnitReference(final String inUfvCasUnitReference) {
        _ufvCasUnitReference = inUfvCasUnitReference;
    }

    /** @return the ufv dlv time appntmnt */
    public Date getUfvDlvTimeAppntmnt() {
        return _ufvDlvTimeAppntmnt;
    }

    /** Sets the ufv dlv time appntmnt. */
    protected void setUfvDlvTimeAppntmnt(final Date inUfvDlvTimeAppntmnt) {
        _ufvDlvTimeAppntmnt = inUfvDlvTimeAppntmnt;
    }

    /** @return the ufv door direction */
    public DoorDirectionEnum getUfvDoorDirection() {
        return _ufvDoorDirection;
    }

    /** Sets the ufv door direction. */
    protected void setUfvDoorDirection(final DoorDirectionEnum inUfvDoorDirection) {
        _ufvDoorDirection = inUfvDoorDirection;
    }

    /** @return the ufv ecs unit reference */
    public String getUfvEcsUnitReference() {
        return _ufvEcsUnitReference;
    }

    /** Sets the ufv ecs unit reference. */
    protected void setUfvEcsUnitReference(final String inUfvEcsUnitReference) {
        _ufvEcsUnitReference = inUfvEcsUnitReference;
    }

    /** @return the ufv handling reason */
    public Atom getUfvHandlingReason() {
        return _ufvHandlingReason;
    }

    /** @return the ufv housekeeping current score */
    public Long getUfvHousekeepingCurrentScore() {
        return _ufvHousekeepingCurrentScore;
    }

    /** Sets the ufv housekeeping current score. */
    protected void setUfvHousekeepingCurrentScore(final Long inUfvHousekeepingCurrentScore) {
        _ufvHousekeepingCurrentScore = inUfvHousekeepingCurrentScore;
    }

    /** @return the ufv housekeeping current slot */
    public String getUfvHousekeepingCurrentSlot() {
        return _ufvHousekeepingCurrentSlot;
    }

    /** Sets the ufv housekeeping current slot. */
    protected void setUfvHousekeepingCurrentSlot(final String inUfvHousekeepingCurrentSlot) {
        _ufvHousekeepingCurrentSlot = inUfvHousekeepingCurrentSlot;
    }

    /** @return the ufv housekeeping future score */
    public Long getUfvHousekeepingFutureScore() {
        return _ufvHousekeepingFutureScore;
    }

    /** Sets the ufv housekeeping future score. */
    protected void setUfvHousekeepingFutureScore(final Long inUfvHousekeepingFutureScore) {
        _ufvHousekeepingFutureScore = inUfvHousekeepingFutureScore;
    }

    /** @return the ufv housekeeping future slot */
    public String getUfvHousekeepingFutureSlot() {
        return _ufvHousekeepingFutureSlot;
    }

    /** Sets the ufv housekeeping future slot. */
    protected void setUfvHousekeepingFutureSlot(final String inUfvHousekeepingFutureSlot) {
        _ufvHousekeepingFutureSlot = inUfvHousekeepingFutureSlot;
    }

    /** @return the ufv housekeeping time stamp */
    public Date getUfvHousekeepingTimeStamp() {
        return _ufvHousekeepingTimeStamp;
    }

    /** Sets the ufv housekeeping time stamp. */
    protected void setUfvHousekeepingTimeStamp(final Date inUfvHousekeepingTimeStamp) {
        _ufvHousekeepingTimeStamp = inUfvHousekeepingTimeStamp;
    }

    /** @return the ufv is auto che suitable */
    public Boolean getUfvIsAutoCheSuitable() {
        return _ufvIsAutoCheSuitable;
    }

    /** Sets the ufv is auto che suitable. */
    protected void setUfvIsAutoCheSuitable(final Boolean inUfvIsAutoCheSuitable) {
        _ufvIsAutoCheSuitable = inUfvIsAutoCheSuitable;
    }

    /** @return the ufv preferred transfer location */
    public TransferLocationEnum getUfvPreferredTransferLocation() {
        return _ufvPreferredTransferLocation;
    }

    /** Sets the ufv preferred transfer location. */
    protected void setUfvPreferredTransferLocation(final TransferLocationEnum inUfvPreferredTransferLocation) {
        _ufvPreferredTransferLocation = inUfvPreferredTransferLocation;
    }

    /** @return the ufv rail cone status */
    public RailConeStatusEnum getUfvRailConeStatus() {
        return _ufvRailConeStatus;
    }

    /** Sets the ufv rail cone status. */
    protected void setUfvRailConeStatus(final RailConeStatusEnum inUfvRailConeStatus) {
        _ufvRailConeStatus = inUfvRailConeStatus;
    }

    /** @return the ufv restow type */
    public RestowTypeEnum getUfvRestowType() {
        return _ufvRestowType;
    }

    /** Sets the ufv restow type. */
    protected void setUfvRestowType(final RestowTypeEnum inUfvRestowType) {
        _ufvRestowType = inUfvRestowType;
    }

    /** @return the ufv stacking factor */
    public String getUfvStackingFactor() {
        return _ufvStackingFactor;
    }

    /** Sets the ufv stacking factor. */
    protected void setUfvStackingFactor(final String inUfvStackingFactor) {
        _ufvStackingFactor = inUfvStackingFactor;
    }

    /** @return the ufv stow factor */
    public String getUfvStowFactor() {
        return _ufvStowFactor;
    }

    /** Sets the ufv stow factor. */
    protected void setUfvStowFactor(final String inUfvStowFactor) {
        _ufvStowFactor = inUfvStowFactor;
    }

    /** @return the ufv time of last move */
    public Date getUfvTimeOfLastMove() {
        return _ufvTimeOfLastMove;
    }

    /** Sets the ufv time of last move. */
    protected void setUfvTimeOfLastMove(final Date inUfvTimeOfLastMove) {
        _ufvTimeOfLastMove = inUfvTimeOfLastMove;
    }

    /** Sets the ufv time in. */
    protected void setUfvTimeIn(final Date inUfvTimeIn) {
        _ufvTimeIn = inUfvTimeIn;
    }

    /** @return the ufv transit state */
    public UfvTransitStateEnum getUfvTransitState() {
        return _ufvTransitState;
    }

    /** Sets the ufv transit state. */
    protected void setUfvTransitState(final UfvTransitStateEnum inUfvTransitState) {
        _ufvTransitState = inUfvTransitState;
    }

    /** @return the ufv visit state */
    public UnitVisitStateEnum getUfvVisitState() {
        return _ufvVisitState;
    }

    /** Sets the ufv visit state. */
    protected void setUfvVisitState(final UnitVisitStateEnum inUfvVisitState) {
        _ufvVisitState = inUfvVisitState;
    }

    /** @return the ufv yard stowage type */
    public YardStowRqmntEnum getUfvYardStowageType() {
        return _ufvYardStowageType;
    }

    /** Sets the ufv yard stowage type. */
    protected void setUfvYardStowageType(final YardStowRqmntEnum inUfvYardStowageType) {
        _ufvYardStowageType = inUfvYardStowageType;
    }

    /** @return the ufv carrier incompatible reason */
    public CarrierIncompatibilityReasonEnum getUfvCarrierIncompatibleReason() {
        return _ufvCarrierIncompatibleReason;
    }

    /** Sets the ufv carrier incompatible reason. */
    protected void setUfvCarrierIncompatibleReason(final CarrierIncompatibilityReasonEnum inUfvCarrierIncompatibleReason) {
        _ufvCarrierIncompatibleReason = inUfvCarrierIncompatibleReason;
    }

    /** @return the ufv has active alarm */
    public Boolean getUfvHasActiveAlarm() {
        return _ufvHasActiveAlarm;
    }

    /** Sets the ufv has active alarm. */
    protected void setUfvHasActiveAlarm(final Boolean inUfvHasActiveAlarm) {
        _ufvHasActiveAlarm = inUfvHasActiveAlarm;
    }

    /** Sets the ufv optimal rail tzslot. */
    protected void setUfvOptimalRailTZSlot(final String inUfvOptimalRailTZSlot) {
        _ufvOptimalRailTZSlot = inUfvOptimalRailTZSlot;
    }

    /** @return the ufv last yard position */
    public LocPosition getUfvLastYardPosition() {
        return _ufvLastYardPosition;
    }

    /** Sets the ufv last yard position. */
    protected void setUfvLastYardPosition(final LocPosition inUfvLastYardPosition) {
        _ufvLastYardPosition = inUfvLastYardPosition;
    }

    /** @return the primary key: the gkey */
    @Override
    public Serializable getPrimaryKey() {
        return _ufvGkey;
    }
}
