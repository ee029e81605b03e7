package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.IRtgDispatchConfigProvider;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;

/**
 * A handler that fails the dispatch of delivery and receival moves while the truck is not ready for transfer.
 * Only runs when dispatching on truck arrival in the transfer zone is not configured.
 */
public class RtgOtrArrivalAtTpOnlyHandler extends AbstractDispatchHandler {
    /**
     * Runs only for delivery and receival moves, and only when truck-in-TZ dispatch is off.
     * RtgOtrArrivalInTzHandler uses the same move kinds with the opposite setting, so at most one
     * of the two runs.
     */
    @Override
    public boolean shouldRun() {
        if (!WiMoveKindEnum.Delivery.equals(getDispatchRequest().getMoveKind()) &&
                !WiMoveKindEnum.Receival.equals(getDispatchRequest().getMoveKind())) {
            return false;
        }

        return !((IRtgDispatchConfigProvider) _context.findResource(RtgKeys.RTG_DISPATCH_CONFIG_PROVIDER)).isTruckInTzDispatchReady();
    }

    @Override
    public void process() {
        IDispatchRequest request = _context.getDispatchRequest();
        // The unboxing cast throws NullPointerException if the stored value is null.
        boolean truckReadyForTransfer = (boolean) request.findResource(RtgKeys.IS_TRUCK_READY_FOR_TRANSFER);

        if (!truckReadyForTransfer) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED));
        }
    }
}
