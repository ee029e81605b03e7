/*
 * Integration test that blocks and unblocks yard areas through the AREA_STATUS table of the
 * automation database, then checks the stack status records that result. setUp seeds the yard, an
 * ASC block and the AREA_STATUS rows, and writes H status characters for four stacks. The test
 * calls changeAreaStatus three times. Each call arms the event-bus test component with a
 * StackStatusUpdatesWaiterCallback, issues one UPDATE per area, and waits until the callback has
 * seen an ECI_AREA_STATUS_UPDATED event for every expected stack or the wait times out. Last, it
 * reads every StackStatus through Hibernate and compares its status characters with
 * getExpectedN4StatusCharForAutoDbInput.
 */
package com.talbero.control.eventbus.processors;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.esb.autodb.transformers.AreaStatusEventGenerator;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public class AreaStatusEventBusProcessorMultiSaTestSuite extends AutoDbTestCase {

    public AreaStatusEventBusProcessorMultiSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * Three status changes run in sequence, so the final state of a stack that appears in both
     * stack arrays is set by the last call, the unblock of areas2.
     */
    public void testBlockAndUnblockAreaStatusForStowageBlock() throws BizViolation {
        // Returns before any database or event-bus work, so a skipped run passes without asserting
        // anything.
        if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
            return;
        }

        //first block the complete storage block, then block multiple slices, then unblock the slice
        LOGGER.debug("blocking asc block 01ASC");
        // 58 areas: the two areas seeded with AREA_BLOCK (slot 002), then rows 2, 4, 6 and 8 for
        // each of the 14 slots from 004 to 030.
        final Iterable<String> areas1 = Arrays.asList(
                "YARD.01ASC.2.002.1",
                "YARD.01ASC.4.002.1",
                "YARD.01ASC.2.004.1",
                "YARD.01ASC.4.004.1",
                "YARD.01ASC.6.004.1",
                "YARD.01ASC.8.004.1",
                "YARD.01ASC.2.006.1",
                "YARD.01ASC.4.006.1",
                "YARD.01ASC.6.006.1",
                "YARD.01ASC.8.006.1",
                "YARD.01ASC.2.008.1",
                "YARD.01ASC.4.008.1",
                "YARD.01ASC.6.008.1",
                "YARD.01ASC.8.008.1",
                "YARD.01ASC.2.010.1",
                "YARD.01ASC.4.010.1",
                "YARD.01ASC.6.010.1",
                "YARD.01ASC.8.010.1",
                "YARD.01ASC.2.012.1",
                "YARD.01ASC.4.012.1",
                "YARD.01ASC.6.012.1",
                "YARD.01ASC.8.012.1",
                "YARD.01ASC.2.014.1",
                "YARD.01ASC.4.014.1",
                "YARD.01ASC.6.014.1",
                "YARD.01ASC.8.014.1",
                "YARD.01ASC.2.016.1",
                "YARD.01ASC.4.016.1",
                "YARD.01ASC.6.016.1",
                "YARD.01ASC.8.016.1",
                "YARD.01ASC.2.018.1",
                "YARD.01ASC.4.018.1",
                "YARD.01ASC.6.018.1",
                "YARD.01ASC.8.018.1",
                "YARD.01ASC.2.020.1",
                "YARD.01ASC.4.020.1",
                "YARD.01ASC.6.020.1",
                "YARD.01ASC.8.020.1",
                "YARD.01ASC.2.022.1",
                "YARD.01ASC.4.022.1",
                "YARD.01ASC.6.022.1",
                "YARD.01ASC.8.022.1",
                "YARD.01ASC.2.024.1",
                "YARD.01ASC.4.024.1",
                "YARD.01ASC.6.024.1",
                "YARD.01ASC.8.024.1",
                "YARD.01ASC.2.026.1",
                "YARD.01ASC.4.026.1",
                "YARD.01ASC.6.026.1",
                "YARD.01ASC.8.026.1",
                "YARD.01ASC.2.028.1",
                "YARD.01ASC.4.028.1",
                "YARD.01ASC.6.028.1",
                "YARD.01ASC.8.028.1",
                "YARD.01ASC.2.030.1",
                "YARD.01ASC.4.030.1",
                "YARD.01ASC.6.030.1",
                "YARD.01ASC.8.030.1");

        // The 60 stack names whose update events changeAreaStatus waits for. Index 0 to 3 are the
        // stacks setUp marked with H, and the assertions below rely on this order.
        final String[] stacks1 = {"010011", "010012", "010013", "010014", "010032", "010034", "010036", "010038",
                "010052", "010054", "010056", "010058", "010072", "010074", "010076", "010078", "010092",
                "010094", "010096", "010098", "010112", "010114", "010116", "010118", "010132", "010134",
                "010136", "010138", "010152", "010154", "010156", "010158", "010172", "010174", "010176",
                "010178", "010192", "010194", "010196", "010198", "010212", "010214", "010216", "010218",
                "010232", "010234", "010236", "010238", "010252", "010254", "010256", "010258", "010272",
                "010274", "010276", "010278", "010292", "010294", "010296", "010298"};

        // Also overwrites the AREA_BLOCK rows of the two 002 areas with AREA_TEMP_BLOCK. Even so,
        // stacks1[0..3] are still expected to read H at the end.
        changeAreaStatus(AREA_TEMP_BLOCK, areas1, stacks1);

        // 60 areas, 15 slots from 012 to 040 with 4 rows each. Slots 012 to 030 overlap areas1,
        // and slots 032 to 040 are new.
        final Iterable<String> areas2 = Arrays.asList("YARD.01ASC.2.012.1", "YARD.01ASC.4.012.1", "YARD.01ASC.6.012.1", "YARD.01ASC.8.012.1",
                "YARD.01ASC.2.014.1", "YARD.01ASC.4.014.1", "YARD.01ASC.6.014.1", "YARD.01ASC.8.014.1",
                "YARD.01ASC.2.016.1", "YARD.01ASC.4.016.1", "YARD.01ASC.6.016.1", "YARD.01ASC.8.016.1",
                "YARD.01ASC.2.018.1", "YARD.01ASC.4.018.1", "YARD.01ASC.6.018.1", "YARD.01ASC.8.018.1",
                "YARD.01ASC.2.020.1", "YARD.01ASC.4.020.1", "YARD.01ASC.6.020.1", "YARD.01ASC.8.020.1",
                "YARD.01ASC.2.022.1", "YARD.01ASC.4.022.1", "YARD.01ASC.6.022.1", "YARD.01ASC.8.022.1",
                "YARD.01ASC.2.024.1", "YARD.01ASC.4.024.1", "YARD.01ASC.6.024.1", "YARD.01ASC.8.024.1",
                "YARD.01ASC.2.026.1", "YARD.01ASC.4.026.1", "YARD.01ASC.6.026.1", "YARD.01ASC.8.026.1",
                "YARD.01ASC.2.028.1", "YARD.01ASC.4.028.1", "YARD.01ASC.6.028.1", "YARD.01ASC.8.028.1",
                "YARD.01ASC.2.030.1", "YARD.01ASC.4.030.1", "YARD.01ASC.6.030.1", "YARD.01ASC.8.030.1",
                "YARD.01ASC.2.032.1", "YARD.01ASC.4.032.1", "YARD.01ASC.6.032.1", "YARD.01ASC.8.032.1",
                "YARD.01ASC.2.034.1", "YARD.01ASC.4.034.1", "YARD.01ASC.6.034.1", "YARD.01ASC.8.034.1",
                "YARD.01ASC.2.036.1", "YARD.01ASC.4.036.1", "YARD.01ASC.6.036.1", "YARD.01ASC.8.036.1",
                "YARD.01ASC.2.038.1", "YARD.01ASC.4.038.1", "YARD.01ASC.6.038.1", "YARD.01ASC.8.038.1",
                "YARD.01ASC.2.040.1", "YARD.01ASC.4.040.1", "YARD.01ASC.6.040.1", "YARD.01ASC.8.040.1");

        // Stacks 010112 to 010298 also appear in stacks1, so their expected final value comes from
        // the unblock, not the temporary block.
        final String[] stacks2 = {"010112", "010114", "010116", "010118", "010132", "010134", "010136", "010138",
                "010152", "010154", "010156", "010158", "010172", "010174", "010176", "010178", "010192",
                "010194", "010196", "010198", "010212", "010214", "010216", "010218", "010232", "010234",
                "010236", "010238", "010252", "010254", "010256", "010258", "010272", "010274", "010276",
                "010278", "010292", "010294", "010296", "010298", "010312", "010314", "010316", "010318",
                "010332", "010334", "010336", "010338", "010352", "010354", "010356", "010358", "010372",
                "010374", "010376", "010378", "010392", "010394", "010396", "010398"};

        LOGGER.debug("blocking asc block 01ASC");
        changeAreaStatus(AREA_TEMP_BLOCK, areas2, stacks2);

        LOGGER.debug("unblocking asc block 01ASC");
        // Reuses the same expected stacks as the block call, so every stack in stacks2 has to emit
        // one more update event before the wait ends.
        changeAreaStatus(AREA_UNBLOCK, areas2, stacks2);

        LOGGER.debug("done blocking and unblocking asc block 01ASC");


        // fetchTestData goes through _hibernateApi, so a session at the test yard has to be open
        // until endHibernate.
        startHibernateAtYard1111();

        final Collection<StackStatus> result = fetchTestData();
        // Maps bin name to status characters. Sizing it to the result avoids rehashing.
        final Map<String,String> resultMap = new HashMap<>(result.size());
        for (final StackStatus stackStatus : result) {
            LOGGER.debug(stackStatus.getStackstatusBinName() + " = " + stackStatus.getStackstatusStatusChars());
            // HashMap.put returns the previous value for the key, so a non-null return means two
            // StackStatus records share a bin name.
            assertNull("duplicated stack status " + stackStatus.getStackstatusBinName(),
                                resultMap.put(stackStatus.getStackstatusBinName(), stackStatus.getStackstatusStatusChars()));
        }

        endHibernate();

        // stacks1[0..3] were seeded with H in setUp, and the AREA_BLOCK mapping expects them to
        // keep it.
        for (int i = 0; i < 4; i++) {
            final String stack = stacks1[i]; // these stacks should be permanently closed
            assertEquals("Stack Should Be Permanently Blocked " + stack, getExpectedN4StatusCharForAutoDbInput(AREA_BLOCK), resultMap.get(stack));
        }
        // Index 4 to 17 covers stacks 010032 to 010094. These appear only in stacks1, so the
        // temporary block from the first call is still expected.
        for (int i = 4 ; i < 18; i++) {
            final String stack = stacks1[i];
            assertEquals("Stack Should Be Blocked " + stack, getExpectedN4StatusCharForAutoDbInput(AREA_TEMP_BLOCK), resultMap.get(stack));
        }

        // The last call unblocked these, so each is expected to hold ten spaces.
        for (final String stack : stacks2) {
            assertEquals("Stack Should Be Unblocked " + stack, getExpectedN4StatusCharForAutoDbInput(AREA_UNBLOCK), resultMap.get(stack));
        }
    }

    @Override
    protected void setUp() throws Exception {
        // The base setUp runs first, so isEciInitialized and the Hibernate helpers are available
        // to the code below.
        super.setUp();

        LOGGER.setLevel(Level.DEBUG);

        _codeTimer.report("BEGIN test: " + getName());

        // Without ECI nothing is seeded and _autodbEciTestMethods stays unset.
        if (!isEciInitialized()) {
            return;
        }

        // A new helper is created on every setUp, even when the seeding below is skipped.
        _autodbEciTestMethods = new AutoDbEcsTestMethods();
        // The seeding runs only while _initialized is false on this instance.
        if (!_initialized) {

            startHibernateAtYard1111();
            // Stack statuses are purged before the ASC block is set up and the yard laid out, so
            // no records from earlier runs remain for the duplicate and value checks.
            ControlTestUtils.purgeAllStackStatusRecords();
            ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", "01LS", "01CL", "01A", false);
            ControlTestUtils.layoutYard();

            endHibernate();

            // Empties AREA_STATUS before the inserts, so each area has only one row for the later
            // UPDATE statements to hit.
            _autodbEciTestMethods.truncateDbEcsTables("AREA_STATUS");

            // Example: area YARD.01ASC.2.002.1 with AREA_BLOCK gives VALUES('YARD.01ASC.2.002.1',
            // '0'). The status is written as a quoted literal.
            final String insertSqlStatement = "INSERT INTO AREA_STATUS(AREA, STATUS) VALUES('%s', '%d')";

            // Only these two areas start as AREA_BLOCK. The 76 areas below start as AREA_UNBLOCK.
            final String[] blockedAreas = new String[]{"YARD.01ASC.2.002.1", "YARD.01ASC.4.002.1"};

            final String[] areas = new String[]{
                    "YARD.01ASC.2.004.1",
                    "YARD.01ASC.4.004.1",
                    "YARD.01ASC.6.004.1",
                    "YARD.01ASC.8.004.1",
                    "YARD.01ASC.2.006.1",
                    "YARD.01ASC.4.006.1",
                    "YARD.01ASC.6.006.1",
                    "YARD.01ASC.8.006.1",
                    "YARD.01ASC.2.008.1",
                    "YARD.01ASC.4.008.1",
                    "YARD.01ASC.6.008.1",
                    "YARD.01ASC.8.008.1",
                    "YARD.01ASC.2.010.1",
                    "YARD.01ASC.4.010.1",
                    "YARD.01ASC.6.010.1",
                    "YARD.01ASC.8.010.1",
                    "YARD.01ASC.2.012.1",
                    "YARD.01ASC.4.012.1",
                    "YARD.01ASC.6.012.1",
                    "YARD.01ASC.8.012.1",
                    "YARD.01ASC.2.014.1",
                    "YARD.01ASC.4.014.1",
                    "YARD.01ASC.6.014.1",
                    "YARD.01ASC.8.014.1",
                    "YARD.01ASC.2.016.1",
                    "YARD.01ASC.4.016.1",
                    "YARD.01ASC.6.016.1",
                    "YARD.01ASC.8.016.1",
                    "YARD.01ASC.2.018.1",
                    "YARD.01ASC.4.018.1",
                    "YARD.01ASC.6.018.1",
                    "YARD.01ASC.8.018.1",
                    "YARD.01ASC.2.020.1",
                    "YARD.01ASC.4.020.1",
                    "YARD.01ASC.6.020.1",
                    "YARD.01ASC.8.020.1",
                    "YARD.01ASC.2.022.1",
                    "YARD.01ASC.4.022.1",
                    "YARD.01ASC.6.022.1",
                    "YARD.01ASC.8.022.1",
                    "YARD.01ASC.2.024.1",
                    "YARD.01ASC.4.024.1",
                    "YARD.01ASC.6.024.1",
                    "YARD.01ASC.8.024.1",
                    "YARD.01ASC.2.026.1",
                    "YARD.01ASC.4.026.1",
                    "YARD.01ASC.6.026.1",
                    "YARD.01ASC.8.026.1",
                    "YARD.01ASC.2.028.1",
                    "YARD.01ASC.4.028.1",
                    "YARD.01ASC.6.028.1",
                    "YARD.01ASC.8.028.1",
                    "YARD.01ASC.2.030.1",
                    "YARD.01ASC.4.030.1",
                    "YARD.01ASC.6.030.1",
                    "YARD.01ASC.8.030.1",
                    "YARD.01ASC.2.032.1",
                    "YARD.01ASC.4.032.1",
                    "YARD.01ASC.6.032.1",
                    "YARD.01ASC.8.032.1",
                    "YARD.01ASC.2.034.1",
                    "YARD.01ASC.4.034.1",
                    "YARD.01ASC.6.034.1",
                    "YARD.01ASC.8.034.1",
                    "YARD.01ASC.2.036.1",
                    "YARD.01ASC.4.036.1",
                    "YARD.01ASC.6.036.1",
                    "YARD.01ASC.8.036.1",
                    "YARD.01ASC.2.038.1",
                    "YARD.01ASC.4.038.1",
                    "YARD.01ASC.6.038.1",
                    "YARD.01ASC.8.038.1",
                    "YARD.01ASC.2.040.1",
                    "YARD.01ASC.4.040.1",
                    "YARD.01ASC.6.040.1",
                    "YARD.01ASC.8.040.1"
            };

            //setting requested status.
            final EcsDbDatabaseHelper autodbDatabaseHelper = _autodbEciTestMethods.getDatabaseHelper();
            // 2 + 76 = 78 rows cover slots 002 to 040. This is every area that areas1 and areas2
            // later update.
            for (final String area : blockedAreas) {
                autodbDatabaseHelper.execute(String.format(insertSqlStatement, area, AREA_BLOCK ));
            }

            for (final String area : areas) {
                autodbDatabaseHelper.execute(String.format(insertSqlStatement, area, AREA_UNBLOCK ));
            }

            // mark the first stacks as permanently blocked
            startHibernateAtYard1111();
            final Yard yard = ContextHelper.getThreadYard();
            assertNotNull(yard);
            // The same four stacks as stacks1[0..3] in the test, which are expected to stay at H.
            final String[] stacks1 = new String[]{"010011", "010012", "010013", "010014"};
            for (final String stack : stacks1) {
                StackStatus stackStatus = StackStatus.findOrCreateStackStatus(stack, yard);
                // Ten characters, with the flag in the first position, matching the AREA_BLOCK
                // value of getExpectedN4StatusCharForAutoDbInput.
                stackStatus.setStackstatusStatusChars("H         ");
            }

            endHibernate();

            // Set only after every seeding step has returned, so an exception part way through
            // leaves the flag false.
            _initialized = true;
        }

        // Raised on every setUp, including runs that skip the seeding, so the generator and
        // processor log at debug level for each test.
        Logger.getLogger(AreaStatusEventGenerator.class).setLevel(Level.DEBUG);
        Logger.getLogger(AreaStatusEventBusProcessor.class).setLevel(Level.DEBUG);
    }

    @Override
    protected void tearDown() throws Exception {
        _codeTimer.report("END");
        super.tearDown();
    }

    /**
     * Maps an AREA_STATUS code to the ten-character StackStatus status string the test expects.
     * Codes 0, 1 and 2 give H plus nine spaces, ten spaces, and X plus nine spaces. Any other code
     * gives null, and an assertEquals against a stored value would then fail.
     */
    @Nullable
    private static String getExpectedN4StatusCharForAutoDbInput(final int inAutoDbStatus) {

        if (AREA_BLOCK == inAutoDbStatus) {
            return "H         ";
        } else if (AREA_UNBLOCK == inAutoDbStatus) {
            return "          ";
        } else if (AREA_TEMP_BLOCK == inAutoDbStatus) {
            return "X         ";
        }

        return null;
    }

    @NotNull
    private static MuleTestComponent getAreaStatusEventBusProcessorTestComponent() {
        // Looks up the event-bus test component by the bean id that a new
        // AreaStatusEventBusProcessor reports. changeAreaStatus arms this component with its
        // callback.
        return EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.EVENT_BUS, new AreaStatusEventBusProcessor().getAfterTestComponentBeanId());
    }

    @NotNull
    private Collection<StackStatus> fetchTestData() {

        final DomainQuery getTestStackStatusQuery = QueryUtils.createDomainQuery("StackStatus");
        // Queries every StackStatus in the session, not just the test stacks. checkNotNull turns a
        // null result into a NullPointerException instead of an empty collection.
        return (Collection<StackStatus>) Preconditions.checkNotNull(_hibernateApi.findEntitiesByDomainQuery(getTestStackStatusQuery));
    }

    /**
     * Callers pass inAreas rows that already exist in AREA_STATUS: an UPDATE that matches no row
     * changes nothing. inExpectedStackStatusUpdates lists the stack names whose update events must
     * arrive before the call returns.
     */
    private void changeAreaStatus(final int inStatus, @NotNull final Iterable<String> inAreas, @NotNull final String... inExpectedStackStatusUpdates) {

        // Completed by the callback once every expected stack has reported.
        final SimpleFuture<Void> testCompletedFuture = new SimpleFuture<Void>();

        final MuleTestComponent testComponent = getAreaStatusEventBusProcessorTestComponent();

        try {
            // The callback is attached before any UPDATE runs, so no event caused by these
            // statements is missed.
            testComponent.setActive(true);
            testComponent.setEventCallback(new StackStatusUpdatesWaiterCallback(testCompletedFuture, inExpectedStackStatusUpdates));

            // Example: inStatus 2 and area YARD.01ASC.2.012.1 give UPDATE AREA_STATUS SET STATUS=2
            // WHERE AREA='YARD.01ASC.2.012.1'.
            String updateSqlStatement = "UPDATE AREA_STATUS SET STATUS=%d WHERE AREA='%s'";

            final EcsDbDatabaseHelper autodbDatabaseHelper = _autodbEciTestMethods.getDatabaseHelper();

            for (final String area : inAreas) {
                autodbDatabaseHelper.execute(String.format(updateSqlStatement, inStatus , area));
            }

            // Waits at most TIMEOUT seconds, which is 30.
            testCompletedFuture.getValue(TIMEOUT, TimeUnit.SECONDS);
            // Adds a 100 ms pause after the wait, before the finally block detaches the callback
            // and deactivates the component.
            Thread.sleep(100L);

        } catch (InterruptedException inException) {
            // An interrupt while waiting or sleeping is only logged, and the method goes on to the
            // finally block.
            ExceptionUtils.traceIgnoredException(LOGGER, inException);
        } finally {
            // Cleared in finally, so a later call or test does not feed events into a stale
            // callback.
            testComponent.setEventCallback(null);
            testComponent.setActive(false);
        }
    }

    /**
     * Counts down the expected stack names as area-status events arrive on the event bus. It
     * completes the shared future when none are left.
     */
    private static class StackStatusUpdatesWaiterCallback implements EventCallback {
        private final Collection<String> _expectedStackStatusUpdates;
        private final SimpleFuture<Void> _testCompletedFuture;

        private StackStatusUpdatesWaiterCallback(@NotNull final SimpleFuture<Void> inStackStatusUpdatesCompleteFuture,
                                                 @NotNull final String... inExpectedStackStatusUpdates) {
            // Copied into a HashSet, so duplicate names in the argument count once and removal is
            // by value.
            _expectedStackStatusUpdates = new HashSet<String>(Arrays.asList(inExpectedStackStatusUpdates));
            _testCompletedFuture = inStackStatusUpdatesCompleteFuture;
        }

        public void eventReceived(@NotNull final MuleEventContext inContext, @NotNull final Object inComponent) {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("context(%s)", inContext));
            }

            final MuleMessage message = inContext.getMessage();
            // Every message that reaches this component must carry an IBusEvent. Any other payload
            // fails the assertion inside the callback.
            Assert.assertTrue(message.getPayload() instanceof IBusEvent);

            final IBusEvent event = (IBusEvent) message.getPayload();
            // Events of other types are ignored and leave the expected set unchanged.
            if (BusEventTypeEnum.ECI_AREA_STATUS_UPDATED.getKey().equals(event.getEventType())) {

                final String stackName = (String) event.getFieldValue(ArgoField.STACKSTATUS_BIN_NAME);
                LogUtils.forceLogAtInfo(LOGGER, "received event for stack: " + stackName);
                // remove returns false for a stack that was not expected or was already seen. That
                // is only logged and does not fail the test.
                if (!_expectedStackStatusUpdates.remove(stackName)) {
                    LOGGER.warn("unable to remove stackName: " + stackName);
                }

                // Checked after every matching event, so the future completes on the event that
                // removes the last name. An empty set also completes on the first matching event.
                if (_expectedStackStatusUpdates.isEmpty()) {
                    _testCompletedFuture.setValue(null);
                }
            }
        }
    }

    private static final Logger LOGGER = Logger.getLogger(AreaStatusEventBusProcessorMultiSaTestSuite.class);
    /**
     * Seconds to wait in changeAreaStatus for all expected update events.
     */
    private static final int TIMEOUT = 30;

    //Status are set to as per AREA_STATUS table
    private final static int AREA_BLOCK = 0;
    /**
     * Maps to ten spaces in getExpectedN4StatusCharForAutoDbInput.
     */
    private final static int AREA_UNBLOCK = 1;
    /**
     * Maps to X followed by nine spaces in getExpectedN4StatusCharForAutoDbInput.
     */
    private final static int AREA_TEMP_BLOCK = 2;

    /**
     * Guards the one-time seeding in setUp. It is set to true only after the seeding has finished.
     */
    private boolean _initialized;
    private AutoDbEcsTestMethods _autodbEciTestMethods;
    /**
     * Reports the BEGIN and END marks from setUp and tearDown at INFO level.
     */
    private final CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.INFO);
}
