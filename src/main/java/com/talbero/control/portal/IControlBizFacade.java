package com.talbero.control.portal;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.model.RtgSequencerConfiguration;
import com.talbero.control.business.model.RtgSequencerProfile;
import com.talbero.control.business.model.RtgSequencerQuestionnaire;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheAssignmentCollection;
import com.talbero.control.portal.optimization.IControlAction;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Facade to control's business services for the UI, REST services, message transformers and
 * event processors. Failures go into the message collector.
 */
public interface IControlBizFacade {

    /**
     * Dispatches the CHE assignments.
     */
    List<Serializable> dispatch(UserContext inUserContext, MessageCollector inMc, CheAssignmentCollection inCollection);

    /**
     * Dispatches one CHE assignment.
     */
    @Nullable
    Serializable dispatch(UserContext inUserContext, @NotNull MessageCollector inMc, CheAssignment inAssignment);

    /**
     * Dispatches a move without a work instruction.
     */
    @Nullable
    Serializable dispatchWoWiMove(@NotNull UserContext inUserContext, @NotNull MessageCollector inMc, String inCheGKey, String inDestGroupName);

    /**
     * Creates job step configuration.
     */
    Serializable createJobStepConfiguration(UserContext inUserContext, MessageCollector inMc, FieldChanges inFieldChanges);

    /**
     * Updates job step configuration.
     */
    void updateJobStepConfiguration(UserContext inUserContext, MessageCollector inMc, Serializable inJSConfigGkey, FieldChanges inFieldChanges);

    /**
     * @return the job step config query for broadest viewable scope
     */
    @NotNull
    DomainQuery getJobStepConfigQueryForBroadestViewableScope(UserContext inUserContext, MessageCollector inMc);

    /**
     * Creates control action.
     */
    @Nullable
    IControlAction createControlAction(UserContext inUserContext, MessageCollector inMc, @NotNull Serializable inAscMoveGkey);

    /**
     * Finds CHE by short name.
     */
    @Nullable
    Serializable findCheByShortName(UserContext inUserContext, MessageCollector inMc, @NotNull String inShortName);

    /**
     * Corrects work instruction on ITV.
     */
    void correctWiOnItv(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inCheGkey, @NotNull String inWorkInstructionGkey, @Nullable String inWorkInstructionPkey, @NotNull CarryPositionEnum inCarryPosition, @NotNull DoorDirectionEnum inDoorDirectionEnum);

    /**
     * Sets move kinds allowed on bin.
     */
    Integer setMoveKindsAllowedOnBin(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inBinName, @NotNull Collection<WiMoveKindEnum> inMoveKinds, @NotNull Serializable inYardGkey);

    /**
     * @return whether the expeditable work assignment
     */
    Boolean isExpeditableWorkAssignment(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Serializable inWaGkey);

    /**
     * Expedites work assignment.
     */
    void expediteWorkAssignment(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Serializable inExpeditableWaGkey);

    /**
     * Cancels CHE work assignments.
     */
    void cancelCheWorkAssignments(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Long inCheGkey, @NotNull Boolean inDontCancelIfLaden, @NotNull String inReason);

    /**
     * @return whether the cancellable AGV work assignment
     */
    @Nullable
    Boolean isCancellableAgvWorkAssignment(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Serializable inWaGkey);

    /**
     * Undispatches the work instruction and assigns it a new yard move.
     */
    void unDispatchAndAssignNewYardMove(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Serializable inWorkInstructionGkey, @NotNull Serializable inWorkInstructionPkey, @NotNull Long inWorkQueueGkey, @NotNull Long inWorkQueuePkey, @NotNull String inNewSlot);

    /**
     * Merges work queues with ratio for double banking.
     */
    void mergeWorkQueuesWithRatioForDoubleBanking(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Long inPrimaryWQGKey, @NotNull Long inPrimaryWQPkey, @NotNull Long inSecondaryWQGKey, @NotNull Long inSecondaryWQPKey, @NotNull Long inWIGkey, @NotNull Long inWIPKey, int inPrimaryRatio, int inSecondaryRatio);

    /**
     * Reverts merged work queues for double banking.
     */
    void revertMergedWorkQueuesForDoubleBanking(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Long inPrimaryWQGKey, @NotNull Long inPrimaryWQPKey, @NotNull Long inSelectedWIGKey, @NotNull Long inSelectedWIPKey);

    /**
     * @return whether the protected position
     */
    Boolean isProtectedPosition(@NotNull UserContext inUserContext, @NotNull Long inUfvGkey);

    /**
     * Finds unit facility visit gkey from unit gkey.
     */
    java.io.Serializable findUfvGkeyFromUnitGkey(@NotNull UserContext userContext, @NotNull java.io.Serializable inUnitGkey);

    /**
     * @return whether the CHE unavailable
     */
    Boolean isCHEUnavailable(@NotNull UserContext inUserContext, @NotNull MessageCollector inMc, @NotNull String inCheShortName);

    /**
     * @return the crane instructions for work queue
     */
    ValueHolder[] getCraneInstructionsForWq(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @Nullable Long inWqGkey, @Nullable Long inWqPkey);

    /**
     * @return whether the quay side to vessel load work instruction exist
     */
    Boolean isQuaySideToVesselLoadWiExist(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Serializable inUfvGkey);

    /**
     * Updates crane instructions.
     */
    void updateCraneInstructions(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull FieldChanges[] inFieldChanges);

    /**
     * Requests additional AHT for work queue.
     */
    void requestAdditionalAhtForWorkQueue(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @Nullable Long inWqIdentifier, int inAdditionalAhtRequested);

    /**
     * Cancels undispatched additional AHT for work queue.
     */
    void cancelUndispatchedAdditionalAhtForWorkQueue(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @Nullable Long inWqIdentifier, int inQtyToCancel);

    /**
     * Cancels dispatched additional AHT for work queue.
     */
    void cancelDispatchedAdditionalAhtForWorkQueue(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @Nullable Long inWqIdentifier, int inQtyToBeCanceled);

    /**
     * @return the RTG sequencer configuration
     */
    RtgSequencerConfiguration getRtgSequencerConfiguration(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @Nullable String inLaneid);

    /**
     * Updates RTG sequencer configuration.
     */
    String updateRtgSequencerConfiguration(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @Nullable String inConfigurationName, @NotNull String inRtgSequencerConfiguration);

    /**
     * @return the RTG sequencer questionnaire
     */
    RtgSequencerQuestionnaire getRtgSequencerQuestionnaire(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector);

    /**
     * @return the RTG sequencer configurations
     */
    List<RtgSequencerConfiguration> getRtgSequencerConfigurations(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, String inFirstConfiguration);

    /**
     * Deletes RTG sequencer configuration.
     */
    String deleteRtgSequencerConfiguration(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @Nullable String inConfigurationName);

    /**
     * Updates RTG sequencer profile.
     */
    String updateRtgSequencerProfile(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @Nullable String inProfileName, @NotNull String inRtgSequencerProfile);

    /**
     * Activates RTG sequencer profile.
     */
    String activateRtgSequencerProfile(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @Nullable String inProfileName);

    /**
     * @return all RTG sequencer profiles
     */
    List<RtgSequencerProfile> getAllRtgSequencerProfiles(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector);

    /**
     * Deletes RTG sequencer profile.
     */
    String deleteRtgSequencerProfile(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @Nullable String inProfileName);

    /**
     * Creates lane change plan.
     */
    Long createLaneChangePlan(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull Long inCheGkey, @NotNull Long inOriginLaneGkey, Long inOriginBlockGkey, @NotNull Long inDestinationBlockGkey, String inPathMessage, String inExecutionCriteria, String inMessage);

    /**
     * Creates lane change plan block.
     */
    Long createLaneChangePlanBlock(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull Long inCheGkey, @NotNull Long inOriginBlockGkey, @NotNull Long inDestinationBlockGkey, String inPathMessage, String inExecutionCriteria, String inMessage);

    /**
     * Updates lane change plan.
     */
    void updateLaneChangePlan(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull Long inLaneChangePlanGkey, Long inOriginBlockGKey, @NotNull Long inDestinationBlockGkey, String inPathMessage, String inExecutionCriteria, String inMessage);

    /**
     * Confirms lane change plan.
     */
    void confirmLaneChangePlan(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull Long inLaneChangePlanGkey, @Nullable String inExecutionCriteria, @Nullable String inUserCrossLaneMessage);

    /**
     * Completes lane change plan.
     */
    void completeLaneChangePlan(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull Long inLaneChangePlanGkey);

    /**
     * Cancels lane change plan.
     */
    void cancelLaneChangePlan(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull Long inLaneChangePlanGkey);

    /**
     * Finds lane change plan gkeys.
     */
    List<Long> findLaneChangePlanGkeys(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector);

    /**
     * Finds lane change plan gkeys for CHE.
     */
    List<Long> findLaneChangePlanGkeysForChe(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull Long inCheGkey);

    /**
     * Launches vessel discharge bento sender job.
     */
    @Nullable
    QuartzJobDetail launchVesselDischargeBentoSenderJob(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Long inJobGroupGkey) throws BizViolation;

    /**
     * Cancels AGV work assignment.
     */
    List<Long> cancelAgvWorkAssignment(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Long inCraneGkey, @NotNull Long inWaGkey);

    /**
     * Cancels dispatch.
     */
    void cancelDispatch(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Serializable inWorkAssignmentGkey, String inReason);

    /**
     * Creates rehandle work instruction.
     */
    @NotNull
    Long createRehandleWi(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inBlockingUnitId, @NotNull Serializable inRehandleTargetWiGkey);

    /**
     * Creates work assignment on dispatch by ECS.
     */
    @Nullable
    Serializable createWaOnDispatchByEcs(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inCheShortName, @NotNull WaMovePurposeEnum inWaMovePurpose, @NotNull Date inDispatchTime, @Nullable Long inWi1Gkey, @Nullable String inUnit1Id, @Nullable Long inWi2Gkey, @Nullable String inUnit2Id);

    /**
     * Deletes RTG moves.
     */
    void deleteRtgMoves(@NotNull UserContext inUserContext, @NotNull MessageCollector inMc);

    /**
     * Dispatches ITV if laden.
     */
    @Nullable
    Serializable dispatchItvIfLaden(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Serializable inCheGkey);

    /**
     * Dispatches QC assignment.
     */
    @Nullable
    Serializable dispatchQcAssignment(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inQcId, @NotNull String inUnitCaptureRef, @Nullable String inTransactionId, @Nullable String inPresumedUnitId, @Nullable String inQcCommandIdentifier, @Nullable LocPosition inOrigLocPosition, boolean inIsAcquireLock, @Nullable Date inDispatchTime);

    /**
     * Dispatches unordered assignment.
     */
    @Nullable
    Serializable dispatchUnorderedAssignment(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Long inCheId, @NotNull String inCommandId);

    /**
     * Finds active work assignment for CHE.
     */
    @Nullable
    Serializable findActiveWorkAssignmentForChe(@NotNull UserContext inUserContext, @NotNull MessageCollector inMc, @NotNull Serializable inCheGkey);

    /**
     * Finds active work assignments by move purpose for CHE.
     */
    Map<Serializable, Serializable> findActiveWorkAssignmentsByMovePurposeForChe(@NotNull UserContext inUserContext, @NotNull MessageCollector inMc, @NotNull Serializable inCheGkey);

    /**
     * Finds units by work assignment.
     */
    Set<String> findUnitsByWorkAssignment(UserContext inUserContext, MessageCollector inOutMessageCollector, Serializable inWorkAssignmentGKey);

    /**
     * Finds vessel compass direction for work instruction gkey.
     */
    @NotNull
    CompassDirectionEnum findVesselCompassDirectionForWiGkey(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Serializable inWiGkey);

    /**
     * Finds vessel high bollard forward indicator for work instruction gkey.
     */
    @Nullable
    Boolean findVesselHighBollardForwardIndicatorForWiGkey(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Serializable inWiGkey);

    /**
     * Finds work assignment.
     */
    @Nullable
    Serializable findWorkAssignment(@NotNull UserContext inUserContext, @NotNull MessageCollector inMc, @NotNull String inUnitReference);

    /**
     * Finds work assignments by move purpose and identifier for CHE.
     */
    @Nullable
    Serializable findWorkAssignmentsByMovePurposeAndIdentifierForChe(@NotNull UserContext inUserContext, @NotNull MessageCollector inMc, @Nullable WaMovePurposeEnum inWaMovePurposeEnum, @NotNull String inIdentifier, @NotNull Serializable inCheGkey);

    /**
     * Finds work instruction for EC event.
     */
    @Nullable
    Serializable findWorkInstructionForEcEvent(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @Nullable Serializable inEventGkey);

    /**
     * Finds work instructions for work assignment.
     */
    @NotNull
    List<Serializable> findWorkInstructionsForWorkAssignment(@NotNull UserContext inUserContext, @NotNull MessageCollector inMc, @NotNull Serializable inWorkAssignmentGkey);

    /**
     * @return the CHE for work assignment
     */
    @Nullable
    Serializable getCheForWorkAssignment(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @Nullable Serializable inWorkAssignmentGkey);

    /**
     * @return the door direction for vessel position
     */
    @Nullable
    DoorDirectionEnum getDoorDirectionForVesselPosition(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Serializable inWiGkey);

    /**
     * @return the job step config predicate fields
     */
    MetafieldIdList getJobStepConfigPredicateFields(UserContext inUserContext, MessageCollector inMc);

    /**
     * Handles QC started operation event.
     */
    void handleQcStartedOperationEvent(@NotNull UserContext inUserContext, @NotNull MessageCollector inMc, @NotNull String inQcid, @NotNull Long inQclaneOffsetMm, @NotNull String inWorkQueueName, @NotNull String inVesselVisitId);

    /**
     * Handles QC stopped operation event.
     */
    void handleQcStoppedOperationEvent(@NotNull UserContext inUserContext, @NotNull MessageCollector inMc, @NotNull String inQcid);

    /**
     * @return whether the work instruction for tank
     */
    Boolean isWiForTank(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Serializable inWiGkey);

    /**
     * Manuals dispatch.
     */
    @Nullable
    Serializable manualDispatch(UserContext inUserContext, @NotNull MessageCollector inMc, String inCheGKey, String inWIGKey, String inWIPKey);

    /**
     * Manuals dispatch.
     */
    @Nullable
    Serializable manualDispatch(@NotNull UserContext inUserContext, @NotNull MessageCollector inMc, @NotNull String inCheGKey, @NotNull String inWi1GKey, @NotNull String inWi1PKey, @Nullable String inWi2GKey, @Nullable String inWi2PKey);

    /**
     * Refines work instructions.
     */
    @NotNull
    Boolean refineWis(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @Nullable Long inWi1Gkey, @Nullable Long inWi2Gkey);

    /**
     * Registerses an EC event of a unit captured by CAS.
     */
    void registerCasUnitEcEvent(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull String inQcId, @NotNull String inEcEventName, @Nullable String inUnitReference, @Nullable String inUnitId);

    /**
     * Registers EC event.
     */
    void registerEcEvent(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Long inCheGkey, @NotNull String inEcEventName, Date inEventTime, boolean inSuppressDuplicates);

    /**
     * Resets CHE.
     */
    void resetChe(UserContext inUserContext, MessageCollector inMc, String inCheGKey, Long inChePKey, boolean inHardReset);

    /**
     * Sets CHE suspend auto dispatch.
     */
    Boolean setCheSuspendAutoDispatch(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @Nullable String inCheGkey, @Nullable Long inChePkey, boolean inSuspendAutoDispatch);

    /**
     * Sets unit transfer allowed flag.
     */
    @NotNull
    Boolean setUnitTransferAllowedFlag(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @Nullable String inUnitReference, @Nullable Long inUfvGkey);

    /**
     * Validates and record unit transfer allowed.
     */
    @NotNull
    Boolean validateAndRecordUnitTransferAllowed(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @Nullable String inUnitReference, @Nullable Long inUfvGkey, @NotNull EciCraneLiftMode inCraneLiftMode);

}
