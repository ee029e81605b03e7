package com.talbero.control.simulation.automation.model.reader;

import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;

/**
 * Reads the ASC scheduler's problem of one block from the simulation's world model.
 */
public interface IAscSchedulerSimModelReader {

    /**
     * @return the problem read from the world model
     */
    IAscModel readModel();
}
