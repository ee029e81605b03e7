/*
 * Integration tests that run against one configured AutoDb or TEAMS ECI adapter. setUp resolves
 * that adapter's id, prepares the emulation helper and builds a database helper over the adapter's
 * JdbcEciAdapter. Each test first asserts that the id is set, so without such an adapter every
 * test fails instead of running. The status test polls the sparcs_application_status row, switches
 * its status through ESB endpoints and checks whether its "updated" timestamp advances within a
 * time window. The version test records root-logger output around direct calls to
 * ApplicationStatusComponent, and the polling test seeds the ECS status table, then waits on a
 * Mule test component callback for two events.
 */
package com.talbero.control.integration.autodb.eci;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.mule.ApplicationStatusComponent;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.util.MapBuilder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.business.Log4JEventListenerAndRecorder;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.AppenderAttachable;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;

public class ApplicationStatusSaTestSuite extends BaseArgoTestCase {

    /**
     * Pause between status checks while waiting for "UP"; with the 60 s limit below this allows
     * roughly a dozen checks before the wait gives up.
     */
    private static final long AUTODBECIADAPTER_APPSTATUS_POLL_MSEC = 5 * 1000;
    private static final long AUTODBECIADAPTER_INITIALIZATION_MAX_MSEC = 60 * 1000;
    /**
     * isHeartbeatUp sleeps this long between two reads of the "updated" column, so each heartbeat
     * check costs at least 35 s.
     */
    private static final long HEARTBEAT_WINDOW_MSEC = 35 * 1000;

    private static final String TEST_ECS_SYSTEM_ID = "TEST_ECS";
    /**
     * Given to successFuture.getValue together with TimeUnit.SECONDS, so the polling test waits up
     * to 180 s for two events.
     */
    private static final long MAX_WAIT_ECS_APPLICATION_STATUS_SECS = 3 * 60;

    /**
     * Name looked up in the CONTROL ESB configuration through EsbTestUtils.getTestComponent.
     */
    private static final String PROCESS_ECS_APPLICATION_STATUS_TEST_COMPONENT = "processEcsApplicationStatusTestComponent";

    /**
     * Failure template whose %s is filled with the case that got the wrong log response.
     */
    private static final String IMPROPER_RESPONSE_TO_S = "improper response to %s";

    private static final Logger LOGGER = Logger.getLogger(ApplicationStatusSaTestSuite.class);

    /**
     * Created in setUp before any early return, so tearDown can always report on it.
     */
    private CodeTimer _codeTimer;
    private final EciEmulationTestHelper _autodbEmulationTestHelper = new EciEmulationTestHelper();
    /**
     * Stays null when no AutoDb or TEAMS adapter is configured, which failIfNoAutoDbOrTeamsEci
     * turns into a failure; it is assigned only at the end of setUp.
     */
    private String _eciAdapterId;
    /**
     * Built only when an adapter is configured; the helper methods below assume it is present.
     */
    private EcsDbDatabaseHelper _autodbDatabaseHelper;


    public ApplicationStatusSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Waits for the application status to come "UP", then verifies that the heartbeat operates while the status is
     * "UP", stops while the status is "STARTING" and resumes once the status is back at "UP".
     *
     * @throws InterruptedException if delay is interrupted
     */
    @SuppressWarnings("JUnitAnnotations")
    public void testApplicationStatus() throws InterruptedException {

        failIfNoAutoDbOrTeamsEci();

        // before executing the heartbeat test, wait until the adapter has come up
        LogUtils.forceLogAtInfo(LOGGER, "Wait for the AutoDb adapter to come up (into the \"UP\" status");

        // Absolute deadline, compared after each failed status check rather than before the first
        // one.
        final long autodbEciAdapterUpMaxWaitTime = System.currentTimeMillis() + AUTODBECIADAPTER_INITIALIZATION_MAX_MSEC;

        // The status is checked before any sleep, so an adapter that is already "UP" costs no
        // delay.
        while (!isCurrentApplicationStatus("UP")) {
            if (System.currentTimeMillis() > autodbEciAdapterUpMaxWaitTime) {
                fail(String.format("application status did not come 'UP' within %s milliseconds",
                        AUTODBECIADAPTER_INITIALIZATION_MAX_MSEC));
                return;
            }
            Thread.sleep(AUTODBECIADAPTER_APPSTATUS_POLL_MSEC);
        }

        LogUtils.forceLogAtInfo(LOGGER, "Test that the \"heartbeat\" is now operating...");

        // Passes only if the timestamp moves forward within one 35 s window.
        assertTrue("initial heartbeat wasn't observed", isHeartbeatUp(HEARTBEAT_WINDOW_MSEC));

        LogUtils.forceLogAtInfo(LOGGER, "Set the application status to \"STARTING\" using the ESB API");

        // The ESB call is synchronous, and doApplicationStatusChangeTestCase then checks the new
        // status once, without retrying.
        doApplicationStatusChangeTestCase("vm://updateSparcsApplicationStatusTableForStartJobSchedulerFlowEndpoint",
                "STARTING");

        LogUtils.forceLogAtInfo(LOGGER, "Verify that the \"heartbeat\" does not operate when the status is \"STARTING\"");

        // The inverse check: with the status at "STARTING", the "updated" timestamp must not
        // advance during the window.
        if (isHeartbeatUp(HEARTBEAT_WINDOW_MSEC)) {
            fail("heartbeat observed even when application status is STARTING");
            return;
        }

        LogUtils.forceLogAtInfo(LOGGER, "Set the application status back to \"UP\" using the ESB API");

        doApplicationStatusChangeTestCase("vm://updateSparcsApplicationStatusTableForUpJobSchedulerFlowEndpoint", "UP");

        LogUtils.forceLogAtInfo(LOGGER, "Verify that the \"heartbeat\" is active again now with " +
                "the application status back at \"UP\"");

        assertTrue("final heartbeat wasn't observed", isHeartbeatUp(HEARTBEAT_WINDOW_MSEC));
    }

    /**
     * This test verifies that {@link ApplicationStatusComponent#processEcsApplicationStatus} issues a warning when
     * no ECS status is provided and when the provided ECS application status has a mismatched "INTERFACE_VERSION".
     *
     * It also tests that a matching ECS INTERFACE_VERSION doesn't issue any warnings.
     *
     * @throws AssertionCollectorException if any {@link AssertionCollector} assertions fail
     */
    public void testEcsInterfaceVersionMismatchNotification() throws AssertionCollectorException {

        failIfNoAutoDbOrTeamsEci();

        final ApplicationStatusComponent applicationStatusComponent =
                new ApplicationStatusComponent("TEAMS", "autodb", "UP");
        // Attaching to the root logger lets the recorder see warnings from any logger the
        // component writes to.
        final AppenderAttachable rootLogger = Logger.getRootLogger();
        final Log4JEventListenerAndRecorder logRecorder = new Log4JEventListenerAndRecorder();
        // failures are collected and asserted only after the recorder is removed from the logger (in a 'finally')
        final AssertionCollector assertionCollector = new AssertionCollector();

        try {
            rootLogger.addAppender(logRecorder);
            // Cleared before each case, so each check only sees messages produced by that single
            // call.
            logRecorder.clearMessages();

            // An empty status list must produce the "no status information" warning.
            applicationStatusComponent.processEcsApplicationStatus(Collections.emptyList());
            if (!logRecorder.containsMessage(Level.WARN, "ECS has not provided any status information")) {
                assertionCollector.fail(
                        String.format(IMPROPER_RESPONSE_TO_S, "no ECS status"));
            }

            logRecorder.clearMessages();

            // Differs from the TOS version "1_6d-draft" only by its trailing "b", and the expected
            // warning names both versions in that order.
            String ecsInterfaceVersion = "1_6d-draftb";
            applicationStatusComponent.processEcsApplicationStatus(
                    Collections.singletonList(getEcsApplicationStatusMessageMap(ecsInterfaceVersion)));

            String tosInterfaceVersion = "1_6d-draft";
            String expectedVersionMismatchMessage = String.format(
                    "TOS INTERFACE_VERSION(%s) does not match ECS INTERFACE_VERSION(%s)",
                    tosInterfaceVersion, ecsInterfaceVersion);
            if (!logRecorder.containsMessage(Level.WARN, expectedVersionMismatchMessage)) {
                assertionCollector.fail(
                        String.format(IMPROPER_RESPONSE_TO_S, "mismatched ECS status"));
            }

            logRecorder.clearMessages();

            // The matching version, which should be processed without logging anything the
            // recorder reports.
            applicationStatusComponent.processEcsApplicationStatus(
                    Collections.singletonList(getEcsApplicationStatusMessageMap("1_6d-draft")));

            if (logRecorder.isMessageReceived()) {
                assertionCollector.fail(
                        String.format(IMPROPER_RESPONSE_TO_S, "matched ECS status"));
            }
        } finally {
            // Removed in the finally block, so the recorder does not stay on the root logger for
            // later tests even if a call throws.
            rootLogger.removeAppender(logRecorder);
        }

        // Runs after the appender is removed and reports every collected failure together instead
        // of stopping at the first one.
        assertionCollector.doAssert(LOGGER);
        // ensures the test contains at least one assertion
        assertTrue(true);
    }

    /**
     * This test will verify that when {@link ApplicationStatusComponent} is active within a "test" environment
     * it will receive two or more ESB status messages (within a timeout period as defined by {@code
     * MAX_WAIT_ECS_APPLICATION_STATUS_SECS}).
     */
    @SuppressWarnings("JUnitAnnotations")
    public void testEcsApplicationStatusPolling() {

        this.failIfNoAutoDbOrTeamsEci();
        // Gives the polled table a known "UP" row before the test component starts receiving
        // status events.
        populateEcsApplicationStatus("1_6d-draft");

        // Completed by the callback with the milliseconds between the first and second events.
        final SimpleFuture<Long> successFuture = new SimpleFuture<>();

        final MuleTestComponent ecsApplicationStatusTestComponent =
                EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.CONTROL,
                        PROCESS_ECS_APPLICATION_STATUS_TEST_COMPONENT);
        final EventCallback eventCallback = new EventCallback() {
            //await multiple "application status" events (track first, then detect the later)
            private Long _eventMillis;

            @Override
            public void eventReceived(@NotNull final MuleEventContext inContext, @NotNull final Object inComponent)
                    throws Exception {
                LogUtils.forceLogAtInfo(LOGGER, String.format("received(%s), eventMillis(%s)",
                        inContext.getMessage().getPayload(), _eventMillis));

                final long systemMillisNow = System.currentTimeMillis();

                // The first event only records its time; the second completes the future, and
                // later events are ignored because the future is already done. For example, events
                // at 10 000 and 40 000 ms give 30 000.
                if (_eventMillis == null) {
                    _eventMillis = systemMillisNow;
                } else if (!successFuture.isDone()) {
                    successFuture.setValue(systemMillisNow - _eventMillis);
                }
            }
        };

        try {
            // The callback is attached before activation, so the first event delivered after
            // setActive(true) is recorded.
            ecsApplicationStatusTestComponent.setEventCallback(eventCallback);
            ecsApplicationStatusTestComponent.setActive(true);

            // Blocks the test thread until the callback supplies a value or the 180 s wait ends.
            Long elapsedEventMillis = successFuture.getValue(MAX_WAIT_ECS_APPLICATION_STATUS_SECS, TimeUnit.SECONDS);
            assertNotNull(elapsedEventMillis);
            LogUtils.forceLogAtInfo(LOGGER, String.format("elapsed(%s ms) between events", elapsedEventMillis));
        } finally {
            // Deactivated and unhooked in the finally block, so later tests do not receive events
            // through this callback.
            ecsApplicationStatusTestComponent.setActive(false);
            ecsApplicationStatusTestComponent.setEventCallback(null);
        }
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        _codeTimer = new CodeTimer(LOGGER);
        _codeTimer.report("BEGIN test: " + getName());

        // skip the set up (leaving no ECI adapter id) when neither an AutoDb nor a TEAMS ECI adapter is configured
        final String[] eciAdapterTypes = {"autodb", "teams"};
        // Returning here leaves _eciAdapterId null, so each test then fails at
        // failIfNoAutoDbOrTeamsEci.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(eciAdapterTypes)) {
            return;
        }

        final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType(eciAdapterTypes);

        // The options are set before the helper's setUp, which receives the test class, test name
        // and adapter id.
        _autodbEmulationTestHelper.setTestingOptions(
                TestingOptions.ENABLE_DBRESET,
                TestingOptions.AUTOENABLE_AUTOMATION_FEATURES
        );
        _autodbEmulationTestHelper.setUp(getClass(), getName(), eciAdapterId);
        final JdbcEciAdapter jdbcEciAdapter =
                EciAdapterHelper.getEciAdapterFactory().getEciAdapter(JdbcEciAdapter.class, eciAdapterId);
        _autodbDatabaseHelper = new EcsDbDatabaseHelper(jdbcEciAdapter);

        // Assigned only after every earlier step has succeeded, so a non-null id means the
        // database helper exists.
        _eciAdapterId = eciAdapterId;
    }

    @Override
    protected void tearDown() throws Exception {
        // Runs even when setUp returned early, because the emulation helper is created with the
        // instance.
        _autodbEmulationTestHelper.tearDown();
        _eciAdapterId = null;

        _codeTimer.report(String.format("END test:(%s) ", getName()));
        super.tearDown();
    }

    @NotNull
    private static Map<String, Object> getEcsApplicationStatusMessageMap(@NotNull String inEcsInterfaceVersion) {
        // One Date serves as both the reference time and the start time.
        final Date ecsStartupTime = new Date();

        // Keys use the EAS_ prefix, the form of status message that processEcsApplicationStatus is
        // given in these tests.
        return ImmutableMap.<String, Object>of(
                "EAS_IFCVERSION", inEcsInterfaceVersion,
                "EAS_REFTIME", ecsStartupTime,
                "EAS_STARTTIME", ecsStartupTime,
                "EAS_STATUS", "UP",
                "EAS_SYSTEMID", TEST_ECS_SYSTEM_ID
        );
    }

    private void failIfNoAutoDbOrTeamsEci() {
        this.assertNotNull("this test expects an initialized AutoDb or TEAMS ECI adapter", _eciAdapterId);
    }

    private void populateEcsApplicationStatus(@NotNull final String inEcsInterfaceVersion) {
        // An adapter of type "teams" uses TEAMS_APPLICATION_STATUS, and any other type uses
        // ECS_APPLICATION_STATUS.
        final String tableName = ("teams".equals(EciConfigurationHelper.getEciAdapterTypeForId(_eciAdapterId))) ?
                "TEAMS_APPLICATION_STATUS" :
                "ECS_APPLICATION_STATUS";

        final Date ecsStartupTime = new Date();
        final Map<String, Object> recordToInsertMap = MapBuilder.of(
                "REFERENCE_TIME", ecsStartupTime,
                "START_TIME", ecsStartupTime,
                "STATUS", "UP",
                "SYSTEM_ID", TEST_ECS_SYSTEM_ID
        );
        // Only the ECS table receives an INTERFACE_VERSION column in the inserted record.
        if ("ECS_APPLICATION_STATUS".equals(tableName)) {
            recordToInsertMap.put("INTERFACE_VERSION", inEcsInterfaceVersion);
        }

        // Truncating first leaves the table holding just this one row.
        _autodbDatabaseHelper.truncateTable(tableName);
        _autodbDatabaseHelper.insertRecord(tableName, recordToInsertMap);
    }

    private boolean isHeartbeatUp(long inTimeWindowMsec) throws InterruptedException {
        // Always reads the row for system id "SPARCS N4".
        String updatedQuerySql =
                String.format("select updated from sparcs_application_status where system_id = '%s'", "SPARCS N4");

        Timestamp initalTime = _autodbDatabaseHelper.queryForObject(updatedQuerySql, Timestamp.class);
        LogUtils.forceLogAtInfo(LOGGER, "Initial 'updated' time = " + initalTime);
        LogUtils.forceLogAtDebug(LOGGER, "Waiting for heartbeat...");
        // Sleeps for the full window with no early exit, even if the heartbeat has already fired.
        Thread.sleep(inTimeWindowMsec);

        Timestamp finalTime = _autodbDatabaseHelper.queryForObject(updatedQuerySql, Timestamp.class);
        LogUtils.forceLogAtInfo(LOGGER, "Final 'updated' time = " + finalTime);

        assert initalTime != null;
        // Returns true only when the second timestamp is strictly later, so equal timestamps mean
        // no heartbeat.
        return initalTime.before(finalTime);
    }

    private void doApplicationStatusChangeTestCase(@NotNull final String inSetStatusEndpoint,
                                                          @NotNull final String inExpectedNewStatus) {
        LogUtils.forceLogAtInfo(LOGGER, String.format(
                "Requesting new SPARCS_APPLICATION_STATUS using endpoint: '%s'", inSetStatusEndpoint));
        // The ESB client comes from the Roastery bean lookup under the name "esbClient".
        final IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
        // The notification is sent with a null payload; the endpoint alone selects the status to
        // set.
        esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, inSetStatusEndpoint, null);

        if (!isCurrentApplicationStatus(inExpectedNewStatus)) {
            fail(String.format("application status did not transition as expected to(%s)", inExpectedNewStatus));
        }
    }

    private boolean isCurrentApplicationStatus(@NotNull String inExpectedStatus) {
        LogUtils.forceLogAtInfo(LOGGER, String.format(
                "Verifying SPARCS_APPLICATION_STATUS is now: '%s'", inExpectedStatus));
        final String selectSqlStatmentTemplate =
                "select * from sparcs_application_status where system_id = '%s' and status = '%s'";
        final String selectSqlStatement = String.format(selectSqlStatmentTemplate, "SPARCS N4", inExpectedStatus);

        LOGGER.debug(String.format(" (Using SQL(%s))", selectSqlStatement));
        final List sparcsAppData = _autodbDatabaseHelper.queryForList(selectSqlStatement);
        LogUtils.forceLogAtInfo(LOGGER, String.format(
                "Retrieved SPARCS_APPLICATION_STATUS data: '%s'", sparcsAppData));
        // True only when exactly one "SPARCS N4" row has the expected status, so zero or several
        // matching rows both give false.
        return 1 == sparcsAppData.size();
    }

}
