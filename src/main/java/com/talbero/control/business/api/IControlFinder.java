package com.talbero.control.business.api;

import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.services.business.event.Event;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds this module's entities and the host entities it works with: drive and crane instructions,
 * work assignments and instructions, equipment, moves and the like.
 */
public interface IControlFinder {

    /** Finds logical predecessor for load wi. */
    @Nullable WorkInstruction findLogicalPredecessorForLoadWi(@NotNull WorkInstruction inLoadWorkInstruction);

    /** Finds logical predecessor for wi in wq. */
    @Nullable WorkInstruction findLogicalPredecessorForWiInWq(@NotNull WorkInstruction inLoadWorkInstruction, @Nullable WiMoveKindEnum inWiMoveKindEnum);

    /** Finds physical predecessor for load wi. */
    @Nullable WorkInstruction findPhysicalPredecessorForLoadWi(@NotNull WorkInstruction inLoadWorkInstruction);

    /** Finds work instructions for work assignment. */
    @NotNull List<WorkInstruction> findWorkInstructionsForWorkAssignment(WorkAssignment inWorkAssignment);

    /** Tells whether work instruction exists for work assignment. */
    boolean isWorkInstructionExistsForWorkAssignment(WorkAssignment inWorkAssignment);

    /** Finds wis for wa or wa che. */
    List<WorkInstruction> findWisForWaOrWaChe(WorkAssignment inWorkAssignment);

    /** Finds work instructions for work assignment. */
    @NotNull List<WorkInstruction> findWorkInstructionsForWorkAssignment(@Nullable WorkAssignment inWorkAssignment, @NotNull WiMoveKindEnum inMoveKindEnum);

    /** Finds work instruction keys for work assignment. */
    Serializable[] findWorkInstructionKeysForWorkAssignment(WorkAssignment inWorkAssignment);

    /** Finds ches with zones in block. */
    List<Che> findChesWithZonesInBlock(AbstractBin inBlockBin);

    /** Finds ches last known in bins. */
    List<Che> findChesLastKnownInBins(List<Serializable> inBinGkeys);

    /** Finds first che with zone in stack. */
    Che findFirstCheWithZoneInStack(@NotNull YardStack inYardStack);

    /** Finds ec event. */
    @NotNull List<EcEvent> findEcEvent(@NotNull String inUnitReference);

    /** Finds work assignment. */
    @Nullable WorkAssignment findWorkAssignment(String inUnitReference);

    /** Finds wa from ec events. */
    WorkAssignment findWaFromEcEvents(@NotNull String inUnitReference, @NotNull WaMovePurposeEnum inMovePurpose);

    /** Finds work assignment for ec event. */
    WorkAssignment findWorkAssignmentForEcEvent(@Nullable EcEvent inEcEvent) throws BizViolation;

    /** Finds work instruction for ec event. */
    WorkInstruction findWorkInstructionForEcEvent(@Nullable EcEvent inEcEvent) throws BizViolation;

    /** Finds work instruction key for ec event. */
    Serializable findWorkInstructionKeyForEcEvent(@Nullable EcEvent inEcEvent) throws BizViolation;

    /** Finds work instruction for event. */
    WorkInstruction findWorkInstructionForEvent(@Nullable Event inEvent) throws BizViolation;

    /** Finds work instruction key for event. */
    Serializable findWorkInstructionKeyForEvent(@Nullable Event inEvent) throws BizViolation;

    /** Finds drive instruction for work assignment. */
    DriveInstruction findDriveInstructionForWorkAssignment(@NotNull WorkAssignment inWorkAssignment);

    /** Finds drive instruction key for work assignment. */
    Serializable findDriveInstructionKeyForWorkAssignment(@NotNull WorkAssignment inWorkAssignment);

    /** Tells whether drive instruction exists for work assignment. */
    boolean isDriveInstructionExistsForWorkAssignment(@NotNull WorkAssignment inWorkAssignment);

    /** Tells whether drive instruction planned to bins. */
    boolean isDriveInstructionPlannedToBins(@NotNull List<Serializable> inOwningBinGkeys);

    /** Finds job step model instructions for work assignment. */
    @NotNull List<IJobStepModelInstruction> findJobStepModelInstructionsForWorkAssignment(@NotNull WorkAssignment inWorkAssignment);

    /** Tells whether job step model instruction exists for work assignment. */
    boolean isJobStepModelInstructionExistsForWorkAssignment(@NotNull WorkAssignment inWorkAssignment);

    /** Finds work instruction for wa unit id. */
    @Nullable WorkInstruction findWorkInstructionForWaUnitId(@NotNull String inUnitId, @NotNull Serializable inWaGkey);

    /** Finds latest ec event position. */
    @Nullable EciPosition findLatestEcEventPosition(@NotNull WorkAssignment inWorkAssignment, @NotNull String... inEventTypesToLookFor);

    /** Finds latest ec event transaction id. */
    @Nullable String findLatestEcEventTransactionId(@NotNull WorkAssignment inWorkAssignment, @NotNull String... inEventTypesToLookFor);

    /** Finds ufvs with unit refs. */
    @NotNull List<UnitFacilityVisit> findUfvsWithUnitRefs(String[] inReferences);

    /** Finds ufv gkey with ecs unit reference. */
    Long findUfvGkeyWithEcsUnitReference(@NotNull String inEcsUnitReference);

    /** Finds unit refs from qc tran ec events. */
    @NotNull List<String> findUnitRefsFromQcTranEcEvents(String inTransactionId, String inEcEventType);

    /** Finds ongoing asc work instruction for unit. */
    @Nullable WorkInstruction findOngoingAscWorkInstructionForUnit(Serializable inUfvGkey);

    /** Finds wis dispatched to itv or che. */
    List<WorkInstruction> findWisDispatchedToItvOrChe(@NotNull Che inChe, List<WiMoveStageEnum> inMoveStages);

    /** Finds active in progress wis dispatched to itv or che. */
    List<WorkInstruction> findActiveInProgressWisDispatchedToItvOrChe(@NotNull Che inChe);

    /** Finds active vessel pows. */
    List<PointOfWork> findActiveVesselPows(@NotNull PowDispatchModeEnum inDispatchMode);

    /** Finds active pow wis. */
    List<WorkInstruction> findActivePowWis(@NotNull Serializable inPowPkey, int inNextSeconds);

    /** Finds most recent twin pair dispatched to itv or che. */
    @Nullable List<WorkInstruction> findMostRecentTwinPairDispatchedToItvOrChe(@NotNull Che inChe, List<WiMoveStageEnum> inWiMoveStageValues);

    /** Finds work instructions carried by itv or che. */
    @NotNull List<WorkInstruction> findWorkInstructionsCarriedByItvOrChe(@NotNull Che inChe);

    /** Finds work instructions carried by itv or che. */
    @NotNull List<WorkInstruction> findWorkInstructionsCarriedByItvOrChe(@NotNull Long inCheId, @NotNull CheKindEnum inCheKindEnum);

    /** Finds primary key fora WI carried by itv or che. */
    Serializable[] findPrimaryKeyForaWICarriedByItvOrChe(@NotNull Long inCheId, @NotNull CheKindEnum inCheKindEnum);

    /** Tells whether work instruction carried by itv or che. */
    boolean isWorkInstructionCarriedByItvOrChe(@NotNull Che inChe);

    /** Finds incomplete itv wis for wq. */
    @NotNull List<WorkInstruction> findIncompleteItvWisForWq(@NotNull WorkQueue inWorkQueue);

    /** Finds incomplete load work instrunctions for work queue. */
    @NotNull List<WorkInstruction> findIncompleteLoadWorkInstrunctionsForWorkQueue(@NotNull WorkQueue inWorkQueue);

    /** Finds abandoned itv work instructions. */
    List<WorkInstruction> findAbandonedItvWorkInstructions();

    /** Finds incomplete itv work assignments without wi. */
    List<WorkAssignment> findIncompleteItvWorkAssignmentsWithoutWi();

    /** Finds active work assignment for che. */
    WorkAssignment findActiveWorkAssignmentForChe(@NotNull Che inChe) throws BizViolation;

    /** Finds active work assignment key for che. */
    Serializable findActiveWorkAssignmentKeyForChe(@NotNull Che inChe) throws BizViolation;

    /** Finds active work assignment for che. */
    WorkAssignment findActiveWorkAssignmentForChe(@NotNull Che inChe, @Nullable WaMovePurposeEnum inWaMovePurpose) throws BizViolation;

    /** Finds active work assignment key for che. */
    Serializable findActiveWorkAssignmentKeyForChe(@NotNull Che inChe, @Nullable WaMovePurposeEnum inWaMovePurpose) throws BizViolation;

    /** Finds first active work assignment for che. */
    WorkAssignment findFirstActiveWorkAssignmentForChe(@NotNull Che inChe);

    /** Actives work assignments for che exist. */
    boolean activeWorkAssignmentsForCheExist(@NotNull Che inChe, @Nullable WaMovePurposeEnum inWaMovePurpose);

    /** Actives work assignment keys for che exist. */
    boolean activeWorkAssignmentKeysForCheExist(@NotNull Long inCheGkey, @NotNull String inCheShortName, @Nullable WaMovePurposeEnum inWaMovePurpose);

    /** Finds work assignment for che. */
    List<WorkAssignment> findWorkAssignmentForChe(@NotNull Che inChe, WaStatusEnum... inStatusEnum) throws BizViolation;

    /** Finds most recent work assignment for che. */
    WorkAssignment findMostRecentWorkAssignmentForChe(@NotNull Long inCheGkey, WaStatusEnum... inStatusEnum);

    /** Finds work assignment for che. */
    List<WorkAssignment> findWorkAssignmentForChe(@NotNull Che inChe, WaStatusEnum[] inStatusEnum, @Nullable WaMovePurposeEnum inWaMovePurpose);

    /** Finds work assignment key for che. */
    Serializable[] findWorkAssignmentKeyForChe(@NotNull Che inChe, WaStatusEnum[] inStatusEnum, @Nullable WaMovePurposeEnum inWaMovePurpose) throws BizViolation;

    /** Finds work assignment for che and wis. */
    List<WorkAssignment> findWorkAssignmentForCheAndWis(@NotNull Che inChe, @Nullable List<WorkInstruction> inWis, @Nullable WaStatusEnum[] inStatusEnum, @Nullable WaMovePurposeEnum inWaMovePurpose);

    /** Finds work assignment for che and wis. */
    List<WorkAssignment> findWorkAssignmentForCheAndWis(@NotNull Long inCheGkey, boolean inIsItv, @Nullable List<WorkInstruction> inWis, WaStatusEnum[] inStatusEnum, @Nullable WaMovePurposeEnum inWaMovePurpose);

    /** Finds work assignment key for che and wis. */
    Serializable[] findWorkAssignmentKeyForCheAndWis(@NotNull Che inChe, @Nullable List<WorkInstruction> inWis, @Nullable WaStatusEnum[] inStatusEnum, @Nullable WaMovePurposeEnum inWaMovePurpose) throws BizViolation;

    /** Does wa exist for che. */
    boolean doesWaExistForChe(@NotNull Serializable inCheGkey, @Nullable WaStatusEnum[] inStatusEnum, @Nullable WaMovePurposeEnum inWaMovePurpose);

    /** Finds related asc wi. */
    @Nullable WorkInstruction findRelatedAscWi(WorkInstruction inAgvWi);

    /** Finds related itv wi. */
    @Nullable WorkInstruction findRelatedItvWi(WorkInstruction inAscWi);

    /** Finds related itv wi. */
    @Nullable WorkInstruction findRelatedItvWi(AscMove inAscMove);

    /** Finds active itv work assignment. */
    @Nullable WorkAssignment findActiveItvWorkAssignment(@Nullable WorkInstruction inItvWi) throws BizViolation;

    /** Finds dispatched itv work assignment. */
    WorkAssignment findDispatchedItvWorkAssignment(@Nullable WorkInstruction inItvWi) throws BizViolation;

    /** Finds che by short name. */
    Che findCheByShortName(@NotNull String inShortName, @NotNull Yard inYard);

    /** Finds che by gkey. */
    Che findCheByGkey(@NotNull Serializable inGkey) throws BizViolation;

    /** Finds unladen wis intended for itv dispatch. */
    List<WorkInstruction> findUnladenWisIntendedForItvDispatch(@NotNull Che inChe, @NotNull Collection<Long> inWaGkeys);

    /** Finds unladen wis intended for a different itv. */
    List<WorkInstruction> findUnladenWisIntendedForADifferentItv(@NotNull Che inChe);

    /** Dos unladen wis intended for a different itv exist. */
    boolean doUnladenWisIntendedForADifferentItvExist(@NotNull Che inChe);

    /** Finds scheduled twin carry companion. */
    @Nullable WorkInstruction findScheduledTwinCarryCompanion(@NotNull WorkInstruction inAgvWi) throws BizViolation;

    /** Finds twin companion at backreach. */
    @Nullable WorkInstruction findTwinCompanionAtBackreach(WorkInstruction inWi);

    /** Finds twin carry wi for coupled TT. */
    WorkInstruction findTwinCarryWiForCoupledTT(@NotNull WorkInstruction inUtrWi);

    /** Finds itv receive drive instruction to dispatch. */
    @Nullable DriveInstruction findItvReceiveDriveInstructionToDispatch(@NotNull Long inWqGkey);

    /** Finds itv receive di to cancel. */
    @NotNull List<DriveInstruction> findItvReceiveDiToCancel(@NotNull Long inWqGkey, int inQtyToCancel);

    /** Finds active wa with itv receive di to cancel. */
    @NotNull List<WorkAssignment> findActiveWaWithItvReceiveDiToCancel(@NotNull Long inWqGkey, int inQtyToFetch);

    /** Finds work instructions on qc platform. */
    @NotNull List<WorkInstruction> findWorkInstructionsOnQcPlatform(@NotNull Che inQcChe, @NotNull List<WiMoveStageEnum> inMoveStagesToConsider);

    /** Tells whether twin dispatched to different shuttles. */
    boolean isTwinDispatchedToDifferentShuttles(WorkInstruction inWi, WorkInstruction inTwinWi);

    /** Finds work queue by gkey or pkey. */
    @Nullable WorkQueue findWorkQueueByGkeyOrPkey(@Nullable Long inGkey, @Nullable Long inPkey);

    /** Finds active w as for che. */
    @NotNull List<WorkAssignment> findActiveWAsForChe(@NotNull Che inChe, @Nullable WaMovePurposeEnum inWaMovePurpose);

    /** Finds active WA keys for che. */
    @NotNull Serializable[] findActiveWAKeysForChe(@NotNull Che inChe, @Nullable WaMovePurposeEnum inWaMovePurpose) throws BizViolation;

    /** Finds active w as for che. */
    List<WorkAssignment> findActiveWAsForChe(@NotNull Che inChe);

    /** Finds pending w as for che. */
    @NotNull List<WorkAssignment> findPendingWAsForChe(@NotNull Che inChe, @Nullable WaMovePurposeEnum inWaMovePurpose);

    /** Finds active w as incl pending for che. */
    @NotNull List<WorkAssignment> findActiveWAsInclPendingForChe(@NotNull Che inChe, @Nullable WaMovePurposeEnum inWaMovePurposeEnum);

    /** Finds pending w as for che. */
    List<WorkAssignment> findPendingWAsForChe(@NotNull Che inChe);

    /** Finds first pending work assignment for che. */
    WorkAssignment findFirstPendingWorkAssignmentForChe(@NotNull Che inChe, @Nullable WaMovePurposeEnum inWaMovePurpose) throws BizViolation;

    /** Finds work assignment for che by identifier and move purpose. */
    WorkAssignment findWorkAssignmentForCheByIdentifierAndMovePurpose(@NotNull Che inChe, @NotNull String inIdentifier, @Nullable WaMovePurposeEnum inWaMovePurpose) throws BizViolation;

    /** Finds work assignment key for che by identifier and move purpose. */
    Serializable findWorkAssignmentKeyForCheByIdentifierAndMovePurpose(@NotNull Che inChe, @NotNull String inIdentifier, @Nullable WaMovePurposeEnum inWaMovePurpose) throws BizViolation;

    /** Finds associated crane che for POW. */
    Che findAssociatedCraneCheForPOW(@Nullable PointOfWork inPointOfWork);

    /** Finds associated crane che key for POW. */
    Serializable findAssociatedCraneCheKeyForPOW(@Nullable PointOfWork inPointOfWork);

    /** Finds closest bollard for QC. */
    @Nullable BerthMarker findClosestBollardForQC(@NotNull Che inQCChe, @NotNull String inBollardName);

    /** Finds closest bollard for QC. */
    @Nullable BerthMarker findClosestBollardForQC(@NotNull Che inQCChe);

    /** Finds che ids assigned for blocks. */
    Long[] findCheIdsAssignedForBlocks(List<String> inBlockNames);

    /** Finds pow g keys by che id. */
    Serializable[] findPowGKeysByCheId(Serializable[] inCheIds);

    /** Finds pow g keys by che gkeys. */
    Serializable[] findPowGKeysByCheGkeys(Serializable[] inCheGkeys);

    /** Finds logical block. */
    AbstractYardBlock findLogicalBlock(YardBlockPurposeEnum inBlockPurpose) throws BizViolation;

    /** Resolves agv wa from asc wa. */
    @Nullable WorkAssignment resolveAgvWaFromAscWa(@NotNull WorkAssignment inAscWa) throws BizViolation;

    /** Finds an auto che. */
    @Nullable Che findAnAutoChe(CheKindEnum... inCheKindEnum);

    /** Finds online auto che gkeys with battery state. */
    @NotNull Serializable[] findOnlineAutoCheGkeysWithBatteryState(BatteryStateEnum inBatteryState, List<CheKindEnum> inCheKinds);

    /** Resolves asc wa from agv wa. */
    @Nullable WorkAssignment resolveAscWaFromAgvWa(@NotNull WorkAssignment inAgvWa);

    /** Finds related assignment scheduled after. */
    @Nullable WorkAssignment findRelatedAssignmentScheduledAfter(@NotNull WorkAssignment inWorkAssignment);

    /** Finds related assignment scheduled before. */
    @Nullable WorkAssignment findRelatedAssignmentScheduledBefore(@NotNull WorkAssignment inWorkAssignment);

    /** Finds carrier visit i ds by qc location. */
    @NotNull Collection<String> findCarrierVisitIDsByQcLocation(@NotNull Che inQcChe);

    /** Finds wi for wa. */
    WorkInstruction findWiForWa(@NotNull WorkAssignment inWorkAssignment);

    /** Finds work instructions for railcars. */
    List<WorkInstruction> findWorkInstructionsForRailcars();

    /** Finds railcar visits for track plan. */
    List<RailcarVisit> findRailcarVisitsForTrackPlan(Long inTrackPlanGkey);

    /** Finds ufv stowed under planned load work instruction. */
    UnitFacilityVisit findUfvStowedUnderPlannedLoadWorkInstruction(@NotNull WorkInstruction inLoadWorkInstruction);

    /** Finds active drive instructions. */
    List<DriveInstruction> findActiveDriveInstructions(Serializable[] inChePrimaryKeys, @Nullable Collection<DriveInstructionTypeEnum> inDriveInstructionTypes);

    /** Finds drive instructions. */
    List<DriveInstruction> findDriveInstructions(Serializable[] inChePrimaryKeys, @Nullable Collection<DriveInstructionStatusEnum> inDriveInstructionStatuses, @Nullable Collection<DriveInstructionTypeEnum> inDriveInstructionTypes, @Nullable Collection<WaStatusEnum> inWaStatuses);

    /** Finds utr last known in bins. */
    List<Che> findUtrLastKnownInBins(@NotNull Long[] inStackGkeys, CheJobStepStateEnum[] inCheJobStepStateEnums);

    /** Finds itv at tp to collect container. */
    Che findItvAtTpToCollectContainer(@NotNull LocPosition inTransferPointPosition);

    /** Finds most recent inactive itv work assignment. */
    @Nullable WorkAssignment findMostRecentInactiveItvWorkAssignment(@NotNull Che inChe);

    /** Finds active swap for itv wi. */
    @Nullable CheSwap findActiveSwapForItvWi(Long inWiGkey);

    /** Finds active swap for from or to che. */
    @Nullable CheSwap findActiveSwapForFromOrToChe(Long inCheGkey);

    /** Finds active swap for related che. */
    @Nullable CheSwap findActiveSwapForRelatedChe(Long inRelatedCheGkey);

    /** Finds pows. */
    @NotNull Map<Long, ValueHolder> findPows(@NotNull Serializable inChePoolGkey);

    /** Finds rmg che gkeys. */
    @NotNull Serializable[] findRmgCheGkeys(@NotNull Collection<Long> inPowGkeys);

    /** Finds qc che gkeys. */
    @NotNull Serializable[] findQcCheGkeys(@NotNull Collection<Long> inCheIds);

    /** Finds active swap for from or to new wa. */
    @Nullable CheSwap findActiveSwapForFromOrToNewWa(Long inWaGkey);

    /** Finds last che swap for related wi. */
    @Nullable CheSwap findLastCheSwapForRelatedWi(Long inRelatedWiGkey);
}
