/*
 * Tests how QcDispatcherEventBusProcessor reacts to QC bus events: unidentified handled,
 * unassigned identified and unassigned image captured. Most tests reset vessel-load, discharge or
 * Shob test data in a yard session, dispatch the carry WI where needed, and read the QC CHE gkey.
 * They then build a BaseBusEvent whose attributes are keyed on that gkey and run the processor's
 * process on it. Results are checked in up to three ways: the types and order of the events the
 * processor publishes (caught by a collecting client or an EasyMock capture), the number of work
 * assignments stored for the QC, and the EcEvent rows it records. Hibernate sessions are opened
 * and ended around each block of database work, so reads and writes never span a call to the
 * processor.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlBizFacadeImpl;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicShobJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.eventbus.CollectingEventBusClient;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.control.util.ExecutorTestHelper;
import com.talbero.control.util.MapBuilder;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.framework.util.time.CodeTimer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.Capture;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JUnit 3 style suite: every public void method whose name starts with test runs as a test,
 * bracketed by setUp and tearDown.
 */
public class QcDispatcherEventBusProcessorSaTestSuite extends BaseControlTestCase {

  /**
   * The processor's logger is raised to DEBUG here so its detail is logged for every test in the
   * suite, not only those that set it again.
   */
  public QcDispatcherEventBusProcessorSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
    Logger.getLogger(QcDispatcherEventBusProcessor.class).setLevel(Level.DEBUG);
  }


  /**
   * A handled event carrying status COMPLETED must produce exactly three events, in this order:
   * CONTAINER_HANDLED, CONTAINER_HANDLED, ORDER_COMPLETED. The helper checks the order by type,
   * one by one.
   */
  public void testQcUnidentifiedHandledCompletedEvent() throws BizViolation {
    assertUnidentifiedHandledEventForStatus(WaStatusEnum.COMPLETED,
        new MockBusEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED, "WorkAssignment"),
        new MockBusEvent(BusEventTypeEnum.ECI_QC_ORDER_COMPLETED, "WorkAssignment"));
  }


  /**
   * The same handled event with status SENT must yield only one CONTAINER_HANDLED; this is the
   * baseline that the "Coincides" tests build on.
   */
  public void testQcUnidentifiedHandledEvent() throws BizViolation {
    assertUnidentifiedHandledEventForStatus(WaStatusEnum.SENT, new MockBusEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED, "WorkAssignment"));
  }


  /*
    * Test stamping of timestamp while publishing event for a vessel load job
    */
  public void testLoadJobDispatchEventTimeStampWithCreatedTime() throws BizViolation {
    // Partial mock: only publish is replaced, so process runs its real logic while its outgoing
    // event is caught instead of sent.
    QcDispatcherEventBusProcessor qcDispatcherEventBusProcessor = EasyMock.createMockBuilder(QcDispatcherEventBusProcessor.class)
                                                                          .addMockedMethod("publish").createMock();
    // The same instant goes into the event and into the EcEvent check below, so the two can be
    // compared.
    Date createdTime = ArgoUtils.timeNow();
    IBusEvent qcUnassignedIdentifiedTestEvent = getVesselLoadTestBusEvent(createdTime, null);
    // Capture holds the attribute map passed to the single expected publish call, so it can be
    // inspected after process returns.
    Capture<Map<MetafieldId, Serializable>> attributes = new Capture<Map<MetafieldId, Serializable>>();
    // In record mode this call does not run; it records one expected publish with any user context
    // and any event type, and captures the attributes argument.
    qcDispatcherEventBusProcessor.publish(((UserContext) EasyMock.anyObject()), ((BusEventTypeEnum) EasyMock.anyObject()), EasyMock.capture(attributes));
    EasyMock.expectLastCall().once();
    // replay must come before process; otherwise the call to publish would be recorded again
    // rather than matched against the expectation.
    EasyMock.replay(qcDispatcherEventBusProcessor);
    MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();

    qcDispatcherEventBusProcessor.process(qcUnassignedIdentifiedTestEvent, null, messageCollector);

    // containsKey only checks that the key is present, so these checks pass even when the value is
    // null, as the updated time is in this event.
    assertTrue("Missing ECI_COMMANDS_CREATED_TIME attribute while publishing event",
               attributes.getValue().containsKey((EciBizMetafield.ECI_COMMANDS_CREATED_TIME)));
    assertTrue("Missing ECI_COMMANDS_UPDATED_TIME attribute while publishing event",
               attributes.getValue().containsKey(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME));
    // verify fails the test if publish was not called exactly once during process.
    EasyMock.verify(qcDispatcherEventBusProcessor);

    // The EcEvent row is read inside a yard session after process has finished. It is matched on
    // QC101, type "DSPT" and the load reference, and the createdTime put in the event is passed as
    // the last argument.
    sessionForYard1111().invokeRunnable(
        () -> assertEcEvent("QC101",
                            "DSPT",
                            null,
                            null,
                            "QC101_TEST0000001_REF",
                            null,
                            null,
                            null,
                            null,
                            true,
                            createdTime)
    ).throwIfError();
  }

  /*
    * Test stamping of timestamp while publishing event for a vessel load job without a created time
    */
  public void testLoadJobDispatchEventTimeStampWithNullCreatedTime() throws BizViolation {
    // Same partial mock as the load test above; here the event carries neither a created nor an
    // updated time.
    QcDispatcherEventBusProcessor qcDispatcherEventBusProcessor = EasyMock.createMockBuilder(QcDispatcherEventBusProcessor.class)
                                                                          .addMockedMethod("publish").createMock();
    IBusEvent qcUnassignedIdentifiedTestEvent = getVesselLoadTestBusEvent(null, null);
    Capture<Map<MetafieldId, Serializable>> attributes = new Capture<>();
    qcDispatcherEventBusProcessor.publish(((UserContext) EasyMock.anyObject()), ((BusEventTypeEnum) EasyMock.anyObject()), EasyMock.capture(attributes));
    EasyMock.expectLastCall().once();
    EasyMock.replay(qcDispatcherEventBusProcessor);
    MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();

    qcDispatcherEventBusProcessor.process(qcUnassignedIdentifiedTestEvent, null, messageCollector);

    // Both time keys must still be present in the published map, even though the incoming event
    // carried null for both.
    assertTrue("Missing ECI_COMMANDS_CREATED_TIME attribute while publishing event",
               attributes.getValue().containsKey((EciBizMetafield.ECI_COMMANDS_CREATED_TIME)));
    assertTrue("Missing ECI_COMMANDS_UPDATED_TIME attribute while publishing event",
               attributes.getValue().containsKey(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME));
    EasyMock.verify(qcDispatcherEventBusProcessor);

    // The EcEvent check passes null as its last argument, matching the null created time in the
    // event.
    sessionForYard1111().invokeRunnable(
        () -> assertEcEvent("QC101",
                            "DSPT",
                            null,
                            null,
                            "QC101_TEST0000001_REF",
                            null,
                            null,
                            null,
                            null,
                            true,
                            null)
    ).throwIfError();
  }


  /*
   * Test stamping of timestamp while publishing event for a vessel discharge job
   */
  public void testDischargeJobDispatchEventTimeStampWithCreatedTime() throws BizViolation {
    // No method is marked for mocking, and no expectations are recorded or replayed, so process
    // and publish both run their real code. No publish attributes are captured in the discharge
    // tests.
    QcDispatcherEventBusProcessor qcDispatcherEventBusProcessor = EasyMock.createMockBuilder(QcDispatcherEventBusProcessor.class)
                                                                          .createMock();
    Date createdTime = ArgoUtils.timeNow();
    // The discharge event has no presumed unit id; see getVesselDischargeTestBusEvent.
    IBusEvent qcUnassignedIdentifiedTestEvent = getVesselDischargeTestBusEvent(createdTime, null);
    MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();


    qcDispatcherEventBusProcessor.process(qcUnassignedIdentifiedTestEvent, null, messageCollector);

    // For QC102 the reference argument of assertEcEvent is null, unlike the load case, which
    // passes the QC101 reference.
    sessionForYard1111().invokeRunnable(
        () -> assertEcEvent("QC102",
                            "DSPT",
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            true,
                            createdTime)
    ).throwIfError();
  }

  /*
    * Test stamping of timestamp while publishing event for a vessel discharge job without a created time
    */
  public void testDischargeJobDispatchEventTimeStampWithNullCreatedTime() throws BizViolation {
    // Discharge variant with a null created time; the EcEvent check below passes null as its last
    // argument to match.
    QcDispatcherEventBusProcessor qcDispatcherEventBusProcessor = EasyMock.createMockBuilder(QcDispatcherEventBusProcessor.class)
                                                                          .createMock();
    IBusEvent qcUnassignedIdentifiedTestEvent = getVesselDischargeTestBusEvent(null, null);
    MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();

    qcDispatcherEventBusProcessor.process(qcUnassignedIdentifiedTestEvent, null, messageCollector);

    sessionForYard1111().invokeRunnable(
        () -> assertEcEvent("QC102",
                            "DSPT",
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            true,
                            null)
    ).throwIfError();
  }


  /**
   * Resets the vessel-load data inside a yard session and reads its put CHE gkey. It returns a
   * handled event for QC101 whose presumed unit is TEST0000001, whose WA status is null and which
   * carries the given times.
   */
  public IBusEvent getVesselLoadTestBusEvent(Date inCreatedTime, Date inUpdatedTime) {

    final BasicVesselLoadJobTestData basicVesselLoadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();

    // One-element array, because the lambda below cannot assign a local variable; the gkey it
    // writes is read after invokeRunnable returns.
    Long[] qcGkey = new Long[1];
    sessionForYard1111().invokeRunnable(
        () -> {
          // reset runs inside the session before the gkey is read, so the gkey belongs to freshly
          // reset data.
          basicVesselLoadJobTestData.reset();


          //=====================================
          // Get QC gkey
          //=====================================
          qcGkey[0] = (Long) basicVesselLoadJobTestData.getPutCheGkey();
        }
    ).throwIfError();

    MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();

    //==========================================
    // Build test BusEvent identifying container
    //==========================================
    return getQcUnidentifiedHandledTestEvent(qcGkey[0],
                                                                                  "QC101",
                                                                                  "QC101_TEST0000001_REF",
                                                                                  "TEST0000001",
                                                                                  null,
                                                                                  inCreatedTime, inUpdatedTime
    );
  }


  /**
   * Discharge counterpart of getVesselLoadTestBusEvent. It uses the fetch CHE gkey of the AGV
   * discharge data, QC102, no presumed unit and a null WA status.
   */
  public IBusEvent getVesselDischargeTestBusEvent(Date inCreatedTime, Date inUpdatedTime) {
    final BasicVesselDschOnAgvJobTestData basicVesselDschOnAgvJobTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();

    Long[] qcGkey = new Long[1];
    sessionForYard1111().invokeRunnable(
        () -> {
          // Reset and gkey read share one session, as in the load variant.
          basicVesselDschOnAgvJobTestData.reset();

          //=====================================
          // Get QC gkey
          //=====================================
          qcGkey[0] = (Long) basicVesselDschOnAgvJobTestData.getFetchCheGkey();
        }
    ).throwIfError();

    MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();

    //==========================================
    // Build test BusEvent without a presumed container
    //==========================================
    return getQcUnidentifiedHandledTestEvent(qcGkey[0],
                                                                                  "QC102",
                                                                                  "QC102_TEST0000002_REF",
                                                                                  null,
                                                                                  null,
                                                                                  inCreatedTime, inUpdatedTime
    );
  }


  /**
   * Full sequence on one QC: unassigned image capture, then unassigned identify, then the first
   * handle. The first two must publish nothing and create no WA; the handle then publishes three
   * events.
   */
  public void testQcUnassignedIdentifiedEvent() throws BizViolation, InterruptedException {

    // The reset runs in its own session, which is ended before a new session dispatches the carry
    // WI, so the two steps never share a session.
    startHibernateAtYard1111();

    final BaseSingleCntrMoveTestData basicVesselLoadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    basicVesselLoadJobTestData.reset();

    endHibernate();

    startHibernateAtYard1111();

    //====================================
    // Dispatch carry WI
    //====================================
    basicVesselLoadJobTestData.dispatchCarryWi();

    //=====================================
    // Get QC & Container IDs
    //=====================================
    Long qcGkey = (Long) basicVesselLoadJobTestData.getPutCheGkey();
    // The container's primary id is read while the session is still open; it is used later as the
    // unit id of the identified event.
    Serializable cntrId = basicVesselLoadJobTestData.getUfv().getPrimaryEqId();

    endHibernate();


    //=========================================
    // Build unassigned image capture test event
    //=========================================
    IBusEvent testUnassignedImageCaptureEvent = getQcUnassignedImageCapturedTestEvent(qcGkey, "QC101", "QC101_TEST0000001_REF");

    //========================================================
    //confirm that the unassigned image capture event was processed
    //========================================================
    assertEventBusMessageProcessing(testUnassignedImageCaptureEvent, true);

    startHibernateAtYard1111();
    //==============================================================================================
    //verify that ECI_QC_UNASSIGNED_IMAGE_CAPTURED event is added to EcEvents
    //==============================================================================================
    assertEcEvent("QC101",    //qcId,
                  "UCIM",     //ecEventTypeId,
                  true        //isInTransitStatus
    );

    endHibernate();

    //=====================================
    // Test QC WA results
    //=====================================
    assertQcEventWaTestResults(0, qcGkey);


    //=========================================
    // Build unassigned identified test event
    //=========================================
    IBusEvent testUnassignedIdentifiedEvent = getQcUnassignedIdentifiedTestEvent(qcGkey, "QC101", "QC101_TEST0000001_REF", cntrId);

    //==========================================================
    //confirm that the unassigned identified event was processed
    //==========================================================
    assertEventBusMessageProcessing(testUnassignedIdentifiedEvent, true);

    startHibernateAtYard1111();
    //==============================================================================================
    //verify that ECI_QC_UNASSIGNED_IDENTIFIED event is added to EcEvents
    //==============================================================================================
    assertEcEvent("QC101",    //qcId,
                  "UCID",     //ecEventTypeId,
                  true        //isInTransitStatus
    );

    endHibernate();

    //=====================================
    // Test QC WA results
    //=====================================
    assertQcEventWaTestResults(0, qcGkey);


    //=========================================
    // Build handled test event
    //=========================================
    IBusEvent testHandledEvent = getQcUnidentifiedHandledTestEvent(qcGkey, "QC101", "QC101_TEST0000001_REF", "TEST0000001",
                                                                   WaStatusEnum.SENT,
                                                                   null, null
    );


    //=======================================
    //confirm that the handled event was processed
    //=======================================
    assertEventBusMessageProcessing(testHandledEvent, true,
                                    new MockBusEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED, "WorkAssignment"),
                                    new MockBusEvent(BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED, "WorkAssignment"),
                                    new MockBusEvent(BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED, "WorkAssignment"));

  }


  /**
   * Reverse order of the previous test: the handle comes first and leaves one QC_MOVE WA, then the
   * unassigned identified event arrives.
   */
  public void testQcUnassignedIdentifiedEventCoincidesWith1stHandle() throws BizViolation, InterruptedException {

    //=======================================
    //Set the state
    //=======================================
    Long qcGkey = assertUnidentifiedHandledEventForStatus(WaStatusEnum.SENT, new MockBusEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED, "WorkAssignment"));

    //=========================================
    // Build unassigned identified test event
    //=========================================
    IBusEvent testUnassignedIdentifiedEvent = getQcUnassignedIdentifiedTestEvent(qcGkey, "QC101", "QC101_TEST0000001_REF", "TEST0000001");

    //==========================================================
    //confirm that the unassigned identified event was processed
    //==========================================================
    assertEventBusMessageProcessing(testUnassignedIdentifiedEvent, true, new MockBusEvent(BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED, "WorkAssignment"));


  }

  /**
   * Same as the identified variant above, but an unassigned image capture arriving after the first
   * handle must publish one CONTAINER_IMAGE_CAPTURED.
   */
  public void testQcUnassignedImgCaptureEventCoincidesWith1stHandle() throws BizViolation, InterruptedException {

    //=======================================
    //Set the state
    //=======================================
    Long qcGkey = assertUnidentifiedHandledEventForStatus(WaStatusEnum.SENT, new MockBusEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED, "WorkAssignment"));

    //=========================================
    // Build unassigned image capture test event
    //=========================================
    IBusEvent testUnassignedIdentifiedEvent = getQcUnassignedImageCapturedTestEvent(qcGkey, "QC101", "QC101_TEST0000001_REF");

    //==========================================================
    //confirm that the unassigned image capture event was processed
    //==========================================================
    assertEventBusMessageProcessing(testUnassignedIdentifiedEvent, true, new MockBusEvent(BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED, "WorkAssignment"));


  }

  /**
   * Test what happens when an unidentified handled event is processed for a Shob job.
   *
   * @throws com.talbero.framework.util.BizViolation
   * @throws InterruptedException
   */
  public void testQcUnassignedIdentifiedEventForShob() throws BizViolation, InterruptedException {

    // Unlike the vessel-load tests, reset and the gkey read happen in one session and no carry WI
    // is dispatched before the event is built.
    startHibernateAtYard1111();
    final BasicShobJobTestData testData = BasicShobJobTestData.getDefaultData();
    testData.reset();
    // The Shob data supplies the fetch CHE gkey, used with QC102 and unit TEST0000002.
    Long qcGkey = (Long) testData.getFetchCheGkey();
    endHibernate();

    //===========================
    // Build test BusEvent
    //===========================
    IBusEvent qcUnassignedIdentifiedTestEvent = getQcUnidentifiedHandledTestEvent(qcGkey, "QC102", "QC102_TEST0000002_REF", "TEST0000002",
                                                                                  WaStatusEnum.SENT, null, null
    );

    //=======================================================
    //confirm that the 1st handled event was processed
    //=======================================================
    assertEventBusMessageProcessing(qcUnassignedIdentifiedTestEvent, true, new MockBusEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED, "WorkAssignment"));
  }


  /**
   * Sends the same handled event to two processors on separate threads and checks that only one
   * EcEvent is stored for the QC reference.
   */
  public void testAvoidDuplicateQcMoveEventPublishing() throws Exception {

    //=======================================
    //Setting Log Info
    //=======================================
    Logger.getLogger(QcDispatcherEventBusProcessor.class).setLevel(Level.DEBUG);
    // DEBUG on the facade and dispatcher as well as the processor, so the log shows how both
    // threads interleave.
    Logger.getLogger(ControlBizFacadeImpl.class).setLevel(Level.DEBUG);
    Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.DEBUG);

    startHibernateAtYard1111();


    final BasicVesselLoadJobTestData basicVesselLoadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    // Reset is ended in its own session before the carry WI is dispatched, the same order used in
    // the other vessel-load tests.
    basicVesselLoadJobTestData.reset();

    endHibernate();

    startHibernateAtYard1111();

    //====================================
    // Dispatch carry WI
    //====================================
    basicVesselLoadJobTestData.dispatchCarryWi();

    //=====================================
    // Get QC & Container IDs
    //=====================================
    Long qcGkey = (Long) basicVesselLoadJobTestData.getPutCheGkey();
    // cntrId is read here but is not passed to any event in this test.
    Serializable cntrId = basicVesselLoadJobTestData.getUfv().getPrimaryEqId();

    endHibernate();

    //=========================================
    // Build handled test event
    //=========================================
    IBusEvent testHandledEvent = getQcUnidentifiedHandledTestEvent(qcGkey, "QC101", "QC101_TEST0000001_REF", "TEST0000001",
                                                                   WaStatusEnum.SENDING, null, null
    );

    //=====================================
    // Create 2 tasks having same qc Event
    //=====================================
    Callable<Object> checkfirstQcDispatchEvent = getAssertEventBusMessageProcessing(testHandledEvent, true);
    // The second task must publish nothing, and it skips the error check so that any message
    // raised when the duplicate is rejected does not fail it.
    Callable<Object> checkSecondQcDispatchEvent = getAssertEventBusMessageProcessing(testHandledEvent, false);

    //===========================================
    // Executing tasks parallely having same data
    //===========================================
    executeTasks(checkfirstQcDispatchEvent, checkSecondQcDispatchEvent);

    startHibernateAtYard1111();

    // Exactly one EcEvent row for the QC reference id proves the second processing did not record
    // a second event.
    List<EcEvent> ecEvents = getControlFinder().findEcEvent(basicVesselLoadJobTestData.getQcRefId());
    assertEquals("Duplicate EcEvent found", 1, ecEvents.size());

    endHibernate();

  }

  /**
   * Runs each task on a helper pool sized to the task count, so all of them can run at once. Each
   * future must return a non-null result within 5 seconds.
   */
  private void executeTasks(Callable<Object>... inTasksForConcurrentExecution) throws Exception {
    List<Callable<Object>> tasks = Arrays.asList(inTasksForConcurrentExecution);
    List<Future<Object>> results = new ArrayList<>();
    ExecutorTestHelper executorTestHelper = null;
    try {
      // The pool gets one thread per task; the string is passed to the helper as its name.
      executorTestHelper = new ExecutorTestHelper(tasks.size(), "SuppressDuplicateQcDispatchEventSaTestSuite");
      for (Callable<Object> task : tasks) {
        results.add(executorTestHelper.submit(task));
        //giving some gap between transactions
        Thread.sleep(500);
      }
      for (Future<Object> obj : results) {
        // Future.get rethrows an assertion failure from the task wrapped in ExecutionException,
        // and throws TimeoutException after 5 seconds, so either fails the test.
        assertNotNull(obj.get(5, TimeUnit.SECONDS));
      }
    } finally {
      if (executorTestHelper != null) {
        // Shutdown runs in finally, so the pool is released even when a task fails or times out.
        executorTestHelper.shutdownAndAwaitTermination(5, TimeUnit.SECONDS);
      }
    }
  }

  /**
   * Wraps assertEventBusMessageProcessing in a Callable for executeTasks. When events are expected
   * it requires exactly one CONTAINER_HANDLED with error checking; otherwise it requires zero
   * events with no error check.
   */
  private Callable<Object> getAssertEventBusMessageProcessing(final IBusEvent inQcUnassignedIdentifiedTestEvent,
                                                              final boolean inIsEventsExpected) {
    return new Callable<Object>() {
      @Override
      public Object call() throws Exception {

        //=======================================
        //confirm that 1st handled event is processed at first time and generates QC Move events
        //=======================================
        if (inIsEventsExpected) {
          assertEventBusMessageProcessing(inQcUnassignedIdentifiedTestEvent, true, new MockBusEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED,
                                                                                                    "WorkAssignment"));
        } else {
          assertEventBusMessageProcessing(inQcUnassignedIdentifiedTestEvent, false);
        }

        // A fresh non-null object signals success; if the assertion fails, call throws instead and
        // nothing is returned.
        return new Object();
      }

    };
  }


  @Override
  protected void setUp() throws Exception {
    // The base setUp runs first, and only then are automation features enabled and workflow-rule
    // artifacts reset, so each test starts from the same rule state.
    super.setUp();
    _codeTimer.report(String.format("BEGIN test(%s)", getName()));
    AutomationTestUtils.enableAutomationFeatures();
    resetWorkflowRulesArtifacts();
    Logger.getLogger(ControlManagerPea.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(ControlDispatcherPea.class.getName()).setLevel(Level.DEBUG);
    Logger.getLogger(ControlWorkflowEventBusProcessor.class.getName()).setLevel(Level.DEBUG);
  }

  @Override
  protected void tearDown() throws Exception {
    // Automation features are turned off before the base tearDown runs, reversing the order used
    // in setUp.
    AutomationTestUtils.disableAutomationFeatures();
    _codeTimer.report(String.format("END test(%s)", getName()));
    super.tearDown();
  }

  /**
   * Confirm that the processing of the inBusEvent results in the expected test outcomes.
   *
   * @param inBusEvent             -- inBusEvent that is to be processed
   * @param inIsErrorCheckNeeded   -- set to <tt>true</tt> iff checking for collected MessageCollector errors is activated
   * @param inExpectedGeneratedEvents -- event(s) that ought to be generated due to the processing
   */
  private static void assertEventBusMessageProcessing(@NotNull IBusEvent inBusEvent, boolean inIsErrorCheckNeeded, @NotNull IBusEvent... inExpectedGeneratedEvents) {

    //=======================================
    //Run code that generates inExpectedGeneratedEvents
    //=======================================
    QcDispatcherEventBusProcessor qcDispatcherEventBusProcessor = new QcDispatcherEventBusProcessor();

    // A LinkedList keeps events in the order they were published, which the pairwise type check
    // below relies on.
    Collection<IBusEvent> generatedBusEvents = new LinkedList<>();
    // The collecting client appends each published event to generatedBusEvents instead of sending
    // it, so a real processor can run without a live bus.
    qcDispatcherEventBusProcessor.setEventBusClient(new CollectingEventBusClient(generatedBusEvents));

    MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
    LogUtils.forceLogAtInfo(LOGGER, String.format("processing(%s)", inBusEvent));
    // A new processor is built for each call, so no processor state carries over between calls or
    // between the two threads in the duplicate test.
    qcDispatcherEventBusProcessor.process(inBusEvent, null, messageCollector);

    LogUtils.forceLogAtInfo(LOGGER, String.format("generated(%s)", generatedBusEvents));

    //=======================================
    //assert collected messages
    //=======================================
    if (inIsErrorCheckNeeded && messageCollector.hasError()) {
      // Only reached when error checking is on; the failure message lists the collector's SEVERE
      // messages.
      fail(String.format("error(s) found in messageCollector(%s)", MessageCollectorUtils.getUnchainedMessages(messageCollector, MessageLevel.SEVERE)));
    }

    //=======================================
    //Confirm expected number of generated
    //=======================================
    if (inExpectedGeneratedEvents.length != generatedBusEvents.size()) {
      // The count check comes first, so the loop below never calls next past the end of the
      // generated events.
      fail(String.format("expected(%s) but received(%s) event(s); received(%s), expected(%s)", inExpectedGeneratedEvents.length, generatedBusEvents.size(),
                         generatedBusEvents, Arrays.asList(inExpectedGeneratedEvents)
      ));
    }

    LogUtils.forceLogAtInfo(LOGGER, String.format("confirmed expected number(%s) of generated event(s)", inExpectedGeneratedEvents.length));

    //======================================
    // confirm generated `types` of events
    //======================================
    Iterator<IBusEvent> actualGeneratedEventIterator = generatedBusEvents.iterator();
    // Events are compared by position. For example, with three expected events, the second
    // expected event is matched against the second event published.
    for (IBusEvent expectedGeneratedEvent : inExpectedGeneratedEvents) {
      // The matcher is built from the expected event's type only, so the "WorkAssignment" string
      // given to each MockBusEvent is not used to build it.
      BusEventMatcher expectedGeneratedEventMatcher = new BusEventMatcher(expectedGeneratedEvent.getEventType());
      IBusEvent actualGeneratedEvent = actualGeneratedEventIterator.next();
      if (!expectedGeneratedEventMatcher.isMatch(actualGeneratedEvent)) {
        fail(String.format("mismatch detected between expectedGeneratedEvent(%s) and(%s)", expectedGeneratedEvent, actualGeneratedEvent));
      }
    }
    LogUtils.forceLogAtInfo(LOGGER, "confirmed expected type(s) of generated event(s)");
  }

  /**
   * Set the test state such that the test vessel load move has 1 QC_MOVE WA.
   *
   * @param inWaStatusEnum to be assigned to the event
   * @param inExpectedGeneratedEvents event(s) that ought to be generated by processing the handled event
   * @return QC Gkey (which serves as the WA's primary key)
   * @throws com.talbero.framework.util.BizViolation
   */
  private Long assertUnidentifiedHandledEventForStatus(@NotNull final Serializable inWaStatusEnum, @NotNull final IBusEvent... inExpectedGeneratedEvents) throws BizViolation {


    startHibernateAtYard1111();

    // Shared setup for the handled-event tests: reset the vessel-load data, dispatch the carry WI,
    // process a QC101 handled event with the given status, and check the published events.
    final BaseSingleCntrMoveTestData basicVesselLoadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    // reset and dispatchCarryWi run in separate sessions, in the same order as in
    // testQcUnassignedIdentifiedEvent.
    basicVesselLoadJobTestData.reset();

    endHibernate();

    startHibernateAtYard1111();

    //====================================
    // Dispatch carry WI
    //====================================
    basicVesselLoadJobTestData.dispatchCarryWi();

    //=====================================
    // Get QC gkey
    //=====================================
    Long qcGkey = (Long) basicVesselLoadJobTestData.getPutCheGkey();
    endHibernate();


    //===========================
    // Build handled test event
    //===========================
    IBusEvent testHandledEvent = getQcUnidentifiedHandledTestEvent(qcGkey, "QC101", "QC101_TEST0000001_REF", "TEST0000001",
                                                                   inWaStatusEnum, null, null);


    //=======================================
    //confirm that the handled event was processed
    //=======================================
    assertEventBusMessageProcessing(testHandledEvent, true, inExpectedGeneratedEvents);

    startHibernateAtYard1111();


    //=======================================
    //confirm the QC move WA was created
    //=======================================
    WorkAssignment qcWa = basicVesselLoadJobTestData.getCarryWi().getWiCheWorkAssignment();
    assertNotNull(qcWa);
    assertEquals("QC101", qcWa.getWorkassignmentChe().getCheShortName());
    assertEquals(WaMovePurposeEnum.QC_MOVE, qcWa.getWorkassignmentMovePurposeEnum());

    endHibernate();


    //=======================================
    //confirm that QC Event WA test results
    //=======================================
    assertQcEventWaTestResults(1, qcGkey);

    return qcGkey;
  }

  /**
   * Counts WorkAssignment primary keys whose CHE equals the given gkey and fails unless the count
   * matches exactly. The tests pass 0 after unassigned events and 1 after a handle.
   */
  private void assertQcEventWaTestResults(int inExpectedCountOfWas, @NotNull Long inQcGkey) {
    startHibernateAtYard1111();

    //=======================================
    //1. confirm WAs exist for the qc gkey
    //=======================================
    Serializable[] waKeys = HibernateApi.getInstance()
                                        .findPrimaryKeysByDomainQuery(QueryUtils.createDomainQuery("WorkAssignment")
                                                                                .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, inQcGkey))
                                        );
    // An exact match is required, so both missing and extra work assignments fail the test.
    if (waKeys.length != inExpectedCountOfWas) {
      fail(String.format("search for WA(%s) returned %d entities (should be %d)", inQcGkey, waKeys.length, inExpectedCountOfWas));
    }

    endHibernate();
  }

  /**
   * Generate test event for testing the processing of the QC Unidentified
   * Handled event.
   *
   * @param inQcGkey         that was captured
   * @param inQcId           associated with the QC on the handled
   * @param inQcReferenceId  associated with the QC on the handle
   * @param inPresumedUnitId id of the unit if the Unit is already identified
   * @param inWaStatusEnum   WA status carried by the event
   * @param inCreatedTime    commands created time carried by the event
   * @param inUpdatedTime    commands updated time carried by the event
   * @return test event
   */
  @NotNull
  private IBusEvent getQcUnidentifiedHandledTestEvent(@NotNull Serializable inQcGkey, @NotNull Serializable inQcId,
                                                      @NotNull Serializable inQcReferenceId, @Nullable Serializable inPresumedUnitId,
                                                      @Nullable Serializable inWaStatusEnum, @Nullable Date inCreatedTime, @Nullable Date inUpdatedTime) {


    // Values may be null; for instance, the discharge event passes null for the presumed unit id,
    // and several tests pass null for the status and both times.
    Map<MetafieldId, Serializable> eventAttributes = MapBuilder.of(ArgoField.CHE_GKEY, inQcGkey, ArgoField.CHE_SHORT_NAME, inQcId,
                                                                   EciBizMetafield.ECI_UNIT_REFERENCE, inQcReferenceId,
                                                                   EciBizMetafield.ECI_PRESUMED_UNIT_ID, inPresumedUnitId,
                                                                   ArgoField.WORKASSIGNMENT_STATUS_ENUM, inWaStatusEnum,
                                                                   EciBizMetafield.ECI_COMMANDS_CREATED_TIME, inCreatedTime
    );
    // The updated time is added after the map is built, so MapBuilder.of must return a map that
    // accepts put.
    eventAttributes.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, inUpdatedTime);


    // The event is keyed on the CHE entity by CHE_GKEY, and its type is given as the key string of
    // ECI_QC_UNIDENTIFIED_HANDLED.
    return new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.ECI_QC_UNIDENTIFIED_HANDLED.getKey(),
                            "Che", ArgoField.CHE_GKEY, eventAttributes
    );

  }

  /*
   * Generate test event for testing the processing of the QC Unassigned Identified event.
   *
   * @param inQcGkey         that was captured
   * @param inQcId           associated with the QC on the handled
   * @param inQcReferenceId  associated with the QC on the handle
   * @param inQcUnitId The Container Id that will be assigned to this container
   * @return test event
   */
  @NotNull
  private IBusEvent getQcUnassignedIdentifiedTestEvent(@NotNull Serializable inQcGkey, @NotNull Serializable inQcId,
                                                       @NotNull Serializable inQcReferenceId, @NotNull Serializable inQcUnitId) {
    // Only identified events carry ECI_UNIT_ID. testQcUnassignedIdentifiedEvent passes the
    // container's primary eq id here, while the "Coincides" test passes the literal TEST0000001.
    return new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.ECI_QC_UNASSIGNED_IDENTIFIED.getKey(), "Che", ArgoField.CHE_GKEY,
                            MapBuilder.of(ArgoField.CHE_GKEY, inQcGkey, ArgoField.CHE_SHORT_NAME, inQcId, EciBizMetafield.ECI_UNIT_REFERENCE, inQcReferenceId,
                                          EciBizMetafield.ECI_UNIT_ID, inQcUnitId)
    );


  }

  /**
   * Generate test event for testing the processing of the QC Unassigned Image Capture event.
   *
   * @param inQcGkey        that was captured
   * @param inQcId          associated with the QC on the handled
   * @param inQcReferenceId associated with the QC on the handle
   * @return test event
   */
  @NotNull
  private IBusEvent getQcUnassignedImageCapturedTestEvent(@NotNull Serializable inQcGkey, @NotNull Serializable inQcId, @NotNull Serializable inQcReferenceId) {
    // Same entity and key as the other events, but without a unit id or status.
    return new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.ECI_QC_UNASSIGNED_IMAGE_CAPTURED.getKey(), "Che", ArgoField.CHE_GKEY,
                            MapBuilder.of(ArgoField.CHE_GKEY, inQcGkey, ArgoField.CHE_SHORT_NAME, inQcId, EciBizMetafield.ECI_UNIT_REFERENCE, inQcReferenceId)
    );
  }


  /**
   * LOGGER is used to log messages for this class.
   */
  private static final Logger LOGGER = Logger.getLogger(QcDispatcherEventBusProcessorSaTestSuite.class);

  /**
   * Per-instance timer; setUp and tearDown each report a line tagged with the test name.
   */
  @NotNull
  private final CodeTimer _codeTimer = new CodeTimer(LOGGER);


  static {
    // Static initializers run in text order, so LOGGER already exists when its level is set to
    // INFO here.
    LOGGER.setLevel(Level.INFO);
  }
}
