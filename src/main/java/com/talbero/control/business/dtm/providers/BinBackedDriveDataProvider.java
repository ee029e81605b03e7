/*
 * Supplies AGV drive distances between yard waypoints built from transfer zone bins, bollards and
 * parallel buffer sections. It reads them from a per-yard cache that is filled from the yard graph
 * path matrix. loadWaypoints builds a yard's waypoint map and then computes the distances between
 * its waypoints. getDriveData converts the incoming waypoints, adding unseen valid ones to a warm
 * cache, and reads or computes the distance through getOrPutDistance. The distance and waypoint
 * caches are both keyed by yard key, and invalidate drops both for a yard and can trigger a reload
 * at once.
 */
package com.talbero.control.business.dtm.providers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.BollardBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.VertexWaypoint;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.spatial.business.api.IGraphPathMatrix;
import com.talbero.spatial.business.api.IGraphPathMatrixManager;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides drive distances between AGV DTM waypoints backed by transfer zone bins, bollards and parallel buffers.
 * Distances are taken from the yard graph path matrix and cached per yard.
 */
public class BinBackedDriveDataProvider extends AbstractDriveDataProvider {

	public static final String BEAN_ID = "binBackedDriveDataProvider";

	//Per-yard cache of distances, keyed by the compound key of the origin and destination waypoint names.
	private final Map<Serializable, Map<String, Number>> _distanceCache = new HashMap<Serializable, Map<String, Number>>();

	private static final String DISTANCE_CACHE_NAME = "DISTANCE_CACHE";

	/**
	 * Starting value of getDriveData's result; both branches there overwrite it.
	 */
	private static final double MIN_VALID_DISTANCE = 0.0;

	private static final Logger LOGGER = Logger.getLogger(BinBackedDriveDataProvider.class);

	/**
	 * Only VertexWaypoint instances of these four types pass
	 * isValidWaypointForDistanceCalculation, so any other type is never cached or measured and
	 * gets the 1E08 fallback distance.
	 */
	private static final List<AhtWaypointTypeEnum> CACHED_WAYPOINT_TYPES = Arrays.asList(AhtWaypointTypeEnum.BOLLARD, AhtWaypointTypeEnum.YARD_TZ,
			AhtWaypointTypeEnum.RAIL_TZ, AhtWaypointTypeEnum.QC_BUFFER);

	private static final String ENCOUNTERED_INVALID_WAYPOINT = "Encountered invalid waypoint for distance calculations while refreshing drive time manager cache: ";

	@Override
	public double getDriveData(IAhtWaypoint inWpOrig, IAhtWaypoint inWpDest, CheJobStepStateEnum inJobStepState, Date inTimeAtOrig, Date inTimeAtDest) throws BizViolation {
		double retVal = MIN_VALID_DISTANCE;
		Serializable yardKey = getYardKey();
		// Both endpoints are mapped onto cached waypoints; a null for either means no distance can
		// be looked up.
		IAhtWaypoint dtmWpOrig = findWaypointForDriveDistance(yardKey, inWpOrig);
		IAhtWaypoint dtmWpDest = findWaypointForDriveDistance(yardKey, inWpDest);
		if (dtmWpOrig != null && dtmWpDest != null) {
			retVal = getOrPutDistance(yardKey, dtmWpOrig, dtmWpDest, null, true);
		} else {
			LOGGER.error("getDriveData: Could not derive the origin or destination waypoints for distance calculations from incoming waypoints. " +
					"Incoming waypoints [origin waypoint=" + inWpOrig + ", destination waypoint=" + inWpDest + "]");
			// Unresolvable endpoints yield the same 1E08 fallback that getOrPutDistance uses, so
			// callers see a very large distance instead of an exception.
			retVal = 1E08;
		}
		return retVal;
	}

	private static String getCompoundKey(String inFirstKey, String inSecondKey) {
		// Each name is left-padded with '0' to seven characters and the two are joined, e.g. "A12"
		// and "B3" give "0000A1200000B3"; leftPad keeps names longer than seven characters whole.
		final int nameSize = 7;
		return StringUtils.leftPad(inFirstKey,nameSize,"0")+StringUtils.leftPad(inSecondKey,nameSize,"0");
	}

	@Override
	public synchronized void invalidate(@NotNull Serializable inYardKey, boolean inWaitForRebuild) {
		// Both the distance and the waypoint caches of this yard are dropped, so the next lookup
		// starts from an empty yard map.
		if (_distanceCache.containsKey(inYardKey)) {
			LOGGER.warn("invalidate distance cache for yard key = " + inYardKey + ", current cache size is " + _distanceCache.size());
			_distanceCache.remove(inYardKey);
		}
		if (_waypointCache.containsKey(inYardKey)) {
			LOGGER.warn("invalidate waypointCache for yard key = " + inYardKey + ", current cache size is " + _waypointCache.size());
			_waypointCache.remove(inYardKey);
		}
		if (inWaitForRebuild) {
			LOGGER.warn("Repopulating the DTM cache for yard key[" + inYardKey +"] ....");
			// The reload runs inside this synchronized method, so other threads' synchronized
			// cache calls wait until it returns.
			loadWaypointsForYardIfNeeded(inYardKey);
			LOGGER.info("DTM cache is fully populated for yard key[" + inYardKey + "], current waypoint cache size is " + _waypointCache.size() + ", current distance cache size is " + _distanceCache.size());
		}
	}

	private Map getYardCacheMap(Serializable inYardKey) {
		Map yardCacheMap;
		// A yard seen for the first time gets an empty map registered, so reads allocate the yard
		// entry too; null comes back only if a null value was stored for the key.
		if (_distanceCache.containsKey(inYardKey)) {
			yardCacheMap = _distanceCache.get(inYardKey);
		} else {
			yardCacheMap = new HashMap<>();
			_distanceCache.put(inYardKey, yardCacheMap);
		}
		if (yardCacheMap == null) {
			LOGGER.error("could not get yard cache map for yard key " + inYardKey);
		}
		return yardCacheMap;
	}

	@Override
	protected synchronized void putDriveDataToCache(String inFrom, String inTo, Object inData, String inCacheName) {
		putDriveDataToCache(getYardKey(), inFrom, inTo, inData, inCacheName);
	}

	private synchronized void putDriveDataToCache(Serializable inYardKey, String inFrom, String inTo, Object inData, String inCacheName) {
		Map yardCacheMap = getYardCacheMap(inYardKey);
		if (yardCacheMap != null) {
			// The compound key makes each entry directional: A to B and B to A are stored
			// separately.
			String hashKey = getCompoundKey(inFrom, inTo);
			yardCacheMap.put(hashKey, inData);
		}
	}

	@Override
	protected synchronized Object getDriveDataFromCache(String inFrom, String inTo, String inCacheName) {
		return getDriveDataFromCache(getYardKey(), inFrom, inTo, inCacheName);
	}

	private synchronized Object getDriveDataFromCache(Serializable inYardKey, String inFrom, String inTo, String inCacheName) {
		Map yardCacheMap = getYardCacheMap(inYardKey);
		if (yardCacheMap == null) {
			return null;
		} else {
			// A missing key returns null, which getOrPutDistance treats as a distance not computed
			// yet.
			return yardCacheMap.get(getCompoundKey(inFrom, inTo));
		}
	}

	/**
	 * Returns the sum of the cantilever distances of the origin and destination waypoints.
	 */
	public double getCantileverDriveDistance(@NotNull IAhtWaypoint inOrig, @NotNull IAhtWaypoint inDest) throws BizViolation {
		double result = 0d;
		// The origin is measured to its egress vertex and the destination to its ingress vertex;
		// non-cantilever waypoints add 0.
		result += getCantileverDistanceForWaypoint(inOrig, true);
		result += getCantileverDistanceForWaypoint(inDest, false);
		return result;
	}

	private static void createBollardWaypoint(@NotNull BerthMarker inBollard, Map<String, IAhtWaypoint> inAgvWaypointMap) {

		// An entry already stored under the bollard's name is left in place and no new waypoint is
		// built.
		if (null != inAgvWaypointMap.get(inBollard.getBhmName())) {
			return;
		}

		IAhtWaypoint myWaypoint = new BollardBackedAhtWaypoint(inBollard);
		if (isValidWaypointForDistanceCalculation(myWaypoint)) {
			// Distances run from an origin's egress vertex to a destination's ingress vertex, so a
			// waypoint lacking either one is left out of the map.
			if (((VertexWaypoint) myWaypoint).getIngressVertexGkey() == null || ((VertexWaypoint) myWaypoint).getEgressVertexGkey() == null) {
				LOGGER.warn(ENCOUNTERED_INVALID_WAYPOINT + myWaypoint);
				return;
			}
			inAgvWaypointMap.put(myWaypoint.getNameKey(), myWaypoint);
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("DTM cached: " + myWaypoint);
			}
		} else {
			LOGGER.warn(ENCOUNTERED_INVALID_WAYPOINT + myWaypoint);
		}
	}

	private static IAhtWaypoint createPbWaypoint(@NotNull YardSection inParallelBuffer, @NotNull Map<String, IAhtWaypoint> inAgvWaypointMap) {
		IAhtWaypoint myWaypoint = inAgvWaypointMap.get(inParallelBuffer.getAbnName());
		// An existing waypoint is returned as is; otherwise a QC_BUFFER waypoint is built and
		// returned even when it fails the checks below and is not stored.
		if (null != inAgvWaypointMap.get(inParallelBuffer.getAbnName())) {
			return myWaypoint;
		}
		myWaypoint = AgvModelHelper.createAgvWaypoint(inParallelBuffer, AhtWaypointTypeEnum.QC_BUFFER, null, null, null);
		if (isValidWaypointForDistanceCalculation(myWaypoint)) {
			VertexWaypoint vWaypoint = (VertexWaypoint) myWaypoint;
			if (vWaypoint.getIngressVertexGkey() == null || vWaypoint.getEgressVertexGkey() == null) {
				LOGGER.warn(ENCOUNTERED_INVALID_WAYPOINT + myWaypoint);
			} else {
				inAgvWaypointMap.put(myWaypoint.getNameKey(), myWaypoint);
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("DDP cached: " + myWaypoint);
				}
			}
		} else {
			LOGGER.warn(ENCOUNTERED_INVALID_WAYPOINT + myWaypoint);
		}
		return myWaypoint;
	}

	private static void createTzWaypoint(@NotNull TransferZoneAssociation inTza, @NotNull Map<String, IAhtWaypoint> inAgvWaypointMap) {
		AbstractBin tzBin = inTza.getTzaTransferZoneBin();
		// Associations without a transfer zone bin produce no waypoint.
		if (tzBin == null) {
			return;
		}
		IAhtWaypoint myWaypoint = inAgvWaypointMap.get(tzBin.getAbnName());
		if (null == myWaypoint) {
			myWaypoint = AgvModelHelper.createAgvWaypoint(tzBin, null, inTza, null, null);
			if (isValidWaypointForDistanceCalculation(myWaypoint)) {
				if (((VertexWaypoint) myWaypoint).getIngressVertexGkey() == null || ((VertexWaypoint) myWaypoint).getEgressVertexGkey() == null) {
					// Unlike the bollard and buffer cases, rejected transfer zone waypoints are
					// logged only at debug level.
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(ENCOUNTERED_INVALID_WAYPOINT + myWaypoint);
					}
					return;
				}
				inAgvWaypointMap.put(myWaypoint.getNameKey(), myWaypoint);
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("DTM cached: " + myWaypoint);
				}
			} else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(ENCOUNTERED_INVALID_WAYPOINT + myWaypoint);
				}
			}
		}
	}

	/**
	 * Converts the waypoint using the cache; a valid waypoint missing from the cache is added to it first.
	 */
	@Nullable
	private IAhtWaypoint findWaypointForDriveDistance(@NotNull Serializable inYardKey, @NotNull IAhtWaypoint inWaypoint) {
		IAhtWaypoint retVal = inWaypoint.convertToCoordSystem(this);
		//Not converted: add a valid waypoint with an ingress vertex to the cache and convert again.
		if (retVal == null && isValidWaypointForDistanceCalculation(inWaypoint)) {
			Serializable ingressVertGkey = ((VertexWaypoint) inWaypoint).getIngressVertexGkey();
			if (ingressVertGkey != null) {
				addWaypointIntoCache(inWaypoint);
				// addWaypointIntoCache adds nothing when the yard's waypoint cache is cold or
				// already holds the name, so this second conversion runs against unchanged caches
				// in those cases.
				retVal = inWaypoint.convertToCoordSystem(this);
			}
		}
		return retVal;
	}

	private double getOrPutDistance(Serializable inYardKey, IAhtWaypoint inOrig, IAhtWaypoint inDest, IGraphPathMatrix inGraphPathMatrix, boolean inWarnIfNoDataInCache) {

		// Guards run in order: a null endpoint or one outside CACHED_WAYPOINT_TYPES yields the
		// 1E08 fallback, and equal name keys yield 0 without touching the cache.
		if (null == inOrig || null == inDest) {
			LOGGER.error("inOrig or inDest is null");
			return 1E08;
		} else if (!isValidWaypointForDistanceCalculation(inOrig) || !isValidWaypointForDistanceCalculation(inDest)) {
			return 1E08;
		} else if (inOrig.getNameKey().equals(inDest.getNameKey())) {
			return 0d;
		}

		double distance = 1E08;
		Number distanceEntry = (Number) getDriveDataFromCache(inYardKey, inOrig.getNameKey(), inDest.getNameKey(), DISTANCE_CACHE_NAME);
		if (distanceEntry != null) {
			distance = distanceEntry.doubleValue();
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("getOrPutDistance: found entry in cache from " + inOrig.getNameKey() + " to " + inDest.getNameKey() + ", distance " + distance);
			}
		}

		// An entry whose integer part is 0 or less counts as missing and is recomputed. For
		// example, a cached 0.6 has intValue 0 and is looked up in the matrix again on each call;
		// negative values are treated the same way.
		if (distanceEntry == null || distanceEntry.intValue() <= 0) {
			// The matrix is fetched only when needed; loadDistanceMatrixForSelectedWaypoints
			// passes one matrix in and reuses it for every pair.
			if (inGraphPathMatrix == null) {
				inGraphPathMatrix = getGraphPathMatrix(inYardKey);
			}
			// The path runs from the origin's egress vertex to the destination's ingress vertex. A
			// missing vertex passes that waypoint to invalidate and returns the fallback without
			// caching anything.
			Serializable fromVertexGkey = ((VertexWaypoint) inOrig).getEgressVertexGkey();
			if (fromVertexGkey == null) {
				LOGGER.warn("could not resolve yard graph vertex for waypoint: " + inOrig.getNameKey());
				invalidate(Collections.singletonList(inOrig));
				return 1E08;
			}
			Serializable toVertexGkey = ((VertexWaypoint) inDest).getIngressVertexGkey();
			if (toVertexGkey == null) {
				LOGGER.warn("could not resolve yard graph vertex for waypoint: " + inDest.getNameKey());
				invalidate(Collections.singletonList(inDest));
				return 1E08;
			}
			distance = inGraphPathMatrix.getNetDistanceM(fromVertexGkey, toVertexGkey);
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("DTM: calculated distance and puttting entry into the cache from " + inOrig.getNameKey() + " to " + inDest.getNameKey() + ", distance " + distance);
			}
			// Only query-time lookups from getDriveData warn here; bulk loading passes false.
			if (inWarnIfNoDataInCache) {
				LOGGER.warn("DTM: missing cache data; putting distance = " + distance + " from " + inOrig.getNameKey() + " to " + inDest.getNameKey() + " into the cache");
			}
			//Add calculated data to the cache
			putDriveDataToCache(inYardKey, inOrig.getNameKey(), inDest.getNameKey(), distance, DISTANCE_CACHE_NAME);
		}

		return distance;
	}

	/**
	 * Adds the waypoint to the yard's waypoint cache, if that cache is warm and does not hold it yet, and loads its distances.
	 */
	private synchronized void addWaypointIntoCache(@NotNull IAhtWaypoint inWaypoint) {
		Serializable yardKey = getYardKey();
		// Nothing is added when the yard's waypoint map is empty or missing, or already holds the
		// name. Otherwise the new waypoint gets distances to and from every cached waypoint.
		if (isWaypointCacheWarm(yardKey) && getWaypointMapForYardKey(yardKey).get(inWaypoint.getNameKey()) == null) {
			getWaypointMapForYardKey(yardKey).put(inWaypoint.getNameKey(), inWaypoint);
			loadDistanceMatrixForSelectedWaypoints(yardKey, Collections.singletonList(inWaypoint));
		}
	}

	/**
	 * Finds the distance between the centroid of a cantilever bin and the egress (origin) or ingress (destination) vertex of its converted waypoint.
	 * Returns 0 unless the waypoint is a bin-backed cantilever waypoint.
	 */
	private double getCantileverDistanceForWaypoint(@NotNull IAhtWaypoint inWaypoint, boolean inIsOrig) {
		double distance = 0d;
		if (inWaypoint instanceof BinBackedAhtWaypoint && ZoneLocationGroupType.CANTILEVER.equals(inWaypoint.getTransferPositionType())) {
			BinBackedAhtWaypoint binWaypoint = (BinBackedAhtWaypoint) inWaypoint;
			IAhtWaypoint parentWaypoint = inWaypoint.convertToCoordSystem(this);
			Geometry point1;
			Geometry point2 = null;
			Serializable vertexGkey = null;
			GraphVertex vertex = null;
			// point1 is the bin polygon's centroid and point2 is the location of the graph vertex
			// loaded through Hibernate by its gkey; if either is missing, the distance stays 0.
			point1 = binWaypoint.getBin().getAbnPolygon().getCentroid();
			if (parentWaypoint != null) {
				if (inIsOrig) {
					vertexGkey = ((VertexWaypoint) parentWaypoint).getEgressVertexGkey();
				} else {
					vertexGkey = ((VertexWaypoint) parentWaypoint).getIngressVertexGkey();
				}
			}
			if (vertexGkey != null) {
				vertex = (GraphVertex) HibernateApi.getInstance().get(GraphVertex.class, vertexGkey);
			}
			if (vertex != null) {
				point2 = vertex.getGrvLocation();
			}
			if (point1 != null && point2 != null) {
				// DistanceOp gives the minimum Euclidean distance between the two geometries,
				// which is divided by 100 before it is returned.
				distance = new DistanceOp(point1, point2).distance() / 100d;
			}
		}
		return distance;
	}

	private static IGraphPathMatrix getGraphPathMatrix(Serializable inYardKey) {
		YardBinModel yardBinModel = getYardBinModel(inYardKey);

		// Each call fetches the manager bean and asks it for the matrix named "PRIMARY" for the
		// yard's bin model.
		IGraphPathMatrixManager graphPathMatrixManager = (IGraphPathMatrixManager)Roastery.getBean("graphPathMatrixManager");
		return graphPathMatrixManager.getGraphPathMatrix(yardBinModel, "PRIMARY");
	}

	/**
	 * Checks that given waypoint may be used for the distance calculations.
	 */
	private static boolean isValidWaypointForDistanceCalculation(IAhtWaypoint inWaypoint) {
		// A null or non-vertex waypoint fails the instanceof test and is rejected.
		if (inWaypoint instanceof VertexWaypoint) {

			if (CACHED_WAYPOINT_TYPES.contains(inWaypoint.getAgvWaypointType())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Computes and caches the distances from the selected waypoints to all cached waypoints of the yard, and from the other cached waypoints to the selected ones.
	 */
	private void loadDistanceMatrixForSelectedWaypoints(Serializable inYardKey, Collection<IAhtWaypoint> inWpList) {
		IGraphPathMatrix gpm = getGraphPathMatrix(inYardKey);
		Collection<IAhtWaypoint> allWaypoints = getWaypointMapForYardKey(inYardKey).values();
		IAhtWaypoint rowWP;
		IAhtWaypoint rowWPConv;
		IAhtWaypoint colWP;
		IAhtWaypoint colWPConv;

		// The first pass covers every pair from a selected waypoint to any cached waypoint,
		// selected ones included.
		for (IAhtWaypoint rowWPOrig : inWpList) {
			rowWP = rowWPOrig;
			if (!isValidWaypointForDistanceCalculation(rowWP)) continue;
			rowWPConv = rowWP.convertToCoordSystem(this);
			for (IAhtWaypoint colWPOrig : allWaypoints) {
				colWP = colWPOrig;
				if (!isValidWaypointForDistanceCalculation(colWP)) continue;
				colWPConv = colWP.convertToCoordSystem(this);
				// Both ends are converted first; a null conversion is caught by getOrPutDistance,
				// which logs it and returns the fallback without caching.
				getOrPutDistance(inYardKey, rowWPConv, colWPConv, gpm, false);
			}
		}

		// The second pass covers pairs from the remaining cached waypoints to the selected ones
		// and skips selected rows already handled. When every cached waypoint is in the selection,
		// as when all map values are passed, this pass does nothing.
		for (IAhtWaypoint rowWPOrig : allWaypoints) {
			rowWP = rowWPOrig;
			if (inWpList.contains(rowWP)) continue;
			if (!isValidWaypointForDistanceCalculation(rowWP)) continue;
			rowWPConv = rowWP.convertToCoordSystem(this);
			for (IAhtWaypoint colWPOrig : inWpList) {
				colWP = colWPOrig;
				if (!isValidWaypointForDistanceCalculation(colWP)) continue;
				colWPConv = colWP.convertToCoordSystem(this);
				getOrPutDistance(inYardKey, rowWPConv, colWPConv, gpm, false);
			}
		}
	}

	@Override
	protected void loadWaypoints(Serializable inYardKey, Map<String, IAhtWaypoint> inAgvWaypointMap) {
		YardBinModel yardBinModel = getYardBinModel(inYardKey);

		// Each creator first looks its name up in the map and leaves an existing entry in place.
		List<TransferZoneAssociation> tzList = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(yardBinModel);
		for (TransferZoneAssociation tza : tzList) {
			createTzWaypoint(tza, inAgvWaypointMap);
		}

		List<BerthMarker> bollards = BerthMarker.findBerthMarkersInYardModel(yardBinModel);
		for (BerthMarker bollard : bollards) {
			createBollardWaypoint(bollard, inAgvWaypointMap);
		}

		List<StackBlock> parallelBuffersBlocks = StackBlock.findParallelBuffersBlocks(yardBinModel);
		for (StackBlock parallelBuffersBlock : parallelBuffersBlocks) {
			// Parallel buffer sections are found through the blocks returned as parallel buffer
			// blocks, with one QC_BUFFER waypoint per section.
			List<YardSection> parallelBuffers = YardSection.findAllYardSectionsFromBlockGkey(parallelBuffersBlock.getPrimaryKey());
			for (YardSection parallelBuffer : parallelBuffers) {
				createPbWaypoint(parallelBuffer, inAgvWaypointMap);
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("DTM has cached " + inAgvWaypointMap.size() + " waypoints for yard key " + inYardKey);
		}

		// The distance matrix is computed only after all three waypoint kinds are in the map, and
		// the timer is reported only at trace level.
		CodeTimer ct = new CodeTimer(LOGGER, Level.TRACE);
		loadDistanceMatrixForSelectedWaypoints(inYardKey, inAgvWaypointMap.values());
		if (LOGGER.isTraceEnabled()) {
			ct.reportInterval("DTM time to populate load distance matrix for yard key " + inYardKey + ", waypoint cache size " + inAgvWaypointMap.size() + ": ");
		}
	}

	@Override
	protected boolean isWaypointCacheWarm(@NotNull Serializable inYardKey) {
		// The cache is warm only when the yard's entry is a non-empty Map; a missing yard or an
		// empty map counts as cold, so addWaypointIntoCache will not add to it.
		Object agvWaypointMap = _waypointCache.get(inYardKey);
		if (agvWaypointMap instanceof Map) {
			return !((Map) agvWaypointMap).isEmpty();
		}

		return false;
	}

	@Override
	protected synchronized void removeWaypointFromCache(@NotNull IAhtWaypoint inAgvWaypoint) {

		// The waypoint is removed from every yard that holds its name. Each removal clears, from
		// all yards' distance maps, every key that contains the name anywhere, as origin or
		// destination part.
		for (Map<String, IAhtWaypoint> agvWaypointMap : _waypointCache.values()) {
			if (agvWaypointMap.containsKey(inAgvWaypoint.getNameKey())) {

				agvWaypointMap.remove(inAgvWaypoint.getNameKey());

				for (Map<String, Number> distanceMap : _distanceCache.values()) {

					// Removing through the iterator deletes entries during the walk without a
					// ConcurrentModificationException.
					for (Iterator<String> iterator = distanceMap.keySet().iterator(); iterator.hasNext(); ) {
						String hashKey = iterator.next();
						if (hashKey.contains(inAgvWaypoint.getNameKey())) {
							iterator.remove();
						}
					}
				}
			}
		}


	}

}
