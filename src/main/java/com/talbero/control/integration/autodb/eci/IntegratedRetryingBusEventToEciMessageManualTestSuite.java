/*
 * Checks that the retrying bus-event generator retries a failing delegate and gives up at its
 * limit. The test swaps in a generator that fails a set number of tries, dispatches an AGV work
 * assignment, and counts and times the tries. setUp builds the test data, restarts the event bus
 * for ECI only, and puts in a collector that queues the orders the emulation receives. It then
 * fetches the retrying generator bean and checks its retry settings. The anonymous generator and
 * the assertions share _tryTimes and _numberOfExceptionsToThrow. Each test case only varies the
 * number of failures, the retry limit and the delay.
 */
package com.talbero.control.integration.autodb.eci;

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

public class IntegratedRetryingBusEventToEciMessageManualTestSuite
extends AutomationEciEmulationTestCase {

  public IntegratedRetryingBusEventToEciMessageManualTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  public void testOneSuccessfulRetry() throws InterruptedException {
    failIfNoAutoDbOrTeamsEci();
    // One failure against one allowed retry: the second try succeeds.
    assertRetryScenario(1, 1, 500L);
  }


  public void testOneUnsuccessfulFollowedBySuccessfulRetry() throws InterruptedException {
    failIfNoAutoDbOrTeamsEci();
    // Two failures against two retries: the third try succeeds.
    assertRetryScenario(2, 2, 500L);
  }

  public void testTwoUnsuccessfulRetries() throws InterruptedException {
    failIfNoAutoDbOrTeamsEci();
    // Two failures against one retry: both tries fail, so no order may arrive.
    assertRetryScenario(2, 1, 500L);
  }

  @Override
  @NotNull
  protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
    return AutoDbEmulationTestHelper.class;
  }

  @Override
  @NotNull
  protected String[] getCandidateEciAdapterTypes() {
    return new String[]{"autodb", "teams"};
  }


  @Override
  protected void setUp() throws Exception {
    if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb", "teams")) {
      return;
    } else {
      // tearDown checks this flag so it does nothing when setUp returned early.
      _testRunnable = true;
    }

    log("creating test data");
    // Test data and the ECI-only event bus are prepared before super.setUp starts the emulation
    // layer.
    createTestData();

    log("reconfiguring EVENT_BUS for ECI only");
    EsbTestUtils.startEventBusContextForEciOnly();

    // The collector puts each received "agv_orders" message onto _eciOrdersReceived. It must be in
    // the emulation context before super.setUp starts the emulation.
    final IEciEmulationOrderProcessor collectingEciEmulationOrderProcessor =
        EciEmulationTestHelper.createCollectingEciEmulationOrderProcessor(_eciOrdersReceived, "agv_orders");
    getEciEmulationTestHelper().setTestingOptions(
        TestingOptions.ENABLE_DBRESET);
    getEciEmulationTestHelper().getEciEmulationContext().setEciEmulationOrderProcessor(
        collectingEciEmulationOrderProcessor);

    log("starting the emulation layer");
    // and test infra
    super.setUp();

    // get the event to message generator
    final Object waEventToAutoDbOrdersTransformerBean = ESBServerHelper.getBean(EsbConfigurationTypeEnum.CONTROL,
                                                                                WA_EVENT_TO_AUTODB_ORDERS_TRANSFORMER);
    log(String.format("got waEventToAutoDbOrdersTransformerBean(%s)", waEventToAutoDbOrdersTransformerBean));
    // The instanceof check also guards the cast below.
    assertTrue(waEventToAutoDbOrdersTransformerBean instanceof RetryingBusEventToEciMessageGenerator);
    _retryingBusEventToEciMessageGenerator =
        (RetryingBusEventToEciMessageGenerator) waEventToAutoDbOrdersTransformerBean;
    assertNotNull("retryingBusEventToEciMessageGenerator is null", _retryingBusEventToEciMessageGenerator);
    final Number configuredRetryCount =
        _retryingBusEventToEciMessageGenerator.getRetryCount();
    log(String.format("configuredRetryCount(%s)", configuredRetryCount));
    final Number configuredRetryDelayMillis =
        _retryingBusEventToEciMessageGenerator.getRetryDelayMillis();
    log(String.format("configuredRetryDelayMillis(%s)", configuredRetryDelayMillis));
    assertNotNull(configuredRetryCount);
    // A retry count below 1 means no retries, which makes the bean useless for these scenarios.
    assertFalse("configured retry count is < 1", (1 > configuredRetryCount.intValue()));
    if (null == configuredRetryDelayMillis) {
      LOGGER.warn("no configured retry delay found - LIKELY CONFIGURATION ERROR");
    }
  }

  @Override
  protected void tearDown() throws Exception {
    if (!_testRunnable) {
      return;
    } else {
      try {
        // The finally block stops the CONTROL context even if super.tearDown throws.
        super.tearDown();
      } finally {
        log("tearing down test-configured CONTROL context");
        EsbTestUtils.stopEsbContext(EsbConfigurationTypeEnum.CONTROL);
      }
    }
  }

  private static void log(String inMessage) {
    LogUtils.forceLogAtDebug(LOGGER, String.format("message(%s)", inMessage));
  }


  private void assertRetryScenario(int inNumberOfExceptionsToThrow,
                                   int inNumberOfRetriesMax, long inRetryDelayMillis)
      throws InterruptedException {
    assertFalse("retry delay must be >= 0", (0 > inRetryDelayMillis));

    // Success needs every injected failure to be covered by a retry: (1,1) and (2,2) succeed,
    // (2,1) does not.
    final boolean isSuccessExpected = inNumberOfExceptionsToThrow <= inNumberOfRetriesMax;
    _numberOfExceptionsToThrow = inNumberOfExceptionsToThrow;
    // These values overwrite the configured ones checked in setUp.
    _retryingBusEventToEciMessageGenerator.setRetryCount(inNumberOfRetriesMax);
    _retryingBusEventToEciMessageGenerator.setRetryDelayMillis(inRetryDelayMillis);
    log(String.format("reconfigure for test(%s), a(%s) scenario: numberOfExceptionsToThrow(%s), retryCount(%s), retryDelayMillis(%s)",
                      getName(), (isSuccessExpected) ? "success" : "failure",
                      _numberOfExceptionsToThrow, _retryingBusEventToEciMessageGenerator.getRetryCount(),
                      _retryingBusEventToEciMessageGenerator.getRetryDelayMillis()));

    // configure the generator delegate
    final IBusEventToEciMessageGenerator oldGen =
        _retryingBusEventToEciMessageGenerator.getBusEventToEciMessageGenerator();
    log(String.format("oldGen(%s)", oldGen));
    assertNotNull("oldGen is null", oldGen);
    // The original delegate is kept and wrapped. Calls that are not failed still produce a real
    // autodb order from the WA event.
    if (!(oldGen instanceof WaEventToAutoDbOrdersTransformer)) {
      fail(String.format("oldGen(%s) is not of expected type(%s), but is(%s)",
                         oldGen, WaEventToAutoDbOrdersTransformer.class, oldGen.getClass()));
      return;
    }
    // configure test case info
    final IBusEventToEciMessageGenerator failingGenerator = new IBusEventToEciMessageGenerator() {
      @Override
      public void generateEciMessages(@NotNull IBusEvent inBusEvent,
                                      @NotNull Collection<Map<String, Object>> inOutEciMessages)
        throws BizViolation {
        // The try time is recorded before the failure check, so failed tries count toward the
        // total and the timing spread.
        _tryTimes.add(ArgoUtils.timeNowMillis());
        final int tryNumber = _tryTimes.size();
        log(String.format("tryNumber(%s), event(%s)", tryNumber, inBusEvent));
        // Tries 1 through _numberOfExceptionsToThrow throw: with 2, tries 1 and 2 throw and try 3
        // forwards to oldGen.
        if (_numberOfExceptionsToThrow >= _tryTimes.size()) {
          final String complaint = String.format("throwing (expected) test exception, tryNumber(%s)", tryNumber);
          log(complaint);
          throw EciFailure.createFailure(complaint);
        }
        log("forwarding request to oldGen for success case");
        oldGen.generateEciMessages(inBusEvent, inOutEciMessages);
      }
    };
    _retryingBusEventToEciMessageGenerator.setBusEventToEciMessageGenerator(failingGenerator);

    // validate our setup
    assertNotNull("number of retries not configured", _numberOfExceptionsToThrow);
    assertNotNull("no generator", _retryingBusEventToEciMessageGenerator);
    final Number retryCount = _retryingBusEventToEciMessageGenerator.getRetryCount();
    assertNotNull(retryCount);
    // Dispatching the work assignment is what makes the generator run.
    final long waGkey = dispatchAgvWa();
    log(String.format("dispatched WA(%s)", waGkey));

    // confirm the ECI sees the order
    final Map<String, Object> eciMessageReceived =
        _eciOrdersReceived.poll(90L, TimeUnit.SECONDS);
    log(String.format("recieved ECI message(%s)", eciMessageReceived));
    if (isSuccessExpected) {
      assertNotNull("no ECI message received", eciMessageReceived);
      final EciMessageAccessor eciMessageAccessor = new EciMessageAccessor(eciMessageReceived);
      final Number autodbOrderWaRef =
          eciMessageAccessor.getEciMessageFieldValue(Number.class, "AGVORD_WAREF");
      assertNotNull("no WA_REF found in order", autodbOrderWaRef);
      // The order's AGVORD_WAREF must match the key of the work assignment just dispatched.
      assertEquals("WA_REF mismatch in order", waGkey, autodbOrderWaRef.longValue());
    } else {
      assertNull("unexpected ECI message received", eciMessageReceived);
    }

    // validate the sequencing of events
    final int numberOfTriesMade = _tryTimes.size();
    // Expected tries come from the greater of failures and retryCount + 1: (1,1) gives 2, (2,2)
    // gives 3, (2,1) gives 2. In each case retryCount + 1 is at least the number of failures, so
    // it decides the result.
    final int numberOfTriesExpected = Math.max(_numberOfExceptionsToThrow, retryCount.intValue() + 1);
    assertEquals("incorrect number of tries were made", numberOfTriesExpected, numberOfTriesMade);
    final Long actualRetryDelayAverage;
    if (1 < numberOfTriesMade) {
      final long exceptionTimeSpread = _tryTimes.getLast() - _tryTimes.getFirst();
      // Rounded average gap between tries: with 3 tries spread over 1010 ms, (1010 + 3/2) / 2 =
      // 1011 / 2 = 505 in integer math.
      actualRetryDelayAverage = (exceptionTimeSpread + numberOfTriesMade / 2) / (numberOfTriesMade - 1);
    } else {
      actualRetryDelayAverage = null;
    }
    log(String.format("actualRetryDelayAverage(%s)", actualRetryDelayAverage));
    if (null != actualRetryDelayAverage) {
      Number configuredRetryDelayMillis =
          _retryingBusEventToEciMessageGenerator.getRetryDelayMillis();
      if (null != configuredRetryDelayMillis) {
        // Only a lower bound is checked, at half the configured delay; 500 ms allows averages down
        // to 250 ms.
        final long reasonableExpectedRetryDelay = configuredRetryDelayMillis.longValue() / 2;
        if (actualRetryDelayAverage < reasonableExpectedRetryDelay) {
          fail(String.format("actualRetryDelayAverage(%s) < reasonableExpectedRetryDelay(%s)",
                             actualRetryDelayAverage, reasonableExpectedRetryDelay));
        }
      }
    }
  }

  private void createTestData() throws BizViolation {
    startHibernateAtYard1111();
    _basicInterBlockJobTestData = BasicInterBlockJobTestData.getTestData();
    // Test data is reset inside its own Hibernate session so it is committed before the emulation
    // starts.
    _basicInterBlockJobTestData.reset();
    endHibernate();
  }

  private long dispatchAgvWa() {
    startHibernateAtYard1111();
    // The work assignment is created and saved in one session so its key exists. A second session
    // then reloads it, sets it to SENDING and links it to the carry instruction's ITV assignment.
    final WorkAssignment newWa = WorkAssignment.create(_basicInterBlockJobTestData.getCarryChe());
    newWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
    final Long waGkey = newWa.getWorkassignmentGkey();
    _hibernateApi.save(newWa);
    endHibernate();
    log(String.format("WA(%s) created", waGkey));
    // The key is read before save and checked only after the session ends.
    assertNotNull("null WA GKEY", waGkey);
    startHibernateAtYard1111();
    WorkAssignment wa = WorkAssignment.hydrate(waGkey);
    Preconditions.checkNotNull(wa);
    wa.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
    _basicInterBlockJobTestData.getCarryWi().updateWiItvWorkAssignment(wa);
    log(String.format("WA(%s) updated", waGkey));
    endHibernate();
    return waGkey;
  }

  private static final  Logger LOGGER =
      Logger.getLogger(IntegratedRetryingBusEventToEciMessageManualTestSuite.class);

  private static final String WA_EVENT_TO_AUTODB_ORDERS_TRANSFORMER = "waEventToAutoDbOrdersTransformer";

  /**
   * Timestamps of each try, in call order, filled by the failing generator. First and last give
   * the spread used for the delay average.
   */
  private final LinkedList<Long> _tryTimes = new LinkedList<>();
  private Integer _numberOfExceptionsToThrow;

  private BasicInterBlockJobTestData _basicInterBlockJobTestData;

  /**
   * Filled by the collecting order processor and drained with a timed poll in assertRetryScenario.
   */
  private final BlockingQueue<Map<String, Object>> _eciOrdersReceived =
      new LinkedBlockingQueue<>();

  private RetryingBusEventToEciMessageGenerator _retryingBusEventToEciMessageGenerator;
  private boolean _testRunnable;
}
