/*
 * Fills a Google-style table, through the base class's addColumns and addData hooks, with one row
 * per ASC. Each row holds that ASC's average travel distance for ASC_TRANSFER_IN and
 * ASC_TRANSFER_OUT moves. The ASC names come from the ASC timelines, while the distances are read
 * from the ASC_FULL_MOVES timeline with the same equipment id.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;

import java.util.Set;

public class AscLadenDistanceChartWriter extends AbstractGoogleTableWriter {

	private TimelineController _controller;
	private ITimelineManager _timelineManager;

	public AscLadenDistanceChartWriter( TimelineController inController ) {
		_controller = inController;
		_timelineManager = inController.getTimelineManager();
	}

	@Override
	protected void addColumns() {
		addStringColumn( "ASC" );
		addNumberColumn( IntervalType.ASC_TRANSFER_IN.name() );
		addNumberColumn( IntervalType.ASC_TRANSFER_OUT.name() );
	}

	@Override
	protected void addData() {
		// The TreeSet sorts the names and drops duplicates, so rows appear once each in ascending
		// name order.
		Set<String> ascNames = Sets.newTreeSet( Iterables.transform( _timelineManager.ofType( TimelineType.ASC ), Timelines.funcTimelineEquipId() ) );
		for( String asc : ascNames ) {
			rowStart();
			addStringCell( asc );
			// The cast truncates toward zero. Example: distances 1500 and 1001 average 1250.5 and
			// show as 1250.
			addNumberCellInt( ( int )getAverageTravelDistance( asc, IntervalType.ASC_TRANSFER_IN ) );
			addNumberCellInt( ( int )getAverageTravelDistance( asc, IntervalType.ASC_TRANSFER_OUT ) );
			rowEnd();
		}
	}

	protected double getAverageTravelDistance( String inAsc, IntervalType inType ) {
		// An ASC without a full-moves timeline yields 0 rather than failing.
		ITimeline timeline = _timelineManager.findTimelineMaybeNull( inAsc, TimelineType.ASC_FULL_MOVES );
		if( timeline == null ) {
			return 0.0;
		}
		long totalDistance = 0;
		int moveCount = 0;
		// Uses the interval type as the filter, so only intervals of that type are visited.
		for( IInterval i : Iterables.filter( timeline, inType ) ) {
			IEvent startEvent = i.getStartEvent();
			// Only intervals whose start event code is "DSPT" contribute distance. Others of the
			// same type are ignored and do not raise the divisor.
			if( "DSPT".equals( startEvent.getEventCode() ) ) {
				totalDistance += startEvent.getTravelDistance();
				moveCount++;
			}
		}
		// Guards the division when no matching move exists, giving 0.
		if( moveCount == 0 ) {
			return 0.0;
		}
		return ( double )totalDistance / ( double )moveCount;
	}

}
