package com.talbero.control.simulation.automation.model.reader;

import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;

/**
 * Reads the RGC scheduler's problem from the simulation's world model.
 */
public interface IRgcSchedulerSimModelReader {

    /**
     * @return the problem read from the world model
     */
    IRgcModel readModel();
}
