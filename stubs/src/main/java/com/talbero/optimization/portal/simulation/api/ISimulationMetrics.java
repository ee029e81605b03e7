package com.talbero.optimization.portal.simulation.api;

/** Stand-in for the optimisation library's simulation metric (a counted value of a type): only what this module calls. */
public interface ISimulationMetrics {

    /** @return the metric type */
    ISimulationMetricType getType();

    /** @return the value */
    long getValue();

    /** Sets the value. */
    void setValue(long inValue);

    /** Adds to the value. */
    void incrementValue(long inIncrement);

    /** Sets the reference value the value is measured against. */
    void setReferenceValue(long inReferenceValue);
}
