package com.talbero.rail;

import com.talbero.framework.configuration.BooleanConfig;
import com.talbero.framework.configuration.CodedConfig;

/** Stand-in for the host platform's rail settings: the ones this module uses, unset unless set. */
public final class RailConfig {

    /** Which rail version the terminal runs (FULL_RAIL or LITE_RAIL). */
    public static final CodedConfig RAIL_VERSION = new CodedConfig("RAIL", "GENERAL", "RAIL_VERSION", null, true, null,
            new String[]{"FULL_RAIL", "LITE_RAIL"}, 1, 1, null, null, null, null, null);

    /** The naming convention of railcar slots. */
    public static final CodedConfig RAIL_RCAR_SLOT_NAMING_CONVENTION = new CodedConfig("RAIL", "GENERAL", "RAIL_RCAR_SLOT_NAMING_CONVENTION", null, false,
            null, new String[]{"UPSP", "TBFR", "WAGON"}, 1, 1, null, null, null, null, null);

    /** Whether railcar slots use the platform label. */
    public static final BooleanConfig RAIL_PLATFORM_LABEL_FOR_SLOT =
            new BooleanConfig("RAIL", "GENERAL", "RAIL_PLATFORM_LABEL_FOR_SLOT", null, false, 1, 1, null, null, null, null, null);

    private RailConfig() {
    }
}
