/*
 * Holds three compound-field ids, each built once from its name.
 */
package com.talbero.inventory.business.api;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of inventory fields reached through other entities: only the ids this module uses. */
public final class InventoryCompoundField {

    /** The ufvPrimaryEqBasicLength field. */
    public static final MetafieldId UFV_PRIMARY_EQ_BASIC_LENGTH = MetafieldIdFactory.valueOf("ufvPrimaryEqBasicLength");
    /** The ufvPrimaryEqIdFull field. */
    public static final MetafieldId UFV_PRIMARY_EQ_ID_FULL = MetafieldIdFactory.valueOf("ufvPrimaryEqIdFull");
    /** The unitRtgDeclaredCv field. */
    public static final MetafieldId UNIT_RTG_DECLARED_CV = MetafieldIdFactory.valueOf("unitRtgDeclaredCv");

    private InventoryCompoundField() {
    }
}
