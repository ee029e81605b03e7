package com.talbero.vessel;

import com.talbero.framework.configuration.BooleanConfig;

/** Stand-in for the host platform's vessel settings: the ones this module uses, off unless set. */
public final class VesselConfig {

    /** Whether the hatch clerk may take any AGV from the parallel buffer. */
    public static final BooleanConfig CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER =
            new BooleanConfig("VESSEL", "CRANE", "CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER", null, false, 1, 1, null, null, null, null, null);

    /** Whether the hatch clerk may load a unit whose stow factors match the planned one. */
    public static final BooleanConfig CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS =
            new BooleanConfig("VESSEL", "CRANE", "CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS", null, false, 1, 1, null, null, null, null,
                    null);

    private VesselConfig() {
    }
}
