package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's decking history record phase enum: only what this module calls. */
public class DeckingHistoryRecordPhaseEnum extends AtomizedEnum {

    /** The CALCULATED atom. */
    public static final DeckingHistoryRecordPhaseEnum CALCULATED = new DeckingHistoryRecordPhaseEnum("CALCULATED");
    /** The SELECTED atom. */
    public static final DeckingHistoryRecordPhaseEnum SELECTED = new DeckingHistoryRecordPhaseEnum("SELECTED");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected DeckingHistoryRecordPhaseEnum(final String inKey) {
        super(inKey, "atom.DeckingHistoryRecordPhaseEnum." + inKey + ".description", "atom.DeckingHistoryRecordPhaseEnum." + inKey + ".code", "", "", "");
    }
}
