package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's FlagStatusEnum atoms: only the values and members this module uses. */
public class FlagStatusEnum extends AtomizedEnum {

    /** The ACTIVE atom. */
    public static final FlagStatusEnum ACTIVE = new FlagStatusEnum("ACTIVE", "atom.FlagStatusEnum.ACTIVE.description", "atom.FlagStatusEnum.ACTIVE.code", "", "", "");
    /** The REQUIRED atom. */
    public static final FlagStatusEnum REQUIRED = new FlagStatusEnum("REQUIRED", "atom.FlagStatusEnum.REQUIRED.description", "atom.FlagStatusEnum.REQUIRED.code", "", "", "");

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
    protected FlagStatusEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
