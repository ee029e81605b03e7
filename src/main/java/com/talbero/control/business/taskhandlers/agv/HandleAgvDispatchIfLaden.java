/*
 * Workflow task handler that loads the work assignment from the task parameters and calls
 * dispatchItvIfLaden on the control dispatcher for it. Its status check accepts an assignment that
 * is COMPLETED or has some active status.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAgvDispatchIfLaden extends AbstractAgvTaskHandler implements IWorkflowTaskHandler {


	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {


		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}

		WorkAssignment newWa = getControlDispatcher().dispatchItvIfLaden(_workAssignment, false);
		// Success means the dispatcher returned a new work assignment. A null return gives a false
		// result.
		return makeResultMap(newWa != null ? true : false);

	}

	@Override
	protected boolean isWaStatusSuitableForThisTaskHandler() {
		return _workAssignment.getWorkassignmentStatusEnum() == WaStatusEnum.COMPLETED
				|| _workAssignment.hasSomeActiveStatus();
	}
}
