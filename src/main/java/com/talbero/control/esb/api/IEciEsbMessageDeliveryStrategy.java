package com.talbero.control.esb.api;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Chooses the ESB endpoint an ECI message is delivered to.
 */
public interface IEciEsbMessageDeliveryStrategy {

    /**
     * @return the address of the endpoint for the given message; or null if there is none
     */
    @Nullable
    String getEsbDeliveryEndpoint(@NotNull Map<String, Object> inEciMessageMap);
}
