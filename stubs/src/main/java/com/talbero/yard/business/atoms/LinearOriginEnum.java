package com.talbero.yard.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's LinearOriginEnum atoms (linear origin): only the values and members this module uses. */
public class LinearOriginEnum extends AtomizedEnum {

    /** The LEFT atom. */
    public static final LinearOriginEnum LEFT = new LinearOriginEnum("LEFT", "atom.LinearOriginEnum.LEFT.description", "atom.LinearOriginEnum.LEFT.code", "", "", "");
    /** The RIGHT atom. */
    public static final LinearOriginEnum RIGHT = new LinearOriginEnum("RIGHT", "atom.LinearOriginEnum.RIGHT.description", "atom.LinearOriginEnum.RIGHT.code", "", "", "");

    /** Creates an atom of this type. */
    protected LinearOriginEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
