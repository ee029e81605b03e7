package com.talbero.control.portal.optimization.agv.advanced;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.provider.TwinCntrMoveDataProvider;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import org.apache.log4j.Logger;

public class AgvAdvancedSchedulerSaTestSuite extends BaseMockEciControlTestCase {
  private Serializable _agvPoolGkey;
  /**
   * These fields are shared by the tests and reassigned by each test that loads xml data.
   */
  private List<BasicRailLoadJobTestData> _railLoadList = new ArrayList<BasicRailLoadJobTestData>();
  private List<BasicVesselDschOnAgvJobTestData> _dschList = new ArrayList<BasicVesselDschOnAgvJobTestData>();
  private List<? extends BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<BaseSingleCntrMoveTestData>();

  private static final Logger LOGGER = Logger.getLogger(AgvAdvancedSchedulerSaTestSuite.class);

  /**
   * Test will ensure that opportunistic cancel request is properly generated for twin moves and that the twin
   * work instructions are only redispatched to the new AGV once the original work assignment is rejected.
   */
  public void testOpportunisticCancelForTwins() throws BizViolation {
    changeModelForYard1111("667621");
    startHibernateAtYard1111();

    ControlTestUtils.purgeAllAhts();
    BasicVesselTwinLoadJobTestData twinLoadData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
    twinLoadData.reset();
    ControlTestUtils.layoutYardWithParallelBuffers();
    positionAgvAtPb(twinLoadData.getCarryChe());

    Serializable agvPoolGKey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoadData);

    // The scheduler and dispatcher always run between sessions, so setup is ended first and
    // results are re-read in a new session.
    endHibernate();

    ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);

    startHibernateAtYard1111();
    WorkAssignment originalWa =
        getControlFinder().findFirstPendingWorkAssignmentForChe(twinLoadData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
    assertNotNull(originalWa);
    // The entity is not reused across sessions; its key is kept and hydrated again after the
    // dispatcher runs.
    Serializable originalWaGKey = originalWa.getPrimaryKey();
    List<IJobStepModelInstruction> assignedInstructions =
        getControlFinder().findJobStepModelInstructionsForWorkAssignment(originalWa);
    // Both twin instructions must be on the one original WA.
    assertEquals("Twin moves are dispatched", 2, assignedInstructions.size());

    //Take the original AGV offline and position another AGV at the origin TZ
    twinLoadData.getCarryChe().setCheStatusEnum(CheStatusEnum.OFFLINEMAINTENANCE);
    Che agv667621 = ControlTestUtils.initAhtChe("AGV667621", CheKindEnum.AGV);
    Serializable agv2GKey = agv667621.getPrimaryKey();
    // The new AGV waits at the first twin's origin TZ so it is a candidate for the twins.
    AgvTestUtils.positionAhtAtTz(agv667621, twinLoadData.getOrigin1AscBlockTzName());
    endHibernate();

    ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);

    startHibernateAtYard1111();
    //Both work instructions queue for cancel and are NOT reassigned
    assertTrue("No pending opportunistic cancel request for twin move",
               ControlUtils.isN4InitiatedItvCancelInProgress(twinLoadData.getCarryWi1()));
    assertTrue("No pending opportunistic cancel request for twin move",
               ControlUtils.isN4InitiatedItvCancelInProgress(twinLoadData.getCarryWi2()));

    agv667621 = Che.hydrate(agv2GKey);
    WorkAssignment redispatchedWa =
        getControlFinder().findFirstPendingWorkAssignmentForChe(agv667621, WaMovePurposeEnum.ITV_RECEIVE);
    assertNotNull(redispatchedWa);

    //All Wi's that are pending cancel retain old intended CHE
    List<WorkInstruction> pendingWis = getControlFinder().findUnladenWisIntendedForADifferentItv(agv667621);
    // While the cancel is pending, both twin WIs stay intended for the original AGV, not the new
    // one.
    assertEquals("Twis WIs are NOT marked with new Agv as intended carry che.", 2, pendingWis.size());
    List<WorkInstruction> reassignedWis =
        getControlFinder().findWorkInstructionsForWorkAssignment(redispatchedWa);
    // The new AGV already has a pending WA, but it must stay empty until the original WA is
    // rejected.
    assertTrue("Twin work instructions shoult NOT be redispatched before the opportunistic " +
               "cancel request for the original WA is completed", reassignedWis.isEmpty());
    endHibernate();

    //Run the CHE dispatcher
    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

    startHibernateAtYard1111();
    originalWa = WorkAssignment.hydrate(originalWaGKey);
    assertEquals("Original work assignment is not rejected",
                 WaStatusEnum.REJECTED, originalWa.getWorkassignmentStatusEnum());
    // After the dispatcher run the WA is looked up as active, not pending.
    redispatchedWa = getControlFinder().findActiveWorkAssignmentForChe(agv667621, WaMovePurposeEnum.ITV_RECEIVE);
    assertNotNull(redispatchedWa);
    reassignedWis = getControlFinder().findWorkInstructionsForWorkAssignment(redispatchedWa);
    assertEquals("Twin work instructions are NOT redispatched", 2, reassignedWis.size());

    endHibernate();
  }

  /**
   * Twin tank load moves from different origin blocks are scheduled and dispatched.
   */
  public void testTwinTankLoadFromDiffOrigin() throws BizViolation {
    changeModelForYard1111("691613");
    String eqType20Tank = "20T0";
    startHibernateAtYard1111();

    ControlTestUtils.purgeAllAhts();
    // Load 2 tank moves
    Map<String, BasicVesselTwinLoadJobTestData> testDataMap = TwinCntrMoveDataProvider.getVesselTwinLoadTestData(
        "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMovesFromDifferentBlocks.xml");
    BasicVesselTwinLoadJobTestData twinLoadJobTestData = testDataMap.get("102");
    twinLoadJobTestData.reset();
    // The twins come from different blocks, so racks are set up at both origin TZs.
    ControlTestUtils.setupRacks(twinLoadJobTestData.getOrigin1AscBlockTzName());
    ControlTestUtils.setupRacks(twinLoadJobTestData.getOrigin2AscBlockTzName());
    // Update Eq Type to tank
    twinLoadJobTestData.getUfv1().getUfvUnit().getPrimaryEq().upgradeEqType(eqType20Tank, DataSourceEnum.USER_DBA);
    twinLoadJobTestData.getUfv2().getUfvUnit().getPrimaryEq().upgradeEqType(eqType20Tank, DataSourceEnum.USER_DBA);

    ControlTestUtils.layoutYardWithBollards();
    Serializable ahtPoolGKey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoadJobTestData);
    endHibernate();

    ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGKey);

    startHibernateAtYard1111();
    WorkAssignment receiveWa = twinLoadJobTestData.getCarryWi1().getWiItvWorkAssignment();
    // Either twin WI may hold the receive WA, so the second is tried when the first has none.
    receiveWa = receiveWa == null ? twinLoadJobTestData.getCarryWi2().getWiItvWorkAssignment() : receiveWa;
    assertNotNull("Twin tank load moves NOT scheduled", receiveWa);
    Serializable waGKey = receiveWa.getPrimaryKey();
    endHibernate();

    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
    startHibernateAtYard1111();
    receiveWa = WorkAssignment.hydrate(waGKey);
    // Status UNKNOWN or SENDING counts as dispatched; any other status fails.
    assertTrue("Work assignment is NOT dispatched", receiveWa.getWorkassignmentStatusEnum().equals(WaStatusEnum.UNKNOWN) ||
                                                    receiveWa.getWorkassignmentStatusEnum().equals(WaStatusEnum.SENDING));
    endHibernate();
  }

  /**
   * A vessel load move is scheduled for a pool that also holds a rail discharge move.
   */
  public void testSchedulerWithUnsupportedMoveKind() throws BizViolation {
    changeModelForYard1111("718391");
    startHibernateAtYard1111();
    BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    loadData.reset();
    BasicRailDschJobTestData railDischData = BasicRailDschJobTestData.getDefaultData();
    // The rail discharge gets its own carry AGV so it does not share a carry CHE with the load
    // move.
    railDischData.setCarryCheName("AGV09"); //Use a different carry AGV for the rail discharge
    railDischData.reset(false);
    Serializable ahtPoolGKey = AgvTestUtils.assignItvPoolForPow(loadData, railDischData);

    ControlTestUtils.layoutYardWithBollards();

    // The lower order puts the load ahead of the rail discharge in the work queues.
    loadData.getCarryWi().getWiWorkQueue().updateWqOrder(1.0);
    railDischData.getCarryWi().getWiWorkQueue().updateWqOrder(2.0);
    endHibernate();

    ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGKey);
    startHibernateAtYard1111();
    assertNotNull("Load move not scheduled", loadData.getCarryWi().getWiItvWorkAssignment());

    endHibernate();
  }

  /**
   * Test for TRANSFER_TYPE_CONFLICT validation on AGV dispatch.
   *
   * (1)Twin receive WA's are scheduled
   * (2)Preferred transfer type for Ufv is set to direct transfer
   * (3)The dispatcher cancels the pre-dispatched receive WA's and the twin is decked to a rack.
   * (4)assert that twins are scheduled again with the rack transfer type.
   */
  public void testTransferTypeConflictValidationForAgvDispatch() throws BizViolation {
    changeModelForYard1111("737581");
    startHibernateAtYard1111();

    ControlTestUtils.purgeAllAhts();
    BasicVesselTwinLoadJobTestData loadData = BasicVesselTwinLoadJobTestData.getTwinLoadDataFromDiffBlocks();
    loadData.reset();
    loadData.updateDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
    ControlTestUtils.setupRacks(loadData.getOrigin1AscBlockTzName());
    // FULL lift status keeps the carry AGV able to take twin moves.
    loadData.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(loadData);
    ControlTestUtils.layoutYardWithParallelBuffers();

    DriveTimeTestUtils.placeAgvInPosition(loadData.getCarryChe(), DriveTimeTestUtils.getFirstParallelBufferBin().getAbnName());

    endHibernate();

    ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);

    //Assert twin is pre-dispatched
    startHibernateAtYard1111();
    WorkAssignment receiveWa = loadData.getCarryWi1().getWiItvWorkAssignment();
    assertNotNull("Twin not pre-dispatched", receiveWa);
    // Only the key outlives the session; the WA is hydrated again after the dispatcher run.
    Serializable receiveWaGkey = receiveWa.getWorkassignmentGkey();

    //Modify preferred transfer type to be incompatible to Agv
    loadData.getUfv1().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);

    endHibernate();

    //Park a dummy AGV on the first non-rack TZ stack and block the other non-rack stacks
    startHibernateAtYard1111();
    StackBlock tzBlock = StackBlock.findStackBlock(loadData.getOrigin1AscBlockTzName());
    List<YardStack> tpStacks = YardStack.findYardStacksOwnedByBlock(tzBlock.getAbnGkey());
    boolean dummyAgvParked = false;
    Che dummyAgv = ControlTestUtils.initAgvChe("73758");
    // Auto dispatch is suspended so the dummy AGV gets no work and stays parked on its stack.
    dummyAgv.setCheSuspendAutoDispatch(true);
    // Only the first non-rack stack gets the dummy AGV and every later non-rack stack is
    // temp-blocked, so no free non-rack stack is left and the decker has to send the twin to a
    // rack.
    for (YardStack stack : tpStacks) {
      if (!stack.isRack()) {
        if (!dummyAgvParked) {
          DriveTimeTestUtils.placeAgvInPosition(dummyAgv, stack.getAbnName());
          dummyAgvParked = true;
        }  else {
          StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), stack, "testTransferTypeConflictValidationForAgvDispatch");
        }
      }
    }

    endHibernate();

    //At first run, twin WA's get cancelled due to transfer type conflict
    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

    startHibernateAtYard1111();

    receiveWa = WorkAssignment.hydrate(receiveWaGkey);
    assertEquals("Twin receive WA is not cancelled", WaStatusEnum.REJECTED, receiveWa.getWorkassignmentStatusEnum());

    //Assert the transfer WI decks the twin to a rack
    WorkInstruction transferWi = loadData.getCarryWi1().getPreviousWorkInstruction();
    assertNotNull("Asc transfer Wi is null", transferWi);
    assertTrue("Twin is not decked to Rack", transferWi.getWiToPosition().isRack());

    endHibernate();

    //At second run, twins are successfully re-scheduled
    ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);

    startHibernateAtYard1111();
    receiveWa = loadData.getCarryWi1().getWiItvWorkAssignment();
    assertNotNull("Twin not pre-dispatched after cancelled due to transfer type conflict DV FAIL", receiveWa);
    assertEquals("Twin not pre-dispatched after cancelled due to transfer type conflict DV FAIL",
                 WaStatusEnum.PENDING_DISPATCH, receiveWa.getWorkassignmentStatusEnum());

    //assert that preferred transfer type is changed
    assertEquals("Preferred transfer type is now adapted to Rack as recommended by TZ decker due to DI congestion",
                 YardStowRqmntEnum.TRANSFER_RACK, loadData.getUfv1().getUfvYardStowageType());

    endHibernate();
  }

  /**
   * Twins pre-dispatched to an AGV that goes unavailable are re-scheduled to another AGV and then dispatched.
   */
  public void testRedispatchTwinScheduledForWorkerInLimbo() throws BizViolation {
    changeModelForYard1111("743241");
    startHibernateAtYard1111();

    ControlTestUtils.purgeAllAhts();
    BasicVesselTwinLoadJobTestData twinLoadData =
        BasicVesselTwinLoadJobTestData.getTwinLoadDataFromDiffBlocks();
    twinLoadData.reset();

    // Intended CHEs are cleared so the later asserts prove the scheduler set them.
    twinLoadData.getCarryWi1().updateIntendedChe(null);
    twinLoadData.getCarryWi2().updateIntendedChe(null);
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoadData);
    ControlTestUtils.layoutYardWithParallelBuffers();

    endHibernate();

    //1st run scheduler twins are pre-dispatched to the carry AGV
    ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);

    startHibernateAtYard1111();
    Che agv = twinLoadData.getCarryChe();
    assertNotNull("Twin load not pre-dispatched", twinLoadData.getCarryWaFromWi());

    assertEquals("Intended che not updated for 1st twin", agv, twinLoadData.getCarryWi1().getWiIntendedChe());
    assertEquals("Intended che not updated for 2nd twin", agv, twinLoadData.getCarryWi2().getWiIntendedChe());
    // With the first carry AGV unavailable, the second run must move both twins to the new AGV at
    // the second origin TZ.
    agv.setCheStatusEnum(CheStatusEnum.UNAVAIL);
    Che myAgv = ControlTestUtils.initAgvChe("743241");
    Serializable myAgvGkey = myAgv.getCheGkey();
    AgvTestUtils.positionAhtAtTz(myAgv, twinLoadData.getOrigin2AscBlockTzName());
    endHibernate();

    //The carry AGV goes unavailable. run scheduler 2nd time
    ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);

    startHibernateAtYard1111();
    agv = twinLoadData.getCarryChe();
    // The original AGV is set back to WORKING before dispatch, so dispatch must still go through
    // with the twins now intended for the new AGV.
    agv.setCheStatusEnum(CheStatusEnum.WORKING);

    myAgv = Che.hydrate(myAgvGkey);
    assertEquals("Intended che not updated for 1st twin", myAgv, twinLoadData.getCarryWi1().getWiIntendedChe());
    assertEquals("Intended che not updated for 2nd twin", myAgv, twinLoadData.getCarryWi2().getWiIntendedChe());

    endHibernate();

    //Dispatch is triggered by running the CHE dispatcher, with the original AGV set back to working
    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
    startHibernateAtYard1111();

    //Expect that twin is dispatched
    assertTrue("Twin move must be dispatched successfully",
               WaStatusEnum.PENDING_DISPATCH != twinLoadData.getCarryWaFromWi().getWorkassignmentStatusEnum());
    endHibernate();
  }

  /**
   * XRay move - Rail Load.
   * @throws InterruptedException
   * @throws ExecutionException
   * @throws TimeoutException
   */
  public void testAgvSchedulerRailLoadXRayMove() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
    changeModelForYard1111("45002B");
    startHibernateAtYard1111();
    // The finally block ends the session even when the x-ray block assert fails.
    try {
      final StackBlock xray = ControlTestUtils.initXrayBlock();
      assertNotNull(xray);
    } finally {
      endHibernate();
    }
    ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getRailLoadDataProvider(
        "testdata/integration/single/RailLoadWithXrayTestData.xml");
    _allMoveList = testdataProvider.getAllMoveList();

    _railLoadList = testdataProvider.getRailLoadMoveList();

    startHibernateAtYard1111();

    try {
      ChePool pool = _railLoadList.get(0).getCarryChe().getChePool();
      assertNotNull(pool);
      _agvPoolGkey = pool.getPoolGkey();
      assignAgvPoolToPow(pool);
      // Plan the rail load unit to the XRay block
      final WorkInstruction xrayWi = ControlTestUtils.planUnitYardMove(_railLoadList.get(0).getUyv(), "XR0022.1");
      // The move kind is set so the x-ray yard move is scheduled as a rail load.
      xrayWi.updateWiMoveKind(WiMoveKindEnum.RailLoad);
    } finally {
      endHibernate();
    }

    ISolveStatusEvent solveStatusEvent = null;
    // A scheduler exception is only logged; the test then fails on the null event below instead.
    try {
      solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
    } catch (Exception e) {
      LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
    }

    assertNotNull(solveStatusEvent);

    final Collection<IAhtControlAction> controlActions =
        ((IAgvSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent()).getControlActions();
    assertTrue("The size of control actions returned from solve completion event is not 1",
               controlActions.size() == 1);

    // Index 0 exists because the size was asserted to be 1 above.
    final AhtControlAction controlAction = (AhtControlAction)((ArrayList)controlActions).get(0); //get first action

    assertNotNull("AhtControlAction should be not null", controlAction);

    // Verify control action based on rail load WI.
    assertTrue("Control Action destination should be a XRay position.",
               controlAction.getDestinationWaypoint().getNameKey().
                   startsWith("XR"));
  }

  /**
   * Vessel discharge AHT move from the platform, using xml test data. All control actions must have a
   * WATERSIDE transfer zone type at their destination.
   */
  public void testCreateAhtMoveForCtrInPlatformWithXml() throws
                                                         InterruptedException,
                                                         ExecutionException,
                                                         TimeoutException, BizViolation {

    // The pool name is set before the xml data is loaded.
    ControlTestUtils.setAhtPoolName("AGVDSCHVESSEL");

    ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselDischargeDataProvider(
        "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove.xml");
    _dschList = testdataProvider.getVesselDischargeMoveList();
    _allMoveList = testdataProvider.getAllMoveList();

    startHibernateAtYard1111();
    ChePool pool = _dschList.get(0).getCarryChe().getChePool();
    assertNotNull(pool);
    _agvPoolGkey = pool.getPoolGkey();

    assignAgvPoolToPow(_dschList.get(0).getCarryChe().getChePool());
    endHibernate();

    startHibernateAtYard1111();
    final String destinationAscBlockName = _dschList.get(0).getDestinationAscBlockName();
    StackBlock blockBin = YardTestUtils.findStackBlock(destinationAscBlockName);
    // Only blocks whose name does not start with "M" get waterside move kinds enabled.
    if (!blockBin.getAbnName().startsWith("M")) {
      setWatersideTransferZoneMoveKindsAllowed(blockBin);
    }
    endHibernate();

    final Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData();

    Iterator<IAhtControlAction> itr = controlActions.iterator();

    // An empty action collection passes this loop without any check.
    while (itr.hasNext()) {
      //verify transfer type at its destination
      assertTrue("TransferZoneType is other than WATERSIDE...",
          ZoneLocationGroupType.WATERSIDE.equals(itr.next().getTransferZoneTypeAtDestination()));
    }

  }



}
