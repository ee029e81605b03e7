/*
 * Starts the module once for the class, takes the AscMoveRelatedProjectionsProcessor bean from
 * Roastery, and publishes ASC job step events through a ProcessorBus built around it. The bean is
 * the module's shared one, so its event count is read before publishing and only differences are
 * asserted.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.control.ControlField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.host.ModuleStart;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ASC step events published on a bus with the start's ascMoveRelatedProjectionsProcessor bean registered as the start does. */
public class AscMoveRelatedProjectionsProcessorTest {

    private static ModuleStart _start;

    @BeforeClass
    public static void startModule() throws Exception {
        // Set before start() so the module started here picks it up.
        System.setProperty(ModuleStart.PORT_PROPERTY, "0");
        _start = ModuleStart.start();
    }

    @AfterClass
    public static void stopModule() {
        _start.stop();
    }

    /**
     * Only idle-step events are taken; a move gone since the event ends quietly.
     */
    @Test
    public void takesIdleStepsOnly() {
        final AscMoveRelatedProjectionsProcessor processor =
                (AscMoveRelatedProjectionsProcessor) Roastery.getBean(AscMoveRelatedProjectionsProcessor.BEAN_ID);
        final ProcessorBus bus = new ProcessorBus(processor);
        // Baseline taken after the bean lookup; events counted elsewhere do not affect the
        // asserted differences.
        final int before = processor.getEventCount();

        // A non-idle step is filtered out before processing, so the count stays at the baseline.
        bus.publish(event(CheJobStepStateEnum.ATROWTODROPCNTR, 999999L));
        assertEquals(before, processor.getEventCount());

        // The idle step is counted, and its move id matches no move, yet the publish yields no
        // messages and no stored exception message; getAndClearExceptionMessage also empties that
        // slot.
        assertTrue(bus.publish(event(CheJobStepStateEnum.IDLE, 999999L)).getMessages().isEmpty());
        assertEquals(before + 1, processor.getEventCount());
        assertNull(processor.getAndClearExceptionMessage());
    }

    private static BaseBusEvent event(final CheJobStepStateEnum inState, final Serializable inMove) {
        final Map<MetafieldId, Serializable> fields = new HashMap<>();
        fields.put(ControlField.ASCSTEP_STATE, inState);
        fields.put(ControlField.ASCSTEP_MOVE, inMove);
        // The ASC step state and move are the only fields set; the event has no primary key field.
        return new BaseBusEvent(new UserContext(1L, "admin"), "DB_ENTITY_UPDATED", "AscJobStep", null, fields);
    }
}
