package com.talbero.vessel.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's VesselClassificationEnum atoms: only the values and members this module uses. */
public class VesselClassificationEnum extends AtomizedEnum {

    /** The BARGE atom. */
    public static final VesselClassificationEnum BARGE = new VesselClassificationEnum("BARGE");
    /** The DEEPSEA atom. */
    public static final VesselClassificationEnum DEEPSEA = new VesselClassificationEnum("DEEPSEA");
    /** The FEEDER atom. */
    public static final VesselClassificationEnum FEEDER = new VesselClassificationEnum("FEEDER");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static VesselClassificationEnum getEnum(final String inName) {
        return (VesselClassificationEnum) getEnum(VesselClassificationEnum.class, inName);
    }

    /** Creates an atom of this type with the given key. */
    protected VesselClassificationEnum(final String inKey) {
        super(inKey, "atom.VesselClassificationEnum." + inKey + ".description", "atom.VesselClassificationEnum." + inKey + ".code", "", "", "");
    }
}
