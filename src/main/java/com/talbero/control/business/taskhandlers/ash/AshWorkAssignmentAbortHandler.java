package com.talbero.control.business.taskhandlers.ash;

import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.taskhandlers.WorkAssignmentAbortHandler;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.services.business.IServicesFinder;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Work Assignment abort handler for Automated Straddle.
 * Abort codes are stored in the inAbortCode argument from calling code.
 */
public class AshWorkAssignmentAbortHandler extends WorkAssignmentAbortHandler {
    // Never called
    private AshWorkAssignmentAbortHandler() {
    }

    /**
     * Attempts to re-dispatch the aborted laden ITV/ASH work to continue moving the container.
     *
     * @param inAbortedWa      - the aborted XPS work assignment
     * @param inMessageCollector - collector to append biz failure
     * @param inAbortCode - the abort code
     * @return the re-dispatched work assignment, or null if none was dispatched.
     */
    @Nullable
    public static WorkAssignment redispatchAbortedLadenItv(
            @NotNull WorkAssignment inAbortedWa,
            @NotNull MessageCollector inMessageCollector,
            @NotNull String inAbortCode) {
        // Any status other than ABORTED returns null without adding anything to the collector.
        if (!WaStatusEnum.ABORTED.equals(inAbortedWa.getWorkassignmentStatusEnum())) {
            return null; // be sure this xps work assignment is really in aborted state
        }
        // verify ASH is online. Cannot redispatch if Che is offline
        Che che = inAbortedWa.getWorkassignmentChe();
        // An offline CHE is logged and reported as a BizFailure. No stack is blocked, no event is
        // acknowledged and nothing is dispatched.
        if (!ControlUtils.isCheOnline(che)) {
            String errorMessage = che + " status [" + che.getCheStatusEnum() + "] is not online, not redispatching the aborted move.";
            LOGGER.info(errorMessage);
            inMessageCollector.appendMessage(BizFailure.create(errorMessage));
            return null;
        }
        // find the work instruction carried by the ASH
        List<WorkInstruction> wiCarriedByAsh = getControlFinder().findWorkInstructionsCarriedByItvOrChe(che);
        WorkInstruction wi = null;
        // Only the first carried work instruction is used. With none, stack blocking is skipped,
        // but the events are still acknowledged and the dispatch is still attempted.
        if (!wiCarriedByAsh.isEmpty()) {
            wi = wiCarriedByAsh.get(0); // should only be one
        }
        if (wi != null) {
            LocPosition pos = getControlManager().getWiPositionForAhtToDriveTo(wi);
            if (pos != null) {
                // A non-yard target stops here, before the flush, the event acknowledgement and
                // the dispatch.
                if (!pos.isYardPosition()) {
                    LOGGER.warn("Not redispatching the aborted " + inAbortedWa.describeWa() + " because it is to vessel/rail position.");
                    return null;
                }

                // block the transfer zone stack, but not if the abort was for an invalid tier
                if (pos.isTransferZone() && !"INVALID_TIER".equals(inAbortCode)) {
                    blockYardStack(pos, inAbortedWa, "Abort of laden " + inAbortedWa);
                }
            }
        }
        // flush pending changes
        HibernateApi.getInstance().flush();
        // acknowledge the open order-abort events for this work assignment
        List<Event> events = getServicesFinder().findUnacknowledgedEventByRelatedEntity(inAbortedWa.getEntityName(),
                inAbortedWa.getPrimaryKey(),
                EventType.resolveIEventType(EventEnum.CHE_ORDER_ABORT));
        // Every unacknowledged CHE_ORDER_ABORT event for this work assignment is acknowledged
        // before redispatching. An empty list acknowledges nothing and the dispatch still runs.
        if (!events.isEmpty()) {
            for (Event event : events) {
                event.updateEventAcknowledged("Via Abort Handler"); // acknowledge immediately
            }
        }
        // Dispatch comes last, after the stack block is flushed and the abort events are
        // acknowledged. A BizViolation is logged, added to the collector and turned into a null
        // return rather than rethrown.
        try {
            return getControlDispatcher().dispatchItvIfLaden(inAbortedWa, true);
        } catch (BizViolation bv) {
            LOGGER.warn("Cannot redispatch the laden wa " + inAbortedWa.describeWa() + ":" + bv.getLocalizedMessage());
            inMessageCollector.appendMessage(bv);
            return null;
        }
    }

    /**
     * Looks the bean up on every call; it is not cached.
     */
    @NotNull
    private static IServicesFinder getServicesFinder() {
        return (IServicesFinder) Roastery.getBean("servicesFinder");
    }
    private static final Logger LOGGER = Logger.getLogger(AshWorkAssignmentAbortHandler.class);
}
