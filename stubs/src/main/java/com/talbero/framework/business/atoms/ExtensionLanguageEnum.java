package com.talbero.framework.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's ExtensionLanguageEnum atoms: the constants this module uses. */
public class ExtensionLanguageEnum extends AtomizedEnum {

    /** The GROOVY atom. */
    public static final ExtensionLanguageEnum GROOVY = new ExtensionLanguageEnum("GROOVY", "atom.ExtensionLanguageEnum.GROOVY.description", "atom.ExtensionLanguageEnum.GROOVY.code", "", "", "");

    /** Creates an atom with its name and resource keys. */
    protected ExtensionLanguageEnum(final String inName, final String inDescriptionKey, final String inCodeKey, final String inShortDescriptionKey,
                 final String inColor, final String inBackgroundColor) {
        super(inName, inDescriptionKey, inCodeKey, inShortDescriptionKey, inColor, inBackgroundColor);
    }
}
