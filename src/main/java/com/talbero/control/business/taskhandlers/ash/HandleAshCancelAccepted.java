/*
 * Passes an accepted cancel to the ASH delegate. The reason is read from the loaded work
 * assignment's stored error details, and the time is the event's commands-updated time.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAshCancelAccepted extends AbstractAshTaskHandler implements IWorkflowTaskHandler {
    public HandleAshCancelAccepted() {
    }

    @Override
    @NotNull
    public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
        if (!loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }

        // Unlike the hard-cancel handler, which reads the reason from an event field, this one
        // takes it from the work assignment.
        String reason = getWorkAssignment().getWorkassignmentErrorDetails();
        Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
        getAshTaskDelegate().processAhtCancelAccepted(_workAssignment, reason, sourceTime);

        return makeResultMap(true);
    }
}
