package com.talbero.inventory.business.imdg;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's IMDG hazard classes: only the values and members this module uses. */
public class ImdgClass extends AtomizedEnum {

    /** Class 1.1. */
    public static final ImdgClass IMDG_11 = new ImdgClass("1.1");
    /** Class 2.1. */
    public static final ImdgClass IMDG_21 = new ImdgClass("2.1");
    /** Class 4.1. */
    public static final ImdgClass IMDG_41 = new ImdgClass("4.1");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key: the IMDG class code
     */
    protected ImdgClass(final String inKey) {
        super(inKey, "atom.ImdgClass." + inKey + ".description", "atom.ImdgClass." + inKey + ".code", "", "", "");
    }

    /** @return the class with the given code, or null */
    public static ImdgClass getEnum(final String inKey) {
        return (ImdgClass) getEnum(ImdgClass.class, inKey);
    }
}
