package com.talbero.control.integration;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.business.dtm.providers.EciDriveDataProvider;
import com.talbero.framework.business.Roastery;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

// ----------------------------------------------------------------------------
/**
 * This test suite tests the {@link EciDriveDataProvider} function
 * getDriveDataCacheStatus and invalidate when running against real ECI
 */
public class EciDriveTimeCacheSaTestSuite extends BaseTeamsEciEmulationTestCase {

	// --------------------------------------------------------------------------
	/**
	 * constructor
	 */
	public EciDriveTimeCacheSaTestSuite(@NotNull String inS) {
		super(inS);
	}

	/**
	 * Tests that the cache status and cache invalidation functions work properly.
	 * This test is intended to run against a system where the Teams Drive Time Manager is initialized
	 */
	public void testCacheReinitialization() {

		// Without ECI the test returns and passes without checking anything.
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}

		startHibernateWithEciUser();

		// get cache status
		EciDriveDataProvider dataProvider = getEciDriveDataProvider();

		// wait for the cache to be ready before invalidating it
		awaitCacheReady();

		LOGGER.info("Invalidating ECI drive data cache...");
		// when invalidating the cache
		dataProvider.invalidate(ContextHelper.getThreadYardKey(), false);

		// This is checked straight after invalidate returns, so the status of both caches must
		// have left READY before the call returns.
		EciDriveDataProvider.CacheStatus watersideCacheStatus =
				dataProvider.getDriveDataCacheStatus(WATERSIDE_CACHE_NAME);
		assertTrue("Unexpected waterside cache status " + watersideCacheStatus,
				!EciDriveDataProvider.CacheStatus.READY.equals(watersideCacheStatus));
		EciDriveDataProvider.CacheStatus quaysideCacheStatus
				= dataProvider.getDriveDataCacheStatus(QUAYSIDE_CACHE_NAME);
		assertTrue("Unexpected quayside cache status " + quaysideCacheStatus,
				!EciDriveDataProvider.CacheStatus.READY.equals(quaysideCacheStatus));

		// After the invalidation both caches must be READY again within INITIALIZATION_TIME, which
		// is 30,000 ms here.
		awaitCacheReady();

		endHibernate();
	}

	// --------------------------------------------------------------------------
	/**
	 * Wait for the cache to be ready until a set timeout
	 */
	private void awaitCacheReady() {
		// get cache status
		EciDriveDataProvider dataProvider = getEciDriveDataProvider();

		long startTime = ArgoUtils.timeNowMillis();
		EciDriveDataProvider.CacheStatus watersideStatus =
				dataProvider.getDriveDataCacheStatus(WATERSIDE_CACHE_NAME);
		EciDriveDataProvider.CacheStatus quaysideStatus
				= dataProvider.getDriveDataCacheStatus(QUAYSIDE_CACHE_NAME);

		// Polls once a second, like the efficiency test, but with half of its 60,000 ms budget.
		while (!EciDriveDataProvider.CacheStatus.READY.equals(watersideStatus)
				|| !EciDriveDataProvider.CacheStatus.READY.equals(quaysideStatus)) {
			if (ArgoUtils.timeNowMillis() > (startTime + INITIALIZATION_TIME)) {
				fail("Cache failed to initialize within the required time limit, timeout = "
						+ INITIALIZATION_TIME);
				break;
			}
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				// An interrupt ends the wait without failing the test.
				break;
			}
			watersideStatus = dataProvider.getDriveDataCacheStatus(WATERSIDE_CACHE_NAME);
			quaysideStatus = dataProvider.getDriveDataCacheStatus(QUAYSIDE_CACHE_NAME);
		}
	}

	// --------------------------------------------------------------------------
	/**
	 * get ECI drive data provider
	 */
	private EciDriveDataProvider getEciDriveDataProvider() {
		return (EciDriveDataProvider) Roastery.getBean(
				"eciDriveDataProvider");
	}

	// --------------------------------------------------------------------------
	/**
	 * logger
	 */
	private static final Logger LOGGER = Logger.getLogger(
			EciDriveTimeCacheSaTestSuite.class);

	/**
	 * Both named caches are polled and asserted together, so each must report its own status.
	 */
	private static final String WATERSIDE_CACHE_NAME = "CONTROL:DRIVE_TIMES_WATERSIDE";
	private static final String QUAYSIDE_CACHE_NAME = "CONTROL:DRIVE_TIMES_QUAYSIDE";
	/**
	 * time allowed for cache initialization before test failure
	 */
	public static final long INITIALIZATION_TIME = 30 * 1000;
}
