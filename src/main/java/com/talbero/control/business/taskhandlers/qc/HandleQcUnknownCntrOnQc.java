/*
 * Loads the work assignment and moves its status from UNKNOWN to ACCEPTED, calling no delegate
 * method; a false result means the assignment did not load.
 */
package com.talbero.control.business.taskhandlers.qc;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleQcUnknownCntrOnQc extends AbstractQcTaskHandler implements IWorkflowTaskHandler {

	public HandleQcUnknownCntrOnQc() {

	}

	/**
	 * Passes the given delegate to the base-class constructor, although execute here makes no
	 * delegate call.
	 */
	public HandleQcUnknownCntrOnQc(IQcTaskDelegate inQcTaskDelegate) {
		super(inQcTaskDelegate);
	}

	// ExtensionInput Parameter Name List
	// ECI_WORK_ASSIGNMENT

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}
		advanceWorkAssignmentStatus(WaStatusEnum.UNKNOWN, WaStatusEnum.ACCEPTED);
		return makeResultMap(true);
	}
}
