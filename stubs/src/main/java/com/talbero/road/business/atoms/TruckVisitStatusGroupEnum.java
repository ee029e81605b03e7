package com.talbero.road.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's TruckVisitStatusGroupEnum atoms: only the values and members this module uses. */
public class TruckVisitStatusGroupEnum extends AtomizedEnum {

    /** The IN_PROGRESS atom. */
    public static final TruckVisitStatusGroupEnum IN_PROGRESS = new TruckVisitStatusGroupEnum("IN_PROGRESS");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static TruckVisitStatusGroupEnum getEnum(final String inName) {
        return (TruckVisitStatusGroupEnum) getEnum(TruckVisitStatusGroupEnum.class, inName);
    }

    /** Creates an atom of this type with the given key. */
    protected TruckVisitStatusGroupEnum(final String inKey) {
        super(inKey, "atom.TruckVisitStatusGroupEnum." + inKey + ".description", "atom.TruckVisitStatusGroupEnum." + inKey + ".code", "", "", "");
    }
}
