package com.talbero.control.esb.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A field of a map payload that a message filter hashes, and how its value enters the hash.
 */
public interface IPayloadMessageFilterField {

    /**
     * @return the key of the field in the payload
     */
    @NotNull
    Object getField();

    /**
     * @return the value that enters the hash for the given payload value
     */
    @Nullable
    Object calcHashValueFromPayloadValue(@Nullable Object inPayloadValue);
}
