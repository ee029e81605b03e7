/*
 * Retry-policy template for Mule connections that allows a fixed number of reconnect attempts,
 * each preceded by a fixed pause. The attempt counter belongs to the template, not to each policy.
 * As a result, every CustomRetryPolicy from createRetryInstance draws on one shared budget until
 * resetReconnectPolicy sets it back to zero.
 */
package com.talbero.control.database.esb.mule;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.mule.api.retry.RetryPolicy;
import org.mule.retry.PolicyStatus;
import org.mule.retry.policies.AbstractPolicyTemplate;

public class DatabaseReconnectPolicyTemplate extends AbstractPolicyTemplate
{
    private static final Logger LOGGER_CRP = Logger.getLogger(DatabaseReconnectPolicyTemplate.class);

    /**
     * AtomicLong lets policy instances on different threads count attempts without losing
     * increments.
     */
    private final AtomicLong _counter = new AtomicLong();
    private long _maxRetries;
    private long _delay;

    @Override
    public RetryPolicy createRetryInstance()
    {
        return new CustomRetryPolicy();
    }

    public void setMaxRetries(long inMaxRetries)
    {
        _maxRetries = inMaxRetries;
    }

    public void setDelay(long inDelay)
    {
        _delay = inDelay;
    }

    public void resetReconnectPolicy()
    {
        _counter.set(0L);
    }

    protected class CustomRetryPolicy implements RetryPolicy
    {
        @Override
        public PolicyStatus applyPolicy(Throwable throwable)
        {
            // The count is compared before it is incremented. With maxRetries 3, calls see 0, 1
            // and 2 and retry, logging attempts 1, 2 and 3. The fourth call sees 3 and is
            // exhausted, as is every later call until a reset. With maxRetries 0, the first call
            // is already exhausted.
            if (_counter.getAndIncrement() >= _maxRetries)
            {
                LOGGER_CRP.warn(String.format(
                        "Connection error: %s\nReconnect policy exhausted. Manual reconnect required",
                        throwable.getMessage()));
                return PolicyStatus.policyExhausted(throwable);
            }

            try
            {
                // The pause is in milliseconds; the default delay of 0 retries without waiting.
                TimeUnit.MILLISECONDS.sleep(_delay);
            }
            catch (InterruptedException ignore)
            {
            }

            if (LOGGER_CRP.isInfoEnabled())
            {
                LOGGER_CRP.info(String.format("Connection error: %s\nReconnect attempt %s out of %s",
                        throwable.getMessage(), _counter.get(), _maxRetries));
            }

            return PolicyStatus.policyOk();
        }
    }
}
