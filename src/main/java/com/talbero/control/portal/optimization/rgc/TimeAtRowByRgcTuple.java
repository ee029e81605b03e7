/*
 * Records one RGC's time at a row as a start time, an end time and the duration between them, and
 * orders such records by start. The end is supplied later through setEndTime, which is the only
 * place the duration is computed.
 */
package com.talbero.control.portal.optimization.rgc;

import org.jetbrains.annotations.NotNull;

public class TimeAtRowByRgcTuple implements Comparable<TimeAtRowByRgcTuple> {

    /**
     * End and duration stay 0.0 until setEndTime is called.
     */
    private double _startTime;
    private double _endTime;
    private double _duration;
    private final int _rowIdx;
    private final int _rgcId;

    public TimeAtRowByRgcTuple(double inTimeStamp, int inRowIdx, int inRgcId) {
        _startTime = inTimeStamp;
        _rowIdx = inRowIdx;
        _rgcId = inRgcId;
    }

    void setStartTime(double inTimeStamp) {
        _startTime = inTimeStamp;
    }

    @NotNull
    double getStartTime() {
        return _startTime;
    }

    @NotNull
    double getDuration() {
        return _duration;
    }

    @NotNull
    double getEndTime() {
        return _endTime;
    }

    /**
     * Duration is the new end minus the start held at that moment, e.g. start 100.0 and end 130.0
     * give 30.0.
     */
    void setEndTime(double inTimeStamp) {
        _endTime = inTimeStamp;
        _duration = _endTime - _startTime;
    }

    /**
     * Orders by start time, then by row index; e.g. two tuples both starting at 5.0 on rows 3 and
     * 7 give 3 - 7 = -4, so row 3 sorts first. The RGC id and end time play no part in the order.
     */
    @Override
    public int compareTo(TimeAtRowByRgcTuple inObject) {
        TimeAtRowByRgcTuple otherTimeAtRowByRgcTuple = inObject;

        if (_startTime - otherTimeAtRowByRgcTuple._startTime > 0) {
            return 1;
        }

        if (_startTime - otherTimeAtRowByRgcTuple._startTime < 0) {
            return -1;
        }

        return _rowIdx - otherTimeAtRowByRgcTuple._rowIdx;
    }

    @Override
    public boolean equals(Object inObject) {
        if (this == inObject) return true;
        if (inObject == null || getClass() != inObject.getClass()) return false;

        TimeAtRowByRgcTuple that = (TimeAtRowByRgcTuple) inObject;

        // Equality covers RGC id, row, end and start; the duration is not compared.
        if (_rgcId != that._rgcId) return false;
        if (_rowIdx != that._rowIdx) return false;
        if (Double.compare(that._endTime, _endTime) != 0) return false;
        if (Double.compare(that._startTime, _startTime) != 0) return false;

        return true;
    }

    /**
     * Hashes the same four fields equals compares, folding each double's 64 bits to 32 by xoring
     * the high and low halves; this agrees with Double.compare, which also works on the bit
     * patterns.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(_startTime);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(_endTime);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + _rowIdx;
        result = 31 * result + _rgcId;
        return result;
    }

    @Override
    public String toString() {
        return "TimeAtRowByRgcTuple{" +
                "_startTime=" + _startTime +
                ", _endTime=" + _endTime +
                ", _duration=" + _duration +
                ", _rowIdx=" + _rowIdx +
                ", _rgcId=" + _rgcId +
                '}';
    }
}
