package com.talbero.control.business.taskhandlers.qc;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This task handler processes QC off QC callback.
 * Offloads action to the delegate.
 *
 */
public class HandleQcKnownCntrOffQc extends AbstractQcTaskHandler implements IWorkflowTaskHandler {

    
    /**
     * The default constructor takes its delegate from the "qcTasks" bean. The other constructor
     * uses the one given.
     */
    public HandleQcKnownCntrOffQc() {
        super();
    }

    
    public HandleQcKnownCntrOffQc(IQcTaskDelegate inQcTaskDelegate) {
        super(inQcTaskDelegate);
    }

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

        // If the work assignment cannot be loaded, this returns a failed result without calling
        // the delegate.
        if (!loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }
        String unitRef = getEventStringField(inParm, EciBizMetafield.ECI_UNIT_REFERENCE);
        String transactionId = getEventStringField(inParm, EciBizMetafield.ECI_TRANSACTION_ID);
        Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);

        getQcTaskDelegate().processQcKnownCntrOffQc(_workAssignment, unitRef, transactionId, sourceTime);

        return makeResultMap(true);
    }
}
