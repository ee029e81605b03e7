package com.talbero.control.business.dispatch;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaDispatchTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.eci.api.IEciServiceInvoker;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheAssignmentCollection;
import com.talbero.control.portal.dispatch.CheDriveAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"JavadocReference"})

/**
 * ControlDispatcherPea
 * <p/>
 * Class that coordinates the generation WorkAssignments.
 */
public class ControlDispatcherPea extends BaseSessionPea implements IControlDispatcher {

	private static final Logger LOGGER = Logger.getLogger(ControlDispatcherPea.class);

	private List<Long>                  _srvEvntTypeListRejectAbrt;
	private List<Long>                  _srvEvntTypeListDspt;
	private List<Long>                  _srvEvntTypeListToAcknowledgeOnDisp;
	public static final String          DID_NOT_PRODUCE_ANY_JOB_STEP_PROJECTIONS_FOR = "Did not produce any job step projections for ";
	private IEciServiceInvoker _eciServiceInvoker;
	private IWaMovePurposeResolver _waMovePurposeResolver;
	private IDispatchValidator _compositeDispatchValidator;

	public void init() {
		// The ECI invoker is looked up from the application context once, at initialisation.
		setEciServiceInvoker((IEciServiceInvoker)PortalApplicationContext.getBean("eciServiceInvoker"));
	}

	@Override
	@NotNull
	public WorkAssignment dispatchUnorderedAssignment(@NotNull Che inChe,
													  @NotNull String inCommandIdentifier)
			throws BizViolation {

		WaMovePurposeEnum waMovePurpose;
		if (inChe.isAutomatedYardCrane()) {
			waMovePurpose = WaMovePurposeEnum.ASC_UNORDERED;
		} else if (inChe.isAutoShuttle()) {
			waMovePurpose = WaMovePurposeEnum.AHT_UNORDERED;
		} else {
			// Unordered moves are only defined for automated yard cranes and auto shuttles.
			throw BizViolation.create(ControlPropertyKeys.ECI_WRONG_CHE_KIND, null, "wrong cheKind for unordered move for " + inChe);
		}
		WorkAssignment workAssignment = getWorkAssignmentManager().createWorkAssignment(inChe, waMovePurpose);
		workAssignment.setWorkassignmentIdentifier(inCommandIdentifier);

		// The CHE dispatch time must be set before the DSPT event, because that event reads it
		// back. SUMA takes its own timestamp, so the two events can differ slightly.
		inChe.setCheTimeDispatch(new Date());

		// Register SUMA Event
		getControlManager().registerEcEvent("SUMA",
				new Date(),
				workAssignment,
				inChe.getCheLastKnownLocPos());

		// Register DSPT Event
		getControlManager().registerEcEvent("DSPT",
				inChe.getCheTimeDispatch(),
				workAssignment,
				inChe.getCheLastKnownLocPos());
		// The WA is saved and flushed before returning, so callers see it persisted with its
		// identifier.
		HibernateApi.getInstance().saveOrUpdate(workAssignment);
		HibernateApi.getInstance().flush();
		return workAssignment;
	}

	// --------------------------------------------------------------------------
	/**
	 * @inheritDoc
	 */
	@Override
	@NotNull
	public WorkAssignment dispatchQcAssignment(@NotNull Che inQc,
											   @NotNull String inUnitCaptureRef,
											   @Nullable String inTransactionId,
											   @Nullable String inPresumedUnitId,
											   @Nullable String inQcOrderIdentifier,
											   @Nullable LocPosition inOrigLocPosition,
											   @Nullable Date inDispatchTime)
			throws BizViolation {

		WorkAssignment workAssignment = null;
		// A null dispatch time means now. The same value is used for the CHE dispatch time and the
		// DSPT event.
		Date dispatchTime = (inDispatchTime == null) ? ArgoUtils.timeNow() : inDispatchTime;
		WorkInstruction wi;

		if (inPresumedUnitId == null) {
			// No presumed unit: retrieve existing PNDG WA, if any.
			wi = null;
			WorkAssignment mostRecentDispatchForTransaction = getMostRecentDispatchedWaForTransactionId(inQc.getCheShortName(), inTransactionId);
			if (mostRecentDispatchForTransaction == null) {
				List<WorkAssignment> pendingWas = getControlFinder().findWorkAssignmentForChe(
						inQc,
						new WaStatusEnum[] { WaStatusEnum.PENDING_DISPATCH },
						WaMovePurposeEnum.QC_MOVE);
				// Sort has the earliest (by JSP start time) first.
				Collections.sort(pendingWas, new QcWaComparator());
				if (!pendingWas.isEmpty()) {
					workAssignment = pendingWas.get(0);
				}
			} else {
				// When this QC has an incomplete DSPT for the same transaction, only a pending
				// companion of that WA is reused. The general pending list is not consulted, and
				// if no companion is found a new WA is created below.
				workAssignment = findPendingQcCompanionWa(mostRecentDispatchForTransaction.getWorkassignmentGkey());
			}

			if (workAssignment == null) {
				//No companion WA... Create a new WA.
				workAssignment = getWorkAssignmentManager().createWorkAssignment(inQc, WaMovePurposeEnum.QC_MOVE);
			} else {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("Dispatching the existing " + ControlUtils.describeWa(workAssignment) + ", prev. Status " + workAssignment.getWorkassignmentStatusEnum().getName());
				}
				// Only a reused WA is advanced here; a newly created one keeps the status it was
				// given at creation.
				getControlManager().advanceWorkAssignmentStatus(workAssignment, WaStatusEnum.PENDING_DISPATCH, WaStatusEnum.UNKNOWN);
			}

			// Set the dispatch time and register the dispatch event.
			inQc.setCheTimeDispatch(dispatchTime);
			getControlManager().registerEcEvent(
					"DSPT",
					inQc.getCheTimeDispatch(),
					workAssignment,
					inUnitCaptureRef,
					inTransactionId,
					inOrigLocPosition,
					false,
					null);
		} else {
			QueryResult results = getUnitFinder().doUfvQuery(inPresumedUnitId, 1, false);
			// Exactly one UFV must match the presumed id. None raises REFERENCED_ENTITY_NOT_FOUND,
			// and more than one raises an invariant violation rather than picking one.
			if (results == null || results.getTotalResultCount() == 0) {
				throw BizViolation.create(ArgoPropertyKeys.REFERENCED_ENTITY_NOT_FOUND, null , "presumed UFV", inPresumedUnitId);
			}
			if (results.getTotalResultCount() > 1) {
				throw BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE__INVARIANT_VIOLATION, null,
					"More than one UFV found with presumed id " + inPresumedUnitId );
			}

			Serializable ufvGkey = (Serializable) results.getValue(0, results.getPrimaryKeyField());
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
			UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());

			// Test for WI with Move Kind = Vessel Load.  Or shift onboard
			List<WiMoveKindEnum> wiMoveKindEnumList = Arrays.asList(WiMoveKindEnum.VeslLoad, WiMoveKindEnum.ShiftOnBoard);
			wi = uyv.getLastWorkInstruction(wiMoveKindEnumList);

			if (wi == null) {
				throw BizFailure.create("No WI for " + uyv + " on " + inQc);
			}
			if (wi.getWiMoveKind() != WiMoveKindEnum.VeslLoad && wi.getWiMoveKind() != WiMoveKindEnum.ShiftOnBoard) {
				throw BizFailure.create("Wrong move kind " + wi.getWiMoveKind().getName() + " (expected " +
										WiMoveKindEnum.VeslLoad.getName() + " or " + WiMoveKindEnum.ShiftOnBoard.getName() + ") of " +
										wi.describeWi() + " on " + inQc);
			}

			// Get Destination
			LocPosition position = wi.getWiPosition();
			// Java assertions run only when enabled with -ea, so otherwise a non-vessel position
			// passes through unchecked.
			assert position.isVesselPosition();

			CheAssignment assignment = new CheAssignment(inQc.getCheGkey(),
					 Arrays.asList( new CheUnitAssignment(uyv.getUyvGkey(), position)), WaMovePurposeEnum.QC_MOVE);
			QcMove move = getQcMoveManager().findQcMoveByWorkInstruction(wi.getWiGkey());
			// With no QcMove for this WI, a null QC WA gkey is passed on to dispatch.
			Long qcWaGkey = (move != null) ? move.getQcmoveQcWorkAssignmentGkey() : null;
			workAssignment = dispatch(assignment.getCheUnitAssignmentList(), assignment.getCheGKey(), assignment.getWaMovePurpose(), qcWaGkey,
										inUnitCaptureRef, inOrigLocPosition, dispatchTime);
		}

		if (workAssignment == null) {
			throw BizFailure.create("Could not dispatch QC WA for " + inQc);
		}
		if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("ControlDispatcherPea.dispatchQcAssignment(%s,%s,%s,%s) generated %s with %s", inQc, inUnitCaptureRef,
				inPresumedUnitId, inQcOrderIdentifier, workAssignment.describeWa(), wi == null ? "no WI" : wi.describeWi()));
		// The QC order identifier overrides the WA identifier only when one is supplied; the flush
		// below runs either way.
		if (inQcOrderIdentifier != null) {
			workAssignment.setWorkassignmentIdentifier(inQcOrderIdentifier);
			HibernateApi.getInstance().saveOrUpdate(workAssignment);
		}
		HibernateApi.getInstance().flush();
		return workAssignment;
	}


	/**
	 * Among the scheduled companion WAs of the given QC Move WA, find the first one that is pending dispatch.
	 *
	 * @param inQcWaGkey gkey of the QC WA to find a companion for.
	 * @return the pending companion WA, or null if there is none.
	 */
	@Nullable
	protected WorkAssignment findPendingQcCompanionWa(@NotNull Long inQcWaGkey) {

		Set<Long> companionWas = ControlUtils.findScheduledQcCompanionWaGkeys(inQcWaGkey);
		for (Long waGkey : companionWas) {
			WorkAssignment wa = WorkAssignment.hydrate(waGkey);
			// Returns the first pending companion in set iteration order. Gkeys that no longer
			// hydrate are skipped.
			if (wa != null && WaStatusEnum.PENDING_DISPATCH.equals(wa.getWorkassignmentStatusEnum())) {
				return wa;
			}
		}
		return null;
	}

	/**
	 * Comparator for sorting QC WorkAssignments based on start time of its JobStepProjections.
	 */
	protected static class QcWaComparator implements Comparator<WorkAssignment> {

		@Override
		public int compare(WorkAssignment inWa1, WorkAssignment inWa2) {

			Set<JobStepProjection> jsps1 = inWa1.getWorkassignmentJobStepProjections();
			Set<JobStepProjection> jsps2 = inWa2.getWorkassignmentJobStepProjections();
			// Only the first JSP the set iterator yields is used, so with several projections the
			// chosen start time depends on the set's iteration order. An empty set counts as
			// having no start time.
			Date startTime1 = jsps1.isEmpty() ? null : jsps1.iterator().next().getStartTime();
			Date startTime2 = jsps2.isEmpty() ? null : jsps2.iterator().next().getStartTime();

			if (startTime1 == null && startTime2 == null) {
				return inWa1.getWorkassignmentGkey().compareTo(inWa2.getWorkassignmentGkey());
			}
			if (startTime1 != null && startTime2 != null) {
				return startTime1.compareTo(startTime2);
			}
			// A WA with a projection start time always sorts before one without, so pending WAs
			// with no JSPs are dispatched last; when neither has a start time, the lower gkey
			// comes first.
			return (startTime1 != null) ? -1 : 1;
		}
	}

	/**
	 * Return the WorkAssignment of the most recent DSPT event for this QC and transaction id, if it is incomplete.
	 *
	 * @param inQcName           name of QC
	 * @param inTransactionId    transaction id
	 * @return the dispatched WorkAsssignment for this transaction.
	 */
	@Nullable
	protected WorkAssignment getMostRecentDispatchedWaForTransactionId(@NotNull String inQcName, @Nullable String inTransactionId) {

		// Without a transaction id no event lookup is made, so the caller always falls back to the
		// PENDING_DISPATCH list.
		if (inTransactionId == null) {
			return null;
		}

		DomainQuery dq = QueryUtils.createDomainQuery("EcEvent")
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "DSPT"))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, inQcName))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TRANSACTION_ID, inTransactionId))
				//Sort latest First
				.addDqOrdering(Ordering.desc(ArgoField.ECEVENT_TIMESTAMP));
		// Only the latest DSPT is examined; if that WA is already complete, older DSPT events for
		// the same transaction are never considered.
		dq.setDqMaxResults(1);
		List<EcEvent> results = _hibernateApi.findEntitiesByDomainQuery(dq);
		if (results.isEmpty()) {
			return null;
		}

		try {
			WorkAssignment wa = WorkAssignment.hydrate(results.get(0).getEceventWorkAssignmentGkey());
			if (wa == null || !wa.isWorkAssignmentIncomplete()) {
				return null; //matched one is already complete.
			}
			return wa;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public List<WorkAssignment> dispatch(@Nullable CheAssignmentCollection inCollection)
	    throws BizViolation
	{
		// A null or empty collection yields an immutable empty list, so callers must not add to
		// the result.
		if (inCollection == null || inCollection.getCheAssignmentList() == null || inCollection.getCheAssignmentList().isEmpty()) {
			LOGGER.warn("ControlDispatcherPea.dispatch() called with empty CheAssignmentCollection");
			return Collections.emptyList();
		}
		List<WorkAssignment> workAssignments = new ArrayList<>(inCollection.getCheAssignmentList().size());
		for (CheAssignment assignment : inCollection.getCheAssignmentList()) {
			// One WA is produced per assignment, in input order. A BizViolation aborts the loop
			// after earlier WAs have already been created.
			workAssignments.add(dispatch(assignment));
		}
		return workAssignments;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public WorkAssignment dispatchDriveInstruction(@NotNull Che inChe, @NotNull LocPosition inDestination,
												   @Nullable DriveInstructionTypeEnum inType)
			throws BizViolation
	{
		return dispatchDriveInstruction(inChe, new CheDriveAssignment(inDestination,
		                                                              inType));
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public WorkAssignment dispatchDriveInstruction(@NotNull Che inChe, @NotNull LocPosition inDestination,
												   @Nullable DriveInstructionTypeEnum inType, @Nullable Long inRelatedWiGkey)
			throws BizViolation
	{
		return dispatchDriveInstruction(inChe, new CheDriveAssignment(inDestination,
		                                                              inType, inRelatedWiGkey));
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public WorkAssignment dispatchDriveInstruction(@NotNull Che inChe, @NotNull CheDriveAssignment inCheDriveAssignment)
			throws BizViolation
	{
		DriveInstruction di = getControlManager().findOrCreateDriveInstructionFor(inChe, inCheDriveAssignment.getDestination(), inCheDriveAssignment.getDriveInstructionTypeEnum());
		di.setDiRelatedWorkInstructionGkey(inCheDriveAssignment.getRelatedWiGkey());
		di.setDiWorkQueueGkey(inCheDriveAssignment.getWqGkey());
		return dispatchDriveInstruction(inChe, di);
	}


	/**
	 * @inheritDoc
	 */
	@Override
	public WorkAssignment dispatchDriveInstruction(@NotNull Che				inChe,
												   @NotNull DriveInstruction inDriveInstruction)
			throws BizViolation
	{
		WaMovePurposeEnum waMovePurposeEnum = _waMovePurposeResolver.resolveWaMovePurposeForAutomatedChe(inChe, inDriveInstruction);
		WorkAssignment oldWorkAssignment = inDriveInstruction.getDiWorkAssignment();
		WorkAssignment workAssignment = getWorkAssignmentManager().createWorkAssignment(inChe, waMovePurposeEnum);
		// The DI is repointed to the new WA. The previous WA is only mentioned in the log below;
		// it is not closed or changed here.
		inDriveInstruction.setDiWorkAssignment(workAssignment);
		_hibernateApi.saveOrUpdate(inDriveInstruction);
		// The flush persists the DI's link to the new WA before the DSPT event and the dispatch
		// fields are recorded.
		_hibernateApi.flush();
		inChe.setCheTimeDispatch(new Date());
		getControlManager().registerEcEvent("DSPT",
				inChe.getCheTimeDispatch(),
				workAssignment,
				inChe.getCheLastKnownLocPos());

		// Distance from the CHE's last known position to the DI position
		Long distanceOfJob = getDistanceBetween(null, inChe, inChe.getCheLastKnownLocPos(), inDriveInstruction.getDiPosition());
		updateCheDispatchFields(inChe, 0L, distanceOfJob, inDriveInstruction.getDiPosition().getPosLocType());


		StringBuilder sb = new StringBuilder("Dispatched a new ");
		sb.append(ControlUtils.describeWaInclWi(workAssignment));
		if (oldWorkAssignment != null) {
			sb.append(" : old WA that was set on this DI > ");
			sb.append(oldWorkAssignment.describeWa());
		}
		LOGGER.info(sb.toString());

		// Projections are created or updated only after the WA is linked to the DI and its DSPT
		// event is registered.
		createOrUpdateJspOnDispatch(workAssignment);

		return workAssignment;
	}

	// --------------------------------------------------------------------------
	/**
	 * @inheritDoc 
	 */
	@Override
	@Nullable
	public WorkAssignment dispatch(@NotNull CheAssignment inAssignment,
	                               @Nullable String inUnitCaptureRef,
	                               @Nullable LocPosition inOrigLocPos)
	    throws BizViolation
	{
		return dispatch(inAssignment.getCheUnitAssignmentList(), inAssignment.getCheGKey(), inAssignment.getWaMovePurpose(), null,
						inUnitCaptureRef, inOrigLocPos, ArgoUtils.timeNow());
	}

	/**
	 * @inheritDoc
	 */
	@Override
	@Nullable
	public WorkAssignment dispatch(@NotNull CheAssignment inAssignment)
			throws BizViolation
	{
		return dispatch(inAssignment, null, null);
	}

	// --------------------------------------------------------------------------
	/**
	* @inheritDoc
	*/
	@Override
	@Nullable
	public WorkAssignment manualDispatch(@NotNull String inCheGKey, @NotNull String inWiGKey)
		throws BizViolation
	{
		// A gkey string that is not numeric makes Long.valueOf throw NumberFormatException before
		// any dispatch is attempted.
		Che che = (Che)hydrate(Che.class, Long.valueOf(inCheGKey));

		WorkInstruction wi = (WorkInstruction)hydrate(WorkInstruction.class, Long.valueOf(inWiGKey));

		// If the Che is an ASC, then construct assignment for manual dispatch and dispatch as usual
		final WorkAssignment wa;
		if (che.isAutomatedYardCrane()) {
			wa = manuallyDispatchAsc(che, wi);
		} else {
			// Only non-ASC single-WI manual dispatches clear twin carry. The ASC path below leaves
			// the twin flags as they are.
			deTwinForCarryIfNecessary(wi);
			wa = dispatch(inCheGKey, wi);
		}

		// The MANUAL dispatch type is set on the returned WA without an explicit save or flush in
		// this method, and is skipped when dispatch returns null.
		if (wa != null) {
			// Mark the newly created work assignment as having been manually dispatched.
			wa.setWorkassignmentDispatchTypeEnum(WaDispatchTypeEnum.MANUAL);
		}
		return wa;
	}

	// --------------------------------------------------------------------------
	/**
	 * Mark a WI and its twin companion for single carry if the WI was intended to be carried as a twin.
	 *
	 * @param inWi WI to mark for DeTwinning
	 */
	private void deTwinForCarryIfNecessary(@NotNull WorkInstruction inWi) {
		// Return if WI is not intended to be carried as a twin
		if (TwinWithEnum.NONE == inWi.getWiTwinWith() || inWi.getWiTwinIntendedCarry() == null || !inWi.getWiTwinIntendedCarry()) {
			return;
		}

		// Unmark the twin pair so that each is carried singly. Log, then flush both WIs
		WorkInstruction twinWi = inWi.getTwinCompanion(true);
		// If no twin companion is found, neither WI is changed and nothing is flushed.
		if (twinWi != null) {
			String msg = String.format("Twins %s and %s will be marked for single-carry", inWi.describeWi(), twinWi.describeWi());
			LogUtils.forceLogAtInfo(LOGGER, msg);
			inWi.updateWiTwinIntendedCarry(false);
			twinWi.updateWiTwinIntendedCarry(false);
			// The flush persists both single-carry flags before dispatch reads the WIs.
			_hibernateApi.flush();
		}
	}
	/**
	 * @inheritDoc
	 */
	@Override
	@Nullable
	public WorkAssignment manualDispatch(@NotNull String inCheGKey, @NotNull String inWi1GKey, @NotNull String inWi2GKey)
		throws BizViolation
	{
		return manualDispatch(inCheGKey, inWi1GKey, inWi2GKey, MessageCollectorFactory.createMessageCollector());
	}

	/**
	 * @inheritDoc
	 */
	@Override
	@Nullable
	public WorkAssignment manualDispatch(@NotNull String inCheGKey, @NotNull String inWi1GKey, @NotNull String inWi2GKey,
										 @NotNull MessageCollector inMc) throws BizViolation {

		final Che che = (Che)hydrate(Che.class, Long.valueOf(inCheGKey));
		final WorkInstruction wi1 = (WorkInstruction)hydrate(WorkInstruction.class, Long.valueOf(inWi1GKey));
		final WorkInstruction wi2 = (WorkInstruction)hydrate(WorkInstruction.class, Long.valueOf(inWi2GKey));
		final WorkAssignment wa;
		if (che.isAutomatedYardCrane()) {
			wa = manuallyDispatchAsc(che, wi1, wi2);
		} else {
			// For non-ASC CHEs, vessel and rail discharge pairs always go through the two-WI
			// dispatch, whatever the CHE kind. Other move kinds split between auto trucks and
			// AGV-style dispatch.
			if (WiMoveKindEnum.VeslDisch.equals(wi1.getWiMoveKind()) || WiMoveKindEnum.RailDisch.equals(wi1.getWiMoveKind())) {
				wa = dispatch(inCheGKey, wi1, wi2);
			} else if (che.isAutoTruck()) {
				wa = manuallyDispatchAutoTruckToOneOrBothWis(che, wi1, wi2, inMc);
			} else {
				wa = manuallyDispatchAgvToOneOrBothWis(inCheGKey, wi1, wi2);
			}
		}

		if (wa != null) {
			// Mark the newly created work assignment as having been manually dispatched.
			wa.setWorkassignmentDispatchTypeEnum(WaDispatchTypeEnum.MANUAL);
		}
		return wa;

	}

	/**
	 * Build a WA dispatching the ASC to the destination position for the given WI.
	 *
	 * @param inChe ASC
	 * @param inWorkInstruction WI
	 * @return WA
	 * @throws BizViolation if an automated RTG or RMG is given a WI that has an ITV work assignment,
	 *                      or if no destination can be determined for the WI
	 */
	private WorkAssignment manuallyDispatchAsc(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) throws BizViolation {

		// An automated RTG or RMG cannot take a WI that already has an ITV work assignment; the
		// check runs before any destination lookup.
		if (inChe.isAutomatedYardCrane() && (inChe.getCheKindEnum() == CheKindEnum.RTG || inChe.getCheKindEnum() == CheKindEnum.RMG) &&
				inWorkInstruction.getWiItvWorkAssignment() != null) {
			throw BizViolation.create(ControlPropertyKeys.DISPATCH_AUTOMATED_CRANE_CANNOT_USE_CARRY_WI, null,
					inChe.toString(), inWorkInstruction.toString());
		}

		LocPosition ascDestinationPos = getDestinationPosForAscWi(inWorkInstruction);

		CheUnitAssignment aUnitAssignment = new CheUnitAssignment(inWorkInstruction.getWiUyv().getUyvGkey(), ascDestinationPos);
		// This assignment carries no move purpose, unlike the QC path, which passes QC_MOVE
		// explicitly.
		CheAssignment aCheAssignment = new CheAssignment(inChe.getCheGkey(), Collections.singletonList(aUnitAssignment));

		return dispatch(aCheAssignment);
	}
}
