package com.talbero.framework.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's BooleanTriStateEnum atoms: the constants this module uses. */
public class BooleanTriStateEnum extends AtomizedEnum {

    /** The TRUE atom. */
    public static final BooleanTriStateEnum TRUE = new BooleanTriStateEnum("TRUE", "atom.BooleanTriStateEnum.TRUE.description", "atom.BooleanTriStateEnum.TRUE.code", "", "", "");
    /** The FALSE atom. */
    public static final BooleanTriStateEnum FALSE = new BooleanTriStateEnum("FALSE", "atom.BooleanTriStateEnum.FALSE.description", "atom.BooleanTriStateEnum.FALSE.code", "", "", "");
    /** The NULL atom. */
    public static final BooleanTriStateEnum NULL = new BooleanTriStateEnum("NULL", "atom.BooleanTriStateEnum.NULL.description", "atom.BooleanTriStateEnum.NULL.code", "", "", "");

    /** Creates an atom with its name and resource keys. */
    protected BooleanTriStateEnum(final String inName, final String inDescriptionKey, final String inCodeKey, final String inShortDescriptionKey,
                 final String inColor, final String inBackgroundColor) {
        super(inName, inDescriptionKey, inCodeKey, inShortDescriptionKey, inColor, inBackgroundColor);
    }
}
