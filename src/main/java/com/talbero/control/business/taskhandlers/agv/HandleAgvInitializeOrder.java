/*
 * Moves a freshly loaded AGV work assignment into the SENDING status, returning false when the
 * assignment cannot be loaded.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAgvInitializeOrder extends AbstractAgvTaskHandler implements IWorkflowTaskHandler {

  @Override
  @NotNull
  public Map<String, Object> execute(@NotNull final Map<String, Object> inParm) throws BizViolation {

    // Without a loaded assignment there is nothing to advance, so a false result is returned.
    if (!loadWorkAssignment(inParm)) return makeResultMap(false);

    // Passes UNKNOWN and then SENDING, and the order-sent handler passes SENDING and then SENT, so
    // the two handlers chain through SENDING.
    advanceWorkAssignmentStatus(WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);

    return makeResultMap(true);
  }
}
