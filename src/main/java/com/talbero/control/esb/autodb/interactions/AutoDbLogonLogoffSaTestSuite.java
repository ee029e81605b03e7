/*
 * Checks that writing a status row into the ASC_STATUS or AGV_STATUS table of the auto database
 * leads to a matching update of a Che entity, observed as an event on the bus. Each test loads a
 * test data set into _data, empties the status table, registers an event callback, inserts one
 * formatted row and then blocks on a SimpleFuture until the callback sees a DB_ENTITY_UPDATED
 * event for that Che's key. The callback then reloads the Che and compares its statuses and
 * positions with the inserted values. The dispatch tests repeat this for several status pairs and
 * check whether dispatching the carry work instruction throws a BizViolation. Tests run only when
 * setUp set _isInitialized, and a setData call must come before the assertion helpers because they
 * read _data.
 */
package com.talbero.control.esb.autodb.interactions;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.ArgoScope;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * This class tests the Self Assessment flow in relation with the logon/logoff state.
 */
public class AutoDbLogonLogoffSaTestSuite extends AutoDbTestCase {

    public AutoDbLogonLogoffSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * Skips silently when ECI was not initialized in setUp; otherwise inserts an AUTOMATIC/RED row
     * for ASC01 and waits until the fetch Che reflects it.
     */
    public void testAscLogon() throws Exception {
        if(!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }

        setDataForAsc();

        assertAscTransition(sqlStatementForAsc(), ASC_SHORT_NAME, "AUTOMATIC", "RED", LAST_POSITION_ASC);
    }

    /**
     * Same flow as testAscLogon, but inserts OFFLINE/GREEN for ASC01.
     */
    public void testAscLogoff() throws Exception {
        if(!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }


        setDataForAsc();

        assertAscTransition(sqlStatementForAsc(), ASC_SHORT_NAME, "OFFLINE", "GREEN", LAST_POSITION_ASC);
    }


    /**
     * Uses the inter-block data set and its carry Che, inserting AUTOMATIC/GREEN for AGV01.
     */
    public void testAgvLogon() throws BizViolation {
        if(!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }


        setDataForAgv();

        compareAgv(sqlStatementForAgv(), AGV_SHORT_NAME, "AUTOMATIC", "GREEN",LAST_POSITION_AGV);
    }

    /**
     * Same flow as testAgvLogon with OFFLINE/GREEN.
     */
    public void testAgvLogoff() throws BizViolation {
        if(!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }

        setDataForAgv();

        compareAgv(sqlStatementForAgv(), AGV_SHORT_NAME, "OFFLINE", "GREEN",LAST_POSITION_AGV);
    }


    /**
     * Steps through three status pairs in order: OFFLINE/GREEN and AUTOMATIC/RED must each make
     * the dispatch throw a BizViolation, and only the final AUTOMATIC/GREEN row lets the dispatch
     * return a work instruction.
     */
    public void testAscDispatchNotAllowedForOfflineOperationalStatus() throws BizViolation {

        if(!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }

        setDataForAsc();

        assertAscTransition(sqlStatementForAsc(), ASC_SHORT_NAME, "OFFLINE", "GREEN", LAST_POSITION_ASC);

        assertDispatchThrowsBizViolation();

        final AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        // Empties the table again so that the next insert meets an empty ASC_STATUS table, the
        // same starting state that setDataForAsc creates.
        autodbEciTestMethods.truncateDbEcsTables("ASC_STATUS");

        assertAscTransition(sqlStatementForAsc(), ASC_SHORT_NAME, "AUTOMATIC", "RED", LAST_POSITION_ASC);

        assertDispatchThrowsBizViolation();

        autodbEciTestMethods.truncateDbEcsTables("ASC_STATUS");

        assertAscTransition(sqlStatementForAsc(), ASC_SHORT_NAME, "AUTOMATIC", "GREEN", LAST_POSITION_ASC);

        assertDispatchSuccessful();
    }

    /**
     * AGV version of the dispatch check: OFFLINE/GREEN and AUTOMATIC/RED must block the dispatch,
     * and AUTOMATIC/GREEN must allow it.
     */
    public void testAgvDispatchOkOnlyIfGreenAndWorking() throws BizViolation {
        if(!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }

        setDataForAgv();

        // Set AGV to offline/green
        compareAgv(sqlStatementForAgv(), AGV_SHORT_NAME, "OFFLINE","GREEN",LAST_POSITION_AGV);

        assertDispatchThrowsBizViolation();

        final AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        // Clears the previous AGV01 row so the next insert meets an empty AGV_STATUS table.
        autodbEciTestMethods.truncateDbEcsTables("AGV_STATUS");

        compareAgv(sqlStatementForAgv(), AGV_SHORT_NAME, "AUTOMATIC","RED",LAST_POSITION_AGV);

        assertDispatchThrowsBizViolation();

        autodbEciTestMethods.truncateDbEcsTables("AGV_STATUS");

        compareAgv(sqlStatementForAgv(), AGV_SHORT_NAME, "AUTOMATIC","GREEN",LAST_POSITION_AGV);

        assertDispatchSuccessful();

    }

    /**
     * Sets _isInitialized only when ECI is initialized; every test checks this flag first and
     * returns early otherwise. Optimization solutions and workflow rules are reloaded before each
     * test.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        _codeTimer.report("BEGIN test: " + getName());
        if (isEciInitialized()) {
            _isInitialized = true;
            OptimizationTestUtils.loadSystemProvidedProblemSolutions();
            resetWorkflowRulesArtifacts();
        }
    }

    @Override
    protected void tearDown() throws Exception {
       // Clears the flag so the next test's setUp decides again whether ECI is available.
       _isInitialized=false;
        _codeTimer.report("END test: " + getName());
        super.tearDown();
    }

    // Helper methods
    private static String sqlStatementForAsc() {
        // The %s placeholders are filled in order with CHE_ID, operational status, technical
        // status and location, while WORK_STATUS is fixed. For example, ASC01, AUTOMATIC, RED and
        // YARD.01ASC.1.014.1 give VALUES ('ASC01','AUTOMATIC','RED', 'YARD.01ASC.1.014.1','idle').
        return "INSERT INTO ASC_STATUS (CHE_ID, OPERATIONAL_STATUS, TECHNICAL_STATUS, LOCATION, WORK_STATUS )  "
                + "VALUES ('%s','%s','%s', '%s','idle' )";
    }
   private static String sqlStatementForAgv() {
        // Same four placeholders as the ASC statement; ORDER_GKEY, COMMAND_GKEY, LIFT_CAPABILITY
        // and FUEL_TYPE are fixed literals in every insert.
        return "INSERT INTO AGV_STATUS  (CHE_ID, OPERATIONAL_STATUS, TECHNICAL_STATUS, LOCATION, ORDER_GKEY, COMMAND_GKEY,LIFT_CAPABILITY, FUEL_TYPE )  "
                + "VALUES ('%s','%s','%s', '%s','1','2', 'YES','BATTERY' )";
    }

    /**
     * Loads the intra-block data set, whose fetch Che is the one the ASC assertions read, and then
     * empties ASC_STATUS so the test's insert is the only row.
     */
    private void setDataForAsc() throws BizViolation {
        resetData(DataType.Intra);
        final AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();


        autodbEciTestMethods.truncateDbEcsTables("ASC_STATUS");
    }

    /**
     * Loads the inter-block data set, whose carry Che the AGV assertions read, and then empties
     * AGV_STATUS.
     */
    private void setDataForAgv() throws BizViolation {
        resetData(DataType.Inter);
        final AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();

        autodbEciTestMethods.truncateDbEcsTables("AGV_STATUS");
    }

    /**
     * Reads the carry Che's key in a short session so the callback can compare it against events
     * later. The callback is registered before the SQL runs, so an event raised by the insert can
     * already be caught.
     */
    private void compareAgv(final String inSqlStatement,
                                   final String inCheShortName,
                                    final String inOperationalStatus,
                                    final String inTechnicalStatus,
                                   final String inLastPosition) {

        final SimpleFuture<Void> testResultCollector = new SimpleFuture<Void>();

        startHibernateWithUser(getEciUserContext());
        final Serializable cheGkey = _data.getCarryCheGkey();
        endHibernate();

        final EventCallback eventCallback = new EventCallback() {
            @Override
            public void eventReceived(@NotNull final MuleEventContext inContext, @NotNull final Object inComponent) {
                final MuleMessage message = inContext.getMessage();
                final Object payload = message.getPayload();
                assertTrue(payload instanceof IBusEvent);
                final IBusEvent busEvent = (IBusEvent) payload;
                LOGGER.debug("Bus event received" + busEvent);
                final Serializable entityPrimaryKey = busEvent.getEntityPrimaryKey();
                assertNotNull(entityPrimaryKey);

                // Ignores other events: only an update of a Che whose primary key equals the carry
                // Che's key triggers the checks.
                if ((BusEventTypeEnum.DB_ENTITY_UPDATED.getKey().equals(busEvent.getEventType())) &&
                        busEvent.getPrimaryEntityName().equals("Che") && (entityPrimaryKey.equals(cheGkey))) {

                    LOGGER.debug("Checking the ches");
                    assertAgvEventBusMessage(inOperationalStatus,inTechnicalStatus);
                    LOGGER.debug("Test is successful");
                    // Completing the future releases the wait in the calling method. If an
                    // assertion above throws first, this line is never reached and the test ends
                    // with the timeout failure instead.
                    testResultCollector.setValue(null);
                }
            }
        };

        getTestComponent().setEventCallback(eventCallback);
        getAutoDbEciTestMethods().getDatabaseHelper().execute(
                String.format(inSqlStatement, inCheShortName, inOperationalStatus, inTechnicalStatus, inLastPosition));

        _codeTimer.reportInterval("Start Execution Timer", true);

        // Waits at most MAX_TEST_WAIT_TIME_SEC (300 s). A timeout surfaces here as a BizFailure,
        // which is logged and turned into a test failure.
        try {
            testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
        } catch (BizFailure timeoutException) {
            ExceptionUtils.traceIgnoredException(LOGGER, timeoutException);
            _codeTimer.report("flow timed out");
            fail("Test failed, timed out.");
            return;
        }

        _codeTimer.reportInterval("Start Execution Timer", true);



    }

    /**
     * Runs the AGV location string through the autodb/teams ECI adapter to get the location type,
     * id and slot, and requires all three to be non-null. It then reloads the carry Che in a new
     * session and compares the technical and operational statuses, the derived Che status, the
     * last known position and the last position string.
     */
    private void assertAgvEventBusMessage(@NotNull final String inExpectedAgvOperationalStatus,
                                            @NotNull final String inExpectedAgvTechnicalStatus) {

        //given
        final String lastPosition = "WSTP.01WS.1";
        final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
        final ValueSource autodbEciPositionVao = (ValueSource) EciExtensionUtils.transformEciToN4(eciAdapterId, ArgoField.CHE_LAST_KNOWN_LOC_POS, LAST_POSITION_AGV);
        final LocTypeEnum locTypeEnum = (LocTypeEnum) autodbEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_LOC_TYPE);
        final String locId = (String) autodbEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_LOC_ID);
        final String locSlot = (String) autodbEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_SLOT);

        LOGGER.debug("finish to get locPosition data");

        assertNotNull(locTypeEnum);
        assertNotNull(locId);
        assertNotNull(locSlot);

        startHibernateWithUser(getEciUserContext());

        final Che che = _data.getCarryChe();

        assertNotNull("There is not any che", che);

        LOGGER.debug("start to get locPosition data");


        LOGGER.debug("N4 Che is: " + che);

        final String technicalStatus = che.getCheAutoCheTechnicalStatus();
        assertEquals("Technical status values are not equal", technicalStatus, inExpectedAgvTechnicalStatus);

        final String operationalStatus = che.getCheAutoCheOperationalStatus();
        assertEquals("Operational status values are not equal", operationalStatus, inExpectedAgvOperationalStatus);

        // The expected Che status comes from the same TransformersHelper mapping used with the AGV
        // kind. The test therefore checks that the stored status matches the mapping of the
        // inserted pair, not a fixed enum value.
        final CheStatusEnum expectedCheStatusEnum = TransformersHelper.getCheStatus(
                CheKindEnum.AGV,inExpectedAgvTechnicalStatus, inExpectedAgvOperationalStatus);
        final CheStatusEnum cheStatus = che.getCheStatusEnum();
        assertEquals("Che status values are not equal", expectedCheStatusEnum, cheStatus);

        final Serializable scopeLevelCoord = getEciUserContext().getScopeCoordinate().getScopeLevelCoord(ArgoScope.FACILITY.intValue());
        assertNotNull(scopeLevelCoord);
        // Rebuilds the expected position in the facility taken from the user's scope, using
        // BASIC20 length. The raw location string is set as the operational position id so the
        // equality check matches the Che's stored position.
        final LocPosition locPosition = LocPosition.resolvePosition(Facility.hydrate(scopeLevelCoord), locTypeEnum,
                locId, locSlot, null, EquipBasicLengthEnum.BASIC20);
        locPosition.updatePosOperationalPosId(LAST_POSITION_AGV);

        assertEquals("loc positions are not equal", locPosition, che.getCheLastKnownLocPos());

        final String posSlot = locPosition.getPosSlot();

        // The expected last-position text depends on the slot. With a slot it is built by
        // Che.cheLastPosition from the location type and slot; without one it is the position
        // name.
        if (posSlot != null) {
            assertEquals("Che's last position did not updated correctly.",
                    Che.cheLastPosition(locPosition.getPosLocType(), posSlot),
                    (String) che.getFieldValue(ArgoField.CHE_LAST_POSITION));
        } else {
            assertEquals("Che's last position did not updated correctly.", locPosition.getPosName(),
                    (String) che.getFieldValue(ArgoField.CHE_LAST_POSITION));
        }

        endHibernate();
    }

    /**
     * Same wait-for-event flow as compareAgv, but keyed on the fetch Che of the intra-block data,
     * with the ASC assertions run inside the callback.
     */
    private void assertAscTransition(@NotNull final String inSqlStatement,
                                    @NotNull final String inCheShortName,
                                    @NotNull final String inOperationalStatus,
                                    @NotNull final String inTechnicalStatus,
                                    @NotNull final String inLastPosition) {

        final SimpleFuture<Void> testResultCollector = new SimpleFuture<Void>();
        startHibernateWithUser(getEciUserContext());
        final Serializable cheGkey = _data.getFetchCheGkey();
        endHibernate();

        final EventCallback eventCallback = new EventCallback() {
            @Override
            public void eventReceived(final MuleEventContext context, final Object component) {
                final MuleMessage message = context.getMessage();
                final Object payload = message.getPayload();
                assertTrue(payload instanceof IBusEvent);
                final IBusEvent busEvent = (IBusEvent) payload;
                LOGGER.debug("Bus event received" + busEvent);
                final Serializable entityPrimaryKey = busEvent.getEntityPrimaryKey();
                assertNotNull(entityPrimaryKey);

                // Only a Che update for the fetch Che's key counts; any other bus event passes
                // through without effect.
                if ((BusEventTypeEnum.DB_ENTITY_UPDATED.getKey().equals(busEvent.getEventType())) &&
                        busEvent.getPrimaryEntityName().equals("Che") && (entityPrimaryKey.equals(cheGkey))) {

                    LOGGER.debug("Checking the ches");
                    assertAscEventBusMessageValues(inOperationalStatus, inTechnicalStatus);
                    LOGGER.debug("Test is successful");
                    testResultCollector.setValue(null);
                }
            }
        };

        getTestComponent().setEventCallback(eventCallback);
        getAutoDbEciTestMethods().getDatabaseHelper().execute(
                String.format(inSqlStatement, inCheShortName, inOperationalStatus, inTechnicalStatus, inLastPosition));

        _codeTimer.reportInterval("Start Execution Timer", true);

        // Same 300-second bound as the AGV flow; a BizFailure here means no matching event arrived
        // in time.
        try {
            testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
        } catch (BizFailure timeoutException) {
            ExceptionUtils.traceIgnoredException(LOGGER, timeoutException);
            _codeTimer.report("flow timed out");
            fail("Test failed, timed out.");
            return;
        }

        _codeTimer.reportInterval("Start Execution Timer", true);
    }

    /**
     * ASC counterpart of assertAgvEventBusMessage. It transforms LAST_POSITION_ASC through the
     * adapter, then checks the fetch Che's statuses, its CheStatusEnum from the ASC mapping, and
     * both position fields.
     */
    private void assertAscEventBusMessageValues(@NotNull final String inExpectedOperationalStatus,
                                                @NotNull final String inExpectedTechnicalStatus) {

        //given
        final String lastPosition = "YARD.01ASC.1.014.1";
        final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
        final ValueSource autodbEciPositionVao = (ValueSource) EciExtensionUtils.transformEciToN4(eciAdapterId, ArgoField.CHE_LAST_KNOWN_LOC_POS, LAST_POSITION_ASC);
        final LocTypeEnum locTypeEnum = (LocTypeEnum) autodbEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_LOC_TYPE);
        final String locId = (String) autodbEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_LOC_ID);
        final String locSlot = (String) autodbEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_SLOT);

        LOGGER.debug("finish to get locPosition data");

        assertNotNull(locTypeEnum);
        assertNotNull(locId);
        assertNotNull(locSlot);

        startHibernateWithUser(getEciUserContext());

        final Che che = _data.getFetchChe();

        assertNotNull("There is not any che", che);

        LOGGER.debug("stat to get locPosition data");


        LOGGER.debug("N4 Che is: " + che);

        final String technicalStatus = che.getCheAutoCheTechnicalStatus();
        assertEquals("Technical status values are not equal", technicalStatus, inExpectedTechnicalStatus);

        final String operationalStatus = che.getCheAutoCheOperationalStatus();
        assertEquals("Operational status values are not equal", operationalStatus, inExpectedOperationalStatus);

        // Uses CheKindEnum.ASC, so the expected status follows the ASC rules of the mapping for
        // the same technical/operational pair.
        final CheStatusEnum expectedCheStatus = TransformersHelper.getCheStatus(
                CheKindEnum.ASC,inExpectedTechnicalStatus, inExpectedOperationalStatus);
        final CheStatusEnum cheStatus = che.getCheStatusEnum();
        assertEquals("Che status values are not equal", expectedCheStatus, cheStatus);

        final Serializable scopeLevelCoord = getEciUserContext().getScopeCoordinate().getScopeLevelCoord(ArgoScope.FACILITY.intValue());
        assertNotNull(scopeLevelCoord);
        final LocPosition locPosition = LocPosition.resolvePosition(Facility.hydrate(scopeLevelCoord), locTypeEnum,
                locId, locSlot, null, EquipBasicLengthEnum.BASIC20);

        // Sets the raw ASC location as the operational position id before comparing with the Che's
        // last known position.
        locPosition.updatePosOperationalPosId(LAST_POSITION_ASC);

        assertEquals("loc positions are not equal", locPosition, che.getCheLastKnownLocPos());

        final String posSlot = locPosition.getPosSlot();

        // Same slot-dependent choice of the expected last-position text as in the AGV check.
        if (posSlot != null) {
            assertEquals("Che's last position did not updated correctly",
                    Che.cheLastPosition(locPosition.getPosLocType(), posSlot),
                    (String) che.getFieldValue(ArgoField.CHE_LAST_POSITION));
        } else {
            assertEquals("Che's last position did not updated correctly", locPosition.getPosName(),
                    (String) che.getFieldValue(ArgoField.CHE_LAST_POSITION));
        }

        endHibernate();
    }


    /**
     * Selects the data set by type and resets it inside a session, so each test starts from
     * freshly reset entities. The default branch rejects any DataType value other than the two
     * cases handled.
     */
    private void resetData(@NotNull final DataType inDataType) throws BizViolation {
        startHibernateWithUser(getEciUserContext());

        switch (inDataType) {
            case Intra:
                _data = BasicIntraBlockJobTestData.getTestData();
                break;
            case Inter:
                _data = BasicInterBlockJobTestData.getTestData();
                break;
            default:
                throw new IllegalArgumentException(String.format("unsupported datatype(%s)", inDataType));
        }

        _data.reset();

        endHibernate();
    }

    /**
     * The dispatch must return a non-null result. Either BizViolation or BizFailure fails the test
     * through failOnException.
     */
    private void assertDispatchSuccessful() {
        try {
            startHibernateWithUser(getEciUserContext());
            assertNotNull(_data.dispatchCarryWi());
        } catch (BizViolation | BizFailure bv) {
            failOnException("assertDispatchSuccessful", bv);
        }
    }

    /**
     * Only a BizViolation counts as the expected outcome; a BizFailure fails the test immediately.
     * The finally block closes the session whether or not dispatch throws, and the assertion
     * afterwards fails the test when dispatch returns normally.
     */
    private void assertDispatchThrowsBizViolation() {
        Boolean bfCaught = false;
        try {
            startHibernateWithUser(getEciUserContext());
            _data.dispatchCarryWi();
        } catch (BizViolation bv) {
            bfCaught = true;
            LOGGER.debug("BizViolation caught as expected: " + bv.getLocalizedMessage());
        } catch (BizFailure bf) {
            failOnException("assertDispatchThrowsBizViolation", bf);
        } finally {
            endHibernate();
        }

        assertTrue(bfCaught);
    }


    /**
     * Picks which test data set resetData loads: Intra for the ASC tests, Inter for the AGV tests.
     */
    private enum DataType {
        Intra,
        Inter
    }
    private static final Logger LOGGER = Logger.getLogger(AutoDbLogonLogoffSaTestSuite.class);


    /**
     * Upper bound in seconds for waiting on the bus event in both transition helpers.
     */
    private static final int MAX_TEST_WAIT_TIME_SEC = 300;

    /**
     * The same constants feed both the SQL insert and the expected-position computation, so the
     * inserted location and the one checked are derived from a single value.
     */
    private static final String LAST_POSITION_ASC = "YARD.01ASC.1.014.1";
    private static final String LAST_POSITION_AGV = "WSTP.01WS.1";
    private static final String ASC_SHORT_NAME = "ASC01";
    private static final String AGV_SHORT_NAME = "AGV01";

    /**
     * Logs the begin and end of each test and the interval around each wait.
     */
    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
    private boolean _isInitialized;
    /**
     * Set by resetData and read by every assertion and dispatch helper. It stays null until
     * setDataForAsc or setDataForAgv has run in the current test.
     */
    private BaseSingleCntrMoveTestData _data;

    //initializes logger level to debug
    static {
        // Forces DEBUG level on this logger so the debug traces in the callbacks and helpers are
        // always written.
        if (!LOGGER.isDebugEnabled()) {
            LOGGER.setLevel(Level.DEBUG);
        }
    }

}
