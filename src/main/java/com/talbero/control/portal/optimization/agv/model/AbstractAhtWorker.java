/*
 * The base worker holds the job step the worker is at in a field that subclasses set, and finds
 * whether it is a lift AGV from its worker type's name key.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;

/**
 * Base of the horizontal transport workers: indexable, and with what all kinds of worker share.
 */
public abstract class AbstractAhtWorker extends AbstractIndexableObject implements IAhtWorker {

    /** The job step the worker is at. */
    protected IAhtJobStepType _jobStepType;

    /**
     * @return whether this worker's type is the lift AGV type
     */
    @Override
    public boolean isLiftAgv() {
        final IAhtWorkerType workerType = getWorkerType();
        // A missing worker type or name key gives false.
        return workerType != null && IAhtWorkerType.LIFT_AGV.equals(workerType.getNameKey());
    }
}
