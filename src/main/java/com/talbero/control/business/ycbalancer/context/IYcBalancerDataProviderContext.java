package com.talbero.control.business.ycbalancer.context;

import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.portal.optimization.ycbalancer.config.IYcBalancerConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.model.IDemandMapper;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.List;
import java.util.Set;

/**
 * Context object that is passed to {@link IYcBalancerDataProviderComponent} instances.
 * <p>
 * The context stores the {@link IYcBalancerModel} and allows components to store intermediate resources under {@link
 * TypedKey} keys in order to propagate data to other components in the data pipeline.
 *
 */
public interface IYcBalancerDataProviderContext extends HasTypedMap {

	/**
	 * Key for storing/retrieving the {@link IYcBalancerModel} instance from the context.
	 */
	TypedKey<IYcBalancerModel> YC_MODEL = TypedKey.forClass(IYcBalancerModel.class);

	/**
	 * Key for the demand mapper that is shared between components, derived from its class like the
	 * model key.
	 */
	TypedKey<IDemandMapper> DEMAND_MAPPER = TypedKey.forClass(IDemandMapper.class);

	/**
	 * These keys are built from a raw collection class, so they carry no element type, and callers
	 * must store a Set of Long or a List of RtgMove to match the declared type.
	 */
	TypedKey<Set<Long>> MOVES_CONSIDERED = TypedKey.create("MOVES_CONSIDERED", Set.class);

	TypedKey<List<RtgMove>> RTG_MOVES_CONSIDERED = TypedKey.create("RTG_MOVES_CONSIDERED", List.class);

	TypedKey<IYcBalancerConfigProvider> CONFIG_PROVIDER = TypedKey.forClass(IYcBalancerConfigProvider.class);

	/**
	 * Gets the {@link IYcBalancerModel} stored in the context.
	 *
	 * @return  The context model object
	 */
	IYcBalancerModel getModel();

	/**
	 * Gets the config provider stored in the context under CONFIG_PROVIDER.
	 */
	IYcBalancerConfigProvider getConfigProvider();
}
