package com.talbero.xpscache.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's EquipBasicLengthEnum atoms: only the values and members this module uses. */
public class EquipBasicLengthEnum extends AtomizedEnum {

    /** The BASIC20 atom. */
    public static final EquipBasicLengthEnum BASIC20 = new EquipBasicLengthEnum("BASIC20", "atom.EquipBasicLengthEnum.BASIC20.description", "atom.EquipBasicLengthEnum.BASIC20.code", "", "", "");
    /** The BASIC40 atom. */
    public static final EquipBasicLengthEnum BASIC40 = new EquipBasicLengthEnum("BASIC40", "atom.EquipBasicLengthEnum.BASIC40.description", "atom.EquipBasicLengthEnum.BASIC40.code", "", "", "");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static EquipBasicLengthEnum getEnum(final String inName) {
        return (EquipBasicLengthEnum) getEnum(EquipBasicLengthEnum.class, inName);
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
    protected EquipBasicLengthEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
