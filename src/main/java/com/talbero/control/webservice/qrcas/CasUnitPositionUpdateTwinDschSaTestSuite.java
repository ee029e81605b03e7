/*
 * Runs the twin discharge unit-position tests once for each combination of two flags: whether
 * discharge Bento messages go through a background job, and whether the live data cache is used.
 * Each test delegates to a CasUnitPositionUpdateTwinDschTestCase held in a field. setUp prepares
 * that case and then applies the flags as settings, and tearDown releases it after each test. Two
 * tests are skipped, depending on the Bento job flag.
 */
package com.talbero.control.webservice.qrcas;

import com.talbero.control.ControlConfig;
import com.talbero.framework.FrameworkConfig;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class CasUnitPositionUpdateTwinDschSaTestSuite {

    @Parameterized.Parameters(name = "useDschBentoJob={0}, useLiveDataCache={1}")
    public static Collection<Object[]> parameters() {
        // The four rows cover every true/false pairing of the two flags, so each test below runs
        // four times.
        return Arrays.asList(new Object[][]{
                {Boolean.TRUE, Boolean.TRUE},
                {Boolean.TRUE, Boolean.FALSE},
                {Boolean.FALSE, Boolean.TRUE},
                {Boolean.FALSE, Boolean.FALSE}
        });
    }

    @Parameterized.Parameter(0)
    public Boolean _useDschBentoJob;
    @Parameterized.Parameter(1)
    public Boolean _useLiveDataCache;

    @Before
    public void setUp() throws Exception {
        _baseTest.setUp();
        // The settings are written only after the base setUp has run, so they apply to the
        // environment it prepares.
        _baseTest.updateSetting(ControlConfig.SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB, _useDschBentoJob);
        _baseTest.updateSetting(FrameworkConfig.USE_LDC_FOR_BUSINESS_COMPONENTS, _useLiveDataCache);
        // The one cache flag drives both live data cache settings, so they are always on or off
        // together.
        _baseTest.updateSetting(FrameworkConfig.ENABLE_LIVE_DATA_CACHING, _useLiveDataCache);
    }

    @After
    public void tearDown() throws Exception {
        _baseTest.tearDown();
    }

    @Test
    public void testTwinDischargeToQcLane() {
        _baseTest.testTwinDischargeToQcLane(_useDschBentoJob);
    }

    @Test
    public void testTwinDischargeToQcLaneDelayedResultFromXps() {
        // Assume marks the run as skipped rather than failed, so this test only runs in the two
        // combinations where the Bento job flag is true.
        Assume.assumeTrue("test applicable only with vessel dsch Bento job", _useDschBentoJob);
        _baseTest.testTwinDischargeToQcLaneDelayedResultFromXps(_useDschBentoJob);
    }

    @Test
    public void testTwinDischargeToQcLaneEcEventsWithUnIdentifiedSet() {
        // This is the opposite of the check above: the test only runs in the two combinations
        // where the Bento job flag is false.
        Assume.assumeFalse("test not applicable with vessel dsch Bento job", _useDschBentoJob);
        _baseTest.testTwinDischargeToQcLaneEcEventsWithUnIdentifiedSet();
    }

    @Test
    public void testTwinDischargeToQcLaneIdentifyOneAtAtime() throws InterruptedException {
        _baseTest.testTwinDischargeToQcLaneIdentifyOneAtAtime();
    }

    @Test
    public void testTwinDischargeToQcLaneIdentifyConcurrently() throws Exception {
        _baseTest.testTwinDischargeToQcLaneIdentifyConcurrently();
    }

    @Test
    public void testTwinDischargeTargetLockedWithConcurrentIdentification() throws Exception {
        _baseTest.testTwinDischargeTargetLockedWithConcurrentIdentification();
    }

    @Test
    public void testTwinDischUnitNotIdentified() throws Exception {
        _baseTest.testTwinDischUnitNotIdentified();
    }

    /**
     * JUnit creates a new suite instance for each test, so each test gets a fresh base test case
     * built by this initializer.
     */
    CasUnitPositionUpdateTwinDschTestCase _baseTest = new CasUnitPositionUpdateTwinDschTestCase("CasUnitPositionUpdateTwinDschSaTest");
}
