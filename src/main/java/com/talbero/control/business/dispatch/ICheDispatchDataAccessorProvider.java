package com.talbero.control.business.dispatch;

import com.talbero.control.business.dispatch.access.ICheDispatchDataAccessor;
import com.talbero.framework.portal.UserContext;

import org.jetbrains.annotations.Nullable;

/**
 * Provides the data accessor of CHE dispatch.
 */
public interface ICheDispatchDataAccessorProvider {
    /** @return the data accessor */
    ICheDispatchDataAccessor getDataAccessor(@Nullable UserContext inUserContext, @Nullable Long inYardKey);

    /** @return the data accessor */
    ICheDispatchDataAccessor getDataAccessor();
}
