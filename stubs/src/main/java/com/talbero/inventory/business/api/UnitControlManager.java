package com.talbero.inventory.business.api;

import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;

/** Stand-in for the host platform's unit control manager service: only what this module calls. */
public interface UnitControlManager {

    /** @return the next free slot on the truck's carriage for the instruction, given the truck's instructions */
    Integer getNextPositionSlotOnCarriage(Che inTruck, WorkInstruction inWi, List<WorkInstruction> inTruckWis);

    /** @return the next free slot on the chassis for the instruction, given the truck's instructions */
    Integer getNextPositionSlotOnCarriage(Equipment inChassis, WorkInstruction inWi, List<WorkInstruction> inTruckWis);
}
