package com.talbero.road.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's TranSubTypeEnum atoms: only the values and members this module uses. */
public class TranSubTypeEnum extends AtomizedEnum {

    /** The DI atom. */
    public static final TranSubTypeEnum DI = new TranSubTypeEnum("DI");
    /** The DM atom. */
    public static final TranSubTypeEnum DM = new TranSubTypeEnum("DM");
    /** The RE atom. */
    public static final TranSubTypeEnum RE = new TranSubTypeEnum("RE");
    /** The TC atom. */
    public static final TranSubTypeEnum TC = new TranSubTypeEnum("TC");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static TranSubTypeEnum getEnum(final String inName) {
        return (TranSubTypeEnum) getEnum(TranSubTypeEnum.class, inName);
    }

    /** Creates an atom of this type with the given key. */
    protected TranSubTypeEnum(final String inKey) {
        super(inKey, "atom.TranSubTypeEnum." + inKey + ".description", "atom.TranSubTypeEnum." + inKey + ".code", "", "", "");
    }
}
