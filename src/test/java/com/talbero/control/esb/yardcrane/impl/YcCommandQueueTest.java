package com.talbero.control.esb.yardcrane.impl;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Builds a queue entry from a command's column map, as read for a command that is still pending.
 */
public class YcCommandQueueTest {

    @Test
    public void buildsPendingCommandWithoutAta() {
        final Map<String, Object> map = new HashMap<>();
        map.put("CQ_GKEY", "42");
        map.put("CQ_STATUS", "PENDING");

        final YcCommandQueue queue = new YcCommandQueue.Builder(map).build();

        assertEquals(42L, queue.getCQkey());
        assertEquals("PENDING", queue.getCQStatus());
        assertNull(queue.getATA());
    }
}
