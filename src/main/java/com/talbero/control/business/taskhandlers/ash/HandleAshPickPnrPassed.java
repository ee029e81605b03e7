/*
 * Workflow task handler that does no work: execute ignores its parameters, loads no work
 * assignment and always returns a true result map, so this task step cannot report failure.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This is a No-op, basically.
 *
 * @see IWorkflowTaskHandler
 */
public class HandleAshPickPnrPassed extends AbstractAshTaskHandler implements IWorkflowTaskHandler {

	public HandleAshPickPnrPassed() {
		super();
	}

	@NotNull
	@Override
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		return makeResultMap(true);
	}
}
