package com.talbero.argo.business.api;

import com.talbero.argo.business.reference.Equipment;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's equipment state manager: only what this module calls. */
public interface IEquipStateManager {
    /** Purges the equipment's states. */
    void purgeEqState(@NotNull Equipment inEquipment);
}
