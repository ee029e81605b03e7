package com.talbero.control.business.jsm;

import com.talbero.argo.ContextHelper;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.jsm.CachedJobStepProjection;
import com.talbero.control.portal.jsm.JobStepProjectionRequestTypeEnum;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepProjectionsProvider;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepEstimationRequest;
import com.talbero.control.portal.optimization.agv.model.AhtJobStep;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.external.framework.util.ExtensionUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Supplies start/end estimates for AHT job steps, reading precomputed projections from a lazily
 * built cache where possible and sending the rest to the estimate request handler library.
 */
public class AhtJobStepProjectionsProvider implements IAhtJobStepProjectionsProvider {

    public AhtJobStepProjectionsProvider(){
        // Construction fails with BizFailure unless the thread has a user context and that context
        // carries a yard key.
        UserContext userContext = ContextHelper.getThreadUserContext(); //Checking Scope before hitting anything else.
        if(userContext == null){
            throw BizFailure.create("AhtJobStepProjectionsProvider can only be instantiated from within a transaction");
        }

        Serializable yardGkey = ContextHelper.getYardKey(userContext);
        if(yardGkey == null){
            throw BizFailure.create("AhtJobStepProjectionsProvider can only be initialized from the yard scope");

        }
    }

    /**
     * Updates the estimation requests with start/end estimates. Requests with a JSM cache entry are populated from the cache,
     * all others are passed to the estimate request handler library.
     * @param inEstimationRequests
     */
    @Override
    public void populateJobStepDurations(Collection<AhtJobStepEstimationRequest> inEstimationRequests) throws BizViolation{
        // Cache reads are done in place one request at a time; everything else is collected here
        // so the handler is called once for the whole batch.
        List<AhtJobStepEstimationRequest> requests = new ArrayList<AhtJobStepEstimationRequest>();
        for (AhtJobStepEstimationRequest jobStepEstimationRequest : inEstimationRequests) {
            if (shouldFetchFromCache(jobStepEstimationRequest)) {
                populateJobStepFromCache(jobStepEstimationRequest);
            } else {
                requests.add(jobStepEstimationRequest);
            }
        }

        // The library is only resolved when there is something to estimate, so an empty or
        // all-cache input never touches it.
        if (!requests.isEmpty()) {
            IAhtJobStepEstimateRequestHandler handler = getEstimateRequestHandler();
            // Passes this provider's drive time manager on each call; it is null unless
            // setDriveTimeManager was called.
            handler.setDriveTimeManager(_driveTimeManager);
            handler.updateJobStepEstimates(requests);
        }

    }

    private static final String ESTIMATE_REQUEST_HANDLER = "AhtJobStepEstimateRequestHandler";

    /**
     * Obtains the AhtJobStepEstimateRequestHandler library used to estimate job step information.
     * Throws a BizViolation if the library cannot be resolved
     * @throws BizViolation
     */
    private static IAhtJobStepEstimateRequestHandler getEstimateRequestHandler() throws BizViolation {
        return (IAhtJobStepEstimateRequestHandler) ExtensionUtils.getLibrary(ContextHelper.getThreadUserContext(), ESTIMATE_REQUEST_HANDLER);
    }

    /**
     * Populates the job step estimate for a single request. If a JSM cache entry exists
     * for the provided input request, it will use that instead.
     * @param inEstimationRequest
     */
    @Override
    public void populateJobStepDuration(AhtJobStepEstimationRequest inEstimationRequest) throws BizViolation {
        // A single request is wrapped in a one-element list so it follows the same
        // cache-or-handler routing as a batch.
        Collection<AhtJobStepEstimationRequest> collection = new ArrayList<AhtJobStepEstimationRequest>();
        collection.add(inEstimationRequest);
        populateJobStepDurations(collection);
    }

    /**
     * Determines if the inEstimationRequest parameter should attempt to load the pre-estimated information from cache
     * @param inEstimationRequest
     */
    private static boolean shouldFetchFromCache(AhtJobStepEstimationRequest inEstimationRequest){
        IAhtControlAction controlAction = inEstimationRequest.getControlAction();
        // Only READ requests are served from cache, and only when the move has a job gkey and is
        // still among the worker's assigned moves.
        return inEstimationRequest.getRequestType().equals(JobStepProjectionRequestTypeEnum.READ)
                && controlAction.getMove().getJobGKey() != null
                && controlAction.getWorker().getAssignedMoves().contains(controlAction.getMove());
    }

    /**
     * Updates the internal job step estimates from internal JSM cache.
     * If an internal {@link CachedJobStepProjection} is found for the provided wa + jobStep tuple, it will be populated as the estimation for the input AhtJobStep.
     * If no internal {@link CachedJobStepProjection} is found for the provided wa + jobStep tuple or no entries exist for the provided wa, then inOutEstimationRequest
     * will be redirected to use the job step manager for estimations and be populated accordingly.
     * @param inOutEstimationRequest
     */
    private void populateJobStepFromCache(@NotNull AhtJobStepEstimationRequest inOutEstimationRequest) throws BizViolation {
        // The cache is loaded from the database on the first cache read of this instance and then
        // reused as is for its lifetime.
        initProjectionsCacheIfNecessary();
        Serializable jobGKey = inOutEstimationRequest.getControlAction().getMove().getJobGKey();
        Object value = _projectionsCache.get(jobGKey, inOutEstimationRequest.getJobStepState());
        if(value != null){

            CachedJobStepProjection projection;
            if(value instanceof CachedJobStepProjection){
                projection = (CachedJobStepProjection) value;
            } else {
                // A map value holds one projection per execution order; the move's execution order
                // picks the entry, which may be absent.
                projection = (CachedJobStepProjection) ((Map)value).get(inOutEstimationRequest.getControlAction().getMoveExecutionOrder());
            }

            if(projection != null){
                updateJobStepEstimate(inOutEstimationRequest, projection);
            } else {
                // Switching the type away from READ before re-entering is what routes the request
                // to the handler; left as READ, it would come back here and recurse without end.
                inOutEstimationRequest.setRequestType(JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER);
                populateJobStepDuration(inOutEstimationRequest);
            }
        } else {
            inOutEstimationRequest.setRequestType(JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER);
            populateJobStepDuration(inOutEstimationRequest);

        }
    }

    /**
     * Updates estimation information in inEstimationRequest with the projected job step start/end dates in inCachedProjection
     * @param inEstimationRequest
     * @param inCachedProjection
     */
    private void updateJobStepEstimate(AhtJobStepEstimationRequest inEstimationRequest, CachedJobStepProjection inCachedProjection){
        // The estimate is a new AhtJobStep for the worker and move, typed by the name of the
        // requested job step state.
        AhtJobStep jobStep = new AhtJobStep(inEstimationRequest.getControlAction().getWorker().getGkey(),
                inEstimationRequest.getControlAction().getMove().getGkey(), new AhtJobStepType(inEstimationRequest.getJobStepState().getName()));
        jobStep.setEstimates(inCachedProjection.getStartTime(), inCachedProjection.getEndTime());
        inEstimationRequest.getControlAction().setJobStepEstimate(jobStep);
        LOGGER.trace("Updated [" + inEstimationRequest.getControlAction().getNameKey() + "] with JSM cached : " +  jobStep);
    }

    /**
     * Internal Projection cache, keyed by (WorkAssignment key, Job Step State). Values are {@link CachedJobStepProjection} instances
     * or maps of job execution order to {@link CachedJobStepProjection}.
     */
    private MultiKeyMap _projectionsCache;

    /**
     * Checks the {@link #_projectionsCache} instance and builds the map if it is not initialized
     */
    private void initProjectionsCacheIfNecessary(){
        // Only this method assigns the field, so null here means no cache read has happened yet on
        // this instance.
        if(_projectionsCache == null){
            _projectionsCache = new MultiKeyMap();
            MultiKeyMap newContents = JobStepProjectionCacheBuilder.buildCache();
            _projectionsCache.putAll(newContents);
        }
    }

    private IDriveTimeManager _driveTimeManager;
    public void setDriveTimeManager(IDriveTimeManager inDriveTimeManager){
        _driveTimeManager = inDriveTimeManager;
    }

    public IDriveTimeManager getDriveTimeManager() {
        return _driveTimeManager;
    }

    private static final Logger LOGGER = LogManager.getLogger(AhtJobStepProjectionsProvider.class);


}
