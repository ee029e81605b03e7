/*
 * Carries a solve's result from the strategy to the status handler: one push rate offset per work
 * instruction and one base offset per point of work.
 */
package com.talbero.control.business.pushrate;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class BasePushRateTimeGeneratorSolveCompletionEvent implements IPushRateTimeGeneratorSolveCompletionEvent {

    public BasePushRateTimeGeneratorSolveCompletionEvent(@NotNull Map<WorkInstruction, Long> inWiPushRateOffsetMap,
                                                         @NotNull Map<PointOfWork, Long> inPowBaseOffsetMap) {
        // Guava copies both maps into immutable maps that keep the caller's iteration order, so
        // later changes to the argument maps are not seen; a null key or value makes the copy
        // throw NullPointerException.
        _wiPushRateOffsetMap = ImmutableMap.copyOf(inWiPushRateOffsetMap);
        _powBasePushRateOffsetMap = ImmutableMap.copyOf(inPowBaseOffsetMap);
    }

    @Override
    public Map<WorkInstruction, Long> getWiPushRateOffset() {
        return _wiPushRateOffsetMap;
    }

    @Override
    public Map<PointOfWork, Long> getPowBasePushRateOffset() {
        return _powBasePushRateOffsetMap;
    }

    private final Map<WorkInstruction, Long> _wiPushRateOffsetMap;

    private final Map<PointOfWork, Long> _powBasePushRateOffsetMap;
}
