package com.talbero.framework.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's PredicateParmEnum atoms: the constants this module uses. */
public class PredicateParmEnum extends AtomizedEnum {

    /** The NO_PARM atom. */
    public static final PredicateParmEnum NO_PARM = new PredicateParmEnum("NO_PARM", "atom.PredicateParmEnum.NO_PARM.description", "atom.PredicateParmEnum.NO_PARM.code", "", "", "");

    /** Creates an atom with its name and resource keys. */
    protected PredicateParmEnum(final String inName, final String inDescriptionKey, final String inCodeKey, final String inShortDescriptionKey,
                 final String inColor, final String inBackgroundColor) {
        super(inName, inDescriptionKey, inCodeKey, inShortDescriptionKey, inColor, inBackgroundColor);
    }
}
