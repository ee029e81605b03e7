/*
 * Exercises the drive time status flow end to end against the TEAMS emulation database: each check
 * writes one row to drive_time_status and then waits on the event bus for the resulting
 * ECI_DRIVE_TIME_STATUS_UPDATED event. A Mule test component from the EVENT_BUS context is
 * switched on with a callback. On that event type the callback opens a Hibernate session as the
 * ECI user, looks up the yard's replicated waterside drive time cache, asserts that the from/to
 * key is present and completes a shared future. The inserting thread blocks on that future, so a
 * check can pass only once the callback completes it. The second test also queries the CONTROL ESB
 * endpoint that reads drive time status and expects exactly the one inserted row.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.cache.Caching;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * Happy path test for DriveTimeStatusEventProcessor.
 * Each check inserts a row of drive time status data into the drive_time_status table, then catches the
 * published ECI_DRIVE_TIME_STATUS_UPDATED event from the internal event bus and verifies that the waterside
 * drive times cache contains the inserted from/to pair.
 */
public class DriveTimeStatusEventProcessorSaTestSuite extends TeamsTestCase {
    public DriveTimeStatusEventProcessorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Runs three checks in sequence. Each check truncates the table and invalidates drive data
     * first, so every check sees only its own row. Repeating the first pair confirms that the key
     * reappears after a fresh invalidation.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void testDriveTimeStatusEvent() throws BizViolation {
        // The test is skipped rather than failed when setUp could not initialize ECI, for example
        // when the TEAMS adapter is not configured.
        if (!_isInitialized) {
            LOGGER.info("skipping");
            return;
        }
        assertInsertedDriveTimeStatusProducesCorrectEventBusMessage(FROM_TP_ID1, TO_TP_ID1, DRIVE_TIME_STATUS2);
        assertInsertedDriveTimeStatusProducesCorrectEventBusMessage(FROM_TP_ID2, TO_TP_ID2, DRIVE_TIME_STATUS2);
        assertInsertedDriveTimeStatusProducesCorrectEventBusMessage(FROM_TP_ID1, TO_TP_ID1, DRIVE_TIME_STATUS2);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void testDriveTimeStatusReaderEsbEndpoint() throws BizViolation {
        if (!_isInitialized) {
            LOGGER.info("skipping");
            return;
        }

        // Leaves exactly one row in drive_time_status, which is why the endpoint reply below must
        // have size 1.
        assertInsertedDriveTimeStatusProducesCorrectEventBusMessage(FROM_TP_ID1, TO_TP_ID1, DRIVE_TIME_STATUS1);

        IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
        // Makes a synchronous call to the CONTROL ESB flow endpoint with an empty parameter map;
        // the reply is cast to a Collection of drive time status records.
        Object eciDriveTimeResponse = esbClient.sendSynchronousNotification(
                EsbConfigurationTypeEnum.CONTROL,
                "vm://selectDriveTimeStatusEntryFlowEndpoint",
                new HashMap());
        assertNotNull("eciDriveTimeResponse is null", eciDriveTimeResponse);
        Collection dataInWqBufferStatus = (Collection) eciDriveTimeResponse;
        assertEquals("incorrect number of drive time status record(s) returned", 1, dataInWqBufferStatus.size());

    }


    @Override
    protected void setUp() throws Exception {
        super.setUp();
        _codeTimer.report("BEGIN test: " + getName());
        // _isInitialized mirrors the base class ECI flag so that each test can return early;
        // tearDown clears it again.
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

    /**
     * Inserts one drive time status row and blocks until the event bus callback confirms that the
     * waterside cache holds the pair. The future stays unset if the event never arrives or if a
     * callback assertion throws, so both assertions below pass only after a successful callback.
     */
    private void assertInsertedDriveTimeStatusProducesCorrectEventBusMessage(@NotNull String inFromTpId,
                                                                             @NotNull String inToTpId,
                                                                             int inDriveTime) {

        final SimpleFuture<String> testComplaintFuture = new SimpleFuture<String>();
        final CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        // This bean id selects the component on the EVENT_BUS context that receives the drive time
        // events checked here.
        MuleTestComponent testComponent = (MuleTestComponent) ESBServerHelper.getBean(EsbConfigurationTypeEnum.EVENT_BUS,
                DRIVETIMESTATUSEVENTBUSTESTCOMPONENT_BEAN_ID);
        assertNotNull("unable to retrieve mule test component", testComponent);
        testComponent.setActive(true);
        // Runs on the bus delivery thread, not the test thread; events of any other type are
        // ignored apart from the debug log.
        testComponent.setEventCallback(new EventCallback() {
            @Override
            public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
                MuleMessage message = inContext.getMessage();
                Assert.assertTrue((message.getPayload() instanceof BaseBusEvent));
                IBusEvent event = (IBusEvent) message.getPayload();
                if (BusEventTypeEnum.ECI_DRIVE_TIME_STATUS_UPDATED.getName().equals(event.getEventType())) {
                    // The callback thread needs its own Hibernate session and user context before
                    // ContextHelper can resolve the yard.
                    startHibernateWithUser(getEciUserContext());
                    Yard yard = ContextHelper.getThreadYard();
                    Assert.assertNotNull(yard);
                    // The cache name is the waterside prefix followed by the yard gkey, so each
                    // yard has its own replicated map.
                    Map driveTimeMap =
                            Caching.getCacheManager().getReplicatedCache(
                                    CONTROL_DRIVE_TIMES_WATERSIDE + yard.getYrdGkey()).unwrap(Map.class);
                    //noinspection ConstantConditions
                    Set keys = driveTimeMap.keySet();
                    // Keys are "0" + from + "0" + to. For FROM_TP_ID1 "020412" and TO_TP_ID1
                    // "020212" the key is "0020412" + "0020212" = "00204120020212".
                    Assert.assertTrue(keys.contains("0" + inFromTpId + "0" + inToTpId));
                    endHibernate();
                    // A null value signals success; this method never sets complaint text.
                    testComplaintFuture.setValue(null); // test passed
                }
                LOGGER.debug("end of eventReceived");
            }
        });


        ct.report("Start Timer");
        try {

            // The row is inserted only after the callback is registered, so the resulting event
            // cannot arrive unobserved.
            insertDriveTimeStatusRecord(inFromTpId, inToTpId, inDriveTime);


            // Waits up to TIMEOUT seconds, 250, for the callback.
            String testComplaintMessage = testComplaintFuture.getValue(TIMEOUT, TimeUnit.SECONDS);
            LOGGER.debug("test Complaint is " + testComplaintMessage);
            // Because success is also a null value, isDone is what separates a future the callback
            // completed from one it never set.
            assertTrue("no event received in time", testComplaintFuture.isDone());
            assertNull("test failed: " + testComplaintMessage, testComplaintMessage);

        } finally {
            // Detaching the callback and deactivating the component stop this check's callback and
            // future from reacting to events caused by later checks.
            testComponent.setEventCallback(null);
            testComponent.setActive(false);
        }
        ct.report("End Timer");
    }

    private void insertDriveTimeStatusRecord(@NotNull String inFromTpId,
                                             @NotNull String inToTpId,
                                             int inDriveTime) {

        startHibernateWithUser(getEciUserContext());
        // Invalidates the drive data for the current thread's yard inside an ECI user session
        // before the table changes.
        _driveDataProvider.invalidate(ContextHelper.getThreadYardKey(), true);
        endHibernate();

        DatabaseHelper databaseHelper = getDatabaseHelper();
        assertNotNull("database helper is null", databaseHelper);
        // Truncating first keeps exactly one row in the table, so each check and the endpoint test
        // see only the values just written.
        databaseHelper.execute("truncate table drive_time_status");
        // Values are formatted straight into the SQL text; drive_time is rendered with %d inside
        // quotes.
        databaseHelper.execute(String.format("insert into drive_time_status  (from_tp_id, to_tp_id, drive_time )  values ('%s','%s', '%d' )",
                inFromTpId, inToTpId, inDriveTime));
    }

    private static final Logger LOGGER = Logger.getLogger(DriveTimeStatusEventProcessorSaTestSuite.class);

    private static final String DRIVETIMESTATUSEVENTBUSTESTCOMPONENT_BEAN_ID = "driveTimeStatusEventBusTestComponent";
    /**
     * Seconds, since it is always passed with TimeUnit.SECONDS.
     */
    private static final int TIMEOUT = 250;
    private static final String FROM_TP_ID1 = "020412";
    private static final String FROM_TP_ID2 = "020414";
    private static final String TO_TP_ID1 = "020212";
    private static final String TO_TP_ID2 = "020214";
    private static final int DRIVE_TIME_STATUS1 = 4;
    private static final int DRIVE_TIME_STATUS2 = 3;
    private static final String CONTROL_DRIVE_TIMES_WATERSIDE = "CONTROL:DRIVE_TIMES_WATERSIDE";

    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);

    private boolean _isInitialized;

    /**
     * Looked up from Roastery once per test instance, when the instance is constructed.
     */
    private final IDriveDataProvider _driveDataProvider = (IDriveDataProvider) Roastery.getBean("eciDriveDataProvider");


}
