package com.talbero.control.business.htscheduler;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.autotruck.AutoTruckTwinDispatchOrderComponent;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Post-processes the solution created by scheduler.
 * Creates workAssignments (marked as pending dispatch) that will be used later while dispatching.
 */
public class PreDispatchWorkAssignmentComponent extends AbstractHtSchedulerSolutionHandlerComponent {

    @Override
    protected void doProcessSolution() {
        // The created WAs are handed to the model inside preDispatchAssignments, so the returned
        // list is not needed here.
        preDispatchAssignments();
    }

    /**
     * Get a list of assignments from the model, and for each assignment call preDispatch to create a new WA.
     * Collect all new WAs in a list, and add them to the new pending WA list of the model.
     *
     * @return the newly created pending work assignments
     */
    protected List<WorkAssignment> preDispatchAssignments() {
        List<WorkAssignment> waList = new ArrayList<>();

        // Each assignment is handled on its own. An exception is logged and skipped so one bad
        // move does not stop the rest, and a null result (unassigned or ineligible move) adds
        // nothing.
        for (IWorkerJobAssignment assignment : getAssignments()) {
            try {
                WorkAssignment wa = preDispatch(assignment);
                if (wa != null) {
                    waList.add(wa);
                }
            } catch (Exception e) {
                LOGGER.error("Error in preDispatchAssignments for " + assignment, e);
            }
        }

        LOGGER.debug("New pending WorkAssignments created: " + waList.size());
        // Called even when no WA was created, so the model gets this batch either way.
        getModel().addNewPendingWorkAssignments(waList);

        return waList;
    }

    /**
     * Returns null, without creating a WA, when the job is not assigned or when the WI or its twin
     * already has an active ITV assignment. Otherwise it creates a pending-dispatch ITV_RECEIVE WA
     * on the worker's CHE, attaches the move or both twins, flushes, and builds the job step
     * projection.
     */
    protected WorkAssignment preDispatch(@NotNull IWorkerJobAssignment inAssignment) {
        // If not assigned to an agv
        if (!inAssignment.isJobAssigned()) {
            return null;
        }

        IAhtWorker worker = inAssignment.getWorker();
        IAhtMove move = inAssignment.getMove();

        // The WI and the CHE are looked up by the gkeys carried on the solver's move and worker.
        WorkInstruction wi = WorkInstruction.hydrate(move.getGkey());

        WorkInstruction twinWi = resolveTwinCompanionMove(move);

        // Eligibility is checked before the WA is created, so a rejected move leaves no pending WA
        // behind.
        if (!moveEligibleForAssignment(wi) || (twinWi != null && !moveEligibleForAssignment(twinWi))) {
            return null;
        }

        Che che = Che.hydrate(worker.getGkey());
        WorkAssignment workAssignment = getWorkAssignmentManager().createPendingDispatchWorkAssignment(che, WaMovePurposeEnum.ITV_RECEIVE);

        QueueServerClass asynchronousTransferType = QueueServerClass.getAsynchronousTransferTypeRequest(false);
        QueueServerClass synchronousTransferType = QueueServerClass.getSynchronousTransferTypeRequest(true);

        // The start of a single move always uses the synchronous request. The end uses it only for
        // a load; otherwise the end is asynchronous.
        boolean isLoad = isLoad(move);
        if (twinWi == null) {
            // A single move that still has a twin companion is de-twinned so it is dispatched
            // alone.
            deTwinWiIfNecessary(wi);

            Tuple<TransferLocationEnum, TransferLocationEnum> tzPreference = resolveTzLocationPreference(wi);

            // Requesting ITV for single move [Load, Discharge].
            getControlManager().preDispatchUnitMoveToPendingAssignment(wi, workAssignment, JobExecutionOrderEnum.SINGLE,
                    true, tzPreference.getFirst(), synchronousTransferType, tzPreference.getSecond(), isLoad ? synchronousTransferType : asynchronousTransferType);
        } else {
            // Requesting ITV for double move [Twin, Twin].
            preDispatchTwins(workAssignment, wi, twinWi, isLoad);
        }

        if (LOGGER.isInfoEnabled()) {
            WorkInstruction wiToBeDispatched = getFirstWiToDispatch(wi, twinWi);
            LOGGER.info("Pre-dispatched unit move[" + wiToBeDispatched.getWiUfv().getUfvUnit().getUnitId() + "] to: " + workAssignment.describeWa());
        }

        // Flush pending changes before creating the job step projections.
        Roastery.getHibernateApi().flush();

        createJobStepProjections(workAssignment);

        return workAssignment;
    }

    /**
     * A BizViolation from de-twinning does not reach the caller. It is logged at debug level and
     * dispatch carries on as a single move.
     */
    protected void deTwinWiIfNecessary(@NotNull WorkInstruction inWi) {
        if (inWi.getTwinCompanion() != null) {
            try {
                getControlManager().deTwinWis(Arrays.asList(inWi, inWi.getTwinCompanion()));
            } catch (BizViolation inViolation) {
                LOGGER.debug("error while de-twining " + inWi.describeWi() + " " + inWi.getTwinCompanion().describeWi());
            }
        }
    }

    protected boolean moveEligibleForAssignment(@NotNull WorkInstruction inWi) {
        // Refreshed from the database first, so the check sees assignments made since the
        // scheduler took its snapshot.
        Roastery.getHibernateApi().refresh(inWi);

        // A move that got an active (not aborted or rejected) assignment after the scheduler started is no longer eligible.
        boolean isEligible = inWi.getWiItvWorkAssignment() == null || inWi.getWiItvWorkAssignment().isWorkAssignmentAbortedOrRejected();
        if (!isEligible) {
            LogUtils.forceLogAtInfo(LOGGER, "Move has changed after the scheduler started, it currently has an active assignment, ignoring the scheduler decision for it now: " + inWi.describeWiInclDispatchStateInfo());
        }

        return isEligible;
    }

    /**
     * Pre-dispatches a pair of twin moves to the given WA.
     * <p>
     * For auto truck pools where the ITV collects twins separately, the twins are dispatched in the order
     * computed for the auto truck.
     * <p>
     * For discharge, the twins are dispatched in the given order.
     * <p>
     * For load:
     * - If only the primary WI can be collected via rack as second twin, the twin WI is collected first.
     * - If none of them can, they are collected in the given order and the second one is forced to direct transfer.
     * - Otherwise they are collected in the given order.
     */
    protected void preDispatchTwins(@NotNull WorkAssignment inWa, @NotNull WorkInstruction inWi, @NotNull WorkInstruction inTwinWi, boolean inIsLoad) {

        // Auto truck pools that collect twins separately take precedence over the load and
        // discharge rules below.
        if (getModel().isAutoTruckPool() && getModel().shouldItvCollectTwinSeparately(inWi.getWiGkey())) {
            // Dispatch based on the order computed for the auto truck.
            preDispatchTwinsSeparatelyForAutoTruck(inWa, inWi, inTwinWi, inIsLoad);
            return;
        }

        if (!inIsLoad) {
            // Discharge: dispatch the twins in the given order.
            preDispatchTwinsInOrder(inWa, inWi, inTwinWi, false, false);
            return;
        }

        IHtCandidateMove primaryMove = getHtCandidateMove(inWi.getWiGkey());
        IHtCandidateMove twinMove = getHtCandidateMove(inTwinWi.getWiGkey());

        // A move not found in the model counts as not allowed asynchronous as second twin.
        boolean wiFeasibleAsSecondViaRack = primaryMove != null && primaryMove.getAllowedAsyncIfSecondTwin();
        boolean twinWiFeasibleAsSecondViaRack = twinMove != null && twinMove.getAllowedAsyncIfSecondTwin();

        boolean nonePossibleAsSecondViaRack = !wiFeasibleAsSecondViaRack && !twinWiFeasibleAsSecondViaRack;

        // The cases are: primary yes and twin no swaps the order; both no keeps the planned order
        // and forces the second to direct; twin yes keeps the planned order whatever the primary
        // allows.
        if (!twinWiFeasibleAsSecondViaRack && wiFeasibleAsSecondViaRack) {
            // The twin WI cannot be collected via rack as second twin, but the primary WI can, so collect the twin WI first

            StringBuilder msg = new StringBuilder();
            msg.append("Changing the order of collection for twins, Agv will collect first ").append(inTwinWi.describeWi()).append(" and second ").append(inWi.describeWi());
            LOGGER.debug(msg);

            preDispatchTwinsInOrder(inWa, inTwinWi, inWi, true, false);
        } else if (nonePossibleAsSecondViaRack) {
            // None of the twins can be collected via rack as second twin
            // So collect them in the planned order and force the second one to direct transfer.

            StringBuilder msg = new StringBuilder();
            msg.append("None of the twins can be collected via rack as second twin,")
                    .append("collect them in planned order and force the second one to direct transfer ")
                    .append(inTwinWi.describeWi());
            LOGGER.debug(msg);

            preDispatchTwinsInOrder(inWa, inWi, inTwinWi, true, true);
        } else {
            // The twin WI can be collected via rack as second twin, so keep the planned order.
            preDispatchTwinsInOrder(inWa, inWi, inTwinWi, true, false);
        }
    }

    /**
     * Pre-dispatches the two twin moves to the WA in the given order of collection.
     *
     * @param inWa                   Pending work assignment.
     * @param inCollectFirstWi       WI which is collected first.
     * @param inCollectSecondWi      WI which is collected second.
     * @param inIsLoad               {@code true} for a load move.
     * @param inForceSecondViaDirect {@code true} to force the second WI to a synchronous (direct) transfer at its start. {@code false} otherwise.
     */
    protected void preDispatchTwinsInOrder(@NotNull WorkAssignment inWa, @NotNull WorkInstruction inCollectFirstWi, @NotNull WorkInstruction inCollectSecondWi, boolean inIsLoad, boolean inForceSecondViaDirect) {

        QueueServerClass asynchronousTransferType = QueueServerClass.getAsynchronousTransferTypeRequest(false);
        QueueServerClass synchronousTransferType = QueueServerClass.getSynchronousTransferTypeRequest(true);

        Tuple<TransferLocationEnum, TransferLocationEnum> firstWiTzPreference = resolveTzLocationPreference(inCollectFirstWi);
        Tuple<TransferLocationEnum, TransferLocationEnum> secondWiTzPreference = resolveTzLocationPreference(inCollectSecondWi);

        // Looked up by the first WI's gkey only, and the answer applies to both twins.
        boolean shouldCollectTwinsOneByOne = shouldCollectTwinsOneByOne(inCollectFirstWi.getWiGkey());

        // Requesting ITV Driver to collect first move.
        getControlManager().preDispatchUnitMoveToPendingAssignment(inCollectFirstWi, inWa, JobExecutionOrderEnum.TWIN_FIRST,
                true, firstWiTzPreference.getFirst(), synchronousTransferType, firstWiTzPreference.getSecond(), inIsLoad ? synchronousTransferType : asynchronousTransferType);

        // Requesting ITV Driver to collect second move; it may use an asynchronous transfer only when twins are collected one by one and it is not forced to direct.
        getControlManager().preDispatchUnitMoveToPendingAssignment(inCollectSecondWi, inWa, JobExecutionOrderEnum.TWIN_SECOND,
                !shouldCollectTwinsOneByOne,
                secondWiTzPreference.getFirst(),
                inForceSecondViaDirect || !shouldCollectTwinsOneByOne ? synchronousTransferType : asynchronousTransferType,
                secondWiTzPreference.getSecond(),
                inIsLoad ? synchronousTransferType : asynchronousTransferType);
    }

    /**
     * Updates the twin dispatch order for the auto truck and pre-dispatches the twins in that order,
     * forcing the second one to direct transfer.
     *
     * @param inWa     Pending work assignment.
     * @param inWi     Move.
     * @param inTwinWi Twin Move.
     * @param inIsLoad {@code true} for a load move.
     */
    protected void preDispatchTwinsSeparatelyForAutoTruck(@NotNull WorkAssignment inWa, @NotNull WorkInstruction inWi, @NotNull WorkInstruction inTwinWi, boolean inIsLoad) {
        // The dispatch order is updated before getFirstWiToDispatch reads it, so the twins follow
        // the order computed for the auto truck.
        AutoTruckTwinDispatchOrderComponent dispatchOrder = new AutoTruckTwinDispatchOrderComponent(inWi, inTwinWi, inWa.getWorkassignmentChe());
        dispatchOrder.updateTwinDispatchOrder();

        WorkInstruction wiTobeDispatched = getFirstWiToDispatch(inWi, inTwinWi);

        // The second WI is whichever of the pair was not chosen first.
        WorkInstruction twinWiToBeDispatched = wiTobeDispatched.getWiGkey() == inWi.getWiGkey() ? inTwinWi : inWi;

        // Here the second twin is always forced to direct transfer, while the load flag still
        // decides the end transfer type.
        preDispatchTwinsInOrder(inWa, wiTobeDispatched, twinWiToBeDispatched, inIsLoad, true);
    }

    /**
     * With no twin the WI itself goes first. Otherwise the WI with ITV dispatch order 1 goes
     * first, and any other value picks the twin.
     */
    private WorkInstruction getFirstWiToDispatch(@NotNull WorkInstruction inWi, @Nullable WorkInstruction inTwinWi) {
        if (inTwinWi == null) {
            return inWi;
        }
        return inWi.getWiItvDispatchOrder().equals(1L) ? inWi : inTwinWi;
    }


    protected void createJobStepProjections(@NotNull WorkAssignment inWa) {
        // Reports the time spent building the projection at debug level.
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

        getJobStepManager().createOrUpdateJobStepProjection(inWa, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_PREDISPATCH);
        ct.reportInterval("createJobStepProjections");
    }

    protected Tuple<TransferLocationEnum, TransferLocationEnum> resolveTzLocationPreference(@NotNull WorkInstruction inWorkInstruction) {
        // A move missing from the cache falls back to NONE for both start and end, with a warning,
        // instead of failing the dispatch.
        IAhtMove ahtMove = getAhtMoveCache().getMove(inWorkInstruction.getWiGkey());
        if (ahtMove == null) {
            LOGGER.warn("AhtMove not found in cache for: " + inWorkInstruction.describeWi());

            return Tuple.create(TransferLocationEnum.NONE, TransferLocationEnum.NONE);
        }

        // The first element is the start waypoint's transfer location, and the second is the end
        // waypoint's.
        return Tuple.create(ahtMove.getStartWaypoint().getTransferLocationEnum(), ahtMove.getEndWaypoint().getTransferLocationEnum());
    }

    protected IHtCandidateMove getHtCandidateMove(Long inWiGkey) {
        return getModel().getMove(inWiGkey);
    }

    protected static final Logger LOGGER = Logger.getLogger(PreDispatchWorkAssignmentComponent.class);

}
