package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

import java.util.List;

/** Stand-in for the host platform's WaMovePurposeEnum atoms: only the values and members this module uses. */
public class WaMovePurposeEnum extends AtomizedEnum {

    /** The AHT_UNORDERED atom. */
    public static final WaMovePurposeEnum AHT_UNORDERED = new WaMovePurposeEnum("AHT_UNORDERED", "atom.WaMovePurposeEnum.AHT_UNORDERED.description", "atom.WaMovePurposeEnum.AHT_UNORDERED.code", "", "", "");
    /** The ASC_UNORDERED atom. */
    public static final WaMovePurposeEnum ASC_UNORDERED = new WaMovePurposeEnum("ASC_UNORDERED", "atom.WaMovePurposeEnum.ASC_UNORDERED.description", "atom.WaMovePurposeEnum.ASC_UNORDERED.code", "", "", "");
    /** The CHE_REPOSITION atom. */
    public static final WaMovePurposeEnum CHE_REPOSITION = new WaMovePurposeEnum("CHE_REPOSITION", "atom.WaMovePurposeEnum.CHE_REPOSITION.description", "atom.WaMovePurposeEnum.CHE_REPOSITION.code", "", "", "");
    /** The ECS_MOVE atom. */
    public static final WaMovePurposeEnum ECS_MOVE = new WaMovePurposeEnum("ECS_MOVE", "atom.WaMovePurposeEnum.ECS_MOVE.description", "atom.WaMovePurposeEnum.ECS_MOVE.code", "", "", "");
    /** The HOUSEKEEPING atom. */
    public static final WaMovePurposeEnum HOUSEKEEPING = new WaMovePurposeEnum("HOUSEKEEPING", "atom.WaMovePurposeEnum.HOUSEKEEPING.description", "atom.WaMovePurposeEnum.HOUSEKEEPING.code", "", "", "");
    /** The INTRASTACK atom. */
    public static final WaMovePurposeEnum INTRASTACK = new WaMovePurposeEnum("INTRASTACK", "atom.WaMovePurposeEnum.INTRASTACK.description", "atom.WaMovePurposeEnum.INTRASTACK.code", "", "", "");
    /** The ITV_DELIVER atom. */
    public static final WaMovePurposeEnum ITV_DELIVER = new WaMovePurposeEnum("ITV_DELIVER", "atom.WaMovePurposeEnum.ITV_DELIVER.description", "atom.WaMovePurposeEnum.ITV_DELIVER.code", "", "", "");
    /** The ITV_RECEIVE atom. */
    public static final WaMovePurposeEnum ITV_RECEIVE = new WaMovePurposeEnum("ITV_RECEIVE", "atom.WaMovePurposeEnum.ITV_RECEIVE.description", "atom.WaMovePurposeEnum.ITV_RECEIVE.code", "", "", "");
    /** The ITV_REPOSITION atom. */
    public static final WaMovePurposeEnum ITV_REPOSITION = new WaMovePurposeEnum("ITV_REPOSITION", "atom.WaMovePurposeEnum.ITV_REPOSITION.description", "atom.WaMovePurposeEnum.ITV_REPOSITION.code", "", "", "");
    /** The ITV_SERVICING atom. */
    public static final WaMovePurposeEnum ITV_SERVICING = new WaMovePurposeEnum("ITV_SERVICING", "atom.WaMovePurposeEnum.ITV_SERVICING.description", "atom.WaMovePurposeEnum.ITV_SERVICING.code", "", "", "");
    /** The LADEN_INTRASTACK atom. */
    public static final WaMovePurposeEnum LADEN_INTRASTACK = new WaMovePurposeEnum("LADEN_INTRASTACK", "atom.WaMovePurposeEnum.LADEN_INTRASTACK.description", "atom.WaMovePurposeEnum.LADEN_INTRASTACK.code", "", "", "");
    /** The LADEN_REDIRECT atom. */
    public static final WaMovePurposeEnum LADEN_REDIRECT = new WaMovePurposeEnum("LADEN_REDIRECT", "atom.WaMovePurposeEnum.LADEN_REDIRECT.description", "atom.WaMovePurposeEnum.LADEN_REDIRECT.code", "", "", "");
    /** The PREPOSITION atom. */
    public static final WaMovePurposeEnum PREPOSITION = new WaMovePurposeEnum("PREPOSITION", "atom.WaMovePurposeEnum.PREPOSITION.description", "atom.WaMovePurposeEnum.PREPOSITION.code", "", "", "");
    /** The QC_DISCHARGE atom. */
    public static final WaMovePurposeEnum QC_DISCHARGE = new WaMovePurposeEnum("QC_DISCHARGE", "atom.WaMovePurposeEnum.QC_DISCHARGE.description", "atom.WaMovePurposeEnum.QC_DISCHARGE.code", "", "", "");
    /** The QC_LOAD atom. */
    public static final WaMovePurposeEnum QC_LOAD = new WaMovePurposeEnum("QC_LOAD", "atom.WaMovePurposeEnum.QC_LOAD.description", "atom.WaMovePurposeEnum.QC_LOAD.code", "", "", "");
    /** The QC_MOVE atom. */
    public static final WaMovePurposeEnum QC_MOVE = new WaMovePurposeEnum("QC_MOVE", "atom.WaMovePurposeEnum.QC_MOVE.description", "atom.WaMovePurposeEnum.QC_MOVE.code", "", "", "");
    /** The REHANDLE atom. */
    public static final WaMovePurposeEnum REHANDLE = new WaMovePurposeEnum("REHANDLE", "atom.WaMovePurposeEnum.REHANDLE.description", "atom.WaMovePurposeEnum.REHANDLE.code", "", "", "");
    /** The SPLIT_INTRASTACK atom. */
    public static final WaMovePurposeEnum SPLIT_INTRASTACK = new WaMovePurposeEnum("SPLIT_INTRASTACK", "atom.WaMovePurposeEnum.SPLIT_INTRASTACK.description", "atom.WaMovePurposeEnum.SPLIT_INTRASTACK.code", "", "", "");
    /** The SPLIT_TRANSFER_IN atom. */
    public static final WaMovePurposeEnum SPLIT_TRANSFER_IN = new WaMovePurposeEnum("SPLIT_TRANSFER_IN", "atom.WaMovePurposeEnum.SPLIT_TRANSFER_IN.description", "atom.WaMovePurposeEnum.SPLIT_TRANSFER_IN.code", "", "", "");
    /** The SPLIT_TRANSFER_OUT atom. */
    public static final WaMovePurposeEnum SPLIT_TRANSFER_OUT = new WaMovePurposeEnum("SPLIT_TRANSFER_OUT", "atom.WaMovePurposeEnum.SPLIT_TRANSFER_OUT.description", "atom.WaMovePurposeEnum.SPLIT_TRANSFER_OUT.code", "", "", "");
    /** The TRANSFER_IN atom. */
    public static final WaMovePurposeEnum TRANSFER_IN = new WaMovePurposeEnum("TRANSFER_IN", "atom.WaMovePurposeEnum.TRANSFER_IN.description", "atom.WaMovePurposeEnum.TRANSFER_IN.code", "", "", "");
    /** The TRANSFER_OUT atom. */
    public static final WaMovePurposeEnum TRANSFER_OUT = new WaMovePurposeEnum("TRANSFER_OUT", "atom.WaMovePurposeEnum.TRANSFER_OUT.description", "atom.WaMovePurposeEnum.TRANSFER_OUT.code", "", "", "");
    /** The UNKNOWN atom. */
    public static final WaMovePurposeEnum UNKNOWN = new WaMovePurposeEnum("UNKNOWN", "atom.WaMovePurposeEnum.UNKNOWN.description", "atom.WaMovePurposeEnum.UNKNOWN.code", "", "", "");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static WaMovePurposeEnum getEnum(final String inName) {
        return (WaMovePurposeEnum) getEnum(WaMovePurposeEnum.class, inName);
    }

    /**
     * All atoms of this type in the order they are declared.
     *
     * @return the atoms
     */
    @SuppressWarnings("unchecked")
    public static List<WaMovePurposeEnum> getEnumList() {
        return (List<WaMovePurposeEnum>) getEnumList(WaMovePurposeEnum.class);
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
    protected WaMovePurposeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
