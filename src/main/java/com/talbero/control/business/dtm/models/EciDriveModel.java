package com.talbero.control.business.dtm.models;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.business.dtm.providers.AbstractEciDriveDataProvider;
import com.talbero.control.business.dtm.providers.PbEnabledEciDriveDataProvider;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.models.IDriveModelConfig;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see IDriveModel
 */
@SuppressWarnings("UnusedDeclaration")
public class EciDriveModel implements IDriveModel {

	/**
	 * The config may be null when the thread has no user context. The undefined-waypoint and quay
	 * TZ/TP paths catch the resulting exception and return INVALID_DRIVE_TIME.
	 */
	public EciDriveModel() throws BizViolation {
		_modelConfig = DriveModelHelper.getDriveModelConfig(DriveModelHelper.DRIVE_MODEL_CONFIG_PROVIDER);
	}

	/**
	 * Where the ECI drive data is missing, this model tries alternative
	 * waypoints and falls back to the N4 drive time.
	 *
	 * @see IDriveModel#getDriveTime(IWorker, com.talbero.control.portal.dtm.waypoints.IAhtWaypoint, com.talbero.control.portal.dtm.waypoints.IAhtWaypoint, com.talbero.argo.business.atoms.CheJobStepStateEnum, java.util.Date, java.util.Date)
	 */
	@Override
	public Double getDriveTime(@NotNull final IWorker inWorker,
							   @NotNull final IAhtWaypoint inWpOrig,
							   @NotNull final IAhtWaypoint inWpDest,
							   @NotNull final CheJobStepStateEnum inJobStepState,
							   @Nullable final Date inTimeAtOrig,
							   @Nullable final Date inTimeAtDest) throws BizViolation {

		if ((inWorker == null) ||
				(inWpOrig == null) ||
				(inWpDest == null)) {
			throw new IllegalArgumentException("'getDriveTime' called with a null parameter");
		}

		if ((inWpOrig.getAgvWaypointType() == AhtWaypointTypeEnum.UNDEFINED) ||
				(inWpDest.getAgvWaypointType() == AhtWaypointTypeEnum.UNDEFINED)) {
			try {
				return _modelConfig.getDriveTimeForUndefinedWaypoint();
			} catch (Exception e) {
				//if the getDriveTimeForUndefinedWaypoint() reference does not exist, then just return the INVALID_DRIVE_TIME;
				return INVALID_DRIVE_TIME;
			}
		}

		// Call getDriveTime on ECI
		double driveTime = MIN_INVALID_ECI_DRIVE_TIME;
		// Provider failures are logged, not thrown. In that case driveTime keeps its starting
		// value, MIN_INVALID_ECI_DRIVE_TIME (1E8), for the checks below.
		try {
			driveTime = _driveDataProvider.getDriveData(inWpOrig, inWpDest, inJobStepState, inTimeAtOrig, inTimeAtDest);
		} catch (Exception exc) {
			LOGGER.error("Caught exception computing drive time from " + inWpOrig + " to " + inWpDest + ": " + exc, exc);
		}
		// An invalidly low value marks the route as blocked and is final; no alternatives are
		// tried.
		if (AbstractEciDriveDataProvider.isInvalidlyLowDtValue(driveTime)) {
			LOGGER.info("Route between "
					+ inWpOrig.getNameKey()
					+ " and "
					+ inWpDest.getNameKey()
					+ " is currently blocked according to ECI records");
			driveTime = INVALID_DRIVE_TIME;
		} else if (AbstractEciDriveDataProvider.isInvalidlyHighDtValue(driveTime)) {
			// For quay TZ or TP ends, an invalidly high value is replaced by the
			// undefined-waypoint time instead of searching alternatives.
			if ((AhtWaypointTypeEnum.QUAY_TZ.equals(inWpOrig.getAgvWaypointType())) ||
					(AhtWaypointTypeEnum.QUAY_TP.equals(inWpOrig.getAgvWaypointType())) ||
					(AhtWaypointTypeEnum.QUAY_TZ.equals(inWpDest.getAgvWaypointType())) ||
					(AhtWaypointTypeEnum.QUAY_TP.equals(inWpDest.getAgvWaypointType()))) {
				LOGGER.warn("QC TP waypoint is passed as part of the drive time request between" + inWpOrig.getNameKey() + " and " + inWpDest.getNameKey());
				try {
					driveTime = _modelConfig.getDriveTimeForUndefinedWaypoint();
				} catch (Exception e) {
					//if the getDriveTimeForUndefinedWaypoint() reference does not exist, then just return the INVALID_DRIVE_TIME;
					driveTime = INVALID_DRIVE_TIME;
				}
			} else {
				// All other invalidly high values fall through to alternative waypoints, then the
				// quay-crane missing-data time, then the N4 drive time.
				driveTime = getAlternativeDriveTime(inWorker, inWpOrig, inWpDest, inJobStepState,
						inTimeAtOrig, inTimeAtDest);
			}
		}

		return driveTime;
	}


	/**
	 * Tries the ECI drive data between alternative waypoints, then the configured
	 * missing-data drive time for quay crane pairs, then the N4 drive time.
	 */
	private double getAlternativeDriveTime(@NotNull final IWorker inWorker,
										   @NotNull final IAhtWaypoint inOrigWp,
										   @NotNull final IAhtWaypoint inDestWp,
										   @NotNull final CheJobStepStateEnum inJobStepState,
										   @Nullable final Date inTimeAtOrig,
										   @Nullable final Date inTimeAtDest) throws BizViolation {

		// A waypoint that is not a QC work queue yields a list holding only itself, so for two
		// such waypoints the first try repeats the original pair. A QC waypoint may yield an empty
		// list, and then no pairs are tried.
		final List<IAhtWaypoint> listOfAltOrigWaypoints = getListOfAlternativeWaypoints(inOrigWp);
		final List<IAhtWaypoint> listOfAltDestWaypoints = getListOfAlternativeWaypoints(inDestWp);

		// Pairs are tried with the origin in the outer loop, in list order. The first blocked pair
		// ends the search with INVALID_DRIVE_TIME, and the first valid pair is returned.
		for (IAhtWaypoint altOrigWp : listOfAltOrigWaypoints) {
			for (IAhtWaypoint altDestWp : listOfAltDestWaypoints) {
				double driveTime = _driveDataProvider.getDriveData(altOrigWp, altDestWp, inJobStepState,
						inTimeAtOrig, inTimeAtDest);
				// This is logged once for every pair tried.
				LOGGER.info("could not get ECI drive time from " + inOrigWp.getNameKey()
						+ " to " + inDestWp.getNameKey()
						+ ", trying to get drive using other existing ECI drive data. Alt drive time is " + driveTime);
				if (AbstractEciDriveDataProvider.isInvalidlyLowDtValue(driveTime)) {
					return INVALID_DRIVE_TIME;
				} else if (!AbstractEciDriveDataProvider.isInvalidlyHighDtValue(driveTime)) {
					return driveTime;
				}
				// else drive time is high - carry on iterating
			}
		}

		// use the configured missing-data drive time if both are quay-side
		if ((inOrigWp.getAgvWaypointType() == AhtWaypointTypeEnum.QUAY_CRANE)
				&& (inDestWp.getAgvWaypointType() == AhtWaypointTypeEnum.QUAY_CRANE)) {
			try {
				return _modelConfig.getDriveTimeForValidWaypointsButMissingData();
			} catch (Exception e) {
				//if the getDriveTimeForValidWaypointsButMissingData() reference does not exist, then just return the INVALID_DRIVE_TIME;
				return INVALID_DRIVE_TIME;
			}
		}

		// substitute data with N4 drive time if exists
		return getN4DriveTime(inWorker, inOrigWp, inDestWp, inJobStepState, inTimeAtOrig, inTimeAtDest);
	}


	/**
	 * For a QC work queue waypoint, returns the cached waypoints of the other work queues
	 * on the same QC; for any other waypoint, returns the waypoint itself.
	 */
	@NotNull
	private List<IAhtWaypoint> getListOfAlternativeWaypoints(@NotNull final IAhtWaypoint inAgvWaypoint) {
		final List<IAhtWaypoint> retVal = new ArrayList<IAhtWaypoint>();
		if (inAgvWaypoint instanceof QcWorkQueueAhtWaypoint) {
			QcWorkQueueAhtWaypoint qcWp = (QcWorkQueueAhtWaypoint) inAgvWaypoint;
			final Serializable yardKey = ContextHelper.getThreadYardKey();
			// Alternatives come only from the PbEnabledEciDriveDataProvider cache and need a
			// thread yard key. Without either, a QC waypoint gets an empty list.
			if ((yardKey != null) && (_driveDataProvider instanceof PbEnabledEciDriveDataProvider)) {
				PbEnabledEciDriveDataProvider pbDataProvider = (PbEnabledEciDriveDataProvider) _driveDataProvider;
				Map<String, IAhtWaypoint> quaysideCache = pbDataProvider.getCachedQuaysideWaypoints();
				// look in the cache to find alternative waypoints
				IDriveDataProvider driveDataProvider = (IDriveDataProvider)
						Roastery.getBean("pbEnabledEciDriveDataProvider");
				// Keeps the other work queues on the same QC, excluding the given work queue. Each
				// one is resolved again by compound key through the pbEnabledEciDriveDataProvider
				// bean and is dropped unless it is a QcWorkQueueAhtWaypoint.
				for (IAhtWaypoint waypoint : quaysideCache.values()) {
					if (waypoint instanceof QcWorkQueueAhtWaypoint) {
						QcWorkQueueAhtWaypoint cachedQcWaypoint = (QcWorkQueueAhtWaypoint) waypoint;
						String qcName = cachedQcWaypoint.getQcName();
						String wqName = cachedQcWaypoint.getWqName();
						if (qcName.equals(qcWp.getQcName())) {
							// for WQ on the same QC as the original WQ
							if (!wqName.equals(qcWp.getWqName())) {
								// include it in the list only if the WQ is different
								IAhtWaypoint altQcWp = driveDataProvider.getWaypoint(
										DriveTimeCacheAccessor.getCompoundKey(qcName, wqName));
								if (altQcWp instanceof QcWorkQueueAhtWaypoint) {
									retVal.add(altQcWp);
								}
							}
						}
					}
				}
			}
		} else {
			retVal.add(inAgvWaypoint);
		}
		return retVal;
	}


	/**
	 * Attempt to get N4 drive time data.
	 * <p/>
	 * This method will be used as a fallback method if ECI drive time data is
	 * not available.
	 */
	private static double getN4DriveTime(@NotNull final IWorker inWorker,
										 @NotNull final IAhtWaypoint inOrigWp,
										 @NotNull final IAhtWaypoint inDestWp,
										 @NotNull final CheJobStepStateEnum inJobsStepState,
										 @Nullable final Date inTimeAtOrig,
										 @Nullable final Date inTimeAtDest) {

		double retVal = INVALID_DRIVE_TIME;

		final IDriveTimeManager n4Dtm = (IDriveTimeManager) Roastery.getBean("driveTimeManager");

		// Only BizViolation is caught; it is logged and INVALID_DRIVE_TIME is returned. Other
		// exceptions from the N4 manager propagate to the caller.
		try {
			retVal = n4Dtm.getDriveTime(inWorker, inOrigWp, inDestWp, inJobsStepState, inTimeAtOrig, inTimeAtDest);
		} catch (BizViolation bv) {
			LOGGER.error(bv.getMessage(), bv);
		}

		LOGGER.info("could not get ECI drive time from " + inOrigWp.getNameKey()
				+ " to " + inDestWp.getNameKey()
				+ ", substituting with N4 drive time " + retVal);

		return retVal;
	}


	@Override
	@NotNull
	public IDriveDataProvider getDriveDataProvider() {
		return _driveDataProvider;
	}

	public void setDriveDataProvider(@NotNull final IDriveDataProvider pIDriveDataProvider) {
		_driveDataProvider = pIDriveDataProvider;
	}

	public final static String BEAN_ID = "eciDriveModel";

	private IDriveModelConfig _modelConfig;
	private IDriveDataProvider _driveDataProvider;

	private static final double MIN_VALID_ECI_DRIVE_TIME = 0.0;
	private static final double MIN_INVALID_ECI_DRIVE_TIME = 1E8;

	private static final Logger LOGGER = Logger.getLogger(EciDriveModel.class);
}
