package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.List;

/** Stand-in for the host platform's CheInstructionTypeEnum atoms: only the values and members this module uses. */
public class CheInstructionTypeEnum extends AtomizedEnum {

    /** The AGV_RAIL_DELIVER atom. */
    public static final CheInstructionTypeEnum AGV_RAIL_DELIVER = new CheInstructionTypeEnum("AGV_RAIL_DELIVER", "atom.CheInstructionTypeEnum.AGV_RAIL_DELIVER.description", "atom.CheInstructionTypeEnum.AGV_RAIL_DELIVER.code", "", "", "");
    /** The AGV_RAIL_RECEIVE atom. */
    public static final CheInstructionTypeEnum AGV_RAIL_RECEIVE = new CheInstructionTypeEnum("AGV_RAIL_RECEIVE", "atom.CheInstructionTypeEnum.AGV_RAIL_RECEIVE.description", "atom.CheInstructionTypeEnum.AGV_RAIL_RECEIVE.code", "", "", "");
    /** The AGV_REPOSITION atom. */
    public static final CheInstructionTypeEnum AGV_REPOSITION = new CheInstructionTypeEnum("AGV_REPOSITION", "atom.CheInstructionTypeEnum.AGV_REPOSITION.description", "atom.CheInstructionTypeEnum.AGV_REPOSITION.code", "", "", "");
    /** The AGV_ROW_DELIVER atom. */
    public static final CheInstructionTypeEnum AGV_ROW_DELIVER = new CheInstructionTypeEnum("AGV_ROW_DELIVER", "atom.CheInstructionTypeEnum.AGV_ROW_DELIVER.description", "atom.CheInstructionTypeEnum.AGV_ROW_DELIVER.code", "", "", "");
    /** The AGV_ROW_RECEIVE atom. */
    public static final CheInstructionTypeEnum AGV_ROW_RECEIVE = new CheInstructionTypeEnum("AGV_ROW_RECEIVE", "atom.CheInstructionTypeEnum.AGV_ROW_RECEIVE.description", "atom.CheInstructionTypeEnum.AGV_ROW_RECEIVE.code", "", "", "");
    /** The AGV_VSL_DELIVER atom. */
    public static final CheInstructionTypeEnum AGV_VSL_DELIVER = new CheInstructionTypeEnum("AGV_VSL_DELIVER", "atom.CheInstructionTypeEnum.AGV_VSL_DELIVER.description", "atom.CheInstructionTypeEnum.AGV_VSL_DELIVER.code", "", "", "");
    /** The AGV_VSL_LOAD atom. */
    public static final CheInstructionTypeEnum AGV_VSL_LOAD = new CheInstructionTypeEnum("AGV_VSL_LOAD", "atom.CheInstructionTypeEnum.AGV_VSL_LOAD.description", "atom.CheInstructionTypeEnum.AGV_VSL_LOAD.code", "", "", "");
    /** The AGV_VSL_RECEIVE atom. */
    public static final CheInstructionTypeEnum AGV_VSL_RECEIVE = new CheInstructionTypeEnum("AGV_VSL_RECEIVE", "atom.CheInstructionTypeEnum.AGV_VSL_RECEIVE.description", "atom.CheInstructionTypeEnum.AGV_VSL_RECEIVE.code", "", "", "");
    /** The ASC_INBOUND atom. */
    public static final CheInstructionTypeEnum ASC_INBOUND = new CheInstructionTypeEnum("ASC_INBOUND", "atom.CheInstructionTypeEnum.ASC_INBOUND.description", "atom.CheInstructionTypeEnum.ASC_INBOUND.code", "", "", "");
    /** The ASC_INTRASTACK atom. */
    public static final CheInstructionTypeEnum ASC_INTRASTACK = new CheInstructionTypeEnum("ASC_INTRASTACK", "atom.CheInstructionTypeEnum.ASC_INTRASTACK.description", "atom.CheInstructionTypeEnum.ASC_INTRASTACK.code", "", "", "");
    /** The ASC_OUTBOUND atom. */
    public static final CheInstructionTypeEnum ASC_OUTBOUND = new CheInstructionTypeEnum("ASC_OUTBOUND", "atom.CheInstructionTypeEnum.ASC_OUTBOUND.description", "atom.CheInstructionTypeEnum.ASC_OUTBOUND.code", "", "", "");
    /** The QC_INBOUND atom. */
    public static final CheInstructionTypeEnum QC_INBOUND = new CheInstructionTypeEnum("QC_INBOUND", "atom.CheInstructionTypeEnum.QC_INBOUND.description", "atom.CheInstructionTypeEnum.QC_INBOUND.code", "", "", "");
    /** The QC_MOVE atom. */
    public static final CheInstructionTypeEnum QC_MOVE = new CheInstructionTypeEnum("QC_MOVE", "atom.CheInstructionTypeEnum.QC_MOVE.description", "atom.CheInstructionTypeEnum.QC_MOVE.code", "", "", "");
    /** The QC_OUTBOUND atom. */
    public static final CheInstructionTypeEnum QC_OUTBOUND = new CheInstructionTypeEnum("QC_OUTBOUND", "atom.CheInstructionTypeEnum.QC_OUTBOUND.description", "atom.CheInstructionTypeEnum.QC_OUTBOUND.code", "", "", "");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static CheInstructionTypeEnum getEnum(final String inName) {
        return (CheInstructionTypeEnum) getEnum(CheInstructionTypeEnum.class, inName);
    }

    /**
     * All atoms of this type in the order they are declared.
     *
     * @return the atoms
     */
    @SuppressWarnings("unchecked")
    public static List<CheInstructionTypeEnum> getEnumList() {
        return (List<CheInstructionTypeEnum>) getEnumList(CheInstructionTypeEnum.class);
    }

    /**
     * Whether this is a job type of an automated stacking crane.
     *
     * @return true for the ASC job types
     */
    public boolean isAscInstructionType() {
        return getKey().startsWith("ASC_");
    }

    /**
     * Whether this is a job type of an automated guided vehicle.
     *
     * @return true for the AGV job types
     */
    public boolean isAgvInstructionType() {
        return getKey().startsWith("AGV_");
    }

    /**
     * Whether this job type is of the same category (the kind of machine doing it) as the given one.
     *
     * @param inType the other job type
     * @return true if both belong to one category
     */
    public boolean isCategory(final CheInstructionTypeEnum inType) {
        return inType != null && getCategory().equals(inType.getCategory());
    }

    private String getCategory() {
        final String key = getKey();
        final int end = key.indexOf('_');
        return end < 0 ? key : key.substring(0, end);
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
    protected CheInstructionTypeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
