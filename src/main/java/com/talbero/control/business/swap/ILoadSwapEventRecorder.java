package com.talbero.control.business.swap;

import com.talbero.framework.util.BizViolation;

import org.jetbrains.annotations.NotNull;

/**
 * Records the outcome of a load swap.
 */
public interface ILoadSwapEventRecorder {
    /** Records the event on successful swap. */
    void recordEventOnSuccessfulSwap();

    /** Records the event on swap failure. */
    void recordEventOnSwapFailure(@NotNull BizViolation inBizViolation);
}
