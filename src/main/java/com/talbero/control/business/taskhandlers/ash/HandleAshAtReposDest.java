/*
 * Reports arrival at a reposition destination to the ASH delegate, passing the loaded work
 * assignment, the event's actual position and its time-at-destination stamp.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAshAtReposDest extends AbstractAshTaskHandler implements IWorkflowTaskHandler {
    public HandleAshAtReposDest() {
    }

    @Override
    @NotNull
    public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
        if (!loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }

        // The position and time are read only after a successful load. The delegate receives
        // exactly these event values, with no substitution.
        EciPosition actualPos = getEventCheActualPosField(inParm);
        Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_TIME_AT_DESTINATION);
        getAshTaskDelegate().processAhtAtReposDest(_workAssignment, actualPos, sourceTime);

        return makeResultMap(true);
    }
}
