package com.talbero.control.business.swap;

import com.talbero.framework.util.BizViolation;
import org.jetbrains.annotations.NotNull;

/**
 * Records the outcome of a load swap.
 */
public interface ILoadSwapEventRecorder {
    /** Record event on successful swap. */
    void recordEventOnSuccessfulSwap();

    /** Record event on swap failure. */
    void recordEventOnSwapFailure(@NotNull BizViolation inBizViolation);
}
