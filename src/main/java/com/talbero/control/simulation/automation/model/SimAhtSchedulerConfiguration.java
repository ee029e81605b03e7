/*
 * Base scheduler configuration for simulation objects, holding a run-disabled flag and a run
 * interval; the id is passed to SimObject.
 */
package com.talbero.control.simulation.automation.model;

public abstract class SimAhtSchedulerConfiguration extends SimObject {

    public SimAhtSchedulerConfiguration(String inId) {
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
     * Defaults to true, so scheduler runs stay disabled until a caller enables them.
     */
    private boolean _schedulerRunDisabled = true;

    private long _schedulerRunInterval = 60L;

}
