/*
 * Estimates an AGV's drive time between two waypoints as the sum of a main time, a cantilever time
 * and a maneuver time. The main time comes from the distance the drive data provider reports. The
 * cantilever time is added only when that provider is bin-backed, and the maneuver time comes from
 * a delegated model. A distance becomes a time by dividing it by a laden or unladen average
 * velocity taken from one of two extension-supplied configs loaded at construction. The provider
 * and the maneuver model must be set through the setters before getDriveTime is called.
 */
package com.talbero.control.business.dtm.models;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.models.IDriveModelConfig;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtMoveStatus;
import com.talbero.framework.util.BizViolation;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DriveModel implements IDriveModel {

	public DriveModel() throws BizViolation {
		// Either config can end up null: when no thread user context is set, or when the
		// extension's instance is not a drive model config. A missing extension makes this
		// constructor throw BizViolation.
		_modelConfig = DriveModelHelper.getDriveModelConfig(DriveModelHelper.DRIVE_MODEL_CONFIG_PROVIDER);
		_cantileverModelConfig = DriveModelHelper.getDriveModelConfig(DriveModelHelper.CANTILEVER_DRIVE_MODEL_CONFIG_PROVIDER);
	}


	/**
	 * @see IDriveModel#getDriveTime(IWorker, com.talbero.control.portal.dtm.waypoints.IAhtWaypoint, com.talbero.control.portal.dtm.waypoints.IAhtWaypoint, com.talbero.argo.business.atoms.CheJobStepStateEnum, java.util.Date, java.util.Date)
	 */
	@Override
	public Double getDriveTime(final IWorker inAgv,
							   final IAhtWaypoint inWpOrig,
							   final IAhtWaypoint inWpDest,
							   final CheJobStepStateEnum inJobStepState,
							   final Date inTimeAtOrig,
							   final Date inTimeAtDest) throws BizViolation {

		// Each non-null argument is logged by name key before the throw, so the log shows which of
		// the three were present.
		if (inAgv == null || inWpOrig == null || inWpDest == null) {

			if (inAgv != null) {
				LOGGER.error(inAgv.getNameKey());
			}

			if (inWpOrig != null) {
				LOGGER.error(inWpOrig.getNameKey());
			}

			if (inWpDest != null) {
				LOGGER.error(inWpDest.getNameKey());
			}

			throw new IllegalArgumentException("getDriveTime() called with a null parameter");
		}

		// Undefined waypoints skip the distance lookup entirely. Without a main config the result
		// is INVALID_DRIVE_TIME; otherwise it is the config's undefined-waypoint time.
		if ((inWpOrig.getAgvWaypointType() == AhtWaypointTypeEnum.UNDEFINED)
				|| (inWpDest.getAgvWaypointType() == AhtWaypointTypeEnum.UNDEFINED)) {

			if (_modelConfig == null) {
				return INVALID_DRIVE_TIME;
			}
			return _modelConfig.getDriveTimeForUndefinedWaypoint();
		}

		double driveTime = INVALID_DRIVE_TIME;
		// A distance of 1E8 or more skips all three parts, and so does NaN, which Double.compare
		// orders above every number. In that case driveTime stays INVALID_DRIVE_TIME unless the
		// quay check below replaces it.
		double distance = _driveDataProvider.getDriveData(inWpOrig, inWpDest, inJobStepState, inTimeAtOrig, inTimeAtDest);
		if (Double.compare(distance, 1E8) < 0) {
			//get drive time for the MAIN drive model
			double mainDriveTime = getDriveTimeForDriveModelConfig(inAgv, distance, _modelConfig, inJobStepState);
			driveTime = mainDriveTime;

			//get drive time for the CANTILEVER drive model
			double cantileverDriveTime = 0D;
			// Only a bin-backed provider reports a cantilever distance, so the cantilever config
			// is used only in this branch. With any other provider the cantilever time stays 0.
			if (_driveDataProvider instanceof BinBackedDriveDataProvider) {
				BinBackedDriveDataProvider bbddp = (BinBackedDriveDataProvider) _driveDataProvider;
				double cantileverDistance = bbddp.getCantileverDriveDistance(inWpOrig, inWpDest);
				cantileverDriveTime = getDriveTimeForDriveModelConfig(inAgv, cantileverDistance, _cantileverModelConfig, inJobStepState);
				driveTime += cantileverDriveTime;
			}

			//get drive time for the maneuver
			double maneuverTime = _driveManeuverModel.getDriveTime(inAgv, inWpOrig, inWpDest, inJobStepState, inTimeAtOrig, inTimeAtDest);
			driveTime += maneuverTime;

			String logStr = "drive time from " + inWpOrig.getNameKey() +
							" to " + inWpDest.getNameKey() + ", " + inJobStepState + " = " + driveTime +
							"\n main drive time = " + mainDriveTime + ", cantilever time = " + cantileverDriveTime +
							", maneuverTime = " + maneuverTime;
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(logStr);
			}
		}

		// This check runs after the sum, so a quay TZ or TP waypoint at either end discards the
		// computed time. The undefined-waypoint time is used instead, and if _modelConfig is null
		// the caught exception yields INVALID_DRIVE_TIME.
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
		}

		return driveTime;
	}


	/*
	 * We go by assigned Move -> State and if it is CARRIED, assume laden move.
	 */
	private static boolean getLadenStateForParallelBuffer(final IWorker inAgv) {
		// Only the first assigned move is inspected, and its status name key must equal "Carried"
		// exactly. Non-AhtWorker workers and workers with no assigned moves count as unladen.
		if(inAgv instanceof AhtWorker) {
			final AhtWorker worker = (AhtWorker) inAgv;
			if(!worker.getAssignedMoves().isEmpty()) {
				final IAhtMove currentMove = worker.getAssignedMoves().get(0);
				IAhtMoveStatus status = currentMove.getStatus();
				return "Carried".equals(status.getNameKey());
			}
		}
		return false;
	}


	/*
	 * helper function for computing drive time
	 */
	private static double getDriveTimeForDriveModelConfig (final IWorker inAgv,
														   final double inDistance,
														   final IDriveModelConfig inDriveModelConfig,
														   final CheJobStepStateEnum inJobStepState) {

		double driveTime = 0.0;

		// A distance of zero or less gives 0.0 without reading any config or velocity.
		if(inDistance > 0D) {
			//get AGV velocity
			double velocity = 5D; //some default value
			// Without a config the default velocity of 5 is used, and the call is logged as an
			// error.
			if(inDriveModelConfig != null) {
				boolean isLaden = false;

				/*
				 * Parallel buffer rounds: we go by assigned Move -> State and if it is CARRIED, assume laden move.
				 */
				if(CheJobStepStateEnum.ATPARALLELBUFFER == inJobStepState) {
					isLaden = getLadenStateForParallelBuffer(inAgv);
				}else {
					// Outside the parallel buffer the job step state decides, and only the
					// LadenToDest adapter counts as laden.
					AhtJobStepTypeAdapter adapter = AhtJobStepTypeAdapter.getAdapter(inJobStepState);
					isLaden = AhtJobStepTypeAdapter.LadenToDest.equals(adapter);
				}

				if(isLaden) {
					velocity = inDriveModelConfig.getAgvKinematicConstants().getLadenAverageVelocity();
				} else {
					velocity = inDriveModelConfig.getAgvKinematicConstants().getUnladenAverageVelocity();
				}
			} else {
				LOGGER.error("drive model config is null, using default velocity " + velocity);
			}

			// Example: a distance of 300 with a laden average velocity of 6 gives 300 / 6 = 50.
			// The units are those of the provider's distances and the config's velocities.
			driveTime = inDistance/velocity;
		}

		return driveTime;
	}


	@NotNull
	public IDriveModel getDriveManeuverModel() {
		return _driveManeuverModel;
	}


	public void setDriveManeuverModel(@NotNull final IDriveModel inDriveManeuverModel) {
		_driveManeuverModel = inDriveManeuverModel;
	}


	@Override
	@NotNull
	public IDriveDataProvider getDriveDataProvider() {
		return _driveDataProvider;
	}

	public void setDriveDataProvider(@NotNull final IDriveDataProvider pIDriveDataProvider) {
		_driveDataProvider = pIDriveDataProvider;
	}

	/**
	 * The maneuver model and drive data provider arrive through the setters. The two configs are
	 * set once, in the constructor, and may be null.
	 */
	private IDriveModel _driveManeuverModel;
	private IDriveDataProvider _driveDataProvider;
	private IDriveModelConfig _modelConfig;
	private IDriveModelConfig _cantileverModelConfig;

	private static final Logger LOGGER = Logger.getLogger(DriveModel.class);

	public final static String BEAN_ID = "driveModel";
}
