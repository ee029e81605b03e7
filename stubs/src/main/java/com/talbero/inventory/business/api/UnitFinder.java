package com.talbero.inventory.business.api;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/** Stand-in for the host platform's unit finder service: only what this module calls. */
public interface UnitFinder {

    /** @return the active unit of the equipment in the complex, or null */
    Unit findActiveUnit(Complex inComplex, Equipment inEquipment);

    /** @return the units of the complex that use the equipment */
    Collection<Unit> findAllUnitsUsingEq(Complex inComplex, Equipment inEquipment);

    /** @return the visits at the position */
    List<UnitFacilityVisit> findAllUfvByPosition(LocPosition inPosition);

    /** @return the visits at the position, of active units only where asked */
    List<UnitFacilityVisit> findAllUfvByPosition(LocPosition inPosition, boolean inActiveOnly);

    /** @return the units declared to arrive on the carrier visit */
    List<Unit> findAllUnitsByDeclaredIbCarrier(CarrierVisit inCv);

    /** @return the units declared to leave on the carrier visit */
    List<Unit> findAllUnitsByDeclaredOBCarrier(CarrierVisit inCv);

    /** @return the live visit of the equipment at the facility, or null */
    UnitFacilityVisit findLiveUfvByEquipment(Facility inFacility, Equipment inEquipment);

    /** @return the pre-advised visit of the container at the facility, or null */
    UnitFacilityVisit findPreadvisedUnit(Facility inFacility, Container inContainer);

    /** @return the visits whose id contains the digits */
    SearchResults findUfvByDigits(String inDigits, boolean inActiveOnly, boolean inIncludeDeparted) throws BizViolation;

    /** @return the visits whose id is exactly the digits */
    SearchResults findUfvByExactDigits(String inDigits, boolean inActiveOnly, boolean inIncludeDeparted) throws BizViolation;

    /** @return the visits in the yard whose id contains the digits */
    SearchResults findUfvInYardByDigits(String inDigits, boolean inActiveOnly);

    /** @return the visits at the slot of the carrier visit */
    List<UnitFacilityVisit> findUfvsByCarrierPosition(Serializable inCvGkey, String inSlot);

    /** @return the visits at the carrier position for the move kind */
    List<UnitFacilityVisit> findUfvsByCarrierPosition(WiMoveKindEnum inMoveKind, LocPosition inPosition);

    /** @return the facility visits of the units with the given id, at most the given number (the flag as the host's query takes it) */
    QueryResult doUfvQuery(String inUnitId, int inMaxResults, boolean inFlag);
}
