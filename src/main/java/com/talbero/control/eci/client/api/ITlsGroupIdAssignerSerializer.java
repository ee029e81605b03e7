package com.talbero.control.eci.client.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serializes the assigner of TLS message group ids that the ECI client calls back into N4 with.
 */
public interface ITlsGroupIdAssignerSerializer {

    /**
     * @param inEciCoordinate the coordinate of the TLS adapter
     * @return the serialized group id assigner for that coordinate; or null if it cannot be serialized
     */
    @Nullable
    String getSerializedTlsGroupIdInstance(@NotNull String inEciCoordinate);
}
