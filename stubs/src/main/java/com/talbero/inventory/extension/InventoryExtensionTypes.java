package com.talbero.inventory.extension;

import com.talbero.extension.type.ExtensionTypeIdFactory;
import com.talbero.extension.type.IExtensionTypeId;

/** Stand-in for the host platform's inventory extension types: the ones this module uses. */
public final class InventoryExtensionTypes {

    /** Custom validator of unplanned loads. */
    public static final IExtensionTypeId INV_CUSTOM_UNPLANNED_LOAD_VALIDATOR = ExtensionTypeIdFactory.valueOf("INV_CUSTOM_UNPLANNED_LOAD_VALIDATOR");

    private InventoryExtensionTypes() {
    }
}
