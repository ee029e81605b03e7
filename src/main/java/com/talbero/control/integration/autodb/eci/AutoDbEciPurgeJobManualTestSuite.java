/*
 * Manual integration tests that put known rows into database tables, run the sdm_purgeAllJob
 * stored procedure and then check how many rows are left. Each test empties its tables, inserts
 * rows through the database helper or a seed script, checks the starting row counts, calls the
 * procedure in the syntax that formatStoredProcedure builds for the current database type, and
 * then checks the final counts. Oracle and SQL Server runs differ in date expressions, script
 * folders and call syntax, and on Oracle two of the tests return right after the purge call
 * without checking anything. The static _dbHelper is set only by the QC-commands test, and
 * tearDown uses it to switch SQL Server identity insert off again.
 */
package com.talbero.control.integration.autodb.eci;

import com.google.common.base.Preconditions;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.control.util.AbstractScriptTextProcessor;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.control.util.ControlFileUtils;
import com.talbero.control.util.MapBuilder;
import com.talbero.control.util.ScriptExecutionException;
import com.talbero.framework.persistence.DatabaseType;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AutoDbEciPurgeJobManualTestSuite extends AutoDbTestCase {

  /**
   * Labels that appear only in the failure message of assertTableSize, to tell which stage of a
   * test failed.
   */
  private static final String SITUATION_INITIAL          = "initial";
  private static final String SITUATION_FINAL            = "final";

  private static final String SDMSCRIPTVAR_SCHEMA                      = "sdm_schema";
  private static final String SDMSCRIPTVAR_ARCTABLEPREFIX             = "arc_table_prefix";

  /**
   * Reference for the next work instruction row; it is post-incremented, so in testRevertedWiPurge
   * the first row gets 0 and the second gets 1 on a fresh instance.
   */
  private long _containerWiRef;

  /**
   * Static, so it keeps its value across tests in the same run; it stays null until
   * testPurgeOldQcCommandsWithoutQcOrders runs, and while it is null tearDown does nothing extra.
   */
  private static EcsDbDatabaseHelper _dbHelper;

  /**
   * Seed script name, appended to the folder returned by getTestDataFilePath.
   */
  private static final String TEST_DATA_CONTAINER_VALIDATION           = "test_data_container_relation_purge.sql";
  private static final String TEST_DATA_PURGE_QC_COMMANDS              = "test_data_purge_QcCommands_Without_QcOrders.sql";

  /**
   * Purge-procedure load scripts, appended to the sd_maint classpath folder for the matching
   * database type in the QC-commands test.
   */
  private static final String LOAD_ORACLE_PROCS_PURGEJOB               = "sd_load_procs_purgejob.sqlplus";
  private static final String LOAD_SQL_PROCS_PURGEJOB                  = "sd_load_procs_purgejob_for_testing.sqlcmd";

  public AutoDbEciPurgeJobManualTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  @Override
  protected void tearDown() throws Exception {
    // SQL Server lets only one table per session have IDENTITY_INSERT ON, and the QC-commands test
    // leaves it on for QC_ORDERS, so both tables are switched off here to leave the shared
    // connection in its default state.
    super.tearDown();

    if (_dbHelper != null && DatabaseType.SQLSERVER.equals(_dbHelper.databaseType())) {
      _dbHelper.execute("SET IDENTITY_INSERT QC_ORDERS OFF");
      _dbHelper.execute("SET IDENTITY_INSERT QC_COMMANDS OFF");
    }
  }

  /**
   * Before touching any table it requires revertedWiExpiryAgeMinutes to be 0 and operationalFlags
   * to be 2; otherwise assertIntegerParameterValue throws IllegalStateException and nothing is
   * inserted.
   */
  public void testRevertedWiPurge() {
    // prerequisite parameter settings
    assertIntegerParameterValue( 0, "revertedWiExpiryAgeMinutes");
    assertIntegerParameterValue( 2, "operationalFlags");
    final AutoDbEcsTestMethods autodbEciTestMethods = this.getAutoDbEciTestMethods();
    // The helper resolves the archive table name; both tables are truncated so the counts below
    // start from zero.
    final String wisArchiveTableName = autodbEciTestMethods.getArchiveTableName( "WORK_INSTRUCTION_STATUS");
    autodbEciTestMethods.truncateDbEcsTables( "WORK_INSTRUCTION_STATUS");
    autodbEciTestMethods.truncateDbEcsTables( wisArchiveTableName);

    // prepare work instructions
    final long nonRevertedWiGkey = _containerWiRef++;
    this.insertWorkInstructionEntry( nonRevertedWiGkey, Boolean.FALSE);
    final long revertedWiGkey = _containerWiRef++;
    this.insertWorkInstructionEntry( revertedWiGkey, Boolean.TRUE);
    this.assertTableSize( 0, wisArchiveTableName, SITUATION_INITIAL);
    this.assertTableSize( 2, "WORK_INSTRUCTION_STATUS", SITUATION_INITIAL);

    // execute test
    autodbEciTestMethods.getDatabaseHelper().invokeStoredProcedure( formatStoredProcedure( "sdm_purgeAllJob"));

    // validate test
    this.assertTableSize( 1, wisArchiveTableName, SITUATION_FINAL);
    this.assertTableSize( 1, "WORK_INSTRUCTION_STATUS", SITUATION_FINAL);
  }

  /**
   * Runs the script named by the adapter property sdm-reload-script from the sdm-scripts folder; a
   * null exit code passes, and only a non-null code other than RC_EXIT_SUCCESS fails the test.
   */
  public void testAbilityToLoadPurgeScriptObjects() throws IOException, ScriptExecutionException {
    final String sdmScriptPath = this.getEciAdapterProperty( "sdm-scripts");
    final String loadProcsPurgeJobScriptName = this.getEciAdapterProperty( "sdm-reload-script");
    final Map<String, Object> runTimeArgs = new HashMap<String, Object>();
    final EcsDbDatabaseHelper dbHelper = this.getAutoDbEciTestMethods().getDatabaseHelper();
    final String loadProcsPurgeJobScriptPath = ControlFileUtils.concatPathStringParts( sdmScriptPath, loadProcsPurgeJobScriptName);
    final Long exitCode = dbHelper.executeScript( runTimeArgs, loadProcsPurgeJobScriptPath);
    if (( null != exitCode) && ( !AbstractScriptTextProcessor.RC_EXIT_SUCCESS.equals( exitCode))) {
      fail( String.format( "script failed with exitCode(%s)", exitCode));
    }
  }

  public void testValidateAgvOrderPurgeWithContainerRelation() throws IOException, ScriptExecutionException {
    final AutoDbEcsTestMethods autodbEciTestMethods = this.getAutoDbEciTestMethods();
    // resetting
    final Map<String, Object> runTimeArgs = new HashMap<String, Object>();
    // Reloads the purge objects first; unlike testAbilityToLoadPurgeScriptObjects, the exit code
    // here is not checked.
    this.getAutoDbEciTestMethods().getDatabaseHelper().executeScript( runTimeArgs, ControlFileUtils.concatPathStringParts( this.getEciAdapterProperty( "sdm-scripts"), this.getEciAdapterProperty( "sdm-reload-script")));
    autodbEciTestMethods.truncateDbEcsTables("WORK_INSTRUCTION_STATUS", "BERTH_STATUS", "QC_WORK_QUEUE_STATUS", "AGV_ORDERS", "AGV_COMMANDS");
    // The seed script must leave 2 berth, 2 work queue and 5 rows in each of the work instruction,
    // AGV order and AGV command tables, or the checks below throw.
    autodbEciTestMethods.getDatabaseHelper().executeScript( runTimeArgs, ControlFileUtils.concatPathStringParts( getTestDataFilePath(), TEST_DATA_CONTAINER_VALIDATION));
    this.assertTableSize( 2, "BERTH_STATUS", SITUATION_FINAL);
    this.assertTableSize( 2, "QC_WORK_QUEUE_STATUS", SITUATION_FINAL);
    this.assertTableSize( 5, "WORK_INSTRUCTION_STATUS", SITUATION_FINAL);
    this.assertTableSize( 5, "AGV_ORDERS", SITUATION_FINAL);
    this.assertTableSize( 5, "AGV_COMMANDS", SITUATION_FINAL);

    // execute test
    autodbEciTestMethods.getDatabaseHelper().invokeStoredProcedure( formatStoredProcedure( "sdm_purgeAllJob"));

    // On Oracle the test ends after the purge call, so the emptied AGV tables are only checked on
    // SQL Server.
    if (DatabaseType.ORACLE.equals( this.getAutoDbEciTestMethods().getDatabaseHelper().databaseType())) {
      return;
    }

    // validate test
    this.assertTableSize( 0, "AGV_ORDERS", SITUATION_FINAL);
    this.assertTableSize( 0, "AGV_COMMANDS", SITUATION_FINAL);
  }


  public void testPurgeOldQcCommandsWithoutQcOrders() throws IOException, ScriptExecutionException {

    // roll-back some steps in the setup methods
    AutomationTestUtils.disableWorkFlows();
    final AutoDbEcsTestMethods autodbEciTestMethods = this.getAutoDbEciTestMethods();
    _dbHelper = autodbEciTestMethods.getDatabaseHelper();
    // These expressions are inserted unquoted into the SQL, so the database evaluates them:
    // SYSDATE - 1.2 is 1.2 days (28.8 hours) ago and the SQL Server form is 25 hours ago, both
    // older than one day.
    String moreThanOneDay = "";
    String today          = "";

    // settings for date usages in test data creation
    if ( DatabaseType.ORACLE.equals( _dbHelper.databaseType())) {
      today          = "SYSDATE";
      moreThanOneDay = "SYSDATE - 1.2";

    } else {

      // Needed so that the inserts below can supply explicit key values for QC_COMMANDS on SQL
      // Server.
      _dbHelper.execute("SET IDENTITY_INSERT QC_COMMANDS ON");
      today          = "SYSDATETIME()";
      moreThanOneDay = "DATEADD(HOUR, -25, SYSDATETIME())";
    }


    autodbEciTestMethods.truncateDbEcsTables( "QC_COMMANDS", "QC_ORDERS");
    // Numeric placeholders are unquoted and text placeholders are quoted; the final CREATED value
    // is unquoted so the date expression above is evaluated and not stored as text.
    final String sqlInsertCommand = "insert into QC_COMMANDS (ORDER_GKEY, COMMAND_GKEY, COMMAND_VERSION, QC_ID, REFERENCE_ID, STATUS, CONTAINER_LAST_LOCATION, CONTAINER_CURR_LOCATION, CONTAINER_ORIG_LOCATION, CONTAINER_LENGTH, TRANSACTION_ID, TRANSACTION_REF, CREATED)  values (%s,%s, %s, '%s','%s', '%s','%s', '%s', '%s', %s, %s,'%s', %s)";
    // build entries in qcCommands
    _dbHelper.execute( String.format( sqlInsertCommand
        , 1, 1, 1, "QC101", "QC101_TEST0000001_REF"
        , "COMPLETE", "YARD.01ASC.1.014.1", "YARD.01ASC.1.014.1"
        , "VESSEL.C11.01.01.82", 40, BasicVesselLoadJobTestData.QC_TRANS_ID, BasicVesselLoadJobTestData.QC_TRANS_REF, moreThanOneDay));

    _dbHelper.execute( String.format( sqlInsertCommand
        , 2, 2, 1, "QC101", "QC101_TEST0000001_REF"
        , "WORKING", "YARD.01ASC.1.014.1", "YARD.01ASC.1.014.1"
        , "VESSEL.C11.01.01.82", 40, BasicVesselLoadJobTestData.QC_TRANS_ID, BasicVesselLoadJobTestData.QC_TRANS_REF, moreThanOneDay));

    _dbHelper.execute( String.format( sqlInsertCommand
        , 3, 3, 1, "QC101", "QC101_TEST0000001_REF"
        , "COMPLETE", "YARD.01ASC.1.014.1", "YARD.01ASC.1.014.1"
        , "VESSEL.C11.01.01.82", 40, BasicVesselLoadJobTestData.QC_TRANS_ID, BasicVesselLoadJobTestData.QC_TRANS_REF, moreThanOneDay));


    _dbHelper.execute( String.format( sqlInsertCommand
        , 4, 4, 1, "QC101", "QC101_TEST0000001_REF"
        , "WORKING", "YARD.01ASC.1.014.1", "YARD.01ASC.1.014.1"
        , "VESSEL.C11.01.01.82", 40, BasicVesselLoadJobTestData.QC_TRANS_ID, BasicVesselLoadJobTestData.QC_TRANS_REF, today));

    _dbHelper.execute( String.format( sqlInsertCommand
        , 5, 5, 1, "QC101", "QC101_TEST0000001_REF"
        , "WORKING", "YARD.01ASC.1.014.1", "YARD.01ASC.1.014.1"
        , "VESSEL.C11.01.01.82", 40, BasicVesselLoadJobTestData.QC_TRANS_ID, BasicVesselLoadJobTestData.QC_TRANS_REF, today));

    _dbHelper.execute( String.format( sqlInsertCommand
        , 6, 6, 1, "QC101", "QC101_TEST0000001_REF"
        , "WORKING", "YARD.01ASC.1.014.1", "YARD.01ASC.1.014.1"
        , "VESSEL.C11.01.01.82", 40, BasicVesselLoadJobTestData.QC_TRANS_ID, BasicVesselLoadJobTestData.QC_TRANS_REF, today));
    // end build entries in qcCommands

    // return to configured setting
    if ( DatabaseType.SQLSERVER.equals( _dbHelper.databaseType())) {
      // Identity insert moves from QC_COMMANDS to QC_ORDERS because SQL Server allows it on only
      // one table at a time; tearDown switches it off later.
      _dbHelper.execute("SET IDENTITY_INSERT QC_COMMANDS OFF");
      _dbHelper.execute("SET IDENTITY_INSERT QC_ORDERS ON");
    }

    // build entries in qcOrders
    final String sqlInsertOrder = "insert into QC_ORDERS (ORDER_GKEY, COMMAND_GKEY, ORDER_VERSION, QC_ID, STATUS, TRANSFER_ALLOWED, CREATED)  values (%s, %s, %s, '%s','%s','%s',%s)";
    // The orders reuse gkeys 3 and 6, so one old command and one new command have an order.
    _dbHelper.execute( String.format( sqlInsertOrder, 3, 3, 1, "QC101", "WORKING", "YES", moreThanOneDay));
    _dbHelper.execute( String.format( sqlInsertOrder, 6, 6, 1, "QC101", "WORKING", "YES", today));

    this.assertTableSize( 6, "QC_COMMANDS", SITUATION_FINAL);
    this.assertTableSize( 2, "QC_ORDERS", SITUATION_FINAL);


    final Long exitCode;
    String sdmScriptPath = "";
    String loadProcsPurgeJobScriptName = "";

    // The purge procedures are loaded from a fixed classpath folder for each database type, not
    // from the adapter properties used by the other tests.
    if ( DatabaseType.ORACLE.equals( _dbHelper.databaseType())) {
       sdmScriptPath             = "classpath:/eci/db/autodb/orascripts/sd_maint";
       loadProcsPurgeJobScriptName  = LOAD_ORACLE_PROCS_PURGEJOB;
       exitCode = _dbHelper.executeScript( new HashMap<String, Object>(), ControlFileUtils.concatPathStringParts( sdmScriptPath, loadProcsPurgeJobScriptName));
    } else {
       sdmScriptPath             = "classpath:/eci/db/autodb/sqlscripts/sd_maint";
       loadProcsPurgeJobScriptName  = LOAD_SQL_PROCS_PURGEJOB;
       final HashMap<String, Object> scriptObjects = new HashMap<String, Object>();
       exitCode = _dbHelper.executeScript( scriptObjects, ControlFileUtils.concatPathStringParts( sdmScriptPath, loadProcsPurgeJobScriptName));
    }
    // Same exit-code rule as testAbilityToLoadPurgeScriptObjects: a null code is accepted.
    if (( null != exitCode) && ( !AbstractScriptTextProcessor.RC_EXIT_SUCCESS.equals( exitCode))) {
      fail( String.format( "script failed with exitCode(%s)", exitCode));
    }

    // execute test
    _dbHelper.invokeStoredProcedure( formatStoredProcedure( "sdm_purgeAllJob"));

    // On Oracle the test stops here; on SQL Server the purge must remove exactly two of the six
    // commands and keep both orders.
    if ( DatabaseType.ORACLE.equals( _dbHelper.databaseType())) {
      return;
    }

    // validate test
    this.assertTableSize( 4, "QC_COMMANDS", SITUATION_FINAL);
    this.assertTableSize( 2, "QC_ORDERS", SITUATION_FINAL);
  }

  /**
   * Any database type other than Oracle gets the SQL Server folder.
   */
  private String getTestDataFilePath() {
    if ( DatabaseType.ORACLE.equals( this.getAutoDbEciTestMethods().getDatabaseHelper().databaseType())){
      return "classpath:/testdata/eci/autodb/orascripts";
    }
    else {
      return "classpath:/testdata/eci/autodb/sqlscripts";
    }
  }

  /**
   * For "sdm_purgeAllJob" SQL Server gets "exec sdm_purgeAllJob", while Oracle gets an anonymous
   * PL/SQL block that declares an int variable and passes it as the procedure's single argument.
   */
  private String formatStoredProcedure( final String inStoredProecureName) {
    if ( DatabaseType.ORACLE.equals( this.getAutoDbEciTestMethods().getDatabaseHelper().databaseType())){
      return String.format( "declare nPurgedEntries int;\nbegin\n%s(nPurgedEntries);\nend;", inStoredProecureName);
    }
    else {
      return String.format( "exec %s", inStoredProecureName);
    }
  }

  private String getConfiguredEciAdapterId() {
    final String eciAdapterId = EciConfigurationHelper.getUniqueAdapterId(
        EciConfigurationHelper.getAdapterIds(
            null
            , "autodb"
            , "teams"
            , "yardcrane"
        )
    );
    if ( null == eciAdapterId) {
      fail( "no supported ECI adapter instance was found for this run; test skipped");
      return null;
    }
    return eciAdapterId;
  }

  @NotNull
  private String getEciAdapterProperty( @NotNull final String inPropertyName) {
    // The adapter id comes from getAutoDbEciAdapterId in the superclass; a missing property raises
    // NullPointerException with a message naming the adapter and the property.
    final String autodbEciAdapterId = this.getAutoDbEciAdapterId();
    return Preconditions.checkNotNull(
         EciConfigurationHelper.getEciConfiguration().adapterProperties(autodbEciAdapterId).getProperty(inPropertyName)
        ,"could not retrieve value for ECI adapter(%s) property(%s)", autodbEciAdapterId, inPropertyName
    );
  }

  /**
   * Counts rows with getNumberOfRecords; a mismatch throws IllegalStateException, not an assertion
   * failure, with a message such as "incorrect(final) size(3) of(QC_ORDERS); expected(2)".
   */
  private void assertTableSize( final long inExpectedSize, @NotNull final String inTableName, @NotNull final String inSituation) {
    final long actualSize = this.getAutoDbEciTestMethods().getDatabaseHelper().getNumberOfRecords( inTableName);
    Preconditions.checkState(
        inExpectedSize == actualSize
        ,"incorrect(%s) size(%s) of(%s); expected(%s)", inSituation, actualSize, inTableName, inExpectedSize
    );
  }


  /**
   * Used as a precondition check: a wrong database setting stops the test before any data changes.
   */
  private void assertIntegerParameterValue( final long inExpectedValue, @NotNull final String inIntegerParameterName) {
    final long actualValue = this.getIntegerParameterValue( inIntegerParameterName);
    Preconditions.checkState(
        inExpectedValue == actualValue,
        "the value of the parameter(%s) must be(%s) prior to running this test; instead, it was found to be(%s)"
        , inIntegerParameterName
        , inExpectedValue
        , actualValue
    );
  }

  private long getIntegerParameterValue( @NotNull final String inIntegerParameterName) {
    // Reads the VALUE column of the SDM_INTEGER_PARAMETERS row whose NAME matches; a null value
    // throws NullPointerException with the parameter name in the message.
    final Long recordValue = this.getAutoDbEciTestMethods().getDatabaseHelper().getRecordValue( Long.class, "VALUE", "SDM_INTEGER_PARAMETERS", "NAME", inIntegerParameterName);
    return Preconditions.checkNotNull( recordValue, "null value found for integer parameter(%s)", inIntegerParameterName);
  }

  /**
   * Every value is derived from the reference, so rows stay distinct: reference 1 gives CID1,
   * length 1001, height 2001, weight 3001, ISO1 and, unless reverted, work queue WQ1.
   */
  private void insertWorkInstructionEntry( final long inContainerWiRef, final boolean inIsRevertedWi) {
    final Map<String, Object> dbEntryInsertionMap = new MapBuilder<String, Object>( 16)
      .put( "CONTAINER_ID", String.format( "CID%d", inContainerWiRef))
      .put( "CONTAINER_WI_REF", inContainerWiRef)
      .put( "CONTAINER_LENGTH_CM", 1000L + inContainerWiRef)
      .put( "CONTAINER_HEIGHT_CM", 2000L + inContainerWiRef)
      .put( "CONTAINER_WEIGHT_KG", 3000L + inContainerWiRef)
      .put( "CONTAINER_ISO", String.format( "ISO%s", inContainerWiRef))
      .put( "IS_TANK", "YES")
      .put( "RACK_SUITABLE", "YES")
      .put( "HOLD", "NONE")
      .put( "MOVE_KIND", "RECV")
      .put( "WORK_QUEUE", inIsRevertedWi ? null : String.format( "WQ%s", inContainerWiRef))
      .put( "MOVE_STAGE", inIsRevertedWi ? "NONE" : "PLANNED")
      .put( "HAS_TOP_RAILS", "YES")
      .put( "HAS_BOTTOM_RAILS", "NO")
      .put( "UPDATED", new Date())
      .getMap()
    ;
    this.getAutoDbEciTestMethods().getDatabaseHelper().insertRecord( "WORK_INSTRUCTION_STATUS", dbEntryInsertionMap);
  }

}
