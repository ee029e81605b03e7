/*
 * Checks, against emulated ECI drive times, that the AGV parking decker picks the expected
 * parallel buffer for a test AGV. runEmulationHelper writes emulated drive times for the AGV pool,
 * its work instructions and all parallel buffers. createTestSpecificData then builds, once, the
 * two AGVs, four buffer waypoints and a shared solve context. runMainTestMethod first asserts the
 * drive-time order from the QC to the buffers. It then places the other AGV on one buffer and
 * asserts which buffer the solver chooses, and ends by comparing two yard drive times. All setup
 * state is held in static fields, so every instance of the suite shares it.
 */
package com.talbero.control.integration;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.esb.teams.emulation.TeamsDriveTimeEmulationHelperEnhanced;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.AgvWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAgvWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.optimization.parking.ParkingDeckerSolveContext;
import com.talbero.control.portal.optimization.parking.ParkingSpotCompletionEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Implements solve test on agv parking decker.  The decker recommends a parking space for agv once the agv successfully
 * completes its execution steps. This is the version that runs in emulation mode.
 *
 */
public class ParkingDeckerPbWithEciEmulnSaTestSuite extends EciDriveTimeEmulationBaseTestCase {

    /**
     *  Initialize the test case.
     * @param inS .
     */
    public ParkingDeckerPbWithEciEmulnSaTestSuite(@NotNull final String inS) {
        super(inS);
    }

    /**
     * Runs the parking decker tests when ECI is initialized.
     *
     * @throws BizViolation
     */
    public void test() throws BizViolation {
        // Returns before any setup when ECI is not initialized, so the test ends without asserting
        // anything in environments that lack it.
        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
            return;
        }

        runTest();
        assertNotNull("passed!");
    }

    @Override
    protected void runMainTestMethod() {
        LOGGER.setLevel(Level.DEBUG);

        // Create the specific test data that doesn't vary among the tests.
        createTestSpecificData();

        // The drive-time assertions run first because the parking expectations below match the
        // order they prove: the exit PB is quickest from the QC, then the PB behind the QC, then
        // the first PB, and the entry PB is unreachable.
        runTestForDriveTimesFromQcToPBs();

        // Recommend Parking Spot Tests
        runParkingTest1(CheJobStepStateEnum.IDLE);
        // Each parking test runs twice, with the other AGV IDLE and then ATPARALLELBUFFER, and
        // expects the same spot both times, so the chosen buffer must not depend on that job step
        // state.
        runParkingTest1(CheJobStepStateEnum.ATPARALLELBUFFER);
        runParkingTest2(CheJobStepStateEnum.IDLE);
        runParkingTest2(CheJobStepStateEnum.ATPARALLELBUFFER);

        runTestForDriveTimesFromWsToPB();
    }

    private void runTestForDriveTimesFromQcToPBs() {
        // The drive-time queries run inside one session opened as the ECI user, and it is closed
        // before any assert can fail.
        startHibernateWithEciUser();

        // All four times start at the QC waypoint with job step REPOSITIONING, so they differ only
        // in the target buffer.
        final double qcToEntryPbDriveTime = getEciDriveTime(getQcWaypoint(), _entryPbWaypoint, CheJobStepStateEnum.REPOSITIONING);
        final double qcToExitPbDriveTime = getEciDriveTime(getQcWaypoint(), _exitPbWaypoint, CheJobStepStateEnum.REPOSITIONING);
        final double qcToPbBehindQcDriveTime = getEciDriveTime(getQcWaypoint(), _pbBehindQcWaypoint, CheJobStepStateEnum.REPOSITIONING);
        final double qcToFirstPbDriveTime = getEciDriveTime(getQcWaypoint(), _firstPbWaypoint, CheJobStepStateEnum.REPOSITIONING);

        endHibernate();

        LOGGER.info("----------------------------------------------------");
        LOGGER.info("qcToEntryPbDriveTime is " + qcToEntryPbDriveTime);
        LOGGER.info("qcToExitPbDriveTime is " + qcToExitPbDriveTime);
        LOGGER.info("qcToPbBehindQcPbDriveTime is " + qcToPbBehindQcDriveTime);
        LOGGER.info("qcToFirstPbDriveTime is " + qcToFirstPbDriveTime);
        LOGGER.info("----------------------------------------------------");

        // Entry Pb has an invalid drive time
        assertTrue(qcToEntryPbDriveTime == IDriveModel.INVALID_DRIVE_TIME.doubleValue());

        // All others should have a time within the valid range
        assertDriveTimeInValidRange(qcToExitPbDriveTime);
        assertDriveTimeInValidRange(qcToPbBehindQcDriveTime);
        assertDriveTimeInValidRange(qcToFirstPbDriveTime);

        // Together these demand a strict order exit < behind-QC < first PB; for example, times of
        // 30, 45 and 60 pass, but two equal times fail.
        assertTrue(qcToFirstPbDriveTime > qcToPbBehindQcDriveTime);
        assertTrue(qcToPbBehindQcDriveTime > qcToExitPbDriveTime);
    }

    private void runTestForDriveTimesFromWsToPB() {
        startHibernateWithEciUser();

        // The buffer nearest the destination transfer zone is used, so wsToPbTime measures the
        // smallest detour to any buffer.
        final YardSection pbClosestToDestWsTzBin = findPbClosestToDestWsTz();
        final IAgvWaypoint pbClosestToDestWsTzWaypoint = new BinBackedAgvWaypoint(pbClosestToDestWsTzBin);

        final IAgvWaypoint agvWaypoint = getAgvWaypoint();
        // Both times must start from a yard traffic-pattern waypoint for the comparison below to
        // hold.
        assertTrue(agvWaypoint.getAgvWaypointType() == AgvWaypointTypeEnum.YARD_TP);

        final double wsToWsTime = getEciDriveTime(agvWaypoint, getWiDestinationWsTzWaypoint(), CheJobStepStateEnum.REPOSITIONING);
        final double wsToPbTime = getEciDriveTime(agvWaypoint, pbClosestToDestWsTzWaypoint, CheJobStepStateEnum.REPOSITIONING);

        endHibernate();

        LOGGER.info("----------------------------------------------------");
        LOGGER.info("wsToWsTime is " + wsToWsTime);
        LOGGER.info("wsToPbTime is " + wsToPbTime);
        LOGGER.info("----------------------------------------------------");

        assertDriveTimeInValidRange(wsToWsTime);
        assertDriveTimeInValidRange(wsToPbTime);
        // Even the nearest buffer must take strictly longer to reach than the destination transfer
        // zone itself.
        assertTrue(wsToPbTime > wsToWsTime);
    }

    /**
     * Scans _parallelBuffers linearly, comparing the JTS distance between each buffer's polygon
     * and the destination block's polygon; the strict < keeps the earlier buffer on a tie, and an
     * empty list yields null.
     */
    private YardSection findPbClosestToDestWsTz() {
        YardSection retVal = null;
        YardSection closestPb = null;

        final IAgvWaypoint destWsTzWaypoint = getWiDestinationWsTzWaypoint();
        assertNotNull(destWsTzWaypoint);
        // The waypoint's gkey is loaded as a StackBlock, so the destination must be a block record
        // that has a polygon.
        final StackBlock destWsTz = (StackBlock) HibernateApi.getInstance().get(StackBlock.class, destWsTzWaypoint.getGkey());

        // Starting at Double.MAX_VALUE lets any finite distance replace it, including 0 for
        // polygons that touch.
        double bestDistance = Double.MAX_VALUE;

        for (final YardSection parallelBuffer : _parallelBuffers) {
            final double currDistance = new DistanceOp(parallelBuffer.getAbnPolygon(), destWsTz.getAbnPolygon()).distance();

            if (currDistance < bestDistance) {
                bestDistance = currDistance;
                closestPb = parallelBuffer;
            }
        }

        retVal = closestPb;
        return retVal;
    }

    /**
     * Recommend parallel buffer parking spot that does not equal the current AGV position.
     *
     * @param inJobStep .
     */
    public void runParkingTest1(final CheJobStepStateEnum inJobStep) {
        LOGGER.info("******** runPbParkingTest1 ********");

        // Test when QC state for the other AGV is at entry PB.
        startHibernateWithEciUser();
        // The other AGV takes the entry PB, which has no valid drive time from the QC, so the
        // quickest reachable buffer, the exit PB, is the expected choice.
        placeAgvInTp(getOtherAgv(), _entryPbWaypoint.getNameKey());
        getOtherAgv().setCheJobStepStateEnum(inJobStep);
        endHibernate();

        // The decker should find a new pb position
        runSolverAndAnalyzeResult(_exitPbWaypoint.getNameKey());

    }

    /**
     * Recommend parallel buffer parking spot that does not equal the current AGV position.
     *
     * @param inJobStep .
     */
    public void runParkingTest2(final CheJobStepStateEnum inJobStep) {
        LOGGER.info("******** runPbParkingTest2 ********");

        // Test when QC state for the other AGV is at the second PB.
        startHibernateWithEciUser();
        // With the exit PB taken, the next quickest buffer from the QC is the PB behind the QC;
        // the entry PB stays out because its drive time is invalid.
        placeAgvInTp(getOtherAgv(), _exitPbWaypoint.getNameKey());
        getOtherAgv().setCheJobStepStateEnum(inJobStep);
        endHibernate();

        // The decker should find a new pb position
        runSolverAndAnalyzeResult(_pbBehindQcWaypoint.getNameKey());
    }

    @Override
    protected BaseSingleCntrMoveTestData getData() {
        return BasicVesselDschOnAgvJobTestData.getDefaultData();
    }

    @Override
    protected void runEmulationHelper() {
        // Waits for the drive data cache before writing emulated times. It waits again after
        // invalidating the cache, so the tests start only once that wait reports ready.
        awaitEciDriveDataProviderCacheReady();
        startHibernateAtYard1111();
        // _dteh is assigned here and read by createTestSpecificData for the buffer waypoints, so
        // this must run before that setup.
        _dteh = new TeamsDriveTimeEmulationHelperEnhanced();

        final ChePool chePool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getAgvChePoolName());
        _dteh.createDriveTimesForAllAgvsAndWis(chePool.getPoolGkey());
        _dteh.createDriveTimesForAllPbs(true, 0L);

        TeamsDriveTimeEmulationHelperEnhanced.invalidateDataProviderCache(false);
        endHibernate();

        awaitEciDriveDataProviderCacheReady();
    }

    /**
     * Always uses the static context built once in createTestSpecificData.
     */
    private void runSolverAndAnalyzeResult(final String inExpectedResult) {
       runSolverAndAnalyzeResult(inExpectedResult, _solveContext);
    }

    private void runSolverAndAnalyzeResult(final String inExpectedResult, final ParkingDeckerSolveContext inSolveContext) {
        final ParkingSpotCompletionEvent solveCompletionEvent = runSolver(inSolveContext);
        final String chosenParkingSpot = solveCompletionEvent.getChosenParkingSpot();

        // Both the chosen spot's name key and the not-failed flag must hold; a null chosen spot
        // fails the equality check.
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

        // A non-SUCCESS status fails with the solver's messages, so the cast below runs only after
        // a successful solve with a non-null completion event.
        if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(solveStatusEvent.getSolveStatusCode())) {
            fail("Solve Method failed: " + solveStatusEvent.getMessages());
        }

        assertNotNull("Solve Completion Event should not be null", solveStatusEvent.getCompletionEvent());

        // The cast expects this problem type to complete with a ParkingSpotCompletionEvent; any
        // other event type throws ClassCastException.
        return (ParkingSpotCompletionEvent) solveStatusEvent.getCompletionEvent();
    }

    /**
     * On a BizViolation the error is only logged and the AGV keeps its previous position, so a bad
     * TP name surfaces later as a wrong parking choice, not here.
     */
    private static void placeAgvInTp(final Che inAgv, final String inTp) {
        try {
            final LocPosition yardPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                                                                            inTp,
                                                                            "",
                                                                            EquipBasicLengthEnum.BASIC20,
                                                                            true);
            inAgv.setCheLastKnownLocPos(yardPosition);
        } catch (BizViolation bv) {
            LOGGER.warn("could not create yard position " + inTp, bv);
        }
    }

    /**
     * Test-specific data that doesn't vary among the test methods.
     */
    protected void createTestSpecificData() {
        // The null check on the static _solveContext makes this setup run once per loaded class;
        // later calls reuse the same AGVs, waypoints and context.
        if (_solveContext != null) {
            return;
        }

        startHibernateAtYard1111();

        // Init the main test Agv
        ControlTestUtils.purgeAllAgvs();
        final Che testAgv = ControlTestUtils.initAgvChe(TEST_AGV_ID);
        assertNotNull(testAgv);
        _testAgvGkey = testAgv.getCheGkey();
        // The test AGV starts at TP QC102, and the parking decker chooses a spot for this AGV.
        placeAgvInTp(getTestAgv(), "QC102");

        // Init the other AGV, which is just located somewhere or idle.
        final Che otherAgv = ControlTestUtils.initAgvChe(OTHER_AGV_ID);
        assertNotNull(otherAgv);
        // The other AGV starts with no position and IDLE; each parking test later moves it onto a
        // buffer.
        otherAgv.setCheLastKnownLocPos(null);
        otherAgv.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        _otherAgvGkey = otherAgv.getCheGkey();

        // Get parallel buffer info from the DTEH or by	consulting yard model.
        _entryPbWaypoint = _dteh.getPbEntryStartWaypoint();
        _exitPbWaypoint = _dteh.getPbExitStartWaypoint();
        _pbBehindQcWaypoint = _dteh.getPbBehingQcWaypoint();

        _parallelBuffersBlock = StackBlock.findParallelBuffersBlock(getYardBinModel());
        assertNotNull(_parallelBuffersBlock);

        _parallelBuffers = YardSection.findAllYardSectionsFromBlockGkey(_parallelBuffersBlock.getPrimaryKey());
        assertNotNull(_parallelBuffers);

        // The first listed section becomes _firstPbWaypoint, which the drive-time test expects to
        // be the slowest reachable buffer from the QC.
        final YardSection neitherPbBin = _parallelBuffers.get(0);
        assertNotNull(neitherPbBin);

        _firstPbWaypoint = new BinBackedAgvWaypoint(neitherPbBin);

        endHibernate();

        // build the pb list from DTEH.
        List<Serializable> pbKeyList = new ArrayList<Serializable>();
        // Candidates are listed as entry, exit, first and behind-QC; the expected results are exit
        // and behind-QC, not simply the first entry in the list.
        pbKeyList.add(_entryPbWaypoint.getGkey());
        pbKeyList.add(_exitPbWaypoint.getGkey());
        pbKeyList.add(_firstPbWaypoint.getGkey());
        pbKeyList.add(_pbBehindQcWaypoint.getGkey());

        // build the Solve context on the ECI drive time manager.
        _solveContext = new ParkingDeckerSolveContext(_testAgvGkey, pbKeyList, "eciDriveTimeManager");
    }

    private static Che getTestAgv() {
        // Reloads the AGV by gkey in the current session, so callers must have a Hibernate session
        // open; neither getter keeps the entity between sessions.
        return (Che) HibernateApi.getInstance().get(Che.class, _testAgvGkey);
    }

    private static Che getOtherAgv() {
        return (Che) HibernateApi.getInstance().get(Che.class, _otherAgvGkey);
    }

    //
    // Declare variables to hold references to data that should be setup once for all of the tests
    //

    // The AGV we're translocating
    private static final String TEST_AGV_ID = "AGV01";
    /**
     * Stays 0 until createTestSpecificData stores the real gkey.
     */
    private static Serializable _testAgvGkey = 0;

    // The other AGV that is just parking at other spots, e.g. the second parallel buffer nearest the QC
    private static final String OTHER_AGV_ID = "AGV02";
    private static Serializable _otherAgvGkey = 0;

    private static IAgvWaypoint _entryPbWaypoint;
    private static IAgvWaypoint _exitPbWaypoint;
    private static IAgvWaypoint _firstPbWaypoint;
    private static IAgvWaypoint _pbBehindQcWaypoint;
    private static StackBlock _parallelBuffersBlock;
    private static List<YardSection> _parallelBuffers;
    /**
     * Null means setup has not run yet; createTestSpecificData tests it to build everything only
     * once.
     */
    private static ParkingDeckerSolveContext _solveContext = null;

    // The logger instance
    private static final Logger LOGGER = Logger.getLogger(ParkingDeckerPbWithEciEmulnSaTestSuite.class);
}
