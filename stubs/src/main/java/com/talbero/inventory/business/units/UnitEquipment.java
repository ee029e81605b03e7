package com.talbero.inventory.business.units;

import com.talbero.argo.business.reference.Equipment;
import com.talbero.inventory.business.atoms.EqUnitRoleEnum;

/** Stand-in for the host platform's record of equipment attached to a unit: values kept as set. */
public class UnitEquipment {

    private final Unit _ueUnit;
    private final Equipment _ueEquipment;
    private final EqUnitRoleEnum _ueEqRole;
    private boolean _detached;

    /** Creates the record of the equipment attached to the unit in the role. */
    UnitEquipment(final Unit inUnit, final Equipment inEquipment, final EqUnitRoleEnum inRole) {
        _ueUnit = inUnit;
        _ueEquipment = inEquipment;
        _ueEqRole = inRole;
    }

    /** @return the unit */
    public Unit getUeUnit() {
        return _ueUnit;
    }

    /** @return the equipment */
    public Equipment getUeEquipment() {
        return _ueEquipment;
    }

    /** @return the role of the equipment */
    public EqUnitRoleEnum getUeEqRole() {
        return _ueEqRole;
    }

    /** Attaches damages to the equipment. */
    public void attachDamages(final UnitEquipDamages inDamages) {
        _ueUnit.attachDamages(_ueEquipment, inDamages);
    }

    /** @return whether the equipment is still attached */
    public boolean hasNotBeenDetached() {
        return !_detached;
    }

    /** Marks the equipment detached. */
    void detach() {
        _detached = true;
    }
}
