package com.talbero.control.business.taskhandlers.qc;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This task handler processes QC callback for known container image captured
 * Offloads action to the delegate.
 *
 */
public class HandleQcKnownCntrImgCaptured extends AbstractQcTaskHandler implements IWorkflowTaskHandler {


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
        Double measuredWeight = getEventDoubleField(inParm, EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
        EciCraneLiftMode eciCraneLiftMode = (EciCraneLiftMode) getEventObjectField(inParm, EciBizMetafield.ECI_CONTAINER_LIFT_MODE);
        Integer containerLengthFt = getEventIntegerField(inParm, EciBizMetafield.ECI_CONTAINER_LENGTH_FT);

        // The delegate takes the container length before the measured weight, which is not the
        // order they are read.
        getQcTaskDelegate().processQcKnownCntrImgCaptured(_workAssignment, unitRef, containerLengthFt, measuredWeight, eciCraneLiftMode);

        return makeResultMap(true);
    }
}
