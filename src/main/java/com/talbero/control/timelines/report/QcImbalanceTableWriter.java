/*
 * Writes a table with one row per time range, showing each named capacity series averaged over
 * that range. setData must be called before writing, because addColumns and addData read the
 * series and ranges it stores. setTemplateKey chooses the template placeholder. The number of rows
 * is capped by the IMBALANCE_REPORT_LIMIT resource.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.ICapacityModel;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.Date;
import java.util.Map;

/**
 * <p>Writes one row per time range: its start, its duration, the average value of each series
 * over the range, and the maximum of those values. Values at or above the threshold are shown in red.</p>
 *
 */
public class QcImbalanceTableWriter extends AbstractGoogleTableWriter {

	public static final TypedKey<Long> IMBALANCE_REPORT_LIMIT = TypedKey.longKey("IMBALANCE_REPORT_LIMIT");

	private final TimelineController _controller;
	private RangeSet<Long> _ranges;
	private Map<String, ICapacityModel> _series;
	private double _threshold;
	private String _templateKey;

	public QcImbalanceTableWriter(TimelineController inController) {
		_controller = inController;
	}

	public void setData(RangeSet<Long> inRanges, Map<String, ICapacityModel> inSeries, double inThreshold) {
		_ranges = inRanges;
		_series = inSeries;
		_threshold = inThreshold;
	}

	public void setTemplateKey(final String inKey) {
		_templateKey = inKey;
	}

	@Override
	protected String getTemplateKey() {
		return _templateKey;
	}

	@Override
	protected void addColumns() {
		addDateTimeColumn("interval start");
		addNumberColumn("duration");
		// One column per series in the map's iteration order, which addRow follows when it adds
		// the values.
		_series.keySet().forEach(this::addNumberColumn);
		addNumberColumn("max");
	}

	@Override
	protected void addData() {
		// Only the first ranges in the set's iteration order are written, up to the configured
		// limit.
		_ranges.asRanges().stream()
				.limit(_controller.findResource(IMBALANCE_REPORT_LIMIT))
				.forEach(this::addRow);
	}

	protected void addRow(final Range<Long> inRange) {
		// Both endpoints are read, so every range must be bounded at both ends.
		long start = inRange.lowerEndpoint();
		long end = inRange.upperEndpoint();
		long duration = end - start;

		rowStart();

		addDateCell(new Date(start));
		addMillisecondsCell(end - start);

		// Max starts at 0, so it shows 0 when there are no series or no positive values.
		double max = 0;

		for (ICapacityModel model : _series.values()) {
			// The integral divided by the duration gives the time-weighted average. For example,
			// 120000 over 60000 ms gives 2.0.
			double value = model.integrate(start, end) / duration;
			// The threshold is inclusive: a value exactly equal to it is still shown in red.
			boolean inRed = value >= _threshold;
			if (inRed) {
				addNumberCellWithFormat(value, RED_NUMBER_FORMAT);
			} else {
				addNumberCellWithFormat(value, NUMBER_FORMAT);
			}

			if (value > max) {
				max = value;
			}
		}

		addNumberCellWithFormat(max, NUMBER_FORMAT);

		rowEnd();
	}


	private static final String RED_NUMBER_FORMAT = "<font color=\"red\">%.1f</font>";
	private static final String NUMBER_FORMAT = "%.1f";

}
