package com.talbero.optimization.rise.objective.multi;

import com.talbero.optimization.rise.dv.hash.HashCode;
import com.talbero.optimization.rise.objective.ObjectiveScore;

import java.util.Arrays;

/**
 * Stand-in for the optimisation library's score of a multi-value objective: the raw value of each slot of the parts,
 * the number of constraints broken and the weighted sum of the scaled values.
 */
public class MultiValueObjectiveScore implements ObjectiveScore {

    private double[] _values;
    private int _violations;
    private double _score;
    private HashCode _hashCode;

    /** A score of the given number of slots, all 0. */
    public MultiValueObjectiveScore(final int inSize) {
        _values = new double[inSize];
    }

    @Override
    public double getScore() {
        return _score;
    }

    @Override
    public double getScore(final int inIndex) {
        return _values[inIndex];
    }

    @Override
    public boolean isFeasible() {
        return _violations == 0;
    }

    /** @return the number of constraints broken */
    public int getViolationCount() {
        return _violations;
    }

    @Override
    public HashCode getHashCode() {
        return _hashCode;
    }

    /** Sets all values of the score. */
    void set(final double[] inValues, final int inViolations, final double inScore, final HashCode inHashCode) {
        if (_values.length != inValues.length) {
            _values = new double[inValues.length];
        }
        System.arraycopy(inValues, 0, _values, 0, inValues.length);
        _violations = inViolations;
        _score = inScore;
        _hashCode = inHashCode;
    }

    @Override
    public MultiValueObjectiveScore safeClone() {
        final MultiValueObjectiveScore clone = new MultiValueObjectiveScore(_values.length);
        clone.set(_values, _violations, _score, _hashCode);
        return clone;
    }

    @Override
    public String toString() {
        return "Score{" + _score + (isFeasible() ? "" : ", " + _violations + " constraints broken") + ", " + Arrays.toString(_values) + '}';
    }
}
