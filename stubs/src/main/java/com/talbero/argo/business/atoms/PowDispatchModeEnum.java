package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's PowDispatchModeEnum atoms: only the values and members this module uses. */
public class PowDispatchModeEnum extends AtomizedEnum {

    /** The A4 atom. */
    public static final PowDispatchModeEnum A4 = new PowDispatchModeEnum("A4", "atom.PowDispatchModeEnum.A4.description", "atom.PowDispatchModeEnum.A4.code", "", "", "");
    /** The AUTO atom. */
    public static final PowDispatchModeEnum AUTO = new PowDispatchModeEnum("AUTO", "atom.PowDispatchModeEnum.AUTO.description", "atom.PowDispatchModeEnum.AUTO.code", "", "", "");
    /** The MANUAL atom. */
    public static final PowDispatchModeEnum MANUAL = new PowDispatchModeEnum("MANUAL", "atom.PowDispatchModeEnum.MANUAL.description", "atom.PowDispatchModeEnum.MANUAL.code", "", "", "");
    /** The OPTIMIZE atom. */
    public static final PowDispatchModeEnum OPTIMIZE = new PowDispatchModeEnum("OPTIMIZE", "atom.PowDispatchModeEnum.OPTIMIZE.description", "atom.PowDispatchModeEnum.OPTIMIZE.code", "", "", "");
    /** The OPTIMIZETRUCKS atom. */
    public static final PowDispatchModeEnum OPTIMIZETRUCKS = new PowDispatchModeEnum("OPTIMIZETRUCKS", "atom.PowDispatchModeEnum.OPTIMIZETRUCKS.description", "atom.PowDispatchModeEnum.OPTIMIZETRUCKS.code", "", "", "");
    /** The RAILPREDECK atom. */
    public static final PowDispatchModeEnum RAILPREDECK = new PowDispatchModeEnum("RAILPREDECK", "atom.PowDispatchModeEnum.RAILPREDECK.description", "atom.PowDispatchModeEnum.RAILPREDECK.code", "", "", "");
    /** The STOP atom. */
    public static final PowDispatchModeEnum STOP = new PowDispatchModeEnum("STOP", "atom.PowDispatchModeEnum.STOP.description", "atom.PowDispatchModeEnum.STOP.code", "", "", "");
    /** The TRUCKSONLY atom. */
    public static final PowDispatchModeEnum TRUCKSONLY = new PowDispatchModeEnum("TRUCKSONLY", "atom.PowDispatchModeEnum.TRUCKSONLY.description", "atom.PowDispatchModeEnum.TRUCKSONLY.code", "", "", "");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static PowDispatchModeEnum getEnum(final String inName) {
        return (PowDispatchModeEnum) getEnum(PowDispatchModeEnum.class, inName);
    }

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
    protected PowDispatchModeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
