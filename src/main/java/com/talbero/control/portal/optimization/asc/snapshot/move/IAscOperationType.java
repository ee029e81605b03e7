package com.talbero.control.portal.optimization.asc.snapshot.move;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.optimization.IIndexableObject;

import org.jetbrains.annotations.NotNull;

/**
 * A kind of step of an ASC move.
 */
public interface IAscOperationType extends IIndexableObject {

    /**
     * Returns true if this operation type supports the given job step state.
     */
    @NotNull
    boolean doesSupportEnum(CheJobStepStateEnum inEnum);

}
