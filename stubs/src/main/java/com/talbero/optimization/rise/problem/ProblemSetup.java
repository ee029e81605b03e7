package com.talbero.optimization.rise.problem;

import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.dv.DecisionVariableFactory;
import com.talbero.optimization.rise.nbhd.Nbhd;
import com.talbero.optimization.rise.objective.ObjectiveBuilder;
import com.talbero.optimization.rise.soln.ResultsBuilder;
import com.talbero.optimization.rise.tabu.TabuRestriction;

import java.util.List;
import java.util.function.Supplier;

/**
 * Stand-in for the optimisation library's problem setup: the problem data, the decision variables, neighbourhoods,
 * tabu restrictions and objectives of a problem, and the builder of its results. Only what this module calls.
 */
public interface ProblemSetup {

    /** (Re)creates the parts of the setup in the given context; called by the shell that loads the problem. */
    void init(AppContext inContext);

    /** @return the problem data */
    ProblemData getProblemData();

    /** @return a new builder of the problem's results */
    ResultsBuilder<?> createResultsBuilder();

    /** @return the factories of the decision variables, in decision-state index order */
    List<DecisionVariableFactory> getDecisionVariableFactories();

    /** @return the suppliers of the neighbourhoods */
    List<Supplier<? extends Nbhd>> getNbhdSuppliers();

    /** @return the suppliers of the tabu restrictions */
    List<Supplier<? extends TabuRestriction>> getTabuSuppliers();

    /** @return the builders of the objectives */
    List<ObjectiveBuilder> getObjectiveBuilders();
}
