package com.talbero.vessel.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's StowageSchemeEnum atoms: only the values and members this module uses. */
public class StowageSchemeEnum extends AtomizedEnum {

    /** The ISO atom. */
    public static final StowageSchemeEnum ISO = new StowageSchemeEnum("ISO");
    /** The UNKNOWN atom. */
    public static final StowageSchemeEnum UNKNOWN = new StowageSchemeEnum("UNKNOWN");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static StowageSchemeEnum getEnum(final String inName) {
        return (StowageSchemeEnum) getEnum(StowageSchemeEnum.class, inName);
    }

    /** Creates an atom of this type with the given key. */
    protected StowageSchemeEnum(final String inKey) {
        super(inKey, "atom.StowageSchemeEnum." + inKey + ".description", "atom.StowageSchemeEnum." + inKey + ".code", "", "", "");
    }
}
