package com.talbero.control.business.dispatch;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.api.IAscMoveValidationResult;
import com.talbero.control.business.api.IAscMoveValidator;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.autotruck.AutoTruckTwinDispatchOrderComponent;
import com.talbero.control.business.autotruck.AutoTruckTwinFeasibilityComponent;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlDispatcherPea extends BaseSessionPea implements IControlDispatcher
{
	private IWaMovePurposeResolver _waMovePurposeResolver;

	private static final Logger LOGGER = Logger.getLogger(ControlDispatcherPea.class);

	/**
	 * Creates a twin CheAssignment for the two work instructions and sends it for dispatch.
	 * The destination of each assignment is resolved by getDestinationPosForAscWi().
	 * @param inChe the twin-capable automated yard crane
	 * @param inWorkInstruction1 first work instruction
	 * @param inWorkInstruction2 second work instruction
	 * @return the work assignment, or null if the CHE is not a twin-capable automated yard crane
	 */
	private WorkAssignment manuallyDispatchAsc(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction1, @NotNull WorkInstruction inWorkInstruction2) throws BizViolation {
		// A non-twin-capable crane gets nothing dispatched and null is returned.
		if (!inChe.isTwinCapableAutomatedYardCrane())
		{
			LOGGER.error("Ignoring attempt of manual twin dispatch to AYC " + inChe.getCheShortName());
			return null;
		}

		LocPosition ascDestinationPos1 = getDestinationPosForAscWi(inWorkInstruction1);
		LocPosition ascDestinationPos2 = getDestinationPosForAscWi(inWorkInstruction2);

		// Each WI keeps its own resolved destination, so the two twins may end at different
		// positions.
		CheUnitAssignment aUnitAssignment1 = new CheUnitAssignment(inWorkInstruction1.getWiUyv().getUyvGkey(), ascDestinationPos1);
		CheUnitAssignment aUnitAssignment2 = new CheUnitAssignment(inWorkInstruction2.getWiUyv().getUyvGkey(), ascDestinationPos2);

		CheAssignment aCheAssignment = new CheAssignment(inChe.getCheGkey(), Arrays.asList(aUnitAssignment1, aUnitAssignment2));
		return dispatch(aCheAssignment);
	}

	private static LocPosition getDestinationPosForAscWi(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {
		LocPosition fromPosition = inWorkInstruction.getWiFromPosition();
		LocPosition toPosition = inWorkInstruction.getWiToPosition();
		LocPosition ascDestinationPos = toPosition;

		// Only UTR WIs whose from and to positions lie in different ASC blocks get a
		// validator-chosen destination. All others keep the WI's to-position.
		if (ControlUtils.isUtrWorkInstruction(inWorkInstruction) &&
				!ControlUtils.doPositionsBelongToSameAscBlock(fromPosition, toPosition)) {
			IAscMoveValidator validator = (IAscMoveValidator) Roastery.getBean("dispatcherAscMoveValidator");
			IAscMoveValidationResult validationResult;
			// Decoupled truck operation checks for a chassis in the transfer zone, and coupled
			// operation checks for the UTR itself.
			if (ArgoXpsUtils.isDecoupledTruckOperation()) {
				validationResult = validator.isChassisInTransferZoneToCollect(inWorkInstruction);
			} else {
				validationResult = validator.isCoupledUtrInTransferZoneToCollect(inWorkInstruction);
			}
			// A failed check stops the manual dispatch with MANUAL_DISPATCH_FAILED, carrying the
			// validator's audit message.
			if (!validationResult.isTrue()) {
				String auditMessage = validationResult.getAuditMessage();
				throw BizViolation.create(ControlPropertyKeys.MANUAL_DISPATCH_FAILED, null, auditMessage);
			}

			ascDestinationPos = validationResult.getDestinationForOutboundMove();

			LOGGER.debug(validationResult.getAuditMessage() + ", chosen destination position for outbound ASC move: " + ascDestinationPos);
		}
		return ascDestinationPos;
	}

	@Override
	@Nullable
	public WorkAssignment dispatch(@NotNull String inCheGKey, @NotNull String inWiGKey) throws BizViolation {
		WorkInstruction wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, inWiGKey);
		return dispatch(inCheGKey, wi);
	}

	@Override
	@Nullable
	public WorkAssignment dispatch(@NotNull String inCheGKey, @NotNull WorkInstruction inWi) throws BizViolation {
		// The WI's own to-position is used as the destination, with no ASC transfer-zone
		// resolution.
		CheUnitAssignment aUnitAssignment = new CheUnitAssignment(inWi.getWiUyv().getUyvGkey(),inWi.getWiToPosition());
		CheAssignment aCheAssignment = new CheAssignment(inCheGKey, Collections.singletonList(aUnitAssignment));

		return dispatch(aCheAssignment);

	}

	/**
	 * @return Work assignment if successful, or null if not.
	 * @throws BizViolation
	 */
	@Override
	@Nullable
	public WorkAssignment dispatch(@NotNull String inCheGKey, @NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2) throws BizViolation {

		CheUnitAssignment aUnitAssignment1 = new CheUnitAssignment(inWi1.getWiUyv().getUyvGkey(),inWi1.getWiToPosition());
		CheUnitAssignment aUnitAssignment2 = new CheUnitAssignment(inWi2.getWiUyv().getUyvGkey(),inWi2.getWiToPosition());
		CheAssignment aCheAssignment = new CheAssignment(inCheGKey, Arrays.asList(aUnitAssignment1, aUnitAssignment2));
		return dispatch(aCheAssignment); // will handle twin successful or not
	}

	@Override
	@Nullable
	public WorkAssignment dispatch(@NotNull List<CheUnitAssignment> inCheUnitAssignmentList, @NotNull Serializable inCheGkey, @NotNull WaMovePurposeEnum inWaMovePurposeEnum) throws BizViolation
	{
		// No existing work assignment is passed, and the call goes through the overload that uses
		// the current time.
		return dispatch(inCheUnitAssignmentList, inCheGkey, inWaMovePurposeEnum, null);
	}

	@Override
	public WorkAssignment dispatch(@NotNull List<CheUnitAssignment> inCheUnitAssignmentList, @NotNull Serializable inCheGkey, @NotNull WaMovePurposeEnum inWaMovePurposeEnum,
	                               @Nullable Serializable inWorkAssignmentGkey, boolean inShouldConsiderTwinDoorDirections) throws BizViolation {
		// The dispatch time is taken now, and no unit capture reference or original position is
		// passed.
		return dispatch(inCheUnitAssignmentList, inCheGkey, inWaMovePurposeEnum, inWorkAssignmentGkey, null, null, ArgoUtils.timeNow(), inShouldConsiderTwinDoorDirections);
	}
	
	@Override
	public WorkAssignment dispatch(@NotNull List<CheUnitAssignment> inCheUnitAssignmentList, @NotNull Serializable inCheGkey, @NotNull WaMovePurposeEnum inWaMovePurposeEnum,
								   @Nullable Serializable inWorkAssignmentGkey) throws BizViolation {
		// The current time is used as the dispatch time, and twin door directions are considered
		// by default.
		return dispatch(inCheUnitAssignmentList, inCheGkey, inWaMovePurposeEnum, inWorkAssignmentGkey, null, null, ArgoUtils.timeNow());
	}

	/**
	 * Dispatches CheUnitAssignments as a batch for a caller-specified CHE. If the CHE is a twin-capable automated
	 * yard crane and two assignments are given, their WIs are paired as twin lift companions first.
	 *
	 * @param inCheUnitAssignmentList          Assignments to be applied to caller-specified CHE.
	 * @param inCheGkey                        CheGkey Serializable.
	 * @param inWaMovePurposeEnum              WaMovePurposeEnum for the set of WIs in the CheUnitAssignments.
	 *                                         Null or "Unknown" lets the move purpose resolver determine the
	 *                                         appropriate WA purpose.
	 * @param inWorkAssignmentGkey             gkey of an existing work assignment, or null.
	 * @param inUnitCaptureRef                 unit capture reference passed on to the dispatch.
	 * @param inOrigLocPos                     original position passed on to the dispatch.
	 * @param inDispatchTime           			Time of Dispatch
	 * @param inShouldConsiderTwiDoorDirections whether twin door directions are considered during decking refinement.
	 * @return WorkAssignment if a work assignment was successfully created; null otherwise.
	 */
	@Nullable
	public WorkAssignment dispatch(@NotNull List<CheUnitAssignment> inCheUnitAssignmentList, @NotNull Serializable inCheGkey, @Nullable WaMovePurposeEnum inWaMovePurposeEnum,
	                               @Nullable Serializable inWorkAssignmentGkey, @Nullable String inUnitCaptureRef, @Nullable LocPosition inOrigLocPos, @NotNull Date inDispatchTime, boolean inShouldConsiderTwiDoorDirections) throws BizViolation {
		Che che = (Che) _persister.loadEntity("Che", inCheGkey);
		// The dispatch time is set before any validation, so it is set on the CHE even when the
		// dispatch is later abandoned or throws.
		che.setCheTimeDispatch(inDispatchTime);
		List<WorkInstruction> workInstructions = new ArrayList<>();

		WorkAssignment workAssignment = null;
		// A gkey that finds no work assignment is only logged. Dispatch continues with a null work
		// assignment.
		if (inWorkAssignmentGkey != null) {
			workAssignment = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, inWorkAssignmentGkey);
			if (workAssignment == null) {
				LOGGER.warn("Could not find work assignment by the gkey [" + inWorkAssignmentGkey + "]");
			}
		}

		// Pairing happens before the loop and only for a twin-capable crane with exactly two
		// assignments. Any other size is dispatched without companion linking.
		if (che.isTwinCapableAutomatedYardCrane() && inCheUnitAssignmentList.size() == 2) {	// pair the two WIs as twin lift companions
			WorkInstruction wi = getControlManager().findOrCreateWIForCheUnitAssignment(inCheUnitAssignmentList.get(0), che);
			WorkInstruction twinWi =getControlManager().findOrCreateWIForCheUnitAssignment(inCheUnitAssignmentList.get(1), che);
			WorkInstruction.setAsYcTwinLiftCompanions(wi, twinWi);

			if (WaMovePurposeEnum.SPLIT_INTRASTACK.equals(inWaMovePurposeEnum)) {
				LOGGER.debug("Created twin SPLIT_INTRASTACK Wi " + wi.describeWi() + " " + twinWi.describeWi() + " for twin outbound moves");
			}
		}

		// The index is 1-based. Only the first assignment gets true for the first-assignment flags
		// in decking refinement and the TZ redecking preference.
		int index = 0;
		for (CheUnitAssignment unitAssignment : inCheUnitAssignmentList) {

			++index;
			WorkInstruction wi = performDeckingRefinement(che, unitAssignment, index == 1, inShouldConsiderTwiDoorDirections);
			// This runs after decking refinement of the same assignment, so the refinement does
			// not see the preference set here.
			setTzRedeckingPreferenceForSecondAssignment(unitAssignment, index == 1);

			// This runs before validation, so the validations see a WI with twin-lift fields
			// already reset where applicable.
			resetTwinLiftWiFieldsIfNotTwinLiftAscMove(inCheUnitAssignmentList, wi);

			try {
				// A returned violation that is a transfer type conflict is rethrown inside this
				// try. The catch below therefore records a service event for it, as it does for
				// any violation thrown by the validations. Other returned violations abandon the
				// whole batch with null and record no event, even when earlier WIs already passed.
				BizViolation bv = performDispatchValidations(che, wi, workAssignment);
				if (bv != null) {

					if (isTransferTypeConflictError(bv))
					{
						throw bv;
					}
					LOGGER.warn("Abandoning dispatch due to validation errors: for " + wi.describeWiInclDispatchStateInfo() + ": " + bv.getLocalizedMessage());
					return null;
				}
			}
			catch (BizViolation bv) {
				String reason = ControlUtils.getReasonForDispatchValidationErrors(bv.getLocalizedMessage(), wi, workAssignment);
				ControlUtils.recordServiceEventForDispatchErrors(che.getCheGkey().toString(), wi.getWiUfv().getUfvGkey(), wi.getWiGkey(), reason);
				throw bv;
			}

			// The purpose is resolved from the first WI only. Because the parameter is
			// overwritten, later WIs in the batch and performDispatch reuse that same purpose.
			if(inWaMovePurposeEnum == null || WaMovePurposeEnum.UNKNOWN.equals(inWaMovePurposeEnum)) {
				inWaMovePurposeEnum = _waMovePurposeResolver.resolveWaMovePurposeForAutomatedChe(che, wi); // this method will resolve the purpose for us
			}

			// Update the door direction of the WI if necessary, based on the WI's move purpose.
			updateDoorDirectionForAscMovesIfNecessary(wi, inWaMovePurposeEnum);
			//update the work queue for ASC moves if necessary
			updateWorkQueueForAscMovesIfNecessary(wi, inWaMovePurposeEnum);

			// The WI is added to the batch only after it passes validation and its purpose, door
			// direction and work queue are settled.
			includeWorkInstructionForDispatch(che, wi, workInstructions);
			swapCandidateWiWithItvWaIfNecessary(che, wi, inWaMovePurposeEnum);
            setSlotPositionOnCarriage(wi);

		}

		return performDispatch(che, workInstructions, workAssignment, inWaMovePurposeEnum, inUnitCaptureRef, inOrigLocPos);
	}

	/**
	 * Dispatches CheUnitAssignments as a batch for a caller-specified CHE, considering twin door directions.
	 *
	 * @return WorkAssignment if a work assignment was successfully created; null otherwise.
	 */
	@Nullable
	public WorkAssignment dispatch(@NotNull List<CheUnitAssignment> inCheUnitAssignmentList, @NotNull Serializable inCheGkey, @Nullable WaMovePurposeEnum inWaMovePurposeEnum,
	                               @Nullable Serializable inWorkAssignmentGkey, @Nullable String inUnitCaptureRef, @Nullable LocPosition inOrigLocPos, @NotNull Date inDispatchTime) throws BizViolation {
		// Twin door directions are always considered on this path.
		return dispatch(inCheUnitAssignmentList, inCheGkey, inWaMovePurposeEnum, inWorkAssignmentGkey, inUnitCaptureRef, inOrigLocPos, inDispatchTime, true);
	}

	/**
	 * Manually dispatches an auto truck to both twin WIs, or only to one of them when they cannot be executed
	 * together.
	 */
	private WorkAssignment manuallyDispatchAutoTruckToOneOrBothWis(@NotNull Che inChe, @NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2, @NotNull MessageCollector inMc) throws BizViolation {
		// The returned list holds one or two WIs, and only those are dispatched.
		List<WorkInstruction> wisToDispatch = pickWisToDispatchToAutoTruck(inChe, inWi1, inWi2, inMc);
		List<CheUnitAssignment> cheUnitAssignments = createCheUnitAssignments(wisToDispatch);
		CheAssignment cheAssignment = new CheAssignment(inChe.getCheGkey(), cheUnitAssignments);
		return dispatch(cheAssignment, null, null);
	}

	private List<WorkInstruction> pickWisToDispatchToAutoTruck(@NotNull Che inChe, @NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2, @NotNull MessageCollector inMc) throws BizViolation {
		List<WorkInstruction> wisToDispatch = new ArrayList<>();

		/**
		 * If Wis can not be executed concurrently with feasible door directions
		 * then we will not twin them and dispatch based on sequence number.
		 */
		AutoTruckTwinFeasibilityComponent feasibilityComponent = new AutoTruckTwinFeasibilityComponent(inWi1, inWi2);
		if (!feasibilityComponent.doTwinsHaveFeasibleDoorDirections()) {
			// The WIs are de-twinned before the single dispatch, so the WI left behind is no
			// longer paired.
			getControlManager().deTwinWis(Arrays.asList(inWi1, inWi2));

			// On equal sequences inWi2 is chosen.
			WorkInstruction firstWiToDispatch = inWi1.getWiSequence() < inWi2.getWiSequence() ? inWi1 : inWi2;
			wisToDispatch.add(firstWiToDispatch);

			inMc.appendMessage(MessageLevel.INFO, ControlPropertyKeys.DETWINNING_WI_FOR_AUTOTRUCK_MANUAL_DISPATCH, null, new Object[]{inWi1.describeWi(), inWi2.describeWi()});
			LOGGER.debug(inWi1.describeWi() + " and " + inWi2.describeWi() + " will be de-twinned due to infeasible door direction ");
			LOGGER.debug("Autotruck twin manual dispatch : dispatching WI with lesser sequence - " + firstWiToDispatch.describeWi());

		} else {
			AutoTruckTwinDispatchOrderComponent dispatchOrder = new AutoTruckTwinDispatchOrderComponent(inWi1, inWi2, inChe);
			// This must run before the dispatch order is read below, because it sets the ITV
			// dispatch order that picks the first twin.
			dispatchOrder.updateTwinDispatchOrder();

			if (feasibilityComponent.shouldExecuteTwinsSeparately()) {
				// If wi1 is not marked TWIN_FIRST, wi2 is dispatched, whatever order wi1 holds.
				WorkInstruction firstWiToDispatch = JobExecutionOrderEnum.TWIN_FIRST.convertTo().equals(inWi1.getWiItvDispatchOrder()) ? inWi1 : inWi2;
				wisToDispatch.add(firstWiToDispatch);
				LOGGER.debug("Autotruck twin manual dispatch : dispatching " + firstWiToDispatch.describeWi() + " , as dispatch order is 1");
			} else {
				wisToDispatch.add(inWi1);
				wisToDispatch.add(inWi2);
				LOGGER.debug("Autotruck twin manual dispatch : dispatching both " + inWi1.describeWi() + " and " + inWi2.describeWi());
			}
		}

		return wisToDispatch;
	}

	private List<CheUnitAssignment> createCheUnitAssignments(@NotNull List<WorkInstruction> inWis) {
		List<CheUnitAssignment> cheUnitAssignments = new ArrayList<>();
		for (WorkInstruction wi : inWis) {
			UnitFacilityVisit ufv = wi.getWiUfv();
			// The yard visit is taken for the thread's yard from the facility visit, not from the
			// WI's own yard visit.
			UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
			CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(uyv.getUyvGkey(), wi.getWiToPosition());
			cheUnitAssignments.add(cheUnitAssignment);
		}
		return cheUnitAssignments;
	}

	private WorkAssignment manuallyDispatchAgvToOneOrBothWis(@NotNull String inCheGKey, @NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2) throws BizViolation {
		CheAssignment bothUnitAssignment = null;
		CheAssignment selectedCheAssignment = null;

		CheUnitAssignment aUnitAssignment1 = new CheUnitAssignment(inWi1.getWiUyv().getUyvGkey(),inWi1.getWiToPosition());
		CheUnitAssignment aUnitAssignment2 = new CheUnitAssignment(inWi2.getWiUyv().getUyvGkey(),inWi2.getWiToPosition());

		// Lower sequence goes first. Equal sequences take the else branch, so wi2 leads and
		// becomes the single-WI fallback below.
		if (inWi1.getWiSequence() < inWi2.getWiSequence())
		{
			bothUnitAssignment = new CheAssignment(inCheGKey, Arrays.asList(aUnitAssignment1, aUnitAssignment2));
		}
		else
		{
			bothUnitAssignment = new CheAssignment(inCheGKey, Arrays.asList(aUnitAssignment2, aUnitAssignment1));
		}

		// "Same block" is judged by the from-positions of both WIs, not the destinations.
		if (ControlUtils.doPositionsBelongToSameAscBlock(inWi1.getWiFromPosition(), inWi2.getWiFromPosition()))
		{
			if (!ControlUtils.shouldItvMakeDoorTurnForTwins(inWi1, inWi2))
			{
				selectedCheAssignment = bothUnitAssignment;
				LOGGER.info("manuallyDispatchAgvToOneOrBothWis(): both WIs originate at the same block, no door turn required, dispatching both");
			}
			else
			{
				LOGGER.info("manuallyDispatchAgvToOneOrBothWis(): both WIs originate at the same block, door turn required, dispatching only the lower-sequence WI");
			}
		}
		else // they originate at different blocks, only one of the WIs is dispatched.
		{
			Che che = (Che) _persister.loadEntity("Che", inCheGKey);

			IAhtMove ahtMove1 = AgvModelHelper.createAgvMove(inWi1);
			IAhtMove ahtMove2 = AgvModelHelper.createAgvMove(inWi2);

			// Without drive time the WI is chosen by door direction, otherwise by the drive time from the AGV's last known position.
			boolean isDrivetimeConsideredSeparately = shouldConsiderDriveTime(ahtMove1, ahtMove2);

			if (!isDrivetimeConsideredSeparately)
			{
				// Without separate drive time, wi1 goes alone only when its move must fetch
				// directly if second twin. Otherwise wi2 goes alone.
				if (ahtMove1.isMustFetchDirectIfSecondTwin())
				{
					selectedCheAssignment = new CheAssignment(inCheGKey, Arrays.asList(aUnitAssignment1));
				}
				else
				{
					selectedCheAssignment = new CheAssignment(inCheGKey, Arrays.asList(aUnitAssignment2));
				}
				LOGGER.info("manuallyDispatchAgvToOneOrBothWis(): both WIs originate at different blocks, dispatching WI based on the door direction");
			}
			else
			{
				// Drive time needs both the last known position and its bin. Without them the
				// lower-sequence fallback applies.
				LocPosition lastPosition = che.getCheLastKnownLocPos();
				if (lastPosition != null && lastPosition.getPosBin() != null)
				{
					IAhtWaypoint cheWaypoint = AgvModelHelper.createAgvWaypoint(lastPosition.getPosBin());
					IAhtWaypoint wi1Waypoint = AgvModelHelper.getAhtTzWaypointAtOrigin(ahtMove1);
					IAhtWaypoint wi2Waypoint = AgvModelHelper.getAhtTzWaypointAtOrigin(ahtMove2);

					// Both transfer-zone waypoints must be known to compare drive times. Otherwise
					// the lower-sequence fallback applies.
					if (wi1Waypoint != null && wi2Waypoint != null)
					{
						AhtWorker worker = new AhtWorker(che.getCheGkey(), che.getCheShortName());

						Double wi1DriveTime = getDriveTimeManager().getDriveTime(worker, cheWaypoint, wi1Waypoint, CheJobStepStateEnum.REPOSITIONING);
						Double wi2DriveTime = getDriveTimeManager().getDriveTime(worker, cheWaypoint, wi2Waypoint, CheJobStepStateEnum.REPOSITIONING);

						// On equal drive times wi1 is chosen.
						if (wi1DriveTime > wi2DriveTime)
						{
							selectedCheAssignment = new CheAssignment(inCheGKey, Arrays.asList(aUnitAssignment2));
						}
						else
						{
							selectedCheAssignment = new CheAssignment(inCheGKey, Arrays.asList(aUnitAssignment1));
						}
						LOGGER
								.info("manuallyDispatchAgvToOneOrBothWis(): both WIs originate at different blocks, dispatching only the WI with lower drive time");
					}
					else
					{
						LOGGER
								.info("manuallyDispatchAgvToOneOrBothWis(): both WIs originate at different blocks, not all waypoints are known to the AGV last known pos "
										+ lastPosition
										+ ", dispatching only the lower-sequence WI. Che "
										+ cheWaypoint.toString()
										+ ", Wi1 "
										+ (wi1Waypoint == null ? " " : wi1Waypoint.toString())
										+ ", Wi2 "
										+ (wi2Waypoint == null ? " " : wi2Waypoint.toString()));
					}
				}
				else
				{
					LOGGER
							.info("manuallyDispatchAgvToOneOrBothWis(): both WIs originate at different blocks, but AGV last known pos is "
									+ lastPosition
									+ " or posBin is null, dispatching only the lower-sequence WI");
				}
			}
		}

		if(selectedCheAssignment == null) {
			// Falls back to the first entry of bothUnitAssignment, which is already ordered by
			// sequence, so the lower-sequence WI is dispatched alone. For example, with sequences
			// 5 and 3 the list is [wi2, wi1], so wi2 goes out. This covers a door turn at the same
			// block, missing waypoints and an unknown AGV position.
			selectedCheAssignment = new CheAssignment(inCheGKey, Arrays.asList((CheUnitAssignment) bothUnitAssignment.getCheUnitAssignmentList().get(0)));
		}
		return dispatch(selectedCheAssignment, null, null);
	}

}
