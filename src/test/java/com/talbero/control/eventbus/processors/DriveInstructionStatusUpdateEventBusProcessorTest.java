/*
 * Starts the module, has the bean factory create and wire a new
 * DriveInstructionStatusUpdateEventBusProcessor, configures it for DriveInstruction updates, and
 * calls filter with events that each carry a single changed field. The instance is created fresh
 * rather than fetched by id, so the setEvents call here does not touch a shared bean.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.control.ControlField;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.host.ModuleStart;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Which drive-instruction updates the processor takes once configured for drive-instruction updates. */
public class DriveInstructionStatusUpdateEventBusProcessorTest {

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

    /** Only updates that change the status or the work queue pass. */
    @Test
    public void takesOnlyStatusOrWorkQueueChanges() {
        final DriveInstructionStatusUpdateEventBusProcessor processor = Roastery.getBeanFactory()
                .createBean(DriveInstructionStatusUpdateEventBusProcessor.class);
        // DB_ENTITY_UPDATED for the DriveInstruction entity is the only event configured.
        processor.setEvents(Collections.singletonMap("DB_ENTITY_UPDATED", Collections.singleton("DriveInstruction")));
        assertTrue(processor.filter(event(ControlField.DI_STATUS), null));
        assertTrue(processor.filter(event(ControlField.DI_WORK_QUEUE_GKEY), null));
        // DI_GKEY is the key field and neither the status nor the work queue, so its change is
        // filtered out.
        assertFalse(processor.filter(event(ControlField.DI_GKEY), null));
    }

    private static BaseBusEvent event(final MetafieldId inChangedField) {
        // One field per event, with value 1L, so the result depends only on which field is
        // present.
        final Map<MetafieldId, Serializable> fields = Collections.<MetafieldId, Serializable>singletonMap(inChangedField, 1L);
        return new BaseBusEvent(null, "DB_ENTITY_UPDATED", "DriveInstruction", ControlField.DI_GKEY, fields);
    }
}
