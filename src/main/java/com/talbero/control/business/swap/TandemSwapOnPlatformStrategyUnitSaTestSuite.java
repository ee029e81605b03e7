package com.talbero.control.business.swap;

import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.ArrayUtils;
import org.jetbrains.annotations.NotNull;

/**
 * A unit test for TandemSwapOnPlatformStrategy.
 */
public class TandemSwapOnPlatformStrategyUnitSaTestSuite extends BaseLoadSwapTestCase {

    public TandemSwapOnPlatformStrategyUnitSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        // Called before super.setUp() so the base setup runs against the BASLOSWAP model.
        changeModelForYard1111("BASLOSWAP"); // change the model for these tests
        super.setUp();
        // The flag is static because JUnit 3 creates a new test instance per test method, so the
        // one-time setup runs once per class load. It is set only after performOneTimeSetup()
        // returns, so a failed setup is retried by the next test.
        if (!_testEnvInitialized) {
            performOneTimeSetup();
            _testEnvInitialized = true;
        }
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testNoActiveQcWa() throws BizViolation {
        setupTestPlans();
        assertWaOnMainTrolleyIsEmpty(); // No WAs from TT, QC, etc.
    }

    public void testOneWaOnMainTrolley() throws BizViolation {
        setupTestPlans();

        /*
         * Generate 1 and only 1 WA on Main trolley. Move WA to Main Trolley twistlocks.
         */
        Long waGkey = performLiftFromAgv(_wi1.getWiGkey(), "NCCU1286092", "QCSPREADER.QC64.P.C.C");
        assertWaOnMainTrolleyIsEmpty(); // Do not count WA on Portal trolley
        performPortalToPlatformMove(waGkey, "NCCU1286092", "QCPLATFORM.QC64.LS.C");
        // A WA on the platform is on neither trolley, so the result stays empty until the Main
        // lift.
        assertWaOnMainTrolleyIsEmpty(); // Platform does not count as Main Trolley WA
        performMainLiftFromPlatform(waGkey, "NCCU1286092", "QCPLATFORM.QC64.LS.C", "QCSPREADER.QC64.M.C.C");
        assertWaOnMainTrolleyContains(waGkey); // Found the WA on Main Trolley
        identifyAndMainSetOnVessel(waGkey, "NCCU1286092", "QCSPREADER.QC64.M.C.C", "110382");
        assertWaOnMainTrolleyIsEmpty(); // Container has been set to vessel
    }

    public void testForTandemPlans() throws BizViolation {
        setupTandemTestPlans();

        /*
         * Send 2 containers through the system. Take first container to the platform's WS side and second container to
         * the platform's LS side.
         */
        Long waGkey26 = performLiftFromAgv(_wi26.getWiGkey(), "TAND2037026", "QCSPREADER.QC64.P.C.C");
        performPortalToPlatformMove(waGkey26, "TAND2037026", "QCPLATFORM.QC64.WS.C");
        assertWaOnMainTrolleyIsEmpty();
        Long waGkey27 = performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.P.C.C");
        performPortalToPlatformMove(waGkey27, "TAND3037027", "QCPLATFORM.QC64.LS.C");
        assertWaOnMainTrolleyIsEmpty();

        /*
         * Move them from platform to Main tandem.
         */
        performMainLiftFromPlatform(waGkey26, "TAND2037026", "QCPLATFORM.QC64.WS.C", "QCSPREADER.QC64.M.WS.C");
        assertWaOnMainTrolleyContains(waGkey26); // Found WS WA on Main Trolley
        performMainLiftFromPlatform(waGkey27, "TAND3037027", "QCPLATFORM.QC64.LS.C", "QCSPREADER.QC64.M.LS.C");
        assertWaOnMainTrolleyContains(waGkey26, waGkey27); // Found LS WA on Main Trolley

        /*
         * Set containers on Vessel and ensure that WAs are removed from Main Trolley one at a time.
         */
        identifyAndMainSetOnVessel(waGkey26, "TAND2037026", "QCSPREADER.QC64.M.WS.C", "141282");
        // Setting the WS container removes only its WA, so the LS WA must still be on the Main
        // Trolley.
        assertWaOnMainTrolleyContains(waGkey27); // Only one single WA on Main Trolley.
        identifyAndMainSetOnVessel(waGkey27, "TAND3037027", "QCSPREADER.QC64.M.LS.C", "141082");
        assertWaOnMainTrolleyIsEmpty(); // All Main Trolley WAs have been set to vessel.

        // Assert that the wi's managed to set MVHSTandem.
        assertWiMvhsTandemPut(_wi26.getWiGkey(), true);
        assertWiMvhsTandemPut(_wi27.getWiGkey(), true);

    }

    public void testForTandemPlansNoIdentification() throws BizViolation {
        setupTandemTestPlans();

        /*
         * Send 2 containers through the system. Take first container to the platform's WS side and second container to
         * the platform's LS side.
         */
        Long waGkey26 = performLiftFromAgv(_wi26.getWiGkey(), "TAND2037026", "QCSPREADER.QC64.P.C.C");
        performPortalToPlatformMove(waGkey26, "TAND2037026", "QCPLATFORM.QC64.WS.C");
        assertWaOnMainTrolleyIsEmpty();
        Long waGkey27 = performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.P.C.C");
        performPortalToPlatformMove(waGkey27, "TAND3037027", "QCPLATFORM.QC64.LS.C");
        assertWaOnMainTrolleyIsEmpty();

        /*
         * Move them from platform to Main tandem.
         */
        performMainLiftFromPlatform(waGkey26, "TAND2037026", "QCPLATFORM.QC64.WS.C", "QCSPREADER.QC64.M.WS.C");
        assertWaOnMainTrolleyContains(waGkey26); // Found WS WA on Main Trolley
        performMainLiftFromPlatform(waGkey27, "TAND3037027", "QCPLATFORM.QC64.LS.C", "QCSPREADER.QC64.M.LS.C");
        assertWaOnMainTrolleyContains(waGkey26, waGkey27); // Found LS WA on Main Trolley

        /*
         * Set containers on Vessel and ensure that WAs are removed from Main Trolley one at a time.
         */
        performMainSetOnVessel(waGkey26, "TAND2037026", "QCSPREADER.QC64.M.WS.C", "141282");
        assertWaOnMainTrolleyContains(waGkey27); // Only one single WA on Main Trolley.
        performMainSetOnVessel(waGkey27, "TAND3037027", "QCSPREADER.QC64.M.LS.C", "141082");
        assertWaOnMainTrolleyIsEmpty(); // All Main Trolley WAs have been set to vessel.
    }

    public void testForQuadPlans() throws BizViolation {
        setupQuadTestPlans();

        // Quad plans lift from the AGV straight onto Main spreader positions, so each WA counts at
        // once, with no platform step.
        Long waGkey8 = performLiftFromAgv(_wi8.getWiGkey(), "TGHU0926703", "QCSPREADER.QC64.M.WS.L");
        assertWaOnMainTrolleyContains(waGkey8);

        Long waGkey9 = performLiftFromAgv(_wi9.getWiGkey(), "MOAU6540679", "QCSPREADER.QC64.M.WS.H");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9);

        Long waGkey10 = performLiftFromAgv(_wi10.getWiGkey(), "GLDU3477765", "QCSPREADER.QC64.M.LS.L");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9, waGkey10);

        Long waGkey11 = performLiftFromAgv(_wi11.getWiGkey(), "FCIU3456592", "QCSPREADER.QC64.M.LS.H");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9, waGkey10, waGkey11);
    }

    public void testForQuadPlansNoIdentification() throws BizViolation {
        setupQuadTestPlans();

        Long waGkey8 = performLiftFromAgv(_wi8.getWiGkey(), "TGHU0926703", "QCSPREADER.QC64.M.WS.L");
        assertWaOnMainTrolleyContains(waGkey8);

        Long waGkey9 = performLiftFromAgv(_wi9.getWiGkey(), "MOAU6540679", "QCSPREADER.QC64.M.WS.H");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9);

        Long waGkey10 = performLiftFromAgv(_wi10.getWiGkey(), "GLDU3477765", "QCSPREADER.QC64.M.LS.L");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9, waGkey10);

        Long waGkey11 = performLiftFromAgv(_wi11.getWiGkey(), "FCIU3456592", "QCSPREADER.QC64.M.LS.H");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9, waGkey10, waGkey11);

        performMainSetOnVessel(waGkey8, "TGHU0926703", "QCSPREADER.QC64.M.WS.L", "110882");
        assertWaOnMainTrolleyContains(waGkey9, waGkey10, waGkey11);

        performMainSetOnVessel(waGkey9, "MOAU6540679", "QCSPREADER.QC64.M.WS.H", "130882");
        assertWaOnMainTrolleyContains(waGkey10, waGkey11);

        performMainSetOnVessel(waGkey10, "GLDU3477765", "QCSPREADER.QC64.M.LS.L", "110682");
        assertWaOnMainTrolleyContains(waGkey11);

        performMainSetOnVessel(waGkey11, "FCIU3456592", "QCSPREADER.QC64.M.LS.H", "130682");
        assertWaOnMainTrolleyIsEmpty();
    }

    public void testQcFullCapacity() throws BizViolation {
        setupQuadTestPlans();

        Long waGkey8 = performLiftFromAgv(_wi8.getWiGkey(), "TGHU0926703", "QCSPREADER.QC64.M.WS.L");
        assertWaOnMainTrolleyContains(waGkey8);

        Long waGkey9 = performLiftFromAgv(_wi9.getWiGkey(), "MOAU6540679", "QCSPREADER.QC64.M.WS.H");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9);

        Long waGkey10 = performLiftFromAgv(_wi10.getWiGkey(), "GLDU3477765", "QCSPREADER.QC64.M.LS.L");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9, waGkey10);

        Long waGkey11 = performLiftFromAgv(_wi11.getWiGkey(), "FCIU3456592", "QCSPREADER.QC64.M.LS.H");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9, waGkey10, waGkey11);

        // Procedure for Capacity Blocking
        Long waGkey4 = performLiftFromAgv(_wi4.getWiGkey(), "CLHU3906454", "QCSPREADER.QC64.P.C.L");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9, waGkey10, waGkey11);
        Long waGkey5 = performLiftFromAgv(_wi5.getWiGkey(), "FCIU3270587", "QCSPREADER.QC64.P.C.H");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9, waGkey10, waGkey11);

        performPortalToPlatformMove(waGkey4, "CLHU3906454", "QCPLATFORM.QC64.WS.L");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9, waGkey10, waGkey11);
        performPortalToPlatformMove(waGkey5, "FCIU3270587", "QCPLATFORM.QC64.WS.L");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9, waGkey10, waGkey11);

        Long waGkey6 = performLiftFromAgv(_wi6.getWiGkey(), "TCKU1734231", "QCSPREADER.QC64.P.C.L");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9, waGkey10, waGkey11);
        Long waGkey7 = performLiftFromAgv(_wi7.getWiGkey(), "TEMU2515850", "QCSPREADER.QC64.P.C.H");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9, waGkey10, waGkey11);

        performPortalToPlatformMove(waGkey6, "TCKU1734231", "QCPLATFORM.QC64.LS.L");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9, waGkey10, waGkey11);
        performPortalToPlatformMove(waGkey7, "TEMU2515850", "QCPLATFORM.QC64.LS.H");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9, waGkey10, waGkey11);

        // Work Instructions which will be held up due to no space.
        performLiftFromAgv(_wi12.getWiGkey(), "MOAU0493034", "QCSPREADER.QC64.P.C.L");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9, waGkey10, waGkey11);
        performLiftFromAgv(_wi13.getWiGkey(), "TCKU3153940", "QCSPREADER.QC64.P.C.H");
        assertWaOnMainTrolleyContains(waGkey8, waGkey9, waGkey10, waGkey11);

    }

    /**
     * Helper method to assert that the active {@link WorkQueue} of the QC does not have any work assignment
     * on the Main Trolley.
     */
    public void assertWaOnMainTrolleyIsEmpty() {
        // An empty array means exactly zero WAs may be found on the Main Trolley.
        assertWaOnMainTrolleyContains(ArrayUtils.EMPTY_LONG_OBJECT_ARRAY);
    }

    /**
     * Helper method to assert that the Main Trolley of the QC carries exactly the work assignments with the given
     * gkeys.
     *
     * @param inWaGkeys The expected work assignment gkeys.
     */
    public void assertWaOnMainTrolleyContains(Long... inWaGkeys) {
        // Ended in finally so the session is closed even when an assertion fails.
        startHibernateAtYard1111();
        try {
            // Rehydrates the queue in this session so the lookup sees the state left by the
            // preceding moves. The shared field wq is replaced with the new instance.
            wq = WorkQueue.hydrate(wq.getWqGkey());
            Collection<Long> waGkeys = SWAP_STRATEGY.findWaCarriedByMainTrolley(getQcChe(), wq);
            // An explicit null array is treated as "expect nothing", the same as the empty array.
            Collection<Long> expectedWaGkeys = inWaGkeys != null ? Arrays.asList(inWaGkeys) : Collections.emptyList();
            // The check is by count and membership, so the order of the returned gkeys does not
            // matter. For example, expected {26, 27} matches a result of {27, 26}.
            assertEquals(expectedWaGkeys.size(), waGkeys.size());
            assertTrue(expectedWaGkeys.containsAll(waGkeys));
        } finally {
            endHibernate();
        }
    }

    /**
     * Helper method to assert that the MVHSTandem flag of a given WorkInstruction matches the expected value.
     */
    public void assertWiMvhsTandemPut(final Long inWiGkey, final Boolean inExpectedValue) {
        sessionForYard1111().invokeRunnable(() -> {
            try {
                final WorkInstruction testWi = WorkInstruction.hydrate(inWiGkey);
                // A WI that cannot be hydrated counts as false, so expecting true then fails.
                Boolean isTandemPut = testWi != null && testWi.getMvhsTandemPut();
                assertEquals("WI MVHS Tandem Put should match expected value", inExpectedValue, isTandemPut);
            } catch (Exception inEx) {
                fail("MVHS TandemPut not set " + inEx.getMessage());
            }
        }).throwIfError();
    }

    /**
     * This is a single instance shared by all tests. Only findWaCarriedByMainTrolley is called on
     * it here.
     */
    private static final TandemSwapOnPlatformStrategy SWAP_STRATEGY = new TandemSwapOnPlatformStrategy();
    private static boolean _testEnvInitialized = false;
}
