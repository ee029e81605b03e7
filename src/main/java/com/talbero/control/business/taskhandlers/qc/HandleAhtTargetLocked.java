/*
 * Handles an event reporting that an AHT has locked target containers. It loads the event's work
 * assignment, reads the unit references, work-assignment key and commands-updated time from the
 * event, and passes them with the loaded assignment to the QC task delegate. The result flag is
 * false only when no assignment could be loaded.
 */
package com.talbero.control.business.taskhandlers.qc;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAhtTargetLocked extends AbstractQcTaskHandler implements IWorkflowTaskHandler {

    @Override
    @NotNull
    public Map<String, Object> execute(@NotNull final Map<String, Object> inParm) throws BizViolation {
        if (!loadWorkAssignment(inParm))
            // No work assignment could be loaded for the event
            return makeResultMap(false);

        // Find out the containers in this AHT that have been locked
        String cntrRefIds = getEventStringField(inParm, EciBizMetafield.ECI_UNIT_REFERENCES);
        Long ahtWaGkey = getEventLongField(inParm, EciBizMetafield.ECI_WORK_ASSIGNMENT);
        Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);

        getQcTaskDelegate().processQcTargetLockedByAht(_workAssignment, cntrRefIds, ahtWaGkey, sourceTime);
        return makeResultMap(true);
    }

    /**
     * Returning true accepts the work assignment whatever its status, so no status check stops
     * this handler.
     */
    @Override
    protected boolean isWaStatusSuitableForThisTaskHandler() {
        return true;
    }
}
