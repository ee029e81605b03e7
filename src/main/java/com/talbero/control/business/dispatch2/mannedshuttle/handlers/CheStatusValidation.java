package com.talbero.control.business.dispatch2.mannedshuttle.handlers;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.mannedshuttle.MannedShuttleDispatchKeys;

/**
 * Validates the Che associated with the request and fails the request if there is an issue.
 * Adds the Che id associated with the request to the dispatch request.
 */
public class CheStatusValidation extends AbstractDispatchHandler {

    @Override
    public void process() {
        IDispatchRequest request = getDispatchRequest();
        // Looks the Che up by the request's gkey. A missing entity fails the request.
        Che che = getEntity( Che.class, request.getCheGkey() );

        if (che == null) {
            _context.setDispatchFailed( createUserMessage( ControlPropertyKeys.INFO, "Could not find Che for gkey " + request.getCheGkey() ) );
            // Returning here leaves REQUEST_CHE_ID unset, and later handlers that read it must not
            // run on a failed request.
            return;
        }

        Long cheId = che.getCheId();
        if (cheId == null) {
            _context.setDispatchFailed( createUserMessage( ControlPropertyKeys.INFO, "Null Che id for gkey " + request.getCheGkey() ) );
            return;
        }

        // Ecn4BentoCompositionHandler reads this id back and narrows it to a short.
        request.putValue( MannedShuttleDispatchKeys.REQUEST_CHE_ID, cheId );
    }
}
