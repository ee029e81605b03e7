/*
 * Checks the path from an automation database row in work_queue_buffer_status, through the ECI
 * adapter, to an event-bus event and the quayside drive-time cache. resetTestData rebuilds vessel
 * load data and stores the work queue's automation name in _wqName. The test waits for that queue
 * to show as WORKING in qc_work_queue_status, then inserts a buffer status row. It waits on a
 * future that a Mule test component's callback completes after checking the cache. It then queries
 * the select flow for exactly one row. Last, it deactivates the queue and expects no WORKING row
 * and an empty select result.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.cache.Caching;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.eventbus.processors.WorkQueueBufferStatus;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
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

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public class WorkQueueBufferStatusEventProcessorSaTestSuite extends AutoDbTestCase {

    public WorkQueueBufferStatusEventProcessorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Inserts into the real autodb database and runs a flow test where the ECI adapter reads
     *  from the same db and sends an event-bus message. The event-bus event is then
     *  verified against the drive time cache.
     *
     * @throws BizViolation
     */
    public void testWorkQueueBufferStatusEvent() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        resetTestData();

        // Polls up to MAX_WAIT_MILLS (20000 ms) for a qc_work_queue_status row with this queue's
        // automation name and status WORKING; an empty result fails the test.
        assertFalse(getAutoDbEciTestMethods().waitForQueryResult(String.format(SQL_STRING_FOR_QC_WQ, _wqName, "WORKING"), MAX_WAIT_MILLS).isEmpty());

        // The final argument stamps the status with the current time; the other values are the
        // fixed QC and buffer constants below.
        final WorkQueueBufferStatus workQueueBufferStatus = new WorkQueueBufferStatus(
                QC_ID,
                _wqName,
                ENTRY_BUFFER_START,
                ENTRY_BUFFER_START_TIME,
                ENTRY_BUFFER_END,
                ENTRY_BUFFER_END_TIME,
                EXIT_BUFFER_START,
                EXIT_BUFFER_START_TIME,
                EXIT_BUFFER_END,
                EXIT_BUFFER_END_TIME,
                ArgoUtils.timeNow()
        );

        assertWqBufferStatusTestPasses(workQueueBufferStatus);
        final Collection dataInWqBufferStatus = eciDriveTimeResponse();
        // The select flow is asked for WORKING entries and must return exactly one row after the
        // insert.
        assertEquals("there is no data in the work_queue_buffer_status", 1, dataInWqBufferStatus.size());

        // Now test if inactive work queues are processed. To test this, the wq is made inactive,
        // and the WQ status flag is refetched from the database and check.
        startHibernateAtYard1111();
        final WorkQueue workQueue = _data.getCarryWi().getWiWorkQueue();
        // The work queue is deactivated inside its own session, and its automation id is computed
        // from the same object for the query that follows.
        workQueue.setActive(false);
        final AutoDbWqId autoDbWqId = AutoDbWqId.of(workQueue);
        endHibernate();

        // Here the assertion is reversed: the query must come back empty, meaning no WORKING row
        // for this queue remains.
        assertTrue(getAutoDbEciTestMethods().waitForQueryResult(
                String.format(SQL_STRING_FOR_QC_WQ, autoDbWqId.toString(), "WORKING"), MAX_WAIT_MILLS, 0).isEmpty());

        final Collection dataInWqBufferStatusForInactive = eciDriveTimeResponse();
        assertEquals("there is data in the work_queue_buffer_status", 0, dataInWqBufferStatusForInactive.size());
    }

    @NotNull
    private static Collection eciDriveTimeResponse() {
        final IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
        final Map<String, Object> workingWqMap = new HashMap<String, Object>(16);
        workingWqMap.put("WQSTATUS", "WORKING");
        final Object eciDriveTimeResponse = esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, "vm://selectWorkQueueBufferStatusEntryFlowEndpoint", workingWqMap);

        // A reply that is not a Collection fails this assertion before the cast can throw.
        assertTrue("eciDriveTimeResponse is invalid", eciDriveTimeResponse instanceof Collection);
        return (Collection) eciDriveTimeResponse;
    }

    private void assertWqBufferStatusTestPasses(@NotNull final WorkQueueBufferStatus inWorkQueueBufferStatus) {
        final SimpleFuture<String> testResultFuture = new SimpleFuture();
        final CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        // The test component comes from the EVENT_BUS configuration and is switched on only for
        // the length of this check.
        final MuleTestComponent testComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.EVENT_BUS, BEAN_ID);
        testComponent.setActive(true);

        final EventCallback eventCallback = new EventCallback() {
            @Override
            public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
                String testComplainMessage = null;

                final MuleMessage message = inContext.getMessage();
                TestCase.assertTrue(message.getPayload() instanceof IBusEvent);
                final IBusEvent event = (IBusEvent) message.getPayload();

                // Other event types are ignored; the test waits for the next event
                if (BusEventTypeEnum.ECI_WQ_BUFFER_STATUS_UPDATED.getName().equals(event.getEventType())) {
                    // The cache name joins "CONTROL:DRIVE_TIMES_QUAYSIDE" with yard 1111's gkey;
                    // only the keys of the unwrapped map are examined.
                    final Collection dataFromCache = ((Map) Caching.getCacheManager().getReplicatedCache("CONTROL:DRIVE_TIMES_QUAYSIDE" + getYrd1111Gkey()).unwrap(Map.class)).keySet();
                    final AutoDbWqId autoDbWqId = AutoDbWqId.fromAutoDbName(inWorkQueueBufferStatus.getWorkQueue());
                    // The expected key pairs "00" plus the QC id with the N4 name derived from the
                    // automation queue name; QC_ID "QC102" gives "00QC102" as the first part.
                    final String wqName = DriveTimeCacheAccessor.getCompoundKey("00" + inWorkQueueBufferStatus.getQcId(), autoDbWqId.getN4WqName());
                    boolean isDataAvailable = dataFromCache.contains(wqName);
                    // An empty string records success and any other text describes the failure.
                    testComplainMessage = isDataAvailable ? "" : "no drive time cache entry for " + wqName;
                    // An empty value means the check passed; null on the waiting side means no event arrived.
                    testResultFuture.setValue(testComplainMessage);
                }

                LOGGER.debug("end of eventReceived");
            }
        };

        // The callback is registered before the row is inserted, so an event raised by the insert
        // cannot arrive before anyone is listening.
        testComponent.setEventCallback(eventCallback);
        ct.report("Start Timer");
        try {
            insertDataIntoWorkQueueBufferStatusTable(inWorkQueueBufferStatus);
            // Blocks for at most MAX_TEST_WAIT_TIME_SEC (20 s) for the callback's result.
            final String testComplaintMessage = testResultFuture.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
            LOGGER.debug("test Complaint is " + testComplaintMessage);
            assertNotNull("no event received in time", testComplaintMessage);
            assertEquals("test failed: " + testComplaintMessage, "", testComplaintMessage);
        } finally {
            // Clearing the callback and deactivating the component in finally keeps later tests
            // from receiving events through this check.
            testComponent.setEventCallback(null);
            testComponent.setActive(false);
        }
        ct.report("End Timer");
    }


    private void resetTestData() throws BizViolation {
        // Test data is rebuilt in a session opened under the ECI user context.
        startHibernateWithUser(getEciUserContext());

        _data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        _data.reset();

        final WorkQueue wq = _data.getCarryWi().getWiWorkQueue();
        assertNotNull("wq is null", wq);
        // The automation form of the work queue id is stored in _wqName, which is used both in the
        // SQL polling and as the work queue of the buffer status.
        _wqName = AutoDbWqId.of(wq).toString();
        assertNotNull("wq name is null", _wqName);

        endHibernate();
    }

    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);

    /**
     * Names the Mule test component bean in the EVENT_BUS configuration that receives the bus
     * events.
     */
    private static final String BEAN_ID = "workQueueBufferStatusEventBusTestComponent";

    private BaseSingleCntrMoveTestData _data;
    private String _wqName;

    private static final Logger LOGGER = Logger.getLogger(WorkQueueBufferStatusEventProcessorSaTestSuite.class);

    /**
     * Fixed QC id and buffer position names with integer times passed unchanged into the buffer
     * status row.
     */
    private static final String QC_ID = "QC102";
    private static final String ENTRY_BUFFER_START = "P010";
    private static final int ENTRY_BUFFER_START_TIME = 20;
    private static final String ENTRY_BUFFER_END = "P012";
    private static final int ENTRY_BUFFER_END_TIME = 18;
    private static final String EXIT_BUFFER_START = "P019";
    private static final int EXIT_BUFFER_START_TIME = 18;
    private static final String EXIT_BUFFER_END = "P021";
    private static final int EXIT_BUFFER_END_TIME = 19;

    // Tests will wait a maximum of 20 seconds for the ECI driveTime callback.
    private static final int MAX_TEST_WAIT_TIME_SEC = 20;
    /**
     * Converts the 20 second limit to 20000 ms for the database polling calls.
     */
    private static final int MAX_WAIT_MILLS = MAX_TEST_WAIT_TIME_SEC * 1000;
    /**
     * Both values are substituted directly into the SQL text with String.format, so a name
     * containing a quote would change the statement.
     */
    private static final String SQL_STRING_FOR_QC_WQ = "select * from qc_work_queue_status where work_queue='%s' and wq_status='%s'";

}
