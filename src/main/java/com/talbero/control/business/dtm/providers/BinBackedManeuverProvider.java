/*
 * Maneuver provider that stores nothing: registered times are discarded and every lookup returns
 * 0.
 */
package com.talbero.control.business.dtm.providers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.providers.IManeuverProvider;
import com.talbero.control.portal.optimization.IWaypoint;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.agv.ManeuverContextEnum;
import com.talbero.framework.util.BizViolation;

public class BinBackedManeuverProvider implements IManeuverProvider {

	public static final String BEAN_ID = "binBackedManeuverProvider";

	/**
	 * The time passed in is dropped, so later lookups still return 0.
	 */
	@Override
	public void registerManeuver(ManeuverContextEnum inContextEnum, Double inManeuverTime) {
	}

	@Override
	public Double getManeuverTimeForContext(ManeuverContextEnum inContextEnum) {

		return 0d;
	}

	/**
	 * Worker, waypoints and job step state are not read; the result is 0 for any input, and no
	 * BizViolation is thrown.
	 */
	@Override
	public Double getManeuverTime(IWorker inWorker, IWaypoint inWaypointOrig, IWaypoint inWaypointDest, CheJobStepStateEnum inJobStepState) throws BizViolation {

		return 0d;
	}

}
