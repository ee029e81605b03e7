/*
 * Workflow task handler for an AGV arriving at a QC to unload. It loads the work assignment, then
 * passes the AGV's actual position and arrival time to the AGV delegate.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAgvAtQcToUnload extends AbstractAgvTaskHandler implements IWorkflowTaskHandler {

	public HandleAgvAtQcToUnload() {
	}

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

		// Without a loaded work assignment it returns a false result, and the delegate is not
		// called.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}

		EciPosition actualPos = getEventCheActualPosField(inParm);
		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_TIME_AT_DESTINATION);

		getAgvTaskDelegate().processAhtAtQcToUnload(_workAssignment, actualPos, sourceTime);
		return makeResultMap(true);
	}
}
