package com.talbero.framework.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's PredicateVerbEnum atoms: the constants this module uses. */
public class PredicateVerbEnum extends AtomizedEnum {

    /** The EQ atom. */
    public static final PredicateVerbEnum EQ = new PredicateVerbEnum("EQ", "atom.PredicateVerbEnum.EQ.description", "atom.PredicateVerbEnum.EQ.code", "", "", "");
    /** The IN atom. */
    public static final PredicateVerbEnum IN = new PredicateVerbEnum("IN", "atom.PredicateVerbEnum.IN.description", "atom.PredicateVerbEnum.IN.code", "", "", "");
    /** The AND atom. */
    public static final PredicateVerbEnum AND = new PredicateVerbEnum("AND", "atom.PredicateVerbEnum.AND.description", "atom.PredicateVerbEnum.AND.code", "", "", "");
    /** The OR atom. */
    public static final PredicateVerbEnum OR = new PredicateVerbEnum("OR", "atom.PredicateVerbEnum.OR.description", "atom.PredicateVerbEnum.OR.code", "", "", "");
    /** The NULL atom. */
    public static final PredicateVerbEnum NULL = new PredicateVerbEnum("NULL", "atom.PredicateVerbEnum.NULL.description", "atom.PredicateVerbEnum.NULL.code", "", "", "");

    /** Creates an atom with its name and resource keys. */
    protected PredicateVerbEnum(final String inName, final String inDescriptionKey, final String inCodeKey, final String inShortDescriptionKey,
                 final String inColor, final String inBackgroundColor) {
        super(inName, inDescriptionKey, inCodeKey, inShortDescriptionKey, inColor, inBackgroundColor);
    }
}
