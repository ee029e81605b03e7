package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's wq type enum: only what this module calls. */
public class WqTypeEnum extends AtomizedEnum {

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected WqTypeEnum(final String inKey) {
        super(inKey, "atom.WqTypeEnum." + inKey + ".description", "atom.WqTypeEnum." + inKey + ".code", "", "", "");
    }
}
