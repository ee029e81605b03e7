/*
 * Integration tests for how AutoDB ASC status rows are turned into che status updates on the event
 * bus. Most tests build a ValueObject holding both the values to write into the external
 * ASC_STATUS table and the che fields they expect back. assertTestPasses and
 * executeQueryWithValues then empty that table, subscribe to ECI_ASC_STATUS_UPDATED, insert one
 * row and wait for the matching event. setUp must run first: it fills the shared load data and the
 * test position that every insert writes into the LOCATION column. testGetCheStatusForRtg instead
 * calls TransformersHelper.getCheStatus directly, with no database or bus.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.integration.autodb.AutoDbTestCase;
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

/**
 * Each test gets its own instance; only _loadData is static and shared between tests.
 */
public class AscStatusTransformerSaTestSuite extends AutoDbTestCase {

    public AscStatusTransformerSaTestSuite(@NotNull final String inName) {
        super(inName);
    }
    
    public void testAscStatusTransformerForAutoDbOrangeTechnicalStatus() throws BizViolation, AssertionCollectorException {//To test orange technical status from AutoDB
        failIfNoAutoDbOrTeamsEci();

        // Only the short name, operational status and technical status are written to ASC_STATUS;
        // the remaining entries are the outcomes checked against the event.
        final ValueObject expectedValues = new ValueObject("");
        expectedValues.setFieldValue(ArgoField.CHE_SHORT_NAME, "ASC01");
        expectedValues.setFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, "ORANGE");
        expectedValues.setFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "AUTOMATIC");
        // An ORANGE technical status with AUTOMATIC operation is expected to map to ONLINEREPAIR
        // with automatic dispatch suspended.
        expectedValues.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.ONLINEREPAIR);
        expectedValues.setFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, Boolean.TRUE);
        expectedValues.setFieldValue(ArgoField.CHE_LAST_POSITION, _testN4LocPosition.getPosName());
        expectedValues.setFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS, _testN4LocPosition);


        //Assert that the states got updated in the Che
        assertTestPasses(expectedValues);
    }
    public void testGetCheStatusForRtg(){
        // Pure mapping check that needs no AutoDB connection: a RED technical status gives UNAVAIL
        // whatever the operational and work status.
        CheStatusEnum expectedCheStatus = TransformersHelper.getCheStatus(CheKindEnum.RTG, "RED", "AUTOMATIC", "SUSPENDED");
        assertEquals("Che status values are not equal", CheStatusEnum.UNAVAIL, expectedCheStatus);

        // Same RED technical status with other operational and work values, showing that they do
        // not change the UNAVAIL result.
        expectedCheStatus = TransformersHelper.getCheStatus(CheKindEnum.RTG, "RED", "MAINTENANCE_MODE", "JOB_EXECUTION");
        assertEquals("Che status values are not equal", CheStatusEnum.UNAVAIL, expectedCheStatus);
    }
    public void testAscStatusTransformerForAutoDbRedTechnicalStatus() throws BizViolation, AssertionCollectorException {//To test red technical status from AutoDB
        failIfNoAutoDbOrTeamsEci();

        final ValueObject expectedValues = new ValueObject("");
        expectedValues.setFieldValue(ArgoField.CHE_SHORT_NAME, "ASC01");
        expectedValues.setFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, "RED");
        expectedValues.setFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "OFFLINE");
        // RED with OFFLINE is expected to give UNAVAIL; no suspend flag is listed, so none is set
        // as an expectation here.
        expectedValues.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL);
        expectedValues.setFieldValue(ArgoField.CHE_LAST_POSITION, _testN4LocPosition.getPosName());
        expectedValues.setFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS, _testN4LocPosition);

        //Assert that the states got updated in the Che
        assertTestPasses(expectedValues);
    }
    public void testAscStatusTransformerForAutoDbGreenTechnicalStatus() throws BizViolation, AssertionCollectorException {//To test green technical status from AutoDB
        failIfNoAutoDbOrTeamsEci();

        final ValueObject expectedValues = new ValueObject("");
        expectedValues.setFieldValue(ArgoField.CHE_SHORT_NAME, "ASC01");
        expectedValues.setFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, "GREEN");
        expectedValues.setFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "AUTOMATIC");
        expectedValues.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING);
        expectedValues.setFieldValue(ArgoField.CHE_LAST_POSITION, _testN4LocPosition.getPosName());
        expectedValues.setFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS, _testN4LocPosition);

        //Assert that the states got updated in the Che
        assertTestPasses(expectedValues);
    }
    public void testAscStatusNullSuspendAutoDispatchFlag(){//To test green technical status from AutoDB
        failIfNoAutoDbOrTeamsEci();

        final ValueObject valuesToInsert =  new ValueObject("");
        valuesToInsert.setFieldValue(ArgoField.CHE_SHORT_NAME, "ASC01");
        valuesToInsert.setFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, "GREEN");
        valuesToInsert.setFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "AUTOMATIC");
        valuesToInsert.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING);
        // This FALSE is never written to the table, because the insert has no column for it, so
        // the event is expected to carry no suspend value at all.
        valuesToInsert.setFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, Boolean.FALSE);
        valuesToInsert.setFieldValue(ArgoField.CHE_LAST_POSITION, _testN4LocPosition.getPosName());
        valuesToInsert.setFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS, _testN4LocPosition);

        //Assert that the states got updated correctly and a message is returned
        ValueSource event = executeQueryWithValues(valuesToInsert);
        //Assert that the event is not null and that SUST_AUTO-DISPATCH is also null
        assertNotNull("Event was unexpectedly null", event);
        // Read straight from the returned event rather than through checkValues, so that a missing
        // value can be asserted.
        final Object suspendAutoDispatchValue = event.getFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH);
        assertTrue("CheSuspendAutoDispatch field had a value (" + suspendAutoDispatchValue + ") when none was expected",
                suspendAutoDispatchValue == null);

    }
    public void testSuspendAutoDispatchFlag(){//To test yellow technical status from AutoDB
        failIfNoAutoDbOrTeamsEci();
        // Opens a session for the yard so the che can be loaded and changed before the status row
        // is inserted.
        startHibernateAtYard1111();
        Che che = Che.findCheByShortName("ASC01", ContextHelper.getThreadYard());
        // Stores ORANGE as the che's current technical status, so the YELLOW row inserted below
        // arrives as a change away from ORANGE.
        che.setCheAutoCheTechnicalStatus("ORANGE");
        endHibernate();
        final ValueObject valuesToInsert =  new ValueObject("");
        valuesToInsert.setFieldValue(ArgoField.CHE_SHORT_NAME, "ASC01");
        valuesToInsert.setFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, "YELLOW");
        valuesToInsert.setFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "AUTOMATIC");
        valuesToInsert.setFieldValue(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING);
        valuesToInsert.setFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH, Boolean.FALSE);
        valuesToInsert.setFieldValue(ArgoField.CHE_LAST_POSITION, _testN4LocPosition.getPosName());
        valuesToInsert.setFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS, _testN4LocPosition);

        //Assert that the states got updated correctly and a message is returned
        ValueSource event = executeQueryWithValues(valuesToInsert);
        //Assert that the event is not null and that SUST_AUTO-DISPATCH is False
        assertNotNull("Event was unexpectedly null", event);
        final Object suspendAutoDispatchValue = event.getFieldValue(ArgoField.CHE_SUSPEND_AUTO_DISPATCH);
        // After leaving ORANGE for YELLOW, the event must carry an explicit FALSE, not null as in
        // the test above.
        assertEquals(suspendAutoDispatchValue, Boolean.FALSE);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // Logged before the ECI check, so tests that skip setup still mark where they begin in the
        // timer log.
        _codeTimer.report("BEGIN test: " + getName());

        //skip test if autoDB profile NOT specified
        if (!isEciInitialized()) {
            // Without an initialized ECI, the position fields stay null, and any test that reads
            // _testN4LocPosition would fail with a null pointer.
            return;
        }

        resetTestData();
    }

    @Override
    protected void tearDown() throws Exception {
        // Reported before super.tearDown so the timer line comes ahead of the base class cleanup.
        _codeTimer.report("END test: " + getName());

        super.tearDown();
    }

    /**
     * Runs inside a session opened with the ECI user context, because building the LocPosition
     * from the location string happens in that session.
     */
    private void resetTestData() throws BizViolation {

        startHibernateWithUser(getEciUserContext());

        // if test data is not yet initialized then initialize it
        if (_loadData == null) {
            // The vessel load data is built and reset only once for the whole class; later tests
            // reuse the same static instance without resetting it again.
            _loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
            _loadData.reset();
        }

        //Set test values for test positions
        _testAutoDbPosition = TESTVALUE_AUTODB_POS_ORIGIN;
        // Converts the AutoDB location string into the position the transformer's output is
        // compared against, so the inserted LOCATION and the expected position come from the same
        // value.
        _testN4LocPosition = TransformersHelper.createLocPositionFromLocString(_testAutoDbPosition);

        endHibernate();

        // Checked after the session is closed, so a failed conversion stops the test before any
        // insert is made.
        assertNotNull(_testN4LocPosition);
    }

    /**
     * Results are recorded in _assertionCollector rather than thrown, so a timeout or interruption
     * does not end the test at this point.
     */
    private void assertTestPasses(@NotNull ValueHolder inExpectedValues) {

        // ASC_STATUS is emptied first so the only row seen by the transformer is the one inserted
        // below.
        final AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();

        //flush all the tables in the external database schema
        autodbEciTestMethods.truncateDbEcsTables("ASC_STATUS");


        //prepare event queue for next event
        final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
                new BusEventMatcher(BusEventTypeEnum.ECI_ASC_STATUS_UPDATED.getName()));

        //make database insert
        final String insertSqlStatment= "INSERT INTO ASC_STATUS " +
                                        " (CHE_ID, " +
                                        "WORK_STATUS, " +
                                        "OPERATIONAL_STATUS, " +
                                        "TECHNICAL_STATUS, " +
                                        "LOCATION) " +
                                        " VALUES ('%s','%s','%s','%s','%s')";

        // The bus queue was created before this insert so an event published quickly is not
        // missed. For the ORANGE test this runs VALUES
        // ('ASC01','IDLE','AUTOMATIC','ORANGE','YARD.01ASC.1.014.1'); WORK_STATUS is always IDLE,
        // and a missing field would be written as the text null.
        autodbEciTestMethods.getDatabaseHelper().execute(String.format(insertSqlStatment,
                inExpectedValues.getFieldValue(ArgoField.CHE_SHORT_NAME),
                "IDLE",
                inExpectedValues.getFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS),
                inExpectedValues.getFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS),
                _testAutoDbPosition));

        //get one event from queue
        _codeTimer.reportInterval("start wait for event", true);

        IBusEvent actualValues;
        try {
            // Blocks for up to 20 seconds and returns null if no matching event arrives in that
            // time.
            actualValues = busEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
        }
        catch (InterruptedException interruptedException) {
            // Restores the interrupt flag that the thrown exception cleared, so code further up
            // can still see the interruption.
            Thread.currentThread().interrupt();

            ExceptionUtils.traceIgnoredException(LOGGER, interruptedException);

            _assertionCollector.fail(String.format("wait for event bus message interrupted in test(%s)", getName()));
            // Returns early because actualValues was never assigned on this path.
            return;
        }

        _codeTimer.report(String.format("checking event(%s)", actualValues));

        //Make sure an event is returned
        if(actualValues == null) {
            _assertionCollector.fail("target event not received within allowed time frame");
        }
        else {
            // The whole ValueHolder is compared, including fields that were never inserted, such
            // as CHE_STATUS_ENUM and the suspend flag.
            checkValues(inExpectedValues, actualValues);
        }
    }
    /**
     * Follows the same truncate, subscribe, insert and wait steps as assertTestPasses, but returns
     * the event to the caller for its own checks, or null on timeout or interruption.
     */
    private @Nullable ValueSource executeQueryWithValues(@NotNull ValueSource inValuesToInsert) {
        final AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();

        //flush all the tables in the external database schema
        autodbEciTestMethods.truncateDbEcsTables("ASC_STATUS");


        //prepare event queue for next event
        final BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
                new BusEventMatcher(BusEventTypeEnum.ECI_ASC_STATUS_UPDATED.getName()));

        //make database insert
        final String insertSqlStatment= "INSERT INTO ASC_STATUS " +
                " (CHE_ID, " +
                "WORK_STATUS, " +
                "OPERATIONAL_STATUS, " +
                "TECHNICAL_STATUS, " +
                "LOCATION) " +
                " VALUES ('%s','%s','%s','%s','%s')";

        autodbEciTestMethods.getDatabaseHelper().execute(String.format(insertSqlStatment,
                inValuesToInsert.getFieldValue(ArgoField.CHE_SHORT_NAME),
                "IDLE",
                inValuesToInsert.getFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS),
                inValuesToInsert.getFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS),
                _testAutoDbPosition));

        //get one event from queue
        _codeTimer.reportInterval("start wait for event", true);

        // Initialized to null because the interrupt branch below does not return, so execution
        // reaches the null check with no event.
        IBusEvent actualValues = null;
        try {
            actualValues = busEventQueue.poll(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
        }
        catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();

            ExceptionUtils.traceIgnoredException(LOGGER, interruptedException);

            // On interruption, the null check below also records a timeout failure, and the
            // caller's assertNotNull then fails as well.
            _assertionCollector.fail(String.format("wait for event bus message interrupted in test(%s)", getName()));
        }

        _codeTimer.report(String.format("checking event(%s)", actualValues));

        //Make sure an event is returned
        if(actualValues == null) {
            _assertionCollector.fail("target event not received within allowed time frame");
        }
        // The result can be null even though a failure has already been recorded, so callers
        // assert non-null before reading fields.
        return actualValues;
    }
    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);

    /**
     * Static so that the expensive vessel load data is set up only once for all tests in the
     * class.
     */
    private static BasicVesselLoadJobTestData _loadData;
    //coordinate test variables
    private String _testAutoDbPosition;
    /**
     * Set by resetTestData; both the expected LAST_POSITION name and LAST_KNOWN_LOC_POS come from
     * it.
     */
    private LocPosition _testN4LocPosition;

    /**
     * Max waiting time for an expected event to arrive, in seconds.
     */
    private static final int MAX_TEST_WAIT_TIME_SEC = 20;
    private static final Logger LOGGER = Logger.getLogger(AscStatusTransformerSaTestSuite.class);

    /**
     * AutoDB test values
     */

    private static final String TESTVALUE_AUTODB_POS_ORIGIN = "YARD.01ASC.1.014.1";

}
