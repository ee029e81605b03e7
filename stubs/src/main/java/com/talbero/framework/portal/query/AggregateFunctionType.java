package com.talbero.framework.portal.query;

/** Stand-in for the host platform's aggregate function types: the constants this module uses. */
public enum AggregateFunctionType {
    /** Largest value. */
    MAX,
    /** Smallest value. */
    MIN
}
