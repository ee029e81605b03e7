/*
 * Mutable holder for the separate durations that make up one move's execution time. Eight of its
 * parts are doubles in seconds and the cantilever collect time is a long. Each setter returns this
 * so values can be filled in with one chained expression, and toString prints every part. Nothing
 * here adds the parts into a total, and fields that are never set stay 0.
 */
package com.talbero.control.business.htscheduler;

/**
 * This class represents the total move execution time for a move and its components.
 */
public class TotalMoveExecutionTimeComponent {
    /**
     * Fields are protected, so subclasses and classes in the same package can read them without
     * the getters; each starts at 0 until set.
     */
    protected double _ladenDriveTimeInSeconds;
    protected double _unladenDriveTimeInSeconds;
    protected double _secondTwinItvDriveTimeInSecs;
    protected double _secondTwinCollectDriveTimeInSecs;
    protected double _ascTravelTimeInSecs;
    protected double _ascTwinMoveTravelTimeInSecs;
    protected double _ascSetTimeInSecs;
    protected double _ascTwinSetTimeInSecs;
    /**
     * Unlike the other parts this is a long, so a caller holding a double duration must convert
     * it, losing any fraction, before setting it.
     */
    protected long _cantileverCollectTime;

    /**
     * Extra time spent when using cantilever to pick up laden container at pick-up slots.
     * @return cantilever collect time in seconds
     */
    public long getCantileverCollectTime() {
        return _cantileverCollectTime;
    }

    /**
     * Chaining example: new
     * TotalMoveExecutionTimeComponent().setLadenDriveTimeInSeconds(120.5).setCantileverCollectTime(30)
     * leaves every other part at 0.
     */
    public TotalMoveExecutionTimeComponent setCantileverCollectTime(long inCantileverCollectTime) {
        _cantileverCollectTime = inCantileverCollectTime;
        return this;
    }

    public double getLadenDriveTimeInSeconds() {
        return _ladenDriveTimeInSeconds;
    }

    public TotalMoveExecutionTimeComponent setLadenDriveTimeInSeconds(double inLadenDriveTimeInSeconds) {
        _ladenDriveTimeInSeconds = inLadenDriveTimeInSeconds;
        return this;
    }

    public double getUnladenDriveTimeInSeconds() {
        return _unladenDriveTimeInSeconds;
    }

    public TotalMoveExecutionTimeComponent setUnladenDriveTimeInSeconds(double inUnladenDriveTimeInSeconds) {
        _unladenDriveTimeInSeconds = inUnladenDriveTimeInSeconds;
        return this;
    }

    public double getSecondTwinItvDriveTimeInSecs() {
        return _secondTwinItvDriveTimeInSecs;
    }

    public TotalMoveExecutionTimeComponent setSecondTwinItvDriveTimeInSecs(double inSecondTwinItvDriveTimeInSecs) {
        _secondTwinItvDriveTimeInSecs = inSecondTwinItvDriveTimeInSecs;
        return this;
    }

    /**
     * This getter is protected while its setter is public, so code outside the package and
     * subclasses can set this value but cannot read it back through the getter.
     */
    protected double getSecondTwinCollectDriveTimeInSecs() {
        return _secondTwinCollectDriveTimeInSecs;
    }

    public TotalMoveExecutionTimeComponent setSecondTwinCollectDriveTimeInSecs(double inSecondTwinCollectDriveTimeInSecs) {
        _secondTwinCollectDriveTimeInSecs = inSecondTwinCollectDriveTimeInSecs;
        return this;
    }

    public double getAscTravelTimeInSecs() {
        return _ascTravelTimeInSecs;
    }

    public TotalMoveExecutionTimeComponent setAscTravelTimeInSecs(double inAscTravelTimeInSecs) {
        _ascTravelTimeInSecs = inAscTravelTimeInSecs;
        return this;
    }

    public double getAscTwinMoveTravelTimeInSecs() {
        return _ascTwinMoveTravelTimeInSecs;
    }

    public TotalMoveExecutionTimeComponent setAscTwinMoveTravelTimeInSecs(double inAscTwinMoveTravelTimeInSecs) {
        // Kept apart from the single-move ASC travel time so that each can be set and printed on
        // its own.
        _ascTwinMoveTravelTimeInSecs = inAscTwinMoveTravelTimeInSecs;
        return this;
    }

    public double getAscSetTimeInSecs() {
        return _ascSetTimeInSecs;
    }

    public TotalMoveExecutionTimeComponent setAscSetTimeInSecs(double inAscSetTimeInSecs) {
        _ascSetTimeInSecs = inAscSetTimeInSecs;
        return this;
    }

    public double getAscTwinSetTimeInSecs() {
        return _ascTwinSetTimeInSecs;
    }

    /**
     * Like every setter here, this stores the value as given, with no check for negative or
     * non-finite values.
     */
    public TotalMoveExecutionTimeComponent setAscTwinSetTimeInSecs(double inAscTwinSetTimeInSecs) {
        _ascTwinSetTimeInSecs = inAscTwinSetTimeInSecs;
        return this;
    }

    @Override
    public String toString() {
        // Prints every field by its field name; unset doubles show as 0.0 and an unset cantilever
        // time as 0, so after the chaining example above the text contains
        // _ladenDriveTimeInSeconds=120.5 and _cantileverCollectTime=30.
        return "TotalMoveExecutionTimeComponent{" +
                "_ladenDriveTimeInSeconds=" + _ladenDriveTimeInSeconds +
                ", _unladenDriveTimeInSeconds=" + _unladenDriveTimeInSeconds +
                ", _secondTwinItvDriveTimeInSecs=" + _secondTwinItvDriveTimeInSecs +
                ", _secondTwinCollectDriveTimeInSecs=" + _secondTwinCollectDriveTimeInSecs +
                ", _ascTravelTimeInSecs=" + _ascTravelTimeInSecs +
                ", _ascTwinMoveTravelTimeInSecs=" + _ascTwinMoveTravelTimeInSecs +
                ", _ascSetTimeInSecs=" + _ascSetTimeInSecs +
                ", _ascTwinSetTimeInSecs=" + _ascTwinSetTimeInSecs +
                ", _cantileverCollectTime=" + _cantileverCollectTime +
                '}';
    }
}
