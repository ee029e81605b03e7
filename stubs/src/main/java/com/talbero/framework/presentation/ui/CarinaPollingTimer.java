package com.talbero.framework.presentation.ui;

import com.talbero.framework.presentation.ui.event.CarinaUIEvent;
import com.talbero.framework.presentation.ui.event.listener.AbstractCarinaPollingTimerEventListener;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host's UI polling timer: only what this module calls.
 * After the initial delay it calls the listener once, or every delay while it repeats, until stopped.
 */
public class CarinaPollingTimer {

    private final int _delayMillis;
    private final AbstractCarinaPollingTimerEventListener _listener;
    private int _initialDelayMillis;
    private boolean _repeats = true;
    private ScheduledExecutorService _executor;
    private ScheduledFuture<?> _future;

    /** Creates a timer of the given delay in milliseconds that calls the given listener. */
    public CarinaPollingTimer(final int inDelayMillis, final AbstractCarinaPollingTimerEventListener inListener) {
        _delayMillis = inDelayMillis;
        _initialDelayMillis = inDelayMillis;
        _listener = inListener;
    }

    /** Sets whether the timer calls the listener again after every delay (the default) or once. */
    public void setRepeats(final boolean inRepeats) {
        _repeats = inRepeats;
    }

    /** Sets the delay in milliseconds before the first call. */
    public void setInitialDelay(final int inInitialDelayMillis) {
        _initialDelayMillis = inInitialDelayMillis;
    }

    /** Starts the timer (a running timer is left as it is). */
    public synchronized void start() {
        if (_future != null && !_future.isDone()) {
            return;
        }
        if (_executor == null) {
            _executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "CarinaPollingTimer");
                thread.setDaemon(true);
                return thread;
            });
        }
        Runnable tick = () -> _listener.pollingTimerActionPerformed(new CarinaUIEvent(this));
        _future = _repeats && _delayMillis > 0
                ? _executor.scheduleWithFixedDelay(tick, _initialDelayMillis, _delayMillis, TimeUnit.MILLISECONDS)
                : _executor.schedule(tick, _initialDelayMillis, TimeUnit.MILLISECONDS);
    }

    /** Stops the timer. */
    public synchronized void stop() {
        if (_future != null) {
            _future.cancel(false);
            _future = null;
        }
    }

    /** Stops the timer and releases its thread. */
    public synchronized void dispose() {
        stop();
        if (_executor != null) {
            _executor.shutdown();
            _executor = null;
        }
    }
}
