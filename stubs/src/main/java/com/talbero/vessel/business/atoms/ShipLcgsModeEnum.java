package com.talbero.vessel.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's ShipLcgsModeEnum atoms: only the values and members this module uses. */
public class ShipLcgsModeEnum extends AtomizedEnum {

    /** The ESTIMATED atom. */
    public static final ShipLcgsModeEnum ESTIMATED = new ShipLcgsModeEnum("ESTIMATED");
    /** The KNOWN atom. */
    public static final ShipLcgsModeEnum KNOWN = new ShipLcgsModeEnum("KNOWN");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static ShipLcgsModeEnum getEnum(final String inName) {
        return (ShipLcgsModeEnum) getEnum(ShipLcgsModeEnum.class, inName);
    }

    /** Creates an atom of this type with the given key. */
    protected ShipLcgsModeEnum(final String inKey) {
        super(inKey, "atom.ShipLcgsModeEnum." + inKey + ".description", "atom.ShipLcgsModeEnum." + inKey + ".code", "", "", "");
    }
}
