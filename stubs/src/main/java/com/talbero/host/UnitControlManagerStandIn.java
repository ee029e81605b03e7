package com.talbero.host;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.inventory.business.api.UnitControlManager;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host platform's unit control manager (bean {@code unitControlManager}): the next free slot on a
 * truck's carriage is the lowest slot number from 1 that neither a unit the truck carries (the slot on the carriage of
 * its last known position) nor another of the given instructions (the slot on the carriage of its to-position) holds,
 * as the persistence stand-in's in-memory store says; a chassis's slots follow the host's equipment rules and fail here,
 * as they need the host platform.
 */
public class UnitControlManagerStandIn implements UnitControlManager {

    /** @return the lowest slot on the truck's carriage that no unit it carries and no other given instruction holds */
    @Override
    public Integer getNextPositionSlotOnCarriage(final Che inTruck, final WorkInstruction inWi, final List<WorkInstruction> inTruckWis) {
        final Set<String> taken = new HashSet<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"))) {
            final WorkInstruction carried = (WorkInstruction) found;
            if (carried != inWi && WiMoveStageEnum.CARRY_UNDERWAY.equals(carried.getWiMoveStage()) && inTruck.getCheId() != null
                    && inTruck.getCheId().equals(carried.getMvhsCarryCheIndex()) && carried.getWiUfv() != null
                    && carried.getWiUfv().getUfvLastKnownPosition() != null) {
                taken.add(carried.getWiUfv().getUfvLastKnownPosition().getPosSlotOnCarriage());
            }
        }
        for (WorkInstruction other : inTruckWis) {
            if (other != inWi && other.getWiToPosition() != null) {
                taken.add(other.getWiToPosition().getPosSlotOnCarriage());
            }
        }
        int slot = 1;
        while (taken.contains(String.valueOf(slot))) {
            slot++;
        }
        return slot;
    }

    @Override
    public Integer getNextPositionSlotOnCarriage(final Equipment inChassis, final WorkInstruction inWi, final List<WorkInstruction> inTruckWis) {
        throw new UnsupportedOperationException("getNextPositionSlotOnCarriage of a chassis needs the host platform");
    }
}
