package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's EquipClassEnum atoms: only the values and members this module uses. */
public class EquipClassEnum extends AtomizedEnum {

    /** The CHASSIS atom. */
    public static final EquipClassEnum CHASSIS = new EquipClassEnum("CHASSIS", "atom.EquipClassEnum.CHASSIS.description", "atom.EquipClassEnum.CHASSIS.code", "", "", "");
    /** The CONTAINER atom. */
    public static final EquipClassEnum CONTAINER = new EquipClassEnum("CONTAINER", "atom.EquipClassEnum.CONTAINER.description", "atom.EquipClassEnum.CONTAINER.code", "", "", "");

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
    protected EquipClassEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
