/*
 * Builds a two-column table of move type against a count taken from the calculator's total
 * time-count multiset, for each ASC move type the calculator lists. The finished table replaces
 * "$AscMoveByTimeChartWriter" in the report template.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.Multiset;
import com.talbero.control.timelines.analysis.AscMoveCountCalculator;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.IntervalType;

import java.util.Set;

public class AscMoveByTimeChartWriter extends AbstractGoogleTableWriter {

	private final TimelineController _controller;
	private final AscMoveCountCalculator _calculator;

	private final Set<IntervalType> _ascMoveTypes;

	public AscMoveByTimeChartWriter( TimelineController inController ) {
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
		Multiset<IntervalType> countMap = _calculator.getTotalWaMovePurposeTimeCount();
		// Row order follows the iteration order of the calculator's move-type set.
		for ( IntervalType it : _ascMoveTypes ) {
			rowStart();
			addStringCell( it.name() );
			// Types missing from the multiset produce a 0 cell, since Multiset.count returns 0 for
			// them.
			addNumberCellInt( countMap.count( it ) );
			rowEnd();
		}
	}

	@Override
	public void write( IStringTemplate inTemplate ) {
		inTemplate.replace( "$AscMoveByTimeChartWriter", getTableContent() );
	}
}
