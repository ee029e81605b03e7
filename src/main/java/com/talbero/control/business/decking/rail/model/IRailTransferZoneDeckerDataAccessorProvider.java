package com.talbero.control.business.decking.rail.model;

import com.talbero.framework.portal.UserContext;

import org.jetbrains.annotations.Nullable;

/**
 * Provides the data accessor of the rail transfer zone decker.
 */
public interface IRailTransferZoneDeckerDataAccessorProvider {
    /** @return the rail transfer zone decker data accessor */
    IRailTransferZoneDeckerDataAccessor getRailTransferZoneDeckerDataAccessor();

    /** @return the rail transfer zone decker data accessor */
    IRailTransferZoneDeckerDataAccessor getRailTransferZoneDeckerDataAccessor(@Nullable UserContext inUserContext, @Nullable Long inYardKey);
}
