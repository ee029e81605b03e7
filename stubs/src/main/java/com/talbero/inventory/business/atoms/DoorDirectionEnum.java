package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's door direction enum: only what this module calls. */
public class DoorDirectionEnum extends AtomizedEnum {

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected DoorDirectionEnum(final String inKey) {
        super(inKey, "atom.DoorDirectionEnum." + inKey + ".description", "atom.DoorDirectionEnum." + inKey + ".code", "", "", "");
    }
}
