package com.talbero.inventory.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's decking type enum: only what this module calls. */
public class DeckingTypeEnum extends AtomizedEnum {

    /** The HOUSEKEEPING atom. */
    public static final DeckingTypeEnum HOUSEKEEPING = new DeckingTypeEnum("HOUSEKEEPING");
    /** The INTRABLOCK_PREPOSITION atom. */
    public static final DeckingTypeEnum INTRABLOCK_PREPOSITION = new DeckingTypeEnum("INTRABLOCK_PREPOSITION");
    /** The INTRABLOCK_RDCK_ASC_ABORT atom. */
    public static final DeckingTypeEnum INTRABLOCK_RDCK_ASC_ABORT = new DeckingTypeEnum("INTRABLOCK_RDCK_ASC_ABORT");
    /** The INTRABLOCK_REFINEMENT atom. */
    public static final DeckingTypeEnum INTRABLOCK_REFINEMENT = new DeckingTypeEnum("INTRABLOCK_REFINEMENT");
    /** The INTRABLOCK_REHANDLE atom. */
    public static final DeckingTypeEnum INTRABLOCK_REHANDLE = new DeckingTypeEnum("INTRABLOCK_REHANDLE");
    /** The INTRABLOCK_REVISION atom. */
    public static final DeckingTypeEnum INTRABLOCK_REVISION = new DeckingTypeEnum("INTRABLOCK_REVISION");
    /** The INTRABLOCK_SPLIT atom. */
    public static final DeckingTypeEnum INTRABLOCK_SPLIT = new DeckingTypeEnum("INTRABLOCK_SPLIT");
    /** The TZ_DECKING atom. */
    public static final DeckingTypeEnum TZ_DECKING = new DeckingTypeEnum("TZ_DECKING");
    /** The TZ_DECKING_ALT atom. */
    public static final DeckingTypeEnum TZ_DECKING_ALT = new DeckingTypeEnum("TZ_DECKING_ALT");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     */
    protected DeckingTypeEnum(final String inKey) {
        super(inKey, "atom.DeckingTypeEnum." + inKey + ".description", "atom.DeckingTypeEnum." + inKey + ".code", "", "", "");
    }
}
