/*
 * Adds truck swap and abort handling settings for RTG dispatch to the general dispatcher
 * configuration. Unless an implementation overrides them, the two default methods read their
 * settings from the calling thread's user context each time they are called, and keep nothing in
 * the provider.
 */
package com.talbero.control.business.dispatch2.rtg;

import com.talbero.argo.ContextHelper;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.dispatch2.IDispatchConfigProvider;
import com.talbero.control.business.rtg.RtgUtils;

/**
 * Configuration of the RTG dispatcher.
 */
public interface IRtgDispatchConfigProvider extends IDispatchConfigProvider {

    /** @return whether a truck may be swapped for another at the transfer point */
    boolean isTruckSwapEnabled();

    /** @return the period in which aborted and redirected work assignments are handled, in milliseconds */
    long getAbortHandlingPeriodMillis();

    /**
     * @return whether trucks are dispatched once they have arrived in the transfer zone; read from the settings in the
     * user context of the thread
     */
    default boolean isTruckInTzDispatchReady() {
        // The result depends on the user context of the thread that calls this, not on any field
        // of the provider.
        return RtgUtils.isTruckInTzDispatchReady(ContextHelper.getThreadUserContext());
    }

    /**
     * @return whether an auto truck may be swapped for another: unless the setting CONTROL_AHT_SWAP_AT_YC, read in the
     * user context of the thread, does not allow swaps
     */
    default boolean isAutoTruckSwapEnabled() {
        // Only the value DO_NOT_ALLOW disables swaps. If the setting is DO_NOT_ALLOW, isSetTo
        // returns true and this returns false; any other value returns true.
        return !ControlConfig.CONTROL_AHT_SWAP_AT_YC.isSetTo(ControlConfig.CONTROL_AHT_SWAP_AT_YC_DO_NOT_ALLOW,
                ContextHelper.getThreadUserContext());
    }
}
