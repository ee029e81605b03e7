package com.talbero.control.business.model;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.control.ArgoControlManagerPea;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.EcEventMapper;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.atoms.YardProblemTypeEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.IIntraBlockDeckerSolveContext;
import com.talbero.yard.business.decking.IntraBlockDeckerSolveContext;
import com.talbero.yard.business.decking.RowColumnRange;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Control manager for CHE events and yard work: registers EcEvents for CHEs and work assignments,
 * finds or creates transfer-zone work instructions, and runs the intra-block and rehandle decking
 * solvers.
 */
public class ControlManagerPea extends ArgoControlManagerPea implements IControlManager {
	private static final Logger LOGGER = Logger.getLogger(ControlManagerPea.class);

	/**
	 * Registers EcEvents for the given CHE and list of work instructions.
	 * 
	 * @param inEceventTypeDescription - Description of EcEventType - CHE Action by which EcEventTypeId is derived using EcEventMapper
	 * @param inEventTime - Time of the Transaction
	 * @param inChe - Che for which the events are registered
	 * @param inWiList - Wis for which this transaction was performed (may be empty)
	 * @param inUnitReference - transaction dependent reference value
	 * @param inPosition - position of the transaction
	 */
	@Override
	public @NotNull
	List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription,
						@Nullable Date inEventTime,
		    			@NotNull Che inChe,
		    			@NotNull List<WorkInstruction> inWiList,
		    			@Nullable String inUnitReference,
						@Nullable LocPosition inPosition){
		List<EcEvent> result =  new ArrayList<EcEvent>();
		//special case when 0 or 1 wis are in the list.
		if(inWiList.size() <=1){
			if(inWiList.isEmpty()){
				WorkInstruction wi = null;
				result.add(registerEcEvent(inEceventTypeDescription, inEventTime, inChe, wi, inUnitReference, inPosition, false));							
			} else if (inWiList.size() ==1) {
				result.add(registerEcEvent(inEceventTypeDescription, inEventTime, inChe, inWiList.get(0) , inUnitReference, inPosition, false));		
			}
			return result;
		}
		
		/* 
		 * ITVs and twin capable automated yard cranes get a single event covering all units,
		 * keyed on the first work instruction.
		 */
		if ((inChe.isItv()) || ((inChe.isTwinCapableAutomatedYardCrane()))) {
			StringBuilder unitIdName = new StringBuilder("");
			for (WorkInstruction wi : inWiList) {
				if (unitIdName.length() != 0) {
					unitIdName.append(",");
				}
				unitIdName.append(wi.getPrimaryEqId());
			}
			// One event carries every unit, with ids joined by commas in list order and keyed on
			// the first WI. The twin flag is set only for exactly two WIs, so three WIs A, B, C
			// give one event "A,B,C" that is not twin.
			result.add(registerEcEvent(inEceventTypeDescription, inEventTime, inChe, unitIdName.toString(), inWiList.get(0), inUnitReference, inPosition, (inWiList.size() == 2), false));
		} else {
			// Other CHE kinds get one event per WI, so the result has as many entries as the list.
			for (WorkInstruction wi : inWiList) {
				result.add(registerEcEvent(inEceventTypeDescription, inEventTime, inChe, wi, inUnitReference, inPosition, false));
			}
		}
		return result;
	}

	/**
	 * Register an EcEvent for the given work assignment at the given position.
	 * @param inEceventTypeDescription
	 * @param inEventTime
	 * @param inWorkAssignment
	 * @param inPosition
	 */
	@Override
	public @NotNull
	List<EcEvent> registerEcEvent(	@NotNull String inEceventTypeDescription,
					@Nullable Date inEventTime,
					@NotNull WorkAssignment inWorkAssignment,
					@Nullable LocPosition inPosition){
		return registerEcEvent(inEceventTypeDescription, inEventTime, inWorkAssignment, null, null, inPosition, false, null);
	}
	
	/**
	 * Registers an EcEvent for a unit of the given work assignment
	 * 
	 * @param inEceventTypeDescription
	 * @param inEventTime
	 * @param inWorkAssignment
	 * @param inUnitId
	 * @param inPosition
	 * @return the registered event
	 */
	@Override
	public @NotNull EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
			@NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitId, @Nullable LocPosition inPosition) {
		Che che = inWorkAssignment.getWorkassignmentChe();
		Long waGkey = inWorkAssignment.getWorkassignmentGkey();
		inWorkAssignment.getWorkassignmentIdentifier();

			List<WorkInstruction> wiList = getControlFinder().findWisForWaOrWaChe(inWorkAssignment);
			boolean isTwinMove = (wiList.size() == 2);
			WorkInstruction wi = null;		
			// Registration still goes ahead with no WIs; the warning is the only trace of the
			// empty lookup.
			if (wiList.isEmpty()) {
				//No WIs found for the WA; log it with the WA gkey.
				LOGGER.warn("CraneInventory: Attempt to registerEcEvent of type " + inEceventTypeDescription + " for a WA (" + waGkey + ") with no WIs");
			} else {
				wi = wiList.get(0);
			}
			
			LOGGER.debug("CraneInventory: Recorded an EcEvent of typr " + inEceventTypeDescription + " for unit " + inUnitId  + " and Che " + che.getCheShortName());
			// Only the first WI found for the WA is attached, and it is null when none exist. Twin
			// is true only when exactly two WIs are found. Unit reference and transaction id are
			// passed as null, and the last flag is true here, unlike the list-returning overloads.
			return registerEcEvent(inEceventTypeDescription, inEventTime, che, inUnitId.toString(), wi,  inWorkAssignment, null, null, inPosition, isTwinMove, null, true);
	}
	
	/**
	 * Registers EcEvents for the given work assignment without suppressing duplicates
	 * 
	 * @param inEceventTypeDescription
	 * @param inEventTime
	 * @param inWorkAssignment
	 * @param inUnitReference
	 * @param inTransactionId
	 * @param inPosition
	 * @param inIsTwinMove
	 * @param inTrolleyType
	 * @return the registered events
	 */
	@Override
	public @NotNull
	List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription,
						@Nullable Date inEventTime,
						@NotNull WorkAssignment inWorkAssignment,
						@Nullable String inUnitReference,
						@Nullable String inTransactionId,
						@Nullable LocPosition inPosition,
						boolean inIsTwinMove,
						@Nullable String inTrolleyType) {
		// Duplicates are not suppressed unless the caller uses the overload taking
		// inSuppressDuplicates.
		return registerEcEvent(inEceventTypeDescription, inEventTime, inWorkAssignment, inUnitReference, inTransactionId, inPosition, inIsTwinMove, inTrolleyType, false/*dont suppress duplicates by default*/);
	}
	
	@Override
	public @NotNull
	List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription,
						@Nullable Date inEventTime,
						@NotNull WorkAssignment inWorkAssignment,
						@Nullable String inUnitReference,
						@Nullable String inTransactionId,
						@Nullable LocPosition inPosition,
						boolean inIsTwinMove,
						@Nullable String inTrolleyType,
						boolean inSuppressDuplicates) {

		// No previous position is known at this level, so null is passed.
		return registerEcEvent(inEceventTypeDescription, inEventTime, inWorkAssignment, inUnitReference, inTransactionId, inPosition, null, inIsTwinMove, inTrolleyType, inSuppressDuplicates);
	}
	
	@Override
	public @NotNull
	List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription,
                                  @Nullable Date inEventTime,
                                  @NotNull WorkAssignment inWorkAssignment,
                                  @Nullable String inUnitReference,
                                  @Nullable String inTransactionId,
                                  @Nullable LocPosition inPosition,
                                  @Nullable LocPosition inPrevPosition,
                                  boolean inIsTwinMove,
                                  @Nullable String inTrolleyType,
                                  boolean inSuppressDuplicates) {
		List<EcEvent> result =  new ArrayList<EcEvent>();
		Che che = inWorkAssignment.getWorkassignmentChe();
		Long waGkey = inWorkAssignment.getWorkassignmentGkey();
		String waId = inWorkAssignment.getWorkassignmentIdentifier();

		List<WorkInstruction> wiList = getControlFinder().findWisForWaOrWaChe(inWorkAssignment);
		// Twin can come from the caller or from finding exactly two WIs. When the list is empty,
		// this equals inIsTwinMove.
		boolean isTwinMove = (inIsTwinMove || wiList.size() == 2);
		if (wiList.isEmpty()) {

			EcEvent ece = null;
			// With no WIs, a drive instruction for the WA takes precedence. Only without one is a
			// bare event created from the CHE and WA.
			DriveInstruction driveInstruction = getControlFinder().findDriveInstructionForWorkAssignment(inWorkAssignment);
			if (driveInstruction != null) {
				ece = createEcEventForDriveInstruction(driveInstruction, inEceventTypeDescription, inEventTime, inWorkAssignment, inUnitReference,
						inTransactionId, inPosition, inIsTwinMove, inTrolleyType, inSuppressDuplicates);
			} else {
				ece = EcEvent.create(inEceventTypeDescription,
						inEventTime,
						che,
						null,
						null,
						che.getChePointOfWork() == null ? null : che.getChePointOfWork().getPointofworkName(),
						null,
						isTwinMove,
						waGkey,
						waId,
						inUnitReference,
						inTransactionId,
						inPosition,
						inPrevPosition,
						EcEventMapper.getEcEventType(inEceventTypeDescription),
						EcEventMapper.getSubEcEventType(inEceventTypeDescription, inTrolleyType),
						inSuppressDuplicates
				);
			}
			// Only the non-null parts are appended, so the log line length varies with what the
			// caller supplied.
			StringBuilder stringBuilder = new StringBuilder("registered " + ece);
			if (inUnitReference != null) {
				stringBuilder.append(" UnitRef:" + inUnitReference);
			}
			if (inTransactionId != null) {
				stringBuilder.append(" TranId:" + inTransactionId);
			}
			if (inPosition != null) {
				stringBuilder.append(" LocPos:" + inPosition);
				if (inPosition.getPosOperationalPosId() != null) {
					stringBuilder.append(" OperationalPos:" + inPosition.getPosOperationalPosId());
				}
			}
			if (isTwinMove) {
				stringBuilder.append(" Twin");
			}
			LOGGER.debug(stringBuilder.toString());
			result.add(ece);
		} else {
			// Same comma-joined id form as the CHE overload. The event is keyed on the first WI of
			// the WA, and the result always holds exactly one event.
			StringBuilder unitIdName = new StringBuilder("");
			for (WorkInstruction wi : wiList) {
				if (unitIdName.length() != 0) {
					unitIdName.append(",");
				}
				unitIdName.append(wi.getPrimaryEqId());
			}
			result.add(registerEcEvent(inEceventTypeDescription, inEventTime, che, unitIdName.toString(), wiList.get(0),
							inWorkAssignment, inUnitReference, inTransactionId, inPosition, isTwinMove, inTrolleyType, inSuppressDuplicates));

		}
		return result;
	}

	/**
	 * Registers EcEvents for the given work assignment without unit reference, transaction id or position.
	 */
	@Override
	public @NotNull
	List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription,
								 @Nullable Date inEventTime,
								 @NotNull WorkAssignment inWorkAssignment){
		 return registerEcEvent(inEceventTypeDescription, inEventTime, inWorkAssignment, null, null, null, false, null);
	}

	/**
	 * Creates an EcEvent for the given unit id and unit reference.
	 */
	@Override
	public @NotNull
	EcEvent registerEcEvent(@NotNull String inEceventTypeDescription,
			 			    @Nullable Date inEventTime,
			                @NotNull Che inChe,
			                @NotNull String inUnitReference,
			    			@NotNull String inUnitId){
		// The unit id goes in the unit-id slot and the unit reference in the reference slot. Both
		// are String and the parameters are declared in reverse order, so swapping them at a call
		// site compiles silently.
		return EcEvent.create(inEceventTypeDescription, inEventTime, inChe, inUnitId, null, null,
				null, null, null, inUnitReference, null, null, null, false);
	}

	/**
	 * Registers an EcEvent when the given object is a work instruction; always returns null.
	 */
	public @Nullable
	EcEvent registerEcEvent(@NotNull String inEceventTypeDescription,
							@Nullable Date inEventTime,
							@NotNull Che inChe,
							@Nullable Object inWi) {
		// Any other object, including null, is ignored. The return value is null in every case,
		// even when an event was registered.
		if (inWi instanceof WorkInstruction) {
			registerEcEvent(inEceventTypeDescription, inEventTime, inChe, (WorkInstruction) inWi);
		}
		return null;
	}

	@Override
	public @Nullable
	List<WorkInstruction> findOrCreateRequiredTransferWorkInstruction(@NotNull List<WorkInstruction> inContextWorkInstructionList,
								 QueueTimeWindow inTimeWindow,
								 @NotNull Collection<QueueJob> inOutUpdatedReservations,
								 Serializable inFindNearBinGKey,
								 QueueServerClass inPreferableTransferType,
								 List<StackBlock> inPreferredTZs,
								 boolean inHardTzPreference,
								 final TransferZoneRedeckingPreference inTransferZoneRedeckingPreference,
								 Che inAht,
								 final QueueJob.JobUrgency inUrgency,
								 boolean inConsiderTwinDoorDirections) throws BizViolation {
		LOGGER.debug("Find or create work instruction involving a transfer " + WorkInstruction.listOfWisAsString(inContextWorkInstructionList) + ", " + (inTimeWindow == null ? "null" : ControlUtils.describeQueueTimeWindow(inTimeWindow)) + ", queue job count=" + inOutUpdatedReservations.size() + ", nearby bin gkey=" + inFindNearBinGKey + ", preferable transfer type=" + (inPreferableTransferType == null ? "null" : ControlUtils.describeQueueServerClass(inPreferableTransferType)) + ", preferred stack blocks=" + (inPreferredTZs == null ? "null" : Arrays.toString(inPreferredTZs.toArray())) + ", hard preference=" + inHardTzPreference + "]");
		List<ValueObject> contextWiVoList = TransferZoneDeckerUtils.createContextValueObjectListForTzDecking(inContextWorkInstructionList, true);
		// Unless the current TZ is to be avoided, a dispatched list that needs no redecking is
		// returned unchanged. No WI is created, no reservation is added, and no lock is applied.
		if(!TransferZoneRedeckingPreference.AVOID_CURRENT.equals(inTransferZoneRedeckingPreference) &&
				!TransferZoneDeckerUtils.dispatchedListWisRequiresTzRedecking(contextWiVoList, inPreferableTransferType)){
			LOGGER.debug("Not redecking dispatched WI with transfer type change");
			return inContextWorkInstructionList;
		}
		// A new list is built so the caller's inPreferredTZs is not changed by the TPs appended to
		// it. From here on the context list must be non-empty, because its first WI is read below.
		List<AbstractBin> preferredTZsAndTPs = new ArrayList<>();
		if(inPreferredTZs != null){
			preferredTZsAndTPs.addAll(inPreferredTZs);
		}
		//Add the TP's for the TZs after the preferred TZs.
		addPreferredTPsForTZDecking(preferredTZsAndTPs, inContextWorkInstructionList.get(0), inAht, inPreferableTransferType, inTransferZoneRedeckingPreference);
		//find the work instruction
		TransferZoneWorkInstructionProvider tzwiProvider = getTzWorkInstructionProvider(inContextWorkInstructionList, inTimeWindow,
				inFindNearBinGKey, inPreferableTransferType, preferredTZsAndTPs, inHardTzPreference, inAht, inUrgency);
		tzwiProvider.setTransferZoneRedeckingPreference(inTransferZoneRedeckingPreference);
		tzwiProvider.setConsiderTwinDoorDirections(inConsiderTwinDoorDirections);
		List<WorkInstruction> tzWiList =  tzwiProvider.findOrCreateTransferWorkInstruction();
		// Reservations are appended to the caller's collection, never cleared from it, and only
		// when a WI list came back.
		if(tzWiList != null){
			if(tzwiProvider.getUpdatedReservations() != null){
				inOutUpdatedReservations.addAll(tzwiProvider.getUpdatedReservations());
			}
		}
		// A lock is applied here only when the provider did not obtain one. It needs a non-empty
		// context list and a non-empty result to pick the block; otherwise no lock is set.
		if(!tzwiProvider.isLockObtained()){
			//apply lock to block
			StackBlock tzToApplyLock = null;
			if(!inContextWorkInstructionList.isEmpty() && tzWiList != null && !tzWiList.isEmpty()){
				WorkInstruction contextWi = inContextWorkInstructionList.get(0);
				WorkInstruction tzWi = tzWiList.get(0);
				tzToApplyLock = getTzToLock(contextWi, tzWi);
			}
			if(tzToApplyLock != null) {
				TransferZoneDeckerUtils.setTzDeckingLockForBlock(tzToApplyLock);
			}
		}

		return tzWiList;
	}

	@Override
	public @Nullable
	List<WorkInstruction> findOrCreateRequiredTransferWorkInstruction(@NotNull List<WorkInstruction> inContextWorkInstructionList,
	 QueueTimeWindow inTimeWindow,
	 @NotNull Collection<QueueJob> inOutUpdatedReservations,
	 Serializable inFindNearBinGKey,
	 QueueServerClass inPreferableTransferType,
	 List<StackBlock> inPreferredTZs,
	 boolean inHardTzPreference,
	 final TransferZoneRedeckingPreference inTransferZoneRedeckingPreference,
	 Che inAht,
	 final QueueJob.JobUrgency inUrgency) throws BizViolation {
		// This overload always considers twin door directions.
		return findOrCreateRequiredTransferWorkInstruction(inContextWorkInstructionList, inTimeWindow, inOutUpdatedReservations, inFindNearBinGKey,
				inPreferableTransferType, inPreferredTZs, inHardTzPreference,
				inTransferZoneRedeckingPreference, inAht, inUrgency, true);
	}

	/**
	 * Protected so a subclass can supply a different provider. The preferred list passed in
	 * already holds the TZs followed by their TPs.
	 */
	protected TransferZoneWorkInstructionProvider getTzWorkInstructionProvider(@NotNull List<WorkInstruction> inContextWorkInstructionList, QueueTimeWindow inTimeWindow, Serializable inFindNearBinGKey,
	QueueServerClass inPreferableTransferType, List<AbstractBin> inPreferredTZsAndTPs, boolean inHardTzPreference, Che inAht, final QueueJob.JobUrgency inUrgency) {
		return new TransferZoneWorkInstructionProvider(inContextWorkInstructionList, inTimeWindow, inFindNearBinGKey,
				inPreferableTransferType, inPreferredTZsAndTPs, inHardTzPreference, inAht, inUrgency);
	}

	/**
	 * get the TZ to lock
	 * @param inContextWi - wi for retrieve from yard to apply lock.
	 * @param inTzWi - wi to TZ
	 * @return TZ to apply lock to.
	 */
	private StackBlock getTzToLock(@NotNull WorkInstruction inContextWi, @NotNull WorkInstruction inTzWi){

		StackBlock tzToApplyLock = null;
		LocPosition tpPos = null;
		// For an ITV inbound transfer, the TP is where the TZ WI starts; for all other moves, it
		// is where the TZ WI ends.
		if(TransferZoneDeckerUtils.isItvInboundTransfer(inContextWi.getWiUyv())){
			tpPos = inTzWi.getWiFromPosition();
		}else {
			tpPos = inTzWi.getWiToPosition();
		}
		if(tpPos != null){
			AbstractBin tpBin = tpPos.getPosBin();
			// A position whose bin is itself a StackBlock, or has no bin, gives no lock. Otherwise
			// the lock goes on the ancestor at level 2.
			if(tpBin != null && !AbstractBin.isBinInstanceOf(tpBin, StackBlock.class)){
				AbstractBin tzBin = tpBin.findAncestorBinAtLevel(2L);
				tzToApplyLock = StackBlock.downcast(tzBin);
			}
		}

		return tzToApplyLock;
	}

    @Override
    public @Nullable Map<Serializable, List<ChosenSlot>> findIntraBlockDeckingSolution(List<Serializable> inUfvGkeyList, Serializable inBlockKey,
                                                                                       long inMinRow, long inMaxRow,
                                                                                       long inMinColumn, long inMaxColumn,
                                                                                       List<Serializable> inExcludedStacks,
                                                                                       TimeFrame inTimeFrame,
                                                                                       boolean inSkipReeferValidation,
                                                                                       boolean inIsDumpItClose,
                                                                                       boolean inIsCntrFromWS,
                                                                                       Boolean inIsCntrFromLS,
                                                                                       long inNumberCheJobs,
                                                                                       double inCheMaxOverheightLimit,
                                                                                       boolean inUseExtendedLogging,
                                                                                       boolean inConsiderAllocations,
                                                                                       boolean inIsTwinDecking) throws BizViolation {
        ContextHelper.getThreadUserContext();
        IntraBlockDeckerSolveContext solveContext = new IntraBlockDeckerSolveContext(inUfvGkeyList, inBlockKey, inMinRow, inMaxRow,
                inMinColumn, inMaxColumn, inExcludedStacks, null, inTimeFrame, inSkipReeferValidation,
                false, inIsDumpItClose, inIsCntrFromWS, inIsCntrFromLS, inNumberCheJobs, inCheMaxOverheightLimit, inUseExtendedLogging, inConsiderAllocations, inIsTwinDecking);
        SlotChoiceCompletionEvent event = findOptimalDeckingSolution(solveContext, YardProblemTypeEnum.INTRA_BLOCK_DECKER);
        // No completion event gives null; an event with an empty slot map is returned as is.
        return event != null ? event.getChosenSlotMap() : null;
    }

	@Override
	public Map<Serializable, List<ChosenSlot>> findRehandleDeckingSolution(List<Serializable> inUfvGkeyList,
                                                                           long inMinRow, long inMaxRow,
                                                                           long inMinColumn, long inMaxColumn,
                                                                           List<Serializable> inExcludedStacks,
                                                                           List<Serializable> inAvoidStacks,
                                                                           TimeFrame inTimeFrame,
                                                                           double inCheMaxOverheightLimit,
                                                                           boolean inUseExtendedLogging,
                                                                           List<RowColumnRange> inCheRanges, boolean inIsTwinDecking) throws BizViolation {
        ContextHelper.getThreadUserContext();
		// No block key is given. Allocations are not considered, and the proximity flag is false,
		// unlike findProximityIntraBlockDeckingSolution.
		IntraBlockDeckerSolveContext solveContext = prepareSolveContextForRehandle(null, inUfvGkeyList, inMinRow, inMaxRow, inMinColumn, inMaxColumn, inExcludedStacks, inAvoidStacks,
				inTimeFrame, inCheMaxOverheightLimit, inUseExtendedLogging, inCheRanges, false, false, inIsTwinDecking);
		SlotChoiceCompletionEvent slotChoiceCompletionEvent = findRehandleDeckingSolution(solveContext);
		// An empty slot map is treated like no solution, so callers get null and never an empty
		// map.
		if (slotChoiceCompletionEvent != null && !slotChoiceCompletionEvent.getChosenSlotMap().isEmpty()) {
			Map<Serializable, List<ChosenSlot>> cSlotMap = slotChoiceCompletionEvent.getChosenSlotMap();
			return cSlotMap;
		}
        return null;
	}


	@Override
	public Map<Serializable, List<ChosenSlot>> findProximityIntraBlockDeckingSolution(List<Serializable> inUfvGkeyList, Serializable inBlockKey,
			long inMinRow, long inMaxRow, long inMinColumn, long inMaxColumn, List<Serializable> inExcludedStacks,
			List<Serializable> inAvoidStacks, TimeFrame inTimeFrame, double inCheMaxOverheightLimit, boolean inUseExtendedLogging, List<RowColumnRange> inCheRanges, boolean inConsiderAllocations) throws BizViolation {

        ContextHelper.getThreadUserContext();
		// Unlike the plain rehandle search, this one is limited to inBlockKey, honours
		// inConsiderAllocations, sets the proximity flag, and never decks twins.
		IntraBlockDeckerSolveContext solveContext = prepareSolveContextForRehandle(inBlockKey, inUfvGkeyList, inMinRow, inMaxRow, inMinColumn, inMaxColumn, inExcludedStacks, inAvoidStacks,
				inTimeFrame, inCheMaxOverheightLimit, inUseExtendedLogging, inCheRanges, inConsiderAllocations,true, false);

		SlotChoiceCompletionEvent slotChoiceCompletionEvent = findRehandleDeckingSolution(solveContext);
		// As in the rehandle search, an empty slot map becomes null.
		if (slotChoiceCompletionEvent != null && !slotChoiceCompletionEvent.getChosenSlotMap().isEmpty()) {
			Map<Serializable, List<ChosenSlot>> cSlotMap = slotChoiceCompletionEvent.getChosenSlotMap();
			return cSlotMap;
		}

		return null;

	}


	@Override
	public @Nullable SlotChoiceCompletionEvent findRehandleDeckingSolution(IIntraBlockDeckerSolveContext inSolveContext) throws BizViolation {
		// Both rehandle and proximity searches end here as a REHANDLE_DECKER problem; the
		// intra-block search uses INTRA_BLOCK_DECKER.
		return findOptimalDeckingSolution(inSolveContext, YardProblemTypeEnum.REHANDLE_DECKER);
	}


}
