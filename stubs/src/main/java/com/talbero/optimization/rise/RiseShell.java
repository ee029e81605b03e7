package com.talbero.optimization.rise;

import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.app.BasicAppContext;
import com.talbero.optimization.rise.dv.BasicDecisionState;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.dv.DecisionVariableFactory;
import com.talbero.optimization.rise.dv.DecisionVariableService;
import com.talbero.optimization.rise.nbhd.NbhdStructure;
import com.talbero.optimization.rise.objective.ObjectiveBuilder;
import com.talbero.optimization.rise.objective.ObjectiveService;
import com.talbero.optimization.rise.problem.ProblemData;
import com.talbero.optimization.rise.problem.ProblemSetup;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.SearchService;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.optimization.rise.soln.SolutionService;
import com.talbero.optimization.rise.tabu.TabuService;

import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the optimisation library's shell: loads a problem setup into a root context holding the problem, its
 * services and its objectives, and builds and searches solutions. The problem is loaded when the shell is
 * made. Only what this module calls.
 */
public class RiseShell implements AutoCloseable {

    private final ProblemSetup _problemSetup;
    private final BasicAppContext _rootContext = new BasicAppContext();
    private SearchService _searchService;
    private boolean _loaded;

    /** A shell of the problem setup, which is loaded. */
    public RiseShell(final ProblemSetup inProblemSetup) {
        _problemSetup = Objects.requireNonNull(inProblemSetup, "problem setup");
        _rootContext.addResource(RiseResources.APP_SHELL, this);
        _rootContext.addResource(RiseResources.PROBLEM_SETUP, inProblemSetup);
        loadProblem();
    }

    /** Loads the problem, unless loaded (as it is when the shell is made): the setup creates its parts, and the services are made. */
    public synchronized void loadProblem() {
        if (_loaded) {
            return;
        }
        _loaded = true;
        _problemSetup.init(_rootContext);
        final ProblemData data = _problemSetup.getProblemData();
        if (data != null) {
            _rootContext.addResource(RiseResources.PROBLEM_DATA, data);
        }
        final List<DecisionVariableFactory> factories = _problemSetup.getDecisionVariableFactories();
        if (factories.isEmpty()) {
            throw new IllegalStateException("no decision variables have been defined by the problem setup");
        }
        _rootContext.addResource(RiseResources.DV_SERVICE, new DecisionVariableService(factories));
        _rootContext.addResource(RiseResources.SOLN_SERVICE, new SolutionService());
        _rootContext.addResource(RiseResources.TABU_SERVICE, new TabuService(_problemSetup.getTabuSuppliers()));
        _rootContext.addResource(SearchResources.NBHD_STRUCTURE, new NbhdStructure(_problemSetup.getNbhdSuppliers()));
        final ObjectiveService objectiveService = new ObjectiveService();
        for (ObjectiveBuilder builder : _problemSetup.getObjectiveBuilders()) {
            objectiveService.addObjective(builder);
        }
        _rootContext.addResource(RiseResources.OBJECTIVE_SERVICE, objectiveService);
        initSolutionService();
    }

    /**
     * Puts the value under the key in the root context in place of what loading put there; @return this shell
     */
    public synchronized <T> RiseShell withOverride(final TypedKey<T> inKey, final T inValue) {
        _rootContext.addResource(inKey, inValue);
        initSolutionService();
        return this;
    }

    private void initSolutionService() {
        _rootContext.findResource(RiseResources.SOLN_SERVICE).init(_rootContext);
    }

    /** @return the root context */
    public AppContext getRootContext() {
        return _rootContext;
    }

    /** @return the value of the key in the root context, as the type the caller expects; fails when there is none */
    public <T> T findResource(final TypedKey<? super T> inKey) {
        return getRootContext().findResource(inKey);
    }

    /** @return the problem setup */
    public ProblemSetup getProblemSetup() {
        return _problemSetup;
    }

    /** @return the problem data, as the type the caller expects */
    public <T extends ProblemData> T getProblemData() {
        return findResource(RiseResources.PROBLEM_DATA);
    }

    /** @return the decision-variable service */
    public DecisionVariableService getDecisionVariableService() {
        return findResource(RiseResources.DV_SERVICE);
    }

    /** @return the solution service */
    public SolutionService getSolutionService() {
        return findResource(RiseResources.SOLN_SERVICE);
    }

    /** @return the objective service */
    public ObjectiveService getObjectiveService() {
        return findResource(RiseResources.OBJECTIVE_SERVICE);
    }

    /** @return the search service, which runs searches in children of the root context */
    public synchronized SearchService getSearchService() {
        if (_searchService == null) {
            _searchService = new SearchService(getRootContext());
        }
        return _searchService;
    }

    /** @return a new state of the default decision variables, hashed */
    public DecisionState createDefaultDecisionState() {
        final DecisionVariableService dvService = getDecisionVariableService();
        final DecisionState state = dvService.createNewState();
        dvService.createHasher().assignHash(state);
        return state;
    }

    /** @return the solution of a new default decision state */
    public Solution createDefaultSolution() {
        return getSolutionService().buildAndAdd(createDefaultDecisionState());
    }

    /**
     * @return the solution of the given variables (held, not copied) at indexes 0, 1, ...; the indexes past them get
     * default variables
     */
    public Solution buildSolution(final DecisionVariable inFirst, final DecisionVariable... inOthers) {
        final DecisionVariableService dvService = getDecisionVariableService();
        final List<DecisionVariableFactory> factories = dvService.getFactories();
        final DecisionVariable[] variables = new DecisionVariable[Math.max(factories.size(), 1 + inOthers.length)];
        variables[0] = inFirst;
        System.arraycopy(inOthers, 0, variables, 1, inOthers.length);
        for (int i = 1 + inOthers.length; i < variables.length; i++) {
            variables[i] = factories.get(i).createDv();
        }
        return buildSolution(BasicDecisionState.create(variables));
    }

    /** @return the solution of the state (held, not copied), hashed and kept by the solution service */
    public Solution buildSolution(final DecisionState inState) {
        getDecisionVariableService().createHasher().assignHash(inState);
        return getSolutionService().buildAndAdd(inState);
    }

    /** Ends the shell's work; nothing is held that needs freeing. */
    public void shutdown() {
        // searches run on daemon threads of their own and end with their stop conditions
    }

    /** The same as shutdown. */
    @Override
    public void close() {
        shutdown();
    }
}
