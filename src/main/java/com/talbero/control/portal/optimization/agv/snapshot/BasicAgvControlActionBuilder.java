package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.argo.ContextHelper;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.model.AhtDispatchToBusyConfiguration;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtDispatchToBusyConfiguration;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.rules.AgendaKnowledgeHelper;
import com.talbero.control.portal.optimization.agv.rules.IRulesThreadManagerMutable;
import com.talbero.control.portal.optimization.agv.rules.RulesThreadManagerMutableCollectionWrapper;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.TransactionParms;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.portal.util.WorkflowAndBusinessRuleUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds control actions by running the workflow control-action rules over the given moves and
 * workers, the action type and the dispatch-to-busy configuration; the rules add their actions to
 * the result collection.
 */
public class BasicAgvControlActionBuilder implements IAgvControlActionBuilder, Serializable {

  /**
   * The set of current JobStepModelContexts and a quick lookup utility.
   */
  private final ControlActionJobStepModelConfigurator _jobStepConfig;

  /**
   * The configuration object for dispatch-to-busy options.
   */
  private IAhtDispatchToBusyConfiguration _dispatchToBusyConfiguration;

  /**
   * Creates a new basic builder, using the resource group associated with the current thread.
   *
   * @param inJobStepConfig - the current job step configuration associated with this model
   */
  public BasicAgvControlActionBuilder(@NotNull final Collection<IAhtJobStepModelContext> inJobStepConfig) {
    _jobStepConfig = new ControlActionJobStepModelConfigurator(inJobStepConfig);
    // Both constructors start with a default dispatch-to-busy configuration; they differ only in
    // the collection type of the job step contexts.
    _dispatchToBusyConfiguration = new AhtDispatchToBusyConfiguration();
  }

  /**
   * Creates a new basic builder from an index set of job step configurations.
   *
   * @param inJobStepConfig - the current job step configuration associated with this model
   */
  public BasicAgvControlActionBuilder(@NotNull final IndexSet<IAhtJobStepModelContext> inJobStepConfig) {
    _jobStepConfig = new ControlActionJobStepModelConfigurator(inJobStepConfig);
    _dispatchToBusyConfiguration = new AhtDispatchToBusyConfiguration();
  }

  @Override
  @Nullable
  public IAhtControlAction buildControlAction(final IAhtMove inMove,
                                              final IAhtWorker inWorker,
                                              final Collection<IAhtMove> inMoves,
                                              final Collection<IAhtWorker> inWorkers,
                                              final IAhtControlActionType inActionType) {
    // Wraps the single move and worker so the batch method can be reused.
    Collection<IAhtMove> moves = new ArrayList<IAhtMove>();
    moves.add(inMove);
    Collection<IAhtWorker> workers = new ArrayList<IAhtWorker>();
    workers.add(inWorker);
    Collection<IAhtControlAction> results = buildControlActions(moves, workers, inActionType);
    // Only the first action in iteration order is returned; null comes back when the rules produce
    // none.
    if (!results.isEmpty()) {
      return results.iterator().next();
    }
    return null;
  }

  @Override
  @NotNull
  public Collection<IAhtControlAction> buildControlActions(final Collection<IAhtMove> inMoves,
                                                           final Collection<IAhtWorker> inWorkers,
                                                           @NotNull final IAhtControlActionType inActionType) {
    Collection<IAhtControlAction> results = new ArrayList<IAhtControlAction>();
    // The rules add actions through this wrapper into results; results is filled only as a side
    // effect of runRules.
    IRulesThreadManagerMutable mutableCollectionWrapper = new RulesThreadManagerMutableCollectionWrapper(results);

    Map<String, Object> globalMap = new HashMap<String, Object>();
    // The key is the name under which the rules see the job step configurator.
    globalMap.put("jobStepModelConfig", _jobStepConfig);

    List<Object> facts = new ArrayList<Object>();
    // Every move and worker becomes its own fact, alongside the action type and the dispatch
    // configuration; a null inMoves or inWorkers throws NullPointerException from addAll.
    facts.addAll(inMoves);
    facts.addAll(inWorkers);
    facts.add(inActionType);
    facts.add(_dispatchToBusyConfiguration);

    // Get the latest knowledge base and execute the Control Action rules.
    final AgendaKnowledgeHelper agendaKnowledgeHelper = new AgendaKnowledgeHelper(_workflowResources,
                                                                                  mutableCollectionWrapper,
                                                                                  getWorkflowResourceGroup(),
                                                                                  this.getClass().getSimpleName());
    // A BizViolation is logged, not rethrown; the caller gets whatever actions the rules added
    // before the failure, possibly none.
    try {
      agendaKnowledgeHelper.runRules(globalMap, facts);
    } catch (final BizViolation inBizViolation) {
      LOGGER.error("Issue building control actions for " + inActionType.toString()
        + " [" + inBizViolation.toString() + "]");
    }
    return results;
  }


  //----------------------------------------------
  // Misc Utils
  //----------------------------------------------

  /**
   * Utility method to retrieve the <code>ResourceGroup</code> associated with the current thread context. The group is
   * loaded lazily and cached.
   *
   * @return the resource group associated with the thread context
   */
  @Nullable
  private ResourceGroup getWorkflowResourceGroup() {
    // Only consult with the db if we are in a transaction and routed to the DB
    // Otherwise, just immediately return null
    if (IResources.ExecutionType.DATABASE.equals(_workflowResources.getExecutionType()) && TransactionParms.isBound()) {
      // The group is looked up only for DATABASE execution inside a bound transaction, and cached
      // once found.
      if (_workflowResourceGroup == null) {
        final UserContext userContext = ContextHelper.getThreadUserContext();
        // Without a user context the group stays null and the lookup is retried on the next call.
        if (userContext != null) {
          _workflowResourceGroup = WorkflowAndBusinessRuleUtils.findEffectiveScopedResourceGroup(userContext,
                                                                                                _workflowResources);

        }
      }
    } else {
      // Outside that case the cached group is dropped, so a later database call looks it up again.
      _workflowResourceGroup = null;
    }
    return _workflowResourceGroup;
  }


  //----------------------------------------------
  // Fields
  //----------------------------------------------

  private final IResources _workflowResources = (IResources) Roastery.getBean("controlActionBuilderResources");
  /**
   * Lazily found group; reset to null whenever the rules are not run from the database inside a
   * transaction.
   */
  private ResourceGroup _workflowResourceGroup;

  private static final Logger LOGGER = LogManager.getLogger(BasicAgvControlActionBuilder.class);
}
