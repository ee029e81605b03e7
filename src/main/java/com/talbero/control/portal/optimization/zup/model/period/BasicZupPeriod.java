/*
 * Describes a named time window in two ways: by absolute start and end dates, and by offsets in
 * whole seconds from a snapshot time. The name also serves as the gkey. Both membership tests
 * treat the window as half-open, so the start is included and the end is not.
 */
package com.talbero.control.portal.optimization.zup.model.period;

import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class BasicZupPeriod extends AbstractIndexableObject implements IZupPeriod
{
	public BasicZupPeriod(String inName, Date inPeriodStartTime, Date inPeriodEndTime, Date inSnapshotTime)
	{
		_name = Preconditions.checkNotNull(inName);
		_periodStartTime = inPeriodStartTime;
		_periodEndTime = inPeriodEndTime;
		_snapshotTime = inSnapshotTime;
	}

	@Override
	@NotNull
	public Serializable getGkey()
	{
		return _name;
	}

	@Override
	@NotNull
	public String getNameKey()
	{
		return _name;
	}

	@Override
	public Date getPeriodStartTime()
	{
		return _periodStartTime;
	}

	@Override
	public Date getPeriodEndTime()
	{
		return _periodEndTime;
	}

	@Override
	public boolean containsDate(Date inDate)
	{
		// A date equal to the start is inside and one equal to the end is not; a null date or a
		// null bound throws NullPointerException.
		return inDate.before(_periodEndTime) && inDate.compareTo(_periodStartTime) >= 0;
	}

	@Override
	public int getPeriodStartTimeRelative()
	{
		// Milliseconds are divided by 1000 with truncation toward zero, so a start 1,500 ms after
		// the snapshot gives 1 and one 1,500 ms before gives -1.
		return (int) ((_periodStartTime.getTime() - _snapshotTime.getTime()) / 1000);
	}


	@Override
	public int getPeriodEndTimeRelative()
	{
		return (int) ((_periodEndTime.getTime() - _snapshotTime.getTime()) / 1000);

	}

	@Override
	public boolean containsTimeRelative(int inTime)
	{
		return inTime >= getPeriodStartTimeRelative() && inTime < getPeriodEndTimeRelative();
	}

	// ----------------------------------------------------------------------------
	//  INSTANCE DATA
	// ----------------------------------------------------------------------------

	private final String _name;
	private Date _periodStartTime;
	private Date _periodEndTime;
	private Date _snapshotTime;
}
