package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's DataSourceEnum atoms: only the values and members this module uses. */
public class DataSourceEnum extends AtomizedEnum {

    /** The AUTOMATION atom. */
    public static final DataSourceEnum AUTOMATION = new DataSourceEnum("AUTOMATION", "atom.DataSourceEnum.AUTOMATION.description", "atom.DataSourceEnum.AUTOMATION.code", "", "", "");
    /** The TESTING atom. */
    public static final DataSourceEnum TESTING = new DataSourceEnum("TESTING", "atom.DataSourceEnum.TESTING.description", "atom.DataSourceEnum.TESTING.code", "", "", "");
    /** The USER_DBA atom. */
    public static final DataSourceEnum USER_DBA = new DataSourceEnum("USER_DBA", "atom.DataSourceEnum.USER_DBA.description", "atom.DataSourceEnum.USER_DBA.code", "", "", "");
    /** The XPS atom. */
    public static final DataSourceEnum XPS = new DataSourceEnum("XPS", "atom.DataSourceEnum.XPS.description", "atom.DataSourceEnum.XPS.code", "", "", "");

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
    protected DataSourceEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
