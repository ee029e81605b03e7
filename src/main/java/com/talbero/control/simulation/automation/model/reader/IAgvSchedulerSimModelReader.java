package com.talbero.control.simulation.automation.model.reader;

import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;

/**
 * Reads the AGV scheduler's problem from the simulation's world model.
 */
public interface IAgvSchedulerSimModelReader {

    /**
     * @return a problem snapshot with every part present and empty
     */
    IAhtModel createEmptyAgvProblemSnapshot();

    /**
     * @param inModel the snapshot to copy
     * @return a copy of the snapshot
     */
    IAhtModel cloneSnapshot(AhtProblemSnapshot inModel);

    /**
     * @return the problem read from the world model
     */
    IAhtModel readModel();
}
