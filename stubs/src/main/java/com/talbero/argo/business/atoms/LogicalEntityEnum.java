package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's LogicalEntityEnum atoms: only the values and members this module uses. */
public class LogicalEntityEnum extends AtomizedEnum {

    /** The CHE atom. */
    public static final LogicalEntityEnum CHE = new LogicalEntityEnum("CHE", "atom.LogicalEntityEnum.CHE.description", "atom.LogicalEntityEnum.CHE.code", "", "", "");
    /** The TV atom. */
    public static final LogicalEntityEnum TV = new LogicalEntityEnum("TV", "atom.LogicalEntityEnum.TV.description", "atom.LogicalEntityEnum.TV.code", "", "", "");
    /** The UNIT atom. */
    public static final LogicalEntityEnum UNIT = new LogicalEntityEnum("UNIT", "atom.LogicalEntityEnum.UNIT.description", "atom.LogicalEntityEnum.UNIT.code", "", "", "");
    /** The VES atom. */
    public static final LogicalEntityEnum VES = new LogicalEntityEnum("VES", "atom.LogicalEntityEnum.VES.description", "atom.LogicalEntityEnum.VES.code", "", "", "");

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
    protected LogicalEntityEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
