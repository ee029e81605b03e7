/*
 * Turns a list of intervals into a stacked column chart. Time is cut into fixed buckets of
 * BUCKET_SIZE_MINUTES, each bucket counts whole seconds of overlap per interval type, and each
 * bucket becomes one row at its midpoint time. addColumns builds the bucket map, spreads every
 * interval over it and records the types seen; addData only reads that map, so it relies on
 * addColumns having run first. setIntervals and setTemplateKey must be called before write, which
 * also replaces the template key plus .bucket with the bucket width in minutes.
 */
package com.talbero.control.timelines.report;

import com.google.common.base.Preconditions;
import com.google.common.collect.EnumMultiset;
import com.google.common.collect.Multiset;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.IInterval;
import com.talbero.control.timelines.model.IntervalType;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class TimeIntervalStackedColumnChart extends AbstractGoogleTableWriter {

    public static final TypedKey<Long> BUCKET_SIZE_MINUTES = TypedKey.longKey(
            TimeIntervalStackedColumnChart.class.getName() + "BUCKET_SIZE"
    );

    private final TimelineController _controller;
    /**
     * Closed-open buckets keyed by epoch milliseconds; each multiset counts seconds per interval
     * type within its bucket.
     */
    private final RangeMap<Long, Multiset<IntervalType>> _rangeMap = TreeRangeMap.create();
    private final long _bucketMs;
    /**
     * Only types that occur in the intervals get a column. EnumSet iterates in declaration order,
     * so header and row cells follow the same order.
     */
    private final Set<IntervalType> _allTypes = EnumSet.noneOf(IntervalType.class);

    private List<IInterval> _intervals;
    private String _templateKey;

    public TimeIntervalStackedColumnChart(TimelineController inController) {
        _controller = inController;
        // The resource holds minutes; a value of 15 gives 900,000 ms.
        _bucketMs = TimeUnit.MINUTES.toMillis(_controller.findResource(BUCKET_SIZE_MINUTES));
    }

    @Override
    protected void addColumns() {
        Preconditions.checkNotNull(_intervals, "cannot draw chart without intervals");
        // With no intervals, no columns are added and the map stays empty, so addData writes no
        // rows.
        if (_intervals.isEmpty()) {
            return;
        }

        // Buckets must exist before intervals are added, since addInterval looks each one up by
        // its left edge.
        createRangeMap();
        _intervals.forEach(this::addInterval);

        addDateTimeColumn("time");
        // pick consistent order for intervals
        for (IntervalType t : _allTypes) {
            addNumberColumn(t.name());
        }
    }

    @Override
    public void write(IStringTemplate inTemplate) {
        super.write(inTemplate);
        // Converts back to minutes, e.g. 900,000 ms becomes 15.
        inTemplate.replace(getTemplateKey() + ".bucket", Long.toString(TimeUnit.MILLISECONDS.toMinutes(_bucketMs)));
    }

    @Override
    protected String getTemplateKey() {
        return _templateKey;
    }

    public void setIntervals(List<IInterval> inIntervals) {
        _intervals = inIntervals;
    }

    public void setTemplateKey(String inTemplateKey) {
        _templateKey = inTemplateKey;
    }

    @Override
    protected void addData() {
        _rangeMap.asMapOfRanges().forEach(this::addRow);
    }

    protected void addRow(Range<Long> inTime, Multiset<IntervalType> inMultiset) {
        rowStart();
        addDateCell(getMidpoint(inTime));
        for (IntervalType i : _allTypes) {
            addNumberCellInt(inMultiset.count(i));
        }
        rowEnd();
    }

    protected Date getMidpoint(Range<Long> inRange) {
        // Halving each endpoint before adding keeps the sum from overflowing long. [0, 900000)
        // gives 450000, and odd endpoints can lose up to a millisecond.
        return new Date((inRange.lowerEndpoint() / 2) + (inRange.upperEndpoint() / 2));
    }

    protected void createRangeMap() {
        // orElseThrow cannot fire here, because addColumns returns early on an empty list.
        long minTime = _intervals.stream().mapToLong(i -> i.getStartTime().getTime()).min().orElseThrow(IllegalArgumentException::new);
        long maxTime = _intervals.stream().mapToLong(i -> i.getEndTime().getTime()).max().orElseThrow(IllegalArgumentException::new);

        long start = getTruncatedTime(minTime, _bucketMs);
        long end;
        // The do-while makes at least one bucket and stops once a bucket's end reaches maxTime.
        // With 900,000 ms buckets from 0 and maxTime 2,000,000, it builds [0,900000),
        // [900000,1800000) and [1800000,2700000).
        do {
            end = start + _bucketMs;
            _rangeMap.put(Range.closedOpen(start, end), EnumMultiset.create(IntervalType.class));
            start = end;
        } while (end < maxTime);
    }

    /**
     * Walks the buckets from the one holding the start, adding the overlap with each, until the
     * overlaps use up getDurationMillis. A zero-length interval adds nothing but still gives its
     * type a column.
     */
    protected void addInterval(IInterval inInterval) {
        _allTypes.add(inInterval.getIntervalType());
        long duration = inInterval.getDurationMillis();
        long intervalStart = inInterval.getStartTime().getTime();
        long intervalEnd = inInterval.getEndTime().getTime();
        long bucketLeft = getTruncatedTime(intervalStart, _bucketMs);

        while (duration > 0) {
            long bucketRight = bucketLeft + _bucketMs;
            long lowerBound = Math.max(intervalStart, bucketLeft);
            long upperBound = Math.min(intervalEnd, bucketRight);
            // Overlap of the interval with this bucket. With 900,000 ms buckets, an interval from
            // 800,000 to 1,000,000 puts 100,000 ms in each of the first two buckets, added as 100
            // s each. Adding 500 before dividing rounds, so 1,499 ms counts as 1 s and 1,500 ms as
            // 2 s.
            long inThisBucket = upperBound - lowerBound;

            // get returns the multiset of the bucket whose range contains bucketLeft.
            Multiset<IntervalType> multiset = _rangeMap.get(bucketLeft);
            // rounded to whole seconds
            multiset.add(inInterval.getIntervalType(), (int) (inThisBucket + 500L) / 1000);
            duration -= inThisBucket;
            bucketLeft = bucketRight;
        }
    }
}
