package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's BatteryStateEnum atoms: only the values and members this module uses. */
public class BatteryStateEnum extends AtomizedEnum {

    /** The GREEN atom. */
    public static final BatteryStateEnum GREEN = new BatteryStateEnum("GREEN", "atom.BatteryStateEnum.GREEN.description", "atom.BatteryStateEnum.GREEN.code", "", "", "");
    /** The RED atom. */
    public static final BatteryStateEnum RED = new BatteryStateEnum("RED", "atom.BatteryStateEnum.RED.description", "atom.BatteryStateEnum.RED.code", "", "", "");
    /** The UNKNOWN atom. */
    public static final BatteryStateEnum UNKNOWN = new BatteryStateEnum("UNKNOWN", "atom.BatteryStateEnum.UNKNOWN.description", "atom.BatteryStateEnum.UNKNOWN.code", "", "", "");
    /** The YELLOW atom. */
    public static final BatteryStateEnum YELLOW = new BatteryStateEnum("YELLOW", "atom.BatteryStateEnum.YELLOW.description", "atom.BatteryStateEnum.YELLOW.code", "", "", "");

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
    protected BatteryStateEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
