package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's time frame enum: only what this module calls. */
public class TimeFrameEnum extends AtomizedEnum {

    /** The COMPOSITE atom. */
    public static final TimeFrameEnum COMPOSITE = new TimeFrameEnum("COMPOSITE");
    /** The IMMINENT atom. */
    public static final TimeFrameEnum IMMINENT = new TimeFrameEnum("IMMINENT");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected TimeFrameEnum(final String inKey) {
        super(inKey, "atom.TimeFrameEnum." + inKey + ".description", "atom.TimeFrameEnum." + inKey + ".code", "", "", "");
    }
}
