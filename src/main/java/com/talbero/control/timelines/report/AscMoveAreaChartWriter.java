/*
 * Builds a time-series table for an area chart. It has one row per distinct time found in either
 * the productive or the unproductive move capacity model, and shows each model's occupancy at that
 * time. Both models come from the shared AscMoveCountCalculator when the writer is constructed.
 * The finished table replaces the "$AscMoveAreaChartWriter" placeholder in the report template.
 */
package com.talbero.control.timelines.report;

import com.talbero.control.timelines.analysis.AscMoveCountCalculator;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.ICapacityModel;
import com.talbero.control.timelines.model.IntervalType;

import java.util.Date;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class AscMoveAreaChartWriter extends AbstractGoogleTableWriter {

	private final TimelineController _controller;
	private final AscMoveCountCalculator _calculator;

	private final Set<IntervalType> _ascMoveTypes;

	private ICapacityModel _productiveMoveCapacityModel;
	private ICapacityModel _unProductiveMoveCapacityModel;

	public AscMoveAreaChartWriter( TimelineController inController ) {
		_controller = inController;
		_calculator = _controller.getInstance( AscMoveCountCalculator.class );
		_ascMoveTypes = _calculator.getAscMoveTypes();
		_productiveMoveCapacityModel = _calculator.getProductiveMoveCapacityModel();
		_unProductiveMoveCapacityModel = _calculator.getUnProductiveMoveCapacityModel();
	}

	@Override
	protected void addColumns() {
		addDateTimeColumn( "Time" );
		addNumberColumn( "Productive Move" );
		addNumberColumn( "UnProductive Move" );
	}

	@Override
	protected void addData() {
		// Times come out in ascending order, so the chart's x axis runs forward in time.
		SortedSet<Long> times = getTimes();
		for ( Long time : times ) {
			rowStart();
			addDateCell( new Date( time ) );
			// Each model is asked at every time, including times that appear only in the other
			// model's series.
			addNumberCellInt( _productiveMoveCapacityModel.getOccupancyAtTime( time ) );
			addNumberCellInt( _unProductiveMoveCapacityModel.getOccupancyAtTime( time ) );
			rowEnd();
		}
	}

	/**
	 * Merges the key sets of both time series. The sorted set removes a time present in both, so
	 * it yields one row, not two.
	 */
	private SortedSet<Long> getTimes() {
		SortedSet<Long> timeSet = new TreeSet<>();
		timeSet.addAll( _productiveMoveCapacityModel.getTimeSeries().keySet() );
		timeSet.addAll( _unProductiveMoveCapacityModel.getTimeSeries().keySet() );
		return timeSet;
	}

	@Override
	public void write( IStringTemplate inTemplate ) {
		// Swaps the placeholder for the table text built through the base class's addColumns and
		// addData hooks.
		inTemplate.replace( "$AscMoveAreaChartWriter", getTableContent() );
	}
}
