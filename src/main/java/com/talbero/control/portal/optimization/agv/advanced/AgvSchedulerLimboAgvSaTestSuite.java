package com.talbero.control.portal.optimization.agv.advanced;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.IAgvConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.solver.context.IAhtSchedulerSolveContext;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.time.DateUtils;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

/**
 * Tests how the advanced AGV scheduler's data provider treats an AGV in limbo, meaning out of
 * service, in red technical status or idle while it still holds a move. Each test prepares moves
 * in a yard session and builds a snapshot through the groovy data provider with a mocked solver.
 * It then checks the workers, whether moves are dispatchable, the zone queues and the QC maxPm.
 */
public class AgvSchedulerLimboAgvSaTestSuite extends BaseMockEciControlTestCase {

    private static final String YARD_MODEL_CODE = "AGVLIMBO";
    private static final String DATA_PROVIDER_FILE = "extension/system/agv/advanced/AgvSchedulerAdvancedDataProvider.groovy";
    private static final String AGV_CHE_POOL = "LIMBO";

    private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml";
    private static final String TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove.xml";
    private static final String TEST_ADVANCED_SCHEDULER_DSCH_DATA_TWO_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoDschMoves.xml";
    private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_TWIN_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMoves.xml";

    public AgvSchedulerLimboAgvSaTestSuite(@NotNull final String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Every test in this suite runs on the AGVLIMBO yard model.
        changeModelForYard1111(YARD_MODEL_CODE);
        AgvTestUtils.setMoreVerboseLogging(true);
    }

    @Override
    protected void tearDown() throws Exception {
        // Verbose logging is set through a static utility, so it is reset here to keep it from
        // carrying into later tests.
        AgvTestUtils.setMoreVerboseLogging(false);
        super.tearDown();
    }

    /**
     * Testing that an agv dispatched to the second of two dsch moves and travelled to the qc
     * is still selected by the scheduler as an auto-dispatched worker
     */
    public void testAgvCarryingMoveWayOutOfSequenceRunDataProvider() {

        // Set before assignChePool so that the pool assigned to the moves is the LIMBO pool.
        ControlTestUtils.setAhtPoolName(AGV_CHE_POOL);

        //--------------------------------------------------------
        // 1. Create Test data
        //--------------------------------------------------------
        ContainerMoveTestDataProvider testDataProvider = new ContainerMoveTestDataProvider(null,
                TEST_ADVANCED_SCHEDULER_DSCH_DATA_TWO_MOVE_XML,
                null, null, null, null, null, null);
        final List<BasicVesselDschOnAgvJobTestData> dischargeMoves = testDataProvider.getVesselDischargeMoveList();
        // The second of two discharges. The first stays undispatched, so the AGV carries a move
        // out of sequence.
        BasicVesselDschOnAgvJobTestData dischData = dischargeMoves.get(1);

        // The pool is assigned before any dispatch, so the pool gkey passed to the data provider
        // covers the AGV that gets the move.
        Serializable agvPoolGkey = assignChePool(testDataProvider);


        // Carry dispatch move 2, then travel the agv to the qc
        sessionForYard1111().invokeRunnable(() -> {


            dischData.dispatchCarryWi();
            dischData.processAgvTravelToQcToLoad();

            // - After agv move to qc and we want it to fall at qc powzoneQueue
            dischData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift().setPointofworkPushRate(2L);
        }).throwIfError();

        Long cheGkey = (Long) sessionForYard1111().invokeCallable(() -> {
            return dischData.getCarryChe().getCheGkey();
        }).getResult();

        //--------------------------------------------------------
        // 3.Process data provider
        //--------------------------------------------------------
        // Run data provider
        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        AhtProblemSnapshot snapshot = runDataProvider(configProvider, agvPoolGkey);

        //--------------------------------------------------------
        // 4.Assert data
        //--------------------------------------------------------

        assertNotNull("Expect TEST0000002", snapshot.getMoves().findByNameKey(dischData.getUnitId()));

        IAhtWorker limboWorker = snapshot.getWorkers().findByNameKey(dischData.getCarryCheName());

        assertNotNull("Expect AGV05 in the snapshot", limboWorker);
        // isAutoDispacthed is the interface's own spelling. True means the scheduler may still
        // pick this AGV.
        assertTrue("Worker should not be in limbo", limboWorker.isAutoDispacthed());
    }


    /**
     * Testing that an agv with a carry move assigned in red tech is not on limbo
     */
    public void testAgvCarryingMoveInRedTechnicalStatus() {

        ControlTestUtils.setAhtPoolName(AGV_CHE_POOL);

        //--------------------------------------------------------
        // 1. Create Test data
        //--------------------------------------------------------
        ContainerMoveTestDataProvider testDataProvider = new ContainerMoveTestDataProvider(null,
                TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_XML,
                null, null, null, null, null, null);
        final List<BasicVesselDschOnAgvJobTestData> dischargeMoves = testDataProvider.getVesselDischargeMoveList();

        Serializable agvPoolGkey = assignChePool(testDataProvider);

        //--------------------------------------------------------
        // 2.Prep ~ go through workflow up to carry underway where in red tech
        //--------------------------------------------------------
        sessionForYard1111().invokeRunnable(() -> {

            BasicVesselDschOnAgvJobTestData dischData = dischargeMoves.get(0);

            dischData.dispatchCarryWi();
            dischData.processAgvTravelToQcToLoad();

            WorkAssignment fetchWa = dischData.initiateQcMove();

            // QC moves the container from the vessel onto the agv via the platform
            dischData.completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);

            // Loading at the QC is what moves the WI into carry underway, which is asserted just
            // below.
            dischData.completeAgvLoadedAtQc();

            //move in carry underway
            assertEquals("Move should be carry underway", WiMoveStageEnum.CARRY_UNDERWAY, dischData.getCarryWi().getWiMoveStage());

            // - Attempt laden itv dispatch
            getControlDispatcher().attemptLadenItvDispatch(dischData.getCarryChe());

            // - Set to red technical status
            dischData.getCarryChe().setCheSuspendAutoDispatch(true);

        }).throwIfError();

        //--------------------------------------------------------
        // 3.Process data provider
        //--------------------------------------------------------

        // Run data provider
        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        AhtProblemSnapshot snapshot = runDataProvider(configProvider, agvPoolGkey);

        //--------------------------------------------------------
        // 4.Assert data
        //--------------------------------------------------------
        // Verify that there are no ches and no dispatchable moves
        for (IAhtMove move : snapshot.getMoves()) {
            // Passes trivially on an empty move list. It only requires that no move present is
            // dispatchable.
            assertFalse("Expect no moves in the snapshot", move.isDispatchable());
        }
        // An AGV in red technical status is expected to be left out of the workers entirely, not
        // kept as a limbo worker.
        assertTrue("Expect no ches in the snapshot", snapshot.getWorkers().isEmpty());

        assertMoveNotInAnyZones(dischargeMoves.get(0).getCarryWiGkey(), snapshot);
    }


    /**
     * Testing that an agv which goes in red tech after carry dispatch is not on limbo
     */
    public void testAgvDispatchedToMoveInRedTechnicalStatus() {

        ControlTestUtils.setAhtPoolName(AGV_CHE_POOL);

        //--------------------------------------------------------
        // 1. Create Test data
        //--------------------------------------------------------
        ContainerMoveTestDataProvider testDataProvider = new ContainerMoveTestDataProvider(null,
                TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_XML,
                null, null, null, null, null, null);
        final List<BasicVesselDschOnAgvJobTestData> dischargeMoves = testDataProvider.getVesselDischargeMoveList();

        Serializable agvPoolGkey = assignChePool(testDataProvider);

        //--------------------------------------------------------
        // 2.Prep ~ carry dispatch the move, after carry dispatch go in red tech status
        //--------------------------------------------------------
        sessionForYard1111().invokeRunnable(() -> {

            BasicVesselDschOnAgvJobTestData dischData = dischargeMoves.get(0);

            dischData.dispatchCarryWi();

            // - Set to red technical status
            dischData.getCarryChe().setCheSuspendAutoDispatch(true);

        }).throwIfError();

        //--------------------------------------------------------
        // 3.Process data provider
        //--------------------------------------------------------

        // Run data provider
        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        AhtProblemSnapshot snapshot = runDataProvider(configProvider, agvPoolGkey);

        //--------------------------------------------------------
        // 4.Assert data
        //--------------------------------------------------------
        // Verify that there are no ches and no dispatchable moves
        for (IAhtMove move : snapshot.getMoves()) {
            assertFalse("Expect no moves in the snapshot", move.isDispatchable());
        }
        // Red technical status set right after carry dispatch drops the AGV from the workers just
        // as it does during carry underway.
        assertTrue("Expect no ches in the snapshot", snapshot.getWorkers().isEmpty());

        assertMoveNotInAnyZones(dischargeMoves.get(0).getCarryWiGkey(), snapshot);
    }


    public void testAgvCarryingMoveIsIdleRunDataProvider() {

        ControlTestUtils.setAhtPoolName(AGV_CHE_POOL);

        //--------------------------------------------------------
        // 1. Create Test data
        //--------------------------------------------------------
        ContainerMoveTestDataProvider testDataProvider = new ContainerMoveTestDataProvider(null,
                TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_XML,
                null, null, null, null, null, null);
        final List<BasicVesselDschOnAgvJobTestData> dischargeMoves = testDataProvider.getVesselDischargeMoveList();
        BasicVesselDschOnAgvJobTestData dischData = dischargeMoves.get(0);

        Serializable agvPoolGkey = assignChePool(testDataProvider);

        //--------------------------------------------------------
        // 2.Prep
        //--------------------------------------------------------

        // - Completing this move in carry underway and then make this agv idle
        sessionForYard1111().invokeRunnable(() -> {

            Che dischargeChe = dischData.getCarryChe();
            // The last time is set 15 minutes back, so the AGV has reported nothing recently while
            // it holds the carry underway move.
            dischargeChe.setCheLastTime(DateUtils.addMinutes(ArgoUtils.timeNow(), -15));

            // The che stays OFFLINE while its unit is moved and corrected onto it, and it is set
            // back to AUTOMATIC at the end of this session.
            dischargeChe.setCheAutoCheOperationalStatus("OFFLINE");

            WorkInstruction dischargeWi = dischData.getCarryWi();

            // -- Move the unit to the apron
            LocPosition apron = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN);
            dischargeWi.getWiUfv().correctPosition(apron, false);

            getControlDispatcher().correctWiOnItv(dischargeChe, dischargeWi,
                    CarryPositionEnum.CENTER, DoorDirectionEnum.EAST);
            //move should still be in carry underway
            assertEquals("Move should be carry underway", WiMoveStageEnum.CARRY_UNDERWAY, dischData.getCarryWi().getWiMoveStage());
            // The che ends AUTOMATIC, yet the test still expects it to come through as a worker
            // that is not auto-dispatched.
            dischargeChe.setCheAutoCheOperationalStatus("AUTOMATIC");
        }).throwIfError();

        Long cheGkey = (Long) sessionForYard1111().invokeCallable(() -> {
            return dischData.getCarryChe().getCheGkey();
        }).getResult();
        //--------------------------------------------------------
        // 3.Process data provider
        //--------------------------------------------------------
        // Run data provider
        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        AhtProblemSnapshot snapshot = runDataProvider(configProvider, agvPoolGkey);

        //--------------------------------------------------------
        // 4.Assert data
        //--------------------------------------------------------

        // Verify that no move in the snapshot is dispatchable
        for (IAhtMove move : snapshot.getMoves()) {
            assertFalse("Expect no moves in the snapshot", move.isDispatchable());
        }

        IAhtWorker limboWorker = snapshot.getWorkers().findByNameKey(dischargeMoves.get(0).getCarryCheName());
        assertNotNull("Expect AGV05 in the snapshot", limboWorker);

        // Here the AGV does appear among the workers, but it is marked not auto-dispatched. This
        // is how the idle case shows in the snapshot.
        assertFalse("Limbo worker should not be auto-dispatched", limboWorker.isAutoDispacthed());

        // Move should be in no zones
        assertMoveNotInAnyZones(dischargeMoves.get(0).getCarryWiGkey(), snapshot);
    }

    /**
     * Agv is in limbo and in carry loaded tech status, it is going to process a load in limbo
     * Machine has been set out of service while the move per agv in carry loaded as a result
     * limbo has been created
     *
     * When limbo is created, will worker be selected for dispatch properly
     */
    public void testAgvCarryingLoadMoveIsOutOfService() {

        ControlTestUtils.setAhtPoolName(AGV_CHE_POOL);

        // ----------------------------------------------------------
        // 1. Test data
        // ----------------------------------------------------------

        ContainerMoveTestDataProvider testDataProvider = new ContainerMoveTestDataProvider(
                TEST_ADVANCED_SCHEDULER_LOAD_DATA_ONE_MOVE_XML, null, null,
                null, null, null, null, null);

        List<BasicVesselLoadJobTestData> loadMoves = testDataProvider.getVesselLoadMoveList();
        // QC pow limit of 6. An out-of-service AGV carrying the loaded move is expected to hold
        // one slot, so QC01 reports 6 - 1 = 5.
        Long originalMaxPm = 6L;

        Serializable agvPoolGkey = assignChePool(testDataProvider);

        // ---------------------------------
        // --- Load working session
        // ---------------------------------

        sessionForYard1111().invokeRunnable(() -> {
            BasicVesselLoadJobTestData loadData = loadMoves.get(0);

            // Set the maximum pms allowed on the qc pow

            PointOfWork qcPow = loadMoves.get(0).getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();

            // If the WI has no pow via its work shift, the limit is not set and the later maxPm
            // assertion no longer rests on 6.
            if (qcPow != null) {
                qcPow.setPointofworkMaximumPms(originalMaxPm);
            }

            //---------------------
            // 2.Prep
            // --------------------

            //--------------------
            // Carry dispatch the move
            // -------------------
            WorkAssignment fetchWa = loadData.dispatchCarryWi();

            //----------------
            // Agv arrives at the asc to load
            //----------------
            loadData.arriveAgvAtAscToLoad(fetchWa);

            //-----------------
            // Load agv at asc
            //-----------------
            AgvTasks agvTasks = new AgvTasks();
            // Loading at the ASC is what moves the WI into carry underway, which is asserted just
            // below.
            agvTasks.processAhtLoadedAtAsc(fetchWa, ArgoUtils.timeNow());

            //move in carry underway
            assertEquals("Move should be carry underway", WiMoveStageEnum.CARRY_UNDERWAY, loadData.getCarryWi().getWiMoveStage());

            // - Attempt laden itv dispatch
            getControlDispatcher().attemptLadenItvDispatch(loadData.getCarryChe());

            // - Set to out of service status
            loadData.getCarryChe().setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);

        }).throwIfError();

        //--------------------------------------------------------
        // 3.Process data provider
        //--------------------------------------------------------

        // Run data provider
        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        AhtProblemSnapshot snapshot = runDataProvider(configProvider, agvPoolGkey);

        //--------------------------------------------------------
        // 4.Assert data
        //--------------------------------------------------------

        // Verify that no move in the snapshot is dispatchable
        for (IAhtMove move : snapshot.getMoves()) {
            assertFalse("Expect no moves in the snapshot", move.isDispatchable());
        }

        //no workers since the agv will be a limbo agv
        assertTrue("Expect no ches in the snapshot", snapshot.getWorkers().isEmpty());

        assertMoveNotInAnyZones(loadMoves.get(0).getCarryWiGkey(), snapshot);

        // 6 - 1 = 5, because the limbo AGV still counts against QC01 even though it is absent from
        // the workers.
        assertEquals("Expect maxPm for QC zone to be ", originalMaxPm.longValue() - 1L,
                snapshot.getZones().findByNameKey("QC01").getMaxPm());
    }

    /**
     * Agv is in limbo and in carry loaded tech status, it is going to process a twin load in limbo
     * Machine has been set out of service while the move per agv in carry loaded as a result
     * limbo has been created
     *
     * When limbo is created, will worker be selected for dispatch properly
     */
    public void testAgvCarryingTwinLoadMoveIsOutOfService() {

        ControlTestUtils.setAhtPoolName(AGV_CHE_POOL);

        // ----------------------------------------------------------
        // 1. Test data
        // ----------------------------------------------------------

        ContainerMoveTestDataProvider testDataProvider = new ContainerMoveTestDataProvider(
                null, null, null, null,
                null, TEST_ADVANCED_SCHEDULER_LOAD_DATA_TWIN_MOVES_XML,
                null, null);

        List<BasicVesselTwinLoadJobTestData> loadMoves = testDataProvider.getVesselLoadTwinMoveList();
        // Same limit of 6 as the single load; the twin carried by one AGV is expected to take one
        // slot, not two.
        Long originalMaxPm = 6L;

        Serializable agvPoolGkey = assignChePool(testDataProvider);

        // ---------------------------------
        // --- Load working session
        // ---------------------------------

        sessionForYard1111().invokeRunnable(() -> {
            // Typed as the twin base class, so both WIs are read through getCarryWi1 and
            // getCarryWi2.
            BaseTwinCntrMoveTestData loadData = loadMoves.get(0);

            // Set the maximum pms allowed on the qc pow

            PointOfWork qcPow = loadMoves.get(0).getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();

            if (qcPow != null) {
                qcPow.setPointofworkMaximumPms(originalMaxPm);
            }

            //---------------------
            // 2.Prep
            // --------------------

            //--------------------
            // Carry dispatch the move
            // -------------------
            WorkAssignment fetchWa = loadData.dispatchTwinnedCarryWi();

            //----------------
            // Agv arrives at the asc to load
            //----------------
            loadData.arriveAgvToAscToLoad();

            //-----------------
            // Load agv at asc
            //-----------------
            AgvTasks agvTasks = new AgvTasks();
            agvTasks.processAhtLoadedAtAsc(fetchWa, ArgoUtils.timeNow());

            //move in carry underway
            assertEquals("Move should be carry underway", WiMoveStageEnum.CARRY_UNDERWAY, loadData.getCarryWi1().getWiMoveStage());
            // Both WIs of the twin must reach carry underway before the AGV is taken out of
            // service.
            assertEquals("Move should be carry underway", WiMoveStageEnum.CARRY_UNDERWAY, loadData.getCarryWi2().getWiMoveStage());

            // - Attempt laden itv dispatch
            getControlDispatcher().attemptLadenItvDispatch(loadData.getCarryChe());

            // - Set to out of service status
            loadData.getCarryChe().setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);

        }).throwIfError();

        //--------------------------------------------------------
        // 3.Process data provider
        //--------------------------------------------------------

        // Run data provider
        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        AhtProblemSnapshot snapshot = runDataProvider(configProvider, agvPoolGkey);

        //--------------------------------------------------------
        // 4.Assert data
        //--------------------------------------------------------

        // Verify that no move in the snapshot is dispatchable
        for (IAhtMove move : snapshot.getMoves()) {
            assertFalse("Expect no moves in the snapshot", move.isDispatchable());
        }

        //no workers since the agv will be a limbo agv
        assertTrue("Expect no ches in the snapshot", snapshot.getWorkers().isEmpty());

        // Both twin WIs must be absent from every zone queue, and one is not enough to prove the
        // other.
        assertMoveNotInAnyZones(loadMoves.get(0).getCarryWi1Gkey(), snapshot);

        assertMoveNotInAnyZones(loadMoves.get(0).getCarryWi2Gkey(), snapshot);

        assertEquals("Expect maxPm for QC zone to be ", originalMaxPm.longValue() - 1L,
                snapshot.getZones().findByNameKey("QC01").getMaxPm());
    }

    /**
     * Testing that the agv is not on limbo when its technical status is out of service, move is planned
     */
    public void testAgvDispatchedToDschMoveIsOutOfService() {

        ControlTestUtils.setAhtPoolName(AGV_CHE_POOL);

        // ----------------------------------------------------------
        // 1. Test data
        // ----------------------------------------------------------

        ContainerMoveTestDataProvider testDataProvider = new ContainerMoveTestDataProvider(
                null, TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_XML, null, null,
                null, null, null, null);
        List<BasicVesselDschOnAgvJobTestData> dischargeMoves = testDataProvider.getVesselDischargeMoveList();

        // QC pow limit of 6. An out-of-service AGV still assigned a planned move is expected to
        // take one slot, so QC02 reports 5.
        Long originalMaxPm = 6L;
        Serializable agvPoolGkey = assignChePool(testDataProvider);

        // ---------------------------------
        // --- Load working session
        // ---------------------------------

        sessionForYard1111().invokeRunnable(() -> {

            BasicVesselDschOnAgvJobTestData dischData = dischargeMoves.get(0);

            PointOfWork qcPow = dischargeMoves.get(0).getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();

            if (qcPow != null) {
                qcPow.setPointofworkMaximumPms(originalMaxPm);
            }

            //--------------------
            // - Carry dispatch the dsch move - now the move has been assigned to agv
            // -------------------
            dischData.dispatchCarryWi();
            assertEquals("Move should be PLANNED", WiMoveStageEnum.PLANNED, dischData.getCarryWi().getWiMoveStage());

            //----------------------
            // - Set machine out of service
            //----------------------
            dischData.getCarryChe().setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);

        }).throwIfError();
        //--------------------------------------------------------
        // 3.Process data provider
        //--------------------------------------------------------
        // Run data provider
        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        AhtProblemSnapshot snapshot = runDataProvider(configProvider, agvPoolGkey);

        //--------------------------------------------------------
        // 4.Assert data
        //--------------------------------------------------------

        // Verify that no move in the snapshot is dispatchable
        for (IAhtMove move : snapshot.getMoves()) {
            assertFalse("Expect no moves in the snapshot", move.isDispatchable());
        }
        //no workers since the agv will be a limbo agv
        assertTrue("Expect no ches in the snapshot", snapshot.getWorkers().isEmpty());

        assertMoveNotInAnyZones(dischargeMoves.get(0).getCarryWiGkey(), snapshot);

        // (originalMaxPm - 1) unboxes the Long, so the message ends in 5.
        assertEquals("Expect maxPm for QC zone to be " + (originalMaxPm - 1), originalMaxPm.longValue() - 1L,
                snapshot.getZones().findByNameKey("QC02").getMaxPm());

        //-------------------------------------------------------------------------------------
        // Set the active WA of the AHT to pending rejection and assert the zone queue
        // watermark for qc 2
        //-------------------------------------------------------------------------------------
        sessionForYard1111().invokeRunnable(() -> {
            BasicVesselDschOnAgvJobTestData dischData = dischargeMoves.get(0);

            //get the active wa
            List<WorkAssignment> activeWas = getControlFinder().findActiveWAsForChe(dischData.getCarryChe());
            // The single discharge leaves the che with exactly one active WA, and that is the WA
            // whose status is changed below.
            assertEquals("Number of active WA for che should be 1", 1, activeWas.size());

            // With the WA only pending rejection, QC02 is still expected to count it, so maxPm
            // stays at 6 - 1 = 5.
            activeWas.get(0).setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
        });

        // Same configuration and pool as the first run, so the WA status is the only thing that
        // differs between the two snapshots.
        snapshot = runDataProvider(configProvider, agvPoolGkey);

        // Assert zone queue watermark for qc 2
        assertEquals("Expect maxPm for QC zone to be " + (originalMaxPm - 1), originalMaxPm.longValue() - 1L,
                snapshot.getZones().findByNameKey("QC02").getMaxPm());

        //-------------------------------------------------------------------------------------
        // Reject the active WA of the AHT and assert the zone queue watermark for qc 2
        //-------------------------------------------------------------------------------------
        sessionForYard1111().invokeRunnable(() -> {
            BasicVesselDschOnAgvJobTestData dischData = dischargeMoves.get(0);

            //get the active wa
            List<WorkAssignment> activeWas = getControlFinder().findActiveWAsForChe(dischData.getCarryChe());
            assertEquals("Number of active WA for che should be 1", 1, activeWas.size());

            // Once the WA is rejected it no longer counts against QC02, and the zone is expected
            // back at the full 6.
            activeWas.get(0).setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
        });

        snapshot = runDataProvider(configProvider, agvPoolGkey);

        // Assert zone queue watermark for qc 2
        assertEquals("Expect maxPm for QC zone to be " + originalMaxPm, originalMaxPm.longValue(),
                snapshot.getZones().findByNameKey("QC02").getMaxPm());


    }



    /**
     * Testing that the agv is not on limbo when its technical status is out of service, move is in carry underway
     */
    public void testAgvCarryingDschMoveIsOutOfService() {

        ControlTestUtils.setAhtPoolName(AGV_CHE_POOL);

        // ----------------------------------------------------------
        // 1. Test data
        // ----------------------------------------------------------

        ContainerMoveTestDataProvider testDataProvider = new ContainerMoveTestDataProvider(
                null, TEST_ADVANCED_SCHEDULER_DSCH_DATA_TWO_MOVE_XML, null, null,
                null, null, null, null);
        List<BasicVesselDschOnAgvJobTestData> dischargeMoves = testDataProvider.getVesselDischargeMoveList();

        // Unlike the planned case, a discharge already in carry underway on an out-of-service AGV
        // is expected to leave QC02 at the full 6.
        Long originalMaxPm = 6L;
        Serializable agvPoolGkey = assignChePool(testDataProvider);

        // ---------------------------------
        // --- Load working session
        // ---------------------------------

        sessionForYard1111().invokeRunnable(() -> {

            BasicVesselDschOnAgvJobTestData dischData = dischargeMoves.get(0);

            PointOfWork qcPow = dischargeMoves.get(0).getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();

            if (qcPow != null) {
                qcPow.setPointofworkMaximumPms(originalMaxPm);
            }

            //--------------------
            // - Carry dispatch the dsch move - now the move has been assigned to agv
            // -------------------
            WorkAssignment fetchWa = dischData.dispatchCarryWi();
            //----------------------
            // - Take agv prep move to Qc
            //----------------------
            dischData.processAgvTravelToQcToLoad();
            //----------------------
            // -- Agv load at qc with move 1
            //----------------------
            dischData.completeAgvLoadedAtQc(fetchWa);

            // The stage is set explicitly so that the out-of-service check runs against a carry
            // underway move, whatever stage completeAgvLoadedAtQc left behind.
            dischData.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

            // -- Assert properly
            assertEquals("Move should be CARRY_UNDERWAY", WiMoveStageEnum.CARRY_UNDERWAY,
                    dischData.getCarryWi().getWiMoveStage());

            //----------------------
            // - Set machine out of service
            //----------------------
            dischData.getCarryChe().setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);

        }).throwIfError();
        //--------------------------------------------------------
        // 3.Process data provider
        //--------------------------------------------------------
        // Run data provider
        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        AhtProblemSnapshot snapshot = runDataProvider(configProvider, agvPoolGkey);

        //--------------------------------------------------------
        // 4.Assert data
        //--------------------------------------------------------

        // Zone queue watermark for qc 2 stays at the original maximum
        assertEquals("Expect maxPm for QC zone to be ", originalMaxPm.longValue(),
                snapshot.getZones().findByNameKey("QC02").getMaxPm());

    }

    //----------------------------------------
    // Helper methods for Limbo
    //----------------------------------------
    /**
     * Assert that the move with the given gkey is not in any zone queue of the snapshot
     * @param inMoveGkey - move gkey
     * */
    protected void assertMoveNotInAnyZones(final Serializable inMoveGkey, final AhtProblemSnapshot inSnapshot) {

        //run in session to make sure db is open
        sessionForYard1111().invokeRunnable(() -> {
            // Walks every queue of every zone, so the move must be absent from all zone queues,
            // not only those of its QC.
            for (IAhtZone zone : inSnapshot.getZones()) {//get all queues
                for (IAhtZoneQueue zoneQueue : zone.getAgvZoneQueueMap().values()) {
                    //get all moves of queue
                    for (IAhtMove move : zoneQueue.getMoveQueue()) {
                        // Objects.equals tolerates null on either side, so a null inMoveGkey fails
                        // only if some queued move also has a null gkey.
                        assertFalse("Move should not be found in any zone queue", Objects.equals(move.getGkey(), inMoveGkey));
                    }

                }
            }
        }).throwIfError();
    }

    /**
     * Assigns the itv pool for the moves of the test data and returns its gkey
     */
    protected Serializable assignChePool(final ContainerMoveTestDataProvider inTestDataProvider) {
        // The cast is needed because invokeCallable hands back an untyped result.
        return (Serializable) sessionForYard1111().invokeCallable(() -> {

            Serializable chePoolGkey1 = null;

            // When the provider holds both single and twin moves, the twin assignment below
            // overwrites this gkey, so the returned pool is the twin one. With no moves at all the
            // result stays null and the snapshot is built with a null pool gkey.
            if (!inTestDataProvider.getAllMoveList().isEmpty()) {
                // A zero-length array lets toArray allocate an array of the list's own size.
                chePoolGkey1 = AgvTestUtils.assignItvPoolForPow(inTestDataProvider.getAllMoveList().toArray(new BaseSingleCntrMoveTestData[0]));
            }

            if (!inTestDataProvider.getAllTwinMoveList().isEmpty()) {
                chePoolGkey1 = AgvTestUtils.assignItvPoolForTwinMoves(inTestDataProvider.getAllTwinMoveList().toArray(new BaseTwinCntrMoveTestData[0]));
            }

            return chePoolGkey1;
        }).getResult();
    }


    /**
     * Run the data provider groovy file with AGV SA service configuration
     *
     * @param inChePoolGkey - required ITV pool
     * @return built problem snapshot
     */
    protected AhtProblemSnapshot runDataProvider(final Serializable inChePoolGkey) {
        // Defaults to the AGV_ADVANCED scheduler type that every test here uses.
        return runDataProvider(new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED), inChePoolGkey);
    }

    /**
     * Run the data provider groovy file to collect AGV snapshot with supplied configuration
     *
     * @param inAgvConfigurationProvider - configuration to use in test
     * @param inChePoolGkey              - che pool to choose
     * @return built problem snapshot
     */
    protected AhtProblemSnapshot runDataProvider(final IAgvConfigurationProvider inAgvConfigurationProvider,
                                                 final Serializable inChePoolGkey) {

        //mocking data provider
        GroovyHelper groovyHelper = GroovyHelper.create(DATA_PROVIDER_FILE, new String[]{"getProblemSolver"});

        // Nice mocks answer any call without an expectation with null, zero or false instead of
        // failing. The script can therefore call other solver or context methods, and only the
        // configuration provider and the che pool gkey carry test values.
        IProblemSolver problemSolver = EasyMock.createNiceMock(IProblemSolver.class);
        EasyMock.expect(problemSolver.getConfigurationProvider()).andReturn(inAgvConfigurationProvider).anyTimes();
        //set Itv Pool Gkey from the caller
        IAhtSchedulerSolveContext solveContext = EasyMock.createNiceMock(IAhtSchedulerSolveContext.class);
        EasyMock.expect(solveContext.getChePoolGkey()).andReturn(inChePoolGkey).anyTimes();
        EasyMock.expect(problemSolver.getSolveContext()).andReturn(solveContext).anyTimes();
        // Both mocks must be switched to replay before the script runs, or they are still
        // recording and return nothing that was stubbed.
        EasyMock.replay(problemSolver, solveContext);
        // The script obtains its solver through getProblemSolver, so that is the only method
        // mocked on the helper. Every call returns the same solver and therefore the same pool
        // gkey.
        groovyHelper.expect("getProblemSolver").andReturn(problemSolver).atLeastOnce();
        groovyHelper.replay();

        //return built AGV snapshot with adjusted configuration
        return (AhtProblemSnapshot) sessionForYard1111().invokeCallable(() -> {
            // Invoked inside a yard session so that the snapshot build can read WIs, ches and
            // points of work from the database.
            return groovyHelper.invokeMethod("loadProblemSnapshot");
        }).getResult();
    }
}
