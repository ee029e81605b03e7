/*
 * Works out start and end estimates for AGV job steps on a list of requests, each of which serves
 * as both input and output. A READ request whose move has a job and is still assigned to its
 * worker is answered from a projections cache. That cache is keyed by job gkey and job step state,
 * and each instance builds it lazily once. Every other request, and any cache miss, is marked
 * UPDATE_BY_JOB_STEP_MANAGER. All such requests go through one run of the estimation rules,
 * together with the control actions of their job step context and the drive time manager as a
 * global.
 */
package com.talbero.control.business.jsm;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.jsm.CachedJobStepProjection;
import com.talbero.control.portal.jsm.JobStepProjectionRequestTypeEnum;
import com.talbero.control.portal.optimization.IControlAction;
import com.talbero.control.portal.optimization.agv.jsm.IAgvJobStepProjectionsProvider;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AgvJobStepEstimationRequest;
import com.talbero.control.portal.optimization.agv.model.AgvJobStep;
import com.talbero.control.portal.optimization.agv.model.AgvJobStepType;
import com.talbero.control.portal.optimization.agv.rules.AgendaKnowledgeHelper;
import com.talbero.control.portal.optimization.agv.rules.IRulesThreadManagerMutable;
import com.talbero.control.portal.optimization.agv.rules.SuperSetRulesThreadManagerMutable;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.workflow.business.api.IResources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvJobStepProjectionsProvider implements IAgvJobStepProjectionsProvider {

  /**
   * Must be created inside a transaction whose user context has a yard scope.
   */
  public AgvJobStepProjectionsProvider() {
    // Both checks run at construction, so an instance can only exist where a thread user context
    // and a yard key are present; otherwise a BizFailure is thrown.
    UserContext userContext = ContextHelper.getThreadUserContext();
    if (userContext == null) {
      throw BizFailure.create("AgvJobStepProjectionsProvider can only be instantiated from within a transaction");
    }
    Serializable yardGkey = ContextHelper.getYardKey(userContext);
    if (yardGkey == null) {
      throw BizFailure.create("AgvJobStepProjectionsProvider can only be initialized from the yard scope");
    }
  }

  /**
   * Debug-only logging helper, so the message is only written when debug is enabled.
   */
  private void log(String inMsg) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(inMsg);
    }
  }


  /**
   * Populates the job step estimates of the given requests. Read requests that can be served from the JSM
   * projections cache are answered from it; all others are estimated by running the estimation rules.
   *
   * @param inEstimationRequests
   */
  @Override
  public void populateJobStepDurations(Collection<AgvJobStepEstimationRequest> inEstimationRequests) throws BizViolation {

    // The timer is created only when trace is enabled, and each later use of it sits behind the
    // same check, so a null timer is never dereferenced.
    CodeTimer ct = null;
    if (LOGGER.isTraceEnabled()) {
      ct = new CodeTimer(LOGGER, Level.TRACE);
    }

    // Facts collects every request that needs the rules plus the control actions of its job step
    // context; mutables maps control action gkey to request. If two requests share a gkey, the
    // later one replaces the earlier in mutables, yet both stay in facts.
    List<Object> facts = new ArrayList<Object>();
    Map<Serializable, IRulesThreadManagerMutable> mutables = new HashMap<Serializable, IRulesThreadManagerMutable>();

    for (AgvJobStepEstimationRequest jobStepEstimationRequest : inEstimationRequests) {
      if (shouldFetchFromCache(jobStepEstimationRequest)) {
        populateJobStepFromCache(jobStepEstimationRequest);
      } else {

        // A READ request that cannot be served from the cache is turned into an update, so after
        // this call its request type shows that it was estimated by the rules.
        if (jobStepEstimationRequest.getRequestType().equals(JobStepProjectionRequestTypeEnum.READ)) {
          jobStepEstimationRequest.setRequestType(JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER);
        }

        mutables.put(jobStepEstimationRequest.getControlAction().getGkey(), jobStepEstimationRequest);
        facts.add(jobStepEstimationRequest);

        // Each CHE instruction type in the request's sequence adds its context control actions as
        // separate facts, so the rules see the neighbouring actions as well as the request.
        for (CheInstructionTypeEnum instructionType : jobStepEstimationRequest.getCheInstructionSequence()) {
          Collection<IControlAction> controlActionColl = jobStepEstimationRequest.getJobStepContext(instructionType);
          for (IControlAction action : controlActionColl) {
            facts.add(action);
          }
        }
      }
    }

    // When every request was answered from the cache, facts is empty and the rules engine is never
    // built or run.
    if (!facts.isEmpty()) {
      IRulesThreadManagerMutable mutableSuperSet = new SuperSetRulesThreadManagerMutable(mutables);
      Map<String, Object> globalMap = new HashMap<String, Object>();
      // The drive time manager is passed to the rules under the name "dtmFacade"; it is null
      // unless setDriveTimeManager was called first.
      globalMap.put("dtmFacade", _driveTimeManager);
      IResources estimationResources = (IResources) Roastery.getBean("jobStepEstimatorResources");
      AgendaKnowledgeHelper agendaKnowledgeHelper = new AgendaKnowledgeHelper(estimationResources, mutableSuperSet, null, getClass().getSimpleName());
      try {
        agendaKnowledgeHelper.runRules(globalMap, facts);

        if (LOGGER.isTraceEnabled()) {
          ct.reportInterval("JSM time to run rules for the " + inEstimationRequests.size() + " requests: ");
        }

      } catch (BizViolation inBizViolation) {
        // A rule failure is logged and swallowed, so callers get no BizViolation from the rules
        // run itself.
        LOGGER.error("Issue populating job step estimates: " + inBizViolation);
      }

    }

  }

  /**
   * A convenience wrapper
   * <p/>
   * {@code inEstimationRequest} acts as both input and as output
   *
   * @param inEstimationRequest
   */
  @Override
  public void populateJobStepDuration(AgvJobStepEstimationRequest inEstimationRequest) throws BizViolation {
    // Wraps the single request in a one-element list so it takes the same cache-or-rules path as a
    // batch.
    Collection<AgvJobStepEstimationRequest> collection = new ArrayList<AgvJobStepEstimationRequest>();
    collection.add(inEstimationRequest);
    populateJobStepDurations(collection);
  }


  /**
   * All three must hold for a cache read: the request is READ, the move belongs to a job, and the
   * worker still lists the move among its assigned moves.
   */
  private boolean shouldFetchFromCache(AgvJobStepEstimationRequest inEstimationRequest) {
    return inEstimationRequest.getRequestType().equals(JobStepProjectionRequestTypeEnum.READ) &&
        inEstimationRequest.getControlAction().getMove().getJobGKey() != null &&
        inEstimationRequest.getControlAction().getWorker().getAssignedMoves().contains(inEstimationRequest.getControlAction().getMove());
  }

  /**
   * On a miss, whether no entry for the key or no entry for the execution order, the request is
   * switched to UPDATE_BY_JOB_STEP_MANAGER and sent back through populateJobStepDuration. Because
   * it is no longer READ, shouldFetchFromCache returns false, so it goes to the rules and does not
   * recurse again.
   */
  private void populateJobStepFromCache(@NotNull AgvJobStepEstimationRequest inOutEstimationRequest) throws BizViolation {
    initProjectionsCacheIfNecessary();
    Serializable jobGKey = inOutEstimationRequest.getControlAction().getMove().getJobGKey();
    // The cache is two-keyed by job gkey and job step state; the stored value is either a single
    // projection or a map of projections keyed by move execution order.
    Object value = _projectionsCache.get(jobGKey, inOutEstimationRequest.getJobStepState());

    CachedJobStepProjection projection = null;
    if (value != null) {
      if (value instanceof CachedJobStepProjection) {
        projection = (CachedJobStepProjection) value;
      } else {
        projection = (CachedJobStepProjection) ((Map) value).get(inOutEstimationRequest.getControlAction().
            getMoveExecutionOrder());
      }
      if (projection != null) {
        updateJobStepEstimate(inOutEstimationRequest, projection);
      } else {
        inOutEstimationRequest.setRequestType(JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER);
        populateJobStepDuration(inOutEstimationRequest);
      }
    } else {
      inOutEstimationRequest.setRequestType(JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER);
      populateJobStepDuration(inOutEstimationRequest);
    }
  }


  private void updateJobStepEstimate(AgvJobStepEstimationRequest inEstimationRequest,
                                     CachedJobStepProjection inCachedProjection) {
    // The estimate is rebuilt as a new AgvJobStep for this worker and move, with a step type named
    // after the job step state, and is then given the cached start and end times.
    AgvJobStep jobStep = new AgvJobStep(inEstimationRequest.getControlAction().getWorker().getGkey(),
        inEstimationRequest.getControlAction().getMove().getGkey(), new AgvJobStepType(inEstimationRequest.getJobStepState().getName()));
    jobStep.setEstimates(inCachedProjection.getStartTime(), inCachedProjection.getEndTime());
    inEstimationRequest.getControlAction().setJobStepEstimate(jobStep);

    log("Updated [" + inEstimationRequest.getControlAction().getNameKey() + "] with JSM cached : " + jobStep);
  }




  /**
   * The cache is built only on first use and never rebuilt afterwards, so later reads on this
   * instance see the contents from that first build.
   */
  private void initProjectionsCacheIfNecessary() {
    if (_projectionsCache == null) {
      _projectionsCache = new MultiKeyMap();
      CodeTimer codeTimer = null;
      if (LOGGER.isTraceEnabled()) {
        codeTimer = new CodeTimer(LOGGER, Level.TRACE);
      }

      MultiKeyMap newContents = JobStepProjectionCacheBuilder.buildCache();
      if (LOGGER.isTraceEnabled()) {
        codeTimer.reportInterval("Built new instance of the JSM projections cache", true);
      }
      // only replace the contents once we're done with building the new data structure; the map is not thread safe
      _projectionsCache.putAll(newContents);
    }
  }


  public void setDriveTimeManager(IDriveTimeManager inDriveTimeManager) {
    _driveTimeManager = inDriveTimeManager;
  }

  /**
   * Stays null until setDriveTimeManager is called; only read when rules are run.
   */
  private IDriveTimeManager _driveTimeManager = null;

  /**
   * Null until the first cache read; holds values from JobStepProjectionCacheBuilder keyed by job
   * gkey and job step state.
   */
  private MultiKeyMap _projectionsCache;

  private static final Logger LOGGER = LogManager.getLogger(AgvJobStepProjectionsProvider.class);

}
