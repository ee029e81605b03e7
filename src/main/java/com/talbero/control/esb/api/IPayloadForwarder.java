package com.talbero.control.esb.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Forwards a payload to an address.
 *
 * @param <K> the type of the address
 * @param <V> the type of the payload
 */
public interface IPayloadForwarder<K, V> {

    /**
     * @return the response to the forwarded payload; or null
     */
    @Nullable
    Object forwardPayload(@NotNull K inAddress, @Nullable V inPayload);
}
