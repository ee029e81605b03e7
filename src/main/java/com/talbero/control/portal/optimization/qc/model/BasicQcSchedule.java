/*
 * Holds one crane schedule as integer seconds relative to a reference date and turns them back
 * into dates through AscSchedulerUtils. Only trolley intervals are stored, in a table keyed by
 * trolley state and move; transfer-zone and platform intervals are worked out on each request from
 * the trolley intervals of the same move, so trolley times must be set before those states are
 * read. Transport admission times and activity end times live in two plain maps, and their getters
 * fail with IllegalStateException when no value was set.
 */
package com.talbero.control.portal.optimization.qc.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import com.talbero.control.business.asc.AscSchedulerUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * implementation of {@link IQcSchedule} that allows schedule assignments
 */
public class BasicQcSchedule implements IQcSchedule, Serializable
{

	public BasicQcSchedule(Date inReferenceTime)
	{
		_referenceTime = inReferenceTime;
		_admissions = new HashMap<ITransportArrival, Integer>();
		_activityEndTimes = new HashMap<IQcActivity, Integer>();
		_trolleyMoves = HashBasedTable.create();
	}

	private Date _referenceTime;

	private final Map<ITransportArrival, Integer> _admissions;

	private final Map<IQcActivity, Integer> _activityEndTimes;


	private final Table<QcMoveState, IQcMove, IQcMoveInterval> _trolleyMoves;

	/**
	 * The stored times are relative ints and are not recomputed, so a new reference date shifts
	 * the absolute time every stored value stands for.
	 */
	public void setReferenceTime(Date inReferenceTime)
	{
		_referenceTime = inReferenceTime;
	}

	@Override
	public Date getReferenceTime()
	{
		return _referenceTime;
	}

	@Override
	public int toRelativeTime(Date inDate)
	{
		return AscSchedulerUtils.getRelativeTimeSeconds(inDate, _referenceTime);
	}

	@Override
	public Date toAbsoluteTime(int inRelativeTime)
	{
		return AscSchedulerUtils.getAbsoluteTime(inRelativeTime, _referenceTime);
	}

	/**
	 * A trolley interval can be set only once per trolley and move; a second call replaces the
	 * table entry but then fails the check with IllegalStateException.
	 */
	public void setTrolleyTimes(QcMoveState inTrolley, IQcMove inMove, int inStart, int inEnd)
	{
		IQcMoveInterval interval = new BasicQcMoveInterval(inMove, inTrolley, inStart, inEnd);
		IQcMoveInterval previous = _trolleyMoves.put(inTrolley, inMove, interval);
		Preconditions.checkState(previous == null, "trolley times were already set for %s %s", inTrolley, inMove);
	}

	/**
	 * A later call for the same arrival overwrites the earlier time without any check.
	 */
	public void setTransportAdmissionTime(ITransportArrival inArrival, int inRelativeTime)
	{
		_admissions.put(inArrival, inRelativeTime);
	}

	public void setActivityEndTime(IQcActivity inActivity, int inRelativeTime)
	{
		_activityEndTimes.put(inActivity, inRelativeTime);
	}

	/**
	 * Trolley states are read straight from the table, which gives null when nothing was set.
	 * Transfer-zone and platform states get their times from the trolley intervals, which must
	 * already be set. A state outside the move's flow is rejected with IllegalArgumentException.
	 */
	@Override
	public IQcMoveInterval getScheduledInterval(QcMoveState inState, IQcMove inMove)
	{
		QcMoveFlow flow = inMove.getMoveFlow();

		Preconditions.checkArgument(flow.contains(inState), "state not present in move %s %s", inState, inMove);

		if (inState.isTrolley())
		{
			return _trolleyMoves.get(inState, inMove);
		} else if (inState == QcMoveState.TZ)
		{
			// For a discharge the box reaches the transfer zone when the last trolley finishes,
			// e.g. a last trolley interval of 40 to 70 gives a transfer-zone point of 70 to 70;
			// for a load the point is the start of the first trolley.
			if (flow.isDischarge())
			{
				IQcMoveInterval lastTrolleyInterval = getScheduledInterval(flow.lastTrolley(), inMove);
				int tzTime = lastTrolleyInterval.getEndTime();
				return new BasicQcMoveInterval(inMove, QcMoveState.TZ, tzTime, tzTime);
			} else
			{
				IQcMoveInterval firstTrolleyInterval = getScheduledInterval(flow.firstTrolley(), inMove);
				int tzTime = firstTrolleyInterval.getStartTime();
				return new BasicQcMoveInterval(inMove, QcMoveState.TZ, tzTime, tzTime);
			}
		} else if (inState == QcMoveState.PLATFORM)
		{
			// For a half move the platform is one end of its only trolley interval: the start when
			// the flow begins at PLATFORM, otherwise the end.
			if (flow.isHalfMove())
			{
				IQcMoveInterval trolleyInterval = getScheduledInterval(flow.firstTrolley(), inMove);
				int platformTime = flow.first() == QcMoveState.PLATFORM
				                   ? trolleyInterval.getStartTime()
				                   : trolleyInterval.getEndTime();
				return new BasicQcMoveInterval(inMove, QcMoveState.PLATFORM, platformTime, platformTime);
			} else
			{
				// For a full move the box waits on the platform between the two trolleys, e.g. a
				// first trolley ending at 30 and a last trolley starting at 45 give 30 to 45; if
				// the last trolley starts before the first ends, the interval constructor throws
				// IllegalArgumentException.
				IQcMoveInterval firstTrolleyInterval = getScheduledInterval(flow.firstTrolley(), inMove);
				IQcMoveInterval lastTrolleyInterval = getScheduledInterval(flow.lastTrolley(), inMove);
				return new BasicQcMoveInterval(inMove, QcMoveState.PLATFORM, firstTrolleyInterval.getEndTime(), lastTrolleyInterval.getStartTime());
			}
		} else
		{
			throw new IllegalArgumentException("unrecognized state: " + inState);
		}

	}


	@Override
    public List<IQcMoveInterval> getIntervalsForTrolley( QcMoveState inTrolley )
	{
		// Sorts by start time, then by end time, into a new list, e.g. intervals 10-20, 5-30 and
		// 10-15 come out as 5-30, 10-15, 10-20.
		Preconditions.checkArgument(inTrolley.isTrolley(), "method only supports move states which represent trolleys");
		List <IQcMoveInterval> myList = Lists.newArrayList(_trolleyMoves.row(inTrolley).values());
		Collections.sort(myList,  new Comparator<IQcMoveInterval>()
		{
			@Override
			public int compare( IQcMoveInterval inFirst, IQcMoveInterval inSecond )
			{
				int result = Integer.compare(inFirst.getStartTime(), inSecond.getStartTime());
				if ( result == 0 ) {
					result = Integer.compare(inFirst.getEndTime(), inSecond.getEndTime());
				}
				return result;
			}
		});

		return myList;
	}

	@Override
    public List<IQcMoveInterval> getIntervalsForMove(IQcMove inMove )
	{
		// Returns one interval for each state, in the order the flow iterates its states.
		QcMoveFlow flow = inMove.getMoveFlow();
		List<IQcMoveInterval> list = new ArrayList<IQcMoveInterval>(flow.getStates().size());
		for (QcMoveState s: flow) {
			list.add( getScheduledInterval(s, inMove));
		}
		return list;
	}

	@Override
	public int getTransportAdmissionTime(ITransportArrival inArrival)
	{
		Integer admission = _admissions.get(inArrival);
		Preconditions.checkState(admission != null, "admission time not available %s", inArrival);
		return admission;
	}

	@Override
	public int getActivityEndTime(IQcActivity inActivity)
	{
		Integer endTime =  _activityEndTimes.get(inActivity);
		Preconditions.checkState(endTime != null, "activity end time not available %s", inActivity);
		return endTime;
	}


	/**
	 * Immutable time span of one move in one state; the constructor requires the state to belong
	 * to the move's flow and start to be no later than end, so derived point intervals have a
	 * duration of 0.
	 */
	private static class BasicQcMoveInterval implements IQcMoveInterval
	{
		private BasicQcMoveInterval(IQcMove inMove, QcMoveState inState, int inStartTime, int inEndTime)
		{
			Preconditions.checkArgument(inMove.getMoveFlow().contains(inState));
			Preconditions.checkArgument(inStartTime <= inEndTime);
			_move = inMove;
			_state = inState;
			_startTime = inStartTime;
			_endTime = inEndTime;
		}

		private final IQcMove _move;

		private final QcMoveState _state;

		private final int _startTime;

		private final int _endTime;


		@Override
		public int getStartTime()
		{
			return _startTime;
		}

		@Override
		public int getEndTime()
		{
			return _endTime;
		}

		@Override
		public QcMoveState getState()
		{
			return _state;
		}

		@Override
		public IQcMove getMove()
		{
			return _move;
		}

		@Override
		public int getDuration()
		{
			return _endTime - _startTime;
		}

		@Override
		public String toString()
		{
			return "BasicQcMoveInterval{" +
					"_move=" + _move +
					", _state=" + _state +
					", _startTime=" + _startTime +
					", _endTime=" + _endTime +
					'}';
		}
	}
}
