/*
 * Builds a table with one row per timeline held by AscMoveCountCalculator and one numeric column
 * per ASC move type. Each cell is that timeline's count for the column's type. Columns and cells
 * are both generated by iterating the same move-type set, which keeps every cell under its own
 * header.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.Multiset;
import com.talbero.control.timelines.analysis.AscMoveCountCalculator;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;

import java.util.List;
import java.util.Set;

public class AscMoveColumnChartWriter extends AbstractGoogleTableWriter {

	private final TimelineController _controller;
	private final ITimelineManager _timelineManager;
	private final List<ITimeline> _timelines;
	private final Set<IntervalType> _ascMoveTypes;
	private final AscMoveCountCalculator _calculator;

	public AscMoveColumnChartWriter( TimelineController inController ) {
		_controller = inController;
		_timelineManager = _controller.getTimelineManager();
		_calculator = _controller.getInstance( AscMoveCountCalculator.class );
		_timelines = _calculator.getTimelines();
		_ascMoveTypes = _calculator.getAscMoveTypes();
	}

	@Override
	protected void addColumns() {
		addStringColumn( "WaMovePurpose" );
		// Declares one column per type, in the same order addRow later writes the counts.
		for (IntervalType it : _ascMoveTypes) {
			addNumberColumn( it.name() );
		}
	}

	@Override
	protected void addData() {
		for ( ITimeline t : _timelines ) {
			addRow( t );
		}
	}

	private void addRow( ITimeline inTimeline ) {
		rowStart();
		addStringCell( inTimeline.getEquipmentId() );
		// Counts are taken per timeline, not from the calculator's totals.
		Multiset<IntervalType> countMap = _calculator.getWaMovePurposeCount( inTimeline );
		for ( IntervalType it : _ascMoveTypes ) {
			// Zero is written for a type the timeline never had, so every row has the full column
			// count.
			addNumberCellInt( countMap.count( it ) );
		}
		rowEnd();
	}
}
