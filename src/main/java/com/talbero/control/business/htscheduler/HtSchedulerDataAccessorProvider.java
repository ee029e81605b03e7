/*
 * Hands out scheduler data accessors by looking them up by name in the portal application context.
 * Both getDataAccessor overloads end in the database-backed accessor, and the no-argument form
 * first reads the current thread's user context and yard key from the helper. Subclasses can also
 * look up a cache-backed accessor and the yard cache provider.
 */
package com.talbero.control.business.htscheduler;

import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.yard.business.YardDataAccessorProviderHelper;
import com.talbero.yard.portal.cache.IYardCacheProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A provider for the HTS Data Accessor. Always hands out the database based data accessor.
 */
public class HtSchedulerDataAccessorProvider implements IHtSchedulerDataAccessorProvider {

	public HtSchedulerDataAccessorProvider(YardDataAccessorProviderHelper inYardDataAccessorProviderHelper) {
		_yardDataAccessorProviderHelper = inYardDataAccessorProviderHelper;
	}

	@NotNull
	@Override
	public IHtSchedulerDataAccessor getDataAccessor(@Nullable UserContext inUserContext, @Nullable Long inYardKey) {
		// Both arguments are ignored, so any caller, null arguments included, gets the same
		// database accessor bean.
		return getHtSchedulerDbDataAccessor();
	}

	@NotNull
	@Override
	public IHtSchedulerDataAccessor getDataAccessor() {
		// Delegates to the two-argument overload, so a subclass that overrides it also changes
		// this path.
		return getDataAccessor(_yardDataAccessorProviderHelper.getThreadUserContext(),
			_yardDataAccessorProviderHelper.getThreadYardKey());
	}

	@NotNull
	protected IHtSchedulerDataAccessor getHtSchedulerCacheDataAccessor(@NotNull IYardCacheProvider inYardCacheProvider) {
		// Passes the cache provider along with the bean name, so the context builds the accessor
		// around that provider.
		return (IHtSchedulerDataAccessor)PortalApplicationContext.getApplicationContext().getBean("htSchedulerCacheDataAccessor", inYardCacheProvider);
	}

	@NotNull
	protected IHtSchedulerDataAccessor getHtSchedulerDbDataAccessor() {
		return (IHtSchedulerDataAccessor)PortalApplicationContext.getBean("htSchedulerDbDataAccessor");
	}

	protected IYardCacheProvider getYardCacheProvider() {
		return (IYardCacheProvider)PortalApplicationContext.getBean("yardCacheProvider");
	}

	/**
	 * Set only by the constructor and read only for the thread's user context and yard key.
	 */
	private YardDataAccessorProviderHelper _yardDataAccessorProviderHelper;
}
