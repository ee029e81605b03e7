/*
 * Produces chart data over time from a date range and a map of named capacity models, both
 * supplied through setData. There is one numeric column per map key and one row per time point.
 * Each value is the model's integral over the span before that point divided by the bucket length.
 * setData must be called before writing, because addColumns, addData and getTimeAxis read the
 * fields without checks.
 */
package com.talbero.control.timelines.report;

import com.google.common.collect.Range;
import com.talbero.control.timelines.control.TimelineController;
import com.talbero.control.timelines.model.ICapacityModel;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class StackedQcCountsChartWriter extends AbstractGoogleTableWriter {

    public static final TypedKey<Integer> BUCKET_SIZE_MINUTES = TypedKey.integerKey(StackedQcCountsChartWriter.class.getName() + "BUCKET_SIZE_MINUTES");

    private final TimelineController _controller;
    private final long _timeIntervalMillis;

    private Range<Date> _dateRange;
    private Map<String, ICapacityModel> _counts;

    private String _templateKey;

    public StackedQcCountsChartWriter(TimelineController inController) {
        _controller = inController;
        // The bucket size resource defaults to 15 minutes and is converted once to milliseconds,
        // giving 900000.
        _timeIntervalMillis = TimeUnit.MINUTES.toMillis(inController.findResource(BUCKET_SIZE_MINUTES, 15));
    }

    public void setData(Range<Date> inDateRange, Map<String, ICapacityModel> inCounts) {
        _dateRange = inDateRange;
        _counts = inCounts;
    }

    public void setTemplateKey(String inTemplateKey) {
        _templateKey = inTemplateKey;
    }

    @Override
    protected String getTemplateKey() {
        return _templateKey;
    }

    @Override
    protected void addColumns() {
        addDateTimeColumn("Time");
        // Columns follow the map's key order. addRows walks values() in the matching order, which
        // standard maps keep, so cells line up with columns.
        _counts.keySet().forEach(this::addNumberColumn);
    }

    @Override
    protected void addData() {
        Iterator<Long> it = getTimeAxis().iterator();
        // The first row is written for the start point itself over an empty span.
        Long prev = it.next();
        addRows(prev, prev);
        while (it.hasNext()) {
            Long next = it.next();
            // A time point of exactly 0 writes no row, but it still becomes the start of the next
            // span.
            if (next != 0) {
                addRows(prev, next);
            }
            prev = next;
        }
    }

    private void addRows(Long inPrev, Long inNext) {
        rowStart();
        addDateCell(new Date(inNext));
        for (ICapacityModel counts : _counts.values()) {
            // Dividing the integral by the bucket length gives the average level. For example, a
            // constant 2 over a full 900000 ms bucket integrates to 1800000 and yields 2.0.
            addDouble(counts.integrate(inPrev, inNext) / _timeIntervalMillis);
        }
        rowEnd();
    }

    /**
     * Starts at min passed through getTruncatedTime and adds points one bucket apart while they
     * stay strictly below max, then adds max itself. The TreeSet keeps the points sorted and drops
     * a duplicate if max lands exactly on a step.
     */
    protected SortedSet<Long> getTimeAxis() {
        long min = _dateRange.lowerEndpoint().getTime();
        long max = _dateRange.upperEndpoint().getTime();

        SortedSet<Long> times = new TreeSet<>();

        long startTime = getTruncatedTime(min, _timeIntervalMillis);
        times.add(startTime);

        long currTime = startTime + _timeIntervalMillis;
        while (currTime < max) {
            times.add(currTime);
            currTime += _timeIntervalMillis;
        }
        times.add(max);

        return times;
    }

    private void addDouble(double inValue) {
        // The value is narrowed to float and printed with one decimal place.
        _stringBuilder.append(String.format("%.1f", (float) inValue));
        nextCell();
    }

}
