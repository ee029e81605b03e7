package com.talbero.control.business.model;

import com.google.common.base.Optional;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaDispatchTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.control.ArgoControlManagerPea;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.portal.optimization.parking.ParkingDeckerSolveContext;
import com.talbero.control.portal.optimization.parking.ParkingSpotCompletionEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.AtomizedEnum;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlManagerPea extends ArgoControlManagerPea implements IControlManager {

	private static final Logger           LOGGER = Logger.getLogger(ControlManagerPea.class);

	@Override
	@Nullable
	public Boolean getHighBollardForwardIndicator(@NotNull VesselVisitBerthing inVesselVisitBerthing) {
		// The direction comes from comparing numeric bollard values. For example, aft 12 and fore
		// 15 gives TRUE, and aft 15 and fore 12 gives FALSE.
		String aftBollardName = inVesselVisitBerthing.getBrthgAbsBollardAft();
		String foreBollardName = inVesselVisitBerthing.getBrthgAbsBollardFore();
		Long aftBollardNumber = getBollardNumber(aftBollardName);
		Long foreBollardNumber = getBollardNumber(foreBollardName);
		if (foreBollardNumber != null && aftBollardNumber != null) {
			if (foreBollardNumber > aftBollardNumber) {
				return Boolean.TRUE;
			} else if (foreBollardNumber < aftBollardNumber) {
				return Boolean.FALSE;
			}
		}
		// This is reached when either number is null or both are equal, and null is returned in
		// those cases.
		LOGGER.error(String.format("unable to determine HIGHBOLLARD indicator from aft(%s) and fore(%s) bollards",
				aftBollardName, foreBollardName));
		return null;
	}

	@Override
	@Nullable
	public LocPosition findParkingSolution(Serializable inAgvCheGkey, List<Serializable> inTZList) throws BizViolation {
		return findParkingSolution(inAgvCheGkey, inTZList, null);
	}

	@Override
	@Nullable
	public LocPosition findParkingSolution(@NotNull Serializable inAgvCheGkey, @NotNull List<Serializable> inTZList,
	                                       @Nullable IOptionalProperties inParkingOptionalProperties) throws BizViolation {
		try {
			Che.hydrate(inAgvCheGkey);

			ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(inAgvCheGkey, inTZList, "pbEnabledEciDriveTimeManager", inParkingOptionalProperties);

			IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(ContextHelper.getThreadUserContext(), ControlProblemTypeEnum.AGV_PARKING_DECKER.getId(), solveContext)
			                                            .buildClientAndStart();

			// Blocks the calling thread for up to 120 seconds waiting for the solver.
			ISolveStatusEvent statusEvent = (ISolveStatusEvent) client.get(120L, TimeUnit.SECONDS);

			if (statusEvent.isSuccess()) {
				ParkingSpotCompletionEvent event = (ParkingSpotCompletionEvent) statusEvent.getCompletionEvent();
				return getLocPositionFromParkingSpotCompletionEvent(event);

			} else {
				LOGGER.error("Parking Decker strategy failed for context: " + solveContext);
			}
		} catch (TimeoutException e) {
			LOGGER.info("TimeoutException getting a solution from intermediate events");
			return null;
		} catch (BizViolation bv) {
			LOGGER.error("Error getting parking location from parking decker", bv);
			throw bv;
		} catch (Exception e) {
			LOGGER.error("exception caught", e);
		}
		return null;
	}

	@Nullable
	private static LocPosition getLocPositionFromParkingSpotCompletionEvent(@NotNull ParkingSpotCompletionEvent inEvent)
			throws BizViolation {
		// Failing to deck and "current position is OK" both return null, so callers get no new
		// position in either case.
		if (inEvent.isFailedToDeck()) {
			LOGGER.error("Parking Decker returned status FailedToDeck");
			return null;
		}

		if (inEvent.isCurrentPositionOK()) {
			LOGGER.debug("Parking Decker returned current position is OK");
			return null;
		}

		Serializable binGkey = inEvent.getBinGkey();

		AbstractBin bin = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, binGkey);

		// The yard position is built from the bin's alternate name with a basic 40 length.
		LocPosition parkingLocPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), bin.getAbnNameAlt(), "", EquipBasicLengthEnum.BASIC40, true);

		return parkingLocPosition;
	}

	private boolean isUndefinedWqVesselBayLcgValue(@Nullable Long inWqVesselBayLcg) {
		// Both null and the invalid-offset token count as undefined.
		return inWqVesselBayLcg == null || inWqVesselBayLcg.equals(XPS_INVALIDQUAY1DOFFSET_TOKEN);
	}

	@Override
	@Nullable
	public LocPosition getWiPositionForAhtToDriveTo(WorkInstruction inWorkInstruction) {

		if (inWorkInstruction == null) {
			return null;
		}

		// A carried instruction drives to its destination; otherwise it drives to its pickup
		// position.
		if (inWorkInstruction.isBeingCarried()) {
			return inWorkInstruction.getWiToPosition();
		}

		return inWorkInstruction.getWiFromPosition();
	}

	@Override
	@NotNull
	public Map<Serializable, List<QueueJob>> findReservationJobsForWorkInstructions(List<Serializable> inWiGKeys,
	                                                                                QueueTimeWindow.ValidationOption inTwValidationOption) {

		IJobStepManager jobStepManager = (IJobStepManager) Roastery.getBean("jobStepManager");

		return jobStepManager.findTransferPointReservations(inWiGKeys, inTwValidationOption);
	}

	@NotNull
	public IControlFinder getControlFinder() {
		return (IControlFinder) Roastery.getBean("controlFinder");
	}

	@NotNull
	private static UnitManager getUnitManager() {
		return (UnitManager) Roastery.getBean("unitManager");
	}

	@Override
	@Nullable
	public ValueObject[] getActiveDriveWorkAssignments(List<Serializable> inBinGkeys) {
		// Only planned or underway drive instructions count as active, and only when their work
		// assignment is neither aborted nor rejected.
		DriveInstructionStatusEnum[] activeStatus = {DriveInstructionStatusEnum.PLANNED, DriveInstructionStatusEnum.UNDERWAY};
		DomainQuery dq = QueryUtils.createDomainQuery("DriveInstruction").addDqField(ControlField.DI_WORK_ASSIGNMENT).
				addDqField(ControlCompoundField.DI_POS_BIN_GKEY).addDqField(ControlCompoundField.DI_POS_BIN_NAME)
				.addDqPredicate(PredicateFactory.in(ControlCompoundField.DI_POS_BIN_GKEY, inBinGkeys))
				.addDqPredicate(PredicateFactory.in(ControlField.DI_STATUS, activeStatus))
				.addDqPredicate(PredicateFactory.ne(ControlCompoundField.DI_WORK_ASSIGNMENT_STATUS_ENUM, WaStatusEnum.ABORTED))
				.addDqPredicate(PredicateFactory.ne(ControlCompoundField.DI_WORK_ASSIGNMENT_STATUS_ENUM, WaStatusEnum.REJECTED));

		QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);

		int index = 0;
		// The array has one entry per result row, in query order, and is empty when nothing
		// matches.
		ValueObject[] valueObjects = new ValueObject[qr.getTotalResultCount()];
		while (index < qr.getTotalResultCount()) {
			ValueObject vo = new ValueObject("WorkAssignment");
			vo.setFieldValue(ArgoField.WORKASSIGNMENT_GKEY, qr.getValue(index, ControlField.DI_WORK_ASSIGNMENT));
			vo.setFieldValue(BinField.ABN_GKEY, qr.getValue(index, ControlCompoundField.DI_POS_BIN_GKEY));
			vo.setFieldValue(BinField.ABN_NAME, qr.getValue(index, ControlCompoundField.DI_POS_BIN_NAME));
			valueObjects[index] = vo;

			index++;
		}

		return valueObjects;
	}

	/**
	 * Moves the work assignment to a new status, provided its current status is one of the expected ones or
	 * comes before all of them. Throws a BizViolation if the change is not allowed. Just returns if the work
	 * assignment is already in the target status. Saves the work assignment itself; the caller need not do so.
	 *
	 * @param inWorkAssignment
	 * @param inOneOfExpectedCurStatus: null if no constraint
	 * @param inNewStatus
	 * @throws BizViolation
	 */
	private void advanceWorkAssignmentStatus(@NotNull WorkAssignment inWorkAssignment,
	                                         @Nullable List<WaStatusEnum> inOneOfExpectedCurStatus,
	                                         @NotNull WaStatusEnum inNewStatus) throws BizViolation {

		// These two values are read before the refresh because refresh reloads the work assignment
		// from the database and would discard unsaved in-memory error details and abort type. They
		// are written back below depending on the new status.
		String waErrorMsg = inWorkAssignment.getWorkassignmentErrorDetails();
		WaAbortTypeEnum waAbortTypeEnum = inWorkAssignment.getWorkassignmentAbortTypeEnum();
		HibernateApi.getInstance().refresh(inWorkAssignment);

		// Reaching the target status again is a no-op: nothing is changed or saved, and no
		// violation is thrown even if the current status is not an expected one.
		if (inWorkAssignment.getWorkassignmentStatusEnum() == inNewStatus) {
			LOGGER.debug("advanceWorkAssignmentStatus() ignored attempt to change to " + inNewStatus.getName()
					+ " which was already current, " + inWorkAssignment.describeWa());
			return;
		}

		// Decide whether it's ok to transition to the new state, based on the expected current statuses.
		Optional<Boolean> validTransition = waStatusEqualsOrComesBefore(inWorkAssignment.getWorkassignmentStatusEnum(), inOneOfExpectedCurStatus);
		// Absent means no list was given or the current status is in it, so the change goes ahead
		// with no ordering check. True means the current status is earlier than every expected
		// status, so skipping ahead is allowed.
		if (validTransition.isPresent()) {
			if (Boolean.TRUE.equals(validTransition.get())) {
				LOGGER.debug("advanceWorkAssignmentStatus() allowed skipping from " + inWorkAssignment.getWorkassignmentStatusEnum().getName()
						+ " to " + inNewStatus.getName() + ", " + inWorkAssignment.describeWa());
			} else {
				// The expected statuses are joined with spaces in the message, with the trailing
				// space trimmed.
				StringBuilder sb = new StringBuilder();
				// The list is non-null here, because a present result is only produced for a
				// non-null list.
				for (WaStatusEnum status : inOneOfExpectedCurStatus) {
					sb.append(status.getName());
					sb.append(" ");
				}
				throw new BizViolation(ControlPropertyKeys.WFTH_WRONG_WA_STATUS_FOR_CHANGE, null, null, null,
						new Object[]{inWorkAssignment.describeWa(), inNewStatus.getName(), sb.toString().trim(), inWorkAssignment.getWorkassignmentStatusEnum().getName()});
			}
		}
		LOGGER.debug("Status " + inWorkAssignment.getWorkassignmentStatusEnum().getName() + " >> " + inNewStatus.getName() + ", " + inWorkAssignment.describeWa());

		inWorkAssignment.setWorkassignmentStatusEnum(inNewStatus);

		inWorkAssignment.setWorkassignmentLastStatusUpdate(new Date());

		// For any status other than UNKNOWN or COMPLETED, the pre-refresh error details are kept.
		// The abort type survives only when moving to ABORTED.
		if ((inNewStatus != WaStatusEnum.UNKNOWN) && (inNewStatus != WaStatusEnum.COMPLETED)) {

			if (inNewStatus == WaStatusEnum.ABORTED) {
				inWorkAssignment.setWorkassignmentErrorDetails(waErrorMsg);
				inWorkAssignment.setWorkassignmentAbortTypeEnum(waAbortTypeEnum);
			} else {
				inWorkAssignment.setWorkassignmentErrorDetails(waErrorMsg);
				inWorkAssignment.setWorkassignmentAbortTypeEnum(null);
			}
		} else {
			// For UNKNOWN and COMPLETED, error details are cleared unless they hold the
			// not-launched message, which is kept across the change. The abort type is always
			// cleared.
			String vslDschBentoJobNotLaunched = ControlUtils.getMessage(ControlPropertyKeys.VSL_DSCH_BENTO_JOB_NOT_LAUNCHED, null);
			if (!vslDschBentoJobNotLaunched.equals(waErrorMsg)) {
				inWorkAssignment.setWorkassignmentErrorDetails(null);
			}
			inWorkAssignment.setWorkassignmentAbortTypeEnum(null);

			if (WaStatusEnum.COMPLETED.equals(inNewStatus)) {
				// The status was already set above, so the COMPLETED check inside this call
				// passes.
				updateCheOnWaCompletion(inWorkAssignment);
			}
		}

		// The work assignment is saved here, so callers do not need to save it themselves.
		_persister.saveOrUpdateEntity(inWorkAssignment);
	}

	/**
	 * Records the completion time on the che and, after a manually dispatched work assignment, resumes auto dispatch
	 * for an automated ITV or automated yard crane when the matching setting is on.
	 *
	 * @param inWorkAssignment
	 */
	protected void updateCheOnWaCompletion(WorkAssignment inWorkAssignment) {

		if (!WaStatusEnum.COMPLETED.equals(inWorkAssignment.getWorkassignmentStatusEnum())) {
			return;
		}

		Che che = inWorkAssignment.getWorkassignmentChe();
		// The completion time is recorded for every completed work assignment, whatever its
		// dispatch type.
		che.setCheTimeCompleteLastJob(new Date());
		WaDispatchTypeEnum dispatchType = inWorkAssignment.getWorkassignmentDispatchTypeEnum();

		boolean resumeCheAutoDispatch = false;
		// Auto dispatch is only resumed after a manual dispatch. The automated ITV setting is
		// checked first, so a che that passes both checks uses that setting.
		if (WaDispatchTypeEnum.MANUAL.equals(dispatchType)) {
			if (che.isAutomatedItv()) {
				resumeCheAutoDispatch = ControlConfig.CONTROL_RESUME_AHT_AUTO_DISPATCH_AFTER_MANUAL_DISPATCH.isOn(ContextHelper.getThreadUserContext());
			} else if (che.isAutomatedYardCrane()) {
				resumeCheAutoDispatch = ControlConfig.CONTROL_RESUME_AYC_AUTO_DISPATCH_AFTER_MANUAL_DISPATCH.isOn(ContextHelper.getThreadUserContext());
			}
			if (resumeCheAutoDispatch) {
				che.setCheSuspendAutoDispatch(false);
				LOGGER.debug("Auto Dispatch for : " + che + " is resumed");
			}
		}
	}

	/**
	 * Throws a BizViolation if the work assignment's current status is not one of the expected statuses and does not
	 * come before all of them.
	 */
	private static void ensureWorkAssignmentStatusAtMost(@NotNull WorkAssignment inWorkAssignment,
	                                                     @Nullable List<WaStatusEnum> inOneOfExpectedCurStatus) throws BizViolation {

		Optional<Boolean> validTransition = waStatusEqualsOrComesBefore(inWorkAssignment.getWorkassignmentStatusEnum(), inOneOfExpectedCurStatus);
		if (validTransition.isPresent()) {
			if (Boolean.FALSE.equals(validTransition.get())) {
				StringBuilder sb = new StringBuilder();
				for (WaStatusEnum status : inOneOfExpectedCurStatus) {
					// Here the expected statuses are joined with commas instead.
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(status.getName());
				}
				throw BizViolation.create(ControlPropertyKeys.WFTH_WRONG_WA_STATUS, null, inWorkAssignment.describeWa(),
						sb.toString().trim(), inWorkAssignment.getWorkassignmentStatusEnum().getName());
			}
		}
	}

	/**
	 * Decides whether an ordered state may change to a new state. Logs a debug message and refuses if the new state is
	 * already current; logs a warning and refuses if the current state differs from the expected one and the change
	 * would go backwards.
	 *
	 * @param inCurrState
	 * @param inExpectedCurrState: null if not expecting a specific state
	 * @param inStateTransitioningTo
	 * @param inDomainObjDebug  Used in the messages string to describe the object
	 * @param inEnumList  the legal states in progressive order
	 * @return: true if it's OK to set new state. Else false
	 */
	private static boolean isValidTransitionToNewOrderedState(@NotNull AtomizedEnum inCurrState, @Nullable AtomizedEnum inExpectedCurrState,
	                                                          @NotNull AtomizedEnum inStateTransitioningTo, @NotNull String inDomainObjDebug, @NotNull List<AtomizedEnum> inEnumList) {
		// Moving to the current state is refused quietly, at debug level, without a warning.
		if (inCurrState == inStateTransitioningTo) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("ignored attempt to change to state " + inStateTransitioningTo.getName() + " which was already current, " + inDomainObjDebug);
			}
			return false;
		}

		// Refuse a move backwards when the current state is not the expected one.
		if (inExpectedCurrState != null) {
			// When no expected state is given, any change to a different state is accepted without
			// consulting the order. When the current state matches the expected one, it is also
			// accepted. The order in inEnumList is only checked when the current state differs
			// from the expected one.
			if (inCurrState != inExpectedCurrState) {
				// With order [A, B, C], expected A, current B and target C, the change passes.
				// With current C and target B, it is refused as backwards.
				boolean isValid = ControlUtils.doesEnumValEqualOrComeBefore(inCurrState, inStateTransitioningTo, inEnumList);
				if (!isValid) {
					StringBuilder sb = new StringBuilder("ignored attempt to change state of " + inDomainObjDebug)
							.append(" to " + inStateTransitioningTo.getName()).append(" which would be backwards from the current " + inCurrState.getName());
					sb.append(" (expected " + inExpectedCurrState.getName() + ")");
					LOGGER.warn(sb.toString());
					return false;
				}
				LOGGER.debug("allowed skipping from " + inCurrState.getName() + " (differs from expected " + inExpectedCurrState.getName() + ") to " + inStateTransitioningTo.getName() + ", " + inDomainObjDebug);
			}
		}
		LOGGER.debug("Status " + inCurrState.getName() + " >> " + inStateTransitioningTo.getName() + ", " + inDomainObjDebug);
		return true;
	}

	/**
	 * Tells whether the current WA status comes before a set of expected statuses:
	 *  1) absent: no expected statuses given, or the current status is one of them
	 *  2) true: the current status is not one of the expected and equals or comes before all of them
	 *  3) false: the current status is not one of the expected and comes after at least one of them
	 *
	 * @param inCurrentWaStatus the current WA status
	 * @param inOneOfExpectedCurStatus the expected statuses
	 * @return described above.
	 */
	private static Optional<Boolean> waStatusEqualsOrComesBefore(@NotNull WaStatusEnum inCurrentWaStatus,
	                                                             @Nullable List<WaStatusEnum> inOneOfExpectedCurStatus) {
		// A null list means no constraint. A current status found in the list needs no ordering
		// check.
		if ((inOneOfExpectedCurStatus != null) && (!inOneOfExpectedCurStatus.contains(inCurrentWaStatus))) {
			boolean validTransition = true;
			for (WaStatusEnum status : inOneOfExpectedCurStatus) {
				// A single expected status that the current one comes after is enough to refuse.
				// For example, if COMPLETED is current and the list holds an earlier status, the
				// result is false.
				if (!ControlUtils.waStatusEqualsOrComesBefore(inCurrentWaStatus, status)) {
					validTransition = false;
					break;
				}
			}
			return Optional.of(validTransition);
		}

		// Be ambiguous if no verification performed
		return Optional.absent();
	}

	/**
	 * @param inExpectedCurStatus added to the list when not null; PENDING_REJECTION is always added
	 */
	@NotNull
	private static List<WaStatusEnum> getValidCurrentWaStatuses(@Nullable WaStatusEnum inExpectedCurStatus) {
		List<WaStatusEnum> statuses = new ArrayList<WaStatusEnum>();
		if (inExpectedCurStatus != null) {
			statuses.add(inExpectedCurStatus);
		}
		// PENDING_REJECTION is always accepted as a valid current status, alongside any expected
		// status.
		statuses.add(WaStatusEnum.PENDING_REJECTION);
		return statuses;
	}

	@NotNull
	private static BizViolation dataNotFoundException(@NotNull String inDescription, @NotNull String inIdentifier) {
		return BizViolation.create(ArgoPropertyKeys.REFERENCED_ENTITY_NOT_FOUND, null, inDescription, inIdentifier);
	}

	/**
	 * True if the position is not null and has a bin.
	 */
	private static boolean isValidLocPositionForYardMove(LocPosition inLocPosition) {
		return ((inLocPosition != null) && (inLocPosition.getPosBin() != null));
	}

	/**
	 * Picks the position to record a yard move against: the ECI position if it is valid, even when it differs from the
	 * WI destination (logged as a warning), otherwise the WI's position.
	 */
	private static LocPosition pickPositionForRecordingYardMove(@NotNull WorkInstruction inWi, LocPosition inActualPos) {
		// A null ECI position falls straight through to the instruction's own position.
		if (inActualPos != null) {
			if (isValidLocPositionForYardMove(inActualPos)) {
				// A valid ECI position is used even when it differs from the destination; the
				// mismatch is only logged.
				if (!inActualPos.isSamePosition(inWi.getWiToPosition())) {
					LOGGER.warn("Recording move to ECI position [" + inActualPos + "]" + ", which differs from original destination of " + inWi.describeWi());
				}
				return inActualPos;
			} else {
				LOGGER.warn("Recording move against " + inWi.describeWi() + " as-is, because ECI position [" + inActualPos + "] is invalid");
			}
		}
		// Uses the instruction's own position, not its destination.
		return inWi.getWiPosition();
	}
}
