package com.talbero.framework.esb.server;

import javax.jms.Session;

/** Stand-in for the host platform's temporary-queue connections: only what this module calls. */
public final class TemporaryQueueConnectionManager {

    private TemporaryQueueConnectionManager() {
    }

    /** @return a new JMS session on the host's broker */
    public static Session createNewSession() {
        throw new UnsupportedOperationException("host ESB is not available");
    }
}
