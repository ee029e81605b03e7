package com.talbero.control.business.dispatch2.rtg;

import com.talbero.control.business.dispatch2.IDispatchConfigProvider;

/**
 * Configuration of the RTG dispatcher.
 */
public interface IRtgDispatchConfigProvider extends IDispatchConfigProvider {
    /** @return whether truck swap enabled */
    boolean isTruckSwapEnabled();

    /** @return the abort handling period millis */
    long getAbortHandlingPeriodMillis();
}
