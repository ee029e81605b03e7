/*
 * Reports to the ASH delegate that the ASH has been loaded at the QC. It passes the
 * commands-updated time and the crane lift mode carried in the event.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAshLoadedAtQc extends AbstractAshTaskHandler implements IWorkflowTaskHandler {
    public HandleAshLoadedAtQc() {
    }

    /**
     * Accepts a work assignment with some active status, and also one already COMPLETED, as the QC
     * arrival handler does.
     */
    @Override
    protected boolean isWaStatusSuitableForThisTaskHandler() {
        return _workAssignment.hasSomeActiveStatus() || WaStatusEnum.COMPLETED.equals(_workAssignment.getWorkassignmentStatusEnum());
    }

    @Override
    @NotNull
    public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
        if (!loadWorkAssignment(inParm)) {
            return makeResultMap(false);
        }

        Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
        // The lift mode is read as a plain object field and cast to EciCraneLiftMode. A value of
        // another type would fail with a ClassCastException before the delegate is called.
        EciCraneLiftMode eciLiftMode = (EciCraneLiftMode) getEventObjectField(inParm, EciBizMetafield.ECI_CONTAINER_LIFT_MODE);
        getAshTaskDelegate().processAhtLoadedAtQc(_workAssignment, sourceTime, eciLiftMode);

        return makeResultMap(true);
    }
}
