package com.talbero.control.util.mbeans;

import org.jetbrains.annotations.NotNull;

/**
 * Where to reach an MBean server.
 */
public interface IMBeanServerConnectionSpec {

    /**
     * @return the host address of the MBean server
     */
    @NotNull
    String getMbeanServerHostAddress();

    /**
     * @return the port of the MBean server
     */
    int getMbeanServerPort();
}
