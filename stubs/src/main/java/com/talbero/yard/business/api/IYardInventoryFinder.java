package com.talbero.yard.business.api;

import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the host platform's finder of yard inventory: only what this module calls. */
public interface IYardInventoryFinder {

    /** @return the keys of the unit facility visits in the bins */
    List<Serializable> findUfvKeysListForYardBin(List<Serializable> inBinKeys);

    /** @return the unit facility visits in the stack above the tier */
    List<UnitFacilityVisit> findUfvsListForYardStackAboveTier(Serializable inStackGkey, int inTier);

    /** @return the unit facility visits in the stack above the tier */
    List<UnitFacilityVisit> findUfvsListForYardStackAboveTier(YardStack inStack, int inTier);

    /** @return the keys of the work instructions of the bins */
    List<Serializable> findWiGkeysListForYardBins(List<Serializable> inBinKeys, boolean inFlag);

    /** @return the top occupied tier of the stack */
    long getTopOccupiedTierInStack(Serializable inStackGkey, TimeFrame inTimeFrame);

    /** @return the top tier of the stack occupied by a unit facility visit */
    long getTopOccupiedTierInStackForUnitFacilityVisit(Serializable inStackGkey, TimeFrame inTimeFrame);

    /** @return the visible positionables in the bins, with the given fields */
    List<IPositionable> findVisiblePositionablesForYardBins(List<Serializable> inBinGkeys, TimeFrame inTimeFrame, MetafieldIdList inFields);

    /** @return the visible positionables in the stacks, with the given fields */
    List<IPositionable> findVisiblePositionablesForYardStacks(List<? extends Serializable> inStackGkeys, TimeFrame inTimeFrame,
                                                              MetafieldIdList inFields);
}
