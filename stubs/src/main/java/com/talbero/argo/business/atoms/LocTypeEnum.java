package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's LocTypeEnum atoms: only the values and members this module uses. */
public class LocTypeEnum extends AtomizedEnum {

    /** The COMMUNITY atom. */
    public static final LocTypeEnum COMMUNITY = new LocTypeEnum("COMMUNITY", "atom.LocTypeEnum.COMMUNITY.description", "atom.LocTypeEnum.COMMUNITY.code", "", "", "");
    /** The RAILCAR atom. */
    public static final LocTypeEnum RAILCAR = new LocTypeEnum("RAILCAR", "atom.LocTypeEnum.RAILCAR.description", "atom.LocTypeEnum.RAILCAR.code", "", "", "");
    /** The TRAIN atom. */
    public static final LocTypeEnum TRAIN = new LocTypeEnum("TRAIN", "atom.LocTypeEnum.TRAIN.description", "atom.LocTypeEnum.TRAIN.code", "", "", "");
    /** The TRUCK atom. */
    public static final LocTypeEnum TRUCK = new LocTypeEnum("TRUCK", "atom.LocTypeEnum.TRUCK.description", "atom.LocTypeEnum.TRUCK.code", "", "", "");
    /** The UNKNOWN atom. */
    public static final LocTypeEnum UNKNOWN = new LocTypeEnum("UNKNOWN", "atom.LocTypeEnum.UNKNOWN.description", "atom.LocTypeEnum.UNKNOWN.code", "", "", "");
    /** The VESSEL atom. */
    public static final LocTypeEnum VESSEL = new LocTypeEnum("VESSEL", "atom.LocTypeEnum.VESSEL.description", "atom.LocTypeEnum.VESSEL.code", "", "", "");
    /** The YARD atom. */
    public static final LocTypeEnum YARD = new LocTypeEnum("YARD", "atom.LocTypeEnum.YARD.description", "atom.LocTypeEnum.YARD.code", "", "", "");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static LocTypeEnum getEnum(final String inName) {
        return (LocTypeEnum) getEnum(LocTypeEnum.class, inName);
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
    protected LocTypeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
