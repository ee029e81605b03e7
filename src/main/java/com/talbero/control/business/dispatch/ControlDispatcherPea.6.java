package com.talbero.control.business.dispatch;
import com.talbero.argo.business.api.AbstractJobExecutionOrderEnum;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.control.business.autotruck.AutoTruckTwinDispatchOrderComponent;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.portal.dispatch.DispatchResult;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.AbstractYardBlock;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlDispatcherPea extends BaseSessionPea implements IControlDispatcher {
    private static final Logger LOGGER = Logger.getLogger(ControlDispatcherPea.class);

    /**
     * Sets the ITV dispatch order of a manually dispatched twin pair; auto trucks use their own twin dispatch order logic.
     */
    private static void updateItvDispatchOrderForManuallyDispatchedTwins(@NotNull List<WorkInstruction> inWiCarriedByItv,
                                                                         @NotNull Che inItv) {
        // Only a list of exactly two WIs is treated as a twin pair. Any other size, including
        // empty or single, leaves every dispatch order untouched.
        final int twinCount = 2;
        if (inWiCarriedByItv.size() == twinCount) {
            WorkInstruction firstWi = inWiCarriedByItv.get(0);
            WorkInstruction secondWi = inWiCarriedByItv.get(1);
            // Auto trucks hand both WIs to their own twin component and return, so the manual
            // TWIN_FIRST/TWIN_SECOND assignment below never applies to them.
            if (inItv.isAutoTruck()) {
                AutoTruckTwinDispatchOrderComponent dispatchOrderComponent = new AutoTruckTwinDispatchOrderComponent(firstWi, secondWi);
                dispatchOrderComponent.updateTwinDispatchOrder();
                // Flushes right after the auto truck order update so it is written before control
                // returns.
                HibernateApi.getInstance().flush();
                return;
            }
            // Only the first WI's order is checked. An order already set on it is kept, and the
            // second WI is then left as it is even if its own order is null.
            if (firstWi.getWiItvDispatchOrder() == null) {
                firstWi.updateWiItvDispatchOrder(JobExecutionOrderEnum.TWIN_FIRST.convertTo());
                secondWi.updateWiItvDispatchOrder(JobExecutionOrderEnum.TWIN_SECOND.convertTo());
            }
        }
    }

    @Override
    public boolean isLadenDispatchWaitingForXpsToDeckLadenWis(@NotNull Che inItv) {
        List<WorkInstruction> wiCarriedByItv = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inItv);
        // Only the first WI with a laden dispatch request decides the result; any later WIs are
        // not examined.
        for (WorkInstruction wi : wiCarriedByItv) {
            if (wi.isLadenDispatchRequested()) {
                LocPosition position = wi.getWiToPosition();
                // A missing destination position counts as not waiting.
                return (position != null) && (position.isEQPC() || position.isFailToDeck());
            }
        }
        return false;
    }

    @Override
    public void requestAgvCancelIfAgvDispatched(@Nullable WorkInstruction inAgvWi, @NotNull String inReason) {
        // Nothing to cancel in each of these cases: no WI, no ITV WA, a non-automated CHE, or a WA
        // with no active status.
        if(inAgvWi == null){
            return;
        }
        WorkAssignment agvWa = inAgvWi.getWiItvWorkAssignment();
        if (agvWa == null) {
            LOGGER.info("No AGV WA to cancel upon ASC abort, the following " + inAgvWi.describeWi());
            return;
        }
        if(!agvWa.getWorkassignmentChe().isAutomatedChe()){
            LOGGER.info("No AGV WA to cancel upon ASC abort, " + agvWa.describeWa() + " not for an AGV, " + inAgvWi.describeWi());
            return;
        }
        if(!agvWa.hasSomeActiveStatus()){
            LOGGER.warn("Not canceling AGV " + agvWa.describeWa() + ", Status = " +  agvWa.getWorkassignmentStatusEnum().getName() + " upon ASC abort, AGV WI: " + inAgvWi.describeWi());
            return;
        }
        enqueueCancelRequest(agvWa, false, inReason);
    }

    @Override
    public boolean requestedCancelAndPreDispatchedCheSwap(@NotNull CheSwap inSwap) {
        // Every precondition below is checked before anything is cancelled, so an early abort
        // leaves the WAs and WIs unchanged. Either old WA may be null, but a non-null one must be
        // ACCEPTED and carry WIs.
        WorkAssignment fromWa = inSwap.getCswFromCheOldWa();
        List<WorkInstruction> wisOfFromWa = Collections.emptyList();
        if (fromWa != null) {
            // Required statuses set for FromCheWa to be cancelled
            if (fromWa.getWorkassignmentStatusEnum() != WaStatusEnum.ACCEPTED) {
                inSwap.abortSwap("Status != ACCEPTED for FromCheOldWa " + fromWa.describeWa());
                return false;
            }
            wisOfFromWa = ControlUtils.listWisForWa(fromWa);
            if (wisOfFromWa.isEmpty()) {
                inSwap.abortSwap("No WIs on FromCheOldWa " + fromWa.describeWa());
                return false;
            }
        }
        WorkAssignment toWa = inSwap.getCswToCheOldWa();
        List<WorkInstruction> wisOfToWa = Collections.emptyList();
        if (toWa != null) {
            // Required statuses set for ToCheWa to be cancelled:
            if (toWa.getWorkassignmentStatusEnum() != WaStatusEnum.ACCEPTED) {
                inSwap.abortSwap("Status != ACCEPTED for ToCheOldWa " + toWa.describeWa());
                return false;
            }
            wisOfToWa = ControlUtils.listWisForWa(toWa);
            if (wisOfToWa.isEmpty()) {
                inSwap.abortSwap("No WIs on ToCheOldWa " + toWa.describeWa());
                return false;
            }
        }
        WorkInstruction relatedWi = inSwap.getRelatedWi();
        if (relatedWi == null) {
            inSwap.abortSwap("Related WI has been removed");
            return false;
        }

        try {
            // No From CHE means an ASC-initiated swap. The related WI's incomplete ITV WA is
            // cancelled only if it is still PENDING_DISPATCH; any other incomplete status aborts
            // the swap.
            if (inSwap.getCswFromChe() == null) {
                // Presumably an ItvReceive...
                // AGV swap may have requested cancel of it earlier, but it is here when ASC ILMS run:
                WorkAssignment relWiWa = relatedWi.getWiItvWorkAssignment();
                if (relWiWa != null && relWiWa.isWorkAssignmentIncomplete()) {
                    if (relWiWa.getWorkassignmentStatusEnum() != WaStatusEnum.PENDING_DISPATCH) {
                        inSwap.abortSwap("Unexpected ITV WA on ASC-initiated swap: " + relWiWa.describeWa());
                        return false;
                    } else {
                        cancelPendingWaForChe(relWiWa.getWorkassignmentChe(), "Obsoleted by AGV swap at ASC");
                    }
                }
            } else {
                cancelPendingWaForChe(inSwap.getCswFromChe(), "Obsoleted by AGV swap at ASC");
            }
            // Pending WAs of both CHEs are cancelled before any new WA is pre-dispatched below. A
            // BizViolation therefore aborts the swap before any new WA exists.
            cancelPendingWaForChe(inSwap.getCswToChe(), "Obsoleted by AGV swap at ASC");
        } catch (BizViolation inBizViolation) {
            inSwap.abortSwap("Error cancelling pending WA: " + inBizViolation.getLocalizedMessage());
            return false;
        }

        WorkAssignment newToCheWa;
        if (fromWa != null) {
            // Predispatch new ToCheWa for wisOfFromWa:
            newToCheWa = preDispatchWisToItv(wisOfFromWa, inSwap.getCswToChe(), fromWa.getWorkassignmentMovePurposeEnum(), false);
            LOGGER.info("To request swap for " + inSwap + ", predispatched WIs of \"OldFromWa\" to " + newToCheWa);
        } else {
            // Predispatch new ToCheWa for RelatedWi:
            newToCheWa = preDispatchWisToItv(Collections.singletonList(relatedWi), inSwap.getCswToChe(), WaMovePurposeEnum.ITV_RECEIVE, false);
            LOGGER.info("To request swap for ASC-Initiated " + inSwap + ", predispatched \"RelatedWi\" to " + newToCheWa);
            // TwinTwo receive for ASC swaps maps to AgvRowReceive:
            newToCheWa.updateJobType(CheInstructionTypeEnum.AGV_ROW_RECEIVE);
        }
        inSwap.setCswToCheNewWa(newToCheWa);

        // Predispatch new FromCheWa for wisOfToWa (if Carry Swap):
        if (toWa != null) {
            // In an ASC-initiated swap there is no From CHE to receive the To CHE's WIs. Their
            // intended CHE and preferred transfer fields are cleared instead.
            if (inSwap.getCswFromChe() != null) {
                WorkAssignment newFromCheWa = preDispatchWisToItv(wisOfToWa, inSwap.getCswFromChe(), toWa.getWorkassignmentMovePurposeEnum(), false);
                LOGGER.info("To request swap for " + inSwap + ", predispatched WIs of \"OldToWa\" to " + ControlUtils.describeWaInclWi(newFromCheWa));
                inSwap.setCswFromCheNewWa(newFromCheWa);
            } else {
                for (WorkInstruction wi : wisOfToWa) {
                    LOGGER.info("To request swap for ASC-Initiated " + inSwap + ", cleared IntendedChe and PrefTransferField of " + wi.describeWi());
                    wi.updateIntendedChe(null);
                    getControlManager().resetPrefTransferFields(wi);
                }
            }
        }

        // Old WAs are queued for cancel only after the replacement WAs are set on the swap. The
        // status moves to REQUESTED last.
        if (fromWa != null) {
            enqueueCancelRequest(fromWa, false, "AGV swap at ASC");
        }
        if (toWa != null) {
            enqueueCancelRequest(toWa, false, "AGV swap at ASC");
        }

        inSwap.updateStatus(CheSwapStatusEnum.REQUESTED);
        return true;
    }

    @Nullable
    private static WorkAssignment extractWa(DispatchResult inDispatchResult) {
        // Returns null when there is no result or the result holds no WA gkey, e.g. the empty
        // results returned when nothing was dispatched.
        return (inDispatchResult == null || inDispatchResult.getWorkassignmentGkey() == null) ? null :
                WorkAssignment.hydrate(inDispatchResult.getWorkassignmentGkey());
    }

    /**
     * Similar to attemptLadenItvDispatch() but does not search for the laden candidate WIs; it dispatches the given candidates
     */
    @NotNull
    private DispatchResult dispatchCandidateWisIfItvLaden(Che inItv, List<WorkInstruction> inCandidateWis,
                                                          TransferZoneRedeckingPreference inTransferZoneRedeckingPreference) throws BizViolation {
        // An ITV that already has an active delivery WA gets an empty result and no new WA.
        WorkAssignment activeDeliveryWa = getControlFinder().findActiveWorkAssignmentForChe(inItv, WaMovePurposeEnum.ITV_DELIVER);
        if (activeDeliveryWa != null) {
            LOGGER.warn("dispatchItvIfLaden " + inItv + " resulted in no new WA due to the already active " + ControlUtils.describeWaInclWi(activeDeliveryWa));
            return new DispatchResult();
        }

        // No candidates means the ITV becomes IDLE, an IDLE event is registered, and an empty
        // result is returned.
        if (inCandidateWis.isEmpty()) {
            // Set the Che state to IDLE. Generate the ECEvent.
            getControlManager().advanceCheJobStepState(inItv, (CheJobStepStateEnum) null, CheJobStepStateEnum.IDLE);

            getControlManager().registerEcEvent("IDLE", new Date(), inItv);
            return new DispatchResult();
        }
        // Every candidate is validated before any WA is found or created.
        for (WorkInstruction wi : inCandidateWis) {
            validateMoveStageForLadenDispatch(wi);
        }

        WorkAssignment predispatchedNextWa = preDispatchLadenItv(inItv, inCandidateWis);

        // The pending WA found above may point to other WIs
        // First, make sure that the WI/WA association is correct for downhills
        if (WaMovePurposeEnum.ITV_DELIVER.equals(predispatchedNextWa.getWorkassignmentMovePurposeEnum())) {
            // Candidates are re-pointed to the reused pending WA only for deliveries. Each change
            // is flushed at once so the listing below reads the updated association.
            for (WorkInstruction wi : inCandidateWis) {
                if (!predispatchedNextWa.equals(wi.getWiItvWorkAssignment())) {
                    LOGGER.info("Fixing the WI/WA association " + wi.describeWi() + " to new laden " + predispatchedNextWa.describeWa());
                    wi.updateWiItvWorkAssignment(predispatchedNextWa);
                    _hibernateApi.saveOrUpdate(wi);
                    _hibernateApi.flush();
                }
            }
        }

        // Second, make sure that this new WA does not carry any thing other than inCandidateWis
        for (WorkInstruction wi : ControlUtils.listWisForWa(predispatchedNextWa)) {
            // An existing pending WA may still list WIs that are not candidates. Those are
            // detached by clearing their ITV auto-dispatch fields.
            if (!inCandidateWis.contains(wi)) {
                LOGGER.info("Removing " + wi.describeWi() + " from the " + predispatchedNextWa.describeWa() + " because it is not a candidate for laden dispatch");
                ControlUtils.clearWiItvAutoDispatchFields(wi);
                _hibernateApi.saveOrUpdate(wi);
                _hibernateApi.flush();
            }
        }

        // Order repair is needed only when a delivery WA holds two or more candidates.
        if (predispatchedNextWa.getWorkassignmentMovePurposeEnum() == WaMovePurposeEnum.ITV_DELIVER && inCandidateWis.size() > 1) {
            // Repair the ITV dispatch order of the linked WIs on the WA
            getControlManager().repairItvDispatchOrderForLinkedWis(predispatchedNextWa);
            _hibernateApi.flush();
        }

        return dispatchPendingWorkAssignment(predispatchedNextWa, inTransferZoneRedeckingPreference);
    }

    /**
     * Returns an existing pending WA of the ITV for the candidate WIs, or pre-dispatches a new one.
     */
    private WorkAssignment preDispatchLadenItv(@NotNull Che inItv, @NotNull List<WorkInstruction> inCandidateWis) {
        // Only the first candidate sets the purpose, since both outcomes differ from UNKNOWN. For
        // example, with [carried, not carried] the result is ITV_DELIVER. An empty list leaves
        // UNKNOWN.
        WaMovePurposeEnum waMovePurpose = WaMovePurposeEnum.UNKNOWN;
        for (WorkInstruction wi : inCandidateWis) {
            if (waMovePurpose == WaMovePurposeEnum.UNKNOWN) {
                waMovePurpose = wi.isBeingCarried() ? WaMovePurposeEnum.ITV_DELIVER : WaMovePurposeEnum.ITV_RECEIVE;
            }
        }

        List<WorkAssignment> predispatchedWas = getControlFinder().findWorkAssignmentForCheAndWis(inItv, inCandidateWis, new WaStatusEnum[]{WaStatusEnum.PENDING_DISPATCH}, waMovePurpose);
        // When several pending WAs match, the first one is used and the rest are only logged.
        if (!predispatchedWas.isEmpty()) {
            WorkAssignment predispatchedWa = predispatchedWas.get(0);
            if (predispatchedWas.size() == 1) {
                LOGGER.info("preDispatchLadenItv using existing " + ControlUtils.describeWaInclWi(predispatchedWa));
            } else {
                LOGGER.warn("preDispatchLadenItv found multiple pending WAs for " + inItv.getCheShortName() + " and " +
                        WorkInstruction.listOfWisAsString(inCandidateWis) + ": " + predispatchedWas + ", using " + ControlUtils.describeWaInclWi(predispatchedWa));
            }
            return predispatchedWa;
        }
        // The last argument is true, so the candidates are assigned to the new WA. The swap path
        // passes false.
        return preDispatchWisToItv(inCandidateWis, inItv, waMovePurpose, true);
    }

    @Override
    public WorkAssignment preDispatchWisToItv(@NotNull List<WorkInstruction> inWis, @NotNull Che inItv, @NotNull WaMovePurposeEnum inWaMovePurpose, boolean inAssignWiToWa) {
        WorkAssignment newItvWa = getWorkAssignmentManager().createPendingDispatchWorkAssignment(inItv, inWaMovePurpose);

        for (WorkInstruction wi : inWis) {

            TransferLocationEnum prefTransferLocationAtOrigin;
            QueueServerClass preferableTransferTypeAtOrigin;

            // For receives, the origin preferences come from the unit's preferred transfer
            // location and yard stowage type. Otherwise they come from the WI's preferred location
            // and decking restriction. The destination values always come from the WI.
            if (inWaMovePurpose.equals(WaMovePurposeEnum.ITV_RECEIVE)) {
                prefTransferLocationAtOrigin = wi.getWiUfv().getUfvPreferredTransferLocation();
                preferableTransferTypeAtOrigin = getQueueServerClassFor(wi.getWiUfv().getUfvYardStowageType());
            } else {
                prefTransferLocationAtOrigin = wi.getWiPreferredTransferLocation();
                preferableTransferTypeAtOrigin = getQueueServerClassFor(wi.getWiDeckingRestrict());
            }

            getControlManager().preDispatchUnitMoveToPendingAssignment(wi, newItvWa,
                    AbstractJobExecutionOrderEnum.convertFrom(wi.getWiItvDispatchOrder()),
                    inAssignWiToWa,
                    prefTransferLocationAtOrigin, // From: preferred transfer location at origin
                    preferableTransferTypeAtOrigin, // Preferred CQS type at origin for this purpose
                    wi.getWiPreferredTransferLocation(), // To: preferred transfer location at destination
                    getQueueServerClassFor(wi.getWiDeckingRestrict())); // Preferred CQS type at destination for this purpose
        }

        // Flushes the pre-dispatched WI updates before the job step projection is built for the
        // new WA.
        _hibernateApi.flush();
        getJobStepManager().createOrUpdateJobStepProjection(newItvWa, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_PREDISPATCH);
        return newItvWa;
    }

    /**
     * This pre-dispatch method determines the candidate WIs from the carry.
     * The candidate WIs are then forwarded to a method that may return an existing pending WA
     */
    @Override
    public WorkAssignment preDispatchLadenItv(@NotNull Che inItv) {
        List<WorkInstruction> carriedWiList = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inItv);
        // More than two or zero carried WIs is only logged; pre-dispatch still runs. An empty
        // carry then gives a WA with UNKNOWN purpose.
        if (carriedWiList.isEmpty() || carriedWiList.size() > 2) {
            LOGGER.error("preDispatchLadenItv saw " + carriedWiList.size() + " WIs carried by " + inItv);
        }
        WorkAssignment wa = preDispatchLadenItv(inItv, carriedWiList);
        if (wa != null) {
            LOGGER.info("preDispatchLadenItv found/created " + ControlUtils.describeWaInclWi(wa));
        } else {
            LOGGER.warn("preDispatchLadenItv could not find/create a new WA for " + inItv + " laden with " +
                    WorkInstruction.listOfWisAsString(carriedWiList));
        }
        return wa;
    }

    /**
     * Predicate on WI IN ANY STATE, not just laden.
     * Determines whether this WI should ever be dispatched on AGV.
     */
    private static boolean isWiTypeCandidateForAutoLadenDispatch(WorkInstruction inWi, StringBuilder inOutReason) {
        // The reason builder is cleared on entry, so on false it holds only this check's reason
        // and on true it is empty.
        inOutReason.setLength(0);

        Che itv = inWi.getWiItv();
        if (itv == null) {
            // null ITV on WI is ok
            return true;
        } else if (!itv.isAutomatedChe()) {
            inOutReason.append(itv.getCheShortName() + " non-automated CHE");
            return false;
        } else if (!itv.isItv()) {
            inOutReason.append(itv.getCheShortName() + " non-ITV");
            return false;
        }
        return true;
    }

    /**
     * Part of the predicate that specifies that the WI is carried.
     * Determines whether this WI should be dispatched, presuming fits metadata - driver type & facility
     */
    private static boolean isWiCarryStatusCandidateForLadenDispatch(WorkInstruction inWi, StringBuilder inOutReason) {
        inOutReason.setLength(0);

        if (!inWi.isBeingCarried()) {
            inOutReason.append("not being carried, MoveStage = " + inWi.getWiMoveStage().getName());
            return false;
        }

        // WI is carried. A WA of a move purpose other than ITV_DELIVER is ignored
        WorkAssignment wa = inWi.getWiItvWorkAssignment();
        // A WA of any purpose other than ITV_DELIVER is treated as no WA, so only an active
        // delivery WA blocks dispatch.
        if (wa != null && wa.getWorkassignmentMovePurposeEnum() != WaMovePurposeEnum.ITV_DELIVER) {
            wa = null;
        }
        if (wa != null && wa.hasSomeActiveStatus()) {
            inOutReason.append("already on active " + wa.describeWa());
            return false;
        }

        return true;
    }

    /**
     * The laden dispatch check of whether the actual sequence is actually specified
     * Determines if WI is ready, presuming is already in the carry
     */
    public static boolean isWiReadyForAutoLadenDispatch(WorkInstruction inWi, StringBuilder inOutReason) {
        inOutReason.setLength(0);

        // The actual sequence is required only for WIs that ControlUtils marks as needing it; for
        // others a blank sequence is accepted.
        if (ControlUtils.doesWiRequireActualSeqForLadenDisp(inWi) && inWi.isActualSequenceBlank()) {
            inOutReason.append("actual sequence not set");
            return false;
        }

        return true;
    }

    /**
     * Checks whether the specific WI is ready for laden dispatch: not bypassed or suspended, the previous WI on an
     * auto truck complete, and planned to a vessel, a rail or a yard position accessible by AGV.
     */
    public static boolean isWiReadyForLadenDispatch(WorkInstruction inWi, StringBuilder inOutReasonForLog, StringBuilder inOutReasonForUser) {
        // Both builders are cleared first, so each holds only the first failing reason: one worded
        // for the log, one for the user.
        inOutReasonForLog.setLength(0);
        inOutReasonForUser.setLength(0);

        if (inWi.isBypassed() || inWi.isSuspended()) {
            inOutReasonForLog.append("state " + inWi.getWiSuspendState().getName());
            inOutReasonForUser.append("plan is " + inWi.getWiSuspendState().getName());
            return false;
        }

        // The previous-WI check applies only to a WI carried by an auto truck; a WI with no
        // previous WI passes.
        if (inWi.isBeingCarried()) {
            Che itv = inWi.getMvhsCarryChe();
            if (itv != null && itv.isAutoTruck()) {
                // On a AutoTruck, the WI should not be deemed ready unless the previous WI (if any) has been handled
                WorkInstruction prevWi = inWi.getPreviousWorkInstruction();
                if (prevWi != null && !prevWi.isCarryOrPutComplete()) {
                    inOutReasonForLog.append("previous " + prevWi.describeWiInclDispatchStateInfo() + " is not complete");
                    inOutReasonForUser.append("previous WI not complete");
                    return false;
                }
            }
        }

        LocPosition wiPos = inWi.getWiPosition();
        // Vessel and rail plans are accepted without any of the yard checks below.
        if (wiPos.isVesselPosition() || wiPos.isRailPosition()) {
            return true;
        } else if (!wiPos.isYardPosition()) {
            inOutReasonForLog.append("not a plan to vessel/rail/yard");
            inOutReasonForUser.append("not planned to vessel/rail/yard");
            return false;
        }
        AbstractBin wiBin = wiPos.getPosBin();
        if (wiBin == null) {
            inOutReasonForLog.append("not a plan to bin");
            inOutReasonForUser.append("unexpected type of plan");
            return false;
        }
        // Find the block bin above the planned bin
        AbstractBin blockBin = wiBin.findAncestorBinAtLevel(2L);
        if (blockBin == null) {
            inOutReasonForLog.append(wiBin.getAbnName() + " has no block");
            inOutReasonForUser.append("planned position " + wiBin.getAbnName() + " does not belong to a block");
            return false;
        }
        if (!AbstractBin.isBinInstanceOf(blockBin, AbstractYardBlock.class)) {
            inOutReasonForLog.append(wiBin.getAbnName() + " has no AbstractYardBlock");
            inOutReasonForUser.append("planned position " + wiBin.getAbnName() + " belongs to unexpected type of block");
            return false;
        }
        AbstractYardBlock ayblock = (AbstractYardBlock) HibernateApi.getInstance().downcast(blockBin, AbstractYardBlock.class);
        // A plan into a logical block is accepted only when the position is on the apron.
        if (ayblock.isLogicalBlock()) {
            if (!wiPos.isApron()) {
                inOutReasonForLog.append(ayblock.getAbnName() + " is a logical block");
                inOutReasonForUser.append("planned position " + ayblock.getAbnName() + " is a logical block");
                return false;
            }
        }

        // A yard position passes if an AGV can drive to it or if it is reached through a transfer
        // zone.
        if (!ControlUtils.canAgvDriveToThisPos(wiPos) && !wiPos.requiresTransferZoneAccess()) {
            inOutReasonForLog.append(wiPos + " is not accessible by AGV");
            inOutReasonForUser.append("planned position " + wiPos + " is not accessible by AGV");
            return false;
        }
        return true;
    }

    @Override
    @Nullable
    public WorkAssignment attemptLadenItvDispatch(@NotNull Che inChe) throws BizViolation {
        // Returns null when the attempt produced no WA.
        DispatchResult dr = attemptLadenItvDispatchAndReturnDr(inChe);
        return extractWa(dr);
    }
}
