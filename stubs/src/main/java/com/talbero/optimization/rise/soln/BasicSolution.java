package com.talbero.optimization.rise.soln;

import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.dv.hash.HashCode;

/** Stand-in for the optimisation library's plain solution (a decision state and its results held together). */
public class BasicSolution implements Solution {

    private final DecisionState _state;
    private final Results _results;

    /** A solution of the given state and results (held, not copied). */
    public BasicSolution(final DecisionState inState, final Results inResults) {
        _state = inState;
        _results = inResults;
    }

    @Override
    public DecisionState getDecisionState() {
        return _state;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Results> T getResults() {
        return (T) _results;
    }

    @Override
    public HashCode getHashCode() {
        return _state.getHashCode();
    }

    @Override
    public void copyValueOf(final Solution inOther) {
        _state.copyValueOf(inOther.getDecisionState());
        _results.copyValueOf(inOther.getResults());
    }

    @Override
    public BasicSolution safeClone() {
        return new BasicSolution(_state.safeClone(), _results.safeClone());
    }

    @Override
    public boolean deepEquals(final Solution inOther) {
        return inOther != null && _state.deepEquals(inOther.getDecisionState()) && _results.deepEquals(inOther.getResults());
    }

    @Override
    public String toString() {
        return "Solution{" + getHashCode() + ", " + _state + '}';
    }
}
