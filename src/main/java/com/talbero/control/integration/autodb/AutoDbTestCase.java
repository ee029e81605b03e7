/*
 * Abstract base for tests that need an AutoDB or TEAMS ECI adapter, plus helpers that write rows
 * into AutoDB tables. setUp finds the adapter id configured for either type and records its type.
 * It then builds the test methods object, fetches the ECI user context and configures and starts
 * the emulation helper. Next it waits for the CONTROL ESB context, marks the ECI as initialized
 * and loads code extensions. If neither type is configured, setUp returns early and leaves every
 * adapter field null, so subclasses should call the skip checks before using the getters or insert
 * helpers.
 */
package com.talbero.control.integration.autodb;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ContextHelper;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.SqlTableInsertionHelper;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.EciConfiguration;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.eci.autodb.AutoDbEciAdapter;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.ControlEsbConfigContext;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.eventbus.processors.WorkQueueBufferStatus;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.LogUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  Provides connectivity to autodb db for running autodb ecs related tests.
 *
 */
public abstract class AutoDbTestCase extends BaseControlTestCase {

    /**
     * Passed as the wait argument to waitForQueryResult when confirming that an inserted AGV
     * command row is visible.
     */
    protected static final int WAIT_TIME = 65000;

    public AutoDbTestCase(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * Builds a CONTROL-typed ESB config context for the given node type, with the config files
     * listed in the order given; passing no files yields an empty file list.
     */
    @NotNull
    protected static ControlEsbConfigContext createTestControlEsbConfigContext(@NotNull final IEciConfiguration.EciNodeType inEciNodeType,
                                                                               @NotNull final String... inEsbConfigFiles) {
        EciConfiguration eciConfiguration = new EciConfiguration(inEciNodeType);
        ControlEsbConfigContext eciEsbConfigContext = new ControlEsbConfigContext(eciConfiguration);
        eciEsbConfigContext.setConfigurationTypeEnum(EsbConfigurationTypeEnum.CONTROL);

        eciEsbConfigContext.setFilesInClassPath(Arrays.asList(inEsbConfigFiles));
        return eciEsbConfigContext;
    }

    @NotNull
    protected String getAutoDbEciAdapterId() {
        // Throws NullPointerException with "initialization error" if setUp returned early because
        // neither adapter type was configured, or if called before setUp.
        return Preconditions.checkNotNull(_eciAdapterId, "initialization error");
    }

    @NotNull
    protected String getAutoDbEciAdapterType() {
        return Preconditions.checkNotNull(_eciAdapterType, "initialization error");
    }

    @NotNull
    protected AutoDbEciAdapter getAutoDbEciAdapter() {
        // Looks the adapter up from the factory on every call, so it fails the same way as
        // getAutoDbEciAdapterId when setUp did not assign an id.
        return EciAdapterHelper.getEciAdapterFactory().getEciAdapter(AutoDbEciAdapter.class, getAutoDbEciAdapterId());
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // Both types are accepted here; failIfNoAutoDbOrTeamsEci checks the same two names.
        final String[] supportedEciAdapterTypes = new String[] {"autodb", "teams"};

        // Returning here leaves _isEciInitialized false, and tests detect this through
        // isEciInitialized or the two skip checks.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(supportedEciAdapterTypes)) {
            return;
        }

        _eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType(supportedEciAdapterTypes);
        // The type is read back from the id so that later checks can tell an autodb adapter from a
        // teams one.
        _eciAdapterType = EciConfigurationHelper.getEciAdapterTypeForId(_eciAdapterId);

        // construct AutoDbEcsTestMethods
        _autodbEciTestMethods = new AutoDbEcsTestMethods();

        _userContext =_autodbEmulationTestHelper.getEciUserContext(_eciAdapterId);

        // Options are set before the helper's setUp, which receives the test class, test name and
        // adapter id.
        _autodbEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET, TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);

        _autodbEmulationTestHelper.setUp(getClass(), getName(), _eciAdapterId);

        // wait for ECI Context
        ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);

        // Set only after the ESB context wait returns, so a true flag means the whole setup path
        // completed.
        _isEciInitialized = true;

        // load code extensions
        ControlTestUtils.loadSystemProvidedCodeExtensions();
    }

    @Override
    protected void tearDown() throws Exception {
        // The finally block makes the base tearDown run even when the emulation teardown throws;
        // the emulation teardown also runs when setUp returned early.
        try {
            _autodbEmulationTestHelper.tearDown();
        } finally {
            super.tearDown();
        }
    }

    protected UserContext getEciUserContext() {
        return _userContext;
    }

    @NotNull
    protected AutoDbEcsTestMethods getAutoDbEciTestMethods() {
        // Fails with a clear message, rather than returning null, when setUp skipped construction.
        assertNotNull("test not setup properly", _autodbEciTestMethods);
        return _autodbEciTestMethods;
    }

    protected boolean isEciInitialized() {
        return _isEciInitialized;
    }

    protected void failIfNoAutoDbOrTeamsEci() {
        // Asserts initialization first, then requires at least one of the two types in the enabled
        // list; otherwise the test fails.
        assertTrue("this test expects an initialized AutoDb or TEAMS ECI adapter", isEciInitialized());
        final List<String> enabledEciAdapterTypes = EciConfigurationHelper.getEnabledEciAdapterTypes();

        // look for any enabled EciAdapterType that is "autodb" or "teams"
        final ImmutableList<String> candidateEciAdapterTypes = ImmutableList.of("autodb", "teams");
        for (String eciAdapterType : candidateEciAdapterTypes) {
            if (enabledEciAdapterTypes.contains(eciAdapterType)) {
                return;
            }
        }
        fail("this test expects an AutoDb or TEAMS ECI adapter to be enabled");
    }

    @NotNull
    protected Map<String, Object> addDbMessageFieldIfNotPresent(
        @NotNull final Map<String, Object> inDbMessageMap,
        @NotNull final String inDbMessageFieldName,
        @Nullable final Object inDbMessageFieldValue) {

        // if inDbMessageFieldName present in inDbMessageMap, this is a no-op
        if (inDbMessageMap.containsKey(inDbMessageFieldName)) {
            // Returns the caller's own map instance unchanged when the key exists, even if its
            // value differs from the one passed.
            return inDbMessageMap;
        }

        // inDbMessageFieldName not present, add inDbMessageFieldName
        // SINCE ImmutableMap DISALLOWS {null} VALUES, MUST USE LinkedHashMap INSTEAD
        final Map<String, Object> augmentedDbMessageMap = new LinkedHashMap<>(inDbMessageMap);
        augmentedDbMessageMap.put(inDbMessageFieldName, inDbMessageFieldValue);
        return augmentedDbMessageMap;
    }

    protected void insertDataIntoWorkQueueBufferStatusTable(@NotNull final WorkQueueBufferStatus inWorkQueueBufferStatus) {
        // Invalidates drive data for the current thread's yard key inside a Hibernate session
        // opened for the ECI user; assertNotNull fails the test if no yard key is bound.
        startHibernateWithUser(getEciUserContext());
        Serializable threadYardKey = ContextHelper.getThreadYardKey();
        assertNotNull(threadYardKey);
        _driveDataProvider.invalidate(threadYardKey, true);
        endHibernate();

        // Truncating first leaves the table holding only the row inserted below.
        _autodbEciTestMethods.truncateDbEcsTables("WORK_QUEUE_BUFFER_STATUS");

        // Buffer names are formatted with %s and the four time fields with %d, so those getters
        // must return integral values or String.format throws IllegalFormatConversionException;
        // every value ends up quoted in the SQL text.
        String insertSqlTemplate =  "insert into work_queue_buffer_status " +
            " (qc_id, work_queue, entry_buffer_start," +
            "entry_buffer_start_time,  entry_buffer_end, entry_buffer_end_time, " +
            "exit_buffer_start, exit_buffer_start_time," +
            "exit_buffer_end, exit_buffer_end_time )  " +
            "values ('%s','%s', '%s', '%d',  '%s', '%d', '%s', '%d', '%s', '%d')";
        EcsDbDatabaseHelper databaseHelper = _autodbEciTestMethods.getDatabaseHelper();
        databaseHelper.execute(String.format(insertSqlTemplate, inWorkQueueBufferStatus.getQcId(),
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

    // RETURNS TRUE IF AutoDb ECI Adapter not enabled IE TEST WILL RETURN WITHOUT EXECUTING
    protected boolean isTestSkippedBecauseAutoDbNotEnabled(@NotNull Logger inLogger) {
        // Returns false when the ECI is initialized; otherwise it force-logs an info line naming
        // the test and returns true so the caller can return early.
        if (isEciInitialized()) {
            return false;
        }
        LogUtils.forceLogAtInfo(inLogger,
            String.format("test(%s) requiring AutoDB ECI will not run; environment not configured for AUTODB", getName()));
        return true;
    }

    protected void insertIntoQcWqStatusAutoDb(@NotNull String inWqName, @NotNull String inWqStatus) {

        // The current time is wrapped as java.sql.Date and used for both START_TIME and END_TIME.
        Date timeNow = new java.sql.Date(new Date().getTime());
        // ImmutableMap keeps insertion order, so the column names taken from keySet line up with
        // the map passed to insertRecord; every column except WORK_QUEUE and WQ_STATUS gets a
        // fixed placeholder value.
        Map<String, Object> valuesToInsert = ImmutableMap.<String,Object>builder()
                .put("WORK_QUEUE", inWqName)
                .put("MOVE_KIND", "mkind")
                .put("ABOVE_BELOW", "a")
                .put("QC_ID", "qcid")
                .put("VESSEL_VISIT", "vv")
                .put("VESSEL_BAY", "vb")
                .put("WQ_SEQ",1)
                .put("CONFIGURATION","conf")
                .put("START_TIME", timeNow)
                .put("END_TIME", timeNow)
                .put("WQ_STATUS", inWqStatus)
                .build();

        // The column list is derived from the map itself, so adding a column means adding one put
        // call.
        final Set<String> columNames = valuesToInsert.keySet();
        final SqlTableInsertionHelper sqlTableInsertionHelper = new SqlTableInsertionHelper(
                getAutoDbEciTestMethods().getDatabaseHelper().getDataSource() ,
                "QC_WORK_QUEUE_STATUS",
                columNames.toArray(new String[columNames.size()] ));
        sqlTableInsertionHelper.insertRecord(valuesToInsert);
    }

    // inserts a record into AUTODB's AGV_COMMANDS table and asserts that it exists in the table
    protected void insertAnAgvCommandsRecord(@NotNull EcsDbDatabaseHelper inDatabaseHelper, @NotNull String inCheId,
                                             @NotNull Long inOrderGkey) {

        // order_gkey and command_version are written unquoted, while che_id and status are quoted
        // strings; status is always ENTERED and command_version is 1.
        final String sqlForAgvCommands = "insert into agv_commands (order_gkey, command_version, che_id, status) "
                + " values (%s, %s, '%s', '%s')";

        inDatabaseHelper.execute(String.format(sqlForAgvCommands, inOrderGkey, 1, inCheId, "ENTERED"));

        // Polls for the row by its order gkey, then asserts that the result list is non-null and
        // non-empty and that its first element is non-null.
        String sqlAgvCommands = String.format("select * from agv_commands where order_gkey='%s'",  inOrderGkey);
        final List<?> agvCommandsList =
                getAutoDbEciTestMethods().waitForQueryResult(sqlAgvCommands, WAIT_TIME, 1);
        assertNotNull("agvCommandsList is null", agvCommandsList);
        assertFalse("agvCommandsList is empty", agvCommandsList.isEmpty());
        assertNotNull("agvCommandsList.get(0) is null", agvCommandsList.get(0));
    }

    // RETURNS TRUE IF AutoDb ECI Adapter not initialized or not of type autodb IE TEST WILL RETURN WITHOUT EXECUTING
    protected boolean isAutoDbEciAdapterTypeNotInitialized(@NotNull Logger inLogger) {
        // Needs both initialization and a type of exactly "autodb", so a TEAMS adapter is skipped
        // with the same log line; the short-circuit && keeps getAutoDbEciAdapterType from being
        // called when setUp returned early.
        if (isEciInitialized() && "autodb".equals(getAutoDbEciAdapterType())) {
            return false;
        }
        LogUtils.forceLogAtInfo(inLogger,
            String.format("test(%s) requiring AutoDB ECI will not run; environment not configured for AUTODB", getName()));
        return true;
    }

    /**
     * Created per test instance and shared by setUp and tearDown.
     */
    private final EciEmulationTestHelper _autodbEmulationTestHelper = new AutoDbEmulationTestHelper();
    /**
     * The bean is looked up when the test object is constructed, before setUp runs.
     */
    private final IDriveDataProvider _driveDataProvider = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
    /**
     * Stays false unless setUp reaches the end of its configured path.
     */
    private boolean _isEciInitialized;
    private String _eciAdapterId;
    private String _eciAdapterType;
    private UserContext _userContext;
    private AutoDbEcsTestMethods _autodbEciTestMethods;
}
