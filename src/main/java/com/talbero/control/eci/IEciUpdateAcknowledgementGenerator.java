package com.talbero.control.eci;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generates and sends the acknowledgement of an ECI update message.
 */
public interface IEciUpdateAcknowledgementGenerator {

    /**
     * @return the fields of the acknowledgement message
     */
    @NotNull
    Map<String, Object> getUpdateAcknowledgementMessageMap();

    /**
     * Sends the acknowledgement message to the given scope.
     */
    void sendAcknowledgement(@NotNull String inScope, @NotNull Map<String, Object> inMessageMap);

    /**
     * @return the endpoint the acknowledgement is delivered to
     */
    String getAcknowledgementEndpoint();

    /**
     * @return the internal (N4) version of the acknowledged entity; or null
     */
    @Nullable
    Serializable getInternalVersion();

    /**
     * @return the external (equipment control) version of the acknowledged entity; or null
     */
    @Nullable
    Serializable getExternalVersion();
}
