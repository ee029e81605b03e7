/*
 * Implements a Mule retry policy that never gives up: each applyPolicy call sleeps a fixed number
 * of milliseconds and reports OK, and it reports exhaustion only when the thread is interrupted.
 */
package com.talbero.control.esb.mule.replacements.retry;

import org.jetbrains.annotations.NotNull;
import org.mule.api.retry.RetryPolicy;
import org.mule.retry.PolicyStatus;

public class ForeverRetryPolicy implements RetryPolicy {
    private final long _sleepTime;

    public ForeverRetryPolicy(long inSleepTime) {
        _sleepTime = inSleepTime;
    }

    @Override
    public PolicyStatus applyPolicy(@NotNull Throwable inThrowable) {
        try {
            Thread.sleep(_sleepTime);
            return PolicyStatus.policyOk();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            return PolicyStatus.policyExhausted(e);
        }
    }
}
