/*
 * Answers drive-time requests from a fixed default or from a map keyed on origin and destination
 * waypoint names, ignoring the worker, the job step state and any times. Both public getDriveTime
 * overloads and the drive model from getDriveModel end in one private lookup, so all three give
 * the same number for the same waypoint pair.
 */
package com.talbero.control.portal.optimization.agv;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.framework.util.BizViolation;

import java.util.Date;

import org.apache.commons.collections.map.MultiKeyMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MockDriveTimeManager implements IDriveTimeManager {

	public MockDriveTimeManager(double inDefaultDriveTime, @Nullable MultiKeyMap inDriveTimes) {
		_defaultDriveTime = inDefaultDriveTime;
		_driveTimes = inDriveTimes;
	}

	@Override
	@NotNull
	public Double getDriveTime(@NotNull IWorker inWorker, @NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest,
							   @NotNull CheJobStepStateEnum inJobStepState,
							   @Nullable Date inTimeAtOrig,
							   @Nullable Date inTimeAtDest) throws BizViolation {
		// The times at origin and destination are dropped before delegating.
		return getDriveTime(inWorker, inWpOrig, inWpDest, inJobStepState);
	}

	@Override
	@NotNull
	public Double getDriveTime(@NotNull IWorker inWorker, @NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest,
							   @NotNull CheJobStepStateEnum inJobStepState) throws BizViolation {
		return getDriveTime(inWpOrig, inWpDest);
	}

	@NotNull
	private Double getDriveTime(@NotNull IAhtWaypoint inWpOrig, @NotNull IAhtWaypoint inWpDest) {
		// The lookup tries the exact origin and destination pair first, then an entry with an
		// empty origin key and this destination, then this origin with an empty destination key,
		// and otherwise uses the default. With entries (A,B)=30 and ("",B)=50 and a default of 60,
		// A to B gives 30, C to B gives 50 and C to D gives 60.
		double tm = _defaultDriveTime;
		// A null map, which the constructor accepts, gives the default for every pair.
		if (_driveTimes != null) {
			Double specficTm = (Double) _driveTimes.get(inWpOrig.getNameKey(), inWpDest.getNameKey());
			if (specficTm == null) {
				specficTm = (Double) _driveTimes.get("", inWpDest.getNameKey());
			}
			if (specficTm == null) {
				specficTm = (Double) _driveTimes.get(inWpOrig.getNameKey(), "");
			}
			if (specficTm != null) {
				tm = specficTm.doubleValue();
			}
		}
		return tm;
	}

	@Override
	@NotNull
	public IDriveModel getDriveModel() {
		return new IDriveModel() {
			@Override
			@NotNull
			public Double getDriveTime(@NotNull IWorker inAgv, @NotNull IAhtWaypoint inWpOrig,
									   @NotNull IAhtWaypoint inWpDest,
									   @NotNull CheJobStepStateEnum inJobStepState, @Nullable Date inTimeAtOrig,
									   @Nullable Date inTimeAtDest) throws BizViolation {
				return MockDriveTimeManager.this.getDriveTime(inWpOrig, inWpDest);
			}

			@Override
			public IDriveDataProvider getDriveDataProvider() {
				// The anonymous model has no drive data provider, so anyone calling
				// getDriveDataProvider on it gets null.
				return null;
			}
		};
	}

	private double			_defaultDriveTime;
	private MultiKeyMap		_driveTimes = null;

}
