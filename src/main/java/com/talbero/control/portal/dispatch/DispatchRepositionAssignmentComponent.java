/*
 * Dispatches ITV reposition work assignments whose drive instruction still points into the EQPC
 * logical block. dispatchRepositionAssignments queries for the oldest matching drive instruction,
 * optionally limited to one CHE pool, and hands each key to a fixed thread pool. Each task
 * hydrates its drive instruction in its own transaction, asks the parking decision for a location,
 * points the drive instruction there and dispatches the work assignment, putting the EQPC position
 * back if dispatch fails. The parking decision chooses landside transfer zones, a parallel buffer
 * or a nearby transfer zone from the ITV's last known position and the points of work of its pool.
 */
package com.talbero.control.portal.dispatch;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlField;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.dispatch.access.ICheDispatchDataAccessor;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DispatchRepositionAssignmentComponent implements ICheDispatcherComponent {

	private IControlFinder _controlFinder;
	private IControlDispatcher _controlDispatcher;
	private IControlManager _controlManager;
	private ICheDispatchDataAccessor _cheDispatchDataAccessor;
	/**
	 * Used both to name the worker threads and in error log messages.
	 */
	private String _processName;
	/**
	 * Passed to Executors.newFixedThreadPool, which throws IllegalArgumentException for values
	 * below one.
	 */
	private int _numberOfThreads;
	private UserContext _userContext;

	/**
	 * When null, the collection query is not limited to any CHE pool.
	 */
	private Long _chePoolGkey;


	/**
	 * Leaves every field null or zero; only the public constructor below sets them.
	 */
	@SuppressWarnings("unused")
	private DispatchRepositionAssignmentComponent() {
	}

	public DispatchRepositionAssignmentComponent(@NotNull UserContext inUserContext,
												 @NotNull IControlFinder inControlFinder,
												 @NotNull IControlDispatcher inControlDispatcher,
												 @NotNull IControlManager inControlManager,
												 @NotNull ICheDispatchDataAccessor inCheDispatchDataAccessor,
												 @NotNull String inProcessName,
												 int inNumberOfThreads,
												 @Nullable Long inChePoolGkey) {
		_controlFinder = inControlFinder;
		_controlDispatcher = inControlDispatcher;
		_controlManager = inControlManager;
		_cheDispatchDataAccessor = inCheDispatchDataAccessor;
		_userContext = inUserContext;
		_processName = inProcessName;
		_numberOfThreads = inNumberOfThreads;
		_chePoolGkey = inChePoolGkey;
	}

	/**
	 * Blocks until the submitted tasks finish or the timeouts in shutdownExecutorService expire.
	 */
	public void dispatchRepositionAssignments() {
		List<Serializable> driveInstructionGkeys = collectDriveInstructionsToEqpc();

		dispatchDriveInstructions(driveInstructionGkeys);
	}

	protected List<Serializable> collectDriveInstructionsToEqpc() {
		List<Serializable> diGkeys = new ArrayList<>();

		Long eqpcBlockGkey = getEqpcBlockGkey();
		// Without a single EQPC block there is nothing to match, so no tasks are submitted.
		if (eqpcBlockGkey == null) {
			return diGkeys;
		}

		DomainQuery dq = getCollectDriveInstructionsToEqpcQuery(eqpcBlockGkey);

		Serializable[] resultGkeys = Roastery.getHibernateApi().findPrimaryKeysByDomainQuery(dq);
		// The query's array is wrapped as a fixed-size list; because of setMaxResults(1) it holds
		// zero or one key.
		return Arrays.asList(resultGkeys);
	}

	protected Long getEqpcBlockGkey() {
		AbstractYardBlock eqpcBlock = null;
		try {
			eqpcBlock = getControlFinder().findLogicalBlock(YardBlockPurposeEnum.EQPC);
		} catch (BizViolation inBizViolation) {
			LOGGER.warn("Multiple blocks found for: " + YardBlockPurposeEnum.EQPC);
		}
		return eqpcBlock != null ? eqpcBlock.getAbnGkey() : null;
	}

	protected DomainQuery getCollectDriveInstructionsToEqpcQuery(@NotNull Long inEqpcBlockGkey) {

		// Matches reposition drive instructions positioned in the EQPC block whose work assignment
		// is pending dispatch with purpose ITV_REPOSITION.
		DomainQuery dq = QueryUtils.createDomainQuery("DriveInstruction")
				.addDqPredicate(PredicateFactory.eq(ControlField.DI_TYPE, DriveInstructionTypeEnum.REPOSITION))
				.addDqPredicate(PredicateFactory.eq(ControlCompoundField.DI_POS_BIN, inEqpcBlockGkey))
				.addDqPredicate(PredicateFactory.eq(ControlCompoundField.DI_WORK_ASSIGNMENT_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH))
				.addDqPredicate(PredicateFactory.eq(ControlCompoundField.DI_WORK_ASSIGNMENT_MOVE_PURPOSE_ENUM, WaMovePurposeEnum.ITV_REPOSITION));

		if (_chePoolGkey != null) {
			dq.addDqPredicate(PredicateFactory.eq(ControlCompoundField.DI_WORK_ASSIGNMENT_CHE_POOL, _chePoolGkey));
		}

		// Oldest by creation first and capped at one row, so each run dispatches at most one drive
		// instruction; with three matches created at times 10, 20 and 30, only the one created at
		// 10 is returned.
		dq.addDqOrdering(Ordering.asc(ControlField.DI_CREATED));
		dq.setMaxResults(1);
		return dq;
	}

	protected void dispatchDriveInstructions(List<Serializable> inDriveInstructionGkeys) {
		// A new pool is made per run and shut down once all tasks are submitted;
		// shutdownExecutorService then waits for them.
		ExecutorService executor = createExecutorService(getProcessName(), getNumberOfThreads());
		for (final Serializable diGkey : inDriveInstructionGkeys) {
			// Keys are cast to Long, so DriveInstruction primary keys must be Long.
			executeDispatchTask((Long) diGkey, executor);
		}
		shutdownExecutorService(executor);
	}

	protected void executeDispatchTask(final Long inDriveInstructionGkey, ExecutorService inExecutor) {
		try {
			inExecutor.execute(new Runnable() {
				@Override
				public void run() {
					dispatchDriveInstruction(inDriveInstructionGkey);
				}
			});
		} catch (RejectedExecutionException e) {
			// A rejected task is only logged; the remaining keys are still submitted.
			LOGGER.error("An error [" + e.getMessage() + "] occurred while processing caller process:" + getProcessName());
		}
	}

	protected void dispatchDriveInstruction(final Long inDriveInstructionGkey) {

		// Each drive instruction is handled in its own transaction on a worker thread; failures
		// are gathered into the MessageCollector instead of propagating, and are only logged.
		MessageCollector messageCollector = new PersistenceTemplate(getUserContext()).invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				DriveInstruction driveInstruction = DriveInstruction.hydrate(inDriveInstructionGkey);
				// Without a work assignment there is no ITV to park, so the transaction ends
				// without changes.
				if (driveInstruction.getDiWorkAssignment() == null) {
					ICheDispatcherComponent.LOGGER.warn("Cannot dispatch drive instruction, WA is null for: " + driveInstruction);
					return;
				}
				invokeParkingDeckerAndDispatch(driveInstruction);
			}
		});

		if (messageCollector.hasError()) {
			LOGGER.error("An error occurred while dispatching drive instruction:" + inDriveInstructionGkey + ", " + messageCollector + "]");
		}
	}

	/**
	 * Returns true only when a parking location was found and the work assignment dispatched
	 * without a BizViolation.
	 */
	protected boolean invokeParkingDeckerAndDispatch(@NotNull DriveInstruction inDriveInstruction) {
		WorkAssignment repositionWa = inDriveInstruction.getDiWorkAssignment();
		// Takes the ITV from the work assignment's CHE, so a reposition WA is expected to already
		// carry its CHE.
		Long itvGkey = repositionWa.getWorkassignmentChe().getCheGkey();

		LocPosition parkingLocation = invokeParkingDecker(itvGkey, repositionWa);

		if (parkingLocation == null) {
			LOGGER.warn("Cannot find a parking spot, parking assignment will not be dispatched:" + repositionWa.describeWa());
			return false;
		}

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("Dispatching reposition assignment %s to %s", repositionWa.describeWa(), parkingLocation));
		}

		// The drive instruction is pointed at the parking location and flushed before dispatch, so
		// the pending change reaches the database ahead of the dispatcher's work in the same
		// transaction.
		LocPosition eqpcPosition = inDriveInstruction.getDiPosition();
		inDriveInstruction.setDiPosition(parkingLocation);
		Roastery.getHibernateApi().flush();

		boolean isDispatched = dispatchRepositionWa(repositionWa);
		if (!isDispatched) {
			// Restoring the EQPC position keeps the drive instruction matching the EQPC block
			// predicate of the collection query, so a later run can select it again.
			inDriveInstruction.setDiPosition(eqpcPosition);
		}
		return isDispatched;
	}

	protected boolean dispatchRepositionWa(@NotNull WorkAssignment inRepositionWa) {
		boolean isDispatchSuccess = false;
		try {
			// A BizViolation here becomes a false result with an error log rather than an
			// exception.
			getControlDispatcher().dispatchPendingWorkAssignment(inRepositionWa);
			isDispatchSuccess = true;
		} catch (BizViolation inViolation) {
			LOGGER.error("Error while dispatching reposition WA:" + inRepositionWa.describeWa(), inViolation);
		}
		return isDispatchSuccess;
	}

	/**
	 * Returns null when no branch finds a location or any BizViolation is thrown; for example, an
	 * ITV whose pool has a rail point of work and was last seen in a parallel buffer takes the
	 * landside branch, while one with no last known position skips the first branch and goes to
	 * the parallel buffer.
	 */
	protected LocPosition invokeParkingDecker(@NotNull Long inItvGkey, @NotNull WorkAssignment inRepositionWa) {
		LocPosition parkingLocation = null;
		try {
			Che itv = Che.hydrate(inItvGkey);

			// A null pool gives an empty map, leaving the first branch reachable only through
			// isItvAtRackInRailTz.
			Map<Long, ValueHolder> powMap = findPowsRelatedToPool(itv.getChePool());

			// Case 1: If the ITV must be assigned to a rail pool, and is currently parked at the
			// waterside transfer point or parallel buffer, try to find a similar group of TZ
			// specifically on the landside. Also, if the ITV is currently parked in the overflow rack in a rail
			// asTZ, it should also be parked at a landside group of TZ.
			if (itv.getCheLastKnownLocPos() != null &&
					((isItvAssignedToRailPoolParkedAtWaterside(itv, powMap)) ||
					(isItvAtRackInRailTz(itv)))) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Attempting to dispatch reposition WA to a landside transfer point: " + inRepositionWa.describeWa());
				}
				List<Serializable> landsideTzBlockGkeys = getLandsideTzBlockGkeys();
				parkingLocation = getControlManager().findParkingSolution(inItvGkey, landsideTzBlockGkeys);

				// Case 2: If the ITV must be assigned to a QC pool, and is currently parked at the
				// landside transfer point, send the ITV to a parallel buffer.
			} else if ((shouldEvictItvToPbOnly(itv)) ||
					(isItvAssignedToQcParkedAtLandside(itv, powMap)) ||
					(isItvInPb(itv))) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Attempting to dispatch reposition WA to parallel buffer: " + inRepositionWa.describeWa());
				}
				parkingLocation = getControlDispatcher().findParallelBufferParkingLocation(itv, false);

				// Case 3: For all other cases, try to dispatch the ITV within the same TZ group
				// If we cannot find a parking spot in the same TZ group, tries the parallel buffer
			} else {
				// Nearby transfer zone first; the parallel buffer is tried only when this returns
				// null.
				parkingLocation = getControlDispatcher().findParkingLocationInNearbyTz(itv, false);

				if (parkingLocation == null) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("No nearby TZ found in same TZA group, attempting to find a parallel buffer for: " + inRepositionWa.describeWa());
					}
					parkingLocation = getControlDispatcher().findParallelBufferParkingLocation(itv, false);
				}
			}
		} catch (BizViolation inViolation) {
			LOGGER.error("Error while invoking parking decker for:" + inRepositionWa.describeWa(), inViolation);
		}

		return parkingLocation;
	}

	/**
	 * True for a missing position or bin, a last position equal to the unknown-position format, or
	 * a recharge or maintenance location. It is tested first in the second branch, so when the
	 * position is missing the short-circuit keeps isItvAssignedToQcParkedAtLandside and isItvInPb
	 * from dereferencing null.
	 */
	protected boolean shouldEvictItvToPbOnly(@NotNull Che inItv) {
		LocPosition itvLastLocPos = inItv.getCheLastKnownLocPos();
		return itvLastLocPos == null ||
				itvLastLocPos.getPosBin() == null ||
				ControlUtils.getUnknownPositionFormat().equals(inItv.getCheLastPosition()) ||
				itvLastLocPos.isRecharge() || itvLastLocPos.isMaintenance();
	}

	/**
	 * Precondition: the last known position is non-null, as ensured by the checks evaluated before
	 * it.
	 */
	protected boolean isItvInPb(@NotNull Che inItv) {
		return inItv.getCheLastKnownLocPos().isParallelBuffer();
	}

	protected List<Serializable> getLandsideTzBlockGkeys() {
		// Landside here means transfer zones serving rail discharge or rail load moves.
		return getDataAccessor().findAllTransferZonesServingMoveKinds(ImmutableList.of(WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad))
				.stream()
				.map(tzGkey -> tzGkey)
				.collect(Collectors.toList());
	}

	protected Map<Long, ValueHolder> findPowsRelatedToPool(@Nullable ChePool inPool) {
		if (inPool == null) {
			return Collections.emptyMap();
		}
		return getControlFinder().findPows(inPool.getPoolGkey());
	}

	/**
	 * True when the finder reports at least one QC CHE among the pool's point-of-work keys; a null
	 * or empty array counts as none.
	 */
	protected boolean hasQcPow(@NotNull Map<Long, ValueHolder> inPowMap) {
		Serializable[] qcCheGkeys = getControlFinder().findQcCheGkeys(inPowMap.keySet());
		return qcCheGkeys != null && qcCheGkeys.length > 0;
	}

	protected boolean hasRailPow(@NotNull Map<Long, ValueHolder> inPowMap) {
		return inPowMap.values().stream()
				.filter(inValueHolder -> isRailPow(inValueHolder))
				.findAny()
				.isPresent();
	}

	protected boolean isRailPow(@NotNull ValueHolder inValueHolder) {
		// A missing flag comes back null and counts as not rail.
		Boolean isRailPow = (Boolean) inValueHolder.getFieldValue(ArgoField.POINTOFWORK_IS_RAIL_POW);
		return Boolean.TRUE.equals(isRailPow);
	}

	/**
	 * Every step above reads collaborators through these overridable getters, except that the
	 * query reads _chePoolGkey directly.
	 */
	protected IControlFinder getControlFinder() {
		return _controlFinder;
	}

	protected ICheDispatchDataAccessor getDataAccessor() {
		return _cheDispatchDataAccessor;
	}

	/**
	 * Both this and isItvAtRackInRailTz dereference the last known position, which the caller
	 * checks for null first.
	 */
	protected boolean isItvAssignedToRailPoolParkedAtWaterside(@NotNull Che inItv, @NotNull Map<Long, ValueHolder> inPowMap) {
		return hasRailPow(inPowMap) &&
				(inItv.getCheLastKnownLocPos().isWatersideTransferPoint() ||
						inItv.getCheLastKnownLocPos().isParallelBuffer());
	}

	protected boolean isItvAtRackInRailTz(@NotNull Che inItv) {
		return inItv.getCheLastKnownLocPos().isRailTransferPoint() &&
				inItv.getCheLastKnownLocPos().isAsynchronousTp();
	}

	/**
	 * Only reached after shouldEvictItvToPbOnly returned false, so the last known position is
	 * non-null here.
	 */
	protected boolean isItvAssignedToQcParkedAtLandside(@NotNull Che inItv, @NotNull Map<Long, ValueHolder> inPowMap) {
		return hasQcPow(inPowMap) && inItv.getCheLastKnownLocPos().isLandsideTransferPoint();
	}

	protected IControlDispatcher getControlDispatcher() {
		return _controlDispatcher;
	}

	protected IControlManager getControlManager() {
		return _controlManager;
	}

	protected String getProcessName() {
		return _processName;
	}

	protected int getNumberOfThreads() {
		return _numberOfThreads;
	}

	protected UserContext getUserContext() {
		return _userContext;
	}
}
