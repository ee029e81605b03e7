package com.talbero.control.portal.optimization.agv.advanced;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.qc.CraneEciPositionHelper;
import com.talbero.control.business.qc.CraneInventoryHelper;
import com.talbero.control.eci.EciQcPosition;
import com.talbero.framework.util.ValueMap;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AgvSchedulerPlatformOccupancySaTestSuite extends BaseArgoTestCase {

    public AgvSchedulerPlatformOccupancySaTestSuite(String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        sessionForYard1111().invokeRunnable(() -> {
            changeModelForYard1111(YARD_MODEL);
            // Purge runs before setup because it removes the QC and AGV equipment that
            // setupCheAndApron then creates.
            purge();
            setupCheAndApron();
            AgvTestUtils.setMoreVerboseLogging(true);
        }).throwIfError();

        // The QC01 position map is built only after the block above has finished and created QC01.
        // It is static and rebuilt for every test.
        sessionForYard1111().invokeRunnable(() -> createEciQcPositions()).throwIfError();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();

        // Restore failures are logged, not thrown, so a restore problem does not replace the
        // outcome of the test itself.
        try {
            restorePriorYardModelIfPresent();
        } catch (Exception inE) {
                  LOGGER.error(inE);
        }
    }

    /**
     * Change model for our yard, remembering the prior model so it can be restored.
     */
    public void changeModelForYard1111(String inCode) {
        // The prior model is captured before switching so tearDown can put it back. If setUp fails
        // before this line it stays null, and restore then does nothing.
        _priorYardModel = YardTestUtils.getYardBinModelGkey();
        YardTestUtils.changeModelForYard1111(inCode);
    }

    /**
     * Restore the old yard model.
     */
    private void restorePriorYardModelIfPresent() {
        if (_priorYardModel == null) {
            return;
        }

        sessionForYard1111().invokeRunnable(() -> {
            YardTestUtils.restoreYardBinModel(_priorYardModel);
        }).throwIfError();
    }

    /**
     * Load to vessel:
     * 1. Fetch by Portal center. Unit A
     * 2. Put on WS Platform. Unit B
     * 3. Put on LS Platform. Unit A
     * 4. Fetch by Main center. Unit A
     * 5. Put on Vessel. Unit A
     */
    public void testLoadSequence() {

        // B is put on WS and never fetched, while A passes through LS and on to the vessel, so
        // only WS is expected to hold a unit.
        sessionForYard1111().invokeRunnable(() -> {

            createFetchByPortalTrolleyCenter(UNIT_A, UNIT_REF_A);

            createPutOnWsPlatform(UNIT_B, UNIT_REF_B);

            createPutOnLsPlatform(UNIT_A, UNIT_REF_A);

            createFetchByMainTrolleyCenter(UNIT_A, UNIT_REF_A);

            createPutOnVessel(UNIT_A, UNIT_REF_A);


        }).throwIfError();

        // WS platform is occupied
        assertOccupiedCountAndLocationMatches(1, QC_WS_PLATFORM_POS_ID);

    }

    /**
     * Discharge:
     *  Fetch by Main center Unit A
     *  Put on LS Platform Unit B
     *  Put on WS Platform Unit A
     *  Fetch by Portal center Unit A
     *  Put on Agv Unit A
     *
     *  Should show that the LS Platform is now occupied.
     */
    public void testDschSequence() {

        // B is left on LS, while A goes via WS and the portal onto AGV029, so only LS is expected
        // to be occupied.
        sessionForYard1111().invokeRunnable(() -> {

            createFetchByMainTrolleyCenter(UNIT_A, UNIT_REF_A);

            createPutOnLsPlatform(UNIT_B, UNIT_REF_B);

            createPutOnWsPlatform(UNIT_A, UNIT_REF_A);

            createFetchByPortalTrolleyCenter(UNIT_A, UNIT_REF_A);

            createPutOnAgv(UNIT_A, UNIT_REF_A);


        }).throwIfError();

        // LS platform is occupied
        assertOccupiedCountAndLocationMatches(1, QC_LS_PLATFORM_POS_ID);

    }

    /**
     1.      Main3 center fetch Unit B
     Put on platform ws
     2.      Main3 center fetch unit A
     Put on platform ws
     3.      Portal fetch center unit A
     Should show platform ws is empty.
     */
    public void testDschSequencePhantomMove() {

        // B and then A are put on WS, and only A is fetched by the portal. The check expects just
        // the portal center, so the earlier put of B must no longer count for WS.
        sessionForYard1111().invokeRunnable(() -> {

            createFetchByMainTrolleyCenter      (UNIT_B, UNIT_REF_B);

                createPutOnWsPlatform               (UNIT_B, UNIT_REF_B);

            createFetchByMainTrolleyCenter      (UNIT_A, UNIT_REF_A);

                createPutOnWsPlatform         (UNIT_A, UNIT_REF_A);

            createFetchByPortalTrolleyCenter   (UNIT_A, UNIT_REF_A);



        }).throwIfError();

        // this is the phantom move.
        assertOccupiedCountAndLocationMatches(1, QC_PORTAL_CENTER_POS_ID);
    }

    /**
     * Units A and D go to the LS platform, units B and C to the WS platform; units C and D
     * are then fetched by the portal center. Only the portal center should show as occupied.
     */
    public void testDschSequencePhantomMoveOnBothPlatforms() {

        // Each platform receives two puts, and the portal center fetches the later one (C, then
        // D). Results are keyed by position, so C and D both at portal center would still count as
        // one entry.
        sessionForYard1111().invokeRunnable(() -> {

            // Put Unit A on LS Platform.
            createFetchByMainTrolleyCenter      (UNIT_A, UNIT_REF_A);

            createPutOnLsPlatform               (UNIT_A, UNIT_REF_A);

            // Put Unit B on WS Platform
            createFetchByMainTrolleyCenter      (UNIT_B, UNIT_REF_B);

            createPutOnWsPlatform               (UNIT_B, UNIT_REF_B);

            // Put Unit C on WS Platform
            createFetchByMainTrolleyCenter      (UNIT_C, UNIT_REF_C);

            createPutOnWsPlatform               (UNIT_C, UNIT_REF_C);

            createFetchByPortalTrolleyCenter    (UNIT_C, UNIT_REF_C);

            // Put Unit D on LS Platform
            createFetchByMainTrolleyCenter      (UNIT_D, UNIT_REF_D);

            createPutOnLsPlatform               (UNIT_D, UNIT_REF_D);

            createFetchByPortalTrolleyCenter    (UNIT_D, UNIT_REF_D);


        }).throwIfError();

        assertOccupiedCountAndLocationMatches(1, QC_PORTAL_CENTER_POS_ID);
    }

    /**
     * As above, but unit D is picked up via portal high.
     * Only the portal high position should show as occupied.
     */
    public void testDschSequencePhantomMoveOnBothPlatformsOneTwinOnPortalHigh() {

        // This differs from the test above only in that D is fetched at portal high. The expected
        // result is portal high alone, so C's earlier fetch to portal center is not expected to
        // show.
        sessionForYard1111().invokeRunnable(() -> {

            // Put Unit A on LS Platform.
            createFetchByMainTrolleyCenter(UNIT_A, UNIT_REF_A);

            createPutOnLsPlatform(UNIT_A, UNIT_REF_A);

            // Put Unit B on WS Platform
            createFetchByMainTrolleyCenter(UNIT_B, UNIT_REF_B);

            createPutOnWsPlatform(UNIT_B, UNIT_REF_B);

            // Put Unit C on WS Platform
            createFetchByMainTrolleyCenter(UNIT_C, UNIT_REF_C);

            createPutOnWsPlatform(UNIT_C, UNIT_REF_C);

            createFetchByPortalTrolleyCenter(UNIT_C, UNIT_REF_C);

            // Put Unit D on LS Platform
            createFetchByMainTrolleyCenter(UNIT_D, UNIT_REF_D);

            createPutOnLsPlatform(UNIT_D, UNIT_REF_D);

            createFetchByPortalTrolleyHigh(UNIT_D, UNIT_REF_D);



        }).throwIfError();

        assertOccupiedCountAndLocationMatches(1, QC_PORTAL_HIGH_POS_ID);

    }


    /**
     * Units C and D are fetched by main before both are put on the platforms,
     * then picked up as twins via portal high and low.
     * Only the portal high and low positions should show as occupied.
     */
    public void testTwinDschSequencePhantomMoveOnBothPlatforms() {

        // Both main fetches happen before either put, then the portal lifts C high and D low. A
        // and B, put earlier on the same platforms, are expected not to show.
        sessionForYard1111().invokeRunnable(() -> {

            // Put Unit A on LS Platform.
            createFetchByMainTrolleyCenter(UNIT_A, UNIT_REF_A);

            createPutOnLsPlatform(UNIT_A, UNIT_REF_A);

            // Put Unit B on WS Platform
            createFetchByMainTrolleyCenter(UNIT_B, UNIT_REF_B);

            createPutOnWsPlatform(UNIT_B, UNIT_REF_B);

            // Fetch Unit C
            createFetchByMainTrolleyCenter(UNIT_C, UNIT_REF_C);

            // Fetch Unit D
            createFetchByMainTrolleyCenter(UNIT_D, UNIT_REF_D);

            // now the puts, no fetch!

            createPutOnWsPlatform(UNIT_C, UNIT_REF_C);

            createPutOnLsPlatform(UNIT_D, UNIT_REF_D);

            // now the twin pickups.

            createFetchByPortalTrolleyHigh(UNIT_C, UNIT_REF_C);

            createFetchByPortalTrolleyLow(UNIT_D, UNIT_REF_D);
        }).throwIfError();

        assertOccupiedCountAndLocationMatches(2, QC_PORTAL_HIGH_POS_ID, QC_PORTAL_LOW_POS_ID);

    }


    /**
     * Note successive puts to the platform and pickups via portal in mixed order.
     * 1. Pickup UNIT_B by main trolley center and put on LS Platform.
     * 2. Pickup UNIT_C by main trolley center and put on WS Platform, then pick it up via portal high.
     * 3. Pickup UNIT_D by main trolley center and put on LS Platform.
     * 4. Pickup UNIT_A by main trolley center and put on LS Platform.
     * 5. Pick up UNIT_D via portal low.
     * Portal high, portal low and the LS platform should show as occupied.
     */
    public void testTwinDschSequencePhantomMoveOnBothPlatformsMixingOrder() {

        // A is put on LS after D and is never fetched, so LS is expected to stay occupied
        // alongside portal high (C) and portal low (D).
        sessionForYard1111().invokeRunnable(() -> {
            // Put Unit B on LS Platform
            createFetchByMainTrolleyCenter(UNIT_B, UNIT_REF_B);

            createPutOnLsPlatform(UNIT_B, UNIT_REF_B);

            // Put Unit C on WS Platform
            createFetchByMainTrolleyCenter(UNIT_C, UNIT_REF_C);

            createPutOnWsPlatform(UNIT_C, UNIT_REF_C);

            createFetchByPortalTrolleyHigh(UNIT_C, UNIT_REF_C);

            // put Unit D on LS Platform
            createFetchByMainTrolleyCenter(UNIT_D, UNIT_REF_D);

            createPutOnLsPlatform(UNIT_D, UNIT_REF_D);

            // put Unit A on LS Platform
            createFetchByMainTrolleyCenter(UNIT_A, UNIT_REF_A);

            createPutOnLsPlatform(UNIT_A, UNIT_REF_A);


            createFetchByPortalTrolleyLow(UNIT_D, UNIT_REF_D);
        }).throwIfError();

        assertOccupiedCountAndLocationMatches(3, QC_PORTAL_HIGH_POS_ID, QC_PORTAL_LOW_POS_ID,QC_LS_PLATFORM_POS_ID);

    }




    /**
     * Fetch by main trolley, then put on the apron (QC stack) without a unit id.
     */
    public void testDschSequenceMainToQcStack() {

        sessionForYard1111().invokeRunnable(() -> {

            createFetchByMainTrolleyCenter(UNIT_A, UNIT_REF_A);

            // The put carries only the unit reference and no unit id; it is still expected to
            // register at the QC stack.
            createPutOnApron(null, UNIT_REF_A);
        }).throwIfError();

        // QC stack is occupied
        assertOccupiedCountAndLocationMatches(1, QC_STACK);
    }



    /**
     * Asserts how many positions of QC01 are occupied and that each expected position is among them.
     */
    protected void assertOccupiedCountAndLocationMatches(int inTotalExpectedOccupiedLocations, String... inExpectedOccupiedLocations) {

        sessionForYard1111().invokeRunnable(() -> {

            // Filled by the helper and keyed by position id, which the containsKey checks below
            // rely on.
            Map<String, List<ValueMap>> inOutPositionUnitVhMap = new HashMap<>();
            // populate our map.
            CraneInventoryHelper.populateUnitsOnPlatformTrolleyAndApronForPushrate(getStringEciQcPositionMap(), inOutPositionUnitVhMap, "QC01", null);

            // Count first, then membership. With the count equal to the number of distinct
            // expected locations, the two checks together pin the exact set of occupied positions.
            // For example, 3 with portal high, portal low and LS allows no fourth position.
            assertEquals("Expect " + inTotalExpectedOccupiedLocations + " position(s) to be occupied", inTotalExpectedOccupiedLocations, inOutPositionUnitVhMap.size());

            for (Map.Entry<String, List<ValueMap>> entry : inOutPositionUnitVhMap.entrySet()) {
                LOGGER.info("Results: " + entry.getKey() + " " + entry.getValue());
            }
            for (String loc : inExpectedOccupiedLocations) {
                assertTrue("Expect " + loc + " to be occupied", inOutPositionUnitVhMap.containsKey(loc));
            }

        }).throwIfError();

    }


    /**
     * Fetch by main trolley on center
     */
    protected void createFetchByMainTrolleyCenter(String inUnitId, String inUnitReference) {
        // Fetch events use "QCFL" and puts use "QCPL". Each helper differs only in the position id
        // it reports.
        ControlTestUtils.createEcEvent(inUnitId, inUnitReference, QC_MAIN_SPREADER_POS_ID, "QCFL", getQcWa());
    }


    protected void createPutOnWsPlatform(String inUnitId, String inUnitReference) {
        ControlTestUtils.createEcEvent(inUnitId, inUnitReference, QC_WS_PLATFORM_POS_ID, "QCPL", getQcWa());
    }

    protected void createPutOnLsPlatform(String inUnitId, String inUnitReference) {
        ControlTestUtils.createEcEvent(inUnitId, inUnitReference, QC_LS_PLATFORM_POS_ID, "QCPL", getQcWa());
    }

    protected void createFetchByPortalTrolleyCenter(String inUnitId, String inUnitReference) {
        ControlTestUtils.createEcEvent(inUnitId, inUnitReference, QC_PORTAL_CENTER_POS_ID, "QCFL", getQcWa());
    }

    protected void createFetchByPortalTrolleyHigh(String inUnitId, String inUnitReference) {
        ControlTestUtils.createEcEvent(inUnitId, inUnitReference, QC_PORTAL_HIGH_POS_ID, "QCFL", getQcWa());
    }

    protected void createFetchByPortalTrolleyLow(String inUnitId, String inUnitReference) {
        ControlTestUtils.createEcEvent(inUnitId, inUnitReference, QC_PORTAL_LOW_POS_ID, "QCFL", getQcWa());
    }

    protected void createPutOnAgv(String inUnitId, String inUnitReference) {
        ControlTestUtils.createEcEvent(inUnitId, inUnitReference, AGV029_POS_ID, "QCPL", getQcWa());
    }

    protected void createPutOnVessel(String inUnitId, String inUnitReference) {
        ControlTestUtils.createEcEvent(inUnitId, inUnitReference, VESSEL_POS_ID, "QCPL", getQcWa());
    }
    protected void createPutOnApron(String inUnitId, String inUnitReference) {
        ControlTestUtils.createEcEvent(inUnitId, inUnitReference, QC_STACK, "QCPL", getQcWa());
    }

    //Start Utility methods.

    /**
     * Assumes sessionForYard1111
     */
    protected WorkAssignment getQcWa() {
        // Created lazily on first use inside a yard session, then reused, so every event of one
        // test belongs to the same work assignment.
        if (_qcWa == null) {
            Che qc = Che.findCheByNameAndKind(QCNAME, getYrd1111(), CheKindEnum.QC);
            // Fails fast if setupCheAndApron has not created QC01.
            assertNotNull(qc);
            _qcWa = WorkAssignment.create(qc);
        }
        return _qcWa;
    }

    private void setupCheAndApron() {
        ControlTestUtils.initQcChe(QCNAME, QCTZ, false);
        ControlTestUtils.initAhtChe(AGVNAME, CheKindEnum.AGV);
        YardTestUtils.findOrCreateLogicalBlock(YardBlockPurposeEnum.APRN.getKey(), YardBlockPurposeEnum.APRN);
    }

    /**
     * Clears events and equipment left by earlier tests, so occupancy reflects only the events of
     * the current test.
     */
    private void purge() {
        ControlTestUtils.purgeAllEcEvents();
        ControlTestUtils.purgeChes(CheKindEnum.AGV, CheKindEnum.QC);
    }

    protected Map<String, EciQcPosition> getStringEciQcPositionMap() {
        // Read-only view of the static map. It is null until createEciQcPositions has run, and in
        // that case this call throws NullPointerException.
        return Collections.unmodifiableMap(_qcPositions);
    }

    protected static void createEciQcPositions() {
        _qcPositions = CraneEciPositionHelper.getEcsEciQcPositionMap(QCNAME, true);
    }



    private static final Logger LOGGER = Logger.getLogger(AgvSchedulerPlatformOccupancySaTestSuite.class);

    private static String YARD_MODEL = "PLTOCC";
    private Serializable _priorYardModel;
    private WorkAssignment _qcWa;
    private static final String QCNAME = "QC01";
    private static final String QCTZ = "QC01TZ";
    private static final String AGVNAME = "AGV029";
    private static final String AGV029_POS_ID = "AHT.AGV029.C.U";


    private static final String UNIT_A = "UNIT_A";
    private static final String UNIT_REF_A = "12345678";
    private static final String UNIT_B = "UNIT_B";
    private static final String UNIT_REF_B = "22345678";

    private static final String UNIT_C = "UNIT_C";
    private static final String UNIT_REF_C = "32345678";
    private static final String UNIT_D = "UNIT_D";
    private static final String UNIT_REF_D = "42345678";


    private static final String QC_PORTAL_CENTER_POS_ID = "QCSPREADER.QC01.P.C.C";
    private static final String QC_PORTAL_HIGH_POS_ID = "QCSPREADER.QC01.P.C.H";
    private static final String QC_PORTAL_LOW_POS_ID = "QCSPREADER.QC01.P.C.L";
    private static final String QC_WS_PLATFORM_POS_ID = "QCPLATFORM.QC01.WS.C";
    private static final String QC_LS_PLATFORM_POS_ID = "QCPLATFORM.QC01.LS.C";

    private static final String QC_MAIN_SPREADER_POS_ID = "QCSPREADER.QC01.M.C.C";
    private static final String QC_STACK = "QCSTACK.QC01.C";

    private static final String VESSEL_POS_ID = "VESSEL.KRKW01.01.01.82";

    private static Map<String, EciQcPosition> _qcPositions;

}
