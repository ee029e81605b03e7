/*
 * An integration test that seeds a work queue buffer status, waits for the bus event the
 * transformer publishes, and checks each field of that event against the seeded constants. setUp
 * sets _isInitialized only when isEciInitialized() holds, and tearDown clears it, so each test
 * decides afresh whether to run. If the environment is not ready, the test method logs and returns
 * without checking anything. createTestData clears the table, registers an event callback, inserts
 * the data and then blocks on a SimpleFuture. The callback completes that future with null on a
 * full match or with a complaint string.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eventbus.processors.TeamsTestCase;
import com.talbero.control.eventbus.processors.WorkQueueBufferStatus;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * Test suite for the work queue buffer status transformer
 *
 */
@SuppressWarnings({"StaticMethodOnlyUsedInOneClass"})
public class WorkQueueBufferStatusTransformerSaTestSuite extends TeamsTestCase {

  public WorkQueueBufferStatusTransformerSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  @SuppressWarnings({"OverlyBroadThrowsClause", "UnusedDeclaration"})
  public void testWorkQueuBufferStatusTransformer() throws BizViolation {
    // This early return passes the test without any assertion when setUp did not find an
    // initialized environment.
    if (!_isInitialized) {
      LOGGER.info("skipping");
      return;
    }

    // The same constants are what getEventDataComplaint expects back, so the published event must
    // carry exactly these ten values.
    final WorkQueueBufferStatus workQueueBufferStatus = new WorkQueueBufferStatus(QC_ID, WORK_QUEUE,
        ENTRY_BUFFER_START, ENTRY_BUFFER_START_TIME, ENTRY_BUFFER_END, ENTRY_BUFFER_END_TIME,
        EXIT_BUFFER_START, EXIT_BUFFER_START_TIME, EXIT_BUFFER_END, EXIT_BUFFER_END_TIME);
    createTestData(workQueueBufferStatus);
  }

  private void createTestData(@NotNull final WorkQueueBufferStatus inWorkQueueBufferStatus) {
    // Clears the table so rows left by earlier runs are not present when the new status is
    // inserted.
    getDatabaseHelper().execute("truncate table work_queue_buffer_status");

    // Carries the outcome from the callback to this method: a null value means every field
    // matched, and a non-null value is the mismatch description.
    final SimpleFuture<String> testComplaintFuture = new SimpleFuture<String>();

    // set event call back to run test
    getTestComponent().setEventCallback(new EventCallback() {
      public void eventReceived(@NotNull final MuleEventContext inContext,
                                @NotNull final Object inComponent) {
        final MuleMessage muleMessage = inContext.getMessage();
        final Object payload = muleMessage.getPayload();
        // A payload that is not a bus event fails this assertion inside the callback and never
        // completes the future.
        Assert.assertTrue(payload instanceof IBusEvent);
        // check event type
        final IBusEvent busEvent = (IBusEvent) payload;
        // Events of any other type are ignored, so if no buffer-status-updated event arrives, the
        // wait below runs until it times out.
        if (BusEventTypeEnum.ECI_WQ_BUFFER_STATUS_UPDATED.getKey().equals(busEvent.getEventType())) {
          testComplaintFuture.setValue(getEventDataComplaint(busEvent));
        }
      }
    });

    // The callback is registered before this call, so an event raised by the insertion is not
    // missed.
    insertDataAndListen(inWorkQueueBufferStatus);

    try {
      // Blocks for up to MAX_TEST_WAIT_TIME_SEC, which is 300 seconds. Any BizFailure from the
      // wait is reported as a timeout.
      final String testComplaint = testComplaintFuture.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
      if (testComplaint == null) {
        LOGGER.info("test succeeded");
      } else {
        LOGGER.error("test failed, complaint" + testComplaint);
        fail(testComplaint);
      }
    } catch (final BizFailure inBizFailure) {
      fail("test timed out");
    }

  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    _codeTimer.report("BEGIN test: " + getName());

    // When ECI is not initialized the flag stays false, and the test body skips itself.
    if (isEciInitialized()) {
      _isInitialized = true;
    }
  }

  @Override
  protected void tearDown() throws Exception {
    // Reset here so that a later test does not inherit this test's flag and each setUp decides
    // again.
    _isInitialized = false;
    _codeTimer.report("END");

    super.tearDown();
  }

  /* compares the event's field values with the seeded buffer status; returns null when all of them match,
     otherwise a description of the mismatched fields
   */
  private String getEventDataComplaint(@NotNull final IBusEvent inBusEvent) {
    LOGGER.debug("testData: checking event generator values: inBusEvent" + inBusEvent);
    // Each field is read from the event, cast to String or Integer, and compared. A null or
    // different value adds that field's metafield id to this list.
    final List<MetafieldId> mismatchedFields = new ArrayList<MetafieldId>();

    String qcId = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_QC_ID);
    if (qcId == null || !QC_ID.equals(qcId)) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_QC_ID);
    }
    String workQueue = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_WORK_QUEUE);
    if (workQueue == null || !WORK_QUEUE.equals(workQueue)) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_WORK_QUEUE);
    }
    String entryBufferStart = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START);
    if (entryBufferStart == null || !ENTRY_BUFFER_START.equals(entryBufferStart)) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START);
    }
    Integer entryBufferStartTime = (Integer) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START_TIME);
    // The null check must come first, because the Integer is unboxed for the int comparison and a
    // null would throw there. Unboxing also makes the comparison by value, not by reference.
    if (entryBufferStartTime == null || ENTRY_BUFFER_START_TIME != entryBufferStartTime) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START_TIME);
    }
    String entryBufferEnd = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_END);
    if (entryBufferEnd == null || !ENTRY_BUFFER_END.equals(entryBufferEnd)) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_END);
    }
    Integer entryBufferEndTime = (Integer) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_END_TIME);
    if (entryBufferEndTime == null || ENTRY_BUFFER_END_TIME != entryBufferEndTime) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_END_TIME);
    }
    String exitBufferStart = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_START);
    if (exitBufferStart == null || !EXIT_BUFFER_START.equals(exitBufferStart)) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_START);
    }
    Integer exitBufferStartTime = (Integer) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_START_TIME);
    if (exitBufferStartTime == null || EXIT_BUFFER_START_TIME != exitBufferStartTime) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_START_TIME);
    }
    String exitBufferEnd = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_END);
    if (exitBufferEnd == null || !EXIT_BUFFER_END.equals(exitBufferEnd)) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_END);
    }
    Integer exitBufferEndTime = (Integer) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_END_TIME);
    if (exitBufferEndTime == null || EXIT_BUFFER_END_TIME != exitBufferEndTime) {
      mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_END_TIME);
    }

    // For example, if only the exit buffer end time came back as 8 instead of 7, the result is
    // "mis-matched field(s): [" followed by that one metafield id and "]".
    return mismatchedFields.isEmpty() ? null : "mis-matched field(s): " + mismatchedFields.toString();
  }

  private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
  private boolean _isInitialized;

  // The seeded values, which both the WorkQueueBufferStatus construction and the event comparison
  // use.
  private static final String QC_ID = "QC101";
  private static final String WORK_QUEUE = "WQ1";
  private static final String ENTRY_BUFFER_START = "EBS";
  private static final int ENTRY_BUFFER_START_TIME = 4;
  private static final String ENTRY_BUFFER_END = "EBE";
  private static final int ENTRY_BUFFER_END_TIME = 5;
  private static final String EXIT_BUFFER_START = "XBS";
  private static final int EXIT_BUFFER_START_TIME = 6;
  private static final String EXIT_BUFFER_END = "XBE";
  private static final int EXIT_BUFFER_END_TIME = 7;

  private static final int MAX_TEST_WAIT_TIME_SEC = 5 * 60; // maximum test wait time in seconds before it fails
  private static final Logger LOGGER = Logger.getLogger(WorkQueueBufferStatusTransformerSaTestSuite.class);
}
