package com.talbero.yard.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's YardBinAccessEnum atoms (yard bin access): only the values and members this module uses. */
public class YardBinAccessEnum extends AtomizedEnum {

    /** The NONE atom. */
    public static final YardBinAccessEnum NONE = new YardBinAccessEnum("NONE", "atom.YardBinAccessEnum.NONE.description", "atom.YardBinAccessEnum.NONE.code", "", "", "");

    /** Creates an atom of this type. */
    protected YardBinAccessEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
