/*
 * Supplies parallel buffer slot and range data, plus ECI-based AGV drive times, from the shared
 * quayside and waterside drive-time caches. Range states come from two sources: each parallel
 * buffer stack block, as one UNDEFINED range spanning the whole block, and each cached quayside
 * record, as one ENTRY and one EXIT range for that QC work queue. They are sorted, and each
 * requested slot is matched against the ranges of its block to derive one combined range, which is
 * then encoded as a record map keyed by metafield names. Slot and range state objects query AGVs,
 * drive work assignments, occupancy and traffic regime on demand, and range states keep the
 * results. A per-yard map of QC work-queue waypoints is checked against the current quayside
 * record by getWaypoint and rebuilt or removed when its buffer names no longer match.
 */
package com.talbero.control.business.dtm.providers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.api.IArgoControlManager;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.CommonEciPositionAdapter;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.eci.api.IEciPositionAdapter;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.models.IParallelBufferConfig;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.extension.portal.IExtensionService;
import com.talbero.external.framework.EExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardBinInventoryQueryManager;
import com.talbero.yard.business.model.StackBlock;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A data provider for the parallel buffer model service that aggregates quayside and waterside drive time data
 * from the drive time caches.
 * <p/>
 * The parallel buffer fields allowed in the output data collection are:
 * Metafield              Notes
 * KEY                    parallel buffer slot key
 * NAME                   parallel buffer slot name
 * ACTIVE_STATE           true, if the parallel buffer range is of an allocated type (ENTRY, EXIT or SHARED)
 * AGV_NAME               current AGV name
 * AGV_JOBSTEP            current AGV job step
 * DRIVE_WA_KEY           current drive work assignment key
 * RANGE_SIZE             size of the parallel buffer range associated with the parallel buffer slot
 * RANGE_OCCUPANCY        occupancy of the parallel buffer range
 * RANGE_TYPE             type of the parallel buffer range
 * RANGE_TRAFFIC          traffic regime for the buffer range according to occupancy thresholds
 * LAST_UPDATED           time of the update to the parallel buffer range status
 * QC_ID                  QC associated with the parallel buffer range
 * PB_RECORD_RANGE_OBJECT full range state object for internal logic (ParallelBufferRangeState)
 */
@SuppressWarnings("rawtypes")
public class PbEnabledEciDriveDataProvider extends AbstractEciDriveDataProvider implements IParallelBufferDataProvider {


	public static final String BEAN_ID= "pbEnabledEciDriveDataProvider";

	/**
	 * Start row index for the parallel buffer range covering the record returned by the corresponding getter method.
	 */
	private static final String PBRECORD_RANGE_START_INDEX = "RANGE_START_INDEX";

	/**
	 * End row index for the parallel buffer range covering the record returned by the corresponding getter method.
	 */
	private static final String PBRECORD_RANGE_END_INDEX = "RANGE_END_INDEX";

	//Limit for valid drive time values: 0
	private static final double MIN_VALID_ECI_DRIVE_TIME = 0.0;

	//Lower limit for invalid drive time values: 1E8
	private static final double MIN_INVALID_ECI_DRIVE_TIME = 1E8;


	/**
	 * Builds one record per input key, in input order. Keys without a QC_BUFFER waypoint are
	 * skipped, and so are slots that isBlocked reports as blocked. A null metafield list means all
	 * slot and range metafields. Any unsupported name rejects the whole request with an empty list
	 * rather than a partial one. NAME and the two range index keys are always present in each
	 * record.
	 */
	@Override
	@NotNull
	public List<Map<String,Object>> getParallelBufferData(@NotNull List<Serializable> inPbKeys, List<String> inPbMetafieldsRequested) {

		List<String> metafieldIds = null;
		if (inPbMetafieldsRequested!=null) {
			metafieldIds = inPbMetafieldsRequested;
		} else {
			// Copied into a new list because the supported lists come from Arrays.asList, which is
			// fixed-size, so addAll on them would throw.
			metafieldIds = new ArrayList<String>(PB_SLOT_METAFIELDS_SUPPORTED);
			metafieldIds.addAll(PB_RANGE_METAFIELDS_SUPPORTED);
		}
		for (String metafield : metafieldIds) {
			if (!PB_SLOT_METAFIELDS_SUPPORTED.contains(metafield) && !PB_RANGE_METAFIELDS_SUPPORTED.contains(metafield)) {
				LOGGER.error("Requested parallel buffer metafield Id["+metafield+"] is not supported - returning empty data collection");
				return Collections.emptyList();
			}
		}

		Map<String,IAhtWaypoint> quaysideWaypointCache = getCachedQuaysideWaypoints();
		// A cold cache only logs; processing continues with block ranges alone, so every slot then
		// derives an UNALLOCATED range.
		if (quaysideWaypointCache.isEmpty()) {
			LOGGER.warn("Quayside waypoint cache is cold");
		}

		///////////////////////////////////////////////////////////////////////////////////////////////////////
		//ALGORITHM:
		//  1. get PB block states
		//  2. get quayside waypoints
		//  3. get quayside parallel buffer range states for the waypoints
		//  4. merge, sort parallel buffer range states
		//  5. aggregate data with parallel buffer slot states
		///////////////////////////////////////////////////////////////////////////////////////////////////////

		List<ParallelBufferRangeState> allRangeStates = new ArrayList<ParallelBufferRangeState>();
		// Block ranges are added first and span min row to max row. Every slot of a block whose
		// end sections resolve is therefore covered by at least one range, which supplies start
		// and end name keys in createPbRecord.
		allRangeStates.addAll(getPbBlockStates());
		for (String key : quaysideWaypointCache.keySet()) {
			Map<String, Object> entry = getQuaysideDriveDataFromCache(key);
			if (entry!=null) {
				allRangeStates.addAll(getPbRangeStates(entry));
			}
		}
		// After sorting, ranges without a QC name come first, and QC ranges follow in work queue
		// sequence; createPbRecord sees them in this order.
		sortRanges(allRangeStates);

		// Encode the parallel buffers as appropriate to the queried fields
		List<Map<String,Object>> pbData = new ArrayList<Map<String,Object>>();
		Map<String,Object> record = null;
		Serializable recordBlockGkey = null;
		for (Serializable pbKey : inPbKeys) {
			ParallelBufferSlotState slotState = getPbSlotState(pbKey);
			if (slotState==null) {
				continue;
			} else if (slotState.isBlocked(this)) {
				continue;
			}
			// A slot in the same block whose index lies within the previous record's range reuses
			// that record, with only the slot fields replaced. This skips another scan and the
			// occupancy and traffic queries. For example, with a previous range of 2..6, slot
			// index 4 copies it. The empty derived range -1..-2 never matches a real index.
			if (record!=null && slotState.getBlockGkey().equals(recordBlockGkey) && slotState.getIndex()>=(Integer)record.get(PBRECORD_RANGE_START_INDEX) && slotState.getIndex()<=(Integer)record.get(PBRECORD_RANGE_END_INDEX)) {
				record = createPbRecord(slotState, record);
			} else {
				record = createPbRecord(slotState, allRangeStates, metafieldIds);
				// Kept separately because the record map does not carry the block key.
				recordBlockGkey = slotState.getBlockGkey();
			}
			pbData.add(record);
		}

		return pbData;
	}



	/**
	 * Single-slot version that returns one record. Block ranges always contribute. Quayside ranges
	 * contribute only for cached QC waypoints whose name key appears in inWqCompoundKeys, so
	 * ranges of other work queues do not shape the derived range. The method returns an empty map
	 * for an unsupported metafield, an unresolved slot or a blocked slot.
	 */
	@Override
	@NotNull
	public Map<String,Object> getParallelBufferData(@NotNull Serializable inPbKey, List<String> inPbMetafieldsRequested, @NotNull List<String> inWqCompoundKeys) {

		List<String> metafieldIds = null;
		if (inPbMetafieldsRequested!=null) {
			metafieldIds = inPbMetafieldsRequested;
		} else {
			metafieldIds = new ArrayList<String>(PB_SLOT_METAFIELDS_SUPPORTED);
			metafieldIds.addAll(PB_RANGE_METAFIELDS_SUPPORTED);
		}
		for (String metafield : metafieldIds) {
			if (!PB_SLOT_METAFIELDS_SUPPORTED.contains(metafield) && !PB_RANGE_METAFIELDS_SUPPORTED.contains(metafield)) {
				LOGGER.error("Requested parallel buffer metafield Id["+metafield+"] is not supported - returning empty data collection");
				return Collections.emptyMap();
			}
		}

		Map<String,IAhtWaypoint> quaysideWaypointCache = getCachedQuaysideWaypoints();
		if (quaysideWaypointCache.isEmpty()) {
			LOGGER.warn("Quayside waypoint cache is cold");
		}

		///////////////////////////////////////////////////////////////////////////////////////////////////////
		//ALGORITHM:
		//  1. get PB block states
		//  2. get quayside waypoints
		//  3. with each quayside waypoint matching one of the input queue compound keys, get quayside parallel buffer range states
		//  4. merge, sort parallel buffer range states
		//  5. aggregate data with parallel buffer slot states
		///////////////////////////////////////////////////////////////////////////////////////////////////////

		List<ParallelBufferRangeState> allRangeStates = new ArrayList<ParallelBufferRangeState>();
		allRangeStates.addAll(getPbBlockStates());
		for (String key : quaysideWaypointCache.keySet()) {
			// The quayside map is keyed by waypoint name key, and the QC work-queue waypoints are
			// stored and removed under the QC/WQ compound key.
			if (inWqCompoundKeys.contains(key)) {
				Map<String, Object> entry = getQuaysideDriveDataFromCache(key);
				if (entry!=null) {
					allRangeStates.addAll(getPbRangeStates(entry));
				}
			}
		}
		sortRanges(allRangeStates);

		// Encode the parallel buffers as appropriate to the queried fields
		ParallelBufferSlotState slotState = getPbSlotState(inPbKey);
		if (slotState==null || slotState.isBlocked(this)) {
			LOGGER.warn("Either the PB state is blocked or no record for PB"+inPbKey);
			return Collections.emptyMap();
		}
		return createPbRecord(slotState, allRangeStates, metafieldIds);
	}



	/**
	 * Works in two modes. Without a reference record, it collects the gkeys of the QC_BUFFER
	 * waypoints in the range and delegates to the public list method, which rebuilds all range
	 * states and derives each slot's range afresh. With a reference record, it copies that record
	 * for each unblocked slot of the range, so all output records share the reference's range
	 * fields and range object and differ only in slot fields.
	 */
	private List<Map<String,Object>> getParallelBufferDataForRange(@NotNull ParallelBufferRangeState inParallelBufferRangeState, @NotNull List<String> inMetafields, @Nullable Map<String,Object> inReferenceRecord) {

		List<Map<String,Object>> pbData = new ArrayList<Map<String,Object>>();
		Collection<String> pbNameKeys = getPbNamesInRange(inParallelBufferRangeState);
		if (inReferenceRecord==null) {
			List<Serializable> pbKeys = new ArrayList<Serializable>();
			for (String pbNameKey : pbNameKeys) {
				IAhtWaypoint waypoint = getWaypoint(pbNameKey);
				// Gkeys are collected here because the public method resolves slots from the bin
				// primary key, not the name.
				if (waypoint!=null && AhtWaypointTypeEnum.QC_BUFFER.equals(waypoint.getAgvWaypointType())) {
					pbKeys.add(waypoint.getGkey());
				}
			}
			return getParallelBufferData(pbKeys, inMetafields);
		} else {
			Map<String, Object> record = null;
			for (String pbNameKey : pbNameKeys) {
				ParallelBufferSlotState slotState = getPbSlotState(pbNameKey);
				if (slotState == null || slotState.isBlocked(this)) {
					continue;
				}
				// The copy replaces KEY, NAME, AGV_NAME, AGV_JOBSTEP and DRIVE_WA_KEY only where
				// the reference already holds them, querying the AGV data for this slot.
				record = createPbRecord(slotState, inReferenceRecord);
				pbData.add(record);
			}
		}

		return pbData;
	}




	/**
	 * Returns slot records for one range chosen for the waypoint. A null metafield list means all
	 * supported fields, and a null regime list means every TrafficRegime value. A null waypoint,
	 * an unsupported metafield, a search that finds nothing, or any exception during the search
	 * all end in an empty list, never null.
	 */
	@Override
	@NotNull
	public List<Map<String,Object>> findParallelBufferRange(@NotNull IAhtWaypoint inAgvWaypoint, List<String> inPbMetafieldsRequested, @Nullable ParallelBufferRangeType inPbRangeType, @Nullable List<QueueingModel.TrafficRegime> inTrafficRegimes) {

		List<Map<String,Object>> pbData = new ArrayList<Map<String,Object>>();
		if (inAgvWaypoint==null) {
			LOGGER.warn("AhtWaypoint is null. Cannot determine relevant ParallelBufferRange.");
			return pbData;
		}

		List<String> metafieldIds = inPbMetafieldsRequested;
		List<QueueingModel.TrafficRegime> regimes = inTrafficRegimes;
		if (metafieldIds==null) {
			metafieldIds = new ArrayList<String>();
			metafieldIds.addAll(PB_SLOT_METAFIELDS_SUPPORTED);
			metafieldIds.addAll(PB_RANGE_METAFIELDS_SUPPORTED);
		}
		if (regimes==null) {
			regimes = Arrays.asList(QueueingModel.TrafficRegime.values());
		}
		for (String metafield : metafieldIds) {
			if (!PB_SLOT_METAFIELDS_SUPPORTED.contains(metafield) && !PB_RANGE_METAFIELDS_SUPPORTED.contains(metafield)) {
				LOGGER.error("Requested parallel buffer metafield Id["+metafield+"] is not supported - returning empty data collection");
				return pbData;
			}
		}

		Map<String,IAhtWaypoint> quaysideWaypointCache = getCachedQuaysideWaypoints();
		if (quaysideWaypointCache.isEmpty()) {
			LOGGER.warn("Quayside waypoint cache is cold");
		}

		///////////////////////////////////////////////////////////////////////////////////////////////////////
		//ALGORITHM:
		//  1. if the waypoint type and the requested range type support parallel buffer allocation,
		//     return buffer data from the range allocated to the work queue of the QC waypoint
		//  2. otherwise find the nearby parallel buffer range, by drive time from the range corners
		//     to the input AhtWaypoint, and return buffer data from that range.
		///////////////////////////////////////////////////////////////////////////////////////////////////////

		try {
			// The allocation path is taken only for QUAY_CRANE waypoints with a requested type of
			// ENTRY, EXIT or SHARED. A null range type fails the contains test and goes to the
			// nearby search. When the allocation path finds no match, the result is empty; it does
			// not fall back on the nearby search.
			if ( WAYPOINT_TYPES_SUPPORTING_PB_ALLOCATION.contains(inAgvWaypoint.getAgvWaypointType()) &&
					RANGE_TYPES_SUPPORTING_PB_ALLOCATION.contains(inPbRangeType) ) {
				pbData = getAllocatedParallelBufferRange(inAgvWaypoint, inPbRangeType, metafieldIds, regimes);
			} else {
				pbData = getNearbyParallelBufferRange(quaysideWaypointCache, inAgvWaypoint, inPbRangeType, metafieldIds, regimes);
			}
		} catch (Exception e) {
			LOGGER.warn("Caught exception while retrieving closest parallel buffer range for waypoint["+inAgvWaypoint.getNameKey()+"]:",e);
		}

		return (pbData!=null ? pbData : Collections.<Map<String,Object>>emptyList());
	}



	/**
	 * Looks up the QC's quayside record by QC name and work queue name and builds its ENTRY and
	 * EXIT ranges. It returns data for every slot of the first range whose type equals the request
	 * and whose traffic regime is accepted. Any other waypoint class, a missing record or no match
	 * gives null. Because getPbRangeStates only yields ENTRY and EXIT, a SHARED request finds
	 * nothing here.
	 */
	@Nullable
	private List<Map<String,Object>> getAllocatedParallelBufferRange(@NotNull IAhtWaypoint inAgvWaypoint, @NotNull ParallelBufferRangeType inPbRangeType, @NotNull List<String> inMetafields, @NotNull List<QueueingModel.TrafficRegime> inTrafficRegimes) {

		if (inAgvWaypoint instanceof QcWorkQueueAhtWaypoint) {
			QcWorkQueueAhtWaypoint qcAgvWaypoint = (QcWorkQueueAhtWaypoint) inAgvWaypoint;
			Map<String,Object> quaysideDDRecord = getQuaysideDriveDataFromCache( qcAgvWaypoint.getQcName(), qcAgvWaypoint.getWqName() );
			if (quaysideDDRecord!=null) {
				Collection<ParallelBufferRangeState> activeRangesForWq = getPbRangeStates(quaysideDDRecord);
				for (ParallelBufferRangeState rangeState : activeRangesForWq) {
					if (inPbRangeType.equals(rangeState.getRangeType()) && inTrafficRegimes.contains(rangeState.getTrafficRegime(this))) {
						return getParallelBufferDataForRange(rangeState, inMetafields, null);
					}
				}
			}
		}
		return null;
	}



	/**
	 * Measures repositioning drive time from both end slots of every range, block ranges included,
	 * to the target. It then sorts those end slots by time and tries them in order. For each end
	 * slot, it probes the neighbouring row on the side given by the drive-time gradient and then
	 * the opposite side. The first probed slot whose derived range has an accepted regime and
	 * matching type is expanded into records.
	 */
	@Nullable
	private List<Map<String,Object>> getNearbyParallelBufferRange(@NotNull Map<String,IAhtWaypoint> inQuaysideWaypointCache, @NotNull IAhtWaypoint inAgvWaypoint, @Nullable ParallelBufferRangeType inPbRangeType, @NotNull List<String> inMetafields, @NotNull List<QueueingModel.TrafficRegime> inRegimes) {

		List<ParallelBufferRangeState> allRangeStates = new ArrayList<ParallelBufferRangeState>();
		allRangeStates.addAll(getPbBlockStates());
		for (String key : inQuaysideWaypointCache.keySet()) {
			Map<String, Object> entry = getQuaysideDriveDataFromCache(key);
			if (entry!=null) {
				allRangeStates.addAll(getPbRangeStates(entry));
			}
		}
		sortRanges(allRangeStates);

		//Add corners, "skylines" of each parallel buffer range into the search list, and then filter prioritized on drive time.
		List<IAhtWaypoint> cornerPoints = new ArrayList<IAhtWaypoint>();
		// Several ranges can share an end slot. Later ranges in sorted order overwrite earlier
		// entries, so each corner name maps to the last range ending there. That same waypoint can
		// still appear more than once in cornerPoints.
		Map<String,ParallelBufferRangeState> map = new HashMap<String, ParallelBufferRangeState>();
		final Map<IAhtWaypoint,Double> driveTimes = new HashMap<IAhtWaypoint, Double>();
		for (ParallelBufferRangeState rangeState : allRangeStates) {
			IAhtWaypoint startWaypoint = getWaypoint(rangeState.getStartNameKey());
			if (startWaypoint!=null) {
				try {
					// getInternalDriveData collapses invalid values to
					// IDriveModel.INVALID_DRIVE_TIME. Unreachable corners are therefore still
					// sorted, by that single value.
					double driveTime = getInternalDriveData(startWaypoint, inAgvWaypoint, CheJobStepStateEnum.REPOSITIONING, null, null );
					driveTimes.put(startWaypoint, driveTime);
					cornerPoints.add(startWaypoint);
					map.put(startWaypoint.getNameKey(), rangeState);
				} catch(BizViolation bv) {
					LOGGER.error(String.format("while computing drive time between [%s, %s]", startWaypoint, inAgvWaypoint), bv);
				}
			}
			IAhtWaypoint endWaypoint = getWaypoint(rangeState.getEndNameKey());
			if (endWaypoint!=null) {
				try{
					double driveTime = getInternalDriveData(endWaypoint, inAgvWaypoint, CheJobStepStateEnum.REPOSITIONING, null, null );
					driveTimes.put(endWaypoint, driveTime);
					cornerPoints.add(endWaypoint);
					map.put(endWaypoint.getNameKey(), rangeState);
				} catch(BizViolation bv) {
					LOGGER.error(String.format("while computing drive time between [%s, %s]", endWaypoint, inAgvWaypoint), bv);
				}
			}
		}

		// Sort the parallel buffer range candidates, corners, by drive time to the AhtWaypoint reference
		cornerPoints.sort(new Comparator<IAhtWaypoint>() {
			@Override
			public int compare(IAhtWaypoint inWp1, IAhtWaypoint inWp2) {
				// Each corner was put into driveTimes in the same try block that added it to
				// cornerPoints, so these lookups never unbox null.
				double t1 = driveTimes.get(inWp1);
				double t2 = driveTimes.get(inWp2);
				return Double.compare(t1, t2);
			}
		});

		List<Map<String,Object>> searchResult = null;
		for (IAhtWaypoint pb : cornerPoints) {
			ParallelBufferRangeState closestActiveRange = map.get(pb.getNameKey());
			if (closestActiveRange!=null) {
				// True when this corner is the range's lower end. In a one-slot range, start and
				// end names are equal, so it is always treated as the start.
				boolean isMinStart = ((closestActiveRange.getStartNameKey()).equals(pb.getNameKey()));
				boolean isDTGradientPositive = isDriveTimeGradientPositive(closestActiveRange, inAgvWaypoint, isMinStart);
				// Example: corner at start row 10 with a positive gradient probes row 9 first. If
				// the range derived for that slot has the wrong type or regime, row 11 is probed
				// next. The first corner that yields a result ends the loop.
				searchResult = getParallelBufferData(allRangeStates, getNearbyPbSlotState(closestActiveRange, isMinStart, isDTGradientPositive), inMetafields, inPbRangeType, inRegimes);
				if (searchResult==null) {
					searchResult = getParallelBufferData(allRangeStates, getNearbyPbSlotState(closestActiveRange, isMinStart, !isDTGradientPositive), inMetafields, inPbRangeType, inRegimes);
				}
				if (searchResult!=null) {
					break;
				}
			}
		}
		return searchResult;
	}



	/**
	 * Derives the range for the reference slot, asking for the range object in the record. If that
	 * range's traffic regime is accepted and its type matches the request (any type when none is
	 * requested), it expands the range to one record per slot by copying the reference record.
	 * Otherwise it returns null, as it does for a null slot.
	 */
	@Nullable
	private List<Map<String,Object>> getParallelBufferData(@NotNull Collection<ParallelBufferRangeState> inActiveRangeStates, @Nullable ParallelBufferSlotState inRefSlot, @NotNull List<String> inMetafields, @Nullable ParallelBufferRangeType inRequestedRangeType, @NotNull List<QueueingModel.TrafficRegime> inTrafficRegimes) {
		if (inRefSlot==null) {
			return null;
		}
		// Copied so that adding PBRECORD_RANGE_OBJECT does not change the caller's list. The
		// object is kept in the reference record and carried into every output record by the
		// copying createPbRecord.
		List<String> metafieldIds = new ArrayList<String>(inMetafields);
		metafieldIds.add(PBRECORD_RANGE_OBJECT);
		Map<String, Object> record = createPbRecord(inRefSlot, inActiveRangeStates, metafieldIds);
		Object rangeState = record.get(PBRECORD_RANGE_OBJECT);
		if (rangeState instanceof ParallelBufferRangeState) {
			ParallelBufferRangeState closestRangeState = (ParallelBufferRangeState)rangeState;
			ParallelBufferRangeType closestRangeType = closestRangeState.getRangeType();
			if (inTrafficRegimes.contains(closestRangeState.getTrafficRegime(this)) &&  (inRequestedRangeType==null || closestRangeType.equals(inRequestedRangeType))) {
				return getParallelBufferDataForRange((ParallelBufferRangeState) rangeState, inMetafields, record);
			}
		}
		return null;
	}



	/**
	 * Takes the row at the chosen end and steps one row down when the gradient is positive, or one
	 * row up otherwise. If no slot name resolves for that row, it falls back on the end slot
	 * itself. Example: start row 5 with a positive gradient looks up row 4. A row outside the
	 * block therefore lands back on the range's own end.
	 */
	@Nullable
	private ParallelBufferSlotState getNearbyPbSlotState(@NotNull ParallelBufferRangeState inRangeState, boolean inIsRefPointAtStart, boolean inIsGradientPositive) {

		//isMinStart::true && isDrivetimeGradientPositive::true
		//  --> Decrement row index start value
		//
		//isMinStart::true && isDrivetimeGradientPositive::false
		//  --> Increment row index start value
		//
		//isMinStart::false && isDrivetimeGradientPositive::true
		//  --> Decrement row index end value
		//
		//isMinStart::false && isDrivetimeGradientPositive::false
		//  --> Increment row index end value

		int refIndex = (inIsRefPointAtStart ? inRangeState.getStartIndex() : inRangeState.getEndIndex());
		String nearbySlotName = null;
		if (inIsGradientPositive) {
			nearbySlotName = getSlotNameWithinRangeBlockForIndex(inRangeState, refIndex-1);
		} else {
			nearbySlotName = getSlotNameWithinRangeBlockForIndex(inRangeState, refIndex+1);
		}
		if (nearbySlotName==null) {
			nearbySlotName = (inIsRefPointAtStart ?  inRangeState.getStartNameKey() : inRangeState.getEndNameKey());
		}
		return getPbSlotState(nearbySlotName);
	}



	/**
	 * First derives the slot name for a row from the numeric suffixes of the range's two end slot
	 * names. If that fails, it looks up the section by block and row in the database. Example:
	 * start PB03 at row 3, end PB07 at row 7, common prefix PB. The suffixes 3 and 7 differ by 4,
	 * matching the row spread of 7-3, so row 5 gives 3+(5-3)=5, padded to two digits as PB05.
	 */
	@Nullable
	private String getSlotNameWithinRangeBlockForIndex(@NotNull ParallelBufferRangeState inRangeState, int inIndex) {
		IAhtWaypoint startPb = getWaypoint(inRangeState.getStartNameKey());
		IAhtWaypoint endPb = getWaypoint(inRangeState.getEndNameKey());
		try {
			BinBackedAhtWaypoint startPbBin = (BinBackedAhtWaypoint) startPb;
			BinBackedAhtWaypoint endPbBin = (BinBackedAhtWaypoint) endPb;
			String startName = startPbBin.getNameKey();
			String endName = endPbBin.getNameKey();
			// Different lengths mean the suffixes are not zero-padded, for example PB9 and PB10.
			// The built name is then left unpadded.
			boolean areKeysJagged = startName.length() != endName.length();
			// The prefix is common to the start slot's parent name, the start name and the end
			// slot's parent name. The text after it must parse as an integer, or the catch below
			// sends the lookup to the database.
			String prefix = StringUtils.getCommonPrefix(new String[]{startPbBin.getParentName(), startPbBin.getNameKey(), endPbBin.getParentName()});
			int nameKeySize = Math.max(startName.length(), endName.length()) - prefix.length();
			String startSuffix = format(startName.substring(prefix.length()), nameKeySize);
			String endSuffix = format(endName.substring(prefix.length()), nameKeySize);
			Integer startIndexFromStr = Integer.valueOf(startSuffix);
			Integer endIndexFromStr = Integer.valueOf(endSuffix);
			// The naming is used only when the numeric spread of the names equals the row spread.
			// Otherwise the database path is used.
			if (Math.abs(startIndexFromStr - endIndexFromStr) == (inRangeState.getEndIndex() - inRangeState.getStartIndex())) {
				// Opposite naming means names count down as rows go up, for example start PB07 and
				// end PB03. Row offsets are then subtracted from the start number.
				boolean isIndexNamingOpposite = startIndexFromStr > endIndexFromStr;
				int relativeIndexFromStart = inIndex - startPbBin.getSectionIndex().intValue();
				String indexStr;
				if (isIndexNamingOpposite) {
					indexStr = Integer.toString(startIndexFromStr - relativeIndexFromStart);
				} else {
					indexStr = Integer.toString(startIndexFromStr + relativeIndexFromStart);
				}
				String slotName;
				if (areKeysJagged) {
					slotName = prefix.concat(indexStr);
				} else {
					slotName = prefix.concat(format(indexStr, nameKeySize));
				}
				IAhtWaypoint cachedPb = getWaypoint(slotName);
				// The computed name is accepted only if it is a cached bin-backed waypoint in the
				// same block as the range start. This rejects a matching name from another block.
				if (cachedPb instanceof BinBackedAhtWaypoint) {
					if (((BinBackedAhtWaypoint)cachedPb).getBlockKey().equals(startPbBin.getBlockKey())) {
						return cachedPb.getNameKey();
					}
				}
			}
		} catch (Exception e) {
			LOGGER.warn("Could not identify parallel buffer slot name from section index="+inIndex+" for the block[gkey="+inRangeState.getBlockGkey()+"]: will try a DB query instead(expensive)", e);
		}
		// Also reached when the names are inconsistent or the computed name is not cached in the
		// block. It returns null when the block has no section at that row.
		AbstractBin block = (AbstractBin)HibernateApi.getInstance().get(AbstractBin.class, inRangeState.getBlockGkey());
		YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(block, inIndex);
		return ((section!=null) ? section.getAbnName() : null);
	}


	/**
	 * Left-pads with zeros to the given width. A string already as long or longer is returned
	 * unchanged, so 7 with width 2 becomes 07.
	 */
	String format(String inString,int inNumberOfDigitsRequired){
		return  StringUtils.leftPad(inString, inNumberOfDigitsRequired,"0");
	}



	/**
	 * Compares the drive time to the target from the range end with the time from a slot two rows
	 * inward. For ranges of one or two slots, it uses the last row instead. Measured at the start,
	 * it returns true when the inner slot is farther. Measured at the end, it returns true when
	 * the inner slot is nearer. Example: range 10..20 at the start compares rows 10 and 12; times
	 * of 30 and 40 give true. Equal times give false at the start and true at the end. A
	 * BizViolation returns the at-start flag.
	 */
	private boolean isDriveTimeGradientPositive(@NotNull ParallelBufferRangeState inRangeState, @NotNull IAhtWaypoint inDestWaypoint, boolean inIsMeasuredAtStart) {

		try {
			// Example offsets: size 5 gives 2, size 2 gives 1, and size 1 gives 0, which compares
			// the slot with itself and hits the equal-times rule.
			int offset = (inRangeState.getRangeSize() > 2 ? 2 : inRangeState.getRangeSize()-1);
			int incrIndex = 0;
			if (inIsMeasuredAtStart) {
				incrIndex = inRangeState.getStartIndex() + offset;
			} else {
				incrIndex = inRangeState.getEndIndex() - offset;
			}
			IAhtWaypoint refWaypoint = (inIsMeasuredAtStart ? getWaypoint(inRangeState.getStartNameKey()) : getWaypoint(inRangeState.getEndNameKey()) );
			IAhtWaypoint incrWaypoint = getWaypoint(getSlotNameWithinRangeBlockForIndex(inRangeState, incrIndex));
			final double driveTimeRef = getInternalDriveData(refWaypoint, inDestWaypoint, CheJobStepStateEnum.REPOSITIONING, null,null);
			final double driveTimeIncr = getInternalDriveData(incrWaypoint, inDestWaypoint, CheJobStepStateEnum.REPOSITIONING, null,null);
			if (Double.compare(driveTimeRef, driveTimeIncr)==0) {
				return !inIsMeasuredAtStart;
			}
			return (inIsMeasuredAtStart ? (driveTimeIncr>driveTimeRef) : (driveTimeIncr<driveTimeRef));
		} catch (BizViolation inBizViolation) {
			return inIsMeasuredAtStart;
		}
	}


	/**
	 * NAME and the two index keys are always written, so the list method can reuse the record for
	 * later slots. Every other key is written only when requested. Requesting RANGE_OCCUPANCY or
	 * RANGE_TRAFFIC triggers the database queries on the range state. The slot values query the
	 * database for AGV data and drive work assignments.
	 */
	@NotNull
	private Map<String,Object> createPbRecord(@NotNull ParallelBufferSlotState inSlotState, @NotNull ParallelBufferRangeState inRangeState, List<String> inMetafields) {

		Map<String,Object> record = new HashMap<String,Object>();
		record.put("NAME", inSlotState.getNameKey());
		//by default always add start and end index appropriate to the range
		record.put(PBRECORD_RANGE_START_INDEX, inRangeState.getStartIndex());
		record.put(PBRECORD_RANGE_END_INDEX, inRangeState.getEndIndex());
		if (inMetafields.contains("KEY")) {
			record.put("KEY", inSlotState.getGkey());
		}

		if (inMetafields.contains("AGV_NAME")) {
			record.put("AGV_NAME", inSlotState.getAgvName());
		}

		if (inMetafields.contains("AGV_JOBSTEP")) {
			record.put("AGV_JOBSTEP", inSlotState.getAgvJobStep());
		}

		if (inMetafields.contains("DRIVE_WA_KEY")) {
			record.put("DRIVE_WA_KEY", inSlotState.getDriveWaKey());
		}

		if (inMetafields.contains("ACTIVE_STATE")) {
			record.put("ACTIVE_STATE", inRangeState.isActive());
		}

		if (inMetafields.contains("RANGE_TYPE")) {
			record.put("RANGE_TYPE", inRangeState.getRangeType());
		}

		if (inMetafields.contains("RANGE_SIZE")) {
			record.put("RANGE_SIZE", inRangeState.getRangeSize());
		}

		if (inMetafields.contains("RANGE_OCCUPANCY")) {
			//Blocked stacks are not excluded
			record.put("RANGE_OCCUPANCY", inRangeState.getRangeOccupancy(false, this));
		}

		if (inMetafields.contains("RANGE_TRAFFIC")) {
			record.put("RANGE_TRAFFIC", inRangeState.getTrafficRegime(this));
		}

		if (inMetafields.contains("LAST_UPDATED")) {
			record.put("LAST_UPDATED", inRangeState.getLastUpdated());
		}

		if (inMetafields.contains("QC_ID")) {
			record.put("QC_ID", inRangeState.getQcName());
		}

		return record;
	}


	/**
	 * The copy holds exactly the reference record's keys. Slot fields are replaced only where
	 * already present. Range fields, the two index keys and any PBRECORD_RANGE_OBJECT are carried
	 * over unchanged.
	 */
	@NotNull
	private static Map<String,Object> createPbRecord(@NotNull ParallelBufferSlotState inSlotState, @NotNull Map<String, Object> inRecord) {

		Map<String,Object> record = new HashMap<String,Object>();
		record.putAll(inRecord);
		if (record.containsKey("KEY")) {
			record.put("KEY", inSlotState.getGkey());
		}
		if (record.containsKey("NAME")) {
			record.put("NAME", inSlotState.getNameKey());
		}
		if (record.containsKey("AGV_NAME")) {
			record.put("AGV_NAME", inSlotState.getAgvName());
		}
		if (record.containsKey("AGV_JOBSTEP")) {
			record.put("AGV_JOBSTEP", inSlotState.getAgvJobStep());
		}
		if (record.containsKey("DRIVE_WA_KEY")) {
			record.put("DRIVE_WA_KEY", inSlotState.getDriveWaKey());
		}
		return record;
	}


	/**
	 * Derives one range for the slot from the ranges of its block. Ranges covering the slot are
	 * intersected, starting from bounds just inside the nearest non-covering ranges on each side.
	 * Type starts as UNALLOCATED: UNDEFINED block ranges leave it unchanged, the first allocated
	 * range sets it, and a second makes it SHARED. Example: block 0..20, ENTRY of QC1 4..8 and
	 * EXIT of QC2 6..10 give slot 7 the range 6..8 with type SHARED.
	 */
	@NotNull
	private Map<String,Object> createPbRecord(@NotNull ParallelBufferSlotState inSlotState, @NotNull Collection<ParallelBufferRangeState> inActiveRangeStates, @NotNull List<String> inMetafields) {

		//Find the range most appropriately describing the PB slot
		List<ParallelBufferRangeState> rangesCoveringSlot = new ArrayList<ParallelBufferRangeState>();
		ParallelBufferRangeState slotRangeNeighborOnTheLeft = null;
		ParallelBufferRangeState slotRangeNeighborOnTheRight = null;
		for (ParallelBufferRangeState rangeState : inActiveRangeStates) {
			if (rangeState.getBlockGkey().equals(inSlotState.getBlockGkey())) {
				if (inSlotState.getIndex() >= rangeState.getStartIndex() && inSlotState.getIndex() <= rangeState.getEndIndex()) {
					rangesCoveringSlot.add(rangeState);
				} else if (inSlotState.getIndex() > rangeState.getEndIndex()) {
					// The left neighbour is the range with the greatest end below the slot, and
					// the right neighbour is the one with the smallest start above it. With no
					// neighbour on a side, the bound stays at the integer extreme until a covering
					// range narrows it.
					if (slotRangeNeighborOnTheLeft==null || slotRangeNeighborOnTheLeft.getEndIndex()<rangeState.getEndIndex()) {
						slotRangeNeighborOnTheLeft = rangeState;
					}
				} else if (inSlotState.getIndex() < rangeState.getStartIndex()) {
					if (slotRangeNeighborOnTheRight==null || slotRangeNeighborOnTheRight.getStartIndex()>rangeState.getStartIndex()) {
						slotRangeNeighborOnTheRight = rangeState;
					}
				}
			}
		}

		ParallelBufferRangeType type = ParallelBufferRangeType.UNALLOCATED;
		List<String> qcNameKeys = new ArrayList<String>();
		int minIndex = (slotRangeNeighborOnTheLeft!=null ? (slotRangeNeighborOnTheLeft.getEndIndex()+1) : Integer.MIN_VALUE);
		String startNameKey = (slotRangeNeighborOnTheLeft!=null ? slotRangeNeighborOnTheLeft.getEndNameKey() : null);
		int maxIndex = (slotRangeNeighborOnTheRight!=null ? (slotRangeNeighborOnTheRight.getStartIndex()-1) : Integer.MAX_VALUE);
		String endNameKey = (slotRangeNeighborOnTheRight!=null ? slotRangeNeighborOnTheRight.getStartNameKey() : null);
		String qcName = null;
		Date lastUpdated = null;
		for (ParallelBufferRangeState state : rangesCoveringSlot) {
			// Assigned before the duplicate check, so the result carries the QC name of the last
			// covering range even if that range was skipped.
			qcName = state.getQcName();
			// A second range of a QC already seen, such as its EXIT after its ENTRY, is skipped
			// entirely. Block ranges have a null QC name that is never recorded, so they are never
			// skipped.
			if (!qcNameKeys.contains(qcName)) {
				// Since && binds tighter than ||, this keeps the earliest non-null update time of
				// the processed ranges. A null is taken only while nothing has been kept yet.
				if (lastUpdated==null || (state.getLastUpdated()!=null) && state.getLastUpdated().before(lastUpdated)) {
					lastUpdated = state.getLastUpdated();
				}

				type = (ParallelBufferRangeType.UNDEFINED.equals(state.getRangeType()) ? type :
						(ParallelBufferRangeType.UNALLOCATED.equals(type) ? state.getRangeType() : ParallelBufferRangeType.SHARED ) );

				minIndex = getMax(minIndex, state.getStartIndex());
				// The name follows the bound only when this range set it. Example: after the block
				// 0..20 and ENTRY 4..8, the start name is ENTRY's. A tie on the bound also takes
				// this range's name.
				startNameKey = (minIndex==state.getStartIndex() ? state.getStartNameKey() : startNameKey);
				maxIndex = getMin(maxIndex, state.getEndIndex());
				endNameKey = (maxIndex==state.getEndIndex() ? state.getEndNameKey() : endNameKey);
				if (qcName!=null) {
					qcNameKeys.add(state.getQcName());
				}
			}
		}
		// Without both names, the slot has no usable range: no covering range and no neighbour on
		// a side. The empty range -1..-2 is used, with size -2-(-1)+1 = 0 and empty names. When
		// only neighbours exist, the names are those of the neighbours' boundary slots, just
		// outside the bounds.
		if (startNameKey==null || endNameKey==null) {
			minIndex = -1;
			maxIndex = -2;
			startNameKey = "";
			endNameKey = "";
		}

		// The derived range has no work queue name, so the comparator treats it as equal to other
		// QC ranges. Its occupancy and regime start uncached.
		ParallelBufferRangeState rangeForSlot = new ParallelBufferRangeState(inSlotState.getBlockGkey(), type, minIndex, maxIndex, startNameKey, endNameKey, qcName, null, lastUpdated);
		Map<String, Object> result = createPbRecord(inSlotState, rangeForSlot, inMetafields);
		if (inMetafields.contains(PBRECORD_RANGE_OBJECT)) {
			result.put(PBRECORD_RANGE_OBJECT, rangeForSlot);
		}
		return result;
	}



	private void sortRanges(List<ParallelBufferRangeState> inOutRanges) {

		inOutRanges.sort(new ParallelBufferRangeStateComparator());
	}



	/**
	 * Query for active, automated AGV or autotruck CHEs in the given bins, returning gkey, job
	 * step, short name and last bin.
	 */
	@NotNull
	private static QueryResult getAgvsInBins(@NotNull List<Serializable> inBinGkeys) {

		final DomainQuery cheDq = YardBinInventoryQueryManager.getChesInYardBinsDq(inBinGkeys);
		cheDq.addDqField(ArgoField.CHE_GKEY);
		cheDq.addDqField(ArgoField.CHE_JOB_STEP_STATE_ENUM);
		cheDq.addDqField(ArgoField.CHE_SHORT_NAME);
		cheDq.addDqField(ArgoCompoundField.CHE_LAST_BIN);
		cheDq.addDqField(ArgoCompoundField.CHE_LAST_BIN_NAME);
		cheDq.addDqPredicate(PredicateFactory.eq(ArgoField.XPE_CHE_LIFE_CYCLE_STATE, LifeCycleStateEnum.ACTIVE));
		cheDq.addDqPredicate(PredicateFactory.in(ArgoField.CHE_KIND_ENUM, Che.AGV_AUTOTRUCK_CHE_KINDS));
		cheDq.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_IS_AUTOMATED, Boolean.TRUE));
		return HibernateApi.getInstance().findValuesByDomainQuery(cheDq);
	}



	/**
	 * Returns the first active drive work assignment targeting the section itself. Failing that,
	 * it returns the first one targeting any stack owned by the section. It returns null when
	 * neither exists.
	 */
	@Nullable
	private static Serializable findDriveWaKey(@NotNull Serializable inBinGkey) {

		final IControlManager controlManager = getControlManager();
		ValueObject[] theVOs1 = controlManager.getActiveDriveWorkAssignments(Arrays.asList(inBinGkey));
		if (theVOs1!=null && theVOs1.length>0) {
			return theVOs1[0].getFieldLong(ArgoField.WORKASSIGNMENT_GKEY);
		} else {
			//Otherwise get all stacks owned by the section and see if there's a drive for them
			Serializable[] sectionStackKeys = YardStack.findAllYardStacksOwnedBySection(inBinGkey);
			if (sectionStackKeys!=null && sectionStackKeys.length>0) {
				ValueObject[] theVOs2 = controlManager.getActiveDriveWorkAssignments(Arrays.asList(sectionStackKeys));
				if (theVOs2!=null && theVOs2.length>0) {
					return theVOs2[0].getFieldLong(ArgoField.WORKASSIGNMENT_GKEY);
				}
			}
			return null;
		}
	}




	/**
	 * Loads the bin by primary key and resolves it by name. A key with no bin gives null.
	 */
	@Nullable
	private ParallelBufferSlotState getPbSlotState(@NotNull Serializable inPbGkey) {

		final AbstractBin pbBin = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inPbGkey);
		if (pbBin != null) {
			return getPbSlotState(pbBin.getAbnName());
		}
		return null;
	}


	/**
	 * Only a cached bin-backed waypoint of type QC_BUFFER yields a state; anything else logs an
	 * error and gives null. The section index becomes the row compared with range bounds.
	 */
	@Nullable
	private ParallelBufferSlotState getPbSlotState(@NotNull String inPbName) {

		IAhtWaypoint waypoint = getWaypoint(inPbName);
		if (waypoint instanceof BinBackedAhtWaypoint && AhtWaypointTypeEnum.QC_BUFFER.equals(waypoint.getAgvWaypointType())) {
			BinBackedAhtWaypoint pbWaypoint = (BinBackedAhtWaypoint)waypoint;
			return new ParallelBufferSlotState(pbWaypoint.getBlockKey(), pbWaypoint.getGkey(), pbWaypoint.getNameKey(), pbWaypoint.getSectionIndex().intValue());
		} else {
			LOGGER.error("could not get parallel buffer for name: " + inPbName);
			return null;
		}
	}




	/**
	 * Encodes a whole stack block as one UNDEFINED range from its minimum row to its maximum row,
	 * with no QC, work queue or update time. It returns null if either end row has no section.
	 */
	@Nullable
	private static ParallelBufferRangeState getPbBlockState(@NotNull StackBlock inPbBlock) {

		//Note: blocks are recognized and encoded at the range level
		int startIndex = (int) inPbBlock.getMinRow();
		int endIndex = (int) inPbBlock.getMaxRow();
		Serializable blockGkey = inPbBlock.getPrimaryKey();
		YardSection startSection = YardSection.findYardSectionFromBlockAndRowIndex(inPbBlock, startIndex);
		YardSection endSection = YardSection.findYardSectionFromBlockAndRowIndex(inPbBlock, endIndex);
		if (startSection != null && endSection != null) {
			return new ParallelBufferRangeState(blockGkey, ParallelBufferRangeType.UNDEFINED, startIndex, endIndex, startSection.getAbnName(), endSection.getAbnName(), null);
		}
		return null;
	}


	@NotNull
	private List<ParallelBufferRangeState> getPbBlockStates() {

		List<ParallelBufferRangeState> result = new ArrayList<ParallelBufferRangeState>();
		YardBinModel ybm = getYardBinModel(getYardKey());
		List<StackBlock> parallelBuffersBlocks = StackBlock.findParallelBuffersBlocks(ybm);
		for (StackBlock pbBlock : parallelBuffersBlocks) {
			ParallelBufferRangeState state = getPbBlockState(pbBlock);
			if (state!=null) {
				result.add(state);
			}
		}
		return result;
	}




	/**
	 * Turns one quayside record into an ENTRY range and an EXIT range. Each range is ordered so
	 * that its start is the lower section index, whichever record field that came from. Example:
	 * entry start at row 12 and entry end at row 8 give 8..12, named after the end field's slot
	 * first. A missing field logs an error and returns an empty collection.
	 */
	@NotNull
	private Collection<ParallelBufferRangeState> getPbRangeStates(@Nullable Map<String,Object> inQuaysideDDRecord) {

		Collection<ParallelBufferRangeState> result = new ArrayList<ParallelBufferRangeState>();
		AutoDbWqId autoDbWqId = AutoDbWqId.fromAutoDbName((String)inQuaysideDDRecord.get("WQBS_WORKQUEUE"));
		String recordNameKey = autoDbWqId.getN4WqName();
		String qcNameKey = (String)inQuaysideDDRecord.get("WQBS_QCID");
		Date lastUpdated = (Date)inQuaysideDDRecord.get("WQBS_UPDATED");
		BinBackedAhtWaypoint entryStartSection = getParallelBufferWaypoint(inQuaysideDDRecord, "WQBS_ENTRYBUFFERSTART");
		BinBackedAhtWaypoint entryEndSection = getParallelBufferWaypoint(inQuaysideDDRecord, "WQBS_ENTRYBUFFEREND");
		BinBackedAhtWaypoint exitStartSection = getParallelBufferWaypoint(inQuaysideDDRecord, "WQBS_EXITBUFFERSTART");
		BinBackedAhtWaypoint exitEndSection = getParallelBufferWaypoint(inQuaysideDDRecord, "WQBS_EXITBUFFEREND");
		if (recordNameKey==null || qcNameKey==null || lastUpdated==null || entryStartSection==null || entryEndSection==null || exitStartSection==null || exitEndSection==null) {
			LOGGER.error("Could not identify state of the parallel buffer ranges for the quay-side drive record: "+recordNameKey);
			return result;
		} else {

			int entryStartIndex = entryStartSection.getSectionIndex().intValue();
			int entryEndIndex = entryEndSection.getSectionIndex().intValue();
			int exitStartIndex = exitStartSection.getSectionIndex().intValue();
			int exitEndIndex = exitEndSection.getSectionIndex().intValue();

			ParallelBufferRangeType rangeType = ParallelBufferRangeType.ENTRY;
			int minIndex = getMin(entryStartIndex, entryEndIndex);
			String startNameKey = (minIndex==entryStartIndex ? entryStartSection.getNameKey() : entryEndSection.getNameKey());
			int maxIndex = getMax(entryStartIndex, entryEndIndex);
			String endNameKey = (maxIndex==entryStartIndex ? entryStartSection.getNameKey() : entryEndSection.getNameKey());
			Serializable blockGkey = entryStartSection.getBlockKey(); //the block of the start section is taken for the whole range
			result.add(new ParallelBufferRangeState(blockGkey, rangeType, minIndex, maxIndex, startNameKey, endNameKey, qcNameKey, recordNameKey, lastUpdated));

			rangeType = ParallelBufferRangeType.EXIT;
			minIndex = getMin(exitStartIndex, exitEndIndex);
			startNameKey = (minIndex==exitStartIndex ? exitStartSection.getNameKey() : exitEndSection.getNameKey());
			maxIndex = getMax(exitStartIndex, exitEndIndex);
			endNameKey = (maxIndex==exitStartIndex ? exitStartSection.getNameKey() : exitEndSection.getNameKey());
			blockGkey = exitStartSection.getBlockKey(); //the block of the start section is taken for the whole range
			result.add(new ParallelBufferRangeState(blockGkey, rangeType, minIndex, maxIndex, startNameKey, endNameKey, qcNameKey, recordNameKey, lastUpdated));
		}
		return result;
	}


	/**
	 * The list position is taken as the row minus the first section's row. This matches only when
	 * the block's sections come back sorted by row with no gaps. A range reaching outside the
	 * first and last rows gives an empty list, and so does the empty range -1..-2.
	 */
	@NotNull
	private static List<Serializable> getPbRangeKeys(@NotNull Serializable inBlockGkey, int inMinIndex, int inMaxIndex) {

		List<Serializable> listOfKeysInPbRange = new ArrayList<Serializable>();
		List<YardSection> pbs = YardSection.findAllYardSectionsFromBlockGkey(inBlockGkey);
		if (!pbs.isEmpty()) {
			int firstSectionRowIndex = pbs.get(0).getAsnRowIndex().intValue();
			int lastSectionRowIndex = pbs.get(pbs.size()-1).getAsnRowIndex().intValue();
			if (inMinIndex>=firstSectionRowIndex && inMaxIndex<=lastSectionRowIndex) {
				for (int index=inMinIndex; index<=inMaxIndex; index++) {
					YardSection pbSection = pbs.get(index-firstSectionRowIndex);
					if (pbSection!=null) {
						listOfKeysInPbRange.add(pbSection.getPrimaryKey());
					}
				}
			}
		}
		return listOfKeysInPbRange;
	}




	/**
	 * Resolves each row from start to end to a slot name and then a cached waypoint. Rows that do
	 * not resolve are skipped, so the list can be shorter than the range size.
	 */
	@NotNull
	private List<String> getPbNamesInRange(@NotNull ParallelBufferRangeState inParallelBufferRangeState) {

		List<String> listOfKeysInPbRange = new ArrayList<String>();
		for (int i=inParallelBufferRangeState.getStartIndex(); i<inParallelBufferRangeState.getEndIndex()+1; i++) {
			IAhtWaypoint pbWaypoint = getWaypoint(getSlotNameWithinRangeBlockForIndex(inParallelBufferRangeState, i));
			if (pbWaypoint!=null) {
				listOfKeysInPbRange.add(pbWaypoint.getNameKey());
			}
		}
		return listOfKeysInPbRange;
	}




	/**
	 * A slot counts as blocked when its waterside drive time from its own ECI position to itself
	 * is invalidly low. Waypoints that are not ECI-decorated, or have no ECI name, are never
	 * blocked.
	 */
	private boolean isBlocked(String inPbSlotName) {

		IAhtWaypoint waypoint = getWaypoint(inPbSlotName);
		if (waypoint instanceof EciDecoratedBinBackedWaypoint) {
			String eciName = getWaypointEciName((EciDecoratedBinBackedWaypoint) waypoint);
			if (eciName != null) {
				double dt = getWatersideDriveDataFromCache(eciName, eciName);
				if (isInvalidlyLowDtValue(dt)) {
					return true;
				}
			}
		}
		return false;
	}




	private List<String> getPbRangeBlockedSlotNames(ParallelBufferRangeState inBufferRangeState) {

		List<String> result = new ArrayList<String>();
		Collection<String> pbNameKeys = getPbNamesInRange(inBufferRangeState);
		for (String pbNameKey : pbNameKeys) {
			if (isBlocked(pbNameKey) ) {
				result.add(pbNameKey);
			}
		}
		return result;
	}



	/**
	 * Counts distinct occupied bin names. The bins of the range targeted by an active drive work
	 * assignment are counted first. Then AGVs found in the range's bins add their last bin, except
	 * those whose active drive targets a bin outside that first set. Example: a drive to S2, AGV A
	 * with last bin S3 driving to S2, and AGV B driving elsewhere give {S2, S3}, so the count is
	 * 2. Empty input returns 0 without querying.
	 */
	private int getPbRangeOccupancy(@NotNull List<Serializable> inListOfKeysInPbRange, boolean inExcludeBlockedStacks) {

		if (inListOfKeysInPbRange.isEmpty()) {
			return 0;
		}
		QueryResult qrForPbs = getAgvsInBins(inListOfKeysInPbRange);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(qrForPbs.toString());
		}

		//Bins with an active drive work assignment count as occupied
		IArgoControlManager controlManager = (IArgoControlManager) Roastery.getBean("controlManager");
		ValueObject[] diQr = controlManager.getActiveDriveWorkAssignments(inListOfKeysInPbRange);

		Set<Serializable> agvKeys = new HashSet<Serializable>();
		Set<String> occupiedBinNames = new HashSet<String>();
		for (int i=qrForPbs.getFirstResult(); i<=qrForPbs.getLastResult(); i++) {

			Object cheKey = qrForPbs.getValue(i, ArgoField.CHE_GKEY);
			if (cheKey instanceof Long) {
				agvKeys.add((Long) cheKey);
			}
		}
		// AGVs with no active drive instruction are not removed below, so they still mark their
		// last bin.
		List<DriveInstruction> agvDis = getControlFinder().findActiveDriveInstructions(agvKeys.toArray(new Serializable[agvKeys.size()]), null);
		if (diQr!=null) {
			for (ValueObject va : diQr) {
				Object binName = va.getFieldValue(BinField.ABN_NAME);
				if (binName instanceof String) {
					occupiedBinNames.add((String) binName);
				}
			}
		}

		//Drop AGVs whose active drive targets a bin outside the occupied bins
		for (DriveInstruction di : agvDis) {
			// A drive instruction with no target bin keeps its AGV.
			if (di.getDiPosition().getPosBin()!=null && !occupiedBinNames.contains(di.getDiPosition().getPosBin().getAbnName())) {
				agvKeys.remove(di.getDiWorkAssignment().getWorkassignmentChe().getCheGkey());
			}
		}

		//The remaining AGVs mark their last bin as occupied
		for (int i = qrForPbs.getFirstResult(); i <= qrForPbs.getLastResult(); i++) {

			Object cheKey = qrForPbs.getValue(i, ArgoField.CHE_GKEY);
			Object cheBinName = qrForPbs.getValue(i, ArgoCompoundField.CHE_LAST_BIN_NAME);
			if (cheBinName instanceof String && cheKey instanceof Long && agvKeys.contains(cheKey)) {
				occupiedBinNames.add((String) cheBinName);
			}
		}

		int result = occupiedBinNames.size();
		// Subtracts each occupied name that isBlocked reports, so blocked slots are not counted as
		// occupancy.
		if (inExcludeBlockedStacks) {
			for (String name : occupiedBinNames) {
				if (isBlocked(name)) {
					result--;
				}
			}
		}
		return result;
	}



	/**
	 * Any value failing isValidDriveTimeValue is replaced by IDriveModel.INVALID_DRIVE_TIME.
	 * Callers that sort or compare times then see one value for all unusable routes.
	 */
	private double getInternalDriveData(@NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest, @NotNull CheJobStepStateEnum inJobStepState, @Nullable Date inTimeAtOrig, @Nullable Date inTimeAtDest) throws BizViolation {

		double dtValue = getDriveData(inWpOrig, inWpDest, inJobStepState, inTimeAtOrig, inTimeAtDest);
		if (!isValidDriveTimeValue(dtValue)) {
			return IDriveModel.INVALID_DRIVE_TIME;
		}
		return dtValue;
	}



	/**
	 * Dispatches on waypoint type: QC to QC, neither end a QC (waterside), or exactly one end a QC
	 * (quayside).
	 */
	@Override
	public double getEciDriveData(@NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest) {

		if (AhtWaypointTypeEnum.QUAY_CRANE == inWpOrig.getAgvWaypointType() && AhtWaypointTypeEnum.QUAY_CRANE == inWpDest.getAgvWaypointType()) {
			return getQcToQcDriveTime(inWpOrig, inWpDest);
		}
		if (AhtWaypointTypeEnum.QUAY_CRANE != inWpOrig.getAgvWaypointType() && AhtWaypointTypeEnum.QUAY_CRANE != inWpDest.getAgvWaypointType()) {
			return getWatersideDriveTime(inWpOrig, inWpDest);
		}
		return getQuaysideDriveTime(inWpOrig, inWpDest);
	}



	/**
	 * Bin-backed waypoints are returned as cached. A cached QC work-queue waypoint is checked
	 * against its current quayside record. It is returned if each stored buffer name resolves to
	 * an ECI-decorated waypoint whose ECI name equals the record's raw value. Otherwise it is
	 * rebuilt from the record, or removed when the record is gone. Any other name, cached or not,
	 * is tried as a quayside record key and built from it if found.
	 */
	@Override
	@Nullable
	public IAhtWaypoint getWaypoint(@Nullable String inWPName) {

		if (inWPName == null) {
			return null;
		}
		IAhtWaypoint result = super.getWaypoint(inWPName);
		if (result == null && LOGGER.isTraceEnabled()) {
			LOGGER.trace("AGV_WP_CACHE: " + inWPName + " is not in the agv waypoint cache");
		}
		if (result instanceof BinBackedAhtWaypoint) {
			return result;
		}
		if (result instanceof QcWorkQueueAhtWaypoint) {
			QcWorkQueueAhtWaypoint qcWorkQueueAgvWaypoint = (QcWorkQueueAhtWaypoint) result;
			Map<String, Object> record = getQuaysideDriveDataFromCache(qcWorkQueueAgvWaypoint.getQcName(), qcWorkQueueAgvWaypoint.getWqName());
			if (record != null) {
				//Verify the cached parallel buffers of the QC waypoint still match the quayside record
				Map<Serializable, String> pbData = qcWorkQueueAgvWaypoint.getAssociatedParallelBufferRecordData();
				boolean isValid = true;
				for (String pbMetafield : QUAYSIDE_RECORD_PB_METAFIELDS) {
					String actualPbEciName = (String) record.get(pbMetafield);
					String pbNameKey = pbData.get(pbMetafield);
					// A buffer field with no stored name is not checked, so it never marks the
					// waypoint stale.
					if (pbNameKey != null) {
						IAhtWaypoint pb = getWaypoint(pbNameKey);
						if (pb instanceof EciDecoratedBinBackedWaypoint) {
							String eciName = getWaypointEciName((EciDecoratedBinBackedWaypoint) pb);
							if (eciName == null || !eciName.equals(actualPbEciName)) {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("AGV_WP_CACHE: Stale PB data, EciName: " + eciName + " ActualPbEciName: " + actualPbEciName + " pbWp: " + pb);
								}
								isValid = false;
							}
						} else {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("AGV_WP_CACHE: Invalid waypoint, ActualPbEciName: " + actualPbEciName + " pbWp: " + pb);
							}
							isValid = false;
						}
					}
				}
				if (isValid) {
					return result;
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("AGV_WP_CACHE: PB refresh, WPName: " + inWPName + " pbData: " + pbData + " QuaysideCache: " + record);
				}
				refreshQuaysideWaypointCache(record);
			} else {
				removeWaypointFromCache(qcWorkQueueAgvWaypoint);
			}
		} else {
			Map<String, Object> quaysideRecord = getQuaysideDriveDataFromCache(inWPName);
			if (quaysideRecord != null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("AGV_WP_CACHE: Quayside cache refresh, WPName: " + inWPName + " Quayside record: " + quaysideRecord);
				}
				refreshQuaysideWaypointCache(quaysideRecord);
			}
		}
		// Read again from the base cache, since the refresh may have replaced or removed the
		// entry; the result can be null.
		return super.getWaypoint(inWPName);
	}




	/**
	 * Identity of one buffer slot: block gkey, bin gkey, name and row index. AGV name, job step
	 * and drive work assignment key are queried on first use and kept. getPbSlotState builds a new
	 * instance on every call, so these values last only for the records built from that instance.
	 */
	private static class ParallelBufferSlotState {

		private final Serializable _blockGkey;
		private final Serializable _gkey;
		private final String _nameKey;
		private final int _index;
		private String _agvName;
		private CheJobStepStateEnum _agvJobStep;
		private Serializable _driveWaKey;

		private ParallelBufferSlotState(@NotNull Serializable inBlockGkey, @NotNull Serializable inGkey, @NotNull String inNameKey, int inIndex) {

			_blockGkey = inBlockGkey;
			_gkey = inGkey;
			_nameKey = inNameKey;
			_index = inIndex;
		}

		public Serializable getBlockGkey() {
			return _blockGkey;
		}

		public Serializable getGkey() {
			return _gkey;
		}

		public String getNameKey() {
			return _nameKey;
		}

		public int getIndex() {
			return _index;
		}

		/**
		 * Fills both AGV name and job step from the first row of the query. When no AGV is found,
		 * the name stays null and the query runs again on the next call.
		 */
		@Nullable
		private String getAgvName() {
			if (_agvName==null) {
				QueryResult qrForPb = getAgvsInBins(Arrays.asList(getGkey()));
				if (qrForPb.getTotalResultCount() > 0) {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace(qrForPb.toString());
					}
					_agvName = (String) qrForPb.getValue(0, ArgoField.CHE_SHORT_NAME);
					_agvJobStep = (CheJobStepStateEnum) qrForPb.getValue(0, ArgoField.CHE_JOB_STEP_STATE_ENUM);
				}
			}
			return _agvName;
		}

		/**
		 * Uses the same query, but falls back on NOJOBSTEP when nothing is found, so it never
		 * returns null and does not query again. If getAgvName ran first and found nothing, this
		 * still queries once more.
		 */
		@NotNull
		private CheJobStepStateEnum getAgvJobStep() {
			if (_agvJobStep==null) {
				QueryResult qrForPb = getAgvsInBins(Arrays.asList(getGkey()));
				if (qrForPb.getTotalResultCount() > 0) {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace(qrForPb.toString());
					}
					_agvName = (String) qrForPb.getValue(0, ArgoField.CHE_SHORT_NAME);
					_agvJobStep = (CheJobStepStateEnum) qrForPb.getValue(0, ArgoField.CHE_JOB_STEP_STATE_ENUM);
				}
				if (_agvJobStep==null) {
					_agvJobStep = CheJobStepStateEnum.NOJOBSTEP;
				}
			}
			return _agvJobStep;
		}


		/**
		 * A null result is not kept, so a slot without a drive work assignment queries again on
		 * each call.
		 */
		@Nullable
		private Serializable getDriveWaKey() {
			if (_driveWaKey==null) {
				_driveWaKey = findDriveWaKey(getGkey());
			}
			return _driveWaKey;
		}


		private boolean isBlocked(PbEnabledEciDriveDataProvider inDataProvider) {
			return inDataProvider.isBlocked(getNameKey());
		}
	}




	/**
	 * A contiguous row span [start, end] of one buffer block, with its end slot names, type,
	 * owning QC and work queue, and update time. Occupancy and traffic regime are computed on
	 * demand and cached. Size is end minus start plus 1, so 4..7 gives 4.
	 */
	private static class ParallelBufferRangeState {


		private final Serializable _blockGkey;
		private final ParallelBufferRangeType _rangeType;
		private Integer _rangeOccupancy;
		private final int _startIndex;
		private final int _endIndex;
		private final String _startNameKey;
		private final String _endNameKey;
		private QueueingModel.TrafficRegime _trafficRegime;
		private String _qcName;
		private String _wqName;
		private Date _lastUpdated;


		/**
		 * Used for block ranges, which have no QC or work queue.
		 */
		private ParallelBufferRangeState(@NotNull Serializable inBlockGkey, @NotNull ParallelBufferRangeType inRangeType, int inStartIndex, int inEndIndex, @NotNull String inInStartNameKey, @NotNull String inInEndNameKey, @Nullable Date inLastUpdated) {

			this( inBlockGkey, inRangeType, inStartIndex, inEndIndex, inInStartNameKey, inInEndNameKey, null, null, inLastUpdated );
		}


		private ParallelBufferRangeState(@NotNull Serializable inBlockGkey, @NotNull ParallelBufferRangeType inRangeType, int inStartIndex, int inEndIndex, @NotNull String inInStartNameKey, @NotNull String inInEndNameKey, @Nullable String inQcName, @Nullable String inWqName, @Nullable Date inLastUpdated) {

			_blockGkey = inBlockGkey;
			_rangeType = inRangeType;
			_startIndex = inStartIndex;
			_endIndex = inEndIndex;
			_startNameKey = inInStartNameKey;
			_endNameKey = inInEndNameKey;
			_qcName = inQcName;
			_wqName = inWqName;
			_lastUpdated = inLastUpdated;
		}


		public Serializable getBlockGkey() {
			return _blockGkey;
		}

		public boolean isActive() {
			return RANGE_TYPES_SUPPORTING_PB_ALLOCATION.contains(getRangeType());
		}

		@NotNull
		public ParallelBufferRangeType getRangeType() {
			return _rangeType;
		}

		public int getRangeSize() {
			return _endIndex - _startIndex + 1;
		}

		/**
		 * The value computed on the first call is kept whatever flag later calls pass.
		 */
		public int getRangeOccupancy(boolean inExcludeBlockedStacks, PbEnabledEciDriveDataProvider inEciDriveDataProvider) {
			if (_rangeOccupancy==null) {
				_rangeOccupancy = inEciDriveDataProvider.getPbRangeOccupancy(PbEnabledEciDriveDataProvider.getPbRangeKeys(getBlockGkey(), getStartIndex(), getEndIndex()), inExcludeBlockedStacks);
			}
			return _rangeOccupancy;
		}

		public int getStartIndex() {
			return _startIndex;
		}

		public int getEndIndex() {
			return _endIndex;
		}

		public String getStartNameKey() {
			return _startNameKey;
		}

		public String getEndNameKey() {
			return _endNameKey;
		}

		public String getQcName() {
			return _qcName;
		}

		public String getWqName() {
			return _wqName;
		}

		public Date getLastUpdated() {
			return _lastUpdated;
		}


		/**
		 * Free capacity is size minus occupancy (blocked slots excluded) minus the blocked slot
		 * count. The regime chosen has the smallest configured threshold, for this range type,
		 * that is at least that free capacity. Example: size 6, two occupied and one blocked give
		 * 3; thresholds of 2, 4 and 6 pick the regime with 4. The result is null when no config
		 * exists or no threshold reaches the value, and a null is recomputed on each call.
		 */
		@Nullable
		private QueueingModel.TrafficRegime getTrafficRegime(PbEnabledEciDriveDataProvider inDataProvider) {

			if (_trafficRegime==null) {
				IParallelBufferConfig pbConfig = getPbConfig();
				if (pbConfig != null) {
					ParallelBufferRangeType type = getRangeType();
					List<String> blocks = inDataProvider.getPbRangeBlockedSlotNames(this);
					// This occupancy is queried fresh with blocked slots excluded, separate from
					// the cached value. Blocked slots are therefore subtracted once, through
					// blocks.
					int remainder = getRangeSize() - inDataProvider.getPbRangeOccupancy(PbEnabledEciDriveDataProvider.getPbRangeKeys(getBlockGkey(), getStartIndex(), getEndIndex()), true) - blocks.size();
					Integer minThreshold = null;
					QueueingModel.TrafficRegime identifiedRegime = null;
					for (QueueingModel.TrafficRegime regime : QueueingModel.TrafficRegime.values()) {
						int threshold = pbConfig.getOccupancyLevelThreshold(type, regime);
						// The strict less-than keeps the earlier regime in declaration order when
						// two thresholds are equal.
						if (threshold >= remainder && (identifiedRegime==null || threshold<minThreshold) ) {
							identifiedRegime = regime;
							minThreshold = threshold;
						}
					}
					_trafficRegime = identifiedRegime;
				}
			}
			return _trafficRegime;
		}
	}


	/**
	 * Looks up the waterside drive time between two ECI names. isBlocked passes the same name for
	 * both ends to test a slot.
	 */
	private static double getWatersideDriveDataFromCache(@NotNull String inFrom, @NotNull String inTo) {
		return DriveTimeCacheAccessor.getWatersideDriveTime( getYardKey(), inFrom, inTo );
	}


	/**
	 * The record for one QC and work queue pair. Any non-map cache value gives null.
	 */
	@Nullable
	protected Map<String,Object> getQuaysideDriveDataFromCache(@NotNull String inFrom, @NotNull String inTo) {
		Object result = DriveTimeCacheAccessor.getQuaysideDriveDataFromCache(getYardKey(), inFrom, inTo);
		if (result instanceof Map) {
			return (Map<String,Object>)result;
		}
		return null;
	}


	/**
	 * The record stored under one compound key in the whole quayside map. Any non-map value gives
	 * null.
	 */
	@Nullable
	protected Map<String,Object> getQuaysideDriveDataFromCache(@NotNull String inWpName) {
		Map<String,Object> quaysideData = getQuaysideDriveDataFromCache();
		Object record = quaysideData.get(inWpName);
		if (record instanceof Map) {
			return (Map<String,Object>)record;
		}
		return null;
	}


	@SuppressWarnings({"unchecked", "cast"})
	protected Map<String,Object> getQuaysideDriveDataFromCache() {

		return DriveTimeCacheAccessor.getQuaysideDriveDataMap( getYardKey() );
	}


	/**
	 * Logs and returns null for a null waypoint instead of throwing.
	 */
	@Nullable
	private static String getWaypointEciName(@Nullable EciDecoratedBinBackedWaypoint inWaypoint) {
		if (inWaypoint == null) {
			LOGGER.error("inWaypoint is null");
			return null;
		}
		return inWaypoint.getEciName();
	}



	private static int getMax(int inValue1, int inValue2) {
		return Math.max(inValue1, inValue2);
	}


	private static int getMin(int inValue1, int inValue2) {
		return Math.min(inValue1, inValue2);
	}


	/**
	 * Sums three parts: the average of the origin queue's exit buffer times, the buffer-to-buffer
	 * waterside time, and the average of the destination's entry buffer times. Example: exit times
	 * 20 and 30 give 25, and entry times 10 and 14 give 12. Ranges in different blocks with
	 * start-to-start 40 and end-to-end 50 give 45, for a total of 82. Any missing queue, record,
	 * buffer or time gives 1E8.
	 */
	private double getQcToQcDriveTime( IAhtWaypoint inWpOrig, IAhtWaypoint inWpDest ) {

		QcWorkQueueAhtWaypoint origQcWp = (QcWorkQueueAhtWaypoint) inWpOrig;
		QcWorkQueueAhtWaypoint destQcWp = (QcWorkQueueAhtWaypoint) inWpDest;
		String origWorkQueueName = origQcWp.getWqName();
		if ( origWorkQueueName == null ) {
			LOGGER.error("QC waypoint " + origQcWp.getNameKey() + " does not have work queue assigned");
			return MIN_INVALID_ECI_DRIVE_TIME;
		}
		String destWorkQueueName = destQcWp.getWqName();
		if ( destWorkQueueName == null ) {
			LOGGER.error( "QC waypoint " + destQcWp.getNameKey() + " does not have work queue assigned");
			return MIN_INVALID_ECI_DRIVE_TIME;
		}
		Map<String,Object> origDriveDataMap = getQuaysideDriveDataFromCache(origQcWp.getQcName(), origWorkQueueName);
		if (origDriveDataMap == null) {
			LOGGER.warn("cache ops - no data in the cache for " + origQcWp.getNameKey());
			return MIN_INVALID_ECI_DRIVE_TIME;
		}
		Map<String,Object> destDriveDataMap = getQuaysideDriveDataFromCache(destQcWp.getQcName(), destWorkQueueName);
		if (destDriveDataMap == null) {
			LOGGER.warn("cache ops - no data in the cache for " + destQcWp.getNameKey());
			return MIN_INVALID_ECI_DRIVE_TIME;
		}
		BinBackedAhtWaypoint origStartSection = getParallelBufferWaypoint(origDriveDataMap, "WQBS_EXITBUFFERSTART");
		BinBackedAhtWaypoint origEndSection = getParallelBufferWaypoint(origDriveDataMap, "WQBS_EXITBUFFEREND");
		BinBackedAhtWaypoint destStartSection = getParallelBufferWaypoint(destDriveDataMap, "WQBS_ENTRYBUFFERSTART");
		BinBackedAhtWaypoint destEndSection = getParallelBufferWaypoint(destDriveDataMap, "WQBS_ENTRYBUFFEREND");
		if (origStartSection == null || origEndSection == null || destStartSection == null || destEndSection == null) {
			LOGGER.error("could not get yard section for one of parallel buffers");
			return MIN_INVALID_ECI_DRIVE_TIME;
		} else {
			boolean areInTheSameBlock = origStartSection.getBlockKey().equals(destStartSection.getBlockKey());
			int origStartIndex = origStartSection.getSectionIndex().intValue();
			int origEndIndex = origEndSection.getSectionIndex().intValue();
			int destStartIndex = destStartSection.getSectionIndex().intValue();
			int destEndIndex = destEndSection.getSectionIndex().intValue();
			int origMaxIndex = getMax(origStartIndex, origEndIndex);
			int origMinIndex = getMin(origStartIndex, origEndIndex);
			int destMaxIndex = getMax(destStartIndex, destEndIndex);
			int destMinIndex = getMin(destStartIndex, destEndIndex);
			double pBToPbDriveTime = 0.0;
			// The buffer-to-buffer time stays 0 when both ranges are in the same block and their
			// rows overlap. Example: exit 3..6 and entry 5..9 overlap, so there is no waterside
			// leg.
			if (!areInTheSameBlock || origMinIndex > destMaxIndex || destMinIndex > origMaxIndex) {
				pBToPbDriveTime = (getWatersideDriveTime(origStartSection, destStartSection)
						+ getWatersideDriveTime(origEndSection, destEndSection)) / 2;
			}
			// An invalid time is returned unchanged, so callers see the value that failed.
			if (!isValidDriveTimeValue(pBToPbDriveTime)) {
				LOGGER.warn("No feasible AGV route between " + origQcWp + " and " + destQcWp);
				return pBToPbDriveTime;
			}

			Integer origStartTime = EciMessageAccessor.getEciMessageFieldValue(Integer.class, origDriveDataMap, "WQBS_EXITBUFFERSTARTTIME");
			Integer origEndTime = EciMessageAccessor.getEciMessageFieldValue(Integer.class, origDriveDataMap, "WQBS_EXITBUFFERENDTIME");
			Integer destStartTime = EciMessageAccessor.getEciMessageFieldValue(Integer.class, destDriveDataMap, "WQBS_ENTRYBUFFERSTARTTIME");
			Integer destEndTime = EciMessageAccessor.getEciMessageFieldValue(Integer.class, destDriveDataMap, "WQBS_ENTRYBUFFERENDTIME");
			if (origStartTime == null || origEndTime == null || destStartTime == null || destEndTime == null) {
				LOGGER.error("could not get parallel buffer drive times");
				return MIN_INVALID_ECI_DRIVE_TIME;
			}

			// Dividing by 2.0 avoids integer division, so 15 and 20 give 17.5 rather than 17.
			double origExitTime = (origStartTime + origEndTime) / 2.0;
			if (!isValidDriveTimeValue(origExitTime)) {
				LOGGER.warn("No feasible AGV route to exit " + origQcWp);
				return origExitTime;
			}
			double destEntryTime = (destStartTime + destEndTime) / 2.0;
			if (!isValidDriveTimeValue(destEntryTime)) {
				LOGGER.warn("No feasible AGV route to approach " + destQcWp);
				return destEntryTime;
			}

			Double qcToQcTime = origExitTime + pBToPbDriveTime + destEntryTime;
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("qcToQcTime is " + qcToQcTime);
			}
			return qcToQcTime;
		}
	}




	/**
	 * Exactly one end is a QC. A QC destination uses its entry buffer fields, and a QC origin uses
	 * its exit fields. The result is the average QC-to-buffer time plus the time between the other
	 * waypoint and the chosen buffer end. That second part is 0 when the other waypoint is a
	 * buffer slot inside the range.
	 */
	private double getQuaysideDriveTime(IAhtWaypoint inWpOrig, IAhtWaypoint inWpDest) {
		IAhtWaypoint tmpQcWaypoint;
		IAhtWaypoint theOtherWaypoint;
		if (AhtWaypointTypeEnum.QUAY_CRANE == inWpOrig.getAgvWaypointType()) {
			tmpQcWaypoint = inWpOrig;
			theOtherWaypoint = inWpDest;
		} else {
			tmpQcWaypoint = inWpDest;
			theOtherWaypoint = inWpOrig;
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("QC waypoint is " + tmpQcWaypoint.getNameKey());
			LOGGER.trace("the other waypoint is " + theOtherWaypoint.getNameKey());
		}
		QcWorkQueueAhtWaypoint theQcWaypoint = (QcWorkQueueAhtWaypoint)tmpQcWaypoint;
		String workQueueName = theQcWaypoint.getWqName();
		if (workQueueName == null) {
			LOGGER.error("QC waypoint does not have work queue assigned");
			return MIN_INVALID_ECI_DRIVE_TIME;
		}
		Map<String,Object> driveTimeDataMap = getQuaysideDriveDataFromCache(theQcWaypoint.getQcName(), workQueueName);
		if (driveTimeDataMap == null) {
			LOGGER.warn("cache ops - no data in the cache for " + theQcWaypoint.getNameKey());
			return MIN_INVALID_ECI_DRIVE_TIME;
		} else {
			// Reference comparison. This is true only when the QC was the destination argument,
			// meaning the trip enters the QC's buffer.
			boolean needEntryBuffers = tmpQcWaypoint == inWpDest;
			String pbStartFieldName, pbEndFieldName, pbStartTimeFieldName, pbEndTimeFieldName;
			if (needEntryBuffers) {
				pbStartFieldName = "WQBS_ENTRYBUFFERSTART";
				pbEndFieldName = "WQBS_ENTRYBUFFEREND";
				pbStartTimeFieldName = "WQBS_ENTRYBUFFERSTARTTIME";
				pbEndTimeFieldName = "WQBS_ENTRYBUFFERENDTIME";
			} else {
				pbStartFieldName = "WQBS_EXITBUFFERSTART";
				pbEndFieldName = "WQBS_EXITBUFFEREND";
				pbStartTimeFieldName = "WQBS_EXITBUFFERSTARTTIME";
				pbEndTimeFieldName = "WQBS_EXITBUFFERENDTIME";
			}
			IAhtWaypoint startPbWaypoint = null;
			IAhtWaypoint endPbWaypoint = null;

			startPbWaypoint = getParallelBufferWaypoint(driveTimeDataMap, pbStartFieldName);
			endPbWaypoint = getParallelBufferWaypoint(driveTimeDataMap, pbEndFieldName);
			Integer pbStartTime = EciMessageAccessor.getEciMessageFieldValue(Integer.class, driveTimeDataMap, pbStartTimeFieldName);
			Integer pbEndTime = EciMessageAccessor.getEciMessageFieldValue(Integer.class, driveTimeDataMap, pbEndTimeFieldName);
			if (startPbWaypoint == null || endPbWaypoint == null || pbStartTime == null || pbEndTime == null) {
				LOGGER.error("could not get parallel buffer data");
				return MIN_INVALID_ECI_DRIVE_TIME;
			} else {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("pbStart is " + startPbWaypoint.getNameKey()
							+ ", pbEnd is " + endPbWaypoint.getNameKey()
							+ ", pbStartTime is " + pbStartTime
							+ ", pbEndTime is " + pbEndTime);
				}
				Double qcToPbTime = (pbStartTime + pbEndTime) / 2.0;
				if (!isValidDriveTimeValue(qcToPbTime)) {
					LOGGER.warn("No feasible AGV route to approach " + theQcWaypoint);
					return qcToPbTime;
				}

				// Picks the buffer end with the smaller time, unless one time is below 0. A
				// negative end time picks the start, and a negative start time picks the end.
				// Example: start 12 and end 9 pick the end. Equal times also pick the end.
				boolean shouldUseStartPbBuffer = (pbEndTime < MIN_VALID_DRIVE_TIME_INT) ? true :
						(pbStartTime < MIN_VALID_DRIVE_TIME_INT) ? false :
								(pbStartTime < pbEndTime);
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("qcToPbTime is " + qcToPbTime);
				}
				double pbToOtherDriveTime = MIN_INVALID_ECI_DRIVE_TIME;
				if (isWaypointInRange(startPbWaypoint, endPbWaypoint, theOtherWaypoint)) {
					pbToOtherDriveTime = 0;
				} else {
					pbToOtherDriveTime = getWatersideToPBRangeDriveTime(startPbWaypoint, endPbWaypoint, theOtherWaypoint, needEntryBuffers, shouldUseStartPbBuffer);
				}
				if (!isValidDriveTimeValue(pbToOtherDriveTime)) {
					LOGGER.warn("No feasible AGV route between " + theQcWaypoint + " and " + theOtherWaypoint);
					return pbToOtherDriveTime;
				}
				return qcToPbTime + pbToOtherDriveTime;
			}
		}
	}




	/**
	 * True only for a bin-backed QC_BUFFER waypoint whose section index lies between the two ends'
	 * indexes in either order. Blocks are not compared.
	 */
	private boolean isWaypointInRange(@Nullable IAhtWaypoint inPbStartWaypoint, @Nullable IAhtWaypoint inPbEndWaypoint, @NotNull IAhtWaypoint inWaypoint) {
		if (AhtWaypointTypeEnum.QC_BUFFER.equals(inWaypoint.getAgvWaypointType())) {
			if (inPbStartWaypoint instanceof BinBackedAhtWaypoint && inPbEndWaypoint instanceof BinBackedAhtWaypoint && inWaypoint instanceof BinBackedAhtWaypoint) {
				Long startIndex = ((BinBackedAhtWaypoint) inPbStartWaypoint).getSectionIndex();
				Long endIndex = ((BinBackedAhtWaypoint) inPbEndWaypoint).getSectionIndex();
				Long index = ((BinBackedAhtWaypoint) inWaypoint).getSectionIndex();
				if (startIndex != null && endIndex != null && index != null) {
					return index >= getMin(startIndex.intValue(), endIndex.intValue())
							&& index <= getMax(startIndex.intValue(), endIndex.intValue());
				}
			}
		}
		return false;
	}




	/**
	 * The direction follows the trip: entering goes from the other waypoint to the buffer end, and
	 * exiting goes from the buffer end to the other waypoint.
	 */
	private double getWatersideToPBRangeDriveTime(IAhtWaypoint inPbStartWaypoint, IAhtWaypoint inPbEndWaypoint, IAhtWaypoint inTheOtherWaypoint, boolean inNeedEntryBuffers, boolean inShouldUseStartPb) {

		double otherToPbTime;
		if (inNeedEntryBuffers) {
			if (inShouldUseStartPb) {
				otherToPbTime = getWatersideDriveTime(inTheOtherWaypoint, inPbStartWaypoint);
			} else {
				otherToPbTime = getWatersideDriveTime(inTheOtherWaypoint, inPbEndWaypoint);
			}
		} else {
			if (inShouldUseStartPb) {
				otherToPbTime = getWatersideDriveTime(inPbStartWaypoint, inTheOtherWaypoint);
			} else {
				otherToPbTime = getWatersideDriveTime(inPbEndWaypoint, inTheOtherWaypoint);
			}
		}
		return otherToPbTime;
	}



	/**
	 * When the base waterside time is invalidly high, both ends are known and the adapter flag is
	 * on, it asks for the closest available CLTP time. An invalidly low answer means a blocked
	 * route and returns -1.0. A valid answer replaces the base time. Otherwise the base time is
	 * kept.
	 */
	@Override
	protected double getWatersideDriveTime(@Nullable IAhtWaypoint inFromWaypoint, @Nullable IAhtWaypoint inToWaypoint) {

		double driveTime = super.getWatersideDriveTime(inFromWaypoint, inToWaypoint);
		if (isInvalidlyHighDtValue(driveTime) && inFromWaypoint!=null && inToWaypoint!=null && isUseClosestAvailableCltpEnabled()) {

			CodeTimer queryTimer = new CodeTimer(LOGGER, Level.DEBUG);
			double closestDriveTime = getClosestCltpDriveTimeValue(inFromWaypoint, inToWaypoint);
			queryTimer.report("getClosestCltpDriveTimeValue: Time to fetch the closest drive time");
			if (isInvalidlyLowDtValue(closestDriveTime)) {
				LOGGER.debug("Route between "+inFromWaypoint.getNameKey()+" and "+inToWaypoint.getNameKey()+" is currently blocked according to ECI records");
				return -1.0;
			} else if (!isInvalidlyHighDtValue(closestDriveTime)) {
				return closestDriveTime;
			}
		}
		return driveTime;
	}


	private static boolean isUseClosestAvailableCltpEnabled() {

		final IEciConfiguration eciConfig = EciConfigurationHelper.getEciConfiguration();
		String adapterId = getFirstApplicableEciAdapterIdForMetafieldTransformation();
		// Boolean.parseBoolean gives false for a missing property. With no applicable adapter, the
		// feature is off.
		return (adapterId!=null && Boolean.parseBoolean(eciConfig.adapterProperties(adapterId).getProperty("useClosestAvailableCltpDriveTime")) );
	}


	/**
	 * Routes a write to the quayside or waterside status writer by cache name. Any other cache
	 * name is ignored.
	 */
	@Override
	protected void putDriveDataToCache(String inFrom, String inTo, Object inData, String inCacheName) {
		if ("CONTROL:DRIVE_TIMES_QUAYSIDE".equals(inCacheName)) {
			DriveTimeCacheAccessor.getQuaysideDriveTimeStatusWriter(getYardKey()).putDriveTimeStatusEntry(inFrom, inTo, inData);
		}
		if ("CONTROL:DRIVE_TIMES_WATERSIDE".equals(inCacheName)) {
			DriveTimeCacheAccessor.getWatersideDriveTimeStatusWriter(getYardKey()).putDriveTimeStatusEntry(inFrom, inTo, inData);
		}
	}



	@Override
	protected Object getDriveDataFromCache(@NotNull String inFrom, @NotNull String inTo, @NotNull String inCacheName) {

		return DriveTimeCacheAccessor.getDriveDataFromCache( getYardKey(), inFrom, inTo, inCacheName );
	}



	/**
	 * Loads the named extension library through the thread's user context and returns its class
	 * instance if it implements IParallelBufferConfig. With no user context, it returns null
	 * without logging. The lookup runs on every call; getTrafficRegime calls it for each range
	 * state whose regime is still unset.
	 */
	@Nullable
	private static IParallelBufferConfig getPbConfig() {
		try {
			IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse> extensionService = (IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse>) PortalApplicationContext.getBean("extensionService");
			MessageCollector mc = MessageCollectorFactory.createMessageCollector();
			UserContext userContext = ContextHelper.getThreadUserContext();
			if (userContext==null) {
				return null;
			} else {
				IExtension extension = extensionService.findLibraryByName(userContext, mc, PB_CONFIG_LIBRARY);
				Object extensionClassInstance = null;
				if (extension != null) {
					IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");
					extensionClassInstance = extensionClassProvider.getExtensionClassInstance(extension);
				}
				if (extensionClassInstance instanceof IParallelBufferConfig) {
					return (IParallelBufferConfig) extensionClassInstance;
				}
			}
		} catch( BizViolation inBizViolation ) {
			LOGGER.error("Caught an exception: "+inBizViolation, inBizViolation);
		}
		LOGGER.error("Could not locate the parallel buffer model config extension["+PB_CONFIG_LIBRARY+"]");
		return null;
	}



	@NotNull
	public static List<String> getSupportedPbSlotMetafields() {
		// A read-only view; the range metafields are not included.
		return Collections.unmodifiableList(PB_SLOT_METAFIELDS_SUPPORTED);
	}



	/**
	 * Floor of 0.0, so the integer limit is 0.
	 */
	private static final int MIN_VALID_DRIVE_TIME_INT = (int) Math.floor(MIN_VALID_ECI_DRIVE_TIME);
	private final static Logger LOGGER = Logger.getLogger(PbEnabledEciDriveDataProvider.class);
	/**
	 * Only QC waypoints can use the ranges allocated to their work queue; every other type uses
	 * the nearby search.
	 */
	private final static Collection<AhtWaypointTypeEnum> WAYPOINT_TYPES_SUPPORTING_PB_ALLOCATION = Collections.singleton(AhtWaypointTypeEnum.QUAY_CRANE);
	/**
	 * Range types counted as active; UNALLOCATED and UNDEFINED are not.
	 */
	private final static Collection<ParallelBufferRangeType> RANGE_TYPES_SUPPORTING_PB_ALLOCATION = Arrays.asList(ParallelBufferRangeType.ENTRY, ParallelBufferRangeType.EXIT, ParallelBufferRangeType.SHARED);
	/**
	 * Together with the range list, this is the full set used when a caller passes no metafields.
	 * Any other requested name rejects the request.
	 */
	private final static List<String> PB_SLOT_METAFIELDS_SUPPORTED = Arrays.asList("KEY", "NAME", "ACTIVE_STATE", "AGV_NAME", "AGV_JOBSTEP", "DRIVE_WA_KEY");
	private final static List<String> PB_RANGE_METAFIELDS_SUPPORTED = Arrays.asList("RANGE_SIZE", "RANGE_OCCUPANCY", "RANGE_TYPE", "RANGE_TRAFFIC", "LAST_UPDATED", "QC_ID");
	/**
	 * Not in either supported list, so public callers cannot request it. Only the internal nearby
	 * search adds it to carry the derived range object.
	 */
	public final static String PBRECORD_RANGE_OBJECT = "PB_RECORD_RANGE_OBJECT";
	/**
	 * The four record fields naming buffer ends. The same strings key each QC waypoint's stored
	 * buffer names.
	 */
	public static final List<String> QUAYSIDE_RECORD_PB_METAFIELDS = Arrays.asList("WQBS_ENTRYBUFFERSTART","WQBS_ENTRYBUFFEREND","WQBS_EXITBUFFERSTART","WQBS_EXITBUFFEREND");
	private static final String PB_CONFIG_LIBRARY = "ParallelBufferModelConfig";
	/**
	 * Per yard key, the QC work-queue waypoints keyed by name key. The add and remove methods
	 * below keep them in step with the main waypoint map.
	 */
	private final ConcurrentHashMap<Serializable, ConcurrentHashMap<String, IAhtWaypoint>> _quaysideWaypointCache = new ConcurrentHashMap<Serializable, ConcurrentHashMap<String, IAhtWaypoint>>();


	/**
	 * Ranges without a QC name sort first. Ranges with QC and work queue names are ordered by the
	 * queue sequence of their QC waypoint. Anything else compares equal, and List.sort keeps such
	 * ranges in input order. Each comparison goes through getWaypoint, which can refresh or remove
	 * cached QC waypoints during the sort.
	 */
	private class ParallelBufferRangeStateComparator implements Comparator<ParallelBufferRangeState>{

		@Override
		public int compare(ParallelBufferRangeState inRange1, ParallelBufferRangeState inRange2) {
			String qcName1 = inRange1.getQcName();
			String qcName2 = inRange2.getQcName();
			String wqName1 = inRange1.getWqName();
			String wqName2 = inRange2.getWqName();
			// ranges without a QC name go first
			if (qcName1 == null) {
				return -1;
			}
			if (qcName2 == null) {
				return 1;
			}
			if (wqName1 == null || wqName2 == null) {
				return 0;
			}
			IAhtWaypoint waypoint1 = getWaypoint(DriveTimeCacheAccessor.getCompoundKey(qcName1, wqName1));
			IAhtWaypoint waypoint2 = getWaypoint(DriveTimeCacheAccessor.getCompoundKey(qcName2, wqName2));
			if (waypoint1 instanceof QcWorkQueueAhtWaypoint && waypoint2 instanceof QcWorkQueueAhtWaypoint){
				return Double.compare(((QcWorkQueueAhtWaypoint) waypoint1).getWqSeq(), ((QcWorkQueueAhtWaypoint) waypoint2).getWqSeq());
			}
			return 0;
		}
	}




	@Override
	protected void invalidateAdditionalWaypointCaches(@NotNull Serializable inYardKey) {
		// Drops the whole quayside map for the yard.
		if (_quaysideWaypointCache.containsKey(inYardKey)) {
			LOGGER.warn("invalidate quaysideCache for yard key = " + inYardKey + ", current cache size is " + _quaysideWaypointCache.size());
			_quaysideWaypointCache.remove(inYardKey);
		}
	}

	/**
	 * Removes the waypoint from the main map, and from the quayside map when it is a QC waypoint.
	 * Synchronizing on the provider keeps both maps changing together.
	 */
	@Override
	protected synchronized void removeWaypointFromWaypointCache(IAhtWaypoint inAgvWaypoint) {
		Serializable yardKey = getYardKey();
		Map<String, IAhtWaypoint> waypointCache = getWaypointMapForYardKey(yardKey);
		LOGGER.info("Removing cached waypoint: " + inAgvWaypoint);
		waypointCache.remove(inAgvWaypoint.getNameKey());
		if (AhtWaypointTypeEnum.QUAY_CRANE.equals(inAgvWaypoint.getAgvWaypointType())) {
			Map<String, IAhtWaypoint> quaysideWaypointCache = getQuaysideWaypointMapForYardKey(yardKey);
			quaysideWaypointCache.remove(inAgvWaypoint.getNameKey());
		}
	}

	/**
	 * Does nothing until the main cache for the yard is warm. QC waypoints also go into the
	 * quayside map.
	 */
	protected synchronized void addWaypointIntoCache(@NotNull IAhtWaypoint inWaypoint) {
		Serializable yardKey = getYardKey();
		if (isWaypointCacheWarm(yardKey)) {
			LOGGER.info("Caching new waypoint: " + inWaypoint);
			getWaypointMapForYardKey(yardKey).put(inWaypoint.getNameKey(), inWaypoint);
			if (AhtWaypointTypeEnum.QUAY_CRANE.equals(inWaypoint.getAgvWaypointType())) {
				getQuaysideWaypointMapForYardKey(yardKey).put(inWaypoint.getNameKey(), inWaypoint);
			}
		}
	}

	/**
	 * Resolves the work queue named in the record. A single match is taken; with several, the one
	 * whose crane short name equals the record's QC id is chosen. It builds a QC work-queue
	 * waypoint for that queue. If the queue is active with incomplete work instructions and each
	 * buffer ECI name resolves to a bin name, the waypoint is cached. Otherwise the waypoint under
	 * the QC/WQ compound key is removed.
	 */
	protected void refreshQuaysideWaypointCache(@NotNull Map<String, Object> inQuaysideRecord) {
		Che qc = null;
		QcWorkQueueAhtWaypoint qcAgvWaypoint = null;
		WorkQueue wq = null;
		AutoDbWqId autoDbWqId = AutoDbWqId.fromAutoDbName((String) inQuaysideRecord.get("WQBS_WORKQUEUE"));
		String qcId = (String) inQuaysideRecord.get("WQBS_QCID");
		if (autoDbWqId != null && qcId != null) {
			String n4WqName = autoDbWqId.getN4WqName();
			List<WorkQueue> wqs = WorkQueue.findWorkQueues(n4WqName);
			int wqsSize = (wqs == null || wqs.isEmpty()) ? 0 : wqs.size();
			if (wqsSize == 1) {
				wq = wqs.get(0);
			} else if (wqsSize >= 1) {
				for (WorkQueue currWq : wqs) {
					Che currWqQc = getControlFinder().findAssociatedCraneCheForPOW(currWq.getWqPowViaWorkShift());
					if (currWqQc != null && currWqQc.getCheShortName().equals(qcId)) {
						wq = currWq;
						break;
					}
				}
			} else {
				LOGGER.error("Could not resolve work queue entity for name: " + n4WqName);
			}
			if (wq != null) {
				qc = getControlFinder().findAssociatedCraneCheForPOW(wq.getWqPowViaWorkShift());
			}
			if (qc != null) {
				// wq is non-null here, because qc is set only after a work queue was found.
				qcAgvWaypoint = new QcWorkQueueAhtWaypoint(wq.getWqGkey(), wq.getWqName(), wq.getWqOrder().doubleValue(), qc.getCheGkey(), qc.getCheShortName());
			}
			if (qcAgvWaypoint != null && Boolean.TRUE.equals(wq.getActive()) && wq.hasIncompleteWorkInstructions()) {
				Map<Serializable, String> pbData = qcAgvWaypoint.getAssociatedParallelBufferRecordData();
				String eciAdapterId = getFirstApplicableEciAdapterIdForMetafieldTransformation();
				for (String pbMetafield : QUAYSIDE_RECORD_PB_METAFIELDS) {
					String pbEciName = (String) inQuaysideRecord.get(pbMetafield);
					String pbNameKey = null;
					// A missing ECI name stores a null name. A name that fails to resolve stops
					// the loop before this and later fields are stored, leaving the size check
					// below to decide.
					if (pbEciName != null) {
						pbNameKey = getBinNameFromEciPositionString(pbEciName, eciAdapterId);
						if (pbNameKey == null) {
							LOGGER.error("Could not resolve N4 bin name for ECI raw position[" + pbEciName + "], , associated with cached quayside drive record for work queue[" + autoDbWqId + "]");
							break;
						}
					}
					pbData.put(pbMetafield, pbNameKey);
				}
				if (QUAYSIDE_RECORD_PB_METAFIELDS.size() == pbData.size()) {
					addWaypointIntoCache(qcAgvWaypoint);
					return;
				}
			}
			LOGGER.info("Found cached quayside drive time record for invalid work queue[" + autoDbWqId + "], removing it...");
			String key = DriveTimeCacheAccessor.getCompoundKey(qcId, n4WqName);
			// The base lookup is used so this removal does not go through this class's
			// getWaypoint, which could call back into this refresh.
			removeWaypointFromCache(super.getWaypoint(key));
		} else {
			LOGGER.error("Null QC and/or WQ namekeys found in the quayside cache record: " + inQuaysideRecord);
		}
	}


	/**
	 * Loads the base waypoints first, then adds one QC_BUFFER waypoint for each section of each
	 * buffer block, skipping names already in the map.
	 */
	@Override
	protected void loadWaypoints(Serializable inYardKey, Map<String, IAhtWaypoint> inAgvWaypointMap) {
		YardBinModel yardBinModel = getYardBinModel(inYardKey);
		String eciAdapterId = getFirstApplicableEciAdapterIdForMetafieldTransformation();
		super.loadWaypoints(inYardKey, inAgvWaypointMap);

		final List<StackBlock> parallelBuffersBlocks = StackBlock.findParallelBuffersBlocks(yardBinModel);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("AGV_WP_CACHE: PB Blocks for yardBinModel: " + yardBinModel + " are " + parallelBuffersBlocks);
		}
		for (StackBlock parallelBuffersBlock : parallelBuffersBlocks) {
			final List<YardSection> parallelBuffers = YardSection.findAllYardSectionsFromBlockGkey(parallelBuffersBlock.getPrimaryKey());
			for (YardSection parallelBuffer : parallelBuffers) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("AGV_WP_CACHE: Creating PB Waypoint for: " + parallelBuffer.getAbnName());
				}
				createPbWaypoint(parallelBuffer, inAgvWaypointMap, eciAdapterId);
			}
		}
	}

	/**
	 * Converts a raw ECI position to an N4 bin name, using the applicable adapter's extension and
	 * then the common ECI position adapter. The thread's message collector is swapped for a fresh
	 * one during each attempt and restored afterwards, so conversion errors stay off the caller's
	 * collector. Null input, or a position with no slot, gives null.
	 */
	@Nullable
	private static String getBinNameFromEciPositionString(String inEciPositionString, @Nullable  String inEciAdapterId) {
		if(inEciPositionString==null) {
			return null;
		}

		MetafieldId locPositionMetafieldId = EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION;
		// create input value object with the eci position string
		ValueObject valueSource = new ValueObject(null);
		valueSource.setFieldValue(locPositionMetafieldId, inEciPositionString);
		Object transformationResult = null;

		// don't push errors to the thread's message collector if the extension fails
		MessageCollector mc = TransactionParms.getBoundParms().getMessageCollector();
		if (inEciAdapterId!=null) {
			//Try running the service extension rule for this ECI adapter
			try {
				TransactionParms.getBoundParms().setMessageCollector(MessageCollectorFactory.createMessageCollector());

				//transform from eci to n4 using the eci adapter argument
				transformationResult = EciExtensionUtils.transformEciToN4(inEciAdapterId, locPositionMetafieldId, valueSource);
				//Make sure the result is properly converted
				if (transformationResult instanceof ValueObject) {
					ValueObject valueObject = (ValueObject) transformationResult;
					EciPosition eciPosition = (EciPosition) valueObject.getFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION);
					String posSlot = eciPosition != null ? eciPosition.getLocPosition().getPosSlot() : null;
					//restore the thread's message collector
					TransactionParms.getBoundParms().setMessageCollector(mc);
					//return position is null if no slot was resolved
					return posSlot !=null ? LocPosition.getBinNameFromSlotName(posSlot) : null;
				}
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Caught exception while trying to transform ECI string = " + inEciPositionString + " using enabled adapter = " + inEciAdapterId + ", " + e);
				}
			}
		}

		//Fall back on the default ECI position adapter
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Falling back on default ECI to N4 position adapter to transform ECI position = " + inEciPositionString);
		}
		// don't push errors to the thread's message collector if the adapter fails
		TransactionParms.getBoundParms().setMessageCollector(MessageCollectorFactory.createMessageCollector());
		IEciPositionAdapter adapter = new CommonEciPositionAdapter(ContextHelper.getThreadUserContext(), inEciPositionString);
		String posSlot = adapter.getLocSlot();
		if (posSlot == null) {
			if (LOGGER.isDebugEnabled()){
				LOGGER.debug(String.format("WARNING: failure resolving N4 bin name for(%s)", inEciPositionString));
			}
		}
		//restore the thread's message collector
		TransactionParms.getBoundParms().setMessageCollector(mc);
		//return position is null if no slot was resolved
		return posSlot !=null ? LocPosition.getBinNameFromSlotName(posSlot) : null;
	}

	/**
	 * Only sections without a waypoint of that name are added; the new waypoint goes through
	 * convertAndAddToMap with the adapter id.
	 */
	private static void createPbWaypoint(@NotNull YardSection inParallelBuffer, @NotNull Map<String, IAhtWaypoint> inAgvWaypointMap, @Nullable String inEciAdapterId) {
		if (!inAgvWaypointMap.containsKey(inParallelBuffer.getAbnName())) {
			IAhtWaypoint myNewWaypoint = AgvModelHelper.createAgvWaypoint(inParallelBuffer, AhtWaypointTypeEnum.QC_BUFFER, null, null, null);
			convertAndAddToMap(myNewWaypoint, inAgvWaypointMap, inEciAdapterId);
		}
	}

	/**
	 * Resolves a buffer end through the names stored on the record's QC waypoint, not from the
	 * record's raw ECI values. A field id outside the four buffer fields, a missing queue or QC
	 * name, or a missing or non-bin-backed waypoint gives null.
	 */
	@Nullable
	private BinBackedAhtWaypoint getParallelBufferWaypoint(@NotNull Map<String, Object> inDriveDataMap, @NotNull String inQuaySideRecordPBMetafiledId) {
		if (!QUAYSIDE_RECORD_PB_METAFIELDS.contains(inQuaySideRecordPBMetafiledId)) {
			return null;
		}
		AutoDbWqId autoDbWqId = AutoDbWqId.fromAutoDbName((String) inDriveDataMap.get("WQBS_WORKQUEUE"));
		String n4QueueName = autoDbWqId.getN4WqName();
		String qcName = (String) inDriveDataMap.get("WQBS_QCID");
		if (n4QueueName == null || qcName == null) {
			return null;
		}
		// Going through getWaypoint validates the QC waypoint against its record first, and may
		// rebuild it.
		IAhtWaypoint qcWaypoint = getWaypoint(DriveTimeCacheAccessor.getCompoundKey(qcName, n4QueueName));
		if (qcWaypoint != null && qcWaypoint instanceof QcWorkQueueAhtWaypoint) {
			QcWorkQueueAhtWaypoint qcAgvWaypoint = (QcWorkQueueAhtWaypoint) qcWaypoint;
			String pbNameKey = qcAgvWaypoint.getAssociatedParallelBufferRecordData().get(inQuaySideRecordPBMetafiledId);
			if (pbNameKey != null) {
				IAhtWaypoint pbWaypoint = getWaypoint(pbNameKey);
				if (pbWaypoint instanceof BinBackedAhtWaypoint) {
					return (BinBackedAhtWaypoint) pbWaypoint;
				}
			}
		}
		return null;
	}

	/**
	 * Calls getWaypoint on each key first, so stale entries are refreshed or removed before the
	 * view is returned. ConcurrentHashMap iteration tolerates those removals. The result is a
	 * read-only live view, so later cache changes show through it.
	 */
	@NotNull
	public Map<String, IAhtWaypoint> getCachedQuaysideWaypoints() {
		ConcurrentHashMap<String, IAhtWaypoint> cache = _quaysideWaypointCache.get(getYardKey());
		if (cache!=null) {
			//Refresh each cached waypoint through getWaypoint before wrapping
			for (String key : cache.keySet()) {
				getWaypoint(key);
			}
			return Collections.unmodifiableMap(cache);
		}
		return Collections.emptyMap();
	}


	/**
	 * Creates the yard's map on first use. Synchronizing prevents two callers from each installing
	 * a separate map.
	 */
	protected synchronized Map<String,IAhtWaypoint> getQuaysideWaypointMapForYardKey(@NotNull Serializable inYardKey) {
		final ConcurrentHashMap<String,IAhtWaypoint> agvWaypointMap;
		if (_quaysideWaypointCache.containsKey(inYardKey)) {
			agvWaypointMap = _quaysideWaypointCache.get(inYardKey);
		} else {
			agvWaypointMap = new ConcurrentHashMap<String,IAhtWaypoint>();
			_quaysideWaypointCache.put(inYardKey, agvWaypointMap);
		}
		return agvWaypointMap;
	}

	/**
	 * Returns -1.0, the blocked marker used by getWatersideDriveTime, when either end slot
	 * isBlocked. Otherwise it delegates to the calculator bean with the current yard key.
	 */
	public double getClosestCltpDriveTimeValue(@NotNull IAhtWaypoint inOrigWp, @NotNull IAhtWaypoint inDestWp) {
		if (!isBlocked(inOrigWp.getNameKey()) && !isBlocked(inDestWp.getNameKey())) {
			final ClosestCltpDriveTimeCalculator closestCltpDtCalculator = (ClosestCltpDriveTimeCalculator) Roastery.getBean("closestCltpDriveTimeCalculator");
			return closestCltpDtCalculator.getClosestCltpDriveTime(inOrigWp, inDestWp, getYardKey());
		} else {
			return -1.0;
		}
	}
}
