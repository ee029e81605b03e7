package com.talbero.control.business.dispatch2.rtg.handlers;

import com.google.common.collect.Lists;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Final handler in the rtg dispatcher. This handler will dispatch the core lift wi (as discovered via RtgKeys.RTG_WORK_INSTRUCTION).
 * The handler will also update the work instruction's position to the destination position, unless it is a delivery planned to a transfer zone.
 *
 * If the lift wi is dispatched successfully, the results will be registered on the dispatch request.
 */
public class RtgDispatchFinalHandler extends AbstractDispatchHandler {

    private static final Logger LOGGER = Logger.getLogger(RtgDispatchFinalHandler.class);

    /**
     * The wi position is updated before dispatching, so it holds the destination even if the
     * dispatch then fails.
     */
    @Override
    public void process() {
        updateWiPosition();
        IDispatchRequest request = getDispatchRequest();
        WorkAssignment wa;
        try {

            LocPosition destPos = (LocPosition)_context.findResource(RtgKeys.RTG_DESTINATION_LOCPOS);
            CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(request.getUyvGkey(), destPos);
            // The rehandle target is optional and becomes null when the request has no
            // REHANDLE_TARGET_WI.
            cheUnitAssignment.setYardShiftTargetWiGkey((Long)request.findResourceOptional(RtgKeys.REHANDLE_TARGET_WI).orElse(null));

            IControlDispatcher controlDispatcher = (IControlDispatcher)getRoasteryBean("controlDispatcher");
            // any failure exceptions thrown by control dispatcher will be preserved
            wa = controlDispatcher.dispatch(Lists.newArrayList(cheUnitAssignment), request.getCheGkey(), request.getWaMovePurpose());
        } catch (BizViolation inBizViolation) {
            // register on the request
            request.setFailureReason(inBizViolation);
            // The violation is also registered with the thread's message collector. The context is
            // not marked failed here; the request carries the reason.
            ContextHelper.getThreadMessageCollector().registerExceptions(inBizViolation);
            return;
        }
        // A null wa with no exception still counts as a failure, reported under the generic INFO
        // key.
        if (wa == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO, "ControlDispatcher.dispatch returns null"));
            return;
        }
        // The request is marked successful only after a non-null wa, and its gkey is recorded
        // first.
        request.setWaGkey(wa.getWorkassignmentGkey());
        request.setDispatchSuccess(true);
        // The guard avoids building the message and calling describeWa when debug is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(request + " results in successful dispatch for " + wa.describeWa());
        }
    }

    /**
     * Does nothing when the context has no rtg wi. When a wi is present, RTG_DESTINATION_LOCPOS
     * must be present as well.
     */
    protected void updateWiPosition() {
        Optional<WorkInstruction> wi = findResourceOptional(RtgKeys.RTG_WORK_INSTRUCTION);
        if (wi.isPresent() && !isPlannedToTzForDelivery(wi.get())) {
            LocPosition destPos = (LocPosition)findResource(RtgKeys.RTG_DESTINATION_LOCPOS);
            LocPosition currentPos = wi.get().getWiToPosition();
            // The log is written only when the position actually changes, but the update below
            // always runs.
            if (LOGGER.isDebugEnabled() && !currentPos.isSamePosition(destPos)) {
                LOGGER.debug(getDispatchRequest() + " updating position on work instruction from " + currentPos + " to " + destPos);
            }
            wi.get().updateWiPosition(destPos);
        }
    }

    /**
     * True only for a Delivery wi whose planned to-position bin is a block transfer zone. The wi's
     * to-position is checked, not its current position.
     */
    protected boolean isPlannedToTzForDelivery(WorkInstruction inWi) {
        IArgoYardUtils yardUtils = (IArgoYardUtils)Roastery.getBean("argoYardUtils");
        return WiMoveKindEnum.Delivery.equals(inWi.getWiMoveKind()) &&
                yardUtils.isBlockTransferZone(inWi.getWiToPosition().getPosBin());
    }
}
