/*
 * Handles the events an ASC crane reports for its work assignments, including dispatch acceptance,
 * lifting, arrival at a transfer zone, landing, completion, cancellation, rejection and
 * repositioning. Most handlers move the WA status, the WI move stage and the CHE job-step state
 * through expected "from" and "to" pairs via the control manager. They then refresh job-step
 * projections, stamp move-history times and register an EC event at a position taken from the CHE
 * or the WA's WIs. Unordered lifts and landings follow their own path, which relinks or creates
 * WIs, records UFV yard moves and temp-blocks a stack when no single UFV can be resolved. Services
 * are looked up as beans on each call, and the task delegate helper must be injected through its
 * setter before the unordered paths run.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.dispatch.AscRedispatchHandler;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.taskhandlers.ITaskDelegateHelper;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.internationalization.TranslationUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps no state of its own apart from the injected task delegate helper, so every handler works
 * only on the WA, WIs, CHE and UFVs it is given or can look up.
 */
public class AscTasks implements IAscTaskDelegate {

    /**
     * The WA moves SENT to ACCEPTED, its WIs move PLANNED to CARRY_READY, and the CHE moves IDLE
     * to EMPTYTOROW. The event name comes from determineEcEventNameForAscWa in its unladen branch,
     * so it is ERTC for TRANSFER_IN and SPLIT_TRANSFER_IN and ERTP otherwise. That event is
     * registered at the CHE's last known position rather than at a WI position, because
     * determineWiPosForHistoryEvent has no mapping for ERTC or ERTP.
     */
    @Override
    public void processAscMovingToLiftContainer(@NotNull WorkAssignment inWorkAssignment,
                                                @NotNull Date inSourceTime
    ) throws BizViolation {
        Che che = inWorkAssignment.getWorkassignmentChe();
        // A projection is only built at dispatch when the WA already has a WI, so a WA with no WIs
        // is accepted without one.
        if (getControlFinder().isWorkInstructionExistsForWorkAssignment(inWorkAssignment)) {
          getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_DISPATCH);
        }
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED);
        getControlManager().advanceWiMoveStageForWa(inWorkAssignment, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_READY);
        getControlManager().advanceCheJobStepState(che, CheJobStepStateEnum.IDLE, CheJobStepStateEnum.EMPTYTOROW);
        getControlManager().updateHistoryChesForLift(inWorkAssignment);
        String ecEventName = determineEcEventNameForAscWa(inWorkAssignment, false);
        LocPosition cheLastKnownPosition = che.getCheLastKnownLocPos();
        getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, cheLastKnownPosition);
    }

    /**
     * Only the WA status and the CHE state change here: SENT goes to ACCEPTED and IDLE goes to
     * LADENTOROW. No WI stage is touched and no EC event is registered.
     */
    @Override
    public void processAscLadenOrderAccepted(@NotNull final WorkAssignment inWorkAssignment) throws BizViolation {
        Che che = inWorkAssignment.getWorkassignmentChe();
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED);
        getControlManager().advanceCheJobStepState(che, CheJobStepStateEnum.IDLE, CheJobStepStateEnum.LADENTOROW);
    }

    /**
     * Records the crane's raw progress text and its time and changes no state. A null progress is
     * stored as it is.
     */
    @Override
    public void processAscOrderProgressUpdated(@NotNull final WorkAssignment inWorkAssignment,
                                               @Nullable final String inProgress, @NotNull final Date inSourceTime) {
        inWorkAssignment.setWorkassignmentRawStatus(inProgress);
        inWorkAssignment.setWorkassignmentLastRawStatusUpdate(inSourceTime);
    }

    /**
     * The WA is marked COMPLETED before the projection is revised with the source time, so the
     * projection sees the completed status. The CHE then returns to IDLE from LADENTOROW or
     * LADENATROW, and any unacknowledged cancellation-request events for this WA are acknowledged.
     */
    @Override
    public void processAscOrderCompleted(@NotNull final WorkAssignment inWorkAssignment,
                                         @NotNull final Date inSourceTime) throws BizViolation {
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.COMPLETED);
        getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, inSourceTime, JobStepRevisionReasonEnum.WA_COMPLETION);
        updateAscOnOrderCompletion(inWorkAssignment.getWorkassignmentChe(), inWorkAssignment, inSourceTime);
        markAscCancellationServiceEventsAcknowledged(inWorkAssignment.getEntityName(), inWorkAssignment.getWorkassignmentGkey());
    }

    /**
     * Stores the crane's error details on the WA. shouldRedirectAscWi later compares these details
     * with the redirect messages, so a cancel accepted after this call may redirect the WI instead
     * of bypassing it.
     */
    @Override
    public void processAscOrderErrorDetailsUpdated(@NotNull final WorkAssignment inWorkAssignment,
                                                   @Nullable final String inErrorDetails, @NotNull final Date inSourceTime) {
        inWorkAssignment.setWorkassignmentErrorDetails(inErrorDetails);
        inWorkAssignment.setWorkassignmentLastRawStatusUpdate(inSourceTime);
    }

    /**
     * The origin position is not used. The lift is processed with a job-step projection, and only
     * after that is the measured weight applied under the " Container Lifted" label.
     */
    @Override
    public void processAscContainerLifted(
            @NotNull final WorkAssignment inWorkAssignment,
            @Nullable final EciPosition inOriginPosition,
            @Nullable Double inMeasuredWeightKg,
            @NotNull final Date inSourceTime
    ) throws BizViolation {
        processAscContainerLifted(inWorkAssignment, true, inSourceTime);
        ControlUtils.processUpdateUnitGoodsAndCtrWtKgYardMeasured(inWorkAssignment, inMeasuredWeightKg, " Container Lifted");
    }

    /**
     * Same as the weighted variant without the weight update, and the origin position is not used
     * here either.
     */
    @Override
    public void processAscContainerLifted(
            @NotNull final WorkAssignment inWorkAssignment,
            @Nullable final EciPosition inOriginPosition,
            @NotNull final Date inSourceTime
    ) throws BizViolation {
        processAscContainerLifted(inWorkAssignment, true, inSourceTime);
    }

    /**
     * A WI is found or created for each container's origin before the shared lift logic runs, so
     * that the stage advances in processAscContainerLifted have WIs to act on. The job-step
     * projection is skipped for unordered lifts by passing false.
     */
    @Override
    public void processAscContainerLiftedUnordered(@NotNull WorkAssignment inWorkAssignment,
                                                   @NotNull List<YcContainerMoveData> inYcUnorderedContainerMoveData,
                                                   @NotNull Date inSourceTime
    ) throws BizViolation {
        for (YcContainerMoveData ctrMoveData : inYcUnorderedContainerMoveData) {
            findOrCreateWiForUnorderedLift(inWorkAssignment, ctrMoveData.getCtrEciOriginPosition());
        }
        processAscContainerLifted(inWorkAssignment, false, inSourceTime);
    }

    /**
     * Re-sets a WI's CHE WA for laden ASC work assignments, or creates a new WI when an unordered lift is handled by ASC.
     *
     * @param inWorkAssignment ASC WA
     * @param inOriginEciPosition AscSpreader, Block, etc.
     * @throws BizViolation
     */
    private void findOrCreateWiForUnorderedLift(
      @NotNull WorkAssignment inWorkAssignment, @Nullable EciPosition inOriginEciPosition
    ) throws BizViolation {
        // Without an origin there is nothing to locate, so no WI is linked or created.
        if (inOriginEciPosition == null) {
            LOGGER.debug("Origin position is <null>, WI will not be created for " + inWorkAssignment.describeWa());
            return;
        }

        // When the origin is the ASC spreader, the container is already on the crane. Every WI
        // carried by the WA's CHE that is linked to a different WA, or to none, is relinked to
        // this WA, and no new WI is created.
        if (isAscSpreaderPosition(inOriginEciPosition)) {
            List<WorkInstruction> carriedWis = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inWorkAssignment.getWorkassignmentChe());
            LOGGER.debug("Origin position is " + inOriginEciPosition + ", found " + carriedWis + " to be carried by " + inWorkAssignment.getWorkassignmentChe());
            for (WorkInstruction wi : carriedWis) {
                WorkAssignment wiWa = wi.getWiCheWorkAssignment();
                if (!inWorkAssignment.equals(wiWa)) {
                    LOGGER.info("updating CHE WA of " + wi.describeWi() + " from " + (wiWa == null ? "<null>" : wiWa.describeWa()) + " to " + inWorkAssignment.describeWa() + " on processing unordered lift event");
                    wi.updateWiCheWorkAssignment(inWorkAssignment);
                }
            }
            return;
        }

        // The prefix is extended by the UFV lookup with the reason for a failure, and the full
        // text is used as the temp-block reason on the stack.
        StringBuilder stackBlockReason = new StringBuilder("ASC " + inWorkAssignment.describeWa() + ": ");
        // A UFV comes back only when exactly one is found at the origin. With zero or several, the
        // origin stack may be temp-blocked and no WI is created.
        UnitFacilityVisit ufv = findUfvAndTempBlockPositionIfNoneOrTooManyFound(inOriginEciPosition, stackBlockReason);
        if (ufv == null) {
            LOGGER.debug("No UFV found for " + inOriginEciPosition + ", WI will not be created for " + inWorkAssignment.describeWa());
            return;
        }

        LocPosition position = inOriginEciPosition.getLocPosition();
        String stackBlockName = position.getBlockName();
        // Without a block name the origin cannot be treated as a yard stack, so the method stops
        // before creating a WI.
        if (stackBlockName == null) {
            LOGGER.debug("Cannot determine the block name from " + position + ", WI will not be created for " + inWorkAssignment.describeWa());
            return;
        }


        Yard yard = ContextHelper.getThreadYard();
        UnitYardVisit uyv = ufv.getUyvForYard(yard);

        // The incomplete WIs planned from the same location are only logged and do not stop the
        // creation of a new WI.
        List<WorkInstruction> incompleteWisPlannedFromSameLocation = _taskDelegateHelper.findIncompleteWisPlannedFromLocation(uyv, position);

        for(WorkInstruction workInstruction: incompleteWisPlannedFromSameLocation ){
            LogUtils.forceLogAtDebug(LOGGER, "found incomplete wi planned from same location: " + workInstruction.describeWi());
        }

        // The target is a yard position built from the thread yard's bin model with BASIC20 length
        // and no slot. findOrCreate may return a WI that already exists for this UYV and position
        // instead of a new one, and any new WI is put on the background work queue.
        LocPosition stackBlockPos = LocPosition.createYardPosition( yard, yard.getYrdBinModel(), null, EquipBasicLengthEnum.BASIC20, null );
        //Create a WI from [stack_block]->[stack_block]
        WorkInstruction workInstruction = WorkInstruction.findOrCreateWorkInstructionToPosition(uyv, stackBlockPos, WorkQueue.findWorkQueue(WorkQueue.getBackgroundWqName()), null);
        // The WI is linked to this WA and its dispatch fields are pointed at the WA's CHE, so that
        // later lift and land events for the WA find it through the WA.
        workInstruction.updateWiCheWorkAssignment(inWorkAssignment);
        getControlDispatcher().updateWorkInstructionDispatchFields(workInstruction, inWorkAssignment.getWorkassignmentChe(),null);

        LOGGER.info("Created a "+workInstruction.describeWi()+", and linked it to " + inWorkAssignment.describeWa());
        // Flushing writes the new or relinked WI to the database, so queries run later in the same
        // session, such as the WI lookups in processAscContainerLifted, can see it.
        HibernateApi.getInstance().flush();
    }



    /**
     * The WA status is pulled back to at most ACCEPTED and the CHE moves EMPTYTOROW to EMPTYATROW.
     * The ERAC event is placed at the first WI's from-position, and TP occupancy starts there with
     * the flag set to true, whereas the laden variant passes false.
     */
    @Override
    public void processAscAtTzUnladen(
            @NotNull final WorkAssignment inWorkAssignment,
            @NotNull final Date inSourceTime
    ) throws BizViolation {
        Che che = inWorkAssignment.getWorkassignmentChe();
        getControlManager().ensureWorkAssignmentStatusAtMost(inWorkAssignment, WaStatusEnum.ACCEPTED);
        getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, inSourceTime, JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);
        getControlManager().advanceCheJobStepState(
                che, CheJobStepStateEnum.EMPTYTOROW, CheJobStepStateEnum.EMPTYATROW
        );
        final String ecEventName = "ERAC";
        // The position is null only when the WA has no WIs, and that case is logged as an error.
        // If WIs exist but none of them yields a position, getCheLastKnownPosForHistoryEvents
        // throws a BizFailure instead of returning.
        LocPosition locPos = getCheLastKnownPosForHistoryEvents(ecEventName, inWorkAssignment);
        getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, locPos);
        // register TP occupancy for this CHE at this position
        if (locPos != null) {
            getControlManager().registerTpOccupancyBegin(locPos, che, true, ecEventName);
        }
        getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_T_Z_ARRIVAL_TIME, inSourceTime);
        getControlManager().updateWiMoveHistoryTimeField(
                inWorkAssignment, MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY, inSourceTime
        );
    }

    /**
     * This mirrors the unladen arrival with the laden states LADENTOROW to LADENATROW. LRAC uses
     * the WI's to-position, and carry-complete and put-ready times are stamped as well as the
     * arrival time.
     */
    @Override
    public void processAscAtTzLaden(
            @NotNull final WorkAssignment inWorkAssignment,
            @NotNull final Date inSourceTime
    ) throws BizViolation {
        Che che = inWorkAssignment.getWorkassignmentChe();
        getControlManager().ensureWorkAssignmentStatusAtMost(inWorkAssignment, WaStatusEnum.ACCEPTED);
        getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, inSourceTime, JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);
        getControlManager().advanceCheJobStepState(
                che, CheJobStepStateEnum.LADENTOROW, CheJobStepStateEnum.LADENATROW
        );
        final String ecEventName = "LRAC";
        LocPosition locPos = getCheLastKnownPosForHistoryEvents(ecEventName, inWorkAssignment);
        getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, locPos);
        // register TP occupancy for this CHE at this position
        if (locPos != null) {
            getControlManager().registerTpOccupancyBegin(locPos, che, false, ecEventName);
        }
        getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_T_Z_ARRIVAL_TIME, inSourceTime);
        getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_CARRY_COMPLETE, inSourceTime);
        getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, inSourceTime);
    }

    /**
     * The explicit Double cast selects the weighted single-container overload rather than the list
     * overload.
     */
    @Override
    public void processAscContainerLanded(@NotNull final WorkAssignment inWorkAssignment,
                                          final EciPosition inActualEciPos, @NotNull final Date inSourceTime
    ) throws BizViolation {
        processAscContainerLanded(inWorkAssignment, inActualEciPos, inSourceTime, (Double)null);
    }

    @Override
    public void processAscContainerLanded(@NotNull final WorkAssignment inWorkAssignment,
                                          final EciPosition inActualEciPos,
                                          @NotNull final Date inSourceTime,
                                          @Nullable Double inMeasuredWeightKg
    ) throws BizViolation {
        // build the list of ctr landed params from the first work instruction and call the main method;
        // multiple WIs are logged as an error, since only the first one is handled here.
        List<YcContainerMoveData> containerLandedParams = new ArrayList<YcContainerMoveData>();
        // Only the first WI is turned into move data; any others are logged and not processed.
        // With no WIs the list passed on is empty, yet the main overload still records put time,
        // updates the CHE position and registers CMPL.
        List<WorkInstruction> wis = ControlUtils.listWisForWa(inWorkAssignment);
        if( wis.size() > 1 ) {
            LOGGER.error("Incorrect processAscContainerLanded invoked with " + wis.size() + " work instructions, for multiple work instructions use the method processAscContainerLanded that takes YcContainerMoveData as input");
        }
        if(!wis.isEmpty()) {
            YcContainerMoveData params = new YcContainerMoveData();
            WorkInstruction wi = wis.get(0);
            UnitFacilityVisit ufv = wi.getWiUfv();
            // The container id is taken from the WI's UFV primary equipment id, and the WI is
            // attached directly, so the per-container step never has to look the WI up by id.
            params.setCtrId(ufv.getPrimaryEqId());
            params.setCtrEciActualPosition(inActualEciPos);
            params.setMeasuredWeightKg(inMeasuredWeightKg);
            params.setWi(wi);
            containerLandedParams.add(params);
        }
        processAscContainerLanded(inWorkAssignment, inActualEciPos, inSourceTime, containerLandedParams);
    }

    /**
     * The WA is completed before the per-container landings are processed. After that the CHE's
     * last known position is set from the actual position, unless that position is null or the
     * spreader. Finally the CHE returns to IDLE, followed by the IDLE event and a CMPL event at
     * that position, which may be null.
     */
    @Override
    public void processUnorderedAscOrderCompleted(@NotNull WorkAssignment inWorkAssignment,
                                                  @Nullable EciPosition inActualEciPos,
                                                  @NotNull Date inSourceTime,
                                                  @NotNull List<YcContainerMoveData> inYcUnorderedContainerMoveData
    ) throws BizViolation {
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.COMPLETED);
        for (YcContainerMoveData moveData : inYcUnorderedContainerMoveData) {
            processAscLandedUnordered(inWorkAssignment, inSourceTime, moveData);
        }
        LocPosition actualLocPos = getActualLocPositionAndUpdateChe(inWorkAssignment.getWorkassignmentChe(), inActualEciPos);
        updateAscOnUnorderedCompletion(inWorkAssignment.getWorkassignmentChe(), actualLocPos, inWorkAssignment, inSourceTime);
    }

    /**
     * Per container, nothing happens when the actual position is null or is the spreader, since in
     * both cases the container has not been grounded. Otherwise the put time is recorded and the
     * WI position may be moved. The UFV move is then recorded along the spreader path or the block
     * path, chosen by the origin.
     */
    private void processAscLandedUnordered(@NotNull WorkAssignment inWorkAssignment,
                                           @NotNull Date inSourceTime,
                                           @NotNull YcContainerMoveData inYcUnorderedContainerMoveData
    ) throws BizViolation {
        EciPosition originEciPos = inYcUnorderedContainerMoveData.getCtrEciOriginPosition();
        EciPosition actualEciPos = inYcUnorderedContainerMoveData.getCtrEciActualPosition();
        if(actualEciPos == null){
            return;
        }

        if (!isAscSpreaderPosition(actualEciPos)) {
            WorkInstruction wi = inYcUnorderedContainerMoveData.getWi();
            if (wi != null) {
                getControlManager().updateWiMoveHistoryTimeField(Collections.singletonList(inYcUnorderedContainerMoveData.getWi()), MovesField.MVHS_TIME_PUT, inWorkAssignment.getWorkassignmentMovePurposeEnum(), inSourceTime);
            }
            LocPosition actualLocPos = actualEciPos.getLocPosition();
            updateUnorderedWiPosition(actualLocPos, inYcUnorderedContainerMoveData);
            StringBuilder stackBlockReason = new StringBuilder("ASC " + inWorkAssignment.describeWa() + ": ");
            // The UFV key is taken from the linked WI, so the block path can hydrate the UFV
            // directly instead of searching the origin position.
            Long ufvGkey = wi != null ? inYcUnorderedContainerMoveData.getWi().getWiUfv().getUfvGkey() : null;
            UnitFacilityVisit ufv = null;

            // A spreader origin means the container was carried in from an earlier lift. Any other
            // origin means it was lifted and landed within this order.
            if (isAscSpreaderPosition(originEciPos)) {
                ufv = recordUnorderedUfvMoveFromAscSpreader(inWorkAssignment, inYcUnorderedContainerMoveData, stackBlockReason);
            } else {
                ufv = recordUnorderedUfvMoveFromAscBlock(originEciPos, actualLocPos, ufvGkey, stackBlockReason);
            }

            // Update measured container weight in KG for the specific ASC container landed.
            if(ufv != null) {
                ControlUtils.processUpdateUnitGoodsAndCtrWtKgYardMeasured(ufv, inYcUnorderedContainerMoveData.getMeasuredWeightKg(), " Container Landed");
            } else if (actualEciPos.isTypeBinBacked() && actualLocPos.getPosBin() != null) {
                StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), actualLocPos.getPosBin(), stackBlockReason.toString());
            } else {
                LOGGER.warn("undetermined UFV in processAscLandedUnordered(" + originEciPos + ", " + actualEciPos + "), but no final position for temp-blocking, " + inWorkAssignment.describeWa());
            }
        }
    }

    /**
     * Moves the WI's planned position to where the container actually landed, but only when the WI
     * targets a yard position whose bin is not a YardStack. It also requires that no other
     * incomplete WI, apart from this one, is planned to that same position.
     */
    private void updateUnorderedWiPosition(@Nullable LocPosition inActualPos,
                                           @NotNull YcContainerMoveData inYcContainerMoveData
    ) {
        if (inActualPos == null) {
            LOGGER.debug("Actual position is null, not updating unordered WI position.");
            return;
        }

        WorkInstruction wi = inYcContainerMoveData.getWi();
        // When the move data has no WI, the helper is queried with a null UYV and a null key in
        // the exclusion list, and the result is only logged.
        UnitYardVisit uyv = wi == null ? null : wi.getWiUyv();
        Long wiGkey = wi != null ? wi.getWiGkey() : null;

        List<WorkInstruction> wisPlannedToSamePos =
                _taskDelegateHelper.findIncompleteWisPlannedToLocationNotLinkedToWa(uyv, Collections.singletonList(wiGkey), inActualPos);

        for (WorkInstruction wiPlannedToSamePos : wisPlannedToSamePos) {
            LogUtils.forceLogAtDebug(LOGGER, "additional wi planned to same location: " + wiPlannedToSamePos.describeWi());
        }

        // only WIs planned to a yard location are updated
        if (wi == null || wi.getWiToPosition() == null || !LocTypeEnum.YARD.equals(wi.getWiToPosition().getPosLocType())) {
            return;
        }
        // A to-bin that is a YardStack is left as planned. Only other bin types are overwritten,
        // and only when the actual position is free of other planned WIs.
        if (!AbstractBin.isBinInstanceOf(wi.getWiToPosition().getPosBin(), YardStack.class)) {
            if (wisPlannedToSamePos.isEmpty()) {
                wi.updateWiPosition(inActualPos);
            }
        }
    }

    /**
     * Resolves the UFV for a container that was carried on the spreader. The spreader must map to
     * the same CHE as the WA, the WA must have WIs, and the move data must carry a WI. Each
     * failure appends a reason and returns null, which makes the caller temp-block the landing
     * stack.
     */
    private UnitFacilityVisit recordUnorderedUfvMoveFromAscSpreader(
        @NotNull WorkAssignment inWorkAssignment,
        @NotNull YcContainerMoveData inYcContainerMoveData,
        @NotNull StringBuilder inOutStackBlockReason
    ) throws BizViolation {
        EciPosition originEciPos = inYcContainerMoveData.getCtrEciOriginPosition();
        EciPosition actualEciPos = inYcContainerMoveData.getCtrEciActualPosition();

        Che eciPosChe = originEciPos.findRepresentativeChe();
        if(eciPosChe == null){
            inOutStackBlockReason.append("could not determine the ASC from spreader pos. " + originEciPos );
            return null;
        }

        Che waChe = inWorkAssignment.getWorkassignmentChe();
        if(!eciPosChe.equals(waChe)){
            inOutStackBlockReason.append("unmatching ASC " + eciPosChe + " from spreader pos. " + originEciPos );
            return null;
        }

        List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(inWorkAssignment);

        WorkInstruction wi = inYcContainerMoveData.getWi();
        if(!wis.isEmpty() && wi != null) {
            // With more than two WIs on the WA, the carried container is not resolved and the
            // stack is temp-blocked instead.
            if (wis.size()>2) {
                inOutStackBlockReason.append("too many WIs carried by ASC: " + WorkInstruction.listOfWisAsString(wis));
                return null;
            }

            UnitFacilityVisit ufv = wi.getWiUfv();
            LocPosition actualLocPos = actualEciPos != null ? actualEciPos.getLocPosition() : null;
            // Example: a WI positioned in block A lands in block B while CARRY_UNDERWAY on an
            // UNAVAIL CHE. The WI is reverted to PLANNED and only the UFV is moved to block B. In
            // any other case, including a null actual position, the WI is recorded PUT_COMPLETE at
            // the actual position.
            boolean groundedSomewhereElse = actualLocPos != null && !actualLocPos.isSameBlock(wi.getWiPosition());
            if (groundedSomewhereElse && wi.getWiMoveStage().equals(WiMoveStageEnum.CARRY_UNDERWAY) && waChe.getCheStatusEnum().equals(CheStatusEnum.UNAVAIL)) {
              // the CTR landed somewhere else: revert its WI to PLANNED and move its UFV to the actual position
              ControlUtils.revertWorkInstructionToPlanned(wi, false, true);
              getControlManager().recordUfvYardMove(actualLocPos, ufv);
            } else {
              getControlManager().recordWiYardMove(wi, WiMoveStageEnum.PUT_COMPLETE, actualLocPos);
            }

            return ufv;
        }
        inOutStackBlockReason.append("no WIs carried by ASC");
        return null;
    }

    /**
     * Resolves the UFV for a container lifted and landed within the block. The UFV comes from the
     * WI's key when one is given; otherwise the origin is searched, which may temp-block it, and a
     * null origin leaves the UFV unresolved. The UFV is then moved to the actual position.
     */
    private UnitFacilityVisit recordUnorderedUfvMoveFromAscBlock(@Nullable EciPosition inOriginEciPos,
                                                                 @NotNull LocPosition inActualLocPos,
                                                                 @Nullable Long inUfvGkey,
                                                                 @NotNull StringBuilder inOutStackBlockReason
    ) throws BizViolation {
        UnitFacilityVisit ufv = null;
        if(inUfvGkey != null) {
            ufv = UnitFacilityVisit.hydrate(inUfvGkey);
        } else if (inOriginEciPos != null) {
            ufv = findUfvAndTempBlockPositionIfNoneOrTooManyFound(inOriginEciPos, inOutStackBlockReason);
        }

        if (ufv != null) {
            // When the actual position has no orientation, take it from the UFV's last known position if available.
            if(StringUtils.isEmpty(inActualLocPos.getPosOrientation())){
                LocPosition oldPosition = ufv.getUfvLastKnownPosition();
                if( StringUtils.isEmpty(oldPosition.getPosOrientation())){
                    LOGGER.warn("ufv lastknown position orientation is null, ufv doordirection will be unknown upon move completion " + ufv);
                    getControlManager().recordUfvYardMove(inActualLocPos, ufv);
                }else {
                    LOGGER.warn("Planned position orientation is null for ufv " + ufv + " updating position orientation from ufv's LastKnown Position's orientation " + oldPosition.getPosOrientation());
                    LocPosition finalPosWithOrientation = LocPosition.createLocPosition(inActualLocPos.getPosLocType(), inActualLocPos.getPosLocId(), inActualLocPos.getPosLocGkey(), inActualLocPos.getPosSlot(), oldPosition.getPosOrientation());
                    getControlManager().recordUfvYardMove(finalPosWithOrientation, ufv);
                }
            }else {
                getControlManager().recordUfvYardMove(inActualLocPos, ufv);
            }
        }
        return ufv;
    }

    @Nullable
    private UnitFacilityVisit findUfvAndTempBlockPositionIfNoneOrTooManyFound(@Nullable EciPosition inEciPosition,
                                                                              @NotNull StringBuilder inOutStackBlockReason) {
        // A null position or one with UNKNOWN type is rejected without appending a reason and
        // without temp-blocking.
        if(inEciPosition == null || LocTypeEnum.UNKNOWN.equals(inEciPosition.getLocPosition().getPosLocType())){
            LOGGER.warn("Position (" + inEciPosition +"), is invalid to find UFV");
            return null;
        }

        List<UnitFacilityVisit> ufvList = getUnitFinder().findAllUfvByPosition(inEciPosition.getLocPosition(), true);

        // Exactly one UFV is the only success case. Zero or several append a reason and fall
        // through to the temp-block below, which needs a bin-backed position with a bin and
        // otherwise only logs a warning.
        if (ufvList.isEmpty()) {
            inOutStackBlockReason.append("no UFVs found at " + inEciPosition);
        } else if (ufvList.size() > 1) {
            inOutStackBlockReason.append("too many UFVs found at " + inEciPosition + ": " + ufvList);
        } else {
            return ufvList.get(0);
        }
        if (inEciPosition.isTypeBinBacked() && inEciPosition.getLocPosition().getPosBin() != null) {
            StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), inEciPosition.getLocPosition().getPosBin(), inOutStackBlockReason.toString());
        } else {
            LOGGER.warn("Cannot find any UFV, invalid position " + inEciPosition + "for temp-blocking, " + inOutStackBlockReason);
        }
        return null;
    }

    @Override
    public void processAscRequestCancel(@NotNull final WorkAssignment inWorkAssignment,
                                        @Nullable final String inReason) throws BizViolation {
        // Passes the crane's cancel request on to the dispatcher with its reason; no WI or CHE
        // state is changed here.
        getControlDispatcher().requestDispatchCancel(inWorkAssignment, inReason);
    }

    @Override
    public void processAscCancelAccepted(
            @NotNull final WorkAssignment inWorkAssignment,
            @Nullable final String inReason,
            @NotNull final Date inSourceTime
    ) throws BizViolation {
        Che che = inWorkAssignment.getWorkassignmentChe();
        // The WIs to reset are collected before cancelDispatch runs, so the list reflects the WA's
        // links at the time the cancel arrived.
        List<WorkInstruction> wisToReset = ControlUtils.listWisForWaAbortRejectOrCancel(inWorkAssignment);
        getControlDispatcher().cancelDispatch(inWorkAssignment, inReason, inSourceTime);
        // A laden WA cancelled with one of the redirect reasons has its carried WI redispatched.
        // Any other cancel bypasses the WA's incomplete WIs on the CHE.
        if (shouldRedirectAscWi(inWorkAssignment)) {
            redirectAscWiIfLaden(inWorkAssignment, wisToReset);
        } else {
            getControlManager().systemBypassIncompleteWis(che, wisToReset);
        }
        markAscCancellationServiceEventsAcknowledged(inWorkAssignment.getEntityName(), inWorkAssignment.getWorkassignmentGkey());
    }

    /**
     * Looks up unacknowledged events of the single type ASC_CANCELLATION_REQUEST_SENT that relate
     * to the given entity and key, and marks each one acknowledged. It is called both when an
     * order completes and when a cancel is accepted.
     */
    public void markAscCancellationServiceEventsAcknowledged(String inRelatedEntityCls, Serializable inRelatedEntityGkey) {
        List<Long> inEventTypeGkeys = Arrays.asList(EventType.resolveIEventType(EventEnum.ASC_CANCELLATION_REQUEST_SENT).getEvnttypeGkey());
        List<Event> events = ControlUtils.getServicesFinder().findUnacknowledgedEventByRelatedEntity(inRelatedEntityCls, inRelatedEntityGkey, inEventTypeGkeys);
        if (!events.isEmpty()) {
            for (Event event : events) {
                event.updateEventAcknowledged("Via Workflows");
            }
            LOGGER.debug("Service event for accept/reject ASC cancellation request is acknowledged as: " + inRelatedEntityCls + ":" + inRelatedEntityGkey);
        }
    }

    @Override
    public void processAscOrderRejected(@NotNull final WorkAssignment inWorkAssignment,
                                        @NotNull final Date inSourceTime,
                                        @Nullable final String inReason) throws BizViolation {
        // The Double cast selects the weighted overload, so a reject without a weight goes through
        // the same path with a null weight.
        processAscOrderRejected(inWorkAssignment, inSourceTime, inReason, (Double) null);
    }

    @Override
    public void processAscOrderRejected(@NotNull final WorkAssignment inWorkAssignment,
                                        @NotNull final Date inSourceTime,
                                        @Nullable final String inReason, @Nullable
                                        final Double inMeasuredWeightKg) throws BizViolation {
        Che che = inWorkAssignment.getWorkassignmentChe();
        String rejectReason = inReason;
        // Without a reason from the crane, the default rejection detail is translated for the
        // thread's user context.
        if (rejectReason == null) {
            MessageTranslator translator = TranslationUtils.getTranslationContext(ContextHelper.getThreadUserContext()).getMessageTranslator();
            rejectReason = translator.getMessage(ControlPropertyKeys.DEFAULT_WORK_ASSIGNMENT_REJECTION_DETAIL);
        }

        getControlDispatcher().rejectDispatch(inWorkAssignment, rejectReason);
        ControlUtils.processUpdateUnitGoodsAndCtrWtKgYardMeasured(inWorkAssignment, inMeasuredWeightKg, " AscOrderRejected");

        // The WIs are listed after the dispatch is rejected, then bypassed and rolled back in that
        // order, before the drive instruction is cancelled and ABRJ is registered at the CHE's
        // last known position.
        List<WorkInstruction> wisToReset = ControlUtils.listWisForWaAbortRejectOrCancel(inWorkAssignment);
        getControlManager().systemBypassIncompleteWis(che, wisToReset);
        getControlManager().rollBackDispatchedWisIfSafe(che, wisToReset);
        getControlManager().cancelDriveInstruction(inWorkAssignment);
        getControlManager().registerEcEvent("ABRJ", inSourceTime, inWorkAssignment, che.getCheLastKnownLocPos());
    }

    @Override
    public void processAscReposComplete(@NotNull WorkAssignment inWorkAssignment,
                                        @NotNull Date inSourceTime) throws BizViolation {
        Che che = inWorkAssignment.getWorkassignmentChe();
        // The CHE's position and time are set from the WA's drive instruction and the event source
        // time before the state changes. The drive instruction goes UNDERWAY to COMPLETE, the WA
        // goes ACCEPTED to COMPLETED, and the CHE goes REPOSITIONING to IDLE. CMPL is registered
        // at the destination.
        LocPosition destination = DriveInstruction.findBy(inWorkAssignment).getDiPosition();
        che.setCheLastKnownLocPos(destination);
        che.setCheLastTime(inSourceTime);
        List<CheJobStepStateEnum> expectedJobSteps = Arrays.asList(CheJobStepStateEnum.REPOSITIONING);
        getControlManager().advanceDiStatusForWa(inWorkAssignment, DriveInstructionStatusEnum.UNDERWAY, DriveInstructionStatusEnum.COMPLETE);
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.COMPLETED);
        getControlManager().advanceCheJobStepState(che, expectedJobSteps, CheJobStepStateEnum.IDLE);
        getControlManager().registerEcEvent("CMPL", inSourceTime, inWorkAssignment, destination);
    }

    @Override
    public void processAscTravelToRepos(WorkAssignment inWorkAssignment, Date inSourceTime) throws BizViolation {
        Che che = inWorkAssignment.getWorkassignmentChe();
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED);
        // The CHE's last time is stamped with the current time rather than the event source time.
        // The CHE then moves IDLE to REPOSITIONING and the drive instruction PLANNED to UNDERWAY,
        // and RPSN is registered at the CHE's last known position.
        che.setCheLastTime(ArgoUtils.timeNow());
        List<CheJobStepStateEnum> expectedJobSteps = Arrays.asList(CheJobStepStateEnum.IDLE);
        getControlManager().advanceCheJobStepState(che, expectedJobSteps, CheJobStepStateEnum.REPOSITIONING);
        getControlManager().advanceDiStatusForWa(inWorkAssignment, DriveInstructionStatusEnum.PLANNED, DriveInstructionStatusEnum.UNDERWAY);
        final String ecEventName = "RPSN";
        LocPosition locPos = che.getCheLastKnownLocPos();
        getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, locPos);
    }

    @NotNull
    private IControlManager getControlManager() {
        // Each getter looks up its bean on every call and keeps nothing, so handlers always use
        // whatever bean is current.
        return (IControlManager) Roastery.getBean("controlManager");
    }

    @NotNull
    private IControlDispatcher getControlDispatcher() {
        return (IControlDispatcher) Roastery.getBean("controlDispatcher");
    }

    @NotNull
    private IControlFinder getControlFinder() {
        return (IControlFinder) Roastery.getBean("controlFinder");
    }

    @NotNull
    private UnitFinder getUnitFinder() {
        return (UnitFinder) Roastery.getBean("unitFinder");
    }

    @NotNull
    private IJobStepManager getJobStepManager() {
        return (IJobStepManager) Roastery.getBean("jobStepManager");
    }

    private void logWarningIfPluggedInReeferLifted(@NotNull WorkAssignment inWorkAssignment) {
        // Only logs a warning for each WI on the WA whose unit is a plugged reefer; nothing is
        // changed.
        for (WorkInstruction ascWi : ControlUtils.listWisForWa(inWorkAssignment)) {
            Unit unit = ascWi.getWiUfv().getUfvUnit();
            if (unit.isReeferPlugged()) {
                LOGGER.warn("ASC has lifted a plugged in " + ascWi.describeWi() + ", wantsToBePowered = " + unit.getUnitWantPowered());
            }
        }
    }

    /**
     * Checks whether more than one WI is still being carried on the ITV delivery WAs that feed inWorkAssignment.
     */
    private boolean hasMoreWisArrivingOnSameItvDeliveryWa(@NotNull WorkAssignment inWorkAssignment) {
        // Example: an ASC WA with one WI whose previous WI sits on an ITV_DELIVER WA that still
        // carries two WIs gives a count of 2 and returns true. The count adds up across all ASC
        // WIs, so each ASC WI pointing at the same ITV WA adds that WA's carried WIs again.
        int wiCount = 0;
        for (WorkInstruction ascWi : ControlUtils.listWisForWa(inWorkAssignment)) {
            // look for WI from a prior ITV delivery WA
            WorkInstruction itvWi = ascWi.getPreviousWorkInstruction();
            if (itvWi == null) {
                continue;
            }

            WorkAssignment itvWa = itvWi.getWiItvWorkAssignment();
            if (itvWa == null || itvWa.getWorkassignmentMovePurposeEnum() != WaMovePurposeEnum.ITV_DELIVER) {
                continue;
            }

            for (WorkInstruction ahtWi : ControlUtils.listWisForWa(itvWa)) {
                // count all the wis still being carried, regardless of what we expect the stage to be
                if (ahtWi.isBeingCarried()) {
                    wiCount++;
                }
            }
        }
        return wiCount > 1;
    }

    private void processAscContainerLifted(@NotNull WorkAssignment inWorkAssignment,
                                           boolean inHandleJobStepProjection,
                                           @NotNull Date inSourceTime) throws BizViolation {
        // The order matters. The WA is capped at ACCEPTED, earlier WIs may be completed, the WIs
        // advance CARRY_READY to CARRY_UNDERWAY, and the CHE moves from EMPTYTOROW or EMPTYATROW
        // to LADENTOROW. Only after that are the LRTC or LRTP event, the fetch time and the
        // occupancy end recorded.
        logWarningIfPluggedInReeferLifted(inWorkAssignment);
        Che che = inWorkAssignment.getWorkassignmentChe();
        getControlManager().ensureWorkAssignmentStatusAtMost(inWorkAssignment, WaStatusEnum.ACCEPTED);

        // complete any incomplete previous WIs when more WIs arrive on the same ITV delivery WA
        if (hasMoreWisArrivingOnSameItvDeliveryWa(inWorkAssignment)) {
            getControlManager().recordWaYardMoveForAnyIncompletePrevWis(inWorkAssignment, WiMoveStageEnum.PUT_COMPLETE);
        }

        getControlManager().advanceWiMoveStageForWa(inWorkAssignment, WiMoveStageEnum.CARRY_READY, WiMoveStageEnum.CARRY_UNDERWAY);
        if (inHandleJobStepProjection) {
          getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);
        }
        getControlManager().advanceCheJobStepState(che, Arrays.asList(CheJobStepStateEnum.EMPTYTOROW, CheJobStepStateEnum.EMPTYATROW), CheJobStepStateEnum.LADENTOROW);
        getControlManager().updateHistoryChesForLift(inWorkAssignment);
        final String ecEventName = determineEcEventNameForAscWa(inWorkAssignment, true);
        // For LRTC and LRTP the position is the first WI's from-position. It is null only when the
        // WA has no WIs, in which case the event is registered without a position and no occupancy
        // end is recorded.
        LocPosition locPos = getCheLastKnownPosForHistoryEvents(ecEventName, inWorkAssignment);
        getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, locPos);
        getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_FETCH, inSourceTime);
        if (locPos != null) {
            // deregister occupancy
            getControlManager().registerTpOccupancyEnd(locPos, che, ecEventName);
        }
        ControlUtils.handleUtrOtrInteractionsForAscContainerLifted(inWorkAssignment);
        // The UTR/OTR handling and the move-completion update run last, after every stage, state
        // and history change for the lift is in place.
        getControlManager().updateWiToN4MoveCompletionForWa(inWorkAssignment);
    }

    @Nullable
    private static LocPosition getActualLocPositionAndUpdateChe(@NotNull final Che inChe, final EciPosition inActualEciPos) {
        LocPosition actualLocPos = null;
        if (inActualEciPos != null && !isAscSpreaderPosition(inActualEciPos)) {
            actualLocPos = inActualEciPos.getLocPosition();
            inChe.setCheLastKnownLocPos(actualLocPos);
            return actualLocPos;
        }
        LOGGER.debug("Not updating last known pos of " + inChe + " with " + inActualEciPos);
        return null;
    }

    /**
     * Returns the CHE to IDLE from either laden state and registers IDLE through the CHE-only
     * overload, so that event carries no WA or position.
     */
    private void updateAscOnOrderCompletion(@NotNull final Che inChe, @NotNull final WorkAssignment inWorkAssignment, @NotNull final Date inSourceTime) throws BizViolation {
        getControlManager().advanceCheJobStepState(inChe, Arrays.asList(CheJobStepStateEnum.LADENTOROW, CheJobStepStateEnum.LADENATROW), CheJobStepStateEnum.IDLE);
        getControlManager().updateHistoryChesForLift(inWorkAssignment);
        getControlManager().registerEcEvent("IDLE", inSourceTime, inChe);
    }

    /**
     * Adds a CMPL event for the WA at the final position, which may be null, after the normal
     * completion steps.
     */
    private void updateAscOnUnorderedCompletion(Che inWorkassignmentChe, @Nullable LocPosition inFinalPos, WorkAssignment inWorkAssignment, Date inSourceTime) throws BizViolation {
        updateAscOnOrderCompletion(inWorkassignmentChe, inWorkAssignment, inSourceTime);
        getControlManager().registerEcEvent("CMPL", inSourceTime, inWorkAssignment, inFinalPos);
    }

    /**
     * Returns true only when a cancel was actually queued. That needs an actual position that is a
     * transfer-zone rack, a first ASC WI whose to-bin lies in a different TZ lane, and an ITV WA
     * on that WI's next WI that is in an active status. Example: planned lane 1, landed in lane 2,
     * ITV WA active, so the cancel is enqueued and true is returned.
     */
    private boolean requestAhtCancelIfCtrLandedAtDiffLane(
            @NotNull final WorkAssignment inAscWa, @Nullable final LocPosition inActualTpPos
    ) throws BizViolation {
        boolean ahtWaCancelRequested = false;
        if (inActualTpPos != null && inActualTpPos.isTransferZone() && inActualTpPos.isRack()) {
            List<WorkInstruction> ascWiList = ControlUtils.listWisForWa(inAscWa);
            if (ascWiList.isEmpty()) {
                return false;
            }
            WorkInstruction ascWi = ascWiList.get(0);
            LocPosition ascWiPos = ascWi != null ? ascWi.getWiToPosition() : null;
            if (ascWiPos != null && ascWiPos.getPosBin() != null) {
                boolean ctrLandedAtDiffLane = !YardStack.isStackInSameTzLane(inActualTpPos.getPosBin().getAbnGkey(), ascWiPos.getPosBin().getAbnGkey());
                if (ctrLandedAtDiffLane) {
                    String message = String.format("Container landed to a different TP than the planned one; crane WA = %s, actual position = %s, crane WI = %s", inAscWa.describeWa(), inActualTpPos, ascWi.describeWi());
                    LOGGER.warn(message);
                    WorkInstruction carryWi = ascWi.getNextWorkInstruction();
                    WorkAssignment itvWa = carryWi != null ? carryWi.getWiItvWorkAssignment() : null;
                    if (itvWa != null && WorkAssignment.hasSomeActiveStatus(itvWa.getWorkassignmentStatusEnum())) {
                        LOGGER.warn("Asc landed container in different TP than the planned one; requesting to cancel the related Itv Wa=" + itvWa.describeWa());
                        getControlDispatcher().enqueueCancelRequest(itvWa, false, "Asc landed container to different TP");
                        ahtWaCancelRequested = true;
                    }
                }
                return ahtWaCancelRequested;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void advanceNextWiToCarryUnderwayIfLandedOnAgv(@Nullable LocPosition inFinalPosition, @NotNull WorkAssignment inWorkAssignment) {
        // A null final position does not return early and is handled like a non-rack transfer-zone
        // position. A non-null position must be in the transfer zone and not a rack, otherwise
        // nothing is advanced.
        if (inFinalPosition != null) {
            if (inFinalPosition.isTransferZone() && !inFinalPosition.isRack()) {
                // landed on a transfer zone position that is not a rack, so continue
            } else
                return;
        }

        // For each ASC WI whose next WI belongs to an ITV WA driven by an AGV or auto truck, that
        // next WI moves PLANNED to CARRY_UNDERWAY and its history CHE is set for the carry. WIs
        // with no next WI, no ITV WA or another CHE type are skipped.
        for (WorkInstruction ascWi : ControlUtils.listWisForWa(inWorkAssignment)) {
            WorkInstruction itvWi = ascWi.getNextWorkInstruction();
            if (itvWi == null) {
                continue;
            }
            WorkAssignment itvWa = itvWi.getWiItvWorkAssignment();
            if (itvWa == null) {
                LOGGER.info("advanceNextWiToCarryUnderwayIfLandedOnAgv found no ITV WA for " + itvWi.getWiMoveStage().getName() + " " + itvWi.describeWi());
                continue;
            }
            if (!itvWa.getWorkassignmentChe().isAgvOrAutoTruck()) {
                LOGGER.info("advanceNextWiToCarryUnderwayIfLandedOnAgv found non-AGV/non-autotruck " + itvWa.describeWa() + " for " + itvWi.describeWi());
                continue;
            }

            LOGGER.info("advanceNextWiToCarryUnderwayIfLandedOnAgv " + itvWi.describeWi() + " => " + ControlUtils.describeWaInclWi(itvWa));
            getControlManager().advanceWiMoveStage(itvWi, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY);
            getControlManager().updateHistoryChesForCarryOnly(itvWi, itvWa.getWorkassignmentChe());
        }
    }

    /**
     * Despite its name, this returns a WI position and not the CHE's: the first non-null position
     * that determineWiPosForHistoryEvent gives across the WA's WIs. It returns null for a WA with
     * no WIs and throws a BizFailure when WIs exist but none of them maps the event.
     */
    private LocPosition getCheLastKnownPosForHistoryEvents(
            @NotNull String inEcEventName, WorkAssignment inWA) {
        IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
        List<WorkInstruction> wiList =
                controlFinder.findWorkInstructionsForWorkAssignment(inWA);
        if (wiList.isEmpty()) {
            LOGGER.error(
                    "getCheLastKnownPosForHistoryEvents: no WIs for " + inWA.describeWa());

            return null;
        }
        for (WorkInstruction wi : wiList) {
            LocPosition wiPos = determineWiPosForHistoryEvent(inEcEventName, wi);
            if (wiPos != null) {
                return wiPos;
            }
        }
        throw BizFailure.create("TTHISTORY: Invalid EC Event name " + inEcEventName + ", " + ControlUtils.describeWaInclWi(inWA));
    }

    private LocPosition determineWiPosForHistoryEvent(@NotNull String inEcEventName, @NotNull WorkInstruction inWi) {
        // ERAC and its two siblings take the from-position and LRAC and its siblings the
        // to-position. LRTC and its siblings take the from-position again. Any other name,
        // including ERTC and ERTP, returns null.
        if ("EARW".equals(inEcEventName) ||
                "ERAP".equals(inEcEventName) ||
                "ERAC".equals(inEcEventName)) {
            return inWi.getWiFromPosition();
        } else if ("LARW".equals(inEcEventName) ||
                "LRAP".equals(inEcEventName) ||
                "LRAC".equals(inEcEventName)) {
            return inWi.getWiToPosition();
        } else if ("LTRW".equals(inEcEventName) ||
                "LRTP".equals(inEcEventName) ||
                "LRTC".equals(inEcEventName)) {
            return inWi.getWiFromPosition();
        }
        return null;
    }

    /**
     * Example: a laden TRANSFER_OUT WA gives LRTC and a laden YARD_MOVE gives LRTP. An unladen
     * SPLIT_TRANSFER_IN gives ERTC and any other unladen purpose gives ERTP.
     */
    private String determineEcEventNameForAscWa(@NotNull WorkAssignment inWorkAssignment, boolean inIsLaden) {
        String ecEventName = null;

        WaMovePurposeEnum movePurpose = inWorkAssignment.getWorkassignmentMovePurposeEnum();
        if (inIsLaden) {
            if (movePurpose == WaMovePurposeEnum.TRANSFER_OUT ||
                    movePurpose == WaMovePurposeEnum.SPLIT_TRANSFER_OUT) {
                ecEventName = "LRTC";
            } else {
                ecEventName = "LRTP";
            }
        } else {
            if (movePurpose == WaMovePurposeEnum.TRANSFER_IN ||
                    movePurpose == WaMovePurposeEnum.SPLIT_TRANSFER_IN) {
                ecEventName = "ERTC";
            } else {
                ecEventName = "ERTP";
            }
        }
        return ecEventName;
    }

    private static boolean isAscSpreaderPosition(final EciPosition inEciPosition) {
        // Null-safe, so a null position counts as not the spreader and callers can pass positions
        // that may be missing.
        return inEciPosition != null && EciPosition.isAscSpreaderPosition(inEciPosition);
    }

    /**
     * Checks whether the WA's errorDetails indicate that the laden ASC WA was cancelled for redispatch
     * to another location or because of a delayed AGV.
     *
     * @param inWorkAssignment
     * @return
     */
    boolean shouldRedirectAscWi(@NotNull WorkAssignment inWorkAssignment) {
        String waErrorMsg = inWorkAssignment.getWorkassignmentErrorDetails();
        if(waErrorMsg == null) {
            return false;
        }
        // The error details must equal the localized redispatch message exactly, or must pass
        // ControlUtils' delayed-AGV check, for the WI to be redirected.
        String agvWaCancelledMsg =  ControlUtils.getMessage(ControlPropertyKeys.CANCEL_LADEN_ASC_WA_AND_REDISPATCH_TO_ANOTHER_LOCATION, null);
        return agvWaCancelledMsg.equals(waErrorMsg) || ControlUtils.isAscWaCancelledDueToDelayedAgv(waErrorMsg);
    }

    /**
     * The WI used is the last one in the list whose CHE WA is this WA. It is redispatched only
     * while it is still being carried. A follow-on WI is requested only when the WI targets the
     * transfer zone and the next WI's ITV WA has an active status.
     */
    private static void redirectAscWiIfLaden(@NotNull WorkAssignment inWorkAssignment,
                                             @NotNull List<WorkInstruction> inWis) throws BizViolation {
        String waErrorMsg = inWorkAssignment.getWorkassignmentErrorDetails();
        WorkInstruction transferWi = null;
        for (WorkInstruction wi : inWis) {
            if (inWorkAssignment.equals(wi.getWiCheWorkAssignment())) {
                transferWi = wi;
            }
        }
        if (transferWi == null) {
            LOGGER.warn("redirectAscWiIfLaden(): cannot locate transferWi for " + inWorkAssignment + ": " + inWis);
            return;
        }
        if (transferWi.isBeingCarried()) {
            LOGGER.info("Attempting to redispatch "+transferWi.describeWiInclDispatchStateInfo()+" with reason "+waErrorMsg);
            boolean createFollowOnWi = false;
            if (transferWi.getWiToPosition() != null && transferWi.getWiToPosition().isTransferZone()) {
                WorkInstruction agvWi = transferWi.getNextWorkInstruction();
                WorkAssignment agvWa = agvWi == null ? null : agvWi.getWiItvWorkAssignment();
                if (agvWa != null && WorkAssignment.ACTIVE_WA_STATUSES.contains(agvWa.getWorkassignmentStatusEnum())) {
                    createFollowOnWi = true;
                }
            }
            AscRedispatchHandler.redispatchToAlternateStowagePosition(inWorkAssignment, createFollowOnWi);
            // The suspend state is cleared only when a follow-on WI was requested and the cancel
            // reason is the delayed-AGV one. A redispatch to another location leaves the WI's
            // suspend state as it was.
            if (createFollowOnWi && ControlUtils.isAscWaCancelledDueToDelayedAgv(waErrorMsg)) {
                // Reset intermediate wi only in case of cancelling laden ASC Wa when AGV is delayed
                transferWi.updateWiSuspendState(WiSuspendStateEnum.NONE);
            }
        }
    }

    /**
     * Entry point for container landed events carrying one or more container move params. Records the put of each
     * landed container and registers the completion event for the ASC work assignment.
     */
    @Override
    public void processAscContainerLanded(@NotNull final WorkAssignment inWorkAssignment,
                                          @Nullable final EciPosition inActualEciPos,
                                          @NotNull final Date inSourceTime,
                                          @NotNull final List<YcContainerMoveData> inCtrLandedParams
    ) throws BizViolation {
        // The order matters. The WA's put time is stamped first, then the CHE position is updated,
        // and the lane check uses that position, which is null for the spreader. Earlier
        // incomplete WIs are completed next, before each landed container is recorded, the AGV
        // carry is advanced, CMPL is registered and the manual-return revert runs.
        getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_PUT, inSourceTime);

        // update the crane CHE location with the actual position
        LocPosition actualLocPos = getActualLocPositionAndUpdateChe(inWorkAssignment.getWorkassignmentChe(), inActualEciPos);

        // request cancellation of the related ITV WA if the container landed at a different TP lane than planned
        boolean ahtWaCancelRequested = requestAhtCancelIfCtrLandedAtDiffLane(inWorkAssignment, actualLocPos);

        // complete any WIs from previous laden lifts
        getControlManager().recordWaYardMoveForAnyIncompletePrevWis(inWorkAssignment, WiMoveStageEnum.PUT_COMPLETE);

        // Example: with no actual position given and containers landing at P1 and then P2,
        // finalPos becomes the position recorded for P1. A spreader actual position is still used
        // as finalPos here, even though the CHE position was left unchanged.
        LocPosition finalPos = inActualEciPos != null ? inActualEciPos.getLocPosition() : null;
        for (YcContainerMoveData containerLandedParams : inCtrLandedParams) {
            LocPosition pos = processAscContainerLanded(inWorkAssignment, containerLandedParams);
            if (finalPos == null) {
                // use position of first landed container unless actual position was specified per inActualEciPos
                finalPos = pos;
            }
        }

        // if landed on an AGV transfer point, advance the next ITV WI to CARRY_UNDERWAY, unless its WA cancel was requested
        if (!ahtWaCancelRequested) {
            advanceNextWiToCarryUnderwayIfLandedOnAgv(finalPos, inWorkAssignment);
        }

        getControlManager().registerEcEvent("CMPL", inSourceTime, inWorkAssignment, finalPos);

        ControlUtils.handleUtrInterationsForAscContainerLanded(inWorkAssignment);

        revertManualReturnToStowagePos(inWorkAssignment, inCtrLandedParams);
    }

    /**
     * Applies only to intra-block purposes, TRANSFER_OUT and SPLIT_TRANSFER_OUT on a CHE in MANUAL
     * status. Each container that landed back in the same yard bin it came from has its WI
     * reverted to PLANNED without bypass and then suspended as BYPASS.
     */
    private void revertManualReturnToStowagePos(@NotNull final WorkAssignment inWorkAssignment,
                                                @NotNull final List<YcContainerMoveData> inCtrLandedParams
    ) {
        final WaMovePurposeEnum jobType = inWorkAssignment.getWorkassignmentMovePurposeEnum();
        if (!(AscMove.INTRA_MOVE_PURPOSES.contains(jobType))
                && !WaMovePurposeEnum.TRANSFER_OUT.equals(jobType)
                && !WaMovePurposeEnum.SPLIT_TRANSFER_OUT.equals(jobType)
                ) {
            return;
        }
        if ((!CheStatusEnum.MANUAL.equals(inWorkAssignment.getWorkassignmentChe().getCheStatusEnum()))) {
            return;
        }
        for (final YcContainerMoveData containerMoveData : inCtrLandedParams) {
            WorkInstruction wi = containerMoveData.getWi();
            LocPosition originPosition = wi != null ? wi.getWiFromPosition() : null;
            if (originPosition == null) { // origin position not known
                LOGGER.debug("Could not determine origin position for WI " + wi + " , skipping return to origin determination");
                continue;
            }
            EciPosition actualPosition = containerMoveData.getCtrEciActualPosition();
            // Skips containers with no actual position, a non-yard actual position, or a different
            // bin from the WI's origin, since only a return to the origin bin counts.
            if (actualPosition == null || EciPosType.YARD != actualPosition.getEciPosType() || !(originPosition.isSameBin(actualPosition.getLocPosition()))) {
                continue; // Ignore if it did not go to the stowage position
            }
            ControlUtils.revertWorkInstructionToPlanned(wi, false, true); // Revert to planned state & but don't bypass
            wi.updateWiSuspendState(WiSuspendStateEnum.BYPASS); // Manually bypass
        }
    }

    /**
     * This method may be invoked either from the above processAscContainerLanded() that has single container move params or
     * an additional variant having multiple YCU complex container move params
     *
     * @param inWa
     * @param inParam
     * @throws BizViolation
     */
    private LocPosition processAscContainerLanded(@NotNull final WorkAssignment inWa,
                                                  @NotNull final YcContainerMoveData inParam) throws BizViolation {
        String ctrId = inParam.getCtrId();
        EciPosition eciPos = inParam.getCtrEciActualPosition();
        LocPosition pos = eciPos != null ? eciPos.getLocPosition() : null;
        Double measuredWeight = inParam.getMeasuredWeightKg();
        WorkInstruction wi = inParam.getWi();

        // Without a WI, nothing is recorded for this container and the actual position is
        // returned, so the caller can still use it as the final position.
        if (wi == null) {
            LOGGER.error(String.format("no work instruction found for cntrId='%s' linked to waGkey='%s'", inParam.getCtrId(), inWa.getWorkassignmentGkey()));
            return pos;
        }

        // The position returned by recordWiYardMove, not the reported one, is passed back to the
        // caller as this container's landed position.
        LocPosition finalPos = getControlManager().recordWiYardMove(wi, WiMoveStageEnum.PUT_COMPLETE, pos);

        // Update measured container weight in KG for the specific ASC container landed.
        ControlUtils.processUpdateUnitGoodsAndCtrWtKgYardMeasured(wi, measuredWeight, " Container Landed");
        return finalPos;
    }

    /**
     * Must be called before any unordered lift or landing, because those paths call the helper
     * without checking it for null.
     */
    public void setTaskDelegateHelper(ITaskDelegateHelper inTaskDelegateHelper) {
        _taskDelegateHelper = inTaskDelegateHelper;
    }

    /**
     * Injected through setTaskDelegateHelper and used only by the unordered lift and landing paths
     * to find WIs planned from or to a location.
     */
    private ITaskDelegateHelper _taskDelegateHelper;
    private static final Logger LOGGER = Logger.getLogger(AscTasks.class);
}
