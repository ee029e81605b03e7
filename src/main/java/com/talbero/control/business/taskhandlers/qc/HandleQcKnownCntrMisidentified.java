package com.talbero.control.business.taskhandlers.qc;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This task handler processes QC callback for known container misidentified
 * Offloads action to the delegate.
 *
 */
public class HandleQcKnownCntrMisidentified extends AbstractQcTaskHandler implements IWorkflowTaskHandler {

    /**
     * Executes the handler by delegating it to configured Delegate
     *
     * @param inParm Map
     * @return Map
     * @throws BizViolation
     */
    @Override

    @NotNull
    public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

        // If the work assignment cannot be loaded, this returns a failed result and no delegate
        // call is made.
        if(!loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }
        String unitRef = getEventStringField(inParm, EciBizMetafield.ECI_UNIT_REFERENCE);

        getQcTaskDelegate().processQcKnownCntrMisidentified(_workAssignment, unitRef);

        return makeResultMap(true);
    }
}
