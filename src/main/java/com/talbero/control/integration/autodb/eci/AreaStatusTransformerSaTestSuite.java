/*
 * Integration tests that write a row into the AREA_STATUS database table and check what the area
 * status flow produces from it. Each test installs a Mule event callback on the test component,
 * inserts the row, and then blocks on a SimpleFuture until an ECI_AREA_STATUS_UPDATED bus event
 * arrives or MAX_TEST_WAIT_TIME_SEC passes. The first test checks the event's own fields through
 * getEventDataComplaints. The other two first build a straddle or wheeled block in yard 1111, then
 * read the stored StackStatus records back to see which stacks became temp blocked. The callback
 * must be set before the insert so that the event raised by the row is caught.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.esb.autodb.transformers.AreaStatusEventGenerator;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public class AreaStatusTransformerSaTestSuite extends AutoDbTestCase {


    /**
     * @param inTestName What to call this test.
     */
    public AreaStatusTransformerSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * This test inserts a row into the AREA_STATUS table, and verifies that an area status event is fired.
     * The test then verifies that the event's data field values are set as expected.
     *
     * @throws BizViolation - upon error
     */
    public void testAreaStatusTransformer() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        resetTestData();

        AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        // Emptying AREA_STATUS first leaves the row inserted below as the only one, so the area
        // status event caught by the callback comes from that row.
        autodbEciTestMethods.truncateDbEcsTables("AREA_STATUS");

        // Carries the complaint string from the callback, which runs on the flow's thread, back to
        // this test thread; a null value means no checked field mismatched.
        final SimpleFuture<String> testResultCollector = new SimpleFuture<String>();
        EventCallback eventCallback = new EventCallback() {
            public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
                MuleMessage message = inContext.getMessage();
                Object payload = message.getPayload();
                assertTrue(payload instanceof IBusEvent);
                IBusEvent busEvent = (IBusEvent) payload;
                // Other bus events reaching the test component are logged but ignored; only the
                // area status event completes the future.
                if (BusEventTypeEnum.ECI_AREA_STATUS_UPDATED.getKey().equals(busEvent.getEventType())) {
                    testResultCollector.setValue(getEventDataComplaints(busEvent));
                }
                LOGGER.debug("context message from transformer: " + inContext.getMessage());
            }
        };
        this.getTestComponent().setEventCallback(eventCallback);

        //Insert new row into AREA_STATUS table
        String insertAreaStatusEntry = String.format(INSERT_AREASTATUS_ENTRY_SQLTEMPLATE, STACK_BIN_NAME, STACK_STATUS);
        autodbEciTestMethods.getDatabaseHelper().execute(insertAreaStatusEntry);

        _codeTimer.reportInterval("Start Execution Timer", true);
        try {
            // Blocks for at most MAX_TEST_WAIT_TIME_SEC seconds; if no matching event sets the
            // value in time, the BizFailure caught below is treated as a timeout.
            String testResult = testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
            // A complaint string means a checked field of the event did not match, and fails the test.
            _codeTimer.report("flow finished; success indicator = " + testResult);
            assertNull("Unexpected complaints: " + testResult, testResult);
            LOGGER.debug("Successfully finished");
        } catch (BizFailure timeoutException) {
            // The exception is traced first and then turned into a plain test failure with a fixed
            // message.
            ExceptionUtils.traceIgnoredException(LOGGER, timeoutException);
            _codeTimer.report("flow timed out");
            fail("Test failed, timed out");
        }
        _codeTimer.reportTotalInterval("End Execution Timer");
    }

    /**
     * This test inserts a row into the AREA_STATUS table, and verifies that an area status event is fired.
     * The test then verifies that the event's data field values are set as expected.
     *
     * @throws BizViolation - upon error
     */
    public void testStackStatusAfterUpdatingAreaStatusTableForTempBlock() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        // Removes every StackStatus record first, so statuses left by earlier runs cannot satisfy
        // or break the checks at the end of the test.
        deleteTestData();

        //Adding straddle TZ for testing
        changeModelForYard1111("TEST");
        startHibernateAtYard1111();
        FieldChanges blockFieldChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
        StackBlock tzBlock2 = YardTestUtils.findOrCreateStackBlock("W017", blockFieldChanges);
        // Keeps the block's primary key so the block can be loaded again in a later Hibernate
        // session, after the event flow has run.
        Serializable activeStkBlkGkey = tzBlock2.getPrimaryKey();
        YardTestUtils.createOrUpdateSectionsAndStacks(tzBlock2, 1, 5, 1, 4,
                YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), true);
        tzBlock2.setFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING, true);
        endHibernate();

        AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        // Emptied after the yard model is saved and before the callback is installed, so the
        // insert below is the only row in the table.
        autodbEciTestMethods.getDatabaseHelper().execute("truncate table AREA_STATUS");

        final SimpleFuture<String> testResultCollector = new SimpleFuture<String>();
        EventCallback eventCallback = new EventCallback() {
            public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
                MuleMessage message = inContext.getMessage();
                Object payload = message.getPayload();
                assertTrue(payload instanceof IBusEvent);
                IBusEvent busEvent = (IBusEvent) payload;
                if (BusEventTypeEnum.ECI_AREA_STATUS_UPDATED.getKey().equals(busEvent.getEventType())) {
                    testResultCollector.setValue(getEventDataComplaints(busEvent));
                }
                LOGGER.debug("context message from transformer" + inContext.getMessage().toString());
            }
        };
        this.getTestComponent().setEventCallback(eventCallback);

        //Insert new row into AREA_STATUS table
        String insertAreaStatusEntry = String.format(INSERT_AREASTATUS_ENTRY_SQLTEMPLATE, "WSTP.W017.002.2", STACK_STATUS);
        autodbEciTestMethods.getDatabaseHelper().execute(insertAreaStatusEntry);

        _codeTimer.reportInterval("Start Execution Timer", true);
        try {
            // Only the arrival of an event is required here. Its complaint string is logged but
            // not asserted, and the outcome is judged from the stored stack statuses below.
            String testResult = testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
            // Delays after the event arrives and before the stored stack statuses are read back.
            sleep(30);
            _codeTimer.report("flow finished; success indicator = " + testResult);
            LOGGER.debug("Successfully finished");

        } catch (BizFailure timeoutException) {
            _codeTimer.report("flow timed out");
            fail("Test failed, timed out");
        }
        _codeTimer.reportTotalInterval("End Execution Timer");

        //Validate the resulting stack status records
        startHibernateAtYard1111();
        // Loaded by the saved key in a fresh session, so the values read reflect what the flow
        // stored.
        StackBlock tzBlock3 = (StackBlock) _hibernateApi.load(StackBlock.class, activeStkBlkGkey);
        YardSection section2 = YardSection.findYardSectionFromBlockAndRowIndex(tzBlock3, 2L);
        YardStack stack1 = YardStack.findYardStackFromSectionAndColumnIndex(section2, 1L);
        YardStack stack2 = YardStack.findYardStackFromSectionAndColumnIndex(section2, 2L);
        StackStatus stackStatusTempBlock1 = YardTestUtils.findOrCreateStackStatus(stack1);
        String tempBlockStatus1 = stackStatusTempBlock1.getStackstatusStatusChars();
        StackStatus stackStatusTempBlock2 = YardTestUtils.findOrCreateStackStatus(stack2);
        String tempBlockStatus2 = stackStatusTempBlock2.getStackstatusStatusChars();
        // The stacks at columns 1 and 2 of row 2 are both expected to carry the 12-character
        // status that starts with X and is padded with spaces, even though the inserted area names
        // a single location.
        assertEquals("This stack is not temp blocked", "X           ", tempBlockStatus1);
        assertEquals("This stack is not temp blocked", "X           ", tempBlockStatus2);

        endHibernate();
    }

    /**
     * This test inserts a row into the AREA_STATUS table, and verifies that an area status event is fired.
     * The test then verifies that the event's data field values are set as expected.
     *
     * @throws BizViolation - upon error
     */
    public void testStackStatusAfterUpdatingAreaStatusTableForTempBlockForLSTZ() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        deleteTestData();

        //Adding Wheeled TZ for testing
        changeModelForYard1111("ASLSTZ");
        startHibernateAtYard1111();
        FieldChanges blockFieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
        // Same setup as the previous test, but with wheeled TZ field changes, block L017 and a
        // different model name.
        StackBlock tzBlock2 = YardTestUtils.findOrCreateStackBlock("L017", blockFieldChanges);
        Serializable activeStkBlkGkey = tzBlock2.getPrimaryKey();
        YardTestUtils.createOrUpdateSectionsAndStacks(tzBlock2, 1, 2, 1, 5,
                YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
        endHibernate();

        AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        autodbEciTestMethods.getDatabaseHelper().execute("truncate table AREA_STATUS");

        final SimpleFuture<String> testResultCollector = new SimpleFuture<String>();
        EventCallback eventCallback = new EventCallback() {
            public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
                MuleMessage message = inContext.getMessage();
                Object payload = message.getPayload();
                assertTrue(payload instanceof IBusEvent);
                IBusEvent busEvent = (IBusEvent) payload;
                if (BusEventTypeEnum.ECI_AREA_STATUS_UPDATED.getKey().equals(busEvent.getEventType())) {
                    testResultCollector.setValue(getEventDataComplaints(busEvent));
                }
                LOGGER.debug("context message from transformer" + inContext.getMessage().toString());
            }
        };
        this.getTestComponent().setEventCallback(eventCallback);

        //Insert new row into AREA_STATUS table
        String insertAreaStatusEntry = String.format(INSERT_AREASTATUS_ENTRY_SQLTEMPLATE, "LSTP.L017.4.001.1", STACK_STATUS);
        autodbEciTestMethods.getDatabaseHelper().execute(insertAreaStatusEntry);

        _codeTimer.reportInterval("Start Execution Timer", true);
        try {
            String testResult = testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
            sleep(30);
            _codeTimer.report("flow finished; success indicator = " + testResult);
            LOGGER.debug("Successfully finished");

        } catch (BizFailure timeoutException) {
            _codeTimer.report("flow timed out");
            fail("Test failed, timed out");
        }
        _codeTimer.reportTotalInterval("End Execution Timer");

        //Validate that only the inserted stack is temp blocked
        startHibernateAtYard1111();
        StackBlock tzBlock3 = (StackBlock) _hibernateApi.load(StackBlock.class, activeStkBlkGkey);
        YardSection section2 = YardSection.findYardSectionFromBlockAndRowIndex(tzBlock3, 1L);
        // Walks every stack of row 1, so both the named stack and its neighbours are checked.
        List<AbstractBin> childStacks = section2.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        for (AbstractBin childStack : childStacks) {
            YardStack stack = YardStack.downcast(childStack);
            // findStackStatus can yield null, which the checks below allow only for the
            // neighbouring stacks.
            StackStatus stackStatusTempBlock = findStackStatus(stack);
            if (stack.getAstColIndex() == 4) {   //LSTP.L017.4.001.1
                assertNotNull("Stack status is not supposed to be null for " + stack.getAbnName(), stackStatusTempBlock);
                String tempBlockStatus = stackStatusTempBlock.getStackstatusStatusChars();
                assertEquals("This stack is not temp blocked", "X           ", tempBlockStatus);
            } else {
                String tempBlockStatus = null;
                if (stackStatusTempBlock != null) {
                    tempBlockStatus = stackStatusTempBlock.getStackstatusStatusChars();
                }
                // A neighbour passes when it has no status record, or when its record's status
                // characters are null.
                assertTrue("Found unexpected stack status " + tempBlockStatus + " for " + stack.getAbnName(), stackStatusTempBlock == null || tempBlockStatus == null);
            }
        }
        endHibernate();
    }

    private void deleteTestData() {

        // Runs in a session started with the ECI user context, and the deletes are flushed before
        // the session ends.
        startHibernateWithUser(getEciUserContext());
        List<StackStatus> stackStatusList = fetchTestData();
        for (Object stackStatus : stackStatusList) {
            _hibernateApi.delete(stackStatus, true);
        }
        _hibernateApi.flush();
        endHibernate();
    }

    private List<StackStatus> fetchTestData() {

        // The query has no filter, so it returns every StackStatus the session can see.
        DomainQuery getTestStackStatusQuery = QueryUtils.createDomainQuery("StackStatus");

        List<StackStatus> stackStatusList = _hibernateApi.findEntitiesByDomainQuery(getTestStackStatusQuery);
        assertNotNull(stackStatusList);
        return stackStatusList;
    }

    private static StackStatus findStackStatus(AbstractBin inStackBin) {
        StackStatus stackStatus = null;
        Yard thisYard = ContextHelper.getThreadYard();
        // The yard comes from the current thread, so this must run inside a session started with
        // startHibernateAtYard1111, as the last test does.
        assert thisYard != null;     // In test, already set in hibernateAtYard
        stackStatus = StackStatus.findStackStatus(inStackBin, thisYard);

        return stackStatus;
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        _codeTimer.report("BEGIN test: " + this.getName());
        if (isEciInitialized()) {
            _isInitialized = true;
        }

        // Raises the event generator's logger to DEBUG so that its processing shows in the test
        // log.
        org.apache.log4j.Logger.getLogger(AreaStatusEventGenerator.class).setLevel(Level.DEBUG);
    }


    @Override
    protected void tearDown() throws Exception {
        _codeTimer.report("END test: " + this.getName());
        super.tearDown();
    }

    /**
     * Verifies that a LocPosition can be created from the test location.
     */
    private static void resetTestData() {
        // Only checks that STACK_BIN_NAME parses into a LocPosition, failing early with a clear
        // message if it cannot.
        LocPosition locPosition = TransformersHelper.createLocPositionFromLocString(STACK_BIN_NAME);
        assertNotNull("could not create LocPosition from test location", locPosition);
    }

    /**
     * Iterate over the expected fields in the inBusEventValues of the generated event, check that their values match the data from the config data,
     * and return any complaints that are found.
     *
     * @param inBusEventValues The values from the generated event.
     * @return Any complaints.
     */
    @Nullable
    private static String getEventDataComplaints(@NotNull ValueSource inBusEventValues) {
        LOGGER.debug("testData: checking event generator values: " + inBusEventValues);
        Collection<MetafieldId> mismatchedFields = new ArrayList<MetafieldId>(16);
        // The event's bin name is compared with STACK_BIN_NAME, so an event for any other area
        // adds STACKSTATUS_BIN_NAME to the list.
        if (!STACK_BIN_NAME.equals(inBusEventValues.getFieldValue(ArgoField.STACKSTATUS_BIN_NAME))) {
            mismatchedFields.add(ArgoField.STACKSTATUS_BIN_NAME);
        }
        Character autodbStackStatus = (Character) inBusEventValues.getFieldValue(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR);

        LOGGER.debug("Expecting '" + TransformersHelper.getStackStatusImpedimentCharFromAreaStatus(STACK_STATUS) + "' and got '" + autodbStackStatus + "'");
        // Unlike the bin name check, this assertion throws rather than adding to the list. When it
        // throws inside the callback, setValue is skipped, so this event does not complete the
        // future.
        assertEquals(Character.valueOf(TransformersHelper.getStackStatusImpedimentCharFromAreaStatus(STACK_STATUS)), autodbStackStatus);

        if (mismatchedFields.isEmpty()) {
            return null;
        }
        // For example, an event naming another area gives "mis-matched field(s): [...]" with that
        // one field id inside the brackets.
        return "mis-matched field(s): " + mismatchedFields;
    }


    /**
     * Shared by setUp, the tests and tearDown to log the start, the intervals and the end of each
     * test.
     */
    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
    private boolean _isInitialized;
    /**
     * Seconds each test waits for the area status event before failing as timed out.
     */
    private static final int MAX_TEST_WAIT_TIME_SEC = 20;
    /**
     * Written into the STATUS column, and also passed to
     * getStackStatusImpedimentCharFromAreaStatus to get the impediment character the event is
     * expected to carry.
     */
    private static final Integer STACK_STATUS = 0;
    private static final String STACK_BIN_NAME = "YARD.01ASC.1.008.1";
    private static final Logger LOGGER = Logger.getLogger(AreaStatusTransformerSaTestSuite.class);


    /**
     * The area is quoted as a string, and the status, formatted with %d, is quoted as well.
     */
    private static final String INSERT_AREASTATUS_ENTRY_SQLTEMPLATE = "INSERT INTO AREA_STATUS(AREA, STATUS) VALUES('%s', '%d')";
}
