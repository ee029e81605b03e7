/*
 * Holds a simulation controller, its world model cast to the automation model type, and two time
 * points read once at construction: the current simulation-relative time and the simulation start
 * time. Subclasses turn second offsets into absolute dates from either point through one
 * Calendar-based helper.
 */
package com.talbero.control.simulation.automation.model.reader;

import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.optimization.portal.simulation.api.ISimulationController;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Calendar;
import java.util.Date;

/**
 * Base class for scheduler model readers used in simulation
 */
public class AbstractSchedulerSimModelReader extends AssertionCollector {
    protected final ISimulationController _controller;
    protected final AutomationWorldModel _worldModel;
    protected final Date _snapshotTime;
    protected final Date _startTime;

    public AbstractSchedulerSimModelReader(final ISimulationController inController) {
        // Copied into a new Date so the snapshot stays fixed even if the controller's Date object
        // is later changed.
        _snapshotTime = new Date(inController.getSimulationRelativeTime().getTime());
        _controller = inController;
        _startTime = new Date(inController.getSimulationStartTime().getTime());
        // The cast throws ClassCastException if the controller's world model is not an
        // AutomationWorldModel.
        _worldModel = (AutomationWorldModel) inController.getWorldModel();
    }

    /**
     * Calendar carries overflow into minutes, hours and days, and negative offsets move backwards;
     * for example 10:00:00 plus 90 gives 10:01:30.
     */
    protected static Date getRelativeTime(Date inDate, int inRelativeTimeSeconds) {
        Calendar myCal = Calendar.getInstance();
        myCal.setTime(inDate);
        myCal.add(Calendar.SECOND, inRelativeTimeSeconds);
        return myCal.getTime();
    }

    protected Date getSnapshotRelativeTime(int inRelativeTimeSeconds) {
        return getRelativeTime(_snapshotTime, inRelativeTimeSeconds);
    }

    protected Date getSimulationRelativeTime(int inRelativeTimeSeconds) {
        return getRelativeTime(_startTime, inRelativeTimeSeconds);
    }

}
