package com.talbero.control.portal.optimization.agv.util;

import java.util.Date;

/**
 * This one holds the pow stats info
 *
 */
public class ExcelAgvPOWStatsRecord {
	/**
	 * Package-private fields, filled from within this package. Unset counts and offsets read as 0,
	 * and unset names and dates read as null.
	 */
	String _powName; // POW name
	int _jobCountAfterStartDate; // jobCountAfterStartDate
	int _jobCountInBucket; // jobCountInBucket
	int _jobCountTotal; // jobCountTotal
	Date _lastPowAccessBeforeStartDate; // time of last access to POW
	int _lastSequenceBeforeStartDate; // last service time or sequence (qc sequence number)
	int _highestHourlyActivity; // highest hourly activity
	Date _highestHourlyActivityStartTime; // highest hourly activity start time
	/**
	 * Held as given; nothing in this class limits it to a range.
	 */
	double _percentageOfRemainingJobs; // percentage of remaining jobs
	int _lastPowAccessOffset; // last POW access offset
	int _highestHourlyStartOffset; // highest hourly activity start offset

	@Override
	public String toString() {
		// Null fields print as the text null, so a partly filled record can still be logged.
		return "ExcelAgvPOWStatsRecord{"
				+ ", _powName=" + _powName
				+ ", _jobCountAfterStartDate='" + _jobCountAfterStartDate
				+ ", _jobCountInBucket=" + _jobCountInBucket
				+ ", _jobCountTotal=" + _jobCountTotal
				+ ", _lastPowAccessBeforeStartDate=" + _lastPowAccessBeforeStartDate
				+ ", __lastSequenceBeforeStartDate=" + _lastSequenceBeforeStartDate
				+ ", _highestHourlyActivity=" + _highestHourlyActivity
				+ ", _highestHourlyActivityStartTime=" + _highestHourlyActivityStartTime
				+ ", _percentageOfRemainingJobs=" + _percentageOfRemainingJobs
				+ '}';
	}
}
