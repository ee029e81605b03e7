package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's decking type enum: only what this module calls. */
public class DeckingTypeEnum extends AtomizedEnum {

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected DeckingTypeEnum(final String inKey) {
        super(inKey, "atom.DeckingTypeEnum." + inKey + ".description", "atom.DeckingTypeEnum." + inKey + ".code", "", "", "");
    }
}
