package com.talbero.control.integration.autodb.eci;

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
import com.talbero.control.eventbus.processors.AreaStatusEventBusProcessor;
import com.talbero.control.integration.autodb.AutoDbTestCase;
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * The {@link AreaStatusEventBusProcessor} test suite.
 * <p/>
 * This suite tests that AutoDb messages are received, processed and then forwarded to the correct
 * TEAMS EventBus receivers.
 *
 */
@SuppressWarnings({"ClassHasNoToStringMethod", "SuppressionAnnotation"})
public class AreaStatusEventBusProcessorSaTestSuite extends AutoDbTestCase {

    public AreaStatusEventBusProcessorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
        // The following two lines are helpful when setting up, configuring and/or debugging tests.
        LOGGER.setLevel(Level.DEBUG);
        // Turns on debug logging for the processor so its handling of each event is visible in the
        // test log.
        LogUtils.setLogLevel(AreaStatusEventBusProcessor.class, Level.DEBUG);
    }

    /**
     * Tests the received AutoDB update handling functions as expected.
     * <p/>
     * The test:
     * <ul>
     * <li>sets up the test (creating a test event or so)</li>
     * <li>publishes the test event</li>
     * <li>verifies the results are as expected</li>
     * </ul>
     * <p/>
     * The test publishes the {@link BusEventTypeEnum#ECI_AREA_STATUS_UPDATED} (via a {@link IBusEvent}) to the
     * in-memory event bus.
     */
    public void testAreaStatusEvent() throws BizViolation, InterruptedException {
        failIfNoAutoDbOrTeamsEci();
        resetTestData(); // reset any test data otherwise the test is not consistent

        final MuleTestComponent testComponent = getAreaStatusEventBusProcessorTestComponent();
        // The matching queue is set up before the event is published so the resulting
        // ECI_AREA_STATUS_UPDATED event cannot be missed.
        final BlockingQueue<IBusEvent> futureAreaStatusUpdatedEventQueue = EsbTestUtils.getFutureEventBlockingQueue(testComponent,
                new BusEventMatcher(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED.getKey()));
        try {
            testComponent.setActive(true); // need to do this else future wil never complete
            // publish the test event
            publishTestEvent();

            // wait for the event to fire
            assertNotNull(TEST_TIMED_OUT_FOR_EVENT_BUS_MESSAGE,
                    futureAreaStatusUpdatedEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS));

            // The event names a single stack, so exactly one StackStatus record is expected.
            assertDatabaseFinalStateIsCorrect(true);  // we expect a single StackStatus.
        } finally {
            // Clearing the callback and deactivating the shared test component keeps it from
            // affecting the next test, even when an assertion fails.
            testComponent.setEventCallback(null);
            testComponent.setActive(false);
        }
    }

    /**
     * Tests the received AutoDB update handling functions as expected without using the event bus to publish events.
     * <p/>
     * The test:
     * <ul>
     * <li>sets up the test (creating a test event or so)</li>
     * <li>creates an event bus processor using the test event</li>
     * <li>handles the test event</li>
     * <li>verifies the results are as expected</li>
     * </ul>
     */
    public void testAreaStatusEventProcessorWithoutEventBus() throws BizViolation {
        // The ECI availability check must run before touching data, because setUp skips the yard
        // setup when ECI is not initialized.
        failIfNoAutoDbOrTeamsEci();
        resetTestData(); // reset any test data otherwise the test is not consistent
        final IBusEvent busEvent = getTestEvent();
        try {
            // instantiate the processing class
            final IEventBusProcessor areaStatusEventBusProcessor = new AreaStatusEventBusProcessor();

            // process the event
            LOGGER.debug("processing test event");
            areaStatusEventBusProcessor.process(busEvent, null, MessageCollectorFactory.createMessageCollector());
        } catch (Exception e) {
            fail(ExceptionUtils.getCaughtThrowableMessage(e, "test event could not be processed"));
        }

        assertDatabaseFinalStateIsCorrect(true);  // we expect a single StackStatus.
        LOGGER.debug("test event processed successfully: " + busEvent);
    }

    /**
     * Tests that the persistence of records to AREA_STATUS result in StackStatus updates.
     */
    public void testCompleteAreaStatusPersistence() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        // Each expected bin name must be exactly the one the processor reports for that area.
        assertReceiveEventBusUpdatesAfterInsertingAreaStatusRecord("YARD.01ASC.1.014.1", "010131");
    }

    public void testCompleteAreaStatusPersistenceForStowageBlock() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        assertReceiveEventBusUpdatesAfterInsertingAreaStatusRecord("YARD.01ASC.2.014.1", "010132");
    }

    public void testCompleteAreaStatusPersistenceForStraddleBlock() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        assertReceiveEventBusUpdatesAfterInsertingAreaStatusRecord("WSTP.01WS.4.042.1", "010414");
    }

    public void testCompleteAreaStatusPersistenceForStraddleBlock2() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        assertReceiveEventBusUpdatesAfterInsertingAreaStatusRecord("WSTP.01WS.3.042.1", "010413");
    }

    public void testCompleteAreaStatusPersistenceForLSTZ() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        // The TZ tests switch the yard model and build a block with its sections and stacks before
        // inserting into AREA_STATUS. The area then maps to two stacks, so two StackStatus records
        // are expected.
        changeModelForYard1111("LTAS1");
        startHibernateAtYard1111();
        StackBlock lsTZBlock =  YardTestUtils.findOrCreateStackBlock("01LS",
                YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
        YardTestUtils.createOrUpdateSectionsAndStacks(lsTZBlock, 1, 5, 1, 2,
                YardTestUtils.getDefaultAscSectionFieldChanges(), true);
        // The block must be committed before the AREA_STATUS insert so the processing of that
        // record can see it.
        endHibernate();
        assertReceiveEventBusUpdatesAfterInsertingAreaStatusRecord("LSTP.01LS.3.2.1", "00032", "00031");
    }

    public void testCompleteAreaStatusPersistenceForWSTZ() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        changeModelForYard1111("WTAS1");
        startHibernateAtYard1111();
        StackBlock wsTZBlock =  YardTestUtils.findOrCreateStackBlock("01WS",
                YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
        YardTestUtils.createOrUpdateSectionsAndStacks(wsTZBlock, 1, 5, 1, 2,
                YardTestUtils.getDefaultAscSectionFieldChanges(), true);
        endHibernate();
        assertReceiveEventBusUpdatesAfterInsertingAreaStatusRecord("WSTP.01WS.4.042.1", "00042", "00041");
    }

    public void testCompleteAreaStatusPersistenceForCLTZ() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        changeModelForYard1111("CLAS1");
        startHibernateAtYard1111();
        StackBlock clTZBlock =  YardTestUtils.findOrCreateStackBlock("01CL",
                YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
        YardTestUtils.createOrUpdateSectionsAndStacks(clTZBlock, 1, 1, 1, 40,
                YardTestUtils.getDefaultAscSectionFieldChanges(), true);
        endHibernate();
        assertReceiveEventBusUpdatesAfterInsertingAreaStatusRecord("CLTP.01CL.031.2", "00012", "00011");
    }


    // ===================
    // JUnit Test Methods
    // ===================

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();

        _codeTimer.report("BEGIN test: " + getName());

        LOGGER.setLevel(Level.DEBUG); // Helpful when setting up, configuring and/or debugging tests.
        // Nothing below runs when ECI is unavailable, so the tests must check this themselves
        // before using yard data.
        if (!isEciInitialized()) {
            return; // if here, then the test was skipped
        }
        startHibernateAtYard1111();
        // Sets up the blocks and equipment used by the areas inserted in the tests.
        ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", "01LS", "01CL", "01A", false);
        ControlTestUtils.layoutYard();
        // Every count assertion assumes the only StackStatus records are the ones created by the
        // test, so all existing ones are purged here.
        ControlTestUtils.purgeAllStackStatusRecords();
        endHibernate();

        // Debug logging for the generator and the processor shows how AREA_STATUS rows become bus
        // events.
        Logger.getLogger(AreaStatusEventGenerator.class).setLevel(Level.DEBUG);
        Logger.getLogger(AreaStatusEventBusProcessor.class).setLevel(Level.DEBUG);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void tearDown() throws Exception {
        _codeTimer.report("END");
        super.tearDown();
    }

    // ===================
    // Private Methods
    // ===================

    /**
     * Return the expected N4 value for the stack status chars.
     *
     * @param inAutoDbStatusChars the AutoDB value for the stack status impediment chars.
     * @return Returns a String containing the proper representation of the AutoDb value.
     */
    @Nullable
    private static String getExpectedN4StatusCharForAutoDbInput(@Nullable String inAutoDbStatusChars) {
        // Maps an AutoDB area status to the N4 status chars: 0 and 2 give an impediment, 1 gives
        // none, and anything else, including null, gives null.
        if ("0".equals(inAutoDbStatusChars)) {
            return "X           ";
        } else if ("1".equals(inAutoDbStatusChars)) {
            return "             ";
        } else if ("2".equals(inAutoDbStatusChars)) {
            return "X           ";
        } else {
            //noinspection ReturnOfNull
            return null;
        }
    }

    /**
     * Gets the {@link AreaStatusEventBusProcessor} test component.
     *
     * @return the test component for listening for the area status event bus updates for testing.
     */
    @NotNull
    private static MuleTestComponent getAreaStatusEventBusProcessorTestComponent() {
        // A processor instance is created only to obtain the bean id of the component that listens
        // after it.
        final String componentBeanId = new AreaStatusEventBusProcessor().getAfterTestComponentBeanId();
        return EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.EVENT_BUS, componentBeanId);
    }

    /**
     * Reset the test data.
     * <p/>
     * Resetting the test data should occur in a little hibernate to save/commit the deletions so that they are reflected
     * when we test for the event.
     *
     * @throws BizViolation in case of buggy test code.
     */
    private void resetTestData() throws BizViolation {
        startHibernateWithUser(getEciUserContext());

        _loadData.reset();
        Iterable<StackStatus> stackStatusList = fetchTestData();
        for (final Object stackStatus : stackStatusList) {
            _hibernateApi.delete(stackStatus, true);
        }

        // Flushing and then ending the hibernate commits the deletions before the event is
        // processed, so the later record count is not polluted.
        _hibernateApi.flush();

        endHibernate();
    }

    /**
     * Method to assert that EventBus updates are submitted when StackStatus updates are made.  It manually inserts
     * a record into AREA_STATUS and waits for the resulting updates.
     *
     * @param inArea                           The area identifier within which the stack will be made to be updated
     * @param inExpectedStackStatusUpdates     The expected bin names of the stacks that will be updated.
     */
    private void assertReceiveEventBusUpdatesAfterInsertingAreaStatusRecord(@NotNull String inArea,
                                                                            @NotNull String... inExpectedStackStatusUpdates) {
        final SimpleFuture<Void> testCompletedFuture = new SimpleFuture<Void>();
        final MuleTestComponent testComponent = getAreaStatusEventBusProcessorTestComponent();

        try {
            testComponent.setActive(true);
            // The callback must be installed before the insert below, or events raised by the
            // insert could arrive before anything is listening.
            testComponent.setEventCallback(new StackStatusUpdatesWaiterCallback(testCompletedFuture, inExpectedStackStatusUpdates));

            // now add the record to AREA_STATUS and wait for the event...
            final AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
            // Emptying AREA_STATUS first means only the row inserted below can trigger the area
            // status events being waited for.
            autodbEciTestMethods.truncateDbEcsTables("AREA_STATUS");

            // STATUS is written as a quoted literal. For example, inArea "YARD.01ASC.1.014.1" with
            // AREA_STATUS 2 gives VALUES('YARD.01ASC.1.014.1', '2').
            final String insertSqlStatement =
                    "INSERT INTO AREA_STATUS(AREA, STATUS) VALUES('%s', '%d')";
            autodbEciTestMethods.
                    getDatabaseHelper().
                    execute(String.format(insertSqlStatement, inArea, AREA_STATUS));

            // Waits up to MAX_TEST_WAIT_TIME_SEC (20 s) for the callback to see every expected bin
            // name before checking the database.
            testCompletedFuture.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);

            assertDatabaseFinalStateIsCorrect(inExpectedStackStatusUpdates.length == 1);
        } finally {
            // Same cleanup as the event bus test: the component is shared, so it must be left
            // inactive with no callback.
            testComponent.setEventCallback(null);
            testComponent.setActive(false);
        }
    }

    /**
     * Method to fetch the test data.
     *
     * @return the test StackStatus records
     */
    @NotNull
    private List<StackStatus> fetchTestData() {
        DomainQuery getTestStackStatusQuery = QueryUtils.createDomainQuery("StackStatus");
        List<StackStatus> stackStatusList = _hibernateApi.findEntitiesByDomainQuery(getTestStackStatusQuery);
        assertNotNull(stackStatusList);
        return stackStatusList;
    }

    // Checks that exactly one record (true) or two records (false) exist, and that each carries
    // the status chars expected for AREA_STATUS. Only the first two records are examined.
    private void assertDatabaseFinalStateIsCorrect(boolean inExpectSingleEvent) {
        startHibernateWithUser(getEciUserContext());

        List<StackStatus> stackStatusList = fetchTestData();

        // Only one or two records are supported. Any call with more than one expected stack update
        // still expects exactly two records.
        int expectedRecords = inExpectSingleEvent ? 1 : 2;
        assertEquals("StackStatus list should have exactly " + expectedRecords + " entries", expectedRecords, stackStatusList.size());

        // This accounts for the fact that the code is showing an N4 impediment for AREA_STATUS records of 0 or 2.
        String expectedChars = getExpectedN4StatusCharForAutoDbInput(String.valueOf(AREA_STATUS));
        LOGGER.warn("Expected stack status is  : [" + expectedChars + "].");
        StackStatus stackStatus = stackStatusList.get(0);
        LOGGER.warn("StackStatus has the status: [" + stackStatus.getStackstatusStatusChars() + "].");
        assertNotNull("StackStatus should not be null", stackStatus);
        assertEquals("StackStatus was not updated.", expectedChars, stackStatus.getStackstatusStatusChars());
        if (!inExpectSingleEvent) {
            StackStatus stackStatus2 = stackStatusList.get(1);
            LOGGER.warn("StackStatus2 has the status: [" + stackStatus2.getStackstatusStatusChars() + "].");
            assertNotNull("StackStatus2 should not be null", stackStatus2);
            assertEquals("StackStatus2 was not updated.", expectedChars, stackStatus2.getStackstatusStatusChars());
        }

        endHibernate();
    }

    /**
     * Publishes a test event to the in-memory event bus.
     */
    private void publishTestEvent() {
        final IBusEvent areaStatusUpdatedEvent = getTestEvent();
        final IEventBusClient publisher =
                (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("publishing test event: " + areaStatusUpdatedEvent);
            }
            // The handler passed here asserts that publishing raised no errors.
            publisher.publish(areaStatusUpdatedEvent, null, getAssertNoErrorsTimingEventHandler());
        } catch (Exception e) {
            fail(ExceptionUtils.getCaughtThrowableMessage(e, "test event could not be published"));
            // failed - no use continuing in a broken state.
        }
    }

    /**
     * Returns the test event.
     * <p/>
     * Returns an {@link BusEventTypeEnum#ECI_AREA_STATUS_UPDATED} event.
     *
     * @return the test event
     */
    @NotNull
    private IBusEvent getTestEvent() {
        final Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>(4);
        // The event carries no StackStatus gkey, only the bin name. The tests then expect exactly
        // one StackStatus to exist.
        eventAttributes.put(ArgoField.STACKSTATUS_GKEY, null);
        eventAttributes.put(ArgoField.STACKSTATUS_BIN_NAME, STACK_BIN_NAME);
        // The impediment char is derived from the same AREA_STATUS the final-state check uses, so
        // the two stay consistent.
        eventAttributes.put(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR,
                TransformersHelper.getStackStatusImpedimentCharFromAreaStatus(AREA_STATUS));
        return new BaseBusEvent(getEciUserContext(),
                BusEventTypeEnum.ECI_AREA_STATUS_UPDATED.getKey(),
                "StackStatus", ArgoField.STACKSTATUS_GKEY, eventAttributes);
    }

    // Completes the future only once every expected bin name has arrived in an
    // ECI_AREA_STATUS_UPDATED event. Duplicate expected names collapse into one entry, so two
    // identical names need only one event.
    private static class StackStatusUpdatesWaiterCallback implements EventCallback {
        private final Collection<String> _expectedStackStatusUpdates;
        private final SimpleFuture<Void> _testCompletedFuture;

        private StackStatusUpdatesWaiterCallback(@NotNull SimpleFuture<Void> inStackStatusUpdatesCompleteFuture, @NotNull String... inExpectedStackStatusUpdates) {
            // Copied into a set so removals are tracked per bin name without changing the caller's
            // array.
            _expectedStackStatusUpdates = new HashSet<String>(Arrays.asList(inExpectedStackStatusUpdates));
            _testCompletedFuture = inStackStatusUpdatesCompleteFuture;
        }

        /**
         * {@inheritDoc}
         */
        public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("context(%s)", inContext));
            }
            final MuleMessage message = inContext.getMessage();
            assertTrue(message.getPayload() instanceof IBusEvent);
            final IBusEvent event = (IBusEvent) message.getPayload();
            // Events of any other type reach this component too and are ignored.
            if (BusEventTypeEnum.ECI_AREA_STATUS_UPDATED.getKey().equals(event.getEventType())) {
                // Bin names are compared exactly against the expected strings, including leading
                // zeros.
                final String stackName = (String) event.getFieldValue(ArgoField.STACKSTATUS_BIN_NAME);
                final int originalSize = _expectedStackStatusUpdates.size();
                // An unexpected or repeated bin name is only logged and does not fail the test;
                // the wait still depends on the remaining expected names.
                if (!_expectedStackStatusUpdates.remove(stackName)) {
                    LOGGER.error("unable to remove stackName: " + stackName);
                }
                if (_expectedStackStatusUpdates.isEmpty()) {
                    _testCompletedFuture.setValue(null);
                }
                final int finalSize = _expectedStackStatusUpdates.size();
                LogUtils.forceLogAtInfo(LOGGER, String.format(
                        "processed event(%s) for stack; original(%s), final(%s) remaining",
                        stackName, originalSize, finalSize));
            }
        }
    }

    // =====================================
    // Instance Variable Declaration Section
    // =====================================

    /**
     * The log
     */
    private static final Logger LOGGER = Logger.getLogger(AreaStatusEventBusProcessorSaTestSuite.class);

    /**
     * The maximum amount of time in seconds for the test to wait for the expected event bus message.
     */
    private static final int MAX_TEST_WAIT_TIME_SEC = 20;

    private static final Serializable STACK_BIN_NAME = "010421";

    // Drives the inserted STATUS value, the impediment char in the test event and the expected N4
    // chars. With 2 the expected chars are "X" plus padding; 1 expects blanks; any value other
    // than 0, 1 or 2 makes the expected chars null.
    private static final Integer AREA_STATUS = 2;

    /**
     * The test Vessel Load Job data.
     */
    private final BasicVesselLoadJobTestData _loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    private static final String TEST_TIMED_OUT_FOR_EVENT_BUS_MESSAGE = "test timed out waiting for expected event bus message";

    private final CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.INFO);
}
