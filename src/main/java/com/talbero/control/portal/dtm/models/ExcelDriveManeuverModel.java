/*
 * Drive model whose drive time is only the maneuver time from an injected IManeuverProvider. It
 * accepts only AhtWorker workers and does not use the times at origin and destination. Without a
 * provider it returns 0.
 */
package com.talbero.control.portal.dtm.models;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.providers.IManeuverProvider;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.framework.util.BizViolation;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class ExcelDriveManeuverModel implements IDriveModel {


	@Override
	public Double getDriveTime(final IWorker inAgv,
		final IAhtWaypoint inWpOrig,
		final IAhtWaypoint inWpDest,
		final CheJobStepStateEnum inJobStepState,
		final Date inTimeAtOrig,
		final Date inTimeAtDest) throws BizViolation {
		Double retVal = 0d;
		
		// A null inAgv also fails instanceof, so the getClass call in the message then throws
		// NullPointerException.
		if(! (inAgv instanceof AhtWorker)) {
			throw new IllegalStateException("Maneuvers not implemented for che type " + inAgv.getClass().getName());
		}
		
		// The provider's value is returned unchanged, with no unit conversion.
		Double maneuverTimeInHours = 0d;

		if (_maneuverProvider != null) {
			 maneuverTimeInHours =
				_maneuverProvider.getManeuverTime(inAgv, inWpOrig, inWpDest, inJobStepState);
		}
		
		retVal = maneuverTimeInHours;
		
		return retVal;
	}

	
	/**
	 * Returns null because this model has no drive data provider of its own.
	 */
	@Override
	public IDriveDataProvider getDriveDataProvider() {
		return null;
	}

	
	
	@NotNull
	public IManeuverProvider getManeuverProvider() {
		return _maneuverProvider;
	}

	
	
	public void setManeuverProvider(final @NotNull IManeuverProvider inManeuverProvider) {
		_maneuverProvider = inManeuverProvider;
	}

	
	
	public static final String BEAN_ID = "excelDriveManeuverModel";

	
	IManeuverProvider _maneuverProvider;
	
}
