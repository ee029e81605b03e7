/*
 * Creates, dispatches, pre-dispatches, rejects, cancels and aborts work assignments (WAs) for
 * CHEs. Its inputs are unit assignment lists, drive assignments or WAs already pending dispatch,
 * and it writes dispatch fields and move history onto the WIs involved. Every CheAssignment-based
 * path ends in the eight-argument dispatch: it finds or creates each WI through decking
 * refinement, validates it, and hands the batch to performDispatch. Pending WAs made by the
 * preDispatch methods are dispatched later through dispatchPendingWorkAssignment. Laden ITV
 * dispatch first selects carried WIs as receive or deliver candidates, then reuses or
 * pre-dispatches a pending WA and dispatches it. Helpers are fetched from Roastery on each call,
 * while three injected fields hold the ECI invoker, the move purpose resolver and the composite
 * validator.
 */
package com.talbero.control.business.dispatch;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.AbstractJobExecutionOrderEnum;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheOperatingModeEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.SectionDoorDirectionEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaDispatchTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.PositionOnCarriageCalculatorForOutboundAscMove;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.business.api.IAscMoveValidationResult;
import com.talbero.control.business.api.IAscMoveValidator;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.api.IQcMoveManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.autotruck.AutoTruckTwinDispatchOrderComponent;
import com.talbero.control.business.autotruck.AutoTruckTwinFeasibilityComponent;
import com.talbero.control.business.dtm.providers.IParallelBufferDataProvider;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.business.swap.itvatyc.AutoTruckOutboundMoveSwapStrategy;
import com.talbero.control.business.swap.itvatyc.DefaultItvOutboundMoveSwapStrategy;
import com.talbero.control.business.swap.itvatyc.IItvOutboundMoveSwapStrategy;
import com.talbero.control.business.swap.itvatyc.ItvSwapAtYcConfig;
import com.talbero.control.business.swap.itvatyc.ItvSwapAtYcParams;
import com.talbero.control.eci.api.IEciServiceInvoker;
import com.talbero.control.eci.autodb.N4EciPositionOnCheAdapter;
import com.talbero.control.esb.autodb.util.DoorDirectionCommon;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheAssignmentCollection;
import com.talbero.control.portal.dispatch.CheDriveAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.DispatchResult;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.IWorkFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.SparcsInventoryUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;
import com.talbero.services.business.IServicesFinder;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Session pea behind IControlDispatcher. The static SOFT_DV_ERRORS list, filled by the static
 * block near the end of the class, decides which lone validation violation is returned to the
 * dispatch code instead of thrown. Many methods flush the session part-way through so that later
 * finder queries in the same call see the WI and WA changes already made.
 */
@SuppressWarnings({"JavadocReference"})

/**
 * ControlDispatcherPea
 * <p/>
 * Class that coordinates the generation WorkAssignments.
 * <p>
 * Session pea behind IControlDispatcher. It dispatches laden ITVs, moves a WI onto a different ITV
 * and turns an automated vessel load back into a yard move on the same ITV.
 * <p>
 * Session logic used while dispatching CHEs. It records the anticipated fetch, put and carry CHEs
 * on work instructions, stores job distances and the destination qualifier on a CHE, and cancels
 * its pending or active work assignments.
 */
public class ControlDispatcherPea extends BaseSessionPea implements IControlDispatcher {

	private static final Logger LOGGER = Logger.getLogger(ControlDispatcherPea.class);

	// Holds the event type keys for order abort and order rejection. performDispatch and
	// dispatchPendingWorkAssignment reassign it before acknowledging open events on a redispatched
	// WI or drive instruction, so its value is only meaningful inside those calls.
	private List<Long>                  _srvEvntTypeListRejectAbrt;
	// Holds the dispatch error event type key. It is reassigned just before the dispatch error
	// events on the UFV of a dispatched WI are acknowledged, and only when the CHE kind matches.
	private List<Long>                  _srvEvntTypeListDspt;
	// Holds the single event type key acknowledged on dispatch: the unplanned-discharge WI event
	// in dispatchPendingWorkAssignment, or the transfer zone decker failure in
	// handleServiceEventsForMaintenanceRequests.
	private List<Long>                  _srvEvntTypeListToAcknowledgeOnDisp;
	public static final String          DID_NOT_PRODUCE_ANY_JOB_STEP_PROJECTIONS_FOR = "Did not produce any job step projections for ";
	// Set by init from the eciServiceInvoker bean or through its setter. enqueueCancelRequest
	// passes every queued WA cancellation through this invoker, so it must be set before any
	// cancel request is queued.
	private IEciServiceInvoker _eciServiceInvoker;
	// Injected through setWaMovePurposeResolver. It resolves the WA purpose for automated CHEs
	// when a batch dispatch gets a null or UNKNOWN purpose, and for every drive instruction
	// dispatch and pre-dispatch, so it must be set before those paths run.
	private IWaMovePurposeResolver _waMovePurposeResolver;
	// Either injected or filled lazily from the autoCompositeDispatchValidator bean by
	// setDefaultCompositeDispatchValidatorIfNeeded the first time a dispatch validation runs.
	private IDispatchValidator _compositeDispatchValidator;

	// Wires the ECI service invoker from the portal application context. The move purpose resolver
	// and the validator are not set here and come from their setters or the lazy lookup.
	public void init() {
		setEciServiceInvoker((IEciServiceInvoker)PortalApplicationContext.getBean("eciServiceInvoker"));
	}

	// Creates and dispatches a WA without WIs for an automated yard crane or auto shuttle, named
	// by the caller's command identifier. An automated yard crane gets ASC_UNORDERED and an auto
	// shuttle gets AHT_UNORDERED. Any other CHE raises ECI_WRONG_CHE_KIND before a WA is created.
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
			throw BizViolation.create(ControlPropertyKeys.ECI_WRONG_CHE_KIND, null, "wrong cheKind for unordered move for " + inChe);
		}
		WorkAssignment workAssignment = getWorkAssignmentManager().createWorkAssignment(inChe, waMovePurpose);
		workAssignment.setWorkassignmentIdentifier(inCommandIdentifier);

		// The dispatch time is stamped on the CHE before the events are registered. The DSPT event
		// reads it back through getCheTimeDispatch, while the SUMA event takes its own new Date.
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
		// Saves and flushes the new WA before returning, so queries made later in the same call or
		// by the caller can find it.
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
		// A null dispatch time falls back to now. The chosen time is stamped on the QC, and in the
		// presumed-unit branch it is also passed to the batch dispatch, which stamps it again.
		Date dispatchTime = (inDispatchTime == null) ? ArgoUtils.timeNow() : inDispatchTime;
		WorkInstruction wi;

		// Without a presumed unit, a QC WA is reused or created with no WI attached. The order of
		// preference is the pending companion of the WA last dispatched for this transaction, then
		// the earliest pending QC_MOVE WA of this QC, then a new WA.
		if (inPresumedUnitId == null) {
			// No presumed unit: retrieve existing PNDG WA, if any.
			wi = null;
			// This lookup returns null when no transaction id is given, no DSPT event matches, the
			// matched WA is already complete, or loading it fails.
			WorkAssignment mostRecentDispatchForTransaction = getMostRecentDispatchedWaForTransactionId(inQc.getCheShortName(), inTransactionId);
			if (mostRecentDispatchForTransaction == null) {
				List<WorkAssignment> pendingWas = getControlFinder().findWorkAssignmentForChe(
						inQc,
						new WaStatusEnum[] { WaStatusEnum.PENDING_DISPATCH },
						WaMovePurposeEnum.QC_MOVE);
				// Sort has the earliest (by JSP start time) first.
				Collections.sort(pendingWas, new QcWaComparator());
				// After sorting, index 0 holds the WA whose first projection starts earliest, and
				// WAs without a start time sort last. For example, start times null, 10:05 and
				// 10:00 sort as 10:00, 10:05, null.
				if (!pendingWas.isEmpty()) {
					workAssignment = pendingWas.get(0);
				}
			} else {
				// The transaction already has a dispatched WA, so the search looks among that WA's
				// scheduled companions for one still pending dispatch. If none is found, a new WA
				// is created below.
				workAssignment = findPendingQcCompanionWa(mostRecentDispatchForTransaction.getWorkassignmentGkey());
			}

			if (workAssignment == null) {
				//No companion WA... Create a new WA.
				workAssignment = getWorkAssignmentManager().createWorkAssignment(inQc, WaMovePurposeEnum.QC_MOVE);
			} else {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("Dispatching the existing " + ControlUtils.describeWa(workAssignment) + ", prev. Status " + workAssignment.getWorkassignmentStatusEnum().getName());
				}
				// Only a reused WA, which both lookups prove to be PENDING_DISPATCH, is advanced
				// here. A newly created WA keeps whatever status createWorkAssignment gave it.
				getControlManager().advanceWorkAssignmentStatus(workAssignment, WaStatusEnum.PENDING_DISPATCH, WaStatusEnum.UNKNOWN);
			}

			// Set the dispatch time and register the dispatch event.
			inQc.setCheTimeDispatch(dispatchTime);
			// The event records the capture reference, transaction id and original position.
			// getMostRecentDispatchedWaForTransactionId finds this event again when the same
			// transaction id comes back.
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
			// The presumed unit id must match exactly one UFV. Zero rows raise
			// REFERENCED_ENTITY_NOT_FOUND and two or more raise
			// DISPATCH_VALIDATE__INVARIANT_VIOLATION.
			QueryResult results = getUnitFinder().doUfvQuery(inPresumedUnitId, 1, false);
			if (results == null || results.getTotalResultCount() == 0) {
				throw BizViolation.create(ArgoPropertyKeys.REFERENCED_ENTITY_NOT_FOUND, null , "presumed UFV", inPresumedUnitId);
			}
			if (results.getTotalResultCount() > 1) {
				throw BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE__INVARIANT_VIOLATION, null,
					"More than one UFV found with presumed id " + inPresumedUnitId );
			}

			// Reads the primary key of the single result row, loads the UFV from it, and takes its
			// yard visit for the thread's yard.
			Serializable ufvGkey = (Serializable) results.getValue(0, results.getPrimaryKeyField());
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
			UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());

			// Test for WI with Move Kind = Vessel Load.  Or shift onboard
			List<WiMoveKindEnum> wiMoveKindEnumList = Arrays.asList(WiMoveKindEnum.VeslLoad, WiMoveKindEnum.ShiftOnBoard);
			// Takes the unit's last WI of kind vessel load or shift on board. The checks below
			// reject a missing WI, or one of any other kind, with BizFailure rather than
			// BizViolation.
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
			// This assertion only runs when assertions are enabled. The WI position becomes the
			// destination of the single unit assignment built next.
			assert position.isVesselPosition();

			CheAssignment assignment = new CheAssignment(inQc.getCheGkey(),
					 Arrays.asList( new CheUnitAssignment(uyv.getUyvGkey(), position)), WaMovePurposeEnum.QC_MOVE);
			// If a QC move exists for this WI, its QC WA gkey is passed on, so the batch dispatch
			// reuses that WA instead of creating a new one.
			QcMove move = getQcMoveManager().findQcMoveByWorkInstruction(wi.getWiGkey());
			Long qcWaGkey = (move != null) ? move.getQcmoveQcWorkAssignmentGkey() : null;
			workAssignment = dispatch(assignment.getCheUnitAssignmentList(), assignment.getCheGKey(), assignment.getWaMovePurpose(), qcWaGkey,
										inUnitCaptureRef, inOrigLocPosition, dispatchTime);
		}

		// Either branch can end with no WA. The batch dispatch returns null when a soft validation
		// error makes it give up, and that case is turned into a BizFailure here.
		if (workAssignment == null) {
			throw BizFailure.create("Could not dispatch QC WA for " + inQc);
		}
		if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("ControlDispatcherPea.dispatchQcAssignment(%s,%s,%s,%s) generated %s with %s", inQc, inUnitCaptureRef,
				inPresumedUnitId, inQcOrderIdentifier, workAssignment.describeWa(), wi == null ? "no WI" : wi.describeWi()));
		// A non-null QC order identifier replaces the WA identifier and is saved. The final flush
		// runs whether or not an identifier was given.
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

		// Returns the first pending companion in the iteration order of the gkey set. A gkey that
		// hydrates to null is skipped, and null is returned when no companion is pending.
		Set<Long> companionWas = ControlUtils.findScheduledQcCompanionWaGkeys(inQcWaGkey);
		for (Long waGkey : companionWas) {
			WorkAssignment wa = WorkAssignment.hydrate(waGkey);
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

			// The start time comes from whichever projection the set iterator returns first, and
			// an empty set counts as no start time.
			Set<JobStepProjection> jsps1 = inWa1.getWorkassignmentJobStepProjections();
			Set<JobStepProjection> jsps2 = inWa2.getWorkassignmentJobStepProjections();
			Date startTime1 = jsps1.isEmpty() ? null : jsps1.iterator().next().getStartTime();
			Date startTime2 = jsps2.isEmpty() ? null : jsps2.iterator().next().getStartTime();

			// When both start times are missing, gkey order keeps the sort deterministic. For
			// example, gkeys 7 and 12 put 7 first.
			if (startTime1 == null && startTime2 == null) {
				return inWa1.getWorkassignmentGkey().compareTo(inWa2.getWorkassignmentGkey());
			}
			if (startTime1 != null && startTime2 != null) {
				return startTime1.compareTo(startTime2);
			}
			// When exactly one WA has a start time, that WA sorts ahead of the one without.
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

		// Without a transaction id no event query is made.
		if (inTransactionId == null) {
			return null;
		}

		// Finds the newest DSPT event for this QC name and transaction id. The descending
		// timestamp order and the one-row limit make results.get(0) the latest.
		DomainQuery dq = QueryUtils.createDomainQuery("EcEvent")
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "DSPT"))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, inQcName))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TRANSACTION_ID, inTransactionId))
				//Sort latest First
				.addDqOrdering(Ordering.desc(ArgoField.ECEVENT_TIMESTAMP));
		dq.setDqMaxResults(1);
		List<EcEvent> results = _hibernateApi.findEntitiesByDomainQuery(dq);
		if (results.isEmpty()) {
			return null;
		}

		// Any exception while loading the WA counts as no match, the same as a missing WA or one
		// that is no longer incomplete.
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
		// Null, a null list or an empty list only logs a warning and returns an immutable empty
		// list.
		if (inCollection == null || inCollection.getCheAssignmentList() == null || inCollection.getCheAssignmentList().isEmpty()) {
			LOGGER.warn("ControlDispatcherPea.dispatch() called with empty CheAssignmentCollection");
			return Collections.emptyList();
		}
		List<WorkAssignment> workAssignments = new ArrayList<>(inCollection.getCheAssignmentList().size());
		// Each assignment is dispatched on its own, and a null result is still added. The output
		// therefore has one entry per input, in input order; for example, three inputs give three
		// entries even if the second was abandoned.
		for (CheAssignment assignment : inCollection.getCheAssignmentList()) {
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
		// Wraps the destination and type into a drive assignment with no related WI and no work
		// queue gkey.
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
		// Reuses a drive instruction for this CHE, destination and type, or creates one. It then
		// copies the related WI and work queue gkeys from the assignment onto it before
		// dispatching.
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
		// The purpose is resolved from the CHE and the drive instruction. The instruction's
		// previous WA is kept only so the log line below can name it.
		WaMovePurposeEnum waMovePurposeEnum = _waMovePurposeResolver.resolveWaMovePurposeForAutomatedChe(inChe, inDriveInstruction);
		WorkAssignment oldWorkAssignment = inDriveInstruction.getDiWorkAssignment();
		// A new WA is created on every call, even when the drive instruction already pointed at
		// one. The instruction is then repointed and flushed before the DSPT event is registered.
		WorkAssignment workAssignment = getWorkAssignmentManager().createWorkAssignment(inChe, waMovePurposeEnum);
		inDriveInstruction.setDiWorkAssignment(workAssignment);
		_hibernateApi.saveOrUpdate(inDriveInstruction);
		_hibernateApi.flush();
		inChe.setCheTimeDispatch(new Date());
		getControlManager().registerEcEvent("DSPT",
				inChe.getCheTimeDispatch(),
				workAssignment,
				inChe.getCheLastKnownLocPos());

		// Distance from the CHE's last known position to the DI position
		Long distanceOfJob = getDistanceBetween(null, inChe, inChe.getCheLastKnownLocPos(), inDriveInstruction.getDiPosition());
		// A drive move has no approach leg, so the distance to start is 0 and the job distance
		// runs from the last known position to the drive position. A null last known position
		// gives a job distance of 0.
		updateCheDispatchFields(inChe, 0L, distanceOfJob, inDriveInstruction.getDiPosition().getPosLocType());


		StringBuilder sb = new StringBuilder("Dispatched a new ");
		sb.append(ControlUtils.describeWaInclWi(workAssignment));
		if (oldWorkAssignment != null) {
			sb.append(" : old WA that was set on this DI > ");
			sb.append(oldWorkAssignment.describeWa());
		}
		LOGGER.info(sb.toString());

		// Job step projections are built here only when the new WA's purpose is ITV_DELIVER. Other
		// drive WAs are logged and skipped by createOrUpdateJspOnDispatch.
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
		// Passes no existing WA gkey and the current time, so performDispatch creates a new WA.
		// The capture reference and original position only affect the DSPT event.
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
		// The gkeys arrive as strings and are parsed with Long.valueOf, so a non-numeric value
		// throws NumberFormatException before anything changes.
		Che che = (Che)hydrate(Che.class, Long.valueOf(inCheGKey));

		WorkInstruction wi = (WorkInstruction)hydrate(WorkInstruction.class, Long.valueOf(inWiGKey));

		// If the Che is an ASC, then construct assignment for manual dispatch and dispatch as usual
		final WorkAssignment wa;
		// For an ASC, the destination is resolved for cross-block UTR moves. Other CHEs first have
		// any twin-carry intent cleared on the WI and its companion, then dispatch to the WI's
		// to-position.
		if (che.isAutomatedYardCrane()) {
			wa = manuallyDispatchAsc(che, wi);
		} else {
			deTwinForCarryIfNecessary(wi);
			wa = dispatch(inCheGKey, wi);
		}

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
		// If no twin companion is found, nothing changes, not even the intended-carry flag on this
		// WI.
		if (twinWi != null) {
			String msg = String.format("Twins %s and %s will be marked for single-carry", inWi.describeWi(), twinWi.describeWi());
			LogUtils.forceLogAtInfo(LOGGER, msg);
			inWi.updateWiTwinIntendedCarry(false);
			twinWi.updateWiTwinIntendedCarry(false);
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
		// Uses a new message collector, so the informational message from auto truck de-twinning
		// is not returned to the caller of this overload.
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
			// Vessel or rail discharge WIs are dispatched together to their to-positions. For
			// other move kinds, auto trucks and all remaining CHEs each decide whether both WIs
			// are sent or only one.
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

		// Only automated RTG or RMG cranes are refused when the WI already has an ITV WA. Other
		// automated yard cranes continue with the same WI.
		if (inChe.isAutomatedYardCrane() && (inChe.getCheKindEnum() == CheKindEnum.RTG || inChe.getCheKindEnum() == CheKindEnum.RMG) &&
				inWorkInstruction.getWiItvWorkAssignment() != null) {
			throw BizViolation.create(ControlPropertyKeys.DISPATCH_AUTOMATED_CRANE_CANNOT_USE_CARRY_WI, null,
					inChe.toString(), inWorkInstruction.toString());
		}

		// For a UTR WI whose from and to positions lie in different ASC blocks, the validator may
		// replace the to-position with the outbound destination it found.
		LocPosition ascDestinationPos = getDestinationPosForAscWi(inWorkInstruction);

		CheUnitAssignment aUnitAssignment = new CheUnitAssignment(inWorkInstruction.getWiUyv().getUyvGkey(), ascDestinationPos);
		// Builds one unit assignment for the WI's yard visit and sends it through the normal
		// single CheAssignment dispatch path.
		CheAssignment aCheAssignment = new CheAssignment(inChe.getCheGkey(), Collections.singletonList(aUnitAssignment));

		return dispatch(aCheAssignment);
	}

	/**
	 * Creates a twin CheAssignment for the two work instructions and sends it for dispatch.
	 * The destination of each assignment is resolved by getDestinationPosForAscWi().
	 * @param inChe the twin-capable automated yard crane
	 * @param inWorkInstruction1 first work instruction
	 * @param inWorkInstruction2 second work instruction
	 * @return the work assignment, or null if the CHE is not a twin-capable automated yard crane
	 */
	private WorkAssignment manuallyDispatchAsc(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction1, @NotNull WorkInstruction inWorkInstruction2) throws BizViolation {
		// A crane that is not twin-capable gets null and nothing is created, so the caller does
		// not mark any WA as manual.
		if (!inChe.isTwinCapableAutomatedYardCrane())
		{
			LOGGER.error("Ignoring attempt of manual twin dispatch to AYC " + inChe.getCheShortName());
			return null;
		}

		// Each WI resolves its own destination before anything is dispatched, so a failed
		// validation on the second WI still throws before the first is sent.
		LocPosition ascDestinationPos1 = getDestinationPosForAscWi(inWorkInstruction1);
		LocPosition ascDestinationPos2 = getDestinationPosForAscWi(inWorkInstruction2);

		CheUnitAssignment aUnitAssignment1 = new CheUnitAssignment(inWorkInstruction1.getWiUyv().getUyvGkey(), ascDestinationPos1);
		CheUnitAssignment aUnitAssignment2 = new CheUnitAssignment(inWorkInstruction2.getWiUyv().getUyvGkey(), ascDestinationPos2);

		CheAssignment aCheAssignment = new CheAssignment(inChe.getCheGkey(), Arrays.asList(aUnitAssignment1, aUnitAssignment2));
		return dispatch(aCheAssignment);
	}

	private static LocPosition getDestinationPosForAscWi(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {
		LocPosition fromPosition = inWorkInstruction.getWiFromPosition();
		LocPosition toPosition = inWorkInstruction.getWiToPosition();
		LocPosition ascDestinationPos = toPosition;

		// Only a UTR WI whose from and to positions are not in the same ASC block needs a
		// validated destination. Every other WI keeps its to-position.
		if (ControlUtils.isUtrWorkInstruction(inWorkInstruction) &&
				!ControlUtils.doPositionsBelongToSameAscBlock(fromPosition, toPosition)) {
			// With decoupled truck operation the validator checks for a chassis in the transfer
			// zone; otherwise a coupled UTR must be there. A false result throws
			// MANUAL_DISPATCH_FAILED carrying the validator's audit message.
			IAscMoveValidator validator = (IAscMoveValidator) Roastery.getBean("dispatcherAscMoveValidator");
			IAscMoveValidationResult validationResult;
			if (ArgoXpsUtils.isDecoupledTruckOperation()) {
				validationResult = validator.isChassisInTransferZoneToCollect(inWorkInstruction);
			} else {
				validationResult = validator.isCoupledUtrInTransferZoneToCollect(inWorkInstruction);
			}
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
		// Parses the gkey, loads the WI through the Hibernate API and hands it to the WI overload.
		WorkInstruction wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, Long.valueOf(inWiGKey));
		return dispatch(inCheGKey, wi);
	}

	@Override
	@Nullable
	public WorkAssignment dispatch(@NotNull String inCheGKey, @NotNull WorkInstruction inWi) throws BizViolation {
		// The destination is the WI's current to-position. The list holds a single assignment, so
		// any yard crane twin link on the resulting WI is cleared later.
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

		// The two unit assignments keep the argument order. The batch dispatch links them as yard
		// crane twins only when the CHE is a twin-capable automated yard crane.
		CheUnitAssignment aUnitAssignment1 = new CheUnitAssignment(inWi1.getWiUyv().getUyvGkey(),inWi1.getWiToPosition());
		CheUnitAssignment aUnitAssignment2 = new CheUnitAssignment(inWi2.getWiUyv().getUyvGkey(),inWi2.getWiToPosition());
		CheAssignment aCheAssignment = new CheAssignment(inCheGKey, Arrays.asList(aUnitAssignment1, aUnitAssignment2));
		return dispatch(aCheAssignment); // will handle twin successful or not
	}

	@Override
	@Nullable
	public WorkAssignment dispatch(@NotNull List<CheUnitAssignment> inCheUnitAssignmentList, @NotNull Serializable inCheGkey, @NotNull WaMovePurposeEnum inWaMovePurposeEnum) throws BizViolation
	{
		return dispatch(inCheUnitAssignmentList, inCheGkey, inWaMovePurposeEnum, null);
	}

	@Override
	public WorkAssignment dispatch(@NotNull List<CheUnitAssignment> inCheUnitAssignmentList, @NotNull Serializable inCheGkey, @NotNull WaMovePurposeEnum inWaMovePurposeEnum,
	                               @Nullable Serializable inWorkAssignmentGkey, boolean inShouldConsiderTwinDoorDirections) throws BizViolation {
		// Uses the current time, no capture reference and no original position, and passes the
		// twin door direction flag through to decking refinement.
		return dispatch(inCheUnitAssignmentList, inCheGkey, inWaMovePurposeEnum, inWorkAssignmentGkey, null, null, ArgoUtils.timeNow(), inShouldConsiderTwinDoorDirections);
	}
	
	@Override
	public WorkAssignment dispatch(@NotNull List<CheUnitAssignment> inCheUnitAssignmentList, @NotNull Serializable inCheGkey, @NotNull WaMovePurposeEnum inWaMovePurposeEnum,
								   @Nullable Serializable inWorkAssignmentGkey) throws BizViolation {
		// Same as the overload above, but twin door directions are always considered.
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
		// Loads the CHE and stamps the dispatch time first, so everything recorded later,
		// including the DSPT event in performDispatch and the move history times, reads this
		// value.
		Che che = (Che) _persister.loadEntity("Che", inCheGkey);
		che.setCheTimeDispatch(inDispatchTime);
		List<WorkInstruction> workInstructions = new ArrayList<>();

		WorkAssignment workAssignment = null;
		// A gkey with no WA behind it only logs a warning. Dispatch continues with a null WA, and
		// performDispatch then creates a new one.
		if (inWorkAssignmentGkey != null) {
			workAssignment = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, inWorkAssignmentGkey);
			if (workAssignment == null) {
				LOGGER.warn("Could not find work assignment by the gkey [" + inWorkAssignmentGkey + "]");
			}
		}

		// Twin pairing happens before the loop, so the findOrCreate calls during decking
		// refinement see the two WIs already linked as yard crane twin companions.
		if (che.isTwinCapableAutomatedYardCrane() && inCheUnitAssignmentList.size() == 2) {	// pair the two WIs as twin lift companions
			WorkInstruction wi = getControlManager().findOrCreateWIForCheUnitAssignment(inCheUnitAssignmentList.get(0), che);
			WorkInstruction twinWi =getControlManager().findOrCreateWIForCheUnitAssignment(inCheUnitAssignmentList.get(1), che);
			WorkInstruction.setAsYcTwinLiftCompanions(wi, twinWi);

			if (WaMovePurposeEnum.SPLIT_INTRASTACK.equals(inWaMovePurposeEnum)) {
				LOGGER.debug("Created twin SPLIT_INTRASTACK Wi " + wi.describeWi() + " " + twinWi.describeWi() + " for twin outbound moves");
			}
		}

		// index starts at 1 in the loop, so index == 1 marks the first unit assignment and any
		// later one is treated as a second twin.
		int index = 0;
		for (CheUnitAssignment unitAssignment : inCheUnitAssignmentList) {

			++index;
			// Before the WI is found or created, a second assignment may have its redecking
			// preference set to NONE by refineRedeckingPreferenceForSecondTwin.
			WorkInstruction wi = performDeckingRefinement(che, unitAssignment, index == 1, inShouldConsiderTwiDoorDirections);
			// After the WI lookup, a second assignment has its transfer zone redecking preference
			// overwritten with its redeck preference. The first assignment is left as it was.
			setTzRedeckingPreferenceForSecondAssignment(unitAssignment, index == 1);

			// A batch of one clears any yard crane twin companion the WI still carries, and
			// flushes right away.
			resetTwinLiftWiFieldsIfNotTwinLiftAscMove(inCheUnitAssignmentList, wi);

			try {
				// Validation returns a soft violation or throws a hard one. A soft transfer-type
				// conflict is rethrown. Any other soft violation stops the whole batch with null,
				// even though earlier WIs have already been found or created and flushed.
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
				// Every thrown violation, including a rethrown transfer-type conflict, is recorded
				// as a dispatch-error service event for this CHE, unit and WI, and then
				// propagates.
				String reason = ControlUtils.getReasonForDispatchValidationErrors(bv.getLocalizedMessage(), wi, workAssignment);
				ControlUtils.recordServiceEventForDispatchErrors(che.getCheGkey().toString(), wi.getWiUfv().getUfvGkey(), wi.getWiGkey(), reason);
				throw bv;
			}

			// A null or UNKNOWN purpose is resolved from the first WI of the batch, and later WIs
			// reuse it. Resolution runs again only if the resolver itself returned null or
			// UNKNOWN.
			if(inWaMovePurposeEnum == null || WaMovePurposeEnum.UNKNOWN.equals(inWaMovePurposeEnum)) {
				inWaMovePurposeEnum = _waMovePurposeResolver.resolveWaMovePurposeForAutomatedChe(che, wi); // this method will resolve the purpose for us
			}

			// Update the door direction of the WI if necessary, based on the WI's move purpose.
			updateDoorDirectionForAscMovesIfNecessary(wi, inWaMovePurposeEnum);
			//update the work queue for ASC moves if necessary
			updateWorkQueueForAscMovesIfNecessary(wi, inWaMovePurposeEnum);

			// Adds the WI to the dispatch list and flushes, so lookups in the next iteration see
			// this WI's changes.
			includeWorkInstructionForDispatch(che, wi, workInstructions);
			// May start an ITV swap for the outbound WI. The strategy used depends on whether its
			// related ITV WI belongs to an auto truck.
			swapCandidateWiWithItvWaIfNecessary(che, wi, inWaMovePurposeEnum);
            // Computes the chassis slot for the WI's to-position. This is skipped when the next WI
            // is an auto truck WI, because that slot is set in performDispatch.
            setSlotPositionOnCarriage(wi);

		}

		// With an empty assignment list nothing was collected, and performDispatch returns null
		// without creating a WA.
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
		// Defaults to considering twin door directions during decking refinement.
		return dispatch(inCheUnitAssignmentList, inCheGkey, inWaMovePurposeEnum, inWorkAssignmentGkey, inUnitCaptureRef, inOrigLocPos, inDispatchTime, true);
	}

	/**
	 * Manually dispatches an auto truck to both twin WIs, or only to one of them when they cannot be executed
	 * together.
	 */
	private WorkAssignment manuallyDispatchAutoTruckToOneOrBothWis(@NotNull Che inChe, @NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2, @NotNull MessageCollector inMc) throws BizViolation {
		// The picker may de-twin the WIs and keep only one. The unit assignments are built from
		// each UFV's yard visit for the thread yard, pointing at the WI's to-position.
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
		// If the door directions are infeasible, the pair is de-twinned and only the
		// lower-sequence WI is sent. For example, sequences 14 and 9 send the second WI, and equal
		// sequences also pick the second argument.
		if (!feasibilityComponent.doTwinsHaveFeasibleDoorDirections()) {
			getControlManager().deTwinWis(Arrays.asList(inWi1, inWi2));

			WorkInstruction firstWiToDispatch = inWi1.getWiSequence() < inWi2.getWiSequence() ? inWi1 : inWi2;
			wisToDispatch.add(firstWiToDispatch);

			inMc.appendMessage(MessageLevel.INFO, ControlPropertyKeys.DETWINNING_WI_FOR_AUTOTRUCK_MANUAL_DISPATCH, null, new Object[]{inWi1.describeWi(), inWi2.describeWi()});
			LOGGER.debug(inWi1.describeWi() + " and " + inWi2.describeWi() + " will be de-twinned due to infeasible door direction ");
			LOGGER.debug("Autotruck twin manual dispatch : dispatching WI with lesser sequence - " + firstWiToDispatch.describeWi());

		} else {
			// For a feasible pair, the twin dispatch order is written to both WIs first, so the
			// TWIN_FIRST check below reads the value just set.
			AutoTruckTwinDispatchOrderComponent dispatchOrder = new AutoTruckTwinDispatchOrderComponent(inWi1, inWi2, inChe);
			dispatchOrder.updateTwinDispatchOrder();

			// When the twins must run separately, only the WI marked TWIN_FIRST is sent. If the
			// first WI does not carry that order, the second argument is sent.
			if (feasibilityComponent.shouldExecuteTwinsSeparately()) {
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
			// Makes one unit assignment per WI, in list order, each pointing at the WI's
			// to-position.
			UnitFacilityVisit ufv = wi.getWiUfv();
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

		// bothUnitAssignment puts the lower-sequence WI first, and with equal sequences the second
		// WI leads. Its first element is the fallback whenever only one WI is sent.
		if (inWi1.getWiSequence() < inWi2.getWiSequence())
		{
			bothUnitAssignment = new CheAssignment(inCheGKey, Arrays.asList(aUnitAssignment1, aUnitAssignment2));
		}
		else
		{
			bothUnitAssignment = new CheAssignment(inCheGKey, Arrays.asList(aUnitAssignment2, aUnitAssignment1));
		}

		// When both WIs start in the same block, both are sent unless the ITV needs a door turn
		// between them. A door turn leaves nothing selected, so the lower-sequence fallback below
		// applies.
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
			// When the WIs start in different blocks, one WI is chosen, either by the
			// must-fetch-direct flags or by drive time.
			Che che = (Che) _persister.loadEntity("Che", inCheGKey);

			IAhtMove ahtMove1 = AgvModelHelper.createAgvMove(inWi1);
			IAhtMove ahtMove2 = AgvModelHelper.createAgvMove(inWi2);

			// Without drive time the WI is chosen by door direction, otherwise by the drive time from the AGV's last known position.
			boolean isDrivetimeConsideredSeparately = shouldConsiderDriveTime(ahtMove1, ahtMove2);

			// Drive time decides only when both moves agree on must-fetch-direct. When they
			// differ, the move that must fetch direct is chosen.
			if (!isDrivetimeConsideredSeparately)
			{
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
				// Drive times run from the AGV's last known bin to each move's origin transfer
				// zone waypoint, in REPOSITIONING state. A missing position, bin or waypoint falls
				// back to the lower-sequence WI.
				LocPosition lastPosition = che.getCheLastKnownLocPos();
				if (lastPosition != null && lastPosition.getPosBin() != null)
				{
					IAhtWaypoint cheWaypoint = AgvModelHelper.createAgvWaypoint(lastPosition.getPosBin());
					IAhtWaypoint wi1Waypoint = AgvModelHelper.getAhtTzWaypointAtOrigin(ahtMove1);
					IAhtWaypoint wi2Waypoint = AgvModelHelper.getAhtTzWaypointAtOrigin(ahtMove2);

					if (wi1Waypoint != null && wi2Waypoint != null)
					{
						AhtWorker worker = new AhtWorker(che.getCheGkey(), che.getCheShortName());

						Double wi1DriveTime = getDriveTimeManager().getDriveTime(worker, cheWaypoint, wi1Waypoint, CheJobStepStateEnum.REPOSITIONING);
						Double wi2DriveTime = getDriveTimeManager().getDriveTime(worker, cheWaypoint, wi2Waypoint, CheJobStepStateEnum.REPOSITIONING);

						// Ties go to the first WI. For example, drive times 42.0 and 42.0 pick WI
						// 1, while 50.0 and 42.0 pick WI 2.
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

		// If nothing was selected above, only the lower-sequence unit assignment is sent.
		if(selectedCheAssignment == null) {
			selectedCheAssignment = new CheAssignment(inCheGKey, Arrays.asList(bothUnitAssignment.getCheUnitAssignmentList().get(0)));
		}
		// Dispatches with no capture reference and no original position, so the batch dispatch
		// uses the current time.
		return dispatch(selectedCheAssignment, null, null);
	}

	// Message keys of soft validation errors. A violation with one of these keys and nothing
	// chained after it is returned to the caller instead of thrown. The static block further down
	// adds the three keys when the class loads.
	private static final List<PropertyKey>    SOFT_DV_ERRORS          = new ArrayList<PropertyKey>();

	/**
	 * Checks whether the ahtmove requires to consider drive time or not, with respect to the current solution.
	 * If both needs to consider direct / not, then consider drivetime. If Move1 considers drivetime and Move2 does not consider drivetime, then don't consider drivetime.
	 * If MoveN does not consider drivetime and MoveN+1 considers drive time then don't consider drive time.
	 * @param inAhtMove1
	 * @param inAhtMove2
	 */
	private boolean shouldConsiderDriveTime(IAhtMove inAhtMove1, IAhtMove inAhtMove2) {
		// True when both must-fetch-direct flags are equal and false when they differ. For
		// example, (false, false) and (true, true) give true, while (true, false) gives false.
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
		// Looked up from Roastery on every call, as are the other bean getters in this class; only
		// the three injected helpers are kept in fields.
		return (IDriveTimeManager) Roastery.getBean("pbEnabledEciDriveTimeManager");

	}

	protected IAgvSchedulerDbHelper getAgvSchedulerDbHelper() {
		return (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
	}


	@Nullable
	private WorkInstruction performDeckingRefinementForSecondTwin(Che inChe, CheUnitAssignment inUnitAssignment,
	                                                              WorkInstruction inWorkInstruction) throws BizViolation {
		// Called after decking the first twin of an ASH found no solution. Completed WIs are
		// included when looking for the pair, so the retry can use the other twin even if it is
		// done.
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
		// Twins to the same block are not retried and null is returned, which makes the pending
		// dispatch stop with an empty result.
		if (!inWorkInstruction.getWiToPosition().isSameBlock(pairedWi.getWiToPosition())) {
			// Twins are scheduled for different blocks, so decking refinement has to run again for the second twin
			CheUnitAssignment pairedUnitAssignment = new CheUnitAssignment(pairedWi.getWiUyv().getUyvGkey(),
					pairedWi.getWiToPosition(), inUnitAssignment.getPreferableTransferType());

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Twins are to different blocks. Retry decking refinement using second twin " +
						pairedUnitAssignment.describeUnitAssignment());
			}
			// The retry decks the paired unit as a first assignment, so its redecking preference
			// is not reset to NONE.
			try {
				wi = performDeckingRefinement(inChe, pairedUnitAssignment, true);
			} catch (BizViolation bv) {
				// For an ASH without a solution for the first twin, clear the decking of both twins
				if (bv.getMessageKey().equals(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND_FOR_FIRST_TWIN) &&
						inChe.isCheOfKind(CheKindEnum.ASH)) {
					// A second no-solution failure for an ASH clears the decking of both twins for
					// redecking and returns null. Any other violation propagates unchanged.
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
		// Of the soft keys, this is the one the batch dispatch still rethrows instead of quietly
		// giving up.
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
		// Only a batch of one whose WI still names a yard crane twin companion is cleared. The
		// flush makes the cleared link visible to the validations that follow.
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
		// Flushes after each addition, so pending changes to the WI are written before the next
		// unit assignment is processed.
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
		// The redecking preference is adjusted before the WI lookup, so
		// findOrCreateWIForCheUnitAssignment sees the adjusted value on the assignment.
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
		// Considers twin door directions by default.
		return performDeckingRefinement(inChe, inUnitAssignment, inIsFirstAssignment, true);
	}

	/**
	 * Sets {@code TransferZoneRedeckingPreference} of a second assignment from its redeck preference
	 *
	 * @param inUnitAssignment  the unit assignment for second assignment
	 * @param inIsFirstAssignment  If it's the first assignment or not
	 */
	protected void setTzRedeckingPreferenceForSecondAssignment(@NotNull CheUnitAssignment inUnitAssignment, boolean inIsFirstAssignment) {
		// The first assignment is left unchanged. A later one has its transfer zone preference
		// overwritten with whatever redeck preference it holds.
		TransferZoneRedeckingPreference redeckingPreference = inUnitAssignment.getRedeckPreference();
		if (!inIsFirstAssignment) {
			inUnitAssignment.setTransferZoneRedeckingPreference(redeckingPreference);
		}
	}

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
		// The composite validator runs its registered checks and may chain several violations
		// through getNextViolation.
		bv = _compositeDispatchValidator.validateDispatch(validatorContext, inChe, inWorkInstruction,inWorkAssignment);
		if (bv != null) {
			// A violation is soft only if its key is in SOFT_DV_ERRORS and nothing is chained
			// after it. For example, a lone unallocated-range violation is returned, but the same
			// key followed by another violation is thrown.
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

	// Only QCs are exempt. Every other kind, including a null kind, is validated.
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

		// An empty WI list returns null without creating a WA or registering any event.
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

			// Fills the dispatch fields and move history first. ITV CHEs then link each WI through
			// its ITV WA field, and other CHEs through the CHE WA field.
			for (WorkInstruction wi : inWorkInstructions) {
				updateWorkInstructionDispatchFields(wi, inChe, inWaMovePurposeEnum);
				if (inChe.isItv()) {
					wi.updateWiItvWorkAssignment(inWorkAssignment);
				} else {
					wi.updateWiCheWorkAssignment(inWorkAssignment);
				}
			}

			// For auto trucks, each WI is passed on, but only ITV_RECEIVE WAs that start at a
			// transfer zone get a truck slot written on the outbound WI.
			if (inChe.isAutoTruck()) {
				for (WorkInstruction wi : inWorkInstructions) {
					setAutoTruckPosOnCheForOutboundWi(inWorkAssignment, wi);
				}
			}

			// One DSPT event covers all WIs. Without an original position, the CHE's last known
			// position is used.
			getControlManager().registerEcEvent("DSPT", inChe.getCheTimeDispatch(), inChe, inWorkInstructions, inUnitCaptureRef,
					inLocPosition != null ? inLocPosition : inChe.getCheLastKnownLocPos());

			// Distances come from the first WI's move history when they are already stored, and
			// are computed otherwise.
			updateCheDispatchFields(inChe, inWorkInstructions);

			// Acknowledge the abort/reject and dispatch error service events still pending for the redispatched entities
			WorkInstruction wi = inWorkInstructions.get(0);
			_srvEvntTypeListRejectAbrt = Arrays.asList(new Long[]{EventType.resolveIEventType(EventEnum.CHE_ORDER_ABORT).getEvnttypeGkey(), EventType.resolveIEventType(EventEnum.CHE_ORDER_REJECTION).getEvnttypeGkey()});
			acknowledgeServiceEventOnReDispatch(wi.getEntityName(), wi.getPrimaryKey(), _srvEvntTypeListRejectAbrt);

			UnitFacilityVisit ufv = wi.getWiUfv();
			_srvEvntTypeListDspt = Arrays.asList(new Long[]{EventType.resolveIEventType(EventEnum.CHE_DISPATCH_ERROR).getEvnttypeGkey()});
			acknowledgeServiceEventOnReDispatch(inChe, ufv.getEntityName(), ufv.getPrimaryKey(), _srvEvntTypeListDspt);

			LOGGER.debug("Updating job step estimates for " + inWorkAssignment.describeWa() + " at the dispatch stage");
			_hibernateApi.flush(); // Flushing to ensure the JSP queries see the updated WI state

			// Builds projections only for ITV_DELIVER WAs; any other purpose returns an empty
			// collection.
			createOrUpdateJspOnDispatch(inWorkAssignment);

			// For a non-ITV dispatch, the active ITV WA of the first WI's related ITV WI, if one
			// is found, is rescheduled after another flush.
			WorkAssignment relatedWA;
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
		// Only ITV_DELIVER WAs get projections at dispatch. Every other purpose returns an empty
		// collection and waits for the WA to be accepted, as the log line states.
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
		// Each unacknowledged event of the listed types on this entity is acknowledged with the
		// same note. When none is found, nothing is written, not even the log line.
		List<Event> events = getServicesFinder().findUnacknowledgedEventByRelatedEntity(inRelatedEntityCls,
				inRelatedEntityGkey, inEventTypeGkeys);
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
				// An event is acknowledged only when the CHE it was applied to has the same kind
				// as the dispatched CHE; for example, a dispatch error raised on an AGV stays open
				// when an ASC is dispatched. The summary log line is written either way.
				Che primaryChe = Che.hydrate(primaryCheGkey);
				if (primaryChe.getCheKind().equals(inChe.getCheKind())) {
					event.updateEventAcknowledged("Via Dispatcher");
				} else {
					LOGGER.info("Service event not acknowledged as the che kind of the primary che is not the same as dispatched");
				}
			}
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
		// Same as the redispatch variant without the CHE kind check. It returns early when nothing
		// is open, so the log line appears only when events were acknowledged.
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
		_hibernateApi.flush();
		// Runs last, after the flush, and clears the laden-dispatch request on every WI the CHE
		// carries, so attemptLadenItvDispatch, which needs that flag, ignores them.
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
		// Handles a drive WA that already exists: no new WA is created, and the DSPT event uses
		// the dispatch time the caller stamped on the CHE.
		getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, null, WaStatusEnum.UNKNOWN);
		getControlManager().registerEcEvent("DSPT", inChe.getCheTimeDispatch(),inWorkAssignment,inChe.getCheLastKnownLocPos());

		// Update the dispatch fields with the distance from the last known position to the drive destination
		Long distanceOfJob = getDistanceBetween(null, inChe, inChe.getCheLastKnownLocPos(), inDriveInstruction.getDiPosition());
		// Uses the same distance rule as a direct drive dispatch: 0 to start, and the job distance
		// from the last known position to the drive position.
		updateCheDispatchFields(inChe, 0l, distanceOfJob, inDriveInstruction.getDiPosition().getPosLocType());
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

		// Loads the CHE by entity name and reuses the drive-assignment dispatch, which creates a
		// new WA for the drive instruction.
		Che che = (Che) _persister.loadEntity(Che.class.getSimpleName(), inCheGkey);
		return dispatchDriveInstruction(che, inCheDriveAssignment);
	}

	/**
	 * Dispatches a pending {@code WorkAssignment}. An empty result is returned if the WA is not found.
	 *
	 * @param inWorkAssignmentGkey - the {@code WorkAssignment} being dispatched.
	 */
	@Override
	@NotNull
	public DispatchResult dispatch(@NotNull Serializable inWorkAssignmentGkey) throws BizViolation {
		// A missing WA gives an empty DispatchResult rather than an exception, and extractWa turns
		// that into null.
		WorkAssignment wa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, inWorkAssignmentGkey);
		if (wa == null) {
			return new DispatchResult();
		}
		return dispatchPendingWorkAssignmentAndReturnDr(wa);
	}

	@Override
	@Nullable
	public WorkAssignment dispatchPendingWorkAssignment(@NotNull WorkAssignment inWorkAssignment) throws BizViolation {
		// Returns the WA rehydrated from the result's gkey, or null when dispatch stopped early or
		// the result has no WA.
		DispatchResult dr = dispatchPendingWorkAssignmentAndReturnDr(inWorkAssignment);
		HibernateApi.getInstance().flush();
		return extractWa(dr);
	}

	@Override
	@NotNull
	public DispatchResult dispatchPendingWorkAssignmentAndReturnDr(@NotNull WorkAssignment inWorkAssignment) throws BizViolation {
		DispatchResult dr;
		TransferZoneRedeckingPreference preference = TransferZoneRedeckingPreference.REFINE;
		Che che = inWorkAssignment.getWorkassignmentChe();
		// REFINE is the default. An AGV ITV_RECEIVE WA that is the new or old WA of an accepted
		// swap is dispatched with NONE instead.
		if (WaMovePurposeEnum.ITV_RECEIVE.equals(inWorkAssignment.getWorkassignmentMovePurposeEnum())
				&& CheKindEnum.AGV.equals(che.getCheKindEnum())) {
			// No redecking for an AGV receive WA with an accepted swap
			CheSwap swap = getControlFinder().findActiveSwapForFromOrToNewWa(inWorkAssignment.getWorkassignmentGkey());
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

	/**
	 * Dispatches a pending work assignment to its CHE.
	 *
	 * For a WOWI assignment the drive instruction is dispatched. Otherwise each WI is decked, saved and validated;
	 * a validation failure returns a result carrying the violation's message key. After all WIs pass, their dispatch
	 * fields are updated and the WA status is advanced.
	 */
	@NotNull
	DispatchResult dispatchPendingWorkAssignment(@NotNull WorkAssignment inWorkAssignment, TransferZoneRedeckingPreference inTransferZoneRedeckingPreference) throws BizViolation {

		// A WA that is not pending dispatch only produces a warning, and dispatch continues.
		if (inWorkAssignment.getWorkassignmentStatusEnum() != WaStatusEnum.PENDING_DISPATCH) {
			LOGGER.warn("expected " + WaStatusEnum.PENDING_DISPATCH.getName() + ", saw "
							+ inWorkAssignment.getWorkassignmentStatusEnum().getName() + " during pending-dispatch of "
							+ inWorkAssignment.describeWa());
		}

		Che che = inWorkAssignment.getWorkassignmentChe();
		// The dispatch time is set to now here, so the DSPT event and move history times written
		// later use this instant.
		che.setCheTimeDispatch(new Date());
		boolean hasWorkInstructions = false;
		List<WorkInstruction> workInstructions = null;
		boolean hasDriveInstruction = false;
		DriveInstruction driveInstruction = null;
		// A WOWI WA looks for its drive instruction and any other WA for its WIs. Finding neither
		// throws DISPATCH_WORK_ASSIGNMENT_HAS_NEITHER_WORK_INSTRUCTIONS_NOR_DRIVE_INSTRUCTION with
		// the CHE's short name.
		if(inWorkAssignment.isWorkAssignmentWowi()) {
			driveInstruction = getControlFinder().findDriveInstructionForWorkAssignment(inWorkAssignment);
			if(driveInstruction != null) {
				hasDriveInstruction = true;
			}
		} else {
			workInstructions = getControlFinder().findWisForWaOrWaChe(inWorkAssignment);
			if(workInstructions != null && !workInstructions.isEmpty()) {
				hasWorkInstructions = true;
			}
		}
		if (!hasWorkInstructions && !hasDriveInstruction) {
			throw BizViolation.create(ControlPropertyKeys.DISPATCH_WORK_ASSIGNMENT_HAS_NEITHER_WORK_INSTRUCTIONS_NOR_DRIVE_INSTRUCTION, null, inWorkAssignment.getWorkassignmentChe().getCheShortName());
		}

		// The abort and rejection keys are set before branching because both the WI branch and the
		// drive instruction branch acknowledge those events.
		_srvEvntTypeListRejectAbrt = Arrays.asList(EventType
                                .resolveIEventType(EventEnum.CHE_ORDER_ABORT).getEvnttypeGkey(),
                        EventType.resolveIEventType(EventEnum.CHE_ORDER_REJECTION).getEvnttypeGkey()
                );

		if(hasWorkInstructions) {
			List<WorkInstruction> dispatchedWorkInstructions = new ArrayList<WorkInstruction>();
			int index = 0;
			for (WorkInstruction workInstruction : workInstructions) {
				// Each WI is decked again from a new unit assignment. It carries the WI's current
				// to-position, the transfer type derived from the UFV's yard stowage type, and the
				// caller's redecking preference.
				CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(workInstruction.getWiUyv().getUyvGkey(), workInstruction.getWiToPosition()
						, getQueueServerClassFor(workInstruction.getWiUyv().getUyvUfv().getUfvYardStowageType()));
                cheUnitAssignment.setTransferZoneRedeckingPreference(inTransferZoneRedeckingPreference);
				WorkInstruction wi = null;
                ++index;
                try {
                    // index == 1 marks the first WI. For an ASH, a no-solution failure on the
                    // first twin retries with the paired WI; any other failure, or a non-ASH CHE,
                    // propagates.
                    wi = performDeckingRefinement(che, cheUnitAssignment, index==1);
					setTzRedeckingPreferenceForSecondAssignment(cheUnitAssignment, (index==1));
                } catch (BizViolation bv){
                    if(!bv.getMessageKey().equals(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND_FOR_FIRST_TWIN) || !che.isCheOfKind(CheKindEnum.ASH)) {
                        throw bv;
                    }
					wi = performDeckingRefinementForSecondTwin(che, cheUnitAssignment, workInstruction);
                }
				// A null WI stops the dispatch with an empty result, for example when twins to the
				// same block could not be decked. WIs already handled keep the changes saved for
				// them.
				if (wi == null) {
					LOGGER.warn("Unable to dispatch " + workInstruction.describeWi() + " to " + che);
					return new DispatchResult();
				}
				// Saves and flushes the refined WI before validation, so the validators read its
				// current state.
				_hibernateApi.save(wi);
				_hibernateApi.flush();

				try {
					// A soft violation returns a result carrying its message key and leaves the WA
					// unadvanced. A hard violation writes its text to the WA, records a
					// dispatch-error event and propagates.
					BizViolation bv = performDispatchValidations(che, wi, inWorkAssignment);
					if (bv != null) {
						LOGGER.warn("Unable to dispatch " + workInstruction.describeWi() + ": " + bv.getLocalizedMessage());
						return new DispatchResult(inWorkAssignment.getWorkassignmentGkey(), bv.getMessageKey(), che.getCheKindEnum(), null);
					}
				} catch (BizViolation bv) {
					inWorkAssignment.setWorkassignmentErrorDetails(bv.getLocalizedMessage());
					String reason = ControlUtils.getReasonForDispatchValidationErrors(bv.getLocalizedMessage(), wi, inWorkAssignment);
					ControlUtils.recordServiceEventForDispatchErrors(che.getCheGkey().toString(),wi.getWiUfv().getUfvGkey(),wi.getWiGkey(), reason);
                    throw bv;
				}

				// Projections are refreshed for each WI in turn, but only when the WA's purpose is
				// ITV_DELIVER.
				createOrUpdateJspOnDispatch(inWorkAssignment);

				includeWorkInstructionForDispatch(che, wi, dispatchedWorkInstructions);


                // For each WI this closes its abort and rejection events, the dispatch-error
                // events on its UFV when the CHE kind matches, and its unplanned-discharge event.
                acknowledgeServiceEventOnReDispatch(wi.getEntityName(), wi.getPrimaryKey(), _srvEvntTypeListRejectAbrt);
                UnitFacilityVisit ufv = wi.getWiUfv();
                _srvEvntTypeListDspt = Arrays.asList(EventType
						.resolveIEventType(EventEnum.CHE_DISPATCH_ERROR).getEvnttypeGkey());
                acknowledgeServiceEventOnReDispatch(che, ufv.getEntityName(), ufv.getPrimaryKey(), _srvEvntTypeListDspt);

				_srvEvntTypeListToAcknowledgeOnDisp = Arrays.asList(EventType
						.resolveIEventType(EventEnum.WI_CREATED_FOR_UNPLANNED_DISCH).getEvnttypeGkey());
				acknowledgeServiceEventOnDispatch(wi.getEntityName(), wi.getPrimaryKey(), _srvEvntTypeListToAcknowledgeOnDisp);
			}
			// Dispatch fields are written only after every WI has been decked and validated. Auto
			// trucks also get the outbound truck slot for ITV_RECEIVE WAs.
			for(WorkInstruction wi : workInstructions) {
				updateWorkInstructionDispatchFields(wi, che, inWorkAssignment.getWorkassignmentMovePurposeEnum());
				if (che.isAutoTruck()) {
					setAutoTruckPosOnCheForOutboundWi(inWorkAssignment, wi);
				}
			}
            // Advances the WA status, registers one DSPT event for all WIs, updates the CHE
            // distances, flushes, and clears laden-dispatch requests on the CHE's carried WIs.
            advanceWaStatusAndRegisterDispatch(workInstructions, inWorkAssignment);
		} else {
			// In the drive instruction branch, status, event, distances and projections are
			// handled together, and then abort and rejection events on the drive instruction are
			// closed.
			performDispatchPendingWaForDriveDirection(che, driveInstruction, inWorkAssignment);
            acknowledgeServiceEventOnReDispatch(driveInstruction.getEntityName(), driveInstruction.getPrimaryKey(), _srvEvntTypeListRejectAbrt);
		}

		// A successful result carries the WA gkey and the CHE kind, with no message key.
		return new DispatchResult(inWorkAssignment.getWorkassignmentGkey(), null, che.getCheKindEnum(), null);
	}

	
	
	@Override
    public void rejectDispatch(@NotNull WorkAssignment inWorkAssignment, String inReason) throws BizViolation {
		// A null reason leaves any error text already on the WA in place.
		if (inReason != null) {
			inWorkAssignment.setWorkassignmentErrorDetails(inReason);
		}
		getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, null, WaStatusEnum.REJECTED);

        Che che = inWorkAssignment.getWorkassignmentChe();

        // Records a rejection event for each WI or drive instruction of the WA, through a recorder
        // that checks for duplicates first.
        List<IJobStepModelInstruction> assignedInstructions = getControlFinder()
                .findJobStepModelInstructionsForWorkAssignment(inWorkAssignment);

        if (!assignedInstructions.isEmpty()) {

            for(IJobStepModelInstruction instruction : assignedInstructions){
                if (instruction instanceof WorkInstruction) {
                    WorkInstruction wi = (WorkInstruction) instruction;
                    String unitId = wi.getFieldString(ControlCompoundField.WI_UYV_UFV_UNIT_ID);
                    String reason = getReasonForAbortOrReject("Reject "+ che.getCheShortName() + ";" ,inReason, che.getCheShortName(), unitId, wi, inWorkAssignment);
                    InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(che, wi, EventType.resolveIEventType(EventEnum.CHE_ORDER_REJECTION), reason);
                }
                else if (instruction instanceof DriveInstruction) {
                    DriveInstruction di = (DriveInstruction) instruction;
                    String reason = getReasonForAbortOrReject("Reject "+ che.getCheShortName() + ";" ,inReason, che.getCheShortName(), null, di, inWorkAssignment);
                    InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(che, di, EventType.resolveIEventType(EventEnum.CHE_ORDER_REJECTION), reason);
                }
            }
        }

        // Auto dispatch is suspended for a laden CHE unless it is an ASH still carrying after an
        // aborted receive and a rejected deliver. For example, a laden AGV gives true, while a
        // laden ASH in that state gives false.
        Boolean isCheBeingConsideredLaden = isTheCheLaden(che);
        Boolean isPostPnRAutoShuttle = isCheAutoShuttleAbortedPastPnr(che);
        Boolean setSuspendAutoDispatchFlag = isCheBeingConsideredLaden && !isPostPnRAutoShuttle;
        // Auto dispatch stays suspended for a laden CHE unless it is an auto shuttle aborted past the PnR
        resetCheDispatchFields(che, setSuspendAutoDispatchFlag);

    }

    private String getReasonForAbortOrReject( String inAbortOrReject, String inReason, String inCheShortName, String inUnitId, IJobStepModelInstruction inInstruction,  WorkAssignment inWa) {
        // Builds text such as "Reject X;BLOCK B; For Container U; WQ:Q; WI Seq: 5; Description: r;
        // WA Gkey/Number:9; Move Purpose: P". An instruction of neither type leaves the text
        // "null" in that part.
        String instruction = null;
        if(inInstruction instanceof WorkInstruction) {
            WorkInstruction wi = (WorkInstruction) inInstruction;
            // A WI without a to-position shows N/A as its block name.
            String blockName = wi.getWiToPosition() != null ? wi.getWiToPosition().getBlockName() : "N/A";
            instruction = "BLOCK " + blockName +"; For Container " + inUnitId + "; WQ:" + wi.getWiWorkQueue().getWqName() + "; WI Seq: " + wi.getWiSequence();
        }
        else if(inInstruction instanceof DriveInstruction) {
            instruction = " DriveInstruction to position:" + ((DriveInstruction) inInstruction).getDiPosition();
        }
        return inAbortOrReject + instruction + "; Description: "+ inReason + "; WA Gkey/Number:" + inWa.getPrimaryKey()  + "; Move Purpose: "  + inWa.getWorkassignmentMovePurposeEnum().getName();

	}

    @Override
    @Nullable
    public WorkAssignment dispatchItvPrepositioningToBufferFor(@NotNull WorkAssignment inPendingWorkAssignment) throws BizViolation {
        // Only WAs still pending dispatch and holding at least one WI go further. The first WI
        // decides both eligibility and the destination.
        if (!WaStatusEnum.PENDING_DISPATCH.equals(inPendingWorkAssignment.getWorkassignmentStatusEnum())) {
            LOGGER.warn("Ignoring attempt to preposition ITV for " + inPendingWorkAssignment.describeWa() + " since its status is beyond "
                    + "pending dispatch");
            return null;
        }

        List<WorkInstruction> wis = ControlUtils.listWisForWa(inPendingWorkAssignment);
        if(wis.isEmpty()) {
            LOGGER.warn("Ignoring attempt to preposition ITV for " + inPendingWorkAssignment.describeWa() + " since there are no WIs "
                    + "associated with it");
            return null;
        }

        Che agv = inPendingWorkAssignment.getWorkassignmentChe();
        WorkInstruction wi = wis.get(0);

        // Eligible WAs belong to an AGV whose first WI is a vessel discharge, vessel load or yard
        // move. Anything else skips to the final warning and returns null.
        if (CheKindEnum.AGV.equals(agv.getCheKindEnum()) &&
                (WiMoveKindEnum.VeslDisch.equals(wi.getWiMoveKind()) ||
                        WiMoveKindEnum.VeslLoad.equals(wi.getWiMoveKind()) ||
                        WiMoveKindEnum.YardMove.equals(wi.getWiMoveKind()))) {

            //Parking order is already dispatched for this AGV
            if (inPendingWorkAssignment.getWorkassignmentErrorDetails() != null) {
                LOGGER.debug("Ignoring attempt to reposition ITV [" + inPendingWorkAssignment.getWorkassignmentChe() + "] for WorkAssignment [" + inPendingWorkAssignment.describeWa() +
                        "] since an attempt to reposition is alredy done for this ITV in PB");
                return null;
            }

            // A receive WA prepositions near the WI's origin and any other WA near its
            // destination. A destination without a bin skips straight to the failure warning.
            LocPosition destPos = WaMovePurposeEnum.ITV_RECEIVE.equals(inPendingWorkAssignment.getWorkassignmentMovePurposeEnum()) ? wi.getWiFromPosition() : wi.getWiToPosition();
            if (destPos.getPosBin() != null) {
                IAhtWaypoint dest = null;
                // A yard destination uses the waypoint of its bin. A vessel destination uses the
                // QC waypoint of the current work queue at the WI's point of work.
                if (destPos.isYardPosition()) {
                    dest = AgvModelHelper.createAgvWaypoint(destPos.getPosBin());
                } else if (destPos.isVesselPosition()) {
                    PointOfWork pow = wi.getWiWorkQueue().getWqPowViaWorkShift();
                    WorkQueue currentWq = getWorkFinder().findCurrentWorkQueueForPOW(pow);
                    dest = AgvModelHelper.getQcWaypoint(currentWq);
                }

                // Only ASC or Quay waypoints are served. Light-traffic parallel buffer ranges near
                // them are queried, and the keys of their records are collected, skipping records
                // without a key.
                if (dest != null && (dest.getAgvWaypointType().isMatching(ZoneType.ZONE_TYPES.get("ASC")) || dest.getAgvWaypointType().isMatching(ZoneType.ZONE_TYPES.get("Quay")))) {
                    List<String> metafields = Arrays.asList("KEY");
                    IParallelBufferDataProvider pbDataProvider = getParallelBufferDataProvider();
                    List<Map<String, Object>> pbRecords = pbDataProvider.findParallelBufferRange(dest, metafields, null, Arrays.asList(QueueingModel.TrafficRegime.LIGHT));
                    List<Serializable> pbKeys = new ArrayList<>();
                    for (Map<String, Object> pbRecord : pbRecords) {
                        Serializable key = (Serializable) pbRecord.get("KEY");
                        if (key != null) {
                            pbKeys.add(key);
                        }
                    }

                    LocPosition prePosition = null;
                    if (!pbKeys.isEmpty()) {
                        // The parking decker picks a position among those buffer keys, or returns
                        // null.
                        prePosition = getControlManager().findParkingSolution(agv.getPrimaryKey(), pbKeys);
                    }

                    if (prePosition != null) {
                        WorkAssignment parkingWorkAssignment = null;

                        try {
                            // The parking WA is pre-dispatched and dispatched straight away, and
                            // the delayed WA's projections are then rescheduled.
                            parkingWorkAssignment = preDispatchDrivingMove(new CheDriveAssignment(prePosition, DriveInstructionTypeEnum.REPOSITION), agv.getPrimaryKey(), ArgoUtils.timeNow());
                            if (parkingWorkAssignment != null) {
                                dispatchPendingWorkAssignment(parkingWorkAssignment);
                                HibernateApi.getInstance().flush();

                                getJobStepManager().rescheduleJobStepProjection(inPendingWorkAssignment);

                                // The log reason names the work queue for a Quay waypoint and the
                                // transfer point for an ASC waypoint.
                                String repoReason = dest.getAgvWaypointType().isMatching(ZoneType.ZONE_TYPES.get("Quay")) ?
                                        ("parallel buffers are not allocated yet for WQ[" + wi.getWiWorkQueue().getWqName() + "]") :
                                        ("of the congestion at TP[" + dest.getNameKey() + "]");
                                LOGGER.info("Dispatched parking order " + parkingWorkAssignment.describeWa() + " to location[" +
                                        prePosition.getPosSlot() + "] to preposition for pending order " + inPendingWorkAssignment.describeWa() +
                                        " that has been delayed because " + repoReason);
                                // The returned parking WA is marked with this fixed error-details
                                // text.
                                parkingWorkAssignment.setWorkassignmentErrorDetails("Preposition for delayed WA");
                                return parkingWorkAssignment;
                            }
                        } catch (BizViolation inBizViolation) {
                            LOGGER.warn("Failed dispatch of the prepositioning of " + ControlUtils.describeChe(agv) + " to location: " +
                                    prePosition.getPosSlot(), inBizViolation);
                            // A failure after the parking WA was created cancels that WA. The
                            // failure is logged, and the method falls through to the warning and
                            // returns null.
                            if (parkingWorkAssignment != null) {
                                cancelDispatch(parkingWorkAssignment, "failed AGV prepositioning nearby congested TZ", new Date());
                            }
                        }
                    }
                }
            }
            LOGGER.warn("Failed to find available parallel buffer to preposition ITV for " + inPendingWorkAssignment.describeWa());
            return null;
        }

        LOGGER.warn("Ignoring attempt to preposition ITV for " + inPendingWorkAssignment.describeWa() + " since it is not eligible to route "
                + "through parallel buffers");
        return null;
    }

    /**
     * Same as {@link #preDispatchItvRepositioningToNearbyBufferFor(Che, boolean)} with the AGV's current location checked.
     */
    @Override
    @Nullable
    public WorkAssignment preDispatchItvRepositioningToNearbyBufferFor(@NotNull Che inItv) throws BizViolation {
        // Checks the AGV's current location during the parking search.
        return preDispatchItvRepositioningToNearbyBufferFor(inItv, true);
    }

	/**
	 * This method tries to find a pb spot for AGV and does predispatchWA taking AGV to pb spot that is nearby.
	 */
	@Override
	@Nullable
	public WorkAssignment preDispatchItvRepositioningToNearbyBufferFor(@NotNull Che inItv, boolean inCheckAgvCurrentLocation) throws BizViolation {
		// Only an AGV with a known last bin qualifies. Any other case, no parking position or no
		// WA ends with the warning and null.
		if (CheKindEnum.AGV.equals(inItv.getCheKindEnum())
				&& inItv.getCheLastKnownLocPos() != null
				&& inItv.getCheLastKnownLocPos().getPosBin() != null) {
			//find the nearest parallel buffer
			LocPosition pbPos = findParallelBufferParkingLocation(inItv, inCheckAgvCurrentLocation);
			if (pbPos != null) {
				WorkAssignment parkingWorkAssignment = preDispatchDrivingMove(new CheDriveAssignment(pbPos, DriveInstructionTypeEnum.REPOSITION), inItv.getPrimaryKey(), ArgoUtils.timeNow());
				if (parkingWorkAssignment != null) {
					LOGGER.info("Pre-dispatched parking order " + parkingWorkAssignment.describeWa() + " to location[" +
							pbPos.getPosSlot() + "] to reposition " + "AGV[" + inItv.getCheShortName() + " in job step state[" +  inItv.getCheJobStepStateEnum().getName());
					return parkingWorkAssignment;
				}
			}
		}
		LOGGER.warn("Failed to pre-dispatch a reposition  move to a parallel buffer slot for CHE[" + inItv.getCheShortName() + "]");
		return null;
	}


	/**
	 * Finds a parking location for the ITV in a transfer zone of the same association group as its last known bin.
	 */
	@Override
	public LocPosition findParkingLocationInNearbyTz(@NotNull Che inItv, boolean inCheckAgvCurrentLocation) throws BizViolation {
	 	LocPosition locPosition = inItv.getCheLastKnownLocPos();
		//If the AGV has no location, no parking
		if(null == locPosition || locPosition.getPosBin() == null){
			LOGGER.warn("Cannot find parking location for ITV, last known position is null for " + inItv.getCheShortName());
			return null;
		}
		
		// The level 2 ancestor of the current bin is taken as the block, and transfer zones in its
		// association group become the parking candidates.
		AbstractBin tzBlockBin = locPosition.getPosBin().findAncestorBinAtLevel(2L);
		List<Serializable> nearbyTzList = TransferZoneAssociation.findNearbyTransferZonesInSameGroup(tzBlockBin);
		
		if (nearbyTzList.isEmpty()){
			LOGGER.debug("Cannot find parking location for ITV, no nearby TZ found in the same TZ "
					+ "association group as the last known bin for:" + inItv.getCheShortName());
			return null;
		}
		
		// The check-current-location flag is passed to the parking decker exactly as given.
		IOptionalProperties properties = new BasicOptionalProperties();
		properties.setOptionalProperty("checkCurrentLocation", inCheckAgvCurrentLocation);
		
		return getControlManager().findParkingSolution(inItv.getCheGkey(), nearbyTzList, properties);
	}

    @Override
    public LocPosition findParallelBufferParkingLocation(@NotNull Che inItv, boolean inCheckAgvCurrentLocation) throws BizViolation {
        // Starts first with light traffic PB slots, then escalates level to medium traffic
        IAhtWaypoint lastPos = AgvModelHelper.createAgvWaypoint(inItv.getCheLastKnownLocPos().getPosBin());
        List<String> metafields = new ArrayList<String>();
        metafields.add("KEY");
        // Unallocated light-traffic slots are tried first, and medium-traffic slots only when none
        // are found. For example, 0 light keys and 3 medium keys pass the 3 medium keys to the
        // decker.
        List<Serializable> pbKeys = findParallelBufferRangeForTraffic(
                lastPos, metafields, IParallelBufferDataProvider.ParallelBufferRangeType.UNALLOCATED, QueueingModel.TrafficRegime.LIGHT);
        if (pbKeys.isEmpty()) {
            pbKeys = findParallelBufferRangeForTraffic(lastPos, metafields,
                    IParallelBufferDataProvider.ParallelBufferRangeType.UNALLOCATED, QueueingModel.TrafficRegime.MEDIUM);
            if (pbKeys.isEmpty()) {
                LOGGER.debug("No PB slots found with criteria unallocated/Light or Medium traffic, return without invoking parking decker.");
                return null;
            }
        }
        IOptionalProperties properties = new BasicOptionalProperties();
        properties.setOptionalProperty("checkCurrentLocation", inCheckAgvCurrentLocation);
        // Mark this as a parallel buffer reposition request.
        properties.setOptionalProperty("isParallelBufferRepositionRequest", true);
        return getControlManager().findParkingSolution(inItv.getCheGkey(), pbKeys, properties);
    }

    protected List<Serializable> findParallelBufferRangeForTraffic(@NotNull IAhtWaypoint inAgvWaypoint, @Nullable List<String> inPbMetafieldsRequested,
                                                                   @Nullable IParallelBufferDataProvider.ParallelBufferRangeType inPbRangeType,
                                                                   @Nullable QueueingModel.TrafficRegime inTrafficRegime) {

        List<Serializable> pbKeys = new ArrayList<Serializable>();
        IParallelBufferDataProvider pbDataProvider = ControlDispatcherPea.getParallelBufferDataProvider();
        // Queries the given traffic regime and keeps only non-null KEY values, in record order.
        List<Map<String, Object>> pbRecords = pbDataProvider.findParallelBufferRange(
                inAgvWaypoint,
                inPbMetafieldsRequested,
                IParallelBufferDataProvider.ParallelBufferRangeType.UNALLOCATED, Arrays.asList(inTrafficRegime));
        for (Map<String, Object> pbRecord : pbRecords) {
            Serializable key = (Serializable) pbRecord.get("KEY");
            if (key != null) {
                pbKeys.add(key);
            }
        }

        return pbKeys;
    }

    @Override
    public void requestDispatchCancel(@NotNull WorkAssignment inWorkAssignment, String inReason) throws BizViolation {
        // The WA status decides the path: asking for a cancellation, marking the WA rejected here,
        // or doing nothing.
        WaStatusEnum waStatus = inWorkAssignment.getWorkassignmentStatusEnum();
        // Case 1 of 3: WA is already ACCEPTED, SENDING or SENT, so the cancellation has to be requested
        if (WaStatusEnum.ACCEPTED == waStatus || waStatus == WaStatusEnum.SENDING || waStatus == WaStatusEnum.SENT) {
            LOGGER.info("Requesting cancellation of " + inWorkAssignment.describeWa() + ": " + inReason);
            inWorkAssignment.setWorkassignmentErrorDetails(inReason);
            getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, null, WaStatusEnum.PENDING_REJECTION);
        }
        // Case 2 of 3, WA not yet sent, so we just mark it REJECTED here and cancel its drive instruction
        else if (waStatus == WaStatusEnum.UNKNOWN || waStatus == WaStatusEnum.PENDING_DISPATCH) {
            LOGGER.info("Marking cancelled " + inWorkAssignment.describeWa() + ": " + inReason);
            inWorkAssignment.setWorkassignmentErrorDetails(inReason);
            getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, null, WaStatusEnum.REJECTED);
            // Only the not-yet-sent case cancels the drive instruction within this method.
            getControlManager().cancelDriveInstruction(inWorkAssignment);
        }
        else {
            // Case 3 of 3: all other WA statuses are ignored
            LOGGER.info("Not requesting cancellation of " + inWorkAssignment.describeWa() + "(" + inReason +
                    ") because its status (" + inWorkAssignment.getWorkassignmentStatusEnum() + ") does not require that");
        }
    }

    /**
     * Unconditionally mark WA as rejected without consulting the AGV.
     * If the WA was past PENDING_DISPATCH, the CHE dispatch fields will be reset.
     * Dispatched WIs are rolled back if safe and the drive instruction is cancelled.
     */
    @Override
    public void cancelDispatch(@NotNull WorkAssignment inWorkAssignment, String inReason, @NotNull Date inCancelTime) throws BizViolation {
        // The status is read before the update to REJECTED, because the CHE reset decision below
        // depends on the earlier status.
        WaStatusEnum previousWaStaus = inWorkAssignment.getWorkassignmentStatusEnum();
        if (inReason != null) {
            inWorkAssignment.setWorkassignmentErrorDetails(inReason);
        }
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, null, WaStatusEnum.REJECTED);

        Che che = inWorkAssignment.getWorkassignmentChe();
        // For active work assignment, reset the dispatch fields of the CHE.
        if (previousWaStaus != null && !WaStatusEnum.PENDING_DISPATCH.equals(previousWaStaus)) {
            // Suspend auto dispatch in cases where laden remains after explicit cancel
            boolean suspendAutoDispatch = !ControlUtils.isAscWaCancelledDueToDelayedAgv(inReason) && isTheCheLaden(che);
            // A laden CHE has auto dispatch suspended unless the reason marks an ASC WA cancelled
            // for a delayed AGV. A WA cancelled while still pending dispatch leaves the CHE's
            // fields untouched.
            resetCheDispatchFields(che, suspendAutoDispatch);
        }

        // Reverts any WI that was previously un-assigned/dispatched to original state.
        List<WorkInstruction> wisToReset = ControlUtils.listWisForWaAbortRejectOrCancel(inWorkAssignment);

        // WIs of the WA are reverted where the control manager's rollback allows it. The drive
        // instruction is then cancelled and an ABCN event is recorded at the given cancel time.
        getControlManager().rollBackDispatchedWisIfSafe(che, wisToReset);
        getControlManager().cancelDriveInstruction(inWorkAssignment);

        getControlManager().registerEcEvent("ABCN", inCancelTime, inWorkAssignment, che.getCheLastKnownLocPos());
    }

    @Override
    public void abortDispatch(@NotNull WorkAssignment inWorkAssignment, @Nullable WaAbortTypeEnum inAbortTypeEnum, @Nullable String inReason)
            throws BizViolation {

        // The abort type is stored even when it is null, replacing any earlier value.
        inWorkAssignment.setWorkassignmentAbortTypeEnum(inAbortTypeEnum);
        if (inReason != null)
            inWorkAssignment.setWorkassignmentErrorDetails(inReason);
        getControlManager().advanceWorkAssignmentStatus(inWorkAssignment, null, WaStatusEnum.ABORTED);

        Che che = inWorkAssignment.getWorkassignmentChe();
        List<IJobStepModelInstruction> assignedInstructions = getControlFinder().findJobStepModelInstructionsForWorkAssignment(inWorkAssignment);

        //To publish CHE_ORDER_ABORT event for each assigned instruction with appropriate reason.
        String reason = null;
        // An abort event is recorded for each WI or drive instruction. The WI text starts with
        // "Abort on " and the drive instruction text with "Abort by" followed by the CHE name.
        if (!assignedInstructions.isEmpty()) {
            for (IJobStepModelInstruction instruction : assignedInstructions) {
                if (instruction instanceof WorkInstruction) {
                    WorkInstruction wi = (WorkInstruction) instruction;
                    String unitId = wi.getFieldString(ControlCompoundField.WI_UYV_UFV_UNIT_ID);
                    reason = getReasonForAbortOrReject("Abort on ", inReason, che.getCheShortName(), unitId, wi, inWorkAssignment);
                    InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(che, wi, EventType.resolveIEventType(EventEnum.CHE_ORDER_ABORT), reason);
                } else if (instruction instanceof DriveInstruction) {
                    DriveInstruction di = (DriveInstruction) instruction;
                    reason = getReasonForAbortOrReject("Abort by " + che.getCheShortName() + ";", inReason, che.getCheShortName(), null, di, inWorkAssignment);
                    InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(che, di, EventType.resolveIEventType(EventEnum.CHE_ORDER_ABORT), reason);
                }
            }
        }
        // An abort does not set the suspend-auto-dispatch flag, unlike a rejection or cancellation
        // of a laden CHE.
        resetCheDispatchFields(che, false);
    }

    @Override
    public void cancelAscMoveIfNeeded(@NotNull WorkAssignment inAhtWa, List<WorkInstruction> inAhtWis, @NotNull String inReason) throws BizViolation {
        // For each AGV WI, the transfer WI is the one before it while the container is neither
        // carried nor carry- or put-complete, and the one after it otherwise.
        for (WorkInstruction ahtWi : inAhtWis) {
            // Check to see if we have a transfer WI that might have an ASC moving.
            WorkInstruction potentialTransferWi = (!ahtWi.isBeingCarried() && !ahtWi.isCarryOrPutComplete()) ?
                    ahtWi.getPreviousWorkInstruction() :
                    ahtWi.getNextWorkInstruction();

            if (potentialTransferWi != null && potentialTransferWi.getWiPosition() != null) {
                WorkAssignment ascWa = potentialTransferWi.getWiCheWorkAssignment();
                boolean isAsyncTp = potentialTransferWi.getWiPosition().isAsynchronousTp();
                boolean shouldCancelAsc = false;
                WorkAssignment newAhtWa = null;

                // If N4 initiated then check that we cancel only if there is no other AGV pre-dispatched
                Che newAht = ahtWi.getWiIntendedChe();
                Che inAht = inAhtWa.getWorkassignmentChe();
                // When ControlUtils reports an ITV cancel in progress for this WI and the WI's
                // intended CHE differs from this WA's CHE, a pending receive WA on that other CHE
                // spares the ASC move.
                if (newAht != null && !newAht.equals(inAht) && ControlUtils.isN4InitiatedItvCancelInProgress(ahtWi)) {
                    newAhtWa = getControlFinder().findFirstPendingWorkAssignmentForChe(
                            newAht, WaMovePurposeEnum.ITV_RECEIVE
                    );
                }

                if (newAhtWa != null) {
                    // Another AGV is already pre-dispatched, so leave the ASC move as it is
                    LOGGER.info("Not requesting cancel for " + potentialTransferWi.describeWiInclDispatchStateInfo() +
                            " since another AGV was pre-dispatched " + newAhtWa.describeWa());
                } else if (isAsyncTp) {
                    // Moves to an asynchronous TP are not cancelled
                    LOGGER.debug("Not requesting cancel for " + potentialTransferWi.describeWiInclDispatchStateInfo() +
                            " to async TP although " + inReason);
                } else if (potentialTransferWi.isCarryOrPutComplete()) {
                    // Does not make sense to cancel a crane finish! You cannot pick the container back.
                    LOGGER.debug("Not requesting cancel for " + potentialTransferWi.describeWiInclDispatchStateInfo() +
                            " although " + inReason);
                } else if (potentialTransferWi.isBeingCarried()) {
                    // A carried container is only cancelled for an opportunistic ITV cancel
                    if (ControlUtils.isOpportunisticItvCancelInProgress(ahtWi)) {
                        shouldCancelAsc = true;
                        LOGGER.info("Requesting cancel for " + ascWa.describeWa() +
                                " since no other AGV was pre-dispatched for " + ahtWi.describeWiInclDispatchStateInfo());
                    } else {
                        LOGGER.debug("Not requesting cancel for " + potentialTransferWi.describeWiInclDispatchStateInfo() +
                                " although " + inReason);
                    }
                } else {
                    LOGGER.info("Requesting cancel for " + potentialTransferWi.describeWiInclDispatchStateInfo() + ", " + inReason);
                    shouldCancelAsc = true;
                }

                // Only active WAs of automated yard cranes are cancelled
                if (shouldCancelAsc && ascWa != null && ascWa.getWorkassignmentChe().isAutomatedYardCrane() &&
                        ascWa.hasSomeActiveStatus()) {
                    // For an N4 initiated cancel, note that the laden ASC WA is to be redispatched to another location
                    if (ControlUtils.isN4InitiatedItvCancelInProgress(ahtWi)) {
                        // For that same in-progress cancel, the ASC WA gets the
                        // redispatch-to-another-location message as its error details before the
                        // cancel is queued.
                        String hdAscCancelMessage = ControlUtils.getMessage(ControlPropertyKeys.CANCEL_LADEN_ASC_WA_AND_REDISPATCH_TO_ANOTHER_LOCATION, null);
                        ascWa.setWorkassignmentErrorDetails(hdAscCancelMessage);
                    }
                    // Queues a soft cancel. This point is reached only for automated yard crane
                    // WAs with an active status.
                    enqueueCancelRequest(ascWa, false, inReason);
                }
            } // end if transferWi
        }
    }

    @Override
    public void requestLadenDispOrMakeItvIdle(@NotNull WorkAssignment inPrevWa) throws BizViolation {
        // Delegates entirely to the control manager.
        getControlManager().requestLadenDispOrMakeItvIdle(inPrevWa);
    }

    @Override
    public void requestLadenDispEarly(WorkInstruction inWorkInstruction) {
        // Sets the flag that attemptLadenItvDispatch requires and that a manual dispatchItvIfLaden
        // refuses. The WI is saved but not flushed here.
        inWorkInstruction.setLadenDispatchRequested(true);
        _persister.saveOrUpdateEntity(inWorkInstruction);
    }

    public void unmarkForLadenDispatchWisOnItv(@NotNull Che inItv) {
        // Only WIs that have the flag set are saved, and one flush covers all of them.
        List<WorkInstruction> ladenWis = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inItv);
        if (ladenWis.isEmpty() )
            LOGGER.debug("Found no laden WIs to unmark for laden dispatch of " + inItv);
        for (WorkInstruction wi : ladenWis) {
            if (wi.isLadenDispatchRequested()) {
                wi.setLadenDispatchRequested(false);
                _persister.saveOrUpdateEntity(wi);
                LOGGER.trace("Unmarked for laden dispatch " + wi.describeWi());
            }
        }
        _hibernateApi.flush();
    }

    @Override
    @NotNull
    public WorkAssignment dispatchItvIfLaden(@NotNull WorkAssignment inPrevItvWa, boolean inIsInvokedByCheDispatcher)
            throws BizViolation {

        // Returns null when the result carries no WA gkey.
        DispatchResult dr = dispatchItvIfLadenAndReturnDispatchAction(inPrevItvWa, inIsInvokedByCheDispatcher);
        return extractWa(dr);
    }

    /**
     * Returns a DispatchResult
     */
    @NotNull
    private DispatchResult dispatchItvIfLadenAndReturnDispatchAction(@NotNull WorkAssignment inPrevItvWa, boolean inIsInvokedByCheDispatcher)
            throws BizViolation {

        Che itv = inPrevItvWa.getWorkassignmentChe();
        // A non-ITV CHE throws a BizFailure rather than a BizViolation.
        if (!itv.isItv()) {
            throw BizFailure.create("dispatchItvIfLaden attempted on non-ITV " + itv);
        }

        // Receive candidates come first: the planned twin of a WI already on the previous receive
        // WA. If there is none, the carried WIs are checked for delivery.
        List<WorkInstruction> wiList = selectDispLadenWiCandidatesToReceive(inPrevItvWa);
        if (wiList.isEmpty()) {
            // For auto trucks, repair the ITV dispatch order of linked WIs before looking for WIs to deliver
            if(itv.isAutoTruck()) {
                getControlManager().repairItvDispatchOrderForLinkedWis(inPrevItvWa);
                HibernateApi.getInstance().flush();
            }

            wiList = selectDispLadenWiCandidatesToDeliver(inPrevItvWa.getWorkassignmentChe());
        }

        // A single carried WI flagged for laden dispatch blocks a manual call completely. The
        // background path passes true and goes on.
        for(WorkInstruction wi : wiList)
        {
            // WIs marked for laden dispatch are left to the CheDispatcher
            if(!inIsInvokedByCheDispatcher && wi.isLadenDispatchRequested())
            {
                LOGGER.error("Ignoring attempt to dispatchItvIfLaden " + wi.describeWi() + " by Manual Request, " +
                        "expecting dispatch by CheDispatcher because WI isLadenDispatchRequested=" + wi.isLadenDispatchRequested() + ", prev. " + inPrevItvWa.describeWa());
                return new DispatchResult();
            }
        }

        // An aborted previous WA makes decking avoid the current transfer zone. For example,
        // ABORTED gives AVOID_CURRENT, while COMPLETED gives REFINE.
        boolean prevWAisAborted = WaStatusEnum.ABORTED.equals(inPrevItvWa.getWorkassignmentStatusEnum());

        // If the previous WA is ABORTED, avoid the current transfer zone; otherwise refine it.
        TransferZoneRedeckingPreference tzrp = prevWAisAborted ? TransferZoneRedeckingPreference.AVOID_CURRENT : TransferZoneRedeckingPreference.REFINE;
        DispatchResult dr = dispatchCandidateWisIfItvLaden(itv, wiList, tzrp);
        WorkAssignment inNewItvWa = extractWa(dr);

        // Projections are split between the two WAs only when the previous WA completed. The log
        // line notes when the ITV's suspend flag was ignored.
        if (inNewItvWa != null) {
            // If previous WA is complete, split the job step projections between the previous and the new WA
            if (WaStatusEnum.COMPLETED.equals(inPrevItvWa.getWorkassignmentStatusEnum()))
                getJobStepManager().splitJobStepProjections(inPrevItvWa, inNewItvWa);

            String logMsg = "dispatchItvIfLaden resulted in new "  + inNewItvWa.describeWa() +
                    " with "  + WorkInstruction.listOfWisAsString(wiList, true) +
                    ", prev WA ID " + inPrevItvWa.getPrimaryKey() + (Boolean.TRUE.equals(itv.getCheSuspendAutoDispatch()) ? ", SuspendAutoDispatch=TRUE ignored" : "");
            LOGGER.info(logMsg);
        }
        return dr;
    }

    @Override
    @Nullable
    public WorkAssignment manuallyDispatchLadenItv(@NotNull Che inItv) throws BizViolation {
        StringBuilder reasonForUser = new StringBuilder();
        // A null WA means the reason builder holds the text shown to the user.
        WorkAssignment wa = manuallyDispatchLadenItv(inItv, reasonForUser);
        if (wa == null)
            LOGGER.warn("manuallyDispatchLadenItv message to the user: " + reasonForUser);
        return wa;
    }

    @Override
    @Nullable
    public WorkAssignment manuallyDispatchLadenItv(@NotNull Che inItv, @NotNull StringBuilder inOutReasonForUser)
            throws BizViolation {
        StringBuilder reasonForLog = new StringBuilder();
        inOutReasonForUser.setLength(0); // erase any passed-in text

        // Run complete verification of all conditions up front and then fail accordingly
        if (!inItv.isItv()) {
            LOGGER.warn("manuallyDispatchLadenItv attempted on non-ITV " + inItv);
            inOutReasonForUser.append("wrong type of CHE");
            return null;
        }

        // Any active WA on the ITV blocks the manual laden dispatch.
        List<WorkAssignment> activeWas = getControlFinder().findActiveWAsForChe(inItv);
        if (!activeWas.isEmpty()) {
            LOGGER.warn("manuallyDispatchLadenItv found active WA for " + inItv + ": " + activeWas);
            inOutReasonForUser.append("already has an active WA");
            return null;
        }

        List<WorkInstruction> wiCarriedByItv = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inItv);
        WorkInstruction ladenCompanionWi = null;
        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
        // Walks the carried WIs until one yields candidates. A WI with a previous ITV WA
        // contributes that WA's receive candidates, and a WI without one contributes its planned
        // twin. The WI that produced them is remembered for the user message.
        for (WorkInstruction wi : wiCarriedByItv) {
            WorkAssignment prevItvWa = wi.getWiItvWorkAssignment();
            // Found laden to deliver (forward or return):
            if (prevItvWa != null) {
                wiList = selectDispLadenWiCandidatesToReceive(prevItvWa);
            }

            if (prevItvWa == null) { // just found un-started twin:
                WorkInstruction twinWi = getControlFinder().findScheduledTwinCarryCompanion(wi);
                if (twinWi != null && WiMoveStageEnum.PLANNED.equals(twinWi.getWiMoveStage())) {
                    // Laden mate is planned, dispatch with this laden if allowed
                    wiList.add(twinWi);
                }
            }
            if (!wiList.isEmpty()) {
                ladenCompanionWi = wi;
                break;
            }
        }

        // Runs even when no candidate was found, writing a dispatch order onto a carried pair of
        // WIs.
        updateItvDispatchOrderForManuallyDispatchedTwins(wiCarriedByItv, inItv);

        if (wiList.isEmpty()) {
            // Same checks as dispatchItvIfLaden if cannot get a valid receive WI:
            wiList = selectDispLadenWiCandidatesToDeliver(inItv);
        }
        if (wiList.isEmpty()) {
            LOGGER.warn("manuallyDispatchLadenItv found no WIs carried on " + inItv + " to dispatch");
            inOutReasonForUser.append("found no laden containers");
            return null;
        }

        LOGGER.info("manuallyDispatchLadenItv attempting dispatch of " + inItv + " with " + WorkInstruction.listOfWisAsString(wiList, true));

        // Every candidate must pass the readiness checks. The first failure puts the unit id in
        // front of the user message, plus the laden companion's id when it came from a twin, for
        // example "U2 (twin of laden U1) plan is ...".
        for (WorkInstruction wi : wiList) {
            if (!isWiReadyForLadenDispatch(wi, reasonForLog, inOutReasonForUser)) {
                LOGGER.warn("manuallyDispatchLadenItv could not dispatch " + inItv + ", " + wi.describeWi() + " " + reasonForLog);
                if(ladenCompanionWi == null) {
                    inOutReasonForUser.insert(0, wi.getPrimaryEqId() + " ");
                } else {
                    inOutReasonForUser.insert(0, wi.getPrimaryEqId() + " (twin of laden " + ladenCompanionWi.getPrimaryEqId() + ") ");
                }
                return null;
            }
        }

        // We've verified all conditions, do the actual dispatch, avoiding the current transfer zone:
        DispatchResult dr = dispatchCandidateWisIfItvLaden(inItv, wiList, TransferZoneRedeckingPreference.AVOID_CURRENT);
        WorkAssignment inNewItvWa = extractWa(dr);

        // Marked MANUAL only when a WA came back from the dispatch.
        if (inNewItvWa != null) {
            inNewItvWa.setWorkassignmentDispatchTypeEnum(WaDispatchTypeEnum.MANUAL);
            String logMsg = "manuallyDispatchLadenItv resulted in new " + inNewItvWa.describeWa() +
                    " with "  + WorkInstruction.listOfWisAsString(wiList);
            LOGGER.info(logMsg);
        }
        return inNewItvWa;  // possibly null
    }

    /**
     * Sets the ITV dispatch order of a manually dispatched twin pair; auto trucks use their own twin dispatch order logic.
     */
    private static void updateItvDispatchOrderForManuallyDispatchedTwins(@NotNull List<WorkInstruction> inWiCarriedByItv,
                                                                         @NotNull Che inItv) {
        // Only a carry of exactly two WIs is changed. Auto trucks recompute the order and flush;
        // other ITVs get TWIN_FIRST and TWIN_SECOND in list order, but only if the first WI has no
        // order yet.
        final int twinCount = 2;
        if (inWiCarriedByItv.size() == twinCount) {
            WorkInstruction firstWi = inWiCarriedByItv.get(0);
            WorkInstruction secondWi = inWiCarriedByItv.get(1);
            if (inItv.isAutoTruck()) {
                AutoTruckTwinDispatchOrderComponent dispatchOrderComponent = new AutoTruckTwinDispatchOrderComponent(firstWi, secondWi);
                dispatchOrderComponent.updateTwinDispatchOrder();
                HibernateApi.getInstance().flush();
                return;
            }
            if (firstWi.getWiItvDispatchOrder() == null) {
                firstWi.updateWiItvDispatchOrder(JobExecutionOrderEnum.TWIN_FIRST.convertTo());
                secondWi.updateWiItvDispatchOrder(JobExecutionOrderEnum.TWIN_SECOND.convertTo());
            }
        }
    }

    @Override
    public boolean isLadenDispatchWaitingForXpsToDeckLadenWis(@NotNull Che inItv) {
        List<WorkInstruction> wiCarriedByItv = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inItv);
        // Only the first flagged WI found is examined. The result is true when its to-position
        // reports isEQPC or isFailToDeck.
        for (WorkInstruction wi : wiCarriedByItv) {
            if (wi.isLadenDispatchRequested()) {
                LocPosition position = wi.getWiToPosition();
                return (position != null) && (position.isEQPC() || position.isFailToDeck());
            }
        }
        return false;
    }

    @Override
    public void requestAgvCancelIfAgvDispatched(@Nullable WorkInstruction inAgvWi, @NotNull String inReason) {
        // Each early return means there is nothing to cancel: no WI, no ITV WA, a non-automated
        // CHE, or a WA without an active status.
        if(inAgvWi == null){
            return;
        }
        WorkAssignment agvWa = inAgvWi.getWiItvWorkAssignment();
        if (agvWa == null) {
            LOGGER.info("No AGV WA to cancel upon ASC abort, the following " + inAgvWi.describeWi());
            return;
        }
        if(!agvWa.getWorkassignmentChe().isAutomatedChe()){
            LOGGER.info("No AGV WA to cancel upon ASC abort, " + agvWa.describeWa() + " not for an AGV, " + inAgvWi.describeWi());
            return;
        }
        if(!agvWa.hasSomeActiveStatus()){
            LOGGER.warn("Not canceling AGV " + agvWa.describeWa() + ", Status = " +  agvWa.getWorkassignmentStatusEnum().getName() + " upon ASC abort, AGV WI: " + inAgvWi.describeWi());
            return;
        }
        // Queues a soft cancel for the automated CHE's WA with the caller's reason.
        enqueueCancelRequest(agvWa, false, inReason);
    }

    @Override
    public boolean requestedCancelAndPreDispatchedCheSwap(@NotNull CheSwap inSwap) {
        // Each old WA that is present must be ACCEPTED and hold WIs. A failed check aborts the
        // swap with a reason and returns false before any WA is cancelled or created.
        WorkAssignment fromWa = inSwap.getCswFromCheOldWa();
        List<WorkInstruction> wisOfFromWa = Collections.emptyList();
        if (fromWa != null) {
            // Required statuses set for FromCheWa to be cancelled
            if (fromWa.getWorkassignmentStatusEnum() != WaStatusEnum.ACCEPTED) {
                inSwap.abortSwap("Status != ACCEPTED for FromCheOldWa " + fromWa.describeWa());
                return false;
            }
            wisOfFromWa = ControlUtils.listWisForWa(fromWa);
            if (wisOfFromWa.isEmpty()) {
                inSwap.abortSwap("No WIs on FromCheOldWa " + fromWa.describeWa());
                return false;
            }
        }
        WorkAssignment toWa = inSwap.getCswToCheOldWa();
        List<WorkInstruction> wisOfToWa = Collections.emptyList();
        if (toWa != null) {
            // Required statuses set for ToCheWa to be cancelled:
            if (toWa.getWorkassignmentStatusEnum() != WaStatusEnum.ACCEPTED) {
                inSwap.abortSwap("Status != ACCEPTED for ToCheOldWa " + toWa.describeWa());
                return false;
            }
            wisOfToWa = ControlUtils.listWisForWa(toWa);
            if (wisOfToWa.isEmpty()) {
                inSwap.abortSwap("No WIs on ToCheOldWa " + toWa.describeWa());
                return false;
            }
        }
        // The related WI must still exist, even when both old WAs passed their checks.
        WorkInstruction relatedWi = inSwap.getRelatedWi();
        if (relatedWi == null) {
            inSwap.abortSwap("Related WI has been removed");
            return false;
        }

        try {
            // Pending WAs of both CHEs are cancelled first. With no from-CHE, the swap was started
            // at the ASC, so only the related WI's ITV WA matters: a pending one is cancelled, and
            // any other incomplete status aborts the swap.
            if (inSwap.getCswFromChe() == null) {
                // Presumably an ItvReceive...
                // AGV swap may have requested cancel of it earlier, but it is here when ASC ILMS run:
                WorkAssignment relWiWa = relatedWi.getWiItvWorkAssignment();
                if (relWiWa != null && relWiWa.isWorkAssignmentIncomplete()) {
                    if (relWiWa.getWorkassignmentStatusEnum() != WaStatusEnum.PENDING_DISPATCH) {
                        inSwap.abortSwap("Unexpected ITV WA on ASC-initiated swap: " + relWiWa.describeWa());
                        return false;
                    } else {
                        cancelPendingWaForChe(relWiWa.getWorkassignmentChe(), "Obsoleted by AGV swap at ASC");
                    }
                }
            } else {
                cancelPendingWaForChe(inSwap.getCswFromChe(), "Obsoleted by AGV swap at ASC");
            }
            cancelPendingWaForChe(inSwap.getCswToChe(), "Obsoleted by AGV swap at ASC");
        } catch (BizViolation inBizViolation) {
            // A failed cancellation aborts the swap. Pending WAs cancelled before the failure stay
            // cancelled.
            inSwap.abortSwap("Error cancelling pending WA: " + inBizViolation.getLocalizedMessage());
            return false;
        }

        WorkAssignment newToCheWa;
        // The to-CHE takes over the from-CHE's old WIs with the same purpose, or takes the related
        // WI as ITV_RECEIVE when the swap was started at the ASC. The WIs are not assigned to the
        // new WA at this point.
        if (fromWa != null) {
            // Predispatch new ToCheWa for wisOfFromWa:
            newToCheWa = preDispatchWisToItv(wisOfFromWa, inSwap.getCswToChe(), fromWa.getWorkassignmentMovePurposeEnum(), false);
            LOGGER.info("To request swap for " + inSwap + ", predispatched WIs of \"OldFromWa\" to " + newToCheWa);
        } else {
            // Predispatch new ToCheWa for RelatedWi:
            newToCheWa = preDispatchWisToItv(Collections.singletonList(relatedWi), inSwap.getCswToChe(), WaMovePurposeEnum.ITV_RECEIVE, false);
            LOGGER.info("To request swap for ASC-Initiated " + inSwap + ", predispatched \"RelatedWi\" to " + newToCheWa);
            // TwinTwo receive for ASC swaps maps to AgvRowReceive:
            newToCheWa.updateJobType(CheInstructionTypeEnum.AGV_ROW_RECEIVE);
        }
        inSwap.setCswToCheNewWa(newToCheWa);

        // Predispatch new FromCheWa for wisOfToWa (if Carry Swap):
        if (toWa != null) {
            // In a carry swap the from-CHE takes the to-CHE's old WIs. Without a from-CHE, those
            // WIs lose their intended CHE and preferred transfer fields instead.
            if (inSwap.getCswFromChe() != null) {
                WorkAssignment newFromCheWa = preDispatchWisToItv(wisOfToWa, inSwap.getCswFromChe(), toWa.getWorkassignmentMovePurposeEnum(), false);
                LOGGER.info("To request swap for " + inSwap + ", predispatched WIs of \"OldToWa\" to " + ControlUtils.describeWaInclWi(newFromCheWa));
                inSwap.setCswFromCheNewWa(newFromCheWa);
            } else {
                for (WorkInstruction wi : wisOfToWa) {
                    LOGGER.info("To request swap for ASC-Initiated " + inSwap + ", cleared IntendedChe and PrefTransferField of " + wi.describeWi());
                    wi.updateIntendedChe(null);
                    getControlManager().resetPrefTransferFields(wi);
                }
            }
        }

        // The old WAs are cancelled only after the replacement WAs exist. The swap is then marked
        // REQUESTED and true is returned.
        if (fromWa != null) {
            enqueueCancelRequest(fromWa, false, "AGV swap at ASC");
        }
        if (toWa != null) {
            enqueueCancelRequest(toWa, false, "AGV swap at ASC");
        }

        inSwap.updateStatus(CheSwapStatusEnum.REQUESTED);
        return true;
    }

    @Nullable
    private static WorkAssignment extractWa(DispatchResult inDispatchResult) {
        // Gives null for a null result or one without a WA gkey; otherwise the WA is rehydrated by
        // its gkey.
        return (inDispatchResult == null || inDispatchResult.getWorkassignmentGkey() == null) ? null :
                WorkAssignment.hydrate(inDispatchResult.getWorkassignmentGkey());
    }

    /**
     * Similar to attemptLadenItvDispatch() but does not search for the laden candidate WIs; it dispatches the given candidates
     */
    @NotNull
    private DispatchResult dispatchCandidateWisIfItvLaden(Che inItv, List<WorkInstruction> inCandidateWis,
                                                          TransferZoneRedeckingPreference inTransferZoneRedeckingPreference) throws BizViolation {
        // An active deliver WA on the ITV blocks a second one, and an empty result is returned.
        WorkAssignment activeDeliveryWa = getControlFinder().findActiveWorkAssignmentForChe(inItv, WaMovePurposeEnum.ITV_DELIVER);
        if (activeDeliveryWa != null) {
            LOGGER.warn("dispatchItvIfLaden " + inItv + " resulted in no new WA due to the already active " + ControlUtils.describeWaInclWi(activeDeliveryWa));
            return new DispatchResult();
        }

        // With no candidates, the ITV is set IDLE and an IDLE event is registered instead of
        // dispatching anything.
        if (inCandidateWis.isEmpty()) {
            // Set the Che state to IDLE. Generate the ECEvent.
            getControlManager().advanceCheJobStepState(inItv, (CheJobStepStateEnum) null, CheJobStepStateEnum.IDLE);

            getControlManager().registerEcEvent("IDLE", new Date(), inItv);
            return new DispatchResult();
        }
        // Each candidate is checked. A single WI that is not carried throws, while a twin pair
        // with neither WI carried only logs a warning.
        for (WorkInstruction wi : inCandidateWis) {
            validateMoveStageForLadenDispatch(wi);
        }

        // Reuses a pending WA of the ITV for these WIs if one exists; otherwise a new one is
        // pre-dispatched with the WIs assigned to it.
        WorkAssignment predispatchedNextWa = preDispatchLadenItv(inItv, inCandidateWis);

        // The pending WA found above may point to other WIs
        // First, make sure that the WI/WA association is correct for downhills
        if (WaMovePurposeEnum.ITV_DELIVER.equals(predispatchedNextWa.getWorkassignmentMovePurposeEnum())) {
            // For a deliver WA, each candidate still linked to another WA is repointed to this one
            // and flushed.
            for (WorkInstruction wi : inCandidateWis) {
                if (!predispatchedNextWa.equals(wi.getWiItvWorkAssignment())) {
                    LOGGER.info("Fixing the WI/WA association " + wi.describeWi() + " to new laden " + predispatchedNextWa.describeWa());
                    wi.updateWiItvWorkAssignment(predispatchedNextWa);
                    _hibernateApi.saveOrUpdate(wi);
                    _hibernateApi.flush();
                }
            }
        }

        // Second, make sure that this new WA does not carry any thing other than inCandidateWis
        for (WorkInstruction wi : ControlUtils.listWisForWa(predispatchedNextWa)) {
            // WIs on the reused WA that are not candidates have their ITV auto-dispatch fields
            // cleared, so the WA carries no extra WI into dispatch.
            if (!inCandidateWis.contains(wi)) {
                LOGGER.info("Removing " + wi.describeWi() + " from the " + predispatchedNextWa.describeWa() + " because it is not a candidate for laden dispatch");
                ControlUtils.clearWiItvAutoDispatchFields(wi);
                _hibernateApi.saveOrUpdate(wi);
                _hibernateApi.flush();
            }
        }

        // A deliver WA with two or more candidates has the ITV dispatch order of its linked WIs
        // repaired before it is dispatched.
        if (predispatchedNextWa.getWorkassignmentMovePurposeEnum() == WaMovePurposeEnum.ITV_DELIVER && inCandidateWis.size() > 1) {
            // Repair the ITV dispatch order of the linked WIs on the WA
            getControlManager().repairItvDispatchOrderForLinkedWis(predispatchedNextWa);
            _hibernateApi.flush();
        }

        // Dispatches the pending WA with the redecking preference passed in by the caller.
        return dispatchPendingWorkAssignment(predispatchedNextWa, inTransferZoneRedeckingPreference);
    }

    /**
     * Returns an existing pending WA of the ITV for the candidate WIs, or pre-dispatches a new one.
     */
    private WorkAssignment preDispatchLadenItv(@NotNull Che inItv, @NotNull List<WorkInstruction> inCandidateWis) {
        // The purpose comes from the first candidate: carried gives ITV_DELIVER and not carried
        // gives ITV_RECEIVE. An empty list keeps UNKNOWN.
        WaMovePurposeEnum waMovePurpose = WaMovePurposeEnum.UNKNOWN;
        for (WorkInstruction wi : inCandidateWis) {
            if (waMovePurpose == WaMovePurposeEnum.UNKNOWN) {
                waMovePurpose = wi.isBeingCarried() ? WaMovePurposeEnum.ITV_DELIVER : WaMovePurposeEnum.ITV_RECEIVE;
            }
        }

        // Several matching pending WAs only produce a warning, and the first one is used.
        List<WorkAssignment> predispatchedWas = getControlFinder().findWorkAssignmentForCheAndWis(inItv, inCandidateWis, new WaStatusEnum[]{WaStatusEnum.PENDING_DISPATCH}, waMovePurpose);
        if (!predispatchedWas.isEmpty()) {
            WorkAssignment predispatchedWa = predispatchedWas.get(0);
            if (predispatchedWas.size() == 1) {
                LOGGER.info("preDispatchLadenItv using existing " + ControlUtils.describeWaInclWi(predispatchedWa));
            } else {
                LOGGER.warn("preDispatchLadenItv found multiple pending WAs for " + inItv.getCheShortName() + " and " +
                        WorkInstruction.listOfWisAsString(inCandidateWis) + ": " + predispatchedWas + ", using " + ControlUtils.describeWaInclWi(predispatchedWa));
            }
            return predispatchedWa;
        }
        // With no pending WA, a new one is created and the WIs are assigned to it.
        return preDispatchWisToItv(inCandidateWis, inItv, waMovePurpose, true);
    }

    @Override
    public WorkAssignment preDispatchWisToItv(@NotNull List<WorkInstruction> inWis, @NotNull Che inItv, @NotNull WaMovePurposeEnum inWaMovePurpose, boolean inAssignWiToWa) {
        // The pending WA is created before any WI is attached to it.
        WorkAssignment newItvWa = getWorkAssignmentManager().createPendingDispatchWorkAssignment(inItv, inWaMovePurpose);

        for (WorkInstruction wi : inWis) {

            TransferLocationEnum prefTransferLocationAtOrigin;
            QueueServerClass preferableTransferTypeAtOrigin;

            // Receive WAs take the origin preferences from the UFV, namely its preferred transfer
            // location and its stowage type. Other purposes take them from the WI, namely its
            // preferred transfer location and decking restriction. Destination preferences always
            // come from the WI.
            if (inWaMovePurpose.equals(WaMovePurposeEnum.ITV_RECEIVE)) {
                prefTransferLocationAtOrigin = wi.getWiUfv().getUfvPreferredTransferLocation();
                preferableTransferTypeAtOrigin = getQueueServerClassFor(wi.getWiUfv().getUfvYardStowageType());
            } else {
                prefTransferLocationAtOrigin = wi.getWiPreferredTransferLocation();
                preferableTransferTypeAtOrigin = getQueueServerClassFor(wi.getWiDeckingRestrict());
            }

            getControlManager().preDispatchUnitMoveToPendingAssignment(wi, newItvWa,
                    AbstractJobExecutionOrderEnum.convertFrom(wi.getWiItvDispatchOrder()),
                    inAssignWiToWa,
                    prefTransferLocationAtOrigin, // From: preferred transfer location at origin
                    preferableTransferTypeAtOrigin, // Preferred CQS type at origin for this purpose
                    wi.getWiPreferredTransferLocation(), // To: preferred transfer location at destination
                    getQueueServerClassFor(wi.getWiDeckingRestrict())); // Preferred CQS type at destination for this purpose
        }

        // Flushes so the projection build sees the WI links, then estimates projections from now
        // with reason WA_PREDISPATCH.
        _hibernateApi.flush();
        getJobStepManager().createOrUpdateJobStepProjection(newItvWa, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_PREDISPATCH);
        return newItvWa;
    }

    /**
     * This pre-dispatch method determines the candidate WIs from the carry.
     * The candidate WIs are then forwarded to a method that may return an existing pending WA
     */
    @Override
    public WorkAssignment preDispatchLadenItv(@NotNull Che inItv) {
        List<WorkInstruction> carriedWiList = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inItv);
        // Zero or more than two carried WIs are only logged. Pre-dispatch still proceeds, and an
        // empty list leads to a lookup with purpose UNKNOWN.
        if (carriedWiList.isEmpty() || carriedWiList.size() > 2) {
            LOGGER.error("preDispatchLadenItv saw " + carriedWiList.size() + " WIs carried by " + inItv);
        }
        WorkAssignment wa = preDispatchLadenItv(inItv, carriedWiList);
        if (wa != null) {
            LOGGER.info("preDispatchLadenItv found/created " + ControlUtils.describeWaInclWi(wa));
        } else {
            LOGGER.warn("preDispatchLadenItv could not find/create a new WA for " + inItv + " laden with " +
                    WorkInstruction.listOfWisAsString(carriedWiList));
        }
        return wa;
    }

    /**
     * Predicate on WI IN ANY STATE, not just laden.
     * Determines whether this WI should ever be dispatched on AGV.
     */
    private static boolean isWiTypeCandidateForAutoLadenDispatch(WorkInstruction inWi, StringBuilder inOutReason) {
        // Clears the reason builder so it reports only this check's reason. The other predicates
        // do the same.
        inOutReason.setLength(0);

        Che itv = inWi.getWiItv();
        // A WI with no ITV passes. A WI with an ITV passes only when that CHE is automated and is
        // an ITV.
        if (itv == null) {
            // null ITV on WI is ok
            return true;
        } else if (!itv.isAutomatedChe()) {
            inOutReason.append(itv.getCheShortName() + " non-automated CHE");
            return false;
        } else if (!itv.isItv()) {
            inOutReason.append(itv.getCheShortName() + " non-ITV");
            return false;
        }
        return true;
    }

    /**
     * Part of the predicate that specifies that the WI is carried.
     * Determines whether this WI should be dispatched, presuming fits metadata - driver type & facility
     */
    private static boolean isWiCarryStatusCandidateForLadenDispatch(WorkInstruction inWi, StringBuilder inOutReason) {
        inOutReason.setLength(0);

        if (!inWi.isBeingCarried()) {
            inOutReason.append("not being carried, MoveStage = " + inWi.getWiMoveStage().getName());
            return false;
        }

        // WI is carried. A WA of a move purpose other than ITV_DELIVER is ignored
        WorkAssignment wa = inWi.getWiItvWorkAssignment();
        if (wa != null && wa.getWorkassignmentMovePurposeEnum() != WaMovePurposeEnum.ITV_DELIVER) {
            wa = null;
        }
        // A carried WI already on an active deliver WA fails. An active WA with another purpose is
        // ignored, so a WI on an active receive WA still passes.
        if (wa != null && wa.hasSomeActiveStatus()) {
            inOutReason.append("already on active " + wa.describeWa());
            return false;
        }

        return true;
    }

    /**
     * The laden dispatch check of whether the actual sequence is actually specified
     * Determines if WI is ready, presuming is already in the carry
     */
    public static boolean isWiReadyForAutoLadenDispatch(WorkInstruction inWi, StringBuilder inOutReason) {
        inOutReason.setLength(0);

        // Fails only when ControlUtils requires an actual sequence for this WI and none is set.
        if (ControlUtils.doesWiRequireActualSeqForLadenDisp(inWi) && inWi.isActualSequenceBlank()) {
            inOutReason.append("actual sequence not set");
            return false;
        }

        return true;
    }

    /**
     * Checks whether the specific WI is ready for laden dispatch: not bypassed or suspended, the previous WI on an
     * auto truck complete, and planned to a vessel, a rail or a yard position accessible by AGV.
     */
    public static boolean isWiReadyForLadenDispatch(WorkInstruction inWi, StringBuilder inOutReasonForLog, StringBuilder inOutReasonForUser) {
        inOutReasonForLog.setLength(0);
        inOutReasonForUser.setLength(0);

        // Each failure writes a detailed log reason and a shorter user reason, and the method
        // returns at the first rule that fails.
        if (inWi.isBypassed() || inWi.isSuspended()) {
            inOutReasonForLog.append("state " + inWi.getWiSuspendState().getName());
            inOutReasonForUser.append("plan is " + inWi.getWiSuspendState().getName());
            return false;
        }

        if (inWi.isBeingCarried()) {
            Che itv = inWi.getMvhsCarryChe();
            if (itv != null && itv.isAutoTruck()) {
                // On a AutoTruck, the WI should not be deemed ready unless the previous WI (if any) has been handled
                WorkInstruction prevWi = inWi.getPreviousWorkInstruction();
                if (prevWi != null && !prevWi.isCarryOrPutComplete()) {
                    inOutReasonForLog.append("previous " + prevWi.describeWiInclDispatchStateInfo() + " is not complete");
                    inOutReasonForUser.append("previous WI not complete");
                    return false;
                }
            }
        }

        LocPosition wiPos = inWi.getWiPosition();
        // Vessel and rail plans pass without further checks. Any other plan that is not a yard
        // position fails.
        if (wiPos.isVesselPosition() || wiPos.isRailPosition()) {
            return true;
        } else if (!wiPos.isYardPosition()) {
            inOutReasonForLog.append("not a plan to vessel/rail/yard");
            inOutReasonForUser.append("not planned to vessel/rail/yard");
            return false;
        }
        AbstractBin wiBin = wiPos.getPosBin();
        if (wiBin == null) {
            inOutReasonForLog.append("not a plan to bin");
            inOutReasonForUser.append("unexpected type of plan");
            return false;
        }
        // Find the block bin above the planned bin
        AbstractBin blockBin = wiBin.findAncestorBinAtLevel(2L);
        if (blockBin == null) {
            inOutReasonForLog.append(wiBin.getAbnName() + " has no block");
            inOutReasonForUser.append("planned position " + wiBin.getAbnName() + " does not belong to a block");
            return false;
        }
        if (!AbstractBin.isBinInstanceOf(blockBin, AbstractYardBlock.class)) {
            inOutReasonForLog.append(wiBin.getAbnName() + " has no AbstractYardBlock");
            inOutReasonForUser.append("planned position " + wiBin.getAbnName() + " belongs to unexpected type of block");
            return false;
        }
        // A logical block is allowed only for an apron position.
        AbstractYardBlock ayblock = (AbstractYardBlock) HibernateApi.getInstance().downcast(blockBin, AbstractYardBlock.class);
        if (ayblock.isLogicalBlock()) {
            if (!wiPos.isApron()) {
                inOutReasonForLog.append(ayblock.getAbnName() + " is a logical block");
                inOutReasonForUser.append("planned position " + ayblock.getAbnName() + " is a logical block");
                return false;
            }
        }

        // A yard plan fails only when the AGV can neither drive to the position nor reach it
        // through a transfer zone.
        if (!ControlUtils.canAgvDriveToThisPos(wiPos) && !wiPos.requiresTransferZoneAccess()) {
            inOutReasonForLog.append(wiPos + " is not accessible by AGV");
            inOutReasonForUser.append("planned position " + wiPos + " is not accessible by AGV");
            return false;
        }
        return true;
    }

    @Override
    @Nullable
    public WorkAssignment attemptLadenItvDispatch(@NotNull Che inChe) throws BizViolation {
        DispatchResult dr = attemptLadenItvDispatchAndReturnDr(inChe);
        return extractWa(dr);
    }

	@Override
	@NotNull
    public DispatchResult attemptLadenItvDispatchAndReturnDr(@NotNull Che inChe) throws BizViolation {
		// Only the first carried WI drives the attempt; the companion checks happen inside the
		// private overload.
		List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inChe);
        if(wiList.isEmpty()) {
			LOGGER.error("No laden WIs found while attempting to dispatch the laden " + inChe);
			return new DispatchResult();
		}
		WorkInstruction wi = wiList.get(0);

		DispatchResult dr = attemptLadenItvDispatch(wi);
		if(dr == null) {
			return new DispatchResult();
		}
		return dr;
	}

	/**
	 * If the internal state of entities necessary for being able to dispatch the ITV is known, then dispatch.
	 * @param inWi
	 * @return the dispatch result, empty if nothing was dispatched
	 * @throws BizViolation
	 */
	@NotNull
	private DispatchResult attemptLadenItvDispatch(WorkInstruction inWi) throws BizViolation {
		StringBuilder inOutReasonForLog = new StringBuilder();
		StringBuilder inOutReasonForUser = new StringBuilder();

		// The checks run in a fixed order, and any failure returns an empty result: carry CHE
		// present, CHE type, laden-dispatch flag, active WAs, carry status, actual sequence, and
		// plan readiness.
		Che itv = inWi.getMvhsCarryChe();
		String carriedOn = " carried on " + (itv == null ? "NULL" : itv.getCheShortName());
		if( itv == null) {
			LOGGER.trace("attemptLadenItvDispatch ignoring " + inWi + carriedOn);
			return new DispatchResult();
		}

		if( ! isWiTypeCandidateForAutoLadenDispatch(inWi, inOutReasonForLog)) {
			LOGGER.trace("attemptLadenItvDispatch ignoring " + inWi + carriedOn + ", " + inOutReasonForLog);
			return new DispatchResult();
		}
		if( ! inWi.isLadenDispatchRequested() ) {
			LOGGER.trace("attemptLadenItvDispatch ignoring " + inWi + carriedOn + ", isLadenDispatchRequested = NO");
			return new DispatchResult();
		}
		// Active WAs block the attempt unless shouldAttemptLadenDispatchWithActiveWa allows them.
		// When blocked, the ITV's laden-dispatch flags are cleared if the first active WA is a
		// productive AHT WA and not a deliver WA rejected after a failed twin pick.
		List<WorkAssignment> activeWas = getControlFinder().findActiveWAsForChe(itv);
		if(!activeWas.isEmpty() &&  !shouldAttemptLadenDispatchWithActiveWa(activeWas)) {
			LOGGER.info("attemptLadenItvDispatch ignoring, Found at least one active work assignment for " + ControlUtils.describeChe(itv));
			if (shouldUnmarkForLadenDispatch(activeWas.get(0))){
				unmarkForLadenDispatchWisOnItv(itv);
			}
			return new DispatchResult();
		}

		if( ! isWiCarryStatusCandidateForLadenDispatch(inWi, inOutReasonForLog)) {
			LOGGER.trace("attemptLadenItvDispatch ignoring " + inWi + carriedOn + ", " + inOutReasonForLog);
			return new DispatchResult();
		}
		if( ! isWiReadyForAutoLadenDispatch(inWi, inOutReasonForLog)) {
			LOGGER.info("attemptLadenItvDispatch ignoring " + inWi.describeWi() + carriedOn + ", " + inOutReasonForLog);
			return new DispatchResult();
		}

		if( ! isWiReadyForLadenDispatch(inWi, inOutReasonForLog, inOutReasonForUser)) {
			LOGGER.info("attemptLadenItvDispatch ignoring " + inWi.describeWi() + carriedOn + ", " + inOutReasonForLog);
			return new DispatchResult();
		}

		//Checks on companion wis if there is any: they should have the same previous WA and such.
		WorkAssignment prevWa = inWi.getWiItvWorkAssignment();
        // Companions come from the receive candidates of the previous WA, or else from every WI
        // the ITV carries. The WI itself is skipped.
        List<WorkInstruction> wiList = selectDispLadenWiCandidatesToReceive(prevWa);

		if(wiList.isEmpty()) {
			//Fall back to all WIs carried by the ITV.
			wiList = getControlFinder().findWorkInstructionsCarriedByItvOrChe(itv);
		}

		for(WorkInstruction candidateWi : wiList) {
			if(candidateWi.equals(inWi)) {
				//the WI itself is not its own companion
				continue;
			}
			if( ! isWiTypeCandidateForAutoLadenDispatch(candidateWi, inOutReasonForLog)) {
				LOGGER.info("attemptLadenItvDispatch ignoring " + inWi.describeWi() + carriedOn + " due to companion " + candidateWi.describeWi() + ", " + inOutReasonForLog);
				return new DispatchResult();
			}
			if( ! isWiCarryStatusCandidateForLadenDispatch(candidateWi, inOutReasonForLog)) {
				LOGGER.info("attemptLadenItvDispatch ignoring " + inWi.describeWi() + carriedOn + " due to companion " + candidateWi.describeWi() + ", " + inOutReasonForLog);
				return new DispatchResult();
			}
			if( ! isWiReadyForAutoLadenDispatch(candidateWi, inOutReasonForLog)) {
				LOGGER.info("attemptLadenItvDispatch ignoring " + inWi.describeWi() + carriedOn + " due to companion " + candidateWi.describeWi() + ", " + inOutReasonForLog);
				return new DispatchResult();
			}
			if( ! isWiReadyForLadenDispatch(candidateWi, inOutReasonForLog, inOutReasonForUser)) {
				LOGGER.info("attemptLadenItvDispatch ignoring " + inWi.describeWi() + carriedOn + " due to companion " + candidateWi.describeWi() + ", " + inOutReasonForLog);
				return new DispatchResult();
			}

			LOGGER.trace("attemptLadenItvDispatch: " + candidateWi.describeWi() + " - companion of " + inWi.describeWi() + carriedOn + " is in good state to dispatch");
			// A missing or different previous WA only logs a warning. A missing one is taken from
			// the first companion that has one.
			if(prevWa == null) {
				prevWa = candidateWi.getWiItvWorkAssignment();
				if(prevWa == null) {
					LOGGER.warn("attemptLadenItvDispatch found no previous ITV WA on " + inWi.describeWi() + " nor its companion " + candidateWi.describeWi() + carriedOn);
				} else {
					LOGGER.warn("attemptLadenItvDispatch found no previous ITV WA on " + inWi.describeWi() + ", but did on its companion " + candidateWi.describeWi() + carriedOn);
				}
			} else if (!prevWa.equals(candidateWi.getWiItvWorkAssignment())) {
				LOGGER.warn("attemptLadenItvDispatch: previous ITV " + prevWa.describeWa() + " on " + inWi.describeWi() + " differs from that of its companion " + candidateWi.describeWi()
								+ " - " + candidateWi.getWiItvWorkAssignment());
			}
		}

		// The previous WA belongs to this ITV: dispatch through it.
		if(prevWa != null && prevWa.getWorkassignmentChe().equals(itv)) {
			LOGGER.info("attemptLadenItvDispatch invoking the background dispatch of " + inWi.describeWiInclDispatchStateInfo() + carriedOn + " with prev.ITV " + prevWa.describeWa());
			// The background path passes true, so flagged WIs do not block it.
			return dispatchItvIfLadenAndReturnDispatchAction(prevWa, true);
		}

		if(prevWa == null) {
			LOGGER.warn("attemptLadenItvDispatch found no previous ITV WA on " + inWi.describeWiInclDispatchStateInfo() + carriedOn + ", proceeding to dispatch without the WA");
		} else {
			LOGGER.warn("attemptLadenItvDispatch found different previous ITV " + prevWa.describeWa() + " for " + inWi.describeWi() + carriedOn + ", proceeding to dispatch to " + itv);

		}

        // Otherwise the carried WIs are selected again for delivery and dispatched with REFINE.
        wiList = selectDispLadenWiCandidatesToDeliver(itv);
		return dispatchCandidateWisIfItvLaden(itv, wiList, TransferZoneRedeckingPreference.REFINE);
	}

	private boolean shouldAttemptLadenDispatchWithActiveWa(List<WorkAssignment> inActiveWas) {
		// A null or empty list allows the attempt, and two or more active WAs block it. A single
		// WA allows it only if it is an ASH ITV_RECEIVE WA that has no WIs or has at least one WI
		// flagged for laden dispatch.
		if(inActiveWas != null && !inActiveWas.isEmpty()){
			if(inActiveWas.size() > 1){
				return false;
			}else{
				WorkAssignment wa = inActiveWas.get(0);
				if(!CheKindEnum.ASH.equals(wa.getWorkassignmentChe().getCheKindEnum())){
					return false;
				}else if(!WaMovePurposeEnum.ITV_RECEIVE.equals(wa.getWorkassignmentMovePurposeEnum())){
					return false;
				}else{
					List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
					if(wis != null && !wis.isEmpty()){
						for(WorkInstruction wi : wis){
							if(wi.isLadenDispatchRequested()){
								return true;
							}
						}
						return false;
					}else{
						return true;
					}

				}
			}
		}
		return true;
	}

	protected boolean shouldUnmarkForLadenDispatch(@NotNull WorkAssignment inActiveWa) {
		// False for a deliver WA pending rejection after a failed twin pick. Otherwise true only
		// for a productive AHT WA.
		return isDeliverWaRejectedAfterFailedToPickAsTwin(inActiveWa) ? false : inActiveWa.isProductiveAhtWorkAssignment() ? true : false;
	}

	private static boolean isDeliverWaRejectedAfterFailedToPickAsTwin(@NotNull WorkAssignment inWa){
		boolean isDeliverWa = WaMovePurposeEnum.ITV_DELIVER.equals(inWa.getWorkassignmentMovePurposeEnum());
		boolean isRejectedAfterFailedToPickAsTwin = WaStatusEnum.PENDING_REJECTION.equals(inWa.getWorkassignmentStatusEnum()) && ControlUtils.isFailedToPickAsTwinError(inWa.getWorkassignmentErrorDetails());
		return isDeliverWa && isRejectedAfterFailedToPickAsTwin;
	}


    /**
	 * Call this when you notice a WI was moved onto an ITV. It detaches the WI from the ITV work assignment
	 * of its former carrier, requesting cancel of that assignment once no other WI is on it, and puts the WI
	 * onto the new ITV.
	 *
	 * @param inNewChe
	 * @param inWorkInstruction
	 * @param inCarryPosition
	 * @param inDoorDirectionEnum
	 * @throws BizViolation
	 */
	@Override
	public void correctWiOnItv(@NotNull Che inNewChe,
							   @NotNull WorkInstruction inWorkInstruction,
							   @NotNull CarryPositionEnum inCarryPosition,
							   @NotNull DoorDirectionEnum inDoorDirectionEnum) throws BizViolation {
		// This is an assertion only; with assertions disabled, a non-ITV CHE is not rejected here.
		assert(inNewChe.isItv());

		WorkInstruction previousWi = inWorkInstruction.getPreviousWorkInstruction();
        LOGGER.info("correctWiOnItv: " + inNewChe + ", " + inWorkInstruction.getWiMoveStage().getName() + " " + inWorkInstruction.describeWi() + ", prev WI: "
                + (previousWi == null ? "null" : previousWi.describeWiInclDispatchStateInfo()));

        // These guards run before any change is made. The previous WI must be complete, the origin
        // must not be a protected yard position, the plan must suit an ITV, and the move stage
        // must be PLANNED or one of the three CARRY stages listed.
        if (previousWi != null && !previousWi.isCarryOrPutComplete()) {
			throw BizFailure.create("correctWiOnItv: " + inWorkInstruction.getPrimaryEqId() + " has an incomplete previous WI");
		}

      	if(inWorkInstruction.getWiFromPosition().isProtectedYardPosition()) {
      		throw BizFailure.create(inWorkInstruction.getPrimaryEqId() + " currently in a protected area, should be repositioned to a TZ first");
      	}
      	// An unsuitable plan logs the from and to bins, with their level 2 and level 1 ancestors,
      	// before throwing.
      	if(!ControlUtils.isItvSuitablePlan(inWorkInstruction)){
			LOGGER.warn("correctWiOnItv: isItvSuitablePlan=false for " + inWorkInstruction.describeWi() + "; from.isSamePosition(to)=" + inWorkInstruction.getWiFromPosition().equals(inWorkInstruction.getWiToPosition()) + ", doPositionsBelongToSameBlockOrItsTransferZones(from, to)="
					+ ControlUtils.doPositionsBelongToSameBlockOrItsTransferZones(inWorkInstruction.getWiFromPosition(), inWorkInstruction.getWiToPosition()));
			AbstractBin fromBin = inWorkInstruction.getWiFromPosition().getPosBin();
			if(fromBin != null) {
				AbstractBin fromBlock = fromBin.findAncestorBinAtLevel(2L);
				AbstractBin fromModel = fromBin.findAncestorBinAtLevel((long) 1);
				LOGGER.warn("correctWiOnItv: fromBin=" + fromBin + ", fromBlock=" + fromBlock + ", fromModel=" + fromModel);
			}
			AbstractBin toBin = inWorkInstruction.getWiToPosition().getPosBin();
			if(toBin != null) {
				AbstractBin toBlock = toBin.findAncestorBinAtLevel(2L);
				AbstractBin toModel = toBin.findAncestorBinAtLevel((long) 1);
				LOGGER.warn("correctWiOnItv: toBin=" + toBin + ", toBlock=" + toBlock + ", toModel=" + toModel);
			}
      		throw BizFailure.create("correctWiOnItv: next WI of " + inWorkInstruction.getPrimaryEqId() + " not ITV-suitable");
      	}
      	if( inWorkInstruction.getWiMoveStage() != WiMoveStageEnum.PLANNED
                && inWorkInstruction.getWiMoveStage() != WiMoveStageEnum.CARRY_UNDERWAY
                && inWorkInstruction.getWiMoveStage() != WiMoveStageEnum.CARRY_READY
                && inWorkInstruction.getWiMoveStage() != WiMoveStageEnum.CARRY_COMPLETE) {
            throw BizFailure.create("next WI of " + inWorkInstruction.getPrimaryEqId()
                    + " has unexpected move stage " + inWorkInstruction.getWiMoveStage().getName()
                    + ", only PLANNED/CARRY_READY/CARRY_UNDERWAY/CARRY_COMPLETE are allowed");
        }

        // If the WI had a carrier WA, a UC0C event is registered at that WA's CHE position, and
        // the WI is detached and flushed before the remaining WIs on that WA are listed.
        WorkAssignment carryWa = inWorkInstruction.getWiItvWorkAssignment();
        if(carryWa == null){
            LOGGER.warn(inWorkInstruction.describeWi() + " has no ITV WA to cancel upon move to " + inNewChe);
        }else {
			LocPosition locPos = new N4EciPositionOnCheAdapter(
                    ContextHelper.getThreadUserContext(), carryWa.getWorkassignmentChe().getCheGkey(), null, null).getLocPosition();
			getControlManager().registerEcEvent("UC0C", new Date(), carryWa.getWorkassignmentChe(), inWorkInstruction, null, locPos, false);
			inWorkInstruction.updateWiItvWorkAssignment(null);
			_hibernateApi.flush();

			//Must not cancel the WA while other WIs are still on it.
			List<WorkInstruction> ladenWis = ControlUtils.listWisForWa(carryWa);

			// The old WA is cancelled only once no WI is left on it. For example, after moving one
			// of two twins, the WA stays.
			if(ladenWis.isEmpty()) {
				LOGGER.info("Requesting cancel of " + carryWa.describeWa() + " upon move of laden " + inWorkInstruction.describeWi() + " to " + inNewChe);
				enqueueCancelRequest(carryWa, false, "Container corrected onto another AGV");
			} else {
				LOGGER.info("Not canceling " + carryWa.describeWa() + " upon move of laden " + inWorkInstruction.describeWi() + " to " + inNewChe.getCheShortName() + ", other WI(-s) still on " + carryWa.getWorkassignmentChe().getCheShortName() + ": " + WorkInstruction.listOfWisAsString(ladenWis));
			}
        }

		// Derives the position text and the chassis slot from the new CHE, the carry position and
		// the door direction.
		N4EciPositionOnCheAdapter positionOnCheAdapter = new N4EciPositionOnCheAdapter(
        		ContextHelper.getThreadUserContext(), inNewChe.getCheGkey(), inCarryPosition, inDoorDirectionEnum);
    	String eciPosOnItv = positionOnCheAdapter.getPosition();
    	String slotOnCarriage = positionOnCheAdapter.getSlotOnCarriage();
		// With a null purpose, an ITV gets its ITV dispatch fields set, and the move distances are
		// recalculated because the purpose is neither ITV_DELIVER nor QC_MOVE.
		updateWorkInstructionDispatchFields(inWorkInstruction, inNewChe, null);
		inWorkInstruction.updateCarryPosition(inCarryPosition);

		UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
		// Updates the unit's door direction and the operational position of its last known
		// position. The chassis slot is stored only for auto trucks.
		ufv.updateCurrentDoorDir(inDoorDirectionEnum);

		LocPosition ufvPos = ufv.getUfvLastKnownPosition();
		ufvPos.updatePosOperationalPosId(eciPosOnItv);
		if(inNewChe.isAutoTruck()) {
			ufvPos.setPosSlotOnCarriage(slotOnCarriage);
		}

		// An UNKNOWN carry position skips the UC1C event.
		if(inCarryPosition == CarryPositionEnum.UNKNOWN) {
			LOGGER.info("skipping UC1C in order to suppress agv_container_update to ECS");
		} else {
			getControlManager().registerEcEvent("UC1C", new Date(), inNewChe, inWorkInstruction, null, ufvPos, false);
		}
		// The WI ends in CARRY_UNDERWAY, and then the carry-only history CHEs are updated for the
		// new CHE.
		if( inWorkInstruction.getWiMoveStage() != WiMoveStageEnum.CARRY_UNDERWAY){
			getControlManager().advanceWiMoveStage(inWorkInstruction, null, WiMoveStageEnum.CARRY_UNDERWAY);
		}
		getControlManager().updateHistoryChesForCarryOnly(inWorkInstruction, inNewChe);
	}


	/**
	 * Undispatches the given vessel load wi back to PLANNED and creates a new wi from the given position,
	 * which is then corrected onto the same automated ITV.
	 *
	 * @param inVesselLoadWi
	 * @param inWorkQueue the work queue of the new wi.
	 * @param inPosition the position of the new wi.
	 * @return the new wi, or null if inVesselLoadWi is not a vessel load
	 * @throws BizViolation if the wi is not on an automated ITV
	 */
	@Override
	@Nullable
	public WorkInstruction unDispatchLoadAndAssignNewYardMove(@NotNull WorkInstruction inVesselLoadWi,
															  @NotNull WorkQueue inWorkQueue,
															  @NotNull LocPosition inPosition) throws BizViolation {
		// A WI that is not a vessel load returns null. A vessel load that is not on an AGV or auto
		// truck throws NOT_AUTO_CHE at the end.
		if (!WiMoveKindEnum.VeslLoad.equals(inVesselLoadWi.getWiMoveKind())) {
			LOGGER.error("unDispatchLoadAndAssignNewYardMove() - inVesselLoadWi not a vessel load" + inVesselLoadWi.describeWi());
			return null;
		}

		Che che = inVesselLoadWi.getWiItv();
		if(che != null && che.isAgvOrAutoTruck()) {
			// With a twin, the carry position is FWD when this WI's vessel position is forward of
			// the twin's, and AFT otherwise. With no twin it stays UNKNOWN.
			WorkInstruction twinWi = getControlFinder().findScheduledTwinCarryCompanion(inVesselLoadWi);
			CarryPositionEnum carryPositionEnum = CarryPositionEnum.UNKNOWN;
			if(twinWi != null) {
				carryPositionEnum = getControlManager().isPos1FwdOnVessel(inVesselLoadWi.getWiPosition(), twinWi.getWiPosition()) ? CarryPositionEnum.FWD : CarryPositionEnum.AFT;
			}

			DoorDirectionEnum newWiDoorDirection = DoorDirectionEnum.UNKNOWN;
			SectionDoorDirectionEnum sectionDoorDirectionEnum = null;
			// The new WI's door direction comes from the section of a target yard stack: SAME
			// gives FWD and any other non-null section default gives AFT. Any other target keeps
			// UNKNOWN.
			if(AbstractBin.isBinInstanceOf(inPosition.getPosBin(), YardStack.class)){
				YardSection section = (YardSection) HibernateApi.getInstance().downcast(inPosition.getPosBin().getAbnParentBin(), YardSection.class);
				sectionDoorDirectionEnum = section.getAcnsnDefaultDoorDirections();

			}
			if(sectionDoorDirectionEnum != null){
				if(SectionDoorDirectionEnum.SAME.equals(sectionDoorDirectionEnum)){
					newWiDoorDirection = DoorDirectionEnum.FWD;
				}else{
					newWiDoorDirection = DoorDirectionEnum.AFT;
				}
			}


			// The load WI loses its dispatch fields and goes back to PLANNED. An ITV WA without an
			// active status is detached first.
			ControlUtils.clearWiDispatchFields(che, inVesselLoadWi);
			//Only do this when wiItvWA exists and inactive; an active wiItvWA is left as it is.
			if(inVesselLoadWi.getWiItvWorkAssignment()!=null && !inVesselLoadWi.getWiItvWorkAssignment().hasSomeActiveStatus()) {
				inVesselLoadWi.updateWiItvWorkAssignment(null);
			}

			getControlManager().advanceWiMoveStage(inVesselLoadWi, null, WiMoveStageEnum.PLANNED);

			// The new WI goes into the given work queue at its last sequence number, and takes the
			// load's move history and the door direction computed above.
			WorkInstruction wiToBeCreated = WorkInstruction.createWorkInstruction(inVesselLoadWi.getWiUyv(), inVesselLoadWi.calculateNewWiMoveNumberPrev(),
					inWorkQueue, inWorkQueue.getLastSequenceNbr().intValue(), inPosition);

			wiToBeCreated.updateWiMoveHistory(inVesselLoadWi.getWiMoveHistory());

			wiToBeCreated.updateWiDoorDirection(newWiDoorDirection);
			// History CHEs are cleared from the load WI before the new WI is corrected onto the
			// same ITV, using the load's door direction for the unit.
			ControlUtils.clearCheOffWiHistory(che, inVesselLoadWi);
			correctWiOnItv( che, wiToBeCreated, carryPositionEnum, inVesselLoadWi.getWiDoorDirection());

			return wiToBeCreated;
		}
		throw BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE__NOT_AUTO_CHE, null, inVesselLoadWi.getPrimaryEqId());
	}

	@Override
	@Nullable
	public WorkAssignment preDispatchItvServiceMove(@NotNull Serializable inCheGkey, @NotNull String inTzAssociationGroupName) throws BizViolation {

		IOptionalProperties deckingProperties;
		List<Serializable> tzKeys;
		// RECHARGE asks the decker for a charging solution with an empty transfer zone list.
		// MAINTENANCE and any other group name look up the transfer zones of that group, and only
		// MAINTENANCE sets the maintenance flag.
		if ("RECHARGE".equals(inTzAssociationGroupName)) {

			deckingProperties = new BasicOptionalProperties();
			deckingProperties.setOptionalProperty("isChargeRequest", true);
			tzKeys = new ArrayList<Serializable>();
		} else if ("MAINTENANCE".equals(inTzAssociationGroupName)) {

			deckingProperties = new BasicOptionalProperties();
			deckingProperties.setOptionalProperty("isMaintenanceRequest", true);
			tzKeys = TransferZoneAssociation.findTransferZoneBinsMatchingGroup(getYardBinModel(), inTzAssociationGroupName);
		} else {

			deckingProperties = null;
			tzKeys = TransferZoneAssociation.findTransferZoneBinsMatchingGroup(getYardBinModel(), inTzAssociationGroupName);
		}
		return preDispatchItvServiceMove(inCheGkey, tzKeys, deckingProperties);
	}

	@Override
	@Nullable
	public WorkAssignment preDispatchItvServiceMove(@NotNull Serializable inCheGkey, @NotNull List<Serializable> inTransferZoneGkeys, @Nullable IOptionalProperties inDeckingProperties) throws BizViolation {

		// A null list throws NullPointerException from Preconditions.
		Preconditions.checkNotNull(inTransferZoneGkeys, "inTransferZoneGkeys should not be null");

		// Find the requested Context Yard.
		Yard yard = ContextHelper.getThreadYard();
		if (yard == null) {
			LOGGER.debug("preDispatchItvServiceMove: Context yard is null");
			return null;
		}

		Che che =  Che.hydrate(inCheGkey);

		if (che == null) {
			LOGGER.error("preDispatchItvServiceMove: did not find che for cheGkey " + inCheGkey);
			return null;
		}

		// Ask manager to decide where that ITV will go.
		LocPosition parkingSolutionLoc = getControlManager().findParkingSolution(inCheGkey, inTransferZoneGkeys, inDeckingProperties);

		// A maintenance request records a failure event when no solution was found, or closes
		// earlier decker failure events when one was found.
		if (inDeckingProperties != null && inDeckingProperties.containsOptionalProperty("isMaintenanceRequest", Boolean.class)) {
			handleServiceEventsForMaintenanceRequests(che, parkingSolutionLoc, inTransferZoneGkeys);
		}

		if (parkingSolutionLoc == null) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("preDispatchItvServiceMove: No valid position found by parking decker for ITV service move for " + che.getCheShortName());
			}
			return null;
		}

		// If we found a solution, create or find an ITV_SERVICING WorkAssignment, and the accompanying DriveInstruction

		// if there is a pending work assignment to be dispatched, then the driving estimate should be added at the end of its job step chain
		WorkAssignment workAssignment = getControlFinder().findFirstPendingWorkAssignmentForChe(che, null);
		if (workAssignment == null) {
			// if no dispatch pending job step is found, then find the last orphaned job step
			workAssignment = getControlFinder().findActiveWorkAssignmentForChe(che);
		}
		// The drive is estimated to start when the pending or active WA is projected to end; with
		// neither, it starts now.
		Date dispatchTime = workAssignment != null ? getJobStepManager().findProjectedEndTime(workAssignment) : ArgoUtils.timeNow();
		return preDispatchDrivingMove(new CheDriveAssignment(parkingSolutionLoc, DriveInstructionTypeEnum.SERVICING), inCheGkey, dispatchTime);
	}

	void handleServiceEventsForMaintenanceRequests(@NotNull Che inChe, @Nullable LocPosition inParkingSolutionLoc, @NotNull List<Serializable> inTransferZoneGkeys) throws BizViolation {

		if (inTransferZoneGkeys.isEmpty()) {
			LOGGER.debug("handleServiceEventsForMaintenanceRequests: could not find transfer zone");
			return;
		}

		// Only the first transfer zone gkey is used as the subject of the events.
		StackBlock transferZoneBlock = (StackBlock) HibernateApi.getInstance().get(StackBlock.class, inTransferZoneGkeys.get(0));

		if (transferZoneBlock == null) {
			LOGGER.debug("handleServiceEventsForMaintenanceRequests: could not find transfer zone for " + inTransferZoneGkeys.get(0));
			return;
		}

		if (inParkingSolutionLoc == null) {
			recordServiceEventOnFailedMaintenanceService(inChe, transferZoneBlock);
		} else {
			_srvEvntTypeListToAcknowledgeOnDisp = Arrays.asList(EventType.resolveIEventType(EventEnum.TZ_DECKER_FAIL_TO_DECK).getEvnttypeGkey());
			acknowledgeServiceEventOnReDispatch(inChe, transferZoneBlock.getEntityName(), transferZoneBlock.getPrimaryKey(), _srvEvntTypeListToAcknowledgeOnDisp);
		}
	}

	private static YardBinModel getYardBinModel() {

		AbstractBin yardBin = ContextHelper.getThreadYard().getYrdBinModel();
		return YardBinModel.downcast(yardBin);
	}

	@Override
	@Nullable
	public WorkAssignment preDispatchDrivingMove(@NotNull CheDriveAssignment inCheDriveAssignment, @NotNull Serializable inCheGkey,
	                                             @NotNull WaMovePurposeEnum inWaMovePurposeEnum, @Nullable Date inEstimatedDispatchTime) throws BizViolation {
		//depending on the purpose, set the right enum for drive instruction
		DriveInstructionTypeEnum typeEnum = DriveInstructionTypeEnum.NONE;

		// Only ITV_REPOSITION and ITV_SERVICING map to a drive type; any other purpose logs an
		// error and returns null. The destination is kept and the assignment's own type is
		// replaced.
		if (WaMovePurposeEnum.ITV_REPOSITION.equals(inWaMovePurposeEnum)) {
			typeEnum = DriveInstructionTypeEnum.REPOSITION;
		} else if (WaMovePurposeEnum.ITV_SERVICING.equals(inWaMovePurposeEnum)) {
			typeEnum = DriveInstructionTypeEnum.SERVICING;
		} else {
			LOGGER.error("Attempting to pre-dispatch a driving move[" + inCheDriveAssignment + "] for ITV [" + inCheGkey + "] with inappropriate move purpose = " + inWaMovePurposeEnum);
			return null;
		}
		return preDispatchDrivingMove(new CheDriveAssignment(inCheDriveAssignment.getDestination(), typeEnum), inCheGkey, inEstimatedDispatchTime);
	}

	@Override
	public WorkAssignment preDispatchDrivingMove(@NotNull CheDriveAssignment inCheDriveAssignment, @NotNull Serializable inCheGkey, @Nullable Date inEstimatedDispatchTime) throws BizViolation {
		//put it up for automatic dispatching
		//pending assignment for the machine to get dispatched
		Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
		// An unknown CHE, or a destination equal to its last known position, returns null without
		// creating anything.
		if (che == null) {
			return null;
		}
		LocPosition destination = inCheDriveAssignment.getDestination();
		// trying to send instruction to go to the position where the che is already there
		if (che.getCheLastKnownLocPos() != null && che.getCheLastKnownLocPos().equals(destination)) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Driving move " + inCheDriveAssignment.describeDriveAssignment() + " " +
						" where the Che is already located. Not creating a WorkAssignment.");
			}
			return null;
		}
		// A drive instruction to this destination is reused if one exists. One already UNDERWAY is
		// left alone and null is returned.
		DriveInstruction di = DriveInstruction.findOrCreateDriveInstructionToPosition(che, destination, inCheDriveAssignment.getDriveInstructionTypeEnum());

		if (!DriveInstructionStatusEnum.UNDERWAY.equals(di.getDiStatus())) {
			//we are not making a second drive instruction on a already-underway drive instruction
			//or co-relating it to another wa.
			WaMovePurposeEnum movePurposeEnum = _waMovePurposeResolver.resolveWaMovePurposeForAutomatedChe(che, di);
			WorkAssignment workAssignment = getWorkAssignmentManager().createPendingDispatchWorkAssignment(che, movePurposeEnum);
			di.setDiWorkAssignment(workAssignment);
			_hibernateApi.saveOrUpdate(di);
			_hibernateApi.flush();
			// Projections are estimated from the given time, or from now when none is given.
			Date estimatedDispatchTimeToUse = inEstimatedDispatchTime != null ? inEstimatedDispatchTime : ArgoUtils.timeNow();
			getJobStepManager().createOrUpdateJobStepProjection(workAssignment, estimatedDispatchTimeToUse, JobStepRevisionReasonEnum.WA_PREDISPATCH);
			return workAssignment;
		} else if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Ignoring " + di + " for preDispatch as it is underway");
		}
		return null;
	}

	@Override
	public WorkAssignment preDispatchUnitMove(@NotNull WorkInstruction inWorkInstruction, @NotNull Serializable inCheGkey, @NotNull WaMovePurposeEnum inWaMovePurposeEnum,
	                                          @Nullable TransferLocationEnum inPrefTransferLocationAtOrigin,
	                                          @Nullable QueueServerClass inPreferableTransferTypeAtOrigin,
	                                          @Nullable TransferLocationEnum inPrefTransferLocationAtDestination,
	                                          @Nullable QueueServerClass inPreferableTransferTypeAtDest,
	                                          @NotNull Date inEstimatedDispatchTime) {
		Che che = (Che) _persister.loadEntity(Che.class.getSimpleName(), inCheGkey);
		WorkAssignment workAssignment = getWorkAssignmentManager().createPendingDispatchWorkAssignment(che, inWaMovePurposeEnum);
		// Attaches the WI to the new pending WA as a SINGLE job, assigned to it, with the given
		// transfer preferences at both ends.
		getControlManager().preDispatchUnitMoveToPendingAssignment(inWorkInstruction,
				workAssignment,
				JobExecutionOrderEnum.SINGLE,
				true,
				inPrefTransferLocationAtOrigin,
				inPreferableTransferTypeAtOrigin,
				inPrefTransferLocationAtDestination,
				inPreferableTransferTypeAtDest);
		_hibernateApi.flush();
		getJobStepManager().createOrUpdateJobStepProjection(workAssignment, inEstimatedDispatchTime, JobStepRevisionReasonEnum.WA_PREDISPATCH);
		LOGGER.info("Created " + ControlUtils.describeWaInclWi(workAssignment));
		return workAssignment;
	}

	@NotNull
	public static QueueServerClass getQueueServerClassFor(@Nullable DeckingRestrictionEnum inDeckingRestrictionEnum) {
		// TRANSFER_DIRECT maps to a synchronous request, TRANSFER_RACK to an asynchronous one, and
		// GROUND to an asynchronous one created with true. Null or any other value gives an
		// undefined request.
		if (DeckingRestrictionEnum.TRANSFER_DIRECT.equals(inDeckingRestrictionEnum)) {
			return QueueServerClass.getSynchronousTransferTypeRequest(false);
		} else if (DeckingRestrictionEnum.TRANSFER_RACK.equals(inDeckingRestrictionEnum)) {
			return QueueServerClass.getAsynchronousTransferTypeRequest(false);
		} else if (DeckingRestrictionEnum.GROUND.equals(inDeckingRestrictionEnum)) {
			return QueueServerClass.getAsynchronousTransferTypeRequest(true);
		}

		return QueueServerClass.getUndefinedTransferTypeRequest();
	}

	@NotNull
	public static QueueServerClass getQueueServerClassFor(@Nullable YardStowRqmntEnum inRestrictionEnum) {
		// Applies the same mapping to yard stowage requirements.
		if (YardStowRqmntEnum.TRANSFER_DIRECT.equals(inRestrictionEnum)) {
			return QueueServerClass.getSynchronousTransferTypeRequest(false);
		} else if (YardStowRqmntEnum.TRANSFER_RACK.equals(inRestrictionEnum)) {
			return QueueServerClass.getAsynchronousTransferTypeRequest(false);
		} else if (YardStowRqmntEnum.GROUND.equals(inRestrictionEnum)) {
			return QueueServerClass.getAsynchronousTransferTypeRequest(true);
		}
		return QueueServerClass.getUndefinedTransferTypeRequest();
	}

	@Nullable
	public static DeckingRestrictionEnum getDeckingRestrictionEnum(@Nullable QueueServerClass inPreferableTransferType) {
		// Goes the other way: null gives null, synchronous gives TRANSFER_DIRECT, asynchronous
		// gives TRANSFER_RACK, and anything else gives NONE. GROUND is not returned by this
		// method.
		if (inPreferableTransferType == null) {
			return null;
		}
		if (inPreferableTransferType.isSynchronous()) {
			return DeckingRestrictionEnum.TRANSFER_DIRECT;
		} else if (inPreferableTransferType.isAsynchronous()) {
			return DeckingRestrictionEnum.TRANSFER_RACK;
		}
		return DeckingRestrictionEnum.NONE;
	}

	@Nullable
	public static YardStowRqmntEnum getStowageRestrictionEnum(@Nullable QueueServerClass inPreferableTransferType) {
		// Null gives null, synchronous gives TRANSFER_DIRECT, asynchronous gives TRANSFER_RACK,
		// and anything else gives EITHER.
		if (inPreferableTransferType == null) {
			return null;
		}
		if (inPreferableTransferType.isSynchronous()) {
			return YardStowRqmntEnum.TRANSFER_DIRECT;
		} else if (inPreferableTransferType.isAsynchronous()) {
			return YardStowRqmntEnum.TRANSFER_RACK;
		}
		return YardStowRqmntEnum.EITHER;
	}

	@Override
	public void updateWorkInstructionDispatchFields(@NotNull WorkInstruction inWi, @NotNull Che inChe, WaMovePurposeEnum inMovePurpose) {

		// Set the new dispatched vehicle field
		if (inChe.isItv()) {
			// For ITVs we set the ITV dispatch fields
			inWi.updateWiEcStateItvDispatch(true);
			// A non-automated ITV overwrites the carry CHE in the move history; an automated ITV
			// leaves it as it is.
			inWi.setItvFromItvId(inChe.getCheId());
			if (!inChe.isAutomatedChe()) {
				updateMvhsCarryChe(inWi, inChe, true);
			}
		} else {
			// For other equipment, we set the crane dispatch fields
			Che prevDispChe = inWi.getWiChe();
			inWi.updateWiEcStateDispatch(true);
			inWi.setCheFromCheId(inChe.getCheId());
			// The crane's carry and fetch history are replaced only when unset, or when they still
			// name the CHE previously dispatched on this WI.
			updateMvhsCarryChe(inWi, inChe, prevDispChe);
			updateMvhsFetchChe(inWi, inChe, prevDispChe);
		}

		// If the Che is auto then we always update, except for ITV_DELIVER so that its estimated start is not overwritten.
		if (inChe.isAutomatedChe()
				&& !WaMovePurposeEnum.ITV_DELIVER.equals(inMovePurpose)) {
			inWi.updateMvhsTimeDispatch(inChe.getCheTimeDispatch());
		}
		// Distances to start and of carry are recomputed unless the purpose is ITV_DELIVER or
		// QC_MOVE.
		updateWiMoveHistoryDistances(inWi, inChe, inMovePurpose);

		// Update the "time dispatch" portion of the move history based on the type of equipment being dispatched.
		CheOperatingModeEnum opMode = inChe.getCheOperatingModeEnum();
		// A null operating mode is treated as UNKNOWN, which matches none of the branches below,
		// so only the guess step runs.
		opMode = opMode != null ? opMode : CheOperatingModeEnum.UNKNOWN;

		if (CheOperatingModeEnum.TRUCK.equals(opMode) || CheOperatingModeEnum.AUTOTRUCK.equals(opMode)) {
			// A truck dispatch sets a carry time.
			inWi.updateMvhsTimeCarryCheDispatch(inChe.getCheTimeDispatch());
		} else if (CheOperatingModeEnum.SELFCOMPLETE.equals(opMode)) {
			// A self-complete CHE covers both ends. Discharges set the put CHE if unset and, for a
			// WSV, overwrite fetch. Loads do the reverse. Deliveries overwrite put, and receivals
			// overwrite put and set fetch if unset.
			inWi.updateMvhsTimeCarryCheDispatch(inChe.getCheTimeDispatch());
			WiMoveKindEnum moveKind = inWi.getWiMoveKind();
			if (WiMoveKindEnum.VeslDisch.equals(moveKind)
					|| WiMoveKindEnum.RailDisch.equals(moveKind)) {
				updateMvhsPutChe(inWi, inChe, false);
				if (CheKindEnum.WSV.equals(inChe.getCheKindEnum()))
					updateMvhsFetchChe(inWi, inChe, true);
			} else if (WiMoveKindEnum.VeslLoad.equals(moveKind)
					|| WiMoveKindEnum.RailLoad.equals(moveKind)) {
				updateMvhsFetchChe(inWi, inChe, false);
				if (CheKindEnum.WSV.equals(inChe.getCheKindEnum()))
					updateMvhsPutChe(inWi, inChe, true);
			} else if (WiMoveKindEnum.Delivery.equals(moveKind)) {
				updateMvhsPutChe(inWi, inChe, true);
			} else if (WiMoveKindEnum.Receival.equals(moveKind)) {
				updateMvhsPutChe(inWi, inChe, true);
				updateMvhsFetchChe(inWi, inChe, false);
			} else {
				//reset the put and fetch distances and dispatch times for other move kinds
				inWi.updateMvhsPutCheDistance(0L);
				inWi.updateMvhsTimePutCheDispatch(null);
				inWi.updateMvhsFetchCheDistance(0L);
				inWi.updateMvhsTimeFetchCheDispatch(null);
				updateMvhsPutChe(inWi, inChe, true);
				updateMvhsFetchChe(inWi, inChe, false);
			}
		} else if (CheOperatingModeEnum.REQUIREHANDLER.equals(opMode) || CheOperatingModeEnum.CRANE.equals(opMode)) {
			// Cranes and handler-required CHEs act as fetch CHE while the WI is PLANNED or
			// CARRY_READY, and an automated yard crane also overwrites put once a carry CHE is
			// set. In later stages they are the put CHE.
			WiMoveStageEnum wiMoveStage = inWi.getWiMoveStage();
			if (wiMoveStage != null &&
					(WiMoveStageEnum.PLANNED.equals(wiMoveStage)
							|| WiMoveStageEnum.CARRY_READY.equals(wiMoveStage))) {
				updateMvhsFetchChe(inWi, inChe, false);
				if (inWi.isMvhsCarryCheSet() &&
						inChe.isAutomatedYardCrane()) {
					// when the carry che is already assigned, the put che details are updated as well
					updateMvhsPutChe(inWi, inChe, true);
				}
			} else {
				updateMvhsPutChe(inWi, inChe, true);
			}
			// Only handler-required mode records a carry dispatch time.
			if (CheOperatingModeEnum.REQUIREHANDLER.equals(opMode)) {
				inWi.updateMvhsTimeCarryCheDispatch(inChe.getCheTimeDispatch());
			}
		}
		// Fills whichever of fetch and put is still empty with a guessed CHE, and for
		// self-complete mode guesses put again.
		guessAnticipatedChes(inWi, opMode);
	}

	@Override
	public void updateUtrWiMoveHistoryDistances(@NotNull WorkInstruction inWi, @NotNull Che inUtrChe) {

		// A non-UTR CHE is skipped. A UTR gets its distances computed as for a receive purpose.
		if (!inUtrChe.isUtrChe()) {
			LOGGER.debug(inUtrChe.toString() + "  is not a UTR che, not updating the move distances for " + inWi.describeWi());
			return;
		}
		updateWiMoveHistoryDistances(inWi, inUtrChe, WaMovePurposeEnum.ITV_RECEIVE);
	}

	private void updateWiMoveHistoryDistances(@NotNull WorkInstruction inWi, @NotNull Che inChe, WaMovePurposeEnum inMovePurpose) {

		LocPosition cheLastKnownLocPos = inChe.getCheLastKnownLocPos();
		LocPosition wiOrigin = inWi.getWiFromPosition();
		LocPosition wiDestination = inWi.getWiToPosition();

		//if it is a QC move or an ITV delivery, then the move distances are not updated.
		if (WaMovePurposeEnum.ITV_DELIVER != inMovePurpose && WaMovePurposeEnum.QC_MOVE != inMovePurpose) {
			// The distance to start runs from the CHE's last known position to the WI origin, and
			// the carry distance from origin to destination. Each is 0 when either end is missing.
			inWi.updateMvhsDistToStart(getDistanceBetween(inWi, inChe, cheLastKnownLocPos, wiOrigin));
			inWi.updateMvhsDistOfCarry(getDistanceBetween(inWi, inChe, wiOrigin, wiDestination));
		}
	}

	private void updateMvhsPutChe(@NotNull WorkInstruction inWi, @NotNull Che inChe, boolean inOverwrite) {
		// If not overwriting, return out if the row is already set.
		if (!inOverwrite && inWi.isMvhsPutCheSet()) {
			return;
		}
		// Set the values.
		inWi.updateMvhsPutCheId(inChe.getCheShortName());
		inWi.updateMvhsPutCheIndex(inChe.getCheId());
		inWi.updateMvhsTimePutCheDispatch(inChe.getCheTimeDispatch());
	}

	private void updateMvhsFetchChe(@NotNull WorkInstruction inWi, Che inChe, boolean inOverwrite) {
		// If not overwriting, return out if the row is already set.
		if (!inOverwrite && inWi.isMvhsFetchCheSet()) {
			return;
		}
		// Set the values.
		inWi.updateMvhsFetchCheId(inChe.getCheShortName());
		inWi.updateMvhsFetchCheIndex(inChe.getCheId());
		inWi.updateMvhsTimeFetchCheDispatch(inChe.getCheTimeDispatch());
	}

	// Keeps an existing fetch CHE unless it is the previously dispatched CHE. For example, fetch 5
	// with previous 5 and new 8 is replaced by 8, while fetch 5 with previous 7 is kept. A null
	// previous CHE keeps any value already set.
	private void updateMvhsFetchChe(@NotNull WorkInstruction inWi, Che inChe, @Nullable Che inPrevChe) {
		//turning point in terms of move history - we latch on the old crane id until the fetch che is reset to be the new crane
		// i.e. in cases where some logic previously predispatched and now we are ready to carry.
		if (inWi.isMvhsFetchCheSet() && (inPrevChe == null || !inWi.getMvhsFetchCheIndex().equals(inPrevChe.getCheId()))) {
			return;
		}
		inWi.updateMvhsFetchCheId(inChe.getCheShortName());
		inWi.updateMvhsFetchCheIndex(inChe.getCheId());
		inWi.updateMvhsTimeFetchCheDispatch(inChe.getCheTimeDispatch());
	}

	private void updateMvhsCarryChe(@NotNull WorkInstruction inWi, Che inChe, boolean inOverwrite) {
		// Replaces the carry CHE when overwrite is requested or none is set; otherwise it is kept.
		if (inOverwrite || !inWi.isMvhsCarryCheSet()) {
			inWi.updateMvhsCarryCheId(inChe.getCheShortName());
			inWi.updateMvhsCarryCheIndex(inChe.getCheId());
		}
	}

	private void updateMvhsCarryChe(@NotNull WorkInstruction inWi, Che inChe, @Nullable Che inPrevChe) {
		// Replaced when unset or when it names the previous CHE. A null previous CHE only fills an
		// unset value.
		if (!inWi.isMvhsCarryCheSet() || inPrevChe != null && inWi.getMvhsCarryCheIndex().equals(inPrevChe.getCheId())) {
			inWi.updateMvhsCarryCheId(inChe.getCheShortName());
			inWi.updateMvhsCarryCheIndex(inChe.getCheId());
		}
	}

	private void guessAnticipatedChes(WorkInstruction inWi, CheOperatingModeEnum inOpMode) {
		boolean fetchCheNotSet = !inWi.isMvhsFetchCheSet();
		boolean putCheNotSet = !inWi.isMvhsPutCheSet();
		// When both are already set there is nothing to guess.
		if (!fetchCheNotSet && !putCheNotSet) {
			return;
		}
		//Step-1 - Get fetch Che information
		if (fetchCheNotSet) {
			Che fetchChe = getFetchCheForWorkInstruction(inWi);
			if (fetchChe != null) {
				inWi.updateMvhsFetchCheIndex(fetchChe.getCheId());
				inWi.updateMvhsFetchCheId(fetchChe.getCheShortName());
			}
			else {
				// When no fetch CHE is found, index 0 and an empty name are written instead of
				// leaving the field unset.
				inWi.updateMvhsFetchCheIndex(0L);
				inWi.updateMvhsFetchCheId("");
			}
		}

		//Step-2 - Get put Che information
		boolean isSelfComplete = CheOperatingModeEnum.SELFCOMPLETE.equals(inOpMode);
		// Self-complete mode guesses the put CHE again even when it is set. An automated yard
		// crane found as put CHE is written as 0 and an empty name, the same as a miss.
		if (putCheNotSet || isSelfComplete) {
			Che putChe = getPutCheForWorkInstruction(inWi);
			if (putChe != null && !putChe.isAutomatedYardCrane()) {
				inWi.updateMvhsPutCheIndex(putChe.getCheId());
				inWi.updateMvhsPutCheId(putChe.getCheShortName());
			}
			else {
				inWi.updateMvhsPutCheIndex(0L);
				inWi.updateMvhsPutCheId("");
			}
		}
	}

	@Nullable
	private Che getFetchCheForWorkInstruction(@NotNull WorkInstruction inWi) {
		// Discharges fetch from the active CHE whose id matches the work queue's point of work.
		// Other kinds take the first CHE with a zone on the origin yard stack, or null when the
		// origin is not a stack.
		WiMoveKindEnum moveKind = inWi.getWiMoveKind();
		if (moveKind == null) {
			return null;
		}

		else if (moveKind.equals(WiMoveKindEnum.VeslDisch) || moveKind.equals(WiMoveKindEnum.RailDisch)) {
			WorkQueue wiWorkQueue = inWi.getWiWorkQueue();
			PointOfWork pow = wiWorkQueue.getWqPowViaWorkShift();

			if (pow != null && (pow.getPointofworkCheId() != null)) {
				DomainQuery dq = QueryUtils.createDomainQuery("Che").addDqPredicate(PredicateFactory.eq(ArgoField.CHE_ID, pow.getPointofworkCheId()));
				dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
				// Unique lookup restricted to active, non-obsolete CHEs.
				return (Che)HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
			}
		}
		else {
			AbstractBin fetchBin = inWi.getWiFromPosition().getPosBin();
			if (!AbstractBin.isBinInstanceOf(fetchBin, YardStack.class)) {
				return null;
			}
			YardStack stack = YardStack.downcast(fetchBin);
			return getControlFinder().findFirstCheWithZoneInStack(stack);
		}

		return null;
	}

	@Nullable
	@Override
	public Che getPutCheForWorkInstruction(@NotNull WorkInstruction inWi) {
		// Mirrors the fetch lookup: loads use the point-of-work CHE, and other kinds the first CHE
		// with a zone on the destination stack.
		WiMoveKindEnum moveKind = inWi.getWiMoveKind();
		if (moveKind == null) {
			return null;
		}
		//if it is a vessel or rail load, the put Che is the crane of the work queue's point of work
		else if (moveKind.equals(WiMoveKindEnum.VeslLoad) || moveKind.equals(WiMoveKindEnum.RailLoad)) {
			WorkQueue wiWorkQueue = inWi.getWiWorkQueue();
			PointOfWork pow = wiWorkQueue.getWqPowViaWorkShift();

			if (pow != null && (pow.getPointofworkCheId() != null)) {
				DomainQuery dq = QueryUtils.createDomainQuery("Che").addDqPredicate(PredicateFactory.eq(ArgoField.CHE_ID, pow.getPointofworkCheId()));
				dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
				return (Che)HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
			}
		}
		else {
			AbstractBin putBin = inWi.getWiToPosition().getPosBin();
			if (!AbstractBin.isBinInstanceOf(putBin, YardStack.class)) {
				return null;
			}
			YardStack stack = YardStack.downcast(putBin);
			return getControlFinder().findFirstCheWithZoneInStack(stack);
		}
		return null;
	}

	private void updateCheDispatchFields(@NotNull Che inChe, @NotNull List<WorkInstruction> inWorkInstructions) {
		// For an empty list the defaults are a YARD destination type and zero distances.
		LocTypeEnum destinationLocType = LocTypeEnum.YARD;
		Long distanceToStart = 0l;
		Long distanceOfJob = 0l;
		if(!inWorkInstructions.isEmpty()) {
			WorkInstruction firstWi = inWorkInstructions.get(0);
			LocPosition origin = firstWi.getWiFromPosition();
			LocPosition destination = firstWi.getWiPosition();
			// Prefers distances already stored in the first WI's move history and computes only
			// the missing one. A null destination gives the UNKNOWN location type.
			if(firstWi.getMvhsDistToStart() != null) {
				distanceToStart = firstWi.getMvhsDistToStart();
			}
			else {
				distanceToStart = getDistanceBetween(firstWi, inChe, inChe.getCheLastKnownLocPos(), origin);
			}
			if(firstWi.getMvhsDistOfCarry() != null) {
				distanceOfJob = firstWi.getMvhsDistOfCarry();
			}
			else {
				distanceOfJob = getDistanceBetween(firstWi, inChe, origin, destination);
			}
			destinationLocType = (destination != null) ? destination.getPosLocType() : LocTypeEnum.UNKNOWN;
		}
		updateCheDispatchFields(inChe, distanceToStart, distanceOfJob, destinationLocType);
	}

	@NotNull
	private Long getDistanceBetween(@Nullable WorkInstruction inWi, @NotNull Che inChe, @Nullable LocPosition inOrigin, @Nullable LocPosition inDestination){
		IYardManager yardManager = getYardManager();
		YardBinModel yrdBinModel = getYardBinModel();
		// Any failure while resolving bins or looking up the distance is logged and gives 0, and a
		// null end also gives 0. longValue truncates, so 57.9 becomes 57.
		Double distance = 0.0;
		if(inOrigin != null && inDestination != null) {
			try {
				AbstractBin originBin = resolveBinForDistanceCalculation(inWi, inChe, inOrigin);
				AbstractBin destBin = resolveBinForDistanceCalculation(inWi, inChe, inDestination);
				distance = yardManager.getDistanceBetweenBins(yrdBinModel, originBin, destBin);
			} catch (Exception e) {
				distance = 0.0;
				LOGGER.error("Error finding distance between bins [origin="+inOrigin.getPosName() + " destination=" + inDestination.getPosName(), e);
			}
			return distance.longValue();
		}
		return distance.longValue();
	}

	/**
	 * Resolves a bin to get distance between bins.
	 * Rules:
	 * - if inWi is null, return the full location position bin as is
	 * - if inChe is a YC, return the full location position bin as is
	 * - if inLocation is a TZ, return the full location position bin as is
	 * - if inLocation is a vessel, return the relevant QC Tz Bin related to the work instruction
	 * - if inLocation is Asc block related to any transfer zone, return the TZ bin instead of block bin
	 * @return AbstractBin
	 * @throws BizViolation
	 */
	private AbstractBin resolveBinForDistanceCalculation(@Nullable WorkInstruction inWi, @NotNull Che inChe, @NotNull LocPosition inLocation) throws BizViolation {
		// The rules are checked in the listed order. A protected yard position that matched none
		// of the earlier rules maps to a transfer zone bin when one qualifies.
		if(inWi == null){
			LOGGER.debug("inWi is null, return location is pos bin");
			return inLocation.getPosBin();
		} else if(inChe.isYardCrane()){
			LOGGER.debug("For Yard Cranes, return location is pos bin");
			return inLocation.getPosBin();
		} else if(inLocation.isTransferZone()){
			LOGGER.debug("TZ location, return location is pos bin");
			return inLocation.getPosBin();
		} else if(LocTypeEnum.VESSEL.equals(inLocation.getPosLocType())){
			return resolveBinFromVesselLocation(inWi, inLocation);
		} else if(inLocation.isProtectedYardPosition()){
			return resolveBinFromAscBlockLocation(inLocation);
		}
		LOGGER.debug("resolveBinForDistanceCalculation - default value - return location is pos bin");
		return inLocation.getPosBin();
	}

	private static AbstractBin resolveBinFromAscBlockLocation(@NotNull LocPosition inLocation) {
		AbstractBlock block = BinModelHelper.getBlockFromModelBin(inLocation.getPosBin());
		if(block == null){
			LOGGER.debug("Owning block is null, return location pos bin");
			return inLocation.getPosBin();
		}
		// The first association whose transfer zone allows vessel load or discharge moves wins. If
		// none qualifies, the position's own bin is used.
		List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTZAssociationsForStowageBin(block.getAbnGkey());
		for(TransferZoneAssociation tza : tzaList){
			if(AgvModelHelper.isTZARelevant(tza, ImmutableList.of(WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch))){
				LOGGER.debug("Return TZ with relevant move kind allowed - " + tza.getTzaTransferZoneBin().getAbnName());
				return tza.getTzaTransferZoneBin();
			}
		}
		LOGGER.debug("resolveBinFromAscBlockLocation - default value - return location pos bin");
		return inLocation.getPosBin();
	}

	private AbstractBin resolveBinFromVesselLocation(@NotNull WorkInstruction inWi, @NotNull LocPosition inLocation) throws BizViolation {

		// Follows the chain from the WI's work queue to its point of work, to the crane of that
		// point of work, to that crane's QC transfer zone block. The first missing link falls back
		// to the position bin.
		PointOfWork pow = inWi.getWiWorkQueue() != null ? inWi.getWiWorkQueue().getWqPowViaWorkShift() : null;
		if(pow == null){
			LOGGER.debug("Pow is null, return location pos bin");
			return inLocation.getPosBin();
		}
		Che qc = getControlFinder().findAssociatedCraneCheForPOW(pow);
		if(qc == null){
			LOGGER.debug("Qc che is null, return location pos bin");
			return inLocation.getPosBin();
		}
		IArgoYardUtils argoYardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
		Serializable binGkey = argoYardUtils.getQcTransferZoneBlockGkey(qc.getCheShortName());
		if(binGkey != null){
			AbstractBin resultBin = (AbstractBin) _hibernateApi.load(AbstractBin.class, binGkey);
			LOGGER.debug("Return relevant Qc Tz - " + resultBin.getAbnName());
			return resultBin;
		}
		LOGGER.debug("resolveBinFromVesselLocation - default value - return location pos bin");
		return inLocation.getPosBin();
	}

	private void updateCheDispatchFields(@NotNull Che inChe, @NotNull Long inDistanceToStart,
										 @NotNull Long inDistanceOfCarry,
										 @NotNull LocTypeEnum inDestinationLocType) {
		// Clears the lift time and the manual flag. The qualifier is the location qualifier for
		// the destination type followed by one space.
		inChe.setCheTimeLift(null);
		inChe.setCheManualDispatch(false);
		inChe.setCheToJobDistance(inDistanceToStart);
		inChe.setCheJobDistance(inDistanceOfCarry);
		inChe.setCheQualifiers(SparcsInventoryUtils.getXpsLocationQualifier(inDestinationLocType) + " ");
	}

	private void resetCheDispatchFields(@NotNull Che inChe, boolean inSuspendAutoDispatch) {
		LOGGER.info("Resetting dispatch fields for " + inChe + (inSuspendAutoDispatch ? ", suspending auto-dispatch" :
				", not suspending auto-dispatch"));
		inChe.setCheLastTime(new Date());
		inChe.setCheManualDispatch(false);
		inChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
		// The suspend flag is only set here, never cleared, so a false argument leaves an earlier
		// suspension in place.
		if (inSuspendAutoDispatch) {
			inChe.setCheSuspendAutoDispatch(true);
		}
	}

	@Override
	public void resetWiDispatchFieldsForWa(@NotNull WorkAssignment inWorkAssignment) {
		Che che = inWorkAssignment.getWorkassignmentChe();
		List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(inWorkAssignment);
		// When the WA has no WIs, falls back to the active in-progress WIs dispatched to its CHE.
		if (wiList.isEmpty()) {
			wiList = getControlFinder().findActiveInProgressWisDispatchedToItvOrChe(inWorkAssignment.getWorkassignmentChe());
		}
		for (WorkInstruction wi : wiList) {
			ControlUtils.clearWiDispatchFields(che, wi);
		}

	}

	@Override
	public void cancelCheWorkAssignments(@NotNull Che inChe, boolean inHardReset, String inReason) throws BizViolation {
		// Pending WAs go through requestDispatchCancel, while active WAs are queued for
		// cancellation, hard or soft according to the flag.
		List<WorkAssignment> pendingWas = getControlFinder().findPendingWAsForChe(inChe);
		for (WorkAssignment wa : pendingWas) {
			requestDispatchCancel(wa, inReason);
		}
		List<WorkAssignment> activeWas = getControlFinder().findActiveWAsForChe(inChe);
		for (WorkAssignment wa : activeWas) {
			enqueueCancelRequest(wa, inHardReset, inReason);
		}
	}

	@Override
	public void enqueueCancelRequest(@NotNull WorkAssignment inWorkAssignment, boolean inHardReset, @NotNull String inReason) {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Enqueueing cancellation request for " +inWorkAssignment.describeWa() + ": " + inReason);
		}
		// The assertion holds only when assertions are enabled. The invoker receives the thread's
		// user context, the WA gkey, the CHE kind, the reason and the hard-reset flag.
		UserContext threadUserContext = ContextHelper.getThreadUserContext();
		assert threadUserContext != null;
		_eciServiceInvoker.enqueueWaCancelRequest(threadUserContext, inWorkAssignment.getWorkassignmentGkey(),
														  inWorkAssignment.getWorkassignmentChe().getCheKindEnum(), inReason,
														  inHardReset);
	}




	public void setEciServiceInvoker(@NotNull IEciServiceInvoker inEciServiceInvoker) {	_eciServiceInvoker = inEciServiceInvoker; }

	public void setWaMovePurposeResolver(@NotNull IWaMovePurposeResolver inWaMovePurposeResolver) {
		_waMovePurposeResolver = inWaMovePurposeResolver;
	}

	public void setCompositeDispatchValidator(@NotNull IDispatchValidator inCompositeDispatchValidator) {
		_compositeDispatchValidator = inCompositeDispatchValidator;
	}

	public IDispatchValidator getCompositeDispatchValidator() { return _compositeDispatchValidator; }

	// Lazy fallback used by performDispatchValidations when no validator was injected.
	private void setDefaultCompositeDispatchValidatorIfNeeded(){
		if(_compositeDispatchValidator == null) {
			_compositeDispatchValidator = (IDispatchValidator) Roastery.getBean("autoCompositeDispatchValidator");
		}
	}

	@NotNull
	List<WorkInstruction> selectDispLadenWiCandidatesToReceive(@Nullable WorkAssignment inPrevItvWa)
			throws BizViolation {
		// A previous WA without WIs gives an empty list.
		Serializable[] prevWaWiGkeys = ControlUtils.listWiKeysForWa(inPrevItvWa);
		if (prevWaWiGkeys.length == 0) {
			return Collections.emptyList();
		}
		List<WorkInstruction> candidateWis = new ArrayList<WorkInstruction>();
		// Only ITV_RECEIVE WAs produce candidates. The first WI whose scheduled twin is still
		// PLANNED returns that twin alone. A WI that is not carried is logged as an error but
		// still examined.
		if (WaMovePurposeEnum.ITV_RECEIVE.equals(inPrevItvWa.getWorkassignmentMovePurposeEnum())) {
			if (prevWaWiGkeys.length == 0) {
				return Collections.emptyList();
			}
			for (Serializable wiGkey : prevWaWiGkeys) {
				WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
				if (!wi.isBeingCarried()) {
					LOGGER.error("selectDispLadenWiCandidatesToReceive saw " + wi.getWiMoveStage().getName() + " " + wi.describeWi() +
							" on prev. " + ControlUtils.describeWaInclWi(inPrevItvWa) + ", expected " +
							"CARRY_UNDERWAY");
				}
				WorkInstruction twinWi = getControlFinder().findScheduledTwinCarryCompanion(wi);
				if (twinWi != null && WiMoveStageEnum.PLANNED.equals(twinWi.getWiMoveStage())) {
					// More than one WI on the previous WA is logged as an error, but the twin is
					// still returned.
					if (prevWaWiGkeys.length > 1) {
						LOGGER.error("selectDispLadenWiCandidatesToReceive considering " + twinWi.describeWi() + " (twin of " +
								wi.getWiMoveStage().getName() + " " + wi.describeWi() + ") to receive while more than"
								+ " 1 WI present on prev. " + ControlUtils.describeWaInclWi(inPrevItvWa));
					}
					candidateWis.add(twinWi);
					LOGGER.debug("selectDispLadenWiCandidatesToReceive considering " + twinWi.describeWi() + " (twin " +
							"of " + wi.getWiMoveStage().getName() + " " + wi.describeWi() + "), prev. " +
							ControlUtils.describeWaInclWi(inPrevItvWa));
					return candidateWis;
				}
			}
		}
		return candidateWis;
	}

	private static Long getTpGkeyIfPosIsTp(LocPosition inPos) {
		// Only yard positions, or truck positions in an exchange lane, that are transfer zones
		// qualify. The bin is read again by its gkey, and null is returned if it no longer exists.
		if (inPos != null && (LocTypeEnum.YARD.equals(inPos.getPosLocType()) || inPos.isTruckPositionInExchangeLane())
				&& inPos
				.isTransferZone()
		) {
			AbstractBin bin = inPos.getPosBin();
			if (bin == null) {
				return null;
			}
			// reload the bin by its gkey; no gkey is returned when it cannot be found
			Serializable binGkey = bin.getAbnGkey();
			AbstractBin binReloaded = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, binGkey);
			if (binReloaded == null) {
				return null;
			}
			return binReloaded.getAbnGkey();
		}
		return null;
	}

/**
	 * Selects, from the WorkInstructions currently carried by the Che, those that can be delivered together.
	 * The first accepted WI defines the destination (work queue for vessel-bound WIs, otherwise block, transfer
	 * zone lane and door direction); further WIs are accepted only if they match it. At most two WIs are selected.
	 * @param inItv				The Che for which to find laden WI candidates
	 * @return					The list of currently-carried WorkInstructions that are ready for delivery on this Che
	 */
	@NotNull
	private List<WorkInstruction> selectDispLadenWiCandidatesToDeliver(@NotNull Che inItv) {
		List<WorkInstruction> candidateWis = new ArrayList<WorkInstruction>();
		List<WorkInstruction> carriedWiList = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inItv);
		if (carriedWiList.size() > 2) {
			// Only logged; dispatch continues with the carried WIs.
			LOGGER.error("selectDispLadenWiCandidatesToDeliver saw " + carriedWiList.size() + " WIs carried by ITV "
					+ inItv.getCheShortName() +
					": " + WorkInstruction.listOfWisAsString(carriedWiList));
		}
		// The destination state is set by the first accepted WI and compared against by the later
		// ones.
		AbstractYardBlock waDestBlock = null;
		Long waDestTpGkey = null;
		DoorDirectionEnum waCurDoorDir = null;
		WorkQueue waWq = null;
		for (WorkInstruction wi : carriedWiList) {
			StringBuilder inOutReason = new StringBuilder();
			if (!isWiCarryStatusCandidateForLadenDispatch(wi, inOutReason)) {
				LOGGER.warn("selectDispLadenWiCandidatesToDeliver skipping " + wi.describeWi()
					+ ", " + inOutReason);
				continue;
			} else if (wi.getWiToPosition() != null && wi.getWiToPosition().isVesselPosition()) {
				// For vessel-bound containers, it's ok for them to have diverse destinations within the vessel.
				// For the 1st vessel-bound container we deliver, store the associated WorkQueue and then for
				// further vessel-bound containers make sure they match.
				if (waWq == null) {
					waWq = wi.getWiWorkQueue();
				} else if (wi.getWiWorkQueue() != null) {
					if (!waWq.equals(wi.getWiWorkQueue())) {
						LOGGER.info("selectDispLadenWiCandidatesToDeliver skipping " + wi.describeWi()
							+ " planned in " + wi.getWiWorkQueue().getWqName() + ", because new WA for "
							+ inItv.getCheShortName() + " has WI in " + waWq.getWqName());
						continue;
					}
				}
			} else {
				// Non-vessel WIs define or match the block, the transfer point lane and the
				// current door direction.
				AbstractYardBlock thisWiDestBlock = ControlUtils.getOwnerBlock(wi.getWiToPosition());
				Long thisWiTpGkey = getTpGkeyIfPosIsTp(wi.getWiToPosition());
				// An UNKNOWN door direction is treated the same as no door direction.
				DoorDirectionEnum thisWiCurDoorDir = wi.getWiUfv().getUfvDoorDirection();
				if (thisWiCurDoorDir == DoorDirectionEnum.UNKNOWN) {
					thisWiCurDoorDir = null;
				}
				if (waDestBlock == null) {
					// 1st WI.  This will define the destination block, and all WorkInstructions to be carried by this
					// WorkAssignment must go to this block.
					if (thisWiDestBlock != null && !candidateWis.isEmpty()) {
						// A WI with a block cannot join candidates that have no block.
						LOGGER.info("selectDispLadenWiCandidatesToDeliver skipping " + wi.describeWi()
							+ " planned to block " + thisWiDestBlock.getAbnName() + ", because "
							+ inItv.getCheShortName()
							+ " already has candidate WIs with no block " + WorkInstruction.listOfWisAsString(candidateWis));
						continue;
					}
					// A block-less first WI leaves waDestBlock null, so the next WI is treated as
					// first again. For example, with a vessel WI already a candidate, a following
					// WI to a block is skipped by the check above.
					waDestBlock = thisWiDestBlock;
					// Destination transfer point, if the WI goes to one
					waDestTpGkey = thisWiTpGkey;
					waCurDoorDir = thisWiCurDoorDir;
				} else if (inItv.isAutoShuttle()) {
					// Auto shuttles skip the destination checks below
				} else if (thisWiDestBlock == null) {
					// While we are delivering multiple containers, consider the destination of anything moving to a real block
					{
						StringBuilder logMsg = new StringBuilder();
						logMsg.append("selectDispLadenWiCandidatesToDeliver skipping ").append(wi.describeWi())
							  .append(" with NO block, because new WA for ").append(inItv.getCheShortName())
							  .append(" is destined for ").append(waDestBlock.getAbnName());
						LOGGER.info(logMsg.toString());
					}
					continue;
				} else if (!thisWiDestBlock.equals(waDestBlock)) {
					// While we are delivering multiple containers, consider the destination of anything moving to a real block
					{
						StringBuilder logMsg = new StringBuilder();
						logMsg.append("selectDispLadenWiCandidatesToDeliver skipping ").append(wi.describeWi())
							  .append(" planned to block ").append(thisWiDestBlock.getAbnName())
							  .append(", because new WA for ").append(inItv.getCheShortName())
							  .append(" has cntr destined for ").append(waDestBlock.getAbnName());
						LOGGER.info(logMsg.toString());
					}
					continue;
				} else if (thisWiTpGkey != null && waDestTpGkey != null
						&& !YardStack.isStackInSameTzLane(thisWiTpGkey, waDestTpGkey)) {
					// Skip WIs destined for a different lane of the Transfer Zone

					{
						StringBuilder logMsg = new StringBuilder();
						logMsg.append("selectDispLadenWiCandidatesToDeliver skipping ").append(wi.describeWi())
							  .append(" planned to lane ").append(thisWiTpGkey)
							  .append(", because new WA for ").append(inItv.getCheShortName())
							  .append(" has cntr destined for lane ").append(waDestTpGkey);
						LOGGER.info(logMsg.toString());
					}
					continue;
				} else if (inItv.isAutoTruck() ) {
					// Check that assigned twins should be delivered together
					WorkInstruction twinWi = carriedWiList.get(0);
					// The twin is taken to be the first carried WI. A WI ordered TWIN_SECOND is
					// skipped when the pair must run separately, and auto trucks skip the door
					// direction comparison below.
					AutoTruckTwinFeasibilityComponent dispatchOrderSelector = new AutoTruckTwinFeasibilityComponent(wi, twinWi);
					if (JobExecutionOrderEnum.TWIN_SECOND.convertTo().equals(wi.getWiItvDispatchOrder())&&dispatchOrderSelector.shouldExecuteTwinsSeparately())								{
							{
								StringBuilder logMsg = new StringBuilder();
								logMsg.append("selectDispLadenWiCandidatesToDeliver skipping ").append(wi.describeWi()).append(" as twins should be delivered separately and the wi dispatch order is ").append(wi.getWiItvDispatchOrder());
								LOGGER.info(logMsg.toString());
							}
							continue;
						}
				} else if (thisWiCurDoorDir != null && waCurDoorDir != null && !thisWiCurDoorDir.equals(waCurDoorDir)) {
					// While we are delivering multiple containers, consider block and DOOR_DIRECTION.  Note this doesn't look at
					// requested door direction
					{
						StringBuilder logMsg = new StringBuilder();
						logMsg.append("selectDispLadenWiCandidatesToDeliver skipping ").append(wi.describeWi())
							  .append(" with cur.door ").append(thisWiCurDoorDir.getKey())
							  .append(", because new WA for ").append(inItv.getCheShortName())
							  .append(" has cntr with door ").append(waCurDoorDir.getKey());
						LOGGER.info(logMsg.toString());
					}
					continue;
				}
			}
			// Checked before adding, so at most two candidates are kept. For example, three
			// matching WIs give the first two.
			if (candidateWis.size() > 1) {
				// enough
				break;
			}
			candidateWis.add(wi);
		}
		logSelectDispLadenWiCandidatesToDeliverResult(inItv.getCheShortName(), candidateWis, waWq, waDestBlock, waDestTpGkey, waCurDoorDir);
		return candidateWis;
	}

	private static void logSelectDispLadenWiCandidatesToDeliverResult(
		@NotNull String inAgvName, @NotNull List<WorkInstruction> inCandidatesList, @Nullable WorkQueue inWq,
		@Nullable AbstractYardBlock inDestBlock, @Nullable Long inDestLane, @Nullable DoorDirectionEnum inDoorDirection) {
		// Does nothing unless debug logging is enabled.
		if (!LOGGER.isDebugEnabled()) {
			return;
		}
		if (inCandidatesList.isEmpty()) {
			LOGGER.debug("selectDispLadenWiCandidatesToDeliver found no WIs to deliver on " + inAgvName);
			return;
		}
		if (inWq != null) {
			PointOfWork pow = inWq.getWqPowViaWorkShift();
			String wqPowName = pow == null ? "undefined POW (no work shift)" : pow.getPointofworkName();
			LOGGER.debug("selectDispLadenWiCandidatesToDeliver considering "
					+ WorkInstruction.listOfWisAsString(inCandidatesList, true)
					+ " to deliver on " + inAgvName + " to " + wqPowName +
					" (" + inWq.getWqName() + ")"
			);
			return;
		}
		String destStr = "";
		if (inDestBlock != null) {
			if (inDestLane != null) {
				destStr = " to lane " + inDestLane + " of " + inDestBlock.getAbnName();
			} else {
				destStr = " to " + inDestBlock.getAbnName();
			}
		}
		if (inDoorDirection != null) {
			destStr += ", cur.door " + inDoorDirection.getKey();
		}
		LOGGER.debug("selectDispLadenWiCandidatesToDeliver considering "
				+ WorkInstruction.listOfWisAsString(inCandidatesList, true)
				+ " to deliver on " + inAgvName + destStr);
	}

	private void validateMoveStageForLadenDispatch(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {

		// Twins need at least one carried WI, or else only warn. A single WI that is not carried
		// throws WFTH_WRONG_WI_MOVE_STAGE_FOR_LADEN_DISP.
		WorkInstruction twinWi = getControlFinder().findScheduledTwinCarryCompanion(inWorkInstruction);

		if (twinWi != null) {
			if (!inWorkInstruction.isBeingCarried() && !twinWi.isBeingCarried()) {
				LOGGER.warn("validateMoveStageForLadenDispatch encountered "
					+ inWorkInstruction.getWiMoveStage().getName() + " " + inWorkInstruction.describeWi()
					+ " and its twin "
					+ twinWi.getWiMoveStage().getName() + " " + twinWi.describeWi()
					+ ", expected at least one of them CARRY_UNDERWAY, proceeding with dispatch");
			}
		} else {
			if(!inWorkInstruction.isBeingCarried()) {
				throw BizViolation.create(ControlPropertyKeys.WFTH_WRONG_WI_MOVE_STAGE_FOR_LADEN_DISP, null, inWorkInstruction.getWiMoveStage().getName(), inWorkInstruction.describeWi());
			}
		}
		// Position consistency is checked only for carried WIs.
		if (!inWorkInstruction.isBeingCarried()) {
			return;
		}
		LocPosition fromPosition = inWorkInstruction.getWiFromPosition();
		if (fromPosition != null) {
			// A unit whose last known position differs from the WI origin is allowed, with a
			// warning naming the previous WI's stage.
			if (!inWorkInstruction.getWiUfv().getUfvLastKnownPosition().equals(fromPosition)) {
				String unitAtName = inWorkInstruction.getWiUfv().getUfvLastKnownPosition().getPosName();
				// The unit is not at the WI's from-position; dispatch is still allowed, only a warning is logged.
				WorkInstruction prevWi = inWorkInstruction.getPreviousWorkInstruction();
				String prevWiStr = "no prev. WI";
				if (prevWi != null) {
					prevWiStr = "prev. " + prevWi.describeWi() + " is " + prevWi.getWiMoveStage().getName();
				}
				LOGGER.warn("validateMoveStageForLadenDispatch allowing dispatch of " + inWorkInstruction.describeWi()
						+ " although unit not yet at " + fromPosition.getPosName() + ", " + prevWiStr);
			}
		}
	}

	/**
	 * @return true if the Che is laden
	 */
	public boolean isTheCheLaden(Che inChe) {
		return ControlUtils.isTheCheLaden(inChe);
	}

	private IJobStepManager getJobStepManager() {
		return (IJobStepManager) Roastery.getBean("jobStepManager");
	}

	/**
	 * @return Returns control manager.
	 */
	@NotNull
	protected IControlManager getControlManager() {
		return (IControlManager) Roastery.getBean("controlManager");
	}

	@NotNull
	protected IControlFinder getControlFinder() {
		return (IControlFinder) Roastery.getBean("controlFinder");
	}

	@NotNull
	private static IQcMoveManager getQcMoveManager() {
		return (IQcMoveManager) Roastery.getBean("qcMoveManager");
	}

	@NotNull
	private static IServicesFinder getServicesFinder() {
		return (IServicesFinder) Roastery.getBean("servicesFinder");
	}

	@NotNull
	private static IWorkAssignmentManager getWorkAssignmentManager() {
		return (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
	}

	@NotNull
	private static UnitFinder getUnitFinder() {
		return (UnitFinder) Roastery.getBean("unitFinder");
	}

	@NotNull
	private static IYardManager getYardManager() {
		return (IYardManager) Roastery.getBean("yardManager");
	}

	public IDispatchValidator getLadenDispatchValidator() {
		return (IDispatchValidator) Roastery.getBean("ladenDispatchValidator");
	}

	public IDispatchValidator getUnLadenDispatchValidator() {
		return (IDispatchValidator) Roastery.getBean("unladenDispatchValidator");
	}

	/**
	 * @return get enriched drive provider
	 */
	public static IParallelBufferDataProvider getParallelBufferDataProvider() {
		return (IParallelBufferDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
	}

	/**
	 * @return get the work finder PEA
	 */
	public static IWorkFinder getWorkFinder() {
		return (IWorkFinder) Roastery.getBean("workFinder");
	}

	private void recordServiceEventOnFailedMaintenanceService(@NotNull Che inChe,
			@NotNull StackBlock inTransferZoneBlock)
			throws BizViolation {
		// Records the event against the transfer zone block, through the recorder that checks for
		// duplicates first.
		String errorMsg = "Cannot send " + inChe.getCheShortName() + " to maintenance, no TP slot is available";
		EventType eventType = EventType.resolveIEventType(EventEnum.TZ_DECKER_FAIL_TO_DECK);
		InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(inChe, inTransferZoneBlock, eventType,
				errorMsg);
	}

	/**
	 * For an assignment that is not the first one, sets the transfer zone redecking preference to NONE unless the
	 * unit sits in a regular yard position with no non-intrastack ASC WI ahead, or is planned from the QC transfer
	 * zone to a regular block.
	 *
	 * @param inUnitAssignment	The unit we're going to move
	 * @param inIsFirstAssignment True if this is the 1st container being moved in the assignment.
	 * @throws BizViolation	If the unit yard visit is not in the database
	 */
	protected void refineRedeckingPreferenceForSecondTwin(CheUnitAssignment inUnitAssignment,
														  boolean inIsFirstAssignment) throws BizViolation {

		if (!inIsFirstAssignment) {
			// Casts the yard visit gkey to Long. A visit that is not found throws
			// DISPATCH_VALIDATE__UYV_NOT_IN_DATABASE.
			Long uyvGkey = (Long) inUnitAssignment.getUyvGkey();
			UnitYardVisit uyv = (UnitYardVisit) HibernateApi.getInstance().get(UnitYardVisit.class, uyvGkey);
			if (uyv == null) {
				throw BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE__UYV_NOT_IN_DATABASE,
						null, "UFV key " + uyvGkey);
			}
			// Find the WIs of this unit that an ASC can handle.
			List<WorkInstruction> wisForDecking = getControlManager().findWorkInstructionsDispatchableToCheKind(
					uyv.getSortedMoveChain(), CheKindEnum.ASC);
			WorkInstruction wiForDecking = null;
			// Keeps the last WI in the move chain that an ASC can handle and that is not an
			// intra-stack plan, or null if there is none.
			for (WorkInstruction wi : wisForDecking) {
				if (ControlUtils.isIntraStackPlan(wi)) {
					// Intra-stack moves are not considered for decking
					continue;
				}
				wiForDecking = wi;
			}
			LocPosition ufvPosition = uyv.getUyvUfv().getUfvLastKnownPosition();
			// A yard position here excludes transfer zones. A unit in a QC transfer zone then
			// checks whether the first WI of its move chain goes to a regular block.
			boolean isYardPosition = ufvPosition.isYardPosition() && !ufvPosition.isTransferZone();
			boolean plannedFromQcTzToBlock = ufvPosition.isQcTransferZonePosition();
			// If the unit is in the QC transfer zone, check whether its next move goes to a regular yard block.
			List<WorkInstruction> plans = uyv.getSortedMoveChain();
			if (plannedFromQcTzToBlock && !plans.isEmpty()) {
				// just look at the next WI
				WorkInstruction nextWi = plans.get(0);
				if (nextWi != null && nextWi.getWiToPosition() != null) {
					plannedFromQcTzToBlock = nextWi.getWiToPosition().isYardPosition() && !nextWi.getWiToPosition().isTransferZone();
				}
			}
			// NONE is set when an ASC WI exists or the unit is outside the regular yard, unless it
			// goes from the QC transfer zone to a block. For example, a unit in a block with no
			// ASC WI keeps its preference.
			if ((wiForDecking != null || !isYardPosition) && !plannedFromQcTzToBlock) {
				inUnitAssignment.setTransferZoneRedeckingPreference(TransferZoneRedeckingPreference.NONE);
			}
		}
	}

	/**
	 * For intrastack moves, the door direction is taken from the orientation of the from-position.
	 * For outbound and inbound moves, the door direction is resolved only if it is currently ANY.
	 */
	private void updateDoorDirectionForAscMovesIfNecessary(
		@NotNull WorkInstruction inWi,
		WaMovePurposeEnum inWaMovePurposeEnum) {
		// Intrastack moves take the from-position orientation as the door direction, overwriting
		// any value. An orientation that cannot be translated leaves the WI unchanged.
		if (AscMove.isIntrastack(inWaMovePurposeEnum)) {
			LocPosition fromPos = inWi.getWiFromPosition();
			DoorDirectionEnum doorDirection = DoorDirectionEnum.getEnum(fromPos.getPosOrientation());
			if (doorDirection == null) {
				LOGGER.warn(inWi.describeWi() + " fromPosition orientation cannot be translated to door direction: "
					+ fromPos.getPosOrientation());
				return;
			}
			if (!Objects.equals(inWi.getWiDoorDirection(), doorDirection)) {
				LOGGER.info("updating " + inWi + " door direction from " + inWi.getWiDoorDirection() + " to " + doorDirection);
				inWi.updateWiDoorDirection(doorDirection);
			}
		} else if (DoorDirectionEnum.ANY.equals(inWi.getWiDoorDirection())) {
			// Outbound and inbound moves change only an ANY door direction; other values are kept.
			if (AscMove.isOutbound(inWaMovePurposeEnum)) {
				setDoorDirectionForOutboundAscMoves(inWi);
			} else if (AscMove.isInbound(inWaMovePurposeEnum)) {
				// Updating the AscDoorDirection attribute to the proper Door Direction
				// based on the door direction of the respective transfer zone WI of the inbound WI.

				WorkInstruction tzWi = inWi.getPreviousWorkInstruction();
				// The inbound WI follows its transfer zone WI, which is the one before it in the
				// move chain.
				if (tzWi != null) {
					setDoorDirectionForInboundAscMoves(inWi, tzWi);
				} else {
					LOGGER.debug("Unable to update the DoorDirection for " + inWi + " and leaving it as " + inWi.getWiDoorDirection());
				}
			}
		}
	}

	private void setDoorDirectionForInboundAscMoves(@NotNull WorkInstruction inAscWi,
													@NotNull WorkInstruction inTzWi) {
		DoorDirectionEnum tzWiDoorDirection = inTzWi.getWiDoorDirection();
		// Absolute directions are copied as they are; relative ones are adjusted for the
		// orientation of the blocks.
		if (!DoorDirectionCommon.isRelativeDirection(tzWiDoorDirection)) {
			LOGGER.debug("Transfer WI door direction " + tzWiDoorDirection + " is not a relative direction, setting "
				+ inAscWi.describeWi() + " door direction to the same value");
			inAscWi.updateWiDoorDirection(tzWiDoorDirection);
			HibernateApi.getInstance().saveOrUpdate(inAscWi);
			return;
		}

		AbstractBin transferWiBlockBin = TransferZoneDeckerUtils.getBinLevelBlock(inTzWi.getWiToPosition());
		AbstractBin contextWiBlockBin = TransferZoneDeckerUtils.getBinLevelBlock(inAscWi.getWiToPosition());
		StackBlock ascBlock = StackBlock.downcast(contextWiBlockBin);
		StackBlock tzBlock = StackBlock.downcast(transferWiBlockBin);
		CompassDirectionEnum ascBlockDoorDirection = ascBlock.getStkblkDirection();
		CompassDirectionEnum tzBlockDoorDirection = tzBlock.getStkblkDirection();

		// the logic only applies to transfer zone blocks
		if (tzBlock.isTransferZoneBlock()) {
			DoorDirectionEnum doorDirectionToSet;
			if (ascBlockDoorDirection != null && tzBlockDoorDirection != null) {
				// Blocks facing different ways flip the direction: AFT becomes FWD and any other
				// relative value becomes AFT. Blocks facing the same way keep the transfer WI's
				// direction.
				if (!ascBlockDoorDirection.equals(tzBlockDoorDirection)) {
					if (DoorDirectionEnum.AFT.equals(tzWiDoorDirection)) {
						doorDirectionToSet = DoorDirectionEnum.FWD;
					} else {
						doorDirectionToSet = DoorDirectionEnum.AFT;
					}
				} else {
					doorDirectionToSet = tzWiDoorDirection;
				}
				LOGGER.debug(
					"Updating " + inAscWi.describeWi() + " door direction from "
						+ inAscWi.getWiDoorDirection() + "to " + doorDirectionToSet);

				inAscWi.updateWiDoorDirection(doorDirectionToSet);
				HibernateApi.getInstance().saveOrUpdate(inAscWi);
			} else {
				LOGGER.debug("Unable to set the door direction for " + inAscWi.describeWi() + " due to stack direction not found");
			}
		}
	}
	static {
		// Fills SOFT_DV_ERRORS when the class loads; performDispatchValidations reads it for every
		// validation.
		SOFT_DV_ERRORS.add(ControlPropertyKeys.DISPATCH_VALIDATE__ANOTHER_CHE_HAS_A_COMPETING_CLAIM_FOR_THE_LANE);
		SOFT_DV_ERRORS.add(ControlPropertyKeys.DISPATCH_VALIDATE_PB_RANGE_NOT_ALLOCATED);
		SOFT_DV_ERRORS.add(ControlPropertyKeys.DISPATCH_VALIDATE_TRANSFER_TYPE_CONFLICT_AT_ORIGIN);
	}

	/**
	 * Sets the door direction of the outbound ASC WI from the door direction of its UFV,
	 * reversing it when the source and destination blocks face different directions.
	 *
	 */
	private void setDoorDirectionForOutboundAscMoves(@NotNull WorkInstruction inAscWi) {
		UnitFacilityVisit ufv = inAscWi.getWiUfv();
		DoorDirectionEnum ufvDoorDirection = ufv.getUfvDoorDirection();
		// A null, UNKNOWN or ANY door direction on the UFV leaves the WI unchanged.
		if (ufvDoorDirection == null || DoorDirectionEnum.UNKNOWN.equals(ufvDoorDirection) ||
				DoorDirectionEnum.ANY.equals(ufvDoorDirection)) {
			LOGGER.warn("Unable to update the DoorDirection for " + inAscWi + " since Ufv has invalid DoorDirection : " + ufvDoorDirection);
			return;
		}
		DoorDirectionEnum transferWiDoorDirectionToSet = ufvDoorDirection;

		//For source/destination Blocks in different directions, reverse the door direction from what UFV has calculated.
		if (!InventoryControlUtils.isCardinalDoorDirection(ufvDoorDirection)) {
			//Don't set non-trivial door direction for moves to Protected Yard Positions
			LocPosition origWiToPos = inAscWi.getWiToPosition();
			assert origWiToPos != null;
			// Cardinal directions are copied unchanged. Relative ones flip only for a destination
			// outside protected yard positions whose owning block faces a different direction from
			// the source block.
			if(!origWiToPos.isProtectedYardPosition()){
				LocPosition origWiFromPos = inAscWi.getWiFromPosition();
				if (origWiFromPos != null) {
					StackBlock fromPosBlock = AscSchedulerUtils.getOwningBlock(origWiFromPos.getPosBin());
					StackBlock toPosBlock = AscSchedulerUtils.getOwningBlock(origWiToPos.getPosBin());
					if (fromPosBlock != null && toPosBlock != null) {
						CompassDirectionEnum fromPosBlockDirection = fromPosBlock.getStkblkDirection();
						CompassDirectionEnum toPosBlockDirection = toPosBlock.getStkblkDirection();
						if (fromPosBlockDirection != null && toPosBlockDirection != null && !fromPosBlockDirection.equals(toPosBlockDirection)) {
							transferWiDoorDirectionToSet= DoorDirectionCommon.getOppositeDoorDirectionForNonCompassDirection(ufvDoorDirection);
						}
					}
				}
			}
		}

		LOGGER.info("updating " + inAscWi + " door direction from " + inAscWi.getWiDoorDirection() + " to " + transferWiDoorDirectionToSet);
		inAscWi.updateWiDoorDirection(transferWiDoorDirectionToSet);
		HibernateApi.getInstance().saveOrUpdate(inAscWi);
	}




	protected PositionOnCarriageCalculatorForOutboundAscMove getPositionOnCarriageCalculatorForOutboundAscMove() {
		// Returns a new calculator on each call, since setAscWi stores the WI on the instance.
		return new PositionOnCarriageCalculatorForOutboundAscMove();
	}

	@Override
	public void cancelPendingWaForChe(@NotNull Che inChe, @Nullable String inCancelReason) throws BizViolation {
		// For ITVs, each WI on a pending WA loses its ITV scheduling fields before the WA is
		// cancelled.
		List<WorkAssignment> pendingWAsForChe = getControlFinder().findPendingWAsForChe(inChe);
		for (WorkAssignment wa : pendingWAsForChe) {
			//Clear ITV scheduling fields on the WI(s)
			List<WorkInstruction> wis = ControlUtils.listWisForWa(wa);
			for (WorkInstruction wi : wis) {
				if (inChe.isItv()) {
					ControlUtils.clearWiItvSchedulingFields(wi);
				}
			}
			//Cancel the WA
			requestDispatchCancel(wa, inCancelReason);
		}
	}

	/**
	 * Evict ITV from its lane to a nearby ITV buffer or a transfer zone.
	 *
	 * @param inItv - ITV to evict
	 * @return Work Assignment for ITV eviction
	 * @throws BizViolation - if occurs
	 */
	@Override
	public WorkAssignment evictItvToNearbyTransferZone(@NotNull Che inItv) throws BizViolation {
		LocPosition locPosition = inItv.getCheLastKnownLocPos();
		// Nearby transfer zones in the same association group are tried first. No zone, or no
		// parking solution, falls back to a parallel buffer, and the current-location check is off
		// in every case.
		if (locPosition != null && locPosition.getPosBin() != null) {
			WorkAssignment repositionWa = null;
			AbstractBin tzBlockBin = locPosition.getPosBin().findAncestorBinAtLevel(2L);

			List<Serializable> nearbyTzList = TransferZoneAssociation.findNearbyTransferZonesInSameGroup(tzBlockBin);
			if (nearbyTzList.isEmpty()) {
				LOGGER.debug("No nearby TZ found, attempting to evict ITV to nearby PB:" + inItv.getCheShortName());
				repositionWa = preDispatchItvRepositioningToNearbyBufferFor(inItv, false);
			} else {
				IOptionalProperties properties = new BasicOptionalProperties();
				properties.setOptionalProperty("checkCurrentLocation", false);
				LocPosition pbPos = getControlManager().findParkingSolution(inItv.getCheGkey(), nearbyTzList, properties);
				if (pbPos!= null) {
					repositionWa = preDispatchDrivingMove(new CheDriveAssignment(pbPos, DriveInstructionTypeEnum.REPOSITION), inItv.getCheGkey(), ArgoUtils.timeNow());
					if (repositionWa != null && LOGGER.isDebugEnabled()) LOGGER.debug("Pre-dispatched parking move: " + repositionWa.describeWa());
				} else {
					LOGGER.debug("Could not evict to nearby TZ, attempting to evict ITV to nearby PB:" + inItv.getCheShortName());
					repositionWa = preDispatchItvRepositioningToNearbyBufferFor(inItv, false);
				}
			}
			return repositionWa;
		}
		LOGGER.warn("Cannot evict ITV, last known position is null for " + inItv.getCheShortName());
		return null;
	}

	/**
	 * Set Auto Truck position on Che for the outbound WI of an ITV receive move whose source is a transfer point.
	 * Do nothing if WA is not ITV receive.
	 *
	 */
	static void setAutoTruckPosOnCheForOutboundWi(@NotNull WorkAssignment inWa, @NotNull WorkInstruction inWi) {

		// Applies only to receive WAs that start at a transfer zone. The outbound WI is the one
		// before this WI.
		if (!WaMovePurposeEnum.ITV_RECEIVE.equals(inWa.getWorkassignmentMovePurposeEnum())) {
			LOGGER.trace("Not " + WaMovePurposeEnum.ITV_RECEIVE + " hence skipping setting position on truck for " + inWa.describeWa());
			return;
		}

		if (inWi.getWiFromPosition() == null || !inWi.getWiFromPosition().isTransferZone()) {
			LOGGER.trace("From position not a valid TP position, hence skipping setting Pos on Truck for " + inWi.describeWi());
			return;
		}

		WorkInstruction outboundWi = inWi.getPreviousWorkInstruction();
		if (outboundWi == null) {
			LOGGER.trace("outboundWi is null, hence skipping updating slot on carriage for " + inWi.describeWi());
			return;
		}
		Che itvChe = inWa.getWorkassignmentChe();
		AutoTruckTwinDispatchOrderComponent autoTruckOrderComponent = new AutoTruckTwinDispatchOrderComponent(inWi, itvChe);
		// The slot is computed from this WI and the truck; null leaves the outbound WI's slot
		// unchanged.
		Integer posOnTruck = autoTruckOrderComponent.calculatePosOnTruckForOutboundMoves();
		if (posOnTruck == null) {
			LOGGER.warn("calculatePosOnTruckForOutboundMoves: returned slot[" + posOnTruck + "] for " + inWi.describeWi() +
					". Not setting posSlotOnCarriage for " + outboundWi.describeWi());
			return;
		}
		// Writes the slot as text on the outbound WI's position and saves that WI.
		outboundWi.getWiPosition().setPosSlotOnCarriage(posOnTruck.toString());
		HibernateApi.getInstance().save(outboundWi);
	}


	private void setSlotPositionOnCarriage(@NotNull WorkInstruction inWi) throws BizViolation {

		// When the next WI belongs to an auto truck, the slot is left to the auto truck dispatch.
		WorkInstruction itvWi = inWi.getNextWorkInstruction();
		if (itvWi != null && itvWi.isAutoTruckWorkInstruction()) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("The position slot on carriage is set during the auto truck dispatch for " + inWi.describeWi());
			}
			return;
		}

		PositionOnCarriageCalculatorForOutboundAscMove onCarriageCalculator = getPositionOnCarriageCalculatorForOutboundAscMove();
		onCarriageCalculator.setAscWi(inWi);

		// The calculator computes the slot for this WI; null leaves the to-position unchanged.
		Integer slot = onCarriageCalculator.calculateSlotPositionOnCarriage();

		if (slot == null) {
			LOGGER.warn("calculate slot position on carriage/chassis returned slot[" + slot + "] for outbound " + inWi.describeWi() +
					". Not setting posSlotOnCarriage for work instruction's to position.");
			return;
		}

		LOGGER.info("Updating position slot on carriage as " + slot + " for " + inWi.describeWi());

		LocPosition toPosition = inWi.getWiToPosition();
		toPosition.updatePosSlotOnCarriage(slot.toString());
	}

	/**
	 * For AutoShuttles, if the AutoShuttle started a Dwell and was Aborted past the PNR, the ASH is in a
	 * state where it has to finish the Dwell actions before it is dispatched a new Work Assignment
	 *
	 * @param inChe ASH chassis that went ahead with the Dwell but was manually ABORTED past the PNR
	 * @return as described above
	 */
	private boolean isCheAutoShuttleAbortedPastPnr(@NotNull Che inChe) {
		if (CheKindEnum.ASH.equals(inChe.getCheKindEnum())) {
			//Detect this scenario by finding a pair of Receive and Deliver WAs abandoned, with the chassis still carrying a container
			WaStatusEnum[] pnrStatusEnumsReceive = new WaStatusEnum[]{WaStatusEnum.ABORTED};
			WaStatusEnum[] pnrStatusEnumsDeliver = new WaStatusEnum[]{WaStatusEnum.PENDING_REJECTION, WaStatusEnum.REJECTED};
			try {
				Serializable[] waReceive = getControlFinder().findWorkAssignmentKeyForChe(inChe, pnrStatusEnumsReceive, WaMovePurposeEnum.ITV_RECEIVE);
				Serializable[] waDeliver = getControlFinder().findWorkAssignmentKeyForChe(inChe, pnrStatusEnumsDeliver, WaMovePurposeEnum.ITV_DELIVER);
				// Needs at least one aborted receive WA and the same number of rejected deliver
				// WAs, for example 1 and 1, but not 2 and 1. The ASH must also still carry a WI. A
				// lookup failure is logged and counts as false.
				if (waReceive.length > 0 && waDeliver.length > 0 && waReceive.length == waDeliver.length) {
					//Still carrying the container
					List<WorkInstruction> wisCarriedByChe = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inChe);
					if (wisCarriedByChe != null && !wisCarriedByChe.isEmpty()) {
						if (LOGGER.isDebugEnabled()) LOGGER.debug("Considering Che " + inChe + " to be a postPnRAutoShuttle with " + wisCarriedByChe.get(0).describeWi());
						return true; //the ASH is in post PNR state
					}
				}
			} catch (BizViolation inBizViolation) {
				LOGGER.warn("Exception checking Pnr status on abort for " + inChe, inBizViolation);
				return false;
			}
		}
		return false;
	}

	private void updateWorkQueueForAscMovesIfNecessary(@NotNull WorkInstruction inWi, WaMovePurposeEnum inWaMovePurposeEnum) {
		// Intrastack WIs are moved to the background work queue unless they are already in it.
		if (AscMove.isIntrastack(inWaMovePurposeEnum)) {
			WorkQueue wq = inWi.getWiWorkQueue();
			String newWq = WorkQueue.getBackgroundWqName();
			if (!newWq.equals(wq.getWqName())) {
				WorkQueue backgroundQueue = WorkQueue.findWorkQueue(newWq);
				inWi.updateWiWorkQueue(backgroundQueue);
			}
		}
	}


	public void swapCandidateWiWithItvWaIfNecessary(@NotNull Che inChe, @NotNull WorkInstruction inOutboundWi,
	                                                @NotNull WaMovePurposeEnum inWaMovePurposeEnum) {
		// The strategy depends on the outbound WI's related ITV WI: an auto truck WI gets the auto
		// truck strategy, and anything else the default one.
		IItvOutboundMoveSwapStrategy itvSwapStrategy = getItvOutboundMoveSwapStrategy(inChe, inOutboundWi, inWaMovePurposeEnum);
		itvSwapStrategy.initiateSwapIfEligible();
	}

	/**
	 * Are the TT of both sides eligible for swap.
	 * @param inWi - Outbound WI
	 * @param inParkedItv - the parked ITV at TZ
	 * @param inDispatchedItv - the dispatched ITV by SmartBlock
	 * @return false if either UTR cannot participate in a swap, true otherwise
	 */
	@Override
	public boolean areUtrSwappableForMove(@NotNull WorkInstruction inWi, @NotNull Che inParkedItv, @NotNull Che inDispatchedItv) throws BizViolation {
		boolean allowSwap = true;
		WorkInstruction utrWi = getControlFinder().findRelatedItvWi(inWi);
		// Only a related UTR WI triggers the checks. Both the dispatched and the parked UTR must
		// be allowed, or false is returned. With no related UTR WI the swap is allowed.
		if (utrWi != null && ControlUtils.isUtrWorkInstruction(utrWi)) {
			LOGGER.debug(String.format("Parked UTR (%s) is different from the dispatched UTR (%s) for (%s) ", inParkedItv, inDispatchedItv, utrWi.describeWi()));
			if(!canUtrParticipateInSwap(inDispatchedItv)){
				LOGGER.info(String.format("areUtrSwappableForMove TT swap: not allowed for (%s) ", inDispatchedItv));
				return false;
			}
			if(!canUtrParticipateInSwap(inParkedItv)){
				LOGGER.info(String.format("areUtrSwappableForMove TT swap: not allowed for (%s) ", inParkedItv));
				return false;
			}
			LOGGER.debug(String.format("areUtrSwappableForMove TT swap: is not required for (%s) as the dispatched UTR (%s) is found at the TP and ASC will be dispatched and place the container on (%s) ",
					utrWi.describeWi(), inParkedItv, inParkedItv));
		} else {
			LOGGER.debug(String.format("areUtrSwappableForMove TT swap: Could not find the related UTR Wi for (%s) allowing swap with UTR (%s)", inWi.describeWi(), inParkedItv));
		}
		return allowSwap;
	}

	public boolean canUtrParticipateInSwap(Che inUtrChe) {
		boolean swapAllowed = true;
		// Looks only at the first active WA of the UTR. Any of its WIs whose ASC WI is already
		// dispatched, or whose WA is active without counting pending rejection, blocks the swap.
		// WIs without an ASC WI are skipped.
		List<WorkAssignment> utrWaList = getControlFinder().findActiveWAsForChe(inUtrChe, WaMovePurposeEnum.UNKNOWN);
		List<WorkInstruction> victimWiList = new ArrayList<>();
		if (!utrWaList.isEmpty()) {
			victimWiList = getControlFinder().findWisForWaOrWaChe(utrWaList.get(0));
		}
		for (WorkInstruction wi : victimWiList) {
			WorkInstruction theAscWi = getControlFinder().findRelatedAscWi(wi);
			if(theAscWi == null){
				LOGGER.info("canUtrParticipateInSwap TT swap: No ASC WI found for " + wi.describeWi() + "possibly not dispatched yet ");
				continue;
			}
			WorkAssignment ascWa = theAscWi.getWiCheWorkAssignment();
			if(theAscWi.getWiEcStateDispatch() ||
					(ascWa != null && WorkAssignment.ACTIVE_WA_STATUSES_EXCLUDE_PENDING_REJECTION.contains(ascWa.getWorkassignmentStatusEnum()))){
				LOGGER.debug(String.format("canUtrParticipateInSwap TT swap: Swap is not allowed for (%s), ASC is already dispatched to one of the twin", theAscWi.describeWiInclDispatchStateInfo()));
				swapAllowed = false;
				break;
			}
		}

		if(swapAllowed){
			LOGGER.info("canUtrParticipateInSwap TT swap: Allowing Swap " + inUtrChe);
		}

		return swapAllowed;
	}

	@NotNull
	private IItvOutboundMoveSwapStrategy getItvOutboundMoveSwapStrategy(@NotNull Che inChe, @NotNull WorkInstruction inOutboundWi,
	                                                                    @NotNull WaMovePurposeEnum inWaMovePurposeEnum) {
		WorkInstruction itvWi = getControlFinder().findRelatedItvWi(inOutboundWi);
		// The parameters bundle the CHE, the outbound WI, its related ITV WI (which may be null)
		// and the purpose.
		ItvSwapAtYcParams itvSwapAtYcParams = new ItvSwapAtYcParams(inChe, inOutboundWi, itvWi, inWaMovePurposeEnum);
		if (itvWi != null && itvWi.isAutoTruckWorkInstruction()) {
			return new AutoTruckOutboundMoveSwapStrategy(itvSwapAtYcParams, new ItvSwapAtYcConfig());
		} else {
			return new DefaultItvOutboundMoveSwapStrategy(itvSwapAtYcParams);
		}
	}
}
