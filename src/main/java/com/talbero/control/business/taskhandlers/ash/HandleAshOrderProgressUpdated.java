/*
 * Handles an order-progress update that may carry a progress value, error details, both or
 * neither. Each field present in the event leads to its own delegate call; an event with neither
 * still returns success.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.EciBizMetafield;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAshOrderProgressUpdated extends AbstractAshTaskHandler implements IWorkflowTaskHandler {
    public HandleAshOrderProgressUpdated() {
    }

    @Override
    @NotNull
    public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
        if (!loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }

        // The parameter map must hold an IBusEvent under "WORKFLOW_EVENT". It is used only to test
        // which fields are present.
        IBusEvent baseBusEvent = (IBusEvent) inParm.get("WORKFLOW_EVENT");

        if (baseBusEvent.isFieldPresent(EciBizMetafield.ECI_COMMAND_PROGRESS)) {
            String orderProgress = getEventStringField(inParm, EciBizMetafield.ECI_COMMAND_PROGRESS);
            Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
            getAshTaskDelegate().processAhtOrderProgressUpdated(this._workAssignment, orderProgress, sourceTime);
        }
        // This check is independent of the progress check above, so an event carrying both fields
        // produces two delegate calls, progress first.
        if (baseBusEvent.isFieldPresent(ArgoField.WORKASSIGNMENT_ERROR_DETAILS)) {
            String errorDetails = getEventStringField(inParm, ArgoField.WORKASSIGNMENT_ERROR_DETAILS);
            // Error details are stamped with the current time from ArgoUtils.timeNow(), not with a
            // time read from the event.
            getAshTaskDelegate().processAhtOrderErrorDetailsUpdated(this._workAssignment, errorDetails,
                    ArgoUtils.timeNow());
        }

        return makeResultMap(true);
    }
}
