/*
 * Defines the yard object cache for entities named "AscMove", built on AbstractYardObjectCache and
 * exposed through IAscMoveCache. The constructor hands every argument to the superclass unchanged,
 * so all loading, scheduling and registration behaviour lives there. This subclass only supplies
 * the entity name and a fixed per-object size estimate.
 */
package com.talbero.control.portal.cache;

import com.talbero.argo.portal.cache.IAscMoveCache;
import com.talbero.framework.health.mbean.CacheMBeanRegistry;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.cache.IEntityCacheConfiguration;
import com.talbero.framework.util.ValueHolder;
import com.talbero.yard.cache.AbstractYardObjectCache;
import com.talbero.yard.portal.yardbinstore.response.IYardStore;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;

import rx.Scheduler;

public class AscMoveCache extends AbstractYardObjectCache implements IAscMoveCache {

	public AscMoveCache(@NotNull List<ValueHolder> inValueHolders,
						@NotNull IEntityCacheConfiguration inEntityCacheConfiguration,
						@NotNull Scheduler inScheduler,
						@NotNull ExecutorService inExecutor,
						@NotNull Tuple<Long, Long> inYardFacilityKeysTuple,
						@NotNull IYardStore inYardStore,
						@NotNull CacheMBeanRegistry inCacheMBeanRegistry) {
		super(inValueHolders, inEntityCacheConfiguration, inScheduler, inExecutor,inYardFacilityKeysTuple, inYardStore,inCacheMBeanRegistry);
	}
	@Override
	@NotNull
	public String getEntityName() {
		return "AscMove";
	}
	@Override
	public  long getEstimateObjectSize() {
		// Always evaluates to the constant 4800, the same figure ItvMoveCache reports.
		return 80 * 60;
	}
}
