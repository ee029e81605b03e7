package com.talbero.optimization.rise.objective.measure;

import java.util.function.DoubleUnaryOperator;

/**
 * Stand-in for the optimisation library's scaling: maps the value of a measure onto the cost it adds to a score
 * (lower is better). Only what this module calls.
 */
public interface Scaling extends DoubleUnaryOperator {

    /** @return the measure scaled */
    Measure getMeasure();

    /** @return the cost of the measure's value */
    @Override
    double applyAsDouble(double inValue);
}
