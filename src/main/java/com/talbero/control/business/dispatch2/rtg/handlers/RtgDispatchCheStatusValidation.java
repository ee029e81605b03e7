/*
 * Checks the che named by the dispatch request before dispatch goes ahead. It looks the che up by
 * gkey and fails the context on the first problem it finds: a missing che, suspended auto
 * dispatch, or a status that is not available to dispatch. A che that passes all three checks
 * leaves the context untouched.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;

/**
 * Fails the dispatch if the che is not able to be assigned.
 */
public class RtgDispatchCheStatusValidation extends AbstractDispatchHandler {

    @Override
    public void process() {
        IDispatchRequest request = getDispatchRequest();
        Che che = getEntity(Che.class, request.getCheGkey());
        if (che == null) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.INFO,
                    "could not find che for gkey: " + request.getCheGkey()));
            return;
        }

        // failure 1: automation suspended
        if (Boolean.TRUE.equals(che.getCheSuspendAutoDispatch())) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_CHE_AUTO_DISPATCH_SUSPENDED));
            return;
        }

        // failure 2: che status
        if (!Che.isCheAvailableToDispatch(che.getCheStatusEnum())) {
            _context.setDispatchFailed(createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_CHE_NOT_AVAILABLE_FOR_DISPATCH, che.getCheStatusEnum()));
            return;
        }
    }
}
