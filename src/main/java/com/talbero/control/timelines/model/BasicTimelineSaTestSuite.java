/*
 * Unit tests for BasicTimeline, run under JUnit 3, where each test method starts from a fresh
 * timeline made by createTimeline. Intervals are built from millisecond offsets added to one fixed
 * base date and span a closed-open range [start, end). Most tests add intervals in some order,
 * then check the answers from the lookup methods. Many then call assertTimelineOrder, which walks
 * the iterator to confirm that no interval ends after the next one starts.
 */
package com.talbero.control.timelines.model;

import com.google.common.collect.BoundType;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.util.Date;
import java.util.Iterator;
import java.util.ListIterator;

import junit.framework.TestCase;

public class BasicTimelineSaTestSuite extends TestCase {
    /**
     * Captured once when the class loads. Every test date is an offset from it, so results do not
     * depend on the wall-clock time.
     */
    private static final Date DATE = new Date();
    private static final String LABEL = "LABEL";
    private static final String SHOULD_HAVE_THROWN = "should have thrown exception";

    public void testAddInterval() {
        BasicTimeline timeline = createTimeline();
        //test contiguity
        timeline.addInterval(new TestInterval(makeRange(0L, 1L)));
        // [0,1) and [1,2) share the point 1. Because ranges are closed-open they touch without
        // overlapping, and the second add must not throw.
        timeline.addInterval(new TestInterval(makeRange(1L, 2L)));
        //test length zero
        timeline.addInterval(new TestInterval(makeRange(2L, 2L)));
        //test order
        assertTimelineOrder(timeline);
    }

    public void testAddZeroLengthInterval() {

        //now add in order
        BasicTimeline timeline = createTimeline();
        // Zero-length intervals sit on the shared boundaries 1 and 2 between the real intervals.
        // The timeline is expected to accept all four in either insertion order.
        timeline.addInterval(new TestInterval(makeRange(0L, 1L)));
        timeline.addInterval(new TestInterval(makeRange(1L, 1L)));
        timeline.addInterval(new TestInterval(makeRange(1L, 2L)));
        timeline.addInterval(new TestInterval(makeRange(2L, 2L)));

        assertEquals(4, timeline.size());
        assertTimelineOrder(timeline);


        //now add in reverse order
        timeline = createTimeline();

        timeline.addInterval(new TestInterval(makeRange(2L, 2L)));
        timeline.addInterval(new TestInterval(makeRange(1L, 2L)));
        timeline.addInterval(new TestInterval(makeRange(1L, 1L)));
        timeline.addInterval(new TestInterval(makeRange(0L, 1L)));

        assertEquals(4, timeline.size());
        assertTimelineOrder(timeline);
    }

    public void testAddMultipleZeroLengthInterval() {
        BasicTimeline timeline = createTimeline();
        // Two identical zero-length intervals are both accepted and counted, unlike the identical
        // [0,1) pair in testAddDuplicateInterval, which must be rejected.
        timeline.addInterval(new TestInterval(makeRange(3L, 3L)));
        timeline.addInterval(new TestInterval(makeRange(3L, 3L)));
        assertEquals(2, timeline.size());
        assertTimelineOrder(timeline);
    }

    public void testZeroLengthIntervalContains() {
        BasicTimeline timeline = createTimeline();
        // A zero-length interval [3,3) contains no date, not even 3. The lookup finds an interval
        // only once [3,4) is added.
        timeline.addInterval(new TestInterval(makeRange(3L, 3L)));
        assertNull(timeline.findIntervalContaining(asDate(3L)));
        timeline.addInterval(new TestInterval(makeRange(3L, 4L)));
        assertNotNull(timeline.findIntervalContaining(asDate(3L)));
    }

    public void testAddIntervalBefore() {
        BasicTimeline timeline = createTimeline();
        IInterval i1 = new TestInterval(makeRange(1L, 2L));
        IInterval i2 = new TestInterval(makeRange(2L, 3L));
        timeline.addInterval(i2);
        timeline.addInterval(i1);
        // i2 was added before i1, yet iteration must yield i1 then i2. The timeline keeps
        // intervals sorted by time regardless of insertion order.
        assertTrue(Iterables.elementsEqual(
                Lists.newArrayList(i1, i2), timeline));
        assertTimelineOrder(timeline);
    }

    public void testAddIntervalMiddle() {
        //test adding in between
        BasicTimeline timeline = createTimeline();
        IInterval i1 = new TestInterval(makeRange(1L, 2L));
        IInterval i2 = new TestInterval(makeRange(2L, 3L));
        IInterval i3 = new TestInterval(makeRange(3L, 4L));
        timeline.addInterval(i3);
        timeline.addInterval(i1);
        timeline.addInterval(i2);
        assertTrue(Iterables.elementsEqual(
                Lists.newArrayList(i1, i2, i3), timeline));
        assertTimelineOrder(timeline);
    }

    public void testAddIntervalMiddleGap() {
        //add in middle with a gap
        BasicTimeline timeline = createTimeline();
        IInterval i1 = new TestInterval(makeRange(1L, 2L));
        IInterval i2 = new TestInterval(makeRange(4L, 5L));
        IInterval i3 = new TestInterval(makeRange(7L, 8L));
        // The gaps between 2 and 4 and between 5 and 7 leave room for i2. It must be inserted
        // between i1 and i3 rather than appended.
        timeline.addInterval(i3);
        timeline.addInterval(i1);
        timeline.addInterval(i2);
        assertTrue(Iterables.elementsEqual(
                Lists.newArrayList(i1, i2, i3), timeline));
        assertTimelineOrder(timeline);
    }

    public void testAddDuplicateInterval() {
        BasicTimeline timeline = createTimeline();
        timeline.addInterval(new TestInterval(makeRange(0L, 1L)));
        try {
            timeline.addInterval(new TestInterval(makeRange(0L, 1L)));
            fail(SHOULD_HAVE_THROWN);
        } catch (IllegalArgumentException e) {
            //good
        }
    }

    /**
     * The new [-1,1) starts before [0,3) but ends inside it, so it overlaps and must be rejected.
     */
    public void testAddOverlappingIntervalLeft() {
        BasicTimeline timeline = createTimeline();
        timeline.addInterval(new TestInterval(makeRange(0L, 3L)));
        try {
            timeline.addInterval(new TestInterval(makeRange(-1L, 1L)));
            fail(SHOULD_HAVE_THROWN);
        } catch (IllegalArgumentException e) {
            //good
        }
    }

    public void testAddOverlappingIntervalRight() {
        BasicTimeline timeline = createTimeline();
        timeline.addInterval(new TestInterval(makeRange(0L, 3L)));
        try {
            timeline.addInterval(new TestInterval(makeRange(2L, 4L)));
            fail(SHOULD_HAVE_THROWN);
        } catch (IllegalArgumentException e) {
            //good
        }
    }

    public void testAddOverlappingIntervalMiddle() {
        BasicTimeline timeline = createTimeline();
        timeline.addInterval(new TestInterval(makeRange(0L, 3L)));
        try {
            timeline.addInterval(new TestInterval(makeRange(1L, 2L)));
            fail(SHOULD_HAVE_THROWN);
        } catch (IllegalArgumentException e) {
            //good
        }
    }


    public void testAddingUnboundedInterval() {
        BasicTimeline timeline = createTimeline();
        try {
            // The range is open at its lower end and uses Integer endpoints rather than dates. The
            // test passes if building or adding this interval throws IllegalArgumentException.
            IInterval i1 = new TestInterval(Range.openClosed(1, 2));
            timeline.addInterval(i1);
            fail(SHOULD_HAVE_THROWN);
        } catch (IllegalArgumentException e) {
            //OK
        }
    }


    public void testFindIntervalWhichMightSpan() {
        BasicTimeline timeline = createTimeline();
        // On an empty timeline the index lookup returns -1.
        assertEquals(-1, timeline.findIntervalWhichMightContain(DATE));

        //add a gap
        timeline.addInterval(new TestInterval(makeRange(3L, 5L)));
        assertEquals(-1, timeline.findIntervalWhichMightContain(asDate(0L)));
        assertEquals(0, timeline.findIntervalWhichMightContain(asDate(3L)));
        assertEquals(0, timeline.findIntervalWhichMightContain(asDate(4L)));
        assertEquals(0, timeline.findIntervalWhichMightContain(asDate(5L)));
        // The result is the index of the last interval starting at or before the date, even past
        // its end. At 6 it still returns 0 for [3,5), so the caller must check containment itself.
        assertEquals(0, timeline.findIntervalWhichMightContain(asDate(6L)));

        timeline.addInterval(new TestInterval(makeRange(5L, 6L)));
        assertEquals(-1, timeline.findIntervalWhichMightContain(asDate(0L)));
        assertEquals(0, timeline.findIntervalWhichMightContain(asDate(3L)));
        assertEquals(0, timeline.findIntervalWhichMightContain(asDate(4L)));
        // At 5 the new interval [5,6) starts, so the index moves to 1. At 4, [3,5) still answers
        // with index 0.
        assertEquals(1, timeline.findIntervalWhichMightContain(asDate(5L)));
        assertEquals(1, timeline.findIntervalWhichMightContain(asDate(6L)));
        assertEquals(1, timeline.findIntervalWhichMightContain(asDate(7L)));
        assertTimelineOrder(timeline);
    }

    public void testListIterator() {
        BasicTimeline timeline = createTimeline();
        ListIterator<IInterval> it = timeline.listIterator(DATE);
        assertFalse(it.hasNext());
        assertFalse(it.hasPrevious());

        //add a gap
        timeline.addInterval(new TestInterval(makeRange(3L, 5L)));

        // The iterator is positioned at the first interval containing or following the date.
        // Offset 0 precedes [3,5), so there is a next element.
        it = timeline.listIterator(DATE);
        assertTrue(it.hasNext());

        it = timeline.listIterator(asDate(2L));
        assertTrue(it.hasNext());

        it = timeline.listIterator(asDate(3L));
        assertTrue(it.hasNext());

        it = timeline.listIterator(asDate(4L));
        assertTrue(it.hasNext());

        // At 5, the exclusive end of [3,5), the interval no longer counts, so the iterator is
        // already past it.
        it = timeline.listIterator(asDate(5L));
        assertFalse(it.hasNext());

        it = timeline.listIterator(asDate(6L));
        assertFalse(it.hasNext());
    }


    public void testListIteratorZeroLengthInterval() {
        BasicTimeline timeline = createTimeline();

        // Add a zero length interval.
        timeline.addInterval(new TestInterval(makeRange(3L, 3L)));

        // From 2 the zero-length [3,3) is still ahead. From 3 it is not returned, because an empty
        // interval does not contain its own start.
        ListIterator<IInterval> it = timeline.listIterator(asDate(2L));
        assertTrue(it.hasNext());
        it = timeline.listIterator(asDate(3L));
        assertFalse(it.hasNext());

        // Add another zero length interval.
        timeline.addInterval(new TestInterval(makeRange(3L, 3L)));
        it = timeline.listIterator(asDate(3L));
        assertFalse(it.hasNext());

        // Add a length one interval.
        timeline.addInterval(new TestInterval(makeRange(3L, 4L)));
        it = timeline.listIterator(asDate(3L));
        assertTrue(it.hasNext());
        // With [3,3), [3,3) and [3,4) present, iterating from 3 yields only [3,4). The zero-length
        // intervals are skipped.
        assertEquals(1, Iterators.size(it));
    }

    public void testFindIntervalContaining() {
        BasicTimeline timeline = createTimeline();
        IInterval i1 = new TestInterval(makeRange(1L, 4L));
        timeline.addInterval(i1);
        assertNull(timeline.findIntervalContaining(asDate(0L)));
        assertSame(i1, timeline.findIntervalContaining(asDate(1L)));
        assertSame(i1, timeline.findIntervalContaining(asDate(2L)));
        assertSame(i1, timeline.findIntervalContaining(asDate(3L)));
        // 4 is the exclusive end of [1,4). After [4,5) is added, that point belongs to i2.
        assertNull(timeline.findIntervalContaining(asDate(4L)));
        IInterval i2 = new TestInterval(makeRange(4L, 5L));
        timeline.addInterval(i2);
        assertNull(timeline.findIntervalContaining(asDate(0L)));
        assertSame(i1, timeline.findIntervalContaining(asDate(3L)));
        assertSame(i2, timeline.findIntervalContaining(asDate(4L)));
        assertNull(timeline.findIntervalContaining(asDate(5L)));
        IInterval i3 = new TestInterval(makeRange(6L, 6L));
        timeline.addInterval(i3);
        // [6,6) is added, yet date 6 finds nothing, because empty intervals never contain a date.
        assertNull(timeline.findIntervalContaining(asDate(6L))); // No zero length intervals.
        assertTimelineOrder(timeline);
    }

    public void testGetStart() {
        BasicTimeline timeline = createTimeline();
        assertNull(timeline.getStart());
        timeline.addInterval(new TestInterval(makeRange(5L, 6L)));
        // getStart and getEnd return null while the timeline is empty. Afterwards the start stays
        // at the earliest interval and the end moves with the latest.
        assertEquals(timeline.getStart(), asDate(5L));
        timeline.addInterval(new TestInterval(makeRange(6L, 7L)));
        assertEquals(timeline.getStart(), asDate(5L));
    }

    public void testGetEnd() {
        BasicTimeline timeline = createTimeline();
        assertNull(timeline.getEnd());
        timeline.addInterval(new TestInterval(makeRange(5L, 6L)));
        assertEquals(timeline.getEnd(), asDate(6L));
        timeline.addInterval(new TestInterval(makeRange(6L, 7L)));
        assertEquals(timeline.getEnd(), asDate(7L));
    }

    public void testFindIntervalsOverlapping() {
        BasicTimeline timeline = createTimeline();

        // Test against empty
        assertTrue(timeline.findIntervalsOverlapping(asDate(0L), asDate(1L)).isEmpty());
        timeline.addInterval(new TestInterval(makeRange(5L, 8L)));
        // Check zero length  (start==end) intervals
        assertTrue(timeline.findIntervalsOverlapping(asDate(0L), asDate(0L)).isEmpty());
        // Check a range before the interval
        assertTrue(timeline.findIntervalsOverlapping(asDate(0L), asDate(1L)).isEmpty());
        // Check order and location relative to the single interval
        assertFalse(timeline.findIntervalsOverlapping(asDate(0L), asDate(5L)).isEmpty());
        assertFalse(timeline.findIntervalsOverlapping(asDate(0L), asDate(6L)).isEmpty());
        assertFalse(timeline.findIntervalsOverlapping(asDate(0L), asDate(7L)).isEmpty());
        assertFalse(timeline.findIntervalsOverlapping(asDate(0L), asDate(8L)).isEmpty());
        assertFalse(timeline.findIntervalsOverlapping(asDate(0L), asDate(9L)).isEmpty());
        assertFalse(timeline.findIntervalsOverlapping(asDate(5L), asDate(5L)).isEmpty());
        assertFalse(timeline.findIntervalsOverlapping(asDate(5L), asDate(6L)).isEmpty());
        assertFalse(timeline.findIntervalsOverlapping(asDate(5L), asDate(8L)).isEmpty());
        assertFalse(timeline.findIntervalsOverlapping(asDate(5L), asDate(9L)).isEmpty());
        assertFalse(timeline.findIntervalsOverlapping(asDate(6L), asDate(6L)).isEmpty());
        assertFalse(timeline.findIntervalsOverlapping(asDate(6L), asDate(7L)).isEmpty());
        assertFalse(timeline.findIntervalsOverlapping(asDate(6L), asDate(8L)).isEmpty());
        assertFalse(timeline.findIntervalsOverlapping(asDate(6L), asDate(9L)).isEmpty());
        assertTrue(timeline.findIntervalsOverlapping(asDate(8L), asDate(8L)).isEmpty());
        assertTrue(timeline.findIntervalsOverlapping(asDate(8L), asDate(9L)).isEmpty());

        // Test over multiple intervals
        timeline.addInterval(new TestInterval(makeRange(8L, 10L)));
        // The query 6..8 touches [5,8) and, because its end 8 is included, also [8,10), giving 2.
        assertEquals(2, timeline.findIntervalsOverlapping(asDate(6L), asDate(8L)).size());
    }

    public void testGetSubTimelineNotModifiable() {
        BasicTimeline origTimeline = createTimeline();
        // A sub-timeline is read-only. Adding to it throws UnsupportedOperationException whether
        // it is empty or holds an interval.
        ITimeline subTimeline = origTimeline.getSubTimeline(makeRange(0L, 0L));
        assertEquals(0, subTimeline.size());
        try {
            subTimeline.addInterval(new TestInterval(makeRange(1L, 4L)));
            fail(SHOULD_HAVE_THROWN);
        } catch (UnsupportedOperationException e) {
            //good
        }
        origTimeline.addInterval(new TestInterval(makeRange(4L, 6L)));
        // [3,5) overlaps [4,6) over [4,5), so the sub-timeline holds one interval.
        subTimeline = origTimeline.getSubTimeline(makeRange(3L, 5L));
        assertEquals(1, subTimeline.size());
        try {
            subTimeline.addInterval(new TestInterval(makeRange(8L, 9L)));
            fail(SHOULD_HAVE_THROWN);
        } catch (UnsupportedOperationException e) {
            //good
        }
    }

    public void testGetSubTimelineOpenClosedInterval() {
        BasicTimeline origTimeline = createTimeline();
        origTimeline.addInterval(new TestInterval(makeRange(4L, 8L)));
        Range<Date> openInterval = Range.closedOpen(
                asDate(2L), asDate(4L));
        // [2,4) stops just before 4, where [4,8) begins, so nothing is selected. The closed [2,4]
        // includes 4, so [4,8) is.
        ITimeline subTimeline = origTimeline.getSubTimeline(openInterval);
        assertEquals("unexpected timeline size", 0, subTimeline.size());
        Range<Date> closedInterval = Range.closed(
                asDate(2L), asDate(4L));
        ITimeline subTimeline1 = origTimeline.getSubTimeline(closedInterval);
        assertEquals("unexpected timeline size", 1, subTimeline1.size());
    }


    public void testGetTimelineRange() {
        BasicTimeline t = createTimeline();
        //range is unbounded when timeline is empty
        assertFalse(t.getTimelineRange().hasLowerBound());
        assertFalse(t.getTimelineRange().hasUpperBound());
        t.addInterval(new TestInterval(makeRange(4L, 4L)));
        // A single zero-length interval still sets both endpoints to 4, and the range keeps the
        // closed-open shape [4,4).
        assertEquals(asDate(4L), t.getTimelineRange().lowerEndpoint());
        assertEquals(asDate(4L), t.getTimelineRange().upperEndpoint());
        assertTrue(BoundType.CLOSED == t.getTimelineRange().lowerBoundType());
        assertTrue(BoundType.OPEN == t.getTimelineRange().upperBoundType());
        t.addInterval(new TestInterval(makeRange(4L, 5L)));
        assertEquals(asDate(4L), t.getTimelineRange().lowerEndpoint());
        // Adding [4,5) extends the upper endpoint to 5, while the bound types stay closed-open.
        assertEquals(asDate(5L), t.getTimelineRange().upperEndpoint());
        assertTrue(BoundType.CLOSED == t.getTimelineRange().lowerBoundType());
        assertTrue(BoundType.OPEN == t.getTimelineRange().upperBoundType());
    }


    /**
     * Both arguments are offsets from DATE. For example, makeRange(1, 2) is [DATE+1ms, DATE+2ms).
     */
    static private Range<Date> makeRange(long inStartMillis, long inEndMillis) {
        return Range.closedOpen(asDate(inStartMillis), asDate(inEndMillis));
    }

    static private Date asDate(long inMillis) {
        return new Date(DATE.getTime() + inMillis);
    }

    /**
     * Checks each adjacent pair from the iterator. An empty or single-interval timeline passes
     * without any assertion.
     */
    private void assertTimelineOrder(ITimeline inTimeline) {
        Iterator<IInterval> it = inTimeline.iterator();
        if (it.hasNext()) {
            IInterval prev = it.next();
            while (it.hasNext()) {
                IInterval next = it.next();
                assertBefore(prev, next);
                prev = next;
            }
        }
    }

    private void assertBefore(IInterval inBefore, IInterval inAfter) {
        // Date.after is strict, so an interval ending exactly where the next one starts, or two
        // equal zero-length intervals, count as in order.
        assertFalse("intervals out of order " + inBefore + ", " + inAfter, inBefore.getEndTime().after(inAfter.getStartTime()));
    }

    private BasicTimeline createTimeline() {
        // Each test gets its own timeline, so no state is shared between tests.
        return new BasicTimeline(LABEL, TimelineType.UNKNOWN);
    }

}
