package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's unit visit state enum: only what this module calls. */
public class UnitVisitStateEnum extends AtomizedEnum {

    /** The ACTIVE atom. */
    public static final UnitVisitStateEnum ACTIVE = new UnitVisitStateEnum("ACTIVE");
    /** The DEPARTED atom. */
    public static final UnitVisitStateEnum DEPARTED = new UnitVisitStateEnum("DEPARTED");
    /** The RETIRED atom. */
    public static final UnitVisitStateEnum RETIRED = new UnitVisitStateEnum("RETIRED");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected UnitVisitStateEnum(final String inKey) {
        super(inKey, "atom.UnitVisitStateEnum." + inKey + ".description", "atom.UnitVisitStateEnum." + inKey + ".code", "", "", "");
    }
}
