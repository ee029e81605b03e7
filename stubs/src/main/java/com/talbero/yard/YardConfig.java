package com.talbero.yard;

import com.talbero.framework.configuration.BooleanConfig;

/**
 * Stand-in for the host platform's yard settings: only the settings this module uses. The defaults are the
 * stand-in's own.
 */
public final class YardConfig {

    /** Whether decking writes additional diagnostics. */
    public static final BooleanConfig ADDITIONAL_DECKING_DIAGNOSTICS = new BooleanConfig("YARD", "YARD", "ADDITIONAL_DECKING_DIAGNOSTICS", "001", false, 4, 1, null, null, null, null, null);

    /** Whether intra-block decking may use allocations; deprecated since 3.6. */
    public static final BooleanConfig ALLOW_INTRABLOCK_DECKING_USE_ALLOCATIONS = new BooleanConfig("YARD", "YARD", "ALLOW_INTRABLOCK_DECKING_USE_ALLOCATIONS", "002", false, 4, 1, null, null, "3.6", null, null);

    /** Whether 45-foot containers may partly overhang. */
    public static final BooleanConfig ALLOW_PARTIAL_OVERHANG_45 = new BooleanConfig("YARD", "YARD", "ALLOW_PARTIAL_OVERHANG_45", "003", false, 4, 1, null, null, null, null, null);

    /** Whether preferred slots are designated for 45-foot containers. */
    public static final BooleanConfig DESIGNATE_PREFERRED_SLOTS_45 = new BooleanConfig("YARD", "YARD", "DESIGNATE_PREFERRED_SLOTS_45", "004", false, 4, 1, null, null, null, null, null);

    /** Whether decking treats transship and export containers the same. */
    public static final BooleanConfig TRANSSHIP_AND_EXPORT_TREATED_SAME_IN_DECKING = new BooleanConfig("YARD", "YARD", "TRANSSHIP_AND_EXPORT_TREATED_SAME_IN_DECKING", "005", false, 4, 1, null, null, null, null, null);

    private YardConfig() {
    }
}
