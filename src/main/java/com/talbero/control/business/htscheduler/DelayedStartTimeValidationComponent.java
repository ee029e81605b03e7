package com.talbero.control.business.htscheduler;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.portal.IAhtMoveTransientCache;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.WorkerJobAssignment;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.control.portal.optimization.htscheduler.model.IWorkAssignment;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <pre>
 * Revise all WorkerJobAssignment's startTime just before the assignments are to be persisted for dispatch.
 * These are the steps taken:
 *      (a) Collects the Asc outbound WAs and their travel times for the load moves.
 *      (b) Computes the start time of every assignment from the total drive time to QC.
 *      (c) Revokes assignments that are too far off into the future to dispatch, have no start time,
 *          belong to a skipped discharge PoW or whose worker is busy.
 *      (d) Remembers which discharge PoW's assignments have been revoked.
 * </pre>
 */
public class DelayedStartTimeValidationComponent extends AbstractHtSchedulerSolutionHandlerComponent {

	// Dispatched Asc outbound WA map: UFV gkey to Asc outbound WA gkey
	protected Map<Long, Long> _ascDispatchedOutboundWaMap = new HashMap<>();

	/**
	 * Asc outbound WA gkey to its Asc travel time in seconds, for WAs from both the dispatched and
	 * pending maps.
	 */
	protected Map<Long, Long> _ascTravelTimeMap			= new HashMap<>();

	// Discharge PoWs whose assignments got skipped for this run (too early to dispatch, or worker busy).
	protected Set<Serializable> _skippedDischargePowSet	= new HashSet<>();

	// Pending (not yet dispatched) Asc outbound WA map: move gkey to Asc outbound WA gkey
	protected Map<Long, Long> _ascPendingOutboundWaMap = new HashMap<>();

	@Override
	protected void doProcessSolution() {
		// Order matters: start times for load moves read the Asc maps filled here, and the
		// revocation pass reads the start times computed next.
		initAscTravelTimes();
		computeStartTimes();
		revokeNonImminentAssignments();
	}

	protected void initAscTravelTimes() {
		// Both WA maps must be filled before the travel time map, because it is keyed by the WA
		// gkeys collected in them.
		initAscDispatchedOutboundWorkAssignments();
		initAscPendingOutboundWorkAssignments();
		initTravelTimeMap();
	}

	protected void initAscPendingOutboundWorkAssignments() {
		Collection<Long> loadMoveGkeys = collectLoadMoveGkeys();
		// With no load moves, the data accessor query is skipped.
		if (loadMoveGkeys.isEmpty()) {
			return;
		}

		getAscPendingOutboundWaMap().putAll(
				getDataAccessor().findActiveAscOutboundWa(loadMoveGkeys));

		if (getAscPendingOutboundWaMap().isEmpty()) {
			LOGGER.debug("No pending Asc outbound WA found");
		}
	}

	public Collection<Long> collectLoadMoveGkeys() {
		Set<Long> loadMoveGKeys = new HashSet<>();
		for (IWorkerJobAssignment assignment : getAssignments()) {
			if (isLoad(assignment.getMove())) {
				// For twins, the first related move key is also collected so the twin's pending
				// Asc WA is found. A twin move must therefore have at least one related key.
				loadMoveGKeys.add((Long) assignment.getMove().getMoveGkey());
				if (isTwin(assignment.getMove())) {
					loadMoveGKeys.add((Long) assignment.getMove().getRelatedMoveKeys().get(0));
				}
			}
		}
		return loadMoveGKeys;
	}


	public void initAscDispatchedOutboundWorkAssignments() {
		Collection<Long> loadUfvGkeys = collectLoadMoveUfvGkeys();
		if (loadUfvGkeys.isEmpty()) {
			return;
		}

		// Collectors.toMap throws NullPointerException if any WA has a null gkey. Keys are unique
		// because they come from a map.
		getAscDispatchedOutboundWaMap().putAll(
				getOutboundAscWas(loadUfvGkeys).entrySet().stream().collect(
						Collectors.toMap(
								Map.Entry::getKey,
								inIWorkAssignmentEntry ->
										inIWorkAssignmentEntry.getValue()
												.getWorkAssignmentGkey())));

		if (getAscDispatchedOutboundWaMap().isEmpty()) {
			LOGGER.debug("No active dispatched Asc outbound WA found");
		}
	}

	public void initTravelTimeMap() {
		Collection<Long> waGkeys = new ArrayList<>(getAscDispatchedOutboundWaMap().values());
		waGkeys.addAll(getAscPendingOutboundWaMap().values());
		if (!waGkeys.isEmpty()) {
			getAscTravelTimeMap().putAll(
					getDataAccessor().getAscTravelTimeInSeconds(waGkeys));
		}
	}

	protected void revokeNonImminentAssignments() {
		// The skipped-PoW check only sees PoWs recorded earlier in this same loop, so discharge
		// assignments of a PoW that come before its first skip are not revoked by that rule.
		for (IWorkerJobAssignment assignment : getAssignments()) {
			// Unassigned entries keep their computed start time and are never revoked.
			if (!assignment.isJobAssigned()) {
				continue;
			} else if (assignmentBelongsToSkippedPow(assignment)) {
				assignment.revokeAssignment("Job belongs to a skipped PoW");
				continue;
			} else if (assignment.getStartTime() == null) {
				assignment.revokeAssignment("Start time is Null");
				continue;
			} else if (!isAssignmentImminent(assignment)) {
				assignment.revokeAssignment("its too early to schedule the job now, start time: " +
						assignment.getStartTime());
				trackSkippedPow(assignment);
				continue;
			} else if (isAssignedWorkerBusy(assignment)) {
				assignment.revokeAssignment("Skipping assignment for busy worker");
				trackSkippedPow(assignment);
				continue;
			}
		}
	}

	protected void trackSkippedPow(@NotNull IWorkerJobAssignment inJobAssignment) {
		// Only discharge moves mark a PoW as skipped; a move whose PoW resolves to null is not
		// tracked.
		if (!isDischarge(inJobAssignment.getMove())) {
			return;
		}

		Long powGkey = getModel().resolvePowForWi(inJobAssignment.getMove().getMoveGkey());
		if (powGkey != null) {
			getSkippedDischargePowSet().add(powGkey);
		}
	}

	public boolean assignmentBelongsToSkippedPow(@NotNull IWorkerJobAssignment inJobAssignment) {
		Long powGkey = getModel().resolvePowForWi(inJobAssignment.getMove().getMoveGkey());
		return (powGkey != null && getSkippedDischargePowSet().contains(powGkey));
	}

	public boolean isAssignmentImminent(@NotNull IWorkerJobAssignment inAssignment) {
		Date startTime = inAssignment.getStartTime();
		// Start times come from the model snapshot time, but the cutoff uses the current time. For
		// example, now 10:00:00 with 600 s ahead gives a cutoff of 10:10:00: a start of 10:10:00
		// is imminent, 10:10:01 is not.
		Date dispatchCutoff = DateUtils.addSeconds(getTimeNow(), getScheduleAheadTimeInSeconds());
		return (startTime != null && !startTime.after(dispatchCutoff));
	}

	public void computeStartTimes() {
		for (IWorkerJobAssignment assignment : getAssignments()) {
			Date startTime = computeJobStartTime(assignment);
			assignment.updateStartTime(startTime);

			LOGGER.debug("Computed start time: " + assignment);
		}
	}

	public Date computeJobStartTime(@NotNull IWorkerJobAssignment inJobAssignment) {
		try {
			// This is checked before the move type and status, so even non-vessel moves of such a
			// CHE start at the snapshot time.
			if (cheLastPositionMandatesImmediateDispatch(inJobAssignment)) {
				LogUtils.forceLogAtInfo(LOGGER,
						"Last position mandates immediate dispatch for Che: "
								+ inJobAssignment.getWorker().getNameKey());
				return getSnapshotTime();
			}

			IAhtMove move = inJobAssignment.getMove();
			// Non-vessel moves and vessel moves not in "Planned" status are dispatchable at once.
			if (!isVesselMove(move) || !"Planned".equals(move.getStatus().getNameKey())) {
				return getSnapshotTime();
			}

			// A null start time makes the revocation pass revoke this assignment.
			if (move.getEstimatedCraneMoveTime() == null) {
				LOGGER.error("Move time is null, dispatch start time will be set to null for: "
						+ move.getNameKey());
				return null;
			}
			return computeStartTimeForVesselMove(inJobAssignment);

		} catch (Exception exc) {
			LOGGER.error("resolveJspStartTime exception calculating start time [" + exc +
					"]", exc);
			return getSnapshotTime();
		}
	}

	public boolean isAssignedWorkerBusy(@NotNull IWorkerJobAssignment inPrimaryAssignment) {
		return getModel().isBusy(inPrimaryAssignment.getWorker().getGkey());
	}

	protected boolean isVesselMove(@NotNull IAhtMove inMove) {
		return isLoad(inMove) || isDischarge(inMove);
	}

	public Date computeStartTimeForVesselMove(@NotNull IWorkerJobAssignment inPrimaryAssignment) throws
			BizViolation {
		double totalDriveTimeToQc = computeTotalTimeRequiredToGetToQc(inPrimaryAssignment);
		// Snapshot plus one hour is revoked as not imminent whenever the schedule-ahead time is
		// under one hour.
		if (isInvalidDriveTime(totalDriveTimeToQc)) {
			LOGGER.warn("Setting start time to 1 hour from now likely due to blocked area");
			return getStartTimeForJobWithInvalidDriveTime();
		}

		Date dispatchTime = calculateStartTime(inPrimaryAssignment.getMove().getEstimatedCraneMoveTime(),
				totalDriveTimeToQc);

		if (LOGGER.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder("Total travel time computed: ")
					.append(totalDriveTimeToQc)
					.append(", computed dispatch start time: ").append(dispatchTime)
					.append("\n").append(inPrimaryAssignment);
			LOGGER.debug(msg);
		}

		return dispatchTime;
	}

	protected Date calculateStartTime(@NotNull Date inMoveTime, double inTotalTimeToQc) {
		Date snapshotTime = getSnapshotTime();
		// The drive time is rounded to whole seconds and the result is never earlier than the
		// snapshot. For example, move time 10:30:00 and 1234.6 s gives 1235 s and 10:09:25; if the
		// snapshot is 10:15:00, the result is 10:15:00.
		long relativeStartTime = inMoveTime.getTime() - TimeUnit.SECONDS.toMillis(Math.round(inTotalTimeToQc));
		return (relativeStartTime - snapshotTime.getTime()) < 0 ? snapshotTime : new Date(relativeStartTime);
	}

	public double computeTotalTimeRequiredToGetToQc(@NotNull IWorkerJobAssignment inPrimaryAssignment) throws
			BizViolation {
		if (isDischarge(inPrimaryAssignment.getMove())) {
			return computeTotalTimeRequiredForItvToCollectDischargeFromQc(inPrimaryAssignment);
		}

		return computeTotalTimeRequiredForItvToBringLoadToQc(inPrimaryAssignment);
	}

	// For a discharge only the drive time to the move's origin is considered.
	protected double computeTotalTimeRequiredForItvToCollectDischargeFromQc(
			@NotNull IWorkerJobAssignment inPrimaryAssignment) {
		// A discharge only needs the ITV at the origin, so no Asc or set times are added.
		return inPrimaryAssignment.getDriveTimeToOrigin();
	}

	// Sums the travel time segments of the load move (and its twin, if any); invalid if any segment is invalid.
	public double computeTotalTimeRequiredForItvToBringLoadToQc(@NotNull IWorkerJobAssignment inPrimaryAssignment)
			throws BizViolation {
		TotalMoveExecutionTimeComponent travelTime = new TotalMoveExecutionTimeComponent();
		// This is overwritten by updateLoadMoveTravelTimeSegments with the larger of this value
		// and the Asc travel time.
		travelTime.setUnladenDriveTimeInSeconds(inPrimaryAssignment.getDriveTimeToOrigin());

		IWorkerJobAssignment twinAssignment = createTwinAssignment(inPrimaryAssignment);

		// Update travel time segments for primary & twin assignment.
		updateLoadMoveTravelTimeSegments(inPrimaryAssignment, twinAssignment, travelTime);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(inPrimaryAssignment + ", " + travelTime);
		}

		if (isInvalidDriveTime(travelTime.getLadenDriveTimeInSeconds()) ||
				isInvalidDriveTime(travelTime.getUnladenDriveTimeInSeconds()) ||
				isInvalidDriveTime(travelTime.getSecondTwinCollectDriveTimeInSecs())) {
			return IDriveModel.INVALID_DRIVE_TIME;
		}

		return computeTotalWatersideTravelTime(travelTime);
	}

	protected boolean isInvalidDriveTime(double inDriveTime) {
		return IDriveModel.INVALID_DRIVE_TIME.compareTo(inDriveTime) == 0;
	}

	protected Date getStartTimeForJobWithInvalidDriveTime() {
		return DateUtils.addHours(getSnapshotTime(), 1);
	}

	public Date getSnapshotTime() {
		return getModel().getSnapshotTime();
	}

	public double computeTotalWatersideTravelTime(@NotNull TotalMoveExecutionTimeComponent inTravelTime) {
		// The Asc travel times are not summed separately, because they are already folded into the
		// unladen and second-twin collect segments by Math.max. For example, 120 s to origin and
		// 200 s Asc give 200 s unladen; adding 300 s laden and 60 s set gives 560 s before the
		// twin and cantilever parts.
		return
				inTravelTime.getLadenDriveTimeInSeconds()
						+ inTravelTime.getUnladenDriveTimeInSeconds()
						+ inTravelTime.getAscSetTimeInSecs()
						+ inTravelTime.getSecondTwinCollectDriveTimeInSecs()
						+ inTravelTime.getAscTwinSetTimeInSecs()
						+ inTravelTime.getCantileverCollectTime();
	}

	/**
	 * Returns null when the move has no twin companion. The twin assignment reuses the primary's
	 * worker and is only used for its move's waypoints and Asc travel time.
	 */
	protected IWorkerJobAssignment createTwinAssignment(@NotNull IWorkerJobAssignment inPrimaryAssignment) {
		// Get the twin move of the primary assignment's move.
		Serializable twinGkey = resolveTwinCompanionGkey(inPrimaryAssignment.getMove());
		if (twinGkey != null) {
			IAhtMove twinMove = getAhtMoveCache().getMove(twinGkey);
			return new WorkerJobAssignment(
					twinMove,
					inPrimaryAssignment.getWorker(),
					0d
			);
		}
		return null;
	}

	/**
	 * Resolves the Asc travel time for the assignment's move. The dispatched Asc outbound WA is looked up by the
	 * move's UFV; if there is none, the pending Asc outbound WA is looked up by the move itself.
	 * Returns 0 if no Asc outbound WA or travel time is found.
	 * @param inAssignment
	 */
	public double getAscTravelTimeInSecs(@NotNull IWorkerJobAssignment inAssignment) {
		String ctrId = inAssignment.getMove().getNameKey();
		Long wiGkey = (Long) inAssignment.getMove().getGkey();
		Long ufvGkey = getModel().getUfvGkey(wiGkey);

		// The dispatched map is keyed by UFV gkey and the pending map by move key, so the two
		// lookups use different keys.
		Long ascOutboundWaGkey = getAscDispatchedOutboundWaMap().get(ufvGkey);
		if (ascOutboundWaGkey == null) {
			ascOutboundWaGkey = getAscPendingOutboundWaMap().get(wiGkey);
		}

		if (ascOutboundWaGkey == null) {
			LOGGER.warn("Cannot resolve ASC travel time from both WI and UFV for: " + ctrId);
			return 0;
		}

		Long ascTravelTimeInSeconds = getAscTravelTimeMap().get(ascOutboundWaGkey);
		if (LOGGER.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder("Resolved Asc outbound WA gkey: ")
					.append(ascOutboundWaGkey)
					.append(" for move ").append(ctrId)
					.append(", Asc travel time (in seconds): ").append(ascTravelTimeInSeconds);
			LOGGER.debug(msg);
		}

		// A missing travel time counts as 0, so the unladen segment falls back to the drive time
		// to the origin.
		return (ascTravelTimeInSeconds != null) ? ascTravelTimeInSeconds : 0;
	}

	public Collection<Long> collectLoadMoveUfvGkeys() {
		Set<Long> loadUfvGKeys = getAssignments().stream().filter(
				inJobAssignment -> isLoad(inJobAssignment.getMove())
		).map(
				inJobAssignment -> getModel().getUfvGkey((Long) inJobAssignment.getMove().getMoveGkey())
		).collect(Collectors.toSet());
		return loadUfvGKeys;
	}

	public boolean cheLastPositionMandatesImmediateDispatch(@NotNull IWorkerJobAssignment inJobAssignment) {
		IHtChe che = getModel().getChe((Long) inJobAssignment.getWorker().getGkey());
		if (che == null) {
			LOGGER.warn("Cannot find ITV on the model for: " + inJobAssignment.getWorker().getNameKey());
			return false;
		}

		String lastPosition = che.getCheLastPosition();
		// A null last position also forces immediate dispatch. The unknown position must match
		// exactly, while battery and maintenance positions match by prefix.
		return lastPosition == null
				|| lastPosition.equals(getUnknownPositionFormat())
				|| lastPosition.startsWith(getBatteryPositionFormat())
				|| lastPosition.startsWith(getMaintenancePositionFormat());
	}

	@Override
	protected IAhtMoveTransientCache getAhtMoveCache() {
		// The cache bean is looked up from the application context on every call.
		return (IAhtMoveTransientCache) PortalApplicationContext.getBean("ahtMoveTransientCache");
	}

	/**
	 *  <pre>
	 *  	Compute the travel time segments needed by an assignment to bring the load move to the QC:
	 *  		1. The unladen time: the larger of the drive time to the move's origin and the Asc travel time.
	 *  		2. The laden drive time from the move's origin (or the twin's origin when the twins are collected
	 *  		one by one) to the destination.
	 *  		3. For twins collected one by one, the drive time between both origins (at least the minimum drive time);
	 *  		the second twin collect time is the larger of that and the twin's Asc travel time.
	 *  		4. The default Asc set time, and for twins the default Asc twin set time.
	 *  		5. If the move is to be picked up from the cantilever, the default cantilever collect time.
	 *  </pre>
	 * @param inJobAssignment
	 * @param inTwinJobAssignment
	 * @param inWatersideTravelTime
	 */
	public void updateLoadMoveTravelTimeSegments(
			@NotNull IWorkerJobAssignment inJobAssignment,
			@Nullable IWorkerJobAssignment inTwinJobAssignment,
			@NotNull TotalMoveExecutionTimeComponent inWatersideTravelTime) throws
			BizViolation {
		// Unladen ITV-rm is the only itv unladen segment that required in all cases.
		double unladenAgvDriveTimeInSeconds = inJobAssignment.getDriveTimeToOrigin();

		double ladenDriveTimeInSeconds = 0;
		double unladenDriveTimeInSeconds = 0;
		double secondTwinAgvDriveTimeInSecs = 0;
		double secondTwinCollectDriveTimeInSecs = 0;

		double ascTravelTimeInSecs = 0;
		double ascTwinMoveTravelTimeInSecs = 0;

		// Calculate laden move drive time.
		IAhtWaypoint ladenOrigin = inJobAssignment.getMove().getStartWaypoint();
		IAhtWaypoint ladenDestination = inJobAssignment.getMove().getEndWaypoint();
		// The cantilever collect time is set only for a cantilever origin; otherwise the component
		// keeps whatever value it already holds.
		if (ZoneLocationGroupType.CANTILEVER.equals(ladenOrigin.getTransferPositionType())) {
			inWatersideTravelTime.setCantileverCollectTime(getDefaultCantileverCollectTimeInSeconds());
		}

		ladenDriveTimeInSeconds = computeDriveTime(inJobAssignment.getWorker(),
				ladenOrigin,
				ladenDestination);

		// When twins are collected one by one, the laden leg starts at the twin's origin, which is
		// the second pickup. The hop between the two origins is at least the minimum drive time.
		// Otherwise that hop stays 0, and the second collect time is just the twin's Asc travel
		// time.
		if (inTwinJobAssignment != null && shouldCollectTwinsOneByOne(inJobAssignment.getMove().getMoveGkey())) {
			IAhtWaypoint twinLadenOrigin = inTwinJobAssignment.getMove().getStartWaypoint();
			ladenDriveTimeInSeconds = computeDriveTime(inJobAssignment.getWorker(),
					twinLadenOrigin,
					ladenDestination);
			// Calculate twin move collect drive time.
			secondTwinAgvDriveTimeInSecs = Math.max(
					getMinDriveTimeInSeconds(),
					computeDriveTime(inJobAssignment.getWorker(),
							ladenOrigin,
							twinLadenOrigin));
		}

		// Calculate drive time to the ASC.
		ascTravelTimeInSecs = getAscTravelTimeInSecs(inJobAssignment);

		if (inTwinJobAssignment != null) {
			// Consider that the Twin loads are going to move together.
			ascTwinMoveTravelTimeInSecs = getAscTravelTimeInSecs(inTwinJobAssignment);
			// The twin set time is added for every twin, whether or not the twins are collected
			// one by one.
			inWatersideTravelTime.setAscTwinSetTimeInSecs(getDefaultAscSetTimeInSeconds());
		}

		// Unladen Drive Time.
		unladenDriveTimeInSeconds = Math.max(ascTravelTimeInSecs, unladenAgvDriveTimeInSeconds);

		// Without a twin, both operands are 0, so this segment adds nothing.
		secondTwinCollectDriveTimeInSecs = Math.max(ascTwinMoveTravelTimeInSecs, secondTwinAgvDriveTimeInSecs);

		inWatersideTravelTime
				.setUnladenDriveTimeInSeconds(unladenDriveTimeInSeconds)
				.setSecondTwinCollectDriveTimeInSecs(secondTwinCollectDriveTimeInSecs)

				.setAscTravelTimeInSecs(ascTravelTimeInSecs)
				.setAscTwinMoveTravelTimeInSecs(ascTwinMoveTravelTimeInSecs)

				.setLadenDriveTimeInSeconds(ladenDriveTimeInSeconds)
				.setSecondTwinItvDriveTimeInSecs(secondTwinAgvDriveTimeInSecs)

				.setAscSetTimeInSecs(getDefaultAscSetTimeInSeconds());
	}

	public Set<Serializable> getSkippedDischargePowSet() {
		return _skippedDischargePowSet;
	}

	public Map<Long, Long> getAscDispatchedOutboundWaMap() {
		return _ascDispatchedOutboundWaMap;
	}

	public Map<Long, Long> getAscPendingOutboundWaMap() {
		return _ascPendingOutboundWaMap;
	}

	public Map<Long, Long> getAscTravelTimeMap() {
		return _ascTravelTimeMap;
	}

	public int getScheduleAheadTimeInSeconds() {
		return getConfigProvider().getScheduleAheadTimeInSeconds();
	}

	public Date getTimeNow() {
		return ArgoUtils.timeNow();
	}

	protected long getDefaultCantileverCollectTimeInSeconds() {
		return getConfigProvider().getCantileverCollectTimeInSeconds();
	}

	protected long getDefaultAscSetTimeInSeconds() {
		return getConfigProvider().getAscSetTimeInSeconds();
	}

	protected long getMinDriveTimeInSeconds() {
		return getConfigProvider().getMinDriveTimeInSeconds();
	}

	public Map<Long, IWorkAssignment> getOutboundAscWas(@NotNull Collection<Long> inUfvGkeys) {
		return getModel().getOutboundAscWas(inUfvGkeys);
	}

	protected String getUnknownPositionFormat() {
		return new StringBuilder(String.valueOf(LocPosition.getPositionPrefixChar(LocTypeEnum.UNKNOWN))).append(":").append("UNDEFINED").toString();
	}

	protected String getMaintenancePositionFormat() {
		return new StringBuilder(String.valueOf(LocPosition.getPositionPrefixChar(LocTypeEnum.YARD))).append(":").append("MAINT").toString();
	}

	protected String getBatteryPositionFormat() {
		return new StringBuilder(String.valueOf(LocPosition.getPositionPrefixChar(LocTypeEnum.YARD))).append(":").append("BATT").toString();
	}

	protected final static Logger LOGGER = Logger.getLogger(DelayedStartTimeValidationComponent.class);
}
