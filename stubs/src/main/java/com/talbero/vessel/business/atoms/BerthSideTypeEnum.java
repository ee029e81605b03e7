package com.talbero.vessel.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's BerthSideTypeEnum atoms: only the values and members this module uses. */
public class BerthSideTypeEnum extends AtomizedEnum {

    /** The PORTSIDE atom. */
    public static final BerthSideTypeEnum PORTSIDE = new BerthSideTypeEnum("PORTSIDE");
    /** The STARBOARD atom. */
    public static final BerthSideTypeEnum STARBOARD = new BerthSideTypeEnum("STARBOARD");
    /** The STERNSIDETO atom. */
    public static final BerthSideTypeEnum STERNSIDETO = new BerthSideTypeEnum("STERNSIDETO");
    /** The UNKNOWN atom. */
    public static final BerthSideTypeEnum UNKNOWN = new BerthSideTypeEnum("UNKNOWN");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static BerthSideTypeEnum getEnum(final String inName) {
        return (BerthSideTypeEnum) getEnum(BerthSideTypeEnum.class, inName);
    }

    /** Creates an atom of this type with the given key. */
    protected BerthSideTypeEnum(final String inKey) {
        super(inKey, "atom.BerthSideTypeEnum." + inKey + ".description", "atom.BerthSideTypeEnum." + inKey + ".code", "", "", "");
    }
}
