/*
 * Checks that an AutoDb area status change ends up as StackStatus records whose status chars match
 * the value that went in. There are three routes in: publishing an ECI_AREA_STATUS_UPDATED event
 * on the event bus, calling AreaStatusEventBusProcessor.process directly, and inserting a row into
 * the AutoDb AREA_STATUS table so the incremental chain fires. The bus routes toggle a shared Mule
 * test component on and off inside try/finally. They wait on a blocking queue or a SimpleFuture,
 * up to TIMEOUT seconds, for the processor's output. Before each test, StackStatus rows are purged
 * or deleted. Afterwards assertDatabaseFinalStateIsCorrect expects one or two records, each
 * carrying the chars that AREA_STATUS maps to.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.esb.autodb.transformers.AreaStatusEventGenerator;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.eventbus.api.IEventBusProcessor;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * Test cases for AutoDb Incremental StackStatus transformer tests.
 *
 */
public class AreaStatusEventBusProcessorSaTestSuite extends AutoDbTestCase {

    /**
     * Override parent class to honor the inTestName parameter
     * @param inTestName name of test to run
     */
    public AreaStatusEventBusProcessorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Full event bus round trip: publish the test event, wait for the processor's
     * ECI_AREA_STATUS_UPDATED message to reach the test component's queue, then check the
     * database.
     */
    public void testAreaStatusEvent() throws BizViolation, InterruptedException {
        // When AutoDb is disabled, this returns before doing any work, so the test passes without
        // asserting anything.
        if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
            return;
        }
        
        // Deletes any existing StackStatus rows so the single-record check at the end only counts
        // what this test produced.
        resetTestData();
        
        final MuleTestComponent testComponent = getAreaStatusEventBusProcessorTestComponent();
        
        // add a callback to consume expected event bus message for our test event
        // so that we can detect completion
        BlockingQueue<IBusEvent> futureAreaStatusUpdatedEventQueue = EsbTestUtils.getFutureEventBlockingQueue(testComponent, new BusEventMatcher(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED.getKey()));
        try {
            // The component is activated before publishing so the processor's resulting message
            // reaches it and the queue registered above.
            testComponent.setActive(true);
            publishTestEvent();
            // poll returns null if no matching event arrives within TIMEOUT (30) seconds, which
            // fails this assertion with the timeout message.
            assertNotNull(TEST_TIMED_OUT_FOR_EVENT_BUS_MESSAGE, futureAreaStatusUpdatedEventQueue.poll(TIMEOUT, TimeUnit.SECONDS));
            // true means exactly one StackStatus record is expected.
            assertDatabaseFinalStateIsCorrect(true);
        } finally {
            // Runs even when an assertion fails, so later tests that use the same shared component
            // do not inherit this test's callback or active state.
            testComponent.setEventCallback(null);
            testComponent.setActive(false);
        }
    }

    /**
     * Skips the bus entirely: the processor is built and its process method is called inline, with
     * null as the second argument and a fresh message collector.
     */
    public void testAreaStatusEventProcessorWithoutEventBus() throws BizViolation {
        if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
            return;
        }
        
        resetTestData();
        
        IBusEvent busEvent = getTestEvent();
        try {
            IEventBusProcessor areaStatusEventBusProcessor = new AreaStatusEventBusProcessor();
            LOGGER.debug("processing test event");
            areaStatusEventBusProcessor.process(busEvent, null, MessageCollectorFactory.createMessageCollector());
        } catch (Exception e) {
            // Any exception from process is turned into a JUnit failure that carries the caught
            // throwable's message.
            fail(ExceptionUtils.getCaughtThrowableMessage(e, "test event could not be processed"));
        }
        
        // The database is checked as soon as process returns, with no waiting, because the call
        // was made inline.
        assertDatabaseFinalStateIsCorrect(true);
        LOGGER.debug("test event processed successfully: " + busEvent);
    }

    /**
     * Inserts an AREA_STATUS row for an ASC area and expects one event, for stack "010131", which
     * means one StackStatus record.
     */
    public void testCompleteAreaStatusPersistence() throws BizViolation {
        if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
            return;
        }
        assertReceiveEventBusUpdatesAfterInsertingAreaStatusRecord("YARD.01ASC.1.014.1", "010131");
    }

    /**
     * Same flow as the ASC case for a second block of the same area naming; one update is
     * expected, for "010132".
     */
    public void testCompleteAreaStatusPersistenceForStowageBlock() throws BizViolation {
        if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
            return;
        }
        assertReceiveEventBusUpdatesAfterInsertingAreaStatusRecord("YARD.01ASC.2.014.1", "010132");
    }

    /**
     * A straddle-area name (WSTP prefix) that should resolve to the single stack "010414".
     */
    public void testCompleteAreaStatusPersistenceForStraddleBlock() throws BizViolation {
        if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
            return;
        }
        assertReceiveEventBusUpdatesAfterInsertingAreaStatusRecord("WSTP.01WS.4.042.1", "010414");
    }

    /**
     * Another straddle area, differing only in the block part of the name, expected to resolve to
     * "010413".
     */
    public void testCompleteAreaStatusPersistenceForStraddleBlock2() throws BizViolation {
        if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
            return;
        }
        assertReceiveEventBusUpdatesAfterInsertingAreaStatusRecord("WSTP.01WS.3.042.1", "010413");
    }

    /**
     * Lays out an LTAS1 yard model, then expects one area name to fan out into two stack updates,
     * so the final check expects two records.
     */
    public void testCompleteAreaStatusPersistenceForLSTZ() throws BizViolation {
        if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
            return;
        }
        // The yard model is switched before the session is opened and the blocks are built, so the
        // layout below is created under LTAS1.
        changeModelForYard1111("LTAS1");
        startHibernateAtYard1111();
        ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", "01LS","01CL", "01A", false);
        ControlTestUtils.layoutYard();
        // The setup session ends before the AutoDb row is inserted, so the layout work is done
        // before the processor looks up the area.
        endHibernate();
        // Two expected names, so the helper waits for both events and asserts two StackStatus
        // records.
        assertReceiveEventBusUpdatesAfterInsertingAreaStatusRecord("LSTP.01LS.3.2.1", "010013", "010012");
    }

    /**
     * Builds a straddle transfer-zone block "01WS" under the WTAS1 model and expects two stack
     * updates, "00042" and "00041".
     */
    public void testCompleteAreaStatusPersistenceForWSTZ() throws BizViolation {
        if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
            return;
        }
        changeModelForYard1111("WTAS1");
        startHibernateAtYard1111();
        StackBlock wsTZBlock = YardTestUtils.findOrCreateStackBlock("01WS", YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
        // Creates the sections and stacks of the new block, using ASC section defaults, so the
        // area name in the insert below can resolve to stacks.
        YardTestUtils.createOrUpdateSectionsAndStacks(wsTZBlock, 1, 5, 1, 2, YardTestUtils.getDefaultAscSectionFieldChanges(), true);
        endHibernate();
        assertReceiveEventBusUpdatesAfterInsertingAreaStatusRecord("WSTP.01WS.4.042.1", "00042", "00041");
    }

    /**
     * Same pattern for a CLAS1 model with a "01CL" block, expecting "00012" and "00011".
     */
    public void testCompleteAreaStatusPersistenceForCLTZ() throws BizViolation {
        if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
            return;
        }
        changeModelForYard1111("CLAS1");
        startHibernateAtYard1111();
        StackBlock clTZBlock = YardTestUtils.findOrCreateStackBlock("01CL", YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
        // Section and stack counts here differ from the WSTZ case; the area name "CLTP.01CL.031.2"
        // has no tier part.
        YardTestUtils.createOrUpdateSectionsAndStacks(clTZBlock, 1, 1, 1, 40, YardTestUtils.getDefaultAscSectionFieldChanges(), true);
        endHibernate();
        assertReceiveEventBusUpdatesAfterInsertingAreaStatusRecord("CLTP.01CL.031.2", "00012", "00011");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setUp() throws Exception {
        // Parent setup runs first; the timer line and the log level apply even when ECI is not
        // initialized.
        super.setUp();

        _codeTimer.report("BEGIN test: " + getName());
        LOGGER.setLevel(Level.DEBUG);
        // Without ECI there is nothing to purge, so setup stops before opening a session.
        if (!isEciInitialized()) {
            return;
        }
        startHibernateAtYard1111();
        // Purges every StackStatus record at yard 1111, so each test starts with an empty table
        // and its exact record count holds.
        ControlTestUtils.purgeAllStackStatusRecords();        
        endHibernate();
        // Turns on debug output for the event generator and the processor under test, to help
        // trace failing runs.
        Logger.getLogger(AreaStatusEventGenerator.class).setLevel(Level.DEBUG);
        Logger.getLogger(AreaStatusEventBusProcessor.class).setLevel(Level.DEBUG);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void tearDown() throws Exception {
        // Reports END before the parent tear-down so the timer covers only this test's body.
        _codeTimer.report("END");

        super.tearDown();
    }

    /**
     * Convert the expected status values from the Autodb input into the format the status
     * update service works with.
     * @param inAutoDbStatusChars value passed by Autodb export
     * @return Expected final value for an N4 StackStatus.StatusStatusChars field.
     */
    @Nullable
    private static String getExpectedN4StatusCharForAutoDbInput(@Nullable String inAutoDbStatusChars) {
        // Maps the AutoDb status string to the expected N4 chars. "0" and "2" both give "X" padded
        // with spaces, "1" gives only spaces, and any other value, null included, gives null.
        // Example: AREA_STATUS 2 becomes "2" and then "X" plus spaces.
        if ("0".equals(inAutoDbStatusChars)) {
            return "X         ";
        } else if ("1".equals(inAutoDbStatusChars)) {
            return "           ";
        } else if ("2".equals(inAutoDbStatusChars)) {
            return "X         ";
        } else {
            return null;
        }
    }

    /**
     * Test component for {@link AreaStatusEventBusProcessor}.
     * @return the {@link MuleTestComponent} wired with {@link AreaStatusEventBusProcessor} as the after test component
     */
    @NotNull
    private static MuleTestComponent getAreaStatusEventBusProcessorTestComponent() {
        // A throwaway processor instance supplies its after-test-component bean id, and the test
        // component is looked up under that id in the EVENT_BUS configuration.
        String afterTestComponentBeanId = new AreaStatusEventBusProcessor().getAfterTestComponentBeanId();
        return EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.EVENT_BUS, afterTestComponentBeanId);
    }

    /**
     * Clear out the currently existing StackStatus data and reset the load test data.
     * @throws BizViolation if something goes wrong
     */
    private void resetTestData() throws BizViolation {
        // Opens a session as the ECI user, fetches every StackStatus record, resets the vessel
        // load test data, deletes each record, and flushes before ending the session.
        startHibernateWithUser(getEciUserContext());
        Iterable<StackStatus> stackStatusList = fetchTestData();
        _loadData.reset();
        // Get rid of the existing entries, if any.
        for (Object stackStatus : stackStatusList) {
            _hibernateApi.delete(stackStatus, true);
        }
        // Flushing pushes the deletes to the database before the session ends.
        _hibernateApi.flush();
        endHibernate();
    }

    /**
     * Add AREA_STATUS record(s) and assert the test event bus client gets received. Each of
     * the passed in stack statuses should be updated as expected.
     * @param inArea name of the area (stack or section)
     * @param inExpectedStackStatusUpdates expected stackStatus updates to assert
     */
    private void assertReceiveEventBusUpdatesAfterInsertingAreaStatusRecord(@NotNull final String inArea,
                                                                            @NotNull final String... inExpectedStackStatusUpdates) {
        // Completed by StackStatusUpdatesWaiterCallback once an event has been seen for every
        // expected stack name.
        SimpleFuture<Void> testCompletedFuture = new SimpleFuture<Void>();

        final MuleTestComponent testComponent = getAreaStatusEventBusProcessorTestComponent();

        // add a listener for test event that fulfills a future, so we can wait for the Callable to catch up
        try {
            testComponent.setActive(true);
            // The callback is installed before the row is inserted, so no event produced by the
            // insert can arrive unseen.
            testComponent.setEventCallback(new StackStatusUpdatesWaiterCallback(testCompletedFuture, inExpectedStackStatusUpdates));

            // insert the row to trigger incremental
            AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
            // Truncating first leaves only the row inserted next in AREA_STATUS.
            autodbEciTestMethods.truncateDbEcsTables("AREA_STATUS");
            String insertSqlStatement = "INSERT INTO AREA_STATUS(AREA, STATUS) VALUES('%s', '%d')";
            // With AREA_STATUS = 2 this executes, for example, INSERT INTO AREA_STATUS(AREA,
            // STATUS) VALUES('YARD.01ASC.1.014.1', '2').
            autodbEciTestMethods.getDatabaseHelper().execute(String.format(insertSqlStatement, inArea, AREA_STATUS));

            // Blocks for up to TIMEOUT seconds waiting for the callback to set the future.
            testCompletedFuture.getValue(TIMEOUT, TimeUnit.SECONDS);
            // One expected name leads to a check for one record; any other count leads to a check
            // for two.
            assertDatabaseFinalStateIsCorrect(inExpectedStackStatusUpdates.length == 1);
        } finally {
            testComponent.setEventCallback(null);
            testComponent.setActive(false);
        }
    }

    /**
     * Helper to fetch all StackStatus records. Asserts that the query result is non null.
     * @return the StackStatus records found
     */
    @NotNull
    private List<StackStatus> fetchTestData() {
        // The query names only the entity, with no filter, so it returns every StackStatus record;
        // this is why setup purges the table.
        DomainQuery getTestStackStatusQuery = QueryUtils.createDomainQuery("StackStatus");

        List<StackStatus> stackStatusList = (List<StackStatus>) _hibernateApi.findEntitiesByDomainQuery(getTestStackStatusQuery);
        assertNotNull(stackStatusList);
        return stackStatusList;
    }

    /**
     * Opens its own ECI-user session, checks the record count (1 or 2), and compares each record's
     * status chars with the value that AREA_STATUS maps to ("2" gives "X" plus spaces).
     */
    private void assertDatabaseFinalStateIsCorrect(boolean inExpectSingleEvent) {
        startHibernateWithUser(getEciUserContext());
        List<StackStatus> stackStatusList = fetchTestData();
        int expectedRecords = inExpectSingleEvent ? 1 : 2;
        assertEquals("StackStatus list should have exactly " + expectedRecords + " entries", expectedRecords, stackStatusList.size());
        String expectedChars = getExpectedN4StatusCharForAutoDbInput(String.valueOf(AREA_STATUS));
        LOGGER.warn("Expected stack status is  : [" + expectedChars + "].");
        // The first record in query order is checked; the null check below tests this element, not
        // the list.
        StackStatus stackStatus = stackStatusList.get(0);
        LOGGER.warn("StackStatus has the status: [" + stackStatus.getStackstatusStatusChars() + "].");

        assertNotNull("StackStatus should not be null", stackStatus);
        assertEquals("StackStatus was not updated.", expectedChars, stackStatus.getStackstatusStatusChars());

        // The second record is checked only in the two-record case, against the same expected
        // chars.
        if (!inExpectSingleEvent) {
            StackStatus stackStatus2 = stackStatusList.get(1);
            LOGGER.warn("StackStatus2 has the status: [" + stackStatus2.getStackstatusStatusChars() + "].");
            assertNotNull("StackStatus2 should not be null", stackStatus2);
            assertEquals("StackStatus2 was not updated.", expectedChars, stackStatus2.getStackstatusStatusChars());
        }
        endHibernate();        
    }

    /**
     * Publishes an {@link IBusEvent} with the configured test values through the {@link IEventBusClient}. The target
     * event processor is responsible for handling this event.
     */
    private void publishTestEvent() {
        IBusEvent areaStatusUpdatedEvent = getTestEvent();

        // The publisher is looked up from the application context by its bean name.
        IEventBusClient publisher = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");

        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("publishing test event: " + areaStatusUpdatedEvent);
            }
            // The handler returned by getAssertNoErrorsTimingEventHandler is passed to publish;
            // exceptions thrown by publish become a test failure.
            publisher.publish(areaStatusUpdatedEvent, null, getAssertNoErrorsTimingEventHandler());
        } catch (Exception e) {
            fail(ExceptionUtils.getCaughtThrowableMessage(e, "test event could not be published"));
        }
    }

    /**
     * @return the {@link IBusEvent} event that is processed by the {@link AreaStatusEventBusProcessor}
     */
    @NotNull
    private IBusEvent getTestEvent() {
        // Three attributes go into the map: a null gkey, the fixed bin name "010421", and the
        // impediment char that TransformersHelper derives from AREA_STATUS.
        final Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>(4);
        eventAttributes.put(ArgoField.STACKSTATUS_GKEY, null);
        eventAttributes.put(ArgoField.STACKSTATUS_BIN_NAME, STACK_BIN_NAME);
        eventAttributes.put(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, TransformersHelper.getStackStatusImpedimentCharFromAreaStatus(AREA_STATUS));
        // The event type ECI_AREA_STATUS_UPDATED is the type the processor handles, and it is the
        // same key the test's BusEventMatcher filters on.
        return new BaseBusEvent(getEciUserContext(), BusEventTypeEnum.ECI_AREA_STATUS_UPDATED.getKey(), "StackStatus",
                ArgoField.STACKSTATUS_GKEY, eventAttributes);
    }

    /**
     * Event callback that completes a future once an area status update event has been received for every expected stack.
     */
    private static class StackStatusUpdatesWaiterCallback implements EventCallback {
        private final Collection<String> _expectedStackStatusUpdates;
        private final SimpleFuture<Void> _testCompletedFuture;

        /**
         * Constructor, takes the names of the stacks expected to be touched by the area status persistor chain.
         * @param inStackStatusUpdatesCompleteFuture the future we will complete when the stackStatuses have all been set
         * @param inExpectedStackStatusUpdates expected stackStatus updates to assert
         */
        private StackStatusUpdatesWaiterCallback(@NotNull SimpleFuture<Void> inStackStatusUpdatesCompleteFuture, @NotNull String... inExpectedStackStatusUpdates) {

            // Copying into a HashSet means duplicate names collapse, so a name listed twice is
            // satisfied by one event.
            _expectedStackStatusUpdates = new HashSet<String>(Arrays.asList(inExpectedStackStatusUpdates));
            _testCompletedFuture = inStackStatusUpdatesCompleteFuture;
        }

        /**
         * Asserts the payload is an IBusEvent and ignores other event types. For
         * ECI_AREA_STATUS_UPDATED it removes the event's bin name from the expected set, and it
         * sets the future once the set is empty.
         */
        public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("context(%s)", inContext));
            }
            MuleMessage message = inContext.getMessage();
            Assert.assertTrue(message.getPayload() instanceof IBusEvent);
            IBusEvent event = (IBusEvent) message.getPayload();
            if (BusEventTypeEnum.ECI_AREA_STATUS_UPDATED.getKey().equals(event.getEventType())) {
                String stackName = (String)event.getFieldValue(ArgoField.STACKSTATUS_BIN_NAME);
                int originalSize = _expectedStackStatusUpdates.size();
                // A name that is not in the set, whether unexpected or already seen, is logged as
                // an error and otherwise ignored.
                if (!_expectedStackStatusUpdates.remove(stackName)) {
                    LOGGER.error("unable to remove stackName: " + stackName);
                }
                if (_expectedStackStatusUpdates.isEmpty()) {
                    // all stacks have been seen... test case is completed
                    _testCompletedFuture.setValue(null);
                }
                int finalSize = _expectedStackStatusUpdates.size();
                // Logs at info regardless of the configured level, showing the set size before and
                // after this event.
                LogUtils.forceLogAtInfo(LOGGER, String.format("processed event(%s) for stack; original(%s), final(%s) remaining", stackName, originalSize, finalSize));
            }
        }
    }

    private static final Logger LOGGER = Logger.getLogger(AreaStatusEventBusProcessorSaTestSuite.class);
    /**
     * Seconds, used both for the queue poll and for the future wait.
     */
    private static final int TIMEOUT = 30;

    /**
     * The bin name carried by events built in getTestEvent, used by the direct-publish and
     * inline-process tests.
     */
    private static final Serializable STACK_BIN_NAME = "010421";

    /**
     * One value feeds the AREA_STATUS insert, the impediment char in the test event, and the
     * expected status chars.
     */
    private static final Integer AREA_STATUS = 2;

    private static final String TEST_TIMED_OUT_FOR_EVENT_BUS_MESSAGE = "test timed out waiting for expected event bus message";

    /**
     * Reset in resetTestData before the StackStatus rows are deleted.
     */
    private final BasicVesselLoadJobTestData _loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    /**
     * Logs the BEGIN and END markers at INFO for each test.
     */
    private final CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.INFO);
}
