package com.talbero.control.portal.optimization.agv.util;

import java.util.Date;

/**
 * This one holds the data for the stats for the AHT/AGV
 *
 */
public class ExcelAgvAGVStatsRecord {
	/**
	 * Fields are package-private with no accessors, so only classes in this package fill or read
	 * them. Unset strings and dates stay null, and unset ints stay 0.
	 */
	String _agvId; // AGV ID
	String _statusAtStartDate; // status at start date
	String _lastJobTypeBeforeStartDate; // Last Job Type
	String _lastJobBeforeStartDate; // Last Job id
	String _powOfLastJobBeforeStartDate; // POW of last job done before start date
	Date _estimatedCompletionTimeOfInProgressJob; // estimated completion time of the in-progress job
	String _lastKnownPos; // last known position
	Date _timeAtLastKnownPos; // time last known position
	String _lastKnownPosNoSlot; // last known position no slot
	String _positionWhenInProgressJobIsDone; // position when in-progress job is done
	int _ectOffset; // ECT position offset
	int _lastKnownPosTimeOffset; // last known position time offset

	@Override
	public String toString() {
		// Concatenation prints a null field as the text null, so this works on a partly filled
		// record without throwing.
		return "ExcelAgvAGVStatsRecord{"
				+ ", _agvId=" + _agvId
				+ ", _statusAtStartDate='" + _statusAtStartDate
				+ ", _lastJobTypeBeforeStartDate=" + _lastJobTypeBeforeStartDate
				+ ", _lastJobBeforeStartDate=" + _lastJobBeforeStartDate
				+ ", _powOfLastJobBeforeStartDate=" + _powOfLastJobBeforeStartDate
				+ ", _estimatedCompletionTimeOfInProgressJob=" + _estimatedCompletionTimeOfInProgressJob
				+ ", _lastKnownPos=" + _lastKnownPos
				+ ", _timeAtLastKnownPos=" + _timeAtLastKnownPos
				+ ", _lastKnownPosNoSlot=" + _lastKnownPosNoSlot
				+ ", _positionWhenInProgressJobIsDone=" + _positionWhenInProgressJobIsDone
				+ '}';
	}

}
