package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's decking restriction enum: only what this module calls. */
public class DeckingRestrictionEnum extends AtomizedEnum {

    /** The GROUND atom. */
    public static final DeckingRestrictionEnum GROUND = new DeckingRestrictionEnum("GROUND");
    /** The NONE atom. */
    public static final DeckingRestrictionEnum NONE = new DeckingRestrictionEnum("NONE");
    /** The TRANSFER_DIRECT atom. */
    public static final DeckingRestrictionEnum TRANSFER_DIRECT = new DeckingRestrictionEnum("TRANSFER_DIRECT");
    /** The TRANSFER_RACK atom. */
    public static final DeckingRestrictionEnum TRANSFER_RACK = new DeckingRestrictionEnum("TRANSFER_RACK");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected DeckingRestrictionEnum(final String inKey) {
        super(inKey, "atom.DeckingRestrictionEnum." + inKey + ".description", "atom.DeckingRestrictionEnum." + inKey + ".code", "", "", "");
    }
}
