/*
 * Data accessor that builds rail work instruction info from the yard's live positionable cache
 * rather than the database. loadRailWiInfos looks up each work instruction gkey under a
 * (WORK_INSTRUCTION, gkey) key and turns the stored value object into a RailWiInfo through the
 * inherited makeMoveInfo. addFromSlotInfoToRailWiInfo then fills in the from slot, taken from the
 * previous instruction's to-position or, when there is none, from the unit visit's position.
 */
package com.talbero.control.business.decking.rail.model;

import com.talbero.framework.portal.Tuple;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.yard.cache.LivePositionable;
import com.talbero.yard.portal.ILivePositionableCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RailTransferZoneDeckerCacheDataAccessor extends AbstractRailTransferZoneDataAccessor {

    /**
     * Cache for one yard, supplied by the provider; this class only reads from it.
     */
    private ILivePositionableCache _livePositionableCache;

    public RailTransferZoneDeckerCacheDataAccessor(@NotNull ILivePositionableCache inLivePositionableCache) {
        _livePositionableCache = inLivePositionableCache;
    }

    @Override
    @NotNull
    public List<RailWiInfo> loadRailWiInfos(@NotNull List<Long> inWiGkeys) {
        // Sized for the case where every gkey resolves. Missing gkeys and null makeMoveInfo
        // results are dropped, so the list may be shorter, and it keeps the input order.
        List<RailWiInfo> railWiInfos = new ArrayList<>(inWiGkeys.size());
        for (Long wiGkey : inWiGkeys) {
            Optional<LivePositionable> wiLPos = _livePositionableCache.get(Tuple.create(IPositionable.PositionType.WORK_INSTRUCTION, wiGkey));
            if (!wiLPos.isPresent()) {
                LOGGER.error("loadRailWiInfos() - wi not present in cache for gkey = " + wiGkey);
                continue;
            }

            RailWiInfo railWiInfo = makeMoveInfo(wiLPos.get().getValueObject());
            if (railWiInfo != null) {
                railWiInfos.add(railWiInfo);
            }
        }

        return railWiInfos;
    }

    /**
     * Use the live positionable cache to add the from slot information from the previous work instruction's position.
     * If it is the first instruction in a chain (no prior instruction) the position will be the
     * unit visit's position.
     *
     * @param inRailWiInfoPartial the rail work instruction info to complete with the from slot information
     */
    @Override
    protected void addFromSlotInfoToRailWiInfo(@NotNull RailWiInfo inRailWiInfoPartial) {

        long wiGkey = inRailWiInfoPartial.getWiGkey();
        Tuple<IPositionable.PositionType, Long> wiPosTuple = Tuple.create(IPositionable.PositionType.WORK_INSTRUCTION, wiGkey);
        // The instruction itself must be in the cache, because getPreviousWiPositionable starts
        // from its LivePositionable. If it is absent, the method returns without touching the from
        // slot.
        Optional<LivePositionable> wiLivePos = _livePositionableCache.get(wiPosTuple);
        if (!wiLivePos.isPresent()) {
            LOGGER.error("addFromSlotInfoToRailWiInfo: wiLivePos is empty for " + wiGkey);
            return;
        }

        SlotInfo fromSlotInfo = null;
        // TBD units skip the lookup, so fromSlotInfo stays null and is written as null below,
        // replacing any value already set.
        if (!inRailWiInfoPartial.isForTbdUnit()) {
            Optional<LivePositionable> prevPosOpt = _livePositionableCache.getPreviousWiPositionable(wiLivePos.get());
            // With no earlier instruction in the chain, the unit's current position becomes the
            // from slot, looked up by owner gkey under UNIT_FACILITY_VISIT. For example, a unit at
            // E04B.1 with a single instruction to E04A.1 gets from slot E04B.1.
            if (!prevPosOpt.isPresent()) {
                // need to get the unit facility visit info.
                prevPosOpt = _livePositionableCache.get(Tuple.create(IPositionable.PositionType.UNIT_FACILITY_VISIT, inRailWiInfoPartial.getOwnerGkey()));
            }
            if (!prevPosOpt.isPresent()) {
                LOGGER.error(
                        "addFromSlotInfoToRailWiInfo: prevPosOpt is empty for wi with gkey = " + wiGkey);
                return;
            }
            LivePositionable prevPositionable = prevPosOpt.get();
            String fromSlot;
            Long fromLocGkey;
            Long fromBinGkey;

            ValueObject vo = prevPositionable.getValueObject();
            // The two sources keep the position in different fields: unit fields for a unit visit,
            // and work instruction compound fields for a prior instruction's to-position.
            if (prevPositionable.isUfv()) {
                fromSlot = (String)vo.getFieldValue(UnitField.UFV_POS_SLOT);
                fromLocGkey = (Long)vo.getFieldValue(UnitField.UFV_POS_LOC_GKEY);
                fromBinGkey = (Long)vo.getFieldValue(UnitField.UFV_POS_BIN);
            } else {
                fromSlot = (String)vo.getFieldValue(MovesCompoundField.WI_POS_SLOT);
                fromLocGkey = (Long)vo.getFieldValue(MovesCompoundField.WI_POS_LOC_GKEY);
                fromBinGkey = (Long)vo.getFieldValue(MovesCompoundField.WI_POS_BIN);
            }


            // The bin gkey may be null, but slot and location are required. If either is missing,
            // the RailWiInfo keeps whatever from slot it already had.
            if (fromSlot == null || fromLocGkey == null) {
                LOGGER.error("makeMoveInfo() - fromLocGkey information incomplete for wi gkey " + wiGkey);
                return;
            }
            fromSlotInfo = new SlotInfo(fromSlot, fromBinGkey, fromLocGkey);

        }
        inRailWiInfoPartial.setFromSlotInfo(fromSlotInfo);
    }

    private static final Logger LOGGER = Logger.getLogger(RailTransferZoneDeckerCacheDataAccessor.class);
}
