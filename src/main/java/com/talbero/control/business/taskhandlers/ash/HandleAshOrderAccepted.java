/*
 * Handles an accepted order by telling the ASH delegate that the ASH is moving to lift its
 * container, using the event's commands-updated time.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAshOrderAccepted extends AbstractAshTaskHandler implements IWorkflowTaskHandler {
    public HandleAshOrderAccepted() {
    }

    @Override
    @NotNull
    public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
        if (!loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }

        Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
        // The delegate method is named for the movement rather than the acceptance, so an accepted
        // order is recorded as the start of that move.
        getAshTaskDelegate().processAshMovingToLiftContainer(_workAssignment, sourceTime);

        return makeResultMap(true);
    }
}
