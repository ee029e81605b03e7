/*
 * Checks that ResourceAccessLockingQueue does not keep an actor waiting in line for a resource
 * after that actor has timed out.
 */
package com.talbero.control.eci.emulation;

import java.util.concurrent.TimeoutException;

import org.junit.Test;

import static org.junit.Assert.fail;

/**
 * Access to a transfer zone position shared by the emulated vehicles.
 */
public class ResourceAccessLockingQueueTest {

    @Test
    public void anActorThatTimedOutNoLongerHoldsUpTheResource() throws Exception {
        // The constructor argument bounds how long obtain waits before it throws TimeoutException;
        // with 200 the blocked call below gives up quickly.
        final ResourceAccessLockingQueue<String, String> queue = new ResourceAccessLockingQueue<>(200L);
        queue.obtain("AGV1", "TZ1");
        try {
            queue.obtain("AGV2", "TZ1");
            fail("AGV2 got the position that AGV1 holds");
        } catch (TimeoutException expected) {
            // AGV2 gave up waiting
        }
        // Only the holding actor's release frees TZ1; without it, the obtain for AGV3 would time
        // out as well.
        queue.release("AGV1", "TZ1");
        // the next vehicle gets the free position at once, not after AGV2 that left
        queue.obtain("AGV3", "TZ1");
    }
}
