/*
 * Turns equipment-control events reported for an ASH (and, in the PNR helpers, an ITV) into state
 * changes on its work assignment (WA), work instructions (WIs) and job step. Each handler calls
 * the control manager, control dispatcher and job step manager reached through the AhtTasks base,
 * usually in the order WA status, then WI move stage, then CHE job step, then EcEvents and
 * move-history times. The pick and ground PNR helpers run at the start of the at-crane handlers
 * and decide early laden dispatch, follow-on dispatch for twin discharges and, under
 * CONTROL_ASH_QUEUE_NEXT_ORDER, early idling. The unordered-lift handlers create or relink WIs and
 * record UFV yard moves, and temp-block a stack when the unit there cannot be pinned down. The
 * unordered-completion and unordered-lift paths read the task delegate helper, which must be set
 * through setTaskDelegateHelper before they run.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.taskhandlers.ITaskDelegateHelper;
import com.talbero.control.business.taskhandlers.aht.AhtTasks;
import com.talbero.control.business.taskhandlers.qc.IQcTaskDelegate;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.ArgoYardUtils;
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
 * Reuses the AhtTasks handlers through super calls where the ASH flow matches, and overrides the
 * rest so that the ASH flow, its twin-discharge follow-on moves and unordered lifts are handled
 * here. It holds one instance field, the task delegate helper; everything else is reached through
 * static lookups of beans or through inherited getters.
 */
public class AshTasks extends AhtTasks implements IAshTaskDelegate {

    /**
     * Drop-side arrival at the QC. The ground PNR runs first, so the WA is already at
     * PENDING_COMPLETION and its WIs at CARRY_COMPLETE before the status is capped and incomplete
     * earlier WIs are recorded as put. Carry-complete and put-ready history times both get
     * inSourceTime.
     */
    @Override
    public void processAhtAtQcToUnload(@NotNull final WorkAssignment inWorkAssignment,
                                       @Nullable final EciPosition inActualEciPos,
                                       @NotNull final Date inSourceTime) throws BizViolation {
        // Kept as the first step because it can dispatch a follow-on move for a twin discharge or,
        // with the queue-next-order flag on, make the ASH IDLE. The calls below then operate on
        // that updated state.
        doAshGroundPnrPassed(inWorkAssignment, inSourceTime);
        Che che = inWorkAssignment.getWorkassignmentChe();
        getControlManager().ensureWorkAssignmentStatusAtMost(inWorkAssignment, WaStatusEnum.PENDING_COMPLETION);
        getControlManager().recordWaYardMoveForAnyIncompletePrevWis(inWorkAssignment, WiMoveStageEnum.PUT_COMPLETE);
        che.setCheLastTime(inSourceTime);
        getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment,
                inSourceTime,
                JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);

        // With the flag on, doAshGroundPnrPassed has already moved the job step to IDLE unless it
        // dispatched a follow-on. Advancing to ATSHIPTODROPCNTR here would overwrite that, so the
        // step is skipped and only logged.
        if (ControlConfig.CONTROL_ASH_QUEUE_NEXT_ORDER.isOn(ContextHelper.getThreadUserContext())) {
            LOGGER.info(String.format("processAhtAtQcToUnload for ASH [%s] skipping JBSS advance to ATSHIPTODROPCNTR",
                                                                 che.getCheShortName()));
        } else {
            // Accepts either TOSHIPTODROPCNTR or ATPARALLELBUFFER as the current step, because the
            // ASH may reach the QC straight from driving or from waiting at the parallel buffer.
            getControlManager().advanceCheJobStepState(che,
                    Arrays.asList(CheJobStepStateEnum.TOSHIPTODROPCNTR, CheJobStepStateEnum.ATPARALLELBUFFER),
                    CheJobStepStateEnum.ATSHIPTODROPCNTR);
        }
        getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_CARRY_COMPLETE, inSourceTime);
        getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, inSourceTime);
    }

    /**
     * Pick-side arrival at the ASC. inSourceTime may be null here, unlike the QC variant, so a
     * fallback time is chosen once and used for both the PNR handling and the job step projection.
     */
    @Override
    public void processAhtAtAscToLoad(@NotNull final WorkAssignment inWorkAssignment,
                                      @Nullable final EciPosition inActualEciPos,
                                      @Nullable final Date inSourceTime) throws BizViolation {
        // A null source time becomes the current time. This keeps the downstream calls, which take
        // a non-null Date, supplied.
        Date eventTime = inSourceTime != null ? inSourceTime : ArgoUtils.timeNow();
        doAshPickPnrPassed(inWorkAssignment, eventTime);

        Che che = inWorkAssignment.getWorkassignmentChe();
        // getExpectedWaStatus(AtAscToLoad) yields PENDING_COMPLETION. That matches the status
        // doAshPickPnrPassed sets for ITV_RECEIVE moves, so the cap normally changes nothing for
        // those.
        getControlManager().ensureWorkAssignmentStatusAtMost(inWorkAssignment,
                getExpectedWaStatus(ProcessActionEnum.AtAscToLoad));
        getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment,
                eventTime,
                JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);

        // doAshPickPnrPassed may already have made this same advance for a non-QC pick. This call
        // covers move purposes that the PNR helper returns early on.
        getControlManager().advanceCheJobStepState(che,
                Arrays.asList(CheJobStepStateEnum.TOROWTOCOLLECTCNTR, CheJobStepStateEnum.ATPARALLELBUFFER),
                CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    }

    /**
     * Pick-side arrival at the QC. It runs the pick PNR, stamps fetch time and quay access time,
     * and then, if the CHE has no active deliver WA, asks the dispatcher for laden dispatch or to
     * make the ITV idle.
     */
    @Override
    public void processAhtAtQcToLoad(@NotNull final WorkAssignment inWorkAssignment,
                                     @Nullable final EciPosition inActualEciPos,
                                     @NotNull final Date inSourceTime) throws BizViolation {
        doAshPickPnrPassed(inWorkAssignment, inSourceTime);
        Che che = inWorkAssignment.getWorkassignmentChe();
        // For AtQcToLoad the expected status is null, so the cap below is skipped. Capping would
        // pull back a WA that early laden dispatch has already advanced.
        WaStatusEnum expectedWaStatus = getExpectedWaStatus(ProcessActionEnum.AtQcToLoad);
        // ASH WA may already be PENDING_COMPLETION due to early dispatch.
        if (expectedWaStatus != null) {
            getControlManager().ensureWorkAssignmentStatusAtMost(inWorkAssignment, expectedWaStatus);
        }
        che.setCheLastTime(inSourceTime);
        getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment,
                inSourceTime,
                JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);

        getControlManager().advanceCheJobStepState(che,
                Arrays.asList(CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR, CheJobStepStateEnum.ATPARALLELBUFFER),
                CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        
        // The fetch time is stamped after the job step moves to ATSHIPTOCOLLECTCNTR, with the same
        // source time that was used for the projection.
        getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_FETCH, inSourceTime);
        updatePowQuayOrRailAccessTime(inWorkAssignment);
        final Che waChe = inWorkAssignment.getWorkassignmentChe();
        if (waChe == null) {
            LOGGER.error("doAshPickPnrPassed found null Che for " + inWorkAssignment);
        } else if (!getControlFinder().activeWorkAssignmentsForCheExist(waChe, WaMovePurposeEnum.ITV_DELIVER)) {
            getControlDispatcher().requestLadenDispOrMakeItvIdle(inWorkAssignment);
        }
    }

    /**
     * Drop completion at the ASC. The result turns on two inputs: whether the WIs form a twin
     * discharge whose next moves go to different blocks, and whether the CHE already has a queued
     * order. Only when both hold is the base handler bypassed.
     */
    @Override
    public void processAhtUnloadedAtAsc(@NotNull final WorkAssignment inWorkAssignment,
                                        @NotNull final Date inSourceTime,
                                        @Nullable final EciPosition inActualEciPos,
                                        @Nullable final String inCntr1Id,
                                        @Nullable final EciPosition inCntr1EciPos,
                                        @Nullable final String inCntr2Id,
                                        @Nullable final EciPosition inCntr2EciPos) throws BizViolation {

        // Read from the CHE before any status change below, so it reflects the queue as it stood
        // when the event arrived.
        final boolean nextOrderQueued = doesAhtHaveQueuedOrder(inWorkAssignment.getWorkassignmentChe());

        //If the work assignment is a twin discharge move - if it has a follow-on move then don't set the ITV back to idle state.

        List<WorkInstruction> wisBeingGrounded = ControlUtils.listWisForWa(inWorkAssignment);
        // If the base class would mark the ITV as IDLE,
        // but a previous work was queued up to be carried out in the middle of the grounding move, we DO NOT want
        // to do that.
        if (isTwinDischargeDeliveryToDifferentBlocks(wisBeingGrounded) && nextOrderQueued) {
            // Short path: the WA is completed and a CMPL EcEvent is written by hand, because the
            // base handler that would normally do the rest, including idling, is not called. The
            // job step is left for the queued follow-on move.
            getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.PENDING_COMPLETION, WaStatusEnum.COMPLETED);
            // but DO make the Complete event.
            getControlManager().registerEcEvent("CMPL", inSourceTime, inWorkAssignment);
            LOGGER.debug("Twin discharge to diff blocks, Che has follow-on move queued, skip marking the Che as IDLE");
            return;
        }

        // else, just carry on...
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.PENDING_COMPLETION, WaStatusEnum.COMPLETED);
        // This is the two-argument base overload, so the container ids and positions passed to
        // this method are not forwarded.
        super.processAhtUnloadedAtAsc(inWorkAssignment, inSourceTime);
        //If there's a follow-on ASH order, just return, the current jobstep should be ATSHIPTODROPCNTR
        if (ControlConfig.CONTROL_ASH_QUEUE_NEXT_ORDER.isOn(ContextHelper.getThreadUserContext())) {
            // With the flag on, idling already happened at the ground PNR (doAshGroundPnrPassed),
            // so nothing more is done.
            return;
        }

        // Config param CONTROL_ASH_QUEUE_NEXT_ORDER determines if we will mark ASH as idle.
        getControlManager().advanceCheJobStepState(inWorkAssignment.getWorkassignmentChe(), (CheJobStepStateEnum) null,
                CheJobStepStateEnum.IDLE);
        // The IDLE job step is set from any current step (a null expected state), then an IDLE
        // EcEvent is registered against the CHE, not the WA.
        getControlManager().registerEcEvent("IDLE", inSourceTime, inWorkAssignment.getWorkassignmentChe());
    }

    /**
     * Load completion at the QC. It is idempotent per WA: a CMPL EcEvent already stored for the WA
     * gkey makes a repeat call a no-op. Otherwise it registers CMPL, refreshes the projection,
     * completes the WA, moves WIs from CARRY_READY to CARRY_UNDERWAY and sets the job step to
     * ATSHIPTOCOLLECTCNTR.
     */
    @Override
    public void processAhtLoadedAtQc(@NotNull final WorkAssignment inWorkAssignment,
                                     @NotNull final Date inSourceTime,
                                     @Nullable final EciCraneLiftMode inEciCraneLiftMode) throws BizViolation {

        // Only the first loaded event for the WA is processed; later ones are skipped.
        if (!EcEvent.findByWaAndEventType(inWorkAssignment.getWorkassignmentGkey(), "CMPL").isEmpty()) {
            LOGGER.info("skipping processAhtLoadedAtQc, " + ControlUtils.describeWaInclWi(inWorkAssignment)
                    + " already COMPLETE");
            return;
        }

        // CMPL is registered before any other update, so it is the marker that the guard above
        // finds on a later duplicate event for the same WA.
        getControlManager().registerEcEvent("CMPL", inSourceTime, inWorkAssignment);
        // The projection is stamped with the current time rather than inSourceTime, under the
        // WA_COMPLETION reason.
        getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment,
                ArgoUtils.timeNow(),
                JobStepRevisionReasonEnum.WA_COMPLETION);
        getControlManager().updateWiToN4MoveCompletionForWa(inWorkAssignment);
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.PENDING_COMPLETION, WaStatusEnum.COMPLETED);
        getControlManager().advanceWiMoveStageForWa(inWorkAssignment, WiMoveStageEnum.CARRY_READY, WiMoveStageEnum.CARRY_UNDERWAY);
        getControlManager().advanceCheJobStepState(inWorkAssignment.getWorkassignmentChe(),
                Arrays.asList(CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR),
                CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

        // Flushes the session so that the CMPL EcEvent and the status changes are written out
        // before the method returns.
        HibernateApi.getInstance().flush();
    }

    /**
     * Drop completion at the QC. The base handler always runs; afterwards the ASH is sent for
     * laden dispatch or idling only when no order is queued for it.
     */
    @Override
    public void processAhtUnloadedAtQc(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation {
        // Here's a situation where a twin lift is made to a first location, and along the way
        // an order is queued up for that Ash. Normally the base class would mark the ITV as IDLE,
        // but we DO NOT want to do that.

        boolean nextOrderQueued = doesAhtHaveQueuedOrder(inWorkAssignment.getWorkassignmentChe());

        // PENDING_COMPLETION to COMPLETED happens before the base handler, so the base sees a
        // completed WA.
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.PENDING_COMPLETION, WaStatusEnum.COMPLETED);

        super.processAhtUnloadedAtQc(inWorkAssignment, inSourceTime);

        // When an order is queued, the job step is left as the base handler set it, so the queued
        // order can follow without passing through IDLE.
        if (!nextOrderQueued) {
            getControlDispatcher().requestLadenDispOrMakeItvIdle(inWorkAssignment);
        }
        else {
            LOGGER.info(String.format("processAhtUnloadedAtQc for ASH [%s] skipping JBSS advance to IDLE",
                    inWorkAssignment.getWorkassignmentChe().getCheShortName()));
        }
    }

    /**
     * Only a warning is logged: WA status, WI stages, job step and EcEvents are all left
     * untouched. An ASH reporting an x-ray event keeps its current state.
     */
    @Override
    public void processAhtTravelToXray(@NotNull final WorkAssignment inWorkAssignment,
                                       @NotNull final Date inSourceTime) throws BizViolation {
        // Not yet supported, so just log it for now.
        LOGGER.warn("processAhtTravelToXray not implemented");
    }

    @Override
    public void processAhtAtXray(@NotNull final WorkAssignment inWorkAssignment,
                                 @Nullable final EciPosition inActualEciPos,
                                 @NotNull final Date inSourceTime) throws BizViolation {
        // Not yet supported, so just log it for now.
        LOGGER.warn("processAhtAtXray not implemented");
    }

    @Override
    public void processAhtXrayComplete(@NotNull final WorkAssignment inWorkAssignment,
                                       @NotNull final Date inSourceTime) throws BizViolation {
        // Not yet supported, so just log it for now.
        LOGGER.warn("processAhtXrayComplete not implemented");
    }

    /**
     * Like the other RGC handlers here, it logs a warning and changes no WA, WI or CHE state.
     */
    @Override
    public void processAhtAtRgcToLoad(@NotNull final WorkAssignment inWorkAssignment,
                                      @Nullable final EciPosition inActualEciPos,
                                      @NotNull final Date inSourceTime) throws BizViolation {
        // Not yet supported, so just log it for now.
        LOGGER.warn("processAhtAtRgcToLoad not implemented");
    }

    @Override
    public void processAhtAtRgcToUnload(@NotNull final WorkAssignment inWorkAssignment,
                                        @Nullable final EciPosition inActualEciPos,
                                        @NotNull final Date inSourceTime) throws BizViolation {
        // Not yet supported, so just log it for now.
        LOGGER.warn("processAhtAtRgcToUnload not implemented");
    }

    /**
     * Overload that also carries up to two container ids and positions; these are ignored and only
     * a warning is logged.
     */
    @Override
    public void processAhtAtRgcToUnload(@NotNull final WorkAssignment inWorkAssignment,
                                        @Nullable final EciPosition inActualEciPos,
                                        @NotNull final Date inSourceTime,
                                        @Nullable final String inCntr1Id,
                                        @Nullable final EciPosition inCntr1EciPos,
                                        @Nullable final String inCntr2Id,
                                        @Nullable final EciPosition inCntr2EciPos) throws BizViolation {
        // Not yet supported, so just log it for now.
        LOGGER.warn("processAhtAtRgcToUnload not implemented");
    }

    @Override
    public void processAhtLoadedAtRgc(@NotNull final WorkAssignment inWorkAssignment,
                                      @NotNull final Date inSourceTime) throws BizViolation {
        // Not yet supported, so just log it for now.
        LOGGER.warn("processAhtLoadedAtRgc not implemented");
    }

    @Override
    public void processAhtTravelToRgcToLoad(@NotNull final WorkAssignment inWorkAssignment,
                                            @NotNull final Date inSourceTime) throws BizViolation {
        // Not yet supported, so just log it for now.
        LOGGER.warn("processAhtTravelToRgcToLoad not implemented");
    }

    @Override
    public void processAhtTravelToRgcToUnload(@NotNull final WorkAssignment inWorkAssignment,
                                              @NotNull final Date inSourceTime) throws BizViolation {
        // Not yet supported, so just log it for now.
        LOGGER.warn("processAhtTravelToRgcToUnload not implemented");
    }

    @Override
    public void processAhtUnloadedAtRgc(@NotNull final WorkAssignment inWorkAssignment,
                                        @NotNull final Date inSourceTime,
                                        @Nullable final EciPosition inActualEciPos,
                                        @Nullable final String inCntr1Id,
                                        @Nullable final EciPosition inCntr1EciPos,
                                        @Nullable final String inCntr2Id,
                                        @Nullable final EciPosition inCntr2EciPos) throws BizViolation {
        // Not yet supported, so just log it for now.
        LOGGER.warn("processAhtUnloadedAtRgc not implemented");
    }

    /**
     * Lift of a container at a known position. It records a pick EcEvent (ASQP or ASWP) and an
     * arrival EcEvent (AVCO by default, AYCO for a yard-side pick), and for a yard-side pick also
     * opens transfer-point occupancy. Example: EciPosType YARD resolves to ASWP, so arrival
     * becomes AYCO; QCLANE resolves to ASQP and arrival stays AVCO.
     */
    @Override
    public void processAshContainerLifted(
            @NotNull WorkAssignment inWorkAssignment,
            @Nullable String inCntrId,
            @NotNull Date inSourceTime,
            @Nullable EciPosition inActualEciPos) throws BizViolation {
        LOGGER.info("Container " + inCntrId + " lifted from  " + inActualEciPos);
        // WI move completion is updated before any position check, so it happens even when no
        // position was reported.
        getControlManager().updateWiToN4MoveCompletionForWa(inWorkAssignment);
        String arrivalEventType = "AVCO";
        // A null EciPosition and an EciPosition without a LocPosition are treated the same: no
        // pick EcEvent and no last-position update.
        LocPosition locPos = inActualEciPos != null ? inActualEciPos.getLocPosition() : null;
        if (locPos != null) {
            // Transfer to a CHE unit.
            String pickEventType = resolveTypeDescriptionForAshPickEcEvent(inActualEciPos);

            LOGGER.debug("CraneInventory: Recording pick EcEvent " + pickEventType
                    + " for unit id[" + inCntrId + "] at " + locPos);

            // A null container id is passed as an empty string; the pick event still carries the
            // lift position.
            getControlManager().registerEcEvent(pickEventType, inSourceTime, inWorkAssignment,
                    inCntrId == null ? "" : inCntrId, locPos);
            Che ash = inWorkAssignment.getWorkassignmentChe();
            updateCheLastPositions(ash, locPos);
            // Yard-side pick: begin transfer point occupancy.
            if ("ASWP".equals(pickEventType)) {
                arrivalEventType = "AYCO";
                // The false flag here differs from the true passed on grounding in
                // processAshContainerGrounded; both begin occupancy under the arrival event name.
                getControlManager().registerTpOccupancyBegin(locPos, ash, false, arrivalEventType);
                getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_T_Z_ARRIVAL_TIME, inSourceTime);
            }
        } else {
            // Indeterminate
            LOGGER.error("processAshContainerLifted has no inActualEciPos so using default value to register EcEvent: " + arrivalEventType);
        }

        // Now guaranteed to have an EcEvent type.
        // Save the Arrival/loading start event
        getControlManager().registerEcEvent(arrivalEventType, inSourceTime, inWorkAssignment,
                inCntrId == null ? "" : inCntrId, locPos);

        // The fetch-ready time is stamped in every case, including when the position was missing
        // and AVCO was used.
        getControlManager().updateWiMoveHistoryTimeField(
                inWorkAssignment,
                MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY,
                inSourceTime);
    }

    /**
     * Grounding of one container from the ASH. Everything is keyed to the single WI found by
     * container id and WA gkey. The only WA-wide updates are the move-history times stamped after
     * the yard move is recorded.
     */
    @Override
    public void processAshContainerGrounded(
            @NotNull WorkAssignment inWorkAssignment,
            @Nullable String inCntrId,
            @NotNull Date inSourceTime,
            @Nullable EciPosition inActualEciPos,
            @Nullable Double inMeasuredWeightKg) throws BizViolation {
        // Without an actual position the method only logs; no WI, history or EcEvent is touched.
        LocPosition actualLocPos = inActualEciPos != null ? inActualEciPos.getLocPosition() : null;
        // Just log diagnostics and return if we have no inActualEciPos on unload event.
        if (actualLocPos != null) {
            // Container was unloaded from Ash.
            final Serializable inWaGkey = inWorkAssignment.getWorkassignmentGkey();
            WorkInstruction wi = ControlUtils.findWorkInstructionForWaUnitId(inCntrId, inWaGkey);
            // No WI for the container on this WA ends the method before any put time, EcEvent or
            // yard move is recorded.
            if (wi == null) {
                LOGGER.error(String.format("the work instruction is null for cntrGkey='%s' and waGkey='%s'",
                        inCntrId, inWaGkey));
                return;
            }

            Che ash = inWorkAssignment.getWorkassignmentChe();
            // Record the put time for the WI.
            getControlManager().updateWiMoveHistoryTimeField(Arrays.asList(wi),
                    MovesField.MVHS_TIME_PUT, inWorkAssignment.getWorkassignmentMovePurposeEnum(), inSourceTime);
            // Add the new position to the driver histories as they are maintained
            // for both yard and container positions.
            getControlManager().updateHistoryChesForCarry(wi, ash);

            // ASQG for the QC position types and ASWG for WSTP or YARD; other types fall back on
            // whether the LocPosition is a vessel or back-reach position.
            String ecEventTypeDescription = resolveTypeDescriptionForAshGroundEcEvent(inActualEciPos);
            updateCheLastPositions(ash, actualLocPos);
            // The arrival event defaults to AVDR. For a yard-side ground (ASWG) it becomes AYDR
            // and transfer-point occupancy begins with the grounding flag set to true.
            String ecEventName = "AVDR";
            if ("ASWG".equals(ecEventTypeDescription)) {
                ecEventName = "AYDR";
                getControlManager().registerTpOccupancyBegin(actualLocPos, ash, true, ecEventName);
                getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_T_Z_ARRIVAL_TIME, inSourceTime);
            }
            // Save Arrival/loading start event
            getControlManager().registerEcEvent(ecEventName, inSourceTime,
                    inWorkAssignment, inCntrId == null ? "" : inCntrId, actualLocPos);

            LOGGER.debug("CraneInventory: Recording ground EcEvent " + ecEventTypeDescription
                    + " for unit " + inCntrId + " at " + actualLocPos);

            // Two EcEvents are written in sequence: the arrival (AVDR or AYDR) and then the ground
            // type itself, both carrying the container id ("" when null) and the actual position.
            getControlManager().registerEcEvent(ecEventTypeDescription, inSourceTime,
                inWorkAssignment, inCntrId == null ? "" : inCntrId, actualLocPos);

            // Only this WI moves from CARRY_UNDERWAY to CARRY_COMPLETE. For a twin, the other WI
            // keeps its stage until its own grounding event.
            getControlManager().advanceWiMoveStage(wi, WiMoveStageEnum.CARRY_UNDERWAY, WiMoveStageEnum.CARRY_COMPLETE);
            // Finds the uyv, updates inActualLocPos to the psn that the Wi is moved to.
            getControlManager().recordWiYardMove(wi, null, actualLocPos);
            // After the wi has been moved, we can finish updating move times.
            //Update Wi Move History:
            getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_CARRY_COMPLETE, inSourceTime);
            // Both carry-complete and put-ready are stamped on the WA after the yard move, with
            // inSourceTime.
            getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, inSourceTime);

            // Compares the WI's door direction with the orientation of the actual position and may
            // record a service event; a failure there is logged, not thrown.
            recordDoorDirectionChangedWhenDiffers(wi, actualLocPos);
            //Update the ufv values, goodsbl wt and ctr wt for measured weight
            ControlUtils.processUpdateUnitGoodsAndCtrWtKgYardMeasured(inWorkAssignment, inMeasuredWeightKg, " Container Grounded");
        } else {
            LOGGER.error("skipping processAshContainerGrounded, " + ControlUtils.describeWaInclWi(inWorkAssignment)
                    + " because actual position is null");
        }
    }

    // Update yard status and promote job step when reaching the pick PNR
    private void doAshPickPnrPassed(@NotNull final WorkAssignment inWorkAssignment,
                                    @NotNull final Date inSourceTime) throws BizViolation {
        // Each guard here (null CHE, a kind other than ASH or ITV, a move purpose other than
        // ITV_RECEIVE) ends the method with a log only. No job step, WA status or WI stage
        // changes, and no early laden dispatch is requested.
        final Che inWaChe = inWorkAssignment.getWorkassignmentChe();
        if (inWaChe == null) {
            LOGGER.error("doAshPickPnrPassed found null inAsh for " + inWorkAssignment);
            return;
        }
        LOGGER.info(inWaChe + " reached PointOfNoReturn PNR for " + inWorkAssignment);
        if (!(CheKindEnum.ASH.equals(inWaChe.getCheKindEnum()) || CheKindEnum.ITV.equals(inWaChe.getCheKindEnum()))) {
            LOGGER.error("doAshPickPnrPassed: invalid inAsh kind " + inWaChe.getCheKindEnum().getName());
            return;
        }

        if (!WaMovePurposeEnum.ITV_RECEIVE.equals(inWorkAssignment.getWorkassignmentMovePurposeEnum())) {
            // We wish to only make use of this as a prompt for ITV receive move purposes.
            LOGGER.info("Do not request early laden dispatch at PNR for non-receive move purposes.");
                return;
        }

        // Candidates for early laden dispatch are the WIs dispatched to this CHE that are planned or carry ready.
        final List<WorkInstruction> ladenDispCandidateWis = getControlFinder().findWisDispatchedToItvOrChe(inWaChe,
                Arrays.asList(WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_READY));
        // Guards against a null list from the finder; an empty result also counts as no
        // candidates.
        boolean candidateWisFound = (ladenDispCandidateWis != null) && !ladenDispCandidateWis.isEmpty();
        
        // The QC-versus-row decision looks only at the first candidate's move kind. Example:
        // candidates [VeslDisch, YardMove] count as a pick at the QC; an empty list always takes
        // the row branch.
        boolean isPickAtQc = candidateWisFound && WiMoveKindEnum.VeslDisch.equals(ladenDispCandidateWis.get(0).getWiMoveKind());

        final CheJobStepStateEnum jss = inWaChe.getCheJobStepStateEnum();
        if(isPickAtQc)
        {
        	// The advance runs only while the job step is still at or before TOSHIPTOCOLLECTCNTR,
        	// so a CHE already further along is not moved back.
        	if (ControlUtils.cheJobStepStateEqualsOrComesBefore(jss, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR)) {
        		getControlManager().advanceCheJobStepState(inWaChe,
                        CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        	}
        } else //Pick at Unordered Lift, update JobStep if CHE is driving to unordered Lift or at Parallel Buffer
        {
	        // Either condition lets the advance run, and the advance accepts TOROWTOCOLLECTCNTR or
	        // ATPARALLELBUFFER as the current step when moving to ATROWTOCOLLECTCNTR.
	        if (ControlUtils.cheJobStepStateEqualsOrComesBefore(jss, CheJobStepStateEnum.TOROWTOCOLLECTCNTR)
	                || ControlUtils.cheJobStepStateEqualsOrComesBefore(jss, CheJobStepStateEnum.ATPARALLELBUFFER)) {
	        getControlManager().advanceCheJobStepState(inWaChe,Arrays.asList(CheJobStepStateEnum.TOROWTOCOLLECTCNTR,CheJobStepStateEnum.ATPARALLELBUFFER),
	                CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
	        }
        }
        
        // These three updates run for both branches: the WA goes from ACCEPTED to
        // PENDING_COMPLETION and its WIs go from PLANNED straight to CARRY_UNDERWAY.
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.PENDING_COMPLETION);
        getControlManager().advanceWiMoveStageForWa(inWorkAssignment, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY);
        // Update the drivers history.
        //This could be an unordered lift move to CHE or drop at ordered drop
        getControlManager().updateHistoryChesForCarry(inWorkAssignment);

        // Request early laden dispatch for the candidate WIs carried by this CHE.
        if (candidateWisFound) {
            // Only candidates whose ITV is this CHE get early laden dispatch; a WI tied to another
            // CHE is logged as an error and skipped.
            for (WorkInstruction wi : ladenDispCandidateWis) {
                if (inWaChe.equals(wi.getWiItv())) {
                    getControlDispatcher().requestLadenDispEarly(wi);
                    LOGGER.debug(String.format("Requested laden dispatch %s carried on %s", wi.describeWi(), inWaChe));
                    LocPosition fromPos = wi.getWiFromPosition();
                    // Transfer position needs to be used as the last-known location only when ITV has not yet moved there.
                    if ((fromPos != null) && fromPos.isTransferZone() && !fromPos.equals(inWaChe.getCheLastKnownLocPos())) {
                        inWaChe.setCheLastKnownLocPos(fromPos);
                    }
                } else {
                    LOGGER.error(String.format("requestLadenDispEarly found WI with different inAsh %s versus %s",
                            inWaChe, wi.getWiItv()));
                }
            }
        }
    }

    // pick pnr passed for unordered lift at Qc
    private static void handlePickPnrPassedAtQc(@NotNull final WorkAssignment inWorkAssignment,
                                                @NotNull final Date inSourceTime) throws BizViolation {
        // Stamps the CHE's last time, then moves TOSHIPTOCOLLECTCNTR to ATSHIPTOCOLLECTCNTR only
        // if the current step is at or before TOSHIPTOCOLLECTCNTR. It touches no WA status or WI
        // stage.
        final Che ash = inWorkAssignment.getWorkassignmentChe();
        ash.setCheLastTime(inSourceTime);

        // Do not attempt to set step completed unless currently making a move for pick at Qc.
        CheJobStepStateEnum jss = ash.getCheJobStepStateEnum();
        if (ControlUtils.cheJobStepStateEqualsOrComesBefore(jss, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR)) {
            getControlManager().advanceCheJobStepState(ash,
                    CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        }
    }

    //Drop off scenario for Unordered Lift at Asc
    @Override
    public void processAhtAtAscToUnload(@NotNull final WorkAssignment inWorkAssignment,
                                        @Nullable final EciPosition inActualEciPos,
                                        @NotNull final Date inSourceTime) throws BizViolation {
        //Driving to Asc for an Unordered Lift then mark CHE job step state : ATROWTODROPCNTR
        final Che che = inWorkAssignment.getWorkassignmentChe();
        // The job step is advanced before the ground PNR, unlike processAhtAtQcToUnload. With the
        // queue-next-order flag on, the PNR's move to IDLE (from any state) therefore comes last
        // and stays in effect.
        getControlManager().advanceCheJobStepState(che,
                Arrays.asList(CheJobStepStateEnum.TOROWTODROPCNTR, CheJobStepStateEnum.ATPARALLELBUFFER),CheJobStepStateEnum.ATROWTODROPCNTR);

        doAshGroundPnrPassed(inWorkAssignment, inSourceTime);

        // By now the ground PNR has normally set PENDING_COMPLETION, so the cap leaves it there;
        // it still limits a WA that was further advanced.
        getControlManager().ensureWorkAssignmentStatusAtMost(inWorkAssignment, WaStatusEnum.PENDING_COMPLETION);
        getControlManager().recordWaYardMoveForAnyIncompletePrevWis(inWorkAssignment, WiMoveStageEnum.PUT_COMPLETE);

        che.setCheLastTime(inSourceTime);

        getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_CARRY_COMPLETE, inSourceTime);
        getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, inSourceTime);

        // The projection is refreshed last, after job step, WA status and move-history times have
        // all been updated.
        getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment,
                inSourceTime,
                JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);
    }

    // This is basically a PNR event for grounding.
    private void doAshGroundPnrPassed(@NotNull final WorkAssignment inWorkAssignment,
                                      @NotNull final Date inSourceTime) throws BizViolation {
        // A twin discharge grounded at the waterside to different blocks needs a follow-on move to dispatch.
        final List<WorkInstruction> wisBeingGrounded = ControlUtils.listWisForWa(inWorkAssignment);
        // True when any WI's destination is a waterside transfer point, not necessarily all of
        // them.
        final boolean isGroundAtWatersideTz = isGroundAtWaterside(wisBeingGrounded);
        WorkInstruction followOnWiToDispatch = null;
        
        // The follow-on search applies only to waterside grounding with at least two WIs. If a
        // twin discharge to different blocks has no dispatchable follow-on, the method returns
        // before any WA, WI or job step change.
        if(isGroundAtWatersideTz && wisBeingGrounded.size() >1) {
	        if (isTwinDischargeDeliveryToDifferentBlocks(wisBeingGrounded)) {
	            LOGGER.debug("Encountered twin discharge to different blocks - " + inWorkAssignment.describeWa());
	            followOnWiToDispatch = resolveFollowOnYardMoveToDispatch(inWorkAssignment, wisBeingGrounded);
	            if (followOnWiToDispatch == null) {
	                LOGGER.warn("Twin discharge to different block, no follow-on move found " + inWorkAssignment.describeWa());
	                return;
	            }
	        }
        }
        
        // The CHE, kind and purpose checks come after the follow-on search, so a twin lacking a
        // follow-on returns with a warning even if the CHE is null.
        final Che inWaChe = inWorkAssignment.getWorkassignmentChe();
        if (inWaChe == null) {
            LOGGER.error("doAshGroundPnrPassed found null inAsh for " + inWorkAssignment);
            return;
        }
        LOGGER.info(inWaChe + " doing Ground PointOfNoReturn PNR for " + inWorkAssignment);
        if (!(CheKindEnum.ASH.equals(inWaChe.getCheKindEnum()) || CheKindEnum.ITV.equals(inWaChe.getCheKindEnum()))) {
            LOGGER.error("doAshGroundPnrPassed: invalid inAsh kind " + inWaChe.getCheKindEnum().getName());
            return;
        }

        // Only ITV_DELIVER WAs proceed. Other purposes are logged as errors and left unchanged.
        if (!WaMovePurposeEnum.ITV_DELIVER.equals(inWorkAssignment.getWorkassignmentMovePurposeEnum())) {
            // Unlike pick PNR, ITV receive is not expected here.
            LOGGER.error("doAshGroundPnrPassed not expecting non-deliver move purposes.");
            return;
        }

        // Now update the yard status and/or job step progression.
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.PENDING_COMPLETION);
        getControlManager().advanceWiMoveStageForWa(inWorkAssignment, WiMoveStageEnum.CARRY_UNDERWAY, WiMoveStageEnum.CARRY_COMPLETE);
        getControlManager().updateHistoryChesForCarry(inWorkAssignment);

        // Dispatching the follow-on takes precedence over idling: when a follow-on WI was found,
        // the ASH is not made IDLE here even with the flag on. Whether the dispatch succeeds does
        // not change this choice.
        if (isGroundAtWatersideTz && followOnWiToDispatch != null) {
            autoDispatchFollowOnYardMoveToAsh(followOnWiToDispatch, inWaChe);
        }
        // If config param is set, the ASH is made idle here.
        else if (ControlConfig.CONTROL_ASH_QUEUE_NEXT_ORDER.isOn(ContextHelper.getThreadUserContext())) {
            getControlManager().advanceCheJobStepState(inWaChe, (CheJobStepStateEnum) null, CheJobStepStateEnum.IDLE);
            getControlManager().registerEcEvent("IDLE", inSourceTime, inWaChe);
        }
    }
    
    // Transition the WA and ASH when the ASH starts moving to lift a container.
    @Override
    public void processAshMovingToLiftContainer(@NotNull final WorkAssignment inWorkAssignment, @NotNull final Date inSourceTime) throws BizViolation {
    	// First movement toward a lift. The WA goes SENT to ACCEPTED, WIs go PLANNED to
    	// CARRY_READY and the job step goes IDLE to EMPTYTOROW. Each advance names its expected
    	// current state.
    	final Che che = inWorkAssignment.getWorkassignmentChe();
    	// advance WA to accepted
    	getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED);
    	// advance WI to carry ready
    	getControlManager().advanceWiMoveStageForWa(inWorkAssignment, WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_READY);
    	// advance CHE to etrw
    	getControlManager().advanceCheJobStepState(che, CheJobStepStateEnum.IDLE, CheJobStepStateEnum.EMPTYTOROW);        
        // Update the drivers history. This may the be UnOrdered Lift location  
        getControlManager().updateHistoryChesForLift(inWorkAssignment);
        
        // EARW is registered at the CHE's last known position, not at a WI position derived
        // through determineWiPosForHistoryEvent.
        String ecEventName = "EARW";
        LocPosition cheLastKnownPosition = che.getCheLastKnownLocPos();
        getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, cheLastKnownPosition);
    }
    
/*
 * unordered lift and pick container(s)
*/
    @Override
    public void processAshUnorderedContainerLifted(@NotNull final WorkAssignment inWorkAssignment,
                                                   @NotNull final List<Long> inUfvGkeys,
                                                   @NotNull final List<EciPosition> inOriginPosList,
                                                   @NotNull final Date inSourceTime,
                                                   @NotNull final List<String> inUnitReferences) throws BizViolation {
        // The debug message is built only when debug logging is on, so the WA description is not
        // computed otherwise.
        if (LOGGER.isDebugEnabled()) {
            String logMsgFormat = "processAshUnorderedContainerLifted for [%s], inUfvWaGkeys: [%s], inOriginPosList: [%s]";
            String logMsg = String.format(logMsgFormat, inWorkAssignment.describeWa(), inUfvGkeys, inOriginPosList);
            LOGGER.debug(logMsg);
        }

        // Origin positions drive the loop; a missing gkey at the same index is passed as null.
        // Example: two origins and one gkey means the second container's UFV is looked up by
        // position instead.
        for (int i = 0; i < inOriginPosList.size(); i++) {
            Long ufvGkey = i < inUfvGkeys.size() ? inUfvGkeys.get(i) : null;
            findOrCreateWiForUnorderedLift(inWorkAssignment, ufvGkey, inOriginPosList.get(i));
        }

        // The WA is capped at ACCEPTED, then any earlier WIs left incomplete are recorded as put
        // before this lift's WIs move on.
        getControlManager().ensureWorkAssignmentStatusAtMost(inWorkAssignment, WaStatusEnum.ACCEPTED);
        getControlManager().recordWaYardMoveForAnyIncompletePrevWis(inWorkAssignment, WiMoveStageEnum.PUT_COMPLETE);

        // WIs created or relinked in the loop above are now on this WA, so this advance from
        // CARRY_READY to CARRY_UNDERWAY covers them too.
        getControlManager().advanceWiMoveStageForWa(inWorkAssignment, WiMoveStageEnum.CARRY_READY, WiMoveStageEnum.CARRY_UNDERWAY);

        Che che = inWorkAssignment.getWorkassignmentChe();
        List<CheJobStepStateEnum> expectedCurStepList = ImmutableList.of(
                                                                        CheJobStepStateEnum.EMPTYTOROW,
                                                                        CheJobStepStateEnum.EMPTYATROW
                                                                        );
        // The step moves to LADENTOROW only from EMPTYTOROW or EMPTYATROW.
        getControlManager().advanceCheJobStepState(che, expectedCurStepList, CheJobStepStateEnum.LADENTOROW);

        // Update the drivers history.
        getControlManager().updateHistoryChesForCarry(inWorkAssignment);

        // Record container pick EcEvents.
        registerAshPickEcEventForUnorderedContainerLifted(
                                inWorkAssignment, inOriginPosList, inSourceTime, inUnitReferences);

        getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_FETCH, inSourceTime);

        //Register the laden-to-row event at the WI position
        LocPosition locPos = getWiPosFromWorkAssignmentForEcEvent("LTRW", inWorkAssignment);
        // The LTRW position is the from-position of the first WI that has one. When it resolves,
        // transfer-point occupancy at that position ends under the same event name; a null
        // position skips only that.
        getControlManager().registerEcEvent("LTRW", inSourceTime, inWorkAssignment, locPos);
        if (locPos != null) {
            getControlManager().registerTpOccupancyEnd(locPos, che, "LTRW");
        }
        // Move completion is updated last, after pick events, fetch time and LTRW have all been
        // recorded.
        getControlManager().updateWiToN4MoveCompletionForWa(inWorkAssignment);
    }

    /**
     * Completion of an unordered order: one entry per container in the parallel position lists.
     * Each grounded container gets a ground EcEvent, put times and a UFV yard move, and the ASH is
     * made IDLE once, on the first entry.
     */
    @Override
    public void processAshUnorderedOrderCompleted(@NotNull final WorkAssignment inWorkAssignment,
                                                  @NotNull final List<EciPosition> inActualPosList,
                                                  @NotNull final List<EciPosition> inOriginPosList,
                                                  @NotNull final List<Long> inUfvGkeyList,
                                                  @NotNull final Date inSourceTime,
                                                  @NotNull final List<String> inUnitReferences) throws BizViolation {
        if (LOGGER.isDebugEnabled()) {
            String msg = "processAshUnorderedOrderCompleted for WA: [%s], inActualPosList: [%s]: , "
                        + "inOriginPosList: [%s], inUfvGkeyList: [%s], inSourceTime: [%s]";

            LOGGER.debug(String.format(msg, inWorkAssignment, inActualPosList, inOriginPosList, inUfvGkeyList, inSourceTime));
        }
        // Reason used for temp-blocking the stack when the UFV cannot be determined.
        final StringBuilder stackBlockReason = new StringBuilder("ASH " + inWorkAssignment.describeWa() + ": ");

        // The WA goes from ACCEPTED to COMPLETED in one step, before any per-container work, so
        // every iteration sees a completed WA.
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.ACCEPTED, WaStatusEnum.COMPLETED);

        // The StringBuilder built just above is shared across all iterations. Reasons appended for
        // one container stay in the text used to temp-block a stack for a later one.
        for (int i = 0; i < inActualPosList.size(); i++) {
            EciPosition actualPos = inActualPosList.get(i);
            EciPosition originPos = inOriginPosList.get(i);
            Long ufvGkey = null;
            // Gkeys and unit references may be shorter than the position lists; missing entries
            // become null.
            if (i < inUfvGkeyList.size()) {
                ufvGkey = inUfvGkeyList.get(i);
            }

            LocPosition actualLocPos = actualPos != null ? actualPos.getLocPosition() : null;

            // Three outcomes per entry: no LocPosition means debug only; an actual position on the
            // ASH spreader (EciPosType AHT) means nothing is recorded; otherwise the container
            // counts as grounded.
            if (actualLocPos == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("processAshUnorderedOrderCompleted null actual LocPos for actualPos: [%s], [%s]",
                            actualPos, inWorkAssignment.describeWa()));
                }
            } else if (!isAshSpreaderPosition(actualPos)) {
                String groundEcEventName = resolveTypeDescriptionForAshGroundEcEvent(actualPos);
                String unitRef = i < inUnitReferences.size() ? inUnitReferences.get(i) : null;
                LOGGER.debug("CraneInventory: Recording ground EcEvent " + groundEcEventName
                                    + " for ASH WA " + inWorkAssignment.describeWa());

                //TODO: Should we register the ufv gkey, not the unit ID?
                getControlManager().registerEcEvent(groundEcEventName, inSourceTime,
                        inWorkAssignment, unitRef, null, actualLocPos, inActualPosList.size() > 1,
                        null, false);
                // The WA's WIs are fetched again on each iteration, and put time is stamped on all
                // of them each time, not just the one for this container.
                List<WorkInstruction> workInstructions = getControlFinder().findWorkInstructionsForWorkAssignment(inWorkAssignment);
                getControlManager().updateWiMoveHistoryTimeField(workInstructions,
                        MovesField.MVHS_TIME_PUT,
                        inWorkAssignment.getWorkassignmentMovePurposeEnum(),
                        inSourceTime);

                // The UYV comes from the first WI only and is null when the WA has no WIs.
                UnitYardVisit uyv = workInstructions.isEmpty() ? null : workInstructions.get(0).getWiUyv();

                List<Long> wiGkeyList = new ArrayList<Long>();

                for (WorkInstruction workInstruction : workInstructions) {
                    wiGkeyList.add(workInstruction.getWiGkey());
                }

                //TODO: Why are there additional wis plan to the same destination?
                final List<WorkInstruction> wisPlannedToSamePos = _taskDelegateHelper.findIncompleteWisPlannedToLocationNotLinkedToWa(uyv, wiGkeyList, actualLocPos);
                if (!wisPlannedToSamePos.isEmpty()) {
                    for (WorkInstruction wiPlannedToSamePos : wisPlannedToSamePos) {
                        LogUtils.forceLogAtDebug(LOGGER, "additional wi planned to same location was found: " + wiPlannedToSamePos.describeWi());
                    }
                }

                for (final WorkInstruction wi : workInstructions) {
                    // A WI's position is overwritten with the actual position only when its
                    // destination is a yard position whose bin is not a YardStack and no other
                    // incomplete WI is planned to that position.
                    final boolean updateWiPos = wi.getWiToPosition() != null
                            && LocTypeEnum.YARD.equals(wi.getWiToPosition().getPosLocType())
                            && !AbstractBin.isBinInstanceOf(wi.getWiToPosition().getPosBin(), YardStack.class);
                    if(updateWiPos && wisPlannedToSamePos.isEmpty()){
                        wi.updateWiPosition(actualLocPos); // Stackless blocks like virtual-bin will use this position as the place holder
                    }
                }

                //Update driver history: ASH Last Positions
                updateCheLastPositions(inWorkAssignment.getWorkassignmentChe(), actualLocPos);

                UnitFacilityVisit ufv; 
                // The origin position decides the recording path: a container that came from the
                // ASH spreader is matched against carried WIs; one from a block is resolved by
                // gkey or by position.
                if (isAshSpreaderPosition(originPos)) { 
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Recording UnorderedUfvMoveFromSpreader for ufv:(%s)", ufvGkey));
                    }

                    ufv = recordUnorderedUfvMoveFromSpreader(inWorkAssignment, originPos, actualLocPos,
                                                                               ufvGkey, stackBlockReason);
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Recording UnorderedUfvMoveFromAscBlock for ufv:(%s)", ufvGkey));
                    }

                    ufv = recordUnorderedUfvMoveFromAscBlock(originPos, actualLocPos, ufvGkey, stackBlockReason);
                }
             
                // A null UFV temp-blocks the stack at the actual position when the actual
                // EciPosition is bin-backed and its bin is known, using the accumulated reason
                // text; otherwise it only warns.
                if (ufv == null){
                    if(actualPos.isTypeBinBacked() && actualLocPos.getPosBin() != null){
                        StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), actualLocPos.getPosBin(), stackBlockReason.toString());
                    } else {
                        LOGGER.warn(String.format("undetermined UFV in processAshUnorderedOrderCompleted(%s, %s), but no final position for temp-blocking %s",
                                                  originPos, actualPos, inWorkAssignment.describeWa()));
                    }
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("actual position ASHSPREADER for WA: (%s) ", inWorkAssignment.describeWa()));
                }
            }
            // Only the first entry drives the ASH to IDLE and registers CMPL and IDLE, with that
            // entry's actual position, which may be null.
            if (i == 0) {
                updateAshOnUnorderedCompletion(inWorkAssignment.getWorkassignmentChe(), actualLocPos, inWorkAssignment, inSourceTime);
            }
        }
    }

    /**
     * If the WA's error details mark a failed twin pick, the WA is rejected from any status, an
     * ABCN EcEvent is written at the CHE's last known position and laden dispatch is requested for
     * WIs already carrying. Any other cancel goes to the base handler.
     */
    @Override
    public void processAhtCancelAccepted(@NotNull final WorkAssignment inWorkAssignment,
                                         @Nullable final String inReason,
                                         @NotNull final Date inSourceTime) throws BizViolation {
        if (ControlUtils.isFailedToPickAsTwinError(inWorkAssignment.getWorkassignmentErrorDetails())) {
            getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, null, WaStatusEnum.REJECTED);
            getControlManager().registerEcEvent("ABCN", inSourceTime, inWorkAssignment,
                    inWorkAssignment.getWorkassignmentChe().getCheLastKnownLocPos());
            requestLadenDispatch(inWorkAssignment);
        } else {
            super.processAhtCancelAccepted(inWorkAssignment, inReason, inSourceTime);
        }
    }

    //TODO:  on requestLadenDispatch failure for Twin, Che should continue moving but WA is pause (less scenario for Twin).
    protected void requestLadenDispatch(@NotNull WorkAssignment inWorkAssignment) {
        // Only WIs at CARRY_UNDERWAY get early laden dispatch; the rest are logged at debug, and
        // an empty WA only logs a warning.
        List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(inWorkAssignment);

        if (wiList.isEmpty()) {
            LOGGER.warn("No work instructions found for: " + inWorkAssignment.describeWa());
            return;
        }

        for (WorkInstruction wi : wiList) {

            if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wi.getWiMoveStage()) )   {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Request laden dispatch for " + wi.describeWi());
                }
                getControlDispatcher().requestLadenDispEarly(wi);
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Work instruction move stage not suitable for laden dispatch: " + wi.describeWi());
            }
        }
    }
    
    /**
     * Moves the AHT's last known position up to block level, but only when the ancestor bin at
     * level 2 is a transfer-zone block. A missing ancestor, a missing thread yard or a failure to
     * build the position is logged and leaves the position unchanged.
     */
    @Override
    protected void updateAhtLastPosition(@NotNull final Che inAsh,
                                         @NotNull final AbstractBin inPosBin) {
        final AbstractBin posBlock = inPosBin.findAncestorBinAtLevel(2L);
        if (posBlock == null) {
            LOGGER.error ("Could not find owning block for "+ inPosBin.getAbnName());
            return;
        }
        ArgoYardUtils yardUtils = (ArgoYardUtils) Roastery.getBean("argoYardUtils");
        if (yardUtils.isBlockTransferZone(posBlock)) {
            try {
                final Yard yard = ContextHelper.getThreadYard();
                if (yard != null) {
                    // The position is built from the block name alone, with the next two arguments
                    // null and the trailing flag true.
                    updateAhtLastKnownLocPosition(inAsh, LocPosition.createYardPosition(yard,
                            posBlock.getAbnName(),null,null, true));
                } else {
                    LOGGER.error(String.format("Could not find yard to update position for AHT[%s]",
                                                                        inAsh.getCheShortName()));
                }
            } catch (BizViolation ignored) {
                LOGGER.error ("Could not create LocPosition for "+ posBlock.getAbnName());
            }
        } else {
            LOGGER.debug(String.format("ASH position owning block [%s] is not a transfer zone: not bumping up the last know position for[%s] to the block level",
                    posBlock.getAbnName(),
                    inAsh.getCheShortName()));
        }
    }

    /**
     * Delegates the whole event to the QC task delegate bean, which is looked up on each call; no
     * ASH state is changed here.
     */
    @Override
    public void processTargetLockedAtBackreach(@NotNull final WorkAssignment inQcWorkAssignment,
                                               @NotNull final String inUnitRefIds,
                                               @NotNull final Long inAhtWaGkey,
                                               @Nullable final Date inSourceTime) throws BizViolation {
        getQcTaskDelegate().processQcTargetLockedByAht(inQcWorkAssignment, inUnitRefIds, inAhtWaGkey, inSourceTime);
    }

    private static void recordDoorDirectionChangedWhenDiffers(
            @NotNull WorkInstruction inWi,
            @NotNull LocPosition inActualLocPos) {
        // A service event is recorded only if the WI has a door direction, the actual orientation
        // is non-empty and differs from that direction's key. A null or empty orientation never
        // triggers it.
        if (inWi.getWiDoorDirection() != null &&
                !inWi.getWiDoorDirection().getKey().equals(inActualLocPos.getPosOrientation()) &&
                inActualLocPos.getPosOrientation() != null &&
                !inActualLocPos.getPosOrientation().isEmpty()) {
            UnitFacilityVisit ufv = inWi.getWiUfv();
            final String logDoorChange = String.format("(%s->%s)",
                    inWi.getWiDoorDirection().getKey(),
                    inActualLocPos.getPosOrientation());
            if (ufv == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Not recording service event %s %s for %s due to ufv==null",
                            EventEnum.UNIT_DOOR_DIRECTION_CHANGED,
                            logDoorChange,
                            inWi.describeWi()));
                }
            } else {
                // The event carries a POS_ORIENTATION field change from the WI's door direction
                // key to the actual orientation, recorded against the UFV's unit and the WI.
                ServicesManager servicesMgr = (ServicesManager) Roastery.getBean("servicesManager");
                EventType eventType = EventType.findEventType(EventEnum.UNIT_DOOR_DIRECTION_CHANGED.getId());
                FieldChanges fcs = new FieldChanges();
                fcs.setFieldChange(ArgoField.POS_ORIENTATION, inWi.getWiDoorDirection().getKey(), inActualLocPos.getPosOrientation());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Recording service event %s %s for %s with [%s]",
                            eventType.getId(),
                            logDoorChange,
                            inWi.describeWi(),
                            fcs));
                }
                // A BizViolation from recordEvent is logged as a warning and not rethrown, so the
                // grounding flow continues.
                try {
                    servicesMgr.recordEvent(eventType, null, null, null, null, ufv.getUfvUnit(), null, fcs, null, inWi, null);
                } catch (BizViolation inBizViolation) {
                    LOGGER.warn(String.format("Not recording service event %s %s for %s due to recordEvent failure: %s",
                            EventEnum.UNIT_DOOR_DIRECTION_CHANGED,
                            logDoorChange,
                            inWi.describeWi(),
                            inBizViolation));
                }
            }
        }
    }

    /**
     * Matches a container set down from the spreader with the WA's WIs by UFV gkey. It returns
     * null, with a reason appended, when the position's CHE is unknown or not the WA's CHE, when
     * the WA has no WIs, or when no WI carries that UFV.
     */
    @Nullable
    private static UnitFacilityVisit recordUnorderedUfvMoveFromSpreader(
                                    @NotNull final WorkAssignment inWorkAssignment,
                                    @NotNull final EciPosition inOriginEciPos,
                                    @Nullable final LocPosition inActualLocPos,
                                    @NotNull final Long inUfvGkey,
                                    @NotNull final StringBuilder inOutStackBlockReason) throws BizViolation {
        final Che  waChe = inWorkAssignment.getWorkassignmentChe();
        final Che eciPosChe = inOriginEciPos.findRepresentativeChe();
        if (eciPosChe == null) {
            inOutStackBlockReason.append("could not determine the ASH from spreader pos. " + inOriginEciPos);
            return null;
        }
        // The spreader position must belong to the WA's own CHE; a different CHE returns null
        // before any WI is inspected.
        if (!eciPosChe.equals(waChe)) {
            inOutStackBlockReason.append("unmatching ASH " + eciPosChe + " from spreader pos. " + inOriginEciPos);
            return null;
        }

        final List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(inWorkAssignment);
        if (wis.isEmpty()) {
            inOutStackBlockReason.append("no WIs carried by ASH");
        }
        else {
            for (final WorkInstruction wi : wis) {
                UnitFacilityVisit ufv = wi.getWiUfv();
                if (ufv.getUfvGkey().equals(inUfvGkey)) {
                    boolean groundedSomewhereElse = (inActualLocPos != null) && !inActualLocPos.isSameBlock(wi.getWiPosition());
                    // The WI is reverted to planned and only the UFV's position is recorded when
                    // all three hold: the unit was grounded in a different block than the WI's
                    // position, the WI is SYSTEM_BYPASS-suspended and the CHE is UNAVAIL.
                    // Otherwise the WI's own yard move is recorded at CARRY_COMPLETE.
                    if (groundedSomewhereElse &&
                            wi.getWiSuspendState().equals(WiSuspendStateEnum.SYSTEM_BYPASS) &&
                            waChe.getCheStatusEnum().equals(CheStatusEnum.UNAVAIL)) {
                        // Revert WI with unmatching ufv to planned and mark it as bad-positioned.
                        ControlUtils.revertWorkInstructionToPlanned(wi, true, false);

                        // Update last known position of this ufv.
                        getControlManager().recordUfvYardMove(inActualLocPos, ufv);
                    }
                    else {
                        getControlManager().recordWiYardMove(wi, WiMoveStageEnum.CARRY_COMPLETE, inActualLocPos);
                    }

                    // The first WI whose UFV gkey matches decides the outcome; later WIs are not
                    // examined.
                    return ufv;
                }
            }
            inOutStackBlockReason.append("unexpected WIs carried by ASH: " + wis);
        }

        return null;
    }

    /**
     * Records where a UFV lifted from an ASC block ended up. A known gkey takes precedence over a
     * position lookup; with neither available, null is returned and nothing is recorded.
     */
    @Nullable
    //TODO: This has lost context like ufvLastKnownPosition update on Che update.
    protected static UnitFacilityVisit recordUnorderedUfvMoveFromAscBlock(
                                     @Nullable final EciPosition inOriginEciPos,
                                     @NotNull final LocPosition inActualLocPos,
                                     @Nullable final Long inUfvGkey,
                                     @NotNull final StringBuilder inOutStackBlockReason) throws BizViolation {
        UnitFacilityVisit ufv = null;
        if (inUfvGkey != null) {
            ufv = UnitFacilityVisit.hydrate(inUfvGkey);
        }
        else if (inOriginEciPos != null) {
            ufv = findUfvAndTempBlockPositionIfNoneOrTooManyFound(
                                    inOriginEciPos, inOutStackBlockReason);
        }

        if (ufv != null) {
            // An actual position without orientation borrows the orientation of the UFV's last
            // known position. Example: an empty actual orientation and a last known orientation X
            // give a new position with the actual type, id, gkey and slot plus orientation X.
            if (StringUtils.isEmpty(inActualLocPos.getPosOrientation())) {
                LocPosition oldPosition = ufv.getUfvLastKnownPosition();
                // When neither position has an orientation, the move is still recorded with the
                // actual position, and a warning notes the door direction will be unknown.
                if (StringUtils.isEmpty(oldPosition.getPosOrientation())) {
                    LOGGER.warn("ufv lastknown position orientation is null, "
                            + "ufv doordirection will be unknown upon move completion " + ufv);
                    getControlManager().recordUfvYardMove(inActualLocPos, ufv);
                } else { //use position orientation from ufv's LastKnown Position instead of ActualPosn generated by QC/ASC
                    LOGGER.warn("Planned position orientation is null for ufv " + ufv
                            + " updating position orientation from ufv's LastKnown Position's orientation "
                            + oldPosition.getPosOrientation());
                    LocPosition finalPosWithOrientation = LocPosition.createLocPosition(
                            inActualLocPos.getPosLocType(),
                            inActualLocPos.getPosLocId(),
                            inActualLocPos.getPosLocGkey(),
                            inActualLocPos.getPosSlot(),
                            oldPosition.getPosOrientation());
                    getControlManager().recordUfvYardMove(finalPosWithOrientation, ufv);
                }

            }
            else {
                getControlManager().recordUfvYardMove(inActualLocPos, ufv);
            }
        }

        return ufv;
    }

    /**
     * Makes the CHE IDLE from any current step (empty expected list), updates lift history, then
     * registers CMPL for the WA at the final position and IDLE for the CHE, in that order.
     */
    protected static void updateAshOnUnorderedCompletion(@NotNull Che inChe, @Nullable LocPosition inFinalPos,
                                                         @NotNull WorkAssignment inWorkAssignment,
                                                         @NotNull final Date inSourceTime) throws BizViolation {
        getControlManager().advanceCheJobStepState(inChe, new ArrayList<CheJobStepStateEnum>(), CheJobStepStateEnum.IDLE);
        getControlManager().updateHistoryChesForLift(inWorkAssignment);
        getControlManager().registerEcEvent("CMPL", inSourceTime, inWorkAssignment, inFinalPos);
        getControlManager().registerEcEvent("IDLE", inSourceTime, inChe);
    }

    /**
     * Overrides the AhtTasks hook with an empty body, so nothing is dispatched ahead of the WA for
     * an ASH.
     */
    @Override
    protected void preDispatchAhtRepositionAsNecessary(@NotNull final Che inAsh,
                                                       @NotNull final WorkAssignment inWorkAssignment) throws BizViolation {
        // Currently, nothing to dispatch on repositioning. No-op.
        //TODO: Check if Repositioning is needed due to order at NOT it's current location.
    }

    /**
     * Supplies the WA status ceiling for each supported action: PENDING_COMPLETION for AtAscToLoad
     * and LoadedAtAsc, and null for AtQcToLoad, which callers treat as no cap. Any other action
     * throws a programming failure.
     */
    @Nullable
    @Override
    protected WaStatusEnum getExpectedWaStatus(@NotNull final ProcessActionEnum inAction) {
        switch (inAction) {
            case AtAscToLoad:
                return WaStatusEnum.PENDING_COMPLETION;
            case AtQcToLoad:
                // For ASHs, WA may be in PENDING_COMPLETION due to early laden dispatch.
                return null;
            case LoadedAtAsc:
                return WaStatusEnum.PENDING_COMPLETION;
        }

        throw BizFailure.createProgrammingFailure("getExpectedWaStatus called for unsupported action " + inAction);
    }

    /**
     * Walks the grounded WIs in order and returns the first next WI that has a to-position, is a
     * vessel discharge and passes the ITV-suitability check. Example: for twin [A, B], where A has
     * no next WI and B's next WI qualifies, B's next WI is returned.
     */
    private static WorkInstruction resolveFollowOnYardMoveToDispatch(WorkAssignment inWa,
                                                                     List<WorkInstruction> inWisBeingGrounded) {
        try {
            WorkInstruction followOnWiToDispatch = null;

            for (WorkInstruction wi : inWisBeingGrounded) {
                WorkInstruction followOnWi = wi.getNextWorkInstruction();

                LocPosition wiPos = followOnWi != null ? followOnWi.getWiToPosition() : null;

                if (wiPos != null) {
                    if (WiMoveKindEnum.VeslDisch.equals(followOnWi.getWiMoveKind()) && ControlUtils.isItvSuitablePlan(followOnWi)) {
                            followOnWiToDispatch = followOnWi;
                            break;
                    }
                }
            }

            if (followOnWiToDispatch == null) {
                LogUtils.forceLogAtDebug(LOGGER, "No follow-on yard move found");
                return null;
            }

            LOGGER.debug("Identified follow-on move to 2nd destination - " + followOnWiToDispatch.describeWi());

            return followOnWiToDispatch;
        } catch (Exception e) {
            LOGGER.warn("Error while dispatching follow-on yard move", e);
            return null;
        }
    }

    /**
     * Dispatches the follow-on move to the same ASH as a new ITV_RECEIVE work assignment,
     * returning true on success. Any exception is logged and reported as false rather than thrown.
     */
    private static boolean autoDispatchFollowOnYardMoveToAsh(WorkInstruction inFollowOnWi, Che inAsh) {
        if (inFollowOnWi == null) {
            LOGGER.warn("Attempted dispatching follow-on yard move for null WorkInstruction");
            return false;
        }

        try {
            IWorkAssignmentManager waManager = (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
            // The pending-dispatch WA must exist before the WI can be pre-dispatched to it; the
            // WI's dispatch fields are then set before the WA status is advanced and the dispatch
            // registered.
            final WorkAssignment workAssignment = waManager.createPendingDispatchWorkAssignment(inAsh, WaMovePurposeEnum.ITV_RECEIVE);
            getControlManager().preDispatchUnitMoveToPendingAssignment(inFollowOnWi, workAssignment, JobExecutionOrderEnum.SINGLE, true,
                    inFollowOnWi.getWiUfv().getUfvPreferredTransferLocation(),
                    QueueServerClass.getAsynchronousTransferTypeRequest(true), inFollowOnWi.getWiPreferredTransferLocation(),
                    QueueServerClass.getAsynchronousTransferTypeRequest(true));
            getControlDispatcher().updateWorkInstructionDispatchFields(inFollowOnWi, inAsh, WaMovePurposeEnum.ITV_RECEIVE);
            getControlDispatcher().advanceWaStatusAndRegisterDispatch(Collections.singletonList(inFollowOnWi), workAssignment);
            // The projection for the new WA uses the current time under the WA_DISPATCH reason.
            getJobStepManager().createOrUpdateJobStepProjection(workAssignment,
                    new Date(),
                    JobStepRevisionReasonEnum.WA_DISPATCH);

            LogUtils.forceLogAtInfo(LOGGER, "Dispatched follow-on yard move " + inFollowOnWi.describeWiInclDispatchStateInfo());

            return true;
        } catch (Exception e) {
            LOGGER.warn("Error while dispatching follow-on yard move", e);
            return false;
        }
    }
    
    /**
     * Returns true as soon as any WI has a waterside transfer point as its destination; an empty
     * list gives false.
     */
    private static boolean isGroundAtWaterside(final List<WorkInstruction> inWiList) {
        for (WorkInstruction wi : inWiList) {
            LocPosition destination = wi.getWiToPosition();
            if (destination != null && destination.isWatersideTransferPoint()) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Checks only the first two WIs, and both must be vessel discharges. If neither has a next WI
     * the result is false, and if exactly one has a next WI it is true. With both present, the
     * result is true only when both next to-positions exist and shouldAhtMoveBetweenPositions
     * holds for their bins.
     */
    private static boolean isTwinDischargeDeliveryToDifferentBlocks(final List<WorkInstruction> inTwinWiList) {
    	
    	if (inTwinWiList.size() < 2) 
    		return false;
    	
        WorkInstruction wi1 = Iterables.get(inTwinWiList, 0);
        WorkInstruction wi2 = Iterables.get(inTwinWiList, 1);
        //Check both Wis are Discharge
        if (!WiMoveKindEnum.VeslDisch.equals(wi1.getWiMoveKind())
        		|| !WiMoveKindEnum.VeslDisch.equals(wi2.getWiMoveKind())) { 
        	return false;
		}
        
		WorkInstruction wi1NextWi = wi1.getNextWorkInstruction();
		WorkInstruction wi2NextWi = wi2.getNextWorkInstruction();
		
		if (wi1NextWi == null && wi2NextWi == null) {
			return false;
		} 
		
		if (wi1NextWi == null || wi2NextWi == null) {
			return true;
		}
		
		LocPosition wi1LocPos = wi1NextWi.getWiToPosition();
        LocPosition wi2LocPos = wi2NextWi.getWiToPosition();
		return (wi1LocPos != null && wi2LocPos != null) && 
				ControlUtils.shouldAhtMoveBetweenPositions(wi1LocPos.getPosBin(), wi2LocPos.getPosBin());
    }

    /**
     * Ensures a WI links the WA to the unit at one origin position. A spreader origin relinks
     * every WI carried by the CHE to this WA. A block origin finds the UFV and creates a WI in the
     * background queue, or in the queue of a swapped WI.
     */
    private void findOrCreateWiForUnorderedLift(@NotNull final WorkAssignment inWorkAssignment,
                                                @Nullable final Long inUfvGkey,
                                                @Nullable final EciPosition inOriginEciPosition) throws BizViolation {
        // A null origin creates nothing and leaves the WA unchanged.
        if (inOriginEciPosition == null) {
            LOGGER.debug ("Origin position was [null], WI will not be created for " + inWorkAssignment.describeWa());
            return;
        }

        if (inUfvGkey == null) {
            LOGGER.warn("inUfvGkey was null, this may cause the creation of linking wrong unit to work assignming: " +
                    inWorkAssignment.describeWa());
        }

        //Unordered Lift
        if (isAshSpreaderPosition(inOriginEciPosition)) {
            List<WorkInstruction> carriedWis =
                    getControlFinder().findWorkInstructionsCarriedByItvOrChe(inWorkAssignment.getWorkassignmentChe());
            LOGGER.debug(String.format("Origin position is %s, found %s to be carried by %s",
                    inOriginEciPosition, carriedWis, inWorkAssignment.getWorkassignmentChe()));
            //Link all carried WIs to this WA
            for (WorkInstruction wi : carriedWis) {
                WorkAssignment wiWa = wi.getWiItvWorkAssignment();
                if (!inWorkAssignment.equals(wiWa)) {
                   LOGGER.info(String.format("updating CHE WA of %s from %s to %s on processing unordered lift event",
                           wi.describeWi(),
                           wiWa == null ? "<null>" : wiWa.describeWa(),
                           inWorkAssignment.describeWa()));
                    wi.updateWiItvWorkAssignment(inWorkAssignment);
                }
            }
            return;
        }

        final StringBuilder stackBlockReason = new StringBuilder("ASH " + inWorkAssignment.describeWa() + ": ");
        final UnitFacilityVisit ufv; // at origin position
        if (inUfvGkey != null) {
            ufv = UnitFacilityVisit.hydrate(inUfvGkey);
        } else {
            // Without a gkey, the UFV is looked up by position. That lookup may temp-block the
            // stack if it finds zero or several units.
            ufv = findUfvAndTempBlockPositionIfNoneOrTooManyFound(inOriginEciPosition, stackBlockReason);
        }

        if (ufv == null) {
            LOGGER.debug(String.format("No UFV found for %s, WI will not be created for %s",
                    inOriginEciPosition, inWorkAssignment.describeWa()));
            return;
        }

        LocPosition position = inOriginEciPosition.getLocPosition();
        String stackBlockName = position.getBlockName();
        // A position without a block name stops here, after the UFV was found but before any WI is
        // created.
        if (stackBlockName == null) {
            LOGGER.debug("Cannot determine the block name from " + position
                    + ", WI will not be created for " + inWorkAssignment.describeWa());
            return;
        }

        WorkQueue backgroundQueue = WorkQueue.findWorkQueue(WorkQueue.getBackgroundWqName());

        //Get the UYV
        final Yard yard = ContextHelper.getThreadYard();
        final UnitYardVisit uyv = ufv.getUyvForYard(yard);
        
        // These WIs are only logged; they do not affect which WI is created.
        List<WorkInstruction> incompleteWisPlannedFromSameLocation =
                _taskDelegateHelper.findIncompleteWisPlannedFromLocation(uyv, position);
        for (WorkInstruction workInstruction : incompleteWisPlannedFromSameLocation) {
            LogUtils.forceLogAtDebug(LOGGER, "found incomplete wi planned from same location: "
                    + workInstruction.describeWi());
        }

        // The planned position is a yard-level position in the yard's bin model with a 20-foot
        // basic length, not the origin slot.
        LocPosition yardPos = LocPosition.createYardPosition(
                yard, yard.getYrdBinModel(), null, EquipBasicLengthEnum.BASIC20, null);

        final WorkInstruction workInstruction = createWorkInstructionSwappingQueuesIfNecessary(
                backgroundQueue, uyv, yardPos);

        workInstruction.updateWiItvWorkAssignment(inWorkAssignment);

        // Take the door direction from the ufv's last known position when the WI has none.
        String ufvOrientation = ufv.getUfvLastKnownPosition() == null ? null : ufv.getUfvLastKnownPosition().getPosOrientation();
        DoorDirectionEnum wiDoorDirection = workInstruction.getWiDoorDirection();
        // The UFV's last known orientation replaces the WI's door direction only when the WI has
        // none or ANY, and only if it maps to a DoorDirectionEnum.
        if(ufvOrientation != null && (wiDoorDirection == null || DoorDirectionEnum.ANY.equals(wiDoorDirection))) {
            DoorDirectionEnum newDirection = DoorDirectionEnum.getEnum(ufvOrientation);
            if(newDirection != null){
                workInstruction.updateWiDoorDirection(newDirection);
                LOGGER.debug(String.format("updating doorDirection to [%s], for [%s]", newDirection, workInstruction.describeWi()));
            } else {
                LOGGER.debug(String.format("failed to assign [%s] a door direction", workInstruction.describeWi() ));
            }
        }

        //Update the WI's dispatch fields
        getControlDispatcher().updateWorkInstructionDispatchFields(workInstruction, inWorkAssignment.getWorkassignmentChe(), null);
        LOGGER.info(String.format("Created wi: (%s), and linked it to: (%s)", workInstruction.describeWi(), inWorkAssignment.describeWa()));

        HibernateApi.getInstance().flush();
    }

/***
 * Blindly creating another WI may cause dual WIs dispatched scenario if ITV already has a WI dispatched
 * and UCL is still historically in Bg WQ. So we may need to read if umvt is in Bg.
 */
    @NotNull
    private static WorkInstruction createWorkInstructionSwappingQueuesIfNecessary(
            @NotNull WorkQueue inBackgroundQueue, @NotNull UnitYardVisit inUyv, @NotNull LocPosition inPlannedPosition) {
        // Looks at the first WI in the UYV's sorted move chain. If it is CARRY_READY, it is
        // reverted to planned, the new WI takes its work queue and the old WI moves to the
        // background queue. Otherwise the new WI goes straight into the background queue.
        final List<WorkInstruction> incompleteWis = inUyv.getSortedMoveChain();
        WorkInstruction targetWI = null;
        boolean swapWIWorkQueues = false;
        if (!incompleteWis.isEmpty()) {
            targetWI = incompleteWis.get(0);

            //Asc move that follows the unordered  lift is at CARRY_READY stage
            //But in this scenario we want to consecutively perform Unordered Pick and Deliver without waiting fetch move
            if (WiMoveStageEnum.CARRY_READY.equals(targetWI.getWiMoveStage())) {
                swapWIWorkQueues = true; //we'll be putting the new WI into Background, so we want to move the next one out
                ControlUtils.revertWorkInstructionToPlanned(targetWI, true, true); //Stepping back to plan to avoid a peer Ash/Itv limbo
                LogUtils.forceLogAtDebug(LOGGER, "Reverted WI (" + targetWI.describeWiInclDispatchStateInfo() + ") that follows an unordered move to PLANNED.");
            }
        }

        WorkQueue wqForNewWI = swapWIWorkQueues ? targetWI.getWiWorkQueue() : inBackgroundQueue;
        LogUtils.forceLogAtDebug(LOGGER, "Putting the new work instruction into " + wqForNewWI + " work queue.");
        // findOrCreate may return an existing WI to the same position in that queue rather than a
        // new one.
        WorkInstruction workInstruction = WorkInstruction.findOrCreateWorkInstructionToPosition(inUyv, inPlannedPosition,
                wqForNewWI, null);

        if (swapWIWorkQueues) {
            LogUtils.forceLogAtInfo(LOGGER, "Switching incomplete " + targetWI.describeWiInclDispatchStateInfo() + " to the 'Background' work queue.");
            targetWI.updateWiWorkQueue(inBackgroundQueue);
        }
        return workInstruction;
    }

    @Nullable
    private static UnitFacilityVisit findUfvAndTempBlockPositionIfNoneOrTooManyFound(
                                  @Nullable EciPosition inEciPosition,
                                  @NotNull StringBuilder inOutStackBlockReason) {
        // A null position or a LocPosition of UNKNOWN type only logs a warning and returns null,
        // without temp-blocking anything.
        if (inEciPosition != null && ! LocTypeEnum.UNKNOWN.equals(inEciPosition.getLocPosition().getPosLocType())) {
            List<UnitFacilityVisit> ufvList = getUnitFinder().findAllUfvByPosition(inEciPosition.getLocPosition());

            // Exactly one UFV is returned directly. Example: two UFVs at the position append a
            // too-many reason and fall through to temp-blocking, and the method returns null.
            if (ufvList.isEmpty()) {
                inOutStackBlockReason.append("no UFVs found at " + inEciPosition);
            }
            else if (ufvList.size() > 1) {
                inOutStackBlockReason.append("too many UFVs found at " + inEciPosition + ": " + ufvList);
            }
            else {
                return ufvList.get(0);
            }

            // Temp-blocking needs a bin-backed position with a known bin; otherwise only a warning
            // with the reason is logged.
            if (inEciPosition.isTypeBinBacked() && inEciPosition.getLocPosition().getPosBin() != null) {
                StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(),
                        inEciPosition.getLocPosition().getPosBin(), inOutStackBlockReason.toString());
            } else {
                LOGGER.warn("Cannot find any UFV, invalid position " + inEciPosition +
                        "for temp-blocking, " + inOutStackBlockReason);
            }
        }
        else {
            LOGGER.warn("Position ("+ inEciPosition +"), is invalid to find UFV");
        }

        return null;
    }

    @NotNull
    private static String resolveTypeDescriptionForAshPickEcEvent(@NotNull final EciPosition inEciPos) {
        // QCLANE, QCSTACK and QCTP give ASQP; WSTP and YARD give ASWP. Any other type uses the
        // LocPosition: vessel or back-reach gives ASQP, and everything else defaults to ASWP with
        // a warning.
        final EciPosType eciPosType = inEciPos.getEciPosType();
        final LocPosition locPos = inEciPos.getLocPosition();
        if (EciPosType.QCLANE.equals(eciPosType) ||
                EciPosType.QCSTACK.equals(eciPosType) ||
                EciPosType.QCTP.equals(eciPosType))
        {
            return "ASQP";
        } else if (EciPosType.WSTP.equals(eciPosType) ||
                EciPosType.YARD.equals(eciPosType)) { // Block-side strategies resolve here.
            return "ASWP";
        } else { // EciPosType is OTHER
            LOGGER.warn("Unexpected EciPosType[" + eciPosType +"] on ASH pick. Selecting EcEvent type by LocPosition[" + locPos + "]");
            if (locPos.isVesselPosition() || locPos.isBackReach()) {
                return "ASQP";
            }
            else {
                LOGGER.warn("CraneInventory: Cannot resolve ASH pick EcEvent type using LocPosition[" + locPos + "] and EciPosType["
                        + eciPosType + "] defaulting to " + "ASWP");
                return "ASWP";
            }
        }
    }

    @NotNull
    private static String resolveTypeDescriptionForAshGroundEcEvent(@NotNull final EciPosition inEciPos) {
        // Same mapping as the pick resolver, with ASQG and ASWG in place of the pick names; an
        // unresolvable position defaults to ASWG.
        final EciPosType eciPosType = inEciPos.getEciPosType();
        final LocPosition locPos = inEciPos.getLocPosition();
        if (EciPosType.QCLANE.equals(eciPosType) ||
                EciPosType.QCSTACK.equals(eciPosType) ||
                EciPosType.QCTP.equals(eciPosType)) {
            return "ASQG";
        } else if (EciPosType.WSTP.equals(eciPosType) ||
                EciPosType.YARD.equals(eciPosType)) { // Block-side strategies resolve here.
            return "ASWG";
        } else { // EciPosType is OTHER
            LOGGER.warn("Unexpected EciPosType[" + eciPosType +"] on ASH ground. Selecting EcEvent type by LocPosition[" + locPos + "]");
            if (locPos.isVesselPosition() || locPos.isBackReach()) {
                return "ASQG";
            }
            else {
                LOGGER.warn("CraneInventory: Cannot resolve ASH ground EcEvent type using LocPosition[" + locPos + "] and EciPosType["
                        + eciPosType + "] defaulting to " + "ASWG");
                return "ASWG";
            }
        }
    }

    /**
     * Registers one pick EcEvent against the CHE for each origin that is neither null nor on the
     * spreader.
     */
    private static void registerAshPickEcEventForUnorderedContainerLifted(@NotNull final WorkAssignment inWorkAssignment,
                                @NotNull final List<EciPosition> inOriginPosList,
                                @NotNull final Date inSourceTime,
                                @NotNull final List<String> inUnitReferences) {
        // When the two list sizes differ, every event is registered with a null unit reference
        // rather than pairing entries by index.
        boolean doesCountOfOriginPosListMatchCountOfUnitReferences = inOriginPosList.size() == inUnitReferences.size();
        if (!doesCountOfOriginPosListMatchCountOfUnitReferences) {
            LOGGER.warn("Size of origin pos list [" + Joiner.on(',').useForNull("null").join(inOriginPosList) +
                    "] did not match unit ref list [" + Joiner.on(',').useForNull("null").join(inUnitReferences) + "]");
        }

        for (int i = 0; i < inOriginPosList.size(); i++) {
            EciPosition originEciPos = inOriginPosList.get(i);

            if (originEciPos == null) {
                LOGGER.warn("Not registering ASQP/ASWP EcEvent. Origin EciPosition was null for " + inWorkAssignment.describeWa());
                continue;
            }
            else if (isAshSpreaderPosition(originEciPos)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Not registering ASQP/ASWP EcEvent. Origin EciPosition is AHT, so this was not a lift.");
                }
                continue;
            }

            String ashPickEcEventName = resolveTypeDescriptionForAshPickEcEvent(originEciPos);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Recording pick EcEvent " + ashPickEcEventName + " from " + originEciPos);
            }

            String unitRef = doesCountOfOriginPosListMatchCountOfUnitReferences ? inUnitReferences.get(i) : null;
            getControlManager().registerEcEvent(ashPickEcEventName, inSourceTime,
                    inWorkAssignment.getWorkassignmentChe(), null, unitRef, originEciPos.getLocPosition(), false);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    /**
     * Examine the WI from/to position to determine LocPosition for inEcEvent.
     *
     * @param inEcEventName EC event name
     * @param inWA          work assignment whose WIs can carry inEcEvent
     * @return The position of the first WI that resolves one for inEcEvent
     */
    @Nullable
    private static LocPosition getWiPosFromWorkAssignmentForEcEvent(@NotNull final String inEcEventName,
                                                             @NotNull final WorkAssignment inWA) {
        //TODO: inject control finder
        IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
        // The finder bean is fetched on each call. No WIs gives null; otherwise the first WI
        // yielding a position wins. If WIs exist but none yields a position, which is always the
        // case for an event name outside the handled set, a BizFailure is thrown.
        List<WorkInstruction> wiList = controlFinder.findWorkInstructionsForWorkAssignment(inWA);
        if (wiList.isEmpty()) {
            LOGGER.error("getCheLastKnownPosForHistoryEvents: no WIs for " + inWA.describeWa());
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

    /**
     * For inWi, examine the WI from/to position to determine LocPosition for inEcEvent.
     *
     * @param inEcEventName EC event name
     * @param inWi          WI that can carry inEcEvent
     * @return The WI from or to position, or null if the event name is not handled
     */
    @Nullable
    private static LocPosition determineWiPosForHistoryEvent(@NotNull final String inEcEventName, @NotNull final WorkInstruction inWi) {
        // EARW, ERAP, ERAC and LTRW, LRTP, LRTC map to the WI's from-position; LARW, LRAP, LRAC
        // map to its to-position; any other name gives null.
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
        } else {
            return null;
        }
    }

    /**
     * Looked up from the bean registry on each call rather than held in a field.
     */
    @NotNull
    private static UnitFinder getUnitFinder() {
        return (UnitFinder) Roastery.getBean("unitFinder");
    }

    /**
     * True for the four TO* states in ASH_DRIVING_STEPS and false for any AT*, IDLE or other
     * state.
     */
    private static boolean isAshDrivingStep(@NotNull CheJobStepStateEnum inJobStepStateEnum) {
        return ASH_DRIVING_STEPS.contains(inJobStepStateEnum);
    }

    /**
     * A spreader position is one whose EciPosType is AHT; a null position is never a spreader
     * position.
     */
    private static boolean isAshSpreaderPosition(@Nullable EciPosition inEciPosition) {
        return (inEciPosition != null && EciPosType.AHT.equals(inEciPosition.getEciPosType()));
    }

    /**
     * Takes the list the base method returns and appends ATROWTODROPCNTR, so an ASH that is at a
     * row to drop may also go on to a row collect.
     */
    @Override
    @NotNull
    //TODO verify expected currJBSS of JBSS provided by inheritance and add customization for ASH scenarios.
    public ArrayList<CheJobStepStateEnum> getAllowedJbssBeforeRowCollect() {
        ArrayList<CheJobStepStateEnum> allowedCurrJbssStates = super.getAllowedJbssBeforeRowCollect();
        allowedCurrJbssStates.add(CheJobStepStateEnum.ATROWTODROPCNTR);
        return allowedCurrJbssStates;
    }

    /**
     * Must be called before processAshUnorderedOrderCompleted or
     * processAshUnorderedContainerLifted run, since both reach _taskDelegateHelper through the
     * code below.
     */
    public void setTaskDelegateHelper(ITaskDelegateHelper inTaskDelegateHelper) {
        _taskDelegateHelper = inTaskDelegateHelper;
    }
    /**
     * Fetched from the bean registry under the name qcTasks on each call.
     */
    private static IQcTaskDelegate getQcTaskDelegate() {
        return (IQcTaskDelegate) Roastery.getBean("qcTasks");
    }

    /**
     * Stays null until setTaskDelegateHelper is called; used to find incomplete WIs planned to or
     * from a location.
     */
    private ITaskDelegateHelper _taskDelegateHelper;

    /**
     * The four job step states in which the ASH is driving toward a row or ship to collect or
     * drop; fixed-size because Arrays.asList backs it.
     */
    private static final List<CheJobStepStateEnum> ASH_DRIVING_STEPS = Arrays.asList(
            CheJobStepStateEnum.TOROWTOCOLLECTCNTR,
            CheJobStepStateEnum.TOROWTODROPCNTR,
            CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR,
            CheJobStepStateEnum.TOSHIPTODROPCNTR
    );

    private static final Logger LOGGER = Logger.getLogger(AshTasks.class);
}
