/*
 * Handles rejection of an AGV order. It reads the commands-updated time and the order problem
 * detail from the event and passes them to the delegate, returning false only when the assignment
 * fails to load.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAgvOrderRejected extends AbstractAgvTaskHandler implements IWorkflowTaskHandler {

  @Override
  @NotNull
  public Map<String, Object> execute(@NotNull final Map<String, Object> inParm) throws BizViolation {

    // No event field is read if the load fails.
    if (!loadWorkAssignment(inParm)) return makeResultMap(false);

    Date sourceTime = getEventDateField(inParm, EciBizMetafield. ECI_COMMANDS_UPDATED_TIME);

    // The reason comes from the ECI order-problem field, not the error-details field that the
    // cancel handlers read.
    String reason = getEventStringField(inParm, EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL);

    // Here the time comes before the reason, which is the reverse of the cancel-accepted call.
    getAgvTaskDelegate().processAgvOrderRejected(_workAssignment, sourceTime, reason);

    return makeResultMap(true);
  }
}
