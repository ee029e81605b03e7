package com.talbero.control.business.ycbalancer;

import com.talbero.control.business.ycbalancer.context.IYcBalancerDataProviderContext;

/**
 * Component that runs the YcBalancer data provider with a given context
 *
 */
public interface IYcBalancerDataProviderComponent {
    /**
     * Returns nothing. Results are not handed back from this call.
     */
    void run(IYcBalancerDataProviderContext inContext);
}
