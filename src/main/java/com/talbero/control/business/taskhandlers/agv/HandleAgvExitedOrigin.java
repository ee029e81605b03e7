/*
 * Records that an AGV work assignment has left its origin. It reads the origin-exit time from the
 * event and hands it to the delegate, returning false only if the assignment cannot be loaded.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAgvExitedOrigin extends AbstractAgvTaskHandler implements IWorkflowTaskHandler {

  @Override
  @NotNull
  public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

    // A false load ends the handler before any event data is read.
    if (!loadWorkAssignment(inParm)) return makeResultMap(false);

    // The time comes from the origin-exit field, not the commands-updated time that most sibling
    // handlers use.
    Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_TIME_OF_ORIGIN_EXIT);

    getAgvTaskDelegate().processAhtExitedOrigin(_workAssignment, sourceTime);

    return makeResultMap(true);
  }
}
