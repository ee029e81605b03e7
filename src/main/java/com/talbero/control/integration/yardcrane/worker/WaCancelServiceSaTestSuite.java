package com.talbero.control.integration.yardcrane.worker;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.api.IEciServiceInvoker;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.LogUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/** Functional System Acceptance Tests for Cancelling a Work Assignment using the ECI service invoker.
 */
public class WaCancelServiceSaTestSuite extends BaseYcWorkerFlowTestCase {

  private static final Logger LOGGER = Logger.getLogger(WaCancelServiceSaTestSuite.class);

  /** Arbitrary uniqueness increased by each call to {@link #getNextArbitraryWaGKey()}. */
  private static long counter = 1;
  /**
   * With 15 seconds per poll, ten polls wait at most 10 * 15 = 150 s. In the same-WA case, the
   * nine polls after the single event all time out, so that test takes at least 135 s.
   */
  private final int NUMBER_OF_WA_CANCELLATIONS = 10;
  /**
   * Applies only to the single event in testCancelWaEciService.
   */
  private static final int MAX_WAIT_SECONDS = 60;
  private static final int MAX_TIME_UNIQUE_CANCEL = 15;

  public WaCancelServiceSaTestSuite(@NotNull String inTestName) throws Exception {
    super(inTestName);
  }


  /**
   * The queue is obtained before the request is enqueued, so the reset event is captured once it
   * is published.
   */
  public void testCancelWaEciService() throws Exception {
    // Listen for the transmission of a ECI_CHE_RESET bus event.
    final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(
        EventBusTestUtils.getTestComponent(),
        new BusEventMatcher(BusEventTypeEnum.ECI_CHE_RESET.getName()));

    // Get the eci service invoker to send a cancellation for a non-existent WA.
    IEciServiceInvoker eciServiceInvoker = (IEciServiceInvoker) PortalApplicationContext.getBean("eciServiceInvoker");
    // getNextArbitraryWaGKey returns a Long, which is unboxed here.
    long waGkey = getNextArbitraryWaGKey();
    LOGGER.info("Enqueueing a cancellation for WA : " + waGkey);
    // The gkey names no real work assignment. The test expects a reset event for it anyway.
    eciServiceInvoker.enqueueWaCancelRequest(getTestUserContext(), waGkey, CheKindEnum.ASC, "just testing it out", false);

    IBusEvent firstBusEvent = busEventQueue.poll(MAX_WAIT_SECONDS, TimeUnit.SECONDS);
    assertNotNull(firstBusEvent);
    assertEquals("wrong event type",
                 BusEventTypeEnum.ECI_CHE_RESET.getName(),
                 firstBusEvent.getEventType());
    // This resolves to assertEquals(String, Object, Object), so waGkey is boxed to Long. The field
    // value must also be a Long to compare equal.
    assertEquals("wrong primary entity gkey",
                 waGkey,
                 firstBusEvent.getFieldValue(firstBusEvent.getPrimaryKeyField()));
    assertEquals("wrong primary entity type", "WorkAssignment", firstBusEvent.getPrimaryEntityName());

  }

  /** Test enqueueing many cancellation requests for different work assignments.
   */
  public void testCancelDifferentWasInstantly() throws Exception {
    assertWaCancelEventGenerations(false);
  }

  /** Test enqueueing many cancellation requests for the same work assignment.
   * Only a single event is expected for the repeated cancellations.
   */
  public void testCancelSameWaMultipleTimesInstantly() throws Exception {
    assertWaCancelEventGenerations(true);
  }

  @Override
  public void setUp() throws Exception {
    super.setUp();
    // Each test starts with restarted JMS polling threads, which tearDown stops before the base
    // teardown runs.
    ControlTestUtils.restartJmsPollingThreads();
    AutomationTestUtils.enableEciFlows();
  }

  @Override
  public void tearDown() throws Exception {
    ControlTestUtils.stopJmsPollingThreads();
    super.tearDown();
    AutomationTestUtils.disableEciFlows();
  }

  /**
   * Sending a bunch of cancellations, then verify the number of events received.
   * @param inCancelSameWa - true: sending same cancellation n times, expecting one event.
   *                       false: sending n different WA cancellations, expecting n events.
   */
  private void assertWaCancelEventGenerations(boolean inCancelSameWa) throws Exception {
    // Listen for the transmission of a ECI_CHE_RESET bus event.
    final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(
        EventBusTestUtils.getTestComponent(),
        new BusEventMatcher(BusEventTypeEnum.ECI_CHE_RESET.getName()));

    Long waGkey = getNextArbitraryWaGKey();
    IEciServiceInvoker eciServiceInvoker = (IEciServiceInvoker) PortalApplicationContext.getBean("eciServiceInvoker");
    for(int idx=0; idx < NUMBER_OF_WA_CANCELLATIONS; idx++) {
      // In the different-WA case the gkeys are consecutive. A base of 1000 gives 1000 through
      // 1009.
      long waToCancel = inCancelSameWa ? waGkey : waGkey + idx;
      eciServiceInvoker.enqueueWaCancelRequest(getTestUserContext(), waToCancel, CheKindEnum.ASC, "just testing it out", false);
      LOGGER.info("enqueued cancellation for Wa: " + waToCancel);
    }

    int receivedEventCount = 0;

    // Poll the bus once per cancellation, waiting up to MAX_TIME_UNIQUE_CANCEL seconds each time.
    for(int idx=0; idx < NUMBER_OF_WA_CANCELLATIONS; idx++) {
      // At most NUMBER_OF_WA_CANCELLATIONS events are counted. Any extra events beyond that are
      // left unread.
      IBusEvent eventBusMessage = busEventQueue.poll(MAX_TIME_UNIQUE_CANCEL, TimeUnit.SECONDS);
      if (eventBusMessage != null) {
        receivedEventCount++;
        LogUtils.forceLogAtInfo(LOGGER,String.format("received event(%s)", eventBusMessage));
      }
    }
    // Multiple cancellations of the same WA result into a single bus event.
    int expectedEventCount = inCancelSameWa ? 1 : NUMBER_OF_WA_CANCELLATIONS;
    // In the same-WA case, two or more events fail the test, and so does none.
    if( expectedEventCount != receivedEventCount){
      fail(String.format("expected (%s) events bus message but received (%s)", expectedEventCount, receivedEventCount));
    }
  }

  /** Creates a unique work assignment gkey based on the current time and a gkey counter */
  private Long getNextArbitraryWaGKey(){
    // The counter is static and shared by every test in the JVM. Each call divides the current
    // millis by a larger value: time t with counter 1 gives t, and the next call gives about t/2.
    return System.currentTimeMillis() / counter++;
  }

}
