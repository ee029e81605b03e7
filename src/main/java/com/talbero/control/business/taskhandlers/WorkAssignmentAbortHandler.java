/*
 * Static helpers used around work assignment aborts. They pass the abort to the control
 * dispatcher, mark a yard stack temporarily blocked, and acknowledge CHE_ORDER_ABORT service
 * events for a CHE and WI. Each service is fetched from Roastery by bean name on every call, and
 * nothing is cached. The protected constructor allows subclassing, while the members are called
 * statically.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.services.business.IServicesFinder;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WorkAssignmentAbortHandler {

    protected WorkAssignmentAbortHandler() {
    }

    public static void abortDispatch(@NotNull WorkAssignment inWorkAssignment, WaAbortTypeEnum inAbortTypeEnum, String inAbortDesc) throws BizViolation {
        // Passes the abort type and description to the dispatcher unchanged, and any BizViolation
        // it raises propagates to the caller.
        getControlDispatcher().abortDispatch(inWorkAssignment, inAbortTypeEnum, inAbortDesc);
    }

    public static void blockYardStack(LocPosition inPosition, @NotNull WorkAssignment inWorkAssignment, @NotNull String inReason) {
        // Only the bin of the position is blocked, in the yard bound to the current thread, with
        // the given reason recorded.
        StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), inPosition.getPosBin(), inReason);
    }

    public static void acknowledgeCheAbortServiceEvent(@NotNull Che inChe, @NotNull WorkInstruction inWi, PropertyKey inAcknowledgedBy) {
        // Finds the unacknowledged abort events with the CHE as primary entity and the WI as
        // related entity. Each one is acknowledged with the message resolved from
        // inAcknowledgedBy, and with no events nothing changes.
        List<Event> events = getServicesFinder().findUnacknowledgedEventByRelatedEntity(inChe.getEntityName(), inChe.getCheGkey(), inWi.getEntityName(), inWi.getPrimaryKey(), EventType.resolveIEventType(EventEnum.CHE_ORDER_ABORT));
        if (!events.isEmpty()) {
            for (Event event : events) {
                event.updateEventAcknowledged(ControlUtils.getMessage(inAcknowledgedBy, null));
            }
        }
    }

    @NotNull
    private static IServicesFinder getServicesFinder() {
        // The bean name must match the registered service, because the result is cast to the
        // interface without a check.
        return (IServicesFinder) Roastery.getBean("servicesFinder");
    }


    @NotNull
    protected static IControlManager getControlManager() {
        return (IControlManager) Roastery.getBean("controlManager");
    }

    @NotNull
    protected static IControlDispatcher getControlDispatcher() {
        return (IControlDispatcher) Roastery.getBean("controlDispatcher");
    }

    @NotNull
    protected static IJobStepManager getJobStepManager() {
        return (IJobStepManager)Roastery.getBean("jobStepManager");
    }

    @NotNull
    protected static IControlFinder getControlFinder() {
        return (IControlFinder) Roastery.getBean("controlFinder");
    }
}
