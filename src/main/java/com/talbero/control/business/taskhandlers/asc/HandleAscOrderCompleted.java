/*
 * Workflow task handler for an ascTool order-completed notification. Once the work assignment
 * loads, it forwards the assignment and the event's commands-updated time to the delegate's
 * order-completed processing and returns a true result map.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Processes asc-tool order completed notification
 */
public class HandleAscOrderCompleted extends AbstractAscTaskHandler implements IWorkflowTaskHandler {

    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

        // If the load fails, the delegate is never called and the result is false.
        if (!loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }

        Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
        
		// A BizViolation thrown here is not caught, so it leaves execute instead of becoming a
		// false result.
		getAscTaskDelegate().processAscOrderCompleted(_workAssignment, sourceTime);
        return makeResultMap(true);
    }
}
