package com.talbero.control.eci.api;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.talbero.control.util.PropertiesAccessor;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.util.BizFailure;

/**
 * The ECI configuration of this node: the configured and enabled adapters, their properties and the node type.
 */
public interface IEciConfiguration {

    /**
     * The role of this node in the ECI setup.
     */
    enum EciNodeType {
        /**
         * The central node (ESB center).
         */
        MASTER,
        /**
         * A worker (N4) node.
         */
        WORKER,
        /**
         * A development node that is neither center nor worker.
         */
        DEV
    }

    /**
     * @return the ids of the adapters that are configured and enabled
     */
    List<String> getEnabledEciAdapterIds();

    /**
     * @return the ids of all configured adapters, enabled or not
     */
    List<String> getConfiguredEciAdapterIds();

    /**
     * @return the adapter of the given class and id
     */
    <T extends IEciAdapter> T getEciAdapter(@NotNull Class<T> inAdapterClass, @NotNull String inEciAdapterId) throws BizFailure;

    /**
     * @return the minutes between adapter status heart beats; or null if not configured
     */
    @Nullable
    Integer getAdapterStatusHeartBeatMinutes();

    /**
     * @return an accessor of the loaded ECI properties
     */
    @NotNull
    PropertiesAccessor getPropertiesAccessor();

    /**
     * @return the properties of the given adapter, falling back to the common ones
     */
    @NotNull
    PropertyGettable<String> adapterProperties(@NotNull String inEciAdapterId);

    /**
     * Turns processing of ECI events from the event bus on.
     */
    void enableEciEventBusProcessing();

    /**
     * Turns processing of ECI events from the event bus off.
     */
    void disableEciEventBusProcessing();

    /**
     * @return whether ECI events from the event bus are processed
     */
    boolean isEciEventBusProcessingEnabled();

    /**
     * @return the node type of this node
     */
    EciNodeType getEciNodeType();
}
