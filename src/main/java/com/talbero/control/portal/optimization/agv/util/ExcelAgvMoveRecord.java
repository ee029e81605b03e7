package com.talbero.control.portal.optimization.agv.util;

import java.util.Date;

/**
 * This one holds the move info for the jobs (AHT moves)
 *
 */
public class ExcelAgvMoveRecord {
	/**
	 * Package-private fields with no accessors, filled from within this package. Strings, dates
	 * and _ufvKey default to null, and the numeric fields default to 0 or 0.0.
	 */
	String _jobID; // AGV job id
	String _jobChe; // job che -- bay
	String _jobPOW; // Pow for the job
	String _moveKind;
	String _startWaypoint;
	String _endWaypoint;
	String _vesselPosition; // vessel position of QC (e.g. V150)
	Date _originalJobDoneTime;
	Date _jobDoneTime;
	Date _fetchTime;
	int _seqAtPOW;
	Date _latestFetchTime;
	Date _dispatchTime; // dispatch timing
	Date _departToOrigin; // depart for origin timing
	Date _arriveAtOrigin; // arrive at origin timing
	Date _loadedAtOrigin; // loaded at origin timing
	Date _departToDestination; // depart for destination timing
	Date _arriveAtDestination; // arrive at destination timing
	double _departOrigDiff; // depart origin diff
	double _arriveOrigDiff; // arrive origin diff
	double _loadedDiff; //loaded diff
	double _departDestDiff; //depart destination diff
	double _arriveDestDiff; // arrive destination diff
	double _completedDiff; // completed diff
	String _status; // status of move -- ACTIVE
	double _ladenDriveTime; // time driving during laden portion of move
	int _latestFetchTimeOffset; // latest fetch time offset
	String _fromBlock;
	/**
	 * Bay, cell and tier are primitives, so an unset location reads as 0. Only the block names can
	 * show an unset location as null.
	 */
	int _fromBay;
	int _fromCell;
	int _fromTier;
	String _toBlock;
	int _toBay;
	int _toCell;
	int _toTier;
	/**
	 * This is a boxed Long, so it stays null when no truck visit is set, unlike the primitive
	 * fields.
	 */
	Long _ufvKey; // ufv for truck visit

	@Override
	public String toString() {
		// Null dates print as the text null, and unset diffs print as 0.0.
		return "ExcelAgvMoveRecord{"
				+ ", _jobID='" + _jobID // AGV job id
				+ ", _jobChe=" + _jobChe // job che -- bay
				+ ", _moveKind='" + _moveKind
				+ ", _startWaypoint=" + _startWaypoint
				+ ", _endWaypoint=" + _endWaypoint
				+ ", _originalJobDoneTime=" + _originalJobDoneTime
				+ ", _jobDoneTime=" + _jobDoneTime
				+ ", _fetchTime=" + _fetchTime
				+ ", _seqAtPOW=" + _seqAtPOW
				+ ", _latestFetchTime=" + _latestFetchTime
				+ ", _dispatchTime=" + _dispatchTime
				+ ", _departAtOrigin='" + _departToOrigin
				+ ", _arriveAtOrigin=" + _arriveAtOrigin
				+ ", _loadedAtOrigin=" + _loadedAtOrigin
				+ ", _departToDestination='" + _departToDestination
				+ ", _arriveAtDestination='" + _arriveAtDestination
				+ ", _departOrigDiff='" + _departOrigDiff
				+ ", _arriveOrigDiff='" + _arriveOrigDiff
				+ ", _loadedDiff='" + _loadedDiff
				+ ", _departDestDiff='" + _departDestDiff
				+ ", _arriveDestDiff='" + _arriveDestDiff
				+ ", _completedDiff='" + _completedDiff
				+ ", _status='" + _status // status of move -- ACTIVE
				+ ", _ladenDriveTime='" + _ladenDriveTime // time driving during laden portion of move
				+ ", _vesselPosition='" + _vesselPosition
				+ ", _latestFetchTimeOffset='" + _latestFetchTimeOffset
				+ '}';
	}
}
