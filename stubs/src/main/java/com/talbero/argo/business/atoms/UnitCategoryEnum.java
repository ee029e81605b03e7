package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's UnitCategoryEnum atoms: only the values and members this module uses. */
public class UnitCategoryEnum extends AtomizedEnum {

    /** The EXPORT atom. */
    public static final UnitCategoryEnum EXPORT = new UnitCategoryEnum("EXPORT", "atom.UnitCategoryEnum.EXPORT.description", "atom.UnitCategoryEnum.EXPORT.code", "", "", "");
    /** The IMPORT atom. */
    public static final UnitCategoryEnum IMPORT = new UnitCategoryEnum("IMPORT", "atom.UnitCategoryEnum.IMPORT.description", "atom.UnitCategoryEnum.IMPORT.code", "", "", "");
    /** The STORAGE atom. */
    public static final UnitCategoryEnum STORAGE = new UnitCategoryEnum("STORAGE", "atom.UnitCategoryEnum.STORAGE.description", "atom.UnitCategoryEnum.STORAGE.code", "", "", "");
    /** The THROUGH atom. */
    public static final UnitCategoryEnum THROUGH = new UnitCategoryEnum("THROUGH", "atom.UnitCategoryEnum.THROUGH.description", "atom.UnitCategoryEnum.THROUGH.code", "", "", "");
    /** The TRANSSHIP atom. */
    public static final UnitCategoryEnum TRANSSHIP = new UnitCategoryEnum("TRANSSHIP", "atom.UnitCategoryEnum.TRANSSHIP.description", "atom.UnitCategoryEnum.TRANSSHIP.code", "", "", "");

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
    protected UnitCategoryEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
