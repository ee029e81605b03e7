package com.talbero.control.portal.optimization.zup.model.period;

import com.talbero.control.portal.optimization.IIndexableObject;

import java.util.Date;

/**
 * A period of the planning horizon, in absolute time and in seconds from the snapshot time.
 */
public interface IZupPeriod extends IIndexableObject
{

	/**
	 * Returns the period start time.
	 */
	Date getPeriodStartTime();

	/**
	 * Returns the period end time.
	 */
	Date getPeriodEndTime();

	/**
	 * Returns whether the period contains the date.
	 */
	boolean containsDate(Date inDate);

	/**
	 * Returns the period start time relative.
	 */
	int getPeriodStartTimeRelative();

	/**
	 * Returns the period end time relative.
	 */
	int getPeriodEndTimeRelative();

	/**
	 * Returns whether the period contains the relative time, in seconds.
	 */
	boolean containsTimeRelative(int inTime);

}
