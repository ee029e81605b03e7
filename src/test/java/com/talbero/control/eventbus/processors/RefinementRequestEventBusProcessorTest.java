/*
 * Starts the module once and has its bean factory create the refinement-request processor. The
 * processor's event bus client is replaced with a lambda that only appends outgoing events to
 * RESPONSES. Events then go through a one-processor bus, and the tests read the processor's
 * replies from that list rather than from a real bus. The module, processor and list are shared by
 * the class, so each test clears the list first.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.host.ModuleStart;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Refinement requests published on a bus with the processor registered as the module's start does. */
public class RefinementRequestEventBusProcessorTest {

    private static ModuleStart _start;
    /**
     * Static, and only appended to by the client lambda, so each test clears it to see only its
     * own replies.
     */
    private static final List<IBusEvent> RESPONSES = new ArrayList<>();
    private static ProcessorBus _bus;

    @BeforeClass
    public static void startModule() throws Exception {
        System.setProperty(ModuleStart.PORT_PROPERTY, "0");
        _start = ModuleStart.start();
        final RefinementRequestEventBusProcessor processor =
                Roastery.getBeanFactory().createBean(RefinementRequestEventBusProcessor.class);
        // Set before the processor is handed to ProcessorBus, so every reply made from then on
        // goes to the list.
        processor.setEventBusClient((inEvent, inProperties, inResponseHandler) -> RESPONSES.add(inEvent));
        _bus = new ProcessorBus(processor);
    }

    @AfterClass
    public static void stopModule() {
        _start.stop();
    }

    /** A request is answered with its adapter id, command identifier and work instructions; an unknown instruction is not refined. */
    @Test
    public void requestForUnknownWorkInstructionIsAnsweredAsFailed() {
        RESPONSES.clear();
        _bus.publish(request(BusEventTypeEnum.ECI_REFINEMENT_REQUEST));

        // There is exactly one reply per request. The FALSE result comes with all three request
        // values copied across unchanged.
        assertEquals(1, RESPONSES.size());
        final IBusEvent response = RESPONSES.get(0);
        assertEquals(BusEventTypeEnum.ECI_REFINEMENT_REQUEST_RESPONSE.getKey(), response.getEventType());
        assertEquals(Boolean.FALSE, response.getFieldValue(EciBizMetafield.ECI_REQUEST_RESULT));
        assertEquals("teams1", response.getFieldValue(EciBizMetafield.ECI_ADAPTER_ID));
        assertEquals("REQ-7", response.getFieldValue(EciBizMetafield.ECI_COMMAND_IDENTIFIER));
        assertEquals(987654321L, response.getFieldValue(EciBizMetafield.ECI_WI1_GKEY));
        // The reply is keyed by the same work-instruction gkey as the request.
        assertEquals(987654321L, response.getEntityPrimaryKey());
    }

    /** Other event types get no answer. */
    @Test
    public void otherEventsAreNotAnswered() {
        RESPONSES.clear();
        // A rehandle request leaves no messages in the collector and no reply in the list.
        assertTrue(_bus.publish(request(BusEventTypeEnum.ECI_REHANDLE_REQUEST)).getMessages().isEmpty());
        assertTrue(RESPONSES.isEmpty());
    }

    private static BaseBusEvent request(final BusEventTypeEnum inType) {
        final Map<MetafieldId, Serializable> fields = new HashMap<>();
        fields.put(EciBizMetafield.ECI_ADAPTER_ID, "teams1");
        fields.put(EciBizMetafield.ECI_COMMAND_IDENTIFIER, "REQ-7");
        fields.put(EciBizMetafield.ECI_WI1_GKEY, 987654321L);
        // ECI_WI1_GKEY is both a field and the primary-key field, so the request's entity key is
        // 987654321.
        return new BaseBusEvent(new UserContext(1L, "admin"), inType.getKey(), "WorkInstruction", EciBizMetafield.ECI_WI1_GKEY, fields);
    }
}
