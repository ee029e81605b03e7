package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's carry position enum: only what this module calls. */
public class CarryPositionEnum extends AtomizedEnum {

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected CarryPositionEnum(final String inKey) {
        super(inKey, "atom.CarryPositionEnum." + inKey + ".description", "atom.CarryPositionEnum." + inKey + ".code", "", "", "");
    }
}
