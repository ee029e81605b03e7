package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.IIndexableObject;

/**
 * A type of horizontal transport worker, also used as a deferral type. The names declared here are
 * the valid ones. It is also an {@link IAgvWorkerType}, so the code written for AGV worker types takes
 * it too.
 */
public interface IAhtWorkerType extends IIndexableObject, IAgvWorkerType {

    /** A lift AGV. */
    String LIFT_AGV = "LiftAGV";

    /**
     * @return the moves per hour a worker of this type performs by default
     */
    long getDefaultPerformanceRate();
}
