/*
 * Integration tests that write a status row into the ASC_STATUS or AGV_STATUS table, wait for an
 * ECI_ECSUPDATE_ACKNOWLEDGED bus event, then open a Hibernate session and check that the matching
 * Che took the same technical and operational status, the derived Che status and, for most cases,
 * the last known position. Each verify method formats an INSERT template, runs it through the
 * database helper, waits on the event queue and calls the matching check method. The dispatch
 * tests repeat this for three status pairs in order, truncating the status table between rows.
 * They expect a BizViolation for the first two pairs and a successful dispatch for the last. setUp
 * loads solutions and resets rules and test data only when ECI is initialized, and resetData
 * truncates both status tables.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.ArgoScope;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AutoDbLogonLogoffSaTestSuite extends AutoDbTestCase {
  public AutoDbLogonLogoffSaTestSuite( @NotNull String inTestName ) {
    super( inTestName );
  }

  /**
   * AUTOMATIC/RED is written for ASC01, so the position check also runs, since the operational
   * status is not OFFLINE.
   */
  public void testAscLogon() throws Exception {
    failIfNoAutoDbOrTeamsEci();
    verifyAscStatusUpdate( sqlStatementForAsc(), ASC_SHORT_NAME, "AUTOMATIC", "RED", LAST_POSITION_ASC );
  }

  /**
   * With OFFLINE the ASC check stops after the status and Che-status asserts and never compares
   * the position.
   */
  public void testAscLogoff() throws Exception {
    failIfNoAutoDbOrTeamsEci();
    verifyAscStatusUpdate( sqlStatementForAsc(), ASC_SHORT_NAME, "OFFLINE", "GREEN", LAST_POSITION_ASC );
  }

  public void testAgvLogon() throws Exception {
    failIfNoAutoDbOrTeamsEci();
    // The AGV status path is not exercised for the "teams" adapter type; the test only logs and
    // then passes without any assertion.
    if ( "teams".equals( getAutoDbEciAdapterType() ) ) {
      LogUtils.forceLogAtInfo( LOGGER, "test not applicable for TEAMS; skipping" );
    } else {
      verifyAgvStatusUpdate( sqlStatementForAgv(), AGV_SHORT_NAME, "AUTOMATIC", "GREEN", LAST_POSITION_AGV );
    }
  }

  public void testAgvLogoff() throws Exception {
    failIfNoAutoDbOrTeamsEci();
    if ( "teams".equals( getAutoDbEciAdapterType() ) ) {
      LogUtils.forceLogAtInfo( LOGGER, "test not applicable for TEAMS; skipping" );
    } else {
      verifyAgvStatusUpdate( sqlStatementForAgv(), AGV_SHORT_NAME, "OFFLINE", "GREEN", LAST_POSITION_AGV );
    }
  }

  /**
   * Order matters: OFFLINE/GREEN and then AUTOMATIC/RED must each block work-assignment creation,
   * and only AUTOMATIC/GREEN may let the carry work instruction dispatch. Truncating ASC_STATUS
   * before each later insert starts every step from an empty table.
   */
  public void testAscDispatchNotAllowedForOfflineOperationalStatus() throws Exception {
    failIfNoAutoDbOrTeamsEci();

    verifyAscStatusUpdate( sqlStatementForAsc(), ASC_SHORT_NAME, "OFFLINE", "GREEN", LAST_POSITION_ASC );
    assertAscDispatchThrowsBizViolation();

    AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
    autodbEciTestMethods.truncateDbEcsTables( "ASC_STATUS" );

    verifyAscStatusUpdate( sqlStatementForAsc(), ASC_SHORT_NAME, "AUTOMATIC", "RED", LAST_POSITION_ASC );
    assertAscDispatchThrowsBizViolation();

    autodbEciTestMethods.truncateDbEcsTables( "ASC_STATUS" );

    verifyAscStatusUpdate( sqlStatementForAsc(), ASC_SHORT_NAME, "AUTOMATIC", "GREEN", LAST_POSITION_ASC );
    assertDispatchSuccessful();
  }

  /**
   * Same three-step sequence as the ASC test, but the blocked steps call dispatchCarryWi directly
   * and the Che checked is the carry Che.
   */
  public void testAgvDispatchOkOnlyIfGreenAndWorking() throws Exception {
    failIfNoAutoDbOrTeamsEci();

    if ( "teams".equals( getAutoDbEciAdapterType() ) ) {
      LogUtils.forceLogAtInfo( LOGGER, "test not applicable for TEAMS; skipping" );
    } else {

      verifyAgvStatusUpdate( sqlStatementForAgv(), AGV_SHORT_NAME, "OFFLINE", "GREEN", LAST_POSITION_AGV );
      assertAgvDispatchThrowsBizViolation();

      AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
      autodbEciTestMethods.truncateDbEcsTables( "AGV_STATUS" );

      verifyAgvStatusUpdate( sqlStatementForAgv(), AGV_SHORT_NAME, "AUTOMATIC", "RED", LAST_POSITION_AGV );
      assertAgvDispatchThrowsBizViolation();

      autodbEciTestMethods.truncateDbEcsTables( "AGV_STATUS" );

      verifyAgvStatusUpdate( sqlStatementForAgv(), AGV_SHORT_NAME, "AUTOMATIC", "GREEN", LAST_POSITION_AGV );
      assertDispatchSuccessful();
    }
  }

  // ----------------- JUnit test lifecycle methods --------------------

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Logs the test name through the shared timer so each test's start and end can be paired in
    // the log.
    _codeTimer.report( "BEGIN test: " + getName() );

    // Problem solutions, workflow rules and test data are prepared only when ECI is initialized;
    // otherwise setUp only runs the base setup and the timer report.
    if ( isEciInitialized() ) {
      _isInitialized = true;
      OptimizationTestUtils.loadSystemProvidedProblemSolutions();
      // reset data
      resetWorkflowRulesArtifacts();
      resetData();

    }

  }

  @Override
  protected void tearDown() throws Exception {
    // The flag is cleared before the end report and base tearDown, so it reads false after every
    // test.
    _isInitialized = false;

    _codeTimer.report( "END test: " + getName() );

    super.tearDown();
  }

  // ------------ Misc -----------------
  private static String sqlStatementForAsc() {
    // Placeholders fill CHE_ID, OPERATIONAL_STATUS, TECHNICAL_STATUS and LOCATION in that order,
    // and WORK_STATUS is always 'idle'. For example, testAscLogon inserts ASC01, AUTOMATIC, RED
    // and LAST_POSITION_ASC.
    return "INSERT INTO ASC_STATUS (CHE_ID, OPERATIONAL_STATUS, TECHNICAL_STATUS, LOCATION, WORK_STATUS )  VALUES ('%s','%s','%s', '%s','idle' )";
  }

  private static String sqlStatementForAgv() {
    // Only the first four columns vary; ORDER_GKEY '1', COMMAND_GKEY '2', LIFT_CAPABILITY,
    // FUEL_TYPE and IS_CHARGING are fixed for every AGV row.
    return "INSERT INTO AGV_STATUS  (CHE_ID, OPERATIONAL_STATUS, TECHNICAL_STATUS, LOCATION, ORDER_GKEY, COMMAND_GKEY, LIFT_CAPABILITY, FUEL_TYPE, IS_CHARGING)  VALUES ('%s','%s','%s', '%s','1','2', 'YES','BATTERY', 'NO')";
  }

  /**
   * inLastPosition goes only into the inserted row; the later position check always uses
   * LAST_POSITION_AGV, and every caller passes that same constant.
   */
  private void verifyAgvStatusUpdate( String inSqlStatement, String inCheShortName, String inOperationalStatus,
                                      String inTechnicalStatus, String inLastPosition )
          throws Exception {
    //Execute the sql statement and update the database

    getAutoDbEciTestMethods().getDatabaseHelper().execute( String.format( inSqlStatement, inCheShortName, inOperationalStatus,
            inTechnicalStatus, inLastPosition ) );

    // wait for ECS update to show up with the updated statuses
    BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue( getTestComponent(),
            new BusEventMatcher( BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName() ) );

    // poll returns null once MAX_TEST_WAIT_TIME_SEC (20 seconds) passes with no matching event,
    // and the assertNotNull then fails the test.
    IBusEvent event = busEventQueue.poll( MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS );
    assertNotNull( event );

    // make sure the proper operational status/last known status got updated
    assertAgvCheValues( inOperationalStatus, inTechnicalStatus );
  }

  /**
   * Parses LAST_POSITION_AGV into location type, id and slot through TransformersHelper, then
   * compares the carry Che's automation statuses, Che status and last known position with the
   * expected values.
   */
  private void assertAgvCheValues( @NotNull String inExpectedAgvOperationalStatus, @NotNull String inExpectedAgvTechnicalStatus ) {
    String lastPosition = LAST_POSITION_AGV;

    ValueSource autodbEciPositionVao = TransformersHelper.convertChePosLocString( LAST_POSITION_AGV, null, null );
    LocTypeEnum locTypeEnum = (LocTypeEnum) autodbEciPositionVao.getFieldValue( ArgoCompoundField.CHE_LAST_LOC_TYPE );
    String locId = (String) autodbEciPositionVao.getFieldValue( ArgoCompoundField.CHE_LAST_LOC_ID );
    String locSlot = (String) autodbEciPositionVao.getFieldValue( ArgoCompoundField.CHE_LAST_SLOT );
    LOGGER.debug( "finish to get locPosition data" );

    assertNotNull( locTypeEnum );
    assertNotNull( locId );
    assertNotNull( locSlot );

    // The session opened here is the one the Che is read in, and it ends at endHibernate after the
    // position compare.
    startHibernateWithUser( getEciUserContext() );

    Che che = _data.getCarryChe();
    assertNotNull( "There is not any che", che );
    LOGGER.debug( "start to get locPosition data" );

    LOGGER.debug( "N4 Che is: " + che );

    String technicalStatus = che.getCheAutoCheTechnicalStatus() ;
    assertEquals( "Technical status values are not equal", inExpectedAgvTechnicalStatus, technicalStatus  );

    String operationalStatus = che.getCheAutoCheOperationalStatus() ;
    assertEquals( "Operational status values are not equal", inExpectedAgvOperationalStatus, operationalStatus  );

    //checking for Che status
    CheStatusEnum expectedCheStatusEnum = TransformersHelper.getCheStatus( CheKindEnum.AGV, inExpectedAgvTechnicalStatus, inExpectedAgvOperationalStatus );

    // The expected Che status is derived by TransformersHelper from the AGV kind with technical
    // status first and operational status second, so a wrong argument order would compare against
    // a different mapping.
    CheStatusEnum cheStatus = che.getCheStatusEnum();
    assertEquals( "Che status values are not equal", expectedCheStatusEnum, cheStatus );

    // The facility scope level of the ECI user context supplies the Facility used to resolve the
    // position, so it must be present.
    Serializable scopeLevelCoord = getEciUserContext().getScopeCoordinate().getScopeLevelCoord( ArgoScope.FACILITY.intValue() );

    assertNotNull( scopeLevelCoord );

    // Resolves the parsed type, id and slot into a LocPosition with a BASIC20 length and no
    // further qualifier.
    LocPosition locPosition = LocPosition.resolvePosition( Facility.hydrate( scopeLevelCoord ), locTypeEnum, locId, locSlot, null, EquipBasicLengthEnum.BASIC20 );
    // The raw AGV position string is set as the operational position id before comparing; the ASC
    // check does not do this step.
    locPosition.updatePosOperationalPosId( LAST_POSITION_AGV );
    assertTrue( "loc positions are not equal", locPosition.isSamePosition( che.getCheLastKnownLocPos() ) );
    endHibernate();
  }


  /**
   * Same insert, wait and check sequence as the AGV variant, but it ends in the ASC check against
   * the fetch Che.
   */
  private void verifyAscStatusUpdate( @NotNull String inSqlStatement, @NotNull String inCheShortName, @NotNull String inOperationalStatus,
                                      @NotNull String inTechnicalStatus, @NotNull String inLastPosition )
          throws Exception {
    //Execute the sql statement and update the database

    getAutoDbEciTestMethods().getDatabaseHelper().execute( String.format( inSqlStatement, inCheShortName, inOperationalStatus,
            inTechnicalStatus, inLastPosition ) );

    // wait for ECS update to show up with the updated statuses
    BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue( getTestComponent(),
            new BusEventMatcher( BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName() ) );

    // Same 20-second bound; a null event means no acknowledged ECS update arrived in time.
    IBusEvent event = busEventQueue.poll( MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS );
    assertNotNull( event );

    // make sure the proper operational status/last known status got updated
    assertAscCheValues( inOperationalStatus, inTechnicalStatus );
  }

  /**
   * Reads the fetch Che instead of the carry Che, and parses LAST_POSITION_ASC into type, id and
   * slot the same way as the AGV check.
   */
  private void assertAscCheValues( @NotNull String inExpectedOperationalStatus, @NotNull String inExpectedTechnicalStatus ) {
    String lastPosition = LAST_POSITION_ASC;
    ValueSource autodbEciPositionVao = TransformersHelper.convertChePosLocString( LAST_POSITION_ASC, null, null );
    LocTypeEnum locTypeEnum = (LocTypeEnum) autodbEciPositionVao.getFieldValue( ArgoCompoundField.CHE_LAST_LOC_TYPE );
    String locId = (String) autodbEciPositionVao.getFieldValue( ArgoCompoundField.CHE_LAST_LOC_ID );
    String locSlot = (String) autodbEciPositionVao.getFieldValue( ArgoCompoundField.CHE_LAST_SLOT );
    LOGGER.debug( "finish to get locPosition data" );

    assertNotNull( locTypeEnum );
    assertNotNull( locId );
    assertNotNull( locSlot );

    startHibernateWithUser( getEciUserContext() );

    Che che = _data.getFetchChe();
    assertNotNull( "There is not any che", che );
    LOGGER.debug( "stat to get locPosition data" );

    LOGGER.debug( "N4 Che is: " + che );

    String technicalStatus = che.getCheAutoCheTechnicalStatus() ;
    assertEquals( "Technical status values are not equal", inExpectedTechnicalStatus, technicalStatus  );

    String operationalStatus = che.getCheAutoCheOperationalStatus() ;
    assertEquals( "Operational status values are not equal", inExpectedOperationalStatus, operationalStatus  );

    //checking for Che status
    CheStatusEnum expectedCheStatus = TransformersHelper.getCheStatus( CheKindEnum.ASC, inExpectedTechnicalStatus, inExpectedOperationalStatus );
    // Expected status comes from the ASC kind mapping of the given technical and operational
    // statuses.
    CheStatusEnum cheStatus = che.getCheStatusEnum();
    assertEquals( "Che status values are not equal", expectedCheStatus, cheStatus );

    Serializable scopeLevelCoord = getEciUserContext().getScopeCoordinate().getScopeLevelCoord( ArgoScope.FACILITY.intValue() );

    assertNotNull( scopeLevelCoord );

    if ( "OFFLINE".equals( inExpectedOperationalStatus ) ) {
      // no position check for an offline machine
      return;
    }
    // For ASC the position is compared as resolved, without setting an operational position id.
    LocPosition locPosition = LocPosition.resolvePosition( Facility.hydrate( scopeLevelCoord ), locTypeEnum, locId, locSlot, null, EquipBasicLengthEnum.BASIC20 );
    assertTrue( "loc positions are not equal", locPosition.isSamePosition( che.getCheLastKnownLocPos() ) );
    endHibernate();
  }


  /**
   * Builds the test data only when none is held yet and resets it inside a session, then truncates
   * both status tables so rows from earlier tests cannot feed the next status update.
   */
  private void resetData() throws BizViolation {
    startHibernateWithUser( getEciUserContext() );

    if ( _data == null ) {
      _data = BasicInterBlockJobTestData.getTestData();
      _data.reset();
    }
    endHibernate();

    // remove existing data from the database

    getAutoDbEciTestMethods().truncateDbEcsTables( "ASC_STATUS" );
    getAutoDbEciTestMethods().truncateDbEcsTables( "AGV_STATUS" );
  }


  /**
   * Passes only if dispatchCarryWi returns a non-null result; a BizViolation or BizFailure is
   * routed to failOnException.
   */
  private void assertDispatchSuccessful() {
    try {
      startHibernateWithUser( getEciUserContext() );
      assertNotNull( _data.dispatchCarryWi() );
    } catch ( BizViolation | BizFailure bv ) {
      failOnException( "assertDispatchSuccessful", bv );
    }
  }


  /**
   * A BizViolation is the only passing outcome; a BizFailure fails at once, and a dispatch that
   * returns normally leaves the flag false so the final assertTrue fails. The session is closed in
   * finally in every case.
   */
  private void assertAgvDispatchThrowsBizViolation() {
    Boolean bfCaught = false;
    try {
      startHibernateWithUser( getEciUserContext() );

      _data.dispatchCarryWi();
    } catch ( BizViolation bv ) {
      bfCaught = true;
      LOGGER.debug( "BizViolation caught as expected: " + bv.getLocalizedMessage() );

    } catch ( BizFailure bf ) {
      failOnException( "assertDispatchThrowsBizViolation", bf );
    } finally {
      endHibernate();
    }
    assertTrue( bfCaught );
  }

  /**
   * For ASC the blocked step is finding or creating a work assignment between the fetch Che and
   * the carry work instruction, which must raise the BizViolation.
   */
  private void assertAscDispatchThrowsBizViolation() {
    Boolean bfCaught = false;
    try {
      startHibernateWithUser( getEciUserContext() );
      // A failed assertNotNull throws an assertion error, not BizViolation, so it passes through
      // both catches after finally closes the session.
      assertNotNull( _data.getCarryWi() );
      WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment( _data.getFetchChe(), _data.getCarryWi() );
      assertNotNull( wa );
    } catch ( BizViolation bv ) {
      bfCaught = true;
      LOGGER.debug( "BizViolation caught as expected: " + bv.getLocalizedMessage() );

    } catch ( BizFailure bf ) {
      failOnException( "assertDispatchThrowsBizViolation", bf );
    } finally {
      endHibernate();
    }
    assertTrue( bfCaught );
  }


  // ------------ member vars ----------------------
  private static final Logger LOGGER = Logger.getLogger( AutoDbLogonLogoffSaTestSuite.class );
  /**
   * Upper bound in seconds on each wait for the acknowledged ECS update event.
   */
  private static final int MAX_TEST_WAIT_TIME_SEC = 20;
  /**
   * Written into LOCATION by every ASC test and parsed by TransformersHelper in the check, which
   * must yield a non-null type, id and slot.
   */
  private static final String LAST_POSITION_ASC = "YARD.01ASC.1.014.1";
  private static final String LAST_POSITION_AGV = "WSTP.01WS.1";
  /**
   * Used as CHE_ID in the inserted rows, so they must name the fetch and carry Ches of the test
   * data.
   */
  private static final String ASC_SHORT_NAME = "ASC01";
  private static final String AGV_SHORT_NAME = "AGV01";

  //-----------//

  private final CodeTimer _codeTimer = new CodeTimer( LOGGER );

  /**
   * Set true in setUp only when ECI is initialized and reset to false in tearDown.
   */
  private boolean _isInitialized;
  /**
   * Test data holding the fetch Che, carry Che and carry work instruction; created lazily by
   * resetData.
   */
  private BaseSingleCntrMoveTestData _data;


  //---Logs on by default ---//
  static {
    // Raises the class logger to DEBUG when debug is not already enabled, so the debug lines in
    // the checks are always written.
    if ( !LOGGER.isDebugEnabled() ) {
      LOGGER.setLevel( Level.DEBUG );
    }
  }

}
