package com.talbero.control.esb.api;

import com.talbero.control.eci.api.IEciSupportableTypes;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Processes the map payload of a JMS message of the supported types.
 *
 * @param <P> the result of processing
 * @param <K> the key type of the payload map
 * @param <V> the value type of the payload map
 */
public interface IJmsMessageProcessor<P, K, V> extends IEciSupportableTypes {

    /**
     * @return the result of processing the given payload
     */
    P processMap(@NotNull Map<K, V> inPayload) throws Exception;
}
