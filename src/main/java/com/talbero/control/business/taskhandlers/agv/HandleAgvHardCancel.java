/*
 * Handles a hard-cancel workflow event. It reads the error-details reason and the commands-updated
 * time, then calls the delegate's processAhtCancelAccepted. That is the same delegate method, with
 * the same fields, that the cancel-accepted handler uses.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.argo.ArgoField;
import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAgvHardCancel extends AbstractAgvTaskHandler implements IWorkflowTaskHandler {

  @Override
  @NotNull
  public Map<String, Object> execute(@NotNull final Map<String, Object> inParm) throws BizViolation {

    // If loading fails, the handler returns false before reading the reason or the time.
    if (!loadWorkAssignment(inParm)) return makeResultMap(false);

    String reason = getEventStringField(inParm, ArgoField.WORKASSIGNMENT_ERROR_DETAILS);

    Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);

    // Any change to cancel-accepted processing in the delegate therefore also affects hard cancels
    // routed through this handler.
    getAgvTaskDelegate().processAhtCancelAccepted(_workAssignment, reason, sourceTime);

    return makeResultMap(true);
  }

}
