package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's EquipRfrTypeEnum atoms: only the values and members this module uses. */
public class EquipRfrTypeEnum extends AtomizedEnum {

    /** The INTEG_AIR atom. */
    public static final EquipRfrTypeEnum INTEG_AIR = new EquipRfrTypeEnum("INTEG_AIR", "atom.EquipRfrTypeEnum.INTEG_AIR.description", "atom.EquipRfrTypeEnum.INTEG_AIR.code", "", "", "");
    /** The INTEG_UNK atom. */
    public static final EquipRfrTypeEnum INTEG_UNK = new EquipRfrTypeEnum("INTEG_UNK", "atom.EquipRfrTypeEnum.INTEG_UNK.description", "atom.EquipRfrTypeEnum.INTEG_UNK.code", "", "", "");
    /** The NON_RFR atom. */
    public static final EquipRfrTypeEnum NON_RFR = new EquipRfrTypeEnum("NON_RFR", "atom.EquipRfrTypeEnum.NON_RFR.description", "atom.EquipRfrTypeEnum.NON_RFR.code", "", "", "");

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
    protected EquipRfrTypeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
