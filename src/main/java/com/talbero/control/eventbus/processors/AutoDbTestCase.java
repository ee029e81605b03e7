/*
 * Base class for tests that need an emulated AutoDB ECI adapter reached through the ESB. setUp
 * resolves the configured adapter of type "autodb" or "teams", stores its id, type and user
 * context, resets the emulated database and waits for the CONTROL ESB context. If no such adapter
 * is configured, setUp returns early and the initialized flag stays false, which subclasses test
 * through isTestSkippedBecauseAutoDbNotEnabled or isEciInitialized. The remaining helpers write
 * rows straight into the ECS tables through the database helper held by AutoDbEcsTestMethods, so
 * they need a completed setUp.
 */
package com.talbero.control.eventbus.processors;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ContextHelper;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.SqlTableInsertionHelper;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.autodb.AutoDbEciAdapter;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.ControlEsbConfigContext;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.configuration.ESBNodeTypeEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.LogUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AutoDbTestCase extends BaseControlTestCase {


  public AutoDbTestCase(@NotNull final String inTestName) {
    super(inTestName);
  }


  /**
   * Builds an ESB context of CONTROL configuration type with the node type overridden and the
   * given classpath files; Arrays.asList wraps the varargs array, so the resulting list has fixed
   * size.
   */
  @NotNull
  protected static ControlEsbConfigContext createTestControlEsbConfigContext(
      @NotNull final ESBNodeTypeEnum inESBNodeTypeEnum,
      @NotNull final String... inEsbConfigFiles) {
    final ControlEsbConfigContext eciEsbConfigContext = new ControlEsbConfigContext();
    eciEsbConfigContext.setOverrideESBNodeTypeEnum(inESBNodeTypeEnum);
    eciEsbConfigContext.setConfigurationTypeEnum(EsbConfigurationTypeEnum.CONTROL);
    eciEsbConfigContext.setFilesInClassPath(Arrays.asList(inEsbConfigFiles));
    return eciEsbConfigContext;
  }


  @NotNull
  protected String getAutoDbEciAdapterId() {
    // Throws NullPointerException with "initialization error" when setUp returned early and the id
    // was never assigned.
    return Preconditions.checkNotNull(_eciAdapterId, "initialization error");
  }


  @NotNull
  protected String getAutoDbEciAdapterType() {
    return Preconditions.checkNotNull(_eciAdapterType, "initialization error");
  }


  @NotNull
  protected AutoDbEciAdapter getAutoDbEciAdapter() {
    // Looks the adapter up in the factory on every call by id, so it fails the same way as
    // getAutoDbEciAdapterId before initialization.
    return EciAdapterHelper.getEciAdapterFactory().getEciAdapter(AutoDbEciAdapter.class,
                                                                 getAutoDbEciAdapterId());
  }


  @Override
  protected void setUp() throws Exception {
    super.setUp();

    // Adapters of either type are treated as AutoDB for these tests.
    String[] supportedEciAdapterTypes = {
        "autodb",
        "teams"
    };

    // When neither type is configured, the helper logs a warning and setUp stops here: every field
    // below stays null and _isEciInitialized stays false.
    if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(supportedEciAdapterTypes)) {
      return;
    }

    this._eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType(supportedEciAdapterTypes);
    // The type is read back from the resolved id, so it records which of the two supported types
    // is actually configured.
    this._eciAdapterType = EciConfigurationHelper.getEciAdapterTypeForId(_eciAdapterId);
    this._autodbEciTestMethods = new AutoDbEcsTestMethods();

    this._userContext = _autodbEmulationTestHelper.getEciUserContext(_eciAdapterId);

    //Prior to tests, reset AutoDB database
    //and enable features necessary for test to be successful
    this._autodbEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET,
                                                      TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
    this._autodbEmulationTestHelper.setUp(getClass(), getName(), _eciAdapterId);
    // Blocks until the CONTROL ESB context is running, so tests can send messages as soon as setUp
    // returns.
    ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);

    // Set only once the emulation and ESB are ready; an early return above leaves it false.
    this._isEciInitialized = true;

    //Load system provided code extensions.
    ControlTestUtils.loadSystemProvidedCodeExtensions();
  }


  @Override
  protected void tearDown() throws Exception {
    // Helper teardown runs before the base class teardown.
    this._autodbEmulationTestHelper.tearDown();
    super.tearDown();
  }


  /**
   * Null when setUp returned early.
   */
  protected UserContext getEciUserContext() {
    return this._userContext;
  }


  @NotNull
  protected AutoDbEcsTestMethods getAutoDbEciTestMethods() {
    // Fails the test with a clear message instead of returning null when setUp did not finish.
    assertNotNull("test not setup properly", this._autodbEciTestMethods);
    return this._autodbEciTestMethods;
  }


  protected boolean isEciInitialized() {
    return this._isEciInitialized;
  }


  /**
   * Never modifies the input. If the key is present, even mapped to null, the same map is returned
   * unchanged; otherwise a LinkedHashMap copy is returned with the field appended last. Example:
   * {A=1} with ("B", 2) gives a new {A=1, B=2}; with ("A", 5) it gives back {A=1}.
   */
  @NotNull
  protected Map<String, Object> addDbMessageFieldIfNotPresent(
      @NotNull final Map<String, Object> inDbMessageMap,
      @NotNull final String inDbMessageFieldName,
      @Nullable final Object inDbMessageFieldValue) {
    if (inDbMessageMap.containsKey(inDbMessageFieldName)) {
      return inDbMessageMap;
    }
    final Map<String, Object> augmentedDbMessageMap = new LinkedHashMap<>(inDbMessageMap);
    augmentedDbMessageMap.put(inDbMessageFieldName, inDbMessageFieldValue);
    return augmentedDbMessageMap;
  }


  protected void insertDataIntoWorkQueueBufferStatusTable(@NotNull WorkQueueBufferStatus inWorkQueueBufferStatus) {

    // The drive data provider is invalidated for the current thread's yard key, which is only
    // available inside a Hibernate session started with the ECI user.
    startHibernateWithUser(getEciUserContext());
    Serializable threadYardKey = ContextHelper.getThreadYardKey();
    assertNotNull(threadYardKey);
    _driveDataProvider.invalidate(threadYardKey, true);
    endHibernate();

    // Emptying the table first leaves exactly this one row after the insert, which the select-flow
    // check expecting one row relies on.
    _autodbEciTestMethods.truncateDbEcsTables("WORK_QUEUE_BUFFER_STATUS");

    // Values are substituted unescaped by String.format; the four time columns use %d, so their
    // getters must return integral values or format throws IllegalFormatConversionException.
    // Example: start time 20 becomes '20'.
    String insertSqlTemplate = "insert into work_queue_buffer_status " +
                               " (qc_id, work_queue, entry_buffer_start," +
                               "entry_buffer_start_time, " +
                               " entry_buffer_end, entry_buffer_end_time, " +
                               "exit_buffer_start, exit_buffer_start_time," +
                               "exit_buffer_end, exit_buffer_end_time )" +
                               "  values ('%s','%s', '%s', '%d', " +
                               " '%s', '%d', '%s', '%d', '%s', '%d')";


    EcsDbDatabaseHelper databaseHelper = _autodbEciTestMethods.getDatabaseHelper();
    databaseHelper.execute(String.format(insertSqlTemplate,
                                         inWorkQueueBufferStatus.getQcId(),
                                         inWorkQueueBufferStatus.getWorkQueue(),
                                         inWorkQueueBufferStatus.getEntryBufferStart(),
                                         inWorkQueueBufferStatus.getEntryBufferStartTime(),
                                         inWorkQueueBufferStatus.getEntryBufferEnd(),
                                         inWorkQueueBufferStatus.getEntryBufferEndTime(),
                                         inWorkQueueBufferStatus.getExitBufferStart(),
                                         inWorkQueueBufferStatus.getExitBufferStartTime(),
                                         inWorkQueueBufferStatus.getExitBufferEnd(),
                                         inWorkQueueBufferStatus.getExitBufferEndTime()));
  }


  /**
   * Returns false once setUp completed; otherwise logs at info, whatever the logger level, and
   * returns true so the caller can skip its test.
   */
  protected boolean isTestSkippedBecauseAutoDbNotEnabled(@NotNull final Logger inLogger) {
    if (isEciInitialized()) {
      return false;
    }
    LogUtils.forceLogAtInfo(inLogger,
                            String.format("test(%s) requiring AutoDB ECI will not run; environment not configured for AUTODB", getName()));
    return true;
  }


  protected void insertIntoQcWqStatusAutoDb(@NotNull String inWqName, @NotNull String inWqStatus) {

    // A java.sql.Date of the current instant, used for both START_TIME and END_TIME.
    java.util.Date timeNow = new java.sql.Date(new Date().getTime());

    // ImmutableMap keeps insertion order, so the column names taken from keySet line up with the
    // values passed to insertRecord; all columns except WORK_QUEUE and WQ_STATUS get fixed
    // placeholder values.
    Map<String, Object> valuesToInsert = ImmutableMap.<String, Object>builder()
                                                     .put("WORK_QUEUE", inWqName)
                                                     .put("MOVE_KIND", "mkind")
                                                     .put("ABOVE_BELOW", "a")
                                                     .put("QC_ID", "qcid")
                                                     .put("VESSEL_VISIT", "vv")
                                                     .put("VESSEL_BAY", "vb")
                                                     .put("WQ_SEQ", 1)
                                                     .put("CONFIGURATION", "conf")
                                                     .put("START_TIME", timeNow)
                                                     .put("END_TIME", timeNow)
                                                     .put("WQ_STATUS", inWqStatus).build();

    Set<String> columNames = valuesToInsert.keySet();
    SqlTableInsertionHelper sqlTableInsertionHelper =
        new SqlTableInsertionHelper(getAutoDbEciTestMethods().getDatabaseHelper().getDataSource(),
                                    "QC_WORK_QUEUE_STATUS",
                                    columNames.toArray(new String[columNames.size()]));
    sqlTableInsertionHelper.insertRecord(valuesToInsert);
  }


  private final EciEmulationTestHelper _autodbEmulationTestHelper = new AutoDbEmulationTestHelper();
  /**
   * Fetched by bean name when the test instance is constructed, so the Roastery bean context must
   * already be available then.
   */
  private final IDriveDataProvider _driveDataProvider =
      (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
  private boolean _isEciInitialized;
  private String _eciAdapterId;
  private String _eciAdapterType;
  private UserContext _userContext;
  private AutoDbEcsTestMethods _autodbEciTestMethods;


}
