package com.talbero.optimization.rise.objective.measure;

import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.soln.Solution;

import java.io.Serializable;
import java.util.function.Consumer;

/**
 * Stand-in for the optimisation library's base measure: a key, a measure type and suggested bounds, which are
 * infinite until set. Only what this module calls.
 */
public abstract class AbstractMeasure implements Measure, Serializable {

    private static final long serialVersionUID = 1L;

    private final TypedKey<?> _key;
    private final MeasureType<?> _measureType;
    private double _lowerBound = Double.NEGATIVE_INFINITY;
    private double _upperBound = Double.POSITIVE_INFINITY;

    /** A measure reporting values of the type under the key. */
    protected <T> AbstractMeasure(final TypedKey<T> inKey, final MeasureType<T> inMeasureType) {
        _key = inKey;
        _measureType = inMeasureType;
    }

    @Override
    public TypedKey<?> getKey() {
        return _key;
    }

    @Override
    public MeasureType<?> getMeasureType() {
        return _measureType;
    }

    /** @return the key's name */
    @Override
    public String getDisplayName() {
        return _key.getName();
    }

    @Override
    public abstract double evaluate(Solution inSolution);

    /** Tells the consumer the value. */
    @Override
    public void getExplanation(final Solution inSolution, final Consumer<String> inOutMessages) {
        inOutMessages.accept(getDisplayName() + " = " + _measureType.fromDouble(evaluate(inSolution)));
    }

    @Override
    public double getSuggestedLowerBound() {
        return _lowerBound;
    }

    @Override
    public double getSuggestedUpperBound() {
        return _upperBound;
    }

    /** Sets the least value expected. */
    public void setLowerBound(final double inLowerBound) {
        _lowerBound = inLowerBound;
    }

    /** Sets the greatest value expected. */
    public void setUpperBound(final double inUpperBound) {
        _upperBound = inUpperBound;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '[' + _key.getName() + ']';
    }
}
