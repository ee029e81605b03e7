/*
 * Checks EventTandemDetector on two QC fetch events that share transaction, work queue and crane
 * but differ in unit and time.
 */
package com.talbero.control.timelines.events;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

/**
 * Pairing of QC fetch events of one transaction into tandems.
 */
public class EventTandemDetectorTest {

    /**
     * Two fetches of distinct units two hours apart are no tandem, whichever comes first in the list.
     */
    @Test
    public void testFarApartInReverseOrderIsNoTandem() {
        final BasicEvent later = fetch("U1", TimeUnit.HOURS.toMillis(2));
        final BasicEvent earlier = fetch("U2", 0L);
        // The constructor alone marks the events it is given. The later event comes first in the
        // list.
        new EventTandemDetector(Arrays.asList(later, earlier));
        assertFalse(later.getEventIsTandemMove());
        assertFalse(earlier.getEventIsTandemMove());
    }

    private static BasicEvent fetch(final String inUnitId, final long inMillis) {
        final BasicEvent e = new BasicEvent(new Date(inMillis), inMillis);
        // Every fetch here uses the same type and subtype; only the unit and the time vary between
        // calls.
        e.setEceventType(42L);
        e.setEceventSubType(1L);
        e.setEceventTransactionId("TX1");
        e.setEceventWorkQueue("WQ1");
        e.setEceventCheName("QC01");
        e.setEceventUnitIdName(inUnitId);
        return e;
    }
}
