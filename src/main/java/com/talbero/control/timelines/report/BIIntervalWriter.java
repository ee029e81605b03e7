/*
 * Writes a pipe-delimited text file with one header line and one row per selected interval, taken
 * from timelines whose type is in an included set and filtered by apply(). init() reads
 * configuration, opens the file and calls appendHeader and then writeBody. writeBody makes two
 * passes over the same timelines. The first pass fills _intervalHashCodes with an MD5 hash per
 * interval. The second writes each row through writeInterval, which looks up a parent interval
 * with getParent and uses it as a fallback for the yard, CHE, unit and lift-mode columns and for
 * the parent hash column.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.talbero.control.timelines.control.AbstractTimelineComponent;
import com.talbero.control.timelines.control.ITimelineManager;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.ITimeline;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.control.timelines.model.TimelineType;
import com.talbero.framework.util.typedkey.TypedKey;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Acts as its own filter predicate, so writeBody and the test can pass the writer itself to
 * Iterables.filter.
 */
public class BIIntervalWriter extends AbstractTimelineComponent implements Predicate<IInterval> {

    /**
     * init() reads this with a default of true, so AGV_STATUS timelines are written unless the
     * resource is set to false.
     */
    public final static TypedKey<Boolean> INCLUDE_AGV_STATUS_INTERVALS = TypedKey.booleanKey("INCLUDE_AGV_STATUS_INTERVALS");
    /**
     * Output file name inside the controller's output directory; init() falls back to
     * intervals.txt when the resource is absent.
     */
    public final static TypedKey<String> FILENAME = TypedKey.stringKey(BIIntervalWriter.class.getName() + "FILENAME");

    private final static Logger LOGGER = Logger.getLogger(BIIntervalWriter.class);

    /**
     * Formats start and end times to millisecond precision in the JVM default time zone, since no
     * zone is set on the formatter.
     */
    final SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    // this identity hash map will hold the hash codes for all intervals
    // IdentityHashMap allows us to have two equal intervals in the data
    final Map<IInterval, HashCode> _intervalHashCodes = new IdentityHashMap<>(16 * 1024);

    /**
     * Set in init() and used by getParent to find the crane and full-cycle timelines of the same
     * equipment.
     */
    ITimelineManager _timelineManager;

    /**
     * A mutable EnumSet held per instance, so init() can add AGV_STATUS without affecting other
     * writers; only timelines of these types are hashed and written.
     */
    final Set<TimelineType> _includedTimelineTypes = EnumSet.of(TimelineType.QC_MAIN_CRANE,
            TimelineType.QC_PORTAL_CRANE, TimelineType.QC_MAIN_FULL_CYCLES, TimelineType.QC_PORTAL_FULL_CYCLES,
            TimelineType.QC_MAIN_DELAY, TimelineType.QC_PORTAL_DELAY, TimelineType.ASC, TimelineType.ASC_FULL_MOVES,
            TimelineType.AGV);

    /**
     * Interval types that apply() rejects.
     */
    static final Set<IntervalType> EXCLUDED_INTERVAL_TYPES = EnumSet.of(IntervalType.UNKNOWN, IntervalType.QC_IDLE);

    /**
     * Discharge and load half-cycle types whose parent is looked up in the matching full-cycles
     * timeline.
     */
    static final Set<IntervalType> QC_HALF_CYCLES = EnumSet.of(IntervalType.QCDSCH_DIRECT, IntervalType.QCDSCH_PLATFORM,
            IntervalType.QCDSCH_UNLADEN, IntervalType.QCLOAD_DIRECT, IntervalType.QCLOAD_PLATFORM, IntervalType.QCLOAD_UNLADEN);

    @Override
    protected void init() {
        _timelineManager = _controller.getTimelineManager();
        if (_controller.findResource(INCLUDE_AGV_STATUS_INTERVALS, true)) {
            _includedTimelineTypes.add(TimelineType.AGV_STATUS);
        }
        final File outputDir = _controller.getOutputDir();
        final File targetFile = new File(outputDir, findResource(FILENAME, "intervals.txt"));

        LOGGER.debug("writing file " + targetFile);
        // Try-with-resources closes both writers even when writing throws.
        try (final FileWriter fileWriter = new FileWriter(targetFile);
             final PrintWriter pw = new PrintWriter(fileWriter)) {
            appendHeader(pw);
            pw.println();
            writeBody(pw);
            // PrintWriter swallows IOExceptions and only records an error flag, so this check is
            // the only way a failed write reaches the caller, wrapped in an UncheckedIOException.
            if (pw.checkError()) {
                throw new IOException("print writer encounters unknown error");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes 18 column names separated by 17 pipes with no trailing pipe; the order must match the
     * cells written by writeInterval and its helpers, and the test expects exactly 17 pipes on
     * every line.
     */
    protected void appendHeader(final PrintWriter inPw) {
        inPw.append("timeline_type").append('|');
        inPw.append("interval_type").append('|');
        inPw.append("equip_id").append('|');

        inPw.append("start_time").append('|');
        inPw.append("end_time").append('|');
        inPw.append("duration_ms").append('|');

        inPw.append("start_event_type").append('|');
        inPw.append("end_event_type").append('|');
        inPw.append("start_event_gkey").append('|');
        inPw.append("end_event_gkey").append('|');

        inPw.append("yard_gkey").append('|');
        inPw.append("che_name").append('|');
        inPw.append("che_id").append('|');
        inPw.append("start_unit").append('|');
        inPw.append("end_unit").append('|');
        inPw.append("che_ops_mode").append('|');


        inPw.append("interval_hash").append('|');
        inPw.append("parent_interval");
    }

    /**
     * Both passes must use the same type check and filter; otherwise getHash in writeInterval
     * would throw for an interval that is written but was never hashed.
     */
    protected void writeBody(final PrintWriter inPw) {

        // Every hash is computed before any row is written, because a row includes its parent's
        // hash and the parent may sit in a timeline visited later. A parent that is not itself in
        // an included timeline or fails apply() has no hash and leaves the parent column empty.
        for (ITimeline t : _controller.getTimelineManager()) {
            if (_includedTimelineTypes.contains(t.getTimelineType())) {
                for (IInterval i : Iterables.filter(t, this)) {
                    computeHash(t, i);
                }
            }
        }

        for (ITimeline t : _controller.getTimelineManager()) {
            if (_includedTimelineTypes.contains(t.getTimelineType())) {
                for (IInterval i : Iterables.filter(t, this)) {
                    writeInterval(inPw, t, i);
                }
            }
        }
    }

    /**
     * Not all intervals are written to the output file:
     * -- Interval is of an excluded type (unknown or QC idle)
     * -- Interval ends with a TERM event
     */
    @Override
    public boolean apply(final IInterval inInterval) {
        // A null end event counts as not TERM, so intervals without an end event are kept.
        final IEvent endEvent = inInterval.getEndEvent();

        return !EXCLUDED_INTERVAL_TYPES.contains(inInterval.getIntervalType()) &&
                (endEvent == null || !"TERM".equals(endEvent.getEventCode()));
    }

    /**
     * Hashes the timeline label, timeline type, equipment id, interval type, and start and end
     * times in epoch millis. Two intervals on one timeline with the same type and times therefore
     * share a hash, but the identity map keeps both entries.
     */
    protected void computeHash(final ITimeline inTimeline, final IInterval inInterval) {
        final Hasher hasher = Hashing.md5().newHasher();
        hasher.putUnencodedChars(inTimeline.getLabel());
        hasher.putUnencodedChars(inTimeline.getTimelineType().name());
        hasher.putUnencodedChars(inTimeline.getEquipmentId());
        hasher.putUnencodedChars(inInterval.getIntervalType().name());
        hasher.putLong(inInterval.getStartTime().getTime());
        hasher.putLong(inInterval.getEndTime().getTime());

        _intervalHashCodes.put(inInterval, hasher.hash());
    }

    /**
     * checkNotNull throws NullPointerException for an interval that was not hashed in the first
     * pass, which is why writeInterval checks containsKey before asking for a parent's hash.
     */
    protected HashCode getHash(IInterval inInterval) {
        return Preconditions.checkNotNull(_intervalHashCodes.get(inInterval));
    }

    protected void writeInterval(final PrintWriter inPw, final ITimeline inTimeline,
                                       final IInterval inInterval) {

        // Resolved once up front because the parent feeds the yard, CHE, unit, lift-mode and
        // parent hash columns.
        final IInterval parentInterval = getParent(inTimeline, inInterval);
        inPw.append(BIEventWriter.asString(inTimeline.getTimelineType())).append('|');
        inPw.append(BIEventWriter.asString(inInterval.getIntervalType())).append('|');
        inPw.append(BIEventWriter.asString(inTimeline.getEquipmentId())).append('|');

        inPw.append(_dateFormat.format(inInterval.getStartTime())).append('|');
        inPw.append(_dateFormat.format(inInterval.getEndTime())).append('|');
        inPw.append(BIEventWriter.asString(inInterval.getDurationMillis())).append('|');

        // Each remaining helper ends its cells with a pipe even when the value is missing, so the
        // column count stays fixed.
        appendFourEventFields(inPw, inInterval);
        appendYardGkey(inPw, inInterval, parentInterval);
        appendTwoCheFields(inPw, inInterval, parentInterval);
        appendTwoUnitFields(inPw, inInterval, parentInterval);

        appendQcLiftMode(inPw, inInterval, parentInterval);

        // The hash column keeps a trailing pipe and the parent column is last without one. The
        // parent column stays empty when there is no parent or the parent has no hash.
        inPw.append(BIEventWriter.asString(getHash(inInterval))).append('|');
        if (parentInterval != null && _intervalHashCodes.containsKey(parentInterval)) {
            inPw.append(BIEventWriter.asString(getHash(parentInterval)));
        }
        inPw.println();
    }

    /**
     * Writes the four event columns only when both events exist; if either one is missing, four
     * empty columns are written even though the other event is present.
     */
    protected void appendFourEventFields(final PrintWriter inPw, final IInterval inInterval) {
        final IEvent startEvent = inInterval.getStartEvent();
        final IEvent endEvent = inInterval.getEndEvent();

        if (startEvent != null && endEvent != null) {
            inPw.append(BIEventWriter.asString(startEvent.getEventCode())).append('|');
            inPw.append(BIEventWriter.asString(endEvent.getEventCode())).append('|');
            inPw.append(BIEventWriter.asString(startEvent.getEventGkey())).append('|');
            inPw.append(BIEventWriter.asString(endEvent.getEventGkey())).append('|');
        } else {
            inPw.append('|').append('|').append('|').append('|');

        }
    }

    protected void appendYardGkey(final PrintWriter inPw, final IInterval inInterval, final IInterval inParent) {
        IEvent startEvent = inInterval.getStartEvent();
        // With no start event, the parent's start event is used. If neither is available, the
        // column is left empty.
        if (startEvent == null && inParent != null) {
            startEvent = inParent.getStartEvent();
        }
        if (startEvent != null) {
            inPw.append(BIEventWriter.asString(startEvent.getEventYardGkey()));
        }
        inPw.append('|');
    }

    // output the interval's CHE name and CHE ID if its start and end events agree on the CHE,
    // otherwise fall back to the parent interval's CHE
    protected void appendTwoCheFields(final PrintWriter inPw, final IInterval inInterval, final IInterval inParent) {
        IEvent myEvent = null;
        // hasValidChe also guarantees a non-null start event, so myEvent is non-null whenever this
        // branch is taken.
        if (hasValidChe(inInterval)) {
            myEvent = inInterval.getStartEvent();
        }
        if (myEvent == null && inParent != null) {
            if (hasValidChe(inParent)) {
                myEvent = inParent.getStartEvent();
            }
        }

        if (myEvent != null) {
            inPw.append(BIEventWriter.asString(myEvent.getEventChe())).append('|');
            inPw.append(BIEventWriter.asString(myEvent.getEventCheId())).append('|');
        } else {
            inPw.append('|').append('|');
        }
    }

    protected void appendTwoUnitFields(final PrintWriter inPw, final IInterval inInterval, final IInterval inParent) {
        IInterval myInterval = inInterval;
        // Same fallback as the yard gkey. A missing start or end event leaves its column
        // empty.
        if (myInterval.getStartEvent() == null && inParent != null) {
            myInterval = inParent;
        }
        final IEvent startEvent = myInterval.getStartEvent();
        final IEvent endEvent = myInterval.getEndEvent();
        if (startEvent != null) {
            inPw.append(BIEventWriter.asString(startEvent.getEventUnitId()));
        }
        inPw.append('|');
        if (endEvent != null) {
            inPw.append(BIEventWriter.asString(endEvent.getEventUnitId()));
        }
        inPw.append('|');
    }

    protected void appendQcLiftMode(final PrintWriter inPw, final IInterval inInterval, final IInterval inParent) {
        // Prefers the parent, so a half-cycle or delay row reports the lift mode of its enclosing
        // interval; the interval itself is used only when it has no parent.
        final IInterval myInterval = MoreObjects.firstNonNull(inParent, inInterval);
        String liftMode = null;

        // Only laden QC intervals that have a start event get a lift mode; for every other row,
        // liftMode stays null.
        if (IntervalType.isQcLaden(myInterval)) {
            IEvent startEvent = myInterval.getStartEvent();

            if (startEvent != null) {
                liftMode = BIEventWriter.getCheOpsMode(myInterval.getStartEvent());
            }
        }
        inPw.append(BIEventWriter.asString(liftMode)).append('|');
    }

    /**
     * A delay interval maps to the crane interval containing its start time and fails with
     * NullPointerException when none does. A half-cycle interval maps to the full-cycle interval
     * containing its start time, which may be null. Every other interval has no parent.
     */
    protected IInterval getParent(final ITimeline inTimeline, final IInterval inInterval) {
        if (inTimeline.getTimelineType() == TimelineType.QC_MAIN_DELAY) {
            // main qc.
            final ITimeline parentTimeline =
                    _timelineManager.findTimelineMaybeNull(inTimeline.getEquipmentId(), TimelineType.QC_MAIN_CRANE);
            return Preconditions.checkNotNull(parentTimeline.findIntervalContaining(inInterval.getStartTime()));
        } else if (inTimeline.getTimelineType() == TimelineType.QC_PORTAL_DELAY) {
            // portal qc.
            final ITimeline parentTimeline =
                    _timelineManager.findTimelineMaybeNull(inTimeline.getEquipmentId(), TimelineType.QC_PORTAL_CRANE);
            return Preconditions.checkNotNull(parentTimeline.findIntervalContaining(inInterval.getStartTime()));
        } else if (QC_HALF_CYCLES.contains(inInterval.getIntervalType())) {
            // Any timeline type other than QC_MAIN_CRANE selects the portal full-cycles timeline;
            // for example, a half cycle on QC_PORTAL_CRANE maps to QC_PORTAL_FULL_CYCLES.
            final TimelineType timelineType = inTimeline.getTimelineType() == TimelineType.QC_MAIN_CRANE
                    ? TimelineType.QC_MAIN_FULL_CYCLES : TimelineType.QC_PORTAL_FULL_CYCLES;
            final ITimeline parentTimeline =
                    _timelineManager.findTimelineMaybeNull(inTimeline.getEquipmentId(), timelineType);
            return parentTimeline.findIntervalContaining(inInterval.getStartTime());
        } else {
            return null;
        }
    }

    /**
     * True only when the start event names a CHE and the end event exists and names the same one;
     * for example, start CHE "A" with end CHE "A" gives true, while an end CHE of null or "B"
     * gives false.
     */
    protected static boolean hasValidChe(IInterval inInterval) {
        IEvent startEvent = inInterval.getStartEvent();
        if (startEvent != null) {
            final String che = startEvent.getEventChe();
            final IEvent endEvent = inInterval.getEndEvent();
            return che != null && endEvent != null && che.equals(endEvent.getEventChe());
        }
        return false;
    }
}
