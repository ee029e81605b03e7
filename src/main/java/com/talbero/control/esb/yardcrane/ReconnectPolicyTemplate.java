/*
 * Mule reconnection policy whose retry instances all share one attempt counter held by the
 * template. A permitted attempt sleeps a fixed delay first. Once the counter reaches the maximum,
 * the policy reports exhausted until resetReconnectPolicy sets the counter back to zero.
 */
package com.talbero.control.esb.yardcrane;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.mule.api.retry.RetryPolicy;
import org.mule.retry.PolicyStatus;
import org.mule.retry.policies.AbstractPolicyTemplate;

public class ReconnectPolicyTemplate extends AbstractPolicyTemplate {

    @Override
    public RetryPolicy createRetryInstance() {
        return new CustomRetryPolicy();
    }

    public void setMaxRetries(final long inMaxRetries) {
        _maxRetries = inMaxRetries;
    }

    public void setDelay(final long inDelay) {
        _delay = inDelay;
    }

    protected class CustomRetryPolicy implements RetryPolicy {
        public PolicyStatus applyPolicy(Throwable inCause) {
            // The counter is post-incremented on every call, exhausted ones included. With
            // _maxRetries 3, the calls that see 0, 1 and 2 log attempts 1 to 3, and later calls
            // are exhausted. Left unset, _maxRetries is 0, so the first failure is already
            // exhausted.
            if (_counter.getAndIncrement() >= _maxRetries) {
                LOGGER_RPT.warn(String.format("Connection error: %s\nReconnect policy exhausted. Manual reconnect required", inCause.getMessage()));
                return PolicyStatus.policyExhausted(inCause);
            }

            // An interrupt cuts the sleep short and is swallowed, and the attempt still returns
            // OK.
            try {
                TimeUnit.MILLISECONDS.sleep(_delay);
            } catch (InterruptedException e) {
                //ignore
            }
            if (LOGGER_RPT.isInfoEnabled()) {
                LOGGER_RPT.info(String.format("Connection error: %s\nReconnect attempt %s out of %s", inCause.getMessage(), _counter.get(), _maxRetries));
            }
            return PolicyStatus.policyOk();
        }
    }

    /**
     * Resets the retry counter to '0'
     */
    public void resetReconnectPolicy() {
        _counter.set(0);
    }

    private final AtomicLong _counter = new AtomicLong();
    private long _maxRetries;
    private long _delay;
    private static final Logger LOGGER_RPT = Logger.getLogger(ReconnectPolicyTemplate.class);
}
