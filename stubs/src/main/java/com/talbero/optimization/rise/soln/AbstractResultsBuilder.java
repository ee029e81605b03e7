package com.talbero.optimization.rise.soln;

import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.dv.hash.HashCode;

/**
 * Stand-in for the optimisation library's base results builder: holds the working decision state and results, and
 * the previous solution that moves start from. Only what this module calls.
 *
 * @param <R> the kind of results built
 */
public abstract class AbstractResultsBuilder<R extends Results> implements ResultsBuilder<R> {

    /** The working decision state, which moves change. */
    protected DecisionState _localState;
    /** The working results, built from the working state. */
    protected Results _localResults;
    /** The solution that the working solution was last set from. */
    protected Solution _previousSolution;

    @Override
    public void setPreviousSolution(final Solution inPreviousSolution) {
        _previousSolution = inPreviousSolution;
        if (_localState == null || _localState.size() != inPreviousSolution.getDecisionState().size()) {
            _localState = inPreviousSolution.getDecisionState().safeClone();
        } else {
            _localState.copyValueOf(inPreviousSolution.getDecisionState());
        }
        if (_localResults == null) {
            _localResults = inPreviousSolution.getResults().safeClone();
        } else {
            _localResults.copyValueOf(inPreviousSolution.getResults());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void build() {
        if (_localResults == null) {
            _localResults = createNewResults();
        }
        buildResults(_localState, (R) _localResults);
    }

    @Override
    public DecisionState getDecisionState() {
        return _localState;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Results> T getResults() {
        return (T) _localResults;
    }

    @Override
    public HashCode getHashCode() {
        return _localState == null ? null : _localState.getHashCode();
    }

    /** Copies the decision state and the results of the other solution into the working ones. */
    @Override
    public void copyValueOf(final Solution inOther) {
        _localState.copyValueOf(inOther.getDecisionState());
        _localResults.copyValueOf(inOther.getResults());
    }

    /** @return a plain solution holding copies of the working state and results */
    @Override
    public Solution safeClone() {
        return new BasicSolution(_localState.safeClone(), _localResults.safeClone());
    }

    @Override
    public boolean deepEquals(final Solution inOther) {
        return inOther != null && _localState.deepEquals(inOther.getDecisionState()) && _localResults.deepEquals(inOther.getResults());
    }
}
