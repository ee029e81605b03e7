/*
 * Wires a YardCraneProblemData into the search framework. createDecisionVariables registers the
 * crane assignment variable factory, its assign-to-empty neighbourhood and two tabu restrictions.
 * createObjectives adds the builder from the balanced objective. The objective is either built
 * from the problem data or supplied by the caller, and createObjectives reads whichever objective
 * is held when it runs.
 */
package com.talbero.control.portal.optimization.rtg.rise.problem;

import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDvFactory;
import com.talbero.control.portal.optimization.rtg.rise.objective.YardCraneBalancedObjective;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResultsBuilder;
import com.talbero.control.portal.optimization.rtg.rise.tabu.YardCraneAssignTabuRestriction;
import com.talbero.control.portal.optimization.rtg.rise.tabu.YardCraneSwapTabuRestriction;
import com.talbero.optimization.rise.problem.AbstractProblemSetup;
import com.talbero.optimization.rise.soln.ResultsBuilder;

import java.io.Serializable;

public class YardCraneProblemSetup extends AbstractProblemSetup implements Serializable {
    protected final YardCraneProblemData _problemData;
    protected YardCraneBalancedObjective _objective;

    public YardCraneProblemSetup(YardCraneProblemData inProblemData) {
        _problemData = inProblemData;
        _objective = new YardCraneBalancedObjective(_problemData);
    }

    /**
     * Lets a caller reuse an existing objective instead of building a new one, as the
     * serialization tests do with the objective from a finished search.
     */
    public YardCraneProblemSetup(YardCraneProblemData inProblemData, YardCraneBalancedObjective inObjective) {
        _problemData = inProblemData;
        _objective = inObjective;
    }

    @Override
    protected void createDecisionVariables() {
        CraneAssignmentDvFactory dvFactory = new CraneAssignmentDvFactory(_problemData);
        addDv(dvFactory);
        addNbhd(dvFactory::assignToEmptyNbhd);
        // Tabu restrictions are registered as suppliers, so each call to a supplier creates a
        // fresh restriction over the same problem data.
        addTabu(() -> new YardCraneAssignTabuRestriction(_problemData));
        addTabu(() -> new YardCraneSwapTabuRestriction(_problemData));
    }

    @Override
    protected void createObjectives() {
        addObjective(_objective.createObjectiveBuilder());
    }

    @Override
    public YardCraneProblemData getProblemData() {
        return _problemData;
    }

    @Override
    public ResultsBuilder<YardCraneResults> createResultsBuilder() {
        // Each call returns a new results builder tied to this setup's problem data.
        return new YardCraneResultsBuilder(_problemData);
    }

    public YardCraneBalancedObjective getYardCraneObjective() {
        return _objective;
    }

    public void setYardCraneObjective(YardCraneBalancedObjective inObjective) {
        _objective = inObjective;
    }
}
