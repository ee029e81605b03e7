package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's carry position enum: only what this module calls. */
public class CarryPositionEnum extends AtomizedEnum {

    /** The AFT atom. */
    public static final CarryPositionEnum AFT = new CarryPositionEnum("AFT");
    /** The CENTER atom. */
    public static final CarryPositionEnum CENTER = new CarryPositionEnum("CENTER");
    /** The FWD atom. */
    public static final CarryPositionEnum FWD = new CarryPositionEnum("FWD");
    /** The UNKNOWN atom. */
    public static final CarryPositionEnum UNKNOWN = new CarryPositionEnum("UNKNOWN");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected CarryPositionEnum(final String inKey) {
        super(inKey, "atom.CarryPositionEnum." + inKey + ".description", "atom.CarryPositionEnum." + inKey + ".code", "", "", "");
    }

    /** @return the atom with the given key, or null */
    public static CarryPositionEnum getEnum(final String inKey) {
        return (CarryPositionEnum) getEnum(CarryPositionEnum.class, inKey);
    }
}
