/*
 * Advances a loaded AGV work assignment from SENDING to SENT, returning false when the assignment
 * cannot be loaded.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAgvOrderSent extends AbstractAgvTaskHandler implements IWorkflowTaskHandler {

  @Override
  @NotNull
  public Map<String, Object> execute(@NotNull final Map<String, Object> inParm) throws BizViolation {

    // A failed load returns false before any status is touched.
    if (!loadWorkAssignment(inParm)) return makeResultMap(false);

    // Follows the initialize-order handler, which passes UNKNOWN and SENDING, so these two
    // handlers form a chain through SENDING.
    advanceWorkAssignmentStatus(WaStatusEnum.SENDING, WaStatusEnum.SENT);

    return makeResultMap(true);
  }
}
