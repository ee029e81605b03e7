package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's EquipIsoGroupEnum atoms: only the values and members this module uses. */
public class EquipIsoGroupEnum extends AtomizedEnum {

    /** The AS atom. */
    public static final EquipIsoGroupEnum AS = new EquipIsoGroupEnum("AS", "atom.EquipIsoGroupEnum.AS.description", "atom.EquipIsoGroupEnum.AS.code", "", "", "");
    /** The TD atom. */
    public static final EquipIsoGroupEnum TD = new EquipIsoGroupEnum("TD", "atom.EquipIsoGroupEnum.TD.description", "atom.EquipIsoGroupEnum.TD.code", "", "", "");
    /** The TG atom. */
    public static final EquipIsoGroupEnum TG = new EquipIsoGroupEnum("TG", "atom.EquipIsoGroupEnum.TG.description", "atom.EquipIsoGroupEnum.TG.code", "", "", "");
    /** The TN atom. */
    public static final EquipIsoGroupEnum TN = new EquipIsoGroupEnum("TN", "atom.EquipIsoGroupEnum.TN.description", "atom.EquipIsoGroupEnum.TN.code", "", "", "");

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
    protected EquipIsoGroupEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
