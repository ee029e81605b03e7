/*
 * Finds ITV_RECEIVE WorkAssignments still in PENDING_DISPATCH whose idle job step projection ended
 * before a cutoff, then cancels each one on a worker thread. The public entry point checks its
 * arguments and stores the finder and dispatcher in instance fields. It then runs one domain
 * query, filters the rows by end time into a set of WA gkeys, and submits one task per gkey to an
 * executor. Each task opens its own persistence transaction, reloads the WA, clears ITV scheduling
 * fields on its WorkInstructions and asks the dispatcher to cancel it. The fields must be set
 * before any task runs, because the tasks read them through the getters.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.OuterQueryMetafieldId;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Component responsible for cancelling ITV_RECEIVE WorkAssignments which are PENDING_DISPATCH past a given date threshold.
 * Before the cancel is requested, the ITV scheduling fields of any attached WIs are cleared.
 */
public class StaleItvReceiveWaCancellationComponent implements ICheDispatcherComponent {
    /**
     * Set on each call of the entry point and read by every cancellation task through
     * getControlFinder; it stays null until the first call that passes validation.
     */
    private IControlFinder _controlFinder;
    /**
     * Like the finder, it is assigned per call and read by the tasks through getControlDispatcher
     * when they request the cancel.
     */
    private IControlDispatcher _controlDispatcher;

    /**
     * Cancels PENDING_DISPATCH ITV_RECIEVEs WorkAssignments that have a job start time prior to a given threshold time.
     *
     * @param inLateThresholdTime             Any PENDING_DISPATCH ITV_RECIEVEs WorkAssignments with a job start time
     *                                        before this threshold time are considered late
     * @param inCallerProcess                 Name of caller Process
     * @param inNumOfThreadsForExecutorService Number of threads for the executor service to use
     * @param inControlFinder                 IControlFinder used to find the job step model instructions of a WorkAssignment
     * @param inControlDispatcher             IControlDispatcher used to request the dispatch cancel of WorkAssignments
     * @param inUserContext                   UserConext to run cancellation requests as
     * @param inChePoolGkey                   The che pool gkey to use for filtering work assignments
     */
    public void cancelLatePendingDispatchItvReceiveWorkAssignments(@NotNull Date inLateThresholdTime,
                                                                   @NotNull String inCallerProcess,
                                                                   int inNumOfThreadsForExecutorService,
                                                                   @NotNull IControlFinder inControlFinder,
                                                                   @NotNull IControlDispatcher inControlDispatcher,
                                                                   @NotNull UserContext inUserContext,
                                                                   @Nullable Long inChePoolGkey) {
        // Returns after a warning log if any required argument is null; inChePoolGkey may be null
        // and the thread count is not checked.
        if (!isWaCancellationPossible(inLateThresholdTime, inCallerProcess, inControlFinder, inControlDispatcher, inUserContext)) {
            return;
        }
        // These assignments must happen before cancelWorkAssignments, because the tasks it submits
        // get the finder and dispatcher from these fields rather than from parameters.
        _controlFinder = inControlFinder;
        _controlDispatcher = inControlDispatcher;

        LOGGER.trace("StaleItvReceiveWaCancellationComponent - Searching for WorkAssignments starting before " + inLateThresholdTime);

        Set<Long> waGkeys = getLatePendingDispatchItvReceiveWorkAssignments(inLateThresholdTime, inChePoolGkey);
        // An empty set returns here, so no executor is created.
        if (waGkeys.isEmpty()) {
            LOGGER.trace("StaleItvReceiveWaCancellationComponent - No WorkAssignments found starting before " + inLateThresholdTime);
            return;
        }

        cancelWorkAssignments(waGkeys, inCallerProcess, inNumOfThreadsForExecutorService, inUserContext);
    }

    /**
     * Gets a set of WA Gkeys of all PENDING_DISPATCH ITV_RECEIVE WorkAssignments with a start time before the given
     * late cut off time.
     *
     * @param inLateCutoffTime Cut off time to use to determine if a PENDING_DISPATCH ITV_RECEIVE WorkAssignment is late or not.
     * @param inChePoolGkey The che pool gkey to use for filtering work assignments
     */
    protected Set<Long> getLatePendingDispatchItvReceiveWorkAssignments(Date inLateCutoffTime, @Nullable Long inChePoolGkey) {
        // A set is used because several idle projections can point at the same WA; each WA gkey is
        // then submitted for cancellation only once.
        Set<Long> waGkeys = new HashSet<>();
        QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(getPendingDispatchItvReceiveWaJspEndTimeQuery(inChePoolGkey));
        // Rows are read by index up to the total count; the end-time filtering happens here in
        // Java, not in the query.
        for (int i = 0; i < qr.getTotalResultCount(); i++) {
            ValueHolder vh = qr.getValueHolder(i);
            Long waGkey = (Long) vh.getFieldValue(ArgoField.JSP_WORK_ASSIGNMENT);
            Date endTime = (Date) vh.getFieldValue(ArgoField.JSP_END_TIME);

            // A row lacking a WA gkey or an end time is logged and skipped rather than failing the
            // whole scan.
            if (waGkey != null && endTime != null) {
                // The comparison is strict: with a cutoff of 10:00, an end time of 09:59 is late
                // and added, while an end time of exactly 10:00 is not.
                if (endTime.before(inLateCutoffTime)) {
                    LOGGER.debug("WA " + waGkey + " is considered late, job start time " + endTime + " comes before " + inLateCutoffTime);
                    waGkeys.add(waGkey);
                }
            } else {
                LOGGER.warn("Unexpected WA gkey " + waGkey + " and JSP end time " + endTime + " for JSP with gkey " + vh.getEntityPrimaryKey());
            }
        }

        return waGkeys;
    }

    /**
     * Generates a Domain Query which gets a list of all PENDING_DISPATCH ITV_RECEIVE WorkAssignments join Job Step Projection,
     * based on the end time of the JSP (which is considered job start time).
     */
    protected DomainQuery getPendingDispatchItvReceiveWaJspEndTimeQuery(@Nullable Long inChePoolGkey) {
        // Outer query over JobStepProjection rows in the IDLE state, selecting only the WA gkey
        // and end time columns that the caller reads.
        DomainQuery dq
                = QueryUtils.createDomainQuery("JobStepProjection")
                            .addDqField(ArgoField.JSP_WORK_ASSIGNMENT)
                            .addDqField(ArgoField.JSP_END_TIME)
                            .addDqPredicate(PredicateFactory.eq(ArgoField.JSP_JOB_STEP_STATE, CheJobStepStateEnum.IDLE));

        // Correlated subquery: the WA gkey must equal the outer projection's WA field, and the WA
        // must be ITV_RECEIVE with PENDING_DISPATCH status.
        DomainQuery waIsPendingDispatch
                = QueryUtils.createDomainQuery("WorkAssignment")
                            .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_GKEY,
                                                                OuterQueryMetafieldId.valueOf(ArgoField.JSP_WORK_ASSIGNMENT)))
                            .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, WaMovePurposeEnum.ITV_RECEIVE))
                            .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH));

        // A null pool gkey adds no pool filter, so WAs in every pool qualify.
        if (inChePoolGkey != null) {
            waIsPendingDispatch.addDqPredicate(
                    PredicateFactory.eq(ArgoCompoundField.WORKASSIGNMENT_CHE_POOL, inChePoolGkey));
        }
        // The subquery is attached as an EXISTS predicate, so a projection row is returned only
        // when its WA meets every subquery condition.
        dq.addDqPredicate(PredicateFactoryBase.subQueryExists(waIsPendingDispatch));

        return dq;
    }

    /**
     * Creates an executor sized by the thread count, submits one task per gkey, then passes the
     * executor to the shutdown helper, which decides how long to wait for the tasks.
     */
    protected void cancelWorkAssignments(Set<Long> inWaGkeys, String inCallerProcess, int inNumOfThreadsForExecutorService, UserContext inUserContext) {
        ExecutorService executor = createExecutorService(inCallerProcess, inNumOfThreadsForExecutorService);

        // Submission follows HashSet iteration order, so WAs are not cancelled in any guaranteed
        // order.
        inWaGkeys.forEach(waGkey -> executeCancellationTask(waGkey, inCallerProcess, executor, inUserContext));

        shutdownExecutorService(executor);
    }

    protected void executeCancellationTask(Long inWaGkey, String inCallerProcess, ExecutorService inExecutor, UserContext inUserContext) {
        // Each WA gets its own task, so a failure in one cancellation does not stop the others
        // from being submitted.
        try {
            inExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    LOGGER.trace("Executing task for WA gkey:" + inWaGkey + " and caller process:" + inCallerProcess);
                    requestCancellationTask(inWaGkey, inUserContext);
                }
            });
        } catch (RejectedExecutionException e) {
            // A rejected submission is logged with the caller process name and that WA is skipped;
            // the loop goes on with the next gkey.
            LOGGER.error("An error [" + e.getMessage() + "] occurred while processing caller process:" + inCallerProcess);
        }
    }

    protected void requestCancellationTask(Long inWaGkey, UserContext inUserContext) {
        // Runs the lookup and the cancel inside a transaction under the given user context; errors
        // raised there are reported in the returned MessageCollector instead of being thrown.
        MessageCollector messageCollector = new PersistenceTemplate(inUserContext).invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                // The WA is loaded again by gkey because it may have been removed between the
                // query and the moment this task runs.
                WorkAssignment wa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, inWaGkey);
                if (wa == null) {
                    LOGGER.warn("The WA queried cannot be now found in the database [WA gkey=" + inWaGkey + "]");
                    return;
                }
                LOGGER.trace("Issuing requestDispatchCancel for " + wa.describeWa());
                String cancelReason = "PENDING_DISPATCH ITV_RECEIVE " + wa.describeWa() + " is late, JSP start time too far in the past";
                // The finder supplies the WA's job step model instructions so that
                // requestDispatchCancel can clear their ITV fields before cancelling.
                requestDispatchCancel(wa, getControlFinder().findJobStepModelInstructionsForWorkAssignment(wa), cancelReason);
            }
        });

        // Collected errors are only logged; nothing is retried.
        if (messageCollector.hasError()) {
            LOGGER.error("An error occurred while requesting a cancel for [WA:" + inWaGkey + ", " + messageCollector + "]");
        }
    }

    protected void requestDispatchCancel(WorkAssignment inWa,
                                         List<IJobStepModelInstruction> inPotentialInstructions,
                                         String inCancelReason) {
        // Only instructions that are WorkInstructions have their ITV scheduling fields cleared,
        // and this happens before the cancel is requested; other instruction types are left
        // unchanged.
        for (IJobStepModelInstruction instruction : inPotentialInstructions) {
            if (instruction instanceof WorkInstruction) {
                ControlUtils.clearWiItvSchedulingFields((WorkInstruction) instruction);
            }
        }

        // A BizViolation from the dispatcher is logged and not rethrown, so the transaction
        // callback returns normally.
        try {
            getControlDispatcher().requestDispatchCancel(inWa, inCancelReason);
        } catch (BizViolation bv) {
            LOGGER.warn("Error cancelling " + inWa.describeWa(), bv);
        }
    }

    protected boolean isWaCancellationPossible(Date inLateThresholdTime, String inCallerProcess, IControlFinder inControlFinder, IControlDispatcher inControlDispatcher, UserContext inUserContext) {
        // Checks only the five values the cancellation needs; the thread count and the pool gkey
        // are not checked here.
        if (inLateThresholdTime == null || inCallerProcess == null || inControlFinder == null || inControlDispatcher == null || inUserContext == null) {
            LOGGER.warn("Cannot cancel late PENDING_DISPATCH ITV_RECEIVE WAs, each parameter should not be null: " +
                        "inLateThresholdTime=" + inLateThresholdTime + " inCallerProcess=" + inCallerProcess + " IControlFinder=" + inControlFinder + " IControlDispatcher=" + inControlDispatcher + " inUserContext=" + inUserContext);
            return false;
        }
        return true;
    }

    protected IControlFinder getControlFinder() {
        return _controlFinder;
    }

    protected IControlDispatcher getControlDispatcher() {
        return _controlDispatcher;
    }

    /**
     * A single class-level log4j logger shared by all instances and worker tasks.
     */
    private static final Logger LOGGER = Logger.getLogger(StaleItvReceiveWaCancellationComponent.class);
}
