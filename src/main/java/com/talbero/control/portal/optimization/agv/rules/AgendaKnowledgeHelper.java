/*
 * Runs a rule resource against a list of facts and a map of globals, then runs the follow-up work
 * that the rules queued while firing. runRules stores the facts and globals in fields and calls
 * executeRules, which adds the logger and a fresh RulesThreadManager to the globals, fires the
 * rules through execute, and then drains the manager's queue so each result reaches the mutable
 * object. execute picks the engine: for database resources inside a bound transaction it uses the
 * business rule manager with the persisted resource group; outside a transaction it goes through
 * the facade; for other types it calls the manager with the resource bean. The agenda-group
 * overload runs one full pass per group, in ascending key order.
 */
package com.talbero.control.portal.optimization.agv.rules;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.business.api.IBusinessRuleManager;
import com.talbero.workflow.business.api.IResources;
import com.talbero.workflow.business.model.ResourceGroup;
import com.talbero.workflow.portal.api.IBusinessRuleBizFacade;
import com.talbero.workflow.portal.util.WorkflowAndBusinessRuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgendaKnowledgeHelper {

  /**
   * Leaves the resource group null, so the first database run inside a transaction resolves it,
   * and keeps the default source identifier.
   */
  public AgendaKnowledgeHelper(@NotNull final IResources inResources, @NotNull final IRulesThreadManagerMutable inMutableObject) {
    _workflowResources = inResources;
    _mutableObject = inMutableObject;
  }

  /**
   * A null resource group is resolved on first use, as for the shorter constructor.
   */
  public AgendaKnowledgeHelper(@NotNull final IResources inResources, @NotNull final IRulesThreadManagerMutable inMutableObject,
                               @Nullable final ResourceGroup inResourceGroup, final String inSourceIdentifier) {
    _workflowResources = inResources;
    _workflowResourceGroup = inResourceGroup;
    _mutableObject = inMutableObject;
    _sourceIdentifier = inSourceIdentifier;
  }

  private void log(final String inMsg) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(inMsg);
    }
  }

  /**
   * Exceptions raised while firing are wrapped in a WORKFLOW_CANNOT_FIRE_RULE failure, but the
   * name check below runs before the try and so is thrown unwrapped.
   */
  private void execute(@NotNull final IResources inResources, @NotNull final List<Object> inFacts, final Map<String,Object> inGlobalMap) {

    CodeTimer ct = new CodeTimer(LOGGER, Level.TRACE);

    if (inResources.getResourceGroupName() == null) {
      throw BizFailure.createProgrammingFailure("The IResources must have a valid resourceGroupName set");
    }

    final IBusinessRuleManager businessRuleManager = (IBusinessRuleManager) Roastery.getBean("businessRuleManager");

    try {
      if (IResources.ExecutionType.DATABASE == inResources
              .getExecutionType()) {

        // Only inside a bound transaction can the persisted resource group be looked up and
        // cached.
        if (TransactionParms.isBound()) {
          ResourceGroup resourceGroup = getWorkflowResourceGroup();
          if (resourceGroup != null) {
            businessRuleManager.execute(resourceGroup, inFacts, inGlobalMap);

            if (LOGGER.isTraceEnabled()) {
              ct.reportInterval("AKH Time to execute the rules with BR Manager ");
            }
          } else {
            // No exception here: the rules are skipped and only this error is logged.
            LOGGER.error("Could not resolve persisted resource group entity for the resource bean: " + inResources.getDigest());
          }
        } else {
          // Without a transaction, the facade runs the rules as the global-scope system user.
          UserContext userContext = ContextHelper.getSystemUserContextForScope(ScopeEnum.GLOBAL, null);
          MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
          final IBusinessRuleBizFacade ruleBizFacade = (IBusinessRuleBizFacade) PortalApplicationContext.getBean("businessRuleBizFacade");
          ruleBizFacade
                  .execute(userContext, messageCollector, inResources, inFacts, inGlobalMap);

          if (LOGGER.isTraceEnabled()) {
            ct.reportInterval("AKH Time to execute the rules with BR Facade ");
          }

        }
      } else {
        businessRuleManager.execute(inResources, inFacts, inGlobalMap);
      }
    } catch (Exception e) {
      throw BizFailure.create(WorkflowPropertyKeys.WORKFLOW_CANNOT_FIRE_RULE, e);
    }
  }

  /**
   * The caller's globals map is modified by executeRules, which adds the logger and thread manager
   * entries.
   */
  public void runRules(final Map<String,Object> inGlobals, final List<Object> inFacts) throws BizViolation {
    _facts = inFacts;
    _globals = inGlobals;
    executeRules();
  }

  /**
   * The sorted map is walked in ascending key order, so for keys 1 and 3 group 1 fires and has its
   * queue drained before group 3 starts; the same globals map is reused, and each pass replaces
   * its thread manager entry.
   */
  public void runRules(final Map<String,Object> inGlobals, final SortedMap<Integer,Set<Object>> inAgendaGroups) throws BizViolation {

    Iterator mapIterator = inAgendaGroups.keySet().iterator();
    while (mapIterator.hasNext()) {
      Integer key = (Integer)mapIterator.next();
      Set<Object> currentAgendaGroup = inAgendaGroups.get(key);
      runRules(inGlobals, new ArrayList<>(currentAgendaGroup));
    }

  }

  /**
   * Must follow a runRules call, because it reads the facts and globals that runRules stores.
   */
  public void executeRules() throws BizViolation {

    // Now put these things in the map and execute the rules
    _globals.put("logger", getLogger());

    // A new manager per run means callables queued in one pass are never run by another; rules
    // reach it through the globals under MAP_NAME.
    RulesThreadManager threadManager = new RulesThreadManager(_mutableObject, _sourceIdentifier);
    _globals.put(RulesThreadManager.MAP_NAME, threadManager);

    execute(_workflowResources, _facts, _globals);
    CodeTimer ct = null;
    if (LOGGER.isTraceEnabled())
      ct = new CodeTimer(LOGGER, Level.TRACE);

    // Queued callables run only after every rule has fired, so their results reach the mutable
    // object in queue order.
    threadManager.waitForQueueToComplete();

    if (LOGGER.isTraceEnabled() && ct != null)
      ct.reportInterval("AKH time to waitForQueueToComplete() ");

  }

  /**
   * Caches the group for database resources inside a transaction, and clears the cache otherwise;
   * when there is no thread user context it stays null, and execute then logs an error.
   */
  @Nullable
  private ResourceGroup getWorkflowResourceGroup() {
    if (IResources.ExecutionType.DATABASE.equals(_workflowResources.getExecutionType()) && TransactionParms.isBound()) {
      if (_workflowResourceGroup == null) {
        UserContext userContext = ContextHelper.getThreadUserContext();
        if (userContext != null) {
          _workflowResourceGroup =
                  WorkflowAndBusinessRuleUtils.findEffectiveScopedResourceGroup(userContext, _workflowResources);
        }
      }
    } else {
      _workflowResourceGroup = null;
    }
    return _workflowResourceGroup;
  }

  public Object getLogger() {
    return LOGGER;
  }

  /**
   * Receives the result of each queued callable when the queue is drained.
   */
  private IRulesThreadManagerMutable _mutableObject = null;

  private List<Object> _facts;
  private Map<Integer, List<Object>> _agendaGroups;
  private Map<String, Object> _globals;

  private IResources _workflowResources;
  private ResourceGroup _workflowResourceGroup;
  /**
   * Default identifier, kept when the shorter constructor is used.
   */
  private String _sourceIdentifier = "AgendaKnowledgeHelper";

  private static final Logger LOGGER = LogManager.getLogger(AgendaKnowledgeHelper.class);


}
