/*
 * Accepts the ground-PNR-passed event without loading a work assignment or calling the delegate,
 * and returns a success result map.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAshGroundPnrPassed extends AbstractAshTaskHandler implements IWorkflowTaskHandler {
    public HandleAshGroundPnrPassed() {
    }

    @Override
    @NotNull
    public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
        // -- nothing to do for this event
        return makeResultMap(true);
    }
}
