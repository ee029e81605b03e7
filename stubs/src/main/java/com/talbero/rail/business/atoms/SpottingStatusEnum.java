package com.talbero.rail.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's SpottingStatusEnum atoms: only the values and members this module uses. */
public class SpottingStatusEnum extends AtomizedEnum {

    /** The GPS atom. */
    public static final SpottingStatusEnum GPS = new SpottingStatusEnum("GPS");
    /** The MARK atom. */
    public static final SpottingStatusEnum MARK = new SpottingStatusEnum("MARK");
    /** The NOTSPOTTED atom. */
    public static final SpottingStatusEnum NOTSPOTTED = new SpottingStatusEnum("NOTSPOTTED");
    /** The TP atom. */
    public static final SpottingStatusEnum TP = new SpottingStatusEnum("TP");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static SpottingStatusEnum getEnum(final String inName) {
        return (SpottingStatusEnum) getEnum(SpottingStatusEnum.class, inName);
    }

    /** Creates an atom of this type with the given key. */
    protected SpottingStatusEnum(final String inKey) {
        super(inKey, "atom.SpottingStatusEnum." + inKey + ".description", "atom.SpottingStatusEnum." + inKey + ".code", "", "", "");
    }
}
