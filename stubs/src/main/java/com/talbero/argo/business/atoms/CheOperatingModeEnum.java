package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's CheOperatingModeEnum atoms: only the values and members this module uses. */
public class CheOperatingModeEnum extends AtomizedEnum {

    /** The AUTOTRUCK atom. */
    public static final CheOperatingModeEnum AUTOTRUCK = new CheOperatingModeEnum("AUTOTRUCK", "atom.CheOperatingModeEnum.AUTOTRUCK.description", "atom.CheOperatingModeEnum.AUTOTRUCK.code", "", "", "");
    /** The CRANE atom. */
    public static final CheOperatingModeEnum CRANE = new CheOperatingModeEnum("CRANE", "atom.CheOperatingModeEnum.CRANE.description", "atom.CheOperatingModeEnum.CRANE.code", "", "", "");
    /** The REQUIREHANDLER atom. */
    public static final CheOperatingModeEnum REQUIREHANDLER = new CheOperatingModeEnum("REQUIREHANDLER", "atom.CheOperatingModeEnum.REQUIREHANDLER.description", "atom.CheOperatingModeEnum.REQUIREHANDLER.code", "", "", "");
    /** The SELFCOMPLETE atom. */
    public static final CheOperatingModeEnum SELFCOMPLETE = new CheOperatingModeEnum("SELFCOMPLETE", "atom.CheOperatingModeEnum.SELFCOMPLETE.description", "atom.CheOperatingModeEnum.SELFCOMPLETE.code", "", "", "");
    /** The TRUCK atom. */
    public static final CheOperatingModeEnum TRUCK = new CheOperatingModeEnum("TRUCK", "atom.CheOperatingModeEnum.TRUCK.description", "atom.CheOperatingModeEnum.TRUCK.code", "", "", "");
    /** The UNKNOWN atom. */
    public static final CheOperatingModeEnum UNKNOWN = new CheOperatingModeEnum("UNKNOWN", "atom.CheOperatingModeEnum.UNKNOWN.description", "atom.CheOperatingModeEnum.UNKNOWN.code", "", "", "");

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
    protected CheOperatingModeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
