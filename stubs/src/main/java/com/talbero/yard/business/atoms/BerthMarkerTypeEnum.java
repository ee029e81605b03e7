package com.talbero.yard.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's BerthMarkerTypeEnum atoms (berth marker type): only the values and members this module uses. */
public class BerthMarkerTypeEnum extends AtomizedEnum {

    /** The BOLLARD atom. */
    public static final BerthMarkerTypeEnum BOLLARD = new BerthMarkerTypeEnum("BOLLARD", "atom.BerthMarkerTypeEnum.BOLLARD.description", "atom.BerthMarkerTypeEnum.BOLLARD.code", "", "", "");

    /** Creates an atom of this type. */
    protected BerthMarkerTypeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
