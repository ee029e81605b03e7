package com.talbero.host;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.UnitVisitStateEnum;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitEquipment;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Stand-in for the host platform's unit finder (bean {@code unitFinder}): units and their facility visits are looked up
 * in the persistence stand-in's in-memory store by complex, equipment, unit id and carrier slot; finding by position,
 * by move kind or through the host's unit query follows the host's inventory rules and fails here, as it needs the
 * host platform.
 */
public class UnitFinderStandIn implements UnitFinder {

    /** @return the stored unit of the complex whose primary equipment is the given one and that has an active visit, or null */
    @Override
    @Nullable
    public Unit findActiveUnit(final Complex inComplex, final Equipment inEquipment) {
        for (Unit unit : findUnits()) {
            if (Objects.equals(inComplex, unit.getUnitComplex()) && Objects.equals(inEquipment, unit.getPrimaryEq())
                    && unit.getUnitActiveUfvNowActive() != null) {
                return unit;
            }
        }
        return null;
    }

    /** @return the stored units of the complex that carry the equipment */
    @Override
    public Collection<Unit> findAllUnitsUsingEq(final Complex inComplex, final Equipment inEquipment) {
        List<Unit> found = new ArrayList<>();
        for (Unit unit : findUnits()) {
            if (Objects.equals(inComplex, unit.getUnitComplex())) {
                for (UnitEquipment ue : unit.getUnitUeSet()) {
                    if (Objects.equals(inEquipment, ue.getUeEquipment())) {
                        found.add(unit);
                        break;
                    }
                }
            }
        }
        return found;
    }

    @Override
    public List<UnitFacilityVisit> findAllUfvByPosition(final LocPosition inPosition) {
        throw needsHost("findAllUfvByPosition");
    }

    @Override
    public List<UnitFacilityVisit> findAllUfvByPosition(final LocPosition inPosition, final boolean inActiveOnly) {
        throw needsHost("findAllUfvByPosition");
    }

    @Override
    public List<Unit> findAllUnitsByDeclaredIbCarrier(final CarrierVisit inCv) {
        throw needsHost("findAllUnitsByDeclaredIbCarrier");
    }

    @Override
    public List<Unit> findAllUnitsByDeclaredOBCarrier(final CarrierVisit inCv) {
        throw needsHost("findAllUnitsByDeclaredOBCarrier");
    }

    /** @return the stored active visit at the facility of the unit whose primary equipment is the given one, or null */
    @Override
    @Nullable
    public UnitFacilityVisit findLiveUfvByEquipment(final Facility inFacility, final Equipment inEquipment) {
        for (UnitFacilityVisit ufv : findUfvs(inUfv -> UnitVisitStateEnum.ACTIVE.equals(inUfv.getUfvVisitState())
                && Objects.equals(inFacility, inUfv.getUfvFacility()) && inUfv.getUfvUnit() != null
                && Objects.equals(inEquipment, inUfv.getUfvUnit().getPrimaryEq()))) {
            return ufv;
        }
        return null;
    }

    @Override
    public UnitFacilityVisit findPreadvisedUnit(final Facility inFacility, final Container inContainer) {
        throw needsHost("findPreadvisedUnit");
    }

    /** @return the keys of the stored visits whose unit id contains the digits (active ones only, departed ones only where asked) */
    @Override
    public SearchResults findUfvByDigits(final String inDigits, final boolean inActiveOnly, final boolean inIncludeDeparted) {
        return keysOf(findUfvs(inUfv -> unitIdOf(inUfv) != null && unitIdOf(inUfv).contains(inDigits)
                && isWanted(inUfv, inActiveOnly, inIncludeDeparted)));
    }

    /** @return the keys of the stored visits whose unit id is the digits (active ones only, departed ones only where asked) */
    @Override
    public SearchResults findUfvByExactDigits(final String inDigits, final boolean inActiveOnly, final boolean inIncludeDeparted) {
        return keysOf(findUfvs(inUfv -> Objects.equals(inDigits, unitIdOf(inUfv)) && isWanted(inUfv, inActiveOnly, inIncludeDeparted)));
    }

    /** @return the keys of the stored visits in the yard whose unit id contains the digits (active ones only where asked) */
    @Override
    public SearchResults findUfvInYardByDigits(final String inDigits, final boolean inActiveOnly) {
        return keysOf(findUfvs(inUfv -> UfvTransitStateEnum.S40_YARD.equals(inUfv.getUfvTransitState()) && unitIdOf(inUfv) != null
                && unitIdOf(inUfv).contains(inDigits) && isWanted(inUfv, inActiveOnly, true)));
    }

    /** @return the stored visits last known at the slot of the carrier visit with the given key */
    @Override
    public List<UnitFacilityVisit> findUfvsByCarrierPosition(final Serializable inCvGkey, final String inSlot) {
        return findUfvs(inUfv -> inUfv.getUfvLastKnownPosition() != null && Objects.equals(inCvGkey, inUfv.getUfvLastKnownPosition().getPosLocGkey())
                && Objects.equals(inSlot, inUfv.getUfvLastKnownPosition().getPosSlot()));
    }

    @Override
    public List<UnitFacilityVisit> findUfvsByCarrierPosition(final WiMoveKindEnum inMoveKind, final LocPosition inPosition) {
        throw needsHost("findUfvsByCarrierPosition");
    }

    @Override
    public QueryResult doUfvQuery(final String inUnitId, final int inMaxResults, final boolean inFlag) {
        throw needsHost("doUfvQuery");
    }

    private static boolean isWanted(final UnitFacilityVisit inUfv, final boolean inActiveOnly, final boolean inIncludeDeparted) {
        return (!inActiveOnly || UnitVisitStateEnum.ACTIVE.equals(inUfv.getUfvVisitState()))
                && (inIncludeDeparted || !UnitVisitStateEnum.DEPARTED.equals(inUfv.getUfvVisitState()));
    }

    @Nullable
    private static String unitIdOf(final UnitFacilityVisit inUfv) {
        return inUfv.getUfvUnit() == null ? null : inUfv.getUfvUnit().getUnitId();
    }

    private static SearchResults keysOf(final List<UnitFacilityVisit> inUfvs) {
        List<Serializable> keys = new ArrayList<>();
        for (UnitFacilityVisit ufv : inUfvs) {
            keys.add(ufv.getUfvGkey());
        }
        return new SearchResults(keys);
    }

    private static List<Unit> findUnits() {
        List<Unit> units = new ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("Unit"))) {
            units.add((Unit) found);
        }
        return units;
    }

    private static List<UnitFacilityVisit> findUfvs(final Predicate<UnitFacilityVisit> inWanted) {
        List<UnitFacilityVisit> ufvs = new ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("UnitFacilityVisit"))) {
            if (inWanted.test((UnitFacilityVisit) found)) {
                ufvs.add((UnitFacilityVisit) found);
            }
        }
        return ufvs;
    }

    private static UnsupportedOperationException needsHost(final String inMethod) {
        return new UnsupportedOperationException(inMethod + " needs the host platform");
    }
}
