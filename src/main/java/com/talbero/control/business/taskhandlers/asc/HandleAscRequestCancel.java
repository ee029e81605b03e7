/*
 * Workflow task handler for an ascTool cancel request. After the work assignment loads, it reads
 * the event's error-details field as the cancel reason and passes it, with the assignment, to the
 * delegate's request-cancel processing.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.argo.ArgoField;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Handle ascTool cancel request notification
 */
public class HandleAscRequestCancel extends AbstractAscTaskHandler implements IWorkflowTaskHandler {

    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

        if (! loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }

        // Unlike the hard cancel handler, no event time is read or forwarded; only the reason is
        // passed on.
        String reason = getEventStringField(inParm, ArgoField.WORKASSIGNMENT_ERROR_DETAILS);
        getAscTaskDelegate().processAscRequestCancel(_workAssignment, reason);

        return makeResultMap(true);
    }

}
