/*
 * Declares the contract for this module's control operations: dispatching and rolling back work
 * instructions, stepping equipment jobs, work assignments and drive instructions through their
 * states, recording yard moves, and registering equipment-control events. It also covers decking
 * and parking searches, berth and vessel geometry, transfer-zone traffic and the RTG sequencer
 * configuration and profile store. It extends IArgoControlManager, so an implementation answers to
 * both contracts. Almost every method is abstract. The three default methods only adapt arguments
 * or results and pass the real work to an abstract overload. The constant
 * XPS_INVALIDQUAY1DOFFSET_TOKEN is 2147483647, the value of Integer.MAX_VALUE, held as a Long.
 * Several advance methods take an expected current state or status next to the new one, and some
 * of those expected values are nullable.
 */
package com.talbero.control.business.api;

import com.talbero.argo.business.api.IArgoControlManager;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.bento.processor.CheJobs;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IWqBerthDetails;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.model.RtgSequencerConfiguration;
import com.talbero.control.business.model.RtgSequencerProfile;
import com.talbero.control.business.model.RtgSequencerQuestionnaire;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.external.control.TransferAllowedValidatorPropertyMappings;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.services.business.event.Event;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.yard.business.atoms.LinearOriginEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.IIntraBlockDeckerSolveContext;
import com.talbero.yard.business.decking.RowColumnRange;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Carries out this module's changes: drive and crane instructions, dispatch of equipment, work
 * queue positions along the berth, lane changes and the like.
 */
public interface IControlManager extends IArgoControlManager {

    /** The 1D quay offset that stands for an offset the equipment control system could not work out. */
    Long XPS_INVALIDQUAY1DOFFSET_TOKEN = 2147483647L;

    /** Tells whether pos1 fwd on vessel. */
    boolean isPos1FwdOnVessel(@NotNull LocPosition inVesselPos1, @NotNull LocPosition inVesselPos2);

    /** Repairs itv dispatch order for linked wis. */
    void repairItvDispatchOrderForLinkedWis(@NotNull WorkAssignment inWorkAssignment);

    /** Finds or creates WI for che unit assignment. */
    @Nullable WorkInstruction findOrCreateWIForCheUnitAssignment(@NotNull CheUnitAssignment inCheUnitAssignment, @NotNull Che inChe, boolean inConsiderTwinDoorDirections) throws BizViolation;

    /** Finds or creates WI for che unit assignment. */
    @Nullable WorkInstruction findOrCreateWIForCheUnitAssignment(@NotNull CheUnitAssignment inCheUnitAssignment, @NotNull Che inChe) throws BizViolation;

    /** Returns wi in chain that requires tz decking. */
    WorkInstruction getWiInChainThatRequiresTzDecking(@NotNull WorkInstruction inWi);

    /** Finds work instructions dispatchable to che kind. */
    List<WorkInstruction> findWorkInstructionsDispatchableToCheKind(@NotNull List<WorkInstruction> inWorkInstructions, @NotNull CheKindEnum inCheKind);

    /** Finds preferred tz blocks for wi. */
    List<StackBlock> findPreferredTzBlocksForWi(WorkInstruction inWorkInstruction);

    /** Merges work queues with ratio. */
    void mergeWorkQueuesWithRatio(@NotNull WorkQueue inPrimaryWorkQueue, @NotNull WorkQueue inSecondaryWorkQueue, @NotNull WorkInstruction inStartingWI, int inFirstRatio, int inSecondRatio, @NotNull MessageCollector inOutMessageCollector);

    /** Splits work queue. */
    void splitWorkQueue(@NotNull MessageCollector inOutMessageCollector, @NotNull WorkQueue inPrimaryBargeWorkQueue, @NotNull WorkInstruction inStartingWI);

    /** Finds or creates drive instruction for. */
    DriveInstruction findOrCreateDriveInstructionFor(@NotNull Che inChe, @NotNull LocPosition inPosition, @NotNull DriveInstructionTypeEnum inType);

    /** Advances che job step state. */
    void advanceCheJobStepState(@NotNull Che inChe, @Nullable CheJobStepStateEnum inExpectedCurStep, @NotNull CheJobStepStateEnum inNewStep) throws BizViolation;

    /** Advances che job step state. */
    void advanceCheJobStepState(@NotNull Che inChe, @NotNull List<CheJobStepStateEnum> inExpectedCurStepList, @NotNull CheJobStepStateEnum inNewStep) throws BizViolation;

    /** Advances di status for wa. */
    void advanceDiStatusForWa(@NotNull WorkAssignment inWorkAssignment, @Nullable DriveInstructionStatusEnum inExpectedCurStatus, @NotNull DriveInstructionStatusEnum inNewStatus) throws BizViolation;

    /** Rolls back dispatched wis if safe. */
    void rollBackDispatchedWisIfSafe(@NotNull Che inChe, @NotNull List<WorkInstruction> inWis);

    /** Lets the system bypass wis. */
    void systemBypassWis(@NotNull Che inChe, @NotNull List<WorkInstruction> inWis);

    /** Lets the system bypass incomplete wis. */
    void systemBypassIncompleteWis(@NotNull Che inChe, @NotNull List<WorkInstruction> inWis);

    /** Sets single carry twin lift flags. */
    void setSingleCarryTwinLiftFlags(@NotNull List<WorkInstruction> inWis);

    /** Undoes the twin wis. */
    void deTwinWis(@NotNull List<WorkInstruction> inWis) throws BizViolation;

    /** Advances wi move stage for wa. */
    void advanceWiMoveStageForWa(@NotNull WorkAssignment inWorkAssignment, @Nullable WiMoveStageEnum inExpectedCurMoveStage, @NotNull WiMoveStageEnum inNewMoveStage);

    /** Advances wi move stage. */
    void advanceWiMoveStage(@NotNull WorkInstruction inWorkInstruction, @Nullable WiMoveStageEnum inExpectedCurMoveStage, @NotNull WiMoveStageEnum inNewMoveStage);

    /** Updates history ches for lift. */
    void updateHistoryChesForLift(@NotNull WorkAssignment inWorkAssignment);

    /** Updates history ches for carry. */
    void updateHistoryChesForCarry(@NotNull WorkAssignment inWorkAssignment);

    /** Updates history ches for carry. */
    void updateHistoryChesForCarry(@NotNull WorkInstruction inWorkInstruction, @NotNull Che inCarryChe);

    /** Resets pref transfer fields. */
    void resetPrefTransferFields(@NotNull WorkInstruction inWorkInstruction);

    /** Updates wi move history time field. */
    void updateWiMoveHistoryTimeField(@NotNull WorkAssignment inWorkAssignment, @NotNull MetafieldId inMetafieldId, @Nullable Date inNewTime);

    /** Updates wi move history time field. */
    void updateWiMoveHistoryTimeField(@NotNull List<WorkInstruction> inWorkInstructionList, @NotNull MetafieldId inMetafieldId, @NotNull WaMovePurposeEnum inMovePurposeEnum, @Nullable Date inNewTime);

    /** Records wa move event. */
    void recordWaMoveEvent(@NotNull WorkAssignment inWorkAssignment, @NotNull LocPosition inNewPos) throws BizViolation;

    /** Rolls back work assignment status. */
    void rollbackWorkAssignmentStatus(@NotNull WorkAssignment inWorkAssignment) throws BizViolation;

    /** Advances work assignment status. */
    void advanceWorkAssignmentStatus(@NotNull WorkAssignment inWorkAssignment, @Nullable WaStatusEnum inExpectedCurStatus, @NotNull WaStatusEnum inNewStatus) throws BizViolation;

    /** Ensures work assignment status at most. */
    void ensureWorkAssignmentStatusAtMost(@NotNull WorkAssignment inWorkAssignment, @Nullable WaStatusEnum inExpectedCurStatus) throws BizViolation;

    /** Records ufv yard move. */
    LocPosition recordUfvYardMove(@Nullable LocPosition inActualPos, @NotNull UnitFacilityVisit inUfv) throws BizViolation;

    /** Records wa yard move. */
    LocPosition recordWaYardMove(@NotNull WorkAssignment inWorkAssignment, @NotNull WiMoveStageEnum inNewWiMoveStage, LocPosition inActualPos) throws BizViolation;

    /** Records cntr yard move. */
    LocPosition recordCntrYardMove(@NotNull Serializable inWaGkey, @NotNull String inCntrId, @NotNull WiMoveStageEnum inNewWiMoveStage, LocPosition inActualCntrPos) throws BizViolation;

    /** Records wi yard move. */
    LocPosition recordWiYardMove(@NotNull WorkInstruction inWi, @Nullable WiMoveStageEnum inNewWiMoveStage, LocPosition inActualPos) throws BizViolation;

    /** Records wi yard move for incomplete prev wi. */
    void recordWiYardMoveForIncompletePrevWi(@NotNull WorkInstruction inWi, @NotNull WiMoveStageEnum inNewWiMoveStage) throws BizViolation;

    /** Registers ec event. */
    @NotNull EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime, @NotNull Che inChe);

    /** Registers ec event. */
    @NotNull EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime, @NotNull Che inChe, boolean inSuppressDuplicates);

    /** Registers ec event. */
    @NotNull EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime, @NotNull Che inChe, @Nullable WorkInstruction inWi);

    /** Registers ec event. */
    @NotNull List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime, @NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitReference);

    /** Registers ec event. */
    @NotNull EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime, @NotNull Che inChe, @Nullable WorkInstruction inWi, @Nullable String inUnitReference);

    /** Registers ec event. */
    @NotNull EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime, @NotNull Che inChe, @Nullable WorkInstruction inWi, @Nullable String inUnitReference, @Nullable LocPosition inPosition, boolean inSuppressDuplicates);

    /** Registers ec event. */
    @NotNull List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime, @NotNull Che inChe, @NotNull List<WorkInstruction> inWiList);

    /** Registers ec event. */
    @NotNull List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime, @NotNull Che inChe, @NotNull List<WorkInstruction> inWiList, @Nullable String inUnitReference);

    /** Records wa yard move for any incomplete prev wis. */
    void recordWaYardMoveForAnyIncompletePrevWis(@NotNull WorkAssignment inWorkAssignment, @NotNull WiMoveStageEnum inNewWiMoveStage) throws BizViolation;

    /** Plans carry wis from prev wa. */
    void planCarryWisFromPrevWa(@NotNull WorkAssignment inWorkAssignment, @NotNull LocPosition inPlanPos);

    /** Registers ec event. */
    @NotNull List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime, @NotNull Che inChe, @NotNull List<WorkInstruction> inWiList, @Nullable String inUnitReference, @Nullable LocPosition inPosition);

    /** Registers ec event. */
    @NotNull List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime, @NotNull WorkAssignment inWorkAssignment, @Nullable LocPosition inPosition);

    /** Registers ec event. */
    @NotNull EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime, @NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitId, @Nullable LocPosition inPosition);

    /** Registers ec event. */
    @NotNull List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime, @NotNull WorkAssignment inWorkAssignment, @Nullable String inUnitReference, @Nullable String inTransactionId, @Nullable LocPosition inPosition, boolean inIsTwinMove, @Nullable String inTrolleyType);

    /** Registers ec event. */
    @NotNull List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime, @NotNull WorkAssignment inWorkAssignment, @Nullable String inUnitReference, @Nullable String inTransactionId, @Nullable LocPosition inPosition, boolean inIsTwinMove, @Nullable String inTrolleyType, boolean inSuppressDuplicates);

    /** Registers ec event. */
    @NotNull List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime, @NotNull WorkAssignment inWorkAssignment, @Nullable String inUnitReference, @Nullable String inTransactionId, @Nullable LocPosition inPosition, @Nullable LocPosition inPrevPosition, boolean inIsTwinMove, @Nullable String inTrolleyType, boolean inSuppressDuplicates);

    /** Registers ec event. */
    @NotNull List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime, @NotNull WorkAssignment inWorkAssignment);

    /** Registers ec event for the unit reference, with no event time given. */
    @NotNull
    default List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription, @NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitReference) {
        // The argument types choose the overload. inUnitReference has the static type String, so
        // this call binds to the four-argument overload that takes (String, Date, WorkAssignment,
        // String), and not to the one that takes a LocPosition. That still holds when the variable
        // is null at run time. The null event time is passed through unchanged, and the list that
        // overload returns is handed back as is, with no copy or filtering.
        return registerEcEvent(inEceventTypeDescription, null, inWorkAssignment, inUnitReference);
    }

    /** Registers ec event at the position, with no event time given. */
    @NotNull
    default List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription, @NotNull WorkAssignment inWorkAssignment, @Nullable LocPosition inPosition) {
        // Here inPosition has the static type LocPosition, so the call binds to the (String, Date,
        // WorkAssignment, LocPosition) overload. Callers of the two three-argument defaults need
        // the same care. String and LocPosition are unrelated types, so a call that passes a bare
        // null literal as the third argument matches both defaults, and Java rejects it as
        // ambiguous. The caller must cast the null to String or to LocPosition to pick one.
        return registerEcEvent(inEceventTypeDescription, null, inWorkAssignment, inPosition);
    }

    /** Registers ec event. */
    @NotNull EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime, @NotNull Che inChe, @NotNull String inUnitReference, @NotNull String inUnitId);

    /** Finds or creates required transfer work instruction. */
    @Nullable List<WorkInstruction> findOrCreateRequiredTransferWorkInstruction(@NotNull List<WorkInstruction> inContextWorkInstructionList, QueueTimeWindow inTimeWindow, @NotNull Collection<QueueJob> inOutUpdatedReservations, Serializable inFindNearBinGKey, QueueServerClass inPreferableTransferType, List<StackBlock> inPreferredTZs, boolean inHardTzPreference, TransferZoneRedeckingPreference inTransferZoneRedeckingPreference, Che inAht, QueueJob.JobUrgency inUrgency, boolean inConsiderTwinDoorDirections) throws BizViolation;

    /** Finds or creates required transfer work instruction. */
    @Nullable List<WorkInstruction> findOrCreateRequiredTransferWorkInstruction(@NotNull List<WorkInstruction> inContextWorkInstructionList, QueueTimeWindow inTimeWindow, @NotNull Collection<QueueJob> inOutUpdatedReservations, Serializable inFindNearBinGKey, QueueServerClass inPreferableTransferType, List<StackBlock> inPreferredTZs, boolean inHardTzPreference, TransferZoneRedeckingPreference inTransferZoneRedeckingPreference, Che inAht, QueueJob.JobUrgency inUrgency) throws BizViolation;

    /** Finds intra block decking solution. */
    @Nullable Map<Serializable, List<ChosenSlot>> findIntraBlockDeckingSolution(List<Serializable> inUfvGkeyList, Serializable inBlockKey, long inMinRow, long inMaxRow, long inMinColumn, long inMaxColumn, List<Serializable> inExcludedStacks, TimeFrame inTimeFrame, boolean inSkipReeferValidation, boolean inIsDumpItClose, boolean inIsCntrFromWS, Boolean inIsCntrFromLS, long inNumberCheJobs, double inCheMaxOverheightLimit, boolean inUseExtendedLogging, boolean inConsiderAllocations, boolean inIsTwinDecking) throws BizViolation;

    /** Finds intra block decking solution without considering allocations and without twin decking: the first chosen slot of each unit. */
    @Nullable Map<Serializable, ChosenSlot> findIntraBlockDeckingSolution(List<Serializable> inUfvGkeyList, Serializable inBlockKey, long inMinRow, long inMaxRow, long inMinColumn, long inMaxColumn, List<Serializable> inExcludedStacks, TimeFrame inTimeFrame, boolean inSkipReeferValidation, boolean inIsDumpItClose, boolean inIsCntrFromWS, Boolean inIsCntrFromLS, long inNumberCheJobs, double inCheMaxOverheightLimit, boolean inUseExtendedLogging) throws BizViolation;

    /** Finds rehandle decking solution. */
    Map<Serializable, List<ChosenSlot>> findRehandleDeckingSolution(List<Serializable> inUfvGkeyList, long inMinRow, long inMaxRow, long inMinColumn, long inMaxColumn, List<Serializable> inExcludedStacks, List<Serializable> inAvoidStacks, TimeFrame inTimeFrame, double inCheMaxOverheightLimit, boolean inUseExtendedLogging, List<RowColumnRange> inCheRanges, boolean inIsTwinDecking) throws BizViolation;

    /** Finds rehandle decking solution without CHE ranges and without twin decking: the first chosen slot of each unit. */
    @Nullable Map<Serializable, ChosenSlot> findRehandleDeckingSolution(List<Serializable> inUfvGkeyList, long inMinRow, long inMaxRow, long inMinColumn, long inMaxColumn, List<Serializable> inExcludedStacks, List<Serializable> inAvoidStacks, TimeFrame inTimeFrame, double inCheMaxOverheightLimit, boolean inUseExtendedLogging) throws BizViolation;

    /** Finds proximity intra block decking solution. */
    Map<Serializable, List<ChosenSlot>> findProximityIntraBlockDeckingSolution(List<Serializable> inUfvGkeyList, Serializable inBlockKey, long inMinRow, long inMaxRow, long inMinColumn, long inMaxColumn, List<Serializable> inExcludedStacks, List<Serializable> inAvoidStacks, TimeFrame inTimeFrame, double inCheMaxOverheightLimit, boolean inUseExtendedLogging, List<RowColumnRange> inCheRanges, boolean inConsiderAllocations) throws BizViolation;

    /** Finds rehandle decking solution. */
    @Nullable SlotChoiceCompletionEvent findRehandleDeckingSolution(IIntraBlockDeckerSolveContext inSolveContext) throws BizViolation;

    /** Returns wq berth details. */
    @NotNull IWqBerthDetails getWqBerthDetails(@NotNull WorkQueue inWorkQueue) throws BizViolation;

    /** Finds WQ bay berth location cm. */
    long findWQBayBerthLocationCm(@NotNull WorkQueue inWq) throws BizViolation;

    /** Finds berthing for vessel work queue. */
    @NotNull VesselVisitBerthing findBerthingForVesselWorkQueue(@NotNull WorkQueue inWq) throws BizViolation;

    /** Returns quay1d offset for ship offset. */
    long getQuay1dOffsetForShipOffset(@NotNull VesselVisitBerthing inVvb, @Nullable Long inXpsShipOffset) throws BizViolation;

    /** Returns berth model linear origin. */
    @Nullable LinearOriginEnum getBerthModelLinearOrigin(@NotNull VesselVisitBerthing inVvb, @NotNull LinearOriginEnum... inAllowedLinearOrigins) throws BizViolation;

    /** Returns berthing bollards linear origin. */
    @Nullable LinearOriginEnum getBerthingBollardsLinearOrigin(@NotNull VesselVisitBerthing inVesselVisitBerthing);

    /** Returns high bollard forward indicator. */
    @Nullable Boolean getHighBollardForwardIndicator(@NotNull VesselVisitBerthing inVesselVisitBerthing);

    /** Finds parking solution. */
    @Nullable LocPosition findParkingSolution(Serializable inAgvCheGkey, List<Serializable> inTZList) throws BizViolation;

    /** Finds parking solution. */
    @Nullable LocPosition findParkingSolution(@NotNull Serializable inAgvCheGkey, @NotNull List<Serializable> inTZList, @Nullable IOptionalProperties inParkingOptionalProperties) throws BizViolation;

    /** Returns wi position for aht to drive to. */
    @Nullable LocPosition getWiPositionForAhtToDriveTo(WorkInstruction inWorkInstruction);

    /** Finds reservation jobs for work instructions. */
    @NotNull Map<Serializable, List<QueueJob>> findReservationJobsForWorkInstructions(List<Serializable> inWiGKeys, QueueTimeWindow.ValidationOption inTwValidationOption);

    /** Finds the reservation time windows of the work instructions: those of their reservation jobs, found with no validation. */
    @NotNull
    default Map<Serializable, List<QueueTimeWindow>> findReservationTimeWindowsForWorkInstructions(List<Serializable> inWiGKeys) {
        // A new HashMap is built on each call. The caller gets a map it owns, which does not
        // follow later changes to the reservations. Key order is not kept, whatever order the job
        // map had.
        Map<Serializable, List<QueueTimeWindow>> result = new HashMap<>();
        // This makes exactly one call to findReservationJobsForWorkInstructions, passing
        // ValidationOption.NONE, so the time windows are collected with no validation. The result
        // has exactly the keys of that call's map, nothing more. An empty job map gives an empty
        // result.
        for (Map.Entry<Serializable, List<QueueJob>> entry : findReservationJobsForWorkInstructions(inWiGKeys, QueueTimeWindow.ValidationOption.NONE).entrySet()) {
            // Each key gets its own list. A key whose job list is empty still appears in the
            // result, mapped to an empty list of windows, so callers cannot use containsKey to
            // test whether any window exists.
            List<QueueTimeWindow> windows = new ArrayList<>();
            // The loop keeps the order of the job list. It keeps duplicates as well: if the same
            // job appears twice, its window is added twice.
            for (QueueJob job : entry.getValue()) {
                // Each job yields exactly one entry: its reservation window, taken as returned.
                // For example, a key K mapped to jobs [J1, J2] becomes K mapped to [J1's window,
                // J2's window]. The list always holds exactly as many windows as the key has jobs.
                windows.add(job.getReservationWindow());
            }
            // The keys come from the entries of one map, so each is unique and no put here can
            // overwrite an earlier one.
            result.put(entry.getKey(), windows);
        }
        // The map is returned directly, not wrapped, so the caller may change it.
        return result;
    }

    /** Registers tp occupancy begin. */
    void registerTpOccupancyBegin(@NotNull LocPosition inPosition, @NotNull Che inChe, boolean inIsPut, String inEcEvent);

    /** Registers tp occupancy end. */
    void registerTpOccupancyEnd(@NotNull LocPosition inPosition, @NotNull Che inChe, String inEcEvent);

    /** Returns tz traffic regime. */
    QueueingModel.TrafficRegime getTzTrafficRegime(@NotNull Serializable inTzBlockKey, @Nullable List<QueueJob> inFutureJobs, @NotNull QueueServerClass inQueueServerClass, @NotNull List<Serializable> inUnusableTpKeys);

    /** Returns all tz traffic regimes. */
    Map<String, QueueingModel.TrafficRegime> getAllTzTrafficRegimes(@NotNull Serializable inTzBlockKey, @Nullable List<QueueJob> inFutureJobs, @NotNull List<Serializable> inUnusableTpKeys, boolean inTransferTypesRequired);

    /** Returns berth compass direction. */
    @NotNull CompassDirectionEnum getBerthCompassDirection(@NotNull VesselVisitBerthing inVvb);

    /** Returns vessel compass direction. */
    @NotNull CompassDirectionEnum getVesselCompassDirection(@NotNull VesselVisitBerthing inVvb);

    /** Finds active work instruction for work assignment. */
    @Nullable WorkInstruction findActiveWorkInstructionForWorkAssignment(@Nullable WorkAssignment inWa);

    /** Tells whether expeditable work assignment. */
    MessageCollector isExpeditableWorkAssignment(@NotNull WorkAssignment inWorkAssignment);

    /** Pres dispatch unit move to pending assignment. */
    void preDispatchUnitMoveToPendingAssignment(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkAssignment inWorkAssignment, @NotNull JobExecutionOrderEnum inJobExecutionOrderEnum, boolean inAssignWiToWa, TransferLocationEnum inPrefTransferLocationAtOrigin, QueueServerClass inPreferableTransferTypeAtOrigin, TransferLocationEnum inPrefTransferLocationAtDest, QueueServerClass inPreferableTransferTypeAtDest);

    /** Tells whether any other wi in same qc tran to apron. */
    boolean isAnyOtherWiInSameQcTranToApron(@NotNull WorkInstruction inWorkInstruction);

    /** Diverts wis of same qc tran to apron. */
    void divertWisOfSameQcTranToApron(@NotNull WorkInstruction inWorkInstruction);

    /** Updates move to apron. */
    @Nullable WorkInstruction updateMoveToApron(@NotNull WorkInstruction inWorkInstruction);

    /** Tells whether work queue configured. */
    boolean isWorkQueueConfigured(@NotNull WorkQueue inWq, @Nullable CarrierVisit inCarrierVisit);

    /** Finds wi offset from wq center in cm. */
    long findWiOffsetFromWqCenterInCm(@NotNull WorkInstruction inWorkInstruction, @Nullable VesselVisitBerthing inVesselVisitBerthing);

    /** Finds discharge swap events for. */
    List<Event> findDischargeSwapEventsFor(@NotNull WorkAssignment inItvReceiveWa);

    /** Validates and record unit transfer allowed. */
    boolean validateAndRecordUnitTransferAllowed(@NotNull TransferAllowedValidatorPropertyMappings.OcrEvent inOcrEvent, @NotNull String inUnitRef, @NotNull WorkAssignment inWorkAssignment, @Nullable UnitFacilityVisit inUfv, @Nullable EquipNominalLengthEnum inContainerLength, @Nullable Double inMeasuredWeightKg, @Nullable EciCraneLiftMode inLiftMode, @Nullable EciPosition inCurrentPosition) throws BizViolation;

    /** Validates unit transfer allowed. */
    boolean validateUnitTransferAllowed(@NotNull TransferAllowedValidatorPropertyMappings.OcrEvent inOcrEvent, @NotNull String inUnitRef, @NotNull WorkAssignment inWorkAssignment, @Nullable UnitFacilityVisit inUfv, @Nullable EquipNominalLengthEnum inContainerLength, @Nullable Double inMeasuredWeightKg, @Nullable EciCraneLiftMode inLiftMode, @Nullable EciPosition inCurrentPosition) throws BizViolation;

    /** Tells whether unit transfer allowed. */
    boolean isUnitTransferAllowed(@NotNull Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> inProperties);

    /** Creates next wi for unit discharge on qc. */
    WorkInstruction createNextWiForUnitDischargeOnQc(@NotNull WorkAssignment inQcWorkAssignment, @NotNull UnitYardVisit inUyv, @NotNull LocPosition inDestPosition) throws BizViolation;

    /** Finds current discharge work queue for pow. */
    WorkQueue findCurrentDischargeWorkQueueForPow(@NotNull WorkAssignment inQcWorkAssignment, @NotNull UnitFacilityVisit inUnitFacilityVisit);

    /** Tells whether cancellable agv work assignment. */
    boolean isCancellableAgvWorkAssignment(@NotNull WorkAssignment inWorkAssignment);

    /** Finds linear origin for work instruction. */
    @Nullable LinearOriginEnum findLinearOriginForWorkInstruction(@NotNull WorkInstruction inWorkInstruction);

    /** Finds vessel compass direction for work instruction. */
    @NotNull CompassDirectionEnum findVesselCompassDirectionForWorkInstruction(@NotNull WorkInstruction inWorkInstruction);

    /** Finds vessel high bollard forward indicator for work instruction. */
    @Nullable Boolean findVesselHighBollardForwardIndicatorForWorkInstruction(@NotNull WorkInstruction inWorkInstruction);

    /** Returns vessel visit berthing. */
    @Nullable VesselVisitBerthing getVesselVisitBerthing(@Nullable WorkInstruction inWorkInstruction);

    /** Returns planned door direction on vessel. */
    @NotNull CompassDirectionEnum getPlannedDoorDirectionOnVessel(@NotNull WorkInstruction inWorkInstruction);

    /** Cancels drive instruction. */
    void cancelDriveInstruction(@NotNull WorkAssignment inWorkAssignment);

    /** Tells whether utr dispatched to collect wi confirmed in tz. */
    boolean isUtrDispatchedToCollectWiConfirmedInTz(@NotNull WorkInstruction inWorkInstruction, @NotNull CheJobStepStateEnum inExpectedInJobStepState);

    /** Exists valid itv drive time between. */
    boolean existsValidItvDriveTimeBetween(AbstractBin inOrigin, AbstractBin inDestination) throws BizViolation;

    /** Calcs spreader pos comp direction. */
    CompassDirectionEnum calcSpreaderPosCompDirection(@NotNull CarrierVisit inCv, @NotNull SpreaderOrientation.SpreaderPositionEnum inSpreaderPos);

    /** Fixs misidentification of discharge unit. */
    void fixMisidentificationOfDischargeUnit(@NotNull Long inMisidentifiedUfvGkey, @NotNull Long inActualUfvGkey, @Nullable String inCarryPositionIndicator, @Nullable String inDoorDirectionIndicator) throws BizViolation;

    /** Requests laden disp or make itv idle. */
    void requestLadenDispOrMakeItvIdle(WorkAssignment inPrevWa) throws BizViolation;

    /** Tells whether CHE status unavailable. */
    Boolean isCHEStatusUnavailable(@NotNull Serializable inCheGkey);

    /** Returns configuration id control tz decker temporal model. */
    String getConfigurationIdControlTzDeckerTemporalModel();

    /** Requests additional aht for work queue. */
    void requestAdditionalAhtForWorkQueue(@NotNull WorkQueue inWorkQueue) throws BizViolation;

    /** Updates wi to N4 move completion for wa. */
    void updateWiToN4MoveCompletionForWa(@NotNull WorkAssignment inWorkAssignment);

    /** Finds pow and spreader position from lane offset. */
    @Nullable Tuple<Long, SpreaderOrientation.SpreaderPositionEnum> findPowAndSpreaderPositionFromLaneOffset(long inQclaneOffset);

    /** Finds pow name and spreader position from lane offset. */
    @Nullable Tuple<String, SpreaderOrientation.SpreaderPositionEnum> findPowNameAndSpreaderPositionFromLaneOffset(long inQclaneOffset);

    /** Deletes rtg moves. */
    void deleteRtgMoves();

    /** Handles qc started operation event. */
    void handleQcStartedOperationEvent(@NotNull String inQcCheShortName, @NotNull Long inQclaneOffsetMm, @NotNull String inWorkQueueName, @NotNull String inVesselVisitId);

    /** Handles qc stopped operation event. */
    void handleQcStoppedOperationEvent(@NotNull String inQcCheShortName);

    /** Returns refined drive time. */
    Double getRefinedDriveTime(@NotNull IAhtWorker inWorker, @NotNull CheJobStepStateEnum inJobStepState, @NotNull IAhtWaypoint inStartWaypoint, @NotNull IAhtWaypoint inEndWaypoint, @Nullable Date inTimeAtOrigin, @Nullable Date inTimeAtDestination) throws BizViolation;

    /** Messages che. */
    void messageChe(@NotNull Long inCheGkey, @NotNull String inMessage) throws BizViolation;

    /** Returns che jobs list from ecn4. */
    List<CheJobs> getCheJobsListFromEcn4(@NotNull List<Long> inCheGkeys) throws BizViolation;

    /** Makes che unavailable. */
    void makeCheUnavailable(@NotNull Long inCheGkey) throws BizViolation;

    /** Makes che available. */
    void makeCheAvailable(@NotNull Long inCheGkey) throws BizViolation;

    /** Returns rtg sequencer questionnaire. */
    RtgSequencerQuestionnaire getRtgSequencerQuestionnaire();

    /** Creates rtg sequencer configuration from survey result. */
    Long createRtgSequencerConfigurationFromSurveyResult(String inConfigurationName, String inSurveyResult);

    /** Returns rtg sequencer configuration. */
    RtgSequencerConfiguration getRtgSequencerConfiguration(@Nullable String inConfigurationName);

    /** Updates rtg sequencer configuration. */
    String updateRtgSequencerConfiguration(@Nullable String inConfigurationName, @NotNull String inRtgSequencerConfig);

    /** Returns rtg sequencer configurations. */
    List<RtgSequencerConfiguration> getRtgSequencerConfigurations(String inFirstConfiguration);

    /** Deletes rtg sequencer configuration. */
    String deleteRtgSequencerConfiguration(String inConfigurationName);

    /** Returns all rtg sequencer profiles. */
    List<RtgSequencerProfile> getAllRtgSequencerProfiles();

    /** Activates rtg sequencer profile. */
    String activateRtgSequencerProfile(String inProfileName);

    /** Updates rtg sequencer profile. */
    String updateRtgSequencerProfile(@Nullable String inProfileName, @NotNull String inRtgSequencerProfileString);

    /** Deletes rtg sequencer profile. */
    String deleteRtgSequencerProfile(String inProfileName);

    /** Tells whether it should task handler send vessel discharge bento. */
    boolean shouldTaskHandlerSendVesselDischargeBento();
}
