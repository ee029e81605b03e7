package com.talbero.control.business.swap;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.util.ExecutorTestHelper;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.InventoryPropertyKeys;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * TandemQuadLoadSwapSaTestSuite tests the LL considerations of tandem and quad load swap.
 */

public class TandemQuadLoadSwapSaTestSuite extends BaseLoadSwapTestCase {

    /**
     * This is static because JUnit 3 builds a new instance for every test method, and an instance
     * field would repeat the one-time setup for each test. It is never cleared, so the setup runs
     * once per class load.
     */
    private static boolean _testEnvInitialized = false;

    public TandemQuadLoadSwapSaTestSuite(@NotNull String inS) {
        super(inS);
    }


    @Override
    protected void setUp() throws Exception {
        // Change model for yard 1111
        changeModelForYard1111("BASLOSWAP");
        // The model change is repeated before every test and comes ahead of the base setup. Only
        // the block below runs once.
        super.setUp();

        // Do the one-time setup which should not be done each time
        if (!_testEnvInitialized) {
            // This runs after super.setUp(), so the base setup is already done. If it throws, the
            // flag stays false and the next test tries again.
            performOneTimeSetup();
            _testEnvInitialized = true;
        }
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Tests expected next unit in the sequence
     *
     * @throws BizViolation
     */
    public void testExpectedPairProperOrientation() throws BizViolation {
        setupTandemTestPlans();

        // lift wi 27 from agv
        Long waGkey27 = performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.P.C.C");

        // A portal lift alone changes nothing. wi26 stays on 2 at "141282" and wi27 on 3 at
        // "141082".
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

        // wi27 goes landside here and wi26 goes waterside later. This is the orientation the plan
        // expects, so no swap follows. testExpectedPairWrongOrientation uses the reverse sides and
        // gets a swap.
        performPortalToPlatformMove(waGkey27, "TAND3037027", "QCPLATFORM.QC64.LS.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

        //Lift wi26
        Long waGkey26 = performLiftFromAgv(_wi26.getWiGkey(), "TAND2037026", "QCSPREADER.QC64.P.C.C");

        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        // wi26 is itself the next in sequence, so it is its own expected next WI.
        assertNextWiToLoadMatches(_wi26.getWiGkey(), _wi26.getWiGkey());

        // Portal to platform move
        performPortalToPlatformMove(waGkey26, "TAND2037026", "QCPLATFORM.QC64.WS.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

     }

    /**
     * Tests expected next unit in the sequence is on main trolley
     *
     * @throws BizViolation
     */
    public void testNextInSeqOnMainTrolley() throws BizViolation {
        setupTandemTestPlans();

        // lift wi 27 from agv
        Long waGkey27 = performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

        // wi27 portal to platform move
        performPortalToPlatformMove(waGkey27, "TAND3037027", "QCPLATFORM.QC64.LS.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

        //Lift wi 26 wi from agv
        Long waGkey26 = performLiftFromAgv(_wi26.getWiGkey(), "TAND2037026", "QCSPREADER.QC64.P.C.C");

        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertNextWiToLoadMatches(_wi26.getWiGkey(), _wi26.getWiGkey());

        // wi26 portal to platform move
        performPortalToPlatformMove(waGkey26, "TAND2037026", "QCPLATFORM.QC64.WS.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

        // wi26 and wi27 lift from platform on main trolley
        performMainLiftFromPlatform(waGkey26, "TAND2037026", "QCPLATFORM.QC64.WS.C", "QCSPREADER.QC64.M.WS.C");
        performMainLiftFromPlatform(waGkey27, "TAND3037027", "QCPLATFORM.QC64.LS.C", "QCSPREADER.QC64.M.LS.C");

        //Lift wi last pair
        Long waGkey29 = performLiftFromAgv(_wi29.getWiGkey(), "TAND4037029", "QCSPREADER.QC64.P.C.C");
        performPortalToPlatformMove(waGkey29, "TAND4037029", "QCPLATFORM.QC64.LS.C");
        Long waGkey28 = performLiftFromAgv(_wi28.getWiGkey(), "TAND4037028", "QCSPREADER.QC64.P.C.C");

        assertNextWiToLoadMatches(_wi28.getWiGkey(), _wi28.getWiGkey());
        // wi28 is the next WI for wi29 as well as for itself.
        assertNextWiToLoadMatches(_wi29.getWiGkey(), _wi28.getWiGkey());

        performPortalToPlatformMove(waGkey28, "TAND4037028", "QCPLATFORM.QC64.WS.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        // wi28 went waterside and wi29 landside, the planned orientation, so pair 28/29 keeps 4
        // and 5.
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");
    }

    /**
     * Test scenario:
     *  1. TAND_3 on AGV 1, TAND_2 on AGV 2, TAND_1 on AGV3
     *  2. Lift TAND_2 AGV 2 --> place on portal
     *  3. Lift TAND_1 AGV 3 --> place on platform after TAND_2
     *  4. Lift TAND_2 platform --> place on main trolley
     *  5. Lift TAND_3 AGV 1 --> place on portal, pair with TAND_2, which would be on main.
     *
     *  <p><b> Expected: </b>LL instructs re-ID
     *
     * @throws BizViolation
     */
    public void testOnVesselNoIdSwap() throws BizViolation {

        setupTandemTestPlans();
        // lift wi 27 from agv
        Long waGkey27 = performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        // wi27 portal to platform move
        performPortalToPlatformMove(waGkey27, "TAND3037027", "QCPLATFORM.QC64.LS.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        //Lift wi 26 wi from agv
        Long waGkey26 = performLiftFromAgv(_wi26.getWiGkey(), "TAND2037026", "QCSPREADER.QC64.P.C.C");

        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertNextWiToLoadMatches(_wi26.getWiGkey(), _wi26.getWiGkey());

        // wi26 portal to platform move
        performPortalToPlatformMove(waGkey26, "TAND2037026", "QCPLATFORM.QC64.WS.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

        // wi26 and wi27 from platform on main trolley
        performMainLiftFromPlatform(waGkey26, "TAND2037026", "QCPLATFORM.QC64.WS.C", "QCSPREADER.QC64.M.WS.C");
        performMainLiftFromPlatform(waGkey27, "TAND3037027", "QCPLATFORM.QC64.LS.C", "QCSPREADER.QC64.M.LS.C");

        // wi 26 on vessel
        performMainSetOnVessel(waGkey26, "TAND2037026", "QCSPREADER.QC64.M.WS.C", "141282");
        // wi27 on vessel
        performMainSetOnVessel(waGkey27, "TAND3037027", "QCSPREADER.QC64.M.LS.C", "141082");

        //Lift wis of next twin pair
        Long waGkey30 = performLiftFromAgv(_wi30.getWiGkey(), "TAND4037030", "QCSPREADER.QC64.P.C.C");
        performPortalToPlatformMove(waGkey30, "TAND4037030", "QCPLATFORM.QC64.WS.C");

        Long waGkey31 = performLiftFromAgv(_wi31.getWiGkey(), "TAND4037031", "QCSPREADER.QC64.P.C.C");
        // With the first pair set on the vessel, both new lifts resolve to wi28, the head of the
        // second pair.
        assertNextWiToLoadMatches(_wi30.getWiGkey(), _wi28.getWiGkey());
        assertNextWiToLoadMatches(_wi31.getWiGkey(), _wi28.getWiGkey());

        performPortalToPlatformMove(waGkey31, "TAND4037031", "QCPLATFORM.QC64.LS.C");

        // wi30 and wi31 take over the sequences and positions of wi28 and wi29
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        // Worked example: wi30 and wi31 move from 6 and 7 to 4 and 5, in slots "140882" and
        // "140682". wi28 and wi29 drop to 6 and 7. The first pair, already on the vessel, keeps 2
        // and 3.
        assertSequencesAndTandemPair(_wi30.getWiGkey(), 4l, "140882", _wi31.getWiGkey(), 5l, "140682");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 6l, "140482", _wi29.getWiGkey(), 7l, "140282");

        // The swap event is found against wi31, whose placement completed the pair.
        assertSwapServiceEventExists(_wi31.getWiGkey());

    }

    /**
     * Tests when the first pair is on the main trolley and the 3rd pair of tandem is picked up in the sequence.
     * Next in sequence will be wi28.
     *
     * @throws BizViolation
     */
    public void testFirstPairOnMainTrolleyThirdPairOnPlatform() throws BizViolation {
        setupTandemTestPlans();

        // Lift wi26 and wi27 from agv
        performLiftFromAgv(_wi26.getWiGkey(), "TAND2037026", "QCSPREADER.QC64.M.WS.C");
        performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.M.LS.C");

        // Lifting straight to the main trolley spreaders skips the platform, and the first pair
        // keeps 2 and 3.
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

        //Lift last pair
        Long waGkey30 = performLiftFromAgv(_wi30.getWiGkey(), "TAND4037030", "QCSPREADER.QC64.P.C.C");
        performPortalToPlatformMove(waGkey30, "TAND4037030", "QCPLATFORM.QC64.WS.C");

        Long waGkey31 = performLiftFromAgv(_wi31.getWiGkey(), "TAND4037031", "QCSPREADER.QC64.P.C.C");
        // With the first pair already on the main trolley, wi28 is the next WI for both lifts.
        assertNextWiToLoadMatches(_wi30.getWiGkey(), _wi28.getWiGkey());
        assertNextWiToLoadMatches(_wi31.getWiGkey(), _wi28.getWiGkey());
        performPortalToPlatformMove(waGkey31, "TAND4037031", "QCPLATFORM.QC64.LS.C");

        // wi30 and wi31 take over the sequences and positions of wi28 and wi29
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        // Worked example: wi30/wi31 go from 6 and 7 up to 4 and 5, and wi28/wi29 drop to 6 and 7.
        // The first pair on the main trolley keeps 2 and 3.
        assertSequencesAndTandemPair(_wi30.getWiGkey(), 4l, "140882", _wi31.getWiGkey(), 5l, "140682");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 6l, "140482", _wi29.getWiGkey(), 7l, "140282");

        assertSwapServiceEventExists(_wi31.getWiGkey());

    }


    /**
     * Tests expected next unit in the sequence with wrong orientation relative to each other, so the pair is swapped
     *
     * @throws BizViolation
     */
    public void testExpectedPairWrongOrientation() throws BizViolation {
        setupTandemTestPlans();

        // lift wi 27 from agv
        Long waGkey27 = performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        // The next WI for wi27 is wi26, the lower sequence of its own pair.
        assertNextWiToLoadMatches(_wi27.getWiGkey(), _wi26.getWiGkey());

        // Portal to platform move
        performPortalToPlatformMove(waGkey27, "TAND3037027", "QCPLATFORM.QC64.WS.C");
        // wi27 sits waterside, but with only one twin placed the order is still unchanged.
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

        // Lift next twin from AGV
        Long waGkey26 = performLiftFromAgv(_wi26.getWiGkey(), "TAND2037026", "QCSPREADER.QC64.P.C.C");
        // Lifting wi26 onto the portal still swaps nothing. Only its landside placement below
        // triggers the exchange.
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertNextWiToLoadMatches(_wi26.getWiGkey(), _wi26.getWiGkey());

        // Place on platform land side
        performPortalToPlatformMove(waGkey26, "TAND2037026", "QCPLATFORM.QC64.LS.C");
        // wi27 and wi26 exchange sequences and positions
        assertSequencesAndTandemPair(_wi27.getWiGkey(), 2l, "141282", _wi26.getWiGkey(), 3l, "141082");
    }


    /**
     * Tests case when the latest available twin of the same sequence as that of twin on the platform can not pair with it.
     * <p><b> But some twin of the next sequence in tandem ctr of same pair of platform can pair with it</b>
     *
     * @throws BizViolation
     */
    public void testNextInSeqPairedWithCtrFromDiffPair() throws BizViolation {
        setupTandemTestPlans();

        // lift wi 29 from agv
        Long waGkey29 = performLiftFromAgv(_wi29.getWiGkey(), "TAND4037029", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");
        // wi29 belongs to the second pair, yet its next WI to load is wi26.
        assertNextWiToLoadMatches(_wi29.getWiGkey(), _wi26.getWiGkey());

        // Place on platform
        performPortalToPlatformMove(waGkey29, "TAND4037029", "QCPLATFORM.QC64.WS.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");

        // Lift wi 27 from agv
        Long waGkey27 = performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");
        assertNextWiToLoadMatches(_wi27.getWiGkey(), _wi26.getWiGkey());

        // portal to platform
        performPortalToPlatformMove(waGkey27, "TAND3037027", "QCPLATFORM.QC64.LS.C");
        // Worked example: wi29 (waterside) takes wi26's sequence 2 and slot "141282", and wi26
        // takes wi29's 5 and "140682". wi27 (landside) and wi28 keep their places.
        assertSequencesAndTandemPair(_wi29.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi26.getWiGkey(), 5l, "140682");
    }

    /**
     * Tests case when the latest available twin of the same sequence as that of twin on the platform can not pair with it.
     * <p><b> Also the next in sequence twin from next sequence in same tandem ctr and different pair of
     * platform can not pair with the platform twin </b>
     *
     * @throws BizViolation
     */
    public void testNextInSeqWrongOrientationAndFromDiffSeq() throws BizViolation {
        setupTandemTestPlans();

        // lift wi 29 from agv
        Long waGkey29 = performLiftFromAgv(_wi29.getWiGkey(), "TAND4037029", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");
        // The next WI to load for wi29 is again wi26, as in
        // testNextInSeqPairedWithCtrFromDiffPair. Only the sides change below.
        assertNextWiToLoadMatches(_wi29.getWiGkey(), _wi26.getWiGkey());

        // Place on platform
        performPortalToPlatformMove(waGkey29, "TAND4037029", "QCPLATFORM.QC64.LS.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");

        // Lift wi 27 from agv
        Long waGkey27 = performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");
        assertNextWiToLoadMatches(_wi27.getWiGkey(), _wi26.getWiGkey());

        // portal to platform
        performPortalToPlatformMove(waGkey27, "TAND3037027", "QCPLATFORM.QC64.WS.C");
        // Worked rotation: wi27 (waterside) moves to 2, wi29 (landside) moves to 3, and wi26 takes
        // wi29's old 5. wi28 stays on 4.
        assertSequencesAndTandemPair(_wi27.getWiGkey(), 2l, "141282", _wi29.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi26.getWiGkey(), 5l, "140682");
    }


    /**
     * Tests case when the next in-sequence twin will ideally come from the next or the next to next position
     * in sequence, but it is by-passed.
     *
     * @throws BizViolation
     */
    public void testNextInSeqBypassed() throws BizViolation {
        setupTandemTestPlans();

        startHibernateAtYard1111();
        try {
            // The WI is re-read in this session and stored back into the field, so the bypass is
            // set on an object of the open session. endHibernate runs in finally, so the session
            // closes even if the update throws.
            _wi26 = WorkInstruction.hydrate(_wi26.getPrimaryKey());
            // By pass wi26
            _wi26.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
        } finally {
            endHibernate();
        }

        // lift wi 29 from agv
        Long waGkey29 = performLiftFromAgv(_wi29.getWiGkey(), "TAND4037029", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");
        // The bypassed wi26 is still returned as the next WI. The bypass shows up when the swap is
        // attempted, as the failed event below shows.
        assertNextWiToLoadMatches(_wi29.getWiGkey(), _wi26.getWiGkey());

        // Place on platform
        performPortalToPlatformMove(waGkey29, "TAND4037029", "QCPLATFORM.QC64.LS.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");

        // Lift wi 28 from agv
        Long waGkey28 = performLiftFromAgv(_wi28.getWiGkey(), "TAND4037028", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");
        assertNextWiToLoadMatches(_wi28.getWiGkey(), _wi26.getWiGkey());

        // portal to platform
        performPortalToPlatformMove(waGkey28, "TAND4037028", "QCPLATFORM.QC64.WS.C");
        // The sides here would call for a swap (compare testNextInSeqBypassedAllowed), but the
        // bypassed wi26 keeps every WI in place.
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

         // Order has not changed because next in sequence is by-passed
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");

        // The refusal is recorded against wi28, whose placement completed the pair.
        assertSwapFailedServiceEventExists(_wi28.getWiGkey(), ControlPropertyKeys.LOAD_SWAP_NOT_ALLOWED_SUSPEND_STATE);
    }


    /**
     * Tests LL just ignores by-passed state of WIs when dictating swap ID . In this case Allow by-passed is true
     *
     * @throws BizViolation
     */
    public void testNextInSeqBypassedAllowed() throws BizViolation {
        setupTandemTestPlans();

        // This is the same bypass as in testNextInSeqBypassed, run as a callback. The re-read WI
        // is stored back into the field.
        sessionForYard1111().invokeRunnable(() -> {
            _wi26 = WorkInstruction.hydrate(_wi26.getPrimaryKey());
            // By pass wi26
            _wi26.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
        }).throwIfError();

        // The config is set after the bypass and before the first lift, so both platform
        // placements run under it.
        overrideLoadSwapConfigAtFcy("testdata/groovy/business/TestLoadSwapConfigAllowBypassedWiSwap.groovy");

        // lift wi 29 from agv
        Long waGkey29 = performLiftFromAgv(_wi29.getWiGkey(), "TAND4037029", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");
        assertNextWiToLoadMatches(_wi29.getWiGkey(), _wi26.getWiGkey());

        // Place on platform
        performPortalToPlatformMove(waGkey29, "TAND4037029", "QCPLATFORM.QC64.LS.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");

        // Lift next twin-pair
        Long waGkey28 = performLiftFromAgv(_wi28.getWiGkey(), "TAND4037028", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");
        assertNextWiToLoadMatches(_wi28.getWiGkey(), _wi26.getWiGkey());

        // portal to platform
        performPortalToPlatformMove(waGkey28, "TAND4037028", "QCPLATFORM.QC64.WS.C");

        // Order has changed because next in sequence is allowed to be swapped even if by-passed

        assertSequencesAndTandemPair(_wi28.getWiGkey(), 2l, "141282", _wi29.getWiGkey(), 3l, "141082");
        // Worked example: the whole pairs exchange. wi28/wi29 go to 2 and 3, and wi26/wi27 go to 4
        // and 5, each taking the other pair's slots.
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 4l, "140882", _wi27.getWiGkey(), 5l, "140682");
    }

    /**
     * Tests one tandem WI is suspended
     *
     * @throws BizViolation
     */
    public void testNextInSeqTandemBypassed() throws BizViolation {
        setupTandemTestPlans();

        startHibernateAtYard1111();
        try {
            // Here the bypass is on wi27, the tandem partner of the next in sequence, not on wi26
            // itself.
            _wi27 = WorkInstruction.hydrate(_wi27.getPrimaryKey());
            // By pass wi27
            _wi27.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
        } finally {
            endHibernate();
        }

        // lift wi 29 from agv
        Long waGkey29 = performLiftFromAgv(_wi29.getWiGkey(), "TAND4037029", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");
        assertNextWiToLoadMatches(_wi29.getWiGkey(), _wi26.getWiGkey());

        // Place on platform
        performPortalToPlatformMove(waGkey29, "TAND4037029", "QCPLATFORM.QC64.LS.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");

        // Lift wi 28 from agv
        Long waGkey28 = performLiftFromAgv(_wi28.getWiGkey(), "TAND4037028", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");
        assertNextWiToLoadMatches(_wi28.getWiGkey(), _wi26.getWiGkey());

        // portal to platform
        performPortalToPlatformMove(waGkey28, "TAND4037028", "QCPLATFORM.QC64.WS.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

         // Order has not changed because the tandem of next in sequence is by-passed
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");

        // The reason key differs from the one used when wi26 itself is bypassed.
        assertSwapFailedServiceEventExists(_wi28.getWiGkey(), ControlPropertyKeys.LOAD_SWAP_NOT_ALLOWED_TANDEM_SUSPEND_STATE);

    }



    /**
     * Tests change after tandem swap
     *
     * @throws BizViolation
     */
    public void testFlexiTandemSequenceSwap() throws BizViolation {
        setupTandemTestPlans();

        // lift wi 27 from agv
        Long waGkey27 = performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

        // Portal to platform move
        performPortalToPlatformMove(waGkey27, "TAND3037027", "QCPLATFORM.QC64.WS.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

        // Next pair on platform and AGV
        Long waGkey29 = performLiftFromAgv(_wi29.getWiGkey(), "TAND4037029", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");
        assertNextWiToLoadMatches(_wi29.getWiGkey(), _wi26.getWiGkey());

        // Portal to platform move
        performPortalToPlatformMove(waGkey29, "TAND4037029", "QCPLATFORM.QC64.LS.C");
        // wi27 (waterside) and wi29 (landside) now hold 2 and 3. wi27 takes wi26's slot "141282"
        // and wi29 takes wi27's "141082". Where wi26 and wi28 end up is not asserted.
        assertSequencesAndTandemPair(_wi27.getWiGkey(), 2l, "141282", _wi29.getWiGkey(), 3l, "141082");
    }

    /**
     * Tests when the tandem pairs with WI on platform can not swap because it has been lifted off the platform
     *
     * @throws BizViolation
     */
    public void testTandemSwapNotAllowedIfSwapCandidateLiftedOffPlatform() throws BizViolation {
        setupTandemTestPlans();

        // lift wi 27 from agv and place it on platform
        Long waGkey27 = performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

        // Portal to platform.
        performPortalToPlatformMove(waGkey27, "TAND3037027", "QCPLATFORM.QC64.LS.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

        // perform lift from platform - take wi27 off platform
        performMainLiftFromPlatform(waGkey27, "TAND3037027", "QCPLATFORM.QC64.LS.C", "QCSPREADER.QC64.M.C.C");

        // Next twin pair on AGV
        Long waGkey26 = performLiftFromAgv(_wi26.getWiGkey(), "TAND2037026", "QCSPREADER.QC64.P.C.C");
        // wi26 is placed landside, where wi27 sat before it went to the main trolley. With wi27
        // off the platform, the order stays as planned.
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

        // portal to platform
        performPortalToPlatformMove(waGkey26, "TAND2037026", "QCPLATFORM.QC64.LS.C");
        // Position and order has not changed
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
    }


    /**
     * Tests tandem swap from different pair
     *
     * @throws BizViolation
     */
    public void testSwapFromDifferentTandemPair() throws BizViolation {
        setupTandemTestPlans();

        // Starting layout: three tandem pairs on 2/3, 4/5 and 6/7.
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");
        assertSequencesAndTandemPair(_wi30.getWiGkey(), 6l, "140482", _wi31.getWiGkey(), 7l, "140282");

        // Lift this and place on Platform
        Long waGkey29 = performLiftFromAgv(_wi29.getWiGkey(), "TAND4037029", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");

        performPortalToPlatformMove(waGkey29, "TAND4037029", "QCPLATFORM.QC64.LS.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");

        // Now lift wi30 from another tandem pair
        Long waGkey30 = performLiftFromAgv(_wi30.getWiGkey(), "TAND4037030", "QCSPREADER.QC64.P.C.C");

        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");
        assertSequencesAndTandemPair(_wi30.getWiGkey(), 6l, "140482", _wi31.getWiGkey(), 7l, "140282");

        // wi 26 is expected next to load
        assertNextWiToLoadMatches(_wi29.getWiGkey(), _wi26.getWiGkey());
        // wi30 comes from the third pair, yet it also resolves to wi26.
        assertNextWiToLoadMatches(_wi30.getWiGkey(), _wi26.getWiGkey());
        performPortalToPlatformMove(waGkey30, "TAND4037030", "QCPLATFORM.QC64.WS.C");

        // pair swapped
        assertSequencesAndTandemPair(_wi30.getWiGkey(), 2l, "141282", _wi29.getWiGkey(), 3l, "141082");
        // Worked example: wi30 takes 2 from wi26 and wi29 takes 3 from wi27. wi27 then takes
        // wi29's 5 and wi26 takes wi30's 6. wi28 and wi31 keep 4 and 7.
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi27.getWiGkey(), 5l, "140682");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 6l, "140482", _wi31.getWiGkey(), 7l, "140282");
    }

    /**
     * Tests a single (not tandem) and tandem can not swap
     *
     * @throws BizViolation
     */
    public void testSingleWithTandemNotAllowed() throws BizViolation {
        setupTandemTestPlans();

        // This confirms that no failed event exists before the lift, so the event asserted below
        // comes from this lift.
        assertNoSwapFailedEventExists(_wi32.getWiGkey());

        // Lift the single wi32 from agv
        Long waGkey32 = performLiftFromAgv(_wi32.getWiGkey(), "TAND4037032", "QCSPREADER.QC64.P.C.C");
        // With nulls for the second WI, only wi32's own sequence and slot are checked.
        assertSequencesAndPositions(_wi32.getWiGkey(), 8l, "140582", null, null, null);
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

        // Swap is not allowed because of tandem flag mismatch; a swap-failed service event is posted
        assertSwapFailedServiceEventExists(_wi32.getWiGkey(), ControlPropertyKeys.LOAD_SWAP_TANDEM_FLAG_MISMATCH);
        // The mismatch event is already present after the portal lift, before any platform
        // placement. The single still resolves to wi26.
        assertNextWiToLoadMatches(_wi32.getWiGkey(), _wi26.getWiGkey());
        performPortalToPlatformMove(waGkey32, "TAND4037032", "QCPLATFORM.QC64.WS.C");
        assertSequencesAndPositions(_wi32.getWiGkey(), 8l, "140582", null, null, null);
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

        startHibernateAtYard1111();
        try {
            _wi32 = WorkInstruction.hydrate(_wi32.getPrimaryKey());
            assertNotNull(_wi32);
            // wi32 keeps its position and is not made a tandem
            assertEquals("WI has unexpected position." , "140582", _wi32.getWiPosition().getPosSlot());
            // Neither tandem flag is set, so the single has not joined a tandem.
            assertFalse("Tandem next flag should not be set " , _wi32.getWiIsTandemWithNext());
            assertFalse("Tandem previous flag should not be set " , _wi32.getWiIsTandemWithPrevious());
        } finally {
            endHibernate();
        }
    }

    /**
     * Tests a next in sequence single WI is on platform with tandem WIs
     *
     * @throws BizViolation
     */
    public void testSingleWithTandemPairOnPlatform() throws BizViolation {
        setupTandemTestPlans();

        // Lift the single wi32 from agv and place it on platform
        Long waGkey32 = performLiftFromAgv(_wi32.getWiGkey(), "TAND4037032", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndPositions(_wi32.getWiGkey(), 8l, "140582", null, null, null);
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        performPortalToPlatformMove(waGkey32, "TAND4037032", "QCPLATFORM.QC64.WS.C");
        assertSequencesAndPositions(_wi32.getWiGkey(), 8l, "140582", null, null, null);
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

        //Now lift a tandem from agv and place it on platform
        Long waGkey27 = performLiftFromAgv(_wi29.getWiGkey(), "TAND4037029", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");
        performPortalToPlatformMove(waGkey27, "TAND4037029", "QCPLATFORM.QC64.LS.C");
        assertSequencesAndPositions(_wi32.getWiGkey(), 8l, "140582", null, null, null);
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");

        // The WI is re-read after the moves, so the flags come from the stored state.
        startHibernateAtYard1111();
        try {
            _wi32 = WorkInstruction.hydrate(_wi32.getPrimaryKey());
            assertNotNull(_wi32);
            // wi32 keeps its position and is not made a tandem
            assertEquals("WI has unexpected position." , "140582", _wi32.getWiPosition().getPosSlot());
            assertFalse("Tandem next flag should not be set " , _wi32.getWiIsTandemWithNext());
            assertFalse("Tandem previous flag should not be set " , _wi32.getWiIsTandemWithPrevious());
        } finally {
            endHibernate();
        }

    }


    /**
     * Tests a tandem pair whose next in sequence WI is a single is not swapped.
     *
     * @throws BizViolation
     */
    public void testTandemWithSingleNotAllowed() throws BizViolation {
        setupTandemTestPlans();

        // With wi25 at CARRY_UNDERWAY, it becomes the next WI to load for both twins, as asserted
        // below.
        startHibernateAtYard1111();
        try {
            // set next in sequence wi25 to carry underway
            updateWIMoveStage(_wi25.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        } finally {
            endHibernate();
        }


        //Lift and place other twins of next sequence on Platform
        Long waGkey26 = performLiftFromAgv(_wi26.getWiGkey(), "TAND2037026", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        performPortalToPlatformMove(waGkey26, "TAND2037026", "QCPLATFORM.QC64.WS.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

        // Next in sequence is the single wi25
        Long waGkey27 = performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertNextWiToLoadMatches(_wi26.getWiGkey(), _wi25.getWiGkey());
        assertNextWiToLoadMatches(_wi27.getWiGkey(), _wi25.getWiGkey());
        // wi25 is a single, so the tandem pair is not swapped with it.
        performPortalToPlatformMove(waGkey27, "TAND3037027", "QCPLATFORM.QC64.LS.C");
        // No swapping hence no change
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
   }


    /**
     * Tests 40s and 20s tandem swap combined with flexible twin swap
     *
     * @throws BizViolation
     */
    public void testFlexi40sAnd20sPairTandemSequenceSwap() throws BizViolation {

        startHibernateAtYard1111();
        try {
            // This plans a fresh twin load and a fresh tandem load. Index 0 and 1 of each result
            // are hydrated into the fields in order, replacing the earlier values.
            Serializable[] twinWiGkeys = ControlLoadDischargeTestUtils.planTwinLoad("VV64025", "QC64", "NCCU1286092", "MOAU0215223", "111282", "131282");
            _wi1 = WorkInstruction.hydrate(twinWiGkeys[0]);
            _wi2 = WorkInstruction.hydrate(twinWiGkeys[1]);

            Serializable[] tandemWiGkeys = ControlLoadDischargeTestUtils.planTandemLoad("VV64025", "QC64", "MOAU0734358", "CLHU3906454", "120882", "120682");
            _wi3 = WorkInstruction.hydrate(tandemWiGkeys[0]);
            _wi4 = WorkInstruction.hydrate(tandemWiGkeys[1]);

            // All four WIs are moved to CARRY_UNDERWAY in the same session as the planning.
            updateWIMoveStage(_wi1.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi2.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi3.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi4.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        } finally {
            endHibernate();
        }

        // Starting layout: the twins hold 1 and 2, and the tandem holds 3 and 4 at "120882" and
        // "120682".
        assertSequencesAndPair(_wi1.getWiGkey(), 1l, _wi2.getWiGkey(), 2l);
        assertSequencesAndTandemPair(_wi3.getWiGkey(), 3l, "120882", _wi4.getWiGkey(), 4l, "120682");

        // Lift tandem wi3 and place it on platform
        Long waGkey3 = performLiftFromAgv(_wi3.getWiGkey(), "MOAU0734358", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndPair(_wi1.getWiGkey(), 1l, _wi2.getWiGkey(), 2l);
        assertSequencesAndPositions(_wi1.getWiGkey(), 1l, "111282", _wi2.getWiGkey(), 2l, "131282");
        assertSequencesAndTandemPair(_wi3.getWiGkey(), 3l, "120882", _wi4.getWiGkey(), 4l, "120682");

        // wi3 is placed landside alone, and nothing changes.
        performPortalToPlatformMove(waGkey3, "MOAU0734358", "QCPLATFORM.QC64.LS.C");
        assertSequencesAndPair(_wi1.getWiGkey(), 1l, _wi2.getWiGkey(), 2l);
        assertSequencesAndPositions(_wi1.getWiGkey(), 1l, "111282", _wi2.getWiGkey(), 2l, "131282");
        assertSequencesAndTandemPair(_wi3.getWiGkey(), 3l, "120882", _wi4.getWiGkey(), 4l, "120682");

        // lift twins from AGV
        Long waGkey1 = performLiftFromAgv(_wi1.getWiGkey(), "NCCU1286092", "QCSPREADER.QC64.P.C.L");
        assertSequencesAndPair(_wi1.getWiGkey(), 1l, _wi2.getWiGkey(), 2l);
        assertSequencesAndPositions(_wi1.getWiGkey(), 1l, "111282", _wi2.getWiGkey(), 2l, "131282");
        assertSequencesAndTandemPair(_wi3.getWiGkey(), 3l, "120882", _wi4.getWiGkey(), 4l, "120682");


        Long waGkey2 = performLiftFromAgv(_wi2.getWiGkey(), "MOAU0215223", "QCSPREADER.QC64.P.C.H");
        assertSequencesAndPair(_wi1.getWiGkey(), 1l, _wi2.getWiGkey(), 2l);
        assertSequencesAndPositions(_wi1.getWiGkey(), 1l, "111282", _wi2.getWiGkey(), 2l, "131282");
        assertSequencesAndTandemPair(_wi3.getWiGkey(), 3l, "120882", _wi4.getWiGkey(), 4l, "120682");


        // Place the twins on platform
        performPortalToPlatformMove(waGkey1, "NCCU1286092", "QCPLATFORM.QC64.WS.L");
        assertSequencesAndPair(_wi1.getWiGkey(), 1l, _wi2.getWiGkey(), 2l);
        assertSequencesAndPositions(_wi1.getWiGkey(), 1l, "111282", _wi2.getWiGkey(), 2l, "131282");
        assertSequencesAndTandemPair(_wi3.getWiGkey(), 3l, "120882", _wi4.getWiGkey(), 4l, "120682");

        // With the twin pair placed waterside as low and high, both orders stay as planned, and
        // the twins never swap with the tandem.
        performPortalToPlatformMove(waGkey2, "MOAU0215223", "QCPLATFORM.QC64.WS.H");
        assertSequencesAndPair(_wi1.getWiGkey(), 1l, _wi2.getWiGkey(), 2l);
        assertSequencesAndPositions(_wi1.getWiGkey(), 1l, "111282", _wi2.getWiGkey(), 2l, "131282");
        assertSequencesAndTandemPair(_wi3.getWiGkey(), 3l, "120882", _wi4.getWiGkey(), 4l, "120682");

    }


    /**
     * Tests that ID is not dictated if some one of the ID pair fails its own swap check with next in sequence but the other
     * don't.
     *
     * @throws BizViolation
     */
    public void testTandemSwapNotAllowedIfOneFailsToSwap() throws BizViolation {
        setupTandemTestPlans();
        startHibernateAtYard1111();
        try {
            UnitFacilityVisit ufv26 = WorkInstruction.hydrate(_wi26.getPrimaryKey()).getWiUfv();
            UnitFacilityVisit ufv27 = WorkInstruction.hydrate(_wi27.getPrimaryKey()).getWiUfv();
            UnitFacilityVisit ufv28 = WorkInstruction.hydrate(_wi28.getPrimaryKey()).getWiUfv();
            UnitFacilityVisit ufv29 = WorkInstruction.hydrate(_wi29.getPrimaryKey()).getWiUfv();

            // Create misfit between tandem
            ufv26.setFieldValue(UnitField.UFV_STOW_FACTOR, "A");
            ufv27.setFieldValue(UnitField.UFV_STOW_FACTOR, "B");

            // wi28 and wi29 both match wi27, but neither matches wi26. Only half of an exchange
            // with the first pair can pass the stow factor check.
            ufv28.setFieldValue(UnitField.UFV_STOW_FACTOR, "B");
            ufv29.setFieldValue(UnitField.UFV_STOW_FACTOR, "B");
        } finally {
            endHibernate();
        }

        // Lift wi29 and place it on platform
        Long waGkey29 = performLiftFromAgv(_wi29.getWiGkey(), "TAND4037029", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");
        performPortalToPlatformMove(waGkey29, "TAND4037029", "QCPLATFORM.QC64.LS.C");

        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");

        // Lift wi28 and place it on platform
        Long waGkey28 = performLiftFromAgv(_wi28.getWiGkey(), "TAND4037028", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");

        // wi29 sits landside and wi28 waterside. wi28 could take wi27's slot (B to B), but wi29
        // could not take wi26's (B to A). Because one of them fails, neither moves.
        performPortalToPlatformMove(waGkey28, "TAND4037028", "QCPLATFORM.QC64.WS.C");

        // Order is as normal, both tandems are NOT swapped sequence-wise because one of them in pair,
        // could not be swapped
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");
    }

    /**
     * Tests that the swap goes to the next in sequence even if a higher sequence pair is on the main trolley.
     *
     * @throws BizViolation
     */
    public void testSwapToNextInSeqEvenIfHigherSeqOnMainTrolley() throws BizViolation {

        setupTandemTestPlans();
        startHibernateAtYard1111();
        try {
            UnitFacilityVisit ufv26 = WorkInstruction.hydrate(_wi26.getPrimaryKey()).getWiUfv();
            UnitFacilityVisit ufv27 = WorkInstruction.hydrate(_wi27.getPrimaryKey()).getWiUfv();

            UnitFacilityVisit ufv28 = WorkInstruction.hydrate(_wi28.getPrimaryKey()).getWiUfv();
            UnitFacilityVisit ufv29 = WorkInstruction.hydrate(_wi29.getPrimaryKey()).getWiUfv();
            UnitFacilityVisit ufv30 = WorkInstruction.hydrate(_wi30.getPrimaryKey()).getWiUfv();
            UnitFacilityVisit ufv31 = WorkInstruction.hydrate(_wi31.getPrimaryKey()).getWiUfv();

            // Create misfit between tandem
            ufv26.setFieldValue(UnitField.UFV_STOW_FACTOR, "A");
            ufv27.setFieldValue(UnitField.UFV_STOW_FACTOR, "B");

            // Pair 28/29 mirrors 26/27 (A, B), so it can take over the first pair's slots. Pair
            // 30/31 (B, B) cannot, because wi30 would have to match wi26's A.
            ufv28.setFieldValue(UnitField.UFV_STOW_FACTOR, "A");
            ufv29.setFieldValue(UnitField.UFV_STOW_FACTOR, "B");

            ufv30.setFieldValue(UnitField.UFV_STOW_FACTOR, "B");
            ufv31.setFieldValue(UnitField.UFV_STOW_FACTOR, "B");
        } finally {
            endHibernate();
        }

        // Lift wi30 and wi31 and place them on platform
        Long waGkey30 = performLiftFromAgv(_wi30.getWiGkey(), "TAND4037030", "QCSPREADER.QC64.P.C.C");
        performPortalToPlatformMove(waGkey30,  "TAND4037030", "QCPLATFORM.QC64.WS.C");

        Long waGkey31 = performLiftFromAgv(_wi31.getWiGkey(), "TAND4037031", "QCSPREADER.QC64.P.C.C");
        // The next WI to load stays wi26 for both lifts, even though pair 30/31 is two pairs
        // later.
        assertNextWiToLoadMatches(_wi30.getWiGkey(), _wi26.getWiGkey());
        assertNextWiToLoadMatches(_wi31.getWiGkey(), _wi26.getWiGkey());

        // The stow factor mismatch refuses this swap, so all three pairs keep their sequences.
        performPortalToPlatformMove(waGkey31, "TAND4037031", "QCPLATFORM.QC64.LS.C");

        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4l, "140882", _wi29.getWiGkey(), 5l, "140682");
        assertSequencesAndTandemPair(_wi30.getWiGkey(), 6l, "140482", _wi31.getWiGkey(), 7l, "140282");

        // Lift wi30 and wi31 from platform on main trolley
        performMainLiftFromPlatform(waGkey30,  "TAND4037030", "QCPLATFORM.QC64.WS.C", "QCSPREADER.QC64.M.WS.C");
        performMainLiftFromPlatform(waGkey31, "TAND4037031", "QCPLATFORM.QC64.LS.C", "QCSPREADER.QC64.M.LS.C");


        // Lift wi29 and wi28 and place them on platform
        Long waGkey29 = performLiftFromAgv(_wi29.getWiGkey(), "TAND4037029", "QCSPREADER.QC64.P.C.C");
        performPortalToPlatformMove(waGkey29, "TAND4037029", "QCPLATFORM.QC64.LS.C");
        Long waGkey28 = performLiftFromAgv(_wi28.getWiGkey(), "TAND4037028", "QCSPREADER.QC64.P.C.C");

        assertNextWiToLoadMatches(_wi28.getWiGkey(), _wi26.getWiGkey());
        assertNextWiToLoadMatches(_wi29.getWiGkey(), _wi26.getWiGkey());
        performPortalToPlatformMove(waGkey28, "TAND4037028", "QCPLATFORM.QC64.WS.C");

        // Worked example: wi28 and wi29 take 2 and 3 from wi26 and wi27, which drop to 4 and 5.
        // wi30 and wi31 stay on 6 and 7.
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 2l, "141282", _wi29.getWiGkey(), 3l, "141082");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 4l, "140882", _wi27.getWiGkey(), 5l, "140682");
        assertSequencesAndTandemPair(_wi30.getWiGkey(), 6l, "140482", _wi31.getWiGkey(), 7l, "140282");

        assertSwapServiceEventExists(_wi28.getWiGkey());
        // The failed event from the refused first attempt is found against wi31.
        assertSwapFailedServiceEventExists(_wi31.getWiGkey(), InventoryPropertyKeys.STOW_FACTOR_MISMATCH_IN_SWAP_CHECK);
    }

    /**
     * Tests the expected pair lifted in wrong orientation by main trolley
     * <p>Tests TARA position swapping
     */
    public void testExpectedPairWrongOrientationMainTrolley() throws BizViolation {
        setupTandemTestPlans();

        performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.M.WS.C");
        // A single main-trolley lift of wi27 onto the waterside swaps the pair at once, without
        // waiting for its twin or a platform placement.
        assertSequencesAndTandemPair(_wi27.getWiGkey(), 2l, "141282", _wi26.getWiGkey(), 3l, "141082");

        // wi26 then goes landside, which matches the already swapped order.
        performLiftFromAgv(_wi26.getWiGkey(), "TAND2037026", "QCSPREADER.QC64.M.LS.C");

        // Orientation swap is kept
        assertSequencesAndTandemPair(_wi27.getWiGkey(), 2l, "141282", _wi26.getWiGkey(), 3l, "141082");
    }


    /**
     * Tests the case when twins of a different tandem CTR are lifted by main trolley instead of the next in
     * sequence, they are swapped with the next in sequence
     * <p>Tests TARA position swapping
     *
     * @throws BizViolation
     */
    public void testFullSwapFromDiffTandemPairMainTrolley() throws BizViolation {
        setupTandemTestPlans();

        // Lift first twin of non-next sequence
        performLiftFromAgv(_wi30.getWiGkey(), "TAND4037030", "QCSPREADER.QC64.M.LS.C");
        // On the main trolley the swap happens at the lift itself. wi30 on the landside spreader
        // takes sequence 3 and slot "141082" from wi27 at once.
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi30.getWiGkey(), 3l, "141082");

        // Swap service event is posted
        assertSwapServiceEventExists(_wi30.getWiGkey());

        performLiftFromAgv(_wi29.getWiGkey(), "TAND4037029", "QCSPREADER.QC64.M.WS.C"); // lift on other spreader
        // wi29 on the waterside then takes 2 and "141282", so both of the first pair's slots now
        // hold WIs from other pairs.
        assertSequencesAndTandemPair(_wi29.getWiGkey(), 2l, "141282", _wi30.getWiGkey(), 3l, "141082");

        assertSwapServiceEventExists(_wi29.getWiGkey());
    }

    /**
     * Tests LL does not swap when the expected tandem pair is lifted by main trolley in proper orientation.
     * <p>TARA position swapping
     *
     * @throws BizViolation
     */
    public void testTandemByMainTrolleyNoSwap() throws BizViolation {
        setupTandemTestPlans();

        // Lift both twins of same tandem CTR in next in sequence
        Long waGkey26 = dispatchQcAssignment("TAND2037026");
        Long waGkey27 = dispatchQcAssignment("TAND3037027");

        // wi26 goes to the waterside spreader and wi27 to the landside one, the planned
        // orientation.
        Callable<Object> liftOffAgv26 = getLiftOffAgv(waGkey26, "TAND2037026", "QCSPREADER.QC64.M.WS.C");
        Callable<Object> liftOffAgv27 = getLiftOffAgv(waGkey27, "TAND3037027", "QCSPREADER.QC64.M.LS.C");

        // Both lifts run at the same time, each in its own transaction.
        executeTasks(liftOffAgv26, liftOffAgv27);

        // PUT_UNDERWAY on both WIs confirms that each lift finished before the sequences are
        // checked.
        assertWiMoveStage(_wi26.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi27.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);

        // No swap
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2l, "141282", _wi27.getWiGkey(), 3l, "141082");

    }

    /**
     * Tests LL swaps the expected pair lifted in wrong orientation by main trolley
     * <p>TARA position swapping
     *
     * @throws BizViolation
     */
    public void testExpectedPairWrongOrientationByMainTrolley() throws BizViolation {

        setupTandemTestPlans();

        Long waGkey26 = dispatchQcAssignment("TAND2037026");
        Long waGkey27 = dispatchQcAssignment("TAND3037027");

        // The sides are reversed compared with testTandemByMainTrolleyNoSwap: wi26 goes landside
        // and wi27 waterside.
        Callable<Object> liftOffAgv26 = getLiftOffAgv(waGkey26, "TAND2037026", "QCSPREADER.QC64.M.LS.C");
        Callable<Object> liftOffAgv27 = getLiftOffAgv(waGkey27, "TAND3037027", "QCSPREADER.QC64.M.WS.C");

        executeTasks(liftOffAgv26, liftOffAgv27);

        assertWiMoveStage(_wi26.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi27.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        // wi27 takes 2 at "141282" and wi26 takes 3 at "141082".
        assertSequencesAndTandemPair(_wi27.getWiGkey(), 2l, "141282", _wi26.getWiGkey(), 3l, "141082");
    }

    /**
     * Tests LL does make swap for orientation parity for twin CTRs but different tandem CTRs
     * <p>TARA position swapping
     *
     * @throws BizViolation
     */
    public void testDiffTandemPairWrongOrientationByMainTrolley() throws BizViolation {
        setupTandemTestPlans();

        // Dispatch wi30 and wi31 to main trolley with wrong orientation
        Long waGkey30 = dispatchQcAssignment("TAND4037030");
        Long waGkey31 = dispatchQcAssignment("TAND4037031");

        Callable<Object> liftOffAgv30 = getLiftOffAgv(waGkey30, "TAND4037030", "QCSPREADER.QC64.M.LS.C");
        Callable<Object> liftOffAgv31 = getLiftOffAgv(waGkey31, "TAND4037031", "QCSPREADER.QC64.M.WS.C");

        executeTasks(liftOffAgv30, liftOffAgv31);

        assertWiMoveStage(_wi30.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi31.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        // wi31 (waterside) takes 2 and wi30 (landside) takes 3. Where the other WIs end up is not
        // asserted.
        assertSequencesAndTandemPair(_wi31.getWiGkey(), 2l, "141282", _wi30.getWiGkey(), 3l, "141082");

   }

    /**
     * Tests LL does make swap for different tandem CTRs (twins may not match)
     * <p>TARA position swapping
     *
     * @throws BizViolation
     */
    public void testFromDiffTandemPairByMainTrolley() throws BizViolation {

        setupTandemTestPlans();

        Long waGkey28 = dispatchQcAssignment("TAND4037028");
        Long waGkey31 = dispatchQcAssignment("TAND4037031");

        // wi28 goes waterside and wi31 landside, and the two come from different tandem pairs.
        Callable<Object> liftOffAgv28 = getLiftOffAgv(waGkey28, "TAND4037028", "QCSPREADER.QC64.M.WS.C");
        Callable<Object> liftOffAgv31 = getLiftOffAgv(waGkey31, "TAND4037031", "QCSPREADER.QC64.M.LS.C");

        executeTasks(liftOffAgv28, liftOffAgv31);

        assertWiMoveStage(_wi28.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi31.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);

        // wi28 takes 2 and wi31 takes 3, over the first pair's slots.
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 2l, "141282", _wi31.getWiGkey(), 3l, "141082");
    }

    /**
     * Tests no swap when one WI of the next in sequence tandem pair is by-passed and another pair is lifted
     * by main trolley.
     *
     * <p>TARA position swapping
     *
     * @throws BizViolation
     */
    public void testBypassedTandemPairByMainTrolley() throws BizViolation {

        setupTandemTestPlans();

        startHibernateAtYard1111();
        try {
            _wi27 = WorkInstruction.hydrate(_wi27.getPrimaryKey());
            // By pass wi27
            _wi27.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
        } finally {
            endHibernate();
        }

        Long waGkey30 = dispatchQcAssignment("TAND4037030");
        Long waGkey31 = dispatchQcAssignment("TAND4037031");

        Callable<Object> liftOffAgv30 = getLiftOffAgv(waGkey30, "TAND4037030", "QCSPREADER.QC64.M.WS.C");
        Callable<Object> liftOffAgv31 = getLiftOffAgv(waGkey31, "TAND4037031", "QCSPREADER.QC64.M.LS.C");

        executeTasks(liftOffAgv30, liftOffAgv31);

        // Both lifts finish even though the bypass of wi27 refuses the swap, and the pair keeps 6
        // and 7.
        assertWiMoveStage(_wi30.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi31.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);

        // Sequences and positions unchanged
        assertSequencesAndTandemPair(_wi30.getWiGkey(), 6l, "140482", _wi31.getWiGkey(), 7l, "140282");
    }

    /**
     * Tests no tandem swap when stow factors mismatch, with the tandem pair lifted by main trolley
     *
     * @throws BizViolation
     */
    public void testNoSwapStowFactorMismatchByMainTrolley() throws BizViolation {
        setupTandemTestPlans();

        startHibernateAtYard1111();
        try {
            UnitFacilityVisit ufv26 = WorkInstruction.hydrate(_wi26.getPrimaryKey()).getWiUfv();
            UnitFacilityVisit ufv27 = WorkInstruction.hydrate(_wi27.getPrimaryKey()).getWiUfv();

            UnitFacilityVisit ufv28 = WorkInstruction.hydrate(_wi28.getPrimaryKey()).getWiUfv();
            UnitFacilityVisit ufv29 = WorkInstruction.hydrate(_wi29.getPrimaryKey()).getWiUfv();

            // Create misfit between tandem
            ufv26.setFieldValue(UnitField.UFV_STOW_FACTOR, "A");
            ufv27.setFieldValue(UnitField.UFV_STOW_FACTOR, "B");
            ufv28.setFieldValue(UnitField.UFV_STOW_FACTOR, "B");
            ufv29.setFieldValue(UnitField.UFV_STOW_FACTOR, "B");
        } finally {
            endHibernate();
        }

        Long waGkey28 = dispatchQcAssignment("TAND4037028");
        Long waGkey29 = dispatchQcAssignment("TAND4037029");

        Callable<Object> liftOffAgv28 = getLiftOffAgv(waGkey28, "TAND4037028", "QCSPREADER.QC64.M.LS.C");
        Callable<Object> liftOffAgv29 = getLiftOffAgv(waGkey29, "TAND4037029", "QCSPREADER.QC64.M.WS.C");

        executeTasks(liftOffAgv28, liftOffAgv29);

        // The stow factors are 26=A, 27=B, 28=B, 29=B. wi28 can take wi27's place (B to B), but
        // wi29 cannot take wi26's (B to A). In testTandemSwapNotAllowedIfOneFailsToSwap the same
        // factors block both moves on the platform; here the main-trolley lift carries out the
        // half that passes.
        assertWiMoveStage(_wi28.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi29.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);

        // wi28 takes the place of wi27, wi29 keeps its place
        assertSequencesAndPositions(_wi28.getWiGkey(), 3l, "141082", _wi29.getWiGkey(), 5l, "140682");

        startHibernateAtYard1111();
        try {
            _wi28 = WorkInstruction.hydrate(_wi28.getWiGkey());
            assertNotNull(_wi28);
            _wi29 = WorkInstruction.hydrate(_wi29.getWiGkey());
            assertNotNull(_wi29);

            // wi28 now holds sequence 3 in slot "141082" while wi29 keeps 5, so the two no longer
            // share a tandem set. Each side of the split is checked.
            assertFalse("wi29 is not expected to be in the tandem set of wi28", _wi28.getOtherWorkInstructionsInTandemSet().contains(_wi29));
            assertFalse("wi28 is not expected to be in the tandem set of wi29", _wi29.getOtherWorkInstructionsInTandemSet().contains(_wi28));


        } finally {
            endHibernate();
        }

   }

    /**
     * Tests Quad expected next unit in the sequence
     *
     * @throws BizViolation
     */
    public void testQuadExpectedPairProperOrientation() throws BizViolation {
        setupQuadTestPlans();
        // Quad layout: twins wi4/wi5 on 1 and 2, twins wi6/wi7 on 3 and 4. wi4 with wi6 and wi5
        // with wi7 form the tandem pairs.
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        Long waGkey6 = performLiftFromAgv(_wi6.getWiGkey(), "TCKU1734231", "QCSPREADER.QC64.P.C.L");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        Long waGkey7 = performLiftFromAgv(_wi7.getWiGkey(), "TEMU2515850", "QCSPREADER.QC64.P.C.H");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        // wi6/wi7 go landside here and wi4/wi5 go waterside later. This is the planned
        // orientation, so the quad is never swapped.
        performPortalToPlatformMove(waGkey6, "TCKU1734231", "QCPLATFORM.QC64.LS.L");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        performPortalToPlatformMove(waGkey7, "TEMU2515850", "QCPLATFORM.QC64.LS.H");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        Long waGkey4 = performLiftFromAgv(_wi4.getWiGkey(), "CLHU3906454", "QCSPREADER.QC64.P.C.L");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        Long waGkey5 = performLiftFromAgv(_wi5.getWiGkey(), "FCIU3270587", "QCSPREADER.QC64.P.C.H");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        performPortalToPlatformMove(waGkey4, "CLHU3906454", "QCPLATFORM.QC64.WS.L");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        performPortalToPlatformMove(waGkey5, "FCIU3270587", "QCPLATFORM.QC64.WS.H");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

    }

    /**
     * Tests Quad expected next unit in the sequence with wrong orientation relative to each other, so the pairs are swapped
     *
     * @throws BizViolation
     */
    public void testQuadExpectedPairWrongOrientation() throws BizViolation {
        setupQuadTestPlans();
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        Long waGkey6 = performLiftFromAgv(_wi6.getWiGkey(), "TCKU1734231", "QCSPREADER.QC64.P.C.L");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        Long waGkey7 = performLiftFromAgv(_wi7.getWiGkey(), "TEMU2515850", "QCSPREADER.QC64.P.C.H");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        // wi6 and wi7 go waterside, the reverse of testQuadExpectedPairProperOrientation.
        performPortalToPlatformMove(waGkey6, "TCKU1734231", "QCPLATFORM.QC64.WS.L");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        performPortalToPlatformMove(waGkey7, "TEMU2515850", "QCPLATFORM.QC64.WS.H");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        Long waGkey4 = performLiftFromAgv(_wi4.getWiGkey(), "CLHU3906454", "QCSPREADER.QC64.P.C.L");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        Long waGkey5 = performLiftFromAgv(_wi5.getWiGkey(), "FCIU3270587", "QCSPREADER.QC64.P.C.H");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        // This placement of wi4 alone completes the reversal. Both twin pairs swap at once:
        // wi6/wi7 go to 1 and 2, and wi4/wi5 go to 3 and 4. wi5's placement below changes nothing
        // more.
        performPortalToPlatformMove(waGkey4, "CLHU3906454", "QCPLATFORM.QC64.LS.L");
        // Doubly swapped
        assertQuadSet(_wi6.getWiGkey(), 1l, "111282", _wi7.getWiGkey(), 2l, "131282",
                _wi4.getWiGkey(), 3l, "111082", _wi5.getWiGkey(), 4l,  "131082");

        performPortalToPlatformMove(waGkey5, "FCIU3270587", "QCPLATFORM.QC64.LS.H");
        // Doubly swapped
        assertQuadSet(_wi6.getWiGkey(), 1l, "111282", _wi7.getWiGkey(), 2l, "131282",
                _wi4.getWiGkey(), 3l, "111082", _wi5.getWiGkey(), 4l,  "131082");

    }


    /**
     * Tests quad swap is not allowed when the swap candidate pair has been lifted off the platform.
     *
     * @throws BizViolation
     */
    public void testQuadSwapNotAllowedIfPairLiftedOffPlatform() throws BizViolation {
        setupQuadTestPlans();
        Long waGkey6 = performLiftFromAgv(_wi6.getWiGkey(), "TCKU1734231", "QCSPREADER.QC64.P.C.L");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        Long waGkey7 = performLiftFromAgv(_wi7.getWiGkey(), "TEMU2515850", "QCSPREADER.QC64.P.C.H");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        performPortalToPlatformMove(waGkey6, "TCKU1734231", "QCPLATFORM.QC64.LS.L");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        performPortalToPlatformMove(waGkey7, "TEMU2515850", "QCPLATFORM.QC64.LS.H");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        // wi6 and wi7 leave the platform before wi4/wi5 arrive. wi4/wi5 are then placed landside,
        // where wi6/wi7 had been, and nothing swaps.
        performMainLiftFromPlatform(waGkey6, "TCKU1734231", "QCPLATFORM.QC64.LS.L", "QCSPREADER.QC64.M.C.L");
        performMainLiftFromPlatform(waGkey7, "TEMU2515850", "QCPLATFORM.QC64.LS.H", "QCSPREADER.QC64.M.C.H");

        // Now place the pair wi4 and wi5 on the platform
        Long waGkey4 = performLiftFromAgv(_wi4.getWiGkey(), "CLHU3906454", "QCSPREADER.QC64.P.C.L");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        Long waGkey5 = performLiftFromAgv(_wi5.getWiGkey(), "FCIU3270587", "QCSPREADER.QC64.P.C.H");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        performPortalToPlatformMove(waGkey4, "CLHU3906454", "QCPLATFORM.QC64.LS.L");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        performPortalToPlatformMove(waGkey5, "FCIU3270587", "QCPLATFORM.QC64.LS.H");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");
    }
    
    /**
     * Tests Quad swap on platform
     *
     * @throws BizViolation
     */
    public void testQuadSwapOnPlatform() throws BizViolation {
        setupQuadTestPlans();

        // The starting layout has three quads holding sequences 1 to 12.
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");
        assertQuadSet(_wi8.getWiGkey(), 5l, "110882", _wi9.getWiGkey(), 6l, "130882",
                _wi10.getWiGkey(), 7l, "110682", _wi11.getWiGkey(), 8l,  "130682");
        assertQuadSet(_wi12.getWiGkey(), 9l, "110482", _wi13.getWiGkey(), 10l, "130482",
                _wi15.getWiGkey(), 11l, "110282", _wi16.getWiGkey(), 12l,  "130282");


        // Next in sequence is 1, 2, 3, 4
        Long waGkey10 = performLiftFromAgv(_wi10.getWiGkey(), "GLDU3477765", "QCSPREADER.QC64.P.C.L");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        Long waGkey11 = performLiftFromAgv(_wi11.getWiGkey(), "FCIU3456592", "QCSPREADER.QC64.P.C.H");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        // wi10/wi11 come from the second quad and go waterside. wi15 from the third quad goes
        // landside below.
        performPortalToPlatformMove(waGkey10, "GLDU3477765", "QCPLATFORM.QC64.WS.L");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        performPortalToPlatformMove(waGkey11, "FCIU3456592", "QCPLATFORM.QC64.WS.H");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        // Lift twins of the third quad
        Long waGkey15 = performLiftFromAgv(_wi15.getWiGkey(), "CAIU2845713", "QCSPREADER.QC64.P.C.L");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        Long waGkey16 = performLiftFromAgv(_wi16.getWiGkey(), "TGHU0819310", "QCSPREADER.QC64.P.C.H");
        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");

        // Placing wi15 on the platform swaps the quads
        performPortalToPlatformMove(waGkey15, "CAIU2845713", "QCPLATFORM.QC64.LS.L");
        
        // Expected order is 10(1), 11(2), 15(3), 16(4)
        //  8(5),  9(6),  4(7),  5(8)
        //  12(9),  13(10) 6(11), 7(12)
        assertQuadSet(_wi10.getWiGkey(), 1l, "111282", _wi11.getWiGkey(), 2l, "131282",
                _wi15.getWiGkey(), 3l, "111082", _wi16.getWiGkey(), 4l,  "131082");
        // Worked example: wi4/wi5 take 7 and 8 from wi10/wi11, and wi6/wi7 take 11 and 12 from
        // wi15/wi16. wi8, wi9, wi12 and wi13 keep their places.
        assertQuadSet(_wi8.getWiGkey(), 5l, "110882", _wi9.getWiGkey(), 6l, "130882",
                _wi4.getWiGkey(), 7l, "110682", _wi5.getWiGkey(), 8l,  "130682");
        assertQuadSet(_wi12.getWiGkey(), 9l, "110482", _wi13.getWiGkey(), 10l, "130482",
                _wi6.getWiGkey(), 11l, "110282", _wi7.getWiGkey(), 12l,  "130282");

        // The event is recorded against wi15, whose placement triggered the swap.
        assertSwapServiceEventExists(_wi15.getWiGkey());

        // wi16's placement changes nothing more.
        performPortalToPlatformMove(waGkey16, "TGHU0819310", "QCPLATFORM.QC64.LS.H");

        //Expected order  10, 11, 15, 16,
        //               8, 9, 4, 5,
        //               12, 13, 6, 7
        assertQuadSet(_wi10.getWiGkey(), 1l, "111282", _wi11.getWiGkey(), 2l, "131282",
                _wi15.getWiGkey(), 3l, "111082", _wi16.getWiGkey(), 4l,  "131082");
        assertQuadSet(_wi8.getWiGkey(), 5l, "110882", _wi9.getWiGkey(), 6l, "130882",
                _wi4.getWiGkey(), 7l, "110682", _wi5.getWiGkey(), 8l,  "130682");
        assertQuadSet(_wi12.getWiGkey(), 9l, "110482", _wi13.getWiGkey(), 10l, "130482",
                _wi6.getWiGkey(), 11l, "110282", _wi7.getWiGkey(), 12l,  "130282");
    }

    /**
     * Tests Quad swap when the pairs are lifted in wrong orientation by main trolley
     *
     * @throws BizViolation
     */
    public void testQuadExpectedPairWrongOrientationByMainTrolley() throws BizViolation {
        setupQuadTestPlans();

        // Lift the wrong oriented twins of same sequence and same quad
        Long waGkey4 = dispatchQcAssignment("CLHU3906454");
        Long waGkey5 = dispatchQcAssignment("FCIU3270587");

        Long waGkey6 = dispatchQcAssignment("TCKU1734231");
        Long waGkey7 = dispatchQcAssignment("TEMU2515850");

        // wi4/wi5 go to the landside spreader and wi6/wi7 to the waterside one, the reverse of the
        // plan.
        Callable<Object> liftOffAgv4 = getLiftOffAgv(waGkey4, "CLHU3906454", "QCSPREADER.QC64.M.LS.L");
        Callable<Object> liftOffAgv5 = getLiftOffAgv(waGkey5, "FCIU3270587", "QCSPREADER.QC64.M.LS.H");

        Callable<Object> liftOffAgv6 = getLiftOffAgv(waGkey6, "TCKU1734231", "QCSPREADER.QC64.M.WS.L");
        Callable<Object> liftOffAgv7 = getLiftOffAgv(waGkey7, "TEMU2515850", "QCSPREADER.QC64.M.WS.H");

        executeTasks(liftOffAgv4, liftOffAgv5, liftOffAgv6, liftOffAgv7);


        assertWiMoveStage(_wi4.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi5.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi6.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi7.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);

        // The twin pairs exchange: wi6/wi7 take 1 and 2, and wi4/wi5 take 3 and 4, each taking
        // over the other pair's slots.
        assertQuadSet(_wi6.getWiGkey(), 1l, "111282", _wi7.getWiGkey(), 2l, "131282",
                _wi4.getWiGkey(), 3l, "111082", _wi5.getWiGkey(), 4l,  "131082");
    }

    /**
     * Tests Quad swap when pairs of a different quad are lifted in wrong orientation by main trolley
     *
     * @throws BizViolation
     */
    public void testQuadFromDiffPairWrongOrientationByMainTrolley() throws BizViolation {

        setupQuadTestPlans();

        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");
        assertQuadSet(_wi8.getWiGkey(), 5l, "110882", _wi9.getWiGkey(), 6l, "130882",
                _wi10.getWiGkey(), 7l, "110682", _wi11.getWiGkey(), 8l,  "130682");
        assertQuadSet(_wi12.getWiGkey(), 9l, "110482", _wi13.getWiGkey(), 10l, "130482",
                _wi15.getWiGkey(), 11l, "110282", _wi16.getWiGkey(), 12l,  "130282");


        Long waGkey10 = dispatchQcAssignment("GLDU3477765");
        Long waGkey11 = dispatchQcAssignment("FCIU3456592");
        Long waGkey15 = dispatchQcAssignment("CAIU2845713");
        Long waGkey16 = dispatchQcAssignment("TGHU0819310");

        Callable<Object> liftOffAgv10 = getLiftOffAgv(waGkey10, "GLDU3477765", "QCSPREADER.QC64.M.LS.L");
        Callable<Object> liftOffAgv11 = getLiftOffAgv(waGkey11, "FCIU3456592", "QCSPREADER.QC64.M.LS.H");

        Callable<Object> liftOffAgv15 = getLiftOffAgv(waGkey15, "CAIU2845713", "QCSPREADER.QC64.M.WS.L");
        Callable<Object> liftOffAgv16 = getLiftOffAgv(waGkey16, "TGHU0819310", "QCSPREADER.QC64.M.WS.H");

        executeTasks(liftOffAgv10, liftOffAgv11, liftOffAgv15, liftOffAgv16);

        assertWiMoveStage(_wi10.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi11.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi15.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi16.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);

        // wi15/wi16 (waterside) take 1 and 2, and wi10/wi11 (landside) take 3 and 4. Where wi4 to
        // wi7 end up is not asserted.
        assertQuadSet(_wi15.getWiGkey(), 1l, "111282", _wi16.getWiGkey(), 2l, "131282",
                _wi10.getWiGkey(), 3l, "111082", _wi11.getWiGkey(), 4l,  "131082");

    }


    /**
     * Tests no quad swap when stow factors mismatch, with the quad lifted by main trolley
     * @throws BizViolation
     */
    public void testQuadStowFactorMismatchByMainTrolley() throws BizViolation {
         setupQuadTestPlans();

        assertQuadSet(_wi4.getWiGkey(), 1l, "111282", _wi5.getWiGkey(), 2l, "131282",
                _wi6.getWiGkey(), 3l, "111082", _wi7.getWiGkey(), 4l,  "131082");
        assertQuadSet(_wi8.getWiGkey(), 5l, "110882", _wi9.getWiGkey(), 6l, "130882",
                _wi10.getWiGkey(), 7l, "110682", _wi11.getWiGkey(), 8l,  "130682");
        assertQuadSet(_wi12.getWiGkey(), 9l, "110482", _wi13.getWiGkey(), 10l, "130482",
                _wi15.getWiGkey(), 11l, "110282", _wi16.getWiGkey(), 12l,  "130282");

        startHibernateAtYard1111();
        try {
            // create stow factor mis-match in same pairs of quad
            UnitFacilityVisit ufv4 = WorkInstruction.hydrate(_wi4.getPrimaryKey()).getWiUfv();
            // Each stow factor is set to a value that no other WI here carries, so wi4 and wi7
            // match nothing.
            ufv4.setFieldValue(InventoryField.UFV_STOW_FACTOR, "CLHU3906454");

            UnitFacilityVisit ufv7 = WorkInstruction.hydrate(_wi7.getPrimaryKey()).getWiUfv();
            ufv7.setFieldValue(InventoryField.UFV_STOW_FACTOR, "TEMU2515850");
        } finally {
            endHibernate();
        }

        Long waGkey5 = dispatchQcAssignment("TGHU0926703");
        Long waGkey6 = dispatchQcAssignment("MOAU6540679");

        Long waGkey7 = dispatchQcAssignment("GLDU3477765");
        Long waGkey8 = dispatchQcAssignment("FCIU3456592");

        Callable<Object> liftOffAgv5 = getLiftOffAgv(waGkey5, "TGHU0926703", "QCSPREADER.QC64.M.WS.L");
        Callable<Object> liftOffAgv6 = getLiftOffAgv(waGkey6, "MOAU6540679", "QCSPREADER.QC64.M.WS.H");

        Callable<Object> liftOffAgv7 = getLiftOffAgv(waGkey7, "GLDU3477765", "QCSPREADER.QC64.M.LS.L");
        Callable<Object> liftOffAgv8 = getLiftOffAgv(waGkey8, "FCIU3456592", "QCSPREADER.QC64.M.LS.H");

        executeTasks(liftOffAgv5, liftOffAgv6, liftOffAgv7, liftOffAgv8);

        assertWiMoveStage(_wi8.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi9.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi10.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi11.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        // The second quad keeps sequences 5 to 8 and its planned slots.
        assertQuadSet(_wi8.getWiGkey(), 5l, "110882", _wi9.getWiGkey(), 6l, "130882",
                _wi10.getWiGkey(), 7l, "110682", _wi11.getWiGkey(), 8l,  "130682");

        // Failed events exist only for wi8 and wi10, yet wi9 and wi11 do not move either. The
        // whole quad keeps its place.
        assertSwapFailedServiceEventExists(_wi8.getWiGkey(), InventoryPropertyKeys.STOW_FACTOR_MISMATCH_IN_SWAP_CHECK);
        assertSwapFailedServiceEventExists(_wi10.getWiGkey(), InventoryPropertyKeys.STOW_FACTOR_MISMATCH_IN_SWAP_CHECK);
        assertNoSwapFailedEventExists(_wi9.getWiGkey());
        assertNoSwapFailedEventExists(_wi11.getWiGkey());
    }

    /**
     * Asserts the quad set with correct sequence and position
     *
     * @param inWiGkey      gkey of one of the twin set
     * @param inWiSeq       sequence of 1st twin
     * @param inPosition    Position of 1st twin
     *
     * @param inTwinGkey    gkey of the other twin of the twin set
     * @param inTwinWiSeq   sequence of 2nd twin
     * @param inTwinPos     Position of 2nd twin
     *
     * @param inTandemWiGkey    gkey of one of the tandem set
     * @param inTandemWiSeq     sequence of 1st tandem
     * @param inTandemPos       Position of 1st tandem
     *
     * @param inTwinToTandemWiGkey  gkey of twin WI in twin pair, part of same tandem set as <tt>inTandemWiGkey</tt>
     * @param inTwinToTandemWiSeq   sequence of twin WI in twin pair, part of same tandem set as <tt>inTandemWiGkey</tt>
     * @param inTwinToTandemPos     Position of twin WI in twin pair, part of same tandem set as <tt>inTandemWiGkey</tt>
     *
     */
    private void assertQuadSet(Long inWiGkey, Long inWiSeq, String inPosition,
                               Long inTwinGkey, Long inTwinWiSeq, String inTwinPos,
                               Long inTandemWiGkey, Long inTandemWiSeq, String inTandemPos,
                               Long inTwinToTandemWiGkey, Long inTwinToTandemWiSeq, String inTwinToTandemPos) {

        // The twin pairs are (inWiGkey, inTwinGkey) and (inTandemWiGkey, inTwinToTandemWiGkey),
        // and the tandem pairs run across them. For wi4 to wi7, the twins are 4/5 and 6/7 and the
        // tandems are 4/6 and 5/7.
        assertSequencesAndPair(inWiGkey, inWiSeq, inTwinGkey, inTwinWiSeq);
        assertSequencesAndPair(inTandemWiGkey, inTandemWiSeq, inTwinToTandemWiGkey, inTwinToTandemWiSeq);

        assertSequencesAndTandemPair(inWiGkey, inWiSeq, inPosition,
                inTandemWiGkey, inTandemWiSeq, inTandemPos);

        assertSequencesAndTandemPair(inTwinGkey, inTwinWiSeq, inTwinPos,
                inTwinToTandemWiGkey, inTwinToTandemWiSeq, inTwinToTandemPos);
    }

    /**
     * Simulate QC lifting a box arrived on AGV with the main trolley
     * @param inWaGkey          gkey of the work assignment
     * @param inUnitId          id of the unit
     * @param inTrolleyPosition trolley position to lift to
     * @return task performing the lift off AGV
     */
    private Callable<Object> getLiftOffAgv(final Long inWaGkey, final String inUnitId, final String inTrolleyPosition) {

        // Building the task performs no lift. The lift runs only when executeTasks submits the
        // task.
        return new Callable<Object>() {
            @Override
            public Object call() {
                // Each task opens its own transaction, so concurrent lifts commit apart from one
                // another and from the test thread.
                sessionForYard1111().invoke(new CarinaPersistenceCallback() {
                    @Override
                    protected void doInTransaction() {
                        try {
                            peformLiftOffAgv(inWaGkey, inUnitId, inTrolleyPosition);
                        } catch(BizViolation inBv) {
                            // A BizViolation from the lift becomes a test failure raised in the
                            // worker thread, not in the test thread.
                            failOnException(inBv.getMessage(), inBv);
                        }
                    }});

                // executeTasks asserts a non-null result, so a fresh object marks a task that
                // finished normally. A task whose lift failed does not reach this line.
                return new Object();

            }
        };
    }


      /**
     * Execute the concurrent tasks and fail on any exceptions.
     *
     * @param inTasksForConcurrentExecution a set of tasks to be executed concurrently
     */
    private void executeTasks(final Callable<Object>... inTasksForConcurrentExecution) {

        List<Callable<Object>> tasks = Arrays.asList(inTasksForConcurrentExecution);
        List<Future<Object>> results = new ArrayList<Future<Object>>();

        ExecutorTestHelper executorTestHelper = null;
        try {

            // The pool has one thread per task, so no lift waits in the queue behind another. The
            // string is only a label.
            executorTestHelper = new ExecutorTestHelper(tasks.size(), "BasicStrategyLoadSwapSaTestSuite");
            for (Callable<Object> task : tasks) {

                // Every task is submitted before any result is awaited, so the lifts overlap
                // instead of running one after another.
                results.add(executorTestHelper.submit(task));
            }

            // Each get waits up to 10 seconds on its own, so with four tasks the test can wait up
            // to 40 seconds before failing. A timeout, an exception raised inside a task or a null
            // result all end in failOnException.
            for (Future<Object> obj : results) {
                // 10 seconds timeout
                assertNotNull(obj.get(10, TimeUnit.SECONDS));
            }
        } catch (Exception inException) {
            failOnException("Failed executing the tasks ", inException);
        } finally {
            // wait for 5 seconds
            if (executorTestHelper != null) {
                // This runs on success and on failure. The null check covers the helper's
                // constructor throwing, and shutdown waits at most 5 seconds for threads still
                // running.
                executorTestHelper.shutdownAndAwaitTermination(5, TimeUnit.SECONDS);
            }
        }
    }

     /**
     * Asserts that the swap strategy returns the expected next WI to load for the given WI.
     *
     * @param inForWiGkey                 the gkey of WI for which the next WI to load is desired
     * @param inExpectedSwapCandidateGkey the expected gkey of next WI to load
     */
    public void assertNextWiToLoadMatches(final Long inForWiGkey, final Long inExpectedSwapCandidateGkey) {

        startHibernateAtYard1111();
        try {
            WorkInstruction wi = WorkInstruction.hydrate(inForWiGkey);
            assertNotNull(wi);

            // The expected WI is read in the same session as the strategy call.
            WorkInstruction expectedSwapCandidate = WorkInstruction.hydrate(inExpectedSwapCandidateGkey);

            // The strategy is called with the static SWAP_CONFIG, a new BaseLoadSwapConfiguration,
            // not a config passed in.
            WorkInstruction swapCandidate = SWAP_STRATEGY.getNextWiToLoad(wi, SWAP_CONFIG);

            assertEquals(expectedSwapCandidate, swapCandidate);
        } finally {
            endHibernate();
        }
    }

  
 
    /// Static members fields
    private static final IFlexibleLoadSwapConfiguration SWAP_CONFIG = new BaseLoadSwapConfiguration();

    /**
     * One strategy instance is shared by every test method.
     */
    private static final TandemSwapOnPlatformStrategy SWAP_STRATEGY = new TandemSwapOnPlatformStrategy();

    private static final Logger LOGGER = LogManager.getLogger(TandemQuadLoadSwapSaTestSuite.class);
}
