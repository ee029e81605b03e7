/*
 * Checks both directions of AutoDbWqId. of builds the NAME:VIRTUAL~GKEY form from a work queue's
 * name and gkey, and fromAutoDbName parses that form back into name and gkey, rejecting anything
 * else with IllegalArgumentException.
 */
package com.talbero.control.eci.autodb;

import com.talbero.inventory.business.moves.WorkQueue;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The name under which a work queue is known to the automation database, and back.
 */
public class AutoDbWqIdTest {

    /**
     * An anonymous subclass with an instance initializer sets the name and gkey, so the test needs
     * nothing from WorkQueue beyond its two setters.
     */
    private static WorkQueue workQueue(final String inName, final long inGkey) {
        return new WorkQueue() {
            {
                setWqName(inName);
                setWqGkey(inGkey);
            }
        };
    }

    @Test
    public void workQueueNamesRoundTripThroughTheAutoDbName() {
        final AutoDbWqId plain = AutoDbWqId.of(workQueue("APLC-load-15A", 139L));
        // A name without a ':' part is made a virtual queue ":0".
        assertEquals("APLC-load-15A:0~139", plain.toString());
        // getN4WqName strips the :0 that of added, but it keeps an explicit :1, as the next case
        // shows.
        assertEquals("APLC-load-15A", plain.getN4WqName());
        final AutoDbWqId virtual = AutoDbWqId.of(workQueue("APLC-load-15A:1", 140L));
        assertEquals("APLC-load-15A:1~140", virtual.toString());
        assertEquals("APLC-load-15A:1", virtual.getN4WqName());

        final AutoDbWqId parsed = AutoDbWqId.fromAutoDbName(plain.toString());
        // The parsed name keeps the virtual part :0, unlike the getN4WqName of the queue it came
        // from.
        assertEquals("APLC-load-15A:0", parsed.getName());
        assertEquals(Long.valueOf(139L), parsed.getGkey());
    }

    @Test
    public void malformedAutoDbNamesAreRejected() {
        // The cases are: empty; no separator; an empty name; an empty gkey; a gkey that is not a
        // number; and a 20-digit gkey, which exceeds the range of long.
        for (String bad : new String[]{"", "random string", "~3830", "ABC~", "1123~ABC", "A~99999999999999999999"}) {
            try {
                AutoDbWqId.fromAutoDbName(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                // not NAME~GKEY
            }
        }
    }
}
