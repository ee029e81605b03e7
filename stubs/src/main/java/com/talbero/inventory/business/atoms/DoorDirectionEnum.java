package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's door direction enum: only what this module calls. */
public class DoorDirectionEnum extends AtomizedEnum {

    /** The AFT atom. */
    public static final DoorDirectionEnum AFT = new DoorDirectionEnum("AFT");
    /** The ANY atom. */
    public static final DoorDirectionEnum ANY = new DoorDirectionEnum("ANY");
    /** The EAST atom. */
    public static final DoorDirectionEnum EAST = new DoorDirectionEnum("EAST");
    /** The FWD atom. */
    public static final DoorDirectionEnum FWD = new DoorDirectionEnum("FWD");
    /** The NORTH atom. */
    public static final DoorDirectionEnum NORTH = new DoorDirectionEnum("NORTH");
    /** The SOUTH atom. */
    public static final DoorDirectionEnum SOUTH = new DoorDirectionEnum("SOUTH");
    /** The UNKNOWN atom. */
    public static final DoorDirectionEnum UNKNOWN = new DoorDirectionEnum("UNKNOWN");
    /** The WEST atom. */
    public static final DoorDirectionEnum WEST = new DoorDirectionEnum("WEST");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected DoorDirectionEnum(final String inKey) {
        super(inKey, "atom.DoorDirectionEnum." + inKey + ".description", "atom.DoorDirectionEnum." + inKey + ".code", "", "", "");
    }

    /** @return the atom with the given key, or null */
    public static DoorDirectionEnum getEnum(final String inKey) {
        return (DoorDirectionEnum) getEnum(DoorDirectionEnum.class, inKey);
    }
}
