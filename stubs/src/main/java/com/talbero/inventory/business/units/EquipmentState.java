package com.talbero.inventory.business.units;

import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.model.Operator;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.reference.ScopedBizUnit;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host platform's state of a piece of equipment (operator, owner) under an operator: values kept as set. */
public class EquipmentState {

    private static final Map<Equipment, EquipmentState> STATES = new HashMap<>();

    private final Equipment _eqsEquipment;
    private ScopedBizUnit _eqsEqOperator;
    private ScopedBizUnit _eqsEqOwner;
    private DataSourceEnum _eqsDataSource;

    private EquipmentState(final Equipment inEquipment) {
        _eqsEquipment = inEquipment;
    }

    /** @return the state of the equipment, made when there is none */
    public static EquipmentState findOrCreateEquipmentState(final Equipment inEquipment, @Nullable final Operator inOperator) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(inEquipment, EquipmentState::new);
        }
    }

    /** Sets the equipment operator of the equipment's state. */
    public static void upgradeEqOperator(final Equipment inEquipment, @Nullable final ScopedBizUnit inOperator, @Nullable final DataSourceEnum inDataSource) {
        findOrCreateEquipmentState(inEquipment, null).upgradeEquipmentOperator(inOperator, inDataSource);
    }

    /** Sets the equipment operator. */
    public void upgradeEquipmentOperator(@Nullable final ScopedBizUnit inOperator, @Nullable final DataSourceEnum inDataSource) {
        _eqsEqOperator = inOperator;
        _eqsDataSource = inDataSource;
    }

    /** Sets the equipment owner. */
    public void upgradeEquipmentOwner(@Nullable final ScopedBizUnit inOwner, @Nullable final DataSourceEnum inDataSource) {
        _eqsEqOwner = inOwner;
        _eqsDataSource = inDataSource;
    }
}
