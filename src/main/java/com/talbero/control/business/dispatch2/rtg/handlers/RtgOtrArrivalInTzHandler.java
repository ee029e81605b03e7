/*
 * Gates delivery and receival dispatches on where the truck actually is, when transfer-zone
 * dispatch is enabled. shouldRun reads the move kind from the request and the flag from the config
 * provider held in the context. process follows the RTG work instruction to its truck transaction
 * and truck visit position, and fails early if the truck has not arrived. Otherwise it passes the
 * truck's bin and the move's transfer-zone stack to validateTruckPositionForTzDispatch.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.rtg.IRtgDispatchConfigProvider;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.YardStack;

import org.apache.log4j.Logger;

/**
 * Handler which ensures that a truck is in the transfer zone of the move before it is dispatched.
 */
public class RtgOtrArrivalInTzHandler extends AbstractDispatchHandler {

    @Override
    public boolean shouldRun() {
        if (!WiMoveKindEnum.Delivery.equals(getDispatchRequest().getMoveKind()) &&
                !WiMoveKindEnum.Receival.equals(getDispatchRequest().getMoveKind())) {
            return false;
        }
        // This is the exact negation of the flag check in RtgOtrArrivalAtTpOnlyHandler, so for a
        // delivery or receival only one of the two handlers runs.
        return ((IRtgDispatchConfigProvider) _context.findResource(RtgKeys.RTG_DISPATCH_CONFIG_PROVIDER)).isTruckInTzDispatchReady();
    }

    @Override
    public void process() {
        WorkInstruction dispatchWi = (WorkInstruction) _context.findResource(RtgKeys.RTG_WORK_INSTRUCTION);

        //Grabbing the truck from the TRAN here
        TruckTransaction tran = getEntity(TruckTransaction.class, dispatchWi.getWiTranGkey());

        //Deal with the case when the truck is on the it's way to the TP
        LocPosition truckPos = tran.getTranTruckVisit().getTvdtlsPosition();
        // A work instruction slot of "TIP", in any letter case, or an unknown truck position
        // counts as not arrived. Either way the dispatch fails with the not-arrived message and no
        // position check is made. For example, testOTRInTransit sets the slot to "TIP" and expects
        // RTG_DISPATCHER_TRUCK_NOT_ARRIVED.
        if ("TIP".equalsIgnoreCase(dispatchWi.getWiPosition().getPosSlot()) || truckPos == null) {
            if (truckPos == null) {
                LOGGER.debug("Truck Pos for " + dispatchWi + " is null");
            }
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED));
        } else {
            AbstractBin truckPosBin = truckPos.getPosBin();
            // For TRANSFER_IN the transfer zone is the move's origin stack; every other purpose,
            // including a null one, uses the destination stack.
            boolean isInbound = WaMovePurposeEnum.TRANSFER_IN.equals(_context.getDispatchRequest().getWaMovePurpose());
            YardStack moveTzStack = isInbound
                    ? (YardStack) _context.findResource(RtgKeys.RTG_ORIGIN_YARDSTACK)
                    : (YardStack) _context.findResource(RtgKeys.RTG_DESTINATION_YARDSTACK);

            validateTruckPositionForTzDispatch(truckPosBin, moveTzStack);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(RtgOtrArrivalInTzHandler.class);
}
