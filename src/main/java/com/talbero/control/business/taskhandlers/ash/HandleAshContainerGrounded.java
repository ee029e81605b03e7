/*
 * Reports a grounded container to the ASH delegate. It passes the container id, the
 * commands-updated time, the actual position and a measured weight, all read from the event after
 * the work assignment loads.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAshContainerGrounded extends AbstractAshTaskHandler implements IWorkflowTaskHandler {
    public HandleAshContainerGrounded() {
    }

    @Override
    @NotNull
    public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
        if (!loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }

        Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
        EciPosition actualPos = getEventCheActualPosField(inParm);
        String cntrId = getEventStringField(inParm, EciBizMetafield.ECI_AHT_CTR1_ID);
        // The weight is read from the field named ECI_MEASURED_WEIGHT_KG as a boxed Double. It is
        // handed to the delegate without conversion or checks.
        Double measuredWeight = getEventDoubleField(inParm, EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
        getAshTaskDelegate().processAshContainerGrounded(_workAssignment, cntrId, sourceTime, actualPos, measuredWeight);

        return makeResultMap(true);
    }
}
