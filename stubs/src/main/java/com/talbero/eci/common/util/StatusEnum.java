package com.talbero.eci.common.util;

/** Stand-in for the ECI client's adapter status: the constants this module uses. */
public enum StatusEnum {
    /** Active. */
    ACTIVE,
    /** Inactive. */
    INACTIVE,
    /** Connected. */
    CONNECTED,
    /** Disconnected. */
    DISCONNECTED,
    /** In error. */
    ERROR,
    /** Configuration error. */
    CONFIG_ERROR,
    /** Unknown. */
    UNKNOWN
}
