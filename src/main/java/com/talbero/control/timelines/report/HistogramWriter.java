/*
 * Turns a stream of numbers into a two-column table, with an empty name cell and the number itself
 * on each row.
 */
package com.talbero.control.timelines.report;

import java.util.stream.Stream;

public class HistogramWriter extends AbstractGoogleTableWriter {

	/**
	 * The values to use to build the histogram.
	 */
	final Stream<? extends Number> _values;

	public HistogramWriter(final Stream<? extends Number> inValues) {
		this._values = inValues;
	}

	@Override
	protected void addColumns() {
		addStringColumn("name");
		addNumberColumn("value");
	}

	@Override
	protected void addData() {
		// This consumes the stream, so a second call to addData on the same instance throws
		// IllegalStateException.
		_values.forEach(this::addRow);
	}

	protected void addRow(final Number inNumber) {
		rowStart();
		addStringCell("");
		_stringBuilder.append(inNumber);
		nextCell();
		rowEnd();
	}

}
