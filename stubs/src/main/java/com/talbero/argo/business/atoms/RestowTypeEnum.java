package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's RestowTypeEnum atoms: only the values and members this module uses. */
public class RestowTypeEnum extends AtomizedEnum {

    /** The NONE atom. */
    public static final RestowTypeEnum NONE = new RestowTypeEnum("NONE", "atom.RestowTypeEnum.NONE.description", "atom.RestowTypeEnum.NONE.code", "", "", "");
    /** The RESTOW atom. */
    public static final RestowTypeEnum RESTOW = new RestowTypeEnum("RESTOW", "atom.RestowTypeEnum.RESTOW.description", "atom.RestowTypeEnum.RESTOW.code", "", "", "");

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
    protected RestowTypeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
