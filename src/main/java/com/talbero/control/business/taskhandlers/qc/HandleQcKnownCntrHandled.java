/*
 * Handles the known-container-handled ECI callback. It loads the work assignment from the
 * parameter map, then reads the unit reference, the previous and current positions, the
 * transaction id, the lift mode, the measured weight and the commands-updated time. It passes all
 * of these with the work assignment to the QC delegate's processQcKnownCntrHandled. The result map
 * is flagged false when no work assignment loads and true otherwise.
 */
package com.talbero.control.business.taskhandlers.qc;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This task handler processes QC known container handled eci callback.
 * Offloads action to the delegate.
 *
 */
public class HandleQcKnownCntrHandled extends AbstractQcTaskHandler implements IWorkflowTaskHandler {

    
    /**
     * Uses the delegate that the superclass looks up by bean name.
     */
    public HandleQcKnownCntrHandled() {
        super();
    }

    
    public HandleQcKnownCntrHandled(IQcTaskDelegate inQcTaskDelegate) {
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

        // When loading fails, no event field is read and the delegate is never called.
        if (!loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }

        String unitRef = getEventStringField(inParm, EciBizMetafield.ECI_UNIT_REFERENCE);
        EciPosition prevLocPos = getEventPrevLocPosField(inParm);
        EciPosition curLocPos = getEventCurLocPosField(inParm);
        String transactionId = getEventStringField(inParm, EciBizMetafield.ECI_TRANSACTION_ID);
        // The lift mode is cast directly, so a value of another type in that field throws
        // ClassCastException.
        EciCraneLiftMode liftMode = (EciCraneLiftMode) getEventObjectField(inParm, EciBizMetafield.ECI_CONTAINER_LIFT_MODE);
        Double measuredWeight = getEventDoubleField(inParm, EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
        Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);

        // The transaction id goes before the positions here, unlike the order in which the fields
        // were read, so keep this argument order in step with the delegate's signature.
        getQcTaskDelegate().processQcKnownCntrHandled(_workAssignment, unitRef, transactionId, prevLocPos, curLocPos, liftMode,
            measuredWeight, sourceTime);

       return makeResultMap(true);
    }
}
