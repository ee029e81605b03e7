/*
 * Handles the AGV unloaded-at-RGC event in the same way as the ASC variant: after the work
 * assignment loads, the update time, actual vehicle position and both containers' ids and
 * positions are taken from the event map and forwarded to the AGV task delegate.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This Task Handler handles Agv UnloadedAtRgc event
 */
public class HandleAgvUnloadedAtRgc extends AbstractAgvTaskHandler implements IWorkflowTaskHandler {
    @Override
    @NotNull
    public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

        if (!loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }

        Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
        EciPosition actualPos = getEventCheActualPosField(inParm);
        String cntr1Id = getEventStringField(inParm, EciBizMetafield.ECI_AHT_CTR1_ID);
        String cntr2Id = getEventStringField(inParm, EciBizMetafield.ECI_AHT_CTR2_ID);
        EciPosition cntr1Pos = getEventCntr1PosField(inParm);
        EciPosition cntr2Pos = getEventCntr2PosField(inParm);

        // Each container id is passed just before its own position, so container 1 and container 2
        // data stay paired for the delegate.
        getAgvTaskDelegate().processAhtUnloadedAtRgc(_workAssignment, sourceTime, actualPos, cntr1Id, cntr1Pos, cntr2Id, cntr2Pos);

        return makeResultMap(true);
    }
}
