/*
 * Checks that a status row written into the ASC_STATUS or AGV_STATUS table is carried onto the
 * matching Che entity, and that dispatching the fixture's carry work instruction follows the
 * statuses in that row. Each test resets fixture data, empties the status table and registers a
 * Mule event callback. It then inserts a formatted row and blocks on a SimpleFuture until the
 * callback sees a DB_ENTITY_UPDATED bus event for the fixture's Che and all comparisons pass. The
 * field _data holds the fixture that resetData picked and is read by the comparison and dispatch
 * helpers and by the callbacks. A test does nothing unless setUp found ECI initialized.
 */
package com.talbero.control.esb.teams.interactions;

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
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.esb.teams.util.TransformersHelper;
import com.talbero.control.eventbus.processors.TeamsTestCase;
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

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * Test cases run on the TeamsTestCase setup; each public test depends on setUp having set
 * _isInitialized.
 */
public class TeamsLogonLogoffSaTestSuite extends TeamsTestCase {

  public TeamsLogonLogoffSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  public void testAscLogon() throws Exception {
    // _isInitialized is true only when setUp found ECI initialized, so without ECI the test
    // returns and passes without checking anything.
    if (!_isInitialized) {
      LOGGER.debug("skipping");
      return;
    }

    setDataForAsc();
    // Logon is modelled as an AUTOMATIC operational status with a RED technical status; compareAsc
    // returns only after the Che update has matched, or fails on timeout.
    compareAsc(sqlStatementForAsc(), ASC_SHORT_NAME, "AUTOMATIC", "RED", LAST_POSITION_ASC);
  }

  public void testAscLogoff() throws Exception {
    if (!_isInitialized) {
      LOGGER.debug("skipping");
      return;
    }

    setDataForAsc();
    // Logoff inserts OFFLINE with GREEN, so only the operational status differs from the logon
    // case.
    compareAsc(sqlStatementForAsc(), ASC_SHORT_NAME, "OFFLINE", "GREEN", LAST_POSITION_ASC);
  }

  public void testAgvLogon() throws BizViolation {
    if (!_isInitialized) {
      LOGGER.debug("skipping");
      return;
    }

    setDataForAgv();
    compareAgv(sqlStatementForAgv(), AGV_SHORT_NAME, "AUTOMATIC", "GREEN", LAST_POSITION_AGV);
  }

  public void testAgvLogoff() throws BizViolation {
    if (!_isInitialized) {
      LOGGER.debug("skipping");
      return;
    }

    setDataForAgv();
    compareAgv(sqlStatementForAgv(), AGV_SHORT_NAME, "OFFLINE", "GREEN", LAST_POSITION_AGV);
  }

  public void testAscDispatchNotAllowedForOfflineOperationalStatus() throws BizViolation {
    if (!_isInitialized) {
      LOGGER.debug("skipping");
      return;
    }

    setDataForAsc();

    //When the Operational Status of an ASC is OFFLINE, the ASC assignment should fail
    compareAsc(sqlStatementForAsc(), ASC_SHORT_NAME, "OFFLINE", "GREEN", LAST_POSITION_ASC);
    // With OFFLINE applied to the Che, dispatchCarryWi on the intra-block fixture must raise
    // BizViolation.
    assertDispatchThrowsBizViolation();
    // Empties the table so the next INSERT is again the only row, the same state setDataForAsc
    // left.
    getDatabaseHelper().execute("TRUNCATE TABLE ASC_STATUS");

    //When the Technical Status of an ASC is RED,  the ASC assignment should fail
    compareAsc(sqlStatementForAsc(), ASC_SHORT_NAME, "AUTOMATIC", "RED", LAST_POSITION_ASC);
    assertDispatchThrowsBizViolation();
    getDatabaseHelper().execute("TRUNCATE TABLE ASC_STATUS");

    //When both the Operational Status & Technical Status of an ASC are AUTOMATIC and GREEN, resp, the ASC assignment should be successful
    compareAsc(sqlStatementForAsc(), ASC_SHORT_NAME, "AUTOMATIC", "GREEN", LAST_POSITION_ASC);
    // Only the AUTOMATIC plus GREEN combination is expected to let dispatch return a non-null
    // result.
    assertDispatchSuccessful();
  }

  public void testAgvDispatchOkOnlyIfGreenAndWorking() throws Exception {

    if (!_isInitialized) {
      LOGGER.debug("skipping");
      return;
    }

    setDataForAgv();

    //When the Operational Status of an AGV is OFFLINE, the AGV assignment should fail
    compareAgv(sqlStatementForAgv(), AGV_SHORT_NAME, "OFFLINE", "GREEN", LAST_POSITION_AGV);
    // Same three-step sequence as the ASC test, run against the inter-block fixture and the AGV
    // table.
    assertDispatchThrowsBizViolation();
    getDatabaseHelper().execute("TRUNCATE TABLE AGV_STATUS");

    //When the Technical Status of an AGV is RED,  the AGV assignment should fail
    compareAgv(sqlStatementForAgv(), AGV_SHORT_NAME, "AUTOMATIC", "RED", LAST_POSITION_AGV);
    assertDispatchThrowsBizViolation();
    getDatabaseHelper().execute("TRUNCATE TABLE AGV_STATUS");

    //When both the Operational Status & Technical Status of an AGV are AUTOMATIC and GREEN,
    //the AGV assignment should be successful
    compareAgv(sqlStatementForAgv(), AGV_SHORT_NAME, "AUTOMATIC", "GREEN", LAST_POSITION_AGV);
    assertDispatchSuccessful();
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Logs the test name at start; the matching END line is logged in tearDown.
    _codeTimer.report("BEGIN test: " + getName());

    // Problem solutions are loaded and workflow rules artifacts reset only when ECI is up, and the
    // same check enables the tests.
    if (isEciInitialized()) {
      _isInitialized = true;

      OptimizationTestUtils.loadSystemProvidedProblemSolutions();
      resetWorkflowRulesArtifacts();
    }
  }

  @Override
  protected void tearDown() throws Exception {
    // Cleared so a test never sees the flag left over from the previous test before setUp runs
    // again.
    _isInitialized = false;
    _codeTimer.report("END test: " + getName());
    super.tearDown();
  }
  private String sqlStatementForAsc() {
    // Four %s slots in order: Che id, operational status, technical status, location, with
    // WORK_STATUS fixed to 'idle'. For example, ASC01, AUTOMATIC, RED and YARD.01ASC.1.014.1 give
    // VALUES ('ASC01','AUTOMATIC','RED', 'YARD.01ASC.1.014.1','idle').
    return "INSERT INTO ASC_STATUS (CHE_ID, OPERATIONAL_STATUS, TECHNICAL_STATUS, LOCATION, WORK_STATUS " +
            ") " +
            " VALUES ('%s','%s','%s', '%s','idle' )";
  }
  private String sqlStatementForAgv() {
    // Same four slots as the ASC template; order and command keys, lift capability and fuel type
    // are fixed literals.
    return "INSERT INTO AGV_STATUS " +
            " (CHE_ID, OPERATIONAL_STATUS, TECHNICAL_STATUS, LOCATION, ORDER_GKEY, COMMAND_GKEY," +
            "LIFT_CAPABILITY, FUEL_TYPE " +
            ") " +
            " VALUES ('%s','%s','%s', '%s','1','2', 'YES','BATTERY' )";
  }


  private void setDataForAsc() throws BizViolation {
    // ASC tests use the intra-block fixture; the truncate leaves no earlier row in the table
    // before the test inserts its own.
    resetData(DataType.Intra);
    getDatabaseHelper().execute("TRUNCATE TABLE ASC_STATUS");
  }

  private void setDataForAgv() throws BizViolation {
    // AGV tests use the inter-block fixture, whose carry Che is the one the AGV comparison reads.
    resetData(DataType.Inter);
    getDatabaseHelper().execute("TRUNCATE TABLE AGV_STATUS");
  }


  /**
   * Inserts one AGV status row and waits until the resulting Che update has passed
   * compareTeamsAndN4AgvData.
   */
  private void compareAgv(String inSqlStatement, String inCheShortName, String inOperationalStatus,
                          String inTechnicalStatus, String inLastPosition) {
    final SimpleFuture<Void> testResultCollector = new SimpleFuture<Void>();
    startHibernateWithUser(getEciUserContext());
    // The key is read inside a Hibernate session and captured as final so the callback can match
    // events against it.
    final Serializable cheGkey = _data.getCarryCheGkey();
    endHibernate();

    // The callback is registered before the INSERT so the update event the row causes cannot
    // arrive before the listener is set.
    getTestComponent().setEventCallback(new EventCallback() {
      @Override
      public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {

        MuleMessage message = inContext.getMessage();
        Object payload = message.getPayload();
        // A payload that is not an IBusEvent makes this assertion throw from the callback.
        Assert.assertTrue(payload instanceof IBusEvent);
        IBusEvent busEvent = (IBusEvent) payload;
        LOGGER.debug("Bus event received" + busEvent);

        // Only updates of entity "Che" whose primary key equals the carry Che key are checked;
        // every other event is ignored, so the future stays open.
        if (BusEventTypeEnum.DB_ENTITY_UPDATED.getKey().equals(busEvent.getEventType()) &&
                busEvent.getPrimaryEntityName().equals("Che") &&
                busEvent.getEntityPrimaryKey().equals(cheGkey)) {
          LOGGER.debug("Checking the ches.");

          // The comparison either returns true or throws on the first mismatch, so the future is
          // completed only when every assertion passed.
          if (compareTeamsAndN4AgvData(inOperationalStatus, inTechnicalStatus)) {

            LOGGER.debug("Test is successful");
            testResultCollector.setValue(null);
          }
        }
      }
    });

    getDatabaseHelper().execute(String.format(inSqlStatement, inCheShortName, inOperationalStatus,
            inTechnicalStatus, inLastPosition));
    _codeTimer.reportInterval("Start Execution Timer", true);
    try {
      // SimpleFuture signals the timeout as a BizFailure, which is turned into a test failure
      // after 300 seconds.
      testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
    }
    catch (BizFailure timeoutException) {
      _codeTimer.report("flow timed out");
      fail("Test failed, timed out.");
    }
    _codeTimer.reportInterval("Start Execution Timer", true);
  }

  /**
   * Rebuilds the expected position from the fixed string "WSTP.01WS.1" rather than from a
   * parameter, and compares statuses, derived Che status and both position fields of the carry
   * Che.
   */
  private boolean compareTeamsAndN4AgvData(@NotNull String inOperationalStatus, @NotNull String inTechnicalStatus) {
    String lastPosition = "WSTP.01WS.1";
    // Converts the position string through the "teams1" ECI transformation into compound fields;
    // location type, id and slot are read back from it below.
    ValueSource teamsEciPositionVao = (ValueSource) EciExtensionUtils.transformEciToN4("teams1",
            ArgoField.CHE_LAST_KNOWN_LOC_POS, lastPosition);

    LocTypeEnum locTypeEnum = (LocTypeEnum) teamsEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_LOC_TYPE);
    String locId = (String) teamsEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_LOC_ID);
    String locSlot = (String) teamsEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_SLOT);

    LOGGER.debug("finish to get locPosition data");

    // The Che is read in its own session, which is closed at the end of this method.
    startHibernateWithUser(getEciUserContext());
    Che che = _data.getCarryChe();
    assertNotNull("There is not any che", che);

    LOGGER.debug("start to get locPosition data");
    LOGGER.debug("N4 Che is:" + che);
    String technicalStatus = che.getCheAutoCheTechnicalStatus();
    assertEquals("Technical status values are not equal", technicalStatus, inTechnicalStatus);
    String operationalStatus = che.getCheAutoCheOperationalStatus();
    assertEquals("Operational status values are not equal", operationalStatus, inOperationalStatus);
    // The expected Che status is derived from the AGV kind and both raw statuses, so this checks
    // the mapping, not only the stored strings.
    CheStatusEnum expectedCheStatusEnum = TransformersHelper.getCheStatus(CheKindEnum.AGV,
            inTechnicalStatus, inOperationalStatus);
    CheStatusEnum cheStatus = che.getCheStatusEnum();
    assertEquals("Che status values are not equal", expectedCheStatusEnum, cheStatus);

    // Resolves the position in the user's facility with a BASIC20 length and no extra argument, to
    // match what the update should have stored.
    LocPosition locPosition = LocPosition.resolvePosition(Facility.hydrate(getEciUserContext().getScopeCoordinate().
                    getScopeLevelCoord(ArgoScope.FACILITY.intValue())),
            locTypeEnum,
            locId,
            locSlot,
            null,
            EquipBasicLengthEnum.BASIC20);
    // The operational position id is set to the raw string so that the equality check below covers
    // it as well.
    locPosition.updatePosOperationalPosId("WSTP.01WS.1");
    assertEquals("loc positions are not equal", locPosition, che.getCheLastKnownLocPos());

    String posSlot = locPosition.getPosSlot();
    // With a slot, CHE_LAST_POSITION must equal Che.cheLastPosition of the location type and slot;
    // without one it must equal the position name.
    if (posSlot != null) {
      assertEquals("Che's last position did not updated correctly.",
              Che.cheLastPosition(locPosition.getPosLocType(), posSlot),
              (String) che.getFieldValue(ArgoField.CHE_LAST_POSITION)
      );
    } else {
      assertEquals("Che's last position did not updated correctly.",
              locPosition.getPosName(), (String) che.getFieldValue(ArgoField.CHE_LAST_POSITION)
      );
    }
    endHibernate();

    // There is no false path; any mismatch has already thrown from an assertion above.
    return true;
  }


  /**
   * Same flow as compareAgv but keyed on the fetch Che and checked with compareTeamsAndN4Data; it
   * first asserts that the database helper exists.
   */
  private void compareAsc(@NotNull String inSqlStatement, @NotNull String inCheShortName,
                          @NotNull String inOperationalStatus, @NotNull String inTechnicalStatus,
                          @NotNull String inLastPosition) {
    assertNotNull("Data source for teams cannot get.", getDatabaseHelper());
    final SimpleFuture<Void> testResultCollector = new SimpleFuture<Void>();
    startHibernateWithUser(getEciUserContext());
    // ASC tests watch the fetch Che, while the AGV tests watch the carry Che.
    final Serializable cheGkey = _data.getFetchCheGkey();
    endHibernate();

    getTestComponent().setEventCallback(new EventCallback() {
      @Override
      public void eventReceived(MuleEventContext inContext, Object inComponent) {
        MuleMessage message = inContext.getMessage();
        Object payload = message.getPayload();
        Assert.assertTrue(payload instanceof IBusEvent);
        IBusEvent busEvent = (IBusEvent) payload;
        LOGGER.debug("Bus event received" + busEvent);

        if (BusEventTypeEnum.DB_ENTITY_UPDATED.getKey().equals(busEvent.getEventType()) &&
                busEvent.getPrimaryEntityName().equals("Che") &&
                busEvent.getEntityPrimaryKey().equals(cheGkey)) {
          LOGGER.debug("Checking the ches.");

          // On success the future is completed and the waiting test thread returns from getValue.
          if (compareTeamsAndN4Data(inOperationalStatus, inTechnicalStatus)) {

            LOGGER.debug("Test is successful");
            testResultCollector.setValue(null);
          }
        }
      }
    });
    getDatabaseHelper().execute(String.format(inSqlStatement, inCheShortName, inOperationalStatus,
            inTechnicalStatus, inLastPosition));

    _codeTimer.reportInterval("Start Execution Timer", true);
    try {
      testResultCollector.getValue(MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);
    }
    catch (BizFailure timeoutException) {
      _codeTimer.report("flow timed out");
      fail("Test failed, timed out.");
    }
    _codeTimer.reportInterval("Start Execution Timer", true);
  }

  /**
   * ASC counterpart of the AGV comparison, fixed to "YARD.01ASC.1.014.1" and to the fetch Che.
   */
  private boolean compareTeamsAndN4Data(@NotNull String inOperationalStatus, @NotNull String inTechnicalStatus) {
    String lastPosition = "YARD.01ASC.1.014.1";
    ValueSource teamsEciPositionVao = (ValueSource) EciExtensionUtils.transformEciToN4("teams1",
            ArgoField.CHE_LAST_KNOWN_LOC_POS, lastPosition);

    LocTypeEnum locTypeEnum = (LocTypeEnum) teamsEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_LOC_TYPE);
    String locId = (String) teamsEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_LOC_ID);
    String locSlot = (String) teamsEciPositionVao.getFieldValue(ArgoCompoundField.CHE_LAST_SLOT);

    LOGGER.debug("finish to get locPosition data");

    startHibernateWithUser(getEciUserContext());
    Che che = _data.getFetchChe();
    assertNotNull("There is not any che", che);
    LOGGER.debug("stat to get locPosition data");
    LOGGER.debug("N4 Che is:" + che);
    String technicalStatus = che.getCheAutoCheTechnicalStatus();
    assertEquals("Technical status values are not equal", technicalStatus, inTechnicalStatus);
    String operationalStatus = che.getCheAutoCheOperationalStatus();
    assertEquals("Operational status values are not equal", operationalStatus, inOperationalStatus);
    // Uses CheKindEnum.ASC, so the same status pair may map differently than for an AGV.
    CheStatusEnum expectedCheStatus = TransformersHelper.getCheStatus(CheKindEnum.ASC,
            inTechnicalStatus, inOperationalStatus);
    CheStatusEnum cheStatus = che.getCheStatusEnum();
    assertEquals("Che status values are not equal", expectedCheStatus, cheStatus);
    LocPosition locPosition = LocPosition.resolvePosition(Facility.hydrate(getEciUserContext().getScopeCoordinate().
                    getScopeLevelCoord(ArgoScope.FACILITY.intValue())),
            locTypeEnum,
            locId,
            locSlot,
            null,
            EquipBasicLengthEnum.BASIC20);
    // Same operational position id as the string transformed above, so the equality check covers
    // it.
    locPosition.updatePosOperationalPosId("YARD.01ASC.1.014.1");
    assertEquals("loc positions are not equal", locPosition, che.getCheLastKnownLocPos());

    String posSlot = locPosition.getPosSlot();
    if (posSlot != null) {
      assertEquals("Che's last position did not updated correctly.",
              Che.cheLastPosition(locPosition.getPosLocType(), posSlot),
              (String) che.getFieldValue(ArgoField.CHE_LAST_POSITION)
      );
    } else {
      assertEquals("Che's last position did not updated correctly.",
              locPosition.getPosName(), (String) che.getFieldValue(ArgoField.CHE_LAST_POSITION)
      );
    }
    endHibernate();

    return true;
  }

  /**
   * Picks the fixture by data type and resets it inside one Hibernate session; as DataType has two
   * values, exactly one branch assigns _data.
   */
  private void resetData(@NotNull final DataType inDataType) throws BizViolation {
    startHibernateWithUser(getEciUserContext());

    if (inDataType.equals(DataType.Intra))
      _data = BasicIntraBlockJobTestData.getTestData();
    if (inDataType.equals(DataType.Inter))
      _data = BasicInterBlockJobTestData.getTestData();

    _data.reset();

    endHibernate();
  }


  /**
   * A null dispatch result fails the assertion, and a BizViolation or BizFailure is reported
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
   * Passes only when dispatch throws BizViolation: a normal return leaves bfCaught false and the
   * final assertTrue fails, and a BizFailure fails the test at once.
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
      // The session is closed on every path, including after an expected exception.
      endHibernate();
    }
    assertTrue(bfCaught);
  }


  /**
   * Writes BEGIN and END lines and the interval before and after each wait to LOGGER.
   */
  private CodeTimer _codeTimer = new CodeTimer(LOGGER);
  private boolean _isInitialized;
  /**
   * Set by resetData and read by the comparison and dispatch helpers and by the event callbacks.
   */
  private BaseSingleCntrMoveTestData _data;
  /**
   * Passed to compareAsc; it matches the position that compareTeamsAndN4Data expects.
   */
  private static final String LAST_POSITION_ASC = "YARD.01ASC.1.014.1";
  private static final String LAST_POSITION_AGV = "WSTP.01WS.1";
  private static final String ASC_SHORT_NAME = "ASC01";
  private static final String AGV_SHORT_NAME = "AGV01";
  private static final Logger LOGGER = Logger.getLogger(TeamsLogonLogoffSaTestSuite.class);
  /**
   * Maximum time in seconds that compareAsc and compareAgv wait for a matching Che update.
   */
  private static final int MAX_TEST_WAIT_TIME_SEC = 300;
  static {
    // Forces DEBUG so the debug lines of every test are logged whatever the configured level.
    if (!LOGGER.isDebugEnabled()) {
      LOGGER.setLevel(Level.DEBUG);
    }
  }

  /**
   * Intra selects BasicIntraBlockJobTestData for ASC tests, and Inter selects
   * BasicInterBlockJobTestData for AGV tests.
   */
  private enum DataType {
    Intra, Inter

  }
}
