/*
 * Starts an ASH order by advancing the loaded work assignment's status. It makes no delegate call.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAshInitializeOrder extends AbstractAshTaskHandler implements IWorkflowTaskHandler {
    public HandleAshInitializeOrder() {
    }

    @Override
    @NotNull
    public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
        if (!loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }

        // UNKNOWN and SENDING are passed to the inherited advanceWorkAssignmentStatus, in that
        // order.
        advanceWorkAssignmentStatus(WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);

        return makeResultMap(true);
    }
}
