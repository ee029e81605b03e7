/*
 * Handles the known-container-identified ECI callback. Once the work assignment loads, it reads
 * the unit reference, transaction id, unit id, current position, measured weight, lift mode and
 * container length in feet. It hands these to the delegate's processQcKnownCntrIdentified and
 * returns a result map flagged true, or false when no work assignment loads.
 */
package com.talbero.control.business.taskhandlers.qc;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This task handler processes QC callback for known container identified
 * Offloads action to the delegate.
 *
 */
public class HandleQcKnownCntrIdentified extends AbstractQcTaskHandler implements IWorkflowTaskHandler {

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

        if(!loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }

        String unitRef = getEventStringField(inParm, EciBizMetafield.ECI_UNIT_REFERENCE);
        String transactionId = getEventStringField(inParm, EciBizMetafield.ECI_TRANSACTION_ID);
        // This is a separate event field from the unit reference on the line above it.
        String unitCapture = getEventStringField(inParm, EciBizMetafield.ECI_UNIT_ID);
        EciPosition curLocPos = getEventCurLocPosField(inParm);
        Double measuredWeight = getEventDoubleField(inParm, EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
        EciCraneLiftMode eciCraneLiftMode = (EciCraneLiftMode) getEventObjectField(inParm, EciBizMetafield.ECI_CONTAINER_LIFT_MODE);
        Integer containerLengthFt = getEventIntegerField(inParm, EciBizMetafield.ECI_CONTAINER_LENGTH_FT);

        // The argument order differs from the read order: length comes before weight and lift
        // mode, and the position is last.
        getQcTaskDelegate().processQcKnownCntrIdentified(_workAssignment, unitRef, transactionId, unitCapture, containerLengthFt, measuredWeight, eciCraneLiftMode, curLocPos);

        return makeResultMap(true);
    }
}
