/*
 * Checks that a row inserted into the AutoDB work_queue_buffer_status table raises an
 * ECI_WQ_BUFFER_STATUS_UPDATED bus event that leaves an entry in the yard's quayside drive-time
 * cache. It also checks that the ESB select flow returns that row while its work queue is WORKING
 * and returns nothing once the queue is deactivated. The test resets shared vessel-load data and
 * then waits for the queue's WORKING row in qc_work_queue_status. It hooks a callback onto a Mule
 * test component, inserts the row through the base class, and blocks on a future until the
 * callback completes it. setUp turns on the local flag only when the base setup finished; without
 * it, the test logs and returns.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.cache.Caching;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public class WorkQueueBufferStatusEventProcessorSaTestSuite extends AutoDbTestCase {

  public WorkQueueBufferStatusEventProcessorSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }


  /**
   * Id of the Mule test component on the EVENT_BUS configuration that receives the bus events.
   */
  private static final String BEAN_ID = "workQueueBufferStatusEventBusTestComponent";
  /**
   * Static and shared by all instances; resetTestData resets it before each use.
   */
  private static final BaseSingleCntrMoveTestData DATA = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
  private String _wqName;
  private static final Logger LOGGER = Logger.getLogger(WorkQueueBufferStatusEventProcessorSaTestSuite.class);
  private static final String QC_ID = "QC102";
  private static final String ENTRY_BUFFER_START = "P010";
  /**
   * Time values are ints to match the %d placeholders in the base class insert template.
   */
  private static final int ENTRY_BUFFER_START_TIME = 20;
  private static final String ENTRY_BUFFER_END = "P012";
  private static final int ENTRY_BUFFER_END_TIME = 18;
  private static final String EXIT_BUFFER_START = "P019";
  private static final int EXIT_BUFFER_START_TIME = 18;
  private static final String EXIT_BUFFER_END = "P021";
  private static final int EXIT_BUFFER_END_TIME = 19;

  /**
   * Work queue name and status are substituted unescaped.
   */
  private static final String SQL_STRING_FOR_QC_WQ =
      "select * from qc_work_queue_status where work_queue='%s' and wq_status='%s'";

  private final CodeTimer _codeTimer = new CodeTimer(LOGGER);

  /**
   * True only between a completed setUp and tearDown.
   */
  private boolean _isInitialized;


  public void testWorkQueueBufferStatusEvent() throws BizViolation {

    if (!_isInitialized) {
      LOGGER.info("skipping");
      return;
    }

    resetTestData();

    //Wait until our work queue is reported as working.
    Collection workingForOurWq =
        getAutoDbEciTestMethods().waitForQueryResult(String.format(SQL_STRING_FOR_QC_WQ, _wqName, "WORKING"), MAX_WAIT_MILLS);
    // An empty result means the WORKING row did not appear within MAX_WAIT_MILLS.
    assertFalse(workingForOurWq.isEmpty());


    final WorkQueueBufferStatus workQueueBufferStatus = new WorkQueueBufferStatus(
        QC_ID, _wqName, ENTRY_BUFFER_START, ENTRY_BUFFER_START_TIME, ENTRY_BUFFER_END,
        ENTRY_BUFFER_END_TIME, EXIT_BUFFER_START, EXIT_BUFFER_START_TIME, EXIT_BUFFER_END, EXIT_BUFFER_END_TIME);

    // Returns only after the callback has seen the update event and checked the cache.
    assertWqBufferStatusTestPasses(workQueueBufferStatus);

    Collection dataInWqBufferStatus = eciDriveTimeResponse();
    // Exactly one row is expected because the insert helper truncates the table first.
    assertEquals("there is no data in the work_queue_buffer_status", 1, dataInWqBufferStatus.size());

    // The queue is deactivated inside a session at yard 1111, and its AutoDB id is taken before
    // the session ends.
    startHibernateAtYard1111();
    WorkQueue workQueue = DATA.getCarryWi().getWiWorkQueue();
    workQueue.setActive(false);
    final AutoDbWqId autoDbWqId = AutoDbWqId.of(workQueue);
    endHibernate();

    Collection inActiveQueueFromDb =
        getAutoDbEciTestMethods().waitForQueryResult(String.format(SQL_STRING_FOR_QC_WQ, autoDbWqId.toString(), "WORKING"),
                                                     MAX_WAIT_MILLS, 0);
    // After deactivation, the queue's WORKING row is expected to disappear from
    // qc_work_queue_status.
    assertTrue(inActiveQueueFromDb.isEmpty());

    Collection dataInWqBufferStatusForInactive = eciDriveTimeResponse();
    assertEquals("there is data in the work_queue_buffer_status", 0, dataInWqBufferStatusForInactive.size());

  }


  @Override
  protected void setUp() throws Exception {
    super.setUp();
    _codeTimer.report("BEGIN test: " + getName());
    // Records whether the base setUp ran to the end; an early return there leaves this flag false.
    if (isEciInitialized()) {
      _isInitialized = true;
    }

  }


  @Override
  protected void tearDown() throws Exception {
    _isInitialized = false;
    _codeTimer.report("END");
    super.tearDown();
  }


  @NotNull
  private static Collection eciDriveTimeResponse() {

    // Sends WQSTATUS=WORKING synchronously to the select flow's vm endpoint on CONTROL; a reply
    // that is not a Collection fails the assertion.
    final IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
    Map<String, Object> workingWqMap = new HashMap<>(16);
    workingWqMap.put("WQSTATUS", "WORKING");
    Object eciDriveTimeResponse = esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, "vm://selectWorkQueueBufferStatusEntryFlowEndpoint", workingWqMap);
    assertTrue("eciDriveTimeResponse is invalid", (eciDriveTimeResponse instanceof Collection));
    return (Collection) (eciDriveTimeResponse);
  }


  private void assertWqBufferStatusTestPasses(
      @NotNull final WorkQueueBufferStatus inWorkQueueBufferStatus) {

    final SimpleFuture<String> testResultFuture = new SimpleFuture<>();
    final CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);


    // The component is active only for this call; the finally block clears the callback and
    // deactivates it, so later tests do not trigger this callback.
    final MuleTestComponent testComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.EVENT_BUS,
                                                                          BEAN_ID);
    testComponent.setActive(true);

    EventCallback eventCallback = new EventCallback() {
      @Override
      public void eventReceived(@NotNull final MuleEventContext inContext, @NotNull final Object inComponent) {

        MuleMessage message = inContext.getMessage();
        Assert.assertTrue(message.getPayload() instanceof IBusEvent);
        IBusEvent event = (IBusEvent) message.getPayload();
        // Other event types are ignored and do not complete the future.
        if (BusEventTypeEnum.ECI_WQ_BUFFER_STATUS_UPDATED.getName().equals(event.getEventType())) {
          startHibernateWithUser(getEciUserContext());
          Yard yard = ContextHelper.getThreadYard();
          Assert.assertNotNull(yard);

          // The cache name is the prefix plus the yard gkey; the expected key is "00" + QC id +
          // work queue name, e.g. QC102 with name N gives "00QC102N".
          Map unwrap = Caching.getCacheManager().getReplicatedCache("CONTROL:DRIVE_TIMES_QUAYSIDE" +
                                                                    yard.getYrdGkey()).unwrap(Map.class);
          Collection set = unwrap.keySet();
          Assert.assertTrue(set.contains("00" + inWorkQueueBufferStatus.getQcId() +
                                         AutoDbWqId.fromAutoDbName(inWorkQueueBufferStatus.getWorkQueue()).getName()));
          endHibernate();
          // Completing with null signals success, because a null complaint passes the assertNull
          // below.
          testResultFuture.setValue(null);
        }
        LOGGER.debug("end of eventReceived");
      }
    };

    testComponent.setEventCallback(eventCallback);
    ct.report("Start Timer");
    String testComplaintMessage = null;
    try {
      insertDataIntoWorkQueueBufferStatusTable(inWorkQueueBufferStatus);
      // Waits up to MAX_TEST_COMPLETION_TIME_SECS; the isDone check tells a timeout apart from a
      // completed null value.
      testComplaintMessage = testResultFuture.getValue(MAX_TEST_COMPLETION_TIME_SECS, TimeUnit.SECONDS);
      LOGGER.debug("test Complaint is " + testComplaintMessage);
      assertTrue("no event received in time", testResultFuture.isDone());
      assertNull("test failed: " + testComplaintMessage, testComplaintMessage);
    } finally {
      testComponent.setEventCallback(null);
      testComponent.setActive(false);
    }

    ct.report("End Timer");

  }


  /**
   * Resets the shared data in a session with the ECI user and stores the AutoDB name of the carry
   * work instruction's work queue for the queries.
   */
  private void resetTestData() throws BizViolation {
    startHibernateWithUser(getEciUserContext());
    DATA.reset();

    WorkQueue wq = DATA.getCarryWi().getWiWorkQueue();
    assertNotNull("wq is null", wq);
    _wqName = AutoDbWqId.of(wq).toString();
    assertNotNull("wq name is null", _wqName);

    endHibernate();
  }

  /**
   * Seconds to wait for the bus event.
   */
  private static final int MAX_TEST_COMPLETION_TIME_SECS = 200;

  /**
   * Milliseconds that waitForQueryResult may poll.
   */
  private static final int MAX_WAIT_MILLS = 200000;
}
