package com.talbero.road.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's TranStatusEnum atoms: only the values and members this module uses. */
public class TranStatusEnum extends AtomizedEnum {

    /** The CANCEL atom. */
    public static final TranStatusEnum CANCEL = new TranStatusEnum("CANCEL");
    /** The OK atom. */
    public static final TranStatusEnum OK = new TranStatusEnum("OK");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static TranStatusEnum getEnum(final String inName) {
        return (TranStatusEnum) getEnum(TranStatusEnum.class, inName);
    }

    /** Creates an atom of this type with the given key. */
    protected TranStatusEnum(final String inKey) {
        super(inKey, "atom.TranStatusEnum." + inKey + ".description", "atom.TranStatusEnum." + inKey + ".code", "", "", "");
    }
}
