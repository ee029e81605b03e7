package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's wq type enum: only what this module calls. */
public class WqTypeEnum extends AtomizedEnum {

    /** The DISCH atom. */
    public static final WqTypeEnum DISCH = new WqTypeEnum("DISCH");
    /** The LOAD atom. */
    public static final WqTypeEnum LOAD = new WqTypeEnum("LOAD");
    /** The PROJECTION atom. */
    public static final WqTypeEnum PROJECTION = new WqTypeEnum("PROJECTION");
    /** The YARD atom. */
    public static final WqTypeEnum YARD = new WqTypeEnum("YARD");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected WqTypeEnum(final String inKey) {
        super(inKey, "atom.WqTypeEnum." + inKey + ".description", "atom.WqTypeEnum." + inKey + ".code", "", "", "");
    }

    /** @return the atom with the given key, or null */
    public static WqTypeEnum getEnum(final String inKey) {
        return (WqTypeEnum) getEnum(WqTypeEnum.class, inKey);
    }
}
