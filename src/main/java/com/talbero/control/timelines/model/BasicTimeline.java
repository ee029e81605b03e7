package com.talbero.control.timelines.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.BoundType;
import com.google.common.collect.Range;
import com.talbero.control.timelines.events.IEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * A timeline made of non-overlapping {@link IInterval Intervals}, kept ordered by their start time.  Each interval
 * must be bounded, with a closed lower bound and an open upper bound.
 */
public class BasicTimeline implements ITimeline, Comparator<IInterval> {

    protected final String _label;
    protected final TimelineType _timelineType;

    /**
     * Kept sorted by compare() and free of overlaps; every add goes through addInterval, which
     * checks only the immediate neighbours and so relies on both rules already holding.
     */
    private final List<IInterval> _intervals;
    /**
     * Read-only live view handed to callers, so later additions show up in it.
     */
    private final List<IInterval> _unmodifiableList;
    private String _equipmentId;
    private ICapacityModel _capacityModel;

    public BasicTimeline(String inLabel, TimelineType inTimelineType) {
        this(new ArrayList<IInterval>(),
                inLabel, inTimelineType);
    }

    /**
     * The list is stored as given, not copied. getSubTimeline passes a read-only view here, so
     * addInterval on such a timeline throws UnsupportedOperationException.
     */
    private BasicTimeline(List<IInterval> inIntervals, String inLabel, TimelineType inTimelineType) {
        _label = Preconditions.checkNotNull(inLabel);
        _timelineType = Preconditions.checkNotNull(inTimelineType);
        _intervals = inIntervals;
        _unmodifiableList = Collections.unmodifiableList(_intervals);
    }

    @Override
    public TimelineType getTimelineType() {
        return _timelineType;
    }

    @Override
    public int size() {
        return _intervals.size();
    }

    @Override
    public Iterator<IInterval> iterator() {
        return _unmodifiableList.iterator();
    }

    @Override
    public Iterable<IEvent> asEventStream() {
        // Adjacent intervals can share an event, for example one's end event as the next one's
        // start event. The set keeps each event once, in first-seen order, and is sized for about
        // two events per interval.
        Set<IEvent> visited = new LinkedHashSet<IEvent>(_intervals.size() * 2);
        for (IInterval interval : _intervals) {
            visited.addAll(interval.getEvents());
        }
        return visited;
    }

    @Override
    public void addInterval(IInterval inInterval) {
        final Range<Date> range = inInterval.getRange();
        Preconditions.checkArgument(inInterval.isBounded(), "range must be bounded(%s)", inInterval);
        Preconditions.checkArgument(range.upperBoundType().equals(BoundType.OPEN), "upper bound must be open");
        Preconditions.checkArgument(range.lowerBoundType().equals(BoundType.CLOSED), "lower bound must be closed");

        // Fast path for appending. If the new start is not before the last interval's open end, no
        // overlap is possible: after [10,20), a new [20,30) is appended directly. Zero-duration
        // intervals always take the binary-search path below.
        if (!_intervals.isEmpty() && inInterval.getDurationMillis() != 0) {
            IInterval lastInterval = _intervals.get(_intervals.size() - 1);
            final Date test = range.lowerEndpoint();
            if (!test.before(lastInterval.getEndTime())) {
                _intervals.add(inInterval);
                return;
            }
        }

        // With several intervals comparing equal, binarySearch may return any one of them.
        int index = Collections.binarySearch(_intervals, inInterval, this);
        int insertionIndex;

        // A match means the same start and the same zero or non-zero duration. A non-zero match is
        // a duplicate start and is rejected. A zero-duration match lets the new one go in just
        // before it, so several zero-duration intervals may share one start.
        if (index >= 0) {
            final IInterval myInterval = _intervals.get(index);
            // present in set?
            if (myInterval.getDurationMillis() > 0) {
                throw new IllegalArgumentException(
                        "interval starting at this time already exists: " + inInterval + " other: " + myInterval);
            }
            insertionIndex = index;
        } else {
            // Decode binarySearch's insertion point; for example, -3 means insert at index 2.
            insertionIndex = -(index + 1);
        }

        // Because the list is sorted and non-overlapping, only the left and right neighbours can
        // overlap the new interval.
        if (insertionIndex >= 1) {
            IInterval left = _intervals.get(insertionIndex - 1);
            if (isNonEmptyIntersection(left.getRange(), range)) {
                throw new IllegalArgumentException(
                        "this interval overlaps with another interval left=" + left + " right=" + inInterval);
            }
        }

        if (insertionIndex < _intervals.size()) {
            IInterval right = _intervals.get(insertionIndex);
            if (isNonEmptyIntersection(right.getRange(), range)) {
                throw new IllegalArgumentException(
                        "this interval overlaps with another interval left= " + inInterval + " right=" + right);
            }
        }
        _intervals.add(insertionIndex, inInterval);
    }

    /**
     * Find the first interval that might contain a particular date by finding the interval which
     * starts at or before the given date--may not actually contain the given date.
     *
     * @param inDate the Date to be found
     * @return If result is &lt; 0, interval does not exist.  If result &gt;= 0, then that is the
     * index of the interval which has Start Date prior to or the same as the given Date.  If then the given
     * date is between the Start and End Date of that interval, it is said to contain the date.
     */
    int findIntervalWhichMightContain(final Date inDate) {
        // The probe is [d, d+1ms), so it sorts after any zero-duration interval starting at d and
        // compares equal to a non-zero one starting at d.
        IInterval toFind = createNonEmptySearchInterval(inDate);
        final int index = Collections.binarySearch(_intervals, toFind, this);

        if (index >= 0) {
            // start exactly at that index
            return index;
        }
        // index of the interval just before the insertion point

        return -index - 2;
    }

    /**
     * Returns intervals to be used for use for searching only, this is a temporary, non-empty interval which is used to
     * find all intervals that contain the given date Time.
     *
     * @param inDate a particular time as a Date object to search on
     * @return an ephemeral SearchInterval, that is not for use other than as an item in the search tree
     * @see SearchInterval
     * @see Range#closedOpen(Comparable, Comparable)
     */
    private static SearchInterval createNonEmptySearchInterval(final Date inDate) {
        return new SearchInterval(Range.closedOpen(inDate, new Date(inDate.getTime() + 1)));
    }

    /**
     * Determine if there is a non-empty intersection between two Ranges that also implement Comparable.  Additionally,
     * those Range objects must also be connected, as defined by {@link Range#isConnected}.
     *
     * @param inRangeOne the first Range
     * @param inRangeTwo the second Range
     * @param <T>        the type used in Range
     * @return true if the ranges are connected and their intersection is non-empty
     */
    protected static <T extends Comparable> boolean isNonEmptyIntersection(Range<T> inRangeOne, Range<T> inRangeTwo) {
        // Range.intersection throws on ranges that are not connected, hence the isConnected test
        // first. Touching ranges such as [a,b) and [b,c) are connected but meet in an empty range,
        // so back-to-back intervals are allowed. An empty [t,t) never overlaps anything.
        return inRangeOne.isConnected(inRangeTwo) && !inRangeOne.intersection(inRangeTwo).isEmpty();
    }

    /**
     * Compare two intervals with respect to order.  This compares the lower bound of their ranges, but if they are the
     * same, then events of zero duration (always at the lower bound) are considered to be have less than zero duration.
     * These event intervals then come before all other intervals with the same start.
     *
     * @param inIntervalOne interval one
     * @param inIntervalTwo interval two
     * @return an int as per {@link java.util.Comparator#compare(Object, Object)}
     */
    @Override
    public int compare(IInterval inIntervalOne, IInterval inIntervalTwo) {
        // Not consistent with equals: two non-zero intervals with the same start compare as 0.
        final Date d1 = inIntervalOne.getRange().lowerEndpoint();
        final Date d2 = inIntervalTwo.getRange().lowerEndpoint();
        // to sort intervals, it uses the start time of the interval
        int compare = d1.compareTo(d2);
        if (compare == 0) {
            // if the start times are equal, zero duration intervals always come first
            long dur1 = inIntervalOne.getDurationMillis();
            if (dur1 == 0) {
                return (inIntervalTwo.getDurationMillis() == 0) ? 0 : -1;
            } else if (inIntervalTwo.getDurationMillis() == 0) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return compare;
        }
    }

    /**
     * Given a date time, find an interval that contains the date.  If the date is exactly equal to an End Date of an
     * Interval, and the date exactly matches the Start Date of the succeeding interval, then two intervals contain the
     * date.  In this case, the interval which has the date as a Start Date is the one which will be returned.
     *
     * @param inDate the date to find an interval for
     * @return the Interval which contains the date, or null if there is none
     */
    @Override
    public IInterval findIntervalContaining(Date inDate) {
        int index = findIntervalWhichMightContain(inDate);
        if (index < 0) {
            return null;
        }
        final IInterval myInterval = _intervals.get(index);
        // The interval found may end before inDate, leaving it in a gap. Because upper bounds are
        // open, a date that is one interval's end and the next one's start resolves to the later
        // interval.
        return myInterval.getRange().contains(inDate) ? myInterval : null;
    }

    /**
     * Find a sub-list of overlapping intervals from a particular Start Date to and End Date, using {@link
     * java.util.Collections#binarySearch};
     *
     * @param inStartDate the first date of the range for which it will search
     * @param inEndDate   the last date of the range for which it will search
     * @return unmodifiable list of intervals between the given start and end times.
     * @throws IllegalArgumentException if the given start date is after the given end date
     */
    protected List<IInterval> findIntervalsOverlapping(Date inStartDate, Date inEndDate) {
        Preconditions.checkArgument(inStartDate.compareTo(inEndDate) <= 0,
                "start date (%s) cannot be after end date (%s)", inStartDate, inEndDate);
        final int tailIndex = findIntervalWhichMightContain(inEndDate);
        // inEndDate is before the first interval.
        if (tailIndex < 0) {
            return Collections.emptyList();
        }
        int headIndex = findIntervalWhichMightContain(inStartDate);

        // now, first interval that contains inStartDate will be this interval
        if (headIndex < 0) {
            headIndex = 0;   // inStartDate is prior to 0th interval
        } else if (!_intervals.get(headIndex).getRange().contains(inStartDate)) {
            // When both dates fall in the same gap, headIndex becomes tailIndex + 1 and the
            // sub-list is empty.
            headIndex++;     // successor interval
        }
        // headIndex is either the first interval or the CONTAINER interval
        // tailIndex is the CONTAINER interval

        // TODO since the sublist is based on indexing into the original _intervals, if that list changes then the
        // TODO returned sublist is wrong!
        return _unmodifiableList.subList(headIndex, tailIndex + 1);
    }

    /**
     * Create a list iterator over intervals that begins at the given date.
     *
     * @param inDate a date from which we want to start iterating over all intervals
     * @return a ListIterator for this timeline that starts at a given date
     */
    @Override
    public ListIterator<IInterval> listIterator(Date inDate) {
        int index = findIntervalWhichMightContain(inDate);
        // A date in a gap starts iteration at the next interval; index -1 becomes 0 below.
        if (index >= 0 && !_intervals.get(index).getRange().contains(inDate)) {
            index++;
        }
        if (index < 0) {
            // before the first
            index = 0;
        }
        return _unmodifiableList.listIterator(index);
    }

    @Override
    public String toString() {
        //noinspection StringBufferReplaceableByString
        return new StringBuilder()
                .append("BasicTimeline{")
                .append("_label='").append(_label).append('\'')
                .append(", _intervals=").append(_intervals.size())
                .append('}')
                .toString();
    }

    @Override
    public String getLabel() {
        return _label;
    }

    @Override
    public Date getStart() {
        if (_intervals.isEmpty()) {
            return null;
        }
        return _intervals.get(0).getRange().lowerEndpoint();
    }

    @Override
    public Date getEnd() {
        if (_intervals.isEmpty()) {
            return null;
        }
        return _intervals.get(_intervals.size() - 1).getRange().upperEndpoint();
    }

    /**
     * Returns a {@link Range} that encloses the span of this timeline; it is unbounded if the timeline has no
     * intervals.
     *
     * @return a Range that definitely encloses the span of this timeline
     */
    @Override
    public Range<Date> getTimelineRange() {
        // The result is [first start, last end); an empty timeline leaves Range.all().
        Range<Date> r = Range.all();
        Date start = getStart();
        if (start != null) {
            r = r.intersection(Range.atLeast(start));
        }
        Date end = getEnd();
        if (end != null) {
            r = r.intersection(Range.lessThan(end));
        }
        return r;
    }

    public List<IInterval> getIntervals() {
        return _unmodifiableList;
    }

    /**
     * Returns a Timeline for the given range.  The resulting timeline may be a live view onto this timeline and thus
     * may change if this main timeline also changes - see {@link Range for rules of making a Range} and {@link
     * BoundType}.  The range must have a closed lower bound and an upper bound.
     *
     * @param inDateRange the range over which to display the timeline
     * @return timeline wthin that range
     */
    @Override
    public ITimeline getSubTimeline(Range<Date> inDateRange) {
        // Throws IllegalStateException rather than IllegalArgumentException for a bad range.
        Preconditions.checkState(inDateRange.lowerBoundType() == BoundType.CLOSED, "lower bound must be closed");
        // An open upper bound is made inclusive by stepping back one millisecond: [10,20) is
        // searched as 10..19.
        final Date upper = inDateRange.upperBoundType() == BoundType.CLOSED ? inDateRange.upperEndpoint() : new Date(
                inDateRange.upperEndpoint().getTime() - 1);

        List<IInterval> intervals;
        // An empty range such as [10,10) gives upper 9 < 10; this guard avoids the start-after-end
        // check in findIntervalsOverlapping.
        if (upper.before(inDateRange.lowerEndpoint())) {
            intervals = Collections.emptyList();
        } else {
            intervals = findIntervalsOverlapping(inDateRange.lowerEndpoint(), upper);
        }
        // The new timeline shares this one's label, type, equipment id and capacity model; its own
        // capacity model is still unset, so the set below passes.
        BasicTimeline myTimeline =  new BasicTimeline(intervals, _label, _timelineType);
        myTimeline.setEquipmentId(_equipmentId);
        myTimeline.setCapacityModel(_capacityModel);
        return myTimeline;
    }

    @Override
    public String getEquipmentId() {
        return _equipmentId;
    }

    public void setEquipmentId(String inEquipmentId) {
        _equipmentId = inEquipmentId;
    }

    public void setCapacityModel(ICapacityModel inCapacityModel) {
        // Can be set only once; setting null leaves it settable again.
        Preconditions.checkState(_capacityModel == null, "capacity model has already been set");
        _capacityModel = inCapacityModel;
    }

    @Override
    public ICapacityModel getCapacityModel() {
        return _capacityModel;
    }

    /**
     * An interval only used by method {@link #createNonEmptySearchInterval(java.util.Date)} as a temporary,
     * one-millisecond interval used during the search
     */
    private static class SearchInterval extends AbstractInterval {
        private final Range<Date> _range;

        private SearchInterval(Range<Date> inRange) {
            _range = inRange;
        }

        @Override
        public Range<Date> getRange() {
            return _range;
        }

        @Override
        public String getLabel() {
            return null;
        }
    }
}
