/*
 * Reports to the ASH delegate that the ASH has been loaded at the ASC, passing only the work
 * assignment and the event's commands-updated time.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAshLoadedAtAsc extends AbstractAshTaskHandler implements IWorkflowTaskHandler {
    public HandleAshLoadedAtAsc() {
    }

    @Override
    @NotNull
    public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
        if (!loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }

        // No position is read for this event. The delegate receives just the timestamp.
        Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
        getAshTaskDelegate().processAhtLoadedAtAsc(_workAssignment, sourceTime);

        return makeResultMap(true);
    }
}
