package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's CaPositioningEnum atoms: only the values and members this module uses. */
public class CaPositioningEnum extends AtomizedEnum {

    /** The FIXED_START atom. */
    public static final CaPositioningEnum FIXED_START = new CaPositioningEnum("FIXED_START", "atom.CaPositioningEnum.FIXED_START.description", "atom.CaPositioningEnum.FIXED_START.code", "", "", "");
    /** The POST_WQ atom. */
    public static final CaPositioningEnum POST_WQ = new CaPositioningEnum("POST_WQ", "atom.CaPositioningEnum.POST_WQ.description", "atom.CaPositioningEnum.POST_WQ.code", "", "", "");
    /** The PRE_WI atom. */
    public static final CaPositioningEnum PRE_WI = new CaPositioningEnum("PRE_WI", "atom.CaPositioningEnum.PRE_WI.description", "atom.CaPositioningEnum.PRE_WI.code", "", "", "");
    /** The PRE_WQ atom. */
    public static final CaPositioningEnum PRE_WQ = new CaPositioningEnum("PRE_WQ", "atom.CaPositioningEnum.PRE_WQ.description", "atom.CaPositioningEnum.PRE_WQ.code", "", "", "");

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
    protected CaPositioningEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
