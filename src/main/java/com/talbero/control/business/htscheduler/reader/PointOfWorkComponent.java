package com.talbero.control.business.htscheduler.reader;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.talbero.argo.ArgoField;
import com.talbero.control.portal.optimization.htscheduler.model.HtRailPow;
import com.talbero.control.portal.optimization.htscheduler.model.IHtRailPow;
import com.talbero.control.portal.optimization.qc.IQcPowOccupancyStatus;
import com.talbero.control.portal.optimization.qc.QcPowOccupancyStatus;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.yard.business.api.ICranePositionOccupant;
import com.talbero.yard.business.atoms.CraneSlotTypeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This component collects the points of work (PoW) of the che pool and adds them to the model,
 * split into Quay crane (QC), rail and yard PoWs, together with the current work queue.
 * <p>When schedule-to-busy is enabled, it also collects the QC PoW status: the latest QC activity
 * within the QC activity timeout (in seconds), portal trolley availability and the number of
 * available platform positions.</p>
 */
public class PointOfWorkComponent extends AbstractHtSchedulerDataProviderComponent {

	@Override
	protected void doRun() {
		// Order matters. addPowsToModel resolves QC gkey and short name from _qcMap, so without
		// initQcMap first every PoW would be filed as rail or yard.
		initQcMap();
		initPows();
		// Must follow initPows because it reads the QC PoW status map that initPows fills.
		populateCurrentWorkQueue();
		// QC status collection is skipped when no PoW was classified as a QC PoW or when
		// schedule-to-busy is disabled.
		if(!getModel().getPowStatusMap().isEmpty() && isScheduleToBusyEnabled()) {
			collectQcPowStatus();
		}
	}

	@Override
	protected boolean shouldRun() {
		return !getModel().getChesReadyForScheduling().isEmpty();
	}

	/**
	 * Initialize internal map of QC ches by che id to be used in the component.
	 */
	protected void initQcMap() {
		// putAll adds to whatever the map already holds and replaces entries with the same che id.
		_qcMap.putAll(findQcChes());
	}

	/**
	 * Collect QC ches from the data accessor.
	 *
	 * @return Map of QC che id to Che ValueHolder
	 */
	protected Map<Long, ValueHolder> findQcChes() {
		return getDataAccessor().findQcChes();
	}

	/**
	 * Add all Points-of-Work for a Che Pool to the model.
	 */
	protected void initPows() {
		final CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		final Map<Long, ValueHolder> pows = findPows(getModel().getChePoolGkey());
		addPowsToModel(pows);
		// An empty result is only logged, at forced info with the #NO_RUN# tag. The model is left
		// with empty PoW lists and maps.
		if(getModel().getAllPowGkeys().isEmpty()) {
			LogUtils.forceLogAtInfo(LOGGER, "#NO_RUN#-No PoW returned from db query");
		}
		ct.reportInterval("initPows");
	}

	/**
	 * Fetch all Points-of-Work for a Che Pool.
	 *
	 * @param inChePoolGkey Che Pool gkey
	 * @return Map of Id to {@link com.talbero.framework.util.ValueHolder}
	 */
	protected Map<Long, ValueHolder> findPows(Serializable inChePoolGkey) {
		return getDataAccessor().findPows(inChePoolGkey);
	}

	/**
	 * Use the ValueHolder to sort the given inPows into QC, rail and yard PoWs and
	 * add them to the {@code IHtSchedulerModel}.
	 *
	 * @param inPows    Map of Id to {@link com.talbero.framework.util.ValueHolder}
	 *
	 */
	protected void addPowsToModel(@NotNull Map<Long, ValueHolder> inPows) {
		final List<Long> allPowGkeys = new ArrayList<>();
		final List<Long> yardPowGkeys = new ArrayList<>();
		final List<Long> railPowGkeys = new ArrayList<>();
		final Map<Long, IHtRailPow> railPowMap = new HashMap<>(inPows.size());
		final Map<Long, IQcPowOccupancyStatus> powMap = new HashMap<>(inPows.size());
		final Map<Long, Integer> yardPowMap = new HashMap<>(inPows.size());
		for (final Map.Entry<Long, ValueHolder> entry : inPows.entrySet()) {
			final Long powGkey = entry.getKey();
			final ValueHolder powVh = entry.getValue();
			final Long powCheId = resolvePowCheId(powVh);
			final Integer powMaxPm = resolvePowMaxPm(powVh);
			final Long qcGkey = resolveQcCheGkey(powCheId);
			final String qcName = resolveQcCheShortName(powCheId);

			// Precedence: a PoW whose che id matches a known QC with both gkey and short name is a
			// QC PoW, even if its rail flag is set. Otherwise the rail flag decides, and
			// everything else is yard.
			if (qcGkey != null && qcName != null) {
				//It's a Quay Crane Pow
				IQcPowOccupancyStatus powStatus = new QcPowOccupancyStatus(powGkey, qcName, qcGkey, powMaxPm);
				powMap.put(powGkey, powStatus);
			} else if (isRailPow(powVh)) {
				//It's a Rail Pow
				railPowGkeys.add(powGkey);
				IHtRailPow powStatus = new HtRailPow(powGkey, powMaxPm, resolvePowName(powVh));
				railPowMap.put(powGkey, powStatus);
			} else {
				//It's a yard Pow
				yardPowGkeys.add(powGkey);
				yardPowMap.put(powGkey, powMaxPm);
			}
			// Every PoW lands in allPowGkeys, whatever its kind.
			allPowGkeys.add(powGkey);
		}
		getModel().addPowGkeys(allPowGkeys);
		getModel().addYardPowGkeys(yardPowGkeys);
		getModel().addRailPowGkeys(railPowGkeys);
		getModel().setPowStatusMap(powMap);
		getModel().setRailPowMap(railPowMap);
		getModel().setYardPowMap(yardPowMap);
	}

	/**
	 * Identifies Pow is a rail Point Of Work
	 *
	 * @param inPowVh ValueHolder containing Pow field values
	 * @return True if rail, false otherwise
	 */
	protected boolean isRailPow(@NotNull final ValueHolder inPowVh){
		// A missing flag counts as false, so the PoW falls through to yard.
		Boolean isRailPow = (Boolean) inPowVh.getFieldValue(ArgoField.POINTOFWORK_IS_RAIL_POW);
		return Boolean.TRUE.equals(isRailPow);
	}

	/**
	 * Attempt to locate the che id of the QC which is bound to this PoW.
	 *
	 * @param inPowVh Pow field values
	 * @return QC Che id if one exists, otherwise null
	 */
	@Nullable
	protected Long resolvePowCheId(@NotNull final ValueHolder inPowVh) {
		return (Long)inPowVh.getFieldValue(ArgoField.POINTOFWORK_CHE_ID);
	}

	protected String resolvePowName(@NotNull final ValueHolder inPowVh) {
		return (String)inPowVh.getFieldValue(ArgoField.POINTOFWORK_NAME);
	}

	/**
	 * Gets the max PM or uses the default.
	 *
	 * @param inPowVh ValueHolder to examine for the MaxPM
	 * @return Maximum PMs for Pow
	 */
	@NotNull
	protected Integer resolvePowMaxPm(@NotNull final ValueHolder inPowVh) {
		Integer powMaxPm = null;
		// The field is read as a Long and narrowed with intValue, so a value outside int range
		// wraps; for example, 4294967297L becomes 1.
		Object rawPowMaxPm = inPowVh.getFieldValue(ArgoField.POINTOFWORK_MAXIMUM_PMS);
		if(rawPowMaxPm != null) {
			powMaxPm = ((Long)rawPowMaxPm).intValue();
		}
		if(powMaxPm == null) {
			// A missing MaxPM falls back to the configured default and logs a warning for each
			// such PoW.
			powMaxPm = getDefaultMaxPmPerPow();
			LOGGER.warn("resolvePowMaxPm found null value for Maximum Prime Movers (MaxPM) using default " + powMaxPm);
		}
		return powMaxPm;
	}

	/**
	 * Find the short name for the Quay Crane which is bound to the PoW (if it exists)
	 *
	 * @param inQcCheId Che id of the QC
	 * @return QC Short Name or null if no known QC has this che id
	 */
	@Nullable
	protected String resolveQcCheShortName(@Nullable final Long inQcCheId) {
		// A null che id, or one not in _qcMap, yields null, which makes addPowsToModel treat the
		// PoW as non-QC.
		ValueHolder qcVh = inQcCheId != null ? _qcMap.get(inQcCheId) : null;
		return qcVh != null ? (String)qcVh.getFieldValue(ArgoField.CHE_SHORT_NAME) : null;
	}

	/**
	 * Resolve the Che gkey associated with {@code inQcCheId}
	 *
	 * @param inQcCheId Che id
	 * @return Che gkey
	 */
	@Nullable
	protected Long resolveQcCheGkey(@Nullable final Long inQcCheId) {
		ValueHolder qcVh = inQcCheId != null ? _qcMap.get(inQcCheId) : null;
		return qcVh != null ? (Long)qcVh.getFieldValue(ArgoField.CHE_GKEY) : null;
	}

	protected void collectQcPowStatus() {
		List<Long> powGkeys = getModel().getVesselPowGkeys();
		// One occupant lookup feeds both the platform count and the trolley availability.
		Map<Long, List<ICranePositionOccupant>> platformAndPortalTrolleyMap = getPowPlatformAndTrolleyMap(powGkeys);
		Map<Long, Integer> availablePlatformPosCountMap = getAvailablePlatformPosCountMap(platformAndPortalTrolleyMap);
		Map<Long, Boolean> isPortalTrolleyAvailableMap = getPortalTrolleyAvailableMap(platformAndPortalTrolleyMap);
		updatePowStatusMap(availablePlatformPosCountMap, isPortalTrolleyAvailableMap);
	}

	protected void updatePowStatusMap(
			@NotNull final Map<Long, Integer> inAvailablePlatformPosCountMap,
			@NotNull final Map<Long, Boolean> inIsPortalTrolleyAvailableMap
	) {
		final CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

		// Exceptions are caught per PoW, so one QC's failure does not stop status collection for
		// the rest.
		for(final IQcPowOccupancyStatus powStatus : getModel().getPowStatusMap().values()){
			try{
				updateQcPowOccupancyStatus(powStatus, inIsPortalTrolleyAvailableMap, inAvailablePlatformPosCountMap);

				ct.reportInterval("Collected PoW status for: " + powStatus.getQcName());
			} catch (Exception e){
				LOGGER.warn("Error while collecting QC status for:" +
						powStatus.getQcName() +
						", schedule-to-busy might be affected for this PoW");
			}
		}
	}

	/**
	 * Find the platform and portal trolley occupants of the given PoWs from the crane inventory.
	 *
	 * @param inPowGkeys PoW gkeys
	 * @return Map of each PoW Gkey to its Occupant List
	 */
	protected Map<Long, List<ICranePositionOccupant>> getPowPlatformAndTrolleyMap(@NotNull List<Long> inPowGkeys) {
		final Map<Long, List<ICranePositionOccupant>> occupants = getCraneInventoryProvider().findOccupants(
				inPowGkeys,
				ImmutableList.of(CraneSlotTypeEnum.Platform, CraneSlotTypeEnum.PortalTrolley)
		);

		// Guarded so the per-PoW joined strings are only built when debug is enabled.
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Crane Inventory platform and portal trolley occupancy for each QC: ");
			occupants.forEach((inPowGkey, inOccupants) ->
					LOGGER.debug("Pow gkey[" + inPowGkey + "] Occupants[" + Joiner.on(',').join(inOccupants) + "]"));
		}

		return occupants;
	}

	protected Map<Long, Integer> getAvailablePlatformPosCountMap(@NotNull Map<Long, List<ICranePositionOccupant>> inPowOccupantMap) {
		return getCraneInventoryProvider().getPowAvailablePlatformPosCountMap(inPowOccupantMap);
	}

	protected Map<Long, Boolean> getPortalTrolleyAvailableMap(@NotNull Map<Long, List<ICranePositionOccupant>> inPowOccupantMap) {
		// A PoW is trolley-available when none of its occupants is an occupied portal trolley, so
		// an empty occupant list counts as available. PoWs absent from the input are absent from
		// the result.
		return inPowOccupantMap.entrySet()
				.stream()
				.collect(Collectors.toMap(
				    entry -> entry.getKey(),
					entry -> entry.getValue()
									.stream()
									.noneMatch( occupant -> occupant.isPortalTrolley() && occupant.isOccupied())));
	}
	
	protected Date findLatestActivityTimeForQc(@NotNull String inQcName, int inQcActivityTimeoutInSeconds) {
		return getDataAccessor().findLatestActivityTimeForQc(inQcActivityTimeoutInSeconds, inQcName, inQcActivityTimeoutInSeconds);
	}

	protected void updateQcPowOccupancyStatus(
			@NotNull final IQcPowOccupancyStatus inOutPowStatus,
			@NotNull Map<Long, Boolean> inPortalTrolleyAvailabilityMap,
			@NotNull Map<Long, Integer> inAvailablePlatformPosCountMap
	){
		final int qcActivityTimeoutInSeconds = getQcActivityTimeoutInSeconds();
		final Date qcLastActivityTime = findLatestActivityTimeForQc(inOutPowStatus.getQcName(), qcActivityTimeoutInSeconds);
		// With no activity inside the timeout, the method returns early, so the trolley and
		// platform updates below are skipped as well.
		if(qcLastActivityTime == null){
			LOGGER.warn("No activity found in the last " + qcActivityTimeoutInSeconds + " seconds for QC " +
					inOutPowStatus.getQcName());
			return;
		}

		LOGGER.debug("Last activity time for QC " + inOutPowStatus.getQcName() + " was at " + qcLastActivityTime);
		inOutPowStatus.updateLastMainTrolleyActivityTime(qcLastActivityTime);

		// A PoW without an entry in either map keeps its existing value for that field.
		Boolean isPortalTrolleyAvailable = inPortalTrolleyAvailabilityMap.get(inOutPowStatus.getPowGkey());
		if (isPortalTrolleyAvailable != null) {
			LOGGER.debug("Portal trolley for QC " + inOutPowStatus.getQcName() + " is " + (isPortalTrolleyAvailable ? "available" : "occupied"));
			inOutPowStatus.updatePortalTrolleyAvailability(isPortalTrolleyAvailable);
		}

		Integer availablePlatformPosCount = inAvailablePlatformPosCountMap.get(inOutPowStatus.getPowGkey());
		if (availablePlatformPosCount != null) {
			LOGGER.debug("QC " + inOutPowStatus.getQcName() + " has " + availablePlatformPosCount + " available platform positions");
			inOutPowStatus.updateAvailablePlatformPosCount(availablePlatformPosCount);
		}
	}

	protected void populateCurrentWorkQueue() {
		// Only QC PoWs are passed, since the status map holds only those.
		getDataAccessor().populateCurrentWorkQueue(getModel().getPowStatusMap().values());
	}

	/**
	 * Get the ACTIVITY_TIMEOUT value in seconds
	 *
	 * @return ACTIVITY_TIMEOUT
	 */
	protected int getQcActivityTimeoutInSeconds() {
		return getConfigProvider().getQcActivityTimeoutInSeconds();
	}

	private static final Logger LOGGER = Logger.getLogger(PointOfWorkComponent.class);
	
	/**
	 * Internal map of QC che value holders by che id, populated by initQcMap
	 */
	protected final Map<Long, ValueHolder> _qcMap = new HashMap<>();
}
