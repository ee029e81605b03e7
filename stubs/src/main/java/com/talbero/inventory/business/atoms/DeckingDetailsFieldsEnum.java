package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's decking details fields enum: only what this module calls. */
public class DeckingDetailsFieldsEnum extends AtomizedEnum {

    /** The ALLOCATION_FILTER_NAME atom. */
    public static final DeckingDetailsFieldsEnum ALLOCATION_FILTER_NAME = new DeckingDetailsFieldsEnum("ALLOCATION_FILTER_NAME");
    /** The ALLOCATION_GROUP_ASSIGNED_BY atom. */
    public static final DeckingDetailsFieldsEnum ALLOCATION_GROUP_ASSIGNED_BY = new DeckingDetailsFieldsEnum("ALLOCATION_GROUP_ASSIGNED_BY");
    /** The ALLOCATION_GROUP_NAME atom. */
    public static final DeckingDetailsFieldsEnum ALLOCATION_GROUP_NAME = new DeckingDetailsFieldsEnum("ALLOCATION_GROUP_NAME");
    /** The ALTERNATIVE_SLOT_PENALTIES atom. */
    public static final DeckingDetailsFieldsEnum ALTERNATIVE_SLOT_PENALTIES = new DeckingDetailsFieldsEnum("ALTERNATIVE_SLOT_PENALTIES");
    /** The ALTERNATIVE_SLOT_TITLE atom. */
    public static final DeckingDetailsFieldsEnum ALTERNATIVE_SLOT_TITLE = new DeckingDetailsFieldsEnum("ALTERNATIVE_SLOT_TITLE");
    /** The APPLIED_PENALTIES atom. */
    public static final DeckingDetailsFieldsEnum APPLIED_PENALTIES = new DeckingDetailsFieldsEnum("APPLIED_PENALTIES");
    /** The CONFIG_PROVIDER atom. */
    public static final DeckingDetailsFieldsEnum CONFIG_PROVIDER = new DeckingDetailsFieldsEnum("CONFIG_PROVIDER");
    /** The DATA_PROVIDER atom. */
    public static final DeckingDetailsFieldsEnum DATA_PROVIDER = new DeckingDetailsFieldsEnum("DATA_PROVIDER");
    /** The DECKING_STRATEGY atom. */
    public static final DeckingDetailsFieldsEnum DECKING_STRATEGY = new DeckingDetailsFieldsEnum("DECKING_STRATEGY");
    /** The PARAMETER_SET atom. */
    public static final DeckingDetailsFieldsEnum PARAMETER_SET = new DeckingDetailsFieldsEnum("PARAMETER_SET");
    /** The SOLVE_STRATEGY atom. */
    public static final DeckingDetailsFieldsEnum SOLVE_STRATEGY = new DeckingDetailsFieldsEnum("SOLVE_STRATEGY");
    /** The TRAFFIC_REGIMES atom. */
    public static final DeckingDetailsFieldsEnum TRAFFIC_REGIMES = new DeckingDetailsFieldsEnum("TRAFFIC_REGIMES");
    /** The URGENCY atom. */
    public static final DeckingDetailsFieldsEnum URGENCY = new DeckingDetailsFieldsEnum("URGENCY");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected DeckingDetailsFieldsEnum(final String inKey) {
        super(inKey, "atom.DeckingDetailsFieldsEnum." + inKey + ".description", "atom.DeckingDetailsFieldsEnum." + inKey + ".code", "", "", "");
    }
}
