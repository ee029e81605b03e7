package com.talbero.control.util.mbeans;

import org.jetbrains.annotations.NotNull;

/**
 * One query of MBean attributes and the processor of its result.
 */
public interface IMBeanAttributeQueryParms {

    /**
     * @return the processor that takes the attribute values found
     */
    @NotNull
    IMBeanAttributeQueryResultProcessor getAttributeMapProcessor();

    /**
     * @return the canonical object name of the MBean
     */
    @NotNull
    String getCanonicalName();

    /**
     * @return the names of the attributes queried
     */
    @NotNull
    String[] getAttributeNames();
}
