/*
 * Applies an order-update event to an AGV work assignment. Three optional event fields are checked
 * independently: command progress, error details and ETA. Each field that is present triggers its
 * own delegate call, so one event can cause zero to three updates, always in that order. The
 * result is true whenever the assignment loads, even if none of the fields is present.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.EciBizMetafield;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAgvOrderProgressUpdated extends AbstractAgvTaskHandler implements IWorkflowTaskHandler {

  @Override
  @NotNull
  public Map<String, Object> execute(@NotNull final Map<String, Object> inParm) throws BizViolation {

    // Returning false here skips all three checks.
    if (!loadWorkAssignment(inParm)) return makeResultMap(false);

    //Delegates for specific handling depending on what data is included in the bus event.

    IBusEvent baseBusEvent = (IBusEvent) inParm.get("WORKFLOW_EVENT");

    // Progress is forwarded with the event's commands-updated time, which is read only inside this
    // branch.
    if (baseBusEvent.isFieldPresent(EciBizMetafield.ECI_COMMAND_PROGRESS)) {
      String orderProgress = getEventStringField(inParm, EciBizMetafield.ECI_COMMAND_PROGRESS);
      Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
      getAgvTaskDelegate().processAhtOrderProgressUpdated(_workAssignment, orderProgress, sourceTime);
    }

    // Error details are stamped with ArgoUtils.timeNow() at handling time rather than with a time
    // taken from the event, so two updates in the same event can carry different time sources.
    if (baseBusEvent.isFieldPresent(ArgoField.WORKASSIGNMENT_ERROR_DETAILS)) {
      String errorDetails = getEventStringField(inParm, ArgoField.WORKASSIGNMENT_ERROR_DETAILS);
      getAgvTaskDelegate().processAhtOrderErrorDetailsUpdated(_workAssignment, errorDetails, ArgoUtils.timeNow());
    }

    // The ETA value is cast straight to Date and sent without any separate source time.
    if (baseBusEvent.isFieldPresent(EciBizMetafield.ECI_ETA)) {
      Date etaUpdate = (Date) getEventObjectField(inParm, EciBizMetafield.ECI_ETA);
      getAgvTaskDelegate().processAhtOrderEtaUpdated(_workAssignment, etaUpdate);
    }

    return makeResultMap(true);
  }
}
