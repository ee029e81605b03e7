package com.talbero.control.business.decking.rail.model;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Loads the RailWiInfo objects needed for the Rail TZ Decker from the database.
 */
public class RailTransferZoneDeckerDbDataAccessor extends AbstractRailTransferZoneDataAccessor {

    /**
     * Get the RailWiInfo objects for the specified WIs.
     * This method will not return a list of exactly the same size as inWiGkeys if there
     * is an error or db inconsistency somewhere - the result will only contain info objects
     * that could actually be found.
     *
     * @param inWiGkeys Search criteria
     * @return RailWiInfo objects found, if any.
     */
    @Override
    @NotNull
    public List<RailWiInfo> loadRailWiInfos(@NotNull List<Long> inWiGkeys) {
        // Empty input returns an immutable empty list without running a query. Callers must not
        // add to the result in this case.
        if (inWiGkeys.isEmpty()) {
            LOGGER.debug("inWiGkeys empty, returning empty RailWiInfos list");
            return Collections.emptyList();
        }

        // Within the limit, this holds the caller's own list. Over the limit, it holds a separate
        // copy of the head, so the query never reads through a subList view of the caller's list.
        List<Long> wiGkeysForQuery;
        // Guard against passing more gkeys than an 'in' predicate may hold.
        if (inWiGkeys.size() > MAX_GKEYS_FOR_IN_PRED) {
            // Only use the gkeys we can process
            wiGkeysForQuery = new ArrayList<>(inWiGkeys.subList(0, MAX_GKEYS_FOR_IN_PRED));
            // Gkeys beyond the cap get no RailWiInfo at all. For example, 1200 gkeys query only
            // the first 999, and the last 201 are dropped with just this log line.
            LOGGER.error("inWiGkeys count, " + inWiGkeys.size() + ", over query max of " + MAX_GKEYS_FOR_IN_PRED + ". Truncating.");
        } else {
            wiGkeysForQuery = inWiGkeys;
        }

        MetafieldIdList mfList = new MetafieldIdList(new MetafieldId[]{
                MovesCompoundField.WI_UYV_UFV_UNIT_ID,
                MovesCompoundField.WI_UYV_UFV,
                MovesCompoundField.WI_PRIMARY_EQ_BASIC_LENGTH,
                MovesField.WI_MOVE_KIND,
                MovesCompoundField.WI_POS_BIN,
                MovesCompoundField.WI_POS_SLOT,
                MovesCompoundField.WI_POS_LOC_GKEY,
                MovesField.WI_TBD_UNIT,
                MovesCompoundField.WI_TBD_UNIT_EQUIP_TYPE_ID,
                MovesCompoundField.WI_TBD_UNIT_EQTYPE_BASIC_LENGTH,
                MovesField.WI_MOVE_NUMBER});
        DomainQuery wiQuery = QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.in(MovesField.WI_GKEY, wiGkeysForQuery))
                .addDqFields(mfList);
        // A left outer join keeps WI rows whose joined entities are absent. A TBD unit WI has no
        // UFV, and a UFV WI has no TBD unit, so an inner join could drop such rows from the
        // result.
        wiQuery.setFullLeftOuterJoin(true);
        QueryResult wiResult = HibernateApi.getInstance().findValuesByDomainQuery(wiQuery);

        // This is sized for every returned row, but the list can end up shorter because rows that
        // yield no info are skipped.
        List<RailWiInfo> railWiInfos = new ArrayList<>(wiResult.getTotalResultCount());
        for (int i = 0; i < wiResult.getTotalResultCount(); i++) {
            ValueHolder vh = wiResult.getValueHolder(i);

            // A null result skips the row. This is why the returned list may be smaller than the
            // gkeys that were queried.
            RailWiInfo railWiInfo = makeMoveInfo(vh);
            if (railWiInfo != null) {
                railWiInfos.add(railWiInfo);
            }
        }
        return railWiInfos;
    }

    /**
     * Add the WI's from slot and related info to the RailWiInfo object.
     * Nothing is looked up for TBD unit WIs; their from slot info is set to null.
     *
     * @param inRailWiInfoPartial RailWiInfo object populated with partial data, to be passed in for more data.
     */
    @Override
    protected void addFromSlotInfoToRailWiInfo(@NotNull RailWiInfo inRailWiInfoPartial) {
        Long wiGkey = inRailWiInfoPartial.getWiGkey();
        // Stays null for TBD unit WIs, and for WIs that have no from position.
        SlotInfo fromSlotInfo = null;
        if (!inRailWiInfoPartial.isForTbdUnit()) {
            WorkInstruction tempWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            if (tempWi == null) {
                // WI not found; log it and leave the from slot info untouched
                LOGGER.error("addFromSlotInfoToRailWiInfo() - WI gkey not found in db: " + wiGkey);
                // Returning here leaves any from slot info already on the object. The TBD and
                // no-position paths instead overwrite it with null.
                return;
            }
            LocPosition fromPos = tempWi.getWiFromPosition();
            if (fromPos != null) {
                AbstractBin fromPosBin = fromPos.getPosBin();
                // A position without a bin still yields a SlotInfo, with a null bin gkey but the
                // slot and location gkey kept.
                Long fromBinGkey = (fromPosBin == null) ? null : fromPosBin.getAbnGkey();

                fromSlotInfo = new SlotInfo(
                        fromPos.getPosSlot(),
                        fromBinGkey,
                        fromPos.getPosLocGkey());
            }
        }
        inRailWiInfoPartial.setFromSlotInfo(fromSlotInfo);
    }

    private static final Logger LOGGER = Logger.getLogger(RailTransferZoneDeckerDbDataAccessor.class);

    // Maximum number of gkeys passed to an 'in' predicate for Domain Queries
    private static int MAX_GKEYS_FOR_IN_PRED = 999;
}
