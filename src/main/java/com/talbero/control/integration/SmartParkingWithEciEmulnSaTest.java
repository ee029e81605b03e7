/*
 * Checks that the AGV parking decker, working on emulated ECI drive times, recommends spot B001001
 * for a test AGV. setUp switches yard 1111 to model PrDk02, loads the solver problem definitions,
 * builds the test data once and raises log levels to DEBUG; tearDown lowers them again.
 * createTestData makes three straddle transfer-zone blocks, A, B and C, each tied to its own ASC
 * block, and a static solve context that lists only B and C. Each test places the AGV, writes
 * drive times from it to B and C, runs the solver and asserts the chosen spot. Both tests are
 * skipped when ECI is not initialized.
 */
package com.talbero.control.integration;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.business.dtm.providers.EciDriveDataProvider;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.emulation.BaseEciEmulationTestCase;
import com.talbero.control.esb.teams.emulation.TeamsDriveTimeEmulationHelperEnhanced;
import com.talbero.control.esb.util.EsbTestHelper;
import com.talbero.control.portal.optimization.parking.ParkingDeckerSolveContext;
import com.talbero.control.portal.optimization.parking.ParkingSpotCompletionEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Parking Decker test with agv going to an AGV zone.
 */
public class SmartParkingWithEciEmulnSaTest extends BaseTeamsEciEmulationTestCase {

    /**
     *
     * @param inS .
     */
    public SmartParkingWithEciEmulnSaTest(String inS) {
        super(inS);
    }

    // =========================================================================
    // Test Cases
    // =========================================================================

    /**
     * Recommend parallel buffer parking spot when doing the WS to WS job and the AGV is located in a TP.
     */
    public void testWsToWs() throws BizViolation {

        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
        } else {
            startHibernateAtYard1111();//Yard1111 is default for testing.
            ControlTestUtils.layoutYardWithBollards();

            // Place the agv anywhere at traffic pattern
            placeAgvInTp(getTestAgv(), "A001001");

            endHibernate();

            // Drive times are written in their own session, opened after the session that placed
            // the AGV has ended.
            runTeamsDriveTimeEmulation();

            // Ideal place to go would be B001001
            runSolverAndAnalyzeResult("B001001");
        }
    }

    /**
     * Recommend parallel buffer parking spot when doing the QC to WS job and the AGV is located before qc 2 in TP.
     */
    public void testQcToWs() throws BizViolation {

        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
        } else {
            startHibernateAtYard1111();

            final BasicVesselDschOnAgvJobTestData _dschData;
            _dschData = BasicVesselDschOnAgvJobTestData.getDefaultData();
            _dschData.reset();

            // This test lays out parallel buffers instead of bollards, yet the candidates are
            // still the transfer zones B and C.
            ControlTestUtils.layoutYardWithParallelBuffers();

            // Place the agv anywhere at traffic pattern
            placeAgvInTp(getTestAgv(), "QC102");

            endHibernate();

            runTeamsDriveTimeEmulation();

            // Ideal place to go would be B001001
            runSolverAndAnalyzeResult("B001001");
        }
    }

    /**
     * Runs the parking decker and checks that it recommends the expected parking spot.
     *
     * @param inExpectedResult .
     */
    private void runSolverAndAnalyzeResult(final String inExpectedResult) {
        // Uses the static context from createTestData, so both tests ask about the same AGV and
        // the same two zones.
        final ParkingSpotCompletionEvent solveCompletionEvent = runSolver(_solveContext);
        final String chosenParkingSpot = solveCompletionEvent.getChosenParkingSpot();
        assertEquals(inExpectedResult, chosenParkingSpot);
        assertFalse(solveCompletionEvent.isFailedToDeck());
    }

    private ParkingSpotCompletionEvent runSolver(final ParkingDeckerSolveContext inSolveContext) {
        ISolveStatusEvent solveStatusEvent;
        // Solves the AGV_PARKING_DECKER problem type in yard 1111's user context with the given
        // solve context.
        solveStatusEvent = OptimizationTestUtils.runProblemSolver(getTestUserContextAtYrd1111(),
                                                                  ControlProblemTypeEnum.AGV_PARKING_DECKER.getId(),
                                                                  inSolveContext,
                                                                  360000L);

        // A non-SUCCESS status fails with the solver's messages before the completion event is
        // read.
        if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(solveStatusEvent.getSolveStatusCode())) {
            fail("Solve Method failed: " + solveStatusEvent.getMessages());
        }

        assertNotNull("Solve Completion Event should not be null", solveStatusEvent.getCompletionEvent());

        // The cast expects a ParkingSpotCompletionEvent; any other event type throws
        // ClassCastException.
        return (ParkingSpotCompletionEvent) solveStatusEvent.getCompletionEvent();
    }

    /**
     * A BizViolation from an unknown TP name is not caught here, so it propagates and fails the
     * calling test.
     */
    private static void placeAgvInTp(final Che inAgv, final String inTp) throws BizViolation {
        final LocPosition yardPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                                                                        inTp,
                                                                        "",
                                                                        EquipBasicLengthEnum.BASIC20,
                                                                        true);
        inAgv.setCheLastKnownLocPos(yardPosition);
    }

    /**
     * Applies one level to this test's logger, the two emulation base classes, both drive data
     * providers, the test helpers and the logger named "ParkingDeckerSolveStrategy", so the
     * solver's trace appears together with the emulation output.
     */
    protected static void setLoggerLevels(final Level inLevel) {
        LOGGER.setLevel(inLevel);
        Logger.getLogger(BaseEciEmulationTestCase.class).setLevel(inLevel);
        Logger.getLogger(BaseTeamsEciEmulationTestCase.class).setLevel(inLevel);
        Logger.getLogger(BinBackedDriveDataProvider.class).setLevel(inLevel);
        Logger.getLogger(ControlTestUtils.class).setLevel(inLevel);
        Logger.getLogger(EciDriveDataProvider.class).setLevel(inLevel);
        Logger.getLogger(EsbTestHelper.class).setLevel(inLevel);
        Logger.getLogger(TeamsDriveTimeEmulationHelperEnhanced.class).setLevel(inLevel);
        Logger.getLogger("ParkingDeckerSolveStrategy").setLevel(inLevel);
    }

    // =========================================================================
    // JUnit Framework
    // =========================================================================

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // The model switch and loading of problem solutions come before createTestData, so the
        // blocks and sections are created under model PrDk02.
        super.changeModelForYard1111("PrDk02");
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        createTestData();
        setLoggerLevels(Level.DEBUG);
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        // Levels are reset only after the base teardown, so its output is still logged at DEBUG.
        setLoggerLevels(Level.INFO);
    }

    // =========================================================================
    // "Assembly" Methods
    // =========================================================================

    private void createTestData() {
        // The static guard makes creation happen once per loaded class; without it, each setUp
        // would append B and C to _tzList again and the emulation would write their drive times
        // twice.
        if (_solveContext != null) {
            return;
        }

        startHibernateAtYard1111();

        // AGV
        final Che testAgv = ControlTestUtils.initAgvChe(TEST_AGV_ID);
        assertNotNull(testAgv);
        _testAgvGkey = testAgv.getCheGkey();

        // TZ blocks
        final AbstractBin agvTzBlock = createTZ(AGV_TZ_NAME);
        assertNotNull(agvTzBlock);

        final AbstractBin tz1Block = createTZ(TZ1_NAME);
        assertNotNull(tz1Block);

        final AbstractBin tz2Block = createTZ(TZ2_NAME);
        assertNotNull(tz2Block);

        // ASC block
        final AbstractBin agvTzStowageBlock = ControlTestUtils.initAscBlock(AGV_TZ_STOW_BLOCK_NAME);
        assertNotNull(agvTzStowageBlock);

        final AbstractBin tz1StowageBlock = ControlTestUtils.initAscBlock(TZ1_STOW_BLOCK_NAME);
        assertNotNull(tz1StowageBlock);

        final AbstractBin tz2StowageBlock = ControlTestUtils.initAscBlock(TZ2_STOW_BLOCK_NAME);
        assertNotNull(tz2StowageBlock);

        // TZ Assn groups for each tz/asc block association.
        TransferZoneAssociation assnA = YardTestUtils.findOrCreateTransferZoneAssociation(agvTzStowageBlock,
                                                                                          agvTzBlock,
                                                                                          "groupA",
                                                                                          TZBlockAssociationEnum.ROWHIGH,
                                                                                          0L,
                                                                                          0L);
        assertNotNull(assnA);

        TransferZoneAssociation assnB = YardTestUtils.findOrCreateTransferZoneAssociation(tz1StowageBlock,
                                                                                          tz1Block,
                                                                                          "groupB",
                                                                                          TZBlockAssociationEnum.ROWHIGH,
                                                                                          0L,
                                                                                          0L);
        assertNotNull(assnB);

        TransferZoneAssociation assnC = YardTestUtils.findOrCreateTransferZoneAssociation(tz2StowageBlock,
                                                                                          tz2Block,
                                                                                          "groupC",
                                                                                          TZBlockAssociationEnum.ROWHIGH,
                                                                                          0L,
                                                                                          0L);
        assertNotNull(assnC);

        endHibernate();
        
        // Only the two TZs are parking candidates
        _tzList.add(tz1Block);
        _tzList.add(tz2Block);

        // The context takes the blocks' primary keys, while _tzList keeps the bin objects that the
        // drive-time emulation needs.
        List<Serializable> tzKeyList = new ArrayList<Serializable>();
        tzKeyList.add(tz1Block.getPrimaryKey());
        tzKeyList.add(tz2Block.getPrimaryKey());

        _solveContext = new ParkingDeckerSolveContext(_testAgvGkey, tzKeyList);
    }

    /**
     * Rebuilds a transfer zone so repeated runs start alike: it clears old stack status, finds or
     * creates the block, flushes, deletes units that point at its bin, rebuilds sections and
     * stacks, and sets the allowed move kinds.
     */
    private static StackBlock createTZ(final String inTzName) {
        // Purge out prior/conflicting data for the TZ
        YardTestUtils.purgeStackStatusEntities(inTzName);

        final StackBlock tz = YardTestUtils.findOrCreateStackBlock(inTzName,
                YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
        assertNotNull(tz);

        // Flush before purging units
        HibernateApi.getInstance().flush();

        // Delete any old random unit records at these new TZ bins
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{tz.getAbnGkey()}));

        // Create the sections and stacks for the TZ.
        YardTestUtils.createOrUpdateSectionsAndStacks(tz,
                                                      1,
                                                      3,
                                                      1,
                                                      2,
                                                      YardTestUtils.getDefaultStraddleTZSectionFieldChanges(),
                                                      true);

        // Only vessel load, vessel discharge and yard moves are allowed at the zone.
        YardTestUtils.createOrUpdateMoveKindsAllowed(tz,
                                                     new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad,
                                                                          WiMoveKindEnum.VeslDisch,
                                                                          WiMoveKindEnum.YardMove});

        return tz;

    }

    /**
     * Drive times are written only between the test AGV and each zone in _tzList, which is the
     * data the solver has to rank B against C.
     */
    private void runTeamsDriveTimeEmulation() {
        startHibernateAtYard1111();
        // Populate drive times for the test AGV and each TZ
        final TeamsDriveTimeEmulationHelperEnhanced _dteh = new TeamsDriveTimeEmulationHelperEnhanced();

        for (final AbstractBin tz : _tzList) {
            // getTestAgv reloads the AGV in this session on each pass, so the times use its
            // current position.
            _dteh.createDriveTimesForAgvAndTz(getTestAgv(), tz);
        }

        endHibernate();
    }

    // =========================================================================
    // Test Data & Accessors
    // =========================================================================

    private final static String TEST_AGV_ID = "AGV11";
    /**
     * Null until createTestData stores it; getTestAgv depends on it being set.
     */
    private static Serializable _testAgvGkey;

    private static final String AGV_TZ_NAME = "A";
    private static final String TZ1_NAME = "B";
    private static final String TZ2_NAME = "C";

    private static final String AGV_TZ_STOW_BLOCK_NAME = "AST";
    private static final String TZ1_STOW_BLOCK_NAME = "BST";
    private static final String TZ2_STOW_BLOCK_NAME = "CST";

    /**
     * Static, and filled only once because of createTestData's guard; it holds B then C.
     */
    private static List<AbstractBin> _tzList = new ArrayList<AbstractBin>();

    private static Che getTestAgv() {
        return (Che) HibernateApi.getInstance().get(Che.class, _testAgvGkey);
    }

    /**
     * Null means the test data has not been built yet.
     */
    private static ParkingDeckerSolveContext _solveContext = null;

    private static final Logger LOGGER = Logger.getLogger(SmartParkingWithEciEmulnSaTest.class);
}
