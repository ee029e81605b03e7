/*
 * Integration tests check that the AGV scheduler parks ("prepositions") AGVs at the waterside
 * transfer zone of the ASC block serving upcoming vessel loads, or leaves them in place when that
 * zone is already covered. Each test loads load (and sometimes discharge) data from XML and purges
 * earlier moves and CHEs. It then rebuilds the ASC blocks, transfer zones and CHEs, and assigns
 * the loads' points of work to the first carrier AGV's pool. Estimated move times and AGV
 * positions are set inside separate sessions, each opened by startHibernateAtYard1111 and closed
 * by endHibernate. Drive times are emulated, the advanced scheduler runs, and results are read
 * back as pending ITV_REPOSITION work assignments and their drive instructions. assignAgvPool must
 * run before any scheduling step, because the pool key it stores is what getAhtPoolToSchedule
 * hands to the scheduler.
 */
package com.talbero.control.integration;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AgvZoneProvider;
import com.talbero.control.business.agv.TestAgvSchedulerSolveCompletionEvent;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.model.JobStepConfiguration;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.VesselDischargeTestDataProvider;
import com.talbero.control.data.VesselLoadTestDataProvider;
import com.talbero.control.esb.teams.emulation.TeamsDriveTimeEmulationHelperEnhanced;
import com.talbero.control.portal.optimization.agv.model.AgvControlAction;
import com.talbero.control.portal.optimization.agv.model.AgvInstructionType;
import com.talbero.control.portal.optimization.agv.model.AgvJobStep;
import com.talbero.control.portal.optimization.agv.model.AgvJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.AgvJobStepType;
import com.talbero.control.portal.optimization.agv.model.DBBackedAgvControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.IAgvControlAction;
import com.talbero.control.portal.optimization.agv.model.IAgvControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.IAgvInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAgvJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAgvMove;
import com.talbero.control.portal.optimization.agv.model.IAgvWorker;
import com.talbero.control.portal.optimization.agv.snapshot.AgvParkingMoveBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.AgvProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvParkingMoveBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.move.AgvControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvJobStepType;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.spatial.GraphField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.graph.GraphPath;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 *
 * NOTE:
 * 1. The following test method is disabled
 *      - testPrepositioningEvictedAgv
 */
public class SmartParkingIntegrationSaTestSuite extends SchedulerIntegrationTestCase {

  /**
   * Passes the test name to the superclass and raises both AGV logger categories to DEBUG for
   * every instance of the suite.
   */
  public SmartParkingIntegrationSaTestSuite(@NotNull String inS) {
    super(inS);

    LogUtils.setLogLevel("system.agv.basic", Level.DEBUG);
    LogUtils.setLogLevel("system.agv.advanced", Level.DEBUG);
  }

  @Override
  protected ICheckListItem[] getCheckListItemValues() {
    // Returns an empty array, so the suite registers no checklist items; every check is made
    // directly inside the test methods.
    return new ICheckListItem[0];
  }

  /**
   * Left empty, so incoming Mule messages are never evaluated against a checklist.
   */
  @Override
  protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
  }

  @Override
  protected List<Serializable> getAscBlocksToSchedule() {
    // Returns null rather than an empty list; this suite schedules only the AGV pool from
    // getAhtPoolToSchedule.
    return null;
  }

  /**
   * This stays null until assignAgvPool has run in the current test.
   */
  @Override
  protected Serializable getAhtPoolToSchedule() {
    return _agvPoolGkey;
  }

  /**
   * Always passes; it exercises only construction and setUp.
   */
  public void testDummy() {
    assertTrue(Boolean.TRUE);
  }

  // NOTE: This test demonstrates only AGV park functionality. (I.e. does not run the scheduler with these parkings.)
  public void testManualParkingMoveDispatch() throws BizViolation {
    changeModelForYard1111("404781");

    //Purge existing moves, history & init requisites
    List<BasicVesselLoadJobTestData> loadDataList = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD);

    // resetLoadMoveData opens and closes its own sessions, so it is called before this test opens
    // one.
    resetLoadMoveData(loadDataList); // Cleanup yard entities

    startHibernateAtYard1111();

    // Must run before getAhtPoolToSchedule is read below, because it is the call that stores the
    // pool key.
    assignAgvPool(loadDataList);
    endHibernate();

    //Inside yard scheduling work
    startHibernateAtYard1111();
    // Only the pool key is set on the snapshot, which is enough for the zone provider to register
    // the pool's zones and moves.
    AgvProblemSnapshot snapshot = new AgvProblemSnapshot();//No allocated AGVs
    snapshot.setAgvPoolKey(getAhtPoolToSchedule());
    AgvZoneProvider zoneProvider = new AgvZoneProvider();
    zoneProvider.provideAgvZones(snapshot);

    //Check Zones
    assertTrue("There should be 4 zones - 2 ASC zones & 2 QC zones; but found=" + zoneProvider.getRegisteredZones().size(), zoneProvider.getRegisteredZones().size() == 4);
    assertTrue("There should be 2 moves for 2 Load moves", zoneProvider.getRegisteredMoves().size() == 2);

    // A single parking type is requested, so the builder yields one move per matching zone; two
    // are expected, one per ASC zone of the two loads.
    Collection<IAgvInstructionType> parkingTypes = new ArrayList<IAgvInstructionType>(1);
    parkingTypes.add(new AgvInstructionType(IAgvInstructionType.PARKING_AT_WATERSIDE_ASC));

    IAgvParkingMoveBuilder parkingMoveBuilder = new AgvParkingMoveBuilder();
    Collection<IAgvMove> parkingMoves = parkingMoveBuilder.buildAgvParkingMoves(parkingTypes, zoneProvider.getRegisteredZones());
    assertEquals("No parking moves generated", 2, parkingMoves.size());

    // Add a new AGV
    IAgvWorker worker = AgvModelHelper.createAgvWorker(loadDataList.get(0).getCarryChe());

    // Prepare life events
    TestAgvSchedulerSolveCompletionEvent solveCompletionEvent = new TestAgvSchedulerSolveCompletionEvent();
    // Every parking move becomes one assigned Park action for the same worker, so with two moves
    // the single AGV receives two actions.
    List<IAgvControlAction> parkingControlActions = new ArrayList<IAgvControlAction>();
    for (IAgvMove move : parkingMoves) {
      parkingControlActions.add(buildParkingAction(worker, move));
    }
    solveCompletionEvent.setControlActions(parkingControlActions);

    // The hand-built completion event is dispatched directly; no solve produces these actions.
    AgvTestUtils.preDispatch(solveCompletionEvent);

    endHibernate();
    //Verify moves
    startHibernateAtYard1111();
    Che agv = loadDataList.get(0).getCarryChe();
    // Parking work is identified by the ITV_REPOSITION purpose, read in a fresh session after the
    // dispatch session has ended.
    List<WorkAssignment> waList = getControlFinder().findPendingWAsForChe(agv, WaMovePurposeEnum.ITV_REPOSITION);
    assertNotNull("No driving assignments found for AGV=" + agv.getCheShortName(), waList);
    assertEquals("There should be 2 driving assignments for 2 ASC parking zones", 2, waList.size());
    endHibernate();
  }

  // Both loads are to the same ASC.
  //TZ is not associated with a working group.
  public void testPrepositioningIdleAgvAtQc() throws BizViolation {
    // Returns early and passes whenever ECI is not initialized, so this test proves nothing in
    // that setup.
    if (!isEciInitialized()) {
      LOGGER.debug("skipping");
      return;
    }
    changeModelForYard1111("404782");

    BasicVesselLoadJobTestData data101 = VesselLoadTestDataProvider
            .getTestData(TEST_DATA_LOAD, "101");   // WiEMT = ORIGIN+2min
    BasicVesselLoadJobTestData data102 = VesselLoadTestDataProvider
            .getTestData(TEST_DATA_LOAD, "102");   // WiEMT = ORIGIN+30min

    // With the offsets below, load 101 is due 2 minutes after the current time and load 102 30
    // minutes after it.
    List<BasicVesselLoadJobTestData> loadDataList = Arrays.asList(data101, data102);

    // Reset yard and data
    resetLoadMoveData(loadDataList);

    layoutYard();
    // Sets every active path at data102's transfer-zone ingress to 500 m, so the zone serving the
    // later load looks farther away.
    makeTzFarther(data102); // Move destination to ASC02 farther from QC group 1
    startHibernateAtYard1111();
    assignAgvPool(loadDataList);
    // Estimated move times are relative to the wall clock at run time, not to any fixed time in
    // the test data.
    Calendar now = Calendar.getInstance();
    updateWiEmt(data101, ControlTestUtils.incrementByMinute(now.getTime(), 2));
    updateWiEmt(data102, ControlTestUtils.incrementByMinute(now.getTime(), 30));
    endHibernate();

    // Simulate both AGVs parked at QC02
    startHibernateAtYard1111();
    // Neither AGV starts at a transfer zone, so one of them is expected to be sent to park at
    // data102's zone.
    updateCheLastPos(data101.getCarryChe(), "QC02");
    updateCheLastPos(data102.getCarryChe(), "QC02");
    endHibernate();

    // Runs after positions are stored and before the solve, so drive times exist for each AGV and
    // transfer-zone pair of these loads.
    runTeamsDriveTimeEmulation(loadDataList);
    // Run advanced scheduler and assert parking moves
    ISolveStatusEvent solveStatusEvent = runAdvancedAgvScheduler();
    assertParkingControlAction(solveStatusEvent);
    // Passes if the first AGV, in list order, with pending reposition work is sent to data102's
    // transfer-zone block.
    assertParkingJob(loadDataList, data102.getOriginAscBlockTzName());
  }

  // Both loads are to the same ASC
  public void testPrepositioningSatisfiedByIdleAgvAtWsTz() throws BizViolation {
    if (!isEciInitialized()) {
      LOGGER.debug("skipping");
      return;
    }
    changeModelForYard1111("404783");

    BasicVesselLoadJobTestData data101 = VesselLoadTestDataProvider
            .getTestData(TEST_DATA_LOAD, "101");   // WiEMT = ORIGIN + 30 min
    BasicVesselLoadJobTestData data102 = VesselLoadTestDataProvider
            .getTestData(TEST_DATA_LOAD, "102");   // WiEMT = ORIGIN + 8 min

    List<BasicVesselLoadJobTestData> loadDataList = Arrays.asList(data101, data102);

    // Reset yard and data
    resetLoadMoveData(loadDataList);

    layoutYard();
    makeTzFarther(data102); // Move destination to ASC02 farther from QC group 1
    startHibernateAtYard1111();
    assignAgvPool(loadDataList);
    Calendar now = Calendar.getInstance();
    // Here the order is reversed: load 101 is due 30 minutes out and load 102 8 minutes out.
    updateWiEmt(data101, ControlTestUtils.incrementByMinute(now.getTime(), 30));
    updateWiEmt(data102, ControlTestUtils.incrementByMinute(now.getTime(), 8));
    endHibernate();

    // Simulate an AGV parked at ASC01 as Idle with higher WiEMT
    startHibernateAtYard1111();
    // data101's AGV starts at A001001 while data102's waits at QC02; only the first is checked
    // afterwards.
    updateCheLastPos(data101.getCarryChe(), "A001001");
    updateCheLastPos(data102.getCarryChe(), "QC02");
    endHibernate();

    runTeamsDriveTimeEmulation(loadDataList);
    // Run advanced scheduler and assert parking moves
    ISolveStatusEvent solveStatusEvent = runAdvancedAgvScheduler();
    assertParkingControlAction(solveStatusEvent);
    // Only data101's AGV is checked, and it must have no reposition work; data102's AGV may or may
    // not receive a parking job.
    assertNoParkingJobForChe(data101.getCarryCheGkey());
  }

  /**
   * An AGV delivering a discharge at the WS TZ satisfies prepositioning,
   * so the system must not try to send it for prepositioning.
   */
  public void testPrepositioningSatisfiedByAgvDeliveringAtWsTz() throws BizViolation {
    if (!isEciInitialized()) {
      LOGGER.debug("skipping");
      return;
    }
    changeModelForYard1111("404784");

    BasicVesselLoadJobTestData loadData101 = VesselLoadTestDataProvider
            .getTestData(TEST_DATA_LOAD, "101");   // WiEMT = ORIGIN + 8 min

    BasicVesselLoadJobTestData loadData102 = VesselLoadTestDataProvider
            .getTestData(TEST_DATA_LOAD, "102");   // WiEMT = ORIGIN + 30 min

    List<BasicVesselLoadJobTestData> loadDataList = Arrays.asList(loadData101, loadData102);
    // Reset yard and data

    resetLoadMoveData(loadDataList);

    // The discharge reuses load 102's CHEs with their roles turned round: its QC fetches, the same
    // AGV carries and its ASC puts.
    BasicVesselDschOnAgvJobTestData dischargeData201 = VesselDischargeTestDataProvider
            .getTestData(TEST_DATA_DISCH, "201");

    startHibernateAtYard1111();
    dischargeData201.setFetchCheGkey(loadData102.getPutCheGkey());   // QC
    dischargeData201.setCarryCheGkey(loadData102.getCarryCheGkey());    // AGV02
    dischargeData201.setPutCheGkey(loadData102.getFetchCheGkey());    // ASC
    // Units are created only after the three CHE keys are set, inside an open session.
    dischargeData201.initUnits();
    endHibernate();

    layoutYard();

    startHibernateAtYard1111();
    assignAgvPool(loadDataList);
    Calendar now = Calendar.getInstance();
    // Load 101 is due 8 minutes and load 102 30 minutes after the current time.
    updateWiEmt(loadData101, ControlTestUtils.incrementByMinute(now.getTime(), 8));
    updateWiEmt(loadData102, ControlTestUtils.incrementByMinute(now.getTime(), 30));
    endHibernate();

    // Simulate AGV01 at QC0011
    startHibernateAtYard1111();
    // Only AGV01's position is set by hand; AGV02's state comes from running the discharge job
    // below.
    updateCheLastPos(loadData101.getCarryChe(), "QC0011");
    endHibernate();

    // Simulate AGV02 delivering a discharged container to the WS TZ
    executeDischargeJob(dischargeData201);

    // Run advanced scheduler and assert parking moves
    ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(),
            getAhtPoolToSchedule());
    // This solve is started through ControlTestUtils directly and follows no
    // runTeamsDriveTimeEmulation call, yet it must still succeed with a Park action first.
    assertParkingControlAction(solveStatusEvent);
    // The AGV delivering the discharge is load 102's carrier, and it must hold no reposition work.
    assertNoParkingJobForChe(loadData102.getCarryCheGkey());
  }

  // One AGV has an unknown last position
  public void testPrepositioningAgvWithUnknownLastPosition() throws BizViolation {
    if (!isEciInitialized()) {
      LOGGER.debug("skipping");
      return;
    }
    changeModelForYard1111("404785");

    BasicVesselLoadJobTestData data101 = VesselLoadTestDataProvider
            .getTestData(TEST_DATA_LOAD, "101");   // WiEMT = ORIGIN + 8 min

    BasicVesselLoadJobTestData data102 = VesselLoadTestDataProvider
            .getTestData(TEST_DATA_LOAD, "102");   // WiEMT = ORIGIN + 30 min

    List<BasicVesselLoadJobTestData> loadDataList = Arrays.asList(data101, data102);
    // Reset yard and data

    resetLoadMoveData(loadDataList);

    layoutYard();
    makeTzFarther(data102); // Move destination to ASC02 farther from QC group 1
    startHibernateAtYard1111();
    assignAgvPool(loadDataList);
    Calendar now = Calendar.getInstance();
    updateWiEmt(data101, ControlTestUtils.incrementByMinute(now.getTime(), 8));
    updateWiEmt(data102, ControlTestUtils.incrementByMinute(now.getTime(), 30));
    endHibernate();

    // Simulate an AGV parked at QC0011 with lower WiEMT and an AGV with unknown position with higher WiEMT
    startHibernateAtYard1111();
    updateCheLastPos(data101.getCarryChe(), "QC0011");
    Che agv02 = data102.getCarryChe();
    // The unknown position is set directly rather than through updateCheLastPos, and is saved in
    // the same session.
    agv02.setCheLastKnownLocPos(LocPosition.getUnknownPosition());
    _hibernateApi.update(agv02);
    endHibernate();

    runTeamsDriveTimeEmulation(loadDataList);
    // Run advanced scheduler and assert parking moves
    ISolveStatusEvent solveStatusEvent = runAdvancedAgvScheduler();
    assertParkingControlAction(solveStatusEvent);
    // Parking is still expected at data102's transfer zone even though data102's AGV has no known
    // position.
    assertParkingJob(loadDataList, data102.getOriginAscBlockTzName());
  }

  /**
   * Parked Agv is evicted (due to solve)
   * System should park this Agv
   */
  public void doNotTestPrepositioningEvictedAgv() throws BizViolation {
    changeModelForYard1111("404786");

    BasicVesselLoadJobTestData loadData101 = VesselLoadTestDataProvider
            .getTestData(TEST_DATA_LOAD, "101");
    BasicVesselLoadJobTestData loadData102 = VesselLoadTestDataProvider
            .getTestData(TEST_DATA_LOAD, "102");
    List<BasicVesselLoadJobTestData> loadDataList = Arrays.asList(loadData101, loadData102);

    // Reset yard and data
    resetLoadMoveData(loadDataList);

    BasicVesselDschOnAgvJobTestData dischargeData201 = VesselDischargeTestDataProvider
            .getTestData(TEST_DATA_DISCH, "201");

    // Passing false to reset; the discharge CHEs are not copied from the load data here, unlike
    // the delivering-AGV test.
    initDischargeData(dischargeData201, false);

    startHibernateAtYard1111();
    assignAgvPool(loadDataList);
    Calendar now = Calendar.getInstance();
    // Load 101 is due 20 minutes and load 102 8 minutes after the current time.
    updateWiEmt(loadData101, ControlTestUtils.incrementByMinute(now.getTime(), 20));
    updateWiEmt(loadData102, ControlTestUtils.incrementByMinute(now.getTime(), 8));
    endHibernate();

    layoutYard();

    startHibernateAtYard1111();
    // Both AGVs start at C001001 and C002001, bin names used exactly as written.
    updateCheLastPos(loadData101.getCarryChe(), "C001001");
    updateCheLastPos(loadData102.getCarryChe(), "C002001");
    endHibernate();

    executeDischargeJob(dischargeData201);

    // Run advanced scheduler and assert parking moves
    ISolveStatusEvent solveStatusEvent = runAdvancedAgvScheduler();
    assertParkingControlAction(solveStatusEvent);
    assertParkingJob(loadDataList, loadData102.getOriginAscBlockTzName());
  }

  /////////////////   PRIVATE ASSERTION methods   /////////////////////

  // -------------------------------------------------------------------------
  // Asserts the first pending parking job found for the given AGVs is at the
  // given block.
  // -------------------------------------------------------------------------
  private void assertParkingJob(List<BasicVesselLoadJobTestData> inLoadDataList, String inParkedBlock)
          throws BizViolation {
    // Loads are scanned in list order and the scan stops at the first AGV whose pending reposition
    // list is neither null nor empty; only that list's first entry is checked. For AGVs [A, B], if
    // A has none and B has two, only B's first is examined.
    boolean parkingJobFound = false;
    startHibernateAtYard1111();

    for (BasicVesselLoadJobTestData loadData : inLoadDataList) {
      List<WorkAssignment> waList = getControlFinder().findPendingWAsForChe(loadData.getCarryChe(), WaMovePurposeEnum.ITV_REPOSITION);
      if ((waList != null) && !waList.isEmpty()) {
        parkingJobFound = true;
        DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(waList.get(0));
        assertNotNull(di);
        // The ancestor at level 2 of the drive instruction's bin is the one whose name must equal
        // inParkedBlock.
        AbstractBin parkedBlock = di.getDiPosition().getPosBin().findAncestorBinAtLevel(2L);
        assertNotNull(parkedBlock);
        assertTrue("AGV is not parked at expected zone, instead parked at=" + di.getDiPosition().getPosSlot(), inParkedBlock.equals(parkedBlock.getAbnName()));
        break;
      }
    }
    endHibernate();

    // Checked after the session is closed, so a run with no reposition work at all ends the
    // session before failing.
    assertTrue("No parking job generated", parkingJobFound);
  }

  /**
   * Checks one AGV by key rather than scanning loads, and fails when its pending reposition list
   * is empty.
   */
  private void assertPendingParkingJobForChe(Serializable inAgvGKey, String inParkedBlockCode) throws BizViolation {
    startHibernateAtYard1111();
    Che agv = Che.hydrate(inAgvGKey);
    List<WorkAssignment> waList = getControlFinder().findPendingWAsForChe(agv, WaMovePurposeEnum.ITV_REPOSITION);
    assertTrue("System should have generated a parking move for AGV=" + agv.getCheShortName(), !waList.isEmpty());
    DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(waList.get(0));
    assertNotNull(di);
    // Same level-2 ancestor comparison as assertParkingJob, applied to this AGV's first pending
    // assignment.
    AbstractBin parkedBlock = di.getDiPosition().getPosBin().findAncestorBinAtLevel(2L);
    assertNotNull(parkedBlock);
    assertTrue("AGV is not parked at expected zone, instead parked at=" + di.getDiPosition().getPosSlot(), inParkedBlockCode.equals(parkedBlock.getAbnName()));
    endHibernate();
  }

  private void assertNoParkingJobForChe(Serializable inAgvGKey) throws BizViolation {
    startHibernateAtYard1111();
    Che agv = Che.hydrate(inAgvGKey);
    List<WorkAssignment> waList = getControlFinder().findPendingWAsForChe(agv, WaMovePurposeEnum.ITV_REPOSITION);
    // Passes only when the pending reposition list for this AGV is empty.
    assertTrue("System should not try to move/park the AGV=" + agv.getCheShortName(), waList.isEmpty());
    endHibernate();
  }

  ////////////////  PRIVATE YARD SETUP methods

  private void assignTzaGroup(BasicVesselLoadJobTestData inLoadData, String inGroupName) {
    // Sets the group name on the first transfer-zone association of the load's origin transfer
    // zone; at least one association must exist.
    startHibernateAtYard1111();
    StackBlock tzBlock = StackBlock.findStackBlock(inLoadData.getOriginAscBlockTzName());
    List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(tzBlock.getAbnGkey());
    assertTrue(!tzaList.isEmpty());
    TransferZoneAssociation tza = tzaList.get(0);
    tza.setFieldValue(YardField.TZA_GROUP_NAME, inGroupName);
    _hibernateApi.update(tza);
    endHibernate();
  }

  /**
   * Steps run in a fixed order: dispatch the carry WI, start the QC move, finish the lift onto the
   * AGV via the platform, and mark the AGV as loaded. The CHE dispatcher then runs, and the AGV
   * arrives at the ASC with the assignment the dispatcher created.
   */
  private void executeDischargeJob(BasicVesselDschOnAgvJobTestData inDischargeData) throws BizViolation {
    startHibernateAtYard1111();

    WorkAssignment agvReceiveWa = inDischargeData.dispatchCarryWi();
    WorkAssignment fetchWa = inDischargeData.initiateQcMove();

    inDischargeData.completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);  // QC lifts cont from vsl
    inDischargeData.completeAgvLoadedAtQc(agvReceiveWa);                   // AGV docks with cont
    endHibernate();

    // Runs between the two sessions, after the QC and AGV steps have been ended, so it works from
    // their stored state.
    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());      // Get new work for AGV

    startHibernateAtYard1111();
    // The delivery assignment is looked up through the carry WI and must exist for the arrival
    // step below.
    WorkAssignment deliveryWa = getControlFinder().findActiveItvWorkAssignment(inDischargeData.getCarryWi());   // Fetch drvAgv
    assertNotNull(deliveryWa);

    inDischargeData.arriveAgvAtAscToUnload(deliveryWa);
    endHibernate();
  }

  private void layoutYard() throws BizViolation {
    startHibernateAtYard1111();
    // Uses the parallel-buffer layout; it runs inside a session of its own.
    ControlTestUtils.layoutYardWithParallelBuffers();
    endHibernate();
  }

  /**
   * Drive times are created in this order: for all AGVs and WIs of the pool, then for every AGV
   * against every transfer zone of the given loads (two loads give 2 x 2 = 4 pairs), then for all
   * waterside transfer zones and PBs. Finally the data provider cache is invalidated.
   */
  private void runTeamsDriveTimeEmulation(List<BasicVesselLoadJobTestData> inLoadDataList) {
    startHibernateAtYard1111();
    TeamsDriveTimeEmulationHelperEnhanced driveTimeEmulation = new TeamsDriveTimeEmulationHelperEnhanced();
    driveTimeEmulation.createDriveTimesForAllAgvsAndWis(getAhtPoolToSchedule());

    List<Che> agvs = new ArrayList<Che>();
    // Duplicates are kept, so when two loads share a transfer zone each AGV's drive times to it
    // are created twice.
    List<AbstractBin> transferZones = new ArrayList<AbstractBin>();
    for (BasicVesselLoadJobTestData loadData : inLoadDataList) {
      StackBlock tz = StackBlock.findStackBlock(loadData.getOriginAscBlockTzName());
      transferZones.add(tz);
      agvs.add(loadData.getCarryChe());
    }
    for (Che agv : agvs) {
      for (AbstractBin tz : transferZones) {
        driveTimeEmulation.createDriveTimesForAgvAndTz(agv, tz);
      }
    }
    driveTimeEmulation.createDriveTimesForAllWsTzsAndPbs();
    TeamsDriveTimeEmulationHelperEnhanced.invalidateDataProviderCache(true);
    endHibernate();
  }

  private void makeTzFarther(BasicVesselLoadJobTestData inLoadData) {
    startHibernateAtYard1111();
    IYardManager yardManager = (IYardManager) Roastery.getBean("yardManager");
    StackBlock tzBlock = StackBlock.findStackBlock(inLoadData.getOriginAscBlockTzName());
    // Looks up the ingress vertex of the load's origin transfer zone; if there is none, no path is
    // changed.
    GraphVertex ingressVtx = yardManager.getVertexForBin(tzBlock, true);
    if (ingressVtx != null) {
      Serializable[] pathKeys = GraphPath.getActivePathsLinkedToVertex(ingressVtx.getGrvGkey());
      for (Serializable key : pathKeys) {
        GraphPath path = (GraphPath) _hibernateApi.load(GraphPath.class, key);
        // Every active path linked to the vertex gets a direct distance of FARTHER_DISTANCE_M (500
        // m).
        path.setFieldValue(GraphField.GRE_DIRECT_DISTANCE_M, FARTHER_DISTANCE_M);
        _hibernateApi.update(path);
      }
    }
    endHibernate();
  }

  private void initDischargeData(BasicVesselDschOnAgvJobTestData inDischargeData, boolean inReset) throws BizViolation {
    startHibernateAtYard1111();
    // Flushing after the reset and after each structural step writes the pending changes, so the
    // later finds see them.
    inDischargeData.reset(inReset);
    _hibernateApi.flush();

    // Modify WS TZ block and add stacks and sections
    StackBlock wsTz = StackBlock.findStackBlock(inDischargeData.getDestinationAscBlockTzName());
    YardTestUtils.createOrUpdateSectionsAndStacks(wsTz, 1, 2, 1, 1,
            YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), true);
    _hibernateApi.flush();

    // Every ABM_STACK descendant of the waterside transfer zone has its cached bin name refreshed
    // after the stacks are created.
    List<AbstractBin> wsStacks = wsTz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
    for (AbstractBin stack : wsStacks) {
      stack.updateCachedBinName();
    }

    _hibernateApi.flush();
    // Modify allowed moves to Load/Discharge/Shifts
    YardTestUtils.createOrUpdateMoveKindsAllowed(wsTz, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad,
            WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove});
    endHibernate();
  }

  // -------------------------------------------------------------------------
  // Asserts that the action is parking.
  // -------------------------------------------------------------------------
  private void assertParkingControlAction(ISolveStatusEvent inSolveStatusEvent) {
    // The solve must succeed, and its completion event is cast to the AGV scheduler event to reach
    // the control actions.
    assertTrue(inSolveStatusEvent.isSuccess());
    Collection<IAgvControlAction> controlActions =
            ((IAgvSchedulerSolveCompletionEvent) inSolveStatusEvent.getCompletionEvent()).getControlActions();
    assertTrue(!controlActions.isEmpty());
    // Only the first action from the iterator is checked for a PARK command; later actions are
    // ignored.
    assertTrue(ControlCommandType.PARK.equals(controlActions.iterator().next().getControlCommandType()));
  }

  // -------------------------------------------------------------------------
  // Change AGV status to unavail
  // -------------------------------------------------------------------------
  private void makeCheUnavailable(Che inChe) {
    // The caller must already have a session open; this only updates the CHE's status.
    inChe.setCheStatusEnum(CheStatusEnum.UNAVAIL);
    _hibernateApi.update(inChe);
  }

  private void updateCheLastPos(Che inAgv, String inBinName) {
    // The position is a yard position in yard 1111 at the named bin, with null for the last
    // argument; the caller must hold an open session.
    LocPosition lastPos = LocPosition.createLocPosition(
            LocTypeEnum.YARD, getYrd1111().getYrdId(), getYrd1111().getYrdGkey(), inBinName, null);
    inAgv.setCheLastKnownLocPos(lastPos);
    _hibernateApi.update(inAgv);
  }

  // -------------------------------------------------------------------------
  // Assign the loads' POWs to the first CarryChe's pool.
  // -------------------------------------------------------------------------
  private Serializable assignAgvPool(List<BasicVesselLoadJobTestData> inLoadDataList) {
    // The pool is taken from the first load's carrier AGV, so an empty list throws an
    // IndexOutOfBoundsException here.
    ChePool agvPool = inLoadDataList.get(0).getCarryChe().getChePool();
    for (BasicVesselLoadJobTestData data : inLoadDataList) {
      // Uses the work-shift POW of the carry WI's work queue when a carry WI key is present,
      // otherwise the put CHE's own POW.
      PointOfWork pow = (data.getCarryWiGkey() != null)
                        ? data.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift()
                        : data.getPutChe().getChePointOfWork();
      pow.setPointofworkOwnerPool(agvPool);
      // Each chosen POW is owned by the AGV pool and set to dispatch mode A4.
      pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
    }
    // Stored so getAhtPoolToSchedule returns it when the scheduler runs.
    _agvPoolGkey = agvPool.getPrimaryKey();
    return _agvPoolGkey;
  }

  // -------------------------------------------------------------------------
  // Change the WiEMT.
  // -------------------------------------------------------------------------
  private void updateWiEmt(BasicVesselLoadJobTestData inLoadData, Date inEmt) {
    // The caller must hold an open session; only the carry WI's estimated move time is changed.
    WorkInstruction wi = inLoadData.getCarryWi();
    wi.setEstimatedMoveTime(inEmt);
    _hibernateApi.update(wi);
  }

  // -------------------------------------------------------------------------
  // Purges all moves.
  // -------------------------------------------------------------------------
  private void purgeMoveHistory() {
    // Purges moves and history, then all AGVs, then every ASC move, all within one session.
    startHibernateAtYard1111();
    purgeMovesAndHistory();
    ControlTestUtils.purgeAllAgvs();

    IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
    ascMoveManager.deleteMoves();
    endHibernate();
  }

  // -------------------------------------------------------------------------
  // Resets move/history and yard.
  // -------------------------------------------------------------------------
  private void resetLoadMoveData(List<BasicVesselLoadJobTestData> inLoadDataList) throws BizViolation {
    purgeMoveHistory();

    startHibernateAtYard1111();
    // For each load, initYardAndChes stores the fetch, carry and put CHE keys on the data before
    // initUnits runs.
    for (BasicVesselLoadJobTestData data : inLoadDataList) {
      initYardAndChes(data);
      data.initUnits();
    }
    // A "YARD" POW is found or created for the first load's carrier pool.
    ControlTestUtils.findOrCreatePow("YARD", inLoadDataList.get(0).getCarryChe().getChePool());
    endHibernate();
  }

  // -------------------------------------------------------------------------
  // Reset yard and CHEs.
  // -------------------------------------------------------------------------
  private void initYardAndChes(BasicVesselLoadJobTestData inLoadJobTestData) {
    // The three named CHEs are purged first, so each one below is created fresh and its new key is
    // stored on the load data.
    ControlTestUtils.purgeChes(inLoadJobTestData.getFetchCheName(), inLoadJobTestData.getCarryCheName(),
                               inLoadJobTestData.getPutCheName());
    Serializable fetchCheGkey =
            ControlTestUtils.initAscBlockAndChe(inLoadJobTestData.getOriginAscBlockName(),
                                                null, null, inLoadJobTestData.getFetchCheName()).getCheGkey();
    inLoadJobTestData.setFetchCheGkey(fetchCheGkey);

    Serializable carryCheGkey = ControlTestUtils.initAgvChe(inLoadJobTestData.getCarryCheName()).getCheGkey();
    inLoadJobTestData.setCarryCheGkey(carryCheGkey);

    // The QC is placed at the load's QC transfer-zone slot.
    Che qcChe = ControlTestUtils.initQcChe(inLoadJobTestData.getPutCheName(), inLoadJobTestData.getLocSlotQcTz());
    inLoadJobTestData.setPutCheGkey(qcChe.getCheGkey());
    // Flushed before initWsTz, which looks up the ASC block created above.
    _hibernateApi.flush();

    initWsTz(inLoadJobTestData);
  }

  // -------------------------------------------------------------------------
  // Set up the waterside TZ block of the origin ASC block.
  // -------------------------------------------------------------------------
  private void initWsTz(BasicVesselLoadJobTestData inLoadJobTestData) {

    // The origin ASC block must already exist; only its waterside transfer zone is found or
    // created here.
    StackBlock ascBlock = StackBlock.findStackBlock(inLoadJobTestData.getOriginAscBlockName());
    assertNotNull(ascBlock);

    StackBlock wsTz =
            YardTestUtils.findOrCreateStackBlock(inLoadJobTestData.getOriginAscBlockTzName(),
                                                 YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
    assertNotNull(wsTz);
    // Units referencing the transfer zone, and CHEs referencing either the block or the transfer
    // zone, are cleared before the zone is rebuilt.
    YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{wsTz.getAbnGkey()}));
    YardTestUtils.clearChesReferencingBins(Arrays.asList(new Serializable[]{ascBlock.getAbnGkey(),
            wsTz.getAbnGkey()}));

    YardTestUtils.createOrUpdateSectionsAndStacks(wsTz, 1, 8, 1, 2,
                                                  YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), true);
    // Fails unless the call above left at least one ABM_SECTION under the transfer zone.
    assertTrue(wsTz.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));

    // Associate with block
    TransferZoneAssociation association = YardTestUtils.findOrCreateTransferZoneAssociation(
            ascBlock,
            wsTz,
            TZBlockAssociationEnum.ROWHIGH,
            ascBlock.getAbnName());
    // The ROWHIGH association links the ASC block to its transfer zone and is named after the
    // block.
    assertNotNull(association);

    // Modify allowed moves to Load/Discharge/Shifts
    YardTestUtils.createOrUpdateMoveKindsAllowed(
            wsTz,
            new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove});

    // Stack statuses are purged and the changes flushed before setupRacks creates fresh ones.
    YardTestUtils.purgeStackStatusForBlock(wsTz);
    _hibernateApi.flush();

    setupRacks(wsTz.getAbnGkey());
  }

  private void setupRacks(Serializable inWsTzBlockGkey) {
    List<YardSection> tzSections = YardSection.findAllYardSectionsFromBlockGkey(inWsTzBlockGkey);
    // Every section of the transfer zone gets a rack status set to true on its stack at column
    // index 2, created if missing and saved.
    for (YardSection section : tzSections) {
      YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 2L);   // ROW 1 is TZ
      StackStatus binRackStatus = YardTestUtils.findOrCreateStackStatus(stack);
      StackStatusUtils.updateRackStatus(binRackStatus, true);
      binRackStatus.setStackstatusBin(stack);
      _hibernateApi.saveOrUpdate(binRackStatus);
    }
  }

  // -------------------------------------------------------------------------
  // Build parking action.
  // -------------------------------------------------------------------------
  private IAgvControlAction buildParkingAction(IAgvWorker inWorker, IAgvMove inParkingMove) {
    // Wraps the worker and move in a "Park" action backed by the AGV_REPOSITION job step model,
    // then marks it assigned.
    IAgvControlAction controlAction = new AgvControlAction(
            inWorker, inParkingMove, new AgvControlActionType("Park"), getParkingJobStepModel());
    controlAction.markAssigned();

    // Set active time
    setDefaultEstimates(controlAction);

    return controlAction;
  }

  private void setDefaultEstimates(IAgvControlAction inControlAction) {
    Calendar now = Calendar.getInstance();
    // Both estimates are keyed by the worker's key and the move's job id; IDLE runs from now to
    // now, and REPOSITIONING from now to now + 1 minute.
    AgvJobStep idleStep = new AgvJobStep(inControlAction.getWorker().getGkey(), inControlAction.getMove().getJobId(),
                                         new AgvJobStepType(CheJobStepStateEnum.IDLE.getName()));
    idleStep.setEstimates(now.getTime(), now.getTime());

    AgvJobStep reposStep = new AgvJobStep(inControlAction.getWorker().getGkey(), inControlAction.getMove().getJobId(),
                                          new AgvJobStepType(CheJobStepStateEnum.REPOSITIONING.getName()));
    reposStep.setEstimates(now.getTime(), ControlTestUtils.incrementByMinute(now.getTime(), 1));

    // Add JSES
    inControlAction.setJobStepEstimate(idleStep);
    // Estimates are set in the same order as the steps in getParkingJobStepModel: IDLE first, then
    // REPOSITIONING.
    inControlAction.setJobStepEstimate(reposStep);
  }

  ///////////////////  OTHER PRIVATE helper methods

  private IAgvJobStepModelContext getParkingJobStepModel() {
    // Steps are listed IDLE then REPOSITIONING, matching the estimates built in
    // setDefaultEstimates.
    List<IAgvJobStepType> parkingJobSteps = new ArrayList<IAgvJobStepType>();
    parkingJobSteps.add(new AgvJobStepType(CheJobStepStateEnum.IDLE.getName()));
    parkingJobSteps.add(new AgvJobStepType(CheJobStepStateEnum.REPOSITIONING.getName()));

    // The action predicate comes from the stored AGV_REPOSITION job step configuration for the
    // thread's user context, so such a configuration must exist.
    JobStepConfiguration parkingJsc = JobStepConfiguration.findJobStepConfigurationBy(
            ContextHelper.getThreadUserContext(), CheInstructionTypeEnum.AGV_REPOSITION);
    IAgvControlActionPredicate caPredicate = new DBBackedAgvControlActionPredicate(parkingJsc.getJscFilterPredicate());

    // The AGV_REPOSITION name is used for both leading arguments of the context.
    return new AgvJobStepModelContext(
            CheInstructionTypeEnum.AGV_REPOSITION.getName(),
            CheInstructionTypeEnum.AGV_REPOSITION.getName(),
            caPredicate,
            parkingJobSteps);
  }


  // ---------------------- MEMBERS -----------------

  @Override
  protected void setUp() throws Exception {
    // The superclass setup must finish before the system-provided problem solutions are loaded.
    super.setUp();
    // Don't remove this code, otherwise, Mule rules are not loaded into PRS
    ControlTestUtils.loadSystemProvidedProblemSolutions();
  }

  /**
   * Per-instance pool key, null until assignAgvPool stores one, and read by getAhtPoolToSchedule.
   */
  private Serializable _agvPoolGkey = null;
  /**
   * Distance in metres that makeTzFarther writes onto the active paths at a transfer zone's
   * ingress.
   */
  private static final Double FARTHER_DISTANCE_M = 500.0;

  /**
   * Classpath XML resources holding the load and discharge test data, read by their providers.
   */
  private static final String TEST_DATA_LOAD = "testdata/steadystate/VesselLoadTestDataForSmartParking.xml";
  private static final String TEST_DATA_DISCH = "testdata/steadystate/VesselDischTestDataForSmartParking.xml";

  /**
   * Used only for the messages logged when an ECI-dependent test skips.
   */
  private static Logger LOGGER = LogManager.getLogger(SmartParkingIntegrationSaTestSuite.class);

}
