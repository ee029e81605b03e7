package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's twin with enum: only what this module calls. */
public class TwinWithEnum extends AtomizedEnum {

    /** The NEXT atom. */
    public static final TwinWithEnum NEXT = new TwinWithEnum("NEXT");
    /** The NONE atom. */
    public static final TwinWithEnum NONE = new TwinWithEnum("NONE");
    /** The PREV atom. */
    public static final TwinWithEnum PREV = new TwinWithEnum("PREV");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected TwinWithEnum(final String inKey) {
        super(inKey, "atom.TwinWithEnum." + inKey + ".description", "atom.TwinWithEnum." + inKey + ".code", "", "", "");
    }
}
