package com.talbero.control.timelines.report;

import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.analysis.IntervalStatistics;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Google table of duration statistics per interval type, with one row for each type that has at
 * least one interval.
 */
public class IntervalStatsTableWriter extends AbstractGoogleTableWriter {

	protected static final String FLOAT_FORMAT = "%.1f";
	/**
	 * The controller used to retrieve the table data.
	 */
	private final TimelineController _controller;
	/**
	 * The template key to use for this writer. This key will be appended
	 * to the abstract template key.
	 */
	private final String _templateKey;
	/**
	 * The intervals that are getting processed by this writer.
	 */
	private Iterable<IInterval> _intervals;
	/**
	 * A collection that will map an interval type to the statistics.
	 */
	private SortedMap<IntervalType, IntervalStatistics> _intervalStats =
			new TreeMap<>(Comparator.comparing(Enum::name));


	/**
	 * Creates a new instance of the interval stats writer.
	 *
	 * @param inController  the data source.
	 * @param inTemplateKey the key appended to the template key.
	 */
	public IntervalStatsTableWriter(final TimelineController inController, final String inTemplateKey) {
		this._controller = inController;
		this._templateKey = inTemplateKey;
	}

	/**
	 * Set the intervals that should be written to this table.
	 *
	 * @param inType  the first timeline type to use.
	 * @param inTypes the further timeline types to use.
	 *
	 * @return this instance, to chain configuration settings.
	 */
	public IntervalStatsTableWriter withTimelineType(final TimelineType inType, final TimelineType... inTypes) {
		setIntervals(Timelines.asIntervals(_controller.getTimelineManager().ofType(inType, inTypes)));
		return this;
	}
	/**
	 * Set the intervals that should be written to this table.
	 *
	 * @param inIntervals the intervals to use.
	 *
	 * @return this instance, to chain configuration settings.
	 */
	public IntervalStatsTableWriter setIntervals(final Iterable<IInterval> inIntervals) {
		// Intervals can be set only once, either here or through withTimelineType. A second call
		// throws IllegalStateException.
		Preconditions.checkState(this._intervals == null, "intervals have already been set");
		this._intervals = inIntervals;
		return this;
	}

	@Override
	protected String getTemplateKey() {
		return super.getTemplateKey() + _templateKey;
	}

	@Override
	protected void addColumns() {
		// addData only reads _intervalStats, so the scan has to run first; here it runs as part of
		// adding the columns.
		scanIntervals();
		addStringColumn("interval type");
		addNumberColumn("count");
		addNumberColumn("avg duration (s)");
		addNumberColumn("min (s)");
		addNumberColumn("10%");
		addNumberColumn("25%");
		addNumberColumn("50%");
		addNumberColumn("75%");
		addNumberColumn("90%");
		addNumberColumn("max (s)");
	}

	/**
	 * Method that will scan through the list of intervals, and determine statistics
	 * for each interval type.
	 */
	protected void scanIntervals() {
		Preconditions.checkNotNull(_intervals, "intervals have not been specified");

		// Types with no intervals never get a key, so they produce no row.
		Multimap<IntervalType, IInterval> map = MultimapBuilder.enumKeys(IntervalType.class).arrayListValues().build();
		for (final IInterval i : _intervals) {
			map.put(i.getIntervalType(), i);
		}

		for (Map.Entry<IntervalType, Collection<IInterval>> e : map.asMap().entrySet()) {
			// put replaces any statistics left from an earlier scan of the same type.
			_intervalStats.put(e.getKey(), new IntervalStatistics().compute(e.getValue()));
		}
	}

	@Override
	protected void addData() {
		_intervalStats.forEach(this::addRow);
	}

	protected void addRow(final IntervalType inType, final IntervalStatistics inStats) {
		rowStart();
		addLink(inType);
		addNumberCellInt(inStats.getIntervalCount());
		// FLOAT_FORMAT shows one decimal place, e.g. 12.34 is shown as 12.3.
		addNumberCellWithFormat(toSecondsFloat(inStats.getAverageDuration()), FLOAT_FORMAT);
		addNumberCellWithFormat(toSecondsFloat(inStats.getMinimumDuration()), FLOAT_FORMAT);
		addNumberCellWithFormat(toSecondsFloat(inStats.getPercentile(10)), FLOAT_FORMAT);
		addNumberCellWithFormat(toSecondsFloat(inStats.getPercentile(25)), FLOAT_FORMAT);
		addNumberCellWithFormat(toSecondsFloat(inStats.getPercentile(50)), FLOAT_FORMAT);
		addNumberCellWithFormat(toSecondsFloat(inStats.getPercentile(75)), FLOAT_FORMAT);
		addNumberCellWithFormat(toSecondsFloat(inStats.getPercentile(90)), FLOAT_FORMAT);
		addNumberCellWithFormat(toSecondsFloat(inStats.getMaximumDuration()), FLOAT_FORMAT);
		rowEnd();
	}


	protected void addLink(final IntervalType inType) {
		// The cell is a quoted HTML link to the per-type page that IntervalsFolderWriter writes
		// under intervals/ as NAME.html.
		_stringBuilder.append("'<a href=\"intervals/").append(inType.name()).append(".html\">");
		_stringBuilder.append(inType.name()).append("</a>'");
		nextCell();
	}
}
