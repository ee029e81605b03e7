/*
 * Builds the ASC summary table. Each row holds an ASC's count for each move type, its average
 * laden and unladen AGV wait, its total AGV wait, and its productive and unproductive move counts
 * and share. A total row follows the per-ASC rows. Move counts come from AscMoveCountCalculator
 * and wait statistics from AscAgvWaitCalculator, keyed by equipment id and AGV interval type. The
 * table replaces "$AscMoveTableWriter" in the report template.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.Multiset;
import com.google.common.collect.Table;
import com.talbero.control.timelines.analysis.AscAgvWaitCalculator;
import com.talbero.control.timelines.analysis.AscMoveCountCalculator;
import com.talbero.control.timelines.analysis.IntervalStatistics;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;

import java.util.List;
import java.util.Set;

public class AscMoveTableWriter extends AbstractGoogleTableWriter {

	private final TimelineController _controller;
	private final AscMoveCountCalculator _calculator;
	private final AscAgvWaitCalculator _agvWaitCalculator;

	private final Set<IntervalType> _ascMoveTypes;

	public AscMoveTableWriter( TimelineController inController ) {
		_controller = inController;
		_calculator =  _controller.getInstance( AscMoveCountCalculator.class );
		_agvWaitCalculator =  _controller.getInstance( AscAgvWaitCalculator.class );
		_ascMoveTypes = _calculator.getAscMoveTypes();
	}

	@Override
	protected void addColumns() {
		addStringColumn( "ASC ID" );
		for ( IntervalType wamp : _ascMoveTypes ) {
			// Replaces the "ASC_" prefix with a line break so that type names wrap in the header.
			addNumberColumn( wamp.toString().replace( "ASC_", "ASC<BR>" ) );
		}
		addNumberColumn( "Average AGV<BR>Laden Wait (s)" );
		addNumberColumn( "Average AGV<BR>Unladen Wait (s)" );
		addNumberColumn( "Total AGV<BR>Wait (s)" );
		addNumberColumn( "Productive<BR>Moves" );
		addNumberColumn( "Unproductive<BR>Moves" );
		addNumberColumn( "Productive %" );
	}

	@Override
	protected void addData() {
		List<ITimeline> timelines = _calculator.getTimelines();
		for ( ITimeline t : timelines ) {
			addRow( t );
		}
		addTotalRow();
	}

	private void addRow( ITimeline inTimeline ) {
		rowStart();
		Multiset<IntervalType> countMap = _calculator.getWaMovePurposeCount( inTimeline );
		// A row or column pair with no entry gives null, which every later use of the two stats
		// checks.
		Table<String, IntervalType, IntervalStatistics> agvWaitStats = _agvWaitCalculator.getAscAgvStatistics();
		// Only transfer-in and transfer-out count as productive. The remaining counted moves
		// become unproductive.
		int productiveCount =  countMap.count( IntervalType.ASC_TRANSFER_IN ) + countMap.count( IntervalType.ASC_TRANSFER_OUT );
		IntervalStatistics agvLadenStats = agvWaitStats.get( inTimeline.getEquipmentId(), IntervalType.AGV_AT_YARD_TO_DELIVER );
		IntervalStatistics agvUnladenStats = agvWaitStats.get( inTimeline.getEquipmentId(), IntervalType.AGV_AT_YARD_TO_COLLECT );
		// The ASC name becomes a link only if it has at least one laden or unladen wait interval.
		// Otherwise it is plain text.
		if ( ( agvLadenStats != null && agvLadenStats.getIntervalCount() > 0 ) || ( agvUnladenStats != null && agvUnladenStats.getIntervalCount() > 0) ) {
			linkToEquipment( inTimeline.getEquipmentId() );
		} else {
			addStringCell( inTimeline.getEquipmentId() );
		}
		int total = 0;
		// total sums the counts of the listed move types only, and these are the same values
		// written to the cells.
		for ( IntervalType wamp : _ascMoveTypes ) {
			addNumberCellInt( countMap.count( wamp ) );
			total += countMap.count( wamp );
		}
		// Converts milliseconds to whole seconds, truncating. Example: an average of 45,800 ms
		// shows as 45.
		addNumberCellInt( agvLadenStats != null ?
						  ( int )( agvLadenStats.getAverageDuration() / 1000.0 ) : 0 );
		addNumberCellInt( agvUnladenStats != null ?
						  ( int )( agvUnladenStats.getAverageDuration() / 1000.0 ) : 0 );
		// Each total is converted to seconds separately before adding, so each side loses its own
		// fraction.
		addNumberCellInt( ( agvLadenStats != null ? ( int )( agvLadenStats.getTotalDuration() / 1000 ) : 0 )
				+ ( agvUnladenStats != null ? ( int )( agvUnladenStats.getTotalDuration() / 1000 ) : 0 ) );
		addNumberCellInt( productiveCount );
		addNumberCellInt( total - productiveCount );
		// A zero total would divide by zero, so a plain 0 is written instead. Example: 30
		// productive of 40 moves shows as 75.0%.
		if ( total != 0 ) {
			addNumberCellWithFormat( 100.0f*productiveCount/total, "%.1f%%" );
		} else {
			addNumberCellInt( 0 );
		}
		rowEnd();
	}


	@Override
	public void write(IStringTemplate inTemplate)
	{
		inTemplate.replace( "$AscMoveTableWriter", getTableContent() );
	}

	/**
	 * Writes straight into the inherited builder as one single-quoted HTML anchor to
	 * "<asc>_tp_timeline.html". Then nextCell() moves on, as addStringCell would.
	 */
	private void linkToEquipment( String inAsc ) {
		_stringBuilder.append( '\'' );
		_stringBuilder.append( "<a href=\"" );
		_stringBuilder.append( inAsc );
		_stringBuilder.append( "_tp_timeline.html\">" );
		_stringBuilder.append( inAsc );
		_stringBuilder.append( "</a>" );
		_stringBuilder.append( '\'' );
		nextCell();
	}
}
