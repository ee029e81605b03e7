/*
 * Builds a two-column table of move type against move count, covering the ASC move types listed by
 * the shared AscMoveCountCalculator. Counts come from the calculator's total multiset across all
 * timelines. The table replaces "$AscMoveByCountChartWriter" in the report template.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.Multiset;
import com.talbero.control.timelines.analysis.AscMoveCountCalculator;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.IntervalType;

import java.util.Set;

public class AscMoveByCountChartWriter extends AbstractGoogleTableWriter {

	private final TimelineController _controller;
	private final AscMoveCountCalculator _calculator;

	private final Set<IntervalType> _ascMoveTypes;

	public AscMoveByCountChartWriter( TimelineController inController ) {
		_controller = inController;
		_calculator = _controller.getInstance( AscMoveCountCalculator.class );
		_ascMoveTypes = _calculator.getAscMoveTypes();
	}

	@Override
	protected void addColumns() {
		addStringColumn( "Move Type" );
		addNumberColumn( "Move Count" );
	}

	@Override
	protected void addData() {
		Multiset<IntervalType> countMap = _calculator.getTotalWaMovePurposeCount();
		// Row order follows the iteration order of the calculator's move-type set.
		for ( IntervalType it : _ascMoveTypes ) {
			rowStart();
			addStringCell( it.name() );
			// A type with no moves still gets a row, because Multiset.count returns 0 for an
			// absent element.
			addNumberCellInt( countMap.count( it ) );
			rowEnd();
		}
	}

	@Override
	public void write( IStringTemplate inTemplate ) {
		inTemplate.replace( "$AscMoveByCountChartWriter", getTableContent() );
	}
}
