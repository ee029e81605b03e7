/*
 * Fills the per-QC HTML template named by TEMPLATE_LOCATION. makeReplacements substitutes the QC
 * name, then passes this builder to a series of table and chart writers, each given a template key
 * to fill. Data comes from the timeline manager, where timelines are looked up by QC name and type
 * and a missing timeline comes back as null, and from the story manager, whose stories are
 * narrowed to this QC. Each write method builds its own writer, so the methods share no state
 * apart from the controller, the timeline manager and the QC name.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.ICapacityModel;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.StoryManager;
import com.talbero.control.timelines.story.StoryType;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * <p>Writes the HTML page for a single QC from a template. This version uses
 * the Google Chart wrapper classes in this package to produce tables and charts.</p>
 *
 */
public class QcHtmlBuilder extends AbstractFileTemplate {
	private static final String TEMPLATE_LOCATION = "testdata/timelines/qc_template.html";

	/**
	 * The list order becomes the series order in the load chart, because writeAgvServiceChart
	 * inserts into a LinkedHashMap in iteration order.
	 */
	private static final List<TimelineType> AGV_SERVICE_LOAD = Lists.newArrayList(
			TimelineType.LOAD_AGVS_ENROUTE_TO_ASC,
			TimelineType.LOAD_AGVS_AT_ASC,
			TimelineType.LOAD_AGVS_ENROUTE_TO_PB,
			TimelineType.LOAD_AGVS_IN_PB,
			TimelineType.LOAD_AGVS_ENROUTE_TO_QC,
			TimelineType.LOAD_AGVS_AT_QC
	);

	/**
	 * Same as the load list: the order here sets the series order in the discharge chart.
	 */
	private static final List<TimelineType> AGV_SERVICE_DSCH = Lists.newArrayList(
			TimelineType.DSCH_AGVS_ENROUTE_TO_PB,
			TimelineType.DSCH_AGVS_IN_PB,
			TimelineType.DSCH_AGVS_ENROUTE_TO_QC,
			TimelineType.DSCH_AGVS_AT_QC,
			TimelineType.DSCH_AGVS_ENROUTE_TO_ASC,
			TimelineType.DSCH_AGVS_AT_ASC
	);

	private final TimelineController _controller;
	private final ITimelineManager _timelineManager;
	private final String _qcName;

	public QcHtmlBuilder(TimelineController inController, String inQcName) {
		_controller = inController;
		_timelineManager = inController.getTimelineManager();
		_qcName = inQcName;
	}


	@Override
	protected void makeReplacements(StringWriter inWriter) {
		replaceAll("$QcName", _qcName);
		writeStoryCounts();
		writeIntervalStats();
		writeTopQcDelays();
		writeDelayColumnChart();
		writeAgvServiceChart(AGV_SERVICE_DSCH, "$AgvServiceForDischarge");
		writeAgvServiceChart(AGV_SERVICE_LOAD, "$AgvServiceForLoad");

		new QcSequenceTableWriter(_controller, _qcName)
				.write(this);

	}

	protected void writeDelayColumnChart() {
		ITimeline delayTimeline = _timelineManager.findTimelineMaybeNull(_qcName, TimelineType.QC_MAIN_DELAY);
		// A QC with no delay timeline still gets a chart, built from an empty list, instead of the
		// chart being skipped.
		List<IInterval> intervals = delayTimeline == null ? Lists.<IInterval>newArrayList() : Lists.newArrayList(delayTimeline);
		TimeIntervalStackedColumnChart chart = new TimeIntervalStackedColumnChart(_controller);
		chart.setTemplateKey("$DelaysColumnChart");
		chart.setIntervals(intervals);
		chart.write(this);
	}

	protected void writeAgvServiceChart(List<TimelineType> inTypes, String inKey) {
		// Create a container to use pass to the chart
		Map<String, ICapacityModel> map = new LinkedHashMap<>();
		// Series keys are the enum names, and only types that have a timeline for this QC are
		// added.
		for (TimelineType type : inTypes) {
			ITimeline timeline = _timelineManager.findTimelineMaybeNull(_qcName, type);
			if (timeline != null) { // allow nulls. They just don't appear as a y-axis in the final chart.
				map.put(type.name(), timeline.getCapacityModel());
			}
		}

		// Convert the QC's time range from milliseconds to dates.
		Range<Date> range = Timelines.convertRangeToDate(_timelineManager.getTimeRangeForQc(_qcName));

		// Write the stacked chart
		StackedQcCountsChartWriter writer = new StackedQcCountsChartWriter(_controller);
		// The chart gets the whole QC time range as dates, together with one capacity model per
		// series.
		writer.setData(range, map);
		writer.setTemplateKey(inKey);
		writer.write(this);


	}

	protected void writeTopQcDelays() {
		// The predicate keeps only stories for this QC that contain a QC delay.
		new QcTopDelayTableWriter(_controller, Integer.MAX_VALUE)  // Really? Yes, return all QC delays. No reason to truncate them here.
				.withStoryPredicate(s -> s.hasQcDelay() && _qcName.equals(s.getQc()))
				.write(this);
	}

	protected void writeIntervalStats() {
		final ITimelineManager manager = _controller.getTimelineManager();
		// order matters here. It determines the order in which intervals appear in the table.
		final List<ITimeline> timelines = Lists.newArrayList(
				manager.findTimelineMaybeNull(_qcName, TimelineType.QC_MAIN_CRANE),
				manager.findTimelineMaybeNull(_qcName, TimelineType.QC_MAIN_FULL_CYCLES),
				manager.findTimelineMaybeNull(_qcName, TimelineType.QC_MAIN_DELAY)
		);
		// Missing timelines are dropped before flattening. The rest keep the crane, full cycle,
		// delay order, and QC_IDLE intervals are then excluded from the statistics.
		timelines.removeIf(Objects::isNull);
		final Iterable<IInterval> intervals = Iterables.filter(Timelines.asIntervals(timelines), Predicates.not(IntervalType.QC_IDLE));

		new IntervalStatsTableWriter(_controller, "QC")
				.setIntervals(intervals)
				.write(this);
	}

	protected void writeStoryCounts() {
		final StoryManager storyManager = _controller.getInstance(StoryManager.class);
		final Collection<IMoveStory> allStories = storyManager.getAllStories();
		// Narrows allStories in place to this QC's stories. The table and both filtered lists
		// below all draw from this narrowed collection.
		Iterables.removeIf(allStories, s -> !_qcName.equals(s.getQc()));

		// Write out a header and a table of stories.
		final StoryCountsTableWriter table = new StoryCountsTableWriter(_controller);
		table.setShowQcColumn(false);
		table.setStories(allStories);
		table.write(this);

		// write out load and discharge story counts
		List<IMoveStory> dischargeStories = FluentIterable
				.from(allStories)
				.filter(StoryType.VESSEL_DSCH)
				.toList();

		// StoryType values serve directly as filter predicates, splitting the stories into
		// discharge and load.
		List<IMoveStory> loadStories = FluentIterable
				.from(allStories)
				.filter(StoryType.VESSEL_LOAD)
				.toList();

		// Old Fashioned, pure Google Chart solution.
		StoryCountsPieChart chart = new StoryCountsPieChart(_controller);
		chart.setStories(dischargeStories);
		chart.setTemplateKey("$DischargeStoryPieChart");
		chart.write(this);

		// A fresh chart instance is made for the load pie rather than reusing the discharge one.
		chart = new StoryCountsPieChart(_controller);
		chart.setStories(loadStories);
		chart.setTemplateKey("$LoadStoryPieChart");
		chart.write(this);

	}

	@Override
	protected String getTemplateLocation() {
		return TEMPLATE_LOCATION;
	}
}
