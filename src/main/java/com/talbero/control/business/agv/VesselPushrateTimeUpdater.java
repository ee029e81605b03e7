package com.talbero.control.business.agv;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class VesselPushrateTimeUpdater extends BaseSessionPea implements IVesselPushrateTimeUpdater {

    @Override
    public boolean isCacheEmpty() {
        // Only the move-time table is checked. Push rates are cached alongside it but are not
        // considered here.
        return _cachedMoveTimesByPowAndWi.isEmpty();
    }

    /**
     * Cycle time is one hour divided by the moves per hour. For example, push rate 30 gives 3600 /
     * 30 = 120 seconds. Push rate 0 gives 0 seconds, as in PushrateOffsetUtils.
     */
    protected long getCycleTimeInSeconds(long inPushrate) {
        return inPushrate == 0 ? 0 : Math.round(3600.0 / inPushrate);
    }

    /**
     * For all POWs, take the assigned WIs and update the WI PushrateTimeOffset.
     * A POW whose WI list and push rate are unchanged since the last call is skipped, so the cached work
     * prevents unnecessary updates.
     *
     * @param inDbPowToWorkInstructionsMap A Map between POW and associated Work Instructions.
     * @return A Multimap between POW gkey and associated WIs, where any entries hold WIs which have required pushrate time
     * updates and their order is maintained. Those that do not need to be updated will not be returned.
     */
    @Override
    public Multimap<Long,WorkInstruction> updatePushrateTimes(@NotNull Multimap<PointOfWork, WorkInstruction> inDbPowToWorkInstructionsMap){
        Multimap<Long, WorkInstruction> workInstructionsToUpdate = ArrayListMultimap.create();
        Map<Long,Long> wiToRecalculatedPushrateOffsetMap = new HashMap();

        clearStalePowsAndWisFromCache(inDbPowToWorkInstructionsMap, workInstructionsToUpdate, wiToRecalculatedPushrateOffsetMap);

        /*
         * For each pow, check if it needs update, if not, skip it
         * If there is an update required, clear stale entries and recalculate pushrate times
         */
        for (Map.Entry<PointOfWork, Collection<WorkInstruction>> powToWiMap : inDbPowToWorkInstructionsMap.asMap().entrySet()) {
            PointOfWork pow = powToWiMap.getKey();
            Long powGkey = pow.getPointofworkGkey();
            String powName = pow.getPointofworkName();
            LOGGER.debug("processing pow " + powName);
            long pushRate = pow.getPointofworkPushRate();
            // The cast requires a list-backed multimap such as ArrayListMultimap. A set-backed one
            // throws ClassCastException here. The list order is taken as the move order, and every
            // offset below is chained along it.
            List<WorkInstruction> wiListForPow = (List<WorkInstruction>) powToWiMap.getValue();

            List<Map.Entry<Long, Long>> sortedCachedWiListByPushrateOffset = new ArrayList<Map.Entry<Long, Long>>(_cachedMoveTimesByPowAndWi.row(powGkey).entrySet());
            Collections.sort(sortedCachedWiListByPushrateOffset, _compareByPushrateOffset);

            Long cachedPushrate = _cachedPowPushrate.get(powGkey);

            // A POW is skipped only when its WI gkeys match the cached ones in the same order and
            // its push rate is unchanged. A POW seen for the first time has no cached push rate,
            // so it is always recalculated.
            if (!isWiListUpdateRequired(wiListForPow, sortedCachedWiListByPushrateOffset) && (cachedPushrate != null) && cachedPushrate.equals(pushRate)) {
                LOGGER.debug("Not necessary to update Pow " + powName);
                continue;
            }

            // Stale entries must leave the cache before recalculation. Otherwise they would stay
            // in the cached row and make the next call's list comparison fail again.
            removeStaleWisFromCache(powGkey, wiListForPow, sortedCachedWiListByPushrateOffset, workInstructionsToUpdate, wiToRecalculatedPushrateOffsetMap);
            _cachedPowPushrate.put(powGkey,pushRate);

            /*
             * For each POW, and its associated WI list, calculate the new pushrate offset times
             */
            updatePushrateForPowWis(workInstructionsToUpdate, wiToRecalculatedPushrateOffsetMap, powGkey, pushRate, wiListForPow);
        }

        finalizeUpdates(workInstructionsToUpdate, wiToRecalculatedPushrateOffsetMap);

        return workInstructionsToUpdate;
    }

    public void updatePushrateForPowWis(Multimap<Long,WorkInstruction> inOutWorkInstructionsToUpdate,
                                        Map<Long,Long> inOutWiToRecalculatedPushrateOffsetMap,
                                        Long inPowGkey,
                                        long inPushRate,
                                        List<WorkInstruction> inWiListForPow){
        long currentDelta = 0;
        Map<Long, Long> moveCranePushrateTimeCache = new HashMap<Long, Long>();
        boolean firstTime = true;

        for (WorkInstruction wiForPow : inWiListForPow) {
            // The first WI's existing offset is the starting point for the POW
            if (firstTime) {
                // The chain is anchored at the head WI's existing offset, not at zero. For
                // example, with a head offset of 500 and push rate 30, the offsets run 500, 620,
                // 740.
                currentDelta = getPushrateTimeOffset(wiForPow);
                firstTime = false;
            }
            currentDelta = computeAndUpdatePushrateTime(wiForPow, currentDelta, inPushRate, moveCranePushrateTimeCache, inPowGkey, inOutWorkInstructionsToUpdate);

            // Every WI's offset is recorded here, changed or not. Only WIs placed in the update
            // multimap are written back in finalizeUpdates.
            inOutWiToRecalculatedPushrateOffsetMap.put(wiForPow.getWiGkey(), wiForPow.getWiPushrateTimeOffset());
        }
    }

    public void finalizeUpdates(Multimap<Long,WorkInstruction> inOutWorkInstructionsToUpdate,
                                Map<Long, Long> inOutWiToRecalculatedPushrateOffsetMap){
        Collection<Long> inPowGkeys = inOutWorkInstructionsToUpdate.keySet();
        for (Long powGkey : inPowGkeys) {
            for (WorkInstruction wi : inOutWorkInstructionsToUpdate.get(powGkey)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Updating WI " + wi.getWiGkey() + " to " + inOutWiToRecalculatedPushrateOffsetMap.get(wi.getWiGkey()));
                }
                wi.updateWiPushrateTimeOffset(inOutWiToRecalculatedPushrateOffsetMap.get(wi.getWiGkey()));
            }
        }
    }

    protected boolean isWiInActiveState(WorkInstruction inWorkInstruction){
        return ACTIVE_WI_MOVE_STAGES.contains(inWorkInstruction.getWiMoveStage());
    }

    /**
     * Any POW absent from the query has all its cached WIs reset to -1, whatever their move stage,
     * and its cache row and push rate are dropped.
     */
    public void clearStalePowsAndWisFromCache(Multimap<PointOfWork, WorkInstruction> inDbWorkInstructions, Multimap<Long, WorkInstruction> inOutWorkInstructionsToUpdate, Map<Long, Long> inOutWiToRecalculatedPushrateOffsetMap) {
        List<Long> powEntriesToClear = new ArrayList<Long>();
        Set<Long> powGkeys = new HashSet<Long>();
        // For all POW Gkeys returned in query, make a list
        for (PointOfWork pow : inDbWorkInstructions.keySet()) {
            powGkeys.add(pow.getPointofworkGkey());
        }
        // Go through the cache, any old pow which is not returned by the query should be cleared out as well.
        for (Long cachedPowGkey : _cachedMoveTimesByPowAndWi.rowKeySet()) {
            if (!powGkeys.contains(cachedPowGkey)) {
                powEntriesToClear.add(cachedPowGkey);
                LOGGER.debug("Clearing cache for pow " + cachedPowGkey + " which currently has " + _cachedMoveTimesByPowAndWi.row(cachedPowGkey).size() + " entries");
                // Need to clear the WI, or else it will be skipped since the pow math isn't going to update these
                for (Map.Entry<Long, Long> wiToOffsetPair : _cachedMoveTimesByPowAndWi.row(cachedPowGkey).entrySet()) {
                    Long wiGkey = wiToOffsetPair.getKey();
                    WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey);

                    if (wi != null) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("Setting cached Wi, not found in query " + wi.getWiGkey() + " to -1");
                        }
                        wi.updateWiPushrateTimeOffset(-1l);
                        inOutWorkInstructionsToUpdate.put(cachedPowGkey, wi);
                        inOutWiToRecalculatedPushrateOffsetMap.put(wiGkey, -1l);
                    }
                }
            }
        }
        // Rows are removed only after the loop over rowKeySet, because removing them during that
        // loop would throw ConcurrentModificationException.
        for (Long powGkey : powEntriesToClear) {
            LOGGER.debug("Clearing pow " + powGkey);
            _cachedMoveTimesByPowAndWi.rowMap().remove(powGkey);
            _cachedPowPushrate.remove(powGkey);
        }
    }


    @Override
    public long getPushrateTimeOffset(@NotNull WorkInstruction inWorkInstruction){
        // A null, zero or negative offset yields 0, so a WI reset to -1 restarts its POW at 0.
        long currentDelta = 0l;
        Long pushrateTime = inWorkInstruction.getWiPushrateTimeOffset();
        if (pushrateTime != null && pushrateTime > 0l) {
            currentDelta = pushrateTime;
        }
        return currentDelta;
    }


    /**
     * Compute the pushrateTime for the WI. If it has already been updated,
     * take the update from the cache.
     * If the computed result differs from the current state of the WI and the cache, the new
     * value will be set, and the WI will be added to the cache and the list of WIs which need updates.
     *
     * @param inWi               The WI for which the new pushrate time should be computed
     * @param inCurrentDelta     The pushrate time offset to assign to this WI
     * @param inPushrate         The push rate of the POW
     * @param inOutMoveCranePushrateTimeCache  A cache of pushrate time updates made while Twins or OWTs were encountered together.
     *                                         We have to cache these updates
     * @param inPowGkey          The POW which holds the WI which is updated.
     * @param inOutWisToUpdate   The list of WIs which will be updated after the total computation is made.
     * @return The pushrate time offset for the next WI.
     */
    @Override
    public long computeAndUpdatePushrateTime(@NotNull WorkInstruction inWi, long inCurrentDelta, long inPushrate, @NotNull Map<Long, Long> inOutMoveCranePushrateTimeCache, @NotNull Long inPowGkey, @NotNull Multimap<Long, WorkInstruction> inOutWisToUpdate) {

        // If the computed result differs from the current state, add the WI to the cache and the list of WIs which will need an update
        if (inOutMoveCranePushrateTimeCache.containsKey(inWi.getWiGkey())) {
            // This WI is the twin companion or a tandem partner of a WI handled earlier in this
            // POW. It takes that WI's offset and returns the delta unchanged, so the pair shares
            // one slot instead of using two cycles.
            Long cachedMoveTime = inOutMoveCranePushrateTimeCache.get(inWi.getWiGkey());

            if (doesPushrateTimeNeedUpdate(inWi, inPowGkey, cachedMoveTime)) {
                inWi.updateWiPushrateTimeOffset(cachedMoveTime);
                inOutWisToUpdate.put(inPowGkey, inWi);
                _cachedMoveTimesByPowAndWi.put(inPowGkey, inWi.getWiGkey(), inWi.getWiPushrateTimeOffset());
            }
            return inCurrentDelta;
        }


        WorkInstruction twinCompanion = inWi.getTwinCompanion();
        if (null != twinCompanion) {
            // The companion gets this WI's offset only if it comes later in the list. A companion
            // listed earlier already has its own slot.
            inOutMoveCranePushrateTimeCache.put(twinCompanion.getWiGkey(), inCurrentDelta);
        }

        Set<WorkInstruction> tandemSet = inWi.getOtherWorkInstructionsInTandemSet();
        if (!tandemSet.isEmpty()) {
            for (WorkInstruction tandemWi : tandemSet) {
                inOutMoveCranePushrateTimeCache.put(tandemWi.getWiGkey(), inCurrentDelta);
            }
        }

        if (doesPushrateTimeNeedUpdate(inWi, inPowGkey, inCurrentDelta)) {
            inWi.updateWiPushrateTimeOffset(inCurrentDelta);
            inOutWisToUpdate.put(inPowGkey, inWi);
            _cachedMoveTimesByPowAndWi.put(inPowGkey, inWi.getWiGkey(), inWi.getWiPushrateTimeOffset());
        }

        // After a tandem the push rate is halved, which doubles the gap. For example, push rate 30
        // gives a next offset 240 seconds later instead of 120.
        long effectivePushrate = inPushrate;
        if (!tandemSet.isEmpty()) {
            effectivePushrate = calculateEffectivePushrate(effectivePushrate);
        }

        return inCurrentDelta + getCycleTimeInSeconds(effectivePushrate);
    }

    /**
     * Returns true when the WI has no offset, has a negative offset such as the -1 reset, has no
     * cache entry for this POW, or has a cached value different from the new one. A -1 WI is
     * therefore always rewritten, even when the cache matches.
     */
    public boolean doesPushrateTimeNeedUpdate(WorkInstruction inWi, Long inPowGkey, Long inNewMoveTime) {
        Long wiGkey = inWi.getWiGkey();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("WiGkey: " + wiGkey + " cacheEntries: " + _cachedMoveTimesByPowAndWi.rowMap());
        }
        // If this WI is not cached, its value is null, or the values don't match, return true
        return ((inWi.getWiPushrateTimeOffset() == null) ||
                (inWi.getWiPushrateTimeOffset() < 0) ||
                (_cachedMoveTimesByPowAndWi.get(inPowGkey, wiGkey) == null) ||
                !_cachedMoveTimesByPowAndWi.get(inPowGkey, wiGkey).equals(inNewMoveTime));
    }

    /**
     * Look to see if the list of WIs changes between what is in the database and what was in the cache.
     * If:
     * An entirely new list, or
     * Addition(s), or
     * Removal(s), or
     * Reorder occurs, we must remove the stale entries and update the list.
     *
     * @param inWiListForPow
     * @param inSortedCachedWiToMoveTimePairs
     * @return true if the WI gkeys from the database differ from the cached ones in content or order
     */
    @Override
    public boolean isWiListUpdateRequired(@NotNull List<WorkInstruction> inWiListForPow, @NotNull List<Map.Entry<Long, Long>> inSortedCachedWiToMoveTimePairs) {
        List<Long> wiGkeyListForPow = new ArrayList<Long>();
        for (WorkInstruction wi : inWiListForPow) {
            wiGkeyListForPow.add(wi.getWiGkey());
        }

        List<Long> sortedCachedWiGkeys = new ArrayList<Long>();
        for (Map.Entry<Long, Long> wiToPushrateOffsetPair : inSortedCachedWiToMoveTimePairs) {
            sortedCachedWiGkeys.add(wiToPushrateOffsetPair.getKey());
        }

        // See if the lists match properly.  Don't perform any removal on the cached list... just compare them well.
        if (wiGkeyListForPow.equals(sortedCachedWiGkeys)) {
            return false;
        }

        return true;
    }

    /**
     * The passed list is a copy of the cached row. The iterator removal keeps that copy in step,
     * and the table removal updates the cache itself.
     */
    public void removeStaleWisFromCache(Long inPowGkey, List<WorkInstruction> inWiListFromDb, List<Map.Entry<Long, Long>> inSortedCachedWiToMoveTimePairs, Multimap<Long, WorkInstruction> inOutWorkInstructionsToUpdate, Map<Long, Long> inOutWiToRecalculatedPushrateOffsetMap) {
        // Remove any WIs which are no longer in the db.

        Set<Long> newDbWiSet = new HashSet<Long>();
        for (WorkInstruction wi : inWiListFromDb) {
            newDbWiSet.add(wi.getWiGkey());
        }

        Iterator<Map.Entry<Long, Long>> iterator = inSortedCachedWiToMoveTimePairs.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Long> cachedEntry = iterator.next();
            Long cachedWiGkey = cachedEntry.getKey();
            if (!newDbWiSet.contains(cachedWiGkey)) {
                // Only reset WIs that are still in an active move stage
                WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, cachedWiGkey);
                // WIs past CARRY_UNDERWAY, or no longer loadable, keep their offset and are only
                // dropped from the cache.
                if (wi != null && isWiInActiveState(wi)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Setting cached Wi, not found in query " + wi.getWiGkey() + " to -1");
                    }
                    wi.updateWiPushrateTimeOffset(-1l);
                    inOutWorkInstructionsToUpdate.put(inPowGkey, wi);
                    inOutWiToRecalculatedPushrateOffsetMap.put(cachedWiGkey, -1l);
                }
                iterator.remove();
                _cachedMoveTimesByPowAndWi.remove(inPowGkey, cachedWiGkey);
            }
        }
    }

    /**
     * Returns inPushrate * multiplier / 2.0, with a multiplier of 1.0.
     *
     * @param inPushrate
     * @return the effective push rate
     */
    @Override
    public Long calculateEffectivePushrate(@NotNull Long inPushrate) {
        double multiplier = 1.0;
        // The result is truncated to a long, so push rate 31 gives 15 and push rate 1 gives 0.
        return (long) (inPushrate.longValue() * multiplier / 2.0);
    }

    @Override
    public void clearCaches() {
        _cachedMoveTimesByPowAndWi.clear();
        _cachedPowPushrate.clear();
    }

    protected void insertEntryIntoCache(@NotNull Long inPowGkey, @NotNull Long inWiGkey, @NotNull Long inPushrateOffset) {
        _cachedMoveTimesByPowAndWi.put(inPowGkey, inWiGkey, inPushrateOffset);
    }

    protected Map<Long, Long> getCacheForPow(@NotNull Long inPowGkey) {
        // This is a read-only but live view of the row. It reflects later cache changes.
        return Collections.unmodifiableMap(_cachedMoveTimesByPowAndWi.row(inPowGkey));
    }

    private static final Set<WiMoveStageEnum> ACTIVE_WI_MOVE_STAGES = ImmutableSet.of(
            WiMoveStageEnum.NONE,
            WiMoveStageEnum.PLANNED,
            WiMoveStageEnum.FETCH_UNDERWAY,
            WiMoveStageEnum.CARRY_READY,
            WiMoveStageEnum.CARRY_UNDERWAY
    );

    /**
     * Row is POW gkey, column is WI gkey, and the value is the last offset written by this
     * updater. The cache lives as long as this instance.
     */
    protected Table<Long, Long, Long> _cachedMoveTimesByPowAndWi = HashBasedTable.create();
    protected Map<Long, Long> _cachedPowPushrate = new HashMap<Long, Long>();


    /**
     * Ties in offset, as for twin or tandem WIs, keep the order of the row's entry set, since
     * Collections.sort is stable.
     */
    private final Comparator<Map.Entry<Long, Long>> _compareByPushrateOffset = new Comparator<Map.Entry<Long, Long>>() {
        @Override
        public int compare(Map.Entry<Long, Long> inWiGkeyToPushrateOffsetPair1, Map.Entry<Long, Long> inWiGkeyToPushrateOffsetPair2) {
            return inWiGkeyToPushrateOffsetPair1.getValue().compareTo(inWiGkeyToPushrateOffsetPair2.getValue());
        }
    };

    private static final Logger LOGGER = Logger.getLogger(VesselPushrateTimeUpdater.class);

}
