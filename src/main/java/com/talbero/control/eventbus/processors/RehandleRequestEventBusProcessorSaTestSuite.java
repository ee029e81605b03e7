/*
 * Checks that RehandleRequestEventBusProcessor turns one rehandle-request event into exactly one
 * createRehandleWi call with the blocking container id and the target work-instruction key,
 * records no error and publishes no events. The static PortalApplicationContext lookup is stubbed
 * so that "controlBizFacade" returns an EasyMock facade, and a CollectingEventBusClient is
 * injected so any published event would show up in a local list. The expectations are verified
 * after process returns.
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

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PowerMockIgnore;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit3.PowerMockSuite;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
@PrepareForTest({
        // Preparing PortalApplicationContext lets PowerMock stub the static getBean call that the
        // processor makes.
        PortalApplicationContext.class
})
@PowerMockIgnore({
        "javax.management.*",
        "com.yourkit.*",
        "org.apache.log4j.*"
})
public class RehandleRequestEventBusProcessorSaTestSuite extends TestCase {
    public RehandleRequestEventBusProcessorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
        // Raises the processor's logger to DEBUG so that its debug-only branches, such as the
        // logging in setEventBusClient, run in the test.
        Logger.getLogger(RehandleRequestEventBusProcessor.class).setLevel(Level.DEBUG);
    }

    public void testRehandle() {
        // The event's values are the same constants the facade expectation matches against, so a
        // field read from the wrong metafield fails the eq matchers.
        assertRehandleReqEventBusMessageProcessed(createEciRehandleReqBusEvent(BLOCKING_CNTR_ID, REH_TARGET_WI_GKEY));
    }

    // PowerMockSuite runs the test under PowerMock's class loader, which the static mocking
    // requires.
    public static TestSuite suite() throws Exception {
        return new PowerMockSuite("Unit tests for " + RehandleRequestEventBusProcessorSaTestSuite.class.getSimpleName(),
                RehandleRequestEventBusProcessorSaTestSuite.class);
    }


    // private methods

    private IBusEvent createEciRehandleReqBusEvent(@NotNull String inBlockingCntrId, @NotNull Long inRehandleTargetWiGkey) {
        // The target key is both the event's primary key and ECI_WI1_GKEY, and ECI_UNIT_ID carries
        // the blocking container id that the processor reads.
        return new MockBusEvent(
                BusEventTypeEnum.ECI_REHANDLE_REQUEST,
                "WorkInstruction",
                new MetafieldValuePair(MovesField.WI_GKEY, inRehandleTargetWiGkey),
                new MetafieldValuePair(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, new Date()),
                new MetafieldValuePair(EciBizMetafield.ECI_UNIT_ID, inBlockingCntrId),
                new MetafieldValuePair(EciBizMetafield.ECI_WI1_GKEY, inRehandleTargetWiGkey)
        );
    }

    private void assertRehandleReqEventBusMessageProcessed(@NotNull IBusEvent inBusEvent) {
        IControlBizFacade controlBizFacade = EasyMock.createMock(IControlBizFacade.class);

        // Any user context and collector are accepted, but the unit id must equal "TSTUREHBLCK"
        // and the key must equal 101; once() makes verify fail on zero calls or on repeated calls.
        EasyMock.expect(controlBizFacade.createRehandleWi(
                (UserContext) EasyMock.anyObject(),
                (MessageCollector) EasyMock.anyObject(),
                EasyMock.eq(BLOCKING_CNTR_ID),
                (Serializable) EasyMock.eq(REH_TARGET_WI_GKEY))
        ).andReturn(1L).once();

        PowerMock.mockStatic(PortalApplicationContext.class);
        // anyTimes() accepts the one lookup per process call without tying the test to that count.
        EasyMock.expect(PortalApplicationContext.getBean("controlBizFacade")).andReturn(controlBizFacade).anyTimes();

        PowerMock.replayAll();
        // The facade was created through EasyMock rather than PowerMock, so it needs its own
        // replay after replayAll.
        EasyMock.replay(controlBizFacade);

        RehandleRequestEventBusProcessor rehandleReqEventBusProcessor = new RehandleRequestEventBusProcessor();
        LinkedList<IBusEvent> generatedBusEvents = new LinkedList<IBusEvent>();
        // A collecting client is injected so that any event published during process would show up
        // in generatedBusEvents.
        rehandleReqEventBusProcessor.setEventBusClient(new CollectingEventBusClient(generatedBusEvents));
        MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();

        // run logic under test

        LogUtils.forceLogAtInfo(LOGGER, String.format("processing(%s)", inBusEvent));
        // Null properties and a fresh collector, so any error found afterwards comes from this
        // call alone.
        rehandleReqEventBusProcessor.process(inBusEvent, null, messageCollector);
        LogUtils.forceLogAtInfo(LOGGER, String.format("generated(%s)", generatedBusEvents));

        // assertions
        assertFalse(messageCollector.hasError());

        // Zero events are expected, because process only calls the facade and publishes nothing.
        assertEquals(0, generatedBusEvents.size());

        // postcondition assertions
        EasyMock.verify(controlBizFacade);

    }

    // The suite's own logger, kept at INFO; forceLogAtInfo writes the processed and generated
    // events through it.
    private static final Logger LOGGER = Logger.getLogger(RehandleRequestEventBusProcessorSaTestSuite.class);

    static {
        LOGGER.setLevel(Level.INFO);
    }

    protected static String BLOCKING_CNTR_ID = "TSTUREHBLCK";
    // 101L boxes to a Long, matching the type that the processor casts ECI_WI1_GKEY to.
    protected static Long REH_TARGET_WI_GKEY = 101L;
}
