package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's BizRoleEnum atoms: only the values and members this module uses. */
public class BizRoleEnum extends AtomizedEnum {

    /** The LINEOP atom. */
    public static final BizRoleEnum LINEOP = new BizRoleEnum("LINEOP", "atom.BizRoleEnum.LINEOP.description", "atom.BizRoleEnum.LINEOP.code", "", "", "");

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
    protected BizRoleEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
