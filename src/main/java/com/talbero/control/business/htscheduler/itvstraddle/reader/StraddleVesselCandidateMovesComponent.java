/*
 * Selects vessel candidate moves for straddle scheduling. doRun passes the model's full move map,
 * keyed by PoW gkey, to the inherited prioritizeAndExcludeMoves step, then logs the model's
 * candidate map. The per-PoW job cap used in that step is the smaller of the PoW's max PM count
 * and its available backreach lanes. Lane counts are fetched once and cached in
 * _backreachAvailabilityMap. A move counts as unscheduled only when it has neither a scheduled ITV
 * move nor an active work assignment.
 */
package com.talbero.control.business.htscheduler.itvstraddle.reader;

import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.reader.VesselCandidateMovesComponent;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.qc.IQcPowOccupancyStatus;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.atoms.WqTypeEnum;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Writes list of active vessel moves to the model.
 *
 */
public class StraddleVesselCandidateMovesComponent extends VesselCandidateMovesComponent {

    private static final Logger LOGGER = Logger.getLogger(StraddleVesselCandidateMovesComponent.class);

    //QC/BR Map for VA/VL jobs
    protected Map<Long, Long> _backreachAvailabilityMap;

    public StraddleVesselCandidateMovesComponent() {
    }

    @Override
    protected void doRun() {
        IHtSchedulerModel model = getModel();
        findCandidateVesselMoves(model.getWiMap());
        logWis(model.getCandidateWiMap(), StraddleVesselCandidateMovesComponent.class.getSimpleName());
    }

    @Override
    protected void findCandidateVesselMoves(@NotNull Multimap<Long, IHtCandidateMove> inAllMovesMap) {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        prioritizeAndExcludeMoves(inAllMovesMap);
        ct.reportInterval(StraddleVesselCandidateMovesComponent.class.getSimpleName() + ":prioritizeAndExcludeMoves");
    }

    @Override
    protected int getMaxJobCount(Long inPowGkey, IQcPowOccupancyStatus inQcPowStatus) {
        return findBackreachAvailabilityForPow(inPowGkey, inQcPowStatus);
    }

    @Override
    protected boolean isMaxPmLimitReached(int inMaxJobCount, int inMaxPmCount, boolean inIsMoveNotYetScheduled, @NotNull IHtCandidateMove inWi, Set<Long> inTwinCompanionGkeySet) {
        // Vessel discharge moves are capped by the max PM count and all other kinds by the
        // backreach-based job count. For example, a load move with a job count of 0 reaches the
        // limit while the PM count is still 2, provided it is unscheduled and its twin companion
        // is not already counted.
        int maxJobCount = WiMoveKindEnum.VeslDisch.equals(inWi.getWiMoveKind()) ? inMaxPmCount : inMaxJobCount;
        return maxJobCount <= 0 && inIsMoveNotYetScheduled
                && !isPartOfJobAccountedForMaxPmAlready(inWi, inTwinCompanionGkeySet);
    }

    /**
     * Returns the PoW's max PM count unchanged when the model has no vessel PoW gkeys or the lane
     * map has no entry for this PoW. Otherwise it returns the lower of the two values.
     */
    protected int findBackreachAvailabilityForPow(Long inPowGkey, IQcPowOccupancyStatus inQcPowStatus) {
        int maxPmForPow = getMaxPmForPow(inPowGkey, inQcPowStatus);
        if (getModel().getVesselPowGkeys().isEmpty()) {
            LOGGER.warn("No Vessel Pow Gkeys found, returning Max Pm " + maxPmForPow);
            return maxPmForPow;
        }
        // Lane counts for every vessel PoW are fetched on first need and reused by later calls on
        // this instance.
        if (_backreachAvailabilityMap == null) {
            _backreachAvailabilityMap = getBackreachLaneCountMap();
        }
        if (!_backreachAvailabilityMap.containsKey(inPowGkey)) {
            LOGGER.warn("PoW Gkey not found, returning Max Pm " + maxPmForPow + " for PowGkey: " + inPowGkey);
            return maxPmForPow;
        }
        // For example, 3 available lanes with a max PM of 5 gives 3, while 7 lanes with a max PM
        // of 5 gives 5.
        return Math.min(_backreachAvailabilityMap.get(inPowGkey).intValue(), maxPmForPow);
    }

    protected Map<Long, Long> getBackreachLaneCountMap() {
        return getCraneInventoryProvider().getAvailableBackreachLaneCount(getModel().getVesselPowGkeys(),
                true,
                getConfigProvider().shouldAdjustBackreachAvailability());
    }

    @Override
    protected void logMaxJobCount(int inMaxJobCount, int inMaxPmCount, IQcPowOccupancyStatus inQcPowStatus) {
        if (inQcPowStatus == null) {
            super.logMaxJobCount(inMaxJobCount, inMaxPmCount, inQcPowStatus);
        } else if (WqTypeEnum.DISCH.equals(inQcPowStatus.getCurrentWorkQueueType())) {
            LOGGER.debug(inQcPowStatus.getQcName() + " working on discharge work queue has max pm set to " + inMaxPmCount);
        } else {
            // The queue type may be null, and the message then shows null instead of a key.
            String wqType = inQcPowStatus.getCurrentWorkQueueType() != null ? inQcPowStatus.getCurrentWorkQueueType().getKey() : null;
            LOGGER.debug(inQcPowStatus.getQcName() + " working on " + wqType + " work queue has " + inMaxJobCount + " backreach lanes available.");
        }
    }

    @Override
    public boolean isMoveNotYetScheduled(@NotNull IHtCandidateMove inCandidateMove) {
        // Unlike the base check, this skips the carry-underway and twin-pair tests and consults
        // the scheduled ITV moves whether or not straddle kinds are configured.
        return !getModel().getScheduledItvMoves().containsKey(inCandidateMove.getWiGkey()) &&
                !moveHasActiveWorkAssignment(inCandidateMove);
    }

}
