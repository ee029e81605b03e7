package com.talbero.road.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's GateLaneClassEnum atoms: only the values and members this module uses. */
public class GateLaneClassEnum extends AtomizedEnum {

    /** The INOUT atom. */
    public static final GateLaneClassEnum INOUT = new GateLaneClassEnum("INOUT");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static GateLaneClassEnum getEnum(final String inName) {
        return (GateLaneClassEnum) getEnum(GateLaneClassEnum.class, inName);
    }

    /** Creates an atom of this type with the given key. */
    protected GateLaneClassEnum(final String inKey) {
        super(inKey, "atom.GateLaneClassEnum." + inKey + ".description", "atom.GateLaneClassEnum." + inKey + ".code", "", "", "");
    }
}
