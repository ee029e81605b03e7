package com.talbero.control.business.swap;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Chooses the swaps of a load swap request.
 */
public interface IFlexibleLoadSwapStrategy {
    /** Chooses the swaps. */
    List<FlexiblePlanSwap> chooseSwaps(@NotNull ILoadSwapRequest inSwapRequest, @NotNull IFlexibleLoadSwapConfiguration inLoadSwapConfig);

    /** @return the load swap event recorder */
    ILoadSwapEventRecorder getLoadSwapEventRecorder(@NotNull ILoadSwapRequest inSwapRequest, @NotNull List<FlexiblePlanSwap> inSwaps);
}
