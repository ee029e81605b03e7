/*
 * Fills an HTML report template, whose location the caller supplies, with tables, charts and
 * figures. makeReplacements hands this builder to a series of table and chart writers through
 * their write methods. It then replaces the $Overview key and the count keys directly, and adds
 * the delay, story, AGV wait and rack occupancy charts. The controller, timeline manager, event
 * list and AGV pool manager are fetched once in the constructor and shared by all these steps,
 * while writeStoryCounts and counts each look up the StoryManager themselves.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.analysis.AscAgvWaitCalculator;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.IAgvPoolManager;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.StoryManager;
import com.talbero.control.timelines.story.StoryType;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * Writes the main report.
 */
public class SummaryHtmlBuilder extends AbstractFileTemplate {
    private final String _templateLocation;

    private final TimelineController _controller;
    private final ITimelineManager _timelineManager;
    private final List<IEvent> _events;
    private IAgvPoolManager _chePoolManager;

    /**
     * All dependencies are fetched here, so the controller must already provide its timeline
     * manager, events and IAgvPoolManager instance when the builder is created.
     */
    public SummaryHtmlBuilder(TimelineController inController, String inTemplateLocation) {
        _controller = inController;
        _timelineManager = _controller.getTimelineManager();
        _events = _controller.getEvents();
        _chePoolManager = _controller.getInstance(IAgvPoolManager.class);
        _templateLocation = inTemplateLocation;
    }

    @Override
    protected void makeReplacements(StringWriter inWriter) {
        new QcFullCycleSummaryStats(_controller).write(this);
        new QcMainFullCycleTableWriter(_timelineManager).write(this);
        new QcTopDelayTableWriter(_controller, 50).write(this);
        new NoteCountTableWriter(_controller).write(this);
        // The same writer class is used twice, once per vessel story type.
        new DelaySummaryTableWriter(_controller, StoryType.VESSEL_LOAD).write(this);
        new DelaySummaryTableWriter(_controller, StoryType.VESSEL_DSCH).write(this);

        new AgvJobCountTableWriter(_timelineManager).write(this);

        // Each interval statistics table gets a label and the two timeline types it covers.
        new IntervalStatsTableWriter(_controller, "Agv").withTimelineType(TimelineType.AGV, TimelineType.AGV_STATUS).write(this);
        new IntervalStatsTableWriter(_controller, "Asc").withTimelineType(TimelineType.ASC, TimelineType.ASC_FULL_MOVES).write(this);
        new AgvFleetStopTableWriter(_controller).write(this);

        // Both AGV pool writers take the pool manager fetched in the constructor.
        new AgvPoolTotalCountChartWriter(_chePoolManager).write(this);
        new AgvPoolTableWriter(_chePoolManager).write(this);

        new AscMoveColumnChartWriter(_controller).write(this);
        new AscMoveTableWriter(_controller).write(this);
        new AscLadenDistanceChartWriter(_controller).write(this);
        new AscContainerCountTableWriter(_controller).write(this);
        new AscMoveByCountChartWriter(_controller).write(this);
        new AscMoveByTimeChartWriter(_controller).write(this);

        new VesselTableWriter(_controller).write(this);

        replace("$Overview", getOverview());

        counts();

        writeDelayColumnChart();

        writeStoryCounts();

        writeAgvWaitAtAscBlockChart();

        writeRackOccupancyAtAscBlockChart();
    }

    /**
     * Buckets QC_MAIN_DELAY intervals over time into a stacked column chart under the
     * $DelaysColumnChart key; the intervals are copied into a list because the chart takes a List.
     */
    protected void writeDelayColumnChart() {
        List<IInterval> intervals = Lists.newArrayList(Timelines.asIntervals(_timelineManager.ofType(TimelineType.QC_MAIN_DELAY)));
        TimeIntervalStackedColumnChart chart = new TimeIntervalStackedColumnChart(_controller);
        chart.setTemplateKey("$DelaysColumnChart");
        chart.setIntervals(intervals);
        chart.write(this);
    }

    /**
     * Writes the per-QC story count table over all stories, then one pie chart for discharge and
     * one for load stories, each under its own template key. StoryType constants act as Guava
     * predicates here, keeping only stories of that type.
     */
    protected void writeStoryCounts() {
        StoryManager storyManager = _controller.getInstance(StoryManager.class);
        Collection<IMoveStory> allStories = storyManager.getAllStories();
        StoryCountsTableWriter table = new StoryCountsTableWriter(_controller);
        // The summary table shows the qc column, whose cells link to each QC's own page.
        table.setShowQcColumn(true);
        table.setStories(allStories);
        table.write(this);

        List<IMoveStory> dischargeStories = FluentIterable.from(allStories).filter(StoryType.VESSEL_DSCH).toList();
        List<IMoveStory> loadStories = FluentIterable.from(allStories).filter(StoryType.VESSEL_LOAD).toList();

        StoryCountsPieChart chart = new StoryCountsPieChart(_controller);
        chart.setStories(dischargeStories);
        chart.setTemplateKey("$DischargeStoryPieChart");
        chart.write(this);

        chart = new StoryCountsPieChart(_controller);
        chart.setStories(loadStories);
        chart.setTemplateKey("$LoadStoryPieChart");
        chart.write(this);
    }

    /**
     * Same chart type as the delay chart, applied to TP timelines and written under its own key.
     */
    protected void writeAgvWaitAtAscBlockChart() {
        List<IInterval> intervals = Lists.newArrayList(Timelines.asIntervals(_timelineManager.ofType(TimelineType.TP)));
        TimeIntervalStackedColumnChart chart = new TimeIntervalStackedColumnChart(_controller);
        chart.setTemplateKey("$AgvWaitAtAscBlockColumnChartWriter");
        chart.setIntervals(intervals);
        chart.write(this);
    }

    /**
     * Same again for TP_RACK timelines.
     */
    protected void writeRackOccupancyAtAscBlockChart() {
        List<IInterval> intervals = Lists.newArrayList(Timelines.asIntervals(_timelineManager.ofType(TimelineType.TP_RACK)));
        TimeIntervalStackedColumnChart chart = new TimeIntervalStackedColumnChart(_controller);
        chart.setTemplateKey("$RackOccupancyAtAscBlockColumnChartWriter");
        chart.setIntervals(intervals);
        chart.write(this);
    }

    /**
     * Computes story and delay counts in separate passes over all stories and writes each under
     * its template key, followed by the AGV counts and AGV wait figures. A story that is neither
     * load nor discharge still counts in $StoryWithDelayCount and $QcDelayCount, so the load and
     * discharge figures need not add up to those totals. Example: a load story with 2 delays, a
     * load story with none and a discharge story with 1 give LoadStoryCount 2,
     * LoadStoryWithDelayCount 1, LoadDelayCount 2, DschDelayCount 1 and QcDelayCount 3.
     */
    protected void counts() {
        StoryManager storyManager = _controller.getInstance(StoryManager.class);
        Collection<IMoveStory> allStories = storyManager.getAllStories();

        // Method references adapt the StoryType predicates to java.util.function.Predicate for use
        // in streams.
        Predicate<IMoveStory> loads = StoryType.VESSEL_LOAD::apply;
        Predicate<IMoveStory> discharges = StoryType.VESSEL_DSCH::apply;
        Predicate<IMoveStory> delays = IMoveStory::hasQcDelay;
        ToIntFunction<IMoveStory> numberOfDelays = s -> s.getQcDelays().size();

        long loadStoryCount = allStories.stream().filter(loads).count();
        long dschStoryCount = allStories.stream().filter(discharges).count();
        long storyWithDelayCount = allStories.stream().filter(delays).count();
        long loadStoryWithDelayCount = allStories.stream().filter(delays).filter(loads).count();
        long dschStoryWithDelayCount = allStories.stream().filter(delays).filter(discharges).count();
        // Stories without delays are filtered out first. Summing the sizes of the per-story delay
        // lists then gives the total number of delays, computed as an int and widened to long.
        long qcDelayCount = allStories.stream().filter(delays).mapToInt(numberOfDelays).sum();
        long loadDelayCount = allStories.stream().filter(delays).filter(loads).mapToInt(numberOfDelays).sum();
        long dschDelayCount = allStories.stream().filter(delays).filter(discharges).mapToInt(numberOfDelays).sum();

        replace("$QcDelayCount", Long.toString(qcDelayCount));
        replace("$StoryWithDelayCount", Long.toString(storyWithDelayCount));
        replace("$LoadStoryWithDelayCount", Long.toString(loadStoryWithDelayCount));
        replace("$LoadStoryCount", Long.toString(loadStoryCount));
        replace("$LoadDelayCount", Long.toString(loadDelayCount));
        replace("$DschStoryWithDelayCount", Long.toString(dschStoryWithDelayCount));
        replace("$DschStoryCount", Long.toString(dschStoryCount));
        replace("$DschDelayCount", Long.toString(dschDelayCount));

        // The two AGV figures come from different sources: the distinct AGV names known to the
        // timeline manager, and the number of AGV-type timelines.
        replace("$AgvCount", Integer.toString(_timelineManager.getAgvNames().size()));
        replace("$AgvTotalCount", Integer.toString(Iterables.size(_timelineManager.ofType(TimelineType.AGV))));

        AscAgvWaitCalculator agvWaitCalculator = _controller.getInstance(AscAgvWaitCalculator.class);
        replace("$AgvWaitTotal", Integer.toString(agvWaitCalculator.getNumAgvWaitingIntervalsForVessel()));
        // Counts the keys of the returned map.
        replace("$AgvWaitForNonproductiveMoves", Integer.toString(agvWaitCalculator.getAgvWaitOverlappingUnproductiveAscIntervals().keySet().size()));
    }

    @Override
    protected String getTemplateLocation() {
        return _templateLocation;
    }

    /**
     * Builds the overview block as HTML lines separated by <BR>: generation time, input file
     * locations, event count, first and last event timestamps, software version and a link to
     * config.html.
     */
    protected String getOverview() {
        StringBuilder sb = new StringBuilder(200);
        // new Date() is the time the report is built, not a time taken from the data.
        sb.append("analysis performed on: ").append(new Date()).append("<BR>");
        sb.append("ec event file: ").append(_controller.findResource(TimelineController.EC_EVENT_PATH)).append("<BR>");
        sb.append("service event file: ").append(_controller.getSrvEventFilepath()).append("<BR>");

        sb.append("number of events: ").append(_events.size()).append("<BR>");
        // The guard avoids indexing an empty list. First and last are taken by list position, so
        // they are the earliest and latest events only if the list is in time order.
        if (!_events.isEmpty()) {
            IEvent firstEvent = _events.get(0);
            IEvent lastEvent = _events.get(_events.size() - 1);
            sb.append("first event: ").append(firstEvent.getEventTimestamp()).append("<BR>");
            sb.append("last event: ").append(lastEvent.getEventTimestamp()).append("<BR>");
        }

        sb.append("software version: ").append(_controller.getSoftwareVersion()).append("<BR>");

        sb.append("<a href=\"config.html\">more settings</a>").append("<BR>");

        return sb.toString();
    }

}
