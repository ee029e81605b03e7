package com.talbero.control.portal.optimization.asc.snapshot.move;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.optimization.IIndexableObject;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The ordered operation types that the steps of a move follow.
 */
public interface IMoveWorkflow extends IIndexableObject, Iterable<IAscOperationType> {

    /**
     * Returns the operations.
     */
    List<IAscOperationType> getOperations();

    /**
     * Returns the job step state of the given operation type in this workflow.
     */
    CheJobStepStateEnum getJobStepStateEnum(@NotNull IAscOperationType inOperationType);

    /**
     * Returns the job step state of the operation type of the given name in this workflow.
     */
    CheJobStepStateEnum getJobStepStateEnum(@NotNull String inOperationTypeName);

}
