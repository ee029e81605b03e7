/*
 * Backs the balancer data-provider context with one TypedMap per instance, and reads the model and
 * config provider from it under the interface's YC_MODEL and CONFIG_PROVIDER keys.
 */
package com.talbero.control.business.ycbalancer.context;

import com.talbero.control.portal.optimization.ycbalancer.config.IYcBalancerConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.framework.util.typedkey.TypedMap;

/**
 * Basic implementation of {@link IYcBalancerDataProviderContext} that can accept any resource.
 *
 */
public class BasicYcBalancerDataProviderContext implements IYcBalancerDataProviderContext {
	/**
	 * Each context owns one map, which components share by writing to and reading from it.
	 */
	private final TypedMap _map = TypedMap.create();

	@Override
	public IYcBalancerModel getModel() {
		return findResource(YC_MODEL);
	}

	@Override
	public TypedMap getTypedMap() {
		return _map;
	}

	@Override
	public IYcBalancerConfigProvider getConfigProvider() {
		return findResource(CONFIG_PROVIDER);
	}
}
