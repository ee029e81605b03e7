/*
 * Starts the module, takes the cheTripHistoryProcessor bean and calls its filter directly with
 * hand-built EcEvent creation events; no bus is involved, so nothing is processed. The events
 * differ only in their EC event type description and work assignment gkey, and filter gets null as
 * its second argument.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.host.ModuleStart;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Which EC events the start's cheTripHistoryProcessor (with the module's trip-history manager) takes. */
public class CheTripHistoryEventBusProcessorTest {

    private static ModuleStart _start;

    @BeforeClass
    public static void startModule() throws Exception {
        System.setProperty(ModuleStart.PORT_PROPERTY, "0");
        _start = ModuleStart.start();
    }

    @AfterClass
    public static void stopModule() {
        _start.stop();
    }

    /** Only EC events of a trip-relevant type that belong to a work assignment (gkey neither null nor 0) are taken. */
    @Test
    public void takesRelevantEventsOfWorkAssignments() {
        final CheTripHistoryEventBusProcessor processor =
                (CheTripHistoryEventBusProcessor) Roastery.getBean(CheTripHistoryEventBusProcessor.BEAN_ID);
        assertTrue(processor.filter(event("DSPT", 7L), null));
        assertTrue(processor.filter(event("CMPL", 7L), null));
        // A gkey of 0 is refused like a missing one.
        assertFalse(processor.filter(event("DSPT", 0L), null));
        assertFalse(processor.filter(event("DSPT", null), null));
        // A valid gkey does not help an EC event type outside the trip-relevant set.
        assertFalse(processor.filter(event("NOT_A_TRIP_EVENT", 7L), null));
    }

    private static BaseBusEvent event(final String inEcEventType, final Long inWaGkey) {
        final Map<MetafieldId, Serializable> fields = new HashMap<>();
        fields.put(ArgoField.ECEVENT_TYPE_DESCRIPTION, inEcEventType);
        fields.put(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, inWaGkey);
        // filter works without a user context or key field on the event.
        return new BaseBusEvent(null, "DB_ENTITY_CREATED", "EcEvent", null, fields);
    }
}
