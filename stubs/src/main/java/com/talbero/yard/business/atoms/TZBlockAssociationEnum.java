package com.talbero.yard.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's TZBlockAssociationEnum atoms (transfer-zone association of a block): only the values and members this module uses. */
public class TZBlockAssociationEnum extends AtomizedEnum {

    /** The NONE atom. */
    public static final TZBlockAssociationEnum NONE = new TZBlockAssociationEnum("NONE", "atom.TZBlockAssociationEnum.NONE.description", "atom.TZBlockAssociationEnum.NONE.code", "", "", "");
    /** The ROWLOW atom. */
    public static final TZBlockAssociationEnum ROWLOW = new TZBlockAssociationEnum("ROWLOW", "atom.TZBlockAssociationEnum.ROWLOW.description", "atom.TZBlockAssociationEnum.ROWLOW.code", "", "", "");
    /** The ROWHIGH atom. */
    public static final TZBlockAssociationEnum ROWHIGH = new TZBlockAssociationEnum("ROWHIGH", "atom.TZBlockAssociationEnum.ROWHIGH.description", "atom.TZBlockAssociationEnum.ROWHIGH.code", "", "", "");
    /** The COLLOW atom. */
    public static final TZBlockAssociationEnum COLLOW = new TZBlockAssociationEnum("COLLOW", "atom.TZBlockAssociationEnum.COLLOW.description", "atom.TZBlockAssociationEnum.COLLOW.code", "", "", "");
    /** The COLHIGH atom. */
    public static final TZBlockAssociationEnum COLHIGH = new TZBlockAssociationEnum("COLHIGH", "atom.TZBlockAssociationEnum.COLHIGH.description", "atom.TZBlockAssociationEnum.COLHIGH.code", "", "", "");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static TZBlockAssociationEnum getEnum(final String inName) {
        return (TZBlockAssociationEnum) getEnum(TZBlockAssociationEnum.class, inName);
    }

    /** Creates an atom of this type. */
    protected TZBlockAssociationEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
