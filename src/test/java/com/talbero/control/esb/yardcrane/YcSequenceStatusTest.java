/*
 * Checks that YcSequenceStatus.get accepts a status text it does not know, keeps its spaces, and
 * returns the same instance when that text is read again.
 */
package com.talbero.control.esb.yardcrane;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Sequence states as a yard crane reports them in its CHE status rows, spaces included.
 */
public class YcSequenceStatusTest {

    @Test
    public void anUnknownStatusWithSpacesIsReadAgainOnTheNextStatusRow() {
        final YcSequenceStatus first = YcSequenceStatus.get("WAITING FOR POWER");
        assertEquals("WAITING FOR POWER", first.getStatus());
        assertSame(first, YcSequenceStatus.get("WAITING FOR POWER"));
    }
}
