/*
 * Drive model that adds a distance-based drive time to a maneuver time. The constructor loads the
 * model configuration from Groovy scripts. getDriveTime takes a distance from the injected drive
 * data provider and divides it by the laden or unladen average velocity. It then adds whatever the
 * injected maneuver model returns. Both collaborators are set through setters and must be present
 * before getDriveTime runs.
 */
package com.talbero.control.portal.dtm.models;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.framework.util.BizViolation;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ExcelDriveModel implements IDriveModel {

	public ExcelDriveModel() {
		createModelConfig();
	}

	@Override
	public Double getDriveTime(final IWorker inAgv,
			final IAhtWaypoint inWpOrig,
			final IAhtWaypoint inWpDest,
			final CheJobStepStateEnum inJobStepState,
			final Date inTimeAtOrig,
			final Date inTimeAtDest) throws BizViolation {
		// Only the worker and both waypoints are checked; the job step state and both times may be
		// null and are passed on as they are.
		if (inAgv == null || inWpOrig == null || inWpDest == null) {
			throw new IllegalArgumentException(
					"'getDriveTime' called with a null parameter");
		}
		double driveTime = 0.0d;
		// The provider's value is treated as a distance and divided by a velocity below.
		double distance = _driveDataProvider.getDriveData(inWpOrig, inWpDest, inJobStepState,
				inTimeAtOrig, inTimeAtDest);
		double mainDriveTime = getDriveTimeForDriveModelConfig(distance, _modelConfig, inJobStepState);
		driveTime += mainDriveTime;
		// Stays 0.0 and appears only in the log line.
		double cantileverDriveTime = 0.0d;
		// The delegated model gets the same six arguments, and its result is added directly to the
		// main time.
		double maneuverTime =_driveManeuverModel.getDriveTime(inAgv,  inWpOrig,  inWpDest, inJobStepState, inTimeAtOrig, inTimeAtDest);
		driveTime += maneuverTime;
		String logStr1 = "drive time from " + inWpOrig.getNameKey() + " to " + inWpDest.getNameKey() +
		", " + inJobStepState + " = " + driveTime;
		LOGGER.info(logStr1);
		
		String logStr2 = "main drive time = " + mainDriveTime + ", cantilever time = " +
		cantileverDriveTime + ", maneuverTime = " + maneuverTime;
		
		LOGGER.info(logStr2);
		
		return driveTime;
	}

	/**
	 * Returns distance divided by average velocity, for example 120 at a laden velocity of 4 gives
	 * 30. The laden velocity is used only when the state adapts to LadenToDest; every other state
	 * uses the unladen velocity. With distance at or below 0, or no config, velocity stays 1.0 and
	 * the result equals the distance. A configured velocity of 0 yields Infinity under double
	 * division.
	 */
	private static double getDriveTimeForDriveModelConfig(double inDistance, IDriveModelConfig inDriveModelConfig, CheJobStepStateEnum inJobStepState) {
		double driveTime = 0.0d;
		double velocity = 1.0d;

		AhtJobStepTypeAdapter adapter = AhtJobStepTypeAdapter.getAdapter(inJobStepState);
		boolean isLaden = AhtJobStepTypeAdapter.LadenToDest.equals(adapter);

		if (inDistance > 0.0d && inDriveModelConfig != null) {
			if (isLaden) {
				velocity = inDriveModelConfig.getAgvKinematicConstants().getLadenAverageVelocity();
			} else {
				velocity = inDriveModelConfig.getAgvKinematicConstants().getUnladenAverageVelocity();
			}
		}
		driveTime = inDistance / velocity;
		if (inDistance > 0.0d) {
			String logStr = "distance = " + inDistance + ", velocity = " + velocity;
			LOGGER.info(logStr);
		}
		return driveTime;
	}

	/**
	 * Both scripts are loaded inside one try, so if the first throws, the second is not attempted.
	 * The exception is logged only at debug level, leaving the configs null, and drive time then
	 * falls back to velocity 1.0.
	 */
	private void createModelConfig() {
		try {
			if (_modelConfig == null) {
				_modelConfig = (IDriveModelConfig) ArgoTestUtil.createGroovyClassInstance(DRIVE_MODEL_CONFIG_PROVIDER);
			}
			if (_cantileverModelConfig == null) {
				_cantileverModelConfig = (IDriveModelConfig) ArgoTestUtil.createGroovyClassInstance(CANTILEVER_DRIVE_MODEL_CONFIG_PROVIDER);
			}
		} catch (Exception e) {
			LOGGER.debug(new String("Cannot load model configuration provider groovy."));
		}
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

	
	
	public void setDriveDataProvider(@NotNull final IDriveDataProvider inDriveDataProvider) {		
		_driveDataProvider = inDriveDataProvider;
	}

	
	
	
	
	
	public static final String BEAN_ID = "excelDriveModel";

	/**
	 * Must be set before getDriveTime; a null field there throws NullPointerException.
	 */
	private IDriveModel _driveManeuverModel;

	/**
	 * Also required by getDriveTime, which calls it without a null check.
	 */
	private IDriveDataProvider _driveDataProvider;
	
	
	/**
	 * Filled by createModelConfig in the constructor; stays null if the Groovy script could not be
	 * loaded.
	 */
	private IDriveModelConfig	_modelConfig;
	private IDriveModelConfig	_cantileverModelConfig;
	
	private static final String DRIVE_MODEL_CONFIG_PROVIDER =
			"extension/system/dtm/DriveModelConfig.groovy";
	private static final String CANTILEVER_DRIVE_MODEL_CONFIG_PROVIDER =
			"extension/system/dtm/CantileverDriveModelConfig.groovy";
	
	
	

	private static final Logger LOGGER = Logger.getLogger(ExcelDriveModel.class);
}
