package com.talbero.optimization.rise.objective.measure;

/** Stand-in for the optimisation library's constraint: a test that a measure's value must pass for a solution to be feasible. */
public interface Constraint {

    /** @return the measure tested */
    Measure getMeasure();

    /** @return whether the measure's value passes */
    boolean isSatisfied(double inValue);
}
