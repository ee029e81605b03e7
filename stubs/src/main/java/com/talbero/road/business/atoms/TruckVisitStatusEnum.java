package com.talbero.road.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's TruckVisitStatusEnum atoms: only the values and members this module uses. */
public class TruckVisitStatusEnum extends AtomizedEnum {

    /** The CANCEL atom. */
    public static final TruckVisitStatusEnum CANCEL = new TruckVisitStatusEnum("CANCEL");
    /** The COMPLETE atom. */
    public static final TruckVisitStatusEnum COMPLETE = new TruckVisitStatusEnum("COMPLETE");
    /** The OK atom. */
    public static final TruckVisitStatusEnum OK = new TruckVisitStatusEnum("OK");
    /** The TROUBLE atom. */
    public static final TruckVisitStatusEnum TROUBLE = new TruckVisitStatusEnum("TROUBLE");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static TruckVisitStatusEnum getEnum(final String inName) {
        return (TruckVisitStatusEnum) getEnum(TruckVisitStatusEnum.class, inName);
    }

    /** Creates an atom of this type with the given key. */
    protected TruckVisitStatusEnum(final String inKey) {
        super(inKey, "atom.TruckVisitStatusEnum." + inKey + ".description", "atom.TruckVisitStatusEnum." + inKey + ".code", "", "", "");
    }
}
