/*
 * Drives the AutoDB area-status integration end to end. setUp seeds the AUTODB AREA_STATUS table
 * and the yard's StackStatus rows, but only while the static flag is still false. The test then
 * rewrites STATUS values with SQL and waits until the event-bus processor has reported an
 * ECI_AREA_STATUS_UPDATED event for every expected stack name. changeAreaStatus arms a Mule test
 * component with a StackStatusUpdatesWaiterCallback that removes each reported name from a set and
 * completes a SimpleFuture when the set is empty, which releases the waiting test thread. After
 * three status changes the test reads all StackStatus records in a Hibernate session and compares
 * their status characters with the strings from getExpectedN4StatusCharForAutoDbInput.
 */
package com.talbero.control.integration.autodb.eci;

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
import com.talbero.control.eventbus.processors.AreaStatusEventBusProcessor;
import com.talbero.control.integration.autodb.AutoDbTestCase;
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

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * Unit tests to verify that a {@link com.talbero.control.eventbus.processors.AreaStatusEventBusProcessor}
 * correctly updates {@link com.talbero.argo.business.xps.model.StackStatus} records for one or
 * more areas defined in {@code AUTODB}.
 *
 * @see com.talbero.control.eventbus.processors.AreaStatusEventBusProcessor
 */
public class AreaStatusEventBusProcessorMultiSaTestSuite extends AutoDbTestCase {

    private static final Logger LOGGER = Logger.getLogger(AreaStatusEventBusProcessorMultiSaTestSuite.class);

    /**
     * Upper bound, in seconds, that changeAreaStatus waits for all expected stack updates to be
     * reported.
     */
    private static final int MAX_TEST_WAIT_TIME_SEC = 20;

    /**
     * Values written to the AUTODB AREA_STATUS.STATUS column: setUp inserts 0 and 1, and
     * changeAreaStatus writes these constants through its UPDATE.
     * getExpectedN4StatusCharForAutoDbInput maps each one to the status string expected on a
     * stack.
     */
    private static final int AREA_BLOCK = 0;
    private static final int AREA_UNBLOCK = 1;
    private static final int AREA_TEMP_BLOCK = 2;

    /**
     * Static, so it outlives the per-method test instances; once true, later setUp calls reuse the
     * tables and StackStatus rows that an earlier call built.
     */
    private static boolean _testEnvInitialized;

    /**
     * Built in setUp only after the ECI check passes; it supplies the AUTODB database helper used
     * for every insert and update.
     */
    private AutoDbEcsTestMethods _autodbEciTestMethods;
    /**
     * Logs timing at INFO for the BEGIN and END reports in setUp and tearDown.
     */
    private final CodeTimer _codeTimer;

    public AreaStatusEventBusProcessorMultiSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
        _codeTimer = new CodeTimer(LOGGER, Level.INFO);
    }


    /**
     * Runs three status changes in order: temp-block the first area set, temp-block the second,
     * overlapping set, then unblock the second set. It then checks that pre-blocked stacks kept
     * "H", stacks only in the first set are "X", and every stack in the second set is blank.
     */
    public void testBlockAndUnblockAreaStatusForStowageBlock() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        LOGGER.debug("blocking asc block 01ASC");
        // 58 areas: the two bay-002 areas that setUp inserted with status 0, plus the four rows of
        // bays 004 through 030.
        Iterable<String> areas1 = Arrays.asList(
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
                "YARD.01ASC.8.030.1"
        );


        // 60 stack names the waiter expects events for. Indices 0 to 3 are the stacks setUp
        // pre-set to "H", and indices 20 onward equal the first 40 entries of stacks2.
        String[] stacks1 = new String[]{
                "010011",
                "010012",
                "010013",
                "010014",
                "010032",
                "010034",
                "010036",
                "010038",
                "010052",
                "010054",
                "010056",
                "010058",
                "010072",
                "010074",
                "010076",
                "010078",
                "010092",
                "010094",
                "010096",
                "010098",
                "010112",
                "010114",
                "010116",
                "010118",
                "010132",
                "010134",
                "010136",
                "010138",
                "010152",
                "010154",
                "010156",
                "010158",
                "010172",
                "010174",
                "010176",
                "010178",
                "010192",
                "010194",
                "010196",
                "010198",
                "010212",
                "010214",
                "010216",
                "010218",
                "010232",
                "010234",
                "010236",
                "010238",
                "010252",
                "010254",
                "010256",
                "010258",
                "010272",
                "010274",
                "010276",
                "010278",
                "010292",
                "010294",
                "010296",
                "010298"
        };


        // Waits until an update event has been seen for every name in stacks1 before the next
        // change is issued.
        changeAreaStatus(AREA_TEMP_BLOCK, areas1, stacks1);

        // 60 areas covering bays 012 through 040; bays 012 to 030 overlap areas1, so those areas
        // are changed again.
        Iterable<String> areas2 = Arrays.asList(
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
        );

        // 60 stack names, 010112 through 010398; none of the four pre-blocked stacks are included.
        String[] stacks2 = new String[]{
                "010112",
                "010114",
                "010116",
                "010118",
                "010132",
                "010134",
                "010136",
                "010138",
                "010152",
                "010154",
                "010156",
                "010158",
                "010172",
                "010174",
                "010176",
                "010178",
                "010192",
                "010194",
                "010196",
                "010198",
                "010212",
                "010214",
                "010216",
                "010218",
                "010232",
                "010234",
                "010236",
                "010238",
                "010252",
                "010254",
                "010256",
                "010258",
                "010272",
                "010274",
                "010276",
                "010278",
                "010292",
                "010294",
                "010296",
                "010298",
                "010312",
                "010314",
                "010316",
                "010318",
                "010332",
                "010334",
                "010336",
                "010338",
                "010352",
                "010354",
                "010356",
                "010358",
                "010372",
                "010374",
                "010376",
                "010378",
                "010392",
                "010394",
                "010396",
                "010398"
        };

        LOGGER.debug("blocking asc block 01ASC");
        // Re-marking areas that are already temp-blocked still has to produce an event for each of
        // the 60 stacks, or the wait runs to its timeout.
        changeAreaStatus(AREA_TEMP_BLOCK, areas2, stacks2);

        LOGGER.debug("unblocking asc block 01ASC");
        // Returns the second set to status 1, so every stack in stacks2, including those shared
        // with stacks1, is expected to end blank.
        changeAreaStatus(AREA_UNBLOCK, areas2, stacks2);

        LOGGER.debug("done blocking and unblocking asc block 01ASC");

        // fetchTestData queries through _hibernateApi, so it runs between this start and the
        // endHibernate below.
        startHibernateAtYard1111();

        Collection<StackStatus> result = fetchTestData();
        // Maps bin name to status characters. put returns the previous value, so the assertNull
        // fails as soon as two StackStatus records share a bin name.
        Map<String, String> resultMap = new HashMap<String, String>(result.size());
        for (StackStatus stackStatus : result) {
            LOGGER.debug(stackStatus.getStackstatusBinName() + " = " + stackStatus.getStackstatusStatusChars());
            assertNull("duplicated stack status " + stackStatus.getStackstatusBinName(),
                       resultMap.put(stackStatus.getStackstatusBinName(),
                                     stackStatus.getStackstatusStatusChars()));
        }

        // Only plain strings are kept in resultMap, so the asserts below run after the session is
        // closed.
        endHibernate();

        // verify:
        // 1. the stacks belonging to permanently blocked areas before test start are unaffected i.e.
        //    still in their original state of "H         "
        for (int i = 0; i < 4; i++) {
            // stacks1[0..3] are 010011 to 010014, which setUp created with "H         ".
            String stack = stacks1[i];
            assertEquals("Stack Should Be Permanently Blocked " + stack,
                         getExpectedN4StatusCharForAutoDbInput(AREA_BLOCK),
                         resultMap.get(stack));
        }

        // 2. the following stacks should be temp-blocked
        for (int i = 4; i < 18; i++) {
            // Indices 4 to 17 cover 010032 through 010094, which appear in stacks1 but not in
            // stacks2, so they keep the temp-block "X         ".
            String stack = stacks1[i];
            assertEquals("Stack Should Be Blocked " + stack,
                         getExpectedN4StatusCharForAutoDbInput(AREA_TEMP_BLOCK),
                         resultMap.get(stack));
        }

        // 3. every stack of the second set should be unblocked
        for (String stack : stacks2) {
            // A stack that was never updated is missing from resultMap, so get returns null and
            // the assert fails.
            assertEquals("Stack Should Be Unblocked " + stack,
                         getExpectedN4StatusCharForAutoDbInput(AREA_UNBLOCK),
                         resultMap.get(stack));
        }
    }

    @Override
    protected void setUp() throws Exception {
        // The base class setup runs first; isEciInitialized and startHibernateAtYard1111 below
        // come from it.
        super.setUp();

        LOGGER.setLevel(Level.DEBUG);
        // Raises this class's logger to DEBUG for every test, so the debug lines in the test and
        // the callback are written.
        _codeTimer.report("BEGIN test: " + getName());

        // Without ECI, setUp stops here, leaving _autodbEciTestMethods null and the shared
        // environment unbuilt; the flag stays false, so a later setUp can still build it.
        if (!isEciInitialized()) {
            return;
        }


        _autodbEciTestMethods = new AutoDbEcsTestMethods();
        // only initialize test env once
        if (!_testEnvInitialized) {
            // Purge, block setup and yard layout run inside one Hibernate session that ends before
            // the AUTODB tables are touched.
            startHibernateAtYard1111();


            // Removes every StackStatus record so that fetchTestData later returns only rows this
            // suite creates or the processor writes.
            ControlTestUtils.purgeAllStackStatusRecords();

            // initialize test env
            ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", "01LS", "01CL", "01A", false);
            // Lays the yard out after the ASC block and its equipment are defined, so the area
            // names used below have stacks to map to.
            ControlTestUtils.layoutYard();

            endHibernate();

            // Clears AREA_STATUS so that the inserts below define the full AUTODB state the
            // processor starts from.
            _autodbEciTestMethods.truncateDbEcsTables("AREA_STATUS");

            // STATUS is formatted with %d but placed inside quotes, so each value is sent as a
            // quoted literal such as '0'.
            final String insertSqlStatement = "INSERT INTO AREA_STATUS(AREA, STATUS) VALUES('%s', '%d')";
            // Inserted with status 0, AREA_BLOCK; the test never updates these two areas directly,
            // though areas1 includes them.
            String[] blockedAreas = new String[]{
                    "YARD.01ASC.2.002.1",
                    "YARD.01ASC.4.002.1",
            };

            // 76 areas, four rows for each even bay from 004 to 040, inserted with status 1 so
            // every area the test later updates already has a row.
            String[] areas = new String[]{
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


            // initialize blocked areas
            EcsDbDatabaseHelper autodbDatabaseHelper = _autodbEciTestMethods.getDatabaseHelper();
            // Each area is inserted with its own execute call; the test's UPDATE statements match
            // only areas that already have a row.
            for (String area : blockedAreas) {
                autodbDatabaseHelper.execute(String.format(insertSqlStatement, area, 0));
            }

            // initialize "unblocked"/no status areas
            for (String area : areas) {
                autodbDatabaseHelper.execute(String.format(insertSqlStatement, area, 1));
            }


            // A second session is opened because StackStatus records are created through the
            // thread's yard.
            startHibernateAtYard1111();

            // create stackstatus records for blocked areas
            Yard yard = ContextHelper.getThreadYard();
            // findOrCreateStackStatus below needs a yard, so a missing thread yard fails here
            // rather than later.
            assertNotNull(yard);

            // The stacks expected to stay permanently blocked; they are the same names as
            // stacks1[0..3] in the test.
            String[] stacks1 = new String[]{
                    "010011",
                    "010012",
                    "010013",
                    "010014",
            };

            for (String stack : stacks1) {
                // Finds or creates the record for this bin and sets the 10-character "H" string,
                // matching getExpectedN4StatusCharForAutoDbInput(AREA_BLOCK).
                StackStatus stackStatus = StackStatus.findOrCreateStackStatus(stack, yard);
                stackStatus.setStackstatusStatusChars("H         ");
            }

            endHibernate();

            // Set only after every step above has completed, so an exception part way leaves the
            // flag false and the next setUp starts again.
            _testEnvInitialized = true;
        }

        // Reapplied in each setUp, including after a skipped initialization, so the generator's
        // and processor's debug output is logged during every test.
        Logger.getLogger(AreaStatusEventGenerator.class).setLevel(Level.DEBUG);
        Logger.getLogger(AreaStatusEventBusProcessor.class).setLevel(Level.DEBUG);
    }


    @Override
    protected void tearDown() throws Exception {
        // The END report is logged before the base class tear-down runs.
        _codeTimer.report("END");

        super.tearDown();
    }

    /**
     * Maps an AUTODB status value to the 10-character status string expected on a StackStatus: 0
     * gives "H" followed by nine spaces, 1 gives ten spaces, and 2 gives "X" followed by nine
     * spaces. Any other value returns null, which an assertEquals then compares against the stored
     * string.
     */
    @SuppressWarnings({"ConstantConditions"})
    @Nullable
    private static String getExpectedN4StatusCharForAutoDbInput(int inAutoDbStatus) {
        if (AREA_BLOCK == inAutoDbStatus) {
            return "H         ";
        }
        if (AREA_UNBLOCK == inAutoDbStatus) {
            return "          ";
        }
        if (AREA_TEMP_BLOCK == inAutoDbStatus) {
            return "X         ";
        }
        return null;
    }

    /**
     * Looks up the event-bus test component whose bean id comes from a freshly constructed
     * processor's getAfterTestComponentBeanId; changeAreaStatus arms and disarms it around each
     * batch of updates.
     */
    @NotNull
    private static MuleTestComponent getAreaStatusEventBusProcessorTestComponent() {
        return EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.EVENT_BUS,
                                             new AreaStatusEventBusProcessor().getAfterTestComponentBeanId());
    }

    /**
     * Loads all StackStatus entities with an unfiltered domain query; a null result fails through
     * checkNotNull instead of returning an empty collection.
     */
    @NotNull
    private Collection<StackStatus> fetchTestData() {
        DomainQuery getTestStackStatusQuery =
                QueryUtils.createDomainQuery("StackStatus");
        return Preconditions.checkNotNull(_hibernateApi.findEntitiesByDomainQuery(getTestStackStatusQuery));
    }

    /**
     * Sets STATUS to inStatus for each area, then blocks until the processor has reported every
     * stack in inExpectedStackStatusUpdates or the wait limit passes. Each stack name is counted
     * once, since the callback keeps them in a set.
     */
    private void changeAreaStatus(
            int inStatus, @NotNull final Iterable<String> inAreas, @NotNull String... inExpectedStackStatusUpdates) {
        // Completed by the callback on the event thread; the test thread waits on it below.
        SimpleFuture<Void> testCompletedFuture = new SimpleFuture<Void>();
        MuleTestComponent testComponent = getAreaStatusEventBusProcessorTestComponent();
        try {
            // The component is activated and the callback attached before any SQL runs, so events
            // produced by the first update are not missed.
            testComponent.setActive(true);
            testComponent.setEventCallback(new StackStatusUpdatesWaiterCallback(testCompletedFuture, inExpectedStackStatusUpdates));
            // The area name is formatted into the statement text, so the area strings here must
            // not contain quotes.
            String updateSqlStatement = "UPDATE AREA_STATUS SET STATUS=%d WHERE AREA='%s'";
            EcsDbDatabaseHelper autodbDatabaseHelper = _autodbEciTestMethods.getDatabaseHelper();
            // One UPDATE per area; areas without a row in AREA_STATUS match nothing.
            for (String area : inAreas) {
                autodbDatabaseHelper.execute(String.format(updateSqlStatement, inStatus, area));
            }
            // Waits at most MAX_TEST_WAIT_TIME_SEC seconds, up to 20, for the callback to empty
            // its expected set.
            testCompletedFuture.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
            // short extra pause after the expected updates have arrived
            Thread.sleep(100);
        } catch (InterruptedException ie) {
            // An interrupt is logged and ignored, and the test goes on to its next step and
            // assertions.
            ExceptionUtils.traceIgnoredException(LOGGER, ie);
        } finally {
            // Runs even when the wait fails, so later events cannot reach this callback or
            // complete a future that is no longer waited on.
            testComponent.setEventCallback(null);
            testComponent.setActive(false);
        }
    }

    /**
     * Counts down expected stack names as update events arrive and completes the shared future
     * once none remain.
     */
    private static class StackStatusUpdatesWaiterCallback implements EventCallback {

        /**
         * Mutable set that starts with one entry per distinct expected name; duplicates in the
         * input collapse, so each name needs only one event.
         */
        private final Collection<String> _expectedStackStatusUpdates;
        private final SimpleFuture<Void> _testCompletedFuture;

        private StackStatusUpdatesWaiterCallback(
                @NotNull SimpleFuture<Void> inStackStatusUpdatesCompleteFuture,
                @NotNull String... inExpectedStackStatusUpdates) {
            // Copies the varargs into its own set, so removals here do not affect the caller's
            // array.
            _expectedStackStatusUpdates = new HashSet<String>(Arrays.asList(inExpectedStackStatusUpdates));
            _testCompletedFuture = inStackStatusUpdatesCompleteFuture;
        }

        /**
         * Invoked for each message the test component receives, including events of other types.
         * Only area-status update events change the set; every other event is ignored apart from
         * the debug log.
         */
        public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("context(%s)", inContext));
            }
            final MuleMessage message = inContext.getMessage();
            // A payload that is not an IBusEvent raises an assertion error on the event thread,
            // before the cast below.
            TestCase.assertTrue(message.getPayload() instanceof IBusEvent);
            IBusEvent event = (IBusEvent)message.getPayload();
            // Compares the enum's key with the event's type, so only ECI_AREA_STATUS_UPDATED
            // events count toward completion.
            if (BusEventTypeEnum.ECI_AREA_STATUS_UPDATED.getKey().equals(event.getEventType())) {
                // The bin name read here is the same value the test later reads through
                // getStackstatusBinName.
                String stackName = (String)event.getFieldValue(ArgoField.STACKSTATUS_BIN_NAME);
                LogUtils.forceLogAtInfo(LOGGER, "received event for stack: " + stackName);
                // Names not in the set, or already removed by an earlier event, only log a warning
                // and leave the count unchanged.
                if (!_expectedStackStatusUpdates.remove(stackName)) {
                    LOGGER.warn("unable to remove stackName: " + stackName);
                }
                // Checked after every matching event; once the set is empty, any further matching
                // event sets the future again.
                if (_expectedStackStatusUpdates.isEmpty()) {
                    _testCompletedFuture.setValue(null);
                }
            }
        }
    }
}
