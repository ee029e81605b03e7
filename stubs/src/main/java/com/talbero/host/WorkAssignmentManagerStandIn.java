package com.talbero.host;

import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host platform's work assignment manager (bean {@code workAssignmentManager}): a new work assignment
 * of the CHE and purpose is saved in the persistence stand-in's in-memory store, in the CHE's yard, with the status
 * {@code UNKNOWN} (dispatched, not yet sent) or, pending dispatch, {@code PENDING_DISPATCH}.
 */
public class WorkAssignmentManagerStandIn implements IWorkAssignmentManager {

    /** @return a new stored work assignment of the purpose for the CHE, dispatched and not yet sent */
    @NotNull
    @Override
    public WorkAssignment createWorkAssignment(@NotNull final Che inChe, @NotNull final WaMovePurposeEnum inMovePurpose) {
        return WorkAssignment.create(inChe, WaStatusEnum.UNKNOWN, inMovePurpose);
    }

    /** @return a new stored work assignment of the purpose for the CHE, pending dispatch */
    @NotNull
    @Override
    public WorkAssignment createPendingDispatchWorkAssignment(@NotNull final Che inChe, @NotNull final WaMovePurposeEnum inMovePurpose) {
        return WorkAssignment.create(inChe, WaStatusEnum.PENDING_DISPATCH, inMovePurpose);
    }
}
