package com.talbero.yard.business.api;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.yard.business.atoms.CraneSlotTypeEnum;
import com.talbero.yard.business.model.CraneSlotOccupant;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the host platform's manager of crane slot occupants: only what this module calls. */
public interface ICraneInventoryManager {

    /** @return the slots whose position bin has the given key */
    List<CraneSlotOccupant> findByBin(Long inBinGkey);

    /** @return the slot with the given operational position id, or null */
    CraneSlotOccupant findByOpsPosId(String inOpsPosId);

    /** @return the slots of the point of work of the given type (all types for null) */
    List<CraneSlotOccupant> findByPowAndSlotType(Long inPowGkey, CraneSlotTypeEnum inSlotType);

    /** @return the slot holding the unit with the given id, or null */
    CraneSlotOccupant findByUnitId(String inUnitId);

    /** @return the slot holding the unit with the given reference, or null */
    CraneSlotOccupant findByUnitRef(String inUnitRef);

    /** @return the slot of the point of work with the operational position id, made when there is none */
    CraneSlotOccupant findOrCreate(Serializable inPowGkey, String inOpsPosId, CraneSlotTypeEnum inSlotType, LocPosition inPosition, String inLinkedPositions);

    /** Updates the slots for the blocked status of the stack status with the given key. */
    void updateForBlockedStatus(Long inStackStatusGkey);

    /** Updates the slots for the equipment-control event with the given key. */
    void updateForEcEvent(Long inEcEventGkey);

    /** Updates the slots for the position of the unit facility visit with the given key. */
    void updateForUfvPos(Long inUfvGkey, String inOpsPosId);

    /** @return the slot holding the unit facility visit with the given key, or null */
    CraneSlotOccupant findByUfvGkey(Long inUfvGkey);
}
