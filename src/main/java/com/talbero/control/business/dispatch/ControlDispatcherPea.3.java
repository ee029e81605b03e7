package com.talbero.control.business.dispatch;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.dispatch.CheDriveAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.DispatchResult;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlDispatcherPea extends BaseSessionPea implements IControlDispatcher {

	private List<Long>                      _srvEvntTypeListRejectAbrt;
	private List<Long>                      _srvEvntTypeListDspt;
	private IDispatchValidator _compositeDispatchValidator;

	private static final List<PropertyKey>    SOFT_DV_ERRORS          = new ArrayList<PropertyKey>();

	private static final Logger               LOGGER                  = Logger
			.getLogger(ControlDispatcherPea.class);

	/**
	 * Checks whether the ahtmove requires to consider drive time or not, with respect to the current solution.
	 * If both needs to consider direct / not, then consider drivetime. If Move1 considers drivetime and Move2 does not consider drivetime, then don't consider drivetime.
	 * If MoveN does not consider drivetime and MoveN+1 considers drive time then don't consider drive time.
	 * @param inAhtMove1
	 * @param inAhtMove2
	 */
	private boolean shouldConsiderDriveTime(IAhtMove inAhtMove1, IAhtMove inAhtMove2) {
		// Drive time is considered only when both moves agree on isMustFetchDirectIfSecondTwin,
		// whether both true or both false. Any mismatch, in either order, returns false.
		if (inAhtMove1.isMustFetchDirectIfSecondTwin() == false && inAhtMove2.isMustFetchDirectIfSecondTwin() == false) {
			return true;
		} else {
			if (inAhtMove1.isMustFetchDirectIfSecondTwin() == true && inAhtMove2.isMustFetchDirectIfSecondTwin() == true) {
				return true;
			}
		}
		return false;
	}

	protected IDriveTimeManager getDriveTimeManager() {
		// The bean is looked up on every call and is not cached here.
		return (IDriveTimeManager) Roastery.getBean("pbEnabledEciDriveTimeManager");

	}

	protected IAgvSchedulerDbHelper getAgvSchedulerDbHelper() {
		return (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
	}


	/**
	 * Returns null when there is no paired WI, when the twins share a block, or when the ASH
	 * redeck branch clears both twins. It returns the refined paired WI only when that refinement
	 * succeeds.
	 */
	@Nullable
	private WorkInstruction performDeckingRefinementForSecondTwin(Che inChe, CheUnitAssignment inUnitAssignment,
	                                                              WorkInstruction inWorkInstruction) throws BizViolation {
		WorkInstruction pairedWi = ControlUtils.getPairedWIConsiderCompleted(inWorkInstruction, true);
		if (pairedWi == null) {
			// cannot refine anything
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("No twin WI found for " + inWorkInstruction);
			}
			return null;
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Paired WI for [" + inWorkInstruction + "] is [" + pairedWi + "]");
		}

		WorkInstruction wi = null;
		// Twins going to the same block are not refined again, so this method returns null for
		// them as well as when there is no twin.
		if (!inWorkInstruction.getWiToPosition().isSameBlock(pairedWi.getWiToPosition())) {
			// Twins are scheduled for different blocks, so decking refinement has to run again for the second twin
			CheUnitAssignment pairedUnitAssignment = new CheUnitAssignment(pairedWi.getWiUyv().getUyvGkey(),
					pairedWi.getWiToPosition(), inUnitAssignment.getPreferableTransferType());

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Twins are to different blocks. Retry decking refinement using second twin " +
						pairedUnitAssignment.describeUnitAssignment());
			}
			// The second twin is passed with true, so it is refined as a first assignment in its
			// own right.
			try {
				wi = performDeckingRefinement(inChe, pairedUnitAssignment, true);
			} catch (BizViolation bv) {
				// For an ASH without a solution for the first twin, clear the decking of both twins
				if (bv.getMessageKey().equals(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND_FOR_FIRST_TWIN) &&
						inChe.isCheOfKind(CheKindEnum.ASH)) {
					// On an ASH, this specific violation clears the decking of both twins instead
					// of failing, and wi stays null. Any other violation, or this one on another
					// che kind, propagates.
					ControlUtils.updateWiForXPSRedeck(inWorkInstruction);
					ControlUtils.updateWiForXPSRedeck(pairedWi);
				} else {
					throw bv;
				}
			}
		}

		return wi;
	}



	/**
	 * Checks whether the violation is a transfer type conflict at the origin.
	 */
	private static boolean isTransferTypeConflictError(BizViolation inViolation) {
		PropertyKey messageKey = inViolation.getMessageKey();
		return ControlPropertyKeys.DISPATCH_VALIDATE_TRANSFER_TYPE_CONFLICT_AT_ORIGIN.equals(messageKey);
	}

	/**
	 * A WI dispatched as a single move has its yard crane twin lift companion cleared.
	 *
	 * @param inCheUnitAssignmentList - the unit assignments being dispatched
	 * @param inWi                    - the {@code WorkInstruction} being dispatched
	 */
	private static void resetTwinLiftWiFieldsIfNotTwinLiftAscMove(@NotNull List<CheUnitAssignment> inCheUnitAssignmentList,
																  @NotNull WorkInstruction inWi) {
		// Only a dispatch of exactly one assignment clears the yard crane twin companion. The
		// flush makes the cleared companion visible to later queries in this session.
		if (inCheUnitAssignmentList.size() == 1 && inWi.getYcTwinCompanionWiGkey() != null) {
			LOGGER.debug("WorkInstruction: " + inWi
					+ " being dispatched as a single move, hence clearing the ycTwinLiftCompanionGkey and setting the LiftModePreference to null");
			WorkInstruction.setAsYcTwinLiftCompanions(inWi, null);
			HibernateApi.getInstance().flush();
		}
	}

	/**
	 * Adds the WI to the WIs considered for final dispatch.
	 *
	 * @param inChe               - the che which can be dispatched
	 * @param inWi                - the {@code WorkInstruction} being considered for dispatch
	 * @param inWorkInstructions- the WIs considered for final dispatch
	 */
	private void includeWorkInstructionForDispatch(@NotNull Che inChe,
												   @NotNull WorkInstruction inWi,
												   @NotNull List<WorkInstruction> inWorkInstructions) {
		// The WI is flushed right after being added, so each addition is persisted before the next
		// step.
		inWorkInstructions.add(inWi);
		_hibernateApi.flush();
	}

	/**
	 * Finds or creates the {@code WorkInstruction} for the unit assignment.
	 *
	 * @param inChe            the Che
	 * @param inUnitAssignment {@code CheUnitAssignment} the assignment of a container/twin to a Che
	 * @return The Work instruction found or created
	 */
	@Nullable
	protected WorkInstruction performDeckingRefinement(@NotNull Che inChe,
													   @NotNull CheUnitAssignment inUnitAssignment,
													   boolean inIsFirstAssignment,
													   boolean inShouldConsiderTwinDoorDirections) throws BizViolation {
		WorkInstruction wi;
		// The redecking preference is refined before the WI lookup so that find-or-create sees the
		// refined preference.
		refineRedeckingPreferenceForSecondTwin(inUnitAssignment, inIsFirstAssignment);
		wi = getControlManager().findOrCreateWIForCheUnitAssignment(inUnitAssignment, inChe,
				inShouldConsiderTwinDoorDirections);
		return wi;
	}

	/**
	 * Wrapper method
	 */
	@Nullable
	protected WorkInstruction performDeckingRefinement(@NotNull Che inChe,
													   @NotNull CheUnitAssignment inUnitAssignment,
													   boolean inIsFirstAssignment) throws BizViolation {
		// This overload always considers twin door directions.
		return performDeckingRefinement(inChe, inUnitAssignment, inIsFirstAssignment, true);
	}

	/**
	 * Sets {@code TransferZoneRedeckingPreference} of a second assignment from its redeck preference
	 *
	 * @param inUnitAssignment  the unit assignment for second assignment
	 * @param inIsFirstAssignment  If it's the first assignment or not
	 */
	protected void setTzRedeckingPreferenceForSecondAssignment(@NotNull CheUnitAssignment inUnitAssignment, boolean inIsFirstAssignment) {
		TransferZoneRedeckingPreference redeckingPreference = inUnitAssignment.getRedeckPreference();
		// A first assignment keeps its transfer zone preference, and only a later assignment takes
		// its redeck preference.
		if (!inIsFirstAssignment) {
			inUnitAssignment.setTransferZoneRedeckingPreference(redeckingPreference);
		}
	}

	/**
	 * Returns null when validation is skipped or passes, and returns the violation only for a
	 * single soft error. Every other violation is thrown, so callers must handle both outcomes.
	 */
	@Nullable
	protected BizViolation performDispatchValidations(@NotNull Che inChe,
													  @NotNull WorkInstruction inWorkInstruction,
													  WorkAssignment inWorkAssignment) throws BizViolation {
		BizViolation bv = null;
		//Dispatch Validation is skipped for che kinds that do not require it
		if (!isDispatchValidationRequiredForChe(inChe)) {
			return bv;
		}

		CompositeValidatorContext validatorContext = new CompositeValidatorContext();
		//Composite Validator validates all the individual validation instances
		setDefaultCompositeDispatchValidatorIfNeeded();
		bv = _compositeDispatchValidator.validateDispatch(validatorContext, inChe, inWorkInstruction,inWorkAssignment);
		if (bv != null) {
			PropertyKey messagePropertyKey = bv.getMessageKey();
			//A single soft error is returned to the caller, anything else is thrown
			if ((SOFT_DV_ERRORS.contains(messagePropertyKey)) && (bv.getNextViolation() == null)) {
				return bv;
			} else {
				throw bv;//Rethrow the biz violation

			}
		}
		return bv;
	}

	protected boolean isDispatchValidationRequiredForChe(@NotNull Che inChe) {
		// Dispatch Validation should be skipped for QCs
		if (CheKindEnum.QC.equals(inChe.getCheKindEnum())) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Skipping dispatch validations for cheKindEnum(%s) %s ", inChe
						.getCheKindEnum().getKey(), inChe));
			}
			return false;
		}
		return true;
	}


	/**
	 * Does the final persists of the new dispatch, if the {@code WorkAssignment} passed in is existing it is used, if not a new one is created.
	 *
	 * @param inChe              - the {@code Che} executing the dispatch
	 * @param inWorkInstructions - the List of WIs to be updated
	 * @param inWorkAssignment   - Existing WorkAssignment passed in for dispatch
	 * @param inWaMovePurposeEnum - Dispatch reason
	 */
	@Nullable
	protected WorkAssignment performDispatch(@NotNull Che inChe,
											 @NotNull List<WorkInstruction> inWorkInstructions,
											 WorkAssignment inWorkAssignment,
											 @NotNull WaMovePurposeEnum inWaMovePurposeEnum,
											 @Nullable String inUnitCaptureRef,
											 @Nullable LocPosition inLocPosition) throws BizViolation {

		// An empty WI list returns null without creating a WA, registering an event or touching
		// the che.
		if (!inWorkInstructions.isEmpty()) {
			// A new WA is created only if none was passed in, otherwise the existing one is dispatched
			if (inWorkAssignment == null) {
				inWorkAssignment = getWorkAssignmentManager().createWorkAssignment(inChe, inWaMovePurposeEnum);
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("Dispatching a new " + ControlUtils.describeWaInclWi(inWorkAssignment));
				}
			} else {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("Dispatching the existing " + ControlUtils.describeWaInclWi(inWorkAssignment));
				}
				getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, WaStatusEnum.PENDING_DISPATCH, WaStatusEnum.UNKNOWN);
			}

			for (WorkInstruction wi : inWorkInstructions) {
				updateWorkInstructionDispatchFields(wi, inChe, inWaMovePurposeEnum);
				// ITV WIs link the WA through the ITV field and every other che kind through the
				// che field. Using the wrong setter leaves the WA unlinked.
				if (inChe.isItv()) {
					wi.updateWiItvWorkAssignment(inWorkAssignment);
				} else {
					wi.updateWiCheWorkAssignment(inWorkAssignment);
				}
			}

			// Runs after every WI is linked to the WA, so each outbound WI sees its WA when the
			// auto truck position is set.
			if (inChe.isAutoTruck()) {
				for (WorkInstruction wi : inWorkInstructions) {
					setAutoTruckPosOnCheForOutboundWi(inWorkAssignment, wi);
				}
			}

			// Uses the passed position when given, otherwise the che's last known position.
			getControlManager().registerEcEvent("DSPT", inChe.getCheTimeDispatch(), inChe, inWorkInstructions, inUnitCaptureRef,
					inLocPosition != null ? inLocPosition : inChe.getCheLastKnownLocPos());

			updateCheDispatchFields(inChe, inWorkInstructions);

			// Acknowledge the abort/reject and dispatch error service events still pending for the redispatched entities
			WorkInstruction wi = inWorkInstructions.get(0);
			// Both event type lists are rebuilt and overwritten on every dispatch. They are
			// fields, so their contents reflect only the most recent call.
			_srvEvntTypeListRejectAbrt = Arrays.asList(new Long[]{EventType.resolveIEventType(EventEnum.CHE_ORDER_ABORT).getEvnttypeGkey(), EventType.resolveIEventType(EventEnum.CHE_ORDER_REJECTION).getEvnttypeGkey()});
			acknowledgeServiceEventOnReDispatch(wi.getEntityName(), wi.getPrimaryKey(), _srvEvntTypeListRejectAbrt);

			UnitFacilityVisit ufv = wi.getWiUfv();
			_srvEvntTypeListDspt = Arrays.asList(new Long[]{EventType.resolveIEventType(EventEnum.CHE_DISPATCH_ERROR).getEvnttypeGkey()});
			// Uses the che-kind filtered overload, so dispatch errors raised for a che of another
			// kind stay unacknowledged.
			acknowledgeServiceEventOnReDispatch(inChe, ufv.getEntityName(), ufv.getPrimaryKey(), _srvEvntTypeListDspt);

			LOGGER.debug("Updating job step estimates for " + inWorkAssignment.describeWa() + " at the dispatch stage");
			// Flushed so the job step queries read the WI and che state written above.
			_hibernateApi.flush(); // Flushing to ensure the JSP queries see the updated WI state

			createOrUpdateJspOnDispatch(inWorkAssignment);

			WorkAssignment relatedWA;
			// An ITV never has a related WA. For other che kinds the related ITV WA is found
			// through the first WI only.
			if (inChe.isItv()) {
				relatedWA = null;
			} else {
				relatedWA = getControlFinder().findActiveItvWorkAssignment(getControlFinder().findRelatedItvWi(inWorkInstructions.get(0)));
			}
			if (relatedWA != null) {
				LOGGER.debug("Updating job step estimates for " + relatedWA.describeWa() + " due to dispatch of a related " + inWorkAssignment.describeWa());
				_hibernateApi.flush();
				CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
				getJobStepManager().rescheduleJobStepProjection(relatedWA);
				ct.reportInterval("Time taken to update job step estimates for " + relatedWA.describeWa() + ": ");
			}

			return inWorkAssignment;

		} else {

			return null;
		}
	}

	private Collection<IJobStepProjection> createOrUpdateJspOnDispatch(@NotNull WorkAssignment inWorkAssignment) {
		Collection<IJobStepProjection> jobStepProjections;
		// Job step projections are built at dispatch only for ITV_DELIVER. Every other purpose
		// gets an empty list here.
		if (WaMovePurposeEnum.ITV_DELIVER == inWorkAssignment.getWorkassignmentMovePurposeEnum()) {
			CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
			jobStepProjections = getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_DISPATCH);
			ct.reportInterval("Time taken to update job step estimates for work assignment[" + inWorkAssignment.getPrimaryKey() + "]: ");
		} else {
			LOGGER.info("skipping createOrUpdateJspOnDispatch for " + inWorkAssignment.describeWa() + ", will be updated when ECS accepts the WA");
			jobStepProjections = Collections.emptyList();
		}

		if (LOGGER.isTraceEnabled() && jobStepProjections.isEmpty()) {
			LOGGER.trace("Did not produce any job step projections for " + inWorkAssignment.describeWa());
		}
		return jobStepProjections;
	}

	/*
	* Only the service event of the unacknowledged and filtered event- type are acknowledged
	* If there is no event , then proceed as regular
	*
	* @param inRelatedEntityCls - unit/ wi ect
	* @param inRelatedEntityGkey - primary key of the entity.
	* @param inEventTypeGkeys - the events which needs to be acknowledged on re-dispatch
	*/
	@Override
	public void acknowledgeServiceEventOnReDispatch(String inRelatedEntityCls, Serializable inRelatedEntityGkey, List inEventTypeGkeys) {
		List<Event> events = getServicesFinder().findUnacknowledgedEventByRelatedEntity(inRelatedEntityCls,
				inRelatedEntityGkey, inEventTypeGkeys);
		// Events are acknowledged in place, and the log line is written only when at least one
		// event matched.
		if (!events.isEmpty()) {
			for (Event event : events) {
				event.updateEventAcknowledged("Via Dispatcher");
			}
			LOGGER.info("Service event for abort/reject/ dispatch error is acknowledged as; " + inRelatedEntityCls + ":" + inRelatedEntityGkey + " is dispatched");
		}
	}

	@Override
	public void acknowledgeServiceEventOnReDispatch(Che inChe, String inRelatedEntityCls, Serializable inRelatedEntityGkey, List inEventTypeGkeys) {

		List<Event> events = getServicesFinder().findUnacknowledgedEventByRelatedEntity(inRelatedEntityCls,
				inRelatedEntityGkey, inEventTypeGkeys);
		if (!events.isEmpty()) {
			for (Event event : events) {
				//Acknowledge Event only if the primary Che is of the same kind as the dispatched Che
				Serializable primaryCheGkey = event.getEventAppliedToGkey();
				Che primaryChe = Che.hydrate(primaryCheGkey);
				// The event's applied-to gkey is hydrated as a Che, and the event is acknowledged
				// only when that che's kind matches the dispatched che.
				if (primaryChe.getCheKind().equals(inChe.getCheKind())) {
					event.updateEventAcknowledged("Via Dispatcher");
				} else {
					LOGGER.info("Service event not acknowledged as the che kind of the primary che is not the same as dispatched");
				}
			}
			// Logged whenever events were found, even if the che-kind check acknowledged none of
			// them.
			LOGGER.info("Service event for abort/reject/ dispatch error is acknowledged as; " + inRelatedEntityCls + ":" + inRelatedEntityGkey + " is dispatched");
		}
	}

	/**
	 * Acknowledges the unacknowledged events of the given event types related to the entity when it is dispatched.
	 *
	 * @param inRelatedEntityCls  - unit/ wi ect
	 * @param inRelatedEntityGkey - primary key of the entity.
	 * @param inEventTypeGkeys   -the events which needs to be acknowledged on dispatch
	 */
	protected void acknowledgeServiceEventOnDispatch(String inRelatedEntityCls, Serializable inRelatedEntityGkey, List inEventTypeGkeys) {
		List<Event> events = getServicesFinder().findUnacknowledgedEventByRelatedEntity(inRelatedEntityCls,
				inRelatedEntityGkey, inEventTypeGkeys);
		if (events.isEmpty()) {
			return;
		}
		for (Event event : events) {
			event.updateEventAcknowledged("Via Dispatcher");
		}
		LOGGER.info("All service events to be acknowledged upon dispatch of  "
				+ inRelatedEntityCls + ":" + inRelatedEntityGkey);
	}

	/**
	 * Advances the WA status, registers the dispatch event and updates the che dispatch fields.
	 *
	 * @param inWorkInstructions the WIs of the dispatched WA
	 */
	@Override
	public void advanceWaStatusAndRegisterDispatch(@NotNull List<WorkInstruction> inWorkInstructions,
												   WorkAssignment inWorkAssignment) throws BizViolation {

		Che che = inWorkAssignment.getWorkassignmentChe();
		getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, null, WaStatusEnum.UNKNOWN);
		getControlManager().registerEcEvent("DSPT", che.getCheTimeDispatch(), che, inWorkInstructions, null, che.getCheLastKnownLocPos());
		updateCheDispatchFields(che, inWorkInstructions);
		// Flushed so the dispatch state is persisted before the laden dispatch marks on the ITV
		// are removed.
		_hibernateApi.flush();
		unmarkForLadenDispatchWisOnItv(che);
	}

	/**
	 * Dispatches a pending WA of a drive instruction: advances its status, registers the dispatch event and updates the che dispatch fields
	 * and the job step projections.
	 *
	 * @param inChe              Che executing the drive instruction
	 * @param inDriveInstruction {@code DriveInstruction} to be executed
	 * @param inWorkAssignment   {@code WorkAssignment} to be dispatched
	 */
	protected void performDispatchPendingWaForDriveDirection(
			@NotNull Che inChe,
			@NotNull DriveInstruction inDriveInstruction,
			WorkAssignment inWorkAssignment) throws BizViolation {
		getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, null, WaStatusEnum.UNKNOWN);
		getControlManager().registerEcEvent("DSPT", inChe.getCheTimeDispatch(),inWorkAssignment,inChe.getCheLastKnownLocPos());

		// Update the dispatch fields with the distance from the last known position to the drive destination
		Long distanceOfJob = getDistanceBetween(null, inChe, inChe.getCheLastKnownLocPos(), inDriveInstruction.getDiPosition());
		updateCheDispatchFields(inChe, 0l, distanceOfJob, inDriveInstruction.getDiPosition().getPosLocType());
		// Flushed so the job step projection queries see the advanced WA status and che fields.
		_hibernateApi.flush(); // Flushing to ensure the JSP queries see the updated state
		createOrUpdateJspOnDispatch(inWorkAssignment);
		_hibernateApi.flush(); // Persisting changes
	}

	/**
	 * Dispatches a drive instruction to the destination of the drive assignment for the Che.
	 *
	 * @see com.talbero.control.business.api.IControlDispatcher#dispatch(com.talbero.control.portal.dispatch.CheDriveAssignment, java.io.Serializable,
	 * com.talbero.argo.business.atoms.WaMovePurposeEnum)
	 */
	@Override
	@Nullable
	public WorkAssignment dispatch(@NotNull CheDriveAssignment inCheDriveAssignment,
								   @NotNull Serializable inCheGkey,
								   @NotNull WaMovePurposeEnum inWaMovePurposeEnum) throws BizViolation {

		Che che = (Che) _persister.loadEntity(Che.class.getSimpleName(), inCheGkey);
		return dispatchDriveInstruction(che, inCheDriveAssignment.getDestination(),null);
	}

	/**
	 * Dispatches a pending {@code WorkAssignment}. An empty result is returned if the WA is not found.
	 *
	 * @param inWorkAssignmentGkey - the {@code WorkAssignment} being dispatched.
	 */
	@Override
	@NotNull
	public DispatchResult dispatch(@NotNull Serializable inWorkAssignmentGkey) throws BizViolation {
		// A WA gkey that is not found yields an empty DispatchResult instead of an exception.
		WorkAssignment wa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, inWorkAssignmentGkey);
		if (wa == null) {
			return new DispatchResult();
		}
		return dispatchPendingWorkAssignmentAndReturnDr(wa);
	}

	@Override
	@Nullable
	public WorkAssignment dispatchPendingWorkAssignment(@NotNull WorkAssignment inWorkAssignment) throws BizViolation {
		DispatchResult dr = dispatchPendingWorkAssignmentAndReturnDr(inWorkAssignment);
		// Flushes again after the inner call, so the dispatch is persisted before the WA is
		// extracted.
		HibernateApi.getInstance().flush();
		return extractWa(dr);
	}

	@Override
	@NotNull
	public DispatchResult dispatchPendingWorkAssignmentAndReturnDr(@NotNull WorkAssignment inWorkAssignment) throws BizViolation {
		DispatchResult dr;
		TransferZoneRedeckingPreference preference = TransferZoneRedeckingPreference.REFINE;
		Che che = inWorkAssignment.getWorkassignmentChe();
		// Only an AGV WA with purpose ITV_RECEIVE looks for a swap. Every other WA keeps the
		// REFINE preference.
		if (WaMovePurposeEnum.ITV_RECEIVE.equals(inWorkAssignment.getWorkassignmentMovePurposeEnum())
				&& CheKindEnum.AGV.equals(che.getCheKindEnum())) {
			// No redecking for an AGV receive WA with an accepted swap
			CheSwap swap = getControlFinder().findActiveSwapForFromOrToNewWa(inWorkAssignment.getWorkassignmentGkey());
			// A swap that exists but is not yet accepted leaves the preference at REFINE.
			if (swap != null && swap.isAccepted()) {
				preference = TransferZoneRedeckingPreference.NONE;
				LOGGER.debug(String.format("Found a %s, setting the redecking preference to %s",
						swap.describeCheSwap(), preference));
			}
		}
		dr = dispatchPendingWorkAssignment(inWorkAssignment, preference);
		_hibernateApi.flush();
		return dr;
	}
}
