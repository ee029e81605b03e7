/*
 * Handles a target-locked event. After loading this handler's work assignment, it reads unit
 * references, a second work-assignment key and the commands-updated time from the event, and
 * passes them to the ASH delegate's backreach processing.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAhtTargetLocked extends AbstractAshTaskHandler implements IWorkflowTaskHandler {
    public HandleAhtTargetLocked() {
    }

    @Override
    @NotNull
    public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
        if (!loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }

        String cntrRefIds = getEventStringField(inParm, EciBizMetafield.ECI_UNIT_REFERENCES);
        Long qcWaGkey = getEventLongField(inParm, EciBizMetafield.ECI_WORK_ASSIGNMENT);
        Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
        // The second work assignment is hydrated from the event's ECI_WORK_ASSIGNMENT key and is
        // not the one loaded above. The loaded one reaches the delegate only as its gkey.
        WorkAssignment qcWa = WorkAssignment.hydrate(qcWaGkey);
        getAshTaskDelegate().processTargetLockedAtBackreach(qcWa, cntrRefIds, _workAssignment.getWorkassignmentGkey(),
                sourceTime);

        return makeResultMap(true);
    }
}
