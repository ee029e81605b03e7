package com.talbero.framework.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's BooleanEnum atoms: the constants this module uses. */
public class BooleanEnum extends AtomizedEnum {

    /** The TRUE atom. */
    public static final BooleanEnum TRUE = new BooleanEnum("TRUE", "atom.BooleanEnum.TRUE.description", "atom.BooleanEnum.TRUE.code", "", "", "");

    /** Creates an atom with its name and resource keys. */
    protected BooleanEnum(final String inName, final String inDescriptionKey, final String inCodeKey, final String inShortDescriptionKey,
                 final String inColor, final String inBackgroundColor) {
        super(inName, inDescriptionKey, inCodeKey, inShortDescriptionKey, inColor, inBackgroundColor);
    }
}
