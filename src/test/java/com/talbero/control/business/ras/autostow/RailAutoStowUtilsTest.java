package com.talbero.control.business.ras.autostow;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A 40' unit on a two-character TBFR slot also fills the other 20' slot of its own platform.
 */
public class RailAutoStowUtilsTest {

    @Test
    public void pairsTbfrFrontAndRearOnTheSamePlatform() {
        assertEquals("1R", RailAutoStowUtils.getPairedSlot("1F", 2));
        assertEquals("1F", RailAutoStowUtils.getPairedSlot("1R", 2));
    }
}
