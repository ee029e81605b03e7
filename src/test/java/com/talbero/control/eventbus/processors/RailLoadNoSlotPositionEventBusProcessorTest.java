/*
 * Tests the rail-load processor's filter on its own, using a processor made with new and no module
 * started. The events are unit-facility-visit updates whose last-known position is a map holding a
 * location type and a slot. The filter's second argument is always null here, so the outcome
 * depends on the event alone.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.inventory.InvField;
import org.junit.Test;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Which unit-visit updates the rail-load processor takes. */
public class RailLoadNoSlotPositionEventBusProcessorTest {

    /** A new position on a railcar, or on a train with the unknown slot "???", is taken; nothing else. */
    @Test
    public void takesRailcarPositionsAndTrainPositionsWithoutSlot() {
        final RailLoadNoSlotPositionEventBusProcessor processor = new RailLoadNoSlotPositionEventBusProcessor();
        assertTrue(processor.filter(event(position(LocTypeEnum.RAILCAR, "A1")), null));
        assertTrue(processor.filter(event(position(LocTypeEnum.TRAIN, "???")), null));
        assertFalse(processor.filter(event(position(LocTypeEnum.TRAIN, "A1")), null));
        // A yard position with the unknown slot is refused, so the unknown-slot case applies only
        // to trains.
        assertFalse(processor.filter(event(position(LocTypeEnum.YARD, "???")), null));
        // Both a null position value and an event with no field map at all must be refused without
        // throwing.
        assertFalse(processor.filter(event(null), null));
        assertFalse(processor.filter(new BaseBusEvent(null, "DB_ENTITY_UPDATED", "UnitFacilityVisit", null, null), null));
    }

    /**
     * Declared as HashMap because that type is Serializable and can therefore be stored as an
     * event field value.
     */
    private static HashMap<MetafieldId, Serializable> position(final LocTypeEnum inLocType, final String inSlot) {
        final HashMap<MetafieldId, Serializable> position = new HashMap<>();
        position.put(ArgoField.POS_LOC_TYPE, inLocType);
        position.put(ArgoField.POS_SLOT, inSlot);
        return position;
    }

    private static BaseBusEvent event(final HashMap<MetafieldId, Serializable> inPosition) {
        final Map<MetafieldId, Serializable> fields = new HashMap<>();
        fields.put(InvField.UFV_LAST_KNOWN_POSITION, inPosition);
        return new BaseBusEvent(null, "DB_ENTITY_UPDATED", "UnitFacilityVisit", null, fields);
    }
}
