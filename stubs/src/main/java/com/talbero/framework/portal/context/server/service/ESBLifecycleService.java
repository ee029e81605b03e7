package com.talbero.framework.portal.context.server.service;

import com.talbero.framework.portal.context.server.IServerConfig;

/**
 * Stand-in for the host platform's ESB lifecycle service: only what this module calls.
 * The host's ESB is not here, so it cannot be started.
 */
public class ESBLifecycleService extends AbstractLifecycleService {

    /** Not available: the host's ESB is not here. */
    @Override
    public void initialize(final IServerConfig inConfig) {
        throw new UnsupportedOperationException("the host's ESB is not available");
    }
}
