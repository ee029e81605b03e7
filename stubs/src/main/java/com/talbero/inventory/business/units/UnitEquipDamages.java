package com.talbero.inventory.business.units;

import com.talbero.argo.business.reference.EqComponent;
import com.talbero.argo.business.reference.EquipDamageType;
import com.talbero.inventory.business.atoms.EqDamageSeverityEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for the host platform's damages of a unit's equipment: the damage items added. */
public class UnitEquipDamages {

    private final List<Object[]> _items = new ArrayList<>();

    /** Creates an empty damages record. */
    public UnitEquipDamages() {
    }

    /** Adds a damage item: its type, component, severity, and when it was reported and repaired. */
    public void addDamageItem(final EquipDamageType inType, final EqComponent inComponent, final EqDamageSeverityEnum inSeverity,
                              final java.util.Date inReported, final java.util.Date inRepaired) {
        _items.add(new Object[]{inType, inComponent, inSeverity, inReported, inRepaired});
    }

    /** @return the damage items */
    public List<Object[]> getDamageItems() {
        return Collections.unmodifiableList(_items);
    }
}
