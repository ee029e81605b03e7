/*
 * Checks that a row written to the ASC_STATUS table of the AutoDB database yields an
 * ECI_ASC_STATUS_UPDATED bus event carrying the expected equipment fields. Each test builds a
 * ValueObject, and one of two helpers empties the table, registers a queue for matching future
 * events, inserts one row from those values and waits for the event. assertTestPasses hands the
 * whole ValueObject and the event to checkValues, while executeQueryWithValues returns the event
 * so a test can inspect one field itself. setUp fills the position fields that both helpers read,
 * unless ECI is not initialized.
 */
package com.talbero.control.esb.autodb.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AscStatusTransformerSaTestSuite extends AutoDbTestCase {

    /**
     * The name goes to the base test case, and getName returns it later for timer lines and
     * failure messages.
     */
    public AscStatusTransformerSaTestSuite(@NotNull String inName) {
        super(inName);
    }

    /**
     * With an AUTOMATIC operational status, an ORANGE technical status is expected to map to
     * ONLINEREPAIR with auto dispatch suspended.
     */
    public void testAscStatusTransformerForAutoDbOrangeTechnicalStatus()
            throws BizViolation, AssertionCollectorException {

        // When AutoDB is disabled the test returns before any assertion, so it ends without a
        // failure.
        if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
            return;
        }

        // The same object is both the input row (short name, operational and technical status) and
        // the expectation set; the status enum, suspend flag and positions are only compared
        // against the event.
        ValueObject expectedValues = new ValueObject("");
        expectedValues.setFieldValue(ArgoField.CHE_SHORT_NAME, "ASC01");
        expectedValues.setFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, "ORANGE");
        expectedValues.setFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "AUTOMATIC");
        expectedValues.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.ONLINEREPAIR);
        expectedValues.setFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, Boolean.TRUE);
        // Both position values come from setUp parsing the fixed origin string, so they must match
        // what the transformer derives from the row's LOCATION column.
        expectedValues.setFieldValue(ArgoField.CHE_LAST_POSITION,  _testN4LocPosition.getPosName());
        expectedValues.setFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS, _testN4LocPosition);

        assertTestPasses(expectedValues);
    }

    /**
     * RED with OFFLINE is expected to give UNAVAIL; no suspend flag is put in the expectations
     * here.
     */
    public void testAscStatusTransformerForAutoDbRedTechnicalStatus()
            throws BizViolation, AssertionCollectorException {

        if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
            return;
        }

        ValueObject expectedValues = new ValueObject("");
        expectedValues.setFieldValue(ArgoField.CHE_SHORT_NAME, "ASC01");
        expectedValues.setFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, "RED");
        expectedValues.setFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "OFFLINE");
        expectedValues.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);
        expectedValues.setFieldValue(ArgoField.CHE_LAST_POSITION,  _testN4LocPosition.getPosName());
        expectedValues.setFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS, _testN4LocPosition);
        assertTestPasses(expectedValues);
    }

    /**
     * GREEN with AUTOMATIC is expected to give WORKING, with no suspend flag in the expectations.
     */
    public void testAscStatusTransformerForAutoDbGreenTechnicalStatus()
            throws BizViolation, AssertionCollectorException {

        if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
            return;
        }

        ValueObject expectedValues = new ValueObject("");
        expectedValues.setFieldValue(ArgoField.CHE_SHORT_NAME, "ASC01");
        expectedValues.setFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, "GREEN");
        expectedValues.setFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "AUTOMATIC");
        expectedValues.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING);
        expectedValues.setFieldValue(ArgoField.CHE_LAST_POSITION,  _testN4LocPosition.getPosName());
        expectedValues.setFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS, _testN4LocPosition);

        assertTestPasses(expectedValues);
    }

    /**
     * Expects the event for a GREEN/AUTOMATIC row to carry no suspend auto dispatch value at all.
     */
    public void testAscStatusNullSuspendAutoDispatchFlag() {
        if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
            return;
        }

        ValueObject valuesToInsert = new ValueObject("");
        valuesToInsert.setFieldValue(ArgoField.CHE_SHORT_NAME, "ASC01");
        valuesToInsert.setFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, "GREEN");
        valuesToInsert.setFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "AUTOMATIC");
        valuesToInsert.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING);
        // This FALSE never reaches the database, because the insert uses only the short name,
        // operational status and technical status.
        valuesToInsert.setFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, Boolean.FALSE);
        valuesToInsert.setFieldValue(ArgoField.CHE_LAST_POSITION,  _testN4LocPosition.getPosName());
        valuesToInsert.setFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS, _testN4LocPosition);

        // A null result means the wait timed out or was interrupted, and the assertion collector
        // has already recorded a failure.
        ValueSource event = executeQueryWithValues(valuesToInsert);
        assertNotNull("Event was unexpectedly null", event);
        Object suspendAutoDispatchValue = event.getFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH);
        // The check uses == null, so even a Boolean.FALSE value in the event fails the test.
        assertTrue("CheSuspendAutoDispatch field had a value ("+suspendAutoDispatchValue+") when none was expected", suspendAutoDispatchValue  == null);
    }

    /**
     * Sets the stored technical status of ASC01 to ORANGE, then inserts a YELLOW row and expects
     * the event's suspend auto dispatch flag to be FALSE.
     */
    public void testSuspendAutoDispatchFlag() {
        if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
            return;
        }

       // The lookup and update run in a session opened at yard 1111, and endHibernate closes it
       // before the row is inserted, so the change comes before the transformer handles the YELLOW
       // row.
       startHibernateAtYard1111();

        Che che = Che.findCheByShortName("ASC01", ContextHelper.getThreadYard());
        che.setCheAutoCheTechnicalStatus("ORANGE");

        endHibernate();

        ValueObject valuesToInsert = new ValueObject("");
        valuesToInsert.setFieldValue(ArgoField.CHE_SHORT_NAME, "ASC01");
        valuesToInsert.setFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, "YELLOW");
        valuesToInsert.setFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "AUTOMATIC");
        valuesToInsert.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING);
        valuesToInsert.setFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, Boolean.FALSE);
        valuesToInsert.setFieldValue(ArgoField.CHE_LAST_POSITION,  _testN4LocPosition.getPosName());
        valuesToInsert.setFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS, _testN4LocPosition);

        ValueSource event = executeQueryWithValues(valuesToInsert);
        assertNotNull("Event was unexpectedly null", event);
        Object suspendAutoDispatchValue = event.getFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH);
        assertEquals(suspendAutoDispatchValue, Boolean.FALSE);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // The timer line marks the start of each test before any early return.
        _codeTimer.report("BEGIN test: " + getName());

        // If ECI is not initialized the reset is skipped, and the position fields keep whatever
        // values they already had.
        if (!isEciInitialized()) {
            return;
        }

        resetTestData();
    }

    @Override
    protected void tearDown() throws Exception {
        // The end marker is logged before the base class tears down.
        _codeTimer.report("END test: " + getName());
        super.tearDown();
    }

    /**
     * Resets the load test data and the test position.
     */
    private void resetTestData() throws BizViolation {
        // The load data reset and the position parse share one session opened with the ECI user
        // context and closed before the assertion.
        startHibernateWithUser(getEciUserContext());

        _loadData.reset();

        // The raw string is kept for the LOCATION column, and the parsed LocPosition is the form
        // expected back in the event.
        _testAutoDbPosition = TESTVALUE_AUTODB_POS_ORIGIN;
         _testN4LocPosition = TransformersHelper.createLocPositionFromLocString(_testAutoDbPosition);

        endHibernate();

        // A null parse result makes setUp fail, so no test runs with a missing expected position.
        assertNotNull(_testN4LocPosition);
    }

    /**
     * Pushes the Database with data described by the input ValueHolder and checks
     * if the event is equal to the expected values esstablished by data described
     * by inExpectedValues
     *
     * @param inExpectedValues the values to insert and to expect in the event
     */
    private void assertTestPasses(@NotNull ValueHolder inExpectedValues) {

        final AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();

        // Emptying the table first leaves only the row inserted next as a source of status
        // changes.
        autodbEciTestMethods.truncateDbEcsTables("ASC_STATUS");

        // The queue is registered before the insert, so an event produced right after the insert
        // is caught; only events whose type name matches ECI_ASC_STATUS_UPDATED are queued.
        final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
                new BusEventMatcher(BusEventTypeEnum.ECI_ASC_STATUS_UPDATED.getName()));

        // String.format fills each quoted placeholder; for the RED test the row becomes
        // ('ASC01','IDLE','OFFLINE','RED','YARD.01ASC.1.014.1'), and a missing field is written as
        // the text null.
        String insertSqlStatment = "INSERT INTO ASC_STATUS " +
                " (CHE_ID, WORK_STATUS, OPERATIONAL_STATUS, TECHNICAL_STATUS, LOCATION) " +
                " VALUES ('%s','%s','%s','%s','%s')";

        autodbEciTestMethods.getDatabaseHelper().execute(
                String.format(insertSqlStatment,  inExpectedValues.getFieldValue(ArgoField.CHE_SHORT_NAME),
                        "IDLE",
                        inExpectedValues.getFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS),
                        inExpectedValues.getFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS),
                        _testAutoDbPosition)
        );

        // Marks the start of the wait so the next timer line shows how long the event took.
        _codeTimer.reportInterval("start wait for event", true);

        IBusEvent actualValues;
        try {
            // Blocks for at most MAX_TEST_WAIT_TIME_SEC and returns null on timeout.
            actualValues = busEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException interruptedException) {
            // The interrupt flag is restored, a failure is recorded and the method returns without
            // comparing anything.
            Thread.currentThread().interrupt();
            ExceptionUtils.traceIgnoredException(LOGGER, interruptedException);
            _assertionCollector.fail(String.format("wait for event bus message interrupted in test(%s)", getName()));
            return;
        }

        _codeTimer.report(String.format("checking event(%s)", actualValues));

        if (actualValues == null) {
            // Failures go to the assertion collector rather than being thrown straight away.
            _assertionCollector.fail("target event not received within allowed time frame");
        } else {
            checkValues(inExpectedValues, actualValues);
        }

    }

    /**
     * Pushes the Database with data described by the input ValueSource and returns
     * the event that is received.
     *
     * @param inValuesToInsert the values to insert
     * @return the received event, or null if none arrived in time
     */
    @Nullable
    private ValueSource executeQueryWithValues(
            @NotNull ValueSource inValuesToInsert) {

        final AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();

        // Follows the same truncate, register, insert and wait steps as assertTestPasses but
        // leaves checking to the caller.
        autodbEciTestMethods.truncateDbEcsTables("ASC_STATUS");

        final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
                new BusEventMatcher(BusEventTypeEnum.ECI_ASC_STATUS_UPDATED.getName()));

        String insertSqlStatment = "INSERT INTO ASC_STATUS " +
                " (CHE_ID, WORK_STATUS, OPERATIONAL_STATUS, TECHNICAL_STATUS, LOCATION) " +
                " VALUES ('%s','%s','%s','%s','%s')";

        autodbEciTestMethods.getDatabaseHelper().execute(
                String.format(insertSqlStatment,  inValuesToInsert.getFieldValue(ArgoField.CHE_SHORT_NAME),
                        "IDLE",
                        inValuesToInsert.getFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS),
                        inValuesToInsert.getFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS),
                        _testAutoDbPosition)
        );

        _codeTimer.reportInterval("start wait for event", true);

        // Starting at null lets an interrupted wait fall through to the null check below, so an
        // interrupt records two failures and the method returns null.
        IBusEvent actualValues = null;
        try {
            actualValues = busEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            ExceptionUtils.traceIgnoredException(LOGGER, interruptedException);
            _assertionCollector.fail(String.format("wait for event bus message interrupted in test(%s)", getName()));
        }

        _codeTimer.report(String.format("checking event(%s)", actualValues));

        if (actualValues == null) {
            _assertionCollector.fail("target event not received within allowed time frame");
        }

        // The caller receives null on timeout or interrupt.
        return actualValues;
    }

    /**
     * Logs through the static LOGGER, which is ready before any instance field is set.
     */
    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
    /**
     * One shared load data set, reset at the start of every test.
     */
    private final BasicVesselLoadJobTestData _loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    /**
     * Both position fields are set in resetTestData: the string is written to the database and the
     * LocPosition is compared against the event.
     */
    private String _testAutoDbPosition;
    private LocPosition _testN4LocPosition;

    /**
     * Upper bound in seconds for each wait on the event queue.
     */
    private static final int MAX_TEST_WAIT_TIME_SEC = 120;
    private static final Logger LOGGER = Logger.getLogger(AscStatusTransformerSaTestSuite.class);
    /**
     * Origin position written to the LOCATION column of every inserted row.
     */
    private static final String TESTVALUE_AUTODB_POS_ORIGIN = "YARD.01ASC.1.014.1";
}
