package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's decking details fields enum: only what this module calls. */
public class DeckingDetailsFieldsEnum extends AtomizedEnum {

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected DeckingDetailsFieldsEnum(final String inKey) {
        super(inKey, "atom.DeckingDetailsFieldsEnum." + inKey + ".description", "atom.DeckingDetailsFieldsEnum." + inKey + ".code", "", "", "");
    }
}
