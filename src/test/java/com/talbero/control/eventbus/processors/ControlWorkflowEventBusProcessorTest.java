/*
 * Calls filter on a processor made by create(), with no module start, after giving it an event map
 * keyed by event type. Starting events are WorkAssignment created or updated events whose status
 * is UNKNOWN, and they need no map entry. ECI events need both a map entry and the ECI_ prefix.
 * disableEventProcessing turns both kinds off on the same instance, so it is called last.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import org.junit.Test;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Which events the workflow processor (the start's controlWorkflowEventBusProcessor bean, made by create()) takes. */
public class ControlWorkflowEventBusProcessorTest {

    /** Starting events: a WorkAssignment created or updated while its status is UNKNOWN; ECI events: configured and ECI_ prefixed. */
    @Test
    public void takesStartingEventsAndConfiguredEciEventsWhileEnabled() {
        final ControlWorkflowEventBusProcessor processor = ControlWorkflowEventBusProcessor.create();
        final Map<String, Set<String>> events = new HashMap<>();
        // An empty entity set still lets a Che event of this type through, so the set puts no
        // limit on the entity in these cases.
        events.put("ECI_AHT_UNAVAILABLE", Collections.<String>emptySet());
        events.put("CTL_ANY", Collections.<String>emptySet());
        processor.setEvents(events);

        assertTrue(processor.filter(event(BusEventTypeEnum.DB_ENTITY_CREATED.getName(), "WorkAssignment", WaStatusEnum.UNKNOWN), null));
        assertTrue(processor.filter(event(BusEventTypeEnum.DB_ENTITY_UPDATED.getName(), "WorkAssignment", WaStatusEnum.UNKNOWN), null));
        // A created WorkAssignment whose status is already PENDING_DISPATCH is not a starting
        // event.
        assertFalse(processor.filter(event(BusEventTypeEnum.DB_ENTITY_CREATED.getName(), "WorkAssignment", WaStatusEnum.PENDING_DISPATCH), null));
        // The entity must be WorkAssignment; an UNKNOWN status on another entity is refused.
        assertFalse(processor.filter(event(BusEventTypeEnum.DB_ENTITY_CREATED.getName(), "WorkInstruction", WaStatusEnum.UNKNOWN), null));

        assertTrue(processor.filter(event("ECI_AHT_UNAVAILABLE", "Che", null), null));
        // ECI_ prefixed but not in the map, so it is refused.
        assertFalse(processor.filter(event("ECI_ASC_UNAVAILABLE", "Che", null), null));
        // In the map but without the ECI_ prefix, so it is refused too.
        assertFalse(processor.filter(event("CTL_ANY", "Che", null), null));

        processor.disableEventProcessing();
        assertFalse(processor.filter(event(BusEventTypeEnum.DB_ENTITY_CREATED.getName(), "WorkAssignment", WaStatusEnum.UNKNOWN), null));
        assertFalse(processor.filter(event("ECI_AHT_UNAVAILABLE", "Che", null), null));
    }

    private static BaseBusEvent event(final String inType, final String inEntity, final WaStatusEnum inStatus) {
        final Map<MetafieldId, Serializable> fields = new HashMap<>();
        // The status is put even when null, so the map holds a null value for non-WorkAssignment
        // events.
        fields.put(ArgoField.WORKASSIGNMENT_STATUS_ENUM, inStatus);
        return new BaseBusEvent(null, inType, inEntity, null, fields);
    }
}
