package com.talbero.control.portal.optimization.asc.util;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs itself repeatedly: each call runs one task, then submits this same instance to the
 * completion service again, so every iteration's result arrives as its own future.
 */
public abstract class AbstractLoopCallable<R> implements Callable<R> {
    private final CompletionService<R> _completionService;
    private final AtomicLong _delayMilliseconds = new AtomicLong();
    /**
     * True by default, so the first exception thrown by a task ends the loop.
     */
    private final AtomicBoolean _stopOnException = new AtomicBoolean(true); // default


    public AbstractLoopCallable(CompletionService<R> inCompletionService) {
        _completionService = inCompletionService;
    }

    public long getDelayMilliseconds() {
        return _delayMilliseconds.get();
    }

    public void setDelayMilliseconds(long inMillis) {
        _delayMilliseconds.set(inMillis);
    }

    public boolean isStopOnException() {
        return _stopOnException.get();
    }

    public void setStopOnException(boolean isStopOnException) {
        _stopOnException.set(isStopOnException);
    }

    @Override
    public final R call() throws Exception {
        try {
            R result = innerCall();

            resubmit();

            return result;
        } catch (Throwable t){
            // When the loop should keep going after a failure, it resubmits before rethrowing, so
            // the failed future still carries the exception.
            if (!isStopOnException()){
                resubmit();
            }

            // Rethrowing a Throwable is allowed here because the try block only throws Exception
            // or unchecked errors.
            throw t;
        }
    }

    protected void resubmit(){
        // if the delay was changed externally, the delay driver (this) will have to notice the next time it executes
        try {
            // This sleeps on the pool thread running this call, so that thread is held for the
            // whole delay.
            Thread.sleep(_delayMilliseconds.get());
        } catch (InterruptedException e) {
            // Restores the interrupt flag and skips resubmitting, so an interrupt during the delay
            // ends the loop.
            Thread.currentThread().interrupt();
            return;
        }

        try {
            _completionService.submit(this);
        } catch (RejectedExecutionException ignored){
            // this should happen typically on shutdown
            // note the loop killer pattern will not work properly if the completion service is a
            // scheduledExecutorService, because those do not reject task on shutdown
            // in such times, we just don't resubmit this thread and hope it gets GCed
        }
    }

    protected R innerCall() throws Exception {
        // A new task is fetched on every iteration.
        return getNextTask().call();
    }

    protected abstract Callable<R> getNextTask();
}
