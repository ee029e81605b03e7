package com.talbero.optimization.rise.objective.measure;

/**
 * Stand-in for the optimisation library's minimising linear scaling: the lower bound costs 0 and the upper bound 1, linear in
 * between and clamped outside. Only what this module calls.
 */
public class MinimizeLinearScaling extends AbstractScaling {

    private final double _lowerBound;
    private final double _upperBound;

    /** Scales the measure between its suggested bounds. */
    public MinimizeLinearScaling(final Measure inMeasure) {
        super(inMeasure);
        _lowerBound = inMeasure.getSuggestedLowerBound();
        _upperBound = inMeasure.getSuggestedUpperBound();
        if (_upperBound < _lowerBound) {
            throw new IllegalArgumentException("lower bound " + _lowerBound + " above upper bound " + _upperBound + " for " + inMeasure);
        }
    }

    @Override
    public double applyAsDouble(final double inValue) {
        if (inValue <= _lowerBound) {
            return 0.0;
        }
        if (inValue >= _upperBound) {
            return 1.0;
        }
        return (inValue - _lowerBound) / (_upperBound - _lowerBound);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + _lowerBound + ", " + _upperBound + "]";
    }
}
