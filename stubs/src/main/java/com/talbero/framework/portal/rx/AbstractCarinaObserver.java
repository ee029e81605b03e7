package com.talbero.framework.portal.rx;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import rx.Observer;

/**
 * Stand-in for the host platform's observer base class: only what this module calls.
 * An exception thrown by {@link #safeOnNext} is logged and does not end the subscription.
 */
public abstract class AbstractCarinaObserver<T> implements Observer<T> {

    private static final Logger LOGGER = Logger.getLogger(AbstractCarinaObserver.class);

    private final String _name;

    /** Creates an observer with a name used in its log lines. */
    protected AbstractCarinaObserver(@NotNull final String inName) {
        _name = inName;
    }

    /** Handles one item. */
    protected abstract void safeOnNext(T inItem);

    @Override
    public void onNext(final T inItem) {
        try {
            safeOnNext(inItem);
        } catch (RuntimeException e) {
            LOGGER.error(_name + ": failed to handle " + inItem, e);
        }
    }

    @Override
    public void onError(final Throwable inError) {
        LOGGER.error(_name + ": observable failed", inError);
    }

    @Override
    public void onCompleted() {
        LOGGER.debug(_name + ": observable completed");
    }
}
