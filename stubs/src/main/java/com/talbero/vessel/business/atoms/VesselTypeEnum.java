package com.talbero.vessel.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's VesselTypeEnum atoms: only the values and members this module uses. */
public class VesselTypeEnum extends AtomizedEnum {

    /** The BARGE atom. */
    public static final VesselTypeEnum BARGE = new VesselTypeEnum("BARGE");
    /** The CELL atom. */
    public static final VesselTypeEnum CELL = new VesselTypeEnum("CELL");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static VesselTypeEnum getEnum(final String inName) {
        return (VesselTypeEnum) getEnum(VesselTypeEnum.class, inName);
    }

    /** Creates an atom of this type with the given key. */
    protected VesselTypeEnum(final String inKey) {
        super(inKey, "atom.VesselTypeEnum." + inKey + ".description", "atom.VesselTypeEnum." + inKey + ".code", "", "", "");
    }
}
