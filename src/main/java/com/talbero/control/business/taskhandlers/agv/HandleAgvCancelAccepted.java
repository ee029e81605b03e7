/*
 * Handles a cancel-accepted workflow event for an AGV work assignment. It reads a reason string
 * and a source time from the event and passes both to the AGV task delegate. The returned result
 * map is false only when the work assignment could not be loaded.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.argo.ArgoField;
import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAgvCancelAccepted extends AbstractAgvTaskHandler implements IWorkflowTaskHandler {

  @Override
  @NotNull
  public Map<String, Object> execute(@NotNull final Map<String, Object> inParm) throws BizViolation {

    // On a failed load the handler returns at once, so no event field is read and the delegate is
    // never called.
    if (!loadWorkAssignment(inParm)) return makeResultMap(false);

    // The reason comes from the work-assignment error-details field, not from an ECI field.
    String reason = getEventStringField(inParm, ArgoField.WORKASSIGNMENT_ERROR_DETAILS);

    Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);

    // The delegate takes the reason before the time, and _workAssignment is used only after
    // loadWorkAssignment has returned true.
    getAgvTaskDelegate().processAhtCancelAccepted(_workAssignment, reason, sourceTime);

    return makeResultMap(true);
  }

}
