package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's lift mode enum: only what this module calls. */
public class LiftModeEnum extends AtomizedEnum {

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected LiftModeEnum(final String inKey) {
        super(inKey, "atom.LiftModeEnum." + inKey + ".description", "atom.LiftModeEnum." + inKey + ".code", "", "", "");
    }
}
