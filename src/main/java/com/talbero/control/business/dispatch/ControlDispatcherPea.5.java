package com.talbero.control.business.dispatch;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaDispatchTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.dtm.providers.IParallelBufferDataProvider;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.dispatch.DispatchResult;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;
import com.talbero.services.business.rules.EventType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlDispatcherPea extends BaseSessionPea implements IControlDispatcher {

    private static final Logger LOGGER = Logger.getLogger(ControlDispatcherPea.class);

    @Override
    public LocPosition findParallelBufferParkingLocation(@NotNull Che inItv, boolean inCheckAgvCurrentLocation) throws BizViolation {
        // Starts first with light traffic PB slots, then escalates level to medium traffic
        IAhtWaypoint lastPos = AgvModelHelper.createAgvWaypoint(inItv.getCheLastKnownLocPos().getPosBin());
        List<String> metafields = new ArrayList<String>();
        metafields.add("KEY");
        // Only the KEY metafield is requested because only that value is read from each record.
        // Traffic is escalated LIGHT first, then MEDIUM only when LIGHT yields no keys.
        List<Serializable> pbKeys = findParallelBufferRangeForTraffic(
                lastPos, metafields, IParallelBufferDataProvider.ParallelBufferRangeType.UNALLOCATED, QueueingModel.TrafficRegime.LIGHT);
        if (pbKeys.isEmpty()) {
            pbKeys = findParallelBufferRangeForTraffic(lastPos, metafields,
                    IParallelBufferDataProvider.ParallelBufferRangeType.UNALLOCATED, QueueingModel.TrafficRegime.MEDIUM);
            if (pbKeys.isEmpty()) {
                LOGGER.debug("No PB slots found with criteria unallocated/Light or Medium traffic, return without invoking parking decker.");
                // Returns null without asking the parking solver when neither light nor medium
                // traffic yields a slot, so callers must handle a null location.
                return null;
            }
        }
        IOptionalProperties properties = new BasicOptionalProperties();
        properties.setOptionalProperty("checkCurrentLocation", inCheckAgvCurrentLocation);
        // Mark this as a parallel buffer reposition request.
        properties.setOptionalProperty("isParallelBufferRepositionRequest", true);
        return getControlManager().findParkingSolution(inItv.getCheGkey(), pbKeys, properties);
    }

    protected List<Serializable> findParallelBufferRangeForTraffic(@NotNull IAhtWaypoint inAgvWaypoint, @Nullable List<String> inPbMetafieldsRequested,
                                                                   @Nullable IParallelBufferDataProvider.ParallelBufferRangeType inPbRangeType,
                                                                   @Nullable QueueingModel.TrafficRegime inTrafficRegime) {

        List<Serializable> pbKeys = new ArrayList<Serializable>();
        IParallelBufferDataProvider pbDataProvider = ControlDispatcherPea.getParallelBufferDataProvider();
        List<Map<String, Object>> pbRecords = pbDataProvider.findParallelBufferRange(
                inAgvWaypoint,
                inPbMetafieldsRequested,
                IParallelBufferDataProvider.ParallelBufferRangeType.UNALLOCATED, Arrays.asList(inTrafficRegime));
        for (Map<String, Object> pbRecord : pbRecords) {
            // Records without a KEY are skipped, so the result can be shorter than the record
            // list, and it is empty when nothing matches.
            Serializable key = (Serializable) pbRecord.get("KEY");
            if (key != null) {
                pbKeys.add(key);
            }
        }

        return pbKeys;
    }

    @Override
    public void requestDispatchCancel(@NotNull WorkAssignment inWorkAssignment, String inReason) throws BizViolation {
        WaStatusEnum waStatus = inWorkAssignment.getWorkassignmentStatusEnum();
        // Case 1 of 3: WA is already ACCEPTED, SENDING or SENT, so the cancellation has to be requested
        if (WaStatusEnum.ACCEPTED == waStatus || waStatus == WaStatusEnum.SENDING || waStatus == WaStatusEnum.SENT) {
            LOGGER.info("Requesting cancellation of " + inWorkAssignment.describeWa() + ": " + inReason);
            // The reason is stored before the status change, as in every branch that records one.
            inWorkAssignment.setWorkassignmentErrorDetails(inReason);
            getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, null, WaStatusEnum.PENDING_REJECTION);
        }
        // Case 2 of 3, WA not yet sent, so we just mark it REJECTED here and cancel its drive instruction
        else if (waStatus == WaStatusEnum.UNKNOWN || waStatus == WaStatusEnum.PENDING_DISPATCH) {
            LOGGER.info("Marking cancelled " + inWorkAssignment.describeWa() + ": " + inReason);
            inWorkAssignment.setWorkassignmentErrorDetails(inReason);
            getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, null, WaStatusEnum.REJECTED);
            // Only here is the drive instruction cancelled directly; in case 1 the cancel is
            // merely requested, so the drive instruction is left in place.
            getControlManager().cancelDriveInstruction(inWorkAssignment);
        }
        else {
            // Case 3 of 3: all other WA statuses are ignored
            LOGGER.info("Not requesting cancellation of " + inWorkAssignment.describeWa() + "(" + inReason +
                    ") because its status (" + inWorkAssignment.getWorkassignmentStatusEnum() + ") does not require that");
        }
    }

    /**
     * Unconditionally mark WA as rejected without consulting the AGV.
     * If the WA was past PENDING_DISPATCH, the CHE dispatch fields will be reset.
     * Dispatched WIs are rolled back if safe and the drive instruction is cancelled.
     */
    @Override
    public void cancelDispatch(@NotNull WorkAssignment inWorkAssignment, String inReason, @NotNull Date inCancelTime) throws BizViolation {
        // Captured before the status is advanced to REJECTED below, because the CHE reset further
        // down depends on the status the WA had before this call.
        WaStatusEnum previousWaStaus = inWorkAssignment.getWorkassignmentStatusEnum();
        if (inReason != null) {
            inWorkAssignment.setWorkassignmentErrorDetails(inReason);
        }
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, null, WaStatusEnum.REJECTED);

        // che must be non-null from here on: its dispatch fields are reset and its last known
        // position is read for the event below.
        Che che = inWorkAssignment.getWorkassignmentChe();
        // For active work assignment, reset the dispatch fields of the CHE.
        if (previousWaStaus != null && !WaStatusEnum.PENDING_DISPATCH.equals(previousWaStaus)) {
            // Suspend auto dispatch in cases where laden remains after explicit cancel
            boolean suspendAutoDispatch = !ControlUtils.isAscWaCancelledDueToDelayedAgv(inReason) && isTheCheLaden(che);
            resetCheDispatchFields(che, suspendAutoDispatch);
        }

        // Reverts any WI that was previously un-assigned/dispatched to original state.
        List<WorkInstruction> wisToReset = ControlUtils.listWisForWaAbortRejectOrCancel(inWorkAssignment);

        // Rollback and drive instruction cancellation run for every previous status, including
        // PENDING_DISPATCH, unlike the CHE reset above.
        getControlManager().rollBackDispatchedWisIfSafe(che, wisToReset);
        getControlManager().cancelDriveInstruction(inWorkAssignment);

        getControlManager().registerEcEvent("ABCN", inCancelTime, inWorkAssignment, che.getCheLastKnownLocPos());
    }

    @Override
    public void abortDispatch(@NotNull WorkAssignment inWorkAssignment, @Nullable WaAbortTypeEnum inAbortTypeEnum, @Nullable String inReason)
            throws BizViolation {

        // The abort type is always overwritten, even with null, whereas a null reason keeps any
        // earlier error details.
        inWorkAssignment.setWorkassignmentAbortTypeEnum(inAbortTypeEnum);
        if (inReason != null)
            inWorkAssignment.setWorkassignmentErrorDetails(inReason);
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, null, WaStatusEnum.ABORTED);

        Che che = inWorkAssignment.getWorkassignmentChe();
        List<IJobStepModelInstruction> assignedInstructions = getControlFinder().findJobStepModelInstructionsForWorkAssignment(inWorkAssignment);

        //To publish CHE_ORDER_ABORT event for each assigned instruction with appropriate reason.
        String reason = null;
        if (!assignedInstructions.isEmpty()) {
            for (IJobStepModelInstruction instruction : assignedInstructions) {
                if (instruction instanceof WorkInstruction) {
                    WorkInstruction wi = (WorkInstruction) instruction;
                    String unitId = wi.getFieldString(ControlCompoundField.WI_UYV_UFV_UNIT_ID);
                    reason = getReasonForAbortOrReject("Abort on ", inReason, che.getCheShortName(), unitId, wi, inWorkAssignment);
                    // One CHE_ORDER_ABORT event per work instruction, prefixed "Abort on "; drive
                    // instructions get "Abort by <che short name>;" instead, and other instruction
                    // types record no event.
                    InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(che, wi, EventType.resolveIEventType(EventEnum.CHE_ORDER_ABORT), reason);
                } else if (instruction instanceof DriveInstruction) {
                    DriveInstruction di = (DriveInstruction) instruction;
                    reason = getReasonForAbortOrReject("Abort by " + che.getCheShortName() + ";", inReason, che.getCheShortName(), null, di, inWorkAssignment);
                    InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(che, di, EventType.resolveIEventType(EventEnum.CHE_ORDER_ABORT), reason);
                }
            }
        }
        // Auto dispatch is never suspended on abort, unlike cancelDispatch, which suspends it when
        // the CHE is still laden.
        resetCheDispatchFields(che, false);
    }

    @Override
    public void cancelAscMoveIfNeeded(@NotNull WorkAssignment inAhtWa, List<WorkInstruction> inAhtWis, @NotNull String inReason) throws BizViolation {
        for (WorkInstruction ahtWi : inAhtWis) {
            // Check to see if we have a transfer WI that might have an ASC moving.
            WorkInstruction potentialTransferWi = (!ahtWi.isBeingCarried() && !ahtWi.isCarryOrPutComplete()) ?
                    ahtWi.getPreviousWorkInstruction() :
                    ahtWi.getNextWorkInstruction();

            // WIs with no transfer partner, or a partner without a position, are skipped entirely.
            if (potentialTransferWi != null && potentialTransferWi.getWiPosition() != null) {
                WorkAssignment ascWa = potentialTransferWi.getWiCheWorkAssignment();
                boolean isAsyncTp = potentialTransferWi.getWiPosition().isAsynchronousTp();
                boolean shouldCancelAsc = false;
                WorkAssignment newAhtWa = null;

                // If N4 initiated then check that we cancel only if there is no other AGV pre-dispatched
                Che newAht = ahtWi.getWiIntendedChe();
                Che inAht = inAhtWa.getWorkassignmentChe();
                // A pre-dispatched AGV is looked up only when the WI is intended for a different
                // CHE than the cancelled WA's AHT and the cancel was N4 initiated.
                if (newAht != null && !newAht.equals(inAht) && ControlUtils.isN4InitiatedItvCancelInProgress(ahtWi)) {
                    newAhtWa = getControlFinder().findFirstPendingWorkAssignmentForChe(
                            newAht, WaMovePurposeEnum.ITV_RECEIVE
                    );
                }

                // Checks are ordered: a pre-dispatched AGV, an asynchronous TP or a finished crane
                // move each keep the ASC move, and a carried container is cancelled only for an
                // opportunistic cancel; everything else is cancelled.
                if (newAhtWa != null) {
                    // Another AGV is already pre-dispatched, so leave the ASC move as it is
                    LOGGER.info("Not requesting cancel for " + potentialTransferWi.describeWiInclDispatchStateInfo() +
                            " since another AGV was pre-dispatched " + newAhtWa.describeWa());
                } else if (isAsyncTp) {
                    // Moves to an asynchronous TP are not cancelled
                    LOGGER.debug("Not requesting cancel for " + potentialTransferWi.describeWiInclDispatchStateInfo() +
                            " to async TP although " + inReason);
                } else if (potentialTransferWi.isCarryOrPutComplete()) {
                    // Does not make sense to cancel a crane finish! You cannot pick the container back.
                    LOGGER.debug("Not requesting cancel for " + potentialTransferWi.describeWiInclDispatchStateInfo() +
                            " although " + inReason);
                } else if (potentialTransferWi.isBeingCarried()) {
                    // A carried container is only cancelled for an opportunistic ITV cancel
                    if (ControlUtils.isOpportunisticItvCancelInProgress(ahtWi)) {
                        shouldCancelAsc = true;
                        LOGGER.info("Requesting cancel for " + ascWa.describeWa() +
                                " since no other AGV was pre-dispatched for " + ahtWi.describeWiInclDispatchStateInfo());
                    } else {
                        LOGGER.debug("Not requesting cancel for " + potentialTransferWi.describeWiInclDispatchStateInfo() +
                                " although " + inReason);
                    }
                } else {
                    LOGGER.info("Requesting cancel for " + potentialTransferWi.describeWiInclDispatchStateInfo() + ", " + inReason);
                    shouldCancelAsc = true;
                }

                // Only active WAs of automated yard cranes are cancelled
                if (shouldCancelAsc && ascWa != null && ascWa.getWorkassignmentChe().isAutomatedYardCrane() &&
                        ascWa.hasSomeActiveStatus()) {
                    // For an N4 initiated cancel, note that the laden ASC WA is to be redispatched to another location
                    if (ControlUtils.isN4InitiatedItvCancelInProgress(ahtWi)) {
                        // The redispatch note is attached only for N4-initiated cancels; other
                        // cancels leave the ASC WA error details unchanged.
                        String hdAscCancelMessage = ControlUtils.getMessage(ControlPropertyKeys.CANCEL_LADEN_ASC_WA_AND_REDISPATCH_TO_ANOTHER_LOCATION, null);
                        ascWa.setWorkassignmentErrorDetails(hdAscCancelMessage);
                    }
                    enqueueCancelRequest(ascWa, false, inReason);
                }
            } // end if transferWi
        }
    }

    @Override
    public void requestLadenDispOrMakeItvIdle(@NotNull WorkAssignment inPrevWa) throws BizViolation {
        getControlManager().requestLadenDispOrMakeItvIdle(inPrevWa);
    }

    @Override
    public void requestLadenDispEarly(WorkInstruction inWorkInstruction) {
        inWorkInstruction.setLadenDispatchRequested(true);
        // Persisted immediately so the flag is saved with the WI.
        _persister.saveOrUpdateEntity(inWorkInstruction);
    }

    public void unmarkForLadenDispatchWisOnItv(@NotNull Che inItv) {
        List<WorkInstruction> ladenWis = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inItv);
        if (ladenWis.isEmpty() )
            LOGGER.debug("Found no laden WIs to unmark for laden dispatch of " + inItv);
        for (WorkInstruction wi : ladenWis) {
            if (wi.isLadenDispatchRequested()) {
                wi.setLadenDispatchRequested(false);
                _persister.saveOrUpdateEntity(wi);
                LOGGER.trace("Unmarked for laden dispatch " + wi.describeWi());
            }
        }
        // Flushed even when no WI changed.
        _hibernateApi.flush();
    }

    @Override
    @NotNull
    public WorkAssignment dispatchItvIfLaden(@NotNull WorkAssignment inPrevItvWa, boolean inIsInvokedByCheDispatcher)
            throws BizViolation {

        DispatchResult dr = dispatchItvIfLadenAndReturnDispatchAction(inPrevItvWa, inIsInvokedByCheDispatcher);
        return extractWa(dr);
    }

    /**
     * Returns a DispatchResult
     */
    @NotNull
    private DispatchResult dispatchItvIfLadenAndReturnDispatchAction(@NotNull WorkAssignment inPrevItvWa, boolean inIsInvokedByCheDispatcher)
            throws BizViolation {

        Che itv = inPrevItvWa.getWorkassignmentChe();
        if (!itv.isItv()) {
            // Unlike manuallyDispatchLadenItv, a non-ITV is a hard failure here rather than a null
            // result with a reason.
            throw BizFailure.create("dispatchItvIfLaden attempted on non-ITV " + itv);
        }

        List<WorkInstruction> wiList = selectDispLadenWiCandidatesToReceive(inPrevItvWa);
        // Receive candidates take priority; deliver candidates are looked up only when there are
        // none to receive.
        if (wiList.isEmpty()) {
            // For auto trucks, repair the ITV dispatch order of linked WIs before looking for WIs to deliver
            if(itv.isAutoTruck()) {
                getControlManager().repairItvDispatchOrderForLinkedWis(inPrevItvWa);
                // Flushed before the deliver candidates are selected so that selection sees the
                // repaired dispatch order.
                HibernateApi.getInstance().flush();
            }

            wiList = selectDispLadenWiCandidatesToDeliver(inPrevItvWa.getWorkassignmentChe());
        }

        // A single WI flagged for laden dispatch stops the whole non-CheDispatcher request,
        // returning an empty DispatchResult and dispatching none of the WIs.
        for(WorkInstruction wi : wiList)
        {
            // WIs marked for laden dispatch are left to the CheDispatcher
            if(!inIsInvokedByCheDispatcher && wi.isLadenDispatchRequested())
            {
                LOGGER.error("Ignoring attempt to dispatchItvIfLaden " + wi.describeWi() + " by Manual Request, " +
                        "expecting dispatch by CheDispatcher because WI isLadenDispatchRequested=" + wi.isLadenDispatchRequested() + ", prev. " + inPrevItvWa.describeWa());
                return new DispatchResult();
            }
        }

        boolean prevWAisAborted = WaStatusEnum.ABORTED.equals(inPrevItvWa.getWorkassignmentStatusEnum());

        // If the previous WA is ABORTED, avoid the current transfer zone; otherwise refine it.
        TransferZoneRedeckingPreference tzrp = prevWAisAborted ? TransferZoneRedeckingPreference.AVOID_CURRENT : TransferZoneRedeckingPreference.REFINE;
        DispatchResult dr = dispatchCandidateWisIfItvLaden(itv, wiList, tzrp);
        WorkAssignment inNewItvWa = extractWa(dr);

        if (inNewItvWa != null) {
            // If previous WA is complete, split the job step projections between the previous and the new WA
            if (WaStatusEnum.COMPLETED.equals(inPrevItvWa.getWorkassignmentStatusEnum()))
                getJobStepManager().splitJobStepProjections(inPrevItvWa, inNewItvWa);

            String logMsg = "dispatchItvIfLaden resulted in new "  + inNewItvWa.describeWa() +
                    " with "  + WorkInstruction.listOfWisAsString(wiList, true) +
                    ", prev WA ID " + inPrevItvWa.getPrimaryKey() + (Boolean.TRUE.equals(itv.getCheSuspendAutoDispatch()) ? ", SuspendAutoDispatch=TRUE ignored" : "");
            LOGGER.info(logMsg);
        }
        return dr;
    }

    @Override
    @Nullable
    public WorkAssignment manuallyDispatchLadenItv(@NotNull Che inItv) throws BizViolation {
        StringBuilder reasonForUser = new StringBuilder();
        WorkAssignment wa = manuallyDispatchLadenItv(inItv, reasonForUser);
        // This overload only logs the reason for the user; callers needing it must pass their own
        // buffer.
        if (wa == null)
            LOGGER.warn("manuallyDispatchLadenItv message to the user: " + reasonForUser);
        return wa;
    }

    @Override
    @Nullable
    public WorkAssignment manuallyDispatchLadenItv(@NotNull Che inItv, @NotNull StringBuilder inOutReasonForUser)
            throws BizViolation {
        StringBuilder reasonForLog = new StringBuilder();
        // Cleared so the buffer holds only this call's reason. Readiness failures are prefixed
        // with the container id, e.g. "<eqId> " or "<eqId> (twin of laden <ladenEqId>) ".
        inOutReasonForUser.setLength(0); // erase any passed-in text

        // Run complete verification of all conditions up front and then fail accordingly
        if (!inItv.isItv()) {
            LOGGER.warn("manuallyDispatchLadenItv attempted on non-ITV " + inItv);
            inOutReasonForUser.append("wrong type of CHE");
            return null;
        }

        List<WorkAssignment> activeWas = getControlFinder().findActiveWAsForChe(inItv);
        if (!activeWas.isEmpty()) {
            LOGGER.warn("manuallyDispatchLadenItv found active WA for " + inItv + ": " + activeWas);
            inOutReasonForUser.append("already has an active WA");
            return null;
        }

        List<WorkInstruction> wiCarriedByItv = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inItv);
        WorkInstruction ladenCompanionWi = null;
        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
        // The first carried WI that yields candidates wins: either its previous ITV WA gives
        // receive candidates, or, for an un-started WI, its planned twin companion is added.
        for (WorkInstruction wi : wiCarriedByItv) {
            WorkAssignment prevItvWa = wi.getWiItvWorkAssignment();
            // Found laden to deliver (forward or return):
            if (prevItvWa != null) {
                wiList = selectDispLadenWiCandidatesToReceive(prevItvWa);
            }

            if (prevItvWa == null) { // just found un-started twin:
                WorkInstruction twinWi = getControlFinder().findScheduledTwinCarryCompanion(wi);
                if (twinWi != null && WiMoveStageEnum.PLANNED.equals(twinWi.getWiMoveStage())) {
                    // Laden mate is planned, dispatch with this laden if allowed
                    wiList.add(twinWi);
                }
            }
            if (!wiList.isEmpty()) {
                // Kept only to name the laden mate in the user message if a candidate fails
                // readiness.
                ladenCompanionWi = wi;
                break;
            }
        }

        // Runs for every carried WI, even when the dispatch later returns null.
        updateItvDispatchOrderForManuallyDispatchedTwins(wiCarriedByItv, inItv);

        if (wiList.isEmpty()) {
            // Same checks as dispatchItvIfLaden if cannot get a valid receive WI:
            wiList = selectDispLadenWiCandidatesToDeliver(inItv);
        }
        if (wiList.isEmpty()) {
            LOGGER.warn("manuallyDispatchLadenItv found no WIs carried on " + inItv + " to dispatch");
            inOutReasonForUser.append("found no laden containers");
            return null;
        }

        LOGGER.info("manuallyDispatchLadenItv attempting dispatch of " + inItv + " with " + WorkInstruction.listOfWisAsString(wiList, true));

        // Every candidate must pass before anything is dispatched; the first failure returns null
        // with nothing changed by the dispatch.
        for (WorkInstruction wi : wiList) {
            if (!isWiReadyForLadenDispatch(wi, reasonForLog, inOutReasonForUser)) {
                LOGGER.warn("manuallyDispatchLadenItv could not dispatch " + inItv + ", " + wi.describeWi() + " " + reasonForLog);
                if(ladenCompanionWi == null) {
                    inOutReasonForUser.insert(0, wi.getPrimaryEqId() + " ");
                } else {
                    inOutReasonForUser.insert(0, wi.getPrimaryEqId() + " (twin of laden " + ladenCompanionWi.getPrimaryEqId() + ") ");
                }
                return null;
            }
        }

        // We've verified all conditions, do the actual dispatch, avoiding the current transfer zone:
        DispatchResult dr = dispatchCandidateWisIfItvLaden(inItv, wiList, TransferZoneRedeckingPreference.AVOID_CURRENT);
        WorkAssignment inNewItvWa = extractWa(dr);

        if (inNewItvWa != null) {
            // The MANUAL dispatch type is set only when a new WA was actually created.
            inNewItvWa.setWorkassignmentDispatchTypeEnum(WaDispatchTypeEnum.MANUAL);
            String logMsg = "manuallyDispatchLadenItv resulted in new " + inNewItvWa.describeWa() +
                    " with "  + WorkInstruction.listOfWisAsString(wiList);
            LOGGER.info(logMsg);
        }
        return inNewItvWa;  // possibly null
    }

}
