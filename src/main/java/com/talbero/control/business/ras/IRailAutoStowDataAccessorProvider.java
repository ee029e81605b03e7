package com.talbero.control.business.ras;

import com.talbero.control.business.ras.access.IRailAutoStowDataAccessor;
import com.talbero.framework.portal.UserContext;

import org.jetbrains.annotations.Nullable;

/**
 * Provides the data accessor of rail auto stow.
 */
public interface IRailAutoStowDataAccessorProvider {
    /** @return the ras data accessor */
    IRailAutoStowDataAccessor getRasDataAccessor();

    /** @return the ras data accessor */
    IRailAutoStowDataAccessor getRasDataAccessor(@Nullable UserContext inUserContext, @Nullable Long inYardKey);
}
