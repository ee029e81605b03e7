package com.talbero.optimization.rise.objective.measure;

/** Stand-in for the optimisation library's multiplying scaling: the cost is the measure's value times a factor. Only what this module calls. */
public class MultiplyScaling extends AbstractScaling {

    private final double _factor;

    /** The measure's value times the factor. */
    public MultiplyScaling(final Measure inMeasure, final double inFactor) {
        super(inMeasure);
        _factor = inFactor;
    }

    @Override
    public double applyAsDouble(final double inValue) {
        return inValue * _factor;
    }

    @Override
    public String toString() {
        return "MultiplyScaling[" + _factor + ']';
    }
}
