package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's CaCategoryEnum atoms: only the values and members this module uses. */
public class CaCategoryEnum extends AtomizedEnum {

    /** The NON_TERMINAL atom. */
    public static final CaCategoryEnum NON_TERMINAL = new CaCategoryEnum("NON_TERMINAL", "atom.CaCategoryEnum.NON_TERMINAL.description", "atom.CaCategoryEnum.NON_TERMINAL.code", "", "", "");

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
    protected CaCategoryEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
