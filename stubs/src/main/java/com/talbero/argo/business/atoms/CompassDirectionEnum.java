package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's CompassDirectionEnum atoms: only the values and members this module uses. */
public class CompassDirectionEnum extends AtomizedEnum {

    /** The EAST atom. */
    public static final CompassDirectionEnum EAST = new CompassDirectionEnum("EAST", "atom.CompassDirectionEnum.EAST.description", "atom.CompassDirectionEnum.EAST.code", "", "", "");
    /** The NORTH atom. */
    public static final CompassDirectionEnum NORTH = new CompassDirectionEnum("NORTH", "atom.CompassDirectionEnum.NORTH.description", "atom.CompassDirectionEnum.NORTH.code", "", "", "");
    /** The SOUTH atom. */
    public static final CompassDirectionEnum SOUTH = new CompassDirectionEnum("SOUTH", "atom.CompassDirectionEnum.SOUTH.description", "atom.CompassDirectionEnum.SOUTH.code", "", "", "");
    /** The UNKNOWN atom. */
    public static final CompassDirectionEnum UNKNOWN = new CompassDirectionEnum("UNKNOWN", "atom.CompassDirectionEnum.UNKNOWN.description", "atom.CompassDirectionEnum.UNKNOWN.code", "", "", "");
    /** The WEST atom. */
    public static final CompassDirectionEnum WEST = new CompassDirectionEnum("WEST", "atom.CompassDirectionEnum.WEST.description", "atom.CompassDirectionEnum.WEST.code", "", "", "");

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
    protected CompassDirectionEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
