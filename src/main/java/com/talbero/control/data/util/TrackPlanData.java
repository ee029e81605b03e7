/*
 * Pairs a track plan name with the transfer zone that TestDataCreator sets up with it. Equality
 * uses only the plan name, so a set keeps one entry per plan.
 */
package com.talbero.control.data.util;

public class TrackPlanData {

	public TrackPlanData(String inInTrackPlanName, String inInTzName) {
		_trackPlanName = inInTrackPlanName;
		_tzName = inInTzName;
	}

	public String getTrackPlanName() {
		return _trackPlanName;
	}

	public String getTzName() {
		return _tzName;
	}

	/**
	 * The plan name must be non-null. Two entries with the same plan but different TZ names count
	 * as equal.
	 */
	@Override
	public boolean equals(Object inObj) {
		boolean lResult = false;
		if (inObj == null || !(inObj instanceof TrackPlanData))
			return lResult;

		if (this == inObj) {
			lResult = true;
		}
		else {
			lResult = _trackPlanName.equals(((TrackPlanData)inObj).getTrackPlanName());
		}
		return lResult;
	}

	@Override
	public int hashCode() {
		return _trackPlanName.hashCode();
	}

	private String _trackPlanName;
	private String _tzName;
}
