package com.talbero.host;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.yard.business.api.ICraneInventoryManager;
import com.talbero.yard.business.atoms.CraneSlotTypeEnum;
import com.talbero.yard.business.model.CraneSlotOccupant;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Stand-in for the host platform's manager of crane slot occupants (bean {@code craneInventoryManager}): slots are
 * looked up in the persistence stand-in's in-memory store by bin, operational position, point of work, slot type and
 * occupant, and a missing slot of a point of work is stored there when asked for; updating the occupants for events,
 * blocked stacks and unit moves follows the host's crane inventory rules and fails here, as it needs the host platform.
 */
public class CraneInventoryManagerStandIn implements ICraneInventoryManager {

    /** @return the stored slots whose position bin has the key */
    @Override
    public List<CraneSlotOccupant> findByBin(final Long inBinGkey) {
        return findSlots(inSlot -> Objects.equals(inBinGkey, inSlot.getCsoPositionBin()));
    }

    /** @return the stored slot with the operational position id, or null */
    @Override
    @Nullable
    public CraneSlotOccupant findByOpsPosId(final String inOpsPosId) {
        return first(findSlots(inSlot -> Objects.equals(inOpsPosId, inSlot.getCsoOperationalPosId())));
    }

    /** @return the stored slots of the point of work of the type (of all types for null) */
    @Override
    public List<CraneSlotOccupant> findByPowAndSlotType(final Long inPowGkey, final CraneSlotTypeEnum inSlotType) {
        return findSlots(inSlot -> Objects.equals(inPowGkey, inSlot.getCsoPowGkey()) && (inSlotType == null || inSlotType.equals(inSlot.getCsoSlotType())));
    }

    /** @return the stored slot holding the unit with the id, or null */
    @Override
    @Nullable
    public CraneSlotOccupant findByUnitId(final String inUnitId) {
        return first(findSlots(inSlot -> inUnitId != null && inUnitId.equals(inSlot.getCsoUnitId())));
    }

    /** @return the stored slot holding the unit with the reference, or null */
    @Override
    @Nullable
    public CraneSlotOccupant findByUnitRef(final String inUnitRef) {
        return first(findSlots(inSlot -> inUnitRef != null && inUnitRef.equals(inSlot.getCsoUnitReference())));
    }

    /**
     * @return the stored slot of the point of work with the operational position id; when there is none, a new empty slot
     * of the type, in the yard of the point of work and the bin of the position, is stored and returned
     */
    @Override
    public CraneSlotOccupant findOrCreate(final Serializable inPowGkey, final String inOpsPosId, final CraneSlotTypeEnum inSlotType,
                                          final LocPosition inPosition, final String inLinkedPositions) {
        CraneSlotOccupant found = first(findSlots(inSlot -> Objects.equals(inPowGkey, inSlot.getCsoPowGkey())
                && Objects.equals(inOpsPosId, inSlot.getCsoOperationalPosId())));
        if (found != null) {
            return found;
        }
        PointOfWork pow = HibernateApi.getInstance().get(PointOfWork.class, inPowGkey);
        CraneSlotOccupant slot = new CraneSlotOccupant(inOpsPosId, pow == null ? null : pow.getPointofworkYard(), (Long) inPowGkey, inSlotType,
                                                       inLinkedPositions);
        slot.setCsoPositionBin(inPosition == null ? null : inPosition.getPosBinGkey());
        HibernateApi.getInstance().save(slot);
        return slot;
    }

    @Override
    public void updateForBlockedStatus(final Long inStackStatusGkey) {
        throw needsHost("updateForBlockedStatus");
    }

    @Override
    public void updateForEcEvent(final Long inEcEventGkey) {
        throw needsHost("updateForEcEvent");
    }

    @Override
    public void updateForUfvPos(final Long inUfvGkey, final String inOpsPosId) {
        throw needsHost("updateForUfvPos");
    }

    /** @return the stored slot holding the unit facility visit with the key, or null */
    @Override
    @Nullable
    public CraneSlotOccupant findByUfvGkey(final Long inUfvGkey) {
        return first(findSlots(inSlot -> inUfvGkey != null && inUfvGkey.equals(inSlot.getCsoUfvGkey())));
    }

    @Nullable
    private static CraneSlotOccupant first(final List<CraneSlotOccupant> inSlots) {
        return inSlots.isEmpty() ? null : inSlots.get(0);
    }

    private static List<CraneSlotOccupant> findSlots(final Predicate<CraneSlotOccupant> inWanted) {
        List<CraneSlotOccupant> slots = new ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("CraneSlotOccupant"))) {
            if (inWanted.test((CraneSlotOccupant) found)) {
                slots.add((CraneSlotOccupant) found);
            }
        }
        return slots;
    }

    private static UnsupportedOperationException needsHost(final String inMethod) {
        return new UnsupportedOperationException(inMethod + " needs the host platform");
    }
}
