package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.List;

/** Stand-in for the host platform's CheStatusEnum atoms: only the values and members this module uses. */
public class CheStatusEnum extends AtomizedEnum {

    /** The MANUAL atom. */
    public static final CheStatusEnum MANUAL = new CheStatusEnum("MANUAL", "atom.CheStatusEnum.MANUAL.description", "atom.CheStatusEnum.MANUAL.code", "", "", "");
    /** The OFFLINEBREAKDOWN atom. */
    public static final CheStatusEnum OFFLINEBREAKDOWN = new CheStatusEnum("OFFLINEBREAKDOWN", "atom.CheStatusEnum.OFFLINEBREAKDOWN.description", "atom.CheStatusEnum.OFFLINEBREAKDOWN.code", "", "", "");
    /** The OFFLINEMAINTENANCE atom. */
    public static final CheStatusEnum OFFLINEMAINTENANCE = new CheStatusEnum("OFFLINEMAINTENANCE", "atom.CheStatusEnum.OFFLINEMAINTENANCE.description", "atom.CheStatusEnum.OFFLINEMAINTENANCE.code", "", "", "");
    /** The OFFLINESAFETY atom. */
    public static final CheStatusEnum OFFLINESAFETY = new CheStatusEnum("OFFLINESAFETY", "atom.CheStatusEnum.OFFLINESAFETY.description", "atom.CheStatusEnum.OFFLINESAFETY.code", "", "", "");
    /** The ONBREAK atom. */
    public static final CheStatusEnum ONBREAK = new CheStatusEnum("ONBREAK", "atom.CheStatusEnum.ONBREAK.description", "atom.CheStatusEnum.ONBREAK.code", "", "", "");
    /** The ONLINEREPAIR atom. */
    public static final CheStatusEnum ONLINEREPAIR = new CheStatusEnum("ONLINEREPAIR", "atom.CheStatusEnum.ONLINEREPAIR.description", "atom.CheStatusEnum.ONLINEREPAIR.code", "", "", "");
    /** The OUTOFSERVICE atom. */
    public static final CheStatusEnum OUTOFSERVICE = new CheStatusEnum("OUTOFSERVICE", "atom.CheStatusEnum.OUTOFSERVICE.description", "atom.CheStatusEnum.OUTOFSERVICE.code", "", "", "");
    /** The REHANDLE atom. */
    public static final CheStatusEnum REHANDLE = new CheStatusEnum("REHANDLE", "atom.CheStatusEnum.REHANDLE.description", "atom.CheStatusEnum.REHANDLE.code", "", "", "");
    /** The UNAVAIL atom. */
    public static final CheStatusEnum UNAVAIL = new CheStatusEnum("UNAVAIL", "atom.CheStatusEnum.UNAVAIL.description", "atom.CheStatusEnum.UNAVAIL.code", "", "", "");
    /** The UNKNOWN atom. */
    public static final CheStatusEnum UNKNOWN = new CheStatusEnum("UNKNOWN", "atom.CheStatusEnum.UNKNOWN.description", "atom.CheStatusEnum.UNKNOWN.code", "", "", "");
    /** The WORKING atom. */
    public static final CheStatusEnum WORKING = new CheStatusEnum("WORKING", "atom.CheStatusEnum.WORKING.description", "atom.CheStatusEnum.WORKING.code", "", "", "");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static CheStatusEnum getEnum(final String inName) {
        return (CheStatusEnum) getEnum(CheStatusEnum.class, inName);
    }

    /**
     * All atoms of this type in the order they are declared.
     *
     * @return the atoms
     */
    @SuppressWarnings("unchecked")
    public static List<CheStatusEnum> getEnumList() {
        return (List<CheStatusEnum>) getEnumList(CheStatusEnum.class);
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
    protected CheStatusEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
