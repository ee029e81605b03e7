package com.talbero.framework.test;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host platform's test case that opens and closes its persistence work by hand: only what
 * this module calls. Starting binds the user context to the thread; ending unbinds it.
 */
public abstract class ManualHibernateTestCase extends BaseTestCase {

    private static final Logger LOGGER = Logger.getLogger(ManualHibernateTestCase.class);

    /** Makes a test case without a name. */
    protected ManualHibernateTestCase() {
    }

    /** @param inName the test's name */
    protected ManualHibernateTestCase(final String inName) {
        super(inName);
    }

    /** @return the user context tests run as */
    public UserContext getTestUserContext() {
        return UserContextUtils.getSystemUserContext();
    }

    /** Starts persistence work as the test user. */
    public void startHibernate() {
        startHibernateWithUser(getTestUserContext());
    }

    /** Starts persistence work as the given user. */
    public void startHibernateWithUser(@NotNull final UserContext inUserContext) {
        UserContext.setThreadUserContext(inUserContext);
    }

    /** Ends persistence work. */
    public void endHibernate() {
        UserContext.setThreadUserContext(null);
    }

    /** Fails the test, reporting the exception. */
    protected void failOnException(final String inMessage, final Throwable inThrowable) {
        LOGGER.error(inMessage, inThrowable);
        fail(inMessage + ": " + inThrowable);
    }
}
