package com.talbero.control.eci.client.api;

import com.talbero.framework.portal.UserContext;

import org.jetbrains.annotations.NotNull;

/**
 * Helps N4 work with the adapters of the ECI client.
 */
public interface IEciClientHelper {

    /**
     * @return the system user context in the scope the given adapter is configured for
     */
    @NotNull
    UserContext getEciUserContext(@NotNull String inEciAdapterId);
}
