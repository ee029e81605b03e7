package com.talbero.rail.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's RailPriorityEnum atoms: only the values and members this module uses. */
public class RailPriorityEnum extends AtomizedEnum {

    /** The TRACK atom. */
    public static final RailPriorityEnum TRACK = new RailPriorityEnum("TRACK");
    /** The TRAIN_VISIT atom. */
    public static final RailPriorityEnum TRAIN_VISIT = new RailPriorityEnum("TRAIN_VISIT");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static RailPriorityEnum getEnum(final String inName) {
        return (RailPriorityEnum) getEnum(RailPriorityEnum.class, inName);
    }

    /** Creates an atom of this type with the given key. */
    protected RailPriorityEnum(final String inKey) {
        super(inKey, "atom.RailPriorityEnum." + inKey + ".description", "atom.RailPriorityEnum." + inKey + ".code", "", "", "");
    }
}
