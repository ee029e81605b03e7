package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's eq unit role enum: only what this module calls. */
public class EqUnitRoleEnum extends AtomizedEnum {

    /** The CARRIAGE atom. */
    public static final EqUnitRoleEnum CARRIAGE = new EqUnitRoleEnum("CARRIAGE");
    /** The PAYLOAD atom. */
    public static final EqUnitRoleEnum PAYLOAD = new EqUnitRoleEnum("PAYLOAD");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected EqUnitRoleEnum(final String inKey) {
        super(inKey, "atom.EqUnitRoleEnum." + inKey + ".description", "atom.EqUnitRoleEnum." + inKey + ".code", "", "", "");
    }
}
