package com.talbero.control.portal.optimization.agv.advanced;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AhtSnapshotReader;
import com.talbero.control.business.agv.AhtWorkerProvider;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.waypoints.AhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.MockDriveTimeManager;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.context.IAhtSchedulerSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import junit.framework.Assert;

import org.apache.commons.collections.map.MultiKeyMap;

/**
 * Tests against yard 1111. Every scheduler and dispatcher run happens between
 * startHibernateAtYard1111/endHibernate blocks, never inside one.
 */
public class AgvAdvancedSchedulerSaTestSuite extends BaseMockEciControlTestCase {

    /**
     * Used only by testAgvSchedulerWhenCheLKPUnknownAndAgvWithKnownLKPFarAway, to load and later
     * delete the scheduler problem definition.
     */
    private OptimizationTestExtensionManager _optimizationTestExtensionManager;

    /**
     * Set by testCreateAhtMoveForCtrWhenMkaVslLoadIsAvailable from the pool of the first discharge
     * move's carry CHE.
     */
    private Serializable _agvPoolGkey;
    
    private List<BasicVesselDschOnAgvJobTestData> _dschList = new ArrayList<>();
    /**
     * The two location tests rely on index 0 being the move they bypass and index 1 being the move
     * they schedule.
     */
    private List<? extends BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<>();

    private final AgvTasks _agvTasks = new AgvTasks();

    /**
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    public void testCreateAhtMoveForCtrWhenMkaVslLoadIsAvailable() throws InterruptedException, ExecutionException,
            TimeoutException, BizViolation
    {
        // Set AGV Pool name prefix for importing vessel moves
        ControlTestUtils.setAhtPoolName("AGVDSCHVESSEL");
        ContainerMoveTestDataProvider testdataProvider =
            ContainerMoveTestDataProvider.getVesselDischargeDataProvider(
                "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove.xml");
        _dschList = testdataProvider.getVesselDischargeMoveList();
        _allMoveList = testdataProvider.getAllMoveList();
        startHibernateAtYard1111();
        // This assumes the XML file yields at least one discharge move; an empty list throws
        // IndexOutOfBoundsException here.
        ChePool pool = _dschList.get(0).getCarryChe().getChePool();
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();
        assignAgvPoolToPow(_dschList.get(0).getCarryChe().getChePool());

        endHibernate();
        startHibernateAtYard1111();
        // get the destination block bin associated with the destination asc
        String destinationAscBlockName = _dschList.get(0).getDestinationAscBlockName();
        StackBlock blockBin = YardTestUtils.findStackBlock(destinationAscBlockName);
        // Blocks whose name starts with "M" are left unchanged. All other destination blocks get
        // vessel load allowed for waterside transfer-zone move kinds, which the WATERSIDE
        // assertion below depends on.
        if(!blockBin.getAbnName().startsWith("M")) {
            setVslLoadForWatersideTransferZoneMoveKindsAllowed(blockBin);
        }
        endHibernate();
       // Run the advanced scheduler and get the control actions
       Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData();
       // Only the first control action is checked. If the scheduler returns no actions, next()
       // throws NoSuchElementException instead of failing this assertion.
       assertTrue("TransferZoneType is other than WATERSIDE...", controlActions.iterator().next().getTransferZoneTypeAtDestination().
               equals(ZoneLocationGroupType.WATERSIDE));
    }

    public void testWaypointEciNames() throws BizViolation
    {
        // We need to set up a parallel buffer area and a TZ, and use them to build up
        // an ECI drive data provider.
        changeModelForYard1111("1030721");
        startHibernateAtYard1111();

        BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        loadData.setOriginAscBlockTzName(null);
        loadData.reset();
        ControlTestUtils.setupWsTzAsStraddle(loadData.getOriginAscBlockName(), "WS01", loadData.getFetchChe());
        ControlTestUtils.createParallelBuffersBlock(1, 5);

        AbstractBin pbBin = DriveTimeTestUtils.getFirstParallelBufferBin();
        assertNotNull(pbBin);
        // The name is kept as a string because the bin is only needed after this session ends.
        String pbNameKey = pbBin.getAbnName();
        endHibernate();

        startHibernateAtYard1111();

        // Build an ECI drive data provider - we set it up to compare with the values that
        // *should* represent that waypoint
        TestPbEnabledEciDriveDataProvider pbEnabledDdp = new TestPbEnabledEciDriveDataProvider();
        Map<String, IAhtWaypoint> waypointMap = new HashMap<String, IAhtWaypoint>();
        pbEnabledDdp.loadWaypoints(getYrd1111().getPrimaryKey(), waypointMap);
        AhtWaypoint waypoint1 = new QcWorkQueueAhtWaypoint(0L, "wq1", 0L, "pow");
        // The waypoints returned for the two work queues and for the unknown name are not
        // inspected. An exception from any of these lookups fails the test.
        pbEnabledDdp.getWaypoint(waypoint1.getNameKey());

        AhtWaypoint waypoint2 = new QcWorkQueueAhtWaypoint(0L, "wq2", 0L, "pow");
        pbEnabledDdp.getWaypoint(waypoint2.getNameKey());
        pbEnabledDdp.getWaypoint("fakeName");

        // Do the comparisons
        assertEciName(waypointMap, pbNameKey, "PB.P001");
        assertEciName(waypointMap, "W001005", "WSTP.WS01.001");
        assertEciName(waypointMap, "W002001", "WSTP.WS01.002");

        endHibernate();
    }

    /**
     * Twin Wi on Vsl load move where only one Wi has a transfer plan.
     * Scenario : Give the first Wi a TZ location from a rack TP and run the AHT scheduler;
     * only the first Wi gets a work assignment.
     * Then give the second Wi the same TZ location and run the dispatcher.
     * It should fail with Rejection status and assign error - "Transfer type conflict"
     * Running the AHT scheduler again should give both Wi's the same work assignment.
     */
    public void testTwinWiWithOneWaHasTransferTypeConflictError() throws BizViolation {
        // set up the yard layout
        changeModelForYard1111("737581");
        startHibernateAtYard1111();
        // Existing AHTs are purged first, so the scheduler only sees the AHTs set up by this test.
        ControlTestUtils.purgeAllAhts();

        BasicVesselTwinLoadJobTestData loadData = BasicVesselTwinLoadJobTestData.getTwinLoadDataFromDiffBlocks();
        loadData.reset();
        // set up racks for the TZ block of the first origin
        ControlTestUtils.setupRacks(loadData.getOrigin1AscBlockTzName());

        loadData.updateDoorDirections(
                DoorDirectionEnum.FWD,
                DoorDirectionEnum.FWD,
                DoorDirectionEnum.FWD,
                DoorDirectionEnum.FWD
        );
        loadData.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        Serializable ahtPoolGkey =  AgvTestUtils.assignItvPoolForTwinMoves(loadData);
        // setup parallel buffers, their region and everything
        ControlTestUtils.layoutYardWithParallelBuffers();

        // place the agv at the first parallel buffer
        DriveTimeTestUtils.placeAgvInPosition(loadData.getCarryChe(),
                DriveTimeTestUtils.getFirstParallelBufferBin().getAbnName());

        // assign transfer zones to Work instruction
        YardStack rackStack = YardTestUtils.findOneRackTpInTzBlock(loadData.getOrigin1AscBlockTzName());
        // This fails with a message before rackStack is used to build the rack position.
        assertNotNull("Should setup racks for TZ", rackStack);
        WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
        LocPosition rackPosition = LocPosition.createYardPosition(
                ContextHelper.getThreadYard(),
                rackStack.getAbnName(),
                null,
                EquipBasicLengthEnum.BASIC20,
                true);

        // Only Wi1 gets a transfer plan before the first scheduler run. This is what leaves Wi2
        // without a work assignment in the assertions below.
        TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadData.getCarryWi1(), transferQueue, rackPosition, true);
        endHibernate();

        // run agv scheduler
       ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);

        startHibernateAtYard1111();

        // ensure that work assignment created for the one of the WI and not for second
        assertNotNull("Work Assignment not found for Wi1",loadData.getCarryWi1().getWiItvWorkAssignment());
        assertNull("Work Assignment found for Wi2",loadData.getCarryWi2().getWiItvWorkAssignment());

        // Wi2 gets the same rack position only after the first scheduler run. The dispatcher then
        // sees the two WIs of the twin on one work assignment, and expects a transfer type
        // conflict.
        TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadData.getCarryWi2(), transferQueue, rackPosition, true);

        endHibernate();

        // run dispatcher
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        startHibernateAtYard1111();

        // the AGV work assignment should be rejected with a transfer type conflict
        WorkAssignment agvWa = loadData.getCarryWi1().getWiItvWorkAssignment();
        // The error is read from Wi1's assignment, since Wi1 was the only WI given an assignment
        // by the first scheduler run.
        assertNotNull(agvWa.getWorkassignmentErrorDetails());
        assertEquals("Should have thrown Transfer Conflict Violation","Transfer type conflict",agvWa.getWorkassignmentErrorDetails());
        assertEquals("Wa is not rejected due to the transfer type conflict",WaStatusEnum.REJECTED,agvWa.getWorkassignmentStatusEnum());

        endHibernate();

        // run agv scheduler
       ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);

        startHibernateAtYard1111();

        // ensure that work assignment created for the both WI
         assertNotNull("Work Assignment not found for Wi1",loadData.getCarryWi1().getWiItvWorkAssignment());
         assertNotNull("Work Assignment found for Wi2",loadData.getCarryWi2().getWiItvWorkAssignment());
         // After the second scheduler run the twin WIs must share a single work assignment, not
         // just each hold one.
         assertEquals("ITV work assignment is not same for both work instructions", loadData.getCarryWi1().getWiItvWorkAssignment(), loadData.getCarryWi2().getWiItvWorkAssignment());
        endHibernate();
    }

    /**
     * - Dispatch the Single Load work instruction for pow
     * - Complete AGV move to ASC and complete ASC Load move.
     * - Dispatch the laden AGV and cancel it so that single load container is carried on idle AHT.
     * - Assert - Job step state of Che doing idle move is Idle.
     * - Assert - Singe load work instruction is to be carried by the Che doing the idle move.
     * - Assert - That the Che (idle Che) doing the idle move doesn't show in the input to the advanced scheduler.
     * @throws com.talbero.framework.util.BizViolation
     */
    public void testIdleAgvWithContainerByScheduler() throws BizViolation {

        //Set up the work instruction

        BasicVesselLoadJobTestData testData = null;
        // testData is created in its own session and reused by the later sessions of this test.
        try{
            startHibernateAtYard1111();
            testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
            testData.reset();
        }
        finally {
            endHibernate();
        }
        //Dispatch by CheDispatcher service
        try {
            startHibernateAtYard1111();
            Che loadChe = testData.getCarryChe();
            // Dispatch carry wi
            WorkAssignment carryWa = testData.dispatchCarryWi();
            // move the AGV to the ASC and have the ASC complete the load
            testData.arriveAgvAtAscToLoad(carryWa);
            testData.completeAscLoadContainerOnAgv(carryWa);
            // The laden dispatch is only attempted after the ASC has put the container on the AGV.
            // A null result fails the test here, before the cancel is processed.
            WorkAssignment loadWa = getControlDispatcher().attemptLadenItvDispatch(loadChe);
            assertNotNull("dispatch by CheDispatcher", loadWa);
            // Accepting the cancel of the laden dispatch leaves the loaded container on the AGV.
            // This produces the idle AGV carrying a WI that the assertions below check.
            _agvTasks.processAhtCancelAccepted(loadWa, "testIdleAgvWithContainerByScheduler", ArgoUtils.timeNow());
        }
        finally {
            endHibernate();
        }
       // Verify the AGV is idle and carries the work instruction
       try {
           startHibernateAtYard1111();

            Assert.assertEquals("Job Step state of Che should be ", CheJobStepStateEnum.IDLE, testData.getCarryChe().getCheJobStepStateEnum());
            List<WorkInstruction> wiCarriedByChe = getControlFinder().findWorkInstructionsCarriedByItvOrChe(testData.getCarryChe());
            Assert.assertTrue("The work instruction should be carried by the AGV", wiCarriedByChe.contains(testData.getCarryWi()));
        }
       finally {
         endHibernate();
       }
        // Read the AHT model and collect the workers
        try {
            startHibernateAtYard1111();

                AhtSnapshotReader snapshotReader = new AhtSnapshotReader(testData.getCarryChe().getChePool().getPoolGkey());
                AgvTestConfigurationProvider testConfigurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
                IAhtModel agvModel = snapshotReader.readModelFromDatabase();
                ((AhtProblemSnapshot) agvModel).setConfigurationProvider(testConfigurationProvider);

                AhtWorkerProvider workerProvider = new AhtWorkerProvider();
                Collection<IAhtWorker> workers = workerProvider.provideAgvWorkers(agvModel);

                // Assert that the the idle Che doing the move is not a part of the worker inputs
                for (IAhtWorker worker : workers) {
                    // Any worker carrying the idle CHE's gkey fails the test. The idle CHE still
                    // holds the load container, so it must not be offered as a free worker.
                    if (worker.getGkey() == testData.getCarryCheGkey()) {
                        Assert.fail("load worker : " + testData.getCarryChe() + " should not be included for scheduling ");
                    }
                }
            }
        finally {
            endHibernate();
         }
    }

    /**
     * Set up two load moves and bypass the first one.
     * Set the LKP of AGV01 to unknown.
     * Check that the remaining move is assigned to AGV02 and that AGV01 gets a ParkIdle control action.
     * @throws BizViolation
    */
    public void testAgvSchedulerWhenCheLKPUnknownAndAgvWithKnownLKPCloseBy() throws BizViolation
    {
        // This fills _allMoveList. Index 0 is bypassed below, so the move at index 1 is the only
        // one left to schedule.
        setUpDataForTwoLoadMoves("AGVVESSEL", 10, 10);

        Serializable ahtPoolGkey = null;
        try {
            // Pick off the move so it doesn't show up for scheduling, and make sure AGV has LKP as unknown.
            startHibernateAtYard1111();

            // Yank the container off the first move.
            WorkInstruction wiSuspend = WorkInstruction.hydrate(_allMoveList.get(0).getCarryWi().getWiGkey());
            wiSuspend.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

           // Set the agv01 Che Last known location position to unknown.
           Che agv01 = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
           agv01.setCheLastKnownLocPos(LocPosition.getUnknownPosition());
           // The pool is taken from AGV01. AGV02 is asserted to receive the remaining move from
           // this same pool run.
           ahtPoolGkey = agv01.getChePool().getPoolGkey();
         }
         finally {
            endHibernate();
         }

        // assert that Che last known location position is set to Unknown
        try {
           // Get AHT
            startHibernateAtYard1111();
            Che agv01 = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
            Assert.assertEquals("Che Last known location position is not set to unknown", LocPosition.getUnknownPosition(), agv01.getCheLastKnownLocPos());
          }
        finally {
            endHibernate();
        }
         // The scheduler runs outside any session, after the unknown location has been checked in
         // a separate session.
         ISolveStatusEvent event = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);
         // The completion event is cast before success is asserted, so the control actions are
         // read even for a failed solve.
         IAgvSchedulerSolveCompletionEvent completionEvent = (IAgvSchedulerSolveCompletionEvent) event.getCompletionEvent();
         Collection<IAhtControlAction>  selectedControlActions = completionEvent.getControlActions();
         Assert.assertTrue(event.isSuccess());
        try {
            startHibernateAtYard1111();

            WorkAssignment wa = _allMoveList.get(1).getCarryWi().getWiItvWorkAssignment();
           // check the job is assigned to AGV02
            Che agv02 = Che.findCheByShortName("AGV02",ContextHelper.getThreadYard() ) ;
            Assert.assertEquals("Incorrect Agv assigned to do the job ", agv02, wa.getWorkassignmentChe());

            for(IAhtControlAction action : selectedControlActions){
                // Only the first control action found for AGV01 is checked; later AGV01 actions
                // are ignored.
                if(action.getWorker().getNameKey().equals("AGV01")){
                   // Assert that for agv with unknown last known position, idle job should be generated.
                   Assert.assertEquals("Incorrect job assigned to agv with unknown last known location position ", "ParkIdle", action.getControlActionType().getNameKey());
                   // only the first control action of AGV01 is checked
                   break;
                }
            }

        }finally {
            endHibernate();
        }
    }

    /**
     * Set up two load moves and bypass the first one.
     * Set the LKP of AGV01 to unknown and the LKP of AGV02 to a taxiway position far from the move.
     * Check that AGV01 is dispatched for the move and AGV02 gets a ParkIdle control action.
     */
    public void testAgvSchedulerWhenCheLKPUnknownAndAgvWithKnownLKPFarAway() throws BizViolation
    {
        // Set up data
        setUpDataForTwoLoadMoves("AGVVESSEL", 10, 10);

        Serializable ahtPoolGkey = null;
        IDriveTimeManager driveTimeManager = null;
        try {
            // Pick off the move so it doesn't show up for scheduling, and make sure AGV has LKP as unknown.
             startHibernateAtYard1111();

            // Yank the container off the first move.
            WorkInstruction wiSuspend = WorkInstruction.hydrate(_allMoveList.get(0).getCarryWi().getWiGkey());
            wiSuspend.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

            // Set the agv01 Che Last known location position to unknown.
            Che agv01 = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
            agv01.setCheLastKnownLocPos(LocPosition.getUnknownPosition());
            ahtPoolGkey = agv01.getChePool().getPoolGkey();

            //Set the lkp for agv02 as some taxiway position.
            Che agv02 = Che.findCheByShortName("AGV02", ContextHelper.getThreadYard());
            // AGV02 is given a known position at 01WS. This is the start key of the mocked drive
            // time below.
            LocPosition tzPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "01WS", null, EquipBasicLengthEnum.BASIC20, true);
            agv02.setCheLastKnownLocPos(tzPosition);

            // setting outer box = 200 sec and taxiway = 300 sec.
            MultiKeyMap driveTimes = new MultiKeyMap();
            driveTimes.put("01WS", _allMoveList.get(1).getOriginTzName(), 300D);
            // The assertions below expect AGV01, which has no known position, to win the move over
            // AGV02, whose known taxiway position is 300 s from the origin TZ. They rely on the
            // 200 s outer-box value staying below that 300 s taxiway time.
            driveTimeManager = new MockDriveTimeManager(200D, driveTimes);
        }
        finally {
            endHibernate();
        }

        // assert that Che last known location position is set to Unknown
        try {
            // Get AHT
            startHibernateAtYard1111();
            Che agv01 = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
            Assert.assertEquals("Che Last known location position is not set to unknown", LocPosition.getUnknownPosition(), agv01.getCheLastKnownLocPos());
        }
        finally {
            endHibernate();
        }

        OptimizationTestExtensionManager extManager = _optimizationTestExtensionManager;
        String problemTypeName = "AGV_SCHEDULER_ARGO";
        // Run scheduler
        Collection<IAhtControlAction> selectedControlActions = null;
        try {
            extManager.loadProblemDefinition(new File("extension/system/agv/advanced/AgvSchedulerAdvancedSolveStrategy.groovy"),
                    new File("extension/system/agv/advanced/AgvSchedulerAdvancedDataProvider.groovy"),
                    new File("extension/system/agv/advanced/AgvSchedulerAdvancedConfigProvider.groovy"),
                    problemTypeName,
                    IAgvSchedulerSolveCompletionEvent.class.getName(),
                    IAhtSchedulerSolveContext.class.getName());

            final AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
            configProvider.setUsePushRate(false);
            DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
            configProvider.setDriveTimeManager(driveTimeManager);
            // The override carries the mock drive time manager, so this solve uses the 200 s and
            // 300 s values set above.
            solveContext.setConfigProviderOverride(configProvider);
            solveContext.setChePoolGkey(ahtPoolGkey);

            // A null result from runCustomAgvScheduler becomes a NullPointerException here, which
            // the catch below turns into a failure.
            selectedControlActions = Preconditions.checkNotNull(runCustomAgvScheduler(problemTypeName, solveContext), "Exception during solve");
            Assert.assertTrue("AGV Scheduler returned empty results", !selectedControlActions.isEmpty());

        } catch (Exception exc) {
            Assert.fail();
        } finally {
            // The problem definition is deleted in finally, so a failed load or solve does not
            // leave AGV_SCHEDULER_ARGO registered for later tests.
            extManager.deleteProblemDefinition(problemTypeName);
        }
        try {
             startHibernateAtYard1111();
            _allMoveList.get(1).getCarryWi().getWiItvWorkAssignment();
            int countAgv01 = 0;
            int countAgv02 = 0;
            StringBuilder listControActions = new StringBuilder();
            for(IAhtControlAction action : selectedControlActions){
                String controlAction = action.getNameKey();
                // This must equal the full name key of AGV01's action for TEST0000002. Both counts
                // must be exactly 1, so a missing or a duplicated action fails the test.
                if ("AGV01.TEST0000002.DispatchIdleSingleWATERSIDEDirect".equals(controlAction)) {
                    countAgv01++;
                }
                // The action type has to match both Park and Idle, and the worker has to be AGV02.
                // Park or Idle actions of other workers are not counted.
                if(action.getControlActionType().isMatchingAll(Arrays.asList("Park", "Idle")) && "AGV02".equals(action.getWorker().getNameKey())){
                     countAgv02++;
                }
                listControActions.append(controlAction).append(",");
            }

            Assert.assertEquals("AGV01 should be dispatched for TEST0000002. The Control Actions generated " + listControActions, 1, countAgv01);
            Assert.assertEquals("AGV02 should be dispatched for ParkIdle. The Control Actions generated " + listControActions, 1, countAgv02);

        } finally {
            endHibernate();
        }
    }

}
