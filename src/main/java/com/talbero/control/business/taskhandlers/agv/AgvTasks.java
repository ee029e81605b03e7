/*
 * Handles AGV equipment events against work assignments: each process method checks or advances
 * the work assignment status and the CHE job step state, updates the job step projection and move
 * history, registers a named EC event and usually asks the dispatcher for the next laden dispatch
 * or to make the vehicle idle. Several handlers advance the assignment from ACCEPTED to COMPLETED
 * before calling the inherited AHT handler, so that handler runs on an already completed
 * assignment. On loading at the QC, static helpers first repair the links between work
 * instructions and the assignment, then the units on the AGV may be discharged from the vessel
 * visit. On unloading at the ASC or RGC, yard moves are recorded per container when container ids
 * come with positions, otherwise for the whole assignment. Collaborators are fetched from Roastery
 * or the inherited getters on each call; the only static state is the logger and the twin
 * door-direction comparator.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TwinRelativeDoorDirections;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.taskhandlers.aht.AhtTasks;
import com.talbero.control.business.taskhandlers.qc.dischargebento.DischargeEventInfo;
import com.talbero.control.business.taskhandlers.qc.dischargebento.VesselDischargeBentoSenderBackgroundJob;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.TranslationUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.IUnitLoadDischarge;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.LoadDischargeTransactionInfo;
import com.talbero.inventory.business.units.LoadDischargeUnitInfo;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.ArgoYardUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * AGV specific task handlers, built on top of the generic AHT task handlers.
 */
public class AgvTasks extends AhtTasks implements IAgvTaskDelegate {

    /**
     * Resolves the transfer point position before the generic handling, so the inherited handler
     * gets a LocPosition rather than the raw ECI position, and a move event is recorded only when
     * some position could be resolved.
     */
    @Override
    public void processAhtAtQcToUnload(@NotNull final WorkAssignment inWorkAssignment,
                                       @Nullable final EciPosition inActualEciPos,
                                       @NotNull final Date inSourceTime) throws BizViolation {
        // Uses the reported position when there is one, otherwise the QC transfer point of the
        // first work instruction's QC assignment; the result may still be null.
        final LocPosition actualLocPos = resolveQcTpPosition(inWorkAssignment, inActualEciPos);
        // Runs with a possibly null position, so the inherited handler must accept null here.
        super.processAhtAtQcToUnload(inWorkAssignment, actualLocPos, inSourceTime);
        if (actualLocPos != null) {
            // Recorded after the inherited handling, so the move event sees whatever state that
            // handling left on the work assignment.
            getControlManager().recordWaMoveEvent(inWorkAssignment, actualLocPos);
        }
    }

    /**
     * The container ids and positions are not used here; arrival is handled by the three-argument
     * overload and only the rack conversion is added on top.
     */
    @Override
    public void processAhtAtAscToUnload(@NotNull WorkAssignment inWorkAssignment,
                                        @Nullable EciPosition inActualEciPos,
                                        @NotNull Date inSourceTime,
                                        @Nullable String inCntr1Id,
                                        @Nullable EciPosition inCntr1EciPos,
                                        @Nullable String inCntr2Id,
                                        @Nullable EciPosition inCntr2EciPos) throws BizViolation {
        // Arrival processing must finish first, because the rack conversion then inspects the
        // assignment as it stands after arrival.
        this.processAhtAtAscToUnload(inWorkAssignment, inActualEciPos, inSourceTime);

        // Convert the delivery to a direct-to-rack transfer if required
        getDirectToRackTransferHandler().convertToRackIfNecessary(inWorkAssignment);
    }

    /**
     * Looked up by bean name on every call and cast; a bean of another type under that name fails
     * with a ClassCastException at this point.
     */
    private IAgvDeliveryDirectToRackTransferHandler getDirectToRackTransferHandler() {
        return (IAgvDeliveryDirectToRackTransferHandler) Roastery.getBean("agvDeliveryDirectToRackTransferHandler");
    }

    /**
     * The AGV has been unloaded at the ASC.
     * <p/>
     * Completes the work assignment and records the yard move of the containers that were on the AGV.
     *
     * @param inWorkAssignment
     * @param inSourceTime
     * @param inActualEciPos
     * @param inCntr1Id
     * @param inCntr1EciPos
     * @param inCntr2Id
     * @param inCntr2EciPos
     * @throws BizViolation
     */
    @Override
    public void processAhtUnloadedAtAsc(@NotNull WorkAssignment inWorkAssignment,
                                        @NotNull Date inSourceTime,
                                        @Nullable EciPosition inActualEciPos,
                                        @Nullable String inCntr1Id,
                                        @Nullable EciPosition inCntr1EciPos,
                                        @Nullable String inCntr2Id,
                                        @Nullable EciPosition inCntr2EciPos) throws BizViolation {

        //advance from ACCEPTED to COMPLETED
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment,
                WaStatusEnum.ACCEPTED,
                WaStatusEnum.COMPLETED);
        // Called after the status advance, so the inherited handler always sees the assignment as
        // COMPLETED.
        super.processAhtUnloadedAtAsc(inWorkAssignment, inSourceTime);
        // The put time is stamped with the event's source time, not the current server time.
        getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_PUT, inSourceTime);

        // Carry history CHEs are updated before the yard move, so the move is recorded with the
        // carrying CHE already set.
        getControlManager().updateHistoryChesForCarry(inWorkAssignment);
        // Unloading at the ASC moves the containers to CARRY_COMPLETE, whereas unloading at an RGC
        // moves them to PUT_COMPLETE.
        recordYardMoveForContainersOnAgv(inWorkAssignment, WiMoveStageEnum.CARRY_COMPLETE, inActualEciPos, inCntr1Id, inCntr1EciPos, inCntr2Id, inCntr2EciPos);
        // Try to dispatch something else for the ITV
        getControlDispatcher().requestLadenDispOrMakeItvIdle(inWorkAssignment);
    }

    /**
     * The AGV has been loaded at the QC.
     * <p/>
     * Completes the work assignment and, if configured, discharges the units on the AGV.
     *
     * @param inWorkAssignment
     * @param inSourceTime
     * @throws BizViolation
     */
    @Override
    public void processAhtLoadedAtQc(@NotNull WorkAssignment inWorkAssignment,
                                     @NotNull Date inSourceTime,
                                     @Nullable EciCraneLiftMode inEciCraneLiftMode) throws BizViolation {

        // Makes the event idempotent: a repeated loaded event for an assignment that is already
        // COMPLETED returns before any repair, status change, dispatch or discharge.
        if (WaStatusEnum.COMPLETED.equals(inWorkAssignment.getWorkassignmentStatusEnum())) {
            LOGGER.info("skipping processAhtLoadedAtQc, " + ControlUtils.describeWaInclWi(inWorkAssignment) + " already COMPLETE");
            return;
        }
        // Link repair has to run before the projection and completion below, so they and the
        // discharge work on the instructions that are really on the AGV.
        repairWiWaRelationsOnWaCompletion(inWorkAssignment);

        //if dischargeSwap happened on this WA
        for (WorkAssignment victimWa : getVictimWaFromSwapServiceEvents(getControlManager().findDischargeSwapEventsFor(inWorkAssignment))) {
            // Victims are assignments that lost work in a discharge swap recorded for this
            // assignment; one with no work instructions left is only logged.
            List<WorkInstruction> workInstructions = ControlUtils.listWisForWa(victimWa);
            if (workInstructions.isEmpty()) {
                LOGGER.info("Victim " + victimWa.describeWa() + " has status " + victimWa.getWorkassignmentStatusEnum() + ", without any work instructions associated to it.");
            } else {
                LOGGER.info("Attempting to reschedule job step projections for the discharge swap victim: " + victimWa.describeWa());
                // Dispatch order is repaired and flushed before rescheduling, so the projection
                // queries read the repaired order from the database.
                getControlManager().repairItvDispatchOrderForLinkedWis(victimWa);
                HibernateApi.getInstance().flush();
                getJobStepManager().rescheduleJobStepProjection(victimWa);
            }
        }


        // Read once here and reused for the discharge at the end of the method.
        Che che = inWorkAssignment.getWorkassignmentChe();


        // The projection is revised with the current time rather than the event source time, with
        // WA completion as the reason.
        getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_COMPLETION);
        // Fails or does nothing according to the manager's rules unless the assignment is in
        // ACCEPTED; the guard above already returned for COMPLETED.
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment,
                WaStatusEnum.ACCEPTED,
                WaStatusEnum.COMPLETED);

        // The drive instruction is closed together with the assignment, moving it from UNDERWAY to
        // COMPLETE.
        getControlManager().advanceDiStatusForWa(inWorkAssignment,
                DriveInstructionStatusEnum.UNDERWAY,
                DriveInstructionStatusEnum.COMPLETE);
        getControlManager().registerEcEvent("CMPL", inSourceTime, inWorkAssignment);

        // Loading at the QC is the fetch of the carry, so the fetch time field is stamped with the
        // source time.
        getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_FETCH, inSourceTime);
        getControlManager().updateHistoryChesForCarry(inWorkAssignment);

        //only request a laden dispatch when the CHE has no active ITV_DELIVER work assignment
        if (!getControlFinder().activeWorkAssignmentsForCheExist(inWorkAssignment.getWorkassignmentChe(), WaMovePurposeEnum.ITV_DELIVER)) {
            // When an ITV_DELIVER assignment is still active for the CHE, no new laden dispatch is
            // requested, so that delivery is left as the next job.
            getControlDispatcher().requestLadenDispOrMakeItvIdle(inWorkAssignment);
        }

        //save powerBrokerWaitTime or RailWDC if relevant otherwise skip if both 0
        updatePowQuayOrRailAccessTime(inWorkAssignment);

        // vessel discharge: either by a background job or by this task handler
        if (!getControlManager().shouldTaskHandlerSendVesselDischargeBento()) {
            // Discharge is left to the background job; if that job is not scheduled, nothing
            // discharges the units, so the assignment is marked with an error detail and a warning
            // is logged.
            if (!isVesselDischBentoJobScheduled()) {
                // Only an error detail is set; processing continues and the assignment stays
                // COMPLETED.
                inWorkAssignment.setWorkassignmentErrorDetails(ControlUtils.getMessage(ControlPropertyKeys.VSL_DSCH_BENTO_JOB_NOT_LAUNCHED, null));
                LOGGER.warn("Vessel discharge background job is configured but is not launched.");
            } else {
                LOGGER.debug("Background job is configured to generate vessel discharge Bento, skipping that in the task handler.");
            }
        } else { //the task handler is configured to send the discharge
            // Only this branch discharges the units from the task handler, using the CHE read
            // earlier and the crane lift mode of the event.
            dischargeUnitsOnAgv(che, inEciCraneLiftMode);
        }

        // Runs last, after completion and any discharge, in both branches.
        getControlManager().updateWiToN4MoveCompletionForWa(inWorkAssignment);
    }

    /**
     * Instance wrapper around the job's static check, so the decision in processAhtLoadedAtQc can
     * be replaced in a subclass.
     */
    public boolean isVesselDischBentoJobScheduled() throws BizViolation {
        return VesselDischargeBentoSenderBackgroundJob.isJobScheduled();
    }

    /**
     * The AGV has been unloaded at the QC.
     * <p/>
     * Completes the work assignment and requests the next dispatch for the AGV.
     *
     * @param inWorkAssignment
     */
    @Override
    public void processAhtUnloadedAtQc(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inSourceTime) throws BizViolation {
        //advance from ACCEPTED to COMPLETED
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment,
                WaStatusEnum.ACCEPTED,
                WaStatusEnum.COMPLETED);
        // As at the ASC, the inherited handler runs after the assignment is already COMPLETED.
        super.processAhtUnloadedAtQc(inWorkAssignment, inSourceTime);
        //save powerBrokerWaitTime or RailWDC if relevant otherwise skip if both 0
        updatePowQuayOrRailAccessTime(inWorkAssignment);
        // Requested after the access time is saved, so the next dispatch is asked for only after
        // all bookkeeping for this assignment.
        getControlDispatcher().requestLadenDispOrMakeItvIdle(inWorkAssignment);
    }


    @Override
    public void processAhtTravelToXray(@NotNull WorkAssignment inWorkAssignment,
                                       @NotNull Date inSourceTime) throws BizViolation {
        // Marks the start of the drive to the X-ray: the assignment goes from SENT to ACCEPTED.
        Che che = inWorkAssignment.getWorkassignmentChe();
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment,
                WaStatusEnum.SENT,
                WaStatusEnum.ACCEPTED);
        // The CHE timestamp uses the current time here, while processAhtAtXray uses the event
        // source time.
        che.setCheLastTime(ArgoUtils.timeNow());
        // Only ATROWTOCOLLECTCNTR is accepted as the source state for the change to
        // TOROWTODROPCNTR.
        getControlManager().advanceCheJobStepState(che,
                Arrays.asList(CheJobStepStateEnum.ATROWTOCOLLECTCNTR),
                CheJobStepStateEnum.TOROWTODROPCNTR);
        String ecEventName = "TYDR";
        LocPosition locPos = che.getCheLastKnownLocPos();
        // The TYDR event is placed at the last known position, as no position comes with this
        // event.
        getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, locPos);
    }

    @Override
    public void processAhtAtXray(@NotNull WorkAssignment inWorkAssignment,
                                 @Nullable EciPosition inActualEciPos,
                                 @NotNull Date inSourceTime) throws BizViolation {
        // Arrival at the X-ray does not complete the assignment; it only makes sure the status is
        // no further than ACCEPTED.
        Che che = inWorkAssignment.getWorkassignmentChe();
        getControlManager().ensureWorkAssignmentStatusAtMost(inWorkAssignment,
                WaStatusEnum.ACCEPTED);
        LocPosition actualLocPos = null;
        // The CHE positions are updated only when a position is reported; otherwise the yard move
        // below gets a null position and the manager picks the final position.
        if (inActualEciPos != null) {
            actualLocPos = inActualEciPos.getLocPosition();
            updateCheLastPositions(che, actualLocPos);
        }
        che.setCheLastTime(inSourceTime);
        // The position returned by the manager, not the reported one, is used for the event and
        // occupancy below.
        LocPosition finalPos = getControlManager().recordWaYardMove(inWorkAssignment,
                WiMoveStageEnum.CARRY_COMPLETE,
                actualLocPos);
        // The projection is revised with the source time as a job step progression, before the job
        // step state changes.
        getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, inSourceTime, JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);
        // advance from travelling to drop or parallel buffer to arrived at drop
        getControlManager().advanceCheJobStepState(che,
                Arrays.asList(CheJobStepStateEnum.TOROWTODROPCNTR, CheJobStepStateEnum.ATPARALLELBUFFER),
                CheJobStepStateEnum.ATROWTODROPCNTR);
        String ecEventName = "AYDR";
        getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, finalPos);
        // The arrival time field is stamped with the same source time as the AYDR event.
        getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_T_Z_ARRIVAL_TIME, inSourceTime);

        //register occupancy for arrival at drop
        if (finalPos != null) {
            // Occupancy is only begun when a final position was found, and uses the same event
            // name as the arrival event.
            getControlManager().registerTpOccupancyBegin(finalPos, che, true, ecEventName);
        }
    }

    /**
     * The XRAY work at the drop position is complete.
     * <p/>
     * Completes the work assignment, plans the carry WIs and tries to dispatch the AGV to its next laden destination.
     *
     * @param inWorkAssignment
     * @param inSourceTime
     * @throws BizViolation
     */
    @Override
    public void processAhtXrayComplete(@NotNull WorkAssignment inWorkAssignment,
                                       @NotNull Date inSourceTime) throws BizViolation {
        // The CHE is read first, as its last position is needed at the end to close the occupancy
        // begun on arrival.
        Che che = inWorkAssignment.getWorkassignmentChe();
        // Revised before completion, with the current time and WA completion as the reason.
        getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_COMPLETION);
        che.setCheLastTime(ArgoUtils.timeNow());
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment,
                WaStatusEnum.ACCEPTED,
                WaStatusEnum.COMPLETED);
        // The cast picks the overload taking a single source state; passing null there presumably
        // means any current state is accepted before moving to ATROWTOCOLLECTCNTR.
        getControlManager().advanceCheJobStepState(che,
                (CheJobStepStateEnum) null,
                CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        getControlManager().updateHistoryChesForCarry(inWorkAssignment);
        getControlManager().registerEcEvent("CMPL", inSourceTime, inWorkAssignment);
        // plan a laden move or continue the series of moves
        getControlManager().planCarryWisFromPrevWa(inWorkAssignment, ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
        // A laden dispatch is requested first, then a pre-dispatch; only an assignment the
        // pre-dispatch returns gets its carry history CHEs updated.
        getControlDispatcher().requestLadenDispOrMakeItvIdle(inWorkAssignment);
        //Try to pre-dispatch the next Laden Destination
        WorkAssignment wa = getControlDispatcher().preDispatchLadenItv(che);
        if (wa != null) {
            getControlManager().updateHistoryChesForCarry(wa);
        }

        // end the TP occupancy at the last known position
        if (che.getCheLastKnownLocPos() != null) {
            // Ends the occupancy with the CMPL event name, matching the CMPL event registered
            // above.
            String ecEventName = "CMPL";
            getControlManager().registerTpOccupancyEnd(che.getCheLastKnownLocPos(), che, ecEventName);
        }
    }


    /**
     * Handles entry into a parallel buffer only from a travel or repositioning step; from any
     * other step only the CHE timestamp changes.
     */
    @Override
    public void processAgvEnteredPBuffer(@NotNull WorkAssignment inWorkAssignment,
                                         @NotNull Date inSourceTime) throws BizViolation {
        //only the states that are possible to have done this.
        List<CheJobStepStateEnum> expectedJobSteps = Arrays.asList(CheJobStepStateEnum.TOROWTOCOLLECTCNTR,
                CheJobStepStateEnum.TOROWTODROPCNTR,
                CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR,
                CheJobStepStateEnum.TOSHIPTODROPCNTR,
                CheJobStepStateEnum.TORAILTOCOLLECTCNTR,
                CheJobStepStateEnum.TORAILTODROPCNTR,
                CheJobStepStateEnum.REPOSITIONING);
        Che che = inWorkAssignment.getWorkassignmentChe();
        // Set before the state check, so even an event that is otherwise ignored updates the CHE
        // last time.
        che.setCheLastTime(inSourceTime);
        // Checking here as well as in the advance call means an unexpected state skips the event
        // quietly instead of failing in the manager.
        if (expectedJobSteps.contains(che.getCheJobStepStateEnum())) {
            getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, inSourceTime, JobStepRevisionReasonEnum.PB_ENTRY);
            // assert that the source state is one of the expected ones
            getControlManager().advanceCheJobStepState(che,
                    expectedJobSteps,
                    CheJobStepStateEnum.ATPARALLELBUFFER);

            String ecEventName = "ENPB";
            //only report the last position if it is a Parallel Buffer.
            LocPosition lastPos = che.getCheLastKnownLocPos();
            // A last position that is not a parallel buffer is reported as null, so the ENPB event
            // never carries a non-buffer location.
            LocPosition ecEventPos = lastPos != null && lastPos.isParallelBuffer() ? lastPos : null;
            getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, ecEventPos);
        }
    }

    /**
     * Handles the AGV leaving the parallel buffer, only if it is still in the ATPARALLELBUFFER job step
     * and has not already exited.
     *
     * @param inWorkAssignment
     * @param inSourceTime
     * @throws BizViolation
     */
    @Override
    public void processAgvExitedPBuffer(@NotNull WorkAssignment inWorkAssignment,
                                        @NotNull Date inSourceTime) throws BizViolation {
        // Does not change the job step state; it stays ATPARALLELBUFFER until a later event, and
        // the exit check prevents a second exit being handled.
        Che che = inWorkAssignment.getWorkassignmentChe();
        if (CheJobStepStateEnum.ATPARALLELBUFFER.equals(che.getCheJobStepStateEnum())
                && !ControlUtils.hasCheExitedParallelBuffer(inWorkAssignment)) {
            getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, inSourceTime, JobStepRevisionReasonEnum.PB_EXIT);
            // Location update follows the projection revision with PB_EXIT, so the EXPB event
            // below reads the refreshed last position.
            updateAhtLocationIfNecessary(che);

            String ecEventName = "EXPB";
            //only report the last position if it is a Parallel Buffer.
            LocPosition lastPos = che.getCheLastKnownLocPos();
            // Same rule as on entry: a non-buffer last position is reported as null.
            LocPosition ecEventPos = lastPos != null && lastPos.isParallelBuffer() ? lastPos : null;
            getControlManager().registerEcEvent(ecEventName, inSourceTime, inWorkAssignment, ecEventPos);
        }
    }

    /**
     * Adds no behaviour over the inherited handler.
     */
    @Override
    public void processAhtAtReposDest(@NotNull WorkAssignment inWorkAssignment,
                                      @Nullable EciPosition inActualEciPos,
                                      @NotNull Date inSourceTime) throws BizViolation {
        super.processAhtAtReposDest(inWorkAssignment, inActualEciPos, inSourceTime);
    }

    @Override
    public void processAhtUnloadedAtRgc(@NotNull WorkAssignment inWorkAssignment,
                                        @NotNull Date inSourceTime,
                                        @Nullable EciPosition inActualEciPos,
                                        @Nullable String inCntr1Id,
                                        @Nullable EciPosition inCntr1EciPos,
                                        @Nullable String inCntr2Id,
                                        @Nullable EciPosition inCntr2EciPos) throws BizViolation {
        // Unlike the ASC and QC unload handlers, the inherited handler is not called here;
        // completion, event and projection are all done in this method.
        getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_COMPLETION);
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment,
                WaStatusEnum.ACCEPTED,
                WaStatusEnum.COMPLETED);
        getControlManager().registerEcEvent("CMPL", inSourceTime, inWorkAssignment);
        getControlManager().updateWiMoveHistoryTimeField(inWorkAssignment, MovesField.MVHS_TIME_PUT, inSourceTime);
        // An RGC unload puts containers at PUT_COMPLETE; the returned position is not used.
        recordYardMoveForContainersOnAgv(inWorkAssignment, WiMoveStageEnum.PUT_COMPLETE, inActualEciPos, inCntr1Id, inCntr1EciPos, inCntr2Id, inCntr2EciPos);
        //save powerBrokerWaitTime or RailWDC if relevant otherwise skip if both 0
        updatePowQuayOrRailAccessTime(inWorkAssignment);
        // Requested after the access time update, as in the other unload handlers.
        getControlDispatcher().requestLadenDispOrMakeItvIdle(inWorkAssignment);
    }

    @Override
    public void processAgvOrderRejected(@NotNull WorkAssignment inWorkAssignment,
                                        @NotNull Date inSourceTime,
                                        @Nullable String inReason) throws BizViolation {

        //reject the dispatch, reset the WIs and cancel the drive instruction
        Che che = inWorkAssignment.getWorkassignmentChe();
        // When no reason is given, the configured default rejection text is used, but only if the
        // thread has a user context; without one, null is passed on.
        String rejectReason = inReason;
        final UserContext userContext = ContextHelper.getThreadUserContext();
        if (rejectReason == null && userContext != null) {
            MessageTranslator translator = TranslationUtils.getTranslationContext(userContext).getMessageTranslator();
            rejectReason = translator.getMessage(ControlPropertyKeys.DEFAULT_WORK_ASSIGNMENT_REJECTION_DETAIL);
        }
        // The dispatch is rejected first, then the instructions listed for abort, reject or cancel
        // are bypassed if incomplete and rolled back if the manager finds it safe.
        getControlDispatcher().rejectDispatch(inWorkAssignment, rejectReason);
        List<WorkInstruction> wisToReset = ControlUtils.listWisForWaAbortRejectOrCancel(inWorkAssignment);
        getControlManager().systemBypassIncompleteWis(che, wisToReset);
        getControlManager().rollBackDispatchedWisIfSafe(che, wisToReset);
        // The drive instruction is cancelled only after the instructions are reset, and the ABRJ
        // event is then recorded at the CHE's last known position.
        getControlManager().cancelDriveInstruction(inWorkAssignment);
        getControlManager().registerEcEvent("ABRJ", inSourceTime, inWorkAssignment, che.getCheLastKnownLocPos());
    }

    /**
     * Orders twins by their relative door direction: an inward twin comes before an outward one.
     *
     * @return Comparator
     */
    @Override
    public Comparator<WorkInstruction> getRelativeDoorDirComparator() {
        // The same shared comparator instance is returned on every call.
        return RELATIVE_DOOR_DIR_COMPARATOR;
    }

    /**
     * Example: first twin inward and second outward gives -1, the reverse gives 1, and both inward
     * or both outward give 0, so a stable sort keeps their order.
     */
    private static Comparator<WorkInstruction> RELATIVE_DOOR_DIR_COMPARATOR = new Comparator<WorkInstruction>() {
        @Override
        public int compare(@NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2) {
            // The door directions are worked out for the pair as given, so swapping the arguments
            // can change both flags.
            TwinRelativeDoorDirections relativeDoorDirections = new TwinRelativeDoorDirections(inWi1, inWi2);
            if (relativeDoorDirections.isFirstTwinInward() && !relativeDoorDirections.isSecondTwinInward()) {
                return -1;
            }
            if (!relativeDoorDirections.isFirstTwinInward() && relativeDoorDirections.isSecondTwinInward()) {
                return 1;
            }
            return 0;
        }
    };
    private static final Logger LOGGER = Logger.getLogger(AgvTasks.class);

    /**
     * Updates the stored AGV position only for positions in transfer zone or parallel buffer
     * blocks; other blocks and missing block or yard are logged and ignored.
     */
    @Override
    protected void updateAhtLastPosition(@NotNull Che inAgv, @NotNull AbstractBin inPosBin) {
        // locate the owning block for this bin
        AbstractBin posBlock = inPosBin.findAncestorBinAtLevel(2L);
        if (posBlock == null) {
            LOGGER.error("Could not find owning block for " + inPosBin.getAbnName());
            return;
        }

        //only process for transfer zone and parallel buffer blocks.
        AbstractBin blockBin;
        final ArgoYardUtils yardUtils = (ArgoYardUtils) Roastery.getBean("argoYardUtils");
        if (yardUtils.isBlockTransferZone(posBlock)) {
            // In a transfer zone the position is stored at block level.
            blockBin = posBlock;

        } else if (yardUtils.isBlockOfParallelBuffers(posBlock)) {
            // In a parallel buffer block the parent of the reported bin is stored, which keeps the
            // buffer lane rather than the exact slot.
            blockBin = inPosBin.getAbnParentBin();
        } else {
            LOGGER.debug(String.format("Agv position owning block [%s] is not a transfer zone/parallel buffer: not updating the last know " +
                    "position for [%s]", posBlock.getAbnName(), inAgv.getCheShortName()));
            return;
        }

        // Without a yard on the thread no position can be built, so the update is dropped with an
        // error.
        Yard yard = ContextHelper.getThreadYard();
        if (yard == null) {
            LOGGER.error(String.format("Could not find yard to update position for AHT[%s]", inAgv.getCheShortName()));
            return;
        }

        // The stored position is built from the chosen bin with a 20-foot basic length and no
        // further slot detail.
        updateAhtLastKnownLocPosition(inAgv,
                LocPosition.createYardPosition(yard,
                        blockBin,
                        "",
                        EquipBasicLengthEnum.BASIC20,
                        null));
    }

    @Override
    protected void preDispatchAhtRepositionAsNecessary(@NotNull Che inAgv,
                                                       @NotNull WorkAssignment inWorkAssignment) throws BizViolation {
        // Repositioning is only considered while the AGV is in a driving job step, as decided by
        // AgvModelHelper.
        if (!AgvModelHelper.isItvDrivingStep(inAgv.getCheJobStepStateEnum())) {
            return;
        }


        try {
            // A repositioning to a nearby buffer is pre-dispatched only when the AGV has no
            // pending assignments, so queued work is never displaced.
            if (getControlFinder().findPendingWAsForChe(inAgv).isEmpty()) {
                getControlDispatcher().preDispatchItvRepositioningToNearbyBufferFor(inAgv);
            }
        } catch (BizViolation inBizViolation) {
            LOGGER.error(String.format("Caught an error while attempting to schedule a repositioning move for %s: %s",
                    ControlUtils.describeChe(inAgv),
                    inBizViolation), inBizViolation);

        }
    }


    /**
     * Returns the work assignment status expected when the given action is processed.
     */
    @Override
    @Nullable
    protected WaStatusEnum getExpectedWaStatus(@NotNull ProcessActionEnum inAction) {
        // Each of the three supported actions expects ACCEPTED; any other action throws a
        // programming failure rather than returning null.
        switch (inAction) {
            case AtAscToLoad:
                return WaStatusEnum.ACCEPTED;

            case AtQcToLoad:
                return WaStatusEnum.ACCEPTED;

            case LoadedAtAsc:
                return WaStatusEnum.ACCEPTED;

            default:
                throw BizFailure.createProgrammingFailure("getExpectedWaStatus called for unsupported action " + inAction);
        }
    }

    /**
     * Example: container A with a position and no second id records a move for A only, and returns
     * A's final position unless an actual position was reported; container A without a position
     * records one move for the whole assignment instead.
     */
    private static LocPosition recordYardMoveForContainersOnAgv(@NotNull WorkAssignment inWorkAssignment,
                                                                @NotNull WiMoveStageEnum inNewMoveStage,
                                                                @Nullable EciPosition inActualEciPos,
                                                                @Nullable String inCntr1Id,
                                                                @Nullable EciPosition inCntr1EciPos,
                                                                @Nullable String inCntr2Id,
                                                                @Nullable EciPosition inCntr2EciPos) throws BizViolation {

        // The per-container results are only used as fallbacks for the returned position.
        LocPosition finalPos1 = null;
        LocPosition finalPos2 = null;
        // order of precedence: actual position, then container 1, then container 2.
        LocPosition finalPos = (inActualEciPos != null) ? inActualEciPos.getLocPosition() : null;
        // Per-container moves are recorded when at least one container id is given and each given
        // id comes with its position. Otherwise the whole work assignment is moved instead, to the
        // actual position, which may itself be null.
        if ((inCntr1Id != null || inCntr2Id != null) && (inCntr1Id == null || inCntr1EciPos != null)
                && (inCntr2Id == null || inCntr2EciPos != null)) {
            // Non-null here implies a non-null position, which the condition above already
            // checked, so getLocPosition cannot be called on null.
            if (inCntr1Id != null) {
                finalPos1 = getControlManager().recordCntrYardMove(inWorkAssignment.getWorkassignmentGkey(),
                        inCntr1Id,
                        inNewMoveStage,
                        inCntr1EciPos.getLocPosition());
                // Container 1's final position is used only when no actual position was reported.
                if (finalPos == null) {
                    finalPos = finalPos1;
                }
            }
            if (inCntr2Id != null) {
                finalPos2 = getControlManager().recordCntrYardMove(inWorkAssignment.getWorkassignmentGkey(),
                        inCntr2Id,
                        inNewMoveStage,
                        inCntr2EciPos.getLocPosition());
                // Container 2's result is used only when neither the actual position nor container
                // 1 gave one.
                if (finalPos == null) {
                    finalPos = finalPos2;
                }
            }
        } else {
            // The whole assignment is moved, with the actual position or null, and the manager's
            // resulting position is returned.
            finalPos = getControlManager().recordWaYardMove(inWorkAssignment,
                    inNewMoveStage,
                    finalPos);

        }
        return finalPos;
    }

    /**
     * @param inWorkAssignment
     * @param inActualPos
     * @return may be null
     * @throws BizViolation
     */
    @Nullable
    private static LocPosition resolveQcTpPosition(@NotNull final WorkAssignment inWorkAssignment,
                                                   @Nullable final EciPosition inActualPos) throws BizViolation {
        // A reported position always wins over the derived QC transfer point.
        if (inActualPos != null) {
            return inActualPos.getLocPosition();
        }
        // Only the first work instruction is used; the list is untyped, hence the cast.
        List<?> wis = getControlFinder().findWorkInstructionsForWorkAssignment(inWorkAssignment);
        WorkInstruction wi = wis.isEmpty() ? null : (WorkInstruction) wis.get(0);
        if (wi != null) {
            WorkAssignment qcWa = wi.getWiCheWorkAssignment();
            if (qcWa != null) {
                // The transfer point is looked up by the QC CHE's short name.
                return ControlUtils.getQcTpLocPosition(qcWa.getWorkassignmentChe().getCheShortName());
            }
        }
        return null;
    }

    /**
     * Unlinking comes before linking, so an instruction both unlinked as dispatched and found
     * carried ends up linked to this assignment; the flush makes the saved changes visible to the
     * dispatch order repair.
     */
    private static void repairWiWaRelationsOnWaCompletion(@NotNull WorkAssignment inWorkAssignment) throws BizViolation {
        repairWaWiForDispatchedWis(inWorkAssignment);
        repairWaWiForCarriedWis(inWorkAssignment);
        HibernateApi.getInstance().flush();
        getControlManager().repairItvDispatchOrderForLinkedWis(inWorkAssignment);
    }

    /**
     * Unlinks the dispatched WIs of the WA that are not on its AGV, or that are carried by another CHE.
     *
     * @param inWorkAssignment
     */
    private static void repairWaWiForDispatchedWis(@NotNull WorkAssignment inWorkAssignment) {
        // Compared with each instruction's carry CHE to find instructions on another vehicle.
        Che waChe = inWorkAssignment.getWorkassignmentChe();
        List<WorkInstruction> dispatchedWis = ControlUtils.listWisForWa(inWorkAssignment);
        for (WorkInstruction wi : dispatchedWis) {
            Che wiCarryChe = wi.getMvhsCarryChe();
            // An instruction not being carried is not on this AGV, so its ITV auto-dispatch fields
            // are cleared and its twin may be unlinked too.
            if (!wi.isBeingCarried()) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Unlinked " + wi.getWiMoveStage().getName() + " " + wi.describeWi() + " from " + inWorkAssignment.describeWa() + " because it's not on the AGV whose RECEIVE order completed");
                }
                ControlUtils.clearWiItvAutoDispatchFields(wi);
                unDispatchTwinCompanionIfNecessary(wi, inWorkAssignment);
            } else if (wiCarryChe != null && !waChe.equals(wiCarryChe)) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Unlinked " + wi.describeWi() + " from " + inWorkAssignment.describeWa() + " because it is being carried by " + wiCarryChe);
                }
                wi.updateWiItvWorkAssignment(null);
            }
            // Every listed instruction is saved, including unchanged ones.
            HibernateApi.getInstance().saveOrUpdate(wi);
        }
    }

    /**
     * Links the WIs carried by the CHE of the WA to that WA, where they are linked to a different one.
     *
     * @param inWorkAssignment
     */
    private static void repairWaWiForCarriedWis(@NotNull WorkAssignment inWorkAssignment) {
        // Finds instructions carried by the assignment's CHE, whichever assignment they are linked
        // to.
        List<WorkInstruction> carriedWis = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inWorkAssignment.getWorkassignmentChe());
        for (WorkInstruction wi : carriedWis) {
            // An instruction already linked to this assignment is skipped; a null link counts as
            // different and is repaired.
            if (!inWorkAssignment.equals(wi.getWiItvWorkAssignment())) {
                repairWaWiRelation(wi, inWorkAssignment);
            }
        }
    }

    private static void repairWaWiRelation(@NotNull WorkInstruction inWi, @NotNull WorkAssignment inWorkAssignment) {
        //re-assign the WI to this WA
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(inWi.describeWi() + " being carried by " + inWorkAssignment.getWorkassignmentChe() + " is expected to be linked to " + inWorkAssignment.describeWa()
                    + ", but linked with a different [" + inWi.getWiItvWorkAssignment() + "], fixing the WI/WA association.");
        }
        // The link is set before the dispatch fields are refreshed for the assignment's CHE, with
        // null as the third argument.
        inWi.updateWiItvWorkAssignment(inWorkAssignment);
        getControlDispatcher().updateWorkInstructionDispatchFields(inWi, inWorkAssignment.getWorkassignmentChe(), null);
    }

    private static void unDispatchTwinCompanionIfNecessary(@NotNull WorkInstruction inWi, @NotNull WorkAssignment inWorkAssignment) {
        WorkInstruction twinWi = inWi.getTwinCompanion();
        // The twin is unlinked only if it is also not being carried and is still linked to this
        // assignment; a twin on the AGV stays.
        if (twinWi != null && !twinWi.isBeingCarried() && inWorkAssignment.equals(twinWi.getWiItvWorkAssignment())) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Unlinked " + twinWi.getWiMoveStage().getName() + " " + twinWi.describeWi() + " from " + inWorkAssignment.describeWa() + " because it's twin companion is not on the AGV whose RECEIVE order completed");
            }
            ControlUtils.clearWiItvAutoDispatchFields(twinWi);
        }
    }

    /**
     * Builds the discharge info from the carrying CHE's short name and delegates to the overload
     * below.
     */
    void dischargeUnitsOnAgv(@NotNull final Che inCarryChe, @Nullable final EciCraneLiftMode inEciCraneLiftMode) throws BizViolation {
        final DischargeEventInfo dischargeInfo = DischargeEventInfo.getInfoForLadenItv(inCarryChe.getCheShortName(), true);
        dischargeUnitsOnAgv(dischargeInfo, inEciCraneLiftMode);
    }

    /**
     * Discharges the units carried by the ITV from the vessel visit.
     *
     * @param inDischargeEventInfo
     * @param inEciCraneLiftMode
     * @throws BizViolation
     */
    @Override
    public void dischargeUnitsOnAgv(@NotNull final DischargeEventInfo inDischargeEventInfo, @Nullable final EciCraneLiftMode inEciCraneLiftMode) throws BizViolation {
        final List<WorkInstruction> workInstructions = inDischargeEventInfo.getWisForDischarge();
        final String qcCheName = inDischargeEventInfo.getQcCheName();
        final String itvCheName = inDischargeEventInfo.getItvCheName();

        // Mapped before the checks, although it is only used when a discharge transaction is
        // built.
        final LiftModeEnum liftMode = ControlUtils.mapToLiftModeEnum(inEciCraneLiftMode);
        // A missing QC name or no units on the ITV ends the discharge quietly with a warning,
        // while a missing visit below throws.
        if (qcCheName == null) {
            LOGGER.warn("Null QC CHE name passed to dischargeUnitsOnAgv");
            return;
        }
        // Emptiness is judged on the units on the ITV, while the loop below iterates the work
        // instructions for discharge.
        if (inDischargeEventInfo.getUnitsOnItvForDischarge().isEmpty()) {
            LOGGER.warn("No units carried by " + itvCheName + " to discharge");
            return;
        }

        final VisitDetails cvCvd = inDischargeEventInfo.getCvCvd();
        if (cvCvd == null) {
            throw BizFailure.create("Cannot discharge units as CarrierVisitDetails is null.");
        }

        // One transaction covers all units, for the carrier visit and QC, with the mapped lift
        // mode.
        final LoadDischargeTransactionInfo dischargeData = new LoadDischargeTransactionInfo(cvCvd, qcCheName).setLiftModeEnum(liftMode);

        for (WorkInstruction wi : workInstructions) {
            // Each unit is added with the ITV name as its position and tier "1".
            dischargeData.addUnit(new LoadDischargeUnitInfo(wi.getWiUfv().getUfvUnit().getUnitId(), itvCheName).setTier("1"));
        }
        // All units are discharged in a single call, after the transaction is complete.
        dischargeUnit(dischargeData);
    }

    /**
     * Package-private so the actual discharge call can be replaced without building a transaction
     * differently.
     */
    void dischargeUnit(LoadDischargeTransactionInfo inDischargeData) throws BizViolation {
        getUnitLoadDischarge().dischargeUnit(inDischargeData);
    }

    /**
     * Looked up by bean name on each call.
     */
    private IUnitLoadDischarge getUnitLoadDischarge() {
        return (IUnitLoadDischarge) Roastery.getBean("unitLoadDischarge");
    }
}
