package com.talbero.control.eci.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.talbero.control.business.atoms.EciAdapterStatusEnum;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.eci.EciScriptRunner;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.util.MapBuilder;
import com.talbero.control.util.ScriptExecutionException;
import com.talbero.control.util.TestResultsHelper;
import com.talbero.framework.persistence.DatabaseType;
import com.talbero.framework.portal.Gullectors;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 *    tests for DDL generation, script invocation, etc.
 * </p>
 *
 */
public class EciTestConfigurationSaTestSuite extends BaseTestCase {

  private static final Logger LOGGER = Logger.getLogger(EciTestConfigurationSaTestSuite.class);

  /**
   * format string for use in issuing GREP: expected match is followed by file name containing pattern(s) and pattern(s)
   */
  private static final String GREP_RESULT_FORMAT = "assertion(%s,%s): expected match for grep(%s,%s): %s";
  private static final String SCRIPTVAR_BUILD_FOLDER = "build_folder";

  /** parameterized query: count matching rows in supplied table */
  private static final String SQL_QUERY_TABLE_T_COUNT = "select count(*) from %s";

  private static ImmutableMap<String, Object> teamsStatusRecord;

  private static final String ADAPTER_STATUS_UP = "UP";
  private static final String ADAPTER_STATUS_DOWN = "DOWN";

  public EciTestConfigurationSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  /**
   * tests DDL generation for the autodb and teams adapter types
   *
   * @throws IOException
   * @throws ScriptExecutionException
   */
  public void testAutoDbDdlGeneration() throws IOException, ScriptExecutionException {
    // note: multiple adapters per type not yet accommodated in tests
    assertDdlForAdapterType("autodb");
    assertDdlForAdapterType("teams");
  }

  /**
   * tests the adapter status retrieval script for each jdbc adapter type configured:<ul>
   * <li>expect proper return value per adapter type
   * </ul>
   * @throws BizViolation
   */
  public void testJdbcEciAdapterStatus() throws BizViolation {

    // With no adapter of a supported type configured, the test returns here and passes without
    // asserting anything.
    final String eciAdapterId = getConfiguredEciAdapterId();
    if (eciAdapterId == null) {
      return;
    }
    // The helper's testing options are set before setUp is called with this test's class, name and
    // adapter id.
    final EciEmulationTestHelper autodbEmulationTestHelper = new AutoDbEmulationTestHelper();
    autodbEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET,
                                                TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
    autodbEmulationTestHelper.setUp(getClass(), getName(), eciAdapterId);

    // Both status runs share this instant, so each inserts the same start time (one hour earlier)
    // and heartbeat time.
    final LocalDateTime now = LocalDateTime.now();

    // An UP status row is expected to make the adapter report ACTIVE.
    doJdbcEciAdapterStatusTest(eciAdapterId,
                               now,
                               ADAPTER_STATUS_UP,
                               AdapterStatusTests.assertStatus(EciAdapterStatusEnum.ACTIVE));

    // A DOWN status row is expected to make the adapter report CONNECTED, not ACTIVE.
    doJdbcEciAdapterStatusTest(eciAdapterId,
                               now,
                               ADAPTER_STATUS_DOWN,
                               AdapterStatusTests.assertStatus(EciAdapterStatusEnum.CONNECTED));
  }

  /**
   * tests the truncation script: a row inserted after the rebuild is expected to be gone after truncation
   *
   * @throws IOException
   * @throws ScriptExecutionException
   */
  public void testTruncationScript() throws IOException, ScriptExecutionException {

    final String eciAdapterId = getConfiguredEciAdapterId();
    if (eciAdapterId == null) {
      return;
    }

    // rebuild the ECS db
    final Map<String, Object> rebuildScriptVars = new LinkedHashMap<>(16);
    // The rebuild runs first, so the test table exists and is empty before rows are counted; the
    // empty map is filled with the script's variables.
    assertEciScriptInvocation(eciAdapterId,
                              "rebuildScript",
                              rebuildScriptVars);
    LogUtils.forceLogAtInfo(LOGGER, String.format("rebuildScriptVars(%s)", rebuildScriptVars));

    ///
    ///        actual table truncation starts here
    ///
    final EcsDbDatabaseHelper ecsDbDatabaseHelper = new EcsDbDatabaseHelper(eciAdapterId);
    // This table must exist in the rebuilt schema, because the count query fails otherwise.
    final String testTable = "AGV_CONTAINER_UPDATE";

    // expect empty tables after recreate
    assertTableTruncated(ecsDbDatabaseHelper,
                         testTable,
                         true);

    // insert a row so that truncation has something to remove
    ecsDbDatabaseHelper.insertRecord(testTable,
                                     ImmutableMap.of("CHE_ID", "che1",
                                                     "CONTAINER_ID", "cont1",
                                                     "CONTAINER_STATE", "full",
                                                     "LOCATION", "here",
                                                     "UPDATED", new Date()));

    // expect a non-empty table after insert
    assertTableTruncated(ecsDbDatabaseHelper,
                         testTable,
                         false);
    ///
    ///       run the actual invoked script to test
    ///
    final Map<String, Object> truncateScriptVars = new LinkedHashMap<>(16);
    // This must run after the insert above, so that the final empty check shows the script removed
    // a row rather than finding nothing to remove.
    assertEciScriptInvocation(eciAdapterId,
                              "truncateScript",
                              truncateScriptVars);
    LogUtils.forceLogAtInfo(LOGGER, String.format("truncateScriptVars(%s)", truncateScriptVars));

    ///
    ///   ...assert again after the actual cleanup
    ///
    // expect empty tables after cleanup
    assertTableTruncated(ecsDbDatabaseHelper,
                         testTable,
                         true);
  }

  public void testGenerationOfEciDdl()
      throws IOException, ScriptExecutionException {

    final String eciAdapterId = getConfiguredEciAdapterId();
    if (eciAdapterId == null) {
      return;
    }

    final Map<String, Object> scriptVars = new LinkedHashMap<>(16);
    // The rebuild leaves build_folder or src_folder in scriptVars, and this is where the generated
    // DDL is read from below.
    assertEciScriptInvocation(eciAdapterId,
                              "rebuildScript",
                              scriptVars);

    // A null adapter type or database type stops the test with a NullPointerException carrying the
    // message.
    final String eciAdapterType = Preconditions.checkNotNull(EciConfigurationHelper.getEciAdapterTypeForId(eciAdapterId),
                                                             "can't get type of ECI adapter id(%s)",
                                                             eciAdapterId);

    final DatabaseType dbType = Preconditions.checkNotNull(EciConfigurationHelper.getEciDatabaseTypeForId(eciAdapterId),
                                                           "can't get type of ECI database (property '%s') for adapter id(%s)",
                                                           eciAdapterId);
    // Only the assertions matching this adapter's type and database type are checked.
    assertProperDdlGenerated(eciAdapterType, dbType, new File(getGeneratedDdlDirectory(scriptVars)));
  }

  /**
   * assert simple table conditions: are there any data rows?...how many (if any)?
   *
   * @param inEcsDbDatabaseHelper interface to ECS DB for this adapter
   * @param inTableName table to check
   * @param inIsExpectedToBeEmpty test condition: is the table expected to have no rows?
   */
  private static void assertTableTruncated(@NotNull final EcsDbDatabaseHelper inEcsDbDatabaseHelper,
                                           @NotNull final String inTableName,
                                           final boolean inIsExpectedToBeEmpty) {

    // The table name goes into the SQL text as is, so it must be a plain table identifier.
    final String queryTableSqlText = String.format(SQL_QUERY_TABLE_T_COUNT, inTableName);
    // Read as Number because the Java type of count(*) depends on the JDBC driver, for example
    // BigDecimal or Integer.
    final Number tableSize = inEcsDbDatabaseHelper.queryForObject(queryTableSqlText, Number.class);
    LogUtils.forceLogAtInfo(LOGGER, String.format("inIsExpectedToBeEmpty(%s), result(%s) from(%s)",
                                                  inIsExpectedToBeEmpty,
                                                  tableSize,
                                                  queryTableSqlText));
    // fail throws, so tableSize is known to be non-null on the lines after this check.
    if (tableSize == null) {
      fail(String.format("no result returned from(%s)", queryTableSqlText));
    }
    final long recordCount = tableSize.longValue();
    // Fails when the expectation and the result disagree: expecting empty with 3 rows gives true
    // != false, and expecting non-empty with 0 rows gives false != true.
    if (inIsExpectedToBeEmpty != (0 == recordCount)) {
      fail(String.format("table(%s) has(%s) rows when expected to be %sempty",
                         inTableName,
                         recordCount,
                         inIsExpectedToBeEmpty  ?  ""
                                                : "not "));
    }
  }

  /**
   * derive the directory in which DDL was generated from the variables of the script invocation:
   * build_folder if present, else src_folder
   *
   * @param inScriptVars script invocation variables
   *
   * @return non-null path name
   */
  @NotNull
  private static String getGeneratedDdlDirectory(@NotNull final Map<String, Object> inScriptVars) {
    // build_folder wins over src_folder; a missing key, a null value or a non-String value counts
    // as absent.
    final Object buildFolderValue = inScriptVars.get(SCRIPTVAR_BUILD_FOLDER);
    if (buildFolderValue instanceof String) {
      return String.valueOf(buildFolderValue);
    }

    final Object srcFolderValue = inScriptVars.get("src_folder");
    if (srcFolderValue instanceof String) {
      return String.valueOf(srcFolderValue);
    }

    // fail
    fail(String.format("could not find DDL directory from scriptVars(%s)", inScriptVars));
    // The compiler cannot tell that fail never returns, so this throw ends the path without a
    // return value.
    throw new IllegalStateException();
  }

  /**
   * assert that the ECI script named by the given property runs with a zero (or no) exit code; the variables
   * of the invocation are left in the supplied map.
   *
   * @param inEciAdapterId ECI adapter under test
   * @param inEciScriptNameProperty name of the ECI property naming the script to invoke
   * @param inOutObservedScriptVars observed variables after script invocation
   *
   * @throws IOException
   * @throws ScriptExecutionException
   */
  private static void assertEciScriptInvocation(@NotNull final String inEciAdapterId,
                                                @NotNull final String inEciScriptNameProperty,
                                                @NotNull final Map<String, Object> inOutObservedScriptVars)
      throws IOException, ScriptExecutionException{

    final EciTestConfiguration eciTestConfiguration = new EciTestConfiguration(EciConfigurationHelper.getEciConfiguration(),
                                                                               EciAdapterHelper.getEciAdapterFactory());
    // The script fills inOutObservedScriptVars with its variables as a side effect.
    final Long exitCode = eciTestConfiguration.invokeJdbcEciAdapterScript(inEciAdapterId,
                                                                          inOutObservedScriptVars,
                                                                          inEciScriptNameProperty);
    // A null exit code counts as success; only a non-zero value fails.
    if (null != exitCode  && 0 != exitCode.longValue()) {
      fail(String.format("exitCode(%s) from script invocation", exitCode));
    }
  }

  /**
   * the assertions themselves:<ul>
   *   <li> observed contents of DDL hoped for by specified ECI adapter type and DBMS type
   *   </ul>
   *
   * @param inEciAdapterType type of ECI adapter under test
   * @param inEciDbType type of ECS DB under test (for this ECI Adapter!)
   * @param inGeneratedDdlDir directory in which DDL was generated
   *
   * @throws IOException if a generated DDL file can't be read
   */
  private static void assertProperDdlGenerated(@NotNull final String inEciAdapterType,
                                               @NotNull final DatabaseType inEciDbType,
                                               @NotNull final File inGeneratedDdlDir)
      throws IOException {

    LogUtils.forceLogAtInfo(LOGGER, String.format("inspecting(%s) ECI adapter type(%s)",
                                                  inGeneratedDdlDir,
                                                  inEciAdapterType));

    // Failures are collected so one run reports every unmatched assertion, not just the first.
    final Collection<String> errors = new LinkedList<>();

    // iterate the assertions that apply to this adapter and database type and GREP their files
    for (final FileGrepAssertion fileGrepAssertion : FILE_GREP_ASSERTIONS) {
      // A null adapter type or database type on an assertion matches any value, so for example the
      // autodb IS_CHARGING checks apply to both SQLSERVER and ORACLE.
      if ((fileGrepAssertion.getEciAdapterType() == null  ||  inEciAdapterType.equals(fileGrepAssertion.getEciAdapterType())) &&
          (fileGrepAssertion.getDbType() == null          ||  inEciDbType.equals(fileGrepAssertion.getDbType())))
      {
        final String pathString = fileGrepAssertion.getPathString();
        final Pattern[] patterns = fileGrepAssertion.getPatterns();

        // inspect the generated file
        final Path path = new File(inGeneratedDdlDir, pathString).toPath();
        // A missing file is only logged, so an assertion whose file was not generated never fails.
        if (!path.toFile().exists()) {
          LogUtils.forceLogAtInfo(LOGGER, String.format("NOTE: file(%s) not found; skipping", pathString));
          continue;
        }

        // run GREP
        final Collection<String> grepResults = grepFile(path, patterns);
        final int actualCount = grepResults.size();
        final String grepResultString = String.format(GREP_RESULT_FORMAT,
                                                      inEciAdapterType,
                                                      inEciDbType,
                                                      Arrays.toString(patterns),
                                                      pathString,
                                                      grepResults);
        LogUtils.forceLogAtInfo(LOGGER, grepResultString);
        // An assertion fails only when no line of the file matches any of its patterns.
        if (0 == actualCount) {
          errors.add(String.format("failed %s", grepResultString));
        }
      }
    }

    if (!errors.isEmpty()) {
      fail(String.format("assertion(s) failed: %s", errors));
    }
  }


  /**
   * utility: run the current JRE's GREP...not each OS!
   *
   * @param inPath file input
   * @param inPatterns patterns to GREP
   *
   * @return strings that match patterns
   *
   * @throws IOException
   */
  @NotNull
  private static Collection<String> grepFile(@NotNull final Path inPath,
                                             @NotNull final Pattern... inPatterns) throws IOException {

    final Collection<Predicate<String>> patternMatchers = new LinkedList<>();
    for (final Pattern pattern : inPatterns) {
      // find matches anywhere in the line, so a pattern need not cover the whole line.
      patternMatchers.add((inLine) -> pattern.matcher(inLine).find());
    }
    // try-with-resources closes the file handle. Files.lines decodes as UTF-8 and throws
    // UncheckedIOException on malformed input.
    try(final Stream<String> stream = Files.lines(inPath)) {
      // The patterns are OR-ed together; with no patterns the filter matches nothing, and the
      // caller counts that as a failure.
      return stream
          .filter(patternMatchers.stream().reduce(Predicate::or).orElse((inElse) -> false))
          .collect(Gullectors.<String>toImmutableList());
    }
  }

  /**
   * uses supplied values to update status table source for known adapter types ({autodb, teams, yardcranes})
   *
   * @param inAdapterId the adapter ID to use in a table update
   * @param inStartTime start time to represent in a table update
   * @param  inReferenceTime Hartbeat time to represent in a table update
   * @param inStatus UP or DOWN
   */
  private static void updateStatusTableForType(@NotNull final String inAdapterId,@NotNull final Timestamp inStartTime,
                                               @NotNull final Timestamp inReferenceTime, @NotNull final String inStatus) {
    // A null adapter type inserts no row. An unknown type is skipped here, although
    // deleteStatusTable throws for it first.
    final String adapterType = EciConfigurationHelper.getEciAdapterTypeForId(inAdapterId);

    if (null != adapterType) {
      switch (adapterType) {
        case "autodb":
        case "teams":
          updateAutoDbStatusTable(inAdapterId, inStartTime, inReferenceTime, inStatus);
          break;
        case "yardcrane":
          updateYardCraneStatusTable(inAdapterId, inStartTime, inReferenceTime, inStatus);
          break;
        default:
          // do nothing
          break;
      }
    }
  }

  /**
   * uses supplied values to update status table source for AutoDB and TEAMS adapters
   *
   * @param inAdapterId the adapter ID to use in a table update
   * @param inStartTime start time to represent in a table update
   * @param  inReferenceTime Hartbeat time to represent in a table update
   * @param inStatus UP or DOWN
   */
  private static void updateAutoDbStatusTable(@NotNull final String inAdapterId,
                                                               @NotNull final Timestamp inStartTime,
                                                               @NotNull final Timestamp inReferenceTime,
                                              @NotNull final String inStatus) {
    // The table must be empty before the insert; doJdbcEciAdapterStatusTest clears it first, so
    // leftovers from a failed run don't break this check.
    final EcsDbDatabaseHelper ecsDbDatabaseHelper = new EcsDbDatabaseHelper(inAdapterId);
    assertTableTruncated(ecsDbDatabaseHelper,
                         "TEAMS_APPLICATION_STATUS",
                         true);
    // This static field is overwritten on every call, so it holds the last row inserted.
    teamsStatusRecord = ImmutableMap.of("SYSTEM_ID", "SPARCS N4",
                                        "START_TIME", inStartTime,
                                        "REFERENCE_TIME", inReferenceTime,
                                        "UPDATED", inReferenceTime,
                                        "STATUS", inStatus);
    ecsDbDatabaseHelper.insertRecord("TEAMS_APPLICATION_STATUS", teamsStatusRecord);

    // Confirms that the insert produced a row before the adapter's status is read.
    assertTableTruncated(ecsDbDatabaseHelper,
                         "TEAMS_APPLICATION_STATUS",
                         false);
  }

  /**
   * uses supplied values to update status table source for yardcranes
   *
   * @param inAdapterId the adapter ID to use in a table update
   * @param inStartTime start time to represent in a table update
   * @param  inReferenceTime Hartbeat time to represent in a table update
   * @param inStatus UP or DOWN
   */
  private static void updateYardCraneStatusTable(@NotNull final String inAdapterId,
                                                 @NotNull final Timestamp inStartTime,
                                                 @NotNull final Timestamp inReferenceTime,
                                                 @NotNull final String inStatus) {
    final EcsDbDatabaseHelper ecsDbDatabaseHelper = new EcsDbDatabaseHelper(inAdapterId);
    // Same empty, insert, non-empty sequence as the AutoDB table, applied to
    // ECS_APPLICATION_STATUS.
    assertTableTruncated(ecsDbDatabaseHelper,
                         "ECS_APPLICATION_STATUS",
                         true);
    ecsDbDatabaseHelper.insertRecord("ECS_APPLICATION_STATUS",
                                     ImmutableMap.of("SYSTEM_ID", "SPARCS N4",
                                                     "START_TIME", inStartTime,
                                                     "REFERENCE_TIME", inReferenceTime,
                                                     "UPDATED", inReferenceTime,
                                                     "STATUS", inStatus));

    assertTableTruncated(ecsDbDatabaseHelper,
                         "ECS_APPLICATION_STATUS",
                         false);
  }

  /**
   * perform the actual assertions of the jdbc adapter status test.
   *
   * @param inAdapterId ...the adapter to put into the desired state
   * @param inRefTime starting reference time (updated event time)
   * @param inStatus desired adapter status (up or down) for this test
   * @param inTest test to perform
   */
  private static void doJdbcEciAdapterStatusTest(@NotNull final String inAdapterId,
                                                 @NotNull final LocalDateTime inRefTime,
                                                 @NotNull final String inStatus,
                                                 @NotNull final Consumer<EciAdapterStatusEnum> inTest) {
    // For a reference time of 10:00, the start time is 09:00 and the heartbeat is 10:00.
    final Timestamp startTime = Timestamp.valueOf(inRefTime.minus(1L, ChronoUnit.HOURS));
    final Timestamp lastHeatbeat = Timestamp.valueOf(inRefTime);

    // preemptively clear the table for the assertions to follow...
    deleteStatusTable(inAdapterId);

    // appropriate status rows are added for adapter-specific table; test is then run...
    try {
      // first update the table to setup this required state
      updateStatusTableForType(inAdapterId,
                               startTime,
                               lastHeatbeat,
                               inStatus);

      // The adapter is queried only after the status row is inserted, so getStatus sees the row
      // for inStatus.
      final IEciAdapter eciAdapter = EciAdapterHelper.getEciAdapterFactory().getEciAdapter(IEciAdapter.class, inAdapterId);
      final EciAdapterStatusEnum operationalStatus = eciAdapter.getStatus();
      LogUtils.forceLogAtInfo(LOGGER, String.format("operationalStatus(%s)", operationalStatus));

      // If inTest throws, finally still empties the table, so the next call's empty-table check
      // before its insert holds.
      inTest.accept(operationalStatus);
    }
    finally {
      // ...clear the table for the next go-around
      deleteStatusTable(inAdapterId);
    }
  }

  /**
   * removes any entires from the status table source for known adapter types ({autodb, teams, yardcranes})
   *
   * @param inAdapterId ...the adapter id, whose tables are desired to be cleared
   */
  private static void deleteStatusTable(final String inAdapterId) {
    // A null adapter type truncates nothing.
    EcsDbDatabaseHelper ecsDbDatabaseHelper = new EcsDbDatabaseHelper(inAdapterId);
    final String adapterType = EciConfigurationHelper.getEciAdapterTypeForId(inAdapterId);

    if (null != adapterType) {
      switch (adapterType) {
        case "teams":
        case "autodb":
          ecsDbDatabaseHelper.truncateTable("TEAMS_APPLICATION_STATUS");
          break;
        case "yardcrane":
          ecsDbDatabaseHelper.truncateTable("ECS_APPLICATION_STATUS");
          break;
        // Unlike updateStatusTableForType, an unknown type throws here. This runs before the
        // update, so an unknown type never reaches it.
        default:
          LOGGER.warn("unsupported operation on this adapter type");
          throw new UnsupportedOperationException();
      }
    }
  }

  /**
   * @return an arbitrary choice of a configured ADAPTER ID from the supported adapter types: one ID or none...that's it.
   */
  @Nullable
  private String getConfiguredEciAdapterId() {

    // Only autodb, teams and yardcrane adapters are looked up; a null result makes the calling
    // test skip.
    final String eciAdapterId = EciConfigurationHelper.getUniqueAdapterId(
        EciConfigurationHelper.getAdapterIds(null,
                                             "autodb",
                                             "teams",
                                             "yardcrane"));
    if (eciAdapterId == null) {
      LogUtils.forceLogAtInfo(LOGGER, "no supported ECI adapter instance was found for this run; test skipped");
      return null;
    }
    LogUtils.forceLogAtInfo(LOGGER, String.format("running test(%s) for ECI AdapterId(%s)", getName(), eciAdapterId));
    return eciAdapterId;
  }

  @Nullable
  private String getConfiguredTlsAdapterId() {

    // Same lookup as getConfiguredEciAdapterId, restricted to the tls type.
    final String eciAdapterId = EciConfigurationHelper.getUniqueAdapterId(EciConfigurationHelper.getAdapterIds(null,
                                                                                                               "tls"));
    if (eciAdapterId == null) {
      LogUtils.forceLogAtInfo(LOGGER, "no supported ECI adapter instance was found for this run; test skipped");
      return null;
    }
    LogUtils.forceLogAtInfo(LOGGER, String.format("running test(%s) for ECI AdapterId(%s)", getName(), eciAdapterId));
    return eciAdapterId;
  }

  private void assertDdlForAdapterType(@NotNull final String inEciAdapterType)
      throws IOException, ScriptExecutionException {

    final DatabaseType[] eciDbTypes = {DatabaseType.SQLSERVER, DatabaseType.ORACLE};
    // The script path is built only from the database type, for example ORACLE gives
    // classpath:/eci/db/autodb/orascripts/invoke-rebuild-ddl.script.
    final Map<DatabaseType, String> eciDbTypeToDdlDirMap = ImmutableMap.of(DatabaseType.SQLSERVER, "sqlscripts",
                                                                           DatabaseType.ORACLE,    "orascripts");

    for (final DatabaseType eciDbType : eciDbTypes) {

      // first regenerate DDL distribution to be tested
      final String scriptPathString = String.format("classpath:/eci/db/autodb/%s/invoke-rebuild-ddl.script",
                                                    eciDbTypeToDdlDirMap.get(eciDbType));
      final TestResultsHelper testResultsHelper = new TestResultsHelper(getClass(), getName(), new Date());
      final Map<String,Object> scriptVars = MapBuilder.of("dest_folder", testResultsHelper.getTestCaseResultsFolder(),
                                                          "db_type", eciDbType);
      final Long exitCode = EciScriptRunner.invokePathScriptForType(inEciAdapterType,
                                                                    scriptPathString,
                                                                    scriptVars);
      // The exit code is only logged here; a failed run shows up through missing directory
      // variables or unmatched patterns.
      LogUtils.forceLogAtInfo(LOGGER, String.format("exitCode(%s), vars(%s)", exitCode, scriptVars));

      // If the script left no build_folder or src_folder in scriptVars, getGeneratedDdlDirectory
      // fails the test.
      assertProperDdlGenerated(inEciAdapterType, eciDbType, new File(getGeneratedDdlDirectory(scriptVars)));
    }
  }

  /**
   * run GREP of specified patterns against a resource (path) and return matching lines in that file
   */
  private static class FileGrepAssertion {

    private String _eciAdapterType;
    private String _pathString;
    private DatabaseType _dbType;
    private Pattern[] _patterns;

    @NotNull
    FileGrepAssertion file(@NotNull final String inPathString) {
      _pathString = inPathString;
      return this;
    }

    @NotNull
    FileGrepAssertion patterns(@NotNull final Pattern... inPatterns) {
      // The array is copied so that later changes to the caller's array don't alter the assertion.
      _patterns = inPatterns.clone();
      return this;
    }

    /**
     * @param inCaseInsensitivePatternStrings expressions to ignore case when utilized
     *
     * @return this
     */
    @NotNull
    FileGrepAssertion patterns(@NotNull final String... inCaseInsensitivePatternStrings) {
      // Compiled case-insensitive, so IS_CHARGING also matches is_charging in the generated DDL.
      return patterns(compilePatternStrings(Pattern.CASE_INSENSITIVE, inCaseInsensitivePatternStrings));
    }

    @NotNull
    FileGrepAssertion adapter(@NotNull final String inEciAdapterType) {
      _eciAdapterType = inEciAdapterType;
      return this;
    }

    @NotNull
    FileGrepAssertion db(@NotNull final DatabaseType inDbType) {
      _dbType = inDbType;
      return this;
    }

    @NotNull
    Pattern[] getPatterns() {
      // Throws NullPointerException if patterns was never set; the copy keeps callers from
      // changing the stored array.
      return Preconditions.checkNotNull(_patterns).clone();
    }

    @NotNull
    String getPathString() {
      // Throws NullPointerException if file was never set.
      return Preconditions.checkNotNull(_pathString);
    }

    @Nullable
    String getEciAdapterType() {
      return _eciAdapterType;
    }

    @Nullable
    DatabaseType getDbType() {
      return _dbType;
    }

    @NotNull
    private static Pattern[] compilePatternStrings(final int inPatternFlags,
                                                   @NotNull final String... inPatternStrings) {
      final Pattern[] patterns = new Pattern[inPatternStrings.length];
      for (int i = 0; i < inPatternStrings.length; i++) {
        patterns[i] = Pattern.compile(inPatternStrings[i], inPatternFlags);
      }
      return patterns;
    }
  }

  /**
   * captures checks for existence of specific patterns (regular expressions) in specific paths relative to the
   * loaded extent of generated DDL
   */
  private static final FileGrepAssertion[] FILE_GREP_ASSERTIONS = {
      // the current set, generally conditional on adapter type and database type
      new FileGrepAssertion().adapter("autodb")
                             .file("TRANSFER_POINT_STATUS.sql")
                             .patterns("IS_CHARGING"),
      new FileGrepAssertion().adapter("autodb")
                             .file("AGV_STATUS.sql")
                             .patterns("IS_CHARGING"),
      new FileGrepAssertion().adapter("autodb")
                             .file("ASC_COMMANDS.sql")
                             .patterns("ecs_problem_(description|type)"),
      new FileGrepAssertion().adapter("teams")
                             .file("ASC_COMMANDS.sql")
                             .patterns("teams_problem_(description|type)"),
      new FileGrepAssertion().adapter("autodb")
                             .file("ECS_APPLICATION_STATUS.sql")
                             .patterns("ecs_application_status"),
      new FileGrepAssertion().adapter("teams")
                             .file("ECS_APPLICATION_STATUS.sql")
                             .patterns("teams_application_status"),
      new FileGrepAssertion().adapter("autodb")
                             .file("TRIGGER_STATUS_HANDLED_ECS.sql")
                             .patterns("trigger_status_handled_ecs"),
      new FileGrepAssertion().adapter("teams")
                             .file("TRIGGER_STATUS_HANDLED_ECS.sql")
                             .patterns("trigger_status_handled_teams"),
      new FileGrepAssertion().adapter("autodb")
                             .file("create_sequence.sql")
                             .patterns("ecs_sequence"),
      new FileGrepAssertion().adapter("teams")
                             .file("create_sequence.sql")
                             .patterns("teams_sequence"),
      new FileGrepAssertion().adapter("autodb")
                             .file("write_trigger_event.sql")
                             .patterns("ecs_sequence")
                             .db(DatabaseType.ORACLE),
      new FileGrepAssertion().adapter("teams")
                             .file("write_trigger_event.sql")
                             .patterns("teams_sequence")
                             .db(DatabaseType.ORACLE),
  };

}
