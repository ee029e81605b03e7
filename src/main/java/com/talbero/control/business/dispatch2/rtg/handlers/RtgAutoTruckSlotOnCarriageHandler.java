/*
 * Keeps the slot on carriage of an auto truck's outbound WI when the RTG move is dispatched.
 * shouldRun admits only transfer-out dispatches that have an RTG work instruction and an auto
 * truck as carry CHE. process then copies the slot from the WI's to-position onto the destination
 * position in the dispatch context.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.apache.log4j.Logger;

/**
 *     For transfer-out dispatches carried by an auto truck, copies the slot on carriage of the
 *     work instruction's to-position onto the RTG move's destination position.
 */
public class RtgAutoTruckSlotOnCarriageHandler extends AbstractDispatchHandler {
    private static final Logger LOGGER = Logger.getLogger(RtgAutoTruckSlotOnCarriageHandler.class);

    @Override
    public boolean shouldRun() {
        // The handler runs only when all three checks pass; a missing carry CHE counts as not an
        // auto truck.
        if (!WaMovePurposeEnum.TRANSFER_OUT.equals(getDispatchRequest().getWaMovePurpose())) {
            return false;
        }
        if (!_context.findResourceOptional(RtgKeys.RTG_WORK_INSTRUCTION).isPresent()) {
            return false;
        }
        return (Boolean) _context.findResourceOptional(RtgKeys.RTG_CARRY_CHE).map(Che::isAutoTruck).orElse(false);
    }

    @Override
    public void process() {
        WorkInstruction wi = (WorkInstruction) findResource(RtgKeys.RTG_WORK_INSTRUCTION);
        LocPosition currentWiToPos = wi.getWiToPosition();
        // With no to-position on the WI there is no slot to copy, so the destination keeps its
        // current value.
        if (currentWiToPos != null) {
            LocPosition destPos = (LocPosition) findResource(RtgKeys.RTG_DESTINATION_LOCPOS);
            // The debug check avoids building the message string when debug logging is off.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Persisting the slot on carriage (" + currentWiToPos.getPosSlotOnCarriage()
                        + ") from the current wi position to the RTG move's destination " + destPos + " for " + wi.describeWi());
            }
            destPos.setPosSlotOnCarriage(currentWiToPos.getPosSlotOnCarriage());
        }
    }
}
