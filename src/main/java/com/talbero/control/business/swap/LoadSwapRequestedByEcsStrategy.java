/*
 * Turns an ECS-initiated load swap request into the list of plan swaps to carry out. It pairs the
 * first work instruction with its first swap partner and, for a twin, the second with the second
 * partner. It also supplies the recorder for the swap events.
 */
package com.talbero.control.business.swap;

import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class LoadSwapRequestedByEcsStrategy extends BaseLoadSwapStrategy {

    @Override
    public List<FlexiblePlanSwap> chooseSwaps(@NotNull final ILoadSwapRequest inSwapRequest, @NotNull final IFlexibleLoadSwapConfiguration inLoadSwapConfig) {

        // The cast assumes the request's subtype is LoadSwapRequestByEcs. Any other subtype throws
        // a ClassCastException here.
        final LoadSwapRequestByEcs swapRequestByEcs = (LoadSwapRequestByEcs) inSwapRequest.castToSubtype();

        final WorkInstruction wi1 = swapRequestByEcs.getWi1();
        final WorkInstruction wi2 = swapRequestByEcs.getWi2();

        final WorkInstruction swapWi1 = swapRequestByEcs.getSwapWithWi1();
        final WorkInstruction swapWi2 = swapRequestByEcs.getSwapWithWi2();

        final List<FlexiblePlanSwap> result = new ArrayList<>();

        result.add(createSwapCandidate(wi1, swapWi1));
        // Only wi2 is tested for null. A present wi2 is paired with swapWi2 without checking that
        // partner.
        if (wi2 != null) {
            result.add(createSwapCandidate(wi2, swapWi2));
        }

        return result;
    }

    @Override
    public ILoadSwapEventRecorder getLoadSwapEventRecorder(@NotNull final ILoadSwapRequest inSwapRequest, @NotNull final List<FlexiblePlanSwap> inSwaps) {
        // A new recorder is built on each call, bound to this request and the chosen swaps.
        return new LoadSwapByEcsEventRecorder(inSwapRequest, inSwaps);
    }

    private static final Logger LOGGER = Logger.getLogger(LoadSwapRequestedByEcsStrategy.class);
}
