package com.talbero.control.business.taskhandlers.qc.dischargebento;

import com.talbero.framework.portal.UserContext;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the data accessor of the automated QC discharge message sender.
 */
public interface IAutoQcDischargeBentoSenderDataAccessorProvider {
    /** @return the data accessor */
    IAutoQcDischargeBentoSenderDataAccessor getDataAccessor(@NotNull UserContext inContext, @NotNull Long inYardGkey, boolean inForceDbAccessor);
}
