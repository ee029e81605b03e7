package com.talbero.control.util.flowlog;

import com.talbero.framework.util.BizViolation;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the settings of a flow log publishing run.
 */
public interface IFlowLogPublisherParamsFactory {

    /**
     * @return the settings
     * @throws BizViolation if the settings are wrong
     */
    @NotNull
    IFlowLogPublisherParams getFlowLogPublisherParams() throws BizViolation;

    /**
     * @return whether the settings can be given
     */
    boolean isReady();
}
