package com.talbero.control.eci.client.api;

import com.talbero.framework.portal.UserContext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the ECI client settings: the adapters configured per business coordinate (scope) and their properties.
 */
public interface IEciClientPropertyReader {

    /**
     * @return the ECI client properties by adapter, section and name
     */
    Map<String, Map<String, Map<String, String>>> getEciClientProperties();

    /**
     * @return the id of the adapter enabled for the given coordinate; or null if none
     */
    String getEnabledEciAdapterId(@NotNull String inEciCoordinate);

    /**
     * @return the id of the adapter enabled for the scope of the given user context; or null if none
     */
    String getEnabledEciAdapterId(@NotNull UserContext inUserContext);

    /**
     * @return the type of the adapter enabled for the given coordinate; or null if none
     */
    String getEnabledEciAdapterType(@NotNull String inEciCoordinate);

    /**
     * @return whether the ECI service is enabled
     */
    boolean isEciServiceEnabled();

    /**
     * @return the coordinate the given adapter is configured for
     */
    @NotNull
    String getEciCoordinates(@NotNull String inEciAdapterId);

    /**
     * @return the name of the outbound field transformer for the given coordinate
     */
    @NotNull
    String getOutboundFieldTransformer(@NotNull String inEciCoordinate);

    /**
     * @return the name of the inbound field transformer for the given coordinate
     */
    @NotNull
    String getInboundFieldTransformer(@NotNull String inEciCoordinate);
}
