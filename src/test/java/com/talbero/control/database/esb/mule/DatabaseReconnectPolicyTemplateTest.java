/*
 * Builds a retry policy from the template with two retries and no delay, applies it to the same
 * SQLException four times, and expects two OK answers followed by exhausted ones that stay
 * exhausted.
 */
package com.talbero.control.database.esb.mule;

import java.sql.SQLException;

import org.junit.Test;
import org.mule.api.retry.RetryPolicy;

import static org.junit.Assert.assertTrue;

/**
 * Applies the reconnect policy to repeated connection errors and checks when it gives up.
 */
public class DatabaseReconnectPolicyTemplateTest {

    /** Once the retries are used up, every further connection error finds the policy exhausted. */
    @Test
    public void policyStaysExhaustedAfterTheLastRetry() {
        final DatabaseReconnectPolicyTemplate template = new DatabaseReconnectPolicyTemplate();
        template.setMaxRetries(2);
        // A delay of 0 lets the four calls run back to back.
        template.setDelay(0);
        final RetryPolicy policy = template.createRetryInstance();
        final SQLException error = new SQLException("connection refused");

        assertTrue(policy.applyPolicy(error).isOk());
        assertTrue(policy.applyPolicy(error).isOk());
        // The third call is one more than maxRetries of 2; the fourth shows that the count neither
        // resets nor wraps once it is exhausted.
        assertTrue(policy.applyPolicy(error).isExhausted());
        assertTrue(policy.applyPolicy(error).isExhausted());
    }
}
