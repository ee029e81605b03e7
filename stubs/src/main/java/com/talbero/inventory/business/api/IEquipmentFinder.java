package com.talbero.inventory.business.api;

import com.talbero.argo.business.reference.EquipType;

/** Stand-in for the host platform's equipment finder service: only what this module calls. */
public interface IEquipmentFinder {

    /** @return the equipment type of bomb carts */
    EquipType findEquipmentTypeForBombcart();
}
