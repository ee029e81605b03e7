package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.portal.dispatch.CheDispatchSolveCompletionEvent;
import com.talbero.control.portal.dispatch.CheDriveAssignment;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.dispatch.TestDefaultCheDispatchSolveStrategy;
import com.talbero.control.portal.optimization.parking.ParkingDeckerBaseTestCase;
import com.talbero.control.portal.parking.BatteryStationFactor;
import com.talbero.control.portal.parking.BatteryStationFactorCacheAccessor;
import com.talbero.control.portal.solver.context.DefaultCheDispatchSolveContext;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

/**
 * This test case is to test the AHT battery lane assignment strategy.  A custom implementation of a battery lane
 * assignment strategy is used to take into account the battery charge level of AHTs and the battery station factors
 * when dispatching to the battery exchange positions.
 */

public class AhtBatteryLaneAssignmentStrategySaTestSuite extends ParkingDeckerBaseTestCase {

    /**
     * Upper bound on one dispatch solve, in seconds; runCheDispatchProblem converts it to
     * milliseconds, so 1000 s becomes 1,000,000 ms.
     */
    protected static final long CHE_DISPATCH_TIMEOUT_IN_SECONDS = 1000;
    private static Logger LOGGER = Logger.getLogger(AhtBatteryLaneAssignmentStrategySaTestSuite.class);
    /**
     * Script path handed to GroovyHelper in MockCheDispatchSolveStrategy; its
     * mapChesToAvailableBatteryExchanges method is the one replaced with a canned answer.
     */
    private static final String BATTERY_DISPATCHER = "extension/system/dispatch/AhtBatteryLaneAssignmentStrategy.groovy";

    public AhtBatteryLaneAssignmentStrategySaTestSuite(@NotNull String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Yard data is built only after super.setUp() has prepared the base case.
        createTestData("RECHARGE");
        // Battery dispatching through the CHE dispatcher is switched on for the test yard, and
        // event distribution is switched off; tearDown flips both back.
        ControlTestUtils.setUseOfCheDispatcherBatteryDispatching(getTestUserContextAtYrd1111(), true);
        EventBusTestUtils.setEventDistribution(false);
    }

    @Override
    protected void tearDown() throws Exception {
        // The base teardown runs first, and only then are the two settings from setUp reversed.
        super.tearDown();
        ControlTestUtils.setUseOfCheDispatcherBatteryDispatching(getTestUserContextAtYrd1111(), false);
        EventBusTestUtils.setEventDistribution(true);
    }

    // Tests valid use cases

    /**
     * This test is to verify AHT without occupying a BTP is not dispatch
     *
     * @throws Exception
     */
    public void testNothingToDispatchToBtp() throws Exception {
        // Clearing both last known positions means neither AGV stands in a BTP before the solve.
        sessionForYard1111().invokeRunnable(() -> {
            getTestAgv().setCheLastKnownLocPos(null);
            getOtherAgv().setCheLastKnownLocPos(null);
        }).throwIfError();
        runCheDispatchProblem();
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(getTestAgv());
            assertNull(wa);
        }).throwIfError();
    }

    /**
     * This test is to verify No bin configured as BTP - no dispatch done.
     *
     * @throws Exception
     */
    public void testNoBtps() throws Exception {
        // The test AGV's energy state is set twice, so it ends as YELLOW; the other AGV's state is
        // not touched here.
        sessionForYard1111().invokeRunnable(() -> {
            getTestAgv().setCheLastKnownLocPos(null);
            getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.RED);
            getOtherAgv().setCheLastKnownLocPos(null);
            getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
        }).throwIfError();
        runCheDispatchProblem();
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(getTestAgv());
            assertNull(wa);
        }).throwIfError();
    }

    /**
     * This test is to verify Only one Idle AGV with low battery and only one BTP available
     *
     * @throws Exception
     */
    public void testDispatchRedAgvToAvailableBtp() throws Exception {
        sessionForYard1111().invokeRunnable(() -> {
            // Set other AGV not in BTP
            getTestAgv().setCheLastKnownLocPos(null);
            getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.RED);
            getOtherAgv().setCheLastKnownLocPos(null);

            // Set Battery Station Factor (BSF)
            Map<Che, Object> bsf = new HashMap<>();

            // Another agv BTP has a low factor but not recharge eligible
            Map<String, Integer> bsfEntryTest = new HashMap<>();
            bsfEntryTest.put("C001001", 50);
            // This is the same BTP as getTestData but with a different factor
            bsfEntryTest.put("D001001", 100);
            // Both AGVs get the same two factors, C001001 at 50 and D001001 at 100; the check
            // below expects the test AGV at D001001.
            bsf.put(getTestAgv(), bsfEntryTest);

            Map<String, Integer> bsfEntryOther = new HashMap<>();
            bsfEntryOther.put("C001001", 50);
            bsfEntryOther.put("D001001", 100);
            bsf.put(getOtherAgv(), bsfEntryOther);

            // Set the local cache with battery factor
            updateBatteryStationFactorCache(bsf);
        }).throwIfError();

        // The solve must run outside the setup session so the data committed there is what the
        // dispatcher reads.
        runCheDispatchProblem();

        sessionForYard1111().invokeRunnable(() -> {
            // The test AGV must end with an active servicing WA before its drive instruction is
            // looked up.
            assertPreDispatchedWaIsDispatched(getTestAgv(), WaMovePurposeEnum.ITV_SERVICING);
            List<DriveInstruction> diList = getControlFinder().findActiveDriveInstructions(
                    new Serializable[]{getTestAgv().getCheGkey()}, Arrays.asList(new DriveInstructionTypeEnum[]{DriveInstructionTypeEnum.SERVICING})
            );
            // Green Bin has factor 100 for non recharge eligible. Red Bin has lowest factor
            AbstractBin expectedBin = getYardBinFromBinName("D001001");
            LOGGER.info("Red bin name " + expectedBin + " " + diList.get(0).getDiPosition());
            // Bins are compared by gkey, not by object, because each session loads its own
            // instances.
            assertEquals(expectedBin.getAbnGkey(), diList.get(0).getDiPosition().getPosBin().getAbnGkey());
        }).throwIfError();
    }

    /**
     * Helper method to update the BSF cache for AHT and BTP
     *
     * @param inBatteryStationFactorsMap
     */
    public static void updateBatteryStationFactorCache(Map<Che, Object> inBatteryStationFactorsMap) {
        // Requires a thread yard, so callers run this inside a yard session such as
        // sessionForYard1111().
        Serializable yardGkey = ContextHelper.getThreadYardKey();
        assertNotNull(yardGkey);

        // The whole cache for the yard is cleared first, so factors left by an earlier test cannot
        // reach this one and CHEs missing from the map have no factors at all.
        BatteryStationFactorCacheAccessor.clearCache(ContextHelper.getThreadYardKey());

        // Raw entry type: keys are taken as Che and values cast to Map<String, Integer>, so any
        // other value type fails with ClassCastException.
        for (Map.Entry entry : inBatteryStationFactorsMap.entrySet()) {
            Che agv = (Che) entry.getKey();
            Serializable cheGkey = agv.getCheGkey();
            Map<String, Integer> bsfForAgvMap = (Map<String, Integer>) entry.getValue();

            List<BatteryStationFactor> bsfs = new ArrayList<>();
            for (Map.Entry<String, Integer> bsfEntry : bsfForAgvMap.entrySet()) {
                // Each key must name an existing yard bin, or the assertion below stops the test.
                AbstractBin bin = getYardBinFromBinName(bsfEntry.getKey());
                assertNotNull(bin);
                Integer factor = bsfEntry.getValue();
                BatteryStationFactor bsf = new BatteryStationFactor(bin.getPrimaryKey(), factor);
                bsfs.add(bsf);
            }
            LOGGER.info("Battery Cache " + agv + " " + entry.getValue());
            // Cache entries are keyed by the CHE gkey as a string and hold factors by bin primary
            // key, not bin name.
            BatteryStationFactorCacheAccessor.setBatteryStationFactors(ContextHelper.getThreadYardKey(), cheGkey.toString(), bsfs);
        }
    }

    /**
     * This test is to verify Only one Idle AGV with low battery pre-dispatched ahead to load then the AGV needs to be
     * dispatch to BTP for recharging and the WA is cancelled.
     *
     * @throws Exception
     */
    public void testDispatchRedAgvWithPreDispatchWaToAvailableBtp() throws Exception {
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        // AtomicLong carries the WA gkey out of the setup lambda, where a plain local could not be
        // assigned, and into the check session.
        AtomicLong waGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            testData.reset();
            // A receive WA left in PENDING_DISPATCH and linked to the carry WI stands for work
            // pre-dispatched ahead of the battery decision.
            WorkAssignment wa = WorkAssignment.create(testData.getCarryChe(), WaStatusEnum.PENDING_DISPATCH,
                    WaMovePurposeEnum.ITV_RECEIVE);
            testData.getCarryWi().updateWiItvWorkAssignment(wa);
            waGkey.set(wa.getWorkassignmentGkey());
            testData.getCarryChe().setCheEnergyStateEnum(BatteryStateEnum.RED);
            testData.getCarryChe().setCheSuspendAutoDispatch(null);

            // Set Battery Station Factor (BSF)
            Map<Che, Object> bsf = new HashMap<>();

            Map<String, Integer> bsfEntry = new HashMap<>();
            // This is the highest factor but recharge eligible
            bsfEntry.put("C001001", 50);
            // This is the lower factor but recharge not eligible
            bsfEntry.put("D001002", 100);
            // Only the carry CHE has factors: C001001 at 50 and D001002 at 100.
            bsf.put(testData.getCarryChe(), bsfEntry);

            // Set the local cache with battery factor
            updateBatteryStationFactorCache(bsf);
        }).throwIfError();

        runCheDispatchProblem();

        sessionForYard1111().invokeRunnable(() -> {
            // Verify pre-dispatch the low battery AHT to servicing and not ITV_RECEIVE
            assertPreDispatchedWaIsDispatched(testData.getCarryChe(), WaMovePurposeEnum.ITV_SERVICING);

            // Verify that ITV RECEIVE is rejected
            WorkAssignment cancelledWa = (WorkAssignment) _hibernateApi.get(WorkAssignment.class,waGkey.get());
            assertEquals(WaStatusEnum.REJECTED, cancelledWa.getWorkassignmentStatusEnum());

        }).throwIfError();
    }

    /**
     * This test is to verify Two Idle AGVs, one is red & the other one is yellow, both parked in same BTP. Only one BTP
     * available.
     *
     * @throws Exception
     */
    public void testDispatchRedAndYellowAgvWithSingleBtp() throws Exception {
        sessionForYard1111().invokeRunnable(() -> {
            // Set Test AGV blocked from other agv
            getTestAgv().setCheLastKnownLocPos(null);
            getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.RED);
            getOtherAgv().setCheLastKnownLocPos(null);
            getOtherAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);

            // With D001001 blocked as well, C001001 is the only BTP left open, which gives the
            // single-BTP case.
            setStackStatusBlockedDirect("A001001");
            setStackStatusBlockedDirect("B001001");
            setStackStatusBlockedDirect("D001001");

            setStackStatusBlockedRack("A001003");
            setStackStatusBlockedRack("B001003");
            setStackStatusBlockedRack("C001003");
            setStackStatusBlockedRack("D001003");

            // Set Battery Station Factor (BSF)
            Map<Che, Object> bsf = new HashMap<>();

            Map<String, Integer> bsfEntryRed = new HashMap<>();
            // Highest Factor and recharge eligible
            bsfEntryRed.put("C001001", 50);
            bsf.put(getTestAgv(), bsfEntryRed);

            Map<String, Integer> bsfEntryYellow = new HashMap<>();
            // Highest Factor and recharge eligible
            bsfEntryYellow.put("C001001", 50);
            bsf.put(getTestAgv(), bsfEntryYellow);

            // Set the local cache with battery factor
            updateBatteryStationFactorCache(bsf);
        }).throwIfError();

        // The RED test AGV is expected to win the one open BTP.
        runCheDispatchProblem();

        sessionForYard1111().invokeRunnable(() -> {

            assertPreDispatchedWaIsDispatched(getTestAgv(), WaMovePurposeEnum.ITV_SERVICING);
            // The YELLOW AGV, left without a BTP, gets no active WA at all.
            WorkAssignment otherWa = getControlFinder().findActiveWorkAssignmentForChe(getOtherAgv());
            assertNull(otherWa);

        }).throwIfError();
    }

    /**
     * This test is to verify Two Idle AGVs, one is red & the other one is yellow, both parked in same BTP
     *
     * @throws Exception
     */
    public void testDispatchRedAndYellowAgvWithTwoBtps() throws Exception {
        sessionForYard1111().invokeRunnable(() -> {
            // Set Test AGV blocked from other agv
            getTestAgv().setCheLastKnownLocPos(null);
            getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.RED);
            getOtherAgv().setCheLastKnownLocPos(null);
            getOtherAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);

            // Unlike the single-BTP case, D001001 stays open here, so both C001001 and D001001 can
            // take an AGV.
            setStackStatusBlockedDirect("A001001");
            setStackStatusBlockedDirect("B001001");

            setStackStatusBlockedRack("A001003");
            setStackStatusBlockedRack("B001003");
            setStackStatusBlockedRack("C001003");
            setStackStatusBlockedRack("D001003");

            // Set Battery Station Factor (BSF)
            Map<Che, Object> bsf = new HashMap<>();

            Map<String, Integer> bsfEntry = new HashMap<>();
            // Highest Factor and recharge eligible
            bsfEntry.put("C001001", 50);
            // This is the same BTP as getTestData but with a different factor
            bsfEntry.put("D001001", 100);
            // One map instance is shared by both AGVs; the helper only reads it.
            bsf.put(getTestAgv(), bsfEntry);
            bsf.put(getOtherAgv(), bsfEntry);

            // Set the local cache with battery factor
            updateBatteryStationFactorCache(bsf);
        }).throwIfError();

        runCheDispatchProblem();

        sessionForYard1111().invokeRunnable(() -> {
            // Red Che is assigned to a btp with lowest factor
            assertPreDispatchedWaIsDispatched(getTestAgv(), WaMovePurposeEnum.ITV_SERVICING);
            List<DriveInstruction> redDiList = getControlFinder().findActiveDriveInstructions(
                    new Serializable[]{getTestAgv().getCheGkey()}, Arrays.asList(new DriveInstructionTypeEnum[]{DriveInstructionTypeEnum.SERVICING})
            );
            // Green Bin has factor 100 for non recharge eligible. Red Bin has lowest factor
            AbstractBin expectedRedBin = getYardBinFromBinName("D001001");
            LOGGER.info("Red bin name " + expectedRedBin + " " + redDiList.get(0).getDiPosition());
            // RED ends at D001001, factor 100, and YELLOW at C001001, factor 50, so the two never
            // share a BTP.
            assertEquals(expectedRedBin.getAbnGkey(), redDiList.get(0).getDiPosition().getPosBin().getAbnGkey());

            // Yellow Che is assigned to a different btp
            assertPreDispatchedWaIsDispatched(getOtherAgv(), WaMovePurposeEnum.ITV_SERVICING);
            List<DriveInstruction> yellowDiList = getControlFinder().findActiveDriveInstructions(
                    new Serializable[]{getOtherAgv().getCheGkey()}, Arrays.asList(new DriveInstructionTypeEnum[]{DriveInstructionTypeEnum.SERVICING})
            );
            // Green Bin has factor 100 for non recharge eligible. Red Bin has lowest factor
            AbstractBin expectedYellowBin = getYardBinFromBinName("C001001");
            assertEquals(expectedYellowBin.getAbnGkey(), yellowDiList.get(0).getDiPosition().getPosBin().getAbnGkey());

        }).throwIfError();
    }

    /**
     * This test is to verify One AGV is considered full; however it is parked in a BTP before loading. It needs to
     * load, but it won't be taken as an input to the AHT Battery Lane Assigner as input, since it is already parked
     * and ready to receive a container.
     *
     * @throws Exception
     */
    public void testDispatchYellowWithAgvParkedInBtp() throws Exception {
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        AtomicLong waGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            testData.reset();
            WorkAssignment wa = WorkAssignment.create(testData.getCarryChe(), WaStatusEnum.PENDING_DISPATCH,
                    WaMovePurposeEnum.ITV_RECEIVE);
            // Add a job stepn to the wa so that the wa is considered not only in PD but also has not done any work yet
            Date now = ArgoUtils.timeNow();
            // The IDLE job step projection marks the WA as pending dispatch with no work done yet.
            JobStepProjection.createOrUpdateJobStepProjection(wa, CheJobStepStateEnum.IDLE, JobExecutionOrderEnum.SINGLE, now, now);
            testData.getCarryWi().updateWiItvWorkAssignment(wa);
            waGkey.set(wa.getWorkassignmentGkey());
            testData.getCarryChe().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);


            // Other agv parked in a btp
            DriveTimeTestUtils.placeAgvInPosition(getOtherAgv(), "C001001");
            setStackStatusBlockedDirect("A001001");
            setStackStatusBlockedDirect("B001001");

            setStackStatusBlockedRack("A001003");
            setStackStatusBlockedRack("B001003");
            setStackStatusBlockedRack("C001003");
            setStackStatusBlockedRack("D001003");

            // Set Battery Station Factor (BSF)
            Map<Che, Object> bsf = new HashMap<>();

            Map<String, Integer> bsfEntry = new HashMap<>();
            // This is the highest factor but recharge eligible
            bsfEntry.put("C001001", 50);
            bsf.put(testData.getCarryChe(), bsfEntry);

            // Set the local cache with battery factor
            updateBatteryStationFactorCache(bsf);
        }).throwIfError();

        runCheDispatchProblem();

        sessionForYard1111().invokeRunnable(() -> {
            // Verify pre-dispatch ITV_RECEIVE is not rejected
            assertPreDispatchedWaIsDispatched(testData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);

        }).throwIfError();
    }

    /**
     * This test is to verify One AGV is considered full; however this AGV is already on its way to a BTP
     *
     * @throws Exception
     */
    public void testDispatchYellowWithAgvAlreadyOnTheWay() throws Exception {
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        AtomicLong waGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            testData.reset();
            WorkAssignment wa = WorkAssignment.create(testData.getCarryChe(), WaStatusEnum.PENDING_DISPATCH,
                    WaMovePurposeEnum.ITV_RECEIVE);
            // Add a job stepn to the wa so that the wa is considered not only in PD but also has not done any work yet
            Date now = ArgoUtils.timeNow();
            JobStepProjection.createOrUpdateJobStepProjection(wa, CheJobStepStateEnum.IDLE, JobExecutionOrderEnum.SINGLE, now, now);
            testData.getCarryWi().updateWiItvWorkAssignment(wa);
            waGkey.set(wa.getWorkassignmentGkey());
            testData.getCarryChe().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);


            setStackStatusBlockedDirect("A001001");
            setStackStatusBlockedDirect("B001001");

            setStackStatusBlockedRack("A001003");
            setStackStatusBlockedRack("B001003");
            setStackStatusBlockedRack("C001003");
            setStackStatusBlockedRack("D001003");

            // Other agv already on its way to a btp
            LocPosition btp = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C001001", "",
                    EquipBasicLengthEnum.BASIC40, true);
            CheDriveAssignment driveAssignment = new CheDriveAssignment(btp, DriveInstructionTypeEnum.SERVICING);
            // Same outcome as the parked case: a BTP claimed by a servicing move on its way is not
            // free for the carry CHE.
            getControlDispatcher().preDispatchDrivingMove(driveAssignment, getOtherAgv().getCheGkey(), ArgoUtils.timeNow());


            // Set Battery Station Factor (BSF)
            Map<Che, Object> bsf = new HashMap<>();

            Map<String, Integer> bsfEntry = new HashMap<>();
            // This is the highest factor but recharge eligible
            bsfEntry.put("C001001", 50);
            bsf.put(testData.getCarryChe(), bsfEntry);

            // Set the local cache with battery factor
            updateBatteryStationFactorCache(bsf);
        }).throwIfError();

        runCheDispatchProblem();

        sessionForYard1111().invokeRunnable(() -> {
            // Verify pre-dispatch ITV_RECEIVE is not rejected
            assertPreDispatchedWaIsDispatched(testData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);

        }).throwIfError();
    }

    /**
     * This test is to verify One yellow AGV already has status as pending RPL wa.
     *
     * @throws Exception
     */
    public void testDispatchYellowWithPendingRepositionWa() throws Exception {
        sessionForYard1111().invokeRunnable(() -> {
            // Other AGV already with pending reposition
            getOtherAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);

            setStackStatusBlockedDirect("A001001");
            setStackStatusBlockedDirect("B001001");


            setStackStatusBlockedRack("A001003");
            setStackStatusBlockedRack("B001003");
            setStackStatusBlockedRack("C001003");
            setStackStatusBlockedRack("D001003");


            // The reposition target is a non-BTP position; only the WA's purpose and pending
            // status matter to the check below.
            LocPosition btp = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "01WS", "",
                    EquipBasicLengthEnum.BASIC40, true);
            CheDriveAssignment driveAssignment = new CheDriveAssignment(btp, DriveInstructionTypeEnum.REPOSITION);
            getControlDispatcher().preDispatchDrivingMove(driveAssignment, getOtherAgv().getCheGkey(), ArgoUtils.timeNow());


            // Set Battery Station Factor (BSF)
            Map<Che, Object> bsf = new HashMap<>();

            Map<String, Integer> bsfEntry = new HashMap<>();
            // This is the highest factor but recharge eligible
            bsfEntry.put("C001001", 50);
            bsf.put(getOtherAgv(), bsfEntry);

            // Set the local cache with battery factor
            updateBatteryStationFactorCache(bsf);
        }).throwIfError();

        runCheDispatchProblem();

        sessionForYard1111().invokeRunnable(() -> {
            // RPL WA is changed to servicing
            assertPreDispatchedWaIsDispatched(getOtherAgv(), WaMovePurposeEnum.ITV_SERVICING);


        }).throwIfError();
    }


    /**
     * This test is to verify Yellow AGV with no STF, no pending wa, no work loc as BTP, the BTP is already occupied by an
     * AGV which has an active in-progress RPL wa leaving the BTP.
     *
     * @throws Exception
     */
    public void testDispatchYellowToBtpWithAgvWithActiveWaLeaving() throws Exception {
        sessionForYard1111().invokeRunnable(() -> {
            // Test AGV full and other in a btp parked
            getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);

            // Other agv parked in a btp
            DriveTimeTestUtils.placeAgvInPosition(getOtherAgv(), "C001001");

            // Issue a drive probably a reposition to move other agv out of btp
            LocPosition agvTzPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "A001001", "",
                    EquipBasicLengthEnum.BASIC40, true);
            CheDriveAssignment driveAssignment = new CheDriveAssignment(agvTzPos, DriveInstructionTypeEnum.REPOSITION);
            // The reposition WA moved to ACCEPTED marks the occupying AGV as already leaving
            // C001001.
            WorkAssignment activeWaLeavingStack = getControlDispatcher().preDispatchDrivingMove(driveAssignment, getOtherAgv().getCheGkey(), ArgoUtils.timeNow());
            activeWaLeavingStack.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);

            setStackStatusBlockedDirect("B001001");
            setStackStatusBlockedDirect("D001001");


            setStackStatusBlockedRack("A001003");
            setStackStatusBlockedRack("B001003");
            setStackStatusBlockedRack("C001003");
            setStackStatusBlockedRack("D001003");


            // Set Battery Station Factor (BSF)
            Map<Che, Object> bsf = new HashMap<>();

            Map<String, Integer> bsfEntry = new HashMap<>();
            // This is the highest factor but recharge eligible
            bsfEntry.put("C001001", 50);
            bsf.put(getTestAgv(), bsfEntry);

            // Set the local cache with battery factor
            updateBatteryStationFactorCache(bsf);
        }).throwIfError();

        // Because the occupant's WA is ACCEPTED, C001001 counts as available and the YELLOW test
        // AGV is sent there.
        runCheDispatchProblem();

        sessionForYard1111().invokeRunnable(() -> {
            // Test Che will be dispatched to btp
            assertPreDispatchedWaIsDispatched(getTestAgv(), WaMovePurposeEnum.ITV_SERVICING);

        }).throwIfError();
    }

    /**
     * This test is to verify Yellow AGV with no STF, no pending wa, no work loc as BTP, the BTP is already occupied by an
     * AGV which has an PENDING RPL wa leaving the BTP.
     *
     * @throws Exception
     */
    public void testDispatchYellowToBtpOccupiedByAgvWithWaInPendingStatus() throws Exception {
        sessionForYard1111().invokeRunnable(() -> {

            // Test AGV full and other in a btp parked
            getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);

            // Other agv parked in a btp
            DriveTimeTestUtils.placeAgvInPosition(getOtherAgv(), "C001001");

            // Issue a drive probably a reposition to move other agv out of btp
            LocPosition agvTzPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "A001001", "",
                    EquipBasicLengthEnum.BASIC40, true);
            CheDriveAssignment driveAssignment = new CheDriveAssignment(agvTzPos, DriveInstructionTypeEnum.REPOSITION);
            // Here the occupant's reposition WA stays pending, which is the only difference from
            // the ACCEPTED case above.
            getControlDispatcher().preDispatchDrivingMove(driveAssignment, getOtherAgv().getCheGkey(), ArgoUtils.timeNow());

            setStackStatusBlockedDirect("B001001");
            setStackStatusBlockedDirect("D001001");


            setStackStatusBlockedRack("A001003");
            setStackStatusBlockedRack("B001003");
            setStackStatusBlockedRack("C001003");
            setStackStatusBlockedRack("D001003");


            // Set Battery Station Factor (BSF)
            Map<Che, Object> bsf = new HashMap<>();

            Map<String, Integer> bsfEntry = new HashMap<>();
            // This is the highest factor but recharge eligible
            bsfEntry.put("C001001", 50);
            bsf.put(getTestAgv(), bsfEntry);

            // Set the local cache with battery factor
            updateBatteryStationFactorCache(bsf);
        }).throwIfError();

        runCheDispatchProblem();

        sessionForYard1111().invokeRunnable(() -> {

            // Test Che will not be dispatched
            assertNull(getControlFinder().findActiveWorkAssignmentForChe(getTestAgv()));

        }).throwIfError();
    }

    /**
     * This test is to verify an idle AHT successfully dispatched to a BTP is removed from the idle AHT collection.
     *
     * @throws BizViolation
     */
    public void testIdleAhtDecremented() throws BizViolation {
        // The same boxed gkey is used in the idle list, the BTP map and the mock CHE, so list
        // removal and map lookup match it by equals.
        Long agvGkey = 1L;
        // A nice mock returns default values for any call not set up, so only getCheGkey needs a
        // stub.
        Che mockChe = EasyMock.createNiceMock(Che.class);
        EasyMock.expect(mockChe.getCheGkey()).andReturn(agvGkey).anyTimes();

        List<Long> idleChes = new ArrayList<>();
        idleChes.add(agvGkey);
        idleChes.add(Long.valueOf(2L));
        idleChes.add(Long.valueOf(3L));

        MockCheDispatchSolveStrategy mockCheDispatchSolveStrategy = new MockCheDispatchSolveStrategy();
        mockCheDispatchSolveStrategy.setMockChe(mockChe);

        // Only the first AHT gets a BTP
        Map<Long, LocPosition> btpMap = new HashMap<>();
        // The position's contents don't matter because the mocked dispatcher accepts any drive
        // assignment.
        btpMap.put(agvGkey, new LocPosition());
        mockCheDispatchSolveStrategy.setAgvToBtpMap(btpMap);

        IControlDispatcher mockDispatcher = EasyMock.createNiceMock(IControlDispatcher.class);
        EasyMock.expect(mockDispatcher.dispatchDriveInstruction((Che) EasyMock.anyObject(),
                (CheDriveAssignment) EasyMock.anyObject())).andReturn(new WorkAssignment()).anyTimes();
        // Calling the method on the mock while in record state registers the expectation, and
        // expectLastCall confirms it.
        mockDispatcher.cancelPendingWaForChe((Che) EasyMock.anyObject(), EasyMock.anyString());
        EasyMock.expectLastCall();
        mockCheDispatchSolveStrategy.setControlDispatcher(mockDispatcher);

        // Expectations must all be recorded before replay; after it the mocks answer with the
        // recorded values.
        EasyMock.replay(mockChe, mockDispatcher);

        // The user context is null; the overridden assigner lookup ignores it.
        mockCheDispatchSolveStrategy.processDispatchAhtToBatteryExchange(idleChes, null);

        // Three idle gkeys go in and only gkey 1 has a BTP, so a successful dispatch leaves 2 and
        // removes gkey 1.
        assertEquals(2, idleChes.size());
        assertFalse(idleChes.contains(agvGkey));
    }

    /**
     * This test is to verify an idle AHT stays in the idle AHT collection when its dispatch fails with a BizViolation.
     *
     * @throws BizViolation
     */
    public void testIdleAhtNoDecrementIfBizViolation() throws BizViolation {
        Long agvGkey = 1L;
        Che mockChe = EasyMock.createNiceMock(Che.class);
        EasyMock.expect(mockChe.getCheGkey()).andReturn(agvGkey).anyTimes();

        List<Long> idleChes = new ArrayList<>();
        idleChes.add(agvGkey);
        idleChes.add(Long.valueOf(2L));
        idleChes.add(Long.valueOf(3L));

        MockCheDispatchSolveStrategy mockCheDispatchSolveStrategy = new MockCheDispatchSolveStrategy();
        mockCheDispatchSolveStrategy.setMockChe(mockChe);

        Map<Long, LocPosition> btpMap = new HashMap<>();
        btpMap.put(agvGkey, new LocPosition());
        mockCheDispatchSolveStrategy.setAgvToBtpMap(btpMap);

        IControlDispatcher mockDispatcher = EasyMock.createNiceMock(IControlDispatcher.class);
        // The dispatch call throws instead of returning a WA, so the AHT never counts as
        // dispatched.
        EasyMock.expect(mockDispatcher.dispatchDriveInstruction((Che) EasyMock.anyObject(),
                (CheDriveAssignment) EasyMock.anyObject()))
                .andThrow(new BizViolation(ControlPropertyKeys.DISPATCH_VALIDATE__ALREADY_DISPATCHED_ITV, null, null,
                        null, null));
        mockCheDispatchSolveStrategy.setControlDispatcher(mockDispatcher);

        EasyMock.replay(mockChe, mockDispatcher);

        mockCheDispatchSolveStrategy.processDispatchAhtToBatteryExchange(idleChes, null);

        // All three gkeys remain, including gkey 1, because the failed dispatch must not remove it
        // from the idle list.
        assertEquals(3, idleChes.size());
    }


    // ------------------------------------------------------------------------------
    // UTILITY METHODS


    /**
     * Checks if there's an active work assignment for the given che and the work assignment has the expected move
     * purpose and an unknown status.
     *
     * @param inInCarryChe          CHE to check.  Cannot be <tt>null</tt>.
     * @param inWaMovePurposeEnum   Work assignment move purpose expected.  Cannot be <tt>null</tt>.
     * @throws BizViolation if the work assignment lookup fails.
     */
    protected void assertPreDispatchedWaIsDispatched(Che inInCarryChe, WaMovePurposeEnum inWaMovePurposeEnum) throws BizViolation {
        // The WA found must be the CHE's active one; an older WA that was replaced does not
        // satisfy this check.
        WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(inInCarryChe);
        assertNotNull(wa);
        assertEquals(inWaMovePurposeEnum, wa.getWorkassignmentMovePurposeEnum());
        // UNKNOWN is the status this suite treats as dispatched; a WA still in PENDING_DISPATCH
        // fails here.
        assertEquals(WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
    }

    /**
     * Runs a CHE Dispatch problem solver.
     *
     * @return The problem run's completion event.
     */
    protected CheDispatchSolveCompletionEvent runCheDispatchProblem() throws Exception {
        // The solve runs with the test configuration provider and waits at most
        // CHE_DISPATCH_TIMEOUT_IN_SECONDS.
        ISolveStatusEvent statusEvent = OptimizationTestUtils.runProblemSolver(getTestUserContextAtYrd1111(),
                ControlProblemTypeEnum.CHE_DISPATCHER.getId(),
                new DefaultCheDispatchSolveContext(new TestCheDispatchConfigurationProvider()),
                TimeUnit.SECONDS.toMillis(CHE_DISPATCH_TIMEOUT_IN_SECONDS));
        // Success, a non-null event and its class are each checked before the cast, so a failed
        // solve shows as an assertion message rather than a ClassCastException.
        assertTrue("The Che Dispatch process failed to solve.", statusEvent.isSuccess());
        ISolveCompletionEvent completionEvent = statusEvent.getCompletionEvent();
        assertNotNull("The Che Dispatch problem should have returned a not-null solve completion event.",
                completionEvent);
        assertTrue("The Che Dispatch problem should have returned a completion event of the right class instance.",
                completionEvent instanceof CheDispatchSolveCompletionEvent);
        return (CheDispatchSolveCompletionEvent)completionEvent;
    }

    /**
     * This mocked strategy prevents the generated AhtBatteryLaneAssignmentStrategy language extension from being
     * discovered (preventing interference from other test cases and other useful-defaults from production releases).
     */
    public static class MockCheDispatchSolveStrategy extends TestDefaultCheDispatchSolveStrategy {

        private IControlDispatcher _controlDispatcher;

        @Override
        protected void processDispatchAhtToBatteryExchange(@NotNull Collection<Long> inOutIdleAhts, UserContext inUserContext) {
            super.processDispatchAhtToBatteryExchange(inOutIdleAhts, inUserContext);
        }

        @Override
        protected IAhtBatteryLaneAssigner getAhtBatteryLaneAssigner(UserContext inUserContext) {
            // Only mapChesToAvailableBatteryExchanges is stubbed, for any arguments, to answer
            // with the preset AGV-to-BTP map, and it is expected once.
            GroovyHelper helper = GroovyHelper.create(BATTERY_DISPATCHER, new String[]{"mapChesToAvailableBatteryExchanges"});
            helper.expect("mapChesToAvailableBatteryExchanges", (Object[]) EasyMock.anyObject()).andReturn(getAgvToBtpMap()).once();
            // Replay must come after the expectation, or the helper would still be recording when
            // the strategy calls it.
            helper.replay();
            return (IAhtBatteryLaneAssigner) helper.as(IAhtBatteryLaneAssigner.class);
        }

        public void setControlDispatcher(IControlDispatcher inControlDispatcher) {
            this._controlDispatcher = inControlDispatcher;
        }

        @Override
        @NotNull
        protected IControlDispatcher getControlDispatcher() throws BizViolation {
            // Returns whatever setControlDispatcher stored, so each test controls what dispatch
            // succeeds or throws.
            return _controlDispatcher;
        }

        protected void setAgvToBtpMap(Map<Long, LocPosition> inMap) {
            this._agvToBtpMap = inMap;
        }

        protected Map<Long, LocPosition> getAgvToBtpMap() {
            return _agvToBtpMap;
        }

        @Override
        @NotNull
        public HibernateApi getHibernateApi() {
            HibernateApi mockHibernateApi = EasyMock.createNiceMock(HibernateApi.class);
            // Every get, whatever the class or key, is set up to answer with the single mock CHE,
            // so all idle gkeys map to it.
            EasyMock.expect(mockHibernateApi.get((Class) EasyMock.anyObject(), (Serializable) EasyMock.anyObject())).andReturn(_mockChe).anyTimes();
            EasyMock.replay(mockHibernateApi);
            return mockHibernateApi;
        }

        protected void setMockChe(Che inChe) {
            this._mockChe = inChe;
        }

        @Override
        protected boolean isUseCheDispatchForBatteryDispatchingSettingEnabled() {
            // Forced on so the battery exchange path runs whatever the stored dispatcher setting
            // is.
            return true;
        }

        /**
         * Starts as an empty map, so an assigner used before setAgvToBtpMap returns no BTPs.
         */
        private Map<Long, LocPosition> _agvToBtpMap = new HashMap<>();
        private Che _mockChe;

    }
}
