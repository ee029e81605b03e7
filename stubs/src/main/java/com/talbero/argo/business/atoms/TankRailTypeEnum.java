package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's TankRailTypeEnum atoms: only the values and members this module uses. */
public class TankRailTypeEnum extends AtomizedEnum {

    /** The BOTH atom. */
    public static final TankRailTypeEnum BOTH = new TankRailTypeEnum("BOTH", "atom.TankRailTypeEnum.BOTH.description", "atom.TankRailTypeEnum.BOTH.code", "", "", "");
    /** The BOTTOM atom. */
    public static final TankRailTypeEnum BOTTOM = new TankRailTypeEnum("BOTTOM", "atom.TankRailTypeEnum.BOTTOM.description", "atom.TankRailTypeEnum.BOTTOM.code", "", "", "");
    /** The TOP atom. */
    public static final TankRailTypeEnum TOP = new TankRailTypeEnum("TOP", "atom.TankRailTypeEnum.TOP.description", "atom.TankRailTypeEnum.TOP.code", "", "", "");
    /** The UNKNOWN atom. */
    public static final TankRailTypeEnum UNKNOWN = new TankRailTypeEnum("UNKNOWN", "atom.TankRailTypeEnum.UNKNOWN.description", "atom.TankRailTypeEnum.UNKNOWN.code", "", "", "");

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
    protected TankRailTypeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
