package com.talbero.optimization.rise.objective.measure;

import java.io.Serializable;
import java.util.Objects;

/** Stand-in for the optimisation library's constraint that a true-or-false measure (0 is false) has one value. Only what this module calls. */
public class BooleanConstraint implements Constraint, Serializable {

    private static final long serialVersionUID = 1L;

    private final Measure _measure;
    private final boolean _required;

    /** The constraint that the measure is the required value. */
    protected BooleanConstraint(final Measure inMeasure, final boolean inRequired) {
        _measure = Objects.requireNonNull(inMeasure);
        _required = inRequired;
    }

    /** @return the constraint that the measure is false */
    public static BooleanConstraint mustBeFalse(final Measure inMeasure) {
        return new BooleanConstraint(inMeasure, false);
    }

    @Override
    public Measure getMeasure() {
        return _measure;
    }

    @Override
    public boolean isSatisfied(final double inValue) {
        return (inValue != 0.0) == _required;
    }

    @Override
    public String toString() {
        return _measure.getDisplayName() + " must be " + _required;
    }
}
