/*
 * Holds two settings for a scheduler run: a disabled flag and an interval, set by callers through
 * plain setters.
 */
package com.talbero.control.simulation.automation.model;

public class SimUtrSchedulerConfiguration extends SimObject {

    public SimUtrSchedulerConfiguration(String inId) {
        super(inId);
    }

    public boolean isSchedulerRunDisabled() {
        return _schedulerRunDisabled;
    }

    public void setSchedulerRunDisabled(boolean inSchedulerRunDisabled) {
        _schedulerRunDisabled = inSchedulerRunDisabled;
    }

    public long getSchedulerRunInterval() {
        return _schedulerRunInterval;
    }

    public void setSchedulerRunInterval(long inSchedulerRunInterval) {
        _schedulerRunInterval = inSchedulerRunInterval;
    }

    /**
     * Starts disabled and at an interval of 60, so runs stay off until
     * setSchedulerRunDisabled(false) is called.
     */
    private boolean _schedulerRunDisabled = true;
    private long _schedulerRunInterval = 60;
}
