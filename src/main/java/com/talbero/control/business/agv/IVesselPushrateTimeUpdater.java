package com.talbero.control.business.agv;

import com.google.common.collect.Multimap;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Updates the push rate times of vessel work instructions and caches their offsets.
 */
public interface IVesselPushrateTimeUpdater {
    /** @return whether it is cache empty */
    boolean isCacheEmpty();

    /** Updates the pushrate times. */
    Multimap<Long,WorkInstruction> updatePushrateTimes(@NotNull Multimap<PointOfWork, WorkInstruction> inDbPowToWorkInstructionsMap);

    /** @return the pushrate time offset */
    long getPushrateTimeOffset(@NotNull WorkInstruction inWorkInstruction);

    /** Computes and update pushrate time. */
    long computeAndUpdatePushrateTime(@NotNull WorkInstruction inWi, long inCurrentDelta, long inPushrate, @NotNull Map<Long, Long> inOutMoveCranePushrateTimeCache, @NotNull Long inPowGkey, @NotNull Multimap<Long, WorkInstruction> inOutWisToUpdate);

    /** @return whether it is wi list update required */
    boolean isWiListUpdateRequired(@NotNull List<WorkInstruction> inWiListForPow, @NotNull List<Map.Entry<Long, Long>> inSortedCachedWiToMoveTimePairs);

    /** Calculates the effective pushrate. */
    Long calculateEffectivePushrate(@NotNull Long inPushrate);

    /** Clears the caches. */
    void clearCaches();
}
