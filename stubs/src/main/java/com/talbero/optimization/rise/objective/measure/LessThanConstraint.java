package com.talbero.optimization.rise.objective.measure;

import java.io.Serializable;
import java.util.Objects;

/** Stand-in for the optimisation library's constraint that a value is less than a bound. Only what this module calls. */
public class LessThanConstraint implements Constraint, Serializable {

    private static final long serialVersionUID = 1L;

    private final Measure _measure;
    private final double _bound;

    /** The constraint on the measure with the given bound. */
    public LessThanConstraint(final Measure inMeasure, final double inBound) {
        _measure = Objects.requireNonNull(inMeasure);
        _bound = inBound;
    }

    @Override
    public Measure getMeasure() {
        return _measure;
    }

    @Override
    public boolean isSatisfied(final double inValue) {
        return inValue < _bound;
    }

    @Override
    public String toString() {
        return _measure.getDisplayName() + " < " + _bound;
    }
}
