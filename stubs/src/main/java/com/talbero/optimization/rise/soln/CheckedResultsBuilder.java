package com.talbero.optimization.rise.soln;

import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.dv.DecisionVariableService;
import com.talbero.optimization.rise.dv.hash.HashCode;
import com.talbero.optimization.rise.nbhd.Move;

/**
 * Stand-in for the optimisation library's checking results builder: wraps the problem's results builder and, after
 * each build and move, checks the decision state with the decision-variable factories and the working results against
 * results built afresh from the same state; throws IllegalStateException on a difference. Only what this module calls.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class CheckedResultsBuilder implements ResultsBuilder<Results> {

    private final ResultsBuilder _delegate;
    private final DecisionVariableService _dvService;

    /** A checking builder over the results builder of the context's problem setup. */
    public CheckedResultsBuilder(final AppContext inContext) {
        _delegate = inContext.findResource(RiseResources.PROBLEM_SETUP).createResultsBuilder();
        _dvService = inContext.findResource(RiseResources.DV_SERVICE);
    }

    /** Checks the state with the decision-variable factories. */
    protected void checkState(final DecisionState inState) {
        _dvService.checkState(inState);
    }

    /** Checks results built; nothing here, for subclasses. */
    protected void checkResults(final Results inResults) {
    }

    /** Checks the working state, and the working results against results built afresh. */
    protected void checkWorkingSolution() {
        final DecisionState state = _delegate.getDecisionState();
        checkState(state);
        final Results results = _delegate.getResults();
        final Results fresh = _delegate.createNewResults();
        _delegate.buildResults(state, fresh);
        if (!fresh.deepEquals(results)) {
            throw new IllegalStateException("results differ from results built afresh from the same decision state");
        }
        checkResults(results);
    }

    @Override
    public Results createNewResults() {
        return _delegate.createNewResults();
    }

    @Override
    public void buildResults(final DecisionState inState, final Results inRecycle) {
        checkState(inState);
        _delegate.buildResults(inState, inRecycle);
        checkResults(inRecycle);
    }

    @Override
    public void build() {
        _delegate.build();
        checkWorkingSolution();
    }

    @Override
    public void setPreviousSolution(final Solution inPreviousSolution) {
        _delegate.setPreviousSolution(inPreviousSolution);
        checkWorkingSolution();
    }

    @Override
    public void update(final Move inMove) {
        _delegate.update(inMove);
        checkWorkingSolution();
    }

    @Override
    public void rollback(final Move inMove) {
        _delegate.rollback(inMove);
        checkWorkingSolution();
    }

    @Override
    public void accept(final Move inMove) {
        _delegate.accept(inMove);
    }

    @Override
    public DecisionState getDecisionState() {
        return _delegate.getDecisionState();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Results> T getResults() {
        return (T) _delegate.getResults();
    }

    @Override
    public HashCode getHashCode() {
        return _delegate.getHashCode();
    }

    @Override
    public void copyValueOf(final Solution inOther) {
        _delegate.copyValueOf(inOther);
    }

    @Override
    public Solution safeClone() {
        return (Solution) _delegate.safeClone();
    }

    @Override
    public boolean deepEquals(final Solution inOther) {
        return _delegate.deepEquals(inOther);
    }
}
