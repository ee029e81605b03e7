/*
 * Builds a table of quay crane full-cycle statistics, one row per pairing of crane kind and cycle
 * kind. The parent writer calls addData, which first runs fetchData to compute one
 * IntervalStatistics per row label and store it in an insertion-ordered map. Each map entry then
 * becomes a row through addRow, so rows appear in the order fetchData adds them. Because labels
 * must be unique, a second addData call on the same instance throws.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.Preconditions;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.analysis.IntervalStatistics;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * <p>One line of full cycle statistics per crane type and cycle type.</p>
 *
 */
public class QcFullCycleSummaryStats extends AbstractGoogleTableWriter {

	private final TimelineController _controller;

	/**
	 * Keys are row labels. Insertion order keeps the rows in the order of the addStats calls.
	 */
	private Map<String, IntervalStatistics> _intervalStats = new LinkedHashMap<>();

	public QcFullCycleSummaryStats(TimelineController inController) {
		_controller = inController;
	}

	//-------------------------------------------------------------------------------
	// methods

	@Override
	protected void addColumns() {
		// Seven columns: the label, the count, then five durations that addRow fills in the same
		// order.
		addStringColumn("interval type");
		addNumberColumn("count");
		addNumberColumn("average<BR>(all data points)");
		addNumberColumn("10%");
		addNumberColumn("50%");
		addNumberColumn("90%");
		addNumberColumn("excluding outliers<BR>(avg less than 90%)");
	}

	/**
	 * Each row rebuilds its stream from ofType because a Stream can be consumed only once. Dual
	 * trolley rows keep timelines whose equipment has a portal crane. Single trolley rows use the
	 * negated predicate, so every timeline counts toward exactly one crane kind. Single trolley
	 * cranes get only the two direct-to-AGV rows.
	 */
	protected void fetchData() {
		ITimelineManager timelineManager = _controller.getTimelineManager();
		// A function that turns a time line into a stream of intervals
		Function<ITimeline, Stream<IInterval>> toIntervals = t -> StreamSupport.stream(t.spliterator(), false);
		// A predicate that filters for timelines of QCs that have portal cranes.
		Predicate<ITimeline> hasPortalCrane = t -> timelineManager.hasPortalCrane(t.getEquipmentId());

		// dual trolley cranes: one row per type of full cycle
		Stream<IInterval> loadPlatform = timelineManager
				.ofType(TimelineType.QC_MAIN_FULL_CYCLES)
				.stream()
				.filter(hasPortalCrane)
				.flatMap(toIntervals)
				.filter(IntervalType.FULL_CYCLE_LOAD_PLATFORM::apply);
		addStats("all dual trolley cranes, main crane, full cycle, load from platform", loadPlatform);

		Stream<IInterval> dschPlatform = timelineManager
				.ofType(TimelineType.QC_MAIN_FULL_CYCLES)
				.stream()
				.filter(hasPortalCrane)
				.flatMap(toIntervals)
				.filter(IntervalType.FULL_CYCLE_DSCH_PLATFORM::apply);
		addStats("all dual trolley cranes, main crane, full cycle, discharge to platform", dschPlatform);

		Stream<IInterval> loadDirect = timelineManager
				.ofType(TimelineType.QC_MAIN_FULL_CYCLES)
				.stream()
				.filter(hasPortalCrane)
				.flatMap(toIntervals)
				.filter(IntervalType.FULL_CYCLE_LOAD_DIRECT::apply);
		addStats("all dual trolley cranes, main crane, full cycle, load direct from AGV", loadDirect);

		Stream<IInterval> dschDirect = timelineManager
				.ofType(TimelineType.QC_MAIN_FULL_CYCLES)
				.stream()
				.filter(hasPortalCrane)
				.flatMap(toIntervals)
				.filter(IntervalType.FULL_CYCLE_DSCH_DIRECT::apply);
		addStats("all dual trolley cranes, main crane, full cycle, discharge direct to AGV", dschDirect);

		Stream<IInterval> singleLoadDirect = timelineManager
				.ofType(TimelineType.QC_MAIN_FULL_CYCLES)
				.stream()
				.filter(hasPortalCrane.negate())
				.flatMap(toIntervals)
				.filter(IntervalType.FULL_CYCLE_LOAD_DIRECT::apply);
		addStats("all single trolley cranes, full cycle, load direct from AGV", singleLoadDirect);

		Stream<IInterval> singleDschDirect = timelineManager
				.ofType(TimelineType.QC_MAIN_FULL_CYCLES)
				.stream()
				.filter(hasPortalCrane.negate())
				.flatMap(toIntervals)
				.filter(IntervalType.FULL_CYCLE_DSCH_DIRECT::apply);
		addStats("all single trolley cranes, full cycle, discharge direct to AGV", singleDschDirect);
	}

	protected void addStats(final String inName, final Stream<IInterval> inIntervals) {
		// Collecting to a list is the terminal step, so the stream passed in cannot be used again
		// afterwards.
		addStats(inName, new IntervalStatistics().compute(inIntervals.collect(Collectors.toList())));
	}

	protected void addStats(final String inName, final IntervalStatistics inStats) {
		// A repeated label throws IllegalStateException instead of overwriting, which would
		// silently drop a row.
		Preconditions.checkState(!_intervalStats.containsKey(inName), "cannot have two rows named with " + inName);
		_intervalStats.put(inName, inStats);
	}

	@Override
	protected void addData() {
		fetchData();

		_intervalStats.forEach(this::addRow);
	}

	protected void addRow(final String inName, final IntervalStatistics inStats) {
		rowStart();

		addStringCell(inName);

		int count = inStats.getIntervalCount();
		addNumberCellInt(count);

		// An empty category has no average or percentiles. Five invalid cells keep the row at the
		// seven columns declared in addColumns.
		if (count > 0) {
			// As the average is easily skewed, also show the percentiles up to the 90th.
			addCycleTimeCell(inStats.getAverageDuration());
			addCycleTimeCell(inStats.getPercentile(10));
			addCycleTimeCell(inStats.getPercentile(50));  // Median Value
			// The cast drops any fractional millisecond, so 12345.8 becomes 12345. That value is
			// both shown and used as the cutoff for the outlier-free average below.
			long p90millis = (long) inStats.getPercentile(90);  // P90
			addCycleTimeCell(p90millis);

			// Averages only the intervals that the duration predicate built from the P90 cutoff
			// accepts.
			double avgExcludingOutliers = inStats.getAverageDuration(Timelines.predIntervalDurationLessThan(p90millis));
			addCycleTimeCell(avgExcludingOutliers);
		} else {
			invalidNumberCell(5);
		}

		rowEnd();
	}

}
