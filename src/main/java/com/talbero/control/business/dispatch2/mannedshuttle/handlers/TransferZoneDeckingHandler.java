/*
 * Decides whether a manned shuttle dispatch needs transfer zone decking and, if so, asks the
 * control manager to find or create the transfer work instructions. process first calls
 * shouldPerformTzDecking, which reads the WI and its to-position from the dispatch context. Only a
 * discharge or yard move not already bound for a waterside transfer point goes on to
 * executeDecking. A null or empty result, or a BizViolation, marks the dispatch failed. In the
 * first two cases handleFailToDeck also flags the request if the WI sits in a fail-to-deck
 * position.
 */
package com.talbero.control.business.dispatch2.mannedshuttle.handlers;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.mannedshuttle.IMannedShuttleDispatchConfigProvider;
import com.talbero.control.business.dispatch2.mannedshuttle.MannedShuttleDispatchKeys;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TransferZoneDeckingHandler extends AbstractDispatchHandler {

    private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckingHandler.class);

    @Override
    public void process() {
        IDispatchRequest request = getDispatchRequest();

        if (shouldPerformTzDecking()) {
            // Guarding with isTraceEnabled keeps the string concatenation, including the request's
            // toString, from running when trace logging is off.
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Invoking TZ decker and creating transfer WorkInstruction for request: " + request);
            }
            executeDecking();
        } else if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("No TZ decking required for request: " + request);
        }
    }

    /**
     * Manned shuttle TZ decking should be performed if the following conditions are met:
     * - WI is an inbound WI (discharge or yard move)
     * - WI is not already planned to a transfer point
     * @return true if conditions are met, false otherwise
     */
    protected boolean shouldPerformTzDecking() {
        WorkInstruction wi = findResource(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION);
        // Any other move kind, such as a vessel load, returns false before the to-position is
        // looked at.
        boolean inbound = WiMoveKindEnum.VeslDisch.equals(wi.getWiMoveKind())
                || WiMoveKindEnum.YardMove.equals(wi.getWiMoveKind());
        if (!inbound) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("WI " + wi.describeWi() + " is not a discharge or yard move, does not require TZ decking");
            }
            return false;
        }

        // The to-position resource is dereferenced without a null check, so it must be in the
        // context whenever the WI is inbound.
        LocPosition toPos = findResource(MannedShuttleDispatchKeys.CONTEXT_WI_TO_POS);
        boolean isPlannedToTp = toPos.isWatersideTransferPoint();
        if (isPlannedToTp) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("WI " + wi.describeWi() +
                        " already planned to a transfer point, does not require TZ decking");
            }
            return false;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(wi.describeWi() + " is not planned to a transfer point, requires TZ decking");
        }
        return true;
    }

    protected void executeDecking() {
        try {
            List<WorkInstruction> transferWis = findOrCreateTransferWorkInstruction();
            // Null and empty results end the same way: the dispatch fails with a message telling
            // them apart, then handleFailToDeck runs.
            if (transferWis == null) {
                _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                        "findOrCreateTransferWorkInstruction returned null"));
                handleFailToDeck();
            } else if (transferWis.isEmpty()) {
                _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                        "findOrCreateTransferWorkInstruction returned no WIs"));
                handleFailToDeck();
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("findOrCreateTransferWorkInstruction returned WorkInstructions: "
                        + Joiner.on(',').join(transferWis));
            }
        } catch (BizViolation bizViolation) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "findOrCreateTransferWorkInstruction threw " + bizViolation.getMessage()));
            // The exception is also attached to the request, but handleFailToDeck is not run on
            // this path.
            getDispatchRequest().setFailureWithException(bizViolation);
        }
    }

    protected void handleFailToDeck() {
        IDispatchRequest request = getDispatchRequest();
        // The WI is loaded again by the request's gkey through getEntity rather than read from the
        // context.
        WorkInstruction wi = getEntity(WorkInstruction.class, request.getWiGkey());
        if (wi.getWiPosition().isFailToDeck()) {
            request.putValue(MannedShuttleDispatchKeys.REQUEST_WI_PLANNED_TO_FDEC, true);
        } else {
            LOGGER.warn("TZ decking was unsuccessful, but the WorkInstruction is not planned to FDEC block.");
        }
    }

    protected List<WorkInstruction> findOrCreateTransferWorkInstruction() throws BizViolation {
        // Passes the primary WI and any twin, the anchor bin gkey (null when the WI has no
        // to-position or bin), the Che resolved from the request's Che gkey, URGENT urgency, the
        // REFINE redecking preference and the twin-door setting from the config provider. A
        // BizViolation propagates to executeDecking.
        return getControlManager().findOrCreateRequiredTransferWorkInstruction(
                getWis(), // input WIs
                null,
                new ArrayList<>(),
                getBinForTzDecking(),  // anchor bin
                QueueServerClass.getAsynchronousTransferTypeRequest(true),
                ImmutableList.of(),
                false,
                TransferZoneRedeckingPreference.REFINE, // TZ redecking preference
                getEntity(Che.class, getDispatchRequest().getCheGkey()),
                QueueJob.JobUrgency.URGENT,
                getConfigProvider().shouldConsiderTwinDoorDirections());
    }

    protected IMannedShuttleDispatchConfigProvider getConfigProvider() {
        return _context.findResource(MannedShuttleDispatchKeys.MANNED_SHUTTLE_DISPATCH_CONFIG_PROVIDER);
    }

    /**
     * The primary WI always comes first; the twin is appended only when the context holds one,
     * giving one or two entries.
     */
    protected List<WorkInstruction> getWis() {
        List<WorkInstruction> wiList = new ArrayList<>();
        WorkInstruction wi = findResource(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION);
        wiList.add(wi);
        findResourceOptional(MannedShuttleDispatchKeys.CONTEXT_TWIN_WORK_INSTRUCTION)
                .ifPresent(twinWi -> wiList.add(twinWi));
        return wiList;
    }

    protected Long getBinForTzDecking() {
        WorkInstruction wi = findResource(MannedShuttleDispatchKeys.CONTEXT_WORK_INSTRUCTION);
        LocPosition anchorPos = wi.getWiToPosition();
        AbstractBin anchorBin = anchorPos != null ? anchorPos.getPosBin() : null;
        // Returns the gkey of the bin under the WI's to-position, or null when either the position
        // or its bin is missing.
        return anchorBin != null ? anchorBin.getAbnGkey() : null;
    }

    protected IControlManager getControlManager() {
        // The bean is looked up by name and cast, so a bean of another type registered under that
        // name would fail here with a ClassCastException.
        return (IControlManager) getRoasteryBean("controlManager");
    }
}
