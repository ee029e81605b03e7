package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's wi ec state enum: only what this module calls. */
public class WiEcStateEnum extends AtomizedEnum {

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected WiEcStateEnum(final String inKey) {
        super(inKey, "atom.WiEcStateEnum." + inKey + ".description", "atom.WiEcStateEnum." + inKey + ".code", "", "", "");
    }
}
