package com.talbero.control.portal.optimization.qc.model;

import java.util.Date;

/**
 * Basically converts to and from relative sierra time and the absolute time of generally the application context.
 */

public interface IModelTime
{

	/**
	 * The base time for the schedule. This time plus a moveInterval will provide the absolute time the move interval represents
	 *
	 * @return may be null if not set.
	 */
	Date getReferenceTime();


	/**
	 * Converts an absolute date to an offset from the reference time. Inverse of toAbsoluteTime.
	 */
	int toRelativeTime(Date inDate);

	Date toAbsoluteTime(int inRelativeTimes);

}
