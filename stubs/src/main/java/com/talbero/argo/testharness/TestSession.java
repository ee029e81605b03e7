package com.talbero.argo.testharness;

import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.CheckedRunnable;
import com.talbero.framework.util.message.MessageCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Stand-in for the host platform's test session builder (what session() returns): only what this module calls. */
public class TestSession {

    private final TestHarness _harness;
    private UserContext _userContext;
    private boolean _throwIfError = true;

    /**
     * @param inHarness the harness whose yard user the session runs as
     */
    public TestSession(final TestHarness inHarness) {
        _harness = inHarness;
        _userContext = inHarness.getUserForYard();
    }

    /**
     * @param inThrowIfError whether an error in the collected messages is thrown after a run
     * @return this builder
     */
    public TestSession throwIfError(final boolean inThrowIfError) {
        _throwIfError = inThrowIfError;
        return this;
    }

    /**
     * Lets the session join one that is already open. This stand-in always opens a session of its own.
     *
     * @return this builder
     */
    public TestSession joinOrCreate() {
        return this;
    }

    /**
     * Runs the session as the harness's yard user.
     *
     * @return this builder
     */
    public TestSession atYardScope() {
        _userContext = _harness.getUserForYard();
        return this;
    }

    /**
     * @return a persistence template for the session's user
     */
    public <T> PersistenceTemplate<T> open() {
        return new PersistenceTemplate<>(_userContext);
    }

    /**
     * Runs the body in a new session; an exception the body throws is collected as an error.
     *
     * @param inBody what to run
     */
    public void openAndRun(final CheckedRunnable inBody) {
        PersistenceTemplate<Object> pt = open();
        pt.invokeRunnable(inBody);
        checkErrors(pt.getMessageCollector());
    }

    /**
     * Runs the body in a new session and returns its result.
     *
     * @param inBody what to run
     * @return the body's result
     */
    public <T> T openAndGet(final Callable<T> inBody) {
        List<T> result = new ArrayList<>(1);
        openAndRun(() -> result.add(inBody.call()));
        return result.isEmpty() ? null : result.get(0);
    }

    private void checkErrors(final MessageCollector inCollector) {
        if (_throwIfError && inCollector != null && inCollector.hasError()) {
            throw new IllegalStateException(String.valueOf(inCollector));
        }
    }
}
