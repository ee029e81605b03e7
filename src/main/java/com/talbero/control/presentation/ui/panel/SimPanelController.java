/*
 * Polls on a repeating timer while a simulation run is active and, on each tick, refreshes the
 * table of every sub-panel command. start creates and starts the timer, each tick calls refresh,
 * and stop cancels the timer. The run start date acts as the switch: once it is null, the next
 * tick stops polling and drops the simulation controller. Dates are copied on the way in and out,
 * so callers cannot change the stored value.
 */
package com.talbero.control.presentation.ui.panel;

import com.talbero.control.presentation.model.ISimUiTable;
import com.talbero.framework.presentation.command.VariformUiCommand;
import com.talbero.framework.presentation.ui.CarinaPollingTimer;
import com.talbero.framework.presentation.ui.event.CarinaUIEvent;
import com.talbero.framework.presentation.ui.event.listener.AbstractCarinaPollingTimerEventListener;
import com.talbero.framework.presentation.ui.panel.DefaultCarinaPanelController;
import com.talbero.framework.presentation.view.ISharedUiTableManager;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * Controller for Simulation Operations
 */

public class SimPanelController extends DefaultCarinaPanelController  {

    private ISimulationController _simController;
    private ISimUiTable           _uiTable;

    public ISimulationController getSimController() {
        return _simController;
    }

    public void setSimController(@Nullable ISimulationController inSimController) {
        _simController = inSimController;
    }

    public int getRefreshInterval() {
        return _refreshInterval;
    }

    public void setRefreshInterval(int inRefreshInterval) {
        _refreshInterval = inRefreshInterval;
    }

    public void start() {
        // The interval is read once here, so a later setRefreshInterval only affects a later
        // start.
        _pollingTimer = new CarinaPollingTimer(getRefreshInterval(), new AbstractCarinaPollingTimerEventListener() {
            @Override
            public void safePollingTimerActionPerformed(CarinaUIEvent inEvent) {
                SimPanelController.this.refresh();
            }
        });
        _pollingTimer.setRepeats(true);
        _pollingTimer.start();
    }

    private void refresh() {

        // A refresh needs both a run start and a controller. With a controller but no run start,
        // the block below stops the timer instead.
        if(_runStart!= null  && _simController != null) {
            for (VariformUiCommand ui : getAllCommandsBelongingToSubPanels()) {
                // Each sub-panel command must carry an ISharedUiTableManager under the "uiManager"
                // attribute. A missing one gives a NullPointerException, and another type gives a
                // ClassCastException.
                ISharedUiTableManager uiTableManager = (ISharedUiTableManager) ui.getAttribute("uiManager");
                uiTableManager.getTableController().refresh(); // in case of more than one table we have to retrieve the controller before refresh
            }
        }

        if(_runStart == null) {
            stop();
            _simController = null;
        }
    }

    public void stop() {
        if(_pollingTimer != null) {
            // The finally clears the field even if stopping throws, and the null check makes
            // repeated calls do nothing.
            try {
                _pollingTimer.stop();
            } finally {
                _pollingTimer = null;
            }
        }
    }
    public ISimUiTable getUiTable() {
        return _uiTable;
    }

    public void setUiTable(ISimUiTable inUiTable) {
        _uiTable = inUiTable;
    }

    public void setRunStart(Date inRunStart) {
        if(inRunStart == null)
            _runStart = null;
       else // create a copy
            _runStart =  new Date(inRunStart.getTime());
    }

    public Date getRunStart() {
        if(_runStart == null)
            return null;
        return new Date(_runStart.getTime());
    }

    /**
     * Default used when no interval is set before start; it is passed unchanged to
     * CarinaPollingTimer.
     */
    private int _refreshInterval = 1000;// todo make it set from spec
    private CarinaPollingTimer _pollingTimer;
    private Date               _runStart;                       // date when simulation started

}
