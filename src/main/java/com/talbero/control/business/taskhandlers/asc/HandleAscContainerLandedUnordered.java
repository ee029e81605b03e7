package com.talbero.control.business.taskhandlers.asc;

import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Called when we detect a land before the work assignment is received.
 *
 */
public class HandleAscContainerLandedUnordered extends AbstractAscTaskHandler implements IWorkflowTaskHandler {

	/**
	 * Always returns true and changes nothing, since a land seen before the work assignment
	 * arrives has no WA to update.
	 */
	@NotNull
	@Override
	public Map<String, Object> execute(@NotNull final Map<String, Object> inParm) throws BizViolation {
		// Nothing to do here - there is no associated work assignment.
		return makeResultMap(true);
	}

}
