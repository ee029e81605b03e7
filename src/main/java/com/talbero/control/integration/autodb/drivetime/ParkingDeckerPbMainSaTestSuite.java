/*
 * Drives the parking decker solver through a fixed sequence of parallel-buffer scenarios against
 * emulated drive times, and checks each outcome: a chosen spot, current position OK, or failed to
 * deck. runEmulationHelper builds the drive times and creates the test AGVs. It also looks up the
 * waypoints for the entry range (14–16), the exit range (23–25) and the first parallel buffer, and
 * stores them in static fields. runMainTestMethod then moves AGVs with placeAgvInPosition and
 * calls one of three runSolverExpect helpers for each scenario. Each scenario inherits the AGV
 * positions left by the one before, so the scenarios only hold in their current order.
 */
package com.talbero.control.integration.autodb.drivetime;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.esb.autodb.emulation.AutoDbDriveTimeEmulationHelper;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.parking.ParkingDeckerSolveContext;
import com.talbero.control.portal.optimization.parking.ParkingSpotCompletionEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardSection;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ParkingDeckerPbMainSaTestSuite extends EciDriveTimeEmulationBaseTestCase {

    public ParkingDeckerPbMainSaTestSuite(@NotNull String inS) {

        super(inS);
    }

    /**
     * Test Method.
     */
    public void testPbParking() throws BizViolation {

        // The guard runs before the emulation. The assertNotNull on a string literal always
        // passes, so the real checks are the assertions made inside the scenarios.
        failIfNoAutoDbOrTeamsEci();
        runDriveTimeEmulationTest();
        assertNotNull("passed!");
    }

    @Override
    protected void runMainTestMethod() {

        LOGGER.setLevel(Level.DEBUG);

        startHibernateWithEciUser();

        // Looks up the PB-enabled drive data provider bean and checks that it resolves the QC
        // waypoint by name before any scenario runs. The session is closed again because each
        // scenario helper opens its own.
        IDriveDataProvider dtm = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
        IAhtWaypoint dtmQcWaypoint = dtm.getWaypoint(getQcWaypoint().getNameKey());
        assertNotNull(dtmQcWaypoint);

        endHibernate();

        LOGGER.info("AGV position is unknown. PBs 23 and 25 suggested. AGV is not repositioned since 23-25 is an exit range. Parking Decker returns failed to deck.");
        // Passing null as the position name is how this suite makes the test AGV's location
        // unknown. The next scenario relies on it still being unknown.
        placeAgvInPosition(_testAgvGkey, null);
        runSolverExpectFailedToDeck(Arrays.asList(
                _exitStartPbWaypoint.getGkey(),
                _exitEndPbWaypoint.getGkey()
        ));

        LOGGER.info("AGV position is unknown. PBs 14 and 16 suggested. AGV is repositioned to 14, which is the first available PB.");
        // The AGV is still unknown from the previous step. The expected spot is the name key of
        // the entry-range start waypoint (section index 14).
        runSolverExpectParkingSpot(Arrays.asList(
                _entryStartPbWaypoint.getGkey(),
                _entryEndPbWaypoint.getGkey()
        ), _entryStartPbWaypoint.getNameKey());

        LOGGER.info("AGV is in PB1. PBs 23 and 25 suggested. AGV is not repositioned since 23-25 is an exit range. Parking Decker returns current position ok.");
        // From here the test AGV stays in PB1 until it is moved again, so the next scenario
        // inherits this position.
        placeAgvInPosition(_testAgvGkey, _pb1Waypoint.getNameKey());
        runSolverExpectCurrentPositionOk(Arrays.asList(
                _exitStartPbWaypoint.getGkey(),
                _exitEndPbWaypoint.getGkey()
        ));

        LOGGER.info("AGV is in PB1. A different AGV is placed in 14. Traffic level in 14-16 range becomes medium. AGV is not repositioned due to medium traffic in the 14-16 range. Parking Decker returns current position ok, because AGV is in a light traffic range.");
        // The test AGV is still in PB1 from the previous step. Only other AGV 1 moves, into
        // entry-range start 14.
        placeAgvInPosition(_otherAgv1Gkey, _entryStartPbWaypoint.getNameKey());
        runSolverExpectCurrentPositionOk(Arrays.asList(
                _entryStartPbWaypoint.getGkey(),
                _entryEndPbWaypoint.getGkey()
        ));

        LOGGER.info("AGV is in PB14. Traffic level in 14-16 range is medium. 23 and 25 are suggested. AGV is not repositioned since 23-25 is an exit range. Parking Decker returns current position ok, because the test AGV is in a medium traffic range, so it can stay.");
        placeAgvInPosition(_testAgvGkey, _entryStartPbWaypoint.getNameKey());
        // Other AGV 1 is taken out of 14, so here the test AGV is the only AGV occupying the entry
        // range.
        placeAgvInPosition(_otherAgv1Gkey, null);
        runSolverExpectCurrentPositionOk(Arrays.asList(
                _exitStartPbWaypoint.getGkey(),
                _exitEndPbWaypoint.getGkey()
        ));

        LOGGER.info("AGV is in PB14, one more AGV is placed in 16. Traffic level in 14-16 range becomes heavy. 23 and 25 are suggested. AGV is not repositioned since 23-25 is an exit range. Parking Decker returns failed to deck, because the test AGV is in a heavy traffic range.");
        placeAgvInPosition(_testAgvGkey, _entryStartPbWaypoint.getNameKey());
        // With the test AGV at 14 and other AGV 1 at 16, both boundaries of the entry range are
        // occupied.
        placeAgvInPosition(_otherAgv1Gkey, _entryEndPbWaypoint.getNameKey());
        runSolverExpectFailedToDeck(Arrays.asList(
                _exitStartPbWaypoint.getGkey(),
                _exitEndPbWaypoint.getGkey()
        ));

        LOGGER.info("AGV position is unknown. PB 1 is suggested. There is a drive instruction to PB11. Parking Decker returns failed to deck.");
        placeAgvInPosition(_testAgvGkey, null);
        // Other AGV 1 is still at 16 from the previous step. It now also gets a reposition drive
        // instruction to the yard position named P001, and only PB1's gkey is offered as a
        // candidate.
        createDriveInstruction(_otherAgv1Gkey, "P001");
        runSolverExpectFailedToDeck(Arrays.asList(
                _pb1Waypoint.getGkey()
        ));
    }

    /**
     * Loads the CHE by key and builds a 20-foot yard position for the given name. It then finds or
     * creates a REPOSITION drive instruction to that position and links it to a new
     * pending-dispatch work assignment with ITV_REPOSITION purpose. A BizViolation while building
     * the position fails the test instead of propagating. The whole method runs inside its own
     * session.
     */
    private void createDriveInstruction(@NotNull Serializable inCheKey, @NotNull String inDestination) {
        startHibernateWithEciUser();
        Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheKey);

        LocPosition destination = null;
        try {
            destination = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inDestination, null, EquipBasicLengthEnum.BASIC20, true);
        } catch (BizViolation bv) {
            fail("Could not create yard position for " + inDestination + bv);
        }

        DriveInstruction di = DriveInstruction.findOrCreateDriveInstructionToPosition(che, destination,
                DriveInstructionTypeEnum.REPOSITION);

        WorkAssignment workAssignment = getWorkAssignmentManager().createPendingDispatchWorkAssignment(che, WaMovePurposeEnum.ITV_REPOSITION);
        di.setDiWorkAssignment(workAssignment);

        endHibernate();
    }


    /**
     * Builds a solve context for the test AGV from the candidate PB gkeys and the PB-enabled drive
     * time manager bean name, then runs the solver. It requires an actual move: neither
     * current-position-OK nor failed-to-deck may be set, and the chosen spot name must equal the
     * expected one. The event is logged before the assertions.
     */
    private void runSolverExpectParkingSpot(
            List<Serializable> inPbKeyList,
            String inExpectedParkingSpotName) {

        ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, inPbKeyList, "pbEnabledEciDriveTimeManager");
        ParkingSpotCompletionEvent solveCompletionEvent = runSolver(solveContext);
        LOGGER.info(solveCompletionEvent);
        String chosenParkingSpot = solveCompletionEvent.getChosenParkingSpot();
        assertFalse(solveCompletionEvent.isCurrentPositionOK());
        assertFalse(solveCompletionEvent.isFailedToDeck());
        assertEquals(inExpectedParkingSpotName, chosenParkingSpot);
    }

    /**
     * Asserts only the current-position-OK flag. Failed-to-deck and the chosen spot are not
     * checked.
     */
    private void runSolverExpectCurrentPositionOk(List<Serializable> inPbKeyList) {

        ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, inPbKeyList, "pbEnabledEciDriveTimeManager");
        ParkingSpotCompletionEvent solveCompletionEvent = runSolver(solveContext);
        assertTrue(solveCompletionEvent.isCurrentPositionOK());
    }

    /**
     * Asserts only the failed-to-deck flag. The current-position flag and the chosen spot are not
     * checked.
     */
    private void runSolverExpectFailedToDeck(List<Serializable> inPbKeyList) {

        ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(_testAgvGkey, inPbKeyList, "pbEnabledEciDriveTimeManager");
        ParkingSpotCompletionEvent solveCompletionEvent = runSolver(solveContext);
        assertTrue(solveCompletionEvent.isFailedToDeck());
    }

    @Override
    protected BaseSingleCntrMoveTestData getData() {

        return BasicVesselDschOnAgvJobTestData.getDefaultData();
    }

    /**
     * The order matters here. _dteh must be assigned before createTestSpecificData, which reads
     * the PB waypoints from it. PB drive times are created only after the test AGVs exist. Finally
     * the data provider cache is invalidated and then awaited until it is ready.
     */
    @Override
    protected void runEmulationHelper() {

        startHibernateWithEciUser();

        awaitQcWorkQueueStatusRecord();

        _dteh = new AutoDbDriveTimeEmulationHelper();
        ChePool chePool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getAhtPoolName());
        _dteh.createDriveTimesForAllAgvsAndWis(chePool.getPoolGkey());
        endHibernate();

        createTestSpecificData();
        startHibernateWithEciUser();
        _dteh.createDriveTimesForAllPbs(true, 0L);
        AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(true);
        awaitEciDriveDataProviderCacheReady();
        endHibernate();
    }

    /**
     * Creates the test AGV and four other AGVs and stores their gkeys in static fields, then
     * fetches the range boundary waypoints from _dteh. Each boundary's section index is asserted
     * against the 14/16/23/25 constants, so a changed emulated layout fails here rather than
     * mid-scenario. The cast to BinBackedAhtWaypoint throws if the helper returns another waypoint
     * type.
     */
    protected void createTestSpecificData() {

        startHibernateWithEciUser();

        Che testAgv = ControlTestUtils.initAhtChe(TEST_AGV_NAME, CheKindEnum.AGV);
        assertNotNull(testAgv);
        _testAgvGkey = testAgv.getCheGkey();

        _otherAgv1Gkey = initAgvAndReturnGkey(OTHER_AGV1_NAME);
        _otherAgv2Gkey = initAgvAndReturnGkey(OTHER_AGV2_NAME);
        _otherAgv3Gkey = initAgvAndReturnGkey(OTHER_AGV3_NAME);
        _otherAgv4Gkey = initAgvAndReturnGkey(OTHER_AGV4_NAME);

        _entryStartPbWaypoint = _dteh.getPbEntryStartWaypoint();
        assertEquals(ENTRY_RANGE_START_INDEX, (long)((BinBackedAhtWaypoint)_entryStartPbWaypoint).getSectionIndex());
        _entryEndPbWaypoint = _dteh.getPbEntryEndWaypoint();
        assertEquals(ENTRY_RANGE_END_INDEX, (long)((BinBackedAhtWaypoint)_entryEndPbWaypoint).getSectionIndex());

        _exitStartPbWaypoint = _dteh.getPbExitStartWaypoint();
        assertEquals(EXIT_RANGE_START_INDEX, (long)((BinBackedAhtWaypoint)_exitStartPbWaypoint).getSectionIndex());
        _exitEndPbWaypoint = _dteh.getPbExitEndWaypoint();
        assertEquals(EXIT_RANGE_END_INDEX, (long)((BinBackedAhtWaypoint)_exitEndPbWaypoint).getSectionIndex());

        // Unlike the range boundaries, the PB1 waypoint is built directly from the first
        // parallel-buffer bin rather than taken from _dteh.
        YardSection pb1Bin = DriveTimeTestUtils.getFirstParallelBufferBin();
        assertNotNull(pb1Bin);
        _pb1Waypoint = new BinBackedAhtWaypoint(pb1Bin);

        endHibernate();
    }

    /**
     * Runs inside the caller's open session. Each other AGV starts with no last known position and
     * in ATPARALLELBUFFER state, unlike the test AGV, which is left as initAhtChe returns it.
     */
    private static Long initAgvAndReturnGkey(@NotNull String inAgvName) {
        Che agv = ControlTestUtils.initAhtChe(inAgvName, CheKindEnum.AGV);
        assertNotNull(agv);
        agv.setCheLastKnownLocPos(null);
        agv.setCheJobStepStateEnum(CheJobStepStateEnum.ATPARALLELBUFFER);
        return agv.getCheGkey();
    }

    /**
     * Wraps the utility call in its own session. Callers pass null where a scenario wants the
     * AGV's position unknown.
     */
    private void placeAgvInPosition(@NotNull Serializable inAgvKey, @NotNull String inPositionName) {
        startHibernateWithEciUser();
        DriveTimeTestUtils.placeAgvInPosition(inAgvKey, inPositionName);
        endHibernate();
    }

    private static final String TEST_AGV_NAME = "AGV01";
    /**
     * These static fields are shared by every instance of the suite. They hold 0L until
     * createTestSpecificData assigns the real gkeys.
     */
    private static Serializable _testAgvGkey = 0L;

    private static final String OTHER_AGV1_NAME = "AGV11";
    private static Serializable _otherAgv1Gkey = 0L;
    private static final String OTHER_AGV2_NAME = "AGV12";
    private static Serializable _otherAgv2Gkey = 0L;
    private static final String OTHER_AGV3_NAME = "AGV13";
    private static Serializable _otherAgv3Gkey = 0L;
    private static final String OTHER_AGV4_NAME = "AGV14";
    private static Serializable _otherAgv4Gkey = 0L;

    private static IAhtWaypoint _entryStartPbWaypoint;
    private static IAhtWaypoint _entryEndPbWaypoint;
    private static IAhtWaypoint _exitStartPbWaypoint;
    private static IAhtWaypoint _exitEndPbWaypoint;
    private static IAhtWaypoint _pb1Waypoint;

    /**
     * Expected section indexes of the entry and exit range boundaries, checked in
     * createTestSpecificData.
     */
    private static final long ENTRY_RANGE_START_INDEX = 14;
    private static final long ENTRY_RANGE_END_INDEX = 16;
    private static final long EXIT_RANGE_START_INDEX = 23;
    private static final long EXIT_RANGE_END_INDEX = 25;

    private static final Logger LOGGER =
            Logger.getLogger(ParkingDeckerPbMainSaTestSuite.class);
}
