package com.talbero.road;

import com.talbero.framework.configuration.LongConfig;

/** Stand-in for the host platform's road settings: the ones this module uses. */
public final class RoadConfig {

    /** The time after a cancelled transaction at which its pre-advised unit is deleted. */
    public static final LongConfig DELETE_PREAD_UNIT_AFTER_TRAN_CANCEL_TIME = new LongConfig("ROAD", "GATE", "DELETE_PREAD_UNIT_AFTER_TRAN_CANCEL_TIME", null, 0L,
            0L, Long.MAX_VALUE, 1, 1, null, null, null, null, null);

    private RoadConfig() {
    }
}
