package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's yard stow rqmnt enum: only what this module calls. */
public class YardStowRqmntEnum extends AtomizedEnum {

    /** The EITHER atom. */
    public static final YardStowRqmntEnum EITHER = new YardStowRqmntEnum("EITHER");
    /** The GROUND atom. */
    public static final YardStowRqmntEnum GROUND = new YardStowRqmntEnum("GROUND");
    /** The TRANSFER_DIRECT atom. */
    public static final YardStowRqmntEnum TRANSFER_DIRECT = new YardStowRqmntEnum("TRANSFER_DIRECT");
    /** The TRANSFER_RACK atom. */
    public static final YardStowRqmntEnum TRANSFER_RACK = new YardStowRqmntEnum("TRANSFER_RACK");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected YardStowRqmntEnum(final String inKey) {
        super(inKey, "atom.YardStowRqmntEnum." + inKey + ".description", "atom.YardStowRqmntEnum." + inKey + ".code", "", "", "");
    }
}
