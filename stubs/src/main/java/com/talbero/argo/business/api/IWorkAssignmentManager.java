package com.talbero.argo.business.api;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's work assignment manager: only what this module calls. */
public interface IWorkAssignmentManager {
    /** Creates a work assignment of the purpose for the CHE. */
    @NotNull
    WorkAssignment createWorkAssignment(@NotNull Che inChe, @NotNull WaMovePurposeEnum inMovePurpose);

    /** Creates a work assignment of the purpose for the CHE, pending dispatch. */
    @NotNull
    WorkAssignment createPendingDispatchWorkAssignment(@NotNull Che inChe, @NotNull WaMovePurposeEnum inMovePurpose);
}
