package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.optimization.IIndexableObject;

import org.jetbrains.annotations.NotNull;

/**
 * A type of job step of a horizontal transport worker (laden to origin, etc).
 */
public interface IAhtJobStepType extends IIndexableObject {

    /**
     * @return the job step state this type stands for
     */
    @NotNull
    CheJobStepStateEnum getEnum();
}
