/*
 * Exercises cancellation of work assignments through the ECI service invoker and checks the CHE
 * reset bus events that follow. Each test first gets a blocking queue fed with ECI_CHE_RESET
 * events, then enqueues one or more cancel requests for made-up WA gkeys, then polls the queue
 * with a timeout and asserts on what arrives. setUp configures and starts the emulation helper
 * before every test, and tearDown shuts it down before the base class does. The static counter
 * behind the gkeys keeps its value across every test run in the same class loader.
 */
package com.talbero.control.esb;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.eci.api.IEciServiceInvoker;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.LogUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This tests cancellation of ECI Service WAs by the CANCEL JMS endpoint AND the subsequent firing of events.
 *
 */
public class CheCancelEciServiceJmsEndpointSaTestSuite extends BaseControlTestCase {


    /**
     * Create a common Constructor for the test class to execute the test case from test suite.
     *
     * @param inTestName - Name of the test case
     */
    public CheCancelEciServiceJmsEndpointSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    public void testCancelWaEciService() throws Exception {

        // The queue is obtained before any request is enqueued, and its matcher admits only
        // ECI_CHE_RESET events, so other bus traffic cannot satisfy the poll below.
        BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
                                                                                          new BusEventMatcher(BusEventTypeEnum.ECI_CHE_RESET.getName()));

        IEciServiceInvoker eciServiceInvoker = (IEciServiceInvoker) PortalApplicationContext.getBean("eciServiceInvoker");
        long waGkey = getNextArbitraryWaGKey();
        LOGGER.info("Enqueueing a cancellation for WA : " + waGkey);
        eciServiceInvoker.enqueueWaCancelRequest(getTestUserContext(), waGkey, CheKindEnum.ASC, "just testing it out", false);

        // Waits at most MAX_WAIT_SECONDS (60) for the first event; poll returns null on timeout,
        // which the assertNotNull below turns into a failure.
        IBusEvent firstBusEvent = busEventQueue.poll(MAX_WAIT_SECONDS, TimeUnit.SECONDS);

        assertNotNull(firstBusEvent);
        assertEquals("wrong event type", BusEventTypeEnum.ECI_CHE_RESET.getName(), firstBusEvent.getEventType());
        // The event's primary key field must hold the cancelled gkey as a Long, so the primitive
        // gkey is boxed before comparing.
        assertEquals("wrong primary entity gkey", Long.valueOf(waGkey), firstBusEvent.getFieldValue(firstBusEvent.getPrimaryKeyField()));
        assertEquals("wrong primary entity type", "WorkAssignment", firstBusEvent.getPrimaryEntityName());
    }

    public void testCancelDifferentWasInstantly() throws Exception {
        assertWaCancelEventGenerations(false);
    }

    public void testCancelSameWaMultipleTimesInstantly() throws Exception {
        assertWaCancelEventGenerations(true);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // The options must be set before the helper's setUp, which then runs with this class, the
        // test name and "base".
        _eciEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET, TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
        _eciEmulationTestHelper.setUp(this.getClass(), this.getName(), "base");
    }

    @Override
    protected void tearDown() throws Exception {
        // The helper is torn down before the base class, the reverse of the order in setUp.
        _eciEmulationTestHelper.tearDown();
        super.tearDown();
    }

    /**
     * Enqueues a number of WA cancellations and checks the count of CHE reset events received: one when the same
     * WA GKey is cancelled every time, otherwise one per cancellation.
     */
    private void assertWaCancelEventGenerations(boolean inCancelSameWa) throws Exception {
        BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
                                                                                          new BusEventMatcher(BusEventTypeEnum.ECI_CHE_RESET.getName()));

        Long waGkey = getNextArbitraryWaGKey();

        IEciServiceInvoker eciServiceInvoker = (IEciServiceInvoker) PortalApplicationContext.getBean("eciServiceInvoker");

        // Send the cancel messages.
        for (int idx = 0; idx < NUMBER_OF_WA_CANCELLATIONS; idx++) {

            // Same-WA mode reuses one gkey for all ten requests; otherwise the gkeys run waGkey,
            // waGkey+1 ... waGkey+9.
            long waToCancel = inCancelSameWa ? waGkey : waGkey + idx;
            eciServiceInvoker.enqueueWaCancelRequest(getTestUserContext(), waToCancel, CheKindEnum.ASC, "just testing it out", false);
            LOGGER.info("enqueued cancellation for Wa: " + waToCancel);

        }

        // Confirm the events
        int receivedEventCount = 0;
        // Makes exactly NUMBER_OF_WA_CANCELLATIONS polls of up to 15 seconds each, so at most ten
        // events are counted; in same-WA mode the nine polls after the single expected event each
        // wait out the full 15 seconds.
        for (int idx = 0; idx < NUMBER_OF_WA_CANCELLATIONS; idx++) {

            IBusEvent eventBusMessage = busEventQueue.poll(MAX_TIME_UNIQUE_CANCEL, TimeUnit.SECONDS);

            if (eventBusMessage != null) {
                receivedEventCount++;
                LogUtils.forceLogAtInfo(LOGGER, String.format("received event(%s)", eventBusMessage));
            }
        }

        // Check the received event count
        int expectedEventCount = inCancelSameWa ? 1 : NUMBER_OF_WA_CANCELLATIONS;
        // Fails when too few or too many events arrived within the polling window, e.g. 1 expected
        // but 2 received in same-WA mode.
        if (expectedEventCount != receivedEventCount) {
            fail(String.format("expected (%s) events bus message but received (%s)", expectedEventCount, receivedEventCount));
        }
    }

    /**
     * Returns the next Arbitrary WA GKey.
     */
    private Long getNextArbitraryWaGKey() {
        // Divides the current time by the counter and then increments it: with a time of 1,000,000
        // and a counter of 3 the result is 333,333 and the counter becomes 4.
        return System.currentTimeMillis() / counter++;
    }

    private static final Logger LOGGER = Logger.getLogger(CheCancelEciServiceJmsEndpointSaTestSuite.class);
    /**
     * Starts at 1 so the first division is by 1; being static, it keeps growing over every call in
     * the class.
     */
    private static long counter = 1;

    private final int NUMBER_OF_WA_CANCELLATIONS = 10;
    private static final int MAX_WAIT_SECONDS = 60;
    private static final int MAX_TIME_UNIQUE_CANCEL = 15;

    /**
     * Helper class used by this test suite.
     */
    private final EciEmulationTestHelper _eciEmulationTestHelper = new EciEmulationTestHelper();



}
