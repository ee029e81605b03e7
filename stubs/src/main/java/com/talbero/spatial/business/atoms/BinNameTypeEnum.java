package com.talbero.spatial.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's BinNameTypeEnum atoms: only the values and members this module uses. */
public class BinNameTypeEnum extends AtomizedEnum {

    /** The ALTERNATE atom. */
    public static final BinNameTypeEnum ALTERNATE = new BinNameTypeEnum("ALTERNATE");
    /** The STANDARD atom. */
    public static final BinNameTypeEnum STANDARD = new BinNameTypeEnum("STANDARD");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static BinNameTypeEnum getEnum(final String inName) {
        return (BinNameTypeEnum) getEnum(BinNameTypeEnum.class, inName);
    }

    /** Creates an atom of this type with the given key. */
    protected BinNameTypeEnum(final String inKey) {
        super(inKey, "atom.BinNameTypeEnum." + inKey + ".description", "atom.BinNameTypeEnum." + inKey + ".code", "", "", "");
    }
}
