/*
 * Forwards a cancel request for an AGV work assignment to the delegate, together with the
 * error-details reason. The result is false only when the assignment cannot be loaded.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.argo.ArgoField;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAgvRequestCancel extends AbstractAgvTaskHandler implements IWorkflowTaskHandler {

  @Override
  @NotNull
  public Map<String, Object> execute(@NotNull final Map<String, Object> inParm) throws BizViolation {

    // Returning here means no reason is read and no cancel is requested.
    if (!loadWorkAssignment(inParm)) return makeResultMap(false);

    String reason = getEventStringField(inParm, ArgoField.WORKASSIGNMENT_ERROR_DETAILS);

    // Unlike the cancel-accepted and hard-cancel handlers, no event time is read, so the delegate
    // receives only the assignment and the reason.
    getAgvTaskDelegate().processAhtRequestCancel(_workAssignment, reason);

    return makeResultMap(true);
  }

}
