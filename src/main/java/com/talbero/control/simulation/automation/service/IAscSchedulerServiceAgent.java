package com.talbero.control.simulation.automation.service;

import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.reader.IAscSchedulerSimModelReader;

/**
 * The simulation agent that runs the scheduler of the automated stacking cranes, block by block.
 */
public interface IAscSchedulerServiceAgent extends ISchedulerServiceAgent {

    /**
     * @param inAscBlock the block
     * @return the reader of the block's scheduling problem
     */
    IAscSchedulerSimModelReader getModelReader(SimBin inAscBlock);
}
