package com.talbero.yard.deckingengine.objective;

import com.talbero.optimization.rise.objective.measure.Constraint;
import com.talbero.optimization.rise.objective.measure.Measure;

import java.io.Serializable;
import java.util.Objects;

/** Stand-in for the host platform's constraint that a decking measure's value is a finite number: only what this module calls. */
public class FiniteNumberConstraint implements Constraint, Serializable {

    private static final long serialVersionUID = 1L;

    private final Measure _measure;

    /**
     * @param inMeasure the measure tested
     */
    public FiniteNumberConstraint(final Measure inMeasure) {
        _measure = Objects.requireNonNull(inMeasure);
    }

    /** {@inheritDoc} */
    @Override
    public Measure getMeasure() {
        return _measure;
    }

    /**
     * @param inValue the measure's value
     * @return true if the value is neither infinite nor not a number
     */
    @Override
    public boolean isSatisfied(final double inValue) {
        return Double.isFinite(inValue);
    }

    @Override
    public String toString() {
        return _measure.getDisplayName() + " is finite";
    }
}
