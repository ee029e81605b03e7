package com.talbero.inventory.business.api;

import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.reference.ScopedBizUnit;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.atoms.EqUnitRoleEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.LoadDischargeTransactionInfo;
import com.talbero.inventory.business.units.MoveInfoBean;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's unit manager service: only what this module calls. */
public interface UnitManager {

    /** @return a new containerized unit's visit */
    UnitFacilityVisit createContainerizedUnit(Object inBooking, Facility inFacility, CarrierVisit inIbCv, CarrierVisit inObCv,
                                              Equipment inEquipment, Object inLineOperator, Object inFreightKind, Object inNotes) throws BizViolation;

    /** @return a new unit born in the yard at the facility */
    UnitFacilityVisit createYardBornUnit(Facility inFacility, Equipment inEquipment, String inSlot, String inNotes) throws BizViolation;

    /** Attaches the equipment with the id to the unit in the role. */
    void attachEquipment(Unit inUnit, String inEqId, EqUnitRoleEnum inRole) throws BizViolation;

    /** Moves the visit's unit out of the way to the bin. */
    void bumpUnit(UnitFacilityVisit inUfv, String inBinName) throws BizViolation;

    /** Moves the visit's unit out of the way to the bin, at the operational position. */
    void bumpUnit(UnitFacilityVisit inUfv, String inBinName, String inOperationalPosId) throws BizViolation;

    /** Loads the visit's unit onto the outbound carrier visit at the slot, with the door direction. */
    void loadUnitToOutboundVisit(UnitFacilityVisit inUfv, CarrierVisit inCv, MoveInfoBean inMoveInfo, String inSlot, String inDoorDirection) throws BizViolation;

    /** Marks the visit's discharge as misidentified. */
    void markDischargeMisidentified(UnitFacilityVisit inUfv) throws BizViolation;

    /** Records a yard move of the visit to the slot, with the notes. */
    void recordUnitYardMove(UnitFacilityVisit inUfv, String inSlot, String inNotes) throws BizViolation;

    /** Divorces the attached unit from the primary one. */
    void divorceRequest(Serializable inPrimaryUyvGkey, String inYardPosition) throws BizViolation;

    /** @return the stow-plan visit of the container on the carrier visit for the line at the facility, made when there is none */
    UnitFacilityVisit findOrCreateStowplanUnit(Container inContainer, CarrierVisit inCv, ScopedBizUnit inLineOperator, Facility inFacility) throws BizViolation;

    /** @return the active visit of the unit with the id, or null */
    UnitFacilityVisit findActiveUfvForUnitDigits(String inUnitId) throws BizViolation;

    /** @return whether the unit may go to a rack */
    boolean isUnitRackSuitable(UnitFacilityVisit inUfv, Map<String, Object> inProperties);

    /** Loads the unit of the transaction. */
    void loadUnit(LoadDischargeTransactionInfo inInfo) throws BizViolation;

    /** Marries the attached unit to the primary one. */
    void marryRequest(Serializable inPrimaryUyvGkey, Serializable inAttachedUyvGkey) throws BizViolation;

    /** Marries the attached unit to the primary one at the slot index. */
    void marryRequest(Serializable inPrimaryUyvGkey, Serializable inAttachedUyvGkey, String inSlotIndex) throws BizViolation;

    /** Purges the unit with the id. */
    void purgeUnit(String inUnitId);

    /** Purges the unit. */
    void purgeUnit(Unit inUnit);

    /** Records an automated yard move of the visit to the position. */
    void recordAutomatedUnitYardMove(UnitFacilityVisit inUfv, LocPosition inPosition);

    /** Records an automated yard move of the visit to the slot, with the orientation and operational position id. */
    void recordAutomatedUnitYardMove(UnitFacilityVisit inUfv, String inSlot, String inOrientation, String inOperationalPosId);

    /** Rectifies the visit. */
    void rectifyUfv(UnitFacilityVisit inUfv, RectifyParms inParms) throws BizViolation;

    /** @return the problems of marrying the attached unit to the primary one */
    MessageCollector validateMarryRequest(Serializable inPrimaryUyvGkey, Serializable inAttachedUyvGkey) throws BizViolation;

    /** Undoes the twinning of the instructions. */
    void deTwinWis(List<WorkInstruction> inWis) throws BizViolation;
}
