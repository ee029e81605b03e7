package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's yard stow rqmnt enum: only what this module calls. */
public class YardStowRqmntEnum extends AtomizedEnum {

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected YardStowRqmntEnum(final String inKey) {
        super(inKey, "atom.YardStowRqmntEnum." + inKey + ".description", "atom.YardStowRqmntEnum." + inKey + ".code", "", "", "");
    }
}
