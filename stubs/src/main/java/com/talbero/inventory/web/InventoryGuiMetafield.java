package com.talbero.inventory.web;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of its inventory screens: only the ids this module uses. */
public final class InventoryGuiMetafield {

    /** The unitIsOog field. */
    public static final MetafieldId UNIT_IS_OOG = MetafieldIdFactory.valueOf("unitIsOog");

    private InventoryGuiMetafield() {
    }
}
