package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's ufv transit state enum: only what this module calls. */
public class UfvTransitStateEnum extends AtomizedEnum {

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected UfvTransitStateEnum(final String inKey) {
        super(inKey, "atom.UfvTransitStateEnum." + inKey + ".description", "atom.UfvTransitStateEnum." + inKey + ".code", "", "", "");
    }
}
