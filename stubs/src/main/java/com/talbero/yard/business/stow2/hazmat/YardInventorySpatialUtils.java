package com.talbero.yard.business.stow2.hazmat;

/** Stand-in for the host platform's spatial helpers of yard inventory: only what this module calls (its class, for logging). */
public final class YardInventorySpatialUtils {

    private YardInventorySpatialUtils() {
    }}
