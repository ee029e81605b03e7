/*
 * Integration tests that insert a row into the AREA_STATUS database table and check what the bus
 * flow does with it. Each test returns early unless setUp found ECI initialized. It then clears
 * prior data and registers a Mule EventCallback on the test component. The callback completes a
 * SimpleFuture once an ECI_AREA_STATUS_UPDATED event arrives. The test then inserts a row through
 * the SQL template and blocks on the future for at most MAX_TEST_WAIT_TIME_SEC. The first test
 * judges the event's fields through getEventDataComplaints, while the two temp-block tests reload
 * their block in a new Hibernate session and check the stack statuses stored for it. Shared
 * instance state is the _isInitialized flag set in setUp and the _codeTimer used for interval
 * reports.
 */
package com.talbero.control.esb.autodb.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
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

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public class AreaStatusTransformerSaTestSuite extends AutoDbTestCase {

    /**
     * JUnit 3 style constructor; the test name picks which public test method runs.
     */
    public AreaStatusTransformerSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Passes when an area-status event for STACK_BIN_NAME with status 0 arrives within the wait
     * limit and carries the expected bin name and impediment char.
     */
    public void testAreaStatusTransformer() throws BizViolation {
        // Without ECI the test returns and counts as passed, with only a debug log.
        if (!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }
        // Only checks that STACK_BIN_NAME parses to a LocPosition; no data is changed.
        resetTestData();
        final AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        // Clearing AREA_STATUS first keeps rows left by earlier runs from producing events that
        // would complete the future.
        autodbEciTestMethods.truncateDbEcsTables("AREA_STATUS");
        final SimpleFuture<String> testResultCollector = new SimpleFuture<String>();

        final EventCallback eventCallback = new EventCallback() {
            public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
                MuleMessage message = inContext.getMessage();
                Object payload = message.getPayload();
                Assert.assertTrue(payload instanceof IBusEvent);
                IBusEvent busEvent = (IBusEvent) payload;
                // Events of any other type are logged and ignored, so only an area-status update
                // can complete the future.
                if (BusEventTypeEnum.ECI_AREA_STATUS_UPDATED.getKey().equals(busEvent.getEventType())) {
                    // If the impediment-char assertion inside getEventDataComplaints throws, this
                    // setValue is not reached and the future stays unset until the wait limit.
                    testResultCollector.setValue(getEventDataComplaints(busEvent));
                }
                LOGGER.debug("context message from transformer: " + inContext.getMessage());
            }
        };

        // The callback is registered before the insert so the event produced by that insert can
        // reach it.
        getTestComponent().setEventCallback(eventCallback);
        //write to the db
        autodbEciTestMethods.getDatabaseHelper().execute(
                String.format(INSERT_AREASTATUS_ENTRY_SQLTEMPLATE, STACK_BIN_NAME, STACK_STATUS));

        //wait for the process to finish
        _codeTimer.reportInterval("Start Execution Timer", true);

        try {
            // getValue throws BizFailure when no value arrives within the limit. A complaint string
            // means a checked field of the event did not match, and fails the test.
            String testResult = testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
            _codeTimer.report("flow finished; success indicator = " + testResult);
            assertNull("Unexpected complaints: " + testResult, testResult);
            LOGGER.debug("Successfully finished");
        } catch (BizFailure timeoutException) {
            // The timeout is traced and turned into an explicit test failure instead of an error.
            ExceptionUtils.traceIgnoredException(LOGGER, timeoutException);
            _codeTimer.report("flow timed out");
            fail("Test failed, timed out");
        }
        _codeTimer.reportTotalInterval("End Execution Timer");

    }


    /**
     * Builds straddle block W017, inserts an area row for one of its sections and expects stacks
     * in row 2 to carry status X afterwards.
     */
    public void testStackStatusAfterUpdatingAreaStatusTableForTempBlock() throws BizViolation {
        if (!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }

        // Removes every StackStatus row the unfiltered query returns, so statuses seen later come
        // from this run.
        deleteTestData();
        changeModelForYard1111("TEST");
        startHibernateAtYard1111();

        // Create 5 block on left, 4 blocks on right, 0 extra rows, 5 rows
        FieldChanges blockFieldChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
        StackBlock tzBlock2 = YardTestUtils.findOrCreateStackBlock("W017", blockFieldChanges);
        // The key is kept because the entity cannot be used after endHibernate; the block is
        // reloaded by this key later.
        Serializable activeStkBlkGkey = tzBlock2.getPrimaryKey();
        YardTestUtils.createOrUpdateSectionsAndStacks(tzBlock2, 1, 5, 1, 4,
                YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), true);
        tzBlock2.setFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING, true);
        endHibernate();

        // Truncated directly with SQL here, where the first test uses truncateDbEcsTables.
        getAutoDbEciTestMethods().getDatabaseHelper().execute("truncate table AREA_STATUS");
        final SimpleFuture<String> testResultCollector = new SimpleFuture<String>();

        getTestComponent().setEventCallback(new EventCallback() {
            public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
                MuleMessage message = inContext.getMessage();
                Object payload = message.getPayload();
                Assert.assertTrue(payload instanceof IBusEvent);
                IBusEvent busEvent = (IBusEvent) payload;
                if (BusEventTypeEnum.ECI_AREA_STATUS_UPDATED.getKey().equals(busEvent.getEventType())) {
                    testResultCollector.setValue(getEventDataComplaints(busEvent));
                }
                LOGGER.debug("context message from transformer" + inContext.getMessage().toString());
            }
        });
        //write to the db
        getAutoDbEciTestMethods().getDatabaseHelper().execute(
                String.format(INSERT_AREASTATUS_ENTRY_SQLTEMPLATE, AUTODB_AREA_STRING_STRADDLE_OH_SECTION, STACK_STATUS));

        //wait for the process to finish
        _codeTimer.reportInterval("Start Execution Timer", true);
        try {
            // The result string is not asserted in this test; only the event's arrival within the
            // limit matters.
            String testResult = testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
            // Pauses after the event arrives and before stack statuses are read back.
            sleep(30);
            _codeTimer.report("flow finished; success indicator = " + testResult);
            LOGGER.debug("Successfully finished");
        } catch (BizFailure timeoutException) {
            _codeTimer.report("flow timed out");
            fail("Test failed, timed out");
        }
        _codeTimer.reportTotalInterval("End Execution Timer");

        //Check whether the stack status exists for the stacks in TempBlock area
        startHibernateAtYard1111();
        StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, activeStkBlkGkey);
        //as the tempBlock is @ Row ,Row should be 2
        YardSection section2 = YardSection.findYardSectionFromBlockAndRowIndex(block, 2L);
        YardStack stack1 = YardStack.findYardStackFromSectionAndColumnIndex(section2, 1L);
        YardStack stack2 = YardStack.findYardStackFromSectionAndColumnIndex(section2, 2L);
        // findOrCreateStackStatus returns an existing status or creates one, so stack1 and stack2
        // always yield a StackStatus here.
        StackStatus stackStatusTempBlock1 = YardTestUtils.findOrCreateStackStatus(stack1);
        String tempBlockStatus1 = stackStatusTempBlock1.getStackstatusStatusChars();
        StackStatus stackStatusTempBlock2 = YardTestUtils.findOrCreateStackStatus(stack2);
        String tempBlockStatus2 = stackStatusTempBlock2.getStackstatusStatusChars();
        //by default stackStatus X will be created
        assertEquals("This stack is not temp blocked", "X         ", tempBlockStatus1);
        assertEquals("This stack is not temp blocked", "X         ", tempBlockStatus2);

        endHibernate();

    }

    /*
     Test - for Temp blocking the last column of the block.
     1. Create LS semi-auto block with 2 rows and 5 columns
     2. Fire AREA_STATUS event for the last column to be temp blocked
     3. Check that the all the status for the Stacks are X at the last column
    */
    public void testStackStatusAfterUpdatingAreaStatusTableForTempBlockForLSTZ() throws BizViolation {
        if (!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }

        deleteTestData();
        // Switches the yard model to ASLSTZ before the wheeled block is built, mirroring the TEST
        // model of the straddle test.
        changeModelForYard1111("ASLSTZ");
        startHibernateAtYard1111();

        FieldChanges blockFieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
        StackBlock tzBlock2 = YardTestUtils.findOrCreateStackBlock("L017", blockFieldChanges);
        Serializable activeStkBlkGkey = tzBlock2.getPrimaryKey();
        // With the defaults used here the block gets stacks across 2 rows and 5 columns, per the
        // method comment above.
        YardTestUtils.createOrUpdateSectionsAndStacks(tzBlock2, 1, 2, 1, 5,
                YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
        endHibernate();

        getAutoDbEciTestMethods().getDatabaseHelper().execute("truncate table AREA_STATUS");
        final SimpleFuture<String> testResultCollector = new SimpleFuture<String>();

        getTestComponent().setEventCallback(new EventCallback() {
            public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
                MuleMessage message = inContext.getMessage();
                Object payload = message.getPayload();
                Assert.assertTrue(payload instanceof IBusEvent);
                IBusEvent busEvent = (IBusEvent) payload;
                if (BusEventTypeEnum.ECI_AREA_STATUS_UPDATED.getKey().equals(busEvent.getEventType())) {
                    testResultCollector.setValue(getEventDataComplaints(busEvent));
                }
                LOGGER.debug("context message from transformer" + inContext.getMessage().toString());
            }
        });
        //write to the db - temp block status
        getAutoDbEciTestMethods().getDatabaseHelper().execute(
                String.format(INSERT_AREASTATUS_ENTRY_SQLTEMPLATE, AUTODB_LSTZ_TEMPBLOCK_STACK, STACK_STATUS));

        //wait for the process to finish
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

        //Check whether the stack status exists for the stacks in TempBlock area
        startHibernateAtYard1111();
        StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, activeStkBlkGkey);
        //as the tempBlock is @ Row ,Row should be 1
        YardSection section2 = YardSection.findYardSectionFromBlockAndRowIndex(block, 1L);

        // Walks every ABM_STACK descendant of row 1, so stacks in every column are checked, not
        // only the blocked one.
        List<AbstractBin> childStacks = section2.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        for (AbstractBin childStack : childStacks) {
            YardStack stack = YardStack.downcast(childStack);
            // findStackStatus only looks up and never creates, so a missing status stays null and
            // can be told apart below.
            StackStatus stackStatusTempBlock = findStackStatus(stack);
            // Stack Status is expected to be X for the 4 stack in last column.
            if (stack.getAstColIndex() == 4) {
                assertNotNull("Stack status is not supposed to be null for " + stack.getAbnName(), stackStatusTempBlock);
                String tempBlockStatus = stackStatusTempBlock.getStackstatusStatusChars();
                assertEquals("This stack is not temp blocked", "X         ", tempBlockStatus);
            } else {
                String tempBlockStatus = null;
                if (stackStatusTempBlock != null) {
                    tempBlockStatus = stackStatusTempBlock.getStackstatusStatusChars();
                }
                // Any other stack passes when it has no status row or the row has no status chars.
                assertTrue("Found unexpected stack status " + tempBlockStatus + " for " + stack.getAbnName(),
                        stackStatusTempBlock == null || tempBlockStatus == null);
            }
        }

        endHibernate();
    }


    /**
     * Looks up the status of a bin in the thread's current yard, returning whatever
     * StackStatus.findStackStatus gives, null when none is found. The assert only runs when Java
     * assertions are enabled.
     */
    private static StackStatus findStackStatus(AbstractBin inStackBin) {
        StackStatus stackStatus = null;
        Yard thisYard = ContextHelper.getThreadYard();
        assert (thisYard != null);
        stackStatus = StackStatus.findStackStatus(inStackBin, thisYard);

        return stackStatus;
    }

    /**
     * Opens a session as the ECI user, deletes each StackStatus returned by fetchTestData, and
     * flushes so the deletes are sent before the session ends.
     */
    private void deleteTestData() {
        startHibernateWithUser(getEciUserContext());

        List<StackStatus> stackStatusList = fetchTestData();
        for (StackStatus stackStatus : stackStatusList) {
            _hibernateApi.delete(stackStatus, true);
        }
        _hibernateApi.flush();

        endHibernate();
    }

    /**
     * Needs an open session on _hibernateApi; the domain query has no filter, so it returns all
     * StackStatus entities it can see. An empty list is valid; only null fails the assertion.
     */
    private List<StackStatus> fetchTestData() {

        DomainQuery getTestStackStatusQuery = QueryUtils.createDomainQuery("StackStatus");
        List<StackStatus> stackStatusList = (List<StackStatus>) _hibernateApi.findEntitiesByDomainQuery(getTestStackStatusQuery);

        assertNotNull(stackStatusList);
        return stackStatusList;
    }


    @Override
    protected void setUp() throws Exception {
        // The parent setUp runs first so ECI state exists before isEciInitialized is checked.
        super.setUp();
        _codeTimer.report("BEGIN test: " + getName());
        if (isEciInitialized()) {
            // The flag is only ever set to true; each JUnit 3 test runs on a new instance, so it
            // starts false for every test.
            _isInitialized = true;
        }

        // Enables debug logging of the event generator so its output appears in test logs.
        Logger.getLogger(AreaStatusEventGenerator.class).setLevel(Level.DEBUG);
    }

    @Override
    protected void tearDown() throws Exception {
        // The end of the test is reported before the parent tear-down runs.
        _codeTimer.report("END test: " + getName());
        super.tearDown();
    }

    private static void resetTestData() {
        LocPosition locPosition = TransformersHelper.createLocPositionFromLocString(STACK_BIN_NAME);
        assertNotNull("could not create LocPosition from test location", locPosition);
    }

    /**
     * Returns null when the event's bin name equals STACK_BIN_NAME, else a message such as
     * "mis-matched field(s): [...]" listing the field ids that differ. The impediment char is
     * checked by a direct assertion rather than added to the list.
     */
    @Nullable
    private static String getEventDataComplaints(@NotNull ValueSource inBusEventValues) {
        LOGGER.debug("testData: checking event generator values: " + inBusEventValues);
        Collection<MetafieldId> mismatchedFields = new ArrayList<MetafieldId>(16);
        if (!STACK_BIN_NAME.equals(inBusEventValues.getFieldValue(ArgoField.STACKSTATUS_BIN_NAME))) {
            mismatchedFields.add(ArgoField.STACKSTATUS_BIN_NAME);
        }

        // The value must be a Character or null; any other type throws ClassCastException in the
        // callback.
        Character autodbStackStatus = (Character) inBusEventValues.getFieldValue(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR);
        LOGGER.debug("Expecting '" + TransformersHelper.getStackStatusImpedimentCharFromAreaStatus(STACK_STATUS) +
                "' and got '" + autodbStackStatus + "'");
        // The expected char is derived from STACK_STATUS by the same TransformersHelper mapping
        // the flow is checked against.
        assertEquals(Character.valueOf(TransformersHelper.getStackStatusImpedimentCharFromAreaStatus(STACK_STATUS)), autodbStackStatus);

        if (mismatchedFields.isEmpty()) {
            return null;
        } else {
            return "mis-matched field(s): " + mismatchedFields;
        }
    }

    //-----STATIC:
    private static final Integer STACK_STATUS = 0;
    private final static Logger LOGGER = Logger.getLogger(AreaStatusTransformerSaTestSuite.class);
    /**
     * AREA and STATUS are both written as quoted literals; for STACK_BIN_NAME and status 0 this
     * gives INSERT INTO AREA_STATUS(AREA, STATUS) VALUES('YARD.01ASC.1.008.1', '0').
     */
    private final static String INSERT_AREASTATUS_ENTRY_SQLTEMPLATE = "INSERT INTO AREA_STATUS(AREA, STATUS) VALUES('%s', '%d')";
    /**
     * Upper bound in seconds for each wait on the future; reaching it fails the test as a timeout.
     */
    private final static int MAX_TEST_WAIT_TIME_SEC = 120;
    /**
     * Area written by the first test and also the bin name the event must carry to pass
     * getEventDataComplaints.
     */
    private static final String STACK_BIN_NAME = "YARD.01ASC.1.008.1";
    /**
     * Area written by the straddle temp-block test for a section of block W017.
     */
    private static final String AUTODB_AREA_STRING_STRADDLE_OH_SECTION = "WSTP.W017.002.2";
    /**
     * Area written by the LSTZ temp-block test for the last column of block L017.
     */
    private static final String AUTODB_LSTZ_TEMPBLOCK_STACK = "LSTP.L017.4.001.1";
    //-----INSTANCE:
    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
    /**
     * Stays false when ECI is not initialized, making every test return early.
     */
    private boolean _isInitialized;
}
