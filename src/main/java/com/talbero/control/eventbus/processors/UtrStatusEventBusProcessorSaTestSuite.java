/*
 * Runs the UTR status event bus processor end to end against a live event bus and checks that it
 * moves a UTR. Each test first stores the UTR at one bay of a stack block. It then publishes an
 * ECI UTR status event naming another bay and waits for the processor's after-processing test
 * component to report the event. Finally it reads the UTR back to check its last known position.
 * The two position fields carry state between these steps, so resetTestData must run before
 * getTestEvent, which must run before assertChePositionUpdated.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.bento.TestBentoServer;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobAltTestData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.yardcrane.emulation.YcEmulationTestHelper;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.esb.yardcrane.impl.YcPosition;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Before;
import org.junit.Test;

public class UtrStatusEventBusProcessorSaTestSuite extends BaseControlTestCase {

    public UtrStatusEventBusProcessorSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    //this is so we can see logging by just setting debug on the class under test
    @Override
    @Before
    protected void setUp() throws Exception {
        // Setup order is the base test case, then debug logging for the processor class, then a
        // wait until the event bus ESB context has started, then the test server.
        super.setUp();
        // Raises the logger named after the processor class to DEBUG for every test in this suite;
        // the level is not restored in tearDown.
        LOGGER.getLogger(UTR_STATUS_EVENT_BUS_PROCESSOR.getClass()).setLevel(Level.DEBUG);
        ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.EVENT_BUS);
        //start up bento
        startTestBentoServer();
    }

    /**
     * Stops the test server before the base teardown; stopTestBentoServer does nothing if the
     * server was never created.
     */
    @Override
    protected void tearDown() throws Exception {
        stopTestBentoServer();
        super.tearDown();
    }

    /**
     * Publishes a status event for UTR001 and passes only if two things hold: the processor's
     * after-test component sees an event of the expected type within TIMEOUT (60) seconds, and the
     * UTR's stored position then equals the bay named in the event.
     */
    @Test
    public void testEventProcessed() throws Exception {
        resetTestData();

        // The component is looked up in the event bus ESB configuration by the bean id the
        // processor reports.
        final MuleTestComponent utrStatusEventBusProcessorTestComponent =
                EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.EVENT_BUS, UTR_STATUS_EVENT_BUS_PROCESSOR.getAfterTestComponentBeanId());
        final String expectedEventBusMessageType = BusEventTypeEnum.ECI_UTR_STATUS_UPDATED.getName();
        // The queue is set up before anything is published and is filtered by a BusEventMatcher
        // built from the expected type name.
        final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(utrStatusEventBusProcessorTestComponent,
                new BusEventMatcher(expectedEventBusMessageType));

        try {
            utrStatusEventBusProcessorTestComponent.setActive(true);
            publishEvent(getTestEvent());

            // poll returns null when no matching event arrives within the timeout, which fails the
            // test with the expected type in the message.
            if (null == busEventQueue.poll(TIMEOUT, TimeUnit.SECONDS)) {
                fail(String.format(WAIT_FOR_EVENTBUS_MESSAGE_S_TIMEOUT_MESSAGE, expectedEventBusMessageType));
            }

        } finally {
            // Runs even when publishing or the wait fails, so the callback is cleared and the
            // shared component is left inactive for later tests.
            utrStatusEventBusProcessorTestComponent.setEventCallback(null);
            utrStatusEventBusProcessorTestComponent.setActive(false);
        }
        // Checked only after the event has been seen, reading the stored position in a new
        // transaction.
        assertChePositionUpdated();
    }

    /**
     * Reads the UTR in its own transaction and compares its last known position with the one
     * computed in getTestEvent; fails if the UTR is missing.
     */
    private void assertChePositionUpdated() {
        final PersistenceTemplate pt = new PersistenceTemplate(getEciUserContext());
        pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                Che utr = Che.findCheByNameAndKind(UTR_ID, ContextHelper.getThreadYard(), CheKindEnum.ITV);
                assertNotNull(utr);
                assertEquals(utr.getCheLastKnownLocPos(), _cheUpdatedLocPosition);
            }
        });
    }

    /**
     * Publishes through the eventBusPublisher bean; any exception from publish fails the test with
     * its message instead of propagating.
     */
    private void publishEvent(@NotNull final IBusEvent inBusEvent) {
        final IEventBusClient publisher = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
        try {
            LOGGER.debug(String.format("publishing event(%s)", inBusEvent));
            publisher.publish(inBusEvent, null, getAssertNoErrorsTimingEventHandler());
        } catch (final Exception e) {
            fail(ExceptionUtils.getCaughtThrowableMessage(e, "publish could not be completed"));
        }
    }

    /**
     * Reads the UTR's gkey in a transaction while asserting it still sits at its original bay. It
     * then computes the target position for bay 001 in the same block and stores it for the final
     * assertion.
     */
    @NotNull
    private IBusEvent getTestEvent() {
        Long cheGkey = (Long) new PersistenceTemplate(getEciUserContext()).throwIfError().invokeCallable(
                () -> {
                    Che utr = Che.findCheByNameAndKind(UTR_ID, ContextHelper.getThreadYard(), CheKindEnum.ITV);
                    assertNotNull(utr);
                    assertEquals(utr.getCheLastKnownLocPos(), _cheOriginalLocPosition);
                    return utr.getCheGkey();
                }
        ).getResult();

        // Same slot construction as in resetTestData but with LOC_BAY instead of LOC_BAY_CHE, so
        // original and updated positions differ only in bay (002 versus 001).
        final String n4Slot = YcPosition.toNavisLocSlot(null, LOC_TZ, LOC_BAY, null, null, getEciUserContext());
        _cheUpdatedLocPosition = YcPosition.createLocPositionFromSlotString(n4Slot, getEciUserContext());

        // Carries the UTR's gkey, its name and the target slot string. The event type is the key
        // of ECI_UTR_STATUS_UPDATED, with Che as the primary entity and CHE_ID as its key field.
        final Map<MetafieldId, Serializable> eventAttributes = new HashMap<>(11);
        eventAttributes.put(ArgoField.CHE_GKEY, cheGkey);
        eventAttributes.put(ArgoField.CHE_ID, UTR_ID);
        eventAttributes.put(ArgoField.POS_SLOT, _cheUpdatedLocPosition.getPosSlot());

        final String eventType = BusEventTypeEnum.ECI_UTR_STATUS_UPDATED.getKey();
        return new BaseBusEvent(getEciUserContext(), eventType,
                Che.class.getSimpleName(), ArgoField.CHE_ID, eventAttributes);
    }

    /**
     * Resets the shared test data and finds or creates block 01LS with default fields. It then
     * sets up its sections and stacks and creates the UTR at bay 002, recording that position for
     * getTestEvent.
     */
    private void resetTestData() throws BizViolation {
        final PersistenceTemplate pt = new PersistenceTemplate(getEciUserContext());
        pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                try {
                    //configure stacks
                    _data.reset();

                    StackBlock lsTZBlock = YardTestUtils.findOrCreateStackBlock(LOC_TZ, YardTestUtils.getDefaultRtgBlockFieldChanges());

                    // share specs between the stacks
                    YardTestUtils.createOrUpdateSectionsAndStacks(lsTZBlock,1,5,1,2, YardTestUtils.getDefaultAscSectionFieldChanges(), true);

                    // initialize Che
                    Che che = ControlTestUtils.initUTRChe(UTR_ID);
                    final String n4Slot = YcPosition.toNavisLocSlot(null, LOC_TZ, LOC_BAY_CHE, null, null, getEciUserContext());
                    _cheOriginalLocPosition = YcPosition.createLocPositionFromSlotString(n4Slot, getEciUserContext());
                    che.setCheLastKnownLocPos(_cheOriginalLocPosition);

                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation);
                    fail("BizViolation: " + inBizViolation.getMessage());
                }
            }
        });
    }

    /**
     * Starts a fresh test server on port 8888 for each test; tearDown shuts it down.
     */
    private void startTestBentoServer() {
        _testBentoServer = new TestBentoServer(8888);
        _testBentoServer.start();
    }

    private void stopTestBentoServer() {
        if (_testBentoServer != null) {
            _testBentoServer.shutdown();
        }
    }

    private UserContext getEciUserContext() {
        return getTestUserContextAtYrd1111();
    }

    /**
     * Used here only for its class, which names the logger, and for its after-test component bean
     * id; its process method is not called directly.
     */
    private static final UtrStatusEventBusProcessor UTR_STATUS_EVENT_BUS_PROCESSOR = new UtrStatusEventBusProcessor();
    private static final EciEmulationTestHelper YC_EMULATION_TEST_HELPER = new YcEmulationTestHelper();

    /**
     * UTR001 is the UTR's name; bays 001 and 002 below are the updated and original positions in
     * block 01LS.
     */
    private static final String UTR_ID = "UTR001";
    private static final String LOC_BAY = "001";
    private static final String LOC_BAY_CHE = "002";
    private static final String LOC_TZ = "01LS";

    private static final Logger LOGGER = Logger.getLogger(UtrStatusEventBusProcessorSaTestSuite.class);
    private static final String WAIT_FOR_EVENTBUS_MESSAGE_S_TIMEOUT_MESSAGE = "expected event bus message(%s) not produced within allowed timeframe";
    /**
     * Seconds to wait for the processor's event.
     */
    private static final int TIMEOUT = 60;

    /**
     * Set in resetTestData and checked in getTestEvent.
     */
    private LocPosition _cheOriginalLocPosition;
    /**
     * Set in getTestEvent and checked in assertChePositionUpdated.
     */
    private LocPosition _cheUpdatedLocPosition;

    private TestBentoServer _testBentoServer;
    private final BasicInterBlockJobAltTestData _data = BasicInterBlockJobAltTestData.getTestData();
}
