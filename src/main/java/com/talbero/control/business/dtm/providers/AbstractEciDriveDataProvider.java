package com.talbero.control.business.dtm.providers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AhtTzStack;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.gateway.api.IEciFacade;
import com.talbero.control.extension.ControlExtensionTypes;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.external.control.eci.EFieldTransformer;
import com.talbero.external.framework.util.ExtensionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.AbstractSection;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Drive data provider backed by the ECI (waterside) drive time cache.
 */
public abstract class AbstractEciDriveDataProvider extends AbstractDriveDataProvider {

	/**
	 * Returns the waterside drive time between two waypoints.
	 * @param inWpOrig An <code>AGVWaypoint</code> that is the origin to drive from.
	 * @param inWpDest An <code>AGVWaypoint</code> that is the destination to drive to.
	 * @return The number of seconds that it will take to drive between the from waypoint and the to waypoint. If the system cannot determine the drive time between the locations, a
	 * large number is returned.
	 */
	public double getEciDriveData(@NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest) {
		return getWatersideDriveTime(inWpOrig, inWpDest);
	}

	protected abstract void invalidateAdditionalWaypointCaches(@NotNull Serializable inYardKey);

	/**
	 * Returns the drive time between two waypoints.
	 * @param inWpOrig An <code>AGVWaypoint</code> that is the origin to drive from.
	 * @param inWpDest An <code>AGVWaypoint</code> that is the destination to drive to.
	 * @param inJobStepState a job step that describes what is being done.
	 * @param inTimeAtOrig The time of departure from 'from'
	 * @param inTimeAtDest The time of arrival at 'to'
	 * @return The number of seconds that it will take to drive between the from waypoint and the to waypoint. If the system cannot determine the drive time between the locations, a
	 * large number is returned.
	 */
	@Override
	public double getDriveData(@NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest, @NotNull CheJobStepStateEnum inJobStepState, @Nullable Date inTimeAtOrig, @Nullable Date inTimeAtDest) throws BizViolation {
		double retVal;

		// DTM has a drive time of zero from our site to also our site.
		if (null == inWpOrig || null == inWpDest) {
			LOGGER.error("inWpOrig or inWpDest is null");
			return MIN_INVALID_ECI_DRIVE_TIME;
		} else if (inWpOrig.getGkey().equals(inWpDest.getGkey())) {
			return MIN_VALID_ECI_DRIVE_TIME;
		} else if (inWpOrig instanceof BinBackedAhtWaypoint && inWpDest instanceof BinBackedAhtWaypoint &&
				(((BinBackedAhtWaypoint) inWpOrig).isTZWaypoint() ||
						((BinBackedAhtWaypoint) inWpDest).isTZWaypoint()) &&
				Objects.equals(((BinBackedAhtWaypoint) inWpOrig).getBlockKey(),
						((BinBackedAhtWaypoint) inWpDest).getBlockKey())) {
			// To/from location might be a bin in transfer zone. In this case if the blocks of source and destination waypoints are same, the returned drive time should be zero as
			// it is for the same block.
			return 0;
		}

		// Waypoints are swapped for their cached, ECI-decorated form, because
		// getWatersideDriveTime only accepts EciDecoratedBinBackedWaypoint.
		IAhtWaypoint wpOrig = getRequiredWaypoint(inWpOrig);
		if (wpOrig == null) {
			LOGGER.warn("could not get wpOrig for " + inWpOrig.getNameKey());
			return MIN_INVALID_ECI_DRIVE_TIME;
		}

		IAhtWaypoint wpDest = getRequiredWaypoint(inWpDest);
		if (wpDest == null) {
			LOGGER.warn("could not get wpDest for " + inWpDest.getNameKey());
			return MIN_INVALID_ECI_DRIVE_TIME;
		}

		// While the drive time cache builds, every pair that gets this far is reported as
		// invalidly high.
		if (!isCacheReady()) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("getting drive data from " + wpOrig.getNameKey() + " to " + wpDest.getNameKey() + " when cache is not ready");
			}
			return MIN_INVALID_ECI_DRIVE_TIME;
		}

		retVal = getEciDriveData(wpOrig, wpDest);

		return retVal;
	}

	@Nullable
	private static String getWaypointEciName(@Nullable EciDecoratedBinBackedWaypoint inWaypoint) {
		if (inWaypoint == null) {
			LOGGER.error("inWaypoint is null");
			return null;
		}

		return inWaypoint.getEciName();
	}

	/**
	 * Checks whether the provided ECI decorated waypoint has a valid ECI position.
	 * If the current ECI position is no longer valid (blocked), it is nullified so that it gets resolved again.
	 * <b>Only valid for TZ waypoints, which can have multiple ECI equivalents!</b>
	 * @return Returns true if the ECI stack name was refreshed (i.e. changed in any form), false otherwise.
	 */
	protected boolean refreshEciName(@NotNull EciDecoratedBinBackedWaypoint inEciWaypoint) {
		// Only TZ waypoints can have several ECI stacks, so only they are refreshed.
		if (!inEciWaypoint.isTZWaypoint()) {
			return false;
		}

		final String eciName = inEciWaypoint.getEciName();
		if (eciName == null) {
			return false;
		}

		// NB: using the same ECI stack (i.e. across-section / same-row) names to 'challenge' the value of the current one.
		double dt = getWatersideDriveDataFromCache(eciName, eciName);
		if (!isValidDriveTimeValue(dt)) {
			// If there is a feasible alternative ECI stack name for a TZ waypoint, use it instead and return true...
			final String alternativeEciName = inEciWaypoint.getAlternativeEciName();
			if (alternativeEciName != null) {
				dt = getWatersideDriveDataFromCache(alternativeEciName, alternativeEciName);
				// An alternative name that is also undrivable leaves the current name in place and
				// prevents any retry.
				if (!isValidDriveTimeValue(dt)) {
					// can't find a better eligible alternative stack name
					return false;
				}
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Refreshing ECI name for TZ waypoint: " + inEciWaypoint);
			}

			// ...refresh and return true so that DTM will retry getWatersideDriveTime() once only
			inEciWaypoint.nullifyEciName();
			return true;
		}

		// current ECI position is still good so refresh was not necessary
		return false;
	}

	@Override
	public void invalidate(@NotNull Serializable inYardKey, boolean inWaitForRebuild) {
		LogUtils.forceLogAtInfo(LOGGER, "cache ops - invalidate... yard key " + inYardKey + ", wait for rebuild " + inWaitForRebuild);
		// The drive time cache is invalidated before the waypoint maps are dropped. ECI names are
		// resolved by probing drive times, so waypoints rebuilt afterwards resolve against the new
		// data.
		DriveTimeCacheAccessor.invalidate(inYardKey, inWaitForRebuild);

		if (_waypointCache.containsKey(inYardKey)) {
			LOGGER.warn("invalidate waypointCache for yard key = " + inYardKey + ", current cache size is " + _waypointCache.size());
			_waypointCache.remove(inYardKey);
		}

		invalidateAdditionalWaypointCaches(inYardKey);

		// Without waiting, the waypoint map for the yard stays absent until
		// loadWaypointsForYardIfNeeded is next called.
		if (inWaitForRebuild) {
			LOGGER.warn("Repopulating the DTM waypoint cache for yard key[" + inYardKey + "] ....");
			loadWaypointsForYardIfNeeded(inYardKey);
			LOGGER.info("DTM waypoint cache is fully populated for yard key[" + inYardKey + "]");
		}
	}

	@Override
	protected void removeWaypointFromCache(@Nullable IAhtWaypoint inAgvWaypoint) {
		if (inAgvWaypoint != null) {
			removeWaypointFromWaypointCache(inAgvWaypoint);
		}
	}

	/**
	 * The yard key comes from the current thread, not from the waypoint. Entries are keyed by name
	 * key.
	 */
	protected synchronized void removeWaypointFromWaypointCache(IAhtWaypoint inAgvWaypoint) {
		Serializable yardKey = getYardKey();
		Map<String, IAhtWaypoint> waypointCache = getWaypointMapForYardKey(yardKey);
		LOGGER.info("Removing cached waypoint: " + inAgvWaypoint);
		waypointCache.remove(inAgvWaypoint.getNameKey());
	}

	/**
	 * Creates the waypoints of a transfer zone (the TZ itself, its transfer points and, for QC TZs, its sections) and adds them to the map.
	 */
	private static void createWaypoints(@NotNull TransferZoneAssociation inTza, Map<String, IAhtWaypoint> inAgvWaypointMap, @Nullable String inEciAdapterId) {
		final AbstractBin tzBin = inTza.getTzaTransferZoneBin();

		// A TZ bin already in the map is skipped, so associations that share a TZ bin are expanded
		// only once.
		if (!inAgvWaypointMap.containsKey(tzBin.getAbnName())) {
			IArgoYardUtils argoYardUtils = (IArgoYardUtils)Roastery.getBean("argoYardUtils");
			boolean isQuayCraneTz = argoYardUtils.isBlockQuayCraneTransferZone(tzBin);
			// add TZBin waypoint if its not a QC TZ binType
			if (!isQuayCraneTz) {
				IAhtWaypoint tzWaypoint = AgvModelHelper.createAgvWaypoint(tzBin, AhtWaypointTypeEnum.UNDEFINED, inTza, null, null);
				convertAndAddToMap(tzWaypoint, inAgvWaypointMap, inEciAdapterId);
			}

			List<AhtTzStack> tps = AgvModelHelper.createAhtTzStacksForTz(tzBin, "ABM_BLOCK");
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("AGV_WP_CACHE: TransferPoints: " + tps);
			}

			for (AhtTzStack tp : tps) {
				if (!inAgvWaypointMap.containsKey(tp.getAbnName())) {
					IAhtWaypoint myNewWaypoint = AgvModelHelper.createAgvWaypoint(tp, AhtWaypointTypeEnum.UNDEFINED, inTza, null, null);
					convertAndAddToMap(myNewWaypoint, inAgvWaypointMap, inEciAdapterId);
				}
			}
			// if this is a QC TZ, create and add sections within the TZ
			if (isQuayCraneTz) {
				createQcTzSectionWaypoints(inTza, inAgvWaypointMap, inEciAdapterId);
			}
		}
	}

	/**
	 * create and add sections within a TZ to the map, keyed by section name
	 */
	private static void createQcTzSectionWaypoints(@NotNull TransferZoneAssociation inTza, Map<String, IAhtWaypoint> inAgvWaypointMap, @Nullable String inEciAdapterId) {
		final AbstractBin tzBin = inTza.getTzaTransferZoneBin();

		// QC case
		List<AbstractBin> tzSections = tzBin.findDescendantsOfBinType(BinType.findBinType("ABM_SECTION"));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("AGV_WP_CACHE: QcTzSections: " + tzSections);
		}
		for (AbstractBin section : tzSections) {
			if (!inAgvWaypointMap.containsKey(section.getAbnName())) {
				IAhtWaypoint myNewWaypoint = AgvModelHelper.createAgvWaypoint(section, AhtWaypointTypeEnum.QUAY_TZ, inTza, null, null);
				convertAndAddToMap(myNewWaypoint, inAgvWaypointMap, inEciAdapterId);
			}
		}
	}

	protected static void convertAndAddToMap(IAhtWaypoint inWaypoint, Map<String, IAhtWaypoint> inAgvWaypointMap, @Nullable String inEciAdapterId) {
		// Waypoints that are not bin-backed are never stored, so later lookups for them return
		// null.
		if (inWaypoint instanceof BinBackedAhtWaypoint) {
			BinBackedAhtWaypoint bbw = (BinBackedAhtWaypoint)inWaypoint;
			EciDecoratedBinBackedWaypoint eciWaypoint = new EciDecoratedBinBackedWaypoint(bbw, inEciAdapterId);
			// Resolution runs eagerly here and reads the drive time cache, so the ECI names
			// reflect the cache contents at load time.
			eciWaypoint.parse();

			inAgvWaypointMap.put(inWaypoint.getNameKey(), eciWaypoint);
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("DDP cached: " + inWaypoint);
			}
		}
	}

	private static boolean isCacheReady() {
		return DriveTimeCacheAccessor.isCacheReady(getYardKey());
	}

	/**
	 * Loads waypoints for input {@code inYardKey} into input map
	 *
	 * @param inYardKey key for the yard for which waypoints are to be loaded
	 * @param inAgvWaypointMap map into which the waypoints will be loaded
	 */
	@Override
	protected void loadWaypoints(Serializable inYardKey, Map<String, IAhtWaypoint> inAgvWaypointMap) {
		YardBinModel yardBinModel = getYardBinModel(inYardKey);

		// The one adapter found here is used for every waypoint loaded for this yard.
		String eciAdapterId = getFirstApplicableEciAdapterIdForMetafieldTransformation();

		List<TransferZoneAssociation> tzList = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(yardBinModel);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("AGV_WP_CACHE: TZA for yardBinModel: " + yardBinModel + " are " + tzList);
		}

		for (TransferZoneAssociation tza : tzList) {
			createWaypoints(tza, inAgvWaypointMap, eciAdapterId);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("DTM has cached " + inAgvWaypointMap.size() + " waterside waypoints for yard key " + inYardKey);
		}
	}

	@Override
	protected boolean isWaypointCacheWarm(@NotNull Serializable inYardKey) {
		Object agvWaypointMap = _waypointCache.get(inYardKey);
		if (agvWaypointMap instanceof Map<?, ?>) {
			// An empty map counts as cold, so a yard that loads no waypoints never reads as warm.
			return !((Map<?, ?>)agvWaypointMap).isEmpty();
		} else {
			// couldn't retrieve an initialized map from cache
			return false;
		}
	}

	public static boolean isValidDriveTimeValue(double inDriveTimeValue) {
		return !isInvalidlyLowDtValue(inDriveTimeValue) && !isInvalidlyHighDtValue(inDriveTimeValue);
	}

	public static boolean isInvalidlyHighDtValue(double inDriveTimeValue) {
		// Double.compare orders NaN above every value, so a NaN drive time counts as invalidly
		// high.
		return Double.compare(inDriveTimeValue, MIN_INVALID_ECI_DRIVE_TIME) >= 0;
	}

	public static boolean isInvalidlyLowDtValue(double inDriveTimeValue) {
		// Double.compare orders -0.0 below 0.0, so -0.0 counts as invalidly low. Valid values are
		// exactly 0 <= dt < MIN_INVALID_ECI_DRIVE_TIME.
		return Double.compare(inDriveTimeValue, MIN_VALID_ECI_DRIVE_TIME) < 0;
	}

	@Nullable
	private IAhtWaypoint getRequiredWaypoint(@NotNull IAhtWaypoint inWaypoint) {
		IAhtWaypoint cachedWaypoint = inWaypoint.convertToCoordSystem(this);

		// A QC work queue with no direct match falls back to the first of its QC TZ name keys that
		// is cached.
		if (cachedWaypoint == null && inWaypoint instanceof QcWorkQueueAhtWaypoint) {
			for (String nameKey : ((QcWorkQueueAhtWaypoint) inWaypoint).getQcTzNameKeys()) {
				cachedWaypoint = getWaypoint(nameKey);
				if (cachedWaypoint != null) {
					break;
				}
			}
		}


		return cachedWaypoint;
	}


	protected double getWatersideDriveTime(@Nullable IAhtWaypoint inFromWaypoint, @Nullable IAhtWaypoint inToWaypoint) {
		return getWatersideDriveTime(inFromWaypoint, inToWaypoint, true);
	}

	private double getWatersideDriveTime(@Nullable IAhtWaypoint inFromWaypoint, @Nullable IAhtWaypoint inToWaypoint, boolean inRetryOnRefresh) {
		final double retVal;

		if (inFromWaypoint instanceof EciDecoratedBinBackedWaypoint && inToWaypoint instanceof EciDecoratedBinBackedWaypoint) {
			EciDecoratedBinBackedWaypoint from = (EciDecoratedBinBackedWaypoint) inFromWaypoint;
			EciDecoratedBinBackedWaypoint to = (EciDecoratedBinBackedWaypoint) inToWaypoint;

			String fromEciStr = getWaypointEciName(from);
			String toEciStr = getWaypointEciName(to);

			if (fromEciStr != null && toEciStr != null) {
				retVal = getWatersideDriveDataFromCache(fromEciStr, toEciStr);
				// When the value is invalid and nothing was refreshed, the invalid cached value
				// itself is returned, not MIN_INVALID_ECI_DRIVE_TIME.
				if (inRetryOnRefresh && !isValidDriveTimeValue(retVal)) {
					// refresh TZ waypoint's ECI position whenever drive time came invalid,
					// so that it's re-resolved to an alternative candidate and drive time from cache could be potentially valid
					boolean isRefreshed = (refreshEciName(from) || refreshEciName(to));
					if (isRefreshed) {
						// a single retry attempt only
						return getWatersideDriveTime(from, to, false);
					}
				}
			} else {
				LOGGER.warn("getWatersideDriveTime() - from and/or to waypoint ECI name is null");
				retVal = MIN_INVALID_ECI_DRIVE_TIME;
			}
		} else {
			LOGGER.warn("getWatersideDriveTime() - from and/or to waypoint is null");
			retVal = MIN_INVALID_ECI_DRIVE_TIME;
		}

		return retVal;
	}

	@Override
	protected void putDriveDataToCache(String inFrom, String inTo, Object inData, String inCacheName) {
		DriveTimeCacheAccessor.getWatersideDriveTimeStatusWriter(getYardKey()).putDriveTimeStatusEntry(inFrom, inTo, inData);
	}

	@Override
	protected Object getDriveDataFromCache(@NotNull String inFrom, @NotNull String inTo, @NotNull String inCacheName) {
		return DriveTimeCacheAccessor.getDriveDataFromCache(getYardKey(), inFrom, inTo, inCacheName);
	}

	private static double getWatersideDriveDataFromCache(@NotNull String inFrom, @NotNull String inTo) {
		return DriveTimeCacheAccessor.getWatersideDriveTime(getYardKey(), inFrom, inTo);
	}

	protected static IControlFinder getControlFinder() {
		return (IControlFinder) Roastery.getBean("controlFinder");
	}

	protected static IControlManager getControlManager() {
		return (IControlManager) Roastery.getBean("controlManager");
	}

	@Nullable
	public static String getFirstApplicableEciAdapterIdForMetafieldTransformation() {
		IEciConfiguration eciConfig = EciConfigurationHelper.getEciConfiguration();
		IEciFacade eciFacade = (IEciFacade) PortalApplicationContext.getBean("eciFacade");

		for (String adapterId : eciConfig.getEnabledEciAdapterIds()) {
			try {
				String obTransformerExtName = eciFacade.getOutboundFieldTransformer(adapterId);
				String ibTransformerExtName = eciFacade.getInboundFieldTransformer(adapterId);

				// An adapter qualifies only if its outbound transformer supports the from-position
				// slot and its inbound transformer supports the CHE actual ECI position. A failing
				// adapter is logged and the next one is tried. The method returns null when none
				// qualify.
				if (isFieldTransformerUsable(obTransformerExtName, InventoryBizMetafield.WI_FROM_POS_SLOT) &&
						isFieldTransformerUsable(ibTransformerExtName, EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION)) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("getFirstApplicableEciAdapterIdForMetafieldTransformation() " + adapterId);
					}

					return adapterId;
				}
			} catch (Exception e) {
				LOGGER.error("Caught exception while checking applicability of the ECI adapter[" + adapterId + "]: " + e);
			}
		}

		return null;
	}

	private static boolean isFieldTransformerUsable(String inFieldTransformerName, MetafieldId inField) throws BizViolation {
		EFieldTransformer transformer = getTransformerExtensionInstance(inFieldTransformerName);
		return transformer != null && transformer.isSupportedField(inField);
	}

	private static EFieldTransformer getTransformerExtensionInstance(String inTransformerExtensionName) throws BizViolation {
		IExtension ext = ExtensionUtils.findExtension(ContextHelper.getThreadUserContext(), ControlExtensionTypes.CTL_FIELD_TRANSFORMER, inTransformerExtensionName);
		if (ext != null) {
			IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");

			Object extensionClassInstance = extensionClassProvider.getExtensionClassInstance(ext);
			// A found extension whose instance is not an EFieldTransformer counts as absent.
			if (extensionClassInstance instanceof EFieldTransformer) {
				return (EFieldTransformer) extensionClassInstance;
			}
		}
		return null;
	}


	public static class EciDecoratedBinBackedWaypoint extends BinBackedAhtWaypoint {

		private String _eciName;
		private String _alternativeEciName;
		private Long _blockMinRow;
		private Long _blockMaxRow;
		private Long _blockMinCol;
		private Long _blockMaxCol;
		private Long _columnIndex;
		private String _eciAdapterId;


		/**
		 * The ECI name and block bounds start out null. parse() fills the name, and the bounds
		 * stay null for waypoints built this way.
		 */
		protected EciDecoratedBinBackedWaypoint(@NotNull BinBackedAhtWaypoint inWaypoint, @Nullable String inEciAdapterId) {
			// Assign (copy) the basic fields
			_gkey = inWaypoint.getGkey();
			_nameKey = inWaypoint.getNameKey();
			_blockKey = inWaypoint.getBlockKey();
			_parentName = inWaypoint.getParentName();
			_sectionIndex = inWaypoint.getSectionIndex();
			_transferType = inWaypoint.getTransferType();
			_transferLocationEnum = inWaypoint.getTransferLocationEnum();
			_zoneLocationGroupType = inWaypoint.getTransferPositionType();
			_agvWaypointType = inWaypoint.getAgvWaypointType();
			_eciAdapterId = inEciAdapterId;
		}

		/**
		 * Cloning of original bin-based TZ (Quay) waypoint <i>into a stack-based</i> waypoint.
		 * Adding only the needed information here from the stack...
		 */
        protected EciDecoratedBinBackedWaypoint(@NotNull EciDecoratedBinBackedWaypoint inTzWaypoint, @Nullable AbstractBin inBin) {
            if (inBin != null) {
            	// basic props
	            _gkey = inBin.getPrimaryKey();
	            _nameKey = inBin.getAbnName();

	            // block coordinates stuff, if it's stack
	            if (AbstractBin.isBinInstanceOf(inBin, AbstractStack.class)) {
	            	AbstractStack stack = (AbstractStack) HibernateApi.getInstance().downcast(inBin, AbstractStack.class);
	            	if (stack != null) {
			            _columnIndex = stack.getAstColIndex();

			            final AbstractSection section = (AbstractSection) HibernateApi.getInstance().downcast(stack.getAbnParentBin(), AbstractSection.class);
			            if (section != null) {
				            _sectionIndex = section.getAsnRowIndex();
			            }
		            }
	            }
            } else {
            	_gkey = inTzWaypoint.getGkey();
				_nameKey = inTzWaypoint.getNameKey();
            }

			// add rest of the basic props...
			_blockKey = inTzWaypoint.getBlockKey();
			_parentName = inTzWaypoint.getParentName();
			_transferType = inTzWaypoint.getTransferType();
			_transferLocationEnum = inTzWaypoint.getTransferLocationEnum();
			_zoneLocationGroupType = inTzWaypoint.getTransferPositionType();
			_agvWaypointType = inTzWaypoint.getAgvWaypointType();
			_eciAdapterId = inTzWaypoint.getEciAdapterId();

			// source TZ (bin) waypoint *should* have these props loaded...
			if (inTzWaypoint.getBlockMinRow() != null && inTzWaypoint.getBlockMaxRow() != null &&
					inTzWaypoint.getBlockMinCol() != null && inTzWaypoint.getBlockMaxCol() != null) {
				_blockMinRow = inTzWaypoint.getBlockMinRow();
				_blockMaxRow = inTzWaypoint.getBlockMaxRow();
				_blockMinCol = inTzWaypoint.getBlockMinCol();
				_blockMaxCol = inTzWaypoint.getBlockMaxCol();

			} else if (inBin == null && ZoneLocationGroupType.CANTILEVER.equals(inTzWaypoint.getTransferPositionType())) {
				// ...it's being the case, though, when underlying bin-based TZ (Cantilever) waypoint refers to the whole block,
				// and we only need stack to determine its position on the block (and correctly compare), so load the block props instead...
				AbstractBlock block = (AbstractBlock) HibernateApi.getInstance().get(AbstractBlock.class, getBlockKey());
				if (block != null) {
					_blockMinRow = block.getMinRow();
					_blockMaxRow = block.getMaxRow();
					_blockMinCol = block.getMinColumn();
					_blockMaxCol = block.getMaxColumn();
				}
			}
        }

        /**
         * Cloning of original bin-based TZ (Quay) waypoint <i>into a stack-based</i> waypoint.
         * Adding only the needed information here from the stack...
         */
        protected EciDecoratedBinBackedWaypoint(@NotNull EciDecoratedBinBackedWaypoint inTzWaypoint, @Nullable AhtTzStack inBin) {
            if (inBin != null) {
            	// basic props
	            _gkey = inBin.getPrimaryKey();
	            _nameKey = inBin.getAbnName();

	            // block coordinates stuff
	            _columnIndex = inBin.getColumnIndex();
	            // The stack row index is used as the section index, which is what
	            // EndPointStackComparator orders by.
	            _sectionIndex = inBin.getRowIndex();
            } else {
            	_gkey = inTzWaypoint.getGkey();
				_nameKey = inTzWaypoint.getNameKey();
            }

			// add rest of the basic props...
			_blockKey = inTzWaypoint.getBlockKey();
			_parentName = inTzWaypoint.getParentName();
			_transferType = inTzWaypoint.getTransferType();
			_transferLocationEnum = inTzWaypoint.getTransferLocationEnum();
			_zoneLocationGroupType = inTzWaypoint.getTransferPositionType();
			_agvWaypointType = inTzWaypoint.getAgvWaypointType();
			_eciAdapterId = inTzWaypoint.getEciAdapterId();

			// source TZ (bin) waypoint *should* have these props loaded...
			if (inTzWaypoint.getBlockMinRow() != null && inTzWaypoint.getBlockMaxRow() != null &&
					inTzWaypoint.getBlockMinCol() != null && inTzWaypoint.getBlockMaxCol() != null) {
				_blockMinRow = inTzWaypoint.getBlockMinRow();
				_blockMaxRow = inTzWaypoint.getBlockMaxRow();
				_blockMinCol = inTzWaypoint.getBlockMinCol();
				_blockMaxCol = inTzWaypoint.getBlockMaxCol();

			} else if (inBin == null && ZoneLocationGroupType.CANTILEVER.equals(inTzWaypoint.getTransferPositionType())) {
				// ...it's being the case, though, when underlying bin-based TZ (Cantilever) waypoint refers to the whole block,
				// and we only need stack to determine its position on the block (and correctly compare), so load the block props instead...
				AbstractBlock block = (AbstractBlock) HibernateApi.getInstance().get(AbstractBlock.class, getBlockKey());
				if (block != null) {
					_blockMinRow = block.getMinRow();
					_blockMaxRow = block.getMaxRow();
					_blockMinCol = block.getMinColumn();
					_blockMaxCol = block.getMaxColumn();
				}
			}
        }

		protected void parse() {
			if (_eciName == null) {
				resolveEciName();
			}
		}

		protected void resolveEciName() {
			try {
				// INVALID_ECI_POSITION_NAME marks an unresolved position; getEciName() returns null for this case.
				// Try to resolve the new ECI position, if it's possible
				_eciName = INVALID_ECI_POSITION_NAME;
				_alternativeEciName = null;

				List<String> qualifiedStacks = getAssociatedStackNamesForAhtWaypoint();
				String bestEciName = null;
				for (String stackName : qualifiedStacks) {
					LocPosition locPosition = null;
					EquipBasicLengthEnum equipBasicLengthEnum = EquipBasicLengthEnum.BASIC40;
					// Every candidate is positioned as a 40-foot slot.
					locPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), stackName, null, equipBasicLengthEnum, true);
					String eciName = getEciPositionString(locPosition, equipBasicLengthEnum, _eciAdapterId);

					if (eciName != null) {
						// When no candidate turns out drivable, _eciName ends as the last non-null
						// candidate, while bestEciName keeps the first. A blocked TZ therefore
						// carries the last candidate as its prime name and the first as its
						// alternative.
						_eciName = eciName;
						if (bestEciName == null) {
							// assign the first (i.e. best) one, in case there is no candidate that is not blocked
							bestEciName = eciName;
						}

						// use the ECI name as both cache keys to check whether the stack is drivable
						double dt = getWatersideDriveDataFromCache(eciName, eciName);
						if (isValidDriveTimeValue(dt)) {
							// break as soon as an ECI format stack name is found with a valid drive time
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Resolved ECI stack name for " + this + " to be: " + eciName);
							}

							return;
						}
					}
				}

				// here we are only in case when there IS NO candidate which is not blocked...
				if (isTZWaypoint()) {
					_alternativeEciName = bestEciName; // assign the best one
					LOGGER.warn(this + " is blocked in ECS, setting prime & alternative ECI stack names = [" + _eciName + ";" + _alternativeEciName + "]");
				}
			} catch (Exception bv) {
				LOGGER.error("Caught an exception while resolving ECI name for: " + this, bv);
			}
		}

		@Nullable
		public String getEciName() {
			parse(); // ensure initialization!
			// getEciName() returns null for the unresolved marker, so callers never see it.
			if (INVALID_ECI_POSITION_NAME.equals(_eciName)) {
				return null;
			}

			return _eciName;
		}

		@Nullable
		private String getAlternativeEciName() {
			return _alternativeEciName;
		}

		private void nullifyEciName() {
			_eciName = null;
		}

		@NotNull
		private List<String> getAssociatedStackNamesForAhtWaypoint() {
			// QUAY_TP waypoints resolve through their parent bin name. QC buffer, QUAY_TZ and
			// synchronous TP waypoints resolve through their own name, skipping the rack filter
			// below.
			if (AhtWaypointTypeEnum.QUAY_TP.equals(getAgvWaypointType())) {
				return Collections.singletonList(getParentName());
			} else if (AhtWaypointTypeEnum.QC_BUFFER.equals(getAgvWaypointType()) || AhtWaypointTypeEnum.QUAY_TZ.equals(getAgvWaypointType()) ||
					(isTPWaypoint() && getTransferType().isSynchronous())) {
				return Collections.singletonList(getNameKey());
			}

			final List<String> result = new ArrayList<>();
			List<AhtTzStack> tps = null;

			if (isTZWaypoint()) {
				// order the TPs of the TZ waypoint by preference
				AbstractBin tz = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, getBlockKey());
				tps = AgvModelHelper.createAhtTzStacksForTz(tz, "ABM_BLOCK");
				// The cast picks the AbstractBin overload. With a null bin the copy keeps the TZ
				// gkey and name and, for cantilever TZs, loads the block bounds that the stack
				// clones below inherit.
				EciDecoratedBinBackedWaypoint copy = new EciDecoratedBinBackedWaypoint(this, (AbstractBin)null);

				// mapping...
				List<EciDecoratedBinBackedWaypoint> eciStacks = new ArrayList<>();
				Map<Serializable, AhtTzStack> mappedStacks = new HashMap<>();
				for (AhtTzStack stack : tps) {
					eciStacks.add(new EciDecoratedBinBackedWaypoint(copy, stack));
					mappedStacks.put(stack.getPrimaryKey(), stack);
				}

				// ...sorting (reinitialize 'tps')...
				if (ZoneLocationGroupType.CANTILEVER.equals(getTransferPositionType())) {
					// List.sort is stable, so stacks that compare equal keep the order returned by
					// createAhtTzStacksForTz.
					eciStacks.sort(MID_POINT_STACK_COMPARATOR);
				} else {
					eciStacks.sort(END_POINT_STACK_COMPARATOR);
				}

				// ...and un-mapping
				tps = new ArrayList<>();
				for (EciDecoratedBinBackedWaypoint eciStack : eciStacks) {
					// The clones take their gkey from the stack primary key, so this lookup maps
					// each sorted clone back to its stack.
					tps.add(mappedStacks.get(eciStack.getGkey()));
				}
			} else {
				// get section TPs for only tie in TPs, in this case the waypoint holds the single section GKey
				AbstractBin section = getBin().getAbnParentBin();
				if (AbstractBin.isBinInstanceOf(section, YardSection.class)) {
					tps = AgvModelHelper.createAhtTzStacksForTz(section, "ABM_SECTION");
				}
			}

			if (tps != null && !tps.isEmpty()) {
				List<Serializable> stackGkeys = tps.stream().map(inStack -> inStack.getPrimaryKey()).collect(Collectors.toList());
				// Collectors.toMap throws IllegalStateException if two stacks share a primary key.
				final Map<Serializable, String> stackNamesMap = tps.stream().collect(Collectors.toMap(AhtTzStack::getPrimaryKey, AhtTzStack::getAbnName));
				QueryResult qr = StackStatus.findStackStatusForBins(stackGkeys.toArray(new Long[0]), ContextHelper.getThreadYardKey());
				// Only stacks that have a row in the stack status query can become candidates, and
				// they are added in query result order.
				for (int i = 0; i < qr.getTotalResultCount(); i++) {
					String stackStatusChar = (String)qr.getValue(i, ArgoField.STACKSTATUS_STATUS_CHARS);
					Serializable stackGkey = (Serializable)qr.getValue(i, ArgoField.STACKSTATUS_BIN);

					// A null status string counts as not a rack, so the stack stays a candidate.
					boolean isRack = stackStatusChar != null && StackStatusUtils.isTpTransferTypeRack(stackStatusChar);

					if (!isRack) {
						result.add(stackNamesMap.get(stackGkey));
					}
				}
			}

			return result;
		}

		@Nullable
		private String getEciPositionString(@NotNull LocPosition inLocPosition, @NotNull EquipBasicLengthEnum inEquipBasicLengthEnum, @Nullable String inEciAdapterId) {
			MetafieldId locPositionMetafieldId = InventoryBizMetafield.WI_FROM_POS_SLOT;
			ValueObject fromPosVao = new ValueObject(null);
			fromPosVao.setFieldValue(locPositionMetafieldId, inLocPosition);
			fromPosVao.setFieldValue(ArgoField.CHE_KIND_ENUM, CheKindEnum.AGV);
			fromPosVao.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, inEquipBasicLengthEnum);

			// Just in case, disabling MC for the partial ECI zone position transformation commands below
			MessageCollector mc = TransactionParms.getBoundParms().getMessageCollector();
			if (inEciAdapterId != null) {
				try {
					TransactionParms.getBoundParms().setMessageCollector(MessageCollectorFactory.createMessageCollector());
					Object transformationResult = EciExtensionUtils.transformN4ToEci(inEciAdapterId, locPositionMetafieldId, fromPosVao);

					// A non-String result is ignored and the default EciPosition path below is
					// used instead.
					if (transformationResult instanceof String) {
						TransactionParms.getBoundParms().setMessageCollector(mc);
						return transformationResult.toString();
					}
				} catch (Exception e) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Caught exception while trying to transform N4 position = " + inLocPosition + " to ECI using adapter =" + inEciAdapterId + ", " + e);
					}
				}
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Falling back on default N4 to ECI position adapter to transform N4 position = " + inLocPosition);
			}

			// Just in case, disabling MC for the partial ECI zone position transformation commands below...
			TransactionParms.getBoundParms().setMessageCollector(MessageCollectorFactory.createMessageCollector());
			EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(), inLocPosition);
			String eciName = eciPos.getFormattedPosition();
			if (eciName == null && LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("WARNING: failure creating ECI position for(%s) length(%s)", inLocPosition, inEquipBasicLengthEnum));
			}

			TransactionParms.getBoundParms().setMessageCollector(mc);
			// Slot and tier are trimmed only from the default position; a name returned by an
			// adapter is used unchanged.
			return eciName != null ? removeSlotAndTierIfNecessary(eciName) : null;
		}

		@Nullable
		public String getEciAdapterId() {
			return _eciAdapterId;
		}

		private Long getBlockMinRow() {
			return _blockMinRow;
		}

		private Long getBlockMaxRow() {
			return _blockMaxRow;
		}

		private Long getBlockMinCol() {
			return _blockMinCol;
		}

		private Long getBlockMaxCol() {
			return _blockMaxCol;
		}

		private Long getColumnIndex() {
			return _columnIndex;
		}
	}

	private static String removeSlotAndTierIfNecessary(@NotNull String inTpId) {
		// cut off the parts after the third dot (fourth for "CLTP" ids)
		int dotsToCutOffFrom = 3;
		if (inTpId.startsWith("CLTP")) {
			dotsToCutOffFrom = 4;
		}
		// StringUtils.ordinalIndexOf gives -1 when there are fewer dots than asked for, and the id
		// is then returned unchanged. For example "A.B.C.D.E" becomes "A.B.C", while
		// "CLTP.A.B.C.D" keeps one more part and becomes "CLTP.A.B.C".
		int posToCutOffFrom = StringUtils.ordinalIndexOf(inTpId, ".", dotsToCutOffFrom);
		return posToCutOffFrom == -1 ? inTpId : inTpId.substring(0, posToCutOffFrom);
	}

	protected static class EndPointStackComparator implements Comparator<EciDecoratedBinBackedWaypoint> {

		@Override
		public int compare(EciDecoratedBinBackedWaypoint inStack1, EciDecoratedBinBackedWaypoint inStack2) {
			if (inStack1.getBlockKey() != null && inStack1.getBlockKey().equals(inStack2.getBlockKey())) {
				if (inStack1.getSectionIndex() != null && inStack2.getSectionIndex() != null) {
					// Ordering is by ascending section row within the same block. Stacks from
					// different blocks, or without an index, compare as equal.
					return inStack1.getSectionIndex().intValue() - inStack2.getSectionIndex().intValue(); // compares the ASN rows
				}
			}

			return 0;
		}
	}

	protected static class MidPointStackComparator implements Comparator<EciDecoratedBinBackedWaypoint> {

		@Override
		public int compare(EciDecoratedBinBackedWaypoint inStack1, EciDecoratedBinBackedWaypoint inStack2) {
			if (inStack1.getBlockKey() != null && inStack1.getBlockKey().equals(inStack2.getBlockKey()) &&
					inStack1.getSectionIndex() != null && inStack2.getSectionIndex() != null &&
					inStack1.getColumnIndex() != null && inStack2.getColumnIndex() != null &&
					inStack1.getBlockMinRow() != null && inStack1.getBlockMaxRow() != null &&
					inStack1.getBlockMinCol() != null && inStack1.getBlockMaxCol() != null) {
				// Long division truncates before Math.floor runs, so rows 1 and 10 give 11 / 2 =
				// 5. The block bounds come from inStack1 only, since both stacks are clones made
				// from the same TZ copy.
				int midPointRow = (int) Math.floor((inStack1.getBlockMinRow() + inStack1.getBlockMaxRow()) / 2L);
				int midPointColumn = (int) Math.floor((inStack1.getBlockMinCol() + inStack1.getBlockMaxCol()) / 2L);

				// compares the distance of ASN row and ASN column; note: not specifically considering the section array
				return (Math.abs(inStack1.getColumnIndex().intValue() - midPointColumn) - Math.abs(inStack2.getColumnIndex().intValue() - midPointColumn)) +
						(Math.abs(inStack1.getSectionIndex().intValue() - midPointRow) - Math.abs(inStack2.getSectionIndex().intValue() - midPointRow));
			}

			return 0;
		}
	}

	private static final EndPointStackComparator END_POINT_STACK_COMPARATOR = new EndPointStackComparator();
	private static final MidPointStackComparator MID_POINT_STACK_COMPARATOR = new MidPointStackComparator();

	private static final String INVALID_ECI_POSITION_NAME = "INVALID";
	private static final double MIN_VALID_ECI_DRIVE_TIME = 0d;
	/**
	 * Drive time value at or above which a drive time is considered invalid (locations that can't be driven between).
	 */
	private static final double MIN_INVALID_ECI_DRIVE_TIME = 100000000d;
	private static final Logger LOGGER = Logger.getLogger(AbstractEciDriveDataProvider.class);

}
