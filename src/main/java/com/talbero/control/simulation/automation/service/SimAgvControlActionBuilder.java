/*
 * Builds AGV control actions by running rules over the given moves, workers and action type.
 * buildControlActions puts the job step configuration in a global map and loads the rule
 * resources. It feeds the moves, workers and action type as facts to an AgendaKnowledgeHelper and
 * returns a list of the actions the rules add. buildControlAction wraps one move and one worker,
 * calls it and returns the first result or null, and a dispatch-to-busy configuration has no
 * effect.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtDispatchToBusyConfiguration;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.rules.AgendaKnowledgeHelper;
import com.talbero.control.portal.optimization.agv.rules.IRulesThreadManagerMutable;
import com.talbero.control.portal.optimization.agv.rules.RulesThreadManagerMutableCollectionWrapper;
import com.talbero.control.portal.optimization.agv.snapshot.ControlActionJobStepModelConfigurator;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.Resources;
import com.talbero.workflow.business.api.IResources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A control action builder that is a simplified version of what the real model provides.
 */
public class SimAgvControlActionBuilder implements IAgvControlActionBuilder, Serializable {

    /**
     * Constructor for taking job step configurations.
     *
     * @param inJobStepConfig The configuration.
     */
    public SimAgvControlActionBuilder(@NotNull final Collection<IAhtJobStepModelContext> inJobStepConfig) {
        // The configurator is built once from the given contexts and then shared by every rule run
        // as the "jobStepModelConfig" global.
        _jobStepConfig = new ControlActionJobStepModelConfigurator(inJobStepConfig);
    }

    @NotNull
    @Override
    public Collection<IAhtControlAction> buildControlActions(@NotNull final Collection<IAhtMove> inMoves,
                                                             @NotNull final Collection<IAhtWorker> inWorkers,
                                                             @NotNull final IAhtControlActionType inActionType) {
        final Collection<IAhtControlAction> results = new ArrayList<IAhtControlAction>();
        // The rules add actions through this wrapper built around results, so results holds the
        // actions once runRules returns.
        final IRulesThreadManagerMutable mutableCollectionWrapper = new RulesThreadManagerMutableCollectionWrapper(results);

        // Build the global map that will be provided to the rules
        final Map<String, Object> globalMap = new HashMap<String, Object>();
        globalMap.put("jobStepModelConfig", _jobStepConfig);

        // Recreate the resources for the control action builder
        final IResources resources = getFeasibilityCheckLogicResources();

        // The moves, the workers and the single action type all go into one flat fact list.
        final List<Object> facts = new ArrayList<Object>();
        facts.addAll(inMoves);
        facts.addAll(inWorkers);
        facts.add(inActionType);

        final AgendaKnowledgeHelper agendaKnowledgeHelper = new AgendaKnowledgeHelper(resources,
                                                                                      mutableCollectionWrapper);
        // On a BizViolation the action type is logged and results is still returned; it may be
        // empty or hold only the actions added before the failure.
        try {
            agendaKnowledgeHelper.runRules(globalMap, facts);
        } catch (final BizViolation inBizViolation) {
            LOGGER.error("Issue building control actions for " + inActionType.toString() + " [" + inBizViolation.toString() + "]");
        }

        return results;
    }

    @Nullable
    @Override
    public IAhtControlAction buildControlAction(@NotNull final IAhtMove inMove,
                                                @NotNull final IAhtWorker inWorker,
                                                @NotNull final Collection<IAhtMove> inMoves,
                                                @NotNull final Collection<IAhtWorker> inWorkers,
                                                @NotNull final IAhtControlActionType inActionType) {
        // Basically this is an overload version of the one above.  Just dummy a collection and use the other one.
        final Collection<IAhtMove> moves = new ArrayList<IAhtMove>();
        // inMoves and inWorkers are not passed on, so only this one move and worker are facts in
        // the rule run.
        moves.add(inMove);
        final Collection<IAhtWorker> workers = new ArrayList<IAhtWorker>();
        workers.add(inWorker);
        final Collection<IAhtControlAction> results = buildControlActions(moves, workers, inActionType);

        // An empty result means the rules built no action for this pair, which is reported as
        // null. With several results only the first one the collection yields is returned.
        if (results.isEmpty()) {
            return null;
        } else {
            return results.iterator().next();
        }
    }

    @Override
    public void setDispatchToBusyConfiguration(final IAhtDispatchToBusyConfiguration inDispatchToBusyConfiguration) {
        // For this simple implementation, the dispatch to busy config is ignored.
    }

    /**
     * Helper method, to build the resources used for execution.
     *
     * @return The resources used for execution.
     */
    IResources getFeasibilityCheckLogicResources() {
        // The "controlActionBuilderResources" bean is fetched on every build. When it is a
        // Resources instance, its execution type is switched to classpath before it is used.
        final IResources resources = (IResources)Roastery.getBean("controlActionBuilderResources");

        // Set the execution type to classpath.
        if (resources instanceof Resources) {
            ((Resources)resources).setExecutionType(IResources.ExecutionType.CLASSPATH);
        }

        return resources;
    }

    // Static Members
    private static final Logger LOGGER = Logger.getLogger(SimAgvControlActionBuilder.class);

    // Private Members
    private final ControlActionJobStepModelConfigurator _jobStepConfig;

}
