/*
 * Scheduler agent registered under ASC_ST_SCHEDULER_SERVICE. It inherits all
 * AscSchedulerServiceAgent behaviour and overrides only getModelReader, which builds an
 * AscSTSchedulerSimModelReader for each ASC block.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.reader.AscSTSchedulerSimModelReader;
import com.talbero.control.simulation.automation.model.reader.IAscSchedulerSimModelReader;

public class AscSTSchedulerServiceAgent extends AscSchedulerServiceAgent
{
    public static final String SERVICE_NAME = "ASC_ST_SCHEDULER_SERVICE";

    public AscSTSchedulerServiceAgent()
    {
        super(SERVICE_NAME);
    }

    public IAscSchedulerSimModelReader getModelReader(final SimBin inAscBlock)
    {
        return new AscSTSchedulerSimModelReader(getController(), inAscBlock);
    }

}
