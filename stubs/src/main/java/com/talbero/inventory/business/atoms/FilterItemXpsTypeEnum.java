package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's filter item xps type enum: only what this module calls. */
public class FilterItemXpsTypeEnum extends AtomizedEnum {

    /** The BITMAP_1 atom. */
    public static final FilterItemXpsTypeEnum BITMAP_1 = new FilterItemXpsTypeEnum("BITMAP_1");
    /** The TEXT_FIELDS atom. */
    public static final FilterItemXpsTypeEnum TEXT_FIELDS = new FilterItemXpsTypeEnum("TEXT_FIELDS");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected FilterItemXpsTypeEnum(final String inKey) {
        super(inKey, "atom.FilterItemXpsTypeEnum." + inKey + ".description", "atom.FilterItemXpsTypeEnum." + inKey + ".code", "", "", "");
    }
}
