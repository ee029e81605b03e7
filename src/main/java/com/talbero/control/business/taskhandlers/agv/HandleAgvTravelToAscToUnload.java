/*
 * Reports that an AGV is travelling to an ASC to be unloaded. It hands the commands-updated time
 * to the delegate, returning false only when loading the assignment fails.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAgvTravelToAscToUnload extends AbstractAgvTaskHandler implements IWorkflowTaskHandler {

  @Override
  @NotNull
  public Map<String, Object> execute(@NotNull final Map<String, Object> inParm) throws BizViolation {

    // The handler ends here, with nothing forwarded, when the assignment is not loaded.
    if (!loadWorkAssignment(inParm)) return makeResultMap(false);

    Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);

    // This is the unload counterpart of the travel-to-ASC-to-load call, and it takes the same
    // arguments.
    getAgvTaskDelegate().processAhtTravelToAscToUnload(_workAssignment, sourceTime);

    return makeResultMap(true);
  }
}
