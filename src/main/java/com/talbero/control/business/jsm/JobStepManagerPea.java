/*
 * Computes job step projections for a work assignment and persists them; each projection is one
 * job step with an execution order, a start time and an end time. The main path takes an optional
 * lock on the Che, has the context provider resolve a JobStepContext, and walks the context's job
 * step model chain. For each model it looks up a provider and an estimator extension from
 * JobStepConfiguration and asks the estimation provider for projections. It then purges what the
 * context marks for purging, writes the rest, and flushes. Other entry points publish an
 * asynchronous update event, revise projections from a transfer-zone reservation window,
 * reschedule from a preceding assignment's end time, split projections between two assignments and
 * read projected times. The JobStepContext carries the current model, execution order, extensions
 * and ownership between these steps, and both providers must be injected through the setters
 * first.
 */
package com.talbero.control.business.jsm;

import com.google.common.collect.Lists;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.JobStepProjectionRelationTypeEnum;
import com.talbero.argo.business.atoms.LockTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.ArgoLockProvider;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IJobStepContextProvider;
import com.talbero.control.business.api.IJobStepEstimationProvider;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.model.JobStepConfiguration;
import com.talbero.control.eventbus.processors.LoggingEventBusResponseHandler;
import com.talbero.control.portal.jsm.JobStepContext;
import com.talbero.control.portal.jsm.JobStepProjectionRequestTypeEnum;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.extension.business.Extension;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every public operation first runs avoidJobSteps, so a work assignment with no Che, or with an
 * RTG or RMG Che, is a no-op that yields an empty list, null or nothing.
 */
public class JobStepManagerPea extends BaseSessionPea implements IJobStepManager {

    /**
     * Resolves the JobStepContext for every computing entry point; it stays null until
     * setJobStepContextProvider runs, and those paths dereference it without a check.
     */
    private IJobStepContextProvider _jobStepContextProvider;
    /**
     * Produces the projections for one job step model, using the provider and estimator that
     * executeCurrentJobStepModel places on the context just before the call.
     */
    private IJobStepEstimationProvider _jobStepEstimationProvider;


    /**
     * Returns an empty list when the Che kind is skipped, the lock is refused, no context resolves
     * or a BizViolation occurs. The horizon time becomes the context's job start time. The
     * returned list is everything the models estimated, so it can hold null entries and entries
     * that createOrUpdateProjections chose not to persist because of their ownership.
     */
    @Override
    public List<IJobStepProjection> createOrUpdateJobStepProjection(WorkAssignment inWorkAssignment, Date inHorizonTime, JobStepRevisionReasonEnum inRevisionReasonEnum, boolean inUseLock) {
        try {
            if (avoidJobSteps(inWorkAssignment)) {
                return Lists.newArrayList();
            }
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Invoked JSM with reason[" + inRevisionReasonEnum + "] for " + inWorkAssignment.describeWa() + " with horizonTime[" + inHorizonTime + "]");
            }
            CodeTimer ct = getCodeTimer();
            // A false result here means a rescheduling request found the Che already locked, or
            // setLock failed; the request is then dropped rather than retried.
            boolean result = acquireLockIfRequired(inWorkAssignment, inRevisionReasonEnum, inUseLock);
            if (!result) {
                return Collections.emptyList();
            }
            JobStepContext jobStepContext = _jobStepContextProvider.resolveJobStepModel(inWorkAssignment, inRevisionReasonEnum);
            if (jobStepContext == null) {
                LOGGER.warn("Cannot resolve Job step context, return without updating the projections for WorkAssignment=" + inWorkAssignment.describeWa());
                return Collections.emptyList();
            }
            ct.reportInterval("JSM: time taken to resolve job step context for work assignment[" +
                    inWorkAssignment.getPrimaryKey() + "] at the stage [" + inRevisionReasonEnum + "]");
            // The model chain must run before persisting because createOrUpdateProjections reads
            // the ownership that the context holds after resolution and estimation.
            List<IJobStepProjection> projections = executeJobStepModel(jobStepContext, inHorizonTime);
            ct.reportInterval("JSM: time taken to execute job step model for work assignment[" +
                    inWorkAssignment.getPrimaryKey() + "] at the stage [" + inRevisionReasonEnum + "]");
            createOrUpdateProjections(jobStepContext, projections);
            ct.reportInterval("JSM: time taken to persist job step projections for work assignment[" +
                    inWorkAssignment.getPrimaryKey() + "] at the stage [" + inRevisionReasonEnum + "]");
            if (LOGGER.isInfoEnabled()) {
                StringBuilder msg = new StringBuilder("JSM: updated JSPs for the WA[").append(inWorkAssignment.getPrimaryKey()).append("] at the stage[").
                        append(inRevisionReasonEnum).append("]:");
                for (IJobStepProjection projection : projections) {
                    msg = msg.append("\n" + projection);

                }
                LOGGER.info(msg);
            }
            // Flush so the written projections reach the database before the list is handed back
            // to the caller.
            HibernateApi.getInstance().flush();
            return projections;
        } catch (BizViolation inViolation) {
            LOGGER.error(inViolation);
            return Collections.emptyList();
        }
    }

    /**
     * Same as the four-argument form with locking requested, so an active work assignment needs
     * the Che lock before anything is computed.
     */
    @Override
    public List<IJobStepProjection> createOrUpdateJobStepProjection(WorkAssignment inWorkAssignment, Date inHorizonTime, JobStepRevisionReasonEnum inRevisionReasonEnum) {
        return createOrUpdateJobStepProjection(inWorkAssignment, inHorizonTime, inRevisionReasonEnum, true);
    }

    /**
     * Unlike the other overload, this one never takes the Che lock and passes the caller's
     * projections into context resolution. Only resolution and the combined execute-and-persist
     * step are timed. The RTG/RMG check sits outside the try block, so a null work assignment
     * fails before any BizViolation handling applies.
     */
    @Override
    public List<IJobStepProjection> createOrUpdateJobStepProjections(@NotNull WorkAssignment inWorkAssignment,
                                                                     @NotNull Date inHorizonTime,
                                                                     @NotNull JobStepRevisionReasonEnum inRevisionReasonEnum,
                                                                     @NotNull List<IJobStepProjection> inProjections) {
        if (avoidJobSteps(inWorkAssignment)) {
            return Lists.newArrayList();
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Invoked JSM with reason[" + inRevisionReasonEnum + "] for " + inWorkAssignment.describeWa() + " with horizonTime[" + inHorizonTime + "]");
        }
        try {
            CodeTimer ct = getCodeTimer();
            JobStepContext jobStepContext = _jobStepContextProvider.resolveJobStepModel(inWorkAssignment, inRevisionReasonEnum, inProjections);
            if (jobStepContext == null) {
                LOGGER.warn("Cannot resolve Job step context, return without updating the projections for WorkAssignment=" + inWorkAssignment.describeWa());
                return Collections.emptyList();
            }
            ct.reportInterval("JSM: time taken to resolve job step context for work assignment["
                    + inWorkAssignment.getPrimaryKey() + "] at the stage [" + inRevisionReasonEnum + "]");
            List<IJobStepProjection> projections = executeJobStepModel(jobStepContext, inHorizonTime);
            createOrUpdateProjections(jobStepContext, projections);
            ct.reportInterval("JSM: time taken to persist job step projections for work assignment["
                    + inWorkAssignment.getPrimaryKey() + "] at the stage [" + inRevisionReasonEnum + "]");
            if (LOGGER.isInfoEnabled()) {
                StringBuilder msg = new StringBuilder("JSM: updated JSPs for the WA[").append(inWorkAssignment.getPrimaryKey()).append("] at the stage[").
                        append(inRevisionReasonEnum).append("]:");
                for (IJobStepProjection projection : projections) {
                    msg = msg.append("\n" + projection);

                }
                LOGGER.info(msg);
            }
            HibernateApi.getInstance().flush();
            return projections;
        } catch (BizViolation inViolation) {
            LOGGER.error(inViolation);
            return Collections.emptyList();
        }
    }

    @Override
    public void triggerAsynchronousUpdateOfJobStepProjections(WorkAssignment inWorkAssignment, Date inHorizonTime, JobStepRevisionReasonEnum inRevisionReasonEnum) {

        // Skipped Che kinds publish nothing, so no asynchronous update is ever queued for them.
        if (avoidJobSteps(inWorkAssignment)) {
            return;
        }

        // The publisher bean is looked up by name on every call rather than held in a field.
        IEventBusClient eventBusClient = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
        Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>();
        eventAttributes.put(ArgoField.WORKASSIGNMENT_GKEY, inWorkAssignment.getPrimaryKey());
        eventAttributes.put(ControlBizMetafield.JSP_HORIZON_TIME, inHorizonTime);
        eventAttributes.put(ControlBizMetafield.JSP_REVISION_REASON, inRevisionReasonEnum);

        logDebug("Publishing an event to trigger asynchronous update of Job step projections for " + inWorkAssignment.describeWa());
        // The event carries only the work assignment key, horizon time and reason; the response
        // handler just logs the outcome, so this method never learns whether the update succeeded.
        eventBusClient.publish(new BaseBusEvent(ContextHelper.getThreadUserContext(),
                BusEventTypeEnum.CTL_UPDATE_JOB_STEP_PROJECTION.getName(), "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY, eventAttributes), null, BUS_RESPONSE_HANDLER);
    }

    /**
     * Only the first projection that findJobStepProjection returns for the given job step state
     * gets the new ETA; any further matches are left unchanged. A null ETA is passed through to
     * updateJspEta as it is.
     */
    @Override
    public void updateJspEta(@NotNull WorkAssignment inWorkAssignment, @NotNull CheJobStepStateEnum inCheJobStepStateEnum,
                             @Nullable Date inJspEta) {
        if (avoidJobSteps(inWorkAssignment)) {
            return;
        }
        List<JobStepProjection> jspList = JobStepProjection.findJobStepProjection(inWorkAssignment.getWorkassignmentGkey(),
                inCheJobStepStateEnum);
        if (jspList != null && !jspList.isEmpty()) {
            JobStepProjection jsp = jspList.get(0);
            jsp.updateJspEta(inJspEta);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("updateJspEta(): updating the ETA to %s on JSP %s", inJspEta, jsp));
            }
        } else {
            LOGGER.warn(String.format("updateJspEta(): no job step projections exist with JSS %s for work assignment with" +
                    " waGkey %s", inCheJobStepStateEnum, inWorkAssignment));
        }
    }

    private static final boolean UPDATE_EXISTING_PROJECTIONS = false;

    /**
     * The reservation window is turned into one wait projection per instruction type, and the
     * model is rerun for each of them with that projection supplied. Earlier projections stay as
     * they are. A refused lock or an unresolved context returns at once, so the entries not yet
     * reached are not revised. The lock is requested for inWorkAssignment's Che, while the context
     * is resolved for each projection's own work assignment.
     */
    @Override
    public void reviseJobStepProjection(@NotNull WorkAssignment inWorkAssignment, QueueTimeWindow inTzReservationWindow, Date inHorizonTime) {
        try {
            if (avoidJobSteps(inWorkAssignment)) {
                return;
            }
            Map<CheInstructionTypeEnum, JobStepProjection> revisedWaitProjections =
                    new TzReservationConverter().transformTzReservationToProjections(inWorkAssignment,
                            inTzReservationWindow);

            for (Map.Entry<CheInstructionTypeEnum, JobStepProjection>  projectionEntry : revisedWaitProjections.entrySet()) {
                WorkAssignment workAssignment = projectionEntry.getValue().getJspWorkAssignment();

                // The lock is requested again on each pass of the loop, with TZ_RESERVATION_UPDATE
                // as the reason, so the rescheduling-only isLocked check never applies here.
                boolean result = acquireLockIfRequired(inWorkAssignment, JobStepRevisionReasonEnum.TZ_RESERVATION_UPDATE, true);
                if (!result) {
                    return;
                }

                JobStepContext jobStepContext = _jobStepContextProvider.resolveJobStepModel(workAssignment,
                        JobStepRevisionReasonEnum.TZ_RESERVATION_UPDATE, Arrays.asList(projectionEntry.getValue()));
                if (jobStepContext == null) {
                    logWarn("Cannot resolve Job step context, return without updating the projections "
                            + "for WorkAssignment=" + workAssignment.describeWa());
                    return;
                }

                // check if we have any projections on the outside of this revision
                // for this WA and Job step type
                List<IJobStepProjection>  currentProjections = jobStepContext.getProjectionsFromMap(
                        workAssignment.getPrimaryKey(), projectionEntry.getKey(), projectionEntry.getValue().getJobExecutionOrder());

                IJobStepProjection previousJobStepProjection = null;
                // A position above 0 means the revised projection is present and has a
                // predecessor. For example, with the list [A, B, W] and W revised, lastIndexOf
                // gives 2 and B becomes the previous projection. If W is first (0) or absent (-1),
                // nothing is protected.
                if (currentProjections.lastIndexOf(projectionEntry.getValue()) > 0) {
                    previousJobStepProjection =
                            currentProjections.get(currentProjections.lastIndexOf(projectionEntry.getValue()) - 1);
                }
                if (previousJobStepProjection != null) {
                    // set the projection ownership for those till the current projection,
                    // so that we will keep that outside projection intact
                    jobStepContext.setProjectionOwnership(previousJobStepProjection.getJobStep(),
                            projectionEntry.getValue().getJobExecutionOrder(),
                            JobStepProjectionRequestTypeEnum.UPDATE_BY_EXTERNAL_COMPONENT);
                }

                // The horizon time is the job start for each rerun, and each entry is persisted
                // and flushed before the next one is processed.
                List<IJobStepProjection> projections = executeJobStepModel(jobStepContext, inHorizonTime);
                createOrUpdateProjections(jobStepContext, projections);

                HibernateApi.getInstance().flush();
            }

        } catch (BizViolation inViolation) {
            LOGGER.error(inViolation);
        }
    }

    /**
     * The start time defaults to now. For a pending-dispatch assignment it moves to the projected
     * end of the assignment that comes before it on the same equipment, when that end is known.
     * The actual update goes through the locking overload with reason RESCHEDULING, so it is
     * skipped while the Che lock is already held.
     */
    @Override
    public void rescheduleJobStepProjection(@NotNull WorkAssignment inWorkAssignment) {
        if (avoidJobSteps(inWorkAssignment)) {
            return;
        }

        //A work assignment without a job type has no previous job step projections to reschedule
        if (inWorkAssignment.getWorkassignmentJobType() == null) {
            LOGGER.info("Ignoring JSP rescheduling request because no previous job step projections are found for " + inWorkAssignment.describeWa());
            return;
        }
        try {
            Date startTime = ArgoUtils.timeNow();
            // Only pending-dispatch assignments look for a predecessor; any other status
            // reschedules from the current time.
            if (WaStatusEnum.PENDING_DISPATCH.equals(inWorkAssignment.getWorkassignmentStatusEnum())) {

                WorkAssignment preceedingWa = null;

                // For ASC, walk backwards through the block's move list from this move's position
                // to the nearest earlier move on the same crane. For example, moves [m0 crane X,
                // m1 crane Y, m2 crane X] with m2 as this move: index 2 checks m1 (a different
                // crane), then index 1 checks m0 (same crane), so m0's work assignment is used. If
                // no such move exists, the predecessor stays null.
                if (CheKindEnum.ASC.equals(inWorkAssignment.getWorkassignmentChe().getCheKindEnum())) {
                    //get the preceeding wa
                    IAscMoveManager moveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
                    AscMove move = moveManager.findMoveByWorkAssignment(inWorkAssignment.getWorkassignmentGkey());
                    if (move != null && move.isAssigned()) {
                        List<AscMove> moves = moveManager.findMoves(move.getAscmoveBlockGkey());
                        int index = moves.lastIndexOf(move);
                        if (index > 0) {
                            while (index > 0) {
                                AscMove precedingMove = moves.get(index - 1);
                                //A preceding work assignment must be on the same crane
                                if (move.getAscmoveCraneGkey().equals(precedingMove.getAscmoveCraneGkey())) {
                                    preceedingWa = precedingMove.getAscmoveWorkAssignment();
                                    break;
                                }
                                index--;
                            }
                        }
                    }
                } else if (inWorkAssignment.getWorkassignmentChe().isAgvOrAutoTruck()) {
                    //Use the che's active work assignment, if any. If not,
                    //use its first pending delivery work assignment
                    IControlFinder finder = (IControlFinder) Roastery.getBean("controlFinder");
                    // The active assignment on the Che is preferred; the first pending ITV_DELIVER
                    // assignment is only a fallback.
                    preceedingWa = finder.findActiveWorkAssignmentForChe(inWorkAssignment.getWorkassignmentChe());
                    if (preceedingWa == null) {
                        preceedingWa = finder.findFirstPendingWorkAssignmentForChe(inWorkAssignment.getWorkassignmentChe(), WaMovePurposeEnum.ITV_DELIVER);
                    }
                }
                // The assignment itself is never its own predecessor. A null end time, meaning no
                // projections or a skipped Che kind, keeps the start time at now.
                if (preceedingWa != null && !preceedingWa.equals(inWorkAssignment)) {
                    Date endTime = findProjectedEndTime(preceedingWa);
                    if (endTime != null) {
                        startTime = endTime;
                    }
                }
                //No preceding work assignment while the che is not idle on a receive move
                //is treated as a transient condition; skip rescheduling.
                if (preceedingWa == null
                        && !CheJobStepStateEnum.IDLE.equals(inWorkAssignment.getWorkassignmentChe().getCheJobStepStateEnum())
                        && WaMovePurposeEnum.ITV_RECEIVE.equals(inWorkAssignment.getWorkassignmentMovePurposeEnum())) {
                    LOGGER.info("Ignoring JSP rescheduling request due to transient conditions for " + inWorkAssignment.describeWa());
                    return;
                }
            }
            // Runs with the default horizon of now unless a predecessor supplied a later start
            // above.
            createOrUpdateJobStepProjection(inWorkAssignment, startTime, JobStepRevisionReasonEnum.RESCHEDULING);
        } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation);
        }
    }

    /**
     * Acquires the job step projection lock on the Che when locking is requested and the work assignment is active.
     * Returns true if the lock was acquired or is not needed.
     */

    private boolean acquireLockIfRequired(WorkAssignment inWorkAssignment, JobStepRevisionReasonEnum inRevisionReasonEnum, boolean inAcquireLock) {
        boolean lockAcquiredOrNotRequired = false;
        // Locking is needed only when the caller asks for it and the assignment has some active
        // status; otherwise the method reports success without touching the lock.
        if (!inAcquireLock || !inWorkAssignment.hasSomeActiveStatus()) {
            logTrace(String.format("Use lock=%s, Job stage=%s, Wa Status=%s, *NO NEED* to acquire ArgoLock on Che to update JSPs for WA=%s, " +
                            "can proceed further without locking the Che.",
                    inAcquireLock, inRevisionReasonEnum, inWorkAssignment.getWorkassignmentStatusEnum(), inWorkAssignment.describeWa()));
            lockAcquiredOrNotRequired = true;
            return lockAcquiredOrNotRequired;
        }
        logDebug(String.format("Job stage=%s, need to acquire ArgoLock on Che to update JSPs for WA=%s", inRevisionReasonEnum, inWorkAssignment.describeWa()));
        try {
            // Only rescheduling checks first and backs off quietly when the lock is held; all
            // other reasons go straight to setLock.
            if (JobStepRevisionReasonEnum.RESCHEDULING.equals(inRevisionReasonEnum)) {
                boolean isLocked = ArgoLockProvider.isLocked(LockTypeEnum.UPDATE_JOB_STEP_PROJECTION,
                        inWorkAssignment.getWorkassignmentChe().getCheShortName());
                if (isLocked) {
                    logDebug(String.format("Job stage = %s, could not acquire ArgoLock on Che, it has been already locked; so skipping "
                            + "JSP update request for WA=%s", inRevisionReasonEnum, inWorkAssignment.describeWa()));
                    return lockAcquiredOrNotRequired;
                }
            }
            // The lock key is the Che short name, so all work assignments on the same Che compete
            // for one lock of type UPDATE_JOB_STEP_PROJECTION.
            ArgoLockProvider.setLock(LockTypeEnum.UPDATE_JOB_STEP_PROJECTION,
                    inWorkAssignment.getWorkassignmentChe().getCheShortName());
            lockAcquiredOrNotRequired = true;
            logDebug(String.format("Job stage=%s, acquired ArgoLock on Che for WA=%s", inRevisionReasonEnum, inWorkAssignment.describeWa()));
        } catch (BizViolation bv) {
            // Any BizViolation from the lock calls is logged at forced debug level and leaves the
            // result false, so the caller drops the update.
            LogUtils.forceLogAtDebug(LOGGER, String.format("Job stage = %s, could not acquire ArgoLock on Che for WA=%s, request to update " +
                            "JSPs will *NOT* be processed.",
                    inRevisionReasonEnum, inWorkAssignment.describeWa()), bv);
        }
        return lockAcquiredOrNotRequired;
    }

    /**
     * Keeps the completed assignment's projections up to, but not including, the one that matches
     * the subsequent assignment's first job step and execution order. That match and everything
     * after it are purged, and the last kept projection gets a PRECEDES link to the subsequent
     * first step. For example, with completed [S1, S2, S3, S4] and subsequent first step S3, S1
     * and S2 stay, S3 and S4 are purged, and S2 precedes S3.
     */
    @Override
    public void splitJobStepProjections(WorkAssignment inCompletedWorkAssignment, WorkAssignment inSubsequentWorkAssignment) {
        if (avoidJobSteps(inCompletedWorkAssignment)) {
            return;
        }
        //find the starting subsequent JSP
        JobStepProjection firstSubsequentJobStep = JobStepProjection.findFirstJobStep(inSubsequentWorkAssignment);
        if (firstSubsequentJobStep == null) {
            logWarn("splitJobStepProjections() is called for a subsequent WorkAssignment which has NO projections persisted.");
            return;
        }
        //move sequentially from the beginning of the completed WA
        List<JobStepProjection> waProjections = JobStepProjection.findAllProjections(inCompletedWorkAssignment.getPrimaryKey());

        if (waProjections.isEmpty()) {
            logWarn("splitJobStepProjections() is called for a completed WorkAssignment which has NO projections persisted.");
            return;
        }
        // The walk follows the order in which findAllProjections returns the projections, so the
        // split point depends on that order.
        Iterator<JobStepProjection> itr = waProjections.iterator();
        boolean splitJobStepFound = false;
        JobStepProjection lastCompletedJobStep = null;
        while (itr.hasNext()) {
            JobStepProjection projection = itr.next();
            if (splitJobStepFound) {
                //purge after the match
                projection.purge();
            } else if (projection != null && projection.getJobStep().equals(firstSubsequentJobStep.getJobStep())
                    && projection.getJobExecutionOrder().equals(firstSubsequentJobStep.getJobExecutionOrder())) {
                //found the first subsequent job step in this WA
                splitJobStepFound = true;
                projection.purge();
            } else {
                lastCompletedJobStep = projection;
            }
        }

        // If the match is the very first projection, the purges above have already happened but no
        // link is made and only the warning is logged.
        if (splitJobStepFound && lastCompletedJobStep != null) {
            // link the last kept job step of this WA to the first job step of the subsequent WA
            lastCompletedJobStep.updateRelatedProjection(firstSubsequentJobStep, JobStepProjectionRelationTypeEnum.PRECEDES);
        } else {
            logWarn("splitJobStepProjections() - Work assignments do not have common job step.");
        }
        HibernateApi.getInstance().flush();
    }

    /**
     * Returns the latest end time among all of the assignment's projections, or null when there
     * are none or the Che kind is skipped. It queries only keys and then loads each projection in
     * getLastEndTime.
     */
    @Override
    public Date findProjectedEndTime(WorkAssignment inWorkAssignment) {
        if (avoidJobSteps(inWorkAssignment)) {
            return null;
        }
        DomainQuery dq = QueryUtils.createDomainQuery("JobStepProjection")
                .addDqPredicate(PredicateFactory.eq(ArgoField.JSP_WORK_ASSIGNMENT, inWorkAssignment.getPrimaryKey()));
        Serializable[] projectionGKeys = _hibernateApi.findPrimaryKeysByDomainQuery(dq);
        return getLastEndTime(projectionGKeys);
    }

    /**
     * An IDLE projection wins: for example, an IDLE step from minute 0 to minute 5 gives minute 5,
     * even if other steps start earlier. Without any IDLE step, the result is the earliest start
     * among the non-IDLE projections, or null if there are none.
     */
    @Override
    public Date findProjectedStartTime(WorkAssignment inWorkAssignment) {
        if (avoidJobSteps(inWorkAssignment)) {
            return null;
        }
        // PRIORITY  if there is IDLE state in the JSPs of this WA, return the end time of IDLE state
        DomainQuery dq = QueryUtils.createDomainQuery("JobStepProjection")
                .addDqPredicate(PredicateFactory.eq(ArgoField.JSP_WORK_ASSIGNMENT, inWorkAssignment.getPrimaryKey()))
                .addDqPredicate(PredicateFactory.eq(ArgoField.JSP_JOB_STEP_STATE, CheJobStepStateEnum.IDLE));
        Serializable[] projectionGKeys = _hibernateApi.findPrimaryKeysByDomainQuery(dq);
        Date earliestTime = getLastEndTime(projectionGKeys);
        if (earliestTime != null) {
            return earliestTime;
        }
        // Since no IDLE state exists, return the earliest start time of the states that are not IDLE
        dq = QueryUtils.createDomainQuery("JobStepProjection")
                .addDqPredicate(PredicateFactory.eq(ArgoField.JSP_WORK_ASSIGNMENT, inWorkAssignment.getPrimaryKey()))
                .addDqPredicate(PredicateFactory.ne(ArgoField.JSP_JOB_STEP_STATE, CheJobStepStateEnum.IDLE));
        projectionGKeys = _hibernateApi.findPrimaryKeysByDomainQuery(dq);
        return getEarliestStartTime(projectionGKeys);
    }

    /**
     * Long.MAX_VALUE is the starting value, so the first loaded start time always replaces it.
     * Each projection is loaded by key and must have a non-null start time. An empty key array
     * gives null.
     */
    @Nullable
    private Date getEarliestStartTime(Serializable[] inProjectionGKeys) {
        if (inProjectionGKeys.length > 0) {
            Date startTime = new Date(Long.MAX_VALUE);
            for (int i = 0; i < inProjectionGKeys.length; i++) {
                JobStepProjection projection = (JobStepProjection) _hibernateApi.load(JobStepProjection.class,
                        inProjectionGKeys[i]);
                Date earliestStartTime = projection.getStartTime();
                if (earliestStartTime.before(startTime)) {
                    startTime = earliestStartTime;
                }
            }
            return startTime;
        }
        return null;
    }

    /**
     * The epoch is the starting value, so an end time at or before the epoch leaves the epoch as
     * the result. Only strictly later times replace the current maximum. An empty key array gives
     * null.
     */
    @Nullable
    private Date getLastEndTime(Serializable[] inProjectionGKeys) {
        if (inProjectionGKeys.length > 0) {
            Date lastTime = new Date(0);
            for (int i = 0; i < inProjectionGKeys.length; i++) {
                JobStepProjection projection = (JobStepProjection) _hibernateApi.load(JobStepProjection.class, inProjectionGKeys[i]);
                Date lastEndTime = projection.getEndTime();
                if (lastEndTime.after(lastTime)) {
                    lastTime = lastEndTime;
                }
            }
            return lastTime;
        }
        return null;
    }

    /**
     * A new finder is created on every call, so no reservation data is cached between calls.
     */
    @Override
    @NotNull
    public Map<Serializable, List<QueueJob>> findTransferPointReservations(List<Serializable> inWiGKeys, QueueTimeWindow.ValidationOption inTwValidationOption) {
        return new TzWaitProjectionFinder().findReservations(inWiGKeys, inTwValidationOption);
    }

    /**
     * Purging runs first, across all work assignments in the context, before any writes. A bean is
     * written only when its ownership is unset or is one of the two update types; PURGE and any
     * other ownership skip it. Every written projection is attached to the primary work
     * assignment, regardless of which assignment the bean came from.
     */
    private void createOrUpdateProjections(JobStepContext inJobStepContext, List<IJobStepProjection> inProjections) {
        purgeOldProjectionsIfRequested(inJobStepContext);
        for (IJobStepProjection jspBean : inProjections) {
            //No need to create/update/delete an entry, if the jspBean is null.
            if (jspBean != null) {
                JobStepProjectionRequestTypeEnum requestTypeEnum = inJobStepContext.getOwnershipEnumForJobStepType(jspBean.getJobStep(), jspBean.getJobExecutionOrder());
                if (requestTypeEnum != null
                        && !JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER.equals(requestTypeEnum)
                        && !JobStepProjectionRequestTypeEnum.UPDATE_BY_EXTERNAL_COMPONENT.equals(requestTypeEnum)) {
                    continue;
                }
                JobStepProjection projection = JobStepProjection.createOrUpdateJobStepProjection(inJobStepContext.getPrimaryWorkAssignment(),
                        jspBean.getJobStep(), jspBean.getJobExecutionOrder(), jspBean.getStartTime(), jspBean.getEndTime());
                // A relation is linked only when the related projection already has a numeric
                // primary key and can still be loaded; otherwise the new projection is saved
                // without a relation.
                if (jspBean.getJspRelatedProjection() != null && jspBean.getJspRelatedProjection().getPrimaryKey() != null
                        && jspBean.getJspRelatedProjection().getPrimaryKey() instanceof Number) {
                    JobStepProjection relatedProjection = (JobStepProjection) Roastery.getHibernateApi().get(JobStepProjection.class,
                                                                                         (jspBean.getJspRelatedProjection().getPrimaryKey()));
                    if (relatedProjection != null) {
                        projection.updateRelatedProjection(relatedProjection, jspBean.getJspRelationType());
                    }
                }
            }
        }

    }

    /**
     * Pairs each model in the chain with the next execution order. If the order chain is shorter,
     * the last order set stays on the context for the remaining models. A model without both a
     * provider and an estimator contributes no projections. Results are concatenated in chain
     * order, and the context is finally pointed back at the primary model and its execution order.
     */
    private List<IJobStepProjection> executeJobStepModel(JobStepContext inJobStepContext, Date inStartTime) throws BizViolation {

        List<IJobStepProjection> projections = new ArrayList<IJobStepProjection>();
        inJobStepContext.setJobStartTime(inStartTime);
        Iterator<JobExecutionOrderEnum> orderIterator = inJobStepContext.getExecutionOrderChain().iterator();


        // Both maps are filled once per run by getJsConfigExtensions and shared by every model in
        // the loop, so configuration is queried only once.
        Map<CheInstructionTypeEnum, Extension> jsProviderMap = new HashMap<CheInstructionTypeEnum, Extension>();
        Map<CheInstructionTypeEnum, Extension> jsEstimatorMap = new HashMap<CheInstructionTypeEnum, Extension>();

        // Cache configured extensions
        getJsConfigExtensions(inJobStepContext, jsProviderMap, jsEstimatorMap);

        for (CheInstructionTypeEnum jobStepModel : inJobStepContext.getJobStepModelChain()) {
            inJobStepContext.setCurrentJobStepModel(jobStepModel);
            if (orderIterator.hasNext()) {
                inJobStepContext.setCurrentJobStepExecutionOrder(orderIterator.next());
            }
            List<IJobStepProjection> intermediateProjections = executeCurrentJobStepModel(inJobStepContext, jsProviderMap, jsEstimatorMap);
            projections.addAll(intermediateProjections);
        }
        // Leave the context set to the provider and estimator configured for the primary job step model.
        Extension jsProvider = jsProviderMap.get(inJobStepContext.getPrimaryJobStepModel());
        Extension jsEstimator = jsEstimatorMap.get(inJobStepContext.getPrimaryJobStepModel());
        // If the primary model has no complete configuration, the context keeps the provider and
        // estimator of the last model that ran.
        if (jsProvider != null && jsEstimator != null) {
            inJobStepContext.setJobStepProvider(jsProvider);
            inJobStepContext.setJobStepEstimator(jsEstimator);
        }
        inJobStepContext.setCurrentJobStepModel(inJobStepContext.getPrimaryJobStepModel());
        inJobStepContext.setCurrentJobStepExecutionOrder(inJobStepContext.getPrimaryJobStepExecutionOrder());
        return projections;
    }

    /**
     * Returns an empty list unless both extensions are configured for the current model. They are
     * placed on the context before the estimation call because the estimation provider receives
     * only the context.
     */
    private List<IJobStepProjection> executeCurrentJobStepModel(JobStepContext inJobStepContext,
                                                                Map<CheInstructionTypeEnum, Extension> inOutJsProviderMap,
                                                                Map<CheInstructionTypeEnum, Extension> inOutJsEstimatorMap) throws BizViolation {
        List<IJobStepProjection> projections = new ArrayList<IJobStepProjection>();
        Extension jsProvider = inOutJsProviderMap.get(inJobStepContext.getCurrentJobStepModel());
        Extension jsEstimator = inOutJsEstimatorMap.get(inJobStepContext.getCurrentJobStepModel());
        if (jsProvider != null && jsEstimator != null) {
            inJobStepContext.setJobStepProvider(jsProvider);
            inJobStepContext.setJobStepEstimator(jsEstimator);

            projections = _jobStepEstimationProvider.estimateJobStepModel(inJobStepContext);
        }
        return projections;
    }

    @Override
    public List<JobStepProjection> findProjectionsForPrimaryJobStepModel(@NotNull WorkAssignment inWorkAssignment) {
        try {
            if (avoidJobSteps(inWorkAssignment)) {
                return Lists.newArrayList();
            }
            List<JobStepProjection> projections = JobStepProjection.findAllProjections(inWorkAssignment.getWorkassignmentGkey());
            // Truncation applies only to automated ITVs that have a job type and at least one
            // projection; all other cases return the full list.
            if (!projections.isEmpty() && inWorkAssignment.getWorkassignmentJobType() != null &&
                    inWorkAssignment.getWorkassignmentChe().isAutomatedItv()) {

                // The primary execution order is taken from the first projection returned, so the
                // list's order determines what counts as the primary model.
                JobExecutionOrderEnum primaryOrder = projections.get(0).getJobExecutionOrder();

                JobStepConfiguration jsModel = JobStepConfiguration.findJobStepConfigurationBy(ContextHelper.getThreadUserContext(), inWorkAssignment.getWorkassignmentJobType());

                if (jsModel != null) {
                    //Truncate the projections after the last step of the primary model for the given instruction type
                    List<CheJobStepStateEnum> steps = jsModel.getJobStepSequence();
                    if (!steps.isEmpty()) {
                        // The index counts the projections kept. For example, with a sequence
                        // ending in state X and projections [A o1, B o1, X o1, C o2], the walk
                        // stops at X with index 2, so A, B and X are kept. With [A o1, C o2], it
                        // stops at C with index 0, so only A is kept. Because the state check
                        // comes before the order check, a last-step projection is kept even when
                        // its order differs.
                        CheJobStepStateEnum lastStep = steps.get(steps.size() - 1);
                        int index = -1;
                        for (JobStepProjection jsp : projections) {
                            if (lastStep.equals(jsp.getJspJobStepState())) {
                                index++;
                                break;
                            }
                            //Stop at the first projection outside the primary model's execution order
                            if (!primaryOrder.equals(jsp.getJobExecutionOrder())) {
                                break;
                            }
                            index++;
                        }
                        // If neither stop condition is met, index ends at size minus one and the
                        // whole list is kept. The result is a subList view of the found list.
                        projections = projections.subList(0, index + 1);
                    }
                }
            }
            return projections;
        } catch (BizViolation inBizViolation) {
            LOGGER.error("Failed to get primary model projections for " + inWorkAssignment.describeWa());
        }
        return Collections.emptyList();
    }

    /**
     * Only models whose category matches the primary assignment's job type are configured. When
     * several configurations share a job type, the first one returned wins, because later ones are
     * skipped once the provider map holds that key.
     */
    private void getJsConfigExtensions(JobStepContext inJobStepContext,
                                       Map<CheInstructionTypeEnum, Extension> inOutJsProviderMap,
                                       Map<CheInstructionTypeEnum, Extension> inOutJsEstimatorMap) {
        List<CheInstructionTypeEnum> finalModel = filterJsModels(inJobStepContext.getPrimaryWorkAssignment(), inJobStepContext.getJobStepModelChain());
        List<JobStepConfiguration> result = JobStepConfiguration.findJobStepConfigurationsByJobType(ContextHelper.getThreadUserContext(), finalModel);
        for (JobStepConfiguration jsc : result) {
            if (!inOutJsProviderMap.containsKey(jsc.getJscJobType())) {
                inOutJsEstimatorMap.put(jsc.getJscJobType(), jsc.getJscEstimator());
                inOutJsProviderMap.put(jsc.getJscJobType(), jsc.getJscJobStepProvider());
            }
        }
    }

    // Keep the job step models of the specified chain whose category matches the
    // job type of the primary work assignment.

    private List<CheInstructionTypeEnum> filterJsModels(WorkAssignment inPrimaryWa, List<CheInstructionTypeEnum> inJsModelChain) {
        // Chain order and any repeated models are kept as they are.
        List<CheInstructionTypeEnum> result = new ArrayList<CheInstructionTypeEnum>();
        for (CheInstructionTypeEnum model : inJsModelChain) {
            if (model.isCategory(inPrimaryWa.getWorkassignmentJobType())) {
                result.add(model);
            }
        }
        return result;
    }

    public void setJobStepContextProvider(IJobStepContextProvider inJobStepContextProvider) {
        _jobStepContextProvider = inJobStepContextProvider;
    }

    public void setJobStepEstimationProvider(IJobStepEstimationProvider inJobStepEstimationProvider) {
        _jobStepEstimationProvider = inJobStepEstimationProvider;
    }

    /**
     * A missing Che is logged as an error and treated like a skipped kind, so callers quietly
     * receive their empty or null result.
     */
    private boolean avoidJobSteps(WorkAssignment inWa) {
        Che che = inWa.getWorkassignmentChe();
        if (che == null) {
            LOGGER.error(inWa + " does not have a che assigned to it");
            return true;
        }
        CheKindEnum cheKind = che.getCheKindEnum();
        // job steps are not projected for RTG and RMG ches
        return CheKindEnum.RTG.equals(cheKind) || CheKindEnum.RMG.equals(cheKind);
    }

    private void logWarn(String inMessage) {
        LOGGER.warn(inMessage);
    }

    private void logDebug(String inMessage) {
        // The level check avoids calling the logger when debug is off; the message string itself
        // is already built by the caller.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(inMessage);
        }
    }

    private void logTrace(String inMessage) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(inMessage);
        }
    }

    /**
     * Purged rows are flushed before createOrUpdateProjections begins writing the new projections.
     */
    private void purgeOldProjectionsIfRequested(JobStepContext inJobStepContext) {
        //For all the work assignments in the context, purge the projections
        //whose job step and execution order requested purging
        for (WorkAssignment wa : inJobStepContext.getAllWorkAssignments()) {
            for (JobStepProjection jsp : JobStepProjection.findAllProjections(wa.getPrimaryKey())) {
                JobStepProjectionRequestTypeEnum requestTypeEnum =
                        inJobStepContext.getOwnershipEnumForJobStepType(jsp.getJobStep(), jsp.getJobExecutionOrder());
                if (JobStepProjectionRequestTypeEnum.PURGE.equals(requestTypeEnum)) {
                    jsp.purge();
                }

            }
        }
        HibernateApi.getInstance().flush();
    }

    /**
     * Timing output goes at TRACE when trace is enabled and at DEBUG otherwise.
     */
    private static CodeTimer getCodeTimer() {
        CodeTimer ct;
        if (LOGGER.isTraceEnabled()) {
            ct = new CodeTimer(LOGGER, Level.TRACE);
        } else {
            ct = new CodeTimer(LOGGER, Level.DEBUG);
        }
        return ct;
    }

    private static final Logger LOGGER = Logger.getLogger(JobStepManagerPea.class);
    /**
     * One shared handler, created from the class logger, logs the responses to every event
     * published by triggerAsynchronousUpdateOfJobStepProjections.
     */
    private static final IEventBusResponseHandler BUS_RESPONSE_HANDLER = new LoggingEventBusResponseHandler(LOGGER);
}
