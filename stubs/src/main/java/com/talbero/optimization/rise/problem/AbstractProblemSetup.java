package com.talbero.optimization.rise.problem;

import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.dv.DecisionVariableFactory;
import com.talbero.optimization.rise.nbhd.Nbhd;
import com.talbero.optimization.rise.objective.ObjectiveBuilder;
import com.talbero.optimization.rise.soln.ResultsBuilder;
import com.talbero.optimization.rise.tabu.TabuRestriction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * Stand-in for the optimisation library's base problem setup: subclasses add their decision variables, neighbourhoods,
 * tabu restrictions and objectives when the setup is initialised. Only what this module calls.
 */
public abstract class AbstractProblemSetup implements ProblemSetup {

    private final List<DecisionVariableFactory> _dvFactories = new ArrayList<>();
    private final List<Supplier<? extends Nbhd>> _nbhds = new ArrayList<>();
    private final List<Supplier<? extends TabuRestriction>> _tabus = new ArrayList<>();
    private final List<ObjectiveBuilder> _objectives = new ArrayList<>();

    /** An empty setup. */
    protected AbstractProblemSetup() {
    }

    @Override
    public final void init(final AppContext inContext) {
        _dvFactories.clear();
        _nbhds.clear();
        _tabus.clear();
        _objectives.clear();
        initSub(inContext);
    }

    /** Creates the decision variables, then the objectives. */
    protected void initSub(final AppContext inContext) {
        createDecisionVariables();
        createObjectives();
    }

    /** Adds the decision variables (with addDv), neighbourhoods and tabu restrictions. */
    protected abstract void createDecisionVariables();

    /** Adds the objectives (with addObjective). */
    protected abstract void createObjectives();

    @Override
    public abstract ProblemData getProblemData();

    @Override
    public abstract ResultsBuilder<?> createResultsBuilder();

    /** @return the index the next decision variable added gets */
    protected int nextDvIndex() {
        return _dvFactories.size();
    }

    /** Adds a decision variable; its factory's index must be the next one. */
    protected void addDv(final DecisionVariableFactory inFactory) {
        if (inFactory.getDvIndex() != _dvFactories.size()) {
            throw new IllegalArgumentException("decision variable index " + inFactory.getDvIndex() + " given where " + _dvFactories.size() + " is next");
        }
        _dvFactories.add(inFactory);
    }

    /** Adds a neighbourhood, made by the supplier for each search. */
    protected void addNbhd(final Supplier<? extends Nbhd> inSupplier) {
        _nbhds.add(inSupplier);
    }

    /** Adds a tabu restriction, made by the supplier for each search. */
    protected void addTabu(final Supplier<? extends TabuRestriction> inSupplier) {
        _tabus.add(inSupplier);
    }

    /** Adds an objective. */
    protected void addObjective(final ObjectiveBuilder inBuilder) {
        _objectives.add(inBuilder);
    }

    @Override
    public List<DecisionVariableFactory> getDecisionVariableFactories() {
        return Collections.unmodifiableList(_dvFactories);
    }

    @Override
    public List<Supplier<? extends Nbhd>> getNbhdSuppliers() {
        return Collections.unmodifiableList(_nbhds);
    }

    @Override
    public List<Supplier<? extends TabuRestriction>> getTabuSuppliers() {
        return Collections.unmodifiableList(_tabus);
    }

    @Override
    public List<ObjectiveBuilder> getObjectiveBuilders() {
        return Collections.unmodifiableList(_objectives);
    }
}
