/*
 * Checks that a retry instance from ReconnectPolicyTemplate allows maxRetries failures, then
 * reports exhausted on every later failure until resetReconnectPolicy is called. A delay of 0
 * keeps the test from waiting between attempts.
 */
package com.talbero.control.esb.yardcrane;

import java.io.IOException;

import org.junit.Test;
import org.mule.api.retry.RetryPolicy;

import static org.junit.Assert.assertTrue;

/**
 * The reconnect policy of the yard crane connection: a given number of retries, then a manual reconnect.
 */
public class ReconnectPolicyTemplateTest {

    @Test
    public void anExhaustedPolicyStaysExhaustedUntilReset() {
        final ReconnectPolicyTemplate template = new ReconnectPolicyTemplate();
        template.setMaxRetries(2);
        template.setDelay(0);
        final RetryPolicy policy = template.createRetryInstance();
        final IOException refused = new IOException("connection refused");

        assertTrue(policy.applyPolicy(refused).isOk());
        assertTrue(policy.applyPolicy(refused).isOk());
        assertTrue(policy.applyPolicy(refused).isExhausted());
        assertTrue(policy.applyPolicy(refused).isExhausted());

        // The reset is made on the template yet affects the policy already created, so the two
        // share the retry count.
        template.resetReconnectPolicy();
        assertTrue(policy.applyPolicy(refused).isOk());
    }
}
