package com.talbero.control.integration.tls;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.control.integration.basetls.BaseTlsAssertRequests;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.yard.business.model.StackBlock;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * An integration test that covers drive time cache reload. Test instance does the following:
 * 1. (Server) ECI drive time data provider cache status is set to INVALID 
 * 2. (Test) Waits for ECI_DRIVE_TIME_UPDATED Event to ensure that a timed request for cache reload is processed.
 * 3. (Test) Waits for the ECI drive data provider cache to become ready again.
 *
 */
public class TlsDriveTimeCacheReloadIntegrationSaTestSuite extends BaseTlsDriveTimeEmulationTestCase {

	public TlsDriveTimeCacheReloadIntegrationSaTestSuite(@NotNull final String inTestName) {
		// The class log level is set to ALL here.
		super(inTestName);
        LogUtils.setLogLevel(TlsDriveTimeCacheReloadIntegrationSaTestSuite.class, Level.ALL);
    }

	/**
	 * Tests that Eci Drive Data Provider cache can be reloaded successfully and will get to cache ready state
	 * after reload is triggered.
	 * @throws BizViolation
	 */
	public void testDriveTimeCacheReload() throws BizViolation {
		failIfNoTlsEci();

		// All timed requests are switched off, then only the drive time matrix flow filter is
		// switched back on, so the reload is driven by that single timed request.
		TlsAssertRequests.activateTimedRequests(false);
		BaseTlsAssertRequests.activateTimedRequest(true,
				"processTimedDriveTimeMatrixRequestFlowFilter");

		runDriveTimeEmulationTest();
	}

	/**
	 * Sets up the test data, then triggers the drive time cache reload.
	 */
	@Override
	protected void runDriveTimeEmulationTest() {
		// This override runs only setupData() and runMainTestMethod().
		setupData();
		runMainTestMethod();
	}

	private void setupData() {
		changeModelForYard1111(getYardModelCode());
		startHibernateAtYard1111();

		// _testData is assigned here and read by runMainTestMethod().
		_testData = TlsVesselLoadJobTestData.getTestData();

		// A BizViolation during setup is logged and not rethrown; the test goes on and
		// endHibernate() still runs.
		try {
			_testData.reset();
			ControlTestUtils.updateTzBlockGroundStatus(_testData.getOriginWsTzBlock(), true);
			AgvTestUtils.assignItvPoolForPow(_testData);
		} catch (BizViolation biz) {
			LOGGER.error("Error setting up data.", biz);
		}
		endHibernate();
	}

	/**
	 * This procedure triggers drive time cache reload. The following actions are taken:
	 * 1. Start to listen ECI_DRIVE_TIME_UPDATED event.
	 * 2. Set the waterside drive data cache status to INVALID via setWatersideDriveDataCacheStatusUseForTestingOnly().
	 * 3. Wait for event ECI_DRIVE_TIME_UPDATED.
	 * 4. Wait for the ECI drive data provider cache to be ready.
	 */
	@Override
	protected void runMainTestMethod() {
		startHibernateWithEciUser();

		// The listener is registered before the cache is set INVALID so that the update event is
		// not missed.
		ControlTestUtils.listenForCheEvent(_testData.getCarryCheName(), BusEventTypeEnum.ECI_DRIVE_TIME_UPDATED.getName(),
				ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
		DriveTimeCacheAccessor.setWatersideDriveDataCacheStatusUseForTestingOnly(ContextHelper.getThreadYardKey(), DriveTimeCacheAccessor.CacheStatus.INVALID);

		// The wait below, up to MAX_TIMEOUT_SECONDS, runs with no session open.
		endHibernate();

		ControlTestUtils.waitForCheEvent(_testData.getCarryCheName(), BusEventTypeEnum.ECI_DRIVE_TIME_UPDATED.getName(),
				MAX_TIMEOUT_SECONDS, ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);

		// A new session is opened to read the waterside cache state for the thread's yard key.
		startHibernateWithEciUser();
		ControlTestUtils.awaitEciDriveDataProviderCacheReady(MAX_TIMEOUT_SECONDS);
		assertTrue("Drive time cache is not ready",
				DriveTimeCacheAccessor.isWatersideCacheReady(ContextHelper.getThreadYardKey()));

		endHibernate();
	}

	@Override
	protected List<StackBlock> getTzBlocks() {
		return Collections.emptyList();
	}

	@Override
	protected String getYardModelCode() {
		return "855291";
	}

	@Override
	protected BaseSingleCntrMoveTestData getData() {
		return TlsVesselLoadJobTestData.getTestData();
	}

	private static final Logger LOGGER = Logger.getLogger(TlsDriveTimeCacheReloadIntegrationSaTestSuite.class);
	/**
	 * Used for both waits, so one test run can block for about 240 seconds.
	 */
	private static final long MAX_TIMEOUT_SECONDS = 120L;
}
