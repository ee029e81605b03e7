/*
 * Holds a mutable, serializable record pairing a current waypoint slot and its score with a future
 * slot and its score, plus a timestamp. Until set, the scores are 0 and the other fields are null.
 * toString prints every field.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import java.io.Serializable;
import java.util.Date;

/**
 * A POJO which holds housekeep information.
 */
public class HousekeepingInfo implements Serializable {

    /**
     * Standard Java serialization of this object fails with NotSerializableException if the
     * referenced waypoint implementation is not itself Serializable.
     */
    private IAscWaypoint _currentSlot;
    private IAscWaypoint _futureSlot;
    private long _currentScore;
    private long _futureScore;
    /**
     * The Date is stored and returned by reference, so changes a caller makes to it are seen here.
     */
    private Date _timeStamp;

    public void setCurrentScore(long inCurrentScore) {
        _currentScore = inCurrentScore;
    }

    public void setCurrentSlot(IAscWaypoint inCurrentSlot) {
        _currentSlot = inCurrentSlot;
    }

    public void setFutureScore(long inFutureScore) {
        _futureScore = inFutureScore;
    }

    public void setFutureSlot(IAscWaypoint inFutureSlot) {
        _futureSlot = inFutureSlot;
    }

    public void setTimeStamp(Date inTimeStamp) {
        _timeStamp = inTimeStamp;
    }

    public long getCurrentScore() {
        return _currentScore;
    }

    public IAscWaypoint getCurrentSlot() {
        return _currentSlot;
    }

    public long getFutureScore() {
        return _futureScore;
    }

    public IAscWaypoint getFutureSlot() {
        return _futureSlot;
    }

    public Date getTimeStamp() {
        return _timeStamp;
    }

    public String toString() {
        return "HousekeepingInfo{" +
                "_currentScore=" + _currentScore +
                ", _currentSlot=" + _currentSlot +
                ", _futureSlot=" + _futureSlot +
                ", _futureScore=" + _futureScore +
                ", _timeStamp=" + _timeStamp +
                '}';
    }

}
