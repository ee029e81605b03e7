package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's wi ec state enum: only what this module calls. */
public class WiEcStateEnum extends AtomizedEnum {

    /** The IMMINENT_MOVE atom. */
    public static final WiEcStateEnum IMMINENT_MOVE = new WiEcStateEnum("IMMINENT_MOVE");
    /** The NONE atom. */
    public static final WiEcStateEnum NONE = new WiEcStateEnum("NONE");
    /** The PRIORITY_FETCH atom. */
    public static final WiEcStateEnum PRIORITY_FETCH = new WiEcStateEnum("PRIORITY_FETCH");
    /** The STANDARD_FETCH atom. */
    public static final WiEcStateEnum STANDARD_FETCH = new WiEcStateEnum("STANDARD_FETCH");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected WiEcStateEnum(final String inKey) {
        super(inKey, "atom.WiEcStateEnum." + inKey + ".description", "atom.WiEcStateEnum." + inKey + ".code", "", "", "");
    }
}
