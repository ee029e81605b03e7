package com.talbero.inventory.business.units;

import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.RailConeStatusEnum;
import com.talbero.argo.business.atoms.RestowTypeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.argo.business.model.Yard;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InvField;
import com.talbero.inventory.business.api.RectifyParms;
import com.talbero.inventory.business.atoms.CarrierIncompatibilityReasonEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host platform's unit facility visit: only what this module calls. A visit has a yard visit per
 * yard; its work instructions are those of its yard visits.
 */
public class UnitFacilityVisit extends UnitFacilityVisitHbr {

    private final List<UnitYardVisit> _ufvUyvList = new ArrayList<>();
    private final Set _ufvAlarms = new LinkedHashSet();

    /** Creates an empty visit. */
    public UnitFacilityVisit() {
    }

    /** @return the stored visit with the given key, or null */
    @Nullable
    public static UnitFacilityVisit hydrate(@Nullable final Serializable inKey) {
        return HibernateApi.getInstance().get(UnitFacilityVisit.class, inKey);
    }

    /** @return the yard visits */
    public List<UnitYardVisit> getUfvUyvList() {
        return _ufvUyvList;
    }

    /** @return the alarms of the visit */
    public Set getUfvAlarms() {
        return _ufvAlarms;
    }

    /** @return the yard visit of the given yard, made when there is none */
    public UnitYardVisit getUyvForYard(@Nullable final Yard inYard) {
        for (UnitYardVisit uyv : _ufvUyvList) {
            if (uyv.getUyvYard() == inYard || inYard != null && uyv.getUyvYard() != null
                    && inYard.getYrdGkey() != null && inYard.getYrdGkey().equals(uyv.getUyvYard().getYrdGkey())) {
                return uyv;
            }
        }
        UnitYardVisit uyv = new UnitYardVisit();
        uyv.setUyvUfv(this);
        uyv.setUyvYard(inYard);
        _ufvUyvList.add(uyv);
        return uyv;
    }

    /** @return the work instructions of all yard visits by move number */
    private List<WorkInstruction> allWis() {
        List<WorkInstruction> wis = new ArrayList<>();
        for (UnitYardVisit uyv : _ufvUyvList) {
            wis.addAll(uyv.getSortedMoveChain());
        }
        return wis;
    }

    /** @return the incomplete work instructions */
    public List<WorkInstruction> getCurrentWiList() {
        return getCurrentWiList(false);
    }

    /** @return the incomplete work instructions, and the complete ones too where asked */
    public List<WorkInstruction> getCurrentWiList(final boolean inIncludeComplete) {
        List<WorkInstruction> wis = new ArrayList<>();
        for (WorkInstruction wi : allWis()) {
            if (inIncludeComplete || !wi.isWiMoveComplete()) {
                wis.add(wi);
            }
        }
        return wis;
    }

    /** @return the first incomplete work instruction, or null */
    @Nullable
    public WorkInstruction getNextWorkInstruction() {
        for (WorkInstruction wi : allWis()) {
            if (!wi.isWiMoveComplete()) {
                return wi;
            }
        }
        return null;
    }

    /** @return the last work instruction, or null */
    @Nullable
    public WorkInstruction getLastWorkInstruction() {
        List<WorkInstruction> wis = allWis();
        return wis.isEmpty() ? null : wis.get(wis.size() - 1);
    }

    /** @return the destination of the last work instruction, or null */
    @Nullable
    public LocPosition getFinalPlannedPosition() {
        WorkInstruction last = getLastWorkInstruction();
        return last == null ? null : last.getWiToPosition();
    }

    /** @return the unit's basic length */
    @Nullable
    public EquipBasicLengthEnum getBasicLength() {
        return getUfvUnit() == null ? null : getUfvUnit().getBasicLength();
    }

    /** @return the id of the unit's primary equipment, else the unit id */
    @Nullable
    public String getPrimaryEqId() {
        Unit unit = getUfvUnit();
        if (unit == null) {
            return null;
        }
        return unit.getPrimaryEq() != null && unit.getPrimaryEq().getEqIdFull() != null ? unit.getPrimaryEq().getEqIdFull() : unit.getUnitId();
    }

    /** @return the inbound carrier visit */
    @Nullable
    public CarrierVisit getInboundCarrierVisit() {
        return getUfvActualIbCv();
    }

    /** @return the last yard position */
    @Nullable
    public LocPosition getLastYardPosition() {
        return getUfvLastYardPosition();
    }

    /** @return the yard bin of the last yard position */
    @Nullable
    public AbstractBin getResidingYardBlock() {
        return getUfvLastYardPosition() == null ? null : getUfvLastYardPosition().getPosBin();
    }

    /** @return the last known position where it is on a truck, else null */
    @Nullable
    public LocPosition getTruckPositionIfAvailable() {
        LocPosition pos = getUfvLastKnownPosition();
        return pos != null && LocTypeEnum.TRUCK.equals(pos.getPosLocType()) ? pos : null;
    }

    /** @return whether the transit state allows a discharge: inbound or at the EC in */
    public boolean isDischargeableTransitState() {
        return UfvTransitStateEnum.S20_INBOUND.equals(getUfvTransitState()) || UfvTransitStateEnum.S30_ECIN.equals(getUfvTransitState());
    }

    /** @return whether the unit goes straight to a truck: no yard position and the next move a delivery */
    public boolean isDirectDelivery() {
        WorkInstruction next = getNextWorkInstruction();
        return getUfvLastYardPosition() == null && next != null && next.isGateDelivery();
    }

    /** @return whether the unit is an empty without an outbound carrier */
    public boolean treatAsFlexLoadEmpty() {
        return getUfvUnit() != null && FreightKindEnum.MTY.equals(getUfvUnit().getUnitFreightKind()) && getUfvActualObCv() == null;
    }

    /** @return the incompatibility of the unit with the carrier at the given position: the one recorded, else none */
    public CarrierIncompatibilityReasonEnum checkIncompatibilityForLoad(@Nullable final UnitFacilityVisit inUfv, @Nullable final LocPosition inPosition) {
        CarrierIncompatibilityReasonEnum reason = inUfv == null ? null : inUfv.getUfvCarrierIncompatibleReason();
        return reason == null ? CarrierIncompatibilityReasonEnum.NONE : reason;
    }

    /** @return the values of this visit's main fields */
    public ValueObject getValueObject() {
        ValueObject vao = new ValueObject("UnitFacilityVisit");
        vao.setFieldValue(InvField.UFV_GKEY, getUfvGkey());
        return vao;
    }

    /** Clears the identification references. */
    public void clearCasIdentificationInfo() {
        setUfvCasTransactionReference(null);
        setUfvCasUnitReference(null);
    }

    /** Sets the last known position, and the last yard position where it is in the yard. */
    public void updateLastKnownPosition(@Nullable final LocPosition inPosition, @Nullable final Date inTime) {
        setUfvLastKnownPosition(inPosition);
        setUfvTimeOfLastMove(inTime == null ? new Date() : inTime);
        if (inPosition != null && LocTypeEnum.YARD.equals(inPosition.getPosLocType())) {
            setUfvLastYardPosition(inPosition);
        }
    }

    /** Sets the last known position of the cargo. */
    public void updateLastKnownPositionForCargo(@Nullable final LocPosition inPosition) {
        updateLastKnownPosition(inPosition, null);
    }

    /** Moves the unit to the position; the move's details, where given, give its time. */
    public void move(@Nullable final LocPosition inPosition, @Nullable final MoveInfoBean inMoveInfo) {
        updateLastKnownPosition(inPosition, inMoveInfo == null || inMoveInfo.getMoveTime() == null ? new Date() : inMoveInfo.getMoveTime());
    }

    /** Sets the transit state from the last known position: in the yard, loaded onto the outbound carrier, else inbound. The flag (whether to record an event) has no effect here. */
    public void updateUfvTransitState(final boolean inRecordEvent) {
        LocPosition pos = getUfvLastKnownPosition();
        if (pos == null) {
            return;
        }
        if (LocTypeEnum.YARD.equals(pos.getPosLocType())) {
            setUfvTransitState(UfvTransitStateEnum.S40_YARD);
        } else if (getUfvActualObCv() != null && getUfvActualObCv().getCvGkey() != null
                && getUfvActualObCv().getCvGkey().equals(pos.getPosLocGkey())) {
            setUfvTransitState(UfvTransitStateEnum.S60_LOADED);
        } else {
            setUfvTransitState(UfvTransitStateEnum.S20_INBOUND);
        }
    }

    /** Moves the unit to the slot of the thread's yard. */
    public void updateYardSlot(final String inSlot) throws BizViolation {
        Yard yard = ContextHelper.getThreadYard();
        updateLastKnownPosition(LocPosition.createLocPosition(LocTypeEnum.YARD, yard == null ? null : yard.getYrdId(),
                yard == null ? null : yard.getYrdGkey(), inSlot, null), new Date());
    }

    /** @return the stow factor */
    @Nullable
    public String obtainUfvStowFactor() {
        return getUfvStowFactor();
    }

    /** @return the details of the actual inbound carrier visit */
    @Nullable
    public VisitDetails getCvCvd() {
        return getUfvActualIbCv() == null ? null : getUfvActualIbCv().getCvCvd();
    }

    /** Sets whether an alarm is active. */
    public void updateHasActiveAlarm(@Nullable final Boolean inHasActiveAlarm) {
        setUfvHasActiveAlarm(inHasActiveAlarm);
    }

    /** Corrects the unit's position without a move; the flag is whether to record an event, unused here. */
    public void correctPosition(@Nullable final LocPosition inPosition, @Nullable final Boolean inRecordEvent) throws BizViolation {
        setUfvLastKnownPosition(inPosition);
        if (inPosition != null && LocTypeEnum.YARD.equals(inPosition.getPosLocType())) {
            setUfvLastYardPosition(inPosition);
        }
    }

    /** Moves the unit to the position at the given time, or corrects its position without a time. */
    public void moveOrCorrectPosition(@Nullable final LocPosition inPosition, @Nullable final Date inTime) throws BizViolation {
        if (inTime != null) {
            updateLastKnownPosition(inPosition, inTime);
        } else {
            correctPosition(inPosition, Boolean.FALSE);
        }
    }

    /** Places the unit at the position as part of a discharge, and takes the instruction's position there. */
    public void doPartialDischarge(@Nullable final LocPosition inPosition, @Nullable final WorkInstruction inWi) {
        move(inPosition, null);
        if (inWi != null) {
            inWi.updateWiPosition(inPosition);
        }
    }

    /** Applies the corrections given. */
    public void rectify(final RectifyParms inParms) {
        if (inParms.getUfvTransitState() != null) {
            setUfvTransitState(inParms.getUfvTransitState());
        }
        if (inParms.getPosition() != null) {
            updateLastKnownPosition(inParms.getPosition(), null);
        }
    }

    /** Sets the preferred transfer location. */
    public void setTransferLocation(@Nullable final TransferLocationEnum inLocation) {
        setUfvPreferredTransferLocation(inLocation);
    }

    /** Sets the actual inbound carrier visit. */
    public void updateActualIbCv(@Nullable final CarrierVisit inCv) {
        setUfvActualIbCv(inCv);
    }

    /** Sets the delivery appointment time. */
    public void updateAppointmentTime(@Nullable final Date inTime) {
        setUfvDlvTimeAppntmnt(inTime);
    }

    /** Sets the arrival position. */
    public void updateArrivePosition(@Nullable final LocPosition inPosition) {
        setUfvArrivePosition(inPosition);
    }

    /** Sets the door direction. */
    public void updateCurrentDoorDir(@Nullable final DoorDirectionEnum inDoorDirection) {
        setUfvDoorDirection(inDoorDirection);
    }

    /** Sets the equipment-control unit reference. */
    public void updateEcsUnitReference(@Nullable final String inReference) {
        setUfvEcsUnitReference(inReference);
    }

    /** Sets the outbound carrier visit to the one with the given key. */
    public void setUfvObCv(@Nullable final Long inCvGkey) {
        setUfvObCv(inCvGkey == null ? null : CarrierVisit.hydrate(inCvGkey));
    }

    /** Sets the intended outbound carrier visit. */
    public void updateObCv(@Nullable final CarrierVisit inCv) {
        setUfvIntendedObCv(inCv);
        setUfvObCv(inCv);
    }

    /** Sets the rail cone status. */
    public void updateRailConeStatus(@Nullable final RailConeStatusEnum inStatus) {
        setUfvRailConeStatus(inStatus);
    }

    /** Sets the identification transaction reference. */
    public void updateUfvCasTransactionReference(@Nullable final String inReference) {
        setUfvCasTransactionReference(inReference);
    }

    /** Sets the restow type. */
    public void updateUfvRestowType(@Nullable final RestowTypeEnum inType) {
        setUfvRestowType(inType);
    }

    /** Sets the time in. */
    public void updateUfvTimeIn(@Nullable final Date inTime) {
        setUfvTimeIn(inTime);
    }

    /** Sets the optimal rail transfer-zone slot. */
    public void updateUfvOptimalRailTZSlot(@Nullable final String inSlot) {
        setUfvOptimalRailTZSlot(inSlot);
    }

    @Override
    public String toString() {
        return "UFV[" + getUfvGkey() + " " + getPrimaryEqId() + "]";
    }
}
