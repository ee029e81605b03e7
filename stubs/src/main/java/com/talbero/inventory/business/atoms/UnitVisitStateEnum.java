package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's unit visit state enum: only what this module calls. */
public class UnitVisitStateEnum extends AtomizedEnum {

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected UnitVisitStateEnum(final String inKey) {
        super(inKey, "atom.UnitVisitStateEnum." + inKey + ".description", "atom.UnitVisitStateEnum." + inKey + ".code", "", "", "");
    }
}
