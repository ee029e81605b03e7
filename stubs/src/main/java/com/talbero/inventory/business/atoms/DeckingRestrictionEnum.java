package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's decking restriction enum: only what this module calls. */
public class DeckingRestrictionEnum extends AtomizedEnum {

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected DeckingRestrictionEnum(final String inKey) {
        super(inKey, "atom.DeckingRestrictionEnum." + inKey + ".description", "atom.DeckingRestrictionEnum." + inKey + ".code", "", "", "");
    }
}
