package com.talbero.control.esb.teams;

import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.eci.teams.JdbcEciAdapter;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;

import java.sql.Timestamp;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Drives the SPARCS application status through UP, STARTING and back to UP, checking after each
 * step whether the "updated" column of the status row keeps advancing.
 */
@SuppressWarnings({"JavaDoc"})
public class ApplicationStatusSaTestSuite
		extends BaseArgoTestCase {

	public ApplicationStatusSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	public void testApplicationStatus()
			throws InterruptedException {
		// setUp can return early without setting this flag, so the test then ends with no
		// assertion and passes.
		if (!_isInitialized) {
			return;
		}

		// Wait for application status to indicate UP
		final long teamsEciAdapterUpMaxWaitTime = System.currentTimeMillis() + TEAMSECIADAPTER_INITIALIZATION_MAX_MSEC;
		// Polls every 5 s for up to 60 s, so about a dozen status queries run before the test
		// fails.
		while (!isCurrentApplicationStatus("UP")) {
			if (System.currentTimeMillis() > teamsEciAdapterUpMaxWaitTime) {
				fail(String.format("application status did not come 'UP' within %s milliseconds",
				                   TEAMSECIADAPTER_INITIALIZATION_MAX_MSEC));
				return;
			}
			Thread.sleep(TEAMSECIADAPTER_APPSTATUS_POLL_MSEC);
		}
		// Each heartbeat check sleeps the full 35 s window (30,000 + 5,000 ms), so this test takes
		// at least 105 s.
		assertTrue("initial heartbeat wasn't observed", isHeartbeatUp(HEARTBEAT_WINDOW_MSEC));

		// Transition to 'STARTING'
		doApplicationStatusChangeTestCase(
				"vm://updateSparcsApplicationStatusTableForStartJobSchedulerFlowEndpoint",
				"STARTING");
		// While STARTING, the "updated" timestamp must not advance anywhere in the 35 s window.
		if (isHeartbeatUp(HEARTBEAT_WINDOW_MSEC)) {
			fail("heartbeat observed even when application status is STARTING");
			return;
		}

		// Transition back to 'UP'
		doApplicationStatusChangeTestCase(
				"vm://updateSparcsApplicationStatusTableForUpJobSchedulerFlowEndpoint",
				"UP");
		assertTrue("final heartbeat wasn't observed", isHeartbeatUp(HEARTBEAT_WINDOW_MSEC));
	}

	@Override
	protected void setUp()
			throws Exception {
		super.setUp();
		// Created before the early return below, because tearDown reports through this timer even
		// when setup stopped early.
		_codeTimer = new CodeTimer(LOGGER);
		_codeTimer.report("BEGIN test: " + getName());

		final String teamsAdapterId = "teams1";
		// Leaves _isInitialized false, which turns every test in this class into a no-op.
		if (_teamsEmulationTestHelper.isEciAdaptersNotConfiguredWarningLogged(teamsAdapterId)) {
			// Problem already detected, all functional testing must return immediately
			return;
		}
		_teamsEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET, TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
		_teamsEmulationTestHelper.setUp(
				getClass(),
				getName(),
				teamsAdapterId);
		JdbcEciAdapter jdbcEciAdapter =
				EciConfigurationHelper.getEciConfiguration().getEciAdapter(JdbcEciAdapter.class, teamsAdapterId);
		// All status queries run through the adapter's own JDBC connection, not the application's
		// persistence layer.
		_teamsDatabaseHelper = jdbcEciAdapter.getJdbcEciConnection().getDatabaseHelper();
		// Set last, so it is true only when every setup step above succeeded.
		_isInitialized = true;
	}

	@Override
	protected void tearDown()
			throws Exception {
		// Runs whether or not setUp finished, since there is no check of _isInitialized here.
		_teamsEmulationTestHelper.tearDown();
		_isInitialized = false;
		_codeTimer.report(String.format("END test:(%s) ", getName()));
		super.tearDown();
	}

	/**
	 * waits for "UPDATED" col to have changed value before returning,
	 * to indicate a "heartbeat" happened.
	 *
	 * @param inTimeWindowMsec milliseconds to wait while observing "updated" column
	 * @return true if found to be updated

	 * @throws InterruptedException if a thread waiting problem is encountered
	 */
	private boolean isHeartbeatUp(final long inTimeWindowMsec)
			throws InterruptedException {

		final String updatedQuerySql = String.format(
				"select updated from sparcs_application_status where system_id = '%s'",
				"SPARCS N4");
		// Read before the sleep and again after it; the comparison is strict, so an unchanged
		// timestamp counts as no heartbeat.
		final Timestamp initalTime = _teamsDatabaseHelper.queryForObject(updatedQuerySql, Timestamp.class);
		LogUtils.forceLogAtInfo(LOGGER, "Initial 'updated' time = " + initalTime);

		LogUtils.forceLogAtDebug(LOGGER, "Waiting for heartbeat...");
		Thread.sleep(inTimeWindowMsec);
		final Timestamp finalTime = _teamsDatabaseHelper.queryForObject(updatedQuerySql, Timestamp.class);
		LogUtils.forceLogAtInfo(LOGGER, "Final 'updated' time = " + finalTime);

		// Java assertions run only with -ea; without it, a missing row shows up as a
		// NullPointerException on the next line.
		assert(null != initalTime); // SPARCS_APPLICATION_STATUS needs to pre-exist in the DB
		return (initalTime.before(finalTime));
	}


	/**
	 * sends request to update the SPARCS_APPLICATION_STATUS table to
	 * a particular value of status column,
	 * and verifies the update occured.
	 *
	 * @param inSetStatusEndpoint MULE endpoint to request a status update
	 * @param inExpectedNewStatus expected new status (i.e. "UP" or "STARTING")
	 */
	private void doApplicationStatusChangeTestCase(
			@NotNull final String inSetStatusEndpoint,
			@NotNull final String inExpectedNewStatus) {

		// Request SPARCS_APPLICATION_STATUS update
		LogUtils.forceLogAtInfo(
				LOGGER,
				String.format("Requesting new SPARCS_APPLICATION_STATUS using endpoint: '%s'", inSetStatusEndpoint));
		final IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
		// The status is checked once right after this call, with no polling, so the flow must have
		// written the table before the call returns.
		esbClient.sendSynchronousNotification(
				EsbConfigurationTypeEnum.CONTROL,
				inSetStatusEndpoint, null);

		// Verify the update
		if (!isCurrentApplicationStatus(inExpectedNewStatus)) {
			fail(String.format("application status did not transition as expected to(%s)", inExpectedNewStatus));
		}
	}

	/**
	 * Queries the database for the current SPARCS APPLICATION STATUS to match the status specified
	 * in inExpectedStatus.    True if a result set of one record matches the system id and "STATUS" = inExpectedStatus.
	 * @param inExpectedStatus status to find a match for  (only 1 expected in table)
	 *
	 * @return true if match found

	 */
	private boolean isCurrentApplicationStatus(@NotNull final String inExpectedStatus) {
		LogUtils.forceLogAtInfo(LOGGER, String.format("Verifying SPARCS_APPLICATION_STATUS is now: '%s'", inExpectedStatus));
		final String selectSqlStatmentTemplate =
				"select * from sparcs_application_status where system_id = '%s' and status = '%s'";
		final String selectSqlStatement = String.format(selectSqlStatmentTemplate, "SPARCS N4", inExpectedStatus);
		LOGGER.debug(String.format(" (Using SQL(%s))", selectSqlStatement));
		// Any row count other than exactly one, including duplicate rows, counts as no match.
		final List sparcsAppData = _teamsDatabaseHelper.queryForList(selectSqlStatement);
		LogUtils.forceLogAtInfo(LOGGER, String.format("Retrieved SPARCS_APPLICATION_STATUS data: '%s'", sparcsAppData));
		// Return true if a single matching record found (only one expected in that table):
		return (1 == sparcsAppData.size());
	}

	private static final Logger LOGGER = Logger.getLogger(ApplicationStatusSaTestSuite.class);
	private CodeTimer _codeTimer;
	private EciEmulationTestHelper _teamsEmulationTestHelper = new EciEmulationTestHelper();
	private boolean _isInitialized;
	private DatabaseHelper _teamsDatabaseHelper;
	private static final long TEAMSECIADAPTER_APPSTATUS_POLL_MSEC = 5 * 1000; // check for 'UP' every 5 seconds initially
	private static final long TEAMSECIADAPTER_INITIALIZATION_MAX_MSEC = 60 * 1000; // (provides 1 min for TEAMSECIADAPTER to initialize before proceeding)
	private static final long HEARTBEAT_WINDOW_MSEC = 30 * 1000 + 5000; // (provides 35 seconds to observe heartbeat)
}
