package com.talbero.workflow.business.api;

import com.talbero.framework.util.BizViolation;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

/** Stand-in for the host platform's workflow task handler: only what this module calls and implements. */
public interface IWorkflowTaskHandler {

    /**
     * Runs the task.
     * @param inParm the parameters of the task
     * @return the results of the task
     * @throws BizViolation when the task cannot be done
     */
    @NotNull
    Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation;
}
