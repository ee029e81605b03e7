/*
 * Builds the optimizer's setup from one shared problem data object. Each crane gets one
 * decision-variable factory, seeded with the block at the crane's last known position, and one
 * assignment tabu restriction is registered for all of them. The single objective comes from
 * whatever objective object is held when createObjectives runs, so a replacement passed to
 * setObjective only takes effect if it is set before then. The results builder is built from the
 * same problem data.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise;

import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerDvFactory;
import com.talbero.control.portal.optimization.ycbalancer.rise.objective.YcBalancerDefaultObjective;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResultsBuilder;
import com.talbero.control.portal.optimization.ycbalancer.rise.tabu.YcBalancerAssignTabuRestriction;
import com.talbero.optimization.rise.problem.AbstractProblemSetup;
import com.talbero.optimization.rise.problem.ProblemData;

/**
 * This class provides the Decision Variables, Objectives and other settings for the optimizer to calculate the
 * solution.
 */
public class YcBalancerProblemSetup extends AbstractProblemSetup {
    protected final YcBalancerProblemData _problemData;
    protected final IYcBalancerModel _model;
    protected YcBalancerDefaultObjective _objective;

    public YcBalancerProblemSetup(YcBalancerProblemData inProblemData) {
        this._problemData = inProblemData;
        // The model must be present; checkNotNull throws NullPointerException otherwise. The
        // default objective is built here, so setObjective is only needed to swap it.
        _model = Preconditions.checkNotNull(inProblemData.getModel());
        _objective = new YcBalancerDefaultObjective(_problemData);
    }

    public void setObjective(YcBalancerDefaultObjective inObjective) {
        _objective = inObjective;
    }

    public YcBalancerDefaultObjective getObjective() {
        return _objective;
    }

    protected void createDecisionVariables() {
        _model.getLayout();

        // create decision variables for each crane
        for (IYcBalancerCrane crane : _problemData.getCranes()) {
            // The start block is found by the block name of the crane's last known position in the
            // model's balancer block map.
            IYcBalancerBlock startBlock = _model.getBalancerBlocks().get(crane.getLastKnownPosition().getBlockName());
            // The crane's index, which the problem data set to its array position, is the key that
            // moves later use with DecisionState.get to find this crane's variable.
            addDv(new YcBalancerDvFactory(crane.getIndex(), crane, startBlock));
        }

        // The restriction is supplied through a lambda, so a new instance is built each time the
        // supplier is invoked, and every instance shares the same problem data.
        addTabu(() -> new YcBalancerAssignTabuRestriction(_problemData));
    }

    protected void createObjectives() {
        // _objective is read at call time, which is why setObjective must be called before this
        // method runs.
        addObjective(_objective.createObjectiveBuilder());
    }

    @Override
    public ProblemData getProblemData() {
        return _problemData;
    }

    @Override
    public YcBalancerResultsBuilder createResultsBuilder() {
        return new YcBalancerResultsBuilder(_problemData);
    }
}
