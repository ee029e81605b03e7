/*
 * Reports a lifted container to the ASH delegate, passing the container id, the lift time and the
 * actual position, all taken from the event.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAshContainerLifted extends AbstractAshTaskHandler implements IWorkflowTaskHandler {
    public HandleAshContainerLifted() {
    }

    @Override
    @NotNull
    public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
        if (!loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }

        String cntrId = getEventStringField(inParm, EciBizMetafield.ECI_AHT_CTR1_ID);
        // The time comes from ECI_LIFT_TIME rather than the commands-updated or
        // time-at-destination fields used by the other handlers.
        Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_LIFT_TIME);
        EciPosition actualPos = getEventCheActualPosField(inParm);
        getAshTaskDelegate().processAshContainerLifted(_workAssignment, cntrId, sourceTime, actualPos);

        return makeResultMap(true);
    }
}
