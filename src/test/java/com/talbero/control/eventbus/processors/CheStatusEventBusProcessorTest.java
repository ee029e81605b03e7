/*
 * Starts the module once, then publishes CHE status events through a static ProcessorBus built
 * from the CheStatusEventBusProcessor class, and reads the MessageCollector each publish returns.
 * The bus is built only after start() returns and is shared by both tests. Each event is made by
 * event() with a given type, CHE gkey and status.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.host.ModuleStart;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** CHE status events published on a bus with the processor registered as the module's start does. */
public class CheStatusEventBusProcessorTest {

    private static ModuleStart _start;
    private static ProcessorBus _bus;

    @BeforeClass
    public static void startModule() throws Exception {
        System.setProperty(ModuleStart.PORT_PROPERTY, "0");
        _start = ModuleStart.start();
        _bus = new ProcessorBus(CheStatusEventBusProcessor.class);
    }

    @AfterClass
    public static void stopModule() {
        _start.stop();
    }

    /** A missing CHE gkey reaches the caller as one SEVERE error. */
    @Test
    public void missingGkeyIsReported() {
        // The null gkey goes into the field map as is; the processor reports it through the
        // collector rather than throwing to the caller.
        final MessageCollector noGkey = _bus.publish(event(BusEventTypeEnum.ECI_AHT_UNAVAILABLE, null, CheStatusEnum.OFFLINEBREAKDOWN));
        assertEquals(1, noGkey.getMessages(MessageLevel.SEVERE).size());
        assertTrue(noGkey.containsMessage(ControlPropertyKeys.ECI_PROCESSING_ERROR));
    }

    /** Events other than AHT/ASC unavailable, and unavailable events without a status, change nothing. */
    @Test
    public void otherEventsAndEventsWithoutStatusDoNothing() {
        // A gkey and a status are both present, so only the event type keeps this refinement
        // request from acting.
        assertTrue(_bus.publish(event(BusEventTypeEnum.ECI_REFINEMENT_REQUEST, 42L, CheStatusEnum.OFFLINEBREAKDOWN)).getMessages().isEmpty());
        // A null status on an unavailable event gives an empty collector, with no SEVERE message.
        assertTrue(_bus.publish(event(BusEventTypeEnum.ECI_AHT_UNAVAILABLE, 42L, null)).getMessages().isEmpty());
    }

    private static BaseBusEvent event(final BusEventTypeEnum inType, final Long inCheGkey, final CheStatusEnum inStatus) {
        final Map<MetafieldId, Serializable> fields = new HashMap<>();
        fields.put(ArgoField.CHE_GKEY, inCheGkey);
        fields.put(ArgoField.CHE_STATUS_ENUM, inStatus);
        // The type is passed as the enum's key, the entity is "Che", and CHE_GKEY is named as the
        // event's key field.
        return new BaseBusEvent(new UserContext(1L, "admin"), inType.getKey(), "Che", ArgoField.CHE_GKEY, fields);
    }
}
