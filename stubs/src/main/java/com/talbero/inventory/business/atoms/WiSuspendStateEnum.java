package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's wi suspend state enum: only what this module calls. */
public class WiSuspendStateEnum extends AtomizedEnum {

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected WiSuspendStateEnum(final String inKey) {
        super(inKey, "atom.WiSuspendStateEnum." + inKey + ".description", "atom.WiSuspendStateEnum." + inKey + ".code", "", "", "");
    }
}
