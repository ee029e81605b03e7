/*
 * Handles a hard cancel by calling the same delegate method as an accepted cancel. Here the reason
 * is read from the event's work-assignment error-details field.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.argo.ArgoField;
import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAshHardCancel extends AbstractAshTaskHandler implements IWorkflowTaskHandler {
    public HandleAshHardCancel() {
    }

    @Override
    @NotNull
    public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
        if (!loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }

        // The reason comes from the event itself, not from the work assignment's stored error
        // details as in the cancel-accepted handler.
        String reason = getEventStringField(inParm, ArgoField.WORKASSIGNMENT_ERROR_DETAILS);
        Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
        getAshTaskDelegate().processAhtCancelAccepted(_workAssignment, reason, sourceTime);

        return makeResultMap(true);
    }
}
