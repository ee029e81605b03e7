/*
 * Handles the AGV x-ray-complete event by forwarding the loaded work assignment and the event's
 * update time to the AGV task delegate.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This Task Handler handles Agv XrayComplete event
 */
public class HandleAgvXrayComplete extends AbstractAgvTaskHandler implements IWorkflowTaskHandler {
    @Override
    @NotNull
    public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

        // If loading fails the method returns a false result map without reading the event time.
        if (!loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }

        Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);

        getAgvTaskDelegate().processAhtXrayComplete(_workAssignment, sourceTime);

        return makeResultMap(true);
    }
}
