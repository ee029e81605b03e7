/*
 * Checks, end to end against an AutoDB-configured environment, that a row inserted into the
 * WORK_QUEUE_BUFFER_STATUS table comes back as an ECI_WQ_BUFFER_STATUS_UPDATED bus event carrying
 * the same values. The test resets the shared vessel-load data and derives the work queue name. It
 * waits for that queue to show WORKING in qc_work_queue_status, then truncates the buffer table,
 * registers a Mule event callback and inserts the row. The callback compares each event field
 * against the constants and hands a complaint string, or null when all match, to a future that the
 * test thread waits on. The test returns early when setUp found ECI not initialized.
 */
package com.talbero.control.esb.autodb.transformers;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.control.eventbus.processors.WorkQueueBufferStatus;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * Relies on AutoDbTestCase for the Hibernate session, the AutoDB test methods, the Mule test
 * component and the row insert; _wqName is written by resetTestData on the test thread and read
 * later inside the callback.
 */
public class WorkQueueBufferStatusTransformerSaTestSuite extends AutoDbTestCase {

	/**
	 * QCID: QC101
	 */
	private static final String QC_ID = "QC101";
	
	/**
	 * Entry Buffer Start Value: EBS
	 */
	private static final String ENTRY_BUFFER_START = "EBS";
	
	/**
	 * Entry Buffer Start Value: 4
	 */
	private static final int ENTRY_BUFFER_START_TIME = 4;
	
	/**
	 * Entry Buffer End Value: EBE
	 */
	private static final String ENTRY_BUFFER_END = "EBE";
	
	/**
	 * Entry Buffer End Value: 5
	 */
	private static final int ENTRY_BUFFER_END_TIME = 5;
	
	/**
	 * Exit Buffer Start Value: XBS
	 */
	private static final String EXIT_BUFFER_START = "XBS";
	
	/**
	 * Exit Buffer Start Value: 6
	 */
	private static final int EXIT_BUFFER_START_TIME = 6;
	
	/**
	 * Exit Buffer End Value: XBE
	 */
	private static final String EXIT_BUFFER_END = "XBE";
	
	/**
	 * Exit Buffer End Value: 7
	 */
	private static final int EXIT_BUFFER_END_TIME = 7;
	
	
	
	/**
	 * Filled by resetTestData before any row is inserted; the event check compares the event's
	 * work queue field against it and calls equals on it, so it must be set by then.
	 */
	private String _wqName;

	/**
	 * An instance field using the static LOGGER declared at the end of the class; static fields
	 * are initialized before any instance exists, so LOGGER is already set here.
	 */
	private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
	/**
	 * True only between a setUp that found ECI initialized and the following tearDown; while it is
	 * false the test method asserts nothing.
	 */
	private boolean _isInitialized;
	/**
	 * The first %s is the work queue name and the second the status, so a queue named Q1 with
	 * WORKING gives "... where work_queue = 'Q1' and wq_status = 'WORKING'".
	 */
	private static final String SQL_STRING_FOR_QC_WQ = "select * from qc_work_queue_status where work_queue = '%s' and wq_status = '%s'";
	private static final BasicVesselLoadJobTestData DATA = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
	private static final int MAX_TEST_WAIT_TIME_SEC = 200;
	/**
	 * The same 200-second limit in milliseconds (200 * 1000 = 200000) for the database poll, which
	 * takes millis while the future wait takes seconds.
	 */
	private static final int MAX_WAIT_MILLS = MAX_TEST_WAIT_TIME_SEC * 1000;

	/**
	 * @param inTestName TestName
	 */
	public WorkQueueBufferStatusTransformerSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * testWorkQueueBufferStatusTransformer
	 * @throws com.talbero.framework.util.BizViolation
	 */
	public void testWorkQueueBufferStatusTransformer() throws BizViolation {

		if (!_isInitialized) {
			LogUtils.forceLogAtInfo(LOGGER, "skipping test since not configured for AUTODB");
			return;
		}

		resetTestData();

		// Polls up to 200000 ms until the queue has a WORKING row; the buffer row is inserted only
		// after this assertion passes.
		getAutoDbEciTestMethods().assertNonEmptyResult(String.format(SQL_STRING_FOR_QC_WQ, _wqName, "WORKING"), MAX_WAIT_MILLS);

		// Arguments are the QC id, the work queue, then code and time pairs for entry start, entry
		// end, exit start and exit end; the event must carry back these same constants.
		WorkQueueBufferStatus workQueueBufferStatus = new WorkQueueBufferStatus(QC_ID, _wqName, ENTRY_BUFFER_START, ENTRY_BUFFER_START_TIME, ENTRY_BUFFER_END, ENTRY_BUFFER_END_TIME,
				EXIT_BUFFER_START, EXIT_BUFFER_START_TIME, EXIT_BUFFER_END, EXIT_BUFFER_END_TIME);
		createTestData(workQueueBufferStatus);
	}


	/**
	 *
	 * @param inWorkQueueBufferStatus buffer status row to insert
	 */
	private void createTestData(@NotNull WorkQueueBufferStatus inWorkQueueBufferStatus) {

		// make sure the table starts empty
		getAutoDbEciTestMethods().truncateDbEcsTables("WORK_QUEUE_BUFFER_STATUS");

		// Carries the result from the Mule callback thread to the test thread: null when every
		// field matched, otherwise the complaint text.
		final SimpleFuture<String> testComplaintFuture = new SimpleFuture<String>();

		EventCallback eventCallback = new EventCallback() {
			public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {

				MuleMessage muleMessage = inContext.getMessage();
				Object payload = muleMessage.getPayload();
				Assert.assertTrue(payload instanceof IBusEvent);
				IBusEvent busEvent = (IBusEvent) payload;

				// Events of any other type reaching the test component are ignored and leave the
				// future unset.
				if (BusEventTypeEnum.ECI_WQ_BUFFER_STATUS_UPDATED.getKey().equals(busEvent.getEventType())) {
					testComplaintFuture.setValue(getEventDataComplaint(busEvent));
				}
			}
		};

		// The callback is installed before the insert so an event raised by the insert cannot
		// arrive before anything listens for it.
		getTestComponent().setEventCallback(eventCallback);
		insertDataIntoWorkQueueBufferStatusTable(inWorkQueueBufferStatus);

		try {
			// Blocks up to 200 seconds; a BizFailure from this wait is treated as a timeout and
			// fails the test.
			String testComplaint = testComplaintFuture.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
			if (testComplaint == null) {
				LOGGER.info("test succeeded");
			} else {
				LOGGER.error("test failed, complaint" + testComplaint);
				fail(testComplaint);
			}
		} catch (BizFailure inBizFailure) {
			ExceptionUtils.traceIgnoredException(LOGGER, inBizFailure);
			fail("test timed out");
		}
	}

	/**
	 * Opens a Hibernate session as the ECI user for reading the carry work instruction's work
	 * queue, and closes it once the name is derived.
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

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		_codeTimer.report("BEGIN test: " + getName());
        if (isEciInitialized()) {
            _isInitialized = true;
        }
    }

	@Override
	protected void tearDown() throws Exception {
		// Cleared so the next run must pass setUp's ECI check again before the test does any work.
		_isInitialized = false;
		_codeTimer.report("END");
		super.tearDown();
	}

	/**
	 * Get and check all data from Event Map.
	 * 
	 * @param inBusEvent message received from queue
	 * @return String complaint
	 */
	private String getEventDataComplaint(@NotNull IBusEvent inBusEvent) {

		LOGGER.debug("testData: checking event generator values: inBusEvent" + inBusEvent);
		// Every field is checked even after a mismatch, so the complaint lists all wrong fields
		// together; a start time of 3 instead of 4 plus a wrong exit end code gives "mis-matched
		// field(s): " followed by both metafield ids.
		Collection<MetafieldId> mismatchedFields = new ArrayList<MetafieldId>(16);

		String qcId = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_QC_ID);
		if (qcId == null || !QC_ID.equals(qcId)) {
			mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_QC_ID);
		}
		
		String workQueue = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_WORK_QUEUE);
		if (workQueue == null || !_wqName.equals(workQueue)) {
			mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_WORK_QUEUE);
		}
		
		String entryBufferStart = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START);
		// Calling equals on the constant makes a missing (null) field count as a mismatch without
		// a separate null test.
		if (!ENTRY_BUFFER_START.equals(entryBufferStart)) {
			mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START);
		}
		
		Integer entryBufferStartTime = (Integer) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START_TIME);
		// The null test comes first because comparing with the int constant unboxes the Integer,
		// which would throw on null.
		if (entryBufferStartTime ==  null || ENTRY_BUFFER_START_TIME != entryBufferStartTime) {
			mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START_TIME);
		}
		
		String entryBufferEnd = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_END);
		if (!ENTRY_BUFFER_END.equals(entryBufferEnd)) {
			mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_END);
		}
		
		Integer entryBufferEndTime = (Integer) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_END_TIME);
		if (entryBufferEndTime ==  null || ENTRY_BUFFER_END_TIME != entryBufferEndTime) {
			mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_END_TIME);
		}
		
		String exitBufferStart = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_START);
		if (!EXIT_BUFFER_START.equals(exitBufferStart)) {
			mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_START);
		}
		
		Integer exitBufferStartTime = (Integer) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_START_TIME);
		if (exitBufferStartTime ==  null || EXIT_BUFFER_START_TIME != exitBufferStartTime) {
			mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_START_TIME);
		}
		
		String exitBufferEnd = (String) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_END);
		if (!EXIT_BUFFER_END.equals(exitBufferEnd)) {
			mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_END);
		}
		
		Integer exitBufferEndTime = (Integer) inBusEvent.getFieldValue(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_END_TIME);
		if (exitBufferEndTime ==  null || EXIT_BUFFER_END_TIME != exitBufferEndTime) {
			mismatchedFields.add(EciBizMetafield.ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_END_TIME);
		}
		
		// Null is what the waiting test thread reads as success.
		if (mismatchedFields.isEmpty()) {
			return null;
		}

		return "mis-matched field(s): " + mismatchedFields;
	}

	private static final Logger LOGGER = Logger.getLogger(WorkQueueBufferStatusTransformerSaTestSuite.class);
}
