package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's WsWorkStateEnum atoms: only the values and members this module uses. */
public class WsWorkStateEnum extends AtomizedEnum {

    /** The COMPLETED atom. */
    public static final WsWorkStateEnum COMPLETED = new WsWorkStateEnum("COMPLETED", "atom.WsWorkStateEnum.COMPLETED.description", "atom.WsWorkStateEnum.COMPLETED.code", "", "", "");
    /** The ISSPECIALDEFAULT atom. */
    public static final WsWorkStateEnum ISSPECIALDEFAULT = new WsWorkStateEnum("ISSPECIALDEFAULT", "atom.WsWorkStateEnum.ISSPECIALDEFAULT.description", "atom.WsWorkStateEnum.ISSPECIALDEFAULT.code", "", "", "");
    /** The PLANNED atom. */
    public static final WsWorkStateEnum PLANNED = new WsWorkStateEnum("PLANNED", "atom.WsWorkStateEnum.PLANNED.description", "atom.WsWorkStateEnum.PLANNED.code", "", "", "");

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
    protected WsWorkStateEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
