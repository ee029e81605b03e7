package com.talbero.control.business.ycbalancer;

import com.talbero.control.business.ycbalancer.context.IYcBalancerDataProviderContext;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.optimization.portal.api.IDataProvider;

/**
 * Interface with additional methods to get ycb demand model and context
 *
 */
interface IYcBalancerDataProvider extends IDataProvider {
    /**
     * Adds the run context and the resulting demand model to the plain data provider contract.
     */
    IYcBalancerDataProviderContext getContext();
    IYcBalancerModel getModel();

}
