package com.talbero.optimization.rise.soln;

import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.dv.DecisionVariableService;
import com.talbero.optimization.rise.dv.hash.HashCode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the optimisation library's solution service: builds solutions from decision states with the problem's
 * results builder, and keeps the most recent ones by hash. Only what this module calls.
 */
public class SolutionService {

    /** The number of solutions kept for getSolution; the least recently used go first. */
    static final int SOLUTIONS_KEPT = 10_000;

    private AppContext _context;
    private ResultsBuilder<?> _builder;
    private final Map<HashCode, Solution> _solutions = new LinkedHashMap<HashCode, Solution>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<HashCode, Solution> inEldest) {
            return size() > SOLUTIONS_KEPT;
        }
    };

    /** A service that works once initialised with the shell's context. */
    public SolutionService() {
    }

    /** Sets the context holding the problem setup and the decision-variable service. */
    public void init(final AppContext inContext) {
        _context = inContext;
        _builder = null;
    }

    /** @return the context this service was initialised with; fails when it was not */
    protected AppContext getContext() {
        if (_context == null) {
            throw new IllegalStateException("solution service not initialised");
        }
        return _context;
    }

    /** @return a new results builder, as the problem setup makes it */
    protected ResultsBuilder<?> newResultsBuilder() {
        return getContext().findResource(RiseResources.PROBLEM_SETUP).createResultsBuilder();
    }

    /** @return a new results builder whose working solution is the default solution */
    @SuppressWarnings("unchecked")
    public <R extends Results> ResultsBuilder<R> createResultsBuilder() {
        final ResultsBuilder<R> builder = (ResultsBuilder<R>) newResultsBuilder();
        builder.setPreviousSolution(buildAndAdd(createDefaultState()));
        return builder;
    }

    /** @return the solution of the state (held, not copied) with its results built; it is not kept */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized Solution buildSolution(final DecisionState inState) {
        if (_builder == null) {
            _builder = newResultsBuilder();
        }
        final ResultsBuilder builder = _builder;
        final Results results = builder.createNewResults();
        builder.buildResults(inState, results);
        return new BasicSolution(inState, results);
    }

    /** @return the solution of the state (held, not copied) with its results built; it is kept under the state's hash, if any */
    public synchronized Solution buildAndAdd(final DecisionState inState) {
        final Solution solution = buildSolution(inState);
        if (inState.getHashCode() != null) {
            _solutions.put(inState.getHashCode(), solution);
        }
        return solution;
    }

    /** @return the solution kept under the hash, or null */
    public synchronized Solution getSolution(final HashCode inHashCode) {
        return _solutions.get(inHashCode);
    }

    /** @return a new hashed state of the default decision variables */
    protected DecisionState createDefaultState() {
        final DecisionVariableService dvService = getContext().findResource(RiseResources.DV_SERVICE);
        final DecisionState state = dvService.createNewState();
        dvService.createHasher().assignHash(state);
        return state;
    }
}
