/*
 * Checks that the AGV parking decker solver picks whichever of two recharge transfer zones is not
 * blocked when drive time and battery lane preference are tied between them. setUp switches the
 * yard model, loads the system problem solutions, builds one AGV and three transfer-zone blocks
 * with their stowage blocks and associations, lays out the yard, and purges moves. The test seeds
 * equal drive times from A001001 to B001001 and C001001 and confirms them through the drive time
 * manager. It then blocks each pad in turn and solves, expecting the open pad to be chosen. Each
 * database step runs between startHibernateAtYard1111 and endHibernate.
 */
package com.talbero.control.integration.autodb.drivetime;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.eci.emulation.AutomationEciEmulationTestCase;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbDriveTimeEmulationHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.parking.ParkingDeckerSolveContext;
import com.talbero.control.portal.optimization.parking.ParkingSpotCompletionEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ParkingDeckerRechargeEciBasedSaTestSuite extends AutomationEciEmulationTestCase {

    protected static final String TEST_AGV_ID = "AGV01";
    /**
     * Primary key of the AGV built in createTestData; the test, getTestAgv and tearDown all look
     * the AGV up through it.
     */
    protected Serializable _testAgvGkey;

    /**
     * Each transfer-zone name becomes a stack block through createTZ and is paired with the
     * stowage block named below it.
     */
    private static final String AGV_TZ_NAME = "A";
    private static final String TZ1_NAME = "B";
    private static final String TZ2_NAME = "C";

    protected static final String AGV_TZ_STOW_BLOCK_NAME = "AST";
    private static final String TZ1_STOW_BLOCK_NAME = "BST";
    private static final String TZ2_STOW_BLOCK_NAME = "CST";

    /**
     * Set in createTestData and passed together as the candidate list for both solves.
     */
    protected Serializable _tz1BlockGkey;
    protected Serializable _tz2BlockGkey;

    /**
     * Written by setStackStatusClear; setStackStatusTempBlocked writes its own literal instead.
     */
    private static final String STACK_STATUS_CLEAR = "      D";

    public ParkingDeckerRechargeEciBasedSaTestSuite(String inS) {
        super(inS);
    }

    public void testSameDistanceToBatteryStations() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        startHibernateAtYard1111();
        DriveTimeTestUtils.placeAgvInPosition(_testAgvGkey, "A001001");
        IOptionalProperties deckingProperties = createBatteryLanePrefValues();

        //Pre-populate drive time status table with data for AGV-Waypoint distances
        AutoDbDriveTimeEmulationHelper dteh = new AutoDbDriveTimeEmulationHelper();
        IAhtWaypoint agvTpWaypoint = new BinBackedAhtWaypoint(getYardBinFromBinName("A001001"));
        assertNotNull(agvTpWaypoint);
        IAhtWaypoint btp1Waypoint = new BinBackedAhtWaypoint(getYardBinFromBinName("B001001"));
        assertNotNull(btp1Waypoint);
        IAhtWaypoint btp2Waypoint = new BinBackedAhtWaypoint(getYardBinFromBinName("C001001"));
        assertNotNull(btp2Waypoint);
        // Both pairs get the same 200.0, so drive time cannot break the tie; with both lane
        // preferences at 100, stack status is the only difference left.
        dteh.emulateDriveTimeStatusInsert(agvTpWaypoint, btp1Waypoint, 200.0);
        dteh.emulateDriveTimeStatusInsert(agvTpWaypoint, btp2Waypoint, 200.0);

        // Clears cached provider data so the drive time lookups below read the rows just inserted.
        AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(true);

        //Both recharge pads must be the same drive time away
        AhtWorker agvWorker = new AhtWorker(_testAgvGkey, TEST_AGV_ID);
        // The same bean name is given to the solve contexts, so the solver uses the manager whose
        // tie is asserted here.
        IDriveTimeManager eciDtm = (IDriveTimeManager) Roastery.getBean("pbEnabledEciDriveTimeManager");
        double agvToBtp1Time =
                eciDtm.getDriveTime(agvWorker, agvTpWaypoint, btp1Waypoint, CheJobStepStateEnum.REPOSITIONING);
        double agvToBtp2Time =
                eciDtm.getDriveTime(agvWorker, agvTpWaypoint, btp2Waypoint, CheJobStepStateEnum.REPOSITIONING);
        // Boxed Double comparison uses Double.equals, so the two times must match exactly.
        assertEquals(Double.valueOf(agvToBtp1Time), Double.valueOf(agvToBtp2Time));
        endHibernate();

        // The same two-key list, B then C, serves both solves, so only the stack status flip
        // changes the outcome.
        List<Serializable> tzKeyList = new ArrayList<Serializable>();
        tzKeyList.add(_tz1BlockGkey);
        tzKeyList.add(_tz2BlockGkey);

        //Make B available and C blocked. Now B should be chosen.
        startHibernateAtYard1111();
        // Status changes get their own session, closed before the solver runs.
        setStackStatusClear("B001001");
        setStackStatusTempBlocked("C001001");
        endHibernate();

        // A fresh context is built for each solve rather than reusing solveContextB.
        ParkingDeckerSolveContext solveContextB =
                new ParkingDeckerSolveContext(_testAgvGkey, tzKeyList, "pbEnabledEciDriveTimeManager",
                        deckingProperties);
        runSolverAndAnalyzeResult("B001001", solveContextB);

        // Now make C as available and B as blocked. Now C should be chosen.
        startHibernateAtYard1111();
        // Reverses the previous setup, so a pass here shows the choice follows availability and
        // not list order.
        setStackStatusClear("C001001");
        setStackStatusTempBlocked("B001001");
        endHibernate();

        ParkingDeckerSolveContext solveContextC =
                new ParkingDeckerSolveContext(_testAgvGkey, tzKeyList, "pbEnabledEciDriveTimeManager",
                        deckingProperties);
        runSolverAndAnalyzeResult("C001001", solveContextC);

    }

    /**
     * Passed to changeModelForYard1111 in setUp; it is protected, so a subclass can select another
     * yard model.
     */
    protected String getYardModelCode() {
        return "78615";
    }

    /**
     * findOrCreateStackStatus means a stack with no status row gets one before the value is set;
     * callers must hold an open session.
     */
    protected static void setStackStatusClear(@NotNull String inStackName) {
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(inStackName));
        assertNotNull(stackStatus);
        stackStatus.setStackstatusStatusChars(STACK_STATUS_CLEAR);
    }

    protected static void setStackStatusTempBlocked(@NotNull String inStackName) {
        StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(inStackName));
        assertNotNull(stackStatus);
        stackStatus.setStackstatusStatusChars("X     ");
    }


    //---------------------Helper Methods------------------------------------------------//
    @NotNull
    private static Map<String, Object> createBatteryLanePrefMap(@NotNull String inBatteryLaneName,
                                                                int inBatteryLanePrefValue) {
        // Builds one preference record keyed by metafield names: the lane's bin key under ABN_GKEY
        // and the preference value under the ECI battery-lane metafield.
        AbstractBin batteryLane = getYardBinFromBinName(inBatteryLaneName);
        assert (batteryLane != null);
        Map<String, Object> batteryLanePrefMap = new HashMap<String, Object>();
        batteryLanePrefMap.put(BinField.ABN_GKEY.toString(), batteryLane.getPrimaryKey());
        batteryLanePrefMap.put(EciBizMetafield.ECI_AGV_BATTERY_LANE_PREFERENCE_VALUE.toString(),
                inBatteryLanePrefValue);
        return batteryLanePrefMap;
    }

    @NotNull
    private static IOptionalProperties createBatteryLanePrefValues() {
        // Both lanes get 100, so preference alone does not favour either; the records go to the
        // solver under the property name batteryLanePrefValues.
        IOptionalProperties deckingProperties = new BasicOptionalProperties();
        Collection<Map<String, Object>> batteryLanePrefValues = new ArrayList<Map<String, Object>>();

        Map<String, Object> batteryLanePrefMapB = createBatteryLanePrefMap("B001001", 100);
        batteryLanePrefValues.add(batteryLanePrefMapB);

        Map<String, Object> batteryLanePrefMapC = createBatteryLanePrefMap("C001001", 100);
        batteryLanePrefValues.add(batteryLanePrefMapC);

        deckingProperties.setOptionalProperty("batteryLanePrefValues",
                batteryLanePrefValues);
        return deckingProperties;
    }

    /**
     * Fails if the chosen spot differs from the expected bin name, or if the event reports a
     * failure to deck.
     */
    protected void runSolverAndAnalyzeResult(String inExpectedResult, ParkingDeckerSolveContext inSolveContext) {
        ParkingSpotCompletionEvent solveCompletionEvent = runSolver(inSolveContext);
        String chosenParkingSpot = solveCompletionEvent.getChosenParkingSpot();
        assertEquals(inExpectedResult, chosenParkingSpot);
        assertFalse(solveCompletionEvent.isFailedToDeck());
    }

    protected ParkingSpotCompletionEvent runSolver(ParkingDeckerSolveContext inSolveContext) {
        // Solves the AGV_PARKING_DECKER problem type under the yard user context, passing 360000L
        // to the solver run.
        ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolver(getTestUserContextAtYrd1111(),
                ControlProblemTypeEnum.AGV_PARKING_DECKER.getId(), inSolveContext, 360000L);

        // Any status other than SUCCESS fails the test with the solver's messages.
        if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(solveStatusEvent.getSolveStatusCode())) {
            fail("Solve Method failed: " + solveStatusEvent.getMessages());
        }

        assertNotNull("Solve Completion Event should not be null", solveStatusEvent.getCompletionEvent());
        // The cast assumes this problem type always reports a ParkingSpotCompletionEvent.
        return (ParkingSpotCompletionEvent) solveStatusEvent.getCompletionEvent();
    }
    //------------------------------Setup, Teardown etc.---------------------------------//

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // The model change comes first, because createTestData and layoutYard build bins in that
        // model.
        changeModelForYard1111(getYardModelCode());
        LOGGER.setLevel(Level.DEBUG);
        Logger.getLogger("ParkingDeckerSolveStrategy").setLevel(Level.DEBUG);
        Logger.getLogger("ParkingDeckerDataProvider").setLevel(Level.DEBUG);
        // Loads the problem solutions so the parking decker problem type can be solved in
        // runSolver.
        ControlTestUtils.loadSystemProvidedProblemSolutions();
        createTestData();
        // Moves are purged after the data is built, so each test starts with no work instructions
        // or assignments left over.
        purgeAllWisAndWas();
    }

    @Override
    protected void tearDown() throws Exception {
        //Remove the last known location for AGV
        startHibernateAtYard1111();
        // Clears the location that placeAgvInPosition set, so the next test does not start with
        // the AGV already placed.
        getTestAgv().setCheLastKnownLocPos(null);
        endHibernate();
        super.tearDown();
    }

    /**
     * Runs in two sessions; the yard is laid out only after the AGV, blocks and associations are
     * committed in the first.
     */
    protected void createTestData() throws BizViolation {
        //Clean out TA stuff and create AGV and TZ blocks
        startHibernateAtYard1111();
        // Removing every AGV first leaves TEST_AGV_ID as the only one the solver can see.
        ControlTestUtils.purgeAllAgvs();
        Che testAgv = ControlTestUtils.initAhtChe(TEST_AGV_ID, CheKindEnum.AGV);
        assertNotNull(testAgv);
        // The AGV is given FULL lift status before the solve.
        testAgv.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        _testAgvGkey = testAgv.getCheGkey();

        AbstractBin agvTzBlock = createTZ(AGV_TZ_NAME);
        assertNotNull(agvTzBlock);
        AbstractBin tz1Block = createTZ(TZ1_NAME);
        assertNotNull(tz1Block);
        _tz1BlockGkey = tz1Block.getPrimaryKey();
        AbstractBin tz2Block = createTZ(TZ2_NAME);
        assertNotNull(tz2Block);
        _tz2BlockGkey = tz2Block.getPrimaryKey();

        // Create stowage blocks
        AbstractBin agvTzStowageBlock = ControlTestUtils.initAscBlock(AGV_TZ_STOW_BLOCK_NAME);
        assertNotNull(agvTzStowageBlock);
        AbstractBin tz1StowageBlock = ControlTestUtils.initAscBlock(TZ1_STOW_BLOCK_NAME);
        assertNotNull(tz1StowageBlock);
        AbstractBin tz2StowageBlock = ControlTestUtils.initAscBlock(TZ2_STOW_BLOCK_NAME);
        assertNotNull(tz2StowageBlock);

        // Create transfer Block associations
        TransferZoneAssociation assnA = YardTestUtils.findOrCreateTransferZoneAssociation(agvTzStowageBlock, agvTzBlock,
                "groupA", TZBlockAssociationEnum.ROWHIGH, 0, 0);
        assertNotNull(assnA);

        TransferZoneAssociation assnB = YardTestUtils.findOrCreateTransferZoneAssociation(tz1StowageBlock, tz1Block,
                "groupB", TZBlockAssociationEnum.ROWHIGH, 0, 0);
        assertNotNull(assnB);
        TransferZoneAssociation assnC = YardTestUtils.findOrCreateTransferZoneAssociation(tz2StowageBlock, tz2Block,
                "groupC", TZBlockAssociationEnum.ROWHIGH, 0, 0);
        assertNotNull(assnC);

        endHibernate();
        // Layout the yard
        startHibernateAtYard1111();
        ControlTestUtils.layoutYard();
        endHibernate();
    }

    /**
     * Purges stack statuses and units for the block, then rebuilds its sections, stacks, allowed
     * move kinds and initial stack statuses; the flush puts the block in the database before the
     * unit purge runs against its key.
     */
    protected static StackBlock createTZ(String inTzName) {
        YardTestUtils.purgeStackStatusEntities(inTzName);
        StackBlock tz = YardTestUtils.findOrCreateStackBlock(inTzName, YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
        assertNotNull(tz);
        HibernateApi.getInstance().flush();

        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{tz.getAbnGkey()}));
        // Builds the block's sections and stacks with the default straddle transfer-zone section
        // settings.
        YardTestUtils.createOrUpdateSectionsAndStacks(tz, 1, 1, 1, 2, YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), true);
        // Only vessel load, vessel discharge and yard moves are allowed in the block.
        YardTestUtils.createOrUpdateMoveKindsAllowed(tz, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove});
        YardTestUtils.initializeStackStatusForBlock(tz);
        return tz;
    }


    /**
     * Opens its own session around purgeMovesAndHistory, so callers must not already hold one.
     */
    protected void purgeAllWisAndWas() {
        startHibernateAtYard1111();
        purgeMovesAndHistory();
        endHibernate();
    }


    /**
     * Loads the AGV by _testAgvGkey and needs an open session; tearDown calls it inside one.
     */
    protected Che getTestAgv() {
        return (Che) HibernateApi.getInstance().get(Che.class, _testAgvGkey);
    }

    @Override
    @NotNull
    protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
        return AutoDbEmulationTestHelper.class;
    }

    @Override
    @NotNull
    protected String[] getCandidateEciAdapterTypes() {
        // Matches failIfNoAutoDbOrTeamsEci, which the test checks first.
        return new String[]{"autodb", "teams"};
    }


    private static final Logger LOGGER = Logger.getLogger(ParkingDeckerRechargeEciBasedSaTestSuite.class);
}
