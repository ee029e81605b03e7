/*
 * Integration test that checks RetryingBusEventToEciMessageGenerator retries a failing
 * bus-event-to-ECI conversion and delivers an order once a try succeeds. setUp creates test data,
 * limits the event bus to ECI and registers a processor that collects "agv_orders" messages into
 * _eciOrdersReceived. It then starts emulation and fetches the retrying generator bean from the
 * CONTROL context. Each test calls assertRetryScenario, which sets the retry count and delay and
 * wraps the original transformer in a generator that fails for the first N tries and records each
 * try time in _tryTimes. It then dispatches a work-assignment update and checks the received
 * order, the number of tries and the average delay. _testRunnable makes tests and tearDown do
 * nothing when the adapter types are not configured.
 */
package com.talbero.control.esb.autodb;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.emulation.AutomationEciEmulationTestCase;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.IEciEmulationOrderProcessor;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.RetryingBusEventToEciMessageGenerator;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.esb.autodb.transformers.WaEventToAutoDbOrdersTransformer;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * An integrated test for {@link RetryingBusEventToEciMessageGenerator}.
 */
public class IntegratedRetryingBusEventToEciMessageManualTestSuite extends AutomationEciEmulationTestCase {
    /**
     * @param inTestName name of scenario test case
     */
    public IntegratedRetryingBusEventToEciMessageManualTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    @Override
    @NotNull
    protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
        return AutoDbEmulationTestHelper.class;
    }

    @NotNull
    @Override
    protected String[] getCandidateEciAdapterTypes() {
        return new String[]{
                "autodb",
                "teams"
        };
    }

    /**
     * @throws InterruptedException if the test thread is interrupted
     */
    public void testOneSuccessfulRetry() throws InterruptedException {
        if (!_testRunnable) {
            return;
        }

        // One failure with one retry allowed: the first try throws and the retry succeeds, so an
        // order arrives after 2 tries.
        assertRetryScenario(1, 1, 500L);
    }


    /**
     * @throws InterruptedException if the test thread is interrupted
     */
    public void testOneUnsuccessfulFollowedBySuccessfulRetry() throws InterruptedException {
        if (!_testRunnable) {
            return;
        }

        // Two failures with two retries allowed: tries 1 and 2 throw and try 3 succeeds, so an
        // order arrives after 3 tries.
        assertRetryScenario(2, 2, 500L);
    }

    /**
     * @throws InterruptedException if the test thread is interrupted
     */
    public void testTwoUnsuccessfulRetries() throws InterruptedException {
        if (!_testRunnable) {
            return;
        }

        // Two failures with only one retry allowed: both tries throw, so no order arrives and 2
        // tries are counted.
        assertRetryScenario(2, 1, 500L);
    }

    @Override
    protected void setUp() throws Exception {
        // Returning here skips super.setUp, so tearDown must check _testRunnable as well and skip
        // the base tear-down.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(
                "autodb", "teams")) {
            return;
        }

        _testRunnable = true;

        log("creating test data");
        createTestData();

        log("reconfiguring EVENT_BUS for ECI only");
        EsbTestUtils.startEventBusContextForEciOnly();

        // Every "agv_orders" message the emulation receives is put into _eciOrdersReceived, where
        // assertRetryScenario waits for it.
        final IEciEmulationOrderProcessor collectingEciEmulationOrderProcessor =
                EciEmulationTestHelper.createCollectingEciEmulationOrderProcessor(_eciOrdersReceived, "agv_orders");

        final EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();

        // The option and the order processor are set on the helper before super.setUp starts the
        // emulation layer that uses them.
        eciEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET);
        eciEmulationTestHelper.getEciEmulationContext().setEciEmulationOrderProcessor(
                collectingEciEmulationOrderProcessor);

        log("starting the emulation layer");
        super.setUp();

        final Object waEventToAutoDbOrdersTransformerBean = ESBServerHelper.getBean(EsbConfigurationTypeEnum.CONTROL,
                WA_EVENT_TO_AUTODB_ORDERS_TRANSFORMER);
        log(String.format("got waEventToAutoDbOrdersTransformerBean(%s)", waEventToAutoDbOrdersTransformerBean));
        // The transformer bean name must resolve to the retrying wrapper, since the tests swap its
        // delegate and change its retry settings.
        assertTrue(waEventToAutoDbOrdersTransformerBean instanceof RetryingBusEventToEciMessageGenerator);

        _retryingBusEventToEciMessageGenerator = (RetryingBusEventToEciMessageGenerator)waEventToAutoDbOrdersTransformerBean;
        assertNotNull("retryingBusEventToEciMessageGenerator is null", _retryingBusEventToEciMessageGenerator);

        final Number configuredRetryCount = _retryingBusEventToEciMessageGenerator.getRetryCount();
        log(String.format("configuredRetryCount(%s)", configuredRetryCount));

        final Number configuredRetryDelayMillis =_retryingBusEventToEciMessageGenerator.getRetryDelayMillis();
        log(String.format("configuredRetryDelayMillis(%s)", configuredRetryDelayMillis));

  // lightweight sanity check of the configured retry settings

        assertNotNull(configuredRetryCount);
        // Fails when the configured count is below 1, so a count of 0 is rejected.
        assertFalse("configured retry count is < 1", 1 > configuredRetryCount.intValue());

        // A missing delay is only warned about; the delay check at the end of assertRetryScenario
        // is skipped when the delay is null.
        if (null == configuredRetryDelayMillis) {
            LOGGER.warn("no configured retry delay found - LIKELY CONFIGURATION ERROR");
        }
    }

    @Override
    protected void tearDown() throws Exception {
        if (!_testRunnable) {
            return;
        }

        // The CONTROL context is stopped in finally, so a failing base tear-down still leaves no
        // context running.
        try {
            super.tearDown();
        } finally {
            log("tearing down test-configured CONTROL context");
            EsbTestUtils.stopEsbContext(EsbConfigurationTypeEnum.CONTROL);
        }
    }

    private static void log(@NotNull final String inMessage) {
        LogUtils.forceLogAtDebug(LOGGER, String.format("message(%s)", inMessage));
    }

    private void assertRetryScenario(
            final int inNumberOfExceptionsToThrow,
            final int inNumberOfRetriesMax,
            final long inRetryDelayMillis) throws InterruptedException {
        // Rejects a negative delay before it is applied to the generator.
        assertFalse("retry delay must be >= 0", 0L > inRetryDelayMillis);

        // Success is expected when failures do not outnumber retries: (1,1) and (2,2) succeed,
        // while (2,1) fails.
        final boolean isSuccessExpected = inNumberOfExceptionsToThrow <= inNumberOfRetriesMax;
        _numberOfExceptionsToThrow = inNumberOfExceptionsToThrow;

  // reconfigure thrower
        _retryingBusEventToEciMessageGenerator.setRetryCount(inNumberOfRetriesMax);
        _retryingBusEventToEciMessageGenerator.setRetryDelayMillis(inRetryDelayMillis);

        log(String.format(
                "reconfigure for test(%s), a(%s) scenario: numberOfExceptionsToThrow(%s), retryCount(%s), retryDelayMillis(%s)",
                getName(),
                isSuccessExpected ? "success" : "failure",
                _numberOfExceptionsToThrow,
                _retryingBusEventToEciMessageGenerator.getRetryCount(),
                _retryingBusEventToEciMessageGenerator.getRetryDelayMillis()));

  // save generator reference before replacing
        final IBusEventToEciMessageGenerator oldGen =_retryingBusEventToEciMessageGenerator.getBusEventToEciMessageGenerator();
        log(String.format("oldGen(%s)", oldGen));

        assertNotNull("oldGen is null", oldGen);

        // The delegate must be the real transformer, because the first try that does not throw is
        // forwarded to it to produce the actual order.
        if (!(oldGen instanceof WaEventToAutoDbOrdersTransformer)) {
            fail(String.format("oldGen(%s) is not of expected type(%s), but is(%s)", oldGen, WaEventToAutoDbOrdersTransformer.class, oldGen.getClass()));
            return;
        }

        // The replacement appends a timestamp for every call before deciding whether to throw. The
        // list size is therefore the try number, and tries up to _numberOfExceptionsToThrow throw:
        // with N=2, tries 1 and 2 throw and try 3 is forwarded.
        final IBusEventToEciMessageGenerator newThing = new IBusEventToEciMessageGenerator () {
            @Override
            public void generateEciMessages(@NotNull IBusEvent inBusEvent, @NotNull Collection<Map<String, Object>> inOutEciMessages) throws BizViolation {
                _tryTimes.add(ArgoUtils.timeNowMillis());
                final int tryNumber = _tryTimes.size();
                log(String.format("tryNumber(%s), event(%s)", tryNumber, inBusEvent));
                if (_numberOfExceptionsToThrow >= _tryTimes.size()) {
                    final String complaint = String.format("throwing (expected) test exception, tryNumber(%s)", tryNumber);
                    log(complaint);
                    throw EciFailure.createFailure(complaint);
                } else {
                    log("forwarding request to oldGen for success case");
                    oldGen.generateEciMessages(inBusEvent, inOutEciMessages);
                }
            }
        };
        
        // The retrying wrapper now calls the failing replacement, while it keeps its own retry
        // loop and settings.
        _retryingBusEventToEciMessageGenerator.setBusEventToEciMessageGenerator(newThing);

        assertNotNull("number of retries not configured", _numberOfExceptionsToThrow);
        assertNotNull("no generator", _retryingBusEventToEciMessageGenerator);

        final Number retryCount = _retryingBusEventToEciMessageGenerator.getRetryCount();
        assertNotNull(retryCount);

        final long waGkey = dispatchAgvWa();  // this is the test
        log(String.format("dispatched WA(%s)", waGkey));
        // Blocks for up to 90 seconds and returns null on timeout, so scenarios that are expected
        // to fail always wait the full time.
        final Map<String, Object> eciMessageReceived = _eciOrdersReceived.poll(90L, TimeUnit.SECONDS);

        log(String.format("recieved ECI message(%s)", eciMessageReceived));

        if (isSuccessExpected) {
            assertNotNull("no ECI message received", eciMessageReceived);
            final EciMessageAccessor eciMessageAccessor = new EciMessageAccessor(eciMessageReceived);
            final Number autodbOrderWaRef = eciMessageAccessor.getEciMessageFieldValue(Number.class, "AGVORD_WAREF");
            assertNotNull("no WA_REF found in order", autodbOrderWaRef);
            // The order's AGVORD_WAREF must match the gkey of the work assignment that was just
            // dispatched.
            assertEquals("WA_REF mismatch in order", waGkey, autodbOrderWaRef.longValue());
        } else {
            assertNull("unexpected ECI message received", eciMessageReceived);
        }

        final int numberOfTriesMade = _tryTimes.size();
        // Examples: (1 failure, retryCount 1) gives max(1,2)=2, (2,2) gives max(2,3)=3 and (2,1)
        // gives max(2,2)=2, which match the tries the replacement records.
        final int numberOfTriesExpected = Math.max(_numberOfExceptionsToThrow, retryCount.intValue() + 1);  // +1 for original try
        assertEquals("incorrect number of tries were made", numberOfTriesExpected, numberOfTriesMade);

        final Long actualRetryDelayAverage;
        if (1 < numberOfTriesMade) {
            final long exceptionTimeSpread = _tryTimes.getLast() - _tryTimes.getFirst();
            // Adding half the divisor rounds to the nearest millisecond: 3 tries spread over 1001
            // ms give (1001+1)/2 = 501.
            actualRetryDelayAverage = (exceptionTimeSpread + (numberOfTriesMade / 2)) / (numberOfTriesMade - 1);
        } else {
            actualRetryDelayAverage = null;
        }

        log(String.format("actualRetryDelayAverage(%s)", actualRetryDelayAverage));
        if (null != actualRetryDelayAverage) {
            final Number configuredRetryDelayMillis =_retryingBusEventToEciMessageGenerator.getRetryDelayMillis();
            if (null != configuredRetryDelayMillis) {
                // Only a lower bound is checked, at half the configured delay: 500 ms allows
                // averages down to 250 ms, and no upper bound is checked.
                final long reasonableExpectedRetryDelay = configuredRetryDelayMillis.longValue() / 2L;
                if (actualRetryDelayAverage < reasonableExpectedRetryDelay) {
                    fail(String.format("actualRetryDelayAverage(%s) < reasonableExpectedRetryDelay(%s)", actualRetryDelayAverage, reasonableExpectedRetryDelay));
                }
            }
        }
    }

    private void createTestData() throws BizViolation {
        // Test data is reset inside its own Hibernate session at yard 1111, which is closed before
        // the event bus is started.
        startHibernateAtYard1111();
        _basicInterBlockJobTestData = BasicInterBlockJobTestData.getTestData();
        _basicInterBlockJobTestData.reset();
        endHibernate();
    }

    private long dispatchAgvWa() {
        // The WorkAssignment is created and saved in its own session, then updated in a second session,
        // so that the update is exposed as an event to the bus listeners.

        startHibernateAtYard1111();
        final WorkAssignment wa0 = WorkAssignment.create(_basicInterBlockJobTestData.getCarryChe());
        wa0.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
        // The gkey is read before the save and is what this method returns; the null check below
        // guards it.
        final Long waGkey = wa0.getWorkassignmentGkey();
        _hibernateApi.save(wa0);
        endHibernate();

        log(String.format("WA(%s) created", waGkey));

        assertNotNull("null WA GKEY", waGkey);
        startHibernateAtYard1111();
        // Loads the saved assignment again in a new session; checkNotNull throws if hydrate finds
        // nothing.
        final WorkAssignment wa = Preconditions.checkNotNull(WorkAssignment.hydrate(waGkey));
        wa.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
        // Setting SENDING and linking the assignment to the carry work instance is the update that
        // the retrying transformer is meant to turn into an order.
        _basicInterBlockJobTestData.getCarryWi().updateWiItvWorkAssignment(wa);
        log(String.format("WA(%s) updated", waGkey));
        endHibernate();
        return waGkey;
    }

    @NotNull
    private static final Logger LOGGER = Logger.getLogger(IntegratedRetryingBusEventToEciMessageManualTestSuite.class);
    /**
     * Bean name looked up in the CONTROL ESB context in setUp.
     */
    private static final String WA_EVENT_TO_AUTODB_ORDERS_TRANSFORMER = "waEventToAutoDbOrdersTransformer";  // from spring

    @NotNull
    private final LinkedList<Long> _tryTimes = new LinkedList<Long>();
    /**
     * Set before the generator is swapped in and read from inside the replacement generator, which
     * compares it with the try count.
     */
    private Integer _numberOfExceptionsToThrow;
    private BasicInterBlockJobTestData _basicInterBlockJobTestData;
    /**
     * Filled by the collecting order processor and drained by the blocking poll in
     * assertRetryScenario.
     */
    private final BlockingQueue<Map<String, Object>> _eciOrdersReceived = new LinkedBlockingQueue<Map<String, Object>>();
    private RetryingBusEventToEciMessageGenerator _retryingBusEventToEciMessageGenerator;
    /**
     * Stays false when setUp returns early; the tests and tearDown then return at once.
     */
    private boolean _testRunnable;
}
