package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's DocTypeUsageEnum atoms: only the values and members this module uses. */
public class DocTypeUsageEnum extends AtomizedEnum {

    /** The ANY atom. */
    public static final DocTypeUsageEnum ANY = new DocTypeUsageEnum("ANY", "atom.DocTypeUsageEnum.ANY.description", "atom.DocTypeUsageEnum.ANY.code", "", "", "");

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
    protected DocTypeUsageEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
