package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's TransferLocationEnum atoms: only the values and members this module uses. */
public class TransferLocationEnum extends AtomizedEnum {

    /** The COLHIGH atom. */
    public static final TransferLocationEnum COLHIGH = new TransferLocationEnum("COLHIGH", "atom.TransferLocationEnum.COLHIGH.description", "atom.TransferLocationEnum.COLHIGH.code", "", "", "");
    /** The COLLOW atom. */
    public static final TransferLocationEnum COLLOW = new TransferLocationEnum("COLLOW", "atom.TransferLocationEnum.COLLOW.description", "atom.TransferLocationEnum.COLLOW.code", "", "", "");
    /** The NONE atom. */
    public static final TransferLocationEnum NONE = new TransferLocationEnum("NONE", "atom.TransferLocationEnum.NONE.description", "atom.TransferLocationEnum.NONE.code", "", "", "");
    /** The ROWHIGH atom. */
    public static final TransferLocationEnum ROWHIGH = new TransferLocationEnum("ROWHIGH", "atom.TransferLocationEnum.ROWHIGH.description", "atom.TransferLocationEnum.ROWHIGH.code", "", "", "");
    /** The ROWLOW atom. */
    public static final TransferLocationEnum ROWLOW = new TransferLocationEnum("ROWLOW", "atom.TransferLocationEnum.ROWLOW.description", "atom.TransferLocationEnum.ROWLOW.code", "", "", "");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static TransferLocationEnum getEnum(final String inName) {
        return (TransferLocationEnum) getEnum(TransferLocationEnum.class, inName);
    }

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     * @param inDescriptionResKey the resource key of its description
     * @param inCodeResKey the resource key of its code
     * @param inBackgroundColor its background colour
     * @param inForegroundColor its foreground colour
     * @param inIconIdPath the path of its icon
     */
    protected TransferLocationEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
