package com.talbero.framework.presentation.context;

import com.talbero.framework.presentation.TestRequestContext;

/**
 * Stand-in for the host's stand-alone test request context: only what this module calls.
 * It behaves as the test request context: beans come from the application context; the user is the one set on it.
 */
public class StandAloneTestPresentationRequestContext extends TestRequestContext {

    /** Creates a context for the user of the given id; the user itself is the one set later. */
    public StandAloneTestPresentationRequestContext(final String inUserId) {
    }
}
