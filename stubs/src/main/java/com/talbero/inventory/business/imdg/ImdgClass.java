package com.talbero.inventory.business.imdg;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's imdg class: only what this module calls. */
public class ImdgClass extends AtomizedEnum {

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected ImdgClass(final String inKey) {
        super(inKey, "atom.ImdgClass." + inKey + ".description", "atom.ImdgClass." + inKey + ".code", "", "", "");
    }
}
