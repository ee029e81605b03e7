/*
 * Checks end to end that a row written to the WORK_QUEUE_BUFFER_STATUS table comes back as an
 * ECI_WQ_BUFFER_STATUS_UPDATED bus event carrying the same values. The test first resets the
 * vessel load job data to get a work queue name, then waits for that queue to show WORKING in
 * qc_work_queue_status. It then builds a WorkQueueBufferStatus from fixed constants and hands it
 * to createTestData. That method registers a Mule event callback, inserts the row and blocks on a
 * future until the callback reports the event's field mismatches or the wait times out.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eventbus.processors.WorkQueueBufferStatus;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public class WorkQueueBufferStatusTransformerSaTestSuite extends AutoDbTestCase {
  private static final Logger LOGGER = Logger.getLogger(WorkQueueBufferStatusTransformerSaTestSuite.class);

  /**
   * The QC id, the four buffer codes and their times are used both to build the inserted status
   * and as the values the event must carry, so changing one constant changes the input and the
   * expectation together.
   */
  private static final String QC_ID = "QC101";
  private static final String ENTRY_BUFFER_START = "EBS";
  private static final int ENTRY_BUFFER_START_TIME = 4;
  private static final String ENTRY_BUFFER_END = "EBE";
  private static final int ENTRY_BUFFER_END_TIME = 5;
  private static final String EXIT_BUFFER_START = "XBS";
  private static final int EXIT_BUFFER_START_TIME = 6;
  private static final String EXIT_BUFFER_END = "XBE";
  private static final int EXIT_BUFFER_END_TIME = 7;

  /**
   * Both limits are 20 seconds: the seconds value bounds the wait for the bus event, and the
   * milliseconds value bounds the poll for the queue status row.
   */
  private static final int MAX_TEST_WAIT_TIME_SEC = 20;
  private static final int MAX_WAIT_MILLS = 20000;
  /**
   * Takes the work queue name and a status, in that order, each placed inside a quoted SQL string
   * literal.
   */
  private static final String SQL_STRING_FOR_QC_WQ = "select * from qc_work_queue_status where work_queue = '%s' and wq_status = '%s'";

  public WorkQueueBufferStatusTransformerSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  private final CodeTimer _codeTimer = new CodeTimer(LOGGER);

  private BasicVesselLoadJobTestData _data;

  private String _wqName;

  public void testWorkQueueBufferStatusTransformer() throws BizViolation {
    failIfNoAutoDbOrTeamsEci();
    // Must run before the query below, because it is what sets _wqName.
    resetTestData();
    // Fails the test unless a WORKING row for this queue appears within 20000 ms, so the buffer
    // status is only inserted once the queue is known as working.
    getAutoDbEciTestMethods().assertNonEmptyResult(String.format(SQL_STRING_FOR_QC_WQ, _wqName, "WORKING"), MAX_WAIT_MILLS);
    final WorkQueueBufferStatus workQueueBufferStatus = new WorkQueueBufferStatus(QC_ID, _wqName,
        ENTRY_BUFFER_START, ENTRY_BUFFER_START_TIME, ENTRY_BUFFER_END, ENTRY_BUFFER_END_TIME,
        EXIT_BUFFER_START, EXIT_BUFFER_START_TIME, EXIT_BUFFER_END, EXIT_BUFFER_END_TIME, ArgoUtils.timeNow());
    createTestData(workQueueBufferStatus);
  }

  private void createTestData(@NotNull final WorkQueueBufferStatus inWorkQueueBufferStatus) {
    // Emptying the table first leaves the row inserted below as the only buffer status row.
    getAutoDbEciTestMethods().truncateDbEcsTables("WORK_QUEUE_BUFFER_STATUS");

    // Carries the complaint from the callback thread to this one; a null value means every field
    // matched.
    final SimpleFuture<String> testComplaintFuture = new SimpleFuture<>();
    final EventCallback eventCallback = new EventCallback() {
      @Override
      public void eventReceived(@NotNull final MuleEventContext inContext, @NotNull final Object inComponent) {
        MuleMessage muleMessage = inContext.getMessage();
        Object payload = muleMessage.getPayload();
        TestCase.assertTrue(payload instanceof IBusEvent);
        IBusEvent busEvent = (IBusEvent)payload;
        // Events of any other type are skipped and leave the future unset, so only a buffer status
        // update can complete the wait.
        if (BusEventTypeEnum.ECI_WQ_BUFFER_STATUS_UPDATED.getKey().equals(busEvent.getEventType())) {
          String testComplaint = getEventDataComplaint(busEvent);
          testComplaintFuture.setValue(testComplaint);
        }
      }
    };
    // The callback is set before the insert, so an event raised as soon as the row lands is not
    // missed.
    getTestComponent().setEventCallback(eventCallback);
    insertDataIntoWorkQueueBufferStatusTable(inWorkQueueBufferStatus);
    try {
      // Blocks for at most 20 seconds; a timeout surfaces as the BizFailure caught below, which
      // fails the test as "test timed out".
      final String testComplaint = testComplaintFuture.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
      if (testComplaint == null) {
        LOGGER.info("test succeeded");
      }
      else {
        LOGGER.error("test failed, complaint" + testComplaint);
        fail(testComplaint);
      }
    } catch (final BizFailure inBizFailure) {
      ExceptionUtils.traceIgnoredException(LOGGER, inBizFailure);
      fail("test timed out");
    }
  }

  private void resetTestData() throws BizViolation {
    // Runs under the ECI user context, and endHibernate closes the session once the queue name has
    // been read.
    startHibernateWithUser(getEciUserContext());
    _data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    _data.reset();
    WorkQueue wq = _data.getCarryWi().getWiWorkQueue();
    assertNotNull("wq is null", wq);
    // The name is built by AutoDbWqId from the carry work instruction's queue, so it matches how
    // queues are identified in the AutoDB tables queried above.
    _wqName = AutoDbWqId.of(wq).toString();
    assertNotNull("wq name is null", _wqName);
    endHibernate();
  }

  /**
   * Compares each of the ten buffer status fields in the event with the expected constants and
   * with _wqName, collecting the metafield id of every field that differs. For example, if the
   * event carried an entry buffer start time of 3 instead of 4, the result names only
   * ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START_TIME.
   */
  private String getEventDataComplaint(@NotNull final IBusEvent inBusEvent) {
    LOGGER.debug("testData: checking event generator values: inBusEvent" + inBusEvent);
    Collection<MetafieldId> mismatchedFields = new ArrayList<>(16);
    String qcId = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_QC_ID);
    if (qcId == null || !QC_ID.equals(qcId)) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_QC_ID);
    }
    String workQueue = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_WORK_QUEUE);
    if (workQueue == null || !_wqName.equals(workQueue)) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_WORK_QUEUE);
    }
    String entryBufferStart = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START);
    // Calling equals on the constant makes a missing (null) value count as a mismatch without a
    // separate null check.
    if (!ENTRY_BUFFER_START.equals(entryBufferStart)) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START);
    }
    Integer entryBufferStartTime = (Integer) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START_TIME);
    // The null check must come first, because the != comparison unboxes the Integer and would
    // throw on null.
    if (entryBufferStartTime == null ||  ENTRY_BUFFER_START_TIME != entryBufferStartTime) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START_TIME);
    }
    String entryBufferEnd = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_END);
    if (!ENTRY_BUFFER_END.equals(entryBufferEnd)) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_END);
    }
    Integer entryBufferEndTime = (Integer) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_END_TIME);
    if (entryBufferEndTime == null || ENTRY_BUFFER_END_TIME != entryBufferEndTime) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_END_TIME);
    }
    String exitBufferStart = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_START);
    if (!EXIT_BUFFER_START.equals(exitBufferStart)) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_START);
    }
    Integer exitBufferStartTime = (Integer) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_START_TIME);
    if (exitBufferStartTime == null || EXIT_BUFFER_START_TIME != exitBufferStartTime) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_START_TIME);
    }
    String exitBufferEnd = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_END);
    if (!EXIT_BUFFER_END.equals(exitBufferEnd)) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_END);
    }
    Integer exitBufferEndTime = (Integer) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_END_TIME);
    if (exitBufferEndTime == null || EXIT_BUFFER_END_TIME != exitBufferEndTime) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_END_TIME);
    }
    // A null return means no mismatches and is what the caller treats as success.
    return mismatchedFields.isEmpty() ? null : "mis-matched field(s): " + mismatchedFields;
  }

}
