package com.talbero.host;

import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.yard.business.api.IYardInventoryFinder;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's finder of yard inventory (bean {@code yardInventoryFinder}): the facility visits in
 * yard bins are looked up in the persistence stand-in's in-memory store by the bin of their last known position; tiers
 * of stacks, the work instructions of bins and what is visible in a time frame follow the host's yard inventory rules
 * and fail here, as they need the host platform.
 */
public class YardInventoryFinderStandIn implements IYardInventoryFinder {

    /** @return the keys of the stored visits in the yard whose last known position is in one of the bins */
    @Override
    public List<Serializable> findUfvKeysListForYardBin(final List<Serializable> inBinKeys) {
        List<Serializable> keys = new ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("UnitFacilityVisit"))) {
            UnitFacilityVisit ufv = (UnitFacilityVisit) found;
            if (UfvTransitStateEnum.S40_YARD.equals(ufv.getUfvTransitState()) && ufv.getUfvLastKnownPosition() != null
                    && inBinKeys.contains(ufv.getUfvLastKnownPosition().getPosBinGkey())) {
                keys.add(ufv.getUfvGkey());
            }
        }
        return keys;
    }

    @Override
    public List<UnitFacilityVisit> findUfvsListForYardStackAboveTier(final Serializable inStackGkey, final int inTier) {
        throw needsHost("findUfvsListForYardStackAboveTier");
    }

    @Override
    public List<UnitFacilityVisit> findUfvsListForYardStackAboveTier(final YardStack inStack, final int inTier) {
        throw needsHost("findUfvsListForYardStackAboveTier");
    }

    @Override
    public List<Serializable> findWiGkeysListForYardBins(final List<Serializable> inBinKeys, final boolean inFlag) {
        throw needsHost("findWiGkeysListForYardBins");
    }

    @Override
    public long getTopOccupiedTierInStack(final Serializable inStackGkey, final TimeFrame inTimeFrame) {
        throw needsHost("getTopOccupiedTierInStack");
    }

    @Override
    public long getTopOccupiedTierInStackForUnitFacilityVisit(final Serializable inStackGkey, final TimeFrame inTimeFrame) {
        throw needsHost("getTopOccupiedTierInStackForUnitFacilityVisit");
    }

    @Override
    public List<IPositionable> findVisiblePositionablesForYardBins(final List<Serializable> inBinGkeys, final TimeFrame inTimeFrame,
                                                                   final MetafieldIdList inFields) {
        throw needsHost("findVisiblePositionablesForYardBins");
    }

    @Override
    public List<IPositionable> findVisiblePositionablesForYardStacks(final List<? extends Serializable> inStackGkeys, final TimeFrame inTimeFrame,
                                                                     final MetafieldIdList inFields) {
        throw needsHost("findVisiblePositionablesForYardStacks");
    }

    private static UnsupportedOperationException needsHost(final String inMethod) {
        return new UnsupportedOperationException(inMethod + " needs the host platform");
    }
}
