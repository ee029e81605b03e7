package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's FlagPurposeEnum atoms: only the values and members this module uses. */
public class FlagPurposeEnum extends AtomizedEnum {

    /** The HOLD atom. */
    public static final FlagPurposeEnum HOLD = new FlagPurposeEnum("HOLD", "atom.FlagPurposeEnum.HOLD.description", "atom.FlagPurposeEnum.HOLD.code", "", "", "");
    /** The PERMISSION atom. */
    public static final FlagPurposeEnum PERMISSION = new FlagPurposeEnum("PERMISSION", "atom.FlagPurposeEnum.PERMISSION.description", "atom.FlagPurposeEnum.PERMISSION.code", "", "", "");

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
    protected FlagPurposeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
