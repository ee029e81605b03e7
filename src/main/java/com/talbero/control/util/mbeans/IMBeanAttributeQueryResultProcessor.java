package com.talbero.control.util.mbeans;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the attribute values an MBean query found.
 */
public interface IMBeanAttributeQueryResultProcessor {

    /**
     * @param inMBeanServerAddress the server queried
     * @param inAttributeValues the attribute values by name, in the order requested
     */
    void processMBeanAttributeQueryResult(@NotNull String inMBeanServerAddress, @NotNull Map<String, Object> inAttributeValues);
}
