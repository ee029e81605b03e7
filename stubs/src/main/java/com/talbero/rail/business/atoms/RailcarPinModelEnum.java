package com.talbero.rail.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's RailcarPinModelEnum atoms: only the values and members this module uses. */
public class RailcarPinModelEnum extends AtomizedEnum {

    /** The ADJUSTABLE atom. */
    public static final RailcarPinModelEnum ADJUSTABLE = new RailcarPinModelEnum("ADJUSTABLE");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static RailcarPinModelEnum getEnum(final String inName) {
        return (RailcarPinModelEnum) getEnum(RailcarPinModelEnum.class, inName);
    }

    /** Creates an atom of this type with the given key. */
    protected RailcarPinModelEnum(final String inKey) {
        super(inKey, "atom.RailcarPinModelEnum." + inKey + ".description", "atom.RailcarPinModelEnum." + inKey + ".code", "", "", "");
    }
}
