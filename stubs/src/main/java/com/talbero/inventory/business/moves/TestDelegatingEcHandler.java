package com.talbero.inventory.business.moves;

import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ContextHelper;
import com.talbero.community.message.Message;

/** Stand-in for the host platform's test handler of equipment-control messages that wraps the configured one. */
public class TestDelegatingEcHandler implements IEcHandler {

    private static final String XPS_SERVER_WITH_XD = "XPS_SERVER_WITH_XD";

    private final IEcHandler _delegate;

    /** Creates the handler around the given one. */
    public TestDelegatingEcHandler(final IEcHandler inDelegate) {
        _delegate = inDelegate;
    }

    /** @return whether bento processing is set to the planning server with the expert decker: only then is a discharge forwarded */
    @Override
    public boolean isDischargeBentoToBeForwardedToXps(final Message inMessage) {
        return ArgoConfig.BENTO_PROCESSING_MECHANISM.isSetTo(XPS_SERVER_WITH_XD, ContextHelper.getThreadUserContext());
    }
}
