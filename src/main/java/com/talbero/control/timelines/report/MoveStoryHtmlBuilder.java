/*
 * Builds the HTML report page for one move story by filling placeholders in a template with the
 * story label, a summary, the software version and an event table. For vessel load or discharge
 * moves with a QC delay, it also writes a set of crane and AGV timelines cropped to a window
 * around the delays. The summary is a chain of HTML paragraphs, each appended by its own helper
 * and skipped when its condition fails. isDisplayQcTimeline drives both the template choice and
 * whether timelines are written, so the two always agree. run() writes to the file given to
 * setTargetFile, so setTargetFile must be called first.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.talbero.control.timelines.Timelines;
import com.talbero.control.timelines.analysis.QcLoadSequenceAnalyzer;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.CapacityTimelineBuilder;
import com.talbero.control.timelines.model.IAgvPool;
import com.talbero.control.timelines.model.IAgvPoolManager;
import com.talbero.control.timelines.model.ICapacityModel;
import com.talbero.control.timelines.model.IDelay;
import com.talbero.control.timelines.model.IDelayCollection;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.control.timelines.story.IMoveStory;
import com.talbero.control.timelines.story.NoteType;
import com.talbero.control.timelines.story.StoryManager;
import com.talbero.control.timelines.story.StoryType;
import com.talbero.control.timelines.story.analysis.EmtData;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class MoveStoryHtmlBuilder  extends AbstractFileTemplate
        implements Runnable
{
    /**
     * SimpleDateFormat is not thread-safe, so one builder instance should not be run from several
     * threads at once.
     */
    private final SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final TimelineController _controller;
    private final IMoveStory _story;
    /**
     * Stays null until setTargetFile is called; run() hands it straight to write.
     */
    private File _targetFile;

    public MoveStoryHtmlBuilder(TimelineController inController, IMoveStory inMoveStory)
    {
        _controller = inController;
        _story = inMoveStory;
    }

    @Override
    protected void makeReplacements(StringWriter inWriter)
    {
        replace("$MoveStoryLabel", getLabel());
        replace("$MoveStorySummary", getSummary());
        replace("$Version", _controller.getSoftwareVersion());
        // The event table writer appends its output into this same template, alongside the
        // replacements above.
        new MoveStoryEventTableWriter(_story).write( this );
        // if there's a crane involved (i.e., not a yard move...) then write a timeline annotated with delay times
        if (isDisplayQcTimeline()) {
            writeTimelines();
        }
    }

    @Override
    public void run()
    {
        try {
            write(_targetFile);
        } catch (IOException e) {
            // Runnable.run cannot throw checked exceptions, so the IOException is wrapped and
            // rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    public MoveStoryHtmlBuilder setTargetFile(File inTargetFile)
    {
        // A null file fails here with a NullPointerException rather than later inside run();
        // returning this lets the call be chained.
        _targetFile = Preconditions.checkNotNull(inTargetFile);
        return this;
    }

    protected void writeTimelines()
    {
        // QC_IDLE intervals are filtered out, so the drawn timelines show only the other interval
        // types.
        new TimelineWriter()
                .withTimelines(getTimelines())
                .includeIntervals(Predicates.not(IntervalType.QC_IDLE))
                .write(this);
    }

    /**
     * Special case. We want different timelines for vessel discharge moves than other move types, so it
     * comes alive here
     */
    private static final List<TimelineType> DSCH_TIMELINE_TYPES = Lists.newArrayList(
            TimelineType.QC_MAIN_CRANE,
            TimelineType.QC_MAIN_DELAY,
            TimelineType.QC_PLATFORM_CAPACITY,
            TimelineType.QC_PORTAL_CRANE,
            TimelineType.QC_PORTAL_DELAY,
            TimelineType.DSCH_AGVS_AT_QC,
            TimelineType.DSCH_AGVS_ENROUTE_TO_QC,
            TimelineType.DSCH_AGVS_IN_PB,
            TimelineType.DSCH_AGVS_ENROUTE_TO_PB);

    /**
     * Shares its first five QC types with the discharge list and swaps in the load-side AGV types;
     * list order sets the order the timelines appear in.
     */
    private static final List<TimelineType> LOAD_TIMELINE_TYPES = Lists.newArrayList(
            TimelineType.QC_MAIN_CRANE,
            TimelineType.QC_MAIN_DELAY,
            TimelineType.QC_PLATFORM_CAPACITY,
            TimelineType.QC_PORTAL_CRANE,
            TimelineType.QC_PORTAL_DELAY,
            TimelineType.LOAD_AGVS_AT_QC,
            TimelineType.LOAD_AGVS_ENROUTE_TO_QC,
            TimelineType.LOAD_AGVS_IN_PB,
            TimelineType.LOAD_AGVS_ENROUTE_TO_PB);

    /**
     * Only called when isDisplayQcTimeline is true, which requires a QC delay, so the delay range
     * has both endpoints to read.
     */
    protected Collection<ITimeline> getTimelines()
    {
        final ITimelineManager timelineManager = _controller.getTimelineManager();
        final String qc = _story.getQc();
        final Range<Date> delayRange = _story.getQcDelays().getDelayRange();

        // Add a minute to the end of the last delay and six minutes and forty seconds before the first delay
        // so that each timeline shows what was happening in this qc before and after the delay.
        final Date start = new Date( delayRange.lowerEndpoint().getTime() - TimeUnit.SECONDS.toMillis(400));
        final Date end = new Date( delayRange.upperEndpoint().getTime() + TimeUnit.SECONDS.toMillis(60));
        // For example, a first delay starting at 10:00:00 and a last delay ending at 10:05:00 give
        // a closed window from 09:53:20 to 10:06:00.
        final Range<Date> range = Range.closed(start, end);

        final List<TimelineType> types = _story.isLoad()? LOAD_TIMELINE_TYPES : DSCH_TIMELINE_TYPES;

        // Types with no timeline (null) or an empty one are dropped, so the result can hold fewer
        // than nine timelines, or none.
        return types.stream()
                .map( t-> timelineManager.findTimelineMaybeNull(qc, t))
                .filter( Objects::nonNull )
                .filter( t -> t.size() > 0 )
                .map( t -> subTimeline(t, range) )
                .collect( Collectors.toList() );
    }

    /**
     * When the timeline has a capacity model, a fresh capacity timeline is rebuilt from that model
     * over the window in milliseconds, keeping its label and type; otherwise the timeline's own
     * sub-timeline for the date range is returned.
     */
    protected ITimeline subTimeline(ITimeline inTimeline, Range<Date> inDateRange)
    {
        final ICapacityModel model = inTimeline.getCapacityModel();
        if (model != null) {
            // compute a capacity model for the sub-timeline. Use the model above because it's based on
            // individual intervals
            final Range<Long> myRange = Timelines.convertRangeToLong(inDateRange);
            return new CapacityTimelineBuilder(inTimeline.getLabel(), inTimeline.getTimelineType()).buildFrom(model, myRange);
        }

        return inTimeline.getSubTimeline(inDateRange);
    }

    /**
     * Paragraphs appear in this fixed order; helpers whose condition does not hold append nothing.
     */
    protected String getSummary()
    {
        final StringBuilder sb = new StringBuilder(256);

        // build link(s) to other relates stories.
        printReferenceTime(sb);
        printUnits(sb);
        printRelatedStories(sb);
        printAllDelays(sb);
        printOutOfSequence(sb);
        printTandemPair(sb);
        printAgvAvailablity(sb);
        return sb.toString();
    }

    /**
     * Applies only to vessel loads carrying the LOAD_EMTS_TOO_FAR_IN_FUTURE note, with a known QC
     * and a first EMT. It walks up to three following moves at the crane and marks any whose first
     * EMT comes before this one's. For example, if this move's first EMT is 10:02 and move +1's is
     * 10:00, then firstEmt.after(otherEmt) is true and the section is printed.
     */
    protected void printOutOfSequence(StringBuilder inSb)
    {
        String qc = _story.getQc();
        Date firstEmt = getFirstEmt(_story);

        if (qc == null || firstEmt == null || _story.getStoryType() != StoryType.VESSEL_LOAD ||
                !_story.hasNoteType(NoteType.LOAD_EMTS_TOO_FAR_IN_FUTURE)) {
          return;
        }
        QcLoadSequenceAnalyzer seqAnalyzer = _controller.getInstance(QcLoadSequenceAnalyzer.class);
        // LinkedHashMap keeps the current move first, then +1, +2 and +3 in the order they were
        // found.
        Map<IMoveStory, String> nextStories = new LinkedHashMap<>(4);
        IMoveStory next = _story;

        nextStories.put(_story, "current load move");
        boolean foundEarlierMove = false;
        for (int i = 0; i < 3; i++) {
          // Each step asks for the move after the previous one found, not after the current story;
          // a null ends the walk early.
          next = seqAnalyzer.findNext(qc, next);
          if (next == null) {
            break;
          }
          StringBuilder sb = new StringBuilder();

          sb.append( '+').append(i + 1);
          Date otherEmt = getFirstEmt(next);
          if (otherEmt != null && firstEmt.after(otherEmt)) {
            foundEarlierMove = true;
            sb.append( ", has EMTs which precede current load move");
          }
          nextStories.put(next, sb.toString());
        }

        // only display when there is more than one story and an earlier move was found
        if (nextStories.size() > 1 && foundEarlierMove) {
          inSb.append( "<p><b>Possible Out Of Sequence Load</b> EMTs indicate that a different load move may have been expected at the crane ");
          // The link goes one directory up to the crane's page, named after the QC.
          inSb.append( "but failed to arrive before this one. See the full load sequence <a href=\"../");
          inSb.append( qc );
          inSb.append( ".html\">");
          inSb.append("here</a>.</p>").append( System.lineSeparator() );
          inSb.append( "<p class=\"tab\">" ).append(System.lineSeparator() );

          nextStories.entrySet().forEach( e -> appendStory( inSb, e.getKey(), e.getValue() ) );

          inSb.append( "</p>").append(System.lineSeparator() );
        }

    }

    /**
     * Returns null when the story carries no EMT data, which callers treat as "no first EMT".
     */
    protected Date getFirstEmt(IMoveStory inMoveStory)
    {
      EmtData emtData = inMoveStory.getEmtData();
      return emtData == null ? null : emtData.getFirstEmt();
    }

    /**
     * Dividing the integral of the pool's idle count over the ten minutes by the 600,000 ms window
     * gives a time-weighted average. For example, 3 idle AGVs for five minutes and then 1 for five
     * minutes gives (3·300000 + 1·300000) / 600000 = 2.0.
     */
    protected void printAgvAvailablity(StringBuilder inSb)
    {
        if (isDisplayQcTimeline()) {
            String agvPoolName = _story.getAgvPoolName();
            if (agvPoolName != null) {
                IAgvPoolManager pMgr = _controller.getInstance( IAgvPoolManager.class );
                // An unknown pool name yields no paragraph rather than an error.
                IAgvPool pool = pMgr.getPool( agvPoolName );
                // average idle AGVs over the ten minutes before the delay starts
                if (pool != null) {
                    long end = _story.getQcDelays().getDelayStart().getTime();
                    long start = end - TimeUnit.MINUTES.toMillis( 10 );
                    double avg = pool.getIdle().integrate( start, end ) / (end - start);

                    inSb.append( "<p><b>AGV Availability</b> On average, there are " );
                    inSb.append( String.format( "%.1f", avg ) );
                    inSb.append( " idle AGVs in the ten minutes before the delay starts (pool=" );
                    inSb.append( agvPoolName ).append( ")</p>" ).append( System.lineSeparator() );
                }
            }
        }
    }

    /**
     * Lists every story sharing any unit with this one, oldest reference time first, and writes
     * nothing unless more than one such story exists.
     */
    protected void printRelatedStories(StringBuilder inSb)
    {
        Collection<IMoveStory> related = getRelatedStories();

        if( related.size() > 1 ) {
            inSb.append("<p><b>Related Stories</b></p>").append(System.lineSeparator());
            inSb.append("<p class=\"tab\">").append(System.lineSeparator());

            for ( IMoveStory other : related ) {
                // print the timestamp, then the story name.
                // make it a link if it's not us because we're already here...
                inSb.append(_dateFormat.format(other.getReferenceTime()));
                inSb.append(' ');

                // Identity comparison: only this exact story object is shown as plain text instead
                // of a link.
                if (_story == other) {
                    inSb.append(other.getLabel());
                } else {
                    linkForStory(inSb, other);
                }

                inSb.append("<BR>").append(System.lineSeparator());
            }

            inSb.append("</p>").append(System.lineSeparator());
        }
    }

    /**
     * Writes the same timestamp-and-label line as the related-stories list, with the caller's
     * message appended in parentheses.
     */
    protected void appendStory( StringBuilder inSb, IMoveStory inStory, String inMessage )
    {
        // print the timestamp, then the story name.
        // make it a link if it's not us because we're already here...
        inSb.append( _dateFormat.format(inStory.getReferenceTime()) );
        inSb.append(' ');

        if (_story == inStory) {
            inSb.append(inStory.getLabel());
        } else {
            linkForStory(inSb, inStory);
        }

        inSb.append(" (");
        inSb.append(inMessage);
        inSb.append(")<BR>").append(System.lineSeparator());
    }

    /**
     * The unit list is only written when there are more than six unit ids.
     */
    protected void printUnits(StringBuilder inSb)
    {
        Collection<String> unitIds = _story.getUnitIds();
        if (unitIds.size() > 6) {
            inSb.append("<p><b>Units</b> ");
            Joiner.on(", ").appendTo(inSb, unitIds);
            inSb.append("</p>").append(System.lineSeparator());
        }
    }

    protected void printReferenceTime(StringBuilder inSb)
    {
        Date refTime = _story.getReferenceTime();
        inSb.append("<p><b>Reference Time</b> ");
        inSb.append("The reference time (t=0) was set at ").append( _dateFormat.format(refTime) );
        inSb.append(" which corresponds to ").append(_story.getReferenceTimeReason());
        inSb.append("</p>").append(System.lineSeparator());
    }


    protected void printTandemPair(StringBuilder inSb)
    {
        if (_story.isTandem() ) {
            _story.getReferenceTime();
            inSb.append("<p><b>Tandem Pair</b> ");
            inSb.append("This move story is a tandem.");
            inSb.append("</p>").append(System.lineSeparator());
        }
    }

    /**
     * One delay is reported by its own duration. Several are reported by their summed duration and
     * by the span from the first start to the last end. For example, delays of 10:00:00–10:00:30
     * and 10:01:00–10:01:30 give 60 seconds in total over a 90-second span. Millisecond values are
     * divided by 1000 with truncation, so 1999 ms shows as 1 second.
     */
    protected void printAllDelays(StringBuilder inSb)
    {
        IDelayCollection qcDelays = _story.getQcDelays();
        String qc = _story.getQc();

        if (qcDelays.isEmpty()) {
            return;
        }

        if (qcDelays.size() == 1) {
            IDelay firstDelay = Iterables.getFirst(qcDelays, null);
            inSb.append("<p><b>QC Delay</b> Single delay of ").append(Long.toString(firstDelay.getDurationMillis() / 1000)).append(" seconds was reported at <a href=\"../")
                    .append(qc)
                    .append(".html\">")
                    .append(qc)
                    .append("</a></p>");
        } else {
            long delaySeconds = qcDelays.getDelayTotalDurationMillis() / 1000;
            long delayRange = qcDelays.getDelayRangeMillis() / 1000;
            inSb.append("<p><b>QC Delays</b> Multiple delays totaling ").append(Long.toString(delaySeconds)).append(" seconds were reported at <a href=\"../")
                    .append(qc)
                    .append(".html\">")
                    .append(qc)
                    .append("</a> (");
            inSb.append( Long.toString(delayRange)).append(" seconds elapsed from the start of the first delay to the end of the last delay).");
            inSb.append("</p>").append(System.lineSeparator());
        }

        // Every delay is then listed one per line, in the collection's iteration order, under an
        // indented paragraph.
        inSb.append("<p class=\"tab\">").append(System.lineSeparator());

        for (IDelay delay : qcDelays) {
            printSingleDelay(delay, inSb);
        }

        inSb.append("</p>").append(System.lineSeparator());
    }

    /**
     * Writes one line per delay: start time, interval type name, whole seconds and the cause
     * message.
     */
    protected void printSingleDelay(IDelay inDelay, StringBuilder inSb)
    {
        int delaySeconds = (int) inDelay.getDurationMillis()/1000;
        inDelay.getStartTime();
        inSb.append(_dateFormat.format(inDelay.getStartTime())).append(' ');
        inSb.append(inDelay.getIntervalType().name());
        inSb.append(" (").append(delaySeconds).append("s) ");
        inSb.append(" &#9658 ").append(inDelay.getCause().getMessage());
        inSb.append("<BR>").append(System.lineSeparator());
    }

    /**
     * The href is the bare label plus ".html", so it resolves to a page in the same directory as
     * this one.
     */
    protected void linkForStory(StringBuilder inSb, IMoveStory inStory)
    {
        // <a href="link">text</a>
        inSb.append("<a href=\"").append(inStory.getLabel()).append(".html\">");
        inSb.append(inStory.getLabel()).append("</a>");
    }

    /**
     * Story sets from every unit are merged into a HashSet, so a story shared by several units
     * appears once. Two or more stories are returned sorted by reference time. An empty or
     * single-element set is returned as is.
     */
    protected Collection<IMoveStory> getRelatedStories()
    {
        final StoryManager storyManager = _controller.getInstance(StoryManager.class);
        final Set<IMoveStory> set = new HashSet<>( 4 );

        for ( String unit : _story.getUnitIds() ) {
            set.addAll( storyManager.getStoriesForUnit( unit ) );
        }

        // might be ok to just return the set but this way we'll be paranoid about ordering
        if (set.size() > 1) {
            List<IMoveStory> sorted = Lists.newArrayList(set);
            Collections.sort(sorted, Comparator.comparing(IMoveStory::getReferenceTime));
            return sorted;
        }

        return set;
    }

    /**
     * Same lookup and ordering as getRelatedStories(), but for one given unit id.
     */
    protected Collection<IMoveStory> getRelatedStories(String inUnitId)
    {
        final StoryManager storyManager = _controller.getInstance(StoryManager.class);
        final Set<IMoveStory> set = new HashSet<>( 4 );
        set.addAll( storyManager.getStoriesForUnit( inUnitId ) );

        // might be ok to just return the set but this way we'll be paranoid about ordering
        if (set.size() > 1) {
            List<IMoveStory> sorted = Lists.newArrayList(set);
            Collections.sort(sorted, Comparator.comparing(IMoveStory::getReferenceTime));
            return sorted;
        }

        return set;
    }

    protected String getLabel() { return _story.getLabel(); }

    /**
     * The timeline template is chosen exactly when makeReplacements will also call writeTimelines.
     */
    @Override
    protected String getTemplateLocation() {
        return isDisplayQcTimeline() ?
                "testdata/timelines/move_story_template_timelines.html" :
                "testdata/timelines/move_story_template.html";
    }

    /**
     * True only for vessel discharge or vessel load stories that have a QC delay; every other
     * story type gets the plain template.
     */
    protected boolean isDisplayQcTimeline() {
        return _story.hasQcDelay() &&
                (_story.getStoryType() == StoryType.VESSEL_DSCH ||
                        _story.getStoryType() == StoryType.VESSEL_LOAD);
    }
}
