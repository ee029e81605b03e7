package com.talbero.optimization.rise.objective.measure;

/** Stand-in for the optimisation library's identity scaling: the cost is the measure's value. Only what this module calls. */
public class NoScaling extends AbstractScaling {

    /** The measure's value as it is. */
    public NoScaling(final Measure inMeasure) {
        super(inMeasure);
    }

    @Override
    public double applyAsDouble(final double inValue) {
        return inValue;
    }

    @Override
    public String toString() {
        return "NoScaling";
    }
}
