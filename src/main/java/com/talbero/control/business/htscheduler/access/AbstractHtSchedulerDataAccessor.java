/*
 * Gathers, through domain queries and entity loads, the data an HT scheduler works on: free QCs,
 * POWs, ITVs or straddles, candidate moves, Che swaps, ITV and ASC work assignments, ITV moves,
 * and the waypoints (transfer zones or QC work queues) a move starts and ends at. The main path is
 * findMovesByPow. It collects candidate WorkInstructions per vessel, yard and rail POW, trims them
 * in postProcessWisFromQuery, then turns each into an HtCandidateMove in createHtCandidateMove,
 * resolving twin companions along the way. Waypoints come from updateAhtMoveWayPoints, which calls
 * findRelevantYardTransferZones and the closest-transfer-zone search. The class holds no instance
 * state; per-call maps such as the twin companion map are shared between helper calls.
 * Collaborators come from Roastery beans, and the many protected query builders and status getters
 * let subclasses change filters without touching the public methods.
 */
package com.talbero.control.business.htscheduler.access;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.business.model.TwinWiFromDifferentBlockDispatchOrderSelector;
import com.talbero.control.business.pushrate.PushrateOffsetUtils;
import com.talbero.control.business.qc.CraneInventoryHelper;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.control.portal.optimization.htscheduler.model.BasicItvMove;
import com.talbero.control.portal.optimization.htscheduler.model.BasicWorkAssignment;
import com.talbero.control.portal.optimization.htscheduler.model.HtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.HtChe;
import com.talbero.control.portal.optimization.htscheduler.model.HtCheSwap;
import com.talbero.control.portal.optimization.htscheduler.model.HtLocPosition;
import com.talbero.control.portal.optimization.htscheduler.model.HtWiTwinCompanion;
import com.talbero.control.portal.optimization.htscheduler.model.HtWorkQueue;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChePool;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCheSwap;
import com.talbero.control.portal.optimization.htscheduler.model.IHtLocPosition;
import com.talbero.control.portal.optimization.htscheduler.model.IHtWorkQueue;
import com.talbero.control.portal.optimization.htscheduler.model.IItvMove;
import com.talbero.control.portal.optimization.htscheduler.model.IWorkAssignment;
import com.talbero.control.portal.optimization.qc.IQcPowOccupancyStatus;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.AggregateFunctionType;
import com.talbero.framework.portal.query.Disjunction;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.OuterQueryMetafieldId;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryPropertyKeys;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.IWorkFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimePredicateProvider;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.services.ServicesField;
import com.talbero.services.business.IServicesFinder;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common code in DB access classes.
 */

public abstract class AbstractHtSchedulerDataAccessor implements IHtSchedulerDataAccessor {

	/**
	 * Returns a map of WorkAssignment gkeys to their ongoing move end times (in seconds).
	 * <p>
	 * The end time is taken from the JobStepProjections of the given WorkAssignments that are in one of the given job step states
	 * (twin-first steps excluded), relative to the snapshot time.
	 *
	 * @param inActiveDeliverWaGkeys the list of active deliver work assignment gkeys
	 * @param inEndJobSteps set of job step state enums where the AGV performed a vertical transfer
	 * @param inSnapshotTime snapshot time
	 * @return Map containing the WorkAssignment gkeys to their associated move end time (in seconds)
	 */
	@Override
	@NotNull
	public ImmutableMap<Long, Long> getWaGkeyToOngoingMoveEndTimeMap(@NotNull Collection<Long> inActiveDeliverWaGkeys,
	                                                                 @NotNull Collection<CheJobStepStateEnum> inEndJobSteps,
	                                                                 @NotNull Date inSnapshotTime) {

		// Rows for the same WA overwrite one another in this map, because put keeps the last
		// value. The query sets no ordering, so when a WA has several matching steps, which end
		// time survives is not fixed.
		Map<Long, Long> waGkeyToEndTimeMap = new HashMap<>();

		// Reads only the WA key and the end time. TWIN_FIRST steps are excluded, so for a twin job
		// the end time comes from the remaining execution orders.
		DomainQuery dq = QueryUtils.createDomainQuery("JobStepProjection")
				.addDqField(ArgoField.JSP_WORK_ASSIGNMENT).addDqField(ArgoField.JSP_END_TIME)
				.addDqPredicate(PredicateFactory.in(ArgoField.JSP_WORK_ASSIGNMENT, inActiveDeliverWaGkeys))
				.addDqPredicate(PredicateFactory.in(ArgoField.JSP_JOB_STEP_STATE, inEndJobSteps))
				.addDqPredicate(PredicateFactoryBase.not(PredicateFactory.in(ArgoField.JSP_JOB_EXECUTION_ORDER, ImmutableList.of(JobExecutionOrderEnum.TWIN_FIRST))));

		// Each row of the result is one JobStepProjection, not one WA, so the loop below may see a
		// WA more than once.
		QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);

		for (int i = 0; i < qr.getTotalResultCount(); i++) {
			ValueHolder vh = qr.getValueHolder(i);
			Long waGkey = (Long) vh.getFieldValue(ArgoField.JSP_WORK_ASSIGNMENT);
			Date endTime = (Date) vh.getFieldValue(ArgoField.JSP_END_TIME);

			if (waGkey != null && endTime != null) {
				// Seconds from the snapshot to the step end; the value is negative when the step
				// ended before the snapshot. Example: a snapshot of 10:00:00 and an end of
				// 10:01:30 give 90, while an end of 09:59:50 gives -10. ChronoUnit.SECONDS.between
				// truncates partial seconds.
				Long secondsAfterSnapshot = ChronoUnit.SECONDS.between(inSnapshotTime.toInstant(), endTime.toInstant());
				LOGGER.debug("JSP with gkey " + vh.getEntityPrimaryKey() + " for WA gkey " + waGkey + " has end time of " + endTime + " with snapshot time " + inSnapshotTime);
				waGkeyToEndTimeMap.put(waGkey, secondsAfterSnapshot);
			} else {
				// A row missing the WA key or the end time is logged and left out, so callers must
				// read a missing key as an unknown end time, not as zero.
				LOGGER.warn("Cannot retrieve JSP end time, unexpected WA gkey " + waGkey + " and end time " + endTime + " for JSP with gkey " + vh.getEntityPrimaryKey());
			}
		}
		// The result is an immutable copy, so callers cannot add to or change the map built here.
		return ImmutableMap.copyOf(waGkeyToEndTimeMap);
	}

	/**
	 * Checks for EcEvents in the supplied list
	 *
	 * @param inWaGkeys         work assignment keys
	 * @param inEcEventsOfInterest ec events to check for
	 * @return Map of wa gkeys and the associated ec event type description
	 */
	@Override
	@NotNull
	public Map<Long, String> findEcEventByWa(@NotNull Collection<Long> inWaGkeys, @NotNull List<String> inEcEventsOfInterest) {

		// Returns early on empty input, so no IN predicate is built from an empty list. Note that
		// this path gives an immutable empty map, while the normal path returns a mutable HashMap.
		if (inWaGkeys.isEmpty() || inEcEventsOfInterest.isEmpty()) {
			return ImmutableMap.of();
		}

		DomainQuery dq = QueryUtils.createDomainQuery("EcEvent").addDqField(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)
				.addDqField(ArgoField.ECEVENT_TYPE_DESCRIPTION)
				.addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, inWaGkeys))
				.addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, inEcEventsOfInterest));

		// Ascending gkey order makes the later put win. For a WA with several matching events, the
		// map ends up holding the type of the event with the highest gkey. Example: for events 501
		// and 507 on one WA, the type of 507 is kept.
		dq.addDqOrdering(Ordering.asc(ArgoField.ECEVENT_GKEY));

		QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);

		// Keyed by WA gkey. Each WA keeps one event type, even when several events of interest
		// exist.
		Map<Long, String> agvDeliveryWaEcEventMap = new HashMap<>();
		for (int i = 0; i < qr.getTotalResultCount(); i++) {
			Long waGkey = (Long) qr.getValue(i, ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY);
			String ecEventType = (String) qr.getValue(i, ArgoField.ECEVENT_TYPE_DESCRIPTION);
			agvDeliveryWaEcEventMap.put(waGkey, ecEventType);
		}

		return agvDeliveryWaEcEventMap;
	}

	/**
	 * Finds the latest activity time for the QC based on the corresponding ecEvents
	 */
	@Override
	@Nullable
	public Date findLatestActivityTimeForQc(int inTimeOutLimit, @NotNull String inQcName, int inIsQcActiveThresholdInSecs) {
		// Pure delegation: the timeout limit, QC name and activity threshold pass through
		// unchanged, and a null result (no activity found) is returned as is.
		return CraneInventoryHelper.determineQcActivityThroughEcEvents(
				inTimeOutLimit, inQcName, inIsQcActiveThresholdInSecs);
	}

	/**
	 * Finds the active QC Ches
	 *
	 * @return Map<Long, ValueHolder> Stores the QC che id and its ValueHolder which contains its short name.
	 */
	@Override
	@NotNull
	public Map<Long, ValueHolder> findQcChes() {
		Map<Long, ValueHolder> qcChePropertiesMap = new HashMap<>();
		// Only Ches of kind QC are read, and only their id and short name. The active filter on
		// the next line leaves out obsolete records.
		DomainQuery dq = QueryUtils.createDomainQuery("Che").addDqField(ArgoField.CHE_ID).addDqField(ArgoField.CHE_SHORT_NAME)
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, CheKindEnum.QC));
		dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

		QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);

		for (int i = 0; i < qr.getTotalResultCount(); i++) {
			ValueHolder vh = qr.getValueHolder(i);
			Long cheId = (Long) vh.getFieldValue(ArgoField.CHE_ID);
			// Rows without a Che id are logged and skipped, so every key in the returned map is a
			// real Che id. The value holder still carries the short name for the caller.
			if (cheId == null) {
				LOGGER.warn("Not adding QC Che to HT Scheduler model; null Che id found for QC Che gkey " + vh.getEntityPrimaryKey());
			} else {
				qcChePropertiesMap.put(cheId, vh);
			}
		}
		return qcChePropertiesMap;
	}	
	
	/**
	 * Finds PowDispatchModeEnum.A4 POWs of the pool that are not currently assigned to a QC
	 * OR have an active work queue.
	 *
	 * @param inChePoolGkey GKey of che type (ahts, mts, etc)
	 * @return Map<Long, ValueHolder> Stores the POW gkey and its ValueHolder which contains the pow name, the rail flag, the optional assigned QC che id and the maximum PMs.
	 */
	@Override
	@NotNull
	public Map<Long, ValueHolder> findPows(@NotNull final Serializable inChePoolGkey) {
		// The query from getPowQuery picks A4 POWs of this pool that are free of a QC or have a
		// blue work queue. The value holders carry the Che id, rail flag, name and maximum PMs.
		final DomainQuery powQuery = getPowQuery(inChePoolGkey);
		final QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(powQuery);
		Map<Long, ValueHolder> pows = new HashMap<>(qr.getTotalResultCount());
		for (int i = 0; i < qr.getTotalResultCount(); i++) {
			// Keyed by the PointOfWork primary key. The map is sized to the row count, since each
			// POW appears once.
			Long powGkey = (Long) qr.getValue(i, qr.getPrimaryKeyField());
			ValueHolder vh = qr.getValueHolder(i);
			pows.put(powGkey, vh);
		}
		return pows;
	}

	/**
	 * Finds the ITVs of the pool that are available for scheduling.
	 *
	 * @return List of the available ITVs.
	 */
	@Override
	@NotNull
	public List<IHtChe> findItvs(@NotNull final Serializable inChePoolGkey, @NotNull final List<CheKindEnum> inCheKindList, @NotNull final Date inSnapshotTime) {
		List<Che> ches = new ArrayList<>();
		// AGV is checked first. A list holding both AGV and SC uses only the AGV query. A list
		// holding neither leaves ches empty, so an empty list comes back.
		if (inCheKindList.contains(CheKindEnum.AGV)) {
			ches = Roastery.getHibernateApi().findEntitiesByDomainQuery(getCheQuery(inChePoolGkey));
		} else if(inCheKindList.contains(CheKindEnum.SC)) {
			// The straddle query needs the snapshot time, because it excludes Ches that have an
			// active ItvMove snapshotted within the hour before it.
			ches = Roastery.getHibernateApi().findEntitiesByDomainQuery(getCheQueryForStraddleCarriers(inChePoolGkey, inSnapshotTime));
		}
		
		// Conversion goes Che by Che; Ches that cannot be turned into an IHtChe are logged and
		// skipped rather than failing the whole list.
		return createHtChes(ches);
	}

	@Override
	@Nullable
	public AhtWorker createWorker(@NotNull final IHtChe inChe) {
		// The worker is built first but thrown away, with null returned, when no last known bin
		// can be found. Callers must handle a null worker.
		AhtWorker worker = new AhtWorker(inChe.getCheGkey(), inChe.getCheShortName());

		// getLastKnownBin falls back to the thread yard's bin model gkey. A null here means
		// neither the Che nor the yard supplied a bin.
		final Long lastKnownBin = getLastKnownBin(inChe);
		if (lastKnownBin == null) {
			LOGGER.warn("Cannot create AhtWorker; failed to resolve a last known position bin");
			return null;
		}

		// createAhtWaypoint turns a bin owned by a quay crane into a QC work-queue waypoint, and
		// any other bin into a bin-backed waypoint.
		final IAhtWaypoint lastKnownWaypoint = createAhtWaypoint(lastKnownBin);

		worker.setLastKnownWaypoint(lastKnownWaypoint);
		// The job step type is built from the name of the Che's job step state enum, so the Che
		// must carry a job step state.
		worker.setJobStepType(new AhtJobStepType(inChe.getCheJobStepStateEnum().getName()));
		// Without a dispatch time, the start time stays at whatever the worker holds by default.
		if (inChe.getCheTimeDispatch() != null) {
			worker.setStartTime(inChe.getCheTimeDispatch());
		}
		// The last known time falls back to the start time. When both the last time and the
		// dispatch time are null, it takes the worker's default start time.
		worker.setLastKnownTime(inChe.getCheLastTime() != null ? inChe.getCheLastTime() : worker.getStartTime());
		worker.setIsCheLiftCapable(inChe.isCheLiftCapable());
		worker.setEstimatedCompletionTime(inChe.getCheTimeFinish());
		return worker;
	}

	@Override
	@NotNull
	public Set<Long> findChesWithActiveSwap() {
		// The status filter comes from getActiveCheSwapsQuery. Only the from and to Che fields are
		// read.
		DomainQuery activeCheSwapForCheDq = getActiveCheSwapsQuery()
				.addDqField(ControlField.CSW_FROM_CHE)
				.addDqField(ControlField.CSW_TO_CHE);
		
		QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(activeCheSwapForCheDq);
		Set<Long> chesWithActiveSwap = new HashSet<>(qr.getTotalResultCount());
		for (int i = 0; i < qr.getTotalResultCount(); i++) {
			// Both sides of each swap are added. The set removes duplicates when a Che takes part
			// in several swaps, or appears on both sides.
			chesWithActiveSwap.add((Long)qr.getValue(i, ControlField.CSW_FROM_CHE));
			chesWithActiveSwap.add((Long)qr.getValue(i, ControlField.CSW_TO_CHE));
		}
		return chesWithActiveSwap;
	}
	
	/**
	 * Finds container moves that are or can be assigned to the given POWs
	 * 
	 * @param inAllPowGkeys list of all pow gkeys
	 * @param inVesselPowGkeys list of gkeys of Vessel POWs
	 * @param inYardPowGkeys list of gkeys of Yard POWs
	 * @param inRailPowGkeys list of gkeys of Rail POWs
	 * @param inTimeHorizonInSeconds Time horizon in seconds, moves with EMT outside this time interval will be ignored
	 * @param inWiCountPerPow Maximum number of moves per POW
	 *
	 * @return Map keyed by POW gkeys with HtCandidateMove for values
	 */
	@Override
	@NotNull
	public ImmutableMultimap<Long, IHtCandidateMove> findMovesByPow(@NotNull List<Long> inAllPowGkeys, @NotNull List<Long> inVesselPowGkeys, @NotNull List<Long> inYardPowGkeys,
																	@NotNull List<Long> inRailPowGkeys, @NotNull Date inSnapshotTime,
																	int inTimeHorizonInSeconds, int inWiCountPerPow, @NotNull List<CheKindEnum> inSupportedCheKinds, @NotNull IHtChePool inHtChePool) {

		// Three query families feed this list. Vessel moves are selected by a move-time range
		// relative to now; yard and rail moves by an absolute EMT cutoff.
		List<WorkInstruction> wiList = retrieveMovesByPow(inVesselPowGkeys, inYardPowGkeys, inRailPowGkeys, inTimeHorizonInSeconds, inSnapshotTime, inSupportedCheKinds);

		// An empty database result ends the call early. The "#NO_RUN#" marker in the forced INFO
		// log flags a cycle with nothing to schedule.
		if (wiList.isEmpty()){
			LogUtils.forceLogAtInfo(LOGGER, "#NO_RUN#-no WorkInstructions returned from db");
			return ImmutableMultimap.of();
		}
		LogUtils.forceLogAtInfo(LOGGER, "Work instructions retrieved from DB: "  + wiList.size());

		// The cap passed on is the count of all POWs times the per-POW count. With 4 POWs and 10
		// per POW, post-processing aims for about 40 WIs. The cap counts every POW, whether or not
		// it has moves.
		List<WorkInstruction> processedWis = postProcessWisFromQuery(inAllPowGkeys.toArray(new Serializable[]{}), wiList,
				true, inWiCountPerPow, inSupportedCheKinds, inHtChePool);

		// Post-processing can drop every WI (departed units, units carried by another AHT,
		// overweight for straddles). In that case the same #NO_RUN# marker is logged.
		if (processedWis.isEmpty()) {
			LogUtils.forceLogAtInfo(LOGGER, "#NO_RUN#-no WorkInstructions after postProcessWisFromQuery");
			return ImmutableMultimap.of();
		}

		// Moves whose candidate cannot be built, or whose POW cannot be reached through the work
		// shift, are dropped inside this call.
		return createMovesByPowMap(processedWis, inSnapshotTime, inSupportedCheKinds);
	}

	/**
	 * Retrieves the candidate work instructions of the vessel, yard and rail POWs.
	 */
	protected List<WorkInstruction> retrieveMovesByPow(@NotNull List<Long> inVesselPowGkeys, @NotNull List<Long> inYardPowGkeys, @NotNull List<Long> inRailPowGkeys, int inTimeHorizonInSeconds, @NotNull Date inSnapshotTime, @NotNull List<CheKindEnum> inSupportedCheKinds) {

		// The timer logs the time elapsed at DEBUG when reportInterval is called after the three
		// queries.
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

		List<WorkInstruction> wiList = new ArrayList<>();
		// The absolute cutoff is used by the yard and rail queries. Example: a snapshot of
		// 12:00:00 and a 1800 s horizon give 12:30:00. Vessel moves get the horizon in seconds
		// instead, because their range predicate is relative.
		Date emtCutoff = DateUtils.addSeconds(inSnapshotTime, inTimeHorizonInSeconds);
		// The lists are joined in the order vessel, yard, rail. postProcessWisFromQuery walks this
		// order and stops when its cap is passed, so rail WIs, then yard WIs, are the first ones
		// left out.
		wiList.addAll(findVesselMoves(inVesselPowGkeys, inTimeHorizonInSeconds, inSupportedCheKinds));
		wiList.addAll(findYardMoves(inYardPowGkeys, emtCutoff, inSupportedCheKinds));
		wiList.addAll(findRailMoves(inRailPowGkeys, emtCutoff, inSupportedCheKinds));

		ct.reportInterval("Work instructions retrieved from DB");
		return wiList;
	}

	/**
	 * Create a ListMultiMap of candidate moves grouped by POW
	 *
	 * @param inWiList work instruction list
	 */
	protected ImmutableMultimap<Long, IHtCandidateMove> createMovesByPowMap(@NotNull List<WorkInstruction> inWiList, @NotNull Date inSnapshotTime, @NotNull List<CheKindEnum> inSupportedCheKinds) {
		// ArrayListMultimap keeps each POW's moves in list order, which within each query family
		// follows WQ order and then WI sequence.
		Multimap<Long, IHtCandidateMove> result = ArrayListMultimap.create();
		// The X-ray block gkeys are loaded once per call and reused for every WI's effective move
		// kind.
		List<Serializable> xrayBlockGkeys = getXrayBlockGkeys();

		// Companion entries are built from the whole list before any candidate is created, so a WI
		// can find a twin that appears later in the list.
		List<HtWiTwinCompanion> twinCompanions = initTwinCompanionData(inWiList);
		// This map is shared by all iterations. When one twin is resolved, its companion's gkey is
		// stored against it, so the companion's later lookup is answered from the map without
		// another search.
		Map<Long, Long> twinCompanionGkeyMap = new HashMap<>();

		for (WorkInstruction wi : inWiList) {
			// Validation is on here. A null result means the WI failed validation, its twin could
			// not be resolved, or an error occurred; each case is logged inside
			// createHtCandidateMove.
			IHtCandidateMove candidateMove = createHtCandidateMove(wi, inSnapshotTime, true, xrayBlockGkeys, inSupportedCheKinds, twinCompanionGkeyMap, twinCompanions);

			if (candidateMove == null) {
				LOGGER.warn("Could not create HtCandidateMove, skipping wi " + wi.describeWi());
				continue;
			}

			// The POW is reached through the WQ's work shift, the same link the queries filter on
			// with WI_WQ_SHIFT_POW.
			PointOfWork pow = wi.getWiWorkQueue().getWqPowViaWorkShift();

			if (pow == null) {
				LOGGER.warn("No pow found via Work Queue's Work Shift, skipping wi " + wi.describeWi());
				continue;
			}

			// The key is the POW gkey, so the multimap groups the moves per POW for the scheduler.
			result.put(pow.getPointofworkGkey(), candidateMove);
		}

		return ImmutableMultimap.copyOf(result);
	}

	/**
	 * Checks whether the horizontal transport must drive to collect the second twin, or whether the twins originate in the yard and
	 * the ITV would need to make a door turn for them. If so, the twins must be considered as two single moves instead of one twin move.
	 * @param inPrimaryMove Primary WI move
	 * @param inTwinMove WI Twin move
	 * @return whether twin cannot be scheduled as twin lift
	 */
	@Override
	public boolean shouldCollectTwinsSeparately(@NotNull IHtCandidateMove inPrimaryMove, @NotNull IHtCandidateMove inTwinMove) {
		// Both WIs are reloaded by gkey, since candidate moves carry only keys and the helpers
		// below need the entities.
		WorkInstruction primaryWi = (WorkInstruction) Roastery.getHibernateApi().get(WorkInstruction.class, inPrimaryMove.getWiGkey());
		WorkInstruction twinWi = (WorkInstruction) Roastery.getHibernateApi().get(WorkInstruction.class, inTwinMove.getWiGkey());

		boolean driveRequiredToCollectSecondTwin = AgvModelHelper.horizontalTransportMustDriveToCollectSecondTwin(primaryWi, twinWi);
		boolean doorTurnRequired = ControlUtils.shouldItvMakeDoorTurnForTwins(primaryWi, twinWi);
		// Only vessel loads and yard moves count as starting in the yard. For any other kind, a
		// door turn alone never splits the pair.
		boolean isOriginAtYard = WiMoveKindEnum.VeslLoad.equals(inPrimaryMove.getWiMoveKind()) ||
				WiMoveKindEnum.YardMove.equals(inPrimaryMove.getWiMoveKind());
		// The pair stays a twin carry unless a drive is needed to pick up the second twin, or the
		// origin is in the yard and a door turn is needed. Example: no drive, a yard move and a
		// door turn give true. No drive and a door turn on a discharge give false.
		if (!driveRequiredToCollectSecondTwin && (!isOriginAtYard || !doorTurnRequired)) {
			return false;
		}

		// The message reports "ARE" or "not" for the drive and "MISMATCHED" or "matched" for the
		// door directions. This lets the log show which of the two conditions split the pair.
		LOGGER.warn(String.format("Twin moves {%s <> %s} %s from different origin/destination blocks, %s door directions...and will be processed as single-carry "
								  + "instead of twin-carry",
				inPrimaryMove.describeWi(), inTwinMove.describeWi(),
				(driveRequiredToCollectSecondTwin ? "ARE" : "not"),
				(isOriginAtYard && doorTurnRequired) ? "MISMATCHED" : "matched"));
		return true;
	}


	@Override
	public boolean mayTwinPositionsRequireHorizontalTransfer(@NotNull Long inPrimaryMoveBinGkey, @NotNull Long inTwinMoveBinGkey) {
		// Both bins are fetched by gkey. The decision itself is left to the scheduler helper bean
		// "agvDbHelper".
		AbstractBin primaryBin = (AbstractBin) Roastery.getHibernateApi().get(AbstractBin.class, inPrimaryMoveBinGkey);
		AbstractBin twinBin = (AbstractBin) Roastery.getHibernateApi().get(AbstractBin.class, inTwinMoveBinGkey);

		IAgvSchedulerDbHelper schedulerDbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
		return schedulerDbHelper.mayPositionsRequireHorizontalTransfer(primaryBin, twinBin);
	}


	/**
	 * Update the IHtCandidateMove object to indicate the twin dispatch order and feasibility
	 * @param inPrimaryMove Primary WI move
	 * @param inTwinMove Twin WI move
	 * @param inHasRacks Whether the configuration has a rack area
	 */
	@Override
	public void updateTwinDispatchOrderFeasibility(@NotNull IHtCandidateMove inPrimaryMove, 
	                                               @NotNull IHtCandidateMove inTwinMove, 
	                                               boolean inHasRacks) {
		// Without racks, the primary is always collected first and the twin second. The
		// async-if-second-twin flags are left untouched on this path.
		if (!inHasRacks) {
			inPrimaryMove.setMustCollectFirstInTwinPair(true);
			inTwinMove.setMustCollectFirstInTwinPair(false);
			LOGGER.trace("Setting default twin dispatch order for " + inPrimaryMove.describeWi() + " and " + inTwinMove.describeWi() + " due to no racks");
			return;
		}

		// Only pairs in which both moves are vessel loads ask the selector. Every other pair falls
		// to the default order in the else branch.
		if (WiMoveKindEnum.VeslLoad.equals(inPrimaryMove.getWiMoveKind()) && WiMoveKindEnum.VeslLoad.equals(inTwinMove.getWiMoveKind())) {
			WorkInstruction primaryWi = (WorkInstruction) Roastery.getHibernateApi().get(WorkInstruction.class, inPrimaryMove.getWiGkey());
			WorkInstruction twinWi = (WorkInstruction) Roastery.getHibernateApi().get(WorkInstruction.class, inTwinMove.getWiGkey());

			// The selector is built from the two reloaded WIs, and it answers both the dispatch
			// order and each WI's async permission.
			TwinWiFromDifferentBlockDispatchOrderSelector dispatchOrderSelector = new TwinWiFromDifferentBlockDispatchOrderSelector(primaryWi, twinWi);
			// Each WI's async permission comes from the same selector instance that was built for
			// the pair.
			inPrimaryMove.setAllowedAsyncIfSecondTwin(dispatchOrderSelector.isAllowedAsyncIfSecondTwin(primaryWi));
			inTwinMove.setAllowedAsyncIfSecondTwin(dispatchOrderSelector.isAllowedAsyncIfSecondTwin(twinWi));

			// The twin goes first only when the selector names a WI and that WI is not the
			// primary. A null choice keeps the default order, with the primary first.
			if (dispatchOrderSelector.getWiToDispatchFirst() != null && !dispatchOrderSelector.getWiToDispatchFirst().getWiGkey().equals(inPrimaryMove.getWiGkey())) {
				inPrimaryMove.setMustCollectFirstInTwinPair(false);
				inTwinMove.setMustCollectFirstInTwinPair(true);
			} else {
				inPrimaryMove.setMustCollectFirstInTwinPair(true);
				inTwinMove.setMustCollectFirstInTwinPair(false);
			}
		} else {
			// twin pairs other than vessel loads use the default dispatch order
			inPrimaryMove.setMustCollectFirstInTwinPair(true);
			inTwinMove.setMustCollectFirstInTwinPair(false);
		}

		// The TRACE log is reached only by the rack paths, since the no-rack path has already
		// returned.
		LOGGER.trace("Updated twin dispatch order for " + inPrimaryMove.describeWi() + " and " + inTwinMove.describeWi());
	}

	/**
	 * Populates the HtChePool with some characteristics of the Che pool.
	 * Currently:
	 * - flag to indicate whether a twin lift capable Che exists in the Che pool
	 * - the max weight the Che pool is capable of lifting
	 * - the max twin weight difference allowance of the Che pool
	 *
	 * @param inPoolGkey
	 * @param inHtChePool
	 */
	@Override
	public void populateHtChePool(@NotNull Long inPoolGkey, @NotNull final IHtChePool inHtChePool) {
		// The straddle-carrier base query is used whatever kind the pool is meant for, so only SC
		// Ches of the pool add to these figures. Obsolete Ches are excluded by the active filter.
		DomainQuery dq = getBaseCheQueryForStraddleCarriers(inPoolGkey)
				.addDqField(ArgoField.CHE_TWIN_LIFT_CAPABLE)
				.addDqField(ArgoField.CHE_MAXIMUM_WEIGHT_IN_KG)
				.addDqField(ArgoField.CHE_TWIN_DIFF_WGT_ALLOWANCE_IN_KG);
		dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

		QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);
		for (int i = 0; i < qr.getTotalResultCount(); i++) {
			Boolean twinLiftCapableChe = (Boolean) qr.getValue(i, ArgoField.CHE_TWIN_LIFT_CAPABLE);
			// The flag is only ever set to true, never cleared. A pool already flagged stays
			// flagged, even if no row here is twin capable.
			if (Boolean.TRUE.equals(twinLiftCapableChe)) {
				inHtChePool.updateExistsTwinLiftCapableChe(true);
			}

			Double weightCapacityInKg = (Double) qr.getValue(i, ArgoField.CHE_MAXIMUM_WEIGHT_IN_KG);
			if (weightCapacityInKg != null) {
				// Keeps a running maximum with the pool's current value, so the value can only
				// rise across rows and across calls. Example: a pool at 30000 with rows of 28000
				// and 35000 ends at 35000. Null capacities are ignored.
				inHtChePool.updateMaxWeightCapacityInKg(Double.max(inHtChePool.getMaxWeightCapacityInKg(), weightCapacityInKg));
			}

			Double twinDiffWgtInKg = (Double) qr.getValue(i, ArgoField.CHE_TWIN_DIFF_WGT_ALLOWANCE_IN_KG);
			if (twinDiffWgtInKg != null) {
				// The same running maximum applies to the twin weight difference allowance.
				// Example: a current 2000 and a row of 5000 give 5000; a row of 1000 leaves 5000.
				inHtChePool.updateMaxTwinDiffWgtInKg(Double.max(inHtChePool.getMaxTwinDiffWgtInKg(), twinDiffWgtInKg));
			}
		}
	}


	/**
	 * Find the relevant transfer zones for a position location.
	 *
	 * @param inPosBinGkey location bin
	 * @param inMoveKindEnum move kind to be scheduled
	 * @param inTransferTypeAtQc handover type at the QC
	 * @return map of the IAhtWaypoints relevant for the given location by transfer position type
	 *
	 */
	@SuppressWarnings("unchecked")
	protected Map<ZoneLocationGroupType, IAhtWaypoint> findRelevantYardTransferZones(@NotNull final Long inPosBinGkey,
																			  @NotNull final WiMoveKindEnum inMoveKindEnum,
																			  @Nullable final QueueServerClass inTransferTypeAtQc) {
		try {
			// The position bin is loaded by gkey. Any failure here, or further down, is caught
			// below and yields an empty map.
			final AbstractBin posBin = (AbstractBin) Roastery.getHibernateApi().load(AbstractBin.class, inPosBinGkey);
			// Level 2 of the bin hierarchy is taken as the block. createHtLocPosition uses the
			// same level to fill the position's block gkey.
			final AbstractBin blockBin = posBin.findAncestorBinAtLevel(2L);

			if (blockBin == null) {
				LOGGER.warn("Block bin is null for bin: " + posBin.getAbnName());
				return Collections.emptyMap();
			}

			// LinkedHashMap keeps insertion order. Code that takes the first value, or iterates
			// the waypoints, sees them in the order they were added.
			Map<ZoneLocationGroupType, IAhtWaypoint> relevantTZs = new LinkedHashMap<>();

			// yard blocks: check AHT admission and transfer zone blocks first
			if (AbstractBin.isBinInstanceOf(blockBin, AbstractYardBlock.class)) {
				final AbstractYardBlock block = (AbstractYardBlock) HibernateApi.getInstance().downcast(blockBin, AbstractYardBlock.class); // TP or regular

				// A block that does not admit AGVs still gets one waypoint, on the block bin
				// itself. The move therefore has an end point even though no transfer zone
				// applies.
				if (!AgvModelHelper.doesBlockAdmitAgv(block)) {
					final String message = "findRelevantYardTransferZones: The stowage block[name=" + blockBin.getAbnName() + "] " +
										   "does not allow AHTs; cannot find a relevant transfer zone";
					LOGGER.warn(message);
					IAhtWaypoint waypoint = AgvModelHelper.createAgvWaypoint(blockBin);
					relevantTZs.put(waypoint.getTransferPositionType(), waypoint);
					return relevantTZs;
				}

				// Transfer zone blocks skip the distance search. The waypoint is built on the
				// position itself, from the block's first association.
				if (block.isTransferZoneBlock()) {
					createWaypointForTpPosition(posBin, blockBin, inTransferTypeAtQc, relevantTZs);
					return relevantTZs;
				}
			}
			// Regular yard blocks, and block bins that are not yard blocks at all, both reach the
			// closest-transfer-zone search.
			findClosestEligibleWaypointForStowPosition(posBin, blockBin, relevantTZs, inTransferTypeAtQc, inMoveKindEnum);

			return relevantTZs;

		} catch (Exception e) {
			// Any exception, including a failed cast or load, returns an empty map, so the caller
			// gets no waypoints rather than an exception.
			LOGGER.warn("Could not find any relevant transfer zone for a destination: " + inPosBinGkey);
			return Collections.emptyMap();
		}
	}


	/**
	 * Fetch the existing TZ associations for the block and find the closest TZ w.r.t the anchor bin.
	 *
	 * @param inAnchorPosBin            anchor bin
	 * @param inAnchorBlockBin          anchor block bin
	 * @param inWaypointResultMap		Map of transfer position types and their associated IAhtWaypoint
	 * @param inTransferTypeAtQc        handover type of queue vehicles at a vessel-zone
	 * @param inMoveKindToBeScheduled          WorkInstruction's intent
	 */
	protected void findClosestEligibleWaypointForStowPosition(@NotNull final AbstractBin inAnchorPosBin, @NotNull final AbstractBin inAnchorBlockBin,
	                                                          @NotNull final Map<ZoneLocationGroupType, IAhtWaypoint> inWaypointResultMap,
																   @Nullable final QueueServerClass inTransferTypeAtQc,
	                                                          @NotNull final WiMoveKindEnum inMoveKindToBeScheduled) {
		// Associations are looked up for the block bin, not the position bin. Distances, however,
		// are measured to the position bin.
		List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTZAssociationsForStowageBin(inAnchorBlockBin.getAbnGkey());
		// Collects automated transfer zones that do not suit this move kind. They are used only
		// when no eligible zone is found.
		List<TransferZoneAssociation> imperfectMatches = new ArrayList<>();
		IAhtWaypoint closestTzWaypoint = null;

		for (TransferZoneAssociation tza : tzaList) {
			// A transfer zone that is not automated is skipped outright. It is not kept even as a
			// fallback.
			if (!AbstractYardBlock.isBlockAutomated(tza.getTzaTransferZoneBin())) {
				LOGGER.debug("Transfer zone " + tza.getTzaTransferZoneBin().getAbnName() + " is not suitable for automated move execution, will be ignored.");
				continue;
			}

			// Automated zones that are not eligible for the move kind are kept, in iteration
			// order, as imperfect fallback candidates.
			boolean isTzEligible = AgvModelHelper.isTZARelevant(tza, ImmutableList.of(inMoveKindToBeScheduled));
			if (!isTzEligible) {
				imperfectMatches.add(tza);
				continue;
			}

			final IAhtWaypoint waypoint = AgvModelHelper.createAgvWaypoint(tza.getTzaTransferZoneBin(), AhtWaypointTypeEnum.YARD_TZ, tza, null, inTransferTypeAtQc);
			// A waypoint of undefined type is skipped, and it does not join the fallback list
			// either.
			if (AhtWaypointTypeEnum.UNDEFINED.equals(waypoint.getAgvWaypointType())) {
				LOGGER.warn("Waypoint type is undefined, will not be considered as eligible entry point: " + tza.getTzaTransferZoneBin().getAbnName());
				continue;
			}

			// The first valid waypoint is taken without any comparison; its distance is only
			// logged.
			if (closestTzWaypoint == null) {
				closestTzWaypoint = waypoint;
				double distanceToAnchorBin = getDistanceBetweenBins(tza.getTzaTransferZoneBin(), inAnchorPosBin);
				logDistanceBetweenBins(inAnchorPosBin.getAbnName(), tza.getTzaTransferZoneBin().getAbnName(), distanceToAnchorBin);
				continue;
			}

			// A candidate replaces the current choice only when it is strictly closer. Example:
			// distances of 40, 25 and 30 keep 40 first, replace it with 25, then keep 25.
			if (isTransferZoneCloserToAnchorBin(inAnchorPosBin, tza.getTzaTransferZoneBin(), closestTzWaypoint)) {
				closestTzWaypoint = waypoint;
			}
		}
		// Only the single closest waypoint is stored, keyed by its own transfer position type.
		if (closestTzWaypoint != null) {
			inWaypointResultMap.put(closestTzWaypoint.getTransferPositionType(), closestTzWaypoint);
		}

		// The fallback runs only when the map is still empty, that is, when nothing was chosen
		// here and the caller passed an empty map.
		if (inWaypointResultMap.isEmpty()) {
			LOGGER.warn("Could not find a perfectly matching relevant transfer zone for the location " + inAnchorPosBin.getAbnName() + ", move kind=" + inMoveKindToBeScheduled + "]");
			selectWaypointForBlockWithImproperTzConfiguration(inWaypointResultMap, imperfectMatches, tzaList, inMoveKindToBeScheduled, inTransferTypeAtQc);
		}
	}

	/**
	 * Returns true if the candidate transfer zone is closer to the anchor bin than the previous closest transfer zone
	 * @param inAnchorPosBin anchor bin
	 * @param inTzBinToEvaluate candidate transfer zone bin
	 * @param inPreviousCloserWaypoint previously closest transfer zone waypoint
	 */
	protected boolean isTransferZoneCloserToAnchorBin(@NotNull AbstractBin inAnchorPosBin, @NotNull AbstractBin inTzBinToEvaluate, @NotNull IAhtWaypoint inPreviousCloserWaypoint) {
		// The comparison needs the bin behind the previous waypoint. A previous waypoint of any
		// other type is never replaced.
		if (inPreviousCloserWaypoint instanceof BinBackedAhtWaypoint) {
			try {
				double distanceOld = getDistanceBetweenBins(((BinBackedAhtWaypoint)inPreviousCloserWaypoint).getBin(), inAnchorPosBin);
				double distanceNew = getDistanceBetweenBins(inTzBinToEvaluate, inAnchorPosBin);
				logDistanceBetweenBins(inAnchorPosBin.getAbnName(), inTzBinToEvaluate.getAbnName(), distanceNew);
				// Ties keep the earlier waypoint. Two bins without polygons both measure
				// Integer.MAX_VALUE, so neither one beats the other.
				return distanceNew < distanceOld;
			} catch (IllegalArgumentException e) {
				return false; // distances cannot be compared, keep the previous waypoint
			}
		}
		// Reached only when the previous waypoint is not bin backed.
		return false;
	}

	/**
	 * Create IAhtWaypoint for TP position, based on the first transfer zone association of the TZ block.
	 * @param inAnchorPosBin Position bin
	 * @param inTzBlockBin TZ block
	 * @param inWaypointResultMap Map of transfer position types and their associated IAhtWaypoint
	 */
	protected void createWaypointForTpPosition(@NotNull AbstractBin inAnchorPosBin, @NotNull final AbstractBin inTzBlockBin,
	                                           @Nullable final QueueServerClass inTransferTypeAtQc,
	                                           @NotNull final Map<ZoneLocationGroupType, IAhtWaypoint> inWaypointResultMap) {
		// Uses the TZ block's association list. An empty list leaves the map unchanged, so
		// findRelevantYardTransferZones returns an empty map.
		List<TransferZoneAssociation> tzaList = AgvModelHelper.getAllTransferZoneAssociations(inTzBlockBin);
		if (!tzaList.isEmpty()) {
			TransferZoneAssociation firstTza = tzaList.get(0);
			// A QC-associated first association passes a null expected type, leaving the choice to
			// the helper; any other passes YARD_TZ.
			AhtWaypointTypeEnum expectedWaypointType = AgvModelHelper.isAssociatedToQc(firstTza) ? null : AhtWaypointTypeEnum.YARD_TZ;
			// The waypoint is anchored at the position bin itself, not at the transfer zone bin as
			// in the stowage search.
			IAhtWaypoint waypoint = AgvModelHelper.createAgvWaypoint(inAnchorPosBin, expectedWaypointType, firstTza, null, inTransferTypeAtQc);
			// A null waypoint from the helper leaves the map untouched rather than adding a null
			// value.
			if (waypoint != null) {
				inWaypointResultMap.put(waypoint.getTransferPositionType(), waypoint);
			}
		}
	}

	/**
	 * Selects waypoints from imperfectly matching transfer zones associated to a stowage bin. There is a chance that
	 * the block configuration is not "proper", i.e. the block doesn't have any associated transfer zones.
	 * @param inWaypointResultMap Map of transfer position types and their associated waypoints
	 * @param inPartialEligibleTzAssociations maybe-eligible transfer zone associations to a stowage location
	 * @param inAllTzAssociations all transfer zone associations to a stowage location
	 */
	protected void selectWaypointForBlockWithImproperTzConfiguration(@NotNull final Map<ZoneLocationGroupType, IAhtWaypoint> inWaypointResultMap,
													@NotNull final List<TransferZoneAssociation> inPartialEligibleTzAssociations,
													@NotNull final List<TransferZoneAssociation> inAllTzAssociations,
													@NotNull final WiMoveKindEnum inMoveKindToBeScheduled,
													@Nullable final QueueServerClass inTransferTypeAtQc) {
		// Only the first imperfect match is used, in the order findAllTZAssociationsForStowageBin
		// returned it.
		if (!inPartialEligibleTzAssociations.isEmpty()) {
			// this doesn't mean that these are 100% the right ones, but it is better than nothing
			TransferZoneAssociation tza = inPartialEligibleTzAssociations.get(0);
			IAhtWaypoint waypoint = AgvModelHelper.createAgvWaypoint(tza.getTzaTransferZoneBin(), AhtWaypointTypeEnum.YARD_TZ, tza, null, inTransferTypeAtQc);
			LOGGER.warn("Falling back on imperfect matching transfer zone: " + waypoint);
			inWaypointResultMap.put(waypoint.getTransferPositionType(), waypoint);
		}

		// Runs only when there is no imperfect match at all, and only for discharges. Loads and
		// yard moves with no imperfect match end with an empty map.
		if (inPartialEligibleTzAssociations.isEmpty() && WiMoveKindEnum.VeslDisch.equals(inMoveKindToBeScheduled)) {
			// for discharges, fall back on the waterside or unspecified transfer zones
			for (TransferZoneAssociation tza : inAllTzAssociations) {
				IAhtWaypoint waypoint = AgvModelHelper.createAgvWaypoint(tza.getTzaTransferZoneBin(), AhtWaypointTypeEnum.YARD_TZ, tza, null, inTransferTypeAtQc);
				// Unspecified waypoints are given waterside fields first; both unspecified and
				// waterside waypoints are stored. A later association of the same type overwrites
				// an earlier one, so the last of each type wins.
				if (ZoneLocationGroupType.UNSPECIFIED.equals(waypoint.getTransferPositionType())) {
					((BinBackedAhtWaypoint)waypoint).setFieldsForUndefinedWatersideWaypoint(tza.getTzaTransferZoneBin());
					inWaypointResultMap.put(waypoint.getTransferPositionType(), waypoint);
				} else if (ZoneLocationGroupType.WATERSIDE.equals(waypoint.getTransferPositionType())) {
					inWaypointResultMap.put(waypoint.getTransferPositionType(), waypoint);
				}
			}
		}
	}

	/**
	 * Calculates the distance between the centroids of the polygons of two bins.
	 *
	 * @param inBin1 one bin
	 * @param inBin2 another bin
	 * @return distance, or Integer.MAX_VALUE if at least one bin has no polygon
	 */
	protected double getDistanceBetweenBins(@NotNull AbstractBin inBin1, @NotNull AbstractBin inBin2) throws  IllegalArgumentException {
		// Both bins need a polygon to measure. Bins without geometry are handled by the sentinel
		// below.
		Geometry polygon1 = inBin1.getAbnPolygon();
		Geometry polygon2 = inBin2.getAbnPolygon();
		if (polygon1 == null || polygon2 == null) {
			// Integer.MAX_VALUE, widened to double, is larger than any real distance. A bin
			// without a polygon therefore never wins a strictly-closer comparison against a bin
			// that has one.
			return Integer.MAX_VALUE;
		}

		// Gives the distance between the two centroids in the polygons' coordinate units. Example:
		// centroids at (0,0) and (30,40) give 50.
		return new DistanceOp(polygon1.getCentroid(), polygon2.getCentroid()).distance();
	}

	protected void logDistanceBetweenBins(@NotNull String inAnchorBinName, @NotNull String inTzBinName, double inDistance) {
		// Written only at DEBUG level; used by both the first pick and each later comparison.
		String msg = String.format("Distance between the anchor bin %s and the TZ bin %s is %s", inAnchorBinName, inTzBinName, inDistance);
		LOGGER.debug(msg);
	}


	@Override
	public void updateAhtMoveWayPoints(@NotNull AhtMove inAhtMove, @NotNull final IHtCandidateMove inHtCandidateMove) throws BizViolation {
		final IHtWorkQueue htWorkQueue = inHtCandidateMove.getHtWorkQueue();
		final WiMoveKindEnum effectiveMoveKindEnum = inHtCandidateMove.getWiEffectiveMoveKind();
		final IHtLocPosition fromPosition = inHtCandidateMove.getFromPosition();
		final IHtLocPosition toPosition = inHtCandidateMove.getToPosition();
		// The same synchronous transfer type request is passed to every yard transfer zone lookup,
		// at both ends of the move.
		final QueueServerClass syncTransferType = QueueServerClass.getSynchronousTransferTypeRequest(true);
		// A vessel origin means the container comes from a QC. The origin map holds the QC
		// work-queue waypoint, and its single value becomes the start waypoint.
		if (LocTypeEnum.VESSEL.equals(fromPosition.getLocTypeEnum())) { // DSCH
			inAhtMove.setOrigTZWaypoints(AgvModelHelper.wrapWaypointIntoMap(getQcWaypoint(htWorkQueue)));
			inAhtMove.setStartWaypoint(inAhtMove.getEligibleTransferZonesAtOrigin().values().iterator().next());
		} else {
			// For a non-vessel origin, the bin is resolved first. Rail positions, and yard stacks
			// that are rail transfer points, are swapped for the railcar's bin.
			AbstractBin posBin = (AbstractBin) Roastery.getHibernateApi().load(AbstractBin.class, fromPosition.getPosBinGkey());
			if (isRailPosition(fromPosition) || isRailTransferPoint(fromPosition, posBin)) {
				posBin = resolveRailCarBinFromPosition(fromPosition);
				if (posBin == null) {
					throw BizViolation.create(ControlPropertyKeys.NO_BIN_FOUND_FOR_WI_FROM_POSITION, null, inHtCandidateMove.describeWi());
				}
			}

			if (posBin == null) {
				// Throws when no origin bin could be resolved, so a move is never built without a
				// start waypoint.
				throw BizViolation.create(ControlPropertyKeys.NO_BIN_FOUND_FOR_WI_FROM_POSITION, null, inHtCandidateMove.describeWi());
			}

			// The transfer zone search uses the effective move kind, so a load into an X-ray block
			// is searched as a yard move.
			inAhtMove.setOrigTZWaypoints(findRelevantYardTransferZones(posBin.getAbnGkey(), effectiveMoveKindEnum, syncTransferType));
			// A QC transfer type is passed to waypoint selection only when the effective kind is a
			// discharge; otherwise null.
			final QueueServerClass transferTypeAtQc = WiMoveKindEnum.VeslDisch.equals(effectiveMoveKindEnum) ? syncTransferType : null;
			inAhtMove.setStartWaypoint(AgvModelHelper.selectAgvWaypoint(posBin, inAhtMove.getEligibleTransferZonesAtOrigin(), transferTypeAtQc));
		}

		// Mirrors the origin logic. A vessel destination is a load, whose end waypoint is the QC
		// work-queue waypoint.
		if (LocTypeEnum.VESSEL.equals(toPosition.getLocTypeEnum())) { // LOAD
			inAhtMove.setDestTZWaypoints(AgvModelHelper.wrapWaypointIntoMap(getQcWaypoint(htWorkQueue)));
			inAhtMove.setEndWaypoint(inAhtMove.getEligibleTransferZonesAtDestination().values().iterator().next());
		} else {
			// The destination bin is resolved the same way as the origin, including the rail and
			// rail transfer point swap.
			AbstractBin posBin = (AbstractBin) Roastery.getHibernateApi().load(AbstractBin.class, toPosition.getPosBinGkey());
			if (isRailPosition(toPosition) || isRailTransferPoint(toPosition, posBin)) {
				posBin = resolveRailCarBinFromPosition(toPosition);
				if (posBin == null) {
					throw BizViolation.create(ControlPropertyKeys.NO_BIN_FOUND_FOR_WI_TO_POSITION, null, inHtCandidateMove.describeWi());
				}
			}

			if (posBin == null) {
				throw BizViolation.create(ControlPropertyKeys.NO_BIN_FOUND_FOR_WI_TO_POSITION, null, inHtCandidateMove.describeWi());
			}

			inAhtMove.setDestTZWaypoints(findRelevantYardTransferZones(posBin.getAbnGkey(), effectiveMoveKindEnum, syncTransferType));
			// At the destination, a QC transfer type is passed only for vessel loads.
			final QueueServerClass transferTypeAtQc = WiMoveKindEnum.VeslLoad.equals(effectiveMoveKindEnum) ? syncTransferType : null;
			inAhtMove.setEndWaypoint(AgvModelHelper.selectAgvWaypoint(posBin, inAhtMove.getEligibleTransferZonesAtDestination(), transferTypeAtQc));
		}
	}

	/**
	 * Records a service event for a work instruction when Move model fails to create new move or populate waypoints for the move
	 * based on work instruction's origin and destination positions
	 *
	 * @param inCandidateMove candidate move
	 * @param inMsg message describing the failure
	 */
	@Override
	public void recordServiceEventForMoveCreationFailure(@NotNull final IHtCandidateMove inCandidateMove, @NotNull final String inMsg) {
		// The WI is loaded by gkey because the helper records the event against the entity, not
		// the candidate.
		final WorkInstruction wi = (WorkInstruction) Roastery.getHibernateApi().load(WorkInstruction.class, inCandidateMove.getWiGkey());
		getDbHelper().recordServiceEventForMoveCreationFailure(wi, inMsg);
	}

	/**
	 * Acknowledge the unacknowledged move creation failure service events of a work instruction for which a candidate move was created
	 *
	 * @param inCandidateMove candidate move for which the service event is raised previously
	 */
	@Override
	public void acknowledgeServiceEventForMoveCreation(@NotNull final IHtCandidateMove inCandidateMove) {
		// The event type is resolved on every call. When it is missing, nothing is acknowledged
		// and the call only logs a warning.
		final EventType eventType = EventType.resolveIEventType(EventEnum.AGV_SCHEDULER_MOVE_CREATION_FAILURE);
		if (eventType == null) {
			LOGGER.warn("Cannot acknowledge service event, event type not found: " + EventEnum.AGV_SCHEDULER_MOVE_CREATION_FAILURE);
			return;
		}

		IServicesFinder serviceFinder = (IServicesFinder) Roastery.getBean("servicesFinder");

		// Only unacknowledged events tied to this WI's gkey and to this event type are fetched.
		// Each one is acknowledged with the same fixed note.
		final List<Event> events = serviceFinder.findUnacknowledgedEventByRelatedEntity(WorkInstruction.class.getSimpleName(), inCandidateMove.getWiGkey(), eventType);
		if (!events.isEmpty()) {
			for (Event event : events) {
				event.updateEventAcknowledged("by HT scheduler");
				LOGGER.info("Service event for " + eventType.getDescription() + " acknowledged for " + inCandidateMove.describeWi());
			}
		}
	}

	/**
	 * Find for the UFV gkeys the active WorkInstructions whose che WorkAssignment has move purpose TRANSFER_IN.
	 * Returns collection of ValueHolders corresponding to the WorkInstructions found.
	 *
	 * @param inUfvGkeys list of UnitFacilityVisit gkeys
	 * @return Collection<ValueHolder>
	 */
	@Override
	public Collection<ValueHolder> getActiveAscInboundWaForUnits(@NotNull Collection<Long> inUfvGkeys) {
		// The shared ASC WI query is narrowed to TRANSFER_IN che WAs. The raw value holders carry
		// the WA, UFV, WA status and purpose fields.
		DomainQuery dq = getActiveAscWiQuery(inUfvGkeys);
		dq.addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_CHE_WA_MOVE_PURPOSE, new Object[]{WaMovePurposeEnum.TRANSFER_IN}));

		QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);

		Collection<ValueHolder> ascWiCollection = new ArrayList<>(qr.getTotalResultCount());
		for (int i = 0; i < qr.getTotalResultCount(); i++) {
			ascWiCollection.add(qr.getValueHolder(i));
		}

		return ascWiCollection;
	}

	/**
	 * Find for the UFV gkeys the active che WorkAssignments with move purpose TRANSFER_OUT.
	 * Returns a map where the ufv gkey is the key and the WorkAssignment is the value
	 *
	 * @param inUfvGkeys list of UnitFacilityVisit gkeys
	 * @return Map<Long, IWorkAssignment>
	 */
	@Override
	public Map<Long, IWorkAssignment> getActiveAscOutboundWaForUnits(@NotNull Collection<Long> inUfvGkeys) {
		Map<Long, IWorkAssignment> ascWaMap = new HashMap<>();
		DomainQuery dq = getActiveAscWiQuery(inUfvGkeys);
		// The same base query, narrowed to TRANSFER_OUT che WAs.
		dq.addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_CHE_WA_MOVE_PURPOSE, new Object[]{WaMovePurposeEnum.TRANSFER_OUT}));
		QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);
		for (int i = 0; i < qr.getTotalResultCount(); i++) {
			Long waGkey = (Long) qr.getValue(i, MovesField.WI_CHE_WORK_ASSIGNMENT);
			Long ufvGkey = (Long) qr.getValue(i, MovesCompoundField.WI_UYV_UFV);
			WaStatusEnum waStatusEnum = (WaStatusEnum) qr.getValue(i, MovesCompoundField.WI_CHE_WA_MOVE_STATUS);
			WaMovePurposeEnum waMovePurposeEnum = (WaMovePurposeEnum) qr.getValue(i, MovesCompoundField.WI_CHE_WA_MOVE_PURPOSE);
			// Only the WA gkey, status and purpose are kept, in a lightweight IWorkAssignment.
			IWorkAssignment workAssignment = BasicWorkAssignment.create(waGkey, waStatusEnum, waMovePurposeEnum);
			// One entry per UFV. When several WIs match the same UFV, the last row read wins.
			ascWaMap.put(ufvGkey, workAssignment);
		}

		return ascWaMap;
	}

	/**
	 * Given the gkeys of active Asc WAs returns the travel durations in seconds of those WAs
	 *
	 * @param inAscWaGkeys list of active asc WorkAssignment gkeys
	 * @return Map<Long, Long>
	 */
	@Override
	public Map<Long, Long> getAscTravelTimeInSeconds(@NotNull Collection<Long> inAscWaGkeys) {
		Map<Long, Long> ascTravelTimeMap = new HashMap<>();
		// The start and end times live in separate maps because they come from different
		// projection rows: the empty-to-row step and the laden-to-row step.
		Map<Long, Date> emptyToRowStartTimeMap = new HashMap<>();
		Map<Long, Date> ladenToRowEndTimeMap = new HashMap<>();

		DomainQuery dq = QueryUtils.createDomainQuery("JobStepProjection")
				.addDqField(ArgoField.JSP_WORK_ASSIGNMENT)
				.addDqField(ArgoField.JSP_JOB_STEP_STATE)
				.addDqField(ArgoField.JSP_START_TIME)
				.addDqField(ArgoField.JSP_END_TIME)
				.addDqPredicate(PredicateFactory.in(ArgoField.JSP_WORK_ASSIGNMENT, inAscWaGkeys))
				.addDqPredicate(PredicateFactory.in(ArgoField.JSP_JOB_STEP_STATE, ImmutableList.of(CheJobStepStateEnum.EMPTYTOROW, CheJobStepStateEnum.LADENTOROW)));

		QueryResult queryResult = Roastery.getHibernateApi().findValuesByDomainQuery(dq);
		collectStartAndEndTimes(queryResult, emptyToRowStartTimeMap, ladenToRowEndTimeMap);
		// Iterates the requested keys, not the rows, so WAs missing either step are simply left
		// out of the result.
		for (Long ascWaGkey : inAscWaGkeys) {
			Date emptyToRowStartTime = emptyToRowStartTimeMap.get(ascWaGkey);
			Date ladenToRowEndTime = ladenToRowEndTimeMap.get(ascWaGkey);
			if (emptyToRowStartTime == null || ladenToRowEndTime == null) {
				continue;
			}
			// Example: a start of 10:00:00 and an end of 10:03:20.5 give 200500 ms, which
			// toSeconds truncates to 200. The value is negative when the end comes before the
			// start.
			long ascTravelTimeInMillis = ladenToRowEndTime.getTime() - emptyToRowStartTime.getTime();
			long ascTravelTimeInSecs = (TimeUnit.MILLISECONDS.toSeconds(ascTravelTimeInMillis));
			ascTravelTimeMap.put(ascWaGkey, ascTravelTimeInSecs);
		}
		return ascTravelTimeMap;
	}

	/**
	 * Returns a map of ITV che gkeys and associated delivery work assignments (if any)
	 */
	@Override
	public Map<Long, Long> fetchAllActiveItvDeliveryWorkAssignments() {
		Map<Long, Long> itvDeliveryWaMap = new HashMap<>();
		// Selects ITV_DELIVER WAs in incomplete statuses that have a WI pointing to them as its
		// ITV WA.
		DomainQuery activeDeliverWaQuery = getActiveDeliveryWaQuery();
		QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(activeDeliverWaQuery);
		for (int i = 0; i < qr.getTotalResultCount(); i++) {
			Long waGkey = (Long) qr.getValue(i, qr.getPrimaryKeyField());
			Long cheGkey = (Long) qr.getValue(i, ArgoField.WORKASSIGNMENT_CHE);
			// Keyed by Che. If a Che has several qualifying WAs, the last row read wins.
			itvDeliveryWaMap.put(cheGkey, waGkey);
		}
		return itvDeliveryWaMap;
	}

	/**
	 * Returns a map of Straddle che gkeys and associated (if any) active work assignment
	 */
	@Override
	public Map<Long, Long> fetchAllActiveStraddleWorkAssignments() {
		Map<Long, Long> activeStraddleWaMap = new HashMap<>();
		// Selects straddle WAs with purpose and status UNKNOWN that are referenced by a WI as its
		// che WA.
		DomainQuery activeStraddleWaQuery = getActiveStraddleWaQuery();
		QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(activeStraddleWaQuery);
		for (int i = 0; i < qr.getTotalResultCount(); i++) {
			Long cheGkey = (Long) qr.getValue(i, ArgoField.WORKASSIGNMENT_CHE);
			Long waGkey = (Long) qr.getValue(i, qr.getPrimaryKeyField());
			// Keyed by Che, as in the ITV variant, so the last row wins for a Che with several
			// WAs.
			activeStraddleWaMap.put(cheGkey, waGkey);
		}
		return activeStraddleWaMap;
	}

	/**
	 * Returns the candidate move related to the wa gkey
	 * @param inItvWaGkey the itv work assignment gkey
	 */
	@Override
	public IHtCandidateMove findMoveForItvWa(@NotNull Long inItvWaGkey) {
		// The control finder maps the WA to its WI. A WA without a WI gives null before any move
		// is built.
		IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
		WorkAssignment wa = (WorkAssignment) HibernateApi.getInstance().load(WorkAssignment.class, inItvWaGkey);
		WorkInstruction wi = controlFinder.findWiForWa(wa);
		if (wi == null) {
			LOGGER.warn("No WorkInstruction found for Itv Wa: " + inItvWaGkey);
			return null;
		}
		IHtCandidateMove candidateMove = null;
		try {
			 // Uses the current time in place of a snapshot, skips validation, and passes no X-ray
			 // list, so the effective kind is the WI's own kind. The Che kind comes from the WA's
			 // Che, and the empty twin data makes twin lookup go to the database.
			 candidateMove = createHtCandidateMove(wi, new Date(), false, null, ImmutableList.of(wa.getWorkassignmentChe().getCheKindEnum()), ImmutableMap.of(), ImmutableList.of());
		} catch (Exception e) {
			// Failures are logged only at DEBUG level, and null is returned. createHtCandidateMove
			// already returns null for most errors itself.
			LOGGER.debug("Error while creating candidate move for " + wi.describeWi());
		}


		return candidateMove;
	}

	/**
	 * Returns all active CheSwaps.
	 */
	@Override
	public Set<IHtCheSwap> findActiveCheSwaps() {
		// Reads the four WA links, the status and the related WI. The swap gkey is read from the
		// value holder next to them.
		final MetafieldIdList fields = new MetafieldIdList(new MetafieldId[]{
				ControlField.CSW_FROM_CHE_OLD_WA, ControlField.CSW_FROM_CHE_NEW_WA,
				ControlField.CSW_TO_CHE_OLD_WA, ControlField.CSW_TO_CHE_NEW_WA,
				ControlField.CSW_STATUS, ControlField.CSW_RELATED_WI_GKEY});

		DomainQuery activeCheSwapForCheDq = getActiveCheSwapsQuery().addDqFields(fields);

		final QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(activeCheSwapForCheDq);
		Set<IHtCheSwap> activeSwaps = new HashSet<>();

		for (int i = 0; i < qr.getTotalResultCount(); i++) {
			final ValueHolder vh = qr.getValueHolder(i);

			Long cheSwapGkey = (Long)vh.getFieldValue(ControlField.CSW_GKEY);
			CheSwapStatusEnum cheSwapStatus = (CheSwapStatusEnum)vh.getFieldValue(ControlField.CSW_STATUS);
			Long fromCheOldWaGkey = (Long)vh.getFieldValue(ControlField.CSW_FROM_CHE_OLD_WA);
			Long fromCheNewWaGkey = (Long)vh.getFieldValue(ControlField.CSW_FROM_CHE_NEW_WA);
			Long toCheOldWaGkey = (Long)vh.getFieldValue(ControlField.CSW_TO_CHE_OLD_WA);
			Long toCheNewWaGkey = (Long)vh.getFieldValue(ControlField.CSW_TO_CHE_NEW_WA);
			Long relatedWiGkey = (Long)vh.getFieldValue(ControlField.CSW_RELATED_WI_GKEY);
			// Each row becomes one HtCheSwap. Any duplicates in the set follow HtCheSwap's own
			// equality.
			activeSwaps.add(HtCheSwap.create(cheSwapGkey, cheSwapStatus, fromCheOldWaGkey, fromCheNewWaGkey, toCheOldWaGkey, toCheNewWaGkey, relatedWiGkey));
		}

		return activeSwaps;
	}

	/**
	 * Returns the gkeys of bins from the given list of gkeys that are temporarily blocked.
	 *
	 * @param inBinGkeys the bins to evaluate
	 *
	 * @return the gkeys of bins that are blocked
	 */
	@Override
	public Set<Long> collectTempBlockedBins(@NotNull final Collection<Long> inBinGkeys) {
		// Empty input returns an immutable empty set without querying.
		if (inBinGkeys.isEmpty()) {
			return Collections.emptySet();
		}

		final Set<Long> blockedBins = new HashSet<>();

		final DomainQuery dq = QueryUtils.createDomainQuery("StackStatus")
				.addDqField(ArgoField.STACKSTATUS_STATUS_CHARS)
				.addDqField(ArgoField.STACKSTATUS_BIN)
				.addDqPredicate(PredicateFactory.in(ArgoField.STACKSTATUS_BIN, inBinGkeys));

		final QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);
		for (int i = 0; i < qr.getTotalResultCount(); i++) {
			final Long binGkey = (Long)qr.getValue(i, ArgoField.STACKSTATUS_BIN);
			final String stackStatusChars = (String)qr.getValue(i, ArgoField.STACKSTATUS_STATUS_CHARS);
			// StackStatusUtils decides from the status characters. Bins without a StackStatus row
			// never appear in the result.
			if (StackStatusUtils.isTempBlocked(stackStatusChars)) {
				blockedBins.add(binGkey);
			}
		}

		return blockedBins;
	}

	/**
	 * Final, so subclasses can change which swaps count as active only through
	 * getActiveCheSwapStatus.
	 */
	protected final DomainQuery getActiveCheSwapsQuery() {
		return QueryUtils.createDomainQuery("CheSwap")
				.addDqPredicate(PredicateFactory.in(ControlField.CSW_STATUS, getActiveCheSwapStatus()));
	}

	protected DomainQuery getActiveDeliveryWaQuery() {
		// Selects ITV_DELIVER WAs whose status is in the overridable incomplete ITV status set.
		DomainQuery activeDeliverWaQuery = QueryUtils.createDomainQuery("WorkAssignment").addDqField(ArgoField.WORKASSIGNMENT_CHE)
				.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, WaMovePurposeEnum.ITV_DELIVER))
				.addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_STATUS_ENUM, getItvIncompleteWaStatus()));

		// Only include WAs that have an associated WI
		DomainQuery waHasActiveWi = QueryUtils.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_ITV_WORK_ASSIGNMENT, OuterQueryMetafieldId.valueOf(ArgoField.WORKASSIGNMENT_GKEY)));
		// A correlated subquery: the WA is kept only if some WI names it as its ITV WA.
		activeDeliverWaQuery.addDqPredicate(PredicateFactory.subQueryExists(waHasActiveWi));
		return activeDeliverWaQuery;
	}

	protected DomainQuery getActiveStraddleWaQuery() {
		// Straddle WAs are found by purpose UNKNOWN, status UNKNOWN and Che kind SC. This matches
		// getStraddleIncompleteWaStatus, which holds only UNKNOWN.
		DomainQuery activeStraddleWaQuery = QueryUtils.createDomainQuery("WorkAssignment").addDqField(ArgoField.WORKASSIGNMENT_CHE)
				.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, WaMovePurposeEnum.UNKNOWN))
				.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.UNKNOWN))
				.addDqPredicate(PredicateFactory.eq(ArgoCompoundField.WORKASSIGNMENT_CHE_KIND_ENUM, CheKindEnum.SC));

		// Only include WAs that have an associated WI
		DomainQuery waHasActiveWi = QueryUtils.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_CHE_WORK_ASSIGNMENT, OuterQueryMetafieldId.valueOf(ArgoField.WORKASSIGNMENT_GKEY)));
		// The correlation runs through the WI's che WA rather than its ITV WA, since straddles
		// carry the che assignment.
		activeStraddleWaQuery.addDqPredicate(PredicateFactory.subQueryExists(waHasActiveWi));
		return activeStraddleWaQuery;
	}

	protected void collectStartAndEndTimes(@NotNull final QueryResult inAscDriveStepProjections, @NotNull final Map<Long, Date> inEmptyToRowStartTimeMap, @NotNull final Map<Long, Date> inLadenToRowEndTimeMap) {
		for (int i = 0; i < inAscDriveStepProjections.getTotalResultCount(); i++) {
			final Long waGkey = (Long) inAscDriveStepProjections.getValue(i, ArgoField.JSP_WORK_ASSIGNMENT);
			final CheJobStepStateEnum jobStep = (CheJobStepStateEnum) inAscDriveStepProjections.getValue(i, ArgoField.JSP_JOB_STEP_STATE);
			final Date startTime = (Date) inAscDriveStepProjections.getValue(i, ArgoField.JSP_START_TIME);
			final Date endTime = (Date) inAscDriveStepProjections.getValue(i, ArgoField.JSP_END_TIME);

			// The query allows only EMPTYTOROW and LADENTOROW, so every other row here is a laden
			// step. For several rows per WA, the last row read wins.
			if (CheJobStepStateEnum.EMPTYTOROW.equals(jobStep)) {
				inEmptyToRowStartTimeMap.put(waGkey, startTime);
			} else {
				inLadenToRowEndTimeMap.put(waGkey, endTime);
			}
		}
	}

	protected DomainQuery getActiveAscWiQuery(@NotNull Collection<Long> inUfvGkeys) {
		// Shared by the inbound and outbound ASC lookups, which each add their own move-purpose
		// filter. Only WIs with a che WA in an active status qualify.
		return QueryUtils.createDomainQuery("WorkInstruction")
				.addDqField(MovesField.WI_CHE_WORK_ASSIGNMENT)
				.addDqField(MovesCompoundField.WI_UYV_UFV)
				.addDqField(MovesCompoundField.WI_CHE_WA_MOVE_STATUS)
				.addDqField(MovesCompoundField.WI_CHE_WA_MOVE_PURPOSE)
				.addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_UYV_UFV, inUfvGkeys))
				.addDqPredicate(PredicateFactory.isNotNull(MovesField.WI_CHE_WORK_ASSIGNMENT))
				.addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_CHE_WA_MOVE_STATUS, ACTIVE_WA_STATUS_SET));
	}

	/**
	 * @param inPosition IHtLocPosition
	 *
	 * @return trackspot bin
	 */
	protected AbstractBin resolveRailCarBinFromPosition(@NotNull final IHtLocPosition inPosition) {
		// Rail positions use the railcar visit's current position bin, and give null when the
		// visit is missing. Other positions, such as yard rail transfer points, load their own bin
		// by gkey.
		if (isRailPosition(inPosition)) {
			final Serializable railcarVisitGKey = inPosition.getPosLocGkey();
			final RailcarVisit railcarVisit = (RailcarVisit) HibernateApi.getInstance().get(RailcarVisit.class, railcarVisitGKey);
			if (railcarVisit == null) {
				return null;
			}
			final LocPosition railcarPosition = railcarVisit.getRcarvPosition();
			// The railcar visit's position must carry a bin; the result is that bin, whatever the
			// WI's own bin gkey is.
			return railcarPosition.getPosBin();
		}
		return (AbstractBin) Roastery.getHibernateApi().load(AbstractBin.class, inPosition.getPosBinGkey());
	}

	/**
	 * Is the position on a train or railcar
	 *
	 * @param inHtLocPosition location
	 * @return bool
	 */
	protected boolean isRailPosition(@NotNull final IHtLocPosition inHtLocPosition) {
		return LocTypeEnum.TRAIN.equals(inHtLocPosition.getLocTypeEnum()) ||
		       LocTypeEnum.RAILCAR.equals(inHtLocPosition.getLocTypeEnum());
	}

	/**
	 * Is a yard position on a rail transfer point stack
	 *
	 * @param inHtLocPosition location
	 * @param inBin bin associated with it
	 * @return bool
	 */
	protected boolean isRailTransferPoint(@NotNull final IHtLocPosition inHtLocPosition, @NotNull final AbstractBin inBin) {
		// The yard check comes first, so the yard utils bean is asked only about yard positions.
		return LocTypeEnum.YARD.equals(inHtLocPosition.getLocTypeEnum()) && getYardUtils().isStackRailTransferPoint(inBin);
	}

	/**
	 * @param inHtWorkQueue work queue
	 * @return waypoint
	 */
	protected QcWorkQueueAhtWaypoint getQcWaypoint(@NotNull final IHtWorkQueue inHtWorkQueue) {
		// Only work queues that carry a crane can give a QC waypoint. Otherwise the error is
		// logged and null is returned.
		if (inHtWorkQueue.getCraneGkey() != null) {
			// Uses the synchronous transfer type, and passes the WQ order as a double for the
			// waypoint's ordering.
			return new QcWorkQueueAhtWaypoint(inHtWorkQueue.getWorkQueueGkey(), inHtWorkQueue.getWqName(), inHtWorkQueue.getWqOrder().doubleValue(), inHtWorkQueue.getCraneGkey(), inHtWorkQueue.getCraneName(), QueueServerClass.getSynchronousTransferType());
		} else {
			LOGGER.error("Couldn't resolve QC waypoint: work queue[" + inHtWorkQueue + "] is not a vessel queue - no waypoint can be created");
			return null;
		}
	}

	protected DomainQuery getPowQuery(final Serializable inChePoolKey) {
		// Reads the Che id, rail flag, name and maximum PMs; the predicates follow.
		DomainQuery dq =
				QueryUtils.createDomainQuery("PointOfWork")
						.addDqField(ArgoField.POINTOFWORK_CHE_ID).addDqField(ArgoField.POINTOFWORK_IS_RAIL_POW).addDqField(ArgoField.POINTOFWORK_NAME).addDqField(ArgoField.POINTOFWORK_MAXIMUM_PMS);

		// A correlated subquery: a work queue flagged blue whose work shift belongs to the outer
		// POW.
		DomainQuery hasActiveWQs = QueryUtils.createDomainQuery("WorkQueue")
				.addDqPredicate(PredicateFactory.eq(MovesField.WQ_IS_BLUE, Boolean.TRUE))
				.addDqPredicate(PredicateFactory.eq(MovesCompoundField.WQ_SHIFT_POW, OuterQueryMetafieldId.valueOf(ArgoField.POINTOFWORK_GKEY)));

		dq.addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_OWNER_POOL, inChePoolKey));
		dq.addDqPredicate(PredicateFactory.eq(ArgoField.POINTOFWORK_DISPATCH_MODE_ENUM, PowDispatchModeEnum.A4));
		// A POW qualifies if it has no Che id, its Che id equals NULL_CHE_ID_VALUE, or it has a
		// blue work queue. A QC-assigned POW without a blue queue is left out.
		dq.addDqPredicate(PredicateFactory.disjunction()
				.add(PredicateFactory.isNull(ArgoField.POINTOFWORK_CHE_ID))
				.add(PredicateFactory.eq(ArgoField.POINTOFWORK_CHE_ID, NULL_CHE_ID_VALUE))
				.add(PredicateFactory.subQueryExists(hasActiveWQs)));

		return dq;
	}

	protected List<Serializable> getXrayBlockGkeys() {
		// Delegates to TransferZoneAssociation. Protected so that subclasses can supply their own
		// X-ray block list.
		return TransferZoneAssociation.findAllXRayBlockGkeys();
	}

	@Nullable
	protected Long getLastKnownBin(@NotNull final IHtChe inChe) {
		// The Che's own last known bin is preferred whenever it is set.
		if (inChe.getCheLastKnownLocPosBinGkey() != null) {
			return inChe.getCheLastKnownLocPosBinGkey();
		} else {
			LOGGER.warn("Last known bin is null for the Aht Worker[" + inChe.getCheShortName() + "] Defaulting to yard bin");
			// The thread yard and its bin model may each be missing; every step is null-checked,
			// so the fallback can end in null.
			Yard threadYard = ContextHelper.getThreadYard();
			AbstractBin threadYardBinModel = threadYard != null ? threadYard.getYrdBinModel() : null;
			Long threadYardBinModelGkey = threadYardBinModel != null ? threadYardBinModel.getAbnGkey() : null;
			if (threadYardBinModelGkey == null) {
				LOGGER.warn("Cannot resolve a last known bin for Che[" + inChe.getCheShortName() + "] thread yard model bin is null");
			}
			return threadYardBinModelGkey;
		}
	}

	@Override
	@NotNull
	public IAhtWaypoint createAhtWaypoint(@NotNull final Long inBinGkey) {
		// The bin is fetched by gkey, and the yard utils bean reports whether a quay crane owns
		// it.
		final AbstractBin bin = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inBinGkey);
		final IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
		final Che qc = yardUtils.getOwnerCheOfQuayCraneBin(bin);
		if (qc != null) {
			return createQcWaypoint(qc);
		}
		return new BinBackedAhtWaypoint(bin, null, null);
	}

	@NotNull
	protected QcWorkQueueAhtWaypoint createQcWaypoint(@NotNull final Che inQC) {
		// QC waypoints built here use the undefined transfer type request, unlike getQcWaypoint,
		// which uses the synchronous type.
		final QueueServerClass transferType = QueueServerClass.getUndefinedTransferTypeRequest();
		// Only Ches of kind QC look up their POW and earliest active work queue. Other Ches go
		// straight to the fallback.
		if (CheKindEnum.QC.equals(inQC.getCheKindEnum())) {
			PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(inQC.getCheId(), inQC.getCheYard());
			if (pow != null) {
				final IWorkFinder finder = (IWorkFinder) Roastery.getBean("workFinder");
				WorkQueue queue = finder.findEarliestActiveWorkQueueForPOW(pow);
				if (queue != null) {
					return new QcWorkQueueAhtWaypoint(queue.getPrimaryKey(), queue.getWqName(), inQC.getPrimaryKey(), inQC.getCheShortName(), transferType);
				}
			}
		}
		LOGGER.warn("Could not resolve last known position for QC[" + inQC + "] - returning a default work queue location for this QC");
		// The fallback reuses the QC's own key and short name as the queue key and name, so the
		// waypoint still names the crane.
		return new QcWorkQueueAhtWaypoint(inQC.getPrimaryKey(), inQC.getCheShortName(), inQC.getPrimaryKey(), inQC.getCheShortName(), transferType);
	}

	@NotNull
	protected List<IHtChe> createHtChes(@NotNull final List<Che> inChes) {
		final List<IHtChe> ches = new ArrayList<>(inChes.size());
		for (Che che : inChes) {
			final IHtChe chePojo = createHtChe(che);
			if (chePojo != null) {
				ches.add(chePojo);
			} else {
				LOGGER.warn("Cannot create HtChe, skipping " + che);
			}
		}
		return ches;
	}

	@Nullable
	protected HtChe createHtChe(@NotNull final Che inChe) {
		// The last known bin is null when the Che has no last known position, or that position has
		// no bin.
		final AbstractBin lastKnownLocPosBin = inChe.getCheLastKnownLocPos() != null ? inChe.getCheLastKnownLocPos().getPosBin() : null;

		// A null charging flag becomes false. The last known bin gkey stays null when no bin was
		// found, which getLastKnownBin later replaces with the yard's bin.
		return HtChe.create(inChe.getCheGkey(), inChe.getCheShortName(), inChe.getCheKindEnum(), inChe.getCheJobStepStateEnum(), inChe.getCheTimeDispatch(),
				inChe.getCheLastTime(), inChe.getCheTimeFinish(), inChe.getCheLastPosition(), lastKnownLocPosBin != null
				? lastKnownLocPosBin.getAbnGkey() : null, inChe.getCheEnergyStateEnum(), inChe.getCheIsCharging() != null ? inChe.getCheIsCharging() : false,
				inChe.isCheLiftCapable(), inChe.isAutomatedChe(), inChe.getCheMaximumWeightInKg(), inChe.isCheTwinLiftCapable(), inChe.getCheTwinDiffWgtAllowanceInKg());
	}

	/**
	 * Creates a HtCandidateMove if the WorkInstruction is suitable for AHTs, otherwise returns null.
	 *
	 * @param inWi					   Work Instruction object
	 * @param inSnapshotTime           snapshot time
	 * @param inValidateMove           If true, the move is validated before it is created
	 * @param inXrayBlockGkeys         keys for X-ray stowage locations
	 * @param inSupportedCheKinds      Che kinds used for dispatching moves
	 * @param inTwinCompanionMap Key: wi gkey, val: twin companion wi gkey
	 * @return HtCandidateMove or null if a move wasn't suitable for the pool
	 */
	@Nullable
	protected HtCandidateMove createHtCandidateMove(@NotNull final WorkInstruction inWi, @NotNull final Date inSnapshotTime,
	                                                final boolean inValidateMove, final List<Serializable> inXrayBlockGkeys,
	                                                @NotNull List<CheKindEnum> inSupportedCheKinds, @NotNull Map<Long, Long> inTwinCompanionMap, @NotNull List<HtWiTwinCompanion> inTwinCompanions) {
		try {

			final LocPosition toPosition = inWi.getWiToPosition();
			final LocPosition fromPosition = inWi.getWiFromPosition();

			final UnitFacilityVisit wiUfv = inWi.getWiUfv();

			final LocPosition ufvLastKnownPosition = wiUfv != null ? wiUfv.getUfvLastKnownPosition() : null;

			// From, to and the UFV's last known position must each convert to a position. A
			// missing one throws a BizViolation with its own key, caught below.
			final IHtLocPosition htFromPosition = createHtLocPosition(fromPosition, inWi);

			if (htFromPosition == null) {
				throw BizViolation.create(ControlPropertyKeys.WI_FROM_POSITION_NULL, null, inWi.describeWi());
			}

			final IHtLocPosition htToPosition = createHtLocPosition(toPosition, inWi);

			if (htToPosition == null) {
				throw BizViolation.create(ControlPropertyKeys.WI_TO_POSITION_NULL, null, inWi.describeWi());
			}

			final IHtLocPosition htLastKnownUfvPosition = createHtLocPosition(ufvLastKnownPosition, inWi);

			if (htLastKnownUfvPosition == null) {
				throw BizViolation.create(InventoryPropertyKeys.UFV_LAST_KNOWN_POSITION_IS_NULL, null, inWi.describeWi());
			}

			// The effective kind is computed before validation, because the stop check uses it.
			// Example: a VeslLoad into an X-ray block becomes YardMove, so a unit stopped for
			// vessel is not rejected.
			WiMoveKindEnum effectiveMoveKind = getEffectiveMoveKind(htToPosition, inWi, inXrayBlockGkeys);

			if (inValidateMove) {
				// Validation runs only when asked. findMoveForItvWa skips it for moves already
				// assigned.
				validateCandidateWi(inWi, htFromPosition, htToPosition, effectiveMoveKind);
			}

			// Picks the ITV WA, or for straddle pools the che WA when its Che is a straddle.
			WorkAssignment itvWorkAssignment = getItvWorkAssignment(inWi, inSupportedCheKinds);

			// Twin companion resolution runs inside this call and can throw a BizViolation when no
			// companion is found. The unit weight comes from the UFV's unit.
			HtCandidateMove candidateMove = HtCandidateMove.create(inWi.getWiGkey(), inWi.describeWi(), inWi.getWiMoveKind(), inWi.getWiMoveStage(),
					inWi.getWiTwinWith(), (inWi.getWiUyv() != null ? inWi.getWiUyv().getUyvGkey() : null), (inWi.getWiUfv() != null ? inWi.getWiUfv().getUfvGkey() : null),
					inWi.getPrimaryEqId(), itvWorkAssignment != null ? itvWorkAssignment.getWorkassignmentGkey() : null,
					itvWorkAssignment != null ? itvWorkAssignment.getWorkassignmentStatusEnum() : null, itvWorkAssignment != null ? createHtChe(itvWorkAssignment.getWorkassignmentChe()) : null,
					inWi.getWiIntendedChe() != null ? createHtChe(inWi.getWiIntendedChe()) : null, getTwinCompanionGkey(inWi, inTwinCompanionMap, inTwinCompanions, inSupportedCheKinds),
					inWi.getWiEcStateItvDispatch(), isWiUnitPluggedReefer(inWi),
					inWi.getWiNominatedChe() != null ? inWi.getWiNominatedChe().getCheGkey() : null, getUnitGoodsAndCtrWtInKg(inWi.getWiUfv().getUfvUnit()));
			if (candidateMove != null) {
				// Move time and work queue are set after creation, then the positions and the
				// effective kind, all on the new move.
				updateMoveTime(candidateMove, inWi, inSnapshotTime);
				updateWorkQueue(inWi.getWiWorkQueue(), candidateMove);
				candidateMove.setFromPosition(htFromPosition);
				candidateMove.setToPosition(htToPosition);
				candidateMove.setUfvLastKnownPosition(htLastKnownUfvPosition);
				candidateMove.setWiEffectiveMoveKind(effectiveMoveKind);
			}

			return candidateMove;

		} catch (BizViolation e) {
			// A BizViolation is logged with its localized message and no stack trace. Any other
			// exception is logged with its stack. Both return null so that the caller skips the
			// WI.
			LOGGER.warn("Error while creating candidate move: " +
						ControlUtils.getMessage(ContextHelper.getThreadUserContext(), e.getMessageKey(), e.getParms()));
			return null;
		} catch (Exception e) {
			LOGGER.warn("Error while creating candidate move for: " + inWi.describeWi(), e);
			return null;
		}
	}

	protected Long getTwinCompanionGkey(@NotNull final WorkInstruction inWi, @NotNull final Map<Long, Long> inTwinCompanionMap,
	                                    @NotNull final List<HtWiTwinCompanion> inTwinCompanions, @NotNull final List<CheKindEnum> inSupportedCheKinds) throws BizViolation {
		// A WI with no twin flag never has a companion.
		if (TwinWithEnum.NONE.equals(inWi.getWiTwinWith())) {
			LOGGER.trace("No twin companion for " + inWi.getPrimaryEqId());
			return null;
		}

		// An empty list means the caller has no batch data, as with findMoveForItvWa, so the twin
		// is read from the database.
		if (inTwinCompanions.isEmpty()) {
			LOGGER.trace("TwinCompanion list empty, looking for twin for " + inWi.getPrimaryEqId() + " from database");
			WorkInstruction twinWi = inWi.getTwinCompanion();
			return twinWi != null ? twinWi.getWiGkey() : null;
		}

		return resolveTwinCompanion(inWi, inTwinCompanionMap, inTwinCompanions, inSupportedCheKinds);
	}

	protected Long resolveTwinCompanion(@NotNull final WorkInstruction inWi, @NotNull final Map<Long, Long> inTwinCompanionMap,
	                                    @NotNull final List<HtWiTwinCompanion> inTwinCompanions, @NotNull final List<CheKindEnum> inSupportedCheKinds) throws BizViolation {
		// Answered from the map when an earlier WI of the pair has already resolved this one.
		if (inTwinCompanionMap.containsKey(inWi.getWiGkey())) {
			return inTwinCompanionMap.get(inWi.getWiGkey());
		}

		for (HtWiTwinCompanion companionObj : inTwinCompanions) {
			// A match needs three things: the entry's expected sequence equals this WI's sequence,
			// its expected flag equals this WI's flag, and the WQ is the same. Example: WI seq 7
			// NEXT gives an entry for seq 8 PREV, so WI seq 8 PREV matches and gets WI 7's gkey.
			if (inWi.getWiSequence().equals(companionObj.getTwinSequence()) && inWi.getWiTwinWith().equals(companionObj.getCompanionTwinFlagEnum()) &&
					inWi.getWiWorkQueue().getWqGkey().equals(companionObj.getWqGkey())) {
				LOGGER.trace("Found twin companion with gkey " + companionObj.getWiGkey() + " and container id " + companionObj.getContainerId() + " for " + inWi.getPrimaryEqId());
				Long twinCompanionGkey = companionObj.getWiGkey();
				// Stores companion to this WI, so the companion's own lookup is answered from the
				// map.
				inTwinCompanionMap.put(twinCompanionGkey, inWi.getWiGkey());
				return twinCompanionGkey;
			}
		}

		// A discharge without a batch companion is looked for at the backreach only in straddle
		// pools; otherwise it is scheduled single.
		if (WiMoveKindEnum.VeslDisch.equals(inWi.getWiMoveKind())) {
			if (inSupportedCheKinds.contains(CheKindEnum.SC)) {
				return findTwinGkeyAtBackreach(inWi, inTwinCompanionMap);
			} else {
				LOGGER.trace("No twin companion found for discharge move " + inWi.getPrimaryEqId() + " scheduling as single.");
				return null;
			}
		}

		// Yard moves and loads whose twin has already progressed, or has a WA, are scheduled
		// single.
		if (hasCompanionInCompleteOrActiveItvStatus(inWi, inSupportedCheKinds)) {
			return null;
		}

		// Otherwise throws. createHtCandidateMove catches the exception and returns null, so the
		// WI is skipped this run.
		throw BizViolation.create(ControlPropertyKeys.ERROR_TWIN_COMPANION_NOT_FOUND, null, inWi.describeWi());
	}

	protected List<HtWiTwinCompanion> initTwinCompanionData(@NotNull List<WorkInstruction> inWiList) {
		List<HtWiTwinCompanion> result = new ArrayList<>();
		for (WorkInstruction wi : inWiList) {
			if (TwinWithEnum.NONE.equals(wi.getWiTwinWith())) {
				LOGGER.trace("No twin companion to initialize for " + wi.getPrimaryEqId());
				continue;
			}

			Long sequence = wi.getWiSequence();
			TwinWithEnum twinFlag = wi.getWiTwinWith();
			// The companion carries the opposite flag: NEXT pairs with PREV, and any other flag
			// pairs with NEXT.
			TwinWithEnum companionTwinFlag = (TwinWithEnum.NEXT.equals(twinFlag)) ? TwinWithEnum.PREV : TwinWithEnum.NEXT;
			// Example: seq 7 with NEXT expects its twin at 8; seq 8 with PREV expects its twin at
			// 7.
			Long twinSequence = (TwinWithEnum.NEXT.equals(twinFlag)) ? sequence + 1 : sequence - 1;

			LOGGER.info("Adding WI with gkey " + wi.getWiGkey() + " with container ID " + wi.getPrimaryEqId() + " to twinCompanion list");
			// Each entry records what this WI expects of its twin, so resolveTwinCompanion can
			// match a WI against it.
			result.add(HtWiTwinCompanion.create(wi.getWiGkey(), wi.getPrimaryEqId(), sequence, twinFlag, twinSequence, companionTwinFlag, wi.getWiWorkQueue().getWqGkey()));
		}
		return result;
	}

	protected boolean hasCompanionInCompleteOrActiveItvStatus(@NotNull final WorkInstruction inWi, @NotNull final List<CheKindEnum> inSupportedCheKinds) {
		// Only yard moves and vessel loads check the twin's progress; other kinds return false.
		if (WiMoveKindEnum.YardMove.equals(inWi.getWiMoveKind()) || WiMoveKindEnum.VeslLoad.equals(inWi.getWiMoveKind())) {
			LOGGER.debug("Retrieving twin companion for " + inWi.getPrimaryEqId() + " from database");
			WorkInstruction twinWi = inWi.getTwinCompanion();
			if (twinWi != null) {
				WiMoveStageEnum twinWiMoveStage = twinWi.getWiMoveStage();
				WorkAssignment twinWiWa = getItvWorkAssignment(twinWi, inSupportedCheKinds);
				WaStatusEnum twinWiWaStatusEnum = twinWiWa != null ? twinWiWa.getWorkassignmentStatusEnum() : null;
				// True when ControlUtils reports CARRY_UNDERWAY as equal to or before the twin's
				// stage, or when the twin already has a WA under getItvWorkAssignment.
				boolean isTwinCompleteOrHasWa = ControlUtils.wiMoveStageEqualsOrComesBefore(WiMoveStageEnum.CARRY_UNDERWAY, twinWiMoveStage) || twinWiWa != null;
				LOGGER.trace("Retrieved twin " + twinWi.getPrimaryEqId() + " with move stage " + twinWiMoveStage + " and WA status " + twinWiWaStatusEnum +
						" scheduled as single if true: " + isTwinCompleteOrHasWa);
				return isTwinCompleteOrHasWa;
			} else {
				// A missing twin gives false, and resolveTwinCompanion then throws for the WI.
				LOGGER.warn("No twin companion found in database for " + inWi.getPrimaryEqId() + ", ignoring twin pair.");
			}
		}
		return false;
	}

	protected Long findTwinGkeyAtBackreach(@NotNull final WorkInstruction inWi, @NotNull final Map<Long, Long> inTwinCompanionMap) {
		WorkInstruction twinWi = findTwinAtBackreach(inWi);
		if (twinWi != null) {
			LOGGER.trace("Found twin wi for " + inWi.describeWi() + "<>" + twinWi.describeWi() + " at backreach");
			Long twinWiGkey = twinWi.getWiGkey();
			// Records the backreach twin against this WI, so the twin's own lookup is answered
			// from the map.
			inTwinCompanionMap.put(twinWiGkey, inWi.getWiGkey());
			return twinWiGkey;
		}
		LOGGER.trace("No twin companion found for discharge move " + inWi.getPrimaryEqId() + " at backreach, scheduling as single.");
		return null;
	}

	protected WorkInstruction findTwinAtBackreach(@NotNull final WorkInstruction inWi) {
		// Delegates to the control finder bean. Protected so that subclasses can use another
		// backreach lookup.
		return getControlFinder().findTwinCompanionAtBackreach(inWi);
	}

	protected boolean isWiUnitPluggedReefer(@NotNull final WorkInstruction inWi) {
		// A WI without a UFV or unit counts as not plugged.
		if (inWi.getWiUfv() != null && inWi.getWiUfv().getUfvUnit() != null) {
			return inWi.getWiUfv().getUfvUnit().isReeferPlugged();
		} else {
			LOGGER.info("Skipping reefer plugged in check for WI " + inWi.describeWi() + " no unit associated with it");
			return false;
		}
	}

	protected WorkAssignment getItvWorkAssignment(@NotNull final WorkInstruction inWi, @NotNull final List<CheKindEnum> inSupportedCheKinds) {
		// Straddle pools use the che WA, but only when its Che is a straddle. Other pools use the
		// ITV WA.
		if (inSupportedCheKinds.contains(CheKindEnum.SC)) {
			if (inWi.getWiCheWorkAssignment() != null &&
					CheKindEnum.SC.equals(inWi.getWiCheWorkAssignment().getWorkassignmentChe().getCheKindEnum())) {
				return inWi.getWiCheWorkAssignment();
			} else {
				return null;
			}
		} else {
			return inWi.getWiItvWorkAssignment();
		}
	}

	/**
	 * Returns the unit goods and container weight value in kilograms.
	 *
	 * If the field is null, then the method does NOT consult another field for this value. It will just return the
	 * unitGoodsAndCtrWtKg field.
	 *
	 * @param inUfvUnit candidate move unit
	 * @return the unit goods and container weight
	 */
	protected Double getUnitGoodsAndCtrWtInKg(@NotNull final Unit inUfvUnit) {
		// No fallback to another weight field; a null weight is logged as an error and returned.
		Double unitGoodsAndCtrWtInKg = inUfvUnit.getUnitGoodsAndCtrWtKg();
		if (unitGoodsAndCtrWtInKg != null) {
			LOGGER.trace(inUfvUnit.getEntityName() + " using gross weight " + unitGoodsAndCtrWtInKg);
			return unitGoodsAndCtrWtInKg;
		}

		LOGGER.error(inUfvUnit.getEntityName() + " does not have a UnitGoodsAndCtrWtKg field");
		return null;
	}

	/**
	 * Validates the move for AHT scheduling: the WI kind is suitable, the positions are valid for AHT pickup/delivery.
	 *
	 * @param inWi WorkInstruction
	 * @param inFromPosition from position
	 * @param inToPosition to position
	 * @param inEffectiveMoveKind Effective WI move kind
	 * @throws BizViolation thrown if the wi is invalid
	 */
	protected void validateCandidateWi(@NotNull final WorkInstruction inWi,
									 final IHtLocPosition inFromPosition, final IHtLocPosition inToPosition, final WiMoveKindEnum inEffectiveMoveKind) throws BizViolation {
		// Checks run in order; the first failure throws, and later checks are skipped.
		if (!AgvModelHelper.isValidAgvMove(inWi)) {
			throw BizViolation.create(ControlPropertyKeys.ERROR_WORK_INSTRUCTION_IS_NOT_SUITABLE_FOR_AGV, null, inWi.describeWi());
		}
		// Stop flags are checked against the effective kind, so X-ray loads, now yard moves, pass.
		if (!isMoveKindAllowed(inEffectiveMoveKind, inWi.getWiUfv().getUfvUnit())) {
			throw BizViolation.create(ControlPropertyKeys.MOVE_NOT_ALLOWED_UNIT_STOP, null, inWi.describeWi(), inEffectiveMoveKind);
		}
		// Both ends must be in automation blocks when they are yard positions. Other position
		// types pass.
		if (!isBlockAutomated(inFromPosition)) {
			throw BizViolation.create(ControlPropertyKeys.MOVE_POSITION_NOT_IN_AUTOMATION_BLOCK, null, inFromPosition);
		}
		if (!isBlockAutomated(inToPosition)) {
			throw BizViolation.create(ControlPropertyKeys.MOVE_POSITION_NOT_IN_AUTOMATION_BLOCK, null, inToPosition);
		}
	}

	protected IHtLocPosition createHtLocPosition(LocPosition inLocPosition, @NotNull WorkInstruction inWi) {
		if (inLocPosition == null) {
			return null;
		}
		final AbstractBin posBin = inLocPosition.getPosBin();
		// Bin and block gkeys stay null when the position has no bin. isBlockAutomated then loads
		// a null gkey for yard positions.
		final Long posBinGkey = posBin != null ? posBin.getAbnGkey() : null;
		final AbstractBin posBlockBin = posBin != null ? posBin.findAncestorBinAtLevel(2L) : null; // Block level
		final Long posBlockBinGkey = posBlockBin != null ? posBlockBin.getAbnGkey() : null;
		// Copies the location type and gkey, bin gkey, and the waterside transfer point and
		// backreach flags of the position.
		HtLocPosition htLocPosition = new HtLocPosition(
				inLocPosition.getPosLocType(),
				inLocPosition.getPosLocGkey(),
				posBinGkey,
				inLocPosition.isWatersideTransferPoint(),
				inLocPosition.isBackReach());
		htLocPosition.setPosBlockBinGkey(posBlockBinGkey);
		return htLocPosition;
	}

	protected void updateWorkQueue(@NotNull WorkQueue inWq, @NotNull final HtCandidateMove inCandidateMove) {
		// Copies only the gkey, type, name and order of the queue into the move.
		HtWorkQueue htWorkQueue = HtWorkQueue.create(inWq.getWqGkey(), inWq.getWqType(), inWq.getWqName(), inWq.getWqOrder());
		inCandidateMove.setHtWorkQueue(htWorkQueue);
	}

	/**
	 * Compute the effective WI kind: load moves destined to an X-ray block are treated as yard moves.
	 *
	 * @param inHtToPos the destination position
	 * @param inXrayBlockGkeys the X-ray block gkeys
	 * @return the effective move kind
	 */
	protected WiMoveKindEnum getEffectiveMoveKind(@NotNull IHtLocPosition inHtToPos, @NotNull final WorkInstruction inWi,
	                                              final List<Serializable> inXrayBlockGkeys) {
		// Only vessel loads and rail loads can be recast.
		final boolean isLoadMove = WiMoveKindEnum.VeslLoad.equals(inWi.getWiMoveKind()) ||
				WiMoveKindEnum.RailLoad.equals(inWi.getWiMoveKind());
		// Example: a VeslLoad whose destination block gkey is in the X-ray list becomes YardMove.
		// A null list leaves every kind unchanged.
		return isLoadMove &&
				inXrayBlockGkeys != null && inXrayBlockGkeys.contains(inHtToPos.getPosBlockBinGkey()) ?
				WiMoveKindEnum.YardMove : inWi.getWiMoveKind();
	}

	protected void updateMoveTime(@NotNull final IHtCandidateMove inCandidateMove, @NotNull final WorkInstruction inWi,
	                              @NotNull final Date inSnapshotTime) {
		// The provider may return null; the snapshot time then stands in, so every move gets a
		// time.
		final Date emt = getMoveTimeProvider().getWiMoveTime(inWi, inSnapshotTime);
		final Date moveTime = emt != null ? emt : inSnapshotTime; // fall back on the snapshot time
		inCandidateMove.setMoveTime(moveTime);
	}

	/**
	 * Sorts the query results into two buckets: with and without EMT in one go, as EMT is expensive to retrieve, and filters out
	 * WIs that need not be scheduled right now. Also the amount of WIs is trimmed down according to the passed threshold because only
	 * top WIs will be used.
	 *
	 */
	protected List<WorkInstruction> postProcessWisFromQuery(final Serializable[] inPowPrimaryKeys, List<WorkInstruction> inWiList,
															final boolean inUsingGlobalPushRate, final int inMaxWiListSizePerPow, @NotNull final List<CheKindEnum> inSupportedCheKinds, @NotNull final IHtChePool inHtChePool) {

		List<WorkInstruction> result = new ArrayList<>();
		List<WorkInstruction> nullEmtWiList = new ArrayList<>();

		// Example: 4 POWs with 10 per POW give a threshold of 40.
		final int wiThreshold = inPowPrimaryKeys.length * inMaxWiListSizePerPow;
		boolean areLoadsInvolved = false;

		// Elements may be WIs or Object[] rows holding WIs; anything else is ignored.
		for (Object obj : inWiList) {
			if (obj instanceof WorkInstruction) {
				processWi(nullEmtWiList, result, (WorkInstruction)obj, inUsingGlobalPushRate, inSupportedCheKinds, inHtChePool);
				// The load flag is set for any WI seen, including ones processWi filtered out.
				areLoadsInvolved = areLoadsInvolved || WqTypeEnum.LOAD.equals(((WorkInstruction)obj).getWiWorkQueue().getWqType());
			} else if (obj instanceof Object[]){
				Object[] array = (Object[])obj;
				for (int i = 0; i < array.length; ++i) {
					if (array[i] instanceof WorkInstruction) {
						processWi(nullEmtWiList, result, (WorkInstruction)array[i], inUsingGlobalPushRate, inSupportedCheKinds, inHtChePool);
						areLoadsInvolved = areLoadsInvolved || WqTypeEnum.LOAD.equals(((WorkInstruction)array[i]).getWiWorkQueue().getWqType());
					}
				}
			}

			// Checked after each element, so the loop stops once more than the threshold is kept.
			// Example: with 40, it stops after the 41st timed WI, and later elements are never
			// processed.
			if (result.size() > wiThreshold) {
				LOGGER.warn("AGV Scheduler found too many moves to schedule: only top " + result.size() + " will be scheduled this time");
				break;
			}
		}

		// Null-EMT WIs are appended only when no load queue was seen or no timed WI was kept;
		// otherwise they are dropped.
		if (!areLoadsInvolved || result.isEmpty()) {
			if (result.size() + nullEmtWiList.size() > wiThreshold) {
				// add WIs where EMT is null until threshold is exceeded
				int nullWisAdded = addWisWithNullEmt(result, nullEmtWiList, wiThreshold);
				LOGGER.warn("AGV Scheduler found too many moves with null EMTs to schedule: " +
						"only top " + nullWisAdded + " will be scheduled this time to avoid priority conflicts");
			} else {
				// Everything fits under the threshold, so all null-EMT WIs follow the timed ones.
				result.addAll(nullEmtWiList);
			}
		}

		return result;
	}

	protected void processWi(List<WorkInstruction> inOutNulls, List<WorkInstruction> inOutTotal, WorkInstruction inWi, boolean inUsingGlobalPushRate, @NotNull final List<CheKindEnum> inSupportedCheKinds, @NotNull final IHtChePool inHtChePool) {
		// Filters run in order: departed units, units carried by another AHT, then weight for
		// straddle pools. A WI failing any of them goes into neither list.
		if (checkAndRecordServiceEventIfUnitDeparted(inWi)) {
			LOGGER.warn(String.format("%s WI found for departed unit and not considering for scheduling.", ControlUtils.describeWi(inWi)));
			return;
		}

		if (isUnitBeingCarriedByAht(inWi)) {
			LOGGER.warn(String.format("%s is not considered for AHT because it is being carried by another AHT", ControlUtils.describeWi(inWi)));
			return;
		}

		// The weight check applies only to straddle pools, against the pool maximum gathered by
		// populateHtChePool.
		if (inSupportedCheKinds.contains(CheKindEnum.SC)) {
			if (!canAnyStraddleInPoolExecuteWi(inWi, inHtChePool)) {
				LOGGER.warn(String.format("%s is not considered for Straddle because it cannot be executed by any Straddle in the pool as its weight of %s exceeds ChePool max weight value %s ", inWi.getPrimaryEqId(), getUnitGoodsAndCtrWtInKg(inWi.getWiUfv().getUfvUnit()), inHtChePool.getMaxWeightCapacityInKg()));
				return;
			}
		}

		// moves without an effective move time are collected separately
		if (isMoveTimeEffectivelyNull(inWi, inUsingGlobalPushRate)) {
			inOutNulls.add(inWi);
		} else {
			inOutTotal.add(inWi);
		}
	}

	protected boolean checkAndRecordServiceEventIfUnitDeparted(WorkInstruction inWi) {
		UnitFacilityVisit ufv = inWi.getWiUfv();
		// Only units in the departed transit state are dropped; a WI without a UFV passes.
		if (ufv != null && UfvTransitStateEnum.S70_DEPARTED.equals(ufv.getUfvTransitState()))  {
			String reason  = "WI found for departed unit and not considering for scheduling " + ControlUtils.describeWi(inWi);
			try {
				// Records a schedule-error event after checking for duplicates, so repeated cycles
				// do not pile up events for the same WI.
				InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(
					ufv.getUfvUnit(), inWi, EventType.resolveIEventType(EventEnum.CHE_SCHEDULE_ERROR),
					inWi.getWiToPosition(), reason);
			} catch (Exception ex) {
				// A failure to record is only logged; the WI is still reported as departed.
				LOGGER.error(CarinaUtils.getStackTrace(ex));
			}
			return true;
		}
		return false;
	}


	protected boolean isUnitBeingCarriedByAht(final WorkInstruction inWorkInstruction) {
		// Looks only at the previous WI of the same unit.
		WorkInstruction priorWi = inWorkInstruction.getPreviousWorkInstruction();

		if (priorWi != null && priorWi.isBeingCarriedByAutomatedItv()) {
			LOGGER.warn(String.format("Skipping the move of " + inWorkInstruction.describeWi() + " because it is being carried by another AHT " + priorWi.getMvhsCarryCheId()));
			return true;
		}

		return false;
	}

	protected boolean canAnyStraddleInPoolExecuteWi(@NotNull WorkInstruction inWi, @NotNull final IHtChePool inHtChePool) {
		final Double containerWgt = getUnitGoodsAndCtrWtInKg(inWi.getWiUfv().getUfvUnit());
		// A WI passes when the unit weight is known and at or below the largest capacity in the pool.
		// Example: 30000 kg against a pool maximum of 32500 kg passes.
		return containerWgt != null && containerWgt.compareTo(inHtChePool.getMaxWeightCapacityInKg()) <= 0;
	}

	protected boolean isMoveTimeEffectivelyNull(WorkInstruction inWi, boolean inUsingGlobalPushRate) {
		WiMoveKindEnum moveKindEnum = inWi.getWiMoveKind();
		// With global push rate, vessel moves, and yard moves of inter or intra POWs, count as
		// null when the push rate offset is -1.
		if (inUsingGlobalPushRate) {
			if (WiMoveKindEnum.VeslDisch.equals(moveKindEnum) || WiMoveKindEnum.VeslLoad.equals(moveKindEnum)) {
				// for vessel moves the push rate time offset decides
				return inWi.getWiPushrateTimeOffsetNotNull().longValue() == -1L;
			}
			if (WiMoveKindEnum.YardMove.equals(moveKindEnum)) {
				// for yard moves of POWs with inter/intra push rate strategy the push rate time offset decides
				final PointOfWork pow = inWi.getWiWqShiftPow();
				if (pow != null && pow.isPushRateStrategyTypeSetToInterOrIntra()) {
					return inWi.getWiPushrateTimeOffsetNotNull().longValue() == -1L;
				}
			}
		}
		// In all other cases, a missing EMT means null.
		return inWi.getWiEstimatedMoveTime() == null;
	}

	/**
	 * Add WIs where EMT is null to the current valid WI list
	 * @param inOutAllWiList         list of WIs new entries will be added to
	 * @param inOutWiWithNullEmtList list of WIs with null EMT to take entries from
	 * @param inThreshold     Max items in list to add
	 * @return number of entries added to the main WI list
	 */
	protected int addWisWithNullEmt(List<WorkInstruction> inOutAllWiList, List<WorkInstruction> inOutWiWithNullEmtList, int inThreshold) {
		int index = 0;
		// Example: result 35, null list of 10, threshold 40 gives 5 added and returns 5.
		while (inOutAllWiList.size() < inThreshold && index < inOutWiWithNullEmtList.size())
		{
			inOutAllWiList.add(inOutWiWithNullEmtList.get(index++));
		}
		return index;
	}

	/**
	 * Finds the moves of the vessel POWs.
	 *
	 */
	protected List<WorkInstruction> findVesselMoves(@NotNull final List<Long> inVesselPowGkeys, int inTimeHorizonInSeconds, @NotNull final List<CheKindEnum> inSupportedChes) {
		// No vessel POWs means no query, and an empty list.
		if (inVesselPowGkeys.isEmpty()) {
			return Collections.emptyList();
		}

		// One push rate serves all vessel POWs: the highest among them.
		final Long maxPushRate = findMaxVesselPowPushRate(inVesselPowGkeys);
		if (maxPushRate == null) {
			LOGGER.error("Could not resolve max push rate!");
			return Collections.emptyList();
		}

		// Tells the range predicate whether to compare push rate time or EMT.
		boolean usesPushTime = getMoveTimeProvider().isMoveTimeSourceSetToGlobalPushrateTime();
		return findWisForVesselPows(inVesselPowGkeys, maxPushRate, inTimeHorizonInSeconds, usesPushTime, inSupportedChes);
	}

	protected Long findMaxVesselPowPushRate(@NotNull final List<Long> inVesselPowGkeys) {
		if (inVesselPowGkeys.isEmpty()) {
			return null;
		}

		// A single POW uses eq instead of in; the MAX aggregate returns one row.
		final DomainQuery dq =
				QueryUtils.createDomainQuery("PointOfWork")
						.addDqPredicate(inVesselPowGkeys.size() > 1 ? PredicateFactory.in(ArgoField.POINTOFWORK_GKEY, inVesselPowGkeys) : PredicateFactory.eq(ArgoField.POINTOFWORK_GKEY, inVesselPowGkeys.get(0)))
						.addDqAggregateField(AggregateFunctionType.MAX, ArgoField.POINTOFWORK_PUSH_RATE);
		dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
		final QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);
		// With no row, null is returned and findVesselMoves gives up.
		return qr.getTotalResultCount() > 0 ? (Long) qr.getValue(0, ArgoField.POINTOFWORK_PUSH_RATE) : null;
	}

	protected List<WorkInstruction> findWisForVesselPows(@NotNull final List<Long> inPowGkeys, @NotNull final Long inMaxVesselPushRate, int inTimeHorizonInSeconds, boolean inUsesPushTime, @NotNull final List<CheKindEnum> inSupportedChes) {
		DomainQuery dq = getWiQuery(inPowGkeys, inSupportedChes);
		// Leaves out WIs whose position bin is the EQPC block, when one exists.
		addEqpcFilterPredicate(dq);

		// Example: a cycle time of 90 s gives -900; the range looks back that far and forward by
		// the horizon.
		final long startLimit = -10 * PushrateOffsetUtils.getCycleTimeInSeconds(inMaxVesselPushRate); // 10 cycle times ago using the max POW pushrate

		final Disjunction disjunction = PredicateFactory.disjunction();

		// A WI qualifies if it is dispatched, its WA is incomplete, it has an intended Che (ITV
		// only), or its move time is in range.
		if (inSupportedChes.contains(CheKindEnum.SC)) {
			disjunction.add(PredicateFactory.eq(MovesField.WI_EC_STATE_DISPATCH, true))
					.add(PredicateFactory.in(MovesCompoundField.WI_CHE_WA_MOVE_STATUS, getStraddleIncompleteWaStatus()))
					.add(getWiMoveTimePredicateProvider().getWiMoveTimeInRangePredicate(inUsesPushTime, startLimit, inTimeHorizonInSeconds));
		} else {
			disjunction.add(PredicateFactory.eq(MovesField.WI_EC_STATE_ITV_DISPATCH, true))
					.add(PredicateFactory.in(MovesCompoundField.WI_ITV_WA_MOVE_STATUS, getItvIncompleteWaStatus()))
					.add(PredicateFactory.isNotNull(MovesField.WI_INTENDED_CHE))
					.add(getWiMoveTimePredicateProvider().getWiMoveTimeInRangePredicate(inUsesPushTime, startLimit, inTimeHorizonInSeconds));
		}

		// This disjunction is ANDed with the base filters of getWiQuery.
		dq.addDqPredicate(disjunction);

		return Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
	}

	/**
	 * @param inPowGkeys POW gkeys
	 * @param inSupportedChes supported Che kinds - AGV or SC
	 * @return DomainQuery to get candidate WIs
	 */
	protected DomainQuery getWiQuery(@NotNull final List<Long> inPowGkeys, @NotNull final List<CheKindEnum> inSupportedChes) {
		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
		// Only WIs of work queues flagged blue are candidates.
		dq.addDqPredicate(PredicateFactory.eq(MovesCompoundField.WI_WQ_IS_BLUE, Boolean.TRUE));
		dq.addDqPredicate(getPowPredicate(inPowGkeys));
		// Straddle pools use their stages, which add CARRY_READY, and the che WA status; others
		// use the ITV stages and the ITV WA status.
		if (inSupportedChes.contains(CheKindEnum.SC)) {
			dq.addDqPredicate(PredicateFactory.disjunction()
					.add(PredicateFactory.in(MovesField.WI_MOVE_STAGE, getStraddleItvActiveWiMoveStages()))
					.add(PredicateFactory.in(MovesCompoundField.WI_CHE_WA_MOVE_STATUS, getStraddleIncompleteWaStatus())));
		} else {
			dq.addDqPredicate(PredicateFactory.disjunction().add(PredicateFactory.in(MovesField.WI_MOVE_STAGE, getItvActiveWiMoveStages()))
			                                  .add(PredicateFactory.in(MovesCompoundField.WI_ITV_WA_MOVE_STATUS, getItvIncompleteWaStatus())));
		}

		// Skip bypassed moves
		dq.addDqPredicate(PredicateFactory.not(PredicateFactory.in(MovesField.WI_SUSPEND_STATE, ImmutableList.of(WiSuspendStateEnum.BYPASS, WiSuspendStateEnum.SYSTEM_BYPASS))));

		dq.setFullLeftOuterJoin(true);

		// Leaves out WIs with an unacknowledged quarantine event within the configured timeout.
		DomainQuery innerDq = getQuarantineEventsQuery();
		innerDq.addDqPredicate(PredicateFactory.conjunction()
		                                       .add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_CLASS, WorkInstruction.class.getSimpleName()))
		                                       .add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_GKEY,
		                                                                OuterQueryMetafieldId.valueOf(MovesField.WI_GKEY))));

		dq.addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(innerDq)));
		// Sorts by WQ order, then WI sequence. createMovesByPowMap and the threshold in
		// postProcessWisFromQuery both keep this order.
		dq.addDqOrdering(Ordering.asc(MovesCompoundField.WI_WQ_ORDER));
		dq.addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
		return dq;
	}

	protected PredicateIntf getPowPredicate(@NotNull final List<Long> inPowGkeys) {
		// Callers check for an empty list first; get(0) would fail on one.
		return inPowGkeys.size() > 1 ? PredicateFactory.in(MovesCompoundField.WI_WQ_SHIFT_POW, inPowGkeys) : PredicateFactory.eq(MovesCompoundField.WI_WQ_SHIFT_POW, inPowGkeys.get(0));
	}

	protected List<WorkInstruction> findRailMoves(@NotNull final List<Long> inRailPowGkeys, @NotNull final Date inEmtCutoff, @NotNull final List<CheKindEnum> inSupportedCheKinds) {
		if (inRailPowGkeys.isEmpty()) {
			return Collections.emptyList();
		}

		return findWisForRailPows(inRailPowGkeys, inEmtCutoff, inSupportedCheKinds);
	}

	protected List<WorkInstruction> findYardMoves(@NotNull final List<Long> inYardPowGkeys, @NotNull final Date inEmtCutoff, @NotNull final List<CheKindEnum> inSupportedCheKinds) {
		if (inYardPowGkeys.isEmpty()) {
			return Collections.emptyList();
		}

		return findWisForYardPows(inYardPowGkeys, inEmtCutoff, inSupportedCheKinds);
	}

	protected List<WorkInstruction> findWisForRailPows(@NotNull final List<Long> inPowGkeys, @NotNull final Date inEmtCutoff, @NotNull final List<CheKindEnum> inSupportedCheKinds) {
		DomainQuery dq = getWiQuery(inPowGkeys, inSupportedCheKinds);

		final Disjunction disjunction = PredicateFactory.disjunction();

		if (inSupportedCheKinds.contains(CheKindEnum.SC)) {
			// Null EMT is included, so such WIs reach the null bucket in postProcessWisFromQuery.
			disjunction.add(PredicateFactory.isNull(MovesField.WI_ESTIMATED_MOVE_TIME))
					.add(PredicateFactory.eq(MovesField.WI_EC_STATE_DISPATCH, true))
					.add(PredicateFactory.in(MovesCompoundField.WI_CHE_WA_MOVE_STATUS, getStraddleIncompleteWaStatus()))
					.add(PredicateFactory.isNotNull(MovesField.WI_NOMINATED_CHE))
					.add(PredicateFactory.le(MovesField.WI_ESTIMATED_MOVE_TIME, inEmtCutoff));
		} else {
			// The ITV variant also accepts WIs with an intended Che.
			disjunction.add(PredicateFactory.isNull(MovesField.WI_ESTIMATED_MOVE_TIME))
					.add(PredicateFactory.eq(MovesField.WI_EC_STATE_ITV_DISPATCH, true))
					.add(PredicateFactory.in(MovesCompoundField.WI_ITV_WA_MOVE_STATUS, getItvIncompleteWaStatus()))
					.add(PredicateFactory.isNotNull(MovesField.WI_INTENDED_CHE))
					.add(PredicateFactory.isNotNull(MovesField.WI_NOMINATED_CHE))
					.add(PredicateFactory.le(MovesField.WI_ESTIMATED_MOVE_TIME, inEmtCutoff));
		}

		dq.addDqPredicate(disjunction);

		return Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
	}

	protected List<WorkInstruction> findWisForYardPows(@NotNull final List<Long> inPowGkeys, @NotNull final Date inEmtCutoff, @NotNull final List<CheKindEnum> inSupportedCheKinds) {
		DomainQuery dq = getWiQuery(inPowGkeys, inSupportedCheKinds);

		final Disjunction disjunction = PredicateFactory.disjunction();

		if (inSupportedCheKinds.contains(CheKindEnum.SC)) {
			disjunction.add(PredicateFactory.isNull(MovesField.WI_ESTIMATED_MOVE_TIME))
					.add(PredicateFactory.eq(MovesField.WI_EC_STATE_DISPATCH, true))
					.add(PredicateFactory.in(MovesCompoundField.WI_CHE_WA_MOVE_STATUS, getStraddleIncompleteWaStatus()))
					.add(PredicateFactory.le(MovesField.WI_ESTIMATED_MOVE_TIME, inEmtCutoff));
		} else {
			disjunction.add(PredicateFactory.isNull(MovesField.WI_ESTIMATED_MOVE_TIME))
					.add(PredicateFactory.eq(MovesField.WI_EC_STATE_ITV_DISPATCH, true))
					.add(PredicateFactory.in(MovesCompoundField.WI_ITV_WA_MOVE_STATUS, getItvIncompleteWaStatus()))
					.add(PredicateFactory.isNotNull(MovesField.WI_INTENDED_CHE))
					.add(PredicateFactory.le(MovesField.WI_ESTIMATED_MOVE_TIME, inEmtCutoff));
		}
		// Yard moves are capped at 20 rows per call.
		dq.setDqMaxResults(20);
		dq.addDqPredicate(disjunction);

		return Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
	}

	/**
	 * @return automated AGV/autotruck Ches online and suitable for auto dispatch that DON'T have active WorkAssignments
	 *
	 * @param inAhtPoolGkey pool gkey
	 */
    protected DomainQuery getCheQuery(@NotNull final Serializable inAhtPoolGkey) {
	    DomainQuery dq = QueryUtils.createDomainQuery("Che");
	    // Restricts to the pool and to the AGV and autotruck kinds.
	    dq.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_POOL, inAhtPoolGkey));
	    dq.addDqPredicate(PredicateFactory.in(ArgoField.CHE_KIND_ENUM, Che.AGV_AUTOTRUCK_CHE_KINDS));

	    // only automated Ches
	    dq.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_IS_AUTOMATED, Boolean.TRUE));

	    // Ches in a bad job step or logged out are never scheduled.
	    dq.addDqPredicate(PredicateFactory.not(PredicateFactory.in(ArgoField.CHE_JOB_STEP_STATE_ENUM, Arrays.asList(CheJobStepStateEnum.BADJOBSTEP, CheJobStepStateEnum.LOGGEDOUT))));
	    dq.addDqPredicate(PredicateFactory.in(ArgoField.CHE_STATUS_ENUM, Che.ONLINE_CHE_STATUSES));
	    // A null suspend flag counts as not suspended.
	    dq.addDqPredicate(PredicateFactory.disjunction()
	    		.add(PredicateFactory.eq(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, Boolean.FALSE))
	    		.add(PredicateFactory.isNull(ArgoField.CHE_SUSPEND_AUTO_DISPATCH)));
		// Ches in the RED battery state are excluded.
		dq.addDqPredicate(PredicateFactory.ne(ArgoField.CHE_ENERGY_STATE_ENUM, BatteryStateEnum.RED));

	    dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

		// Filter out Che with active WA of correct purpose and status
		DomainQuery filterCheWithActiveWa = getFilterCheWithActiveWaDq();
		// Leaves out Ches that already hold an incomplete receive, servicing or reposition WA.
		dq.addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(filterCheWithActiveWa)));

		// Filter out Che carrying a WI whose ITV WA is ABORTED, REJECTED or COMPLETED
		DomainQuery filterWiWithInvalidItvWa = getFilterWiWithInvalidItvWa();
		dq.addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(filterWiWithInvalidItvWa)));

		// Filter out Che carrying a WI without an ITV WA
		DomainQuery filterWiWithNullItvWa = getFilterWiWithNullItvWa();
		dq.addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(filterWiWithNullItvWa)));

	    DomainQuery innerDq = getQuarantineEventsQuery();
	    innerDq.addDqPredicate(
	    		PredicateFactory.conjunction()
	            .add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_CLASS, Che.class.getSimpleName()))
	            .add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_GKEY,
	            						 OuterQueryMetafieldId.valueOf(ArgoField.CHE_GKEY))));
	    
	    dq.addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(innerDq)));
	
	    return dq;
    }

	/**
	 * Matches the outer Che by gkey, with purposes and statuses from the overridable getters.
	 */
	protected DomainQuery getFilterCheWithActiveWaDq() {
		return QueryUtils.createDomainQuery("WorkAssignment")
				.addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, getItvWaMovePurposesToFilter()))
				.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, OuterQueryMetafieldId.valueOf(ArgoField.CHE_GKEY)))
				.addDqPredicate(PredicateFactory.in(ArgoField.WORKASSIGNMENT_STATUS_ENUM, getItvIncompleteWaStatus()));
	}

	protected DomainQuery getFilterWiWithInvalidItvWa() {
		// Matches CARRY_UNDERWAY WIs carried by the outer Che's id whose ITV WA is aborted,
		// rejected or completed.
		return QueryUtils.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY))
				.addDqPredicate(PredicateFactory.eq(MovesField.MVHS_CARRY_CHE_INDEX, OuterQueryMetafieldId.valueOf(ArgoField.CHE_ID)))
				.addDqPredicate(PredicateFactory.in(MovesCompoundField.WI_ITV_WA_MOVE_STATUS, Lists.newArrayList(WaStatusEnum.ABORTED,
																											 WaStatusEnum.REJECTED, 
																											 WaStatusEnum.COMPLETED)));
	}

	protected DomainQuery getFilterWiWithNullItvWa() {
		// Matches CARRY_UNDERWAY WIs on the outer Che with no ITV WA at all.
		return QueryUtils.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.CARRY_UNDERWAY))
				.addDqPredicate(PredicateFactory.eq(MovesField.MVHS_CARRY_CHE_INDEX, OuterQueryMetafieldId.valueOf(ArgoField.CHE_ID)))
				.addDqPredicate(PredicateFactory.isNull(MovesField.WI_ITV_WORK_ASSIGNMENT));
	}

	/**
	 * Returns Straddles online and suitable for auto dispatch that DON'T have active ItvMoves
	 *
	 * @param inAhtPoolGkey pool gkey
	 */
	protected DomainQuery getCheQueryForStraddleCarriers(@NotNull final Serializable inAhtPoolGkey,
			@NotNull final Date inSnapshotTime) {
		// Unlike getCheQuery, there is no automation or battery filter; active ItvMoves are
		// excluded instead.
		final DomainQuery dq = getBaseCheQueryForStraddleCarriers(inAhtPoolGkey);
		dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
		dq.addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(getFilterCheWithActiveItvMoveQuery(inSnapshotTime))));

		DomainQuery innerDq = getQuarantineEventsQuery();
		innerDq.addDqPredicate(PredicateFactory.conjunction()
				              .add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_CLASS, Che.class.getSimpleName()))
				              .add(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_GKEY, OuterQueryMetafieldId.valueOf(ArgoField.CHE_GKEY))));
		dq.addDqPredicate(PredicateFactory.not(PredicateFactory.subQueryExists(innerDq)));

		return dq;
	}

	protected DomainQuery getBaseCheQueryForStraddleCarriers(@NotNull final Serializable inAhtPoolGkey) {
		// Also used by populateHtChePool, so both see the same straddles.
		return QueryUtils.createDomainQuery("Che")
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_POOL, inAhtPoolGkey))
				.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, CheKindEnum.SC))
				.addDqPredicate(PredicateFactory.not(PredicateFactory.in(ArgoField.CHE_JOB_STEP_STATE_ENUM, Arrays.asList(CheJobStepStateEnum.BADJOBSTEP, CheJobStepStateEnum.LOGGEDOUT))))
				.addDqPredicate(PredicateFactory.in(ArgoField.CHE_STATUS_ENUM, Che.ONLINE_CHE_STATUSES))
				.addDqPredicate(PredicateFactory.disjunction()
						.add(PredicateFactory.eq(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, Boolean.FALSE))
						.add(PredicateFactory.isNull(ArgoField.CHE_SUSPEND_AUTO_DISPATCH)));
	}

	/**
	 * Filter Ches with ItvMoves that are considered to be active
	 *
	 */
	protected DomainQuery getFilterCheWithActiveItvMoveQuery(@NotNull final Date inSnapshotTime) {
		// Only ItvMoves snapshotted since one hour before the snapshot count as active.
		return QueryUtils.createDomainQuery("ItvMove")
				.addDqPredicate(PredicateFactory.eq(ControlField.ITVMOVE_CHE_GKEY, OuterQueryMetafieldId.valueOf(ArgoField.CHE_GKEY)))
				.addDqPredicate(PredicateFactory.in(ControlField.ITVMOVE_STATUS, getActiveItvMoveStatuses()))
				.addDqPredicate(PredicateFactory.ge(ControlField.ITVMOVE_SNAPSHOT_TIME, getActiveItvMoveCutoffTime(inSnapshotTime)));
	}

	protected DomainQuery getQuarantineEventsQuery() {
		// Example: a timeout of 600 s at 12:00:00 gives a cutoff of 11:50:00.
		final int timeoutSeconds = (int) ControlConfig.CONTROL_AGV_SCHEDULER_QUARANTINE_TIMEOUT.getValue(ContextHelper.getThreadUserContext());
		final Date cutoff = DateUtils.addSeconds(ArgoUtils.timeNow(), -1 * timeoutSeconds);

		final List<Long> eventTypes = new ArrayList<>();
		// An unresolved type leaves the type list empty.
		final EventType quarantine = EventType.resolveIEventType(EventEnum.CHE_SCHEDULER_QUARANTINE);
		if (quarantine == null) {
			LOGGER.warn("Cannot resolve event type: " + EventEnum.CHE_SCHEDULER_QUARANTINE);
		} else {
			eventTypes.add(quarantine.getEvnttypeGkey());
		}

		// Only unacknowledged quarantine events applied since the cutoff count.
		return QueryUtils.createDomainQuery("Event")
						.addDqPredicate(PredicateFactory.in(ServicesField.EVNT_EVENT_TYPE, eventTypes))
						.addDqPredicate(PredicateFactory.ge(ServicesField.EVNT_APPLIED_DATE, cutoff))
						.addDqPredicate(PredicateFactory.isNull(ServicesField.EVNT_ACKNOWLEDGED));
	}

	@Override
	public Set<Long> collectRechargeOrMaintenanceBinGkeys() {
		final YardBinModel yardBinModel = YardBinModel.getContextYardBinModel();
		// Finds transfer zone bins in the RECHARGE or MAINTENANCE groups.
		final List<Serializable> binKeys = TransferZoneAssociation.findTransferZoneBinsMatchingGroups(yardBinModel, ImmutableList.of("RECHARGE",
				"MAINTENANCE"));
		final Set<Long> rechargeOrMaintenanceLocations = new HashSet<>();
		// Descendants are taken in the stowage container context.
		BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");

		// Each transfer zone adds its descendant bin gkeys; any key that is not a Long is dropped.
		for (Serializable tzGkey : binKeys) {
			final AbstractBin bin = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, tzGkey);
			// collect the descendant stowage bin gkeys of the transfer zone
			final List<Long> longKeys = (List) bin.findAllDescendantBinGkeys(binContext).stream()
					.map(key -> key instanceof Long ? (Long)key : null)
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
			rechargeOrMaintenanceLocations.addAll(longKeys);
		}

		return rechargeOrMaintenanceLocations;
	}

	@Override
	public Map<Long, Long> findActiveAscOutboundWa(@NotNull Collection<Long> inLoadWiGkeys) {
		Map<Long, Long> wiWaMap = new HashMap<>();
		// Reads TRANSFER_OUT ASC moves of the given load WIs that have a WA.
		DomainQuery moveDq = QueryUtils.createDomainQuery("AscMove")
				.addDqField(ControlField.ASCMOVE_WORK_ASSIGNMENT_GKEY)
				.addDqField(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY)
				.addDqPredicate(PredicateFactory.in(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY, inLoadWiGkeys))
				.addDqPredicate(PredicateFactory.isNotNull(ControlField.ASCMOVE_WORK_ASSIGNMENT_GKEY))
				.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_PURPOSE, WaMovePurposeEnum.TRANSFER_OUT));
		final QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(moveDq);
		for (int i = 0; i < qr.getTotalResultCount(); i++) {
			final Long waGkey = (Long) qr.getValue(i, ControlField.ASCMOVE_WORK_ASSIGNMENT_GKEY);
			final Long wiGkey = (Long) qr.getValue(i, ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY);
			// Each WA is hydrated row by row; aborted, rejected or missing WAs are left out.
			if (isAscWaActive(waGkey)) {
				wiWaMap.put(wiGkey, waGkey);
			} else {
				LOGGER.debug(String.format("Asc WA %s not active for move %s", waGkey, wiGkey));
			}
		}
		return wiWaMap;
	}

	/**
	 * Find the ItvMoves of the pool from the last hour.
	 * 
	 * @param inRequiredMoveStatuses only collect itv moves with this status
	 * @return Map of the ItvMoves by WI gkey.
	 */
	@Override
	public Map<Long, IItvMove> collectItvMoves(@NotNull final Serializable inChePoolGkey, @NotNull final Date inSnapshotTime, @NotNull final Collection<ControlItvMoveStatusEnum> inRequiredMoveStatuses) {
		Map<Long, IItvMove> itvMoves = new HashMap<>();
		// The window is one hour before the snapshot.
		final Date oneHourAgo = Date.from(Instant.from(inSnapshotTime.toInstant()).minus(Duration.ofHours(1L)));
		DomainQuery moveDq = QueryUtils.createDomainQuery("ItvMove")
				.addDqField(ControlField.ITVMOVE_WI_GKEY)
				.addDqField(ControlField.ITVMOVE_STATUS)
				.addDqField(ControlField.ITVMOVE_SNAPSHOT_TIME)
				.addDqField(ControlField.ITVMOVE_CHE_GKEY)
				.addDqField(ControlField.ITVMOVE_START_TIME)
				.addDqPredicate(PredicateFactory.eq(ControlField.ITVMOVE_CHE_POOL_GKEY, inChePoolGkey))
				.addDqPredicate(PredicateFactory.ge(ControlField.ITVMOVE_SNAPSHOT_TIME, oneHourAgo))
				.addDqPredicate(PredicateFactory.in(ControlField.ITVMOVE_STATUS, inRequiredMoveStatuses))
				.addDqOrdering(Ordering.desc(ControlField.ITVMOVE_SNAPSHOT_TIME));
		final QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(moveDq);
		for (int i = 0; i < qr.getTotalResultCount(); i++) {
			final Long wiGkey = (Long) qr.getValue(i, ControlField.ITVMOVE_WI_GKEY);
			final ControlItvMoveStatusEnum moveStatus = (ControlItvMoveStatusEnum) qr.getValue(i, ControlField.ITVMOVE_STATUS);
			final Long itvMoveGkey = (Long) qr.getValue(i, qr.getPrimaryKeyField());
			final Long cheGkey = (Long) qr.getValue(i, ControlField.ITVMOVE_CHE_GKEY);
			final Date itvMoveSnapshotTime = (Date) qr.getValue(i, ControlField.ITVMOVE_SNAPSHOT_TIME);
			final Date itvMoveStartTime = (Date) qr.getValue(i, ControlField.ITVMOVE_START_TIME);
			// Older moves for a WI already seen are logged and skipped.
			if (itvMoves.containsKey(wiGkey)) {
				LOGGER.warn("Itv Move Gkey " + itvMoveGkey + " with WI Gkey " + wiGkey +  " and Move Status " + moveStatus + " already found, skipping itv move");
			} else {
				itvMoves.put(wiGkey, BasicItvMove.create(itvMoveGkey, wiGkey, moveStatus, itvMoveSnapshotTime, itvMoveStartTime, cheGkey));
			}
		}
		return itvMoves;
	}

	protected boolean isAscWaActive(@NotNull Long inWaGkey) {
		// A missing WA counts as inactive.
		WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
		return wa != null && !wa.isWorkAssignmentAbortedOrRejected();
	}

	protected Collection<CheSwapStatusEnum> getActiveCheSwapStatus() {
		// Override point for which swap statuses count as active.
		return CheSwap.INCOMPLETE_CHE_SWAP_STATUS_SET;
	}
	
	protected Set<WaMovePurposeEnum> getItvWaMovePurposesToFilter() {
		// Override point for WA purposes that block an ITV.
		return ITV_WA_MOVE_PURPOSES_TO_FILTER;
	}

	protected Set<ControlItvMoveStatusEnum> getActiveItvMoveStatuses() {
		// Override point; by default only SCHEDULED.
		return ACTIVE_ITV_MOVE_STATUS_SET;
	}

	protected List<WiMoveStageEnum> getStraddleItvActiveWiMoveStages() {
		// Override point for straddle move stages.
		return ACTIVE_STRADDLE_MOVE_STAGES;
	}
	
	protected List<WiMoveStageEnum> getItvActiveWiMoveStages() {
		// Override point for ITV move stages.
		return ACTIVE_MOVE_STAGES;
	}
	
	protected Set<WaStatusEnum> getItvIncompleteWaStatus() {
		// Override point for incomplete ITV WA statuses.
		return INCOMPLETE_WA_STATUS_SET;
	}
	
	protected Set<WaStatusEnum> getStraddleIncompleteWaStatus() {
		// Straddle WAs count as incomplete only while UNKNOWN.
		return ImmutableSet.of(WaStatusEnum.UNKNOWN);
	}

	protected IWiMoveTimePredicateProvider getWiMoveTimePredicateProvider() {
		// The bean is looked up on each call.
		return (IWiMoveTimePredicateProvider) Roastery.getBean("wiMoveTimePredicateProvider");
	}
	
	protected IWiMoveTimeProvider getMoveTimeProvider() {
		// The bean is looked up on each call.
		return (IWiMoveTimeProvider) Roastery.getBean("wiMoveTimeProvider");
	}

	protected boolean isMoveKindAllowed(WiMoveKindEnum inEffectiveWiMoveKind, Unit inUnit) {
		// Stop flags are checked only for vessel and rail loads; a null flag allows the move.
		if (WiMoveKindEnum.VeslLoad.equals(inEffectiveWiMoveKind)) {
			if (Boolean.TRUE.equals(inUnit.getUnitStoppedVessel())) {
				return false;
			}
		}

		if (WiMoveKindEnum.RailLoad.equals(inEffectiveWiMoveKind)) {
			if (Boolean.TRUE.equals(inUnit.getUnitStoppedRail())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns false if a yard position is not in an automation block; non-yard positions are accepted.
	 *
	 * @param inHtPosition position object for checking
	 * @return true if the position should be on an AHT's route
	 */
	protected boolean isBlockAutomated(@NotNull final IHtLocPosition inHtPosition) {
		// The block bin is loaded for every position, but only yard positions use it.
		final AbstractBin posBlockBin = (AbstractBin) Roastery.getHibernateApi().load(AbstractBin.class, inHtPosition.getPosBlockBinGkey());
		if (LocTypeEnum.YARD.equals(inHtPosition.getLocTypeEnum())) {
			if (!AbstractYardBlock.isBlockAutomated(posBlockBin)) {
				LOGGER.trace("Position " + inHtPosition + " is not in an automation block and move should be ignored");
				return false;
			}
		}
		return true;
	}

	@Override
	public Serializable getPbLocationKey(@NotNull Long inPbBinGkey) {
		Serializable locationKey = null;
		final AbstractBin pbBin = (AbstractBin) Roastery.getHibernateApi().load(AbstractBin.class, inPbBinGkey);
		// For a stack, the key is its parent section's; a section gives its own key; any other bin
		// gives null.
		if (AbstractBin.isBinInstanceOf(pbBin, YardStack.class)) {
			YardSection stackSection = (YardSection) HibernateApi.getInstance().downcast(pbBin.getAbnParentBin(), YardSection.class);
			if (stackSection != null) {
				locationKey = stackSection.getPrimaryKey();
			} else {
				LOGGER.error("no section for " + pbBin.getAbnName());
			}
		} else if (AbstractBin.isBinInstanceOf(pbBin, YardSection.class)) {
			locationKey = pbBin.getPrimaryKey();
		} else {
			LOGGER.error("no location key for " + pbBin.getAbnName());
		}
		return locationKey;
	}

	@Override
	public void populateCurrentWorkQueue(@NotNull final Collection<IQcPowOccupancyStatus> inQcPowOccupancyStatuses) {
		final IWorkFinder workFinder = (IWorkFinder) Roastery.getBean("workFinder");
		for (IQcPowOccupancyStatus qcPowOccupancyStatus : inQcPowOccupancyStatuses) {
			// Each status gets its POW's current WQ; with none, its work queue is left unchanged.
			WorkQueue wq = workFinder.findCurrentWorkQueueForPOW(PointOfWork.hydrate(qcPowOccupancyStatus.getPowGkey()));
			if (wq != null) {
				qcPowOccupancyStatus.setCurrentWorkQueue(HtWorkQueue.create(wq.getWqGkey(), wq.getWqType(), wq.getWqName(), wq.getWqOrder()));
			}
		}
	}

	@Override
	public void loadQcWqWaypointsInCache(@NotNull final Collection<IQcPowOccupancyStatus> inQcPowOccupancyStatuses) {
		final IDriveDataProvider driveDataProvider = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");

		for (IQcPowOccupancyStatus qcPowOccupancyStatus : inQcPowOccupancyStatuses) {
			// Statuses without a current WQ are skipped.
			final WorkQueue currentWq = qcPowOccupancyStatus.getCurrentWorkQueue() != null ? WorkQueue.hydrate(qcPowOccupancyStatus.getCurrentWorkQueueGkey()) : null;
			if (currentWq == null) {
				LOGGER.trace("QC " + qcPowOccupancyStatus.getQcName() + " does not have an active WQ.");
				continue;
			}

			// The return value is not used; the call is made for the provider's own handling of
			// this QC and WQ key.
			driveDataProvider.getWaypoint(DriveTimeCacheAccessor.getCompoundKey(qcPowOccupancyStatus.getQcName(), currentWq.getWqName()));

			// The next active WQ of the same POW is requested too, when there is one.
			final WorkQueue nextWq = ControlDispatcherPea.getWorkFinder().findNextActiveWorkQueueForPOW(currentWq);
			if (nextWq != null) {
				LOGGER.trace("Found next work queue for " + qcPowOccupancyStatus.getQcName() + ". Preemptively loading waypoint for next work queue");
				driveDataProvider.getWaypoint(DriveTimeCacheAccessor.getCompoundKey(qcPowOccupancyStatus.getQcName(), nextWq.getWqName()));
			}
		}
	}

	protected void addEqpcFilterPredicate(@NotNull final DomainQuery inDomainQuery) {
		// No EQPC block means no filter.
		final Long eqpcBlockGkey = findEqpcBlock();
		if (eqpcBlockGkey != null) {
			LOGGER.trace("Adding EQPC filter predicate");
			inDomainQuery.addDqPredicate(PredicateFactory.ne(MovesCompoundField.WI_POS_BIN, eqpcBlockGkey));
		}
	}

	protected Long findEqpcBlock() {
		AbstractYardBlock eqpcBlock = null;
		try {
			eqpcBlock = getControlFinder().findLogicalBlock(YardBlockPurposeEnum.EQPC);
		} catch (final BizViolation bv) {
			// Any BizViolation is logged as multiple blocks, and no filter is applied.
			LOGGER.warn("Multiple blocks found for: " + YardBlockPurposeEnum.EQPC);
		}
		return eqpcBlock != null ? eqpcBlock.getAbnGkey() : null;
	}

	protected IControlFinder getControlFinder() {
		return (IControlFinder) Roastery.getBean("controlFinder");
	}

	protected Date getActiveItvMoveCutoffTime(@NotNull final Date inSnapshotTime) {
		// Same one-hour window as collectItvMoves.
		return Date.from(inSnapshotTime.toInstant().minus(Duration.ofHours(1L)));
	}

	protected IArgoYardUtils getYardUtils() {
		return (IArgoYardUtils) Roastery.getBean("argoYardUtils");
	}

	protected IAgvSchedulerDbHelper getDbHelper() {
		return (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
	}

	/**
	 * Only scheduled ItvMoves count as active.
	 */
	public static final Set<ControlItvMoveStatusEnum> ACTIVE_ITV_MOVE_STATUS_SET = ImmutableSet.of(ControlItvMoveStatusEnum.SCHEDULED);
	/**
	 * Straddle stages also include CARRY_READY.
	 */
	public static final List<WiMoveStageEnum> ACTIVE_STRADDLE_MOVE_STAGES = ImmutableList.of(WiMoveStageEnum.NONE, WiMoveStageEnum.PLANNED,
			WiMoveStageEnum.FETCH_UNDERWAY, WiMoveStageEnum.PUT_UNDERWAY, WiMoveStageEnum.PUT_COMPLETE, WiMoveStageEnum.CARRY_UNDERWAY,
			WiMoveStageEnum.CARRY_READY);
	public static final List<WiMoveStageEnum> ACTIVE_MOVE_STAGES = ImmutableList.of(WiMoveStageEnum.NONE, WiMoveStageEnum.PLANNED, WiMoveStageEnum.FETCH_UNDERWAY,
			WiMoveStageEnum.PUT_UNDERWAY, WiMoveStageEnum.PUT_COMPLETE,	WiMoveStageEnum.CARRY_UNDERWAY);
	/**
	 * Incomplete ITV WA statuses, used by the queries and the Che filter.
	 */
	public static final Set<WaStatusEnum> INCOMPLETE_WA_STATUS_SET = ImmutableSet.of(WaStatusEnum.PENDING_DISPATCH, WaStatusEnum.PENDING_REJECTION,
			WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED);
	/**
	 * WAs with these purposes keep an ITV out of getCheQuery.
	 */
	public static final Set<WaMovePurposeEnum> ITV_WA_MOVE_PURPOSES_TO_FILTER = ImmutableSet.of(WaMovePurposeEnum.ITV_RECEIVE, WaMovePurposeEnum.ITV_SERVICING, WaMovePurposeEnum.ITV_REPOSITION);
	private static final Logger LOGGER = Logger.getLogger(AbstractHtSchedulerDataAccessor.class);
}
