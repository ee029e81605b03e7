/*
 * Checks that the waterside and quayside drive time caches of the ECI user's yard can be
 * invalidated and then become ready again. The test first waits until both caches report READY,
 * then invalidates them for the yard key. It checks that neither cache reports READY straight
 * afterwards, then waits for both to become READY again. The waiting is done by awaitCacheReady,
 * which polls both statuses once a second and fails the test after 30 s.
 */
package com.talbero.control.integration.autodb.drivetime;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.eci.emulation.AutomationEciEmulationTestCase;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.util.ExceptionUtils;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Test the ECI cache behaviour
 */
public class EciDriveTimeCacheSaTestSuite extends AutomationEciEmulationTestCase {
    /**
     * Constructor.
     *
     * @param inTestName name of the test
     */
    public EciDriveTimeCacheSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }


    @Override
    @NotNull
    protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
        return AutoDbEmulationTestHelper.class;
    }

    @Override
    @NotNull
    protected String[] getCandidateEciAdapterTypes() {
        // Lists the same two adapter types that failIfNoAutoDbOrTeamsEci requires.
        return new String[]{"autodb", "teams"};
    }

    public void testCacheReinitialization() {
        failIfNoAutoDbOrTeamsEci();

        // The yard key selects which yard's caches are queried and invalidated.
        Serializable eciYardKey = ContextHelper.getYardKey(getEciUserContext());
        assertNotNull(eciYardKey);

        // Waiting first makes sure both caches start READY, so the non-READY checks below show the
        // effect of invalidate and not an unfinished initial load.
        awaitCacheReady();

        LOGGER.info("Invalidating ECI drive data cache...");

        DriveTimeCacheAccessor.invalidate(eciYardKey, false);

        DriveTimeCacheAccessor.CacheStatus watersideCacheStatus = DriveTimeCacheAccessor.getDriveDataCacheStatus(eciYardKey, WATERSIDE_CACHE_NAME);
        // Any status other than READY is accepted here, not one particular state.
        assertTrue("Unexpected waterside cache status " + watersideCacheStatus, !DriveTimeCacheAccessor.CacheStatus.READY.equals(watersideCacheStatus));

        DriveTimeCacheAccessor.CacheStatus quaysideCacheStatus = DriveTimeCacheAccessor.getDriveDataCacheStatus(eciYardKey, QUAYSIDE_CACHE_NAME);
        assertTrue("Unexpected quayside cache status " + quaysideCacheStatus, !DriveTimeCacheAccessor.CacheStatus.READY.equals(quaysideCacheStatus));

        // A second wait shows the caches rebuild after invalidation within the same time limit.
        awaitCacheReady();
    }

    /**
     * Polls until both caches report READY. It fails the test after INITIALIZATION_TIME ms and
     * returns quietly if the sleep is interrupted.
     */
    private void awaitCacheReady() {
        Serializable eciYardKey = ContextHelper.getYardKey(getEciUserContext());
        assertNotNull(eciYardKey);

        DriveTimeCacheAccessor.CacheStatus watersideStatus = DriveTimeCacheAccessor.getDriveDataCacheStatus(eciYardKey, WATERSIDE_CACHE_NAME);
        DriveTimeCacheAccessor.CacheStatus quaysideStatus = DriveTimeCacheAccessor.getDriveDataCacheStatus(eciYardKey, QUAYSIDE_CACHE_NAME);

        long startTime = ArgoUtils.timeNowMillis();
        // The loop keeps going while either cache is not READY. For example, waterside READY with
        // quayside not READY still loops.
        while (!DriveTimeCacheAccessor.CacheStatus.READY.equals(watersideStatus) || !DriveTimeCacheAccessor.CacheStatus.READY.equals(quaysideStatus)) { // check until caches is initialized
            if (ArgoUtils.timeNowMillis() > (startTime + INITIALIZATION_TIME)) {
                fail("Cache failed to initialize within the required time limit, timeout = " + INITIALIZATION_TIME);
                break;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException interruptedException) {
                // On interrupt the wait ends without failing, so the caller carries on even if the
                // caches are not READY.
                ExceptionUtils.traceIgnoredException(LOGGER, interruptedException);
                return;
            }

            // Both statuses are read again after every one-second sleep.
            watersideStatus = DriveTimeCacheAccessor.getDriveDataCacheStatus(eciYardKey, WATERSIDE_CACHE_NAME);
            quaysideStatus = DriveTimeCacheAccessor.getDriveDataCacheStatus(eciYardKey, QUAYSIDE_CACHE_NAME);
        }
    }

    // -----------------------------------------------------------------------------
    // Private
    // -----------------------------------------------------------------------------

    private static final Logger LOGGER = Logger.getLogger(EciDriveTimeCacheSaTestSuite.class);

    private static final String WATERSIDE_CACHE_NAME = "CONTROL:DRIVE_TIMES_WATERSIDE";
    private static final String QUAYSIDE_CACHE_NAME = "CONTROL:DRIVE_TIMES_QUAYSIDE";

    /**
     * Timeout for each awaitCacheReady call, in milliseconds.
     */
    private static final long INITIALIZATION_TIME = 30000; // 30 seconds

}
