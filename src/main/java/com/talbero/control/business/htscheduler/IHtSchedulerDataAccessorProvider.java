package com.talbero.control.business.htscheduler;

import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.framework.portal.UserContext;

import org.jetbrains.annotations.Nullable;

/**
 * Provides the data accessor of the HT scheduler.
 */
public interface IHtSchedulerDataAccessorProvider {
	/** @return the data accessor */
	IHtSchedulerDataAccessor getDataAccessor(@Nullable UserContext inUserContext, @Nullable Long inYardKey);

	/** @return the data accessor */
	IHtSchedulerDataAccessor getDataAccessor();
}
