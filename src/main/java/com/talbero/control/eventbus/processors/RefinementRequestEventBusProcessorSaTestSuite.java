/*
 * Exercises RefinementRequestEventBusProcessor by feeding it refinement-request bus events and
 * checking the single response event it publishes. Each case builds a MockBusEvent carrying one or
 * two work-instruction keys. It stubs the static PortalApplicationContext lookup so
 * "controlBizFacade" resolves to an EasyMock facade whose refineWis returns the chosen outcome,
 * and it injects a CollectingEventBusClient so published events land in a local list. The
 * assertions check the response's type, entity, keys, command identifier and result flag, and then
 * verify that refineWis was called exactly once with the expected keys.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eventbus.CollectingEventBusClient;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.MovesField;

import java.util.Date;
import java.util.LinkedList;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit3.PowerMockSuite;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
@PrepareForTest({
        // PortalApplicationContext has to be prepared here so that PowerMock can replace its
        // static getBean method in each test.
        PortalApplicationContext.class
})
@PowerMockIgnore({
        "javax.management.*",
        "com.yourkit.*",
        "org.apache.log4j.*"
})
public class RefinementRequestEventBusProcessorSaTestSuite extends TestCase {
    public RefinementRequestEventBusProcessorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
        // Raises the processor's logger to DEBUG so that its debug-only logging branches also run
        // during the tests.
        Logger.getLogger(RefinementRequestEventBusProcessor.class).setLevel(Level.DEBUG);
    }


    public void testRefinement() {
        // With a single key, WI2 is expected as null, so refineWis must be called with (101, null)
        // and the response's ECI_WI2_GKEY must be null too.
        assertRefinementReqEventBusMessageProcessed(createEciRefinementReqBusEvent(WI_1_GKEY), WI_1_GKEY, null, true);
        assertRefinementReqEventBusMessageProcessed(createEciRefinementReqBusEvent(WI_1_GKEY, WI_2_GKEY), WI_1_GKEY, WI_2_GKEY, true);

        // simulate failing refinement
        assertRefinementReqEventBusMessageProcessed(createEciRefinementReqBusEvent(WI_1_GKEY), WI_1_GKEY, null, false);
        assertRefinementReqEventBusMessageProcessed(createEciRefinementReqBusEvent(WI_1_GKEY, WI_2_GKEY), WI_1_GKEY, WI_2_GKEY, false);
    }

    // Wrapping the class in a PowerMockSuite runs each test method under PowerMock's class loader,
    // which the static mocking of PortalApplicationContext needs.
    public static TestSuite suite() throws Exception {
        return new PowerMockSuite("Unit tests for " + RefinementRequestEventBusProcessorSaTestSuite.class.getSimpleName(),
                RefinementRequestEventBusProcessorSaTestSuite.class);
    }


    // private methods

    private IBusEvent createEciRefinementReqBusEvent(@NotNull Long inWi1Gkey) {
        // WI_GKEY is the event's primary key field and ECI_WI1_GKEY carries the same value; the
        // response is expected to keep the WorkInstruction entity and the WI_GKEY key field.
        return new MockBusEvent(
                BusEventTypeEnum.ECI_REFINEMENT_REQUEST,
                "WorkInstruction",
                new MetafieldValuePair(MovesField.WI_GKEY, inWi1Gkey),
                new MetafieldValuePair(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, new Date()),
                new MetafieldValuePair(EciBizMetafield.ECI_COMMAND_IDENTIFIER, REFINEMENT_REQ_ID),
                new MetafieldValuePair(EciBizMetafield.ECI_WI1_GKEY, inWi1Gkey)
        );
    }

    // Same as the single-key event, with an added ECI_WI2_GKEY field for the second work
    // instruction.
    private IBusEvent createEciRefinementReqBusEvent(@NotNull Long inWi1Gkey, @NotNull Long inWi2Gkey) {
        return new MockBusEvent(
                BusEventTypeEnum.ECI_REFINEMENT_REQUEST,
                "WorkInstruction",
                new MetafieldValuePair(MovesField.WI_GKEY, inWi1Gkey),
                new MetafieldValuePair(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, new Date()),
                new MetafieldValuePair(EciBizMetafield.ECI_COMMAND_IDENTIFIER, REFINEMENT_REQ_ID),
                new MetafieldValuePair(EciBizMetafield.ECI_WI1_GKEY, inWi1Gkey),
                new MetafieldValuePair(EciBizMetafield.ECI_WI2_GKEY, inWi2Gkey)
        );
    }

    // A null inWi2Gkey marks the single-key case; inExpectingSuccess is both what the stubbed
    // facade returns and the result the response must carry.
    private void assertRefinementReqEventBusMessageProcessed(@NotNull IBusEvent inBusEvent, @Nullable Long inWi1Gkey, @Nullable Long inWi2Gkey,
                                                             boolean inExpectingSuccess) {
        IControlBizFacade controlBizFacade = EasyMock.createMock(IControlBizFacade.class);

        // The user context and collector match anything, but both keys must be equal to the
        // expected ones, and once() makes verify fail if refineWis is called zero times or twice.
        EasyMock.expect(controlBizFacade.refineWis(
                (UserContext) EasyMock.anyObject(),
                (MessageCollector) EasyMock.anyObject(),
                EasyMock.eq(inWi1Gkey),
                EasyMock.eq(inWi2Gkey))
        ).andReturn(inExpectingSuccess ? Boolean.TRUE : Boolean.FALSE).once();

        // This runs again on each of the four helper calls, so every case starts with a fresh
        // static stub; anyTimes() keeps the test independent of how often the processor looks the
        // bean up.
        PowerMock.mockStatic(PortalApplicationContext.class);
        EasyMock.expect(PortalApplicationContext.getBean("controlBizFacade")).andReturn(controlBizFacade).anyTimes();

        // replayAll switches the static mock to replay mode; the facade was created through
        // EasyMock directly, so it is replayed on its own line.
        PowerMock.replayAll();
        EasyMock.replay(controlBizFacade);

        RefinementRequestEventBusProcessor refinementReqEventBusProcessor = new RefinementRequestEventBusProcessor();
        LinkedList<IBusEvent> generatedBusEvents = new LinkedList<IBusEvent>();
        // Published events are stored in generatedBusEvents, which the assertions read after
        // process returns.
        refinementReqEventBusProcessor.setEventBusClient(new CollectingEventBusClient(generatedBusEvents));
        MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();

        // run logic under test

        LogUtils.forceLogAtInfo(LOGGER, String.format("processing(%s)", inBusEvent));
        // Runs the processor with no properties and a fresh collector, so any error found
        // afterwards can only come from this call.
        refinementReqEventBusProcessor.process(inBusEvent, null, messageCollector);
        LogUtils.forceLogAtInfo(LOGGER, String.format("generated(%s)", generatedBusEvents));

        // assertions
        assertFalse(messageCollector.hasError());

        // Both the success and failure cases must produce exactly one event, never zero or
        // several.
        assertEquals(1, generatedBusEvents.size());
        IBusEvent generatedEvent = generatedBusEvents.get(0);
        // The response type is compared with the enum's key string.
        assertEquals(BusEventTypeEnum.ECI_REFINEMENT_REQUEST_RESPONSE.getKey(), generatedEvent.getEventType());
        assertEquals("WorkInstruction", generatedEvent.getPrimaryEntityName());
        assertEquals(MovesField.WI_GKEY, generatedEvent.getPrimaryKeyField());
        // In the single-key case both sides of the WI2 comparison are null, so a missing field
        // passes.
        assertEquals(inWi1Gkey, generatedEvent.getFieldValue(EciBizMetafield.ECI_WI1_GKEY));
        assertEquals(inWi2Gkey, generatedEvent.getFieldValue(EciBizMetafield.ECI_WI2_GKEY));
        assertEquals(REFINEMENT_REQ_ID, generatedEvent.getFieldValue(EciBizMetafield.ECI_COMMAND_IDENTIFIER));
        // The boolean is autoboxed, so the result field must hold a Boolean equal to the facade's
        // return value.
        assertEquals(inExpectingSuccess, generatedEvent.getFieldValue(EciBizMetafield.ECI_REQUEST_RESULT));

        // postcondition assertions
        EasyMock.verify(controlBizFacade);

    }

    // The suite's own logger, kept at INFO; forceLogAtInfo writes the processed and generated
    // events through it.
    private static final Logger LOGGER = Logger.getLogger(RefinementRequestEventBusProcessorSaTestSuite.class);

    static {
        LOGGER.setLevel(Level.INFO);
    }

    // Two different keys (101 and 102), so swapping WI1 and WI2 anywhere would break the eq
    // matchers or the field assertions.
    protected static Long WI_1_GKEY = 101L;
    protected static Long WI_2_GKEY = 102L;

    // The command identifier placed on each request, which the response must echo back unchanged.
    protected static String REFINEMENT_REQ_ID = "ECS_REF_REQ_ID";

}
