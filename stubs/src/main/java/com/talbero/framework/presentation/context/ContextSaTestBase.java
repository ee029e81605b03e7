package com.talbero.framework.presentation.context;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.test.BaseTestCase;

/** Stand-in for the host's request-context test base: only what this module calls and overrides. */
public abstract class ContextSaTestBase extends BaseTestCase {

    /** Creates the test of the given name. */
    protected ContextSaTestBase(final String inName) {
        super();
        setName(inName);
    }

    /** @return the user the tests run as (the stand-in's system user) */
    public UserContext getTestUser() {
        return UserContextUtils.getSystemUserContext();
    }

    /** @return the request context of the test user */
    protected abstract RequestContext createRequestContext();

    /** @return the request context of the given user */
    protected abstract RequestContext createRequestContext(UserContext inAuthenticatedUserContext);
}
