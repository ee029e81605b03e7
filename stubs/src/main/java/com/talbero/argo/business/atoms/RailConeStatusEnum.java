package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's RailConeStatusEnum atoms: only the values and members this module uses. */
public class RailConeStatusEnum extends AtomizedEnum {

    /** The LOCKED_CONES atom. */
    public static final RailConeStatusEnum LOCKED_CONES = new RailConeStatusEnum("LOCKED_CONES", "atom.RailConeStatusEnum.LOCKED_CONES.description", "atom.RailConeStatusEnum.LOCKED_CONES.code", "", "", "");
    /** The NO_CONES atom. */
    public static final RailConeStatusEnum NO_CONES = new RailConeStatusEnum("NO_CONES", "atom.RailConeStatusEnum.NO_CONES.description", "atom.RailConeStatusEnum.NO_CONES.code", "", "", "");
    /** The UNKNOWN atom. */
    public static final RailConeStatusEnum UNKNOWN = new RailConeStatusEnum("UNKNOWN", "atom.RailConeStatusEnum.UNKNOWN.description", "atom.RailConeStatusEnum.UNKNOWN.code", "", "", "");
    /** The UNLOCKED_CONES atom. */
    public static final RailConeStatusEnum UNLOCKED_CONES = new RailConeStatusEnum("UNLOCKED_CONES", "atom.RailConeStatusEnum.UNLOCKED_CONES.description", "atom.RailConeStatusEnum.UNLOCKED_CONES.code", "", "", "");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static RailConeStatusEnum getEnum(final String inName) {
        return (RailConeStatusEnum) getEnum(RailConeStatusEnum.class, inName);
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
    protected RailConeStatusEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
