package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's CheLiftOperationalStatusEnum atoms: only the values and members this module uses. */
public class CheLiftOperationalStatusEnum extends AtomizedEnum {

    /** The FULL atom. */
    public static final CheLiftOperationalStatusEnum FULL = new CheLiftOperationalStatusEnum("FULL", "atom.CheLiftOperationalStatusEnum.FULL.description", "atom.CheLiftOperationalStatusEnum.FULL.code", "", "", "");
    /** The NONE atom. */
    public static final CheLiftOperationalStatusEnum NONE = new CheLiftOperationalStatusEnum("NONE", "atom.CheLiftOperationalStatusEnum.NONE.description", "atom.CheLiftOperationalStatusEnum.NONE.code", "", "", "");
    /** The OUTOFSERVICE atom. */
    public static final CheLiftOperationalStatusEnum OUTOFSERVICE = new CheLiftOperationalStatusEnum("OUTOFSERVICE", "atom.CheLiftOperationalStatusEnum.OUTOFSERVICE.description", "atom.CheLiftOperationalStatusEnum.OUTOFSERVICE.code", "", "", "");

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
    protected CheLiftOperationalStatusEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
