package com.talbero.framework.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Stand-in for the host platform's simple future: a value that one thread sets and others wait for. */
public class SimpleFuture<T> implements Future<T> {
    private final CountDownLatch _done = new CountDownLatch(1);
    private volatile T _value;
    private volatile boolean _cancelled;

    /** Creates a future without a value. */
    public SimpleFuture() {
    }

    /** Sets the value and wakes the waiters; later values are ignored. */
    public synchronized void setValue(final T inValue) {
        if (_done.getCount() > 0) {
            _value = inValue;
            _done.countDown();
        }
    }

    /** Waits for the value. @return the value */
    public T getValue() {
        try {
            _done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw BizFailure.wrap(e);
        }
        return _value;
    }

    /** Waits at most the given time for the value. @return the value, or null when none came in time */
    public T getValue(final long inTimeout, final TimeUnit inUnit) {
        try {
            return _done.await(inTimeout, inUnit) ? _value : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw BizFailure.wrap(e);
        }
    }

    @Override
    public synchronized boolean cancel(final boolean inMayInterruptIfRunning) {
        if (_done.getCount() == 0) {
            return false;
        }
        _cancelled = true;
        _done.countDown();
        return true;
    }

    @Override
    public boolean isCancelled() {
        return _cancelled;
    }

    @Override
    public boolean isDone() {
        return _done.getCount() == 0;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        _done.await();
        return _value;
    }

    @Override
    public T get(final long inTimeout, final TimeUnit inUnit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!_done.await(inTimeout, inUnit)) {
            throw new TimeoutException("no value within " + inTimeout + " " + inUnit);
        }
        return _value;
    }
}
