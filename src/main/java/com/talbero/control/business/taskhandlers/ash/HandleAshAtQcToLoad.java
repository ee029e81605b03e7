/*
 * Handles arrival at the QC to load, with a position fallback. The event's actual position is used
 * unless its location type is UNKNOWN; in that case the event's destination position goes to the
 * delegate instead.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAshAtQcToLoad extends AbstractAshTaskHandler implements IWorkflowTaskHandler {
    public HandleAshAtQcToLoad() {
    }

    /**
     * Accepts a work assignment that has some active status, and also one that is already
     * COMPLETED.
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

        EciPosition positionToUse = getEventCheActualPosField(inParm);
        // A null actual position skips the fallback and is passed on as null. For example, an
        // actual position whose loc type is UNKNOWN is replaced by the destination position field.
        if (positionToUse != null && LocTypeEnum.UNKNOWN.equals(positionToUse.getLocPosition().getPosLocType())) {
            positionToUse = getEventCheDestinationPosField(inParm);
        }
        Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_TIME_AT_DESTINATION);
        getAshTaskDelegate().processAhtAtQcToLoad(_workAssignment, positionToUse, sourceTime);

        return makeResultMap(true);
    }
}
