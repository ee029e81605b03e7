package com.talbero.control.business.api;

import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheAssignmentCollection;
import com.talbero.control.portal.dispatch.CheDriveAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.DispatchResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Needed because acknowledgeServiceEventOnReDispatch takes a raw List.
 */
@SuppressWarnings("rawtypes")
public interface IControlDispatcher {

    /**
     * Must stay equal to the literal "controlDispatcher" that DischargeMisidentificationResolver
     * passes to Roastery.getBean.
     */
    String BEAN_ID = "controlDispatcher";
    /**
     * A separate bean id; a lookup by BEAN_ID never returns the bean registered under this one.
     */
    String AUTO_BEAN_ID = "autoControlDispatcher";

	/**
	 * Creates an unordered (no instruction) assignment for the specified CHE.
	 */
	public @NotNull WorkAssignment dispatchUnorderedAssignment(@NotNull Che che, @NotNull String dispatchReason) throws BizViolation;

	/**
	 * Creates a QC Assignment for the specified CHE. The assignment is started automatically.
	 */
	public @NotNull WorkAssignment dispatchQcAssignment(@NotNull Che che, @NotNull String qcId,
                                                            @Nullable String lane, @Nullable String bay, @Nullable String tier,
                                                            @Nullable LocPosition destinationPosition, @Nullable Date destinationTime)
    throws BizViolation;

	/**
	 * Creates a QC Assignment for the specified CHE with no destination time given. The assignment is started automatically.
	 */
	public default @NotNull WorkAssignment dispatchQcAssignment(@NotNull Che che, @NotNull String qcId,
                                                            @Nullable String lane, @Nullable String bay, @Nullable String tier,
                                                            @Nullable LocPosition destinationPosition) throws BizViolation {
		return dispatchQcAssignment(che, qcId, lane, bay, tier, destinationPosition, null);
	}

    /**
	 * Dispatch the given CHE assignments.
	 * @return The list indicates the dispatched WorkAssignments that were used
	 */
    public List<WorkAssignment> dispatch(CheAssignmentCollection assignments) throws BizViolation;

	/**
	 * Dispatch the given CHE assignment.
	 *
	 * @param inAssignment The CHE Assignment
	 * @return Returns a work assignment
	 */
    public WorkAssignment dispatch(CheAssignment inAssignment) throws BizViolation;
    
    /**
     * Dispatch for the given CHE assignment using 'inUtilizationOption' as the dispatch's 'USE_ENTIRE_FLEET' override.
     * If 'inUtilizationOption' is null then the existing system value (or any possible override) will be used.
     * 
     * @param inAssignment The CHE Assignment
     * @param inUtilizationOption Override passed to WorkQueue.findEligibleCheForAssignment.
     * @return Returns a work assignment
     */
    public @Nullable WorkAssignment dispatch(@NotNull CheAssignment inAssignment, @Nullable String inUtilizationOption,
                                                 @Nullable LocPosition hardCandidatePos) throws BizViolation;

    /**
     * Look up the CHE based on eqId and find the WI for that CHE and then dispatch for the CHE and WI returned
     * @param inCheId
     * @param inBlock
     * @return Work Assignment
     * @throws BizViolation
     */
    public @Nullable WorkAssignment dispatch(@NotNull String inCheId, @NotNull String inBlock) throws BizViolation;

    /**
     * Dispatch for the given CHE and WI assignment using 'inUtilizationOption' as the dispatch's 'USE_ENTIRE_FLEET' override.
     * If 'inUtilizationOption' is null then the existing system value (or any possible override) will be used.
     * @param inCheId
     * @param inBlock
     * @return Work Assignment
     * @throws BizViolation
     */
    public @Nullable WorkAssignment manualDispatch(@NotNull String inCheId, @NotNull String inBlock) throws BizViolation;
    
    /**
     * Like the two-argument manualDispatch, but the utilization option is declared not null here,
     * unlike in dispatch(CheAssignment, String, LocPosition).
     */
    public @Nullable WorkAssignment manualDispatch(@NotNull String inCheId, @NotNull String inBlocks, @NotNull String inUtilizationOption) throws BizViolation;

    /**
     * Same as the three-argument form, plus a caller-supplied MessageCollector.
     */
    public @Nullable WorkAssignment manualDispatch(@NotNull String inCheId, @NotNull String inBlocks, @NotNull String inUtilizationOption, @NotNull MessageCollector collector) throws BizViolation;
    /**
     * Create a dispatch assignment for the given CHE and WI.  Uses the CHE position as the start point for dispatch.
     *
     * @param inCheId The CHE being dispatched
     * @param wi The WI to dispatch to the CHE
     * @return A dispatched work assignment.
     */
    public @Nullable WorkAssignment dispatch(@NotNull String inCheId, @NotNull WorkInstruction wi) throws BizViolation;

    /**
     * Dispatches a pair of lateral-in and lateral-out work instructions to the CHE identified by
     * chePath. May return null.
     */
    public @Nullable WorkAssignment dispatch(@NotNull String chePath, @NotNull WorkInstruction lateralIn, @NotNull WorkInstruction lateralOut) throws BizViolation;

	/**
	 * Create a dispatch assignment containing only a single drive
	 * instruction for a transfer zone.
	 * 
	 * @deprecated Instead of using this call, we now require that you fully 
	 * define the drive instruction type by calling 
	 * {@link #dispatchDriveInstruction(com.talbero.argo.business.xps.model.Che, com.talbero.argo.business.model.LocPosition, com.talbero.control.business.atoms.DriveInstructionTypeEnum, Long)}
	 *
	 * @param inChe      The CHE to be dispatched
	 * @param inDestPos  The destination position
	 * @param inInstType Drive instruction type
	 * @return A dispatched work assignment. The assignment is
	 *         dispatched to the CHE.
	 */
	@Deprecated
	public WorkAssignment dispatchDriveInstruction(@NotNull Che inChe, @NotNull LocPosition inDestPos, @Nullable DriveInstructionTypeEnum inInstType) throws BizViolation;

	/**
	 * Create a dispatch assignment containing only a single drive
	 * instruction for a transfer zone.
	 * 
	 * @deprecated Instead of using this call, we now require that you fully 
	 * define the drive instruction type by calling 
	 * {@link #dispatchDriveInstruction(com.talbero.argo.business.xps.model.Che, com.talbero.argo.business.model.LocPosition, com.talbero.control.business.atoms.DriveInstructionTypeEnum, Long)}
	 *
	 * @param inChe        The CHE to be dispatched
	 * @param inDestPos    The destination position
	 * @param inInstType   Drive instruction type
	 * @param inContextWiGkey Context WI gkey
	 * @return A dispatched work assignment. The assignment is
	 *         dispatched to the CHE.
	 */
	@Deprecated
	public WorkAssignment dispatchDriveInstruction(@NotNull Che inChe, @NotNull LocPosition inDestPos,
												   @Nullable DriveInstructionTypeEnum inInstType, @Nullable Long inContextWiGkey) throws BizViolation;

    /**
     * <p>
     * Create a dispatch assignment containing only a single drive instruction for a transfer zone
     * </p>
     *
     * @param inChe      The CHE to be dispatched
     * @param driveAssignment The destination position and other possible params,
     * @return A dispatched work assignment. The assignment is dispatched to the CHE.
     */
    public WorkAssignment dispatchDriveInstruction(@NotNull Che inChe, @NotNull CheDriveAssignment driveAssignment) throws BizViolation;

    /**
     * <p>
     * Create a dispatch assignment containing only a single drive instruction for a transfer zone
     * </p>
     *
     * @param inChe      The CHE to be dispatched
     * @param driveInstruction The destination position and other possible params,
     * @return A dispatched work assignment. The assignment is dispatched to the CHE.
     */
    public WorkAssignment dispatchDriveInstruction(@NotNull Che inChe, @NotNull DriveInstruction driveInstruction) throws BizViolation;
    /**
	 * Reject this pre-dispatched work assignment, freeing the work(s) to be 
	 * re-assigned.
	 * @param inRejectingWa The work assignment
	 * @param inRejectReason Reject reason key
	 */
	public void rejectDispatch(WorkAssignment inRejectingWa, String inRejectReason) throws BizViolation;

    /**
     * Determines if the given che swap requested this cancel
     * @param cheSwap
     * @return true if this request originated from this che swap, false otherwise
     */
    public boolean requestedCancelAndPreDispatchedCheSwap(@NotNull CheSwap cheSwap);
    /**
     * Cancel a dispatched assignment. Generally, Only itv assignments are
     * possible ones to cancel, with the exception being any qc assignment
     * that may contain a GK_EXTRA_PILE type move.
     * 
     * Also, any associated 'parking' queued pre-dispatch itv repositioning request is cancelled.
     * 
     * @param inAssignmentToCancel
     * @param inUserName The user name initiating the cancel
     * @param effectiveTime The time of the cancel
     * @throws BizViolation
     */
    public void cancelDispatch(@NotNull WorkAssignment inAssignmentToCancel, String inUserName, @NotNull Date effectiveTime) throws BizViolation;

    /**
     * Takes the assignment whose ITV is to be repositioned; may return null.
     */
    public @Nullable WorkAssignment dispatchItvPrepositioningToBufferFor( @NotNull WorkAssignment waForItvToBeRepositioned) throws BizViolation;

    /**
     * Same as the two-argument overload below, without the immediateParkAfterInboundSide choice.
     */
    public @Nullable WorkAssignment preDispatchItvRepositioningToNearbyBufferFor(@NotNull Che itvToProvisionFor) throws BizViolation;

    /**
     * Pre-dispatches repositioning of the ITV to a nearby buffer.
     * @param itvToProvisionFor
     * @param immediateParkAfterInboundSide
     * @throws BizViolation
     */
    public @Nullable WorkAssignment preDispatchItvRepositioningToNearbyBufferFor(@NotNull Che itvToProvisionFor, boolean immediateParkAfterInboundSide) throws BizViolation;
    /**
     * Add the given dispatched WorkAssignment to the cancel queue and assign it 
     * a WaSubType if not already set
     *
     * This is the public version of the dispatch cancel.
     * Cancel requests will be processed on a single thread
     * that will invoke cancelDispatch().
     *
     * @param inAssignment The assignment
     * @param inSubType The sub type of this assignment
     *                  based on the location from which the
     *                  work assignment needed to be cancelled
     */
    public void enqueueCancelRequest(WorkAssignment inAssignment, final boolean inSubType, String reason);

    /**
     * This is the public version of the dispatch cancel.
     * Cancel requests will be processed on a single thread
     * that will invoke cancelDispatch().
     *
     * @param inAssignmentToCancel
     * @param inUserName
     */
    public void requestDispatchCancel(@NotNull WorkAssignment inAssignmentToCancel, String inUserName) throws BizViolation;
    /**
     * Abort the ongoing work assignment for the corresponding to executing unit move. The WI will return to the appropriate queue.
     */
    public void abortDispatch(@NotNull WorkAssignment workAssignmentToCancel, @Nullable WaAbortTypeEnum inAbortType, @Nullable String comment) throws BizViolation;

    /**
     * Used when a WI is being removed from the queue, or becomes SUSPENDED, or the WI (which represents
     * a work unit) doesn't belong to the AGV.
     * This method also cancels the work assignment for AGVs if the WI that is being removed is laden. The user
     * may have to use the rectify function to move the load to its destination in the yard or may have to pick up
     * the load if it's on the ground.
     *
     * In normal GPS fashion, we cannot remove it if an ACTIVE work assignment exists on it
     * @throws BizViolation
     */
    public void cancelAscMoveIfNeeded(@NotNull WorkAssignment wa, List<WorkInstruction> wiList, @NotNull String reason) throws BizViolation;

    /**
     * Used when a WI is being removed. This method also cancels the work assignment for AGVs.
     * If the WI that is being removed is laden the user may have to use the rectify function to move
     * the load to its destination in the yard or may have to pick up
     * the load if it's on the ground. NO BIZVIOLATION will be thrown in the case where the ASC move cannot be cancelled.
     *
     * In normal GPS fashion, we cannot remove it if an ACTIVE work assignment exists on it
     *
     */
    public void requestAgvCancelIfAgvDispatched(@Nullable WorkInstruction tmpWi, @NotNull String userName);
    /**
     * If laden asc is dispatched, cancel the work assignment if enough time has not passed.
     * Otherwise the ITV is returned to the Idle state. If the ITV is laden, rectify it to where it should go to
     * a later delivery point if there are no planned work instructions already. If there are planned work instructions
     * then the ITV stays where it is
     */
    @Deprecated
    public void requestLadenDispOrMakeItvIdle( @NotNull WorkAssignment itvCancellingWorkAssignment) throws BizViolation;

    /**
     * Returns nothing and declares no BizViolation, so callers get no result or checked failure
     * back.
     */
    public void requestLadenDispEarly(WorkInstruction inLadenWi);

    /**
     * Dispatch laden itv if possible for given WorkAssignment.
     * Defaults to laden dispatches disallowed.
     */
    public @Nullable WorkAssignment dispatchItvIfLaden(@NotNull WorkAssignment waForItvToBeRepositioned, boolean hardforce) throws BizViolation;

    /**
     * Unlike most dispatch methods, this declares no BizViolation. The hardforce flag is passed
     * straight through from the caller.
     */
    public WorkAssignment preDispatchWisToItv(@NotNull List<WorkInstruction> wiList
            , @NotNull Che itvToDispatchTo
            , @NotNull WaMovePurposeEnum movePurpose
            , boolean hardforce);

    /**
     * Takes the work instructions together with the work assignment already pre-dispatched for
     * them.
     */
    public void advanceWaStatusAndRegisterDispatch(@NotNull List<WorkInstruction> wiList, WorkAssignment predispatchedWa) throws BizViolation;

    /**
     * Based on the current state of the workQueue, attempt to a dispatch for laden itv.
     * If a laden itv dispatchWa is possible, find/create one and narrow down the WI's and delegate it to be advanced
     * @param itvToDecidewhatToDispatch
     */
    public @Nullable WorkAssignment manuallyDispatchLadenItv(@NotNull Che itvToDecidewhatToDispatch) throws BizViolation;

    /**
     * Same as the single-argument form, plus a caller-supplied StringBuilder that receives the
     * reason text.
     */
    public @Nullable WorkAssignment manuallyDispatchLadenItv(@NotNull Che itvToDecidewhatToDispatch, @NotNull StringBuilder outReason)
            throws BizViolation;
    /**
     * Pre-dispatches laden itv components, leaving already-paired utr's intact
     */
    public @Nullable WorkAssignment preDispatchLadenItv(@NotNull Che itvToDecidewhatToDispatch);

    /**
     * Result-object form of attemptLadenItvDispatch; the return is declared not null.
     */
    public @NotNull DispatchResult attemptLadenItvDispatchAndReturnDr(@NotNull Che itvToDecidewhatToDispatch) throws BizViolation;

    /**
     * May return null when no assignment results.
     */
    public @Nullable WorkAssignment attemptLadenItvDispatch(@NotNull Che itvToDecidewhatToDispatch) throws BizViolation;

    /**
     * Read-only check for the given ITV; it declares no BizViolation.
     */
    public boolean isLadenDispatchWaitingForXpsToDeckLadenWis(@NotNull Che itvToBeDispatched);

    /**
     * Attempt to alter/correct an existing WI carried by a CHE to the new values.
     */
    public void correctWiOnItv(@NotNull Che inChe,
                               @NotNull WorkInstruction inDisplayedWi,
                               @NotNull CarryPositionEnum inCarryPosition,
                               @NotNull DoorDirectionEnum inDoorDirection) throws BizViolation;

    /**
     * Takes the cancelling work instruction, the new queue and the new destination, and may return
     * null.
     */
    public @Nullable WorkInstruction unDispatchLoadAndAssignNewYardMove( @NotNull WorkInstruction cancellingWi, @NotNull WorkQueue newQueue, @NotNull LocPosition newDest
    ) throws BizViolation;

	/**
	 * Method to pre-dispatch unit moves and NOT advance state, but lock the ufv(s). This is an
	 * initial method to be used with xps lockstep on the front end of a gps move
	 *
	 * @param wi
	 * @param dbMoveTypeKey {@link com.talbero.inventory.business.api.MoveTypeEnum}, {@link com.talbero.control.business.atoms.DrivingMoveTypeEnum}
	 * @param movePurpose
	 * @param lockType
	 */
	public WorkAssignment preDispatchUnitMove(@NotNull WorkInstruction wi, @NotNull Serializable dbMoveTypeKey,
											  @NotNull WaMovePurposeEnum movePurpose,
											  TransferLocationEnum lockType, QueueServerClass qsc,
											  TransferLocationEnum critType, QueueServerClass qsc2,
											  @NotNull Date now);

	/**
	 * Method to pre-dispatch unit moves and NOT advance state, but lock the ufv(s). This is an
	 * initial method to be used with xps lockstep on the front end of a gps move
	 *
	 * @param inDriveAssignment
	 * @param driveInstructionTypeKey {@link CheDriveAssignment}, {@link com.talbero.control.business.atoms.DriveInstructionTypeEnum}
	 * @param movePurpose
	 * @param now
	 * @return Typically a new work assignment or null if pre-dispatch has become null/invalid
	 */
	@Deprecated
	public WorkAssignment  preDispatchDrivingMove(@NotNull CheDriveAssignment inDriveAssignment,
                               @NotNull Serializable driveInstructionTypeKey,
                               @NotNull WaMovePurposeEnum movePurpose,
                               @Nullable Date now) throws BizViolation;

    /**
     *
     * @param driveAssignment
     * @param key A {@link com.talbero.control.business.atoms.DrivingMoveTypeEnum} or {@link DriveInstructionTypeEnum}
     * @param now A time after which this pre-dispatch is valid
     * @throws BizViolation
     */
    @Nullable
    public WorkAssignment  preDispatchDrivingMove(@NotNull CheDriveAssignment driveAssignment,
                                                  @NotNull Serializable key,
                                                @Nullable Date now) throws BizViolation;

    /**
     * Service-move pre-dispatch driven by a blocks string; may return null.
     */
    @Nullable
    public WorkAssignment preDispatchItvServiceMove(@NotNull Serializable serviceType, @NotNull String blocks) throws BizViolation;

    /**
     * Service-move pre-dispatch driven by a list of move purposes, with optional optimizer
     * properties that may be null.
     */
    @Nullable
    public WorkAssignment preDispatchItvServiceMove(@NotNull Serializable serviceType,
                                                    @NotNull List<Serializable> waMovePurposes,
                                                    @Nullable IOptionalProperties optimizerProperties) throws BizViolation;
    /**
     * The only list-based dispatch that takes a preDispatch flag; the documented three- and
     * four-argument forms have none.
     */
    @Nullable
    public WorkAssignment dispatch(@NotNull List<CheUnitAssignment> ctaList,
                                   @NotNull Serializable dbMoveTypeKey,
                                   @NotNull WaMovePurposeEnum movePurpose,
                                   @Nullable Serializable lockKey,
                                   boolean preDispatch) throws BizViolation;
    /**
     * Creates a work assignment and dispatches it to the CHE
     * 
     * @param ctaList CHE unit assignment
     * @param dbMoveKey {@link com.talbero.inventory.business.api.MoveTypeEnum}
     * @param movePurpose move purpose
     * @param lockKey
     * @throws BizViolation
     */
    @Nullable
    public WorkAssignment dispatch(@NotNull List<CheUnitAssignment> ctaList,
                                         @NotNull Serializable dbMoveKey,
                                         @NotNull WaMovePurposeEnum movePurpose,
                                         @Nullable Serializable lockKey) throws BizViolation;
    /**
     * Create a work assignment and dispatch it to the CHE
     * 
     * @param ctaList  CHE unit assignment
     * @param dbMoveTypeKey A {@link com.talbero.inventory.business.api.MoveTypeEnum}, {@link com.talbero.control.business.atoms.DrivingMoveTypeEnum}
     * @param movePurpose   The move purpose attributed to the move
     * @return Work Assignment
     * @throws BizViolation
     */
    @Nullable
    public WorkAssignment dispatch(@NotNull List<CheUnitAssignment> ctaList,
                                         @NotNull Serializable dbMoveTypeKey,
                                         @NotNull WaMovePurposeEnum movePurpose) throws BizViolation;

    /**
     * Create a work assignment and dispatch it to the CHE using 
     * the given drive instruction type.
     * 
     * @param driveAssignment
     * @param driveTypeKey A {@link com.talbero.control.business.atoms.DrivingMoveTypeEnum} or {@link com.talbero.control.business.atoms.DriveInstructionTypeEnum}
     * @param movePurpose
     * @throws BizViolation
     */
    @Nullable
    public WorkAssignment dispatch(@NotNull CheDriveAssignment driveAssignment,
                                         @NotNull Serializable driveTypeKey
                                         ,  @NotNull WaMovePurposeEnum movePurpose ) throws BizViolation;


    /**
     * Keyed dispatch. Unlike the WorkAssignment-returning overloads, it always returns a
     * DispatchResult.
     */
    @NotNull
    public DispatchResult dispatch(@NotNull Serializable dispatchKey) throws BizViolation;

    /**
     * Same input as dispatchPendingWorkAssignment, but returns a non-null DispatchResult instead
     * of a nullable WorkAssignment.
     */
    public @NotNull DispatchResult dispatchPendingWorkAssignmentAndReturnDr(@NotNull WorkAssignment inWorkAssignmentToDispatch) throws BizViolation;

    /**
     * Dispatch the given work assignment
     *
     * @param inWorkAssignmentToDispatch Dispatches an already created PENDING work assignment
     * @return The dispatched work assignment.
     */
    @Nullable
    public WorkAssignment dispatchPendingWorkAssignment(@NotNull WorkAssignment inWorkAssignmentToDispatch) throws BizViolation;

	/**
	 * Given a work instruction, reset fields on the UTR / YT / ASC.
	 * Mostly a library function to avoid having to update the service type
	 * or whatever the context WI displays.
	 * 
	 * @param inWi
	 * @param inChe
	 * @param inWaPurpose
	 */
	public void updateWorkInstructionDispatchFields(@NotNull WorkInstruction inWi,
													@NotNull Che inChe, WaMovePurposeEnum inWaPurpose);

	/**
	 * Same as {@link #updateWorkInstructionDispatchFields(WorkInstruction, Che, WaMovePurposeEnum)} with no work assignment
	 * purpose given.
	 */
	public default void updateWorkInstructionDispatchFields(@NotNull WorkInstruction inWi, @NotNull Che inChe) {
		updateWorkInstructionDispatchFields(inWi, inChe, null);
	}

    /**
     * Given a laden work instruction, return the Che that is or might-be dispatched 
     * to the RTG that will put the container on the ITV or null if the put already
     * occured or the put hasn't been assigned to a RTG yet.
     * @param workInstruction
     */
    @Nullable
    public Che getPutCheForWorkInstruction(@NotNull WorkInstruction workInstruction);

	/**
	 * Given a wa, reset fields on the UTR / YT / ASC.
	 * Mostly a library function to avoid having to update the service type
	 * or whatever the context WI displays.
	 *
	 * @param wa
	 */
	public void resetWiDispatchFieldsForWa(@NotNull WorkAssignment wa);


    /**
     * Cancel all work assignments pending or active for the given CHE
     * @param inChe
     * @param inClearDrivePos If true, clears the destination work position
     *                        for vehicle on the CHE ( if there is one).
     * @param inUserName The user initiating the cancel
     */
    public void cancelCheWorkAssignments(@NotNull Che inChe, boolean inClearDrivePos, String inUserName)  throws BizViolation ;

    /**
     * Acknowledge the given events immediately unless there are interfering 'in-progress' waDispatch services on the chassis or itv.
     * @param inChassisEqId
     * @param inEquipment
     * @param inEvents
     */
    public void acknowledgeServiceEventOnReDispatch(String inChassisEqId, Serializable inEquipment, List inEvents);

    /**
     * Acknowledge the given events immediately unless there are interfering 'in-progress' waDispatch services on the chassis or itv.
     * @param inChe
     * @param inChassisEqId
     * @param inEquipment
     * @param inEvents
     */
    public void acknowledgeServiceEventOnReDispatch(Che inChe, String inChassisEqId,  Serializable inEquipment, List inEvents);

    /**
     * 	Cancels any pending work assignment for the CHE and its associated chassis.
     * 	This gives the cancel capability similar to dispatch cancel for non-pending work assignments
     */
    public void cancelPendingWaForChe(Che inChe, String intUserName) throws BizViolation;

    /**
     * 	Determines is 2 UTRs are swappable 
     */
    public boolean areUtrSwappableForMove(@NotNull WorkInstruction inReleasedUtr,  @NotNull Che inToChe,  @NotNull Che inFromChe) throws BizViolation;

    /**
     * Declares no return value and no BizViolation.
     */
    public void updateUtrWiMoveHistoryDistances(@NotNull WorkInstruction utrWi, @NotNull Che inChe);

    /**
     * Returns the assignment created for the ITV and may throw BizViolation.
     */
    public WorkAssignment evictItvToNearbyTransferZone(@NotNull Che itvToProvisionFor) throws BizViolation;

    /**
     * Returns a parking position for the ITV; hardforce is passed through unchanged.
     */
    public LocPosition findParallelBufferParkingLocation(@NotNull Che itvToRepositionTo, boolean hardforce) throws BizViolation;

    /**
     * Same parameters as findParallelBufferParkingLocation, but searches a nearby transfer zone.
     */
    public LocPosition findParkingLocationInNearbyTz(@NotNull Che itvToRepositionTo, boolean hardforce) throws BizViolation;
}
