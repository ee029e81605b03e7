/*
 * Records a PREDISP_TO_BUSY service event for each new pending WA whose CHE the model reports as
 * busy. It reads the model's new pending WA list, so it does nothing until that list has been
 * filled. For each matching WA, it builds a note from the WA description and the primary equipment
 * ids of the CHE's ongoing moves. It then records the event through the servicesManager bean,
 * attached to both the WA and its CHE.
 */
package com.talbero.control.business.htscheduler;

import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.services.business.rules.EventType;
import com.talbero.services.business.rules.EventTypeResolver;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Gets the new pending WAs whose Agv is busy (schedule to busy WAs), and records a PREDISP_TO_BUSY
 * service event for each, with a note listing the Agv's ongoing moves.
 */
public class RecordS2BServiceEventComponent extends AbstractHtSchedulerSolutionHandlerComponent {

    @Override
    protected void doProcessSolution() {
        recordServiceEventForScheduleToBusyWa();
    }

    protected void recordServiceEventForScheduleToBusyWa() {
        List<WorkAssignment> scheduleToBusyWaList = collectS2BWorkAssignments();
        // Each WA is handled on its own, and recordEventForWa catches its own failures, so one bad
        // WA does not stop events for the rest.
        for (WorkAssignment wa : scheduleToBusyWaList) {
            recordEventForWa(wa);
        }
    }

    protected void recordEventForWa(@NotNull WorkAssignment inPendingWa) {
        try {

            // Resolved inside the try, so a failure to resolve the event type is also logged
            // rather than thrown.
            EventType eventType = resolveS2BEventType();

            // No extra metafields are set; the map stays empty.
            Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();

            String notesString = getEventNote(inPendingWa);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Recording " + eventType.getId() + " with note: " + notesString);
            }

            getServicesManager().recordEvent(
                    eventType, notesString, null, null, null, inPendingWa.getWorkassignmentChe(), null, null, null, inPendingWa, eventFieldMap
            );

        } catch (Exception e) {
            LOGGER.error("Caught exception in recordEventForWa()", e);
        }
    }

    protected String getEventNote(@NotNull WorkAssignment inPendingWa) {
        List<IHtCandidateMove> ongoingWis = getModel().getOngoingWorkInstructions(inPendingWa.getWorkassignmentChe().getCheGkey());

        // For example, with ongoing moves on equipment A1 and B2, the note ends "for Agv busy with
        // ongoing moves-A1-B2". With no ongoing moves it ends at "moves".
        StringBuilder builder = new StringBuilder("ScheduleToBusy WA:");
        builder.append(inPendingWa.describeWa());
        builder.append(" for Agv busy with ongoing moves");

        for (IHtCandidateMove wi : ongoingWis) {
            builder.append("-");
            builder.append(wi.getPrimaryEqId());
        }

        return builder.toString();
    }

    protected EventType resolveS2BEventType() {
        return new EventTypeResolver(EventEnum.PREDISP_TO_BUSY).get();
    }

    protected List<WorkAssignment> collectS2BWorkAssignments() {
        // The filter keeps the order of the pending list and asks the model separately whether
        // each WA's CHE is busy.
        return getModel().getNewPendingWaList().stream().filter(
                wa -> getModel().isBusy(wa.getWorkassignmentChe().getCheGkey())
        ).collect(Collectors.toList());
    }

    protected static ServicesManager getServicesManager() {
        // The bean is looked up by name on every call.
        return (ServicesManager) Roastery.getBean("servicesManager");
    }

    protected static final Logger LOGGER = Logger.getLogger(RecordS2BServiceEventComponent.class);

}
