/*
 * Drives the AGV task handlers through a laden carry from a storage-block transfer point to a quay
 * crane. After each handler call it checks the work-assignment status, the work-instruction move
 * stage and the CHE job-step state, and which event-type records exist. Every scenario builds
 * fresh entities with createTestEntities and builds an input map keyed by the carry
 * work-assignment gkey. It then calls handlers in a chosen order through the base class's
 * assertHandlerRunsOk or assertHandlerThrowsBizViolation. After loading at the block,
 * assertLadenItvDispatched resets the assignment status to UNKNOWN, and the map is rebuilt from
 * the current carry gkey for the quay leg. Other scenarios skip steps, replay earlier handlers to
 * check they are rejected or ignored, abort mid-leg, or clear the work queue before unloading.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtQcToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvExitedOrigin;
import com.talbero.control.business.taskhandlers.agv.HandleAgvInitializeOrder;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtAsc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderSent;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToQcToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvUnloadedAtQc;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

/**
 * Scenarios share the _data fixture and the Hibernate session helpers of the base class, and each
 * scenario starts from the state that createTestEntities leaves.
 */
public class AgvToQcLadenTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {

  /**
   * Passes the test name straight to the base test case.
   */
  public AgvToQcLadenTaskHandlerSaTestSuite(final String inS) {
    super(inS);
  }

  @BeforeTest
  protected void setUp() throws Exception {

    // Base setup runs first so the base fixtures exist before logging is raised; LOGGER is a
    // static field set at class load, so it is already non-null here even though it is declared at
    // the end of the class.
    super.setUp();
    LOGGER.setLevel(Level.DEBUG);
  }

  @AfterTest
  protected void tearDown() throws Exception {
    // Only delegates to the base teardown; no state of this suite needs releasing.
    super.tearDown();
  }

  /**
   * Supplies the vessel-load job fixture as the suite's global data; yard and CHEs are initialized
   * before it is returned, and a BizViolation from either step reaches the caller.
   */
  protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {

    BaseSingleCntrMoveTestData data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    data.initYardAndChes();
    return data;
  }

  void createTestEntities() {

    try {
      // The first session clears leftover moves and history and builds units, so every scenario
      // starts without the history of an earlier one.
      startHibernateAtYard1111();
      activateInitializedGlobalData();
      _data.purgeMovesAndHistory();
      _data.initUnits();
      // The first session ends before the carry work instruction is dispatched, so the dispatch
      // runs in its own session after the purge and unit setup.
      endHibernate();
      startHibernateAtYard1111();
      _data.dispatchCarryWi();
    } catch (BizViolation bv) {
      // A business violation becomes a test failure tagged with this method name, not an exception
      // that escapes the test.
      failOnException("createTestEntities", bv);
    } finally {
      // Closes whichever session is open when the try block leaves, whether the second after a
      // normal run or the first if the purge or unit setup fails.
      endHibernate();
    }
  }

  //---------------------------------------------------------------------
  // Test that all the handlers run ok if there is no WorkAssignment
  // with a gkey of -1.

  public void testNonExistentWorkAssignment() {

    // A gkey of -1 matches no work assignment. The false flag is the same one used later on a
    // completed assignment, where the states stay unchanged.
    Map<String, Object> inMap = handlerInputMap(-1L);
    assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap, false);
    assertHandlerRunsOk(new HandleAgvOrderSent(), inMap, false);
    assertHandlerRunsOk(new HandleAgvTravelToQcToUnload(), inMap, false);
    assertHandlerRunsOk(new HandleAgvAtQcToUnload(), inMap, false);
    assertHandlerRunsOk(new HandleAgvUnloadedAtQc(), inMap, false);
  }

  //---------------------------------------------------------------------
  // Test the normal work order progression

  public void testAllTasksInOrder() {
    createTestEntities();
    // Baseline after setup: no assignment status yet, the instruction only planned and the
    // carrying CHE idle.
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    // The input map carries the carry work-assignment gkey; it stays valid only until the laden
    // dispatch further down.
    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

    // 1) Work assignment initialized
    assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
    // Initialize moves the assignment to SENDING but leaves the move stage and CHE state
    // untouched; neither event type is recorded yet.
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYCO", false);

    // 2) Order sent
    assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("TYCO", false);

    // 3) Travel to alternate storage block
    assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
    // The travel handler is the first to accept the order and change the CHE step, and it is the
    // point at which the TYCO event appears.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    assertEcEvent("TYCO", true);
    assertEcEvent("AYCO", false);

    // 3a) Exited origin
    assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    // Exiting the origin changes no status, only the unit's last known position, which must equal
    // the fixture origin.
    assertUfvLastKnownPos(_data.getOrigin());

    // 4) At alternate storage block.
    assertHandlerRunsOk(new HandleAgvAtAscToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "WSTP.01WS.1"));
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEcEvent("AYCO", true);
    assertEcEvent("TVDR", false);
    // Neither occupancy nor arrival history exists for the block transfer point yet; occupancy is
    // only seen after the CHE leaves for the quay.
    assertTransferTimeHistoryEvent("WSTP.01WS.1", TransferTimeHistoryTypeEnum.OCCUPANCY, false);
    assertTransferTimeHistoryEvent("WSTP.01WS.1", TransferTimeHistoryTypeEnum.ARRIVAL, false);
    // The container has to be placed on the AGV before the loaded handler runs, since that handler
    // completes the assignment and starts the carry stage.
    completeAscTransferContainerOnAgv();

    // 5) Loaded at alternate storage block.
    assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
    // Loading completes the first assignment and moves the instruction to CARRY_UNDERWAY, while
    // the CHE keeps its at-row step until the quay leg begins.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", false);
    assertEcEvent("TVDR",  false);
    assertLadenItvDispatched();
    // After the laden dispatch the assignment status reads UNKNOWN again, the state a fresh
    // assignment has, while stage and CHE step carry over.
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // =========================================================================

    // 6) Work assignment initialized
    inMap = handlerInputMap(_data.getCarryWaGkey());
    // The map was rebuilt just above from the current carry gkey; the old map belongs to the
    // completed first-leg assignment.
    assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEcEvent("TVDR", false);

    // 7) Order sent.
    assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEcEvent("TVDR", false);

    // 8) Travel to QC.
    assertHandlerRunsOk(new HandleAgvTravelToQcToUnload(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);
    // Travelling to the quay records the CHE's last known position as the origin transfer point,
    // and the unit as still at the block transfer point.
    assertCarryCheLastKnownPosIsTp(_data.getOriginTzName());
    assertUfvLastKnownEciPos("WSTP.01WS.1");
    assertEcEvent("TVDR", true);
    assertEcEvent("AVDR", false);
    // Leaving the block transfer point produces its occupancy history, but not yet a departure
    // record.
    assertTransferTimeHistoryEvent("WSTP.01WS.1", TransferTimeHistoryTypeEnum.OCCUPANCY, true);
    assertTransferTimeHistoryEvent("WSTP.01WS.1", TransferTimeHistoryTypeEnum.DEPARTURE, false);


    assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);
    // Exiting the origin moves the CHE's recorded position from the transfer point to the transfer
    // zone of the same origin, and the unit follows it.
    assertCarryCheLastKnownPosIsTz(_data.getOriginTzName());
    assertUfvLastKnownPos(_data.getOriginTzName());

    // 9) At quay.
    assertHandlerRunsOk(new HandleAgvAtQcToUnload(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "QCTP.QC101"));
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);
    assertUfvLastKnownEciPos("QCTP.QC101");
    assertEcEvent("AVDR", true);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", false);
    assertTransferTimeHistoryEvent("QCTP.QC101", TransferTimeHistoryTypeEnum.OCCUPANCY, false);
    assertTransferTimeHistoryEvent("QCTP.QC101", TransferTimeHistoryTypeEnum.ARRIVAL, false);

    // The crane lift is what moves the instruction to PUT_UNDERWAY; the assignment stays ACCEPTED
    // until the unloaded handler runs.
    qcLiftContainerOffAgv();
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);

    // 10) Unloaded at quay.
    assertHandlerRunsOk(new HandleAgvUnloadedAtQc(), inMap);
    // Unloading completes the second assignment and is the step that returns the CHE to IDLE, now
    // with the IDLE event recorded.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.IDLE);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", true);
    assertTransferTimeHistoryEvent("QCTP.QC101", TransferTimeHistoryTypeEnum.OCCUPANCY, true);
    assertTransferTimeHistoryEvent("QCTP.QC101", TransferTimeHistoryTypeEnum.DEPARTURE, false);
    // The last check is that the last quay-or-rail access time was recorded at the end of the quay
    // unload.
    assertPowLastQuayOrRailAccessTime();
  }

  //---------------------------------------------------------------------
  // Test skipping the order sent and arrival steps.

  public void testSkipOrderSentAndArrived() {
    createTestEntities();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    // Same start as the full run, but the order-sent and arrival handlers are never called.
    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

    // 1) Work assignment initialized
    assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYCO", false);

    // 2) Travel to alternate storage block
    assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    assertEcEvent("TYCO", true);
    assertEcEvent("AYCO", false);

    // 3) Loaded at alternate storage block.
    completeAscTransferContainerOnAgv();
    assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
    // Without the arrival handler the CHE keeps TOROWTOCOLLECTCNTR after loading instead of moving
    // to ATROWTOCOLLECTCNTR.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", false);
    assertEcEvent("TVDR",  false);

    assertLadenItvDispatched();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

    // =========================================================================

    // 4) Work assignment initialized
    inMap = handlerInputMap(_data.getCarryWaGkey());
    assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    assertEcEvent("TVDR", false);

    // 5) Travel to QC.
    assertHandlerRunsOk(new HandleAgvTravelToQcToUnload(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);
    assertEcEvent("TVDR", true);
    assertEcEvent("AVDR", false);

    // 6) Unloaded at quay.
    assertHandlerRunsOk(new HandleAgvUnloadedAtQc(), inMap);
    // With no crane lift the instruction stays at CARRY_UNDERWAY even though the assignment
    // completes and the CHE goes idle.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", true);
  }

  //---------------------------------------------------------------------
  // Test skipping all but the first and last current status.

  public void testSkipAllButInitAndComplete() {
    createTestEntities();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    // Only initialize and the completion handlers run; every travel and arrival step is skipped.
    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

    // 1) Work assignment initialized
    assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYCO", false);

    // 2) Loaded at alternate storage block.
    completeAscTransferContainerOnAgv();
    assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
    // The CHE step never left IDLE because no travel handler ran, and loading does not change it.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", false);
    assertEcEvent("TVDR",  false);

    assertLadenItvDispatched();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

    // =========================================================================

    // 3) Work assignment initialized
    inMap = handlerInputMap(_data.getCarryWaGkey());
    assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
    assertEcEvent("TVDR", false);

    // 4) Unloaded at quay.
    assertHandlerRunsOk(new HandleAgvUnloadedAtQc(), inMap);
    // Unlike the skip-order-sent case, unloading here leaves no IDLE event, although the CHE state
    // is IDLE both times; the travel step is the only difference.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", false);
  }

  //---------------------------------------------------------------------
  // Test that invalid backwards transitions produce a biz violation.

  public void testBackwardsTransitionsDisallowed() {
    createTestEntities();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    // Each rejected call below is followed by a state check proving the failed handler changed
    // nothing.
    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

    // 1) Work assignment initialized
    assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYCO", false);

    // 2) Order sent
    assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("TYCO", false);

    // 3) Travel to alternate storage block
    assertHandlerThrowsBizViolation(new HandleAgvInitializeOrder(), inMap);
    // Initialize is refused once the order is SENT, and the assignment, stage and CHE step all
    // remain as they were.
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    assertEcEvent("TYCO", true);
    assertEcEvent("AYCO", false);

    // 4) Order sent
    assertHandlerThrowsBizViolation(new HandleAgvInitializeOrder(), inMap);
    // After acceptance both initialize and order-sent are refused; the check after each refusal
    // repeats the accepted, travelling state.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

    assertHandlerThrowsBizViolation(new HandleAgvOrderSent(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

    assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    assertUfvLastKnownPos(_data.getOrigin());

    // Here the arrival handler gets the plain input map, without a transfer point name, and still
    // moves the CHE to ATROWTOCOLLECTCNTR.
    assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEcEvent("AYCO", true);
    assertEcEvent("TVDR", false);

    // =========================================================================

    // 5) Work assignment initialized
    assertHandlerThrowsBizViolation(new HandleAgvInitializeOrder(), inMap);
    // At the storage block the earlier handlers are still refused, while loading below proceeds
    // normally.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // 6) Order sent.
    assertHandlerThrowsBizViolation(new HandleAgvOrderSent(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // 7) Loaded at alternate storage block.
    completeAscTransferContainerOnAgv();
    assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", false);
    assertEcEvent("TVDR",  false);

    // 8) Work assignment initialized
    assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap, false);
    // Once the assignment is COMPLETED, earlier handlers run with the false flag and leave
    // assignment, stage and CHE step exactly as loading left them.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // 9) Order sent.
    assertHandlerRunsOk(new HandleAgvOrderSent(), inMap, false);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // 10) Travel to destination.
    assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap, false);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);


    assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap, false);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    assertLadenItvDispatched();
    // The map must be rebuilt after this dispatch because the quay leg starts a new assignment
    // with status UNKNOWN.
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    inMap = handlerInputMap(_data.getCarryWaGkey());

    // =========================================================================

    // 11) Work assignment initialized
    assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEcEvent("TVDR", false);

    // 12) Order sent.
    assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEcEvent("TVDR", false);

    // 13) Travel to quay.
    assertHandlerThrowsBizViolation(new HandleAgvInitializeOrder(), inMap);
    // The same ordering rules hold on the quay leg: initialize is refused after SENT.
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    assertHandlerRunsOk(new HandleAgvTravelToQcToUnload(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);
    assertEcEvent("TVDR", true);
    assertEcEvent("AVDR", false);

    // 14) Work assignment initialized
    assertHandlerThrowsBizViolation(new HandleAgvInitializeOrder(), inMap);
    // Once the quay travel is accepted, both initialize and order-sent are refused without
    // changing any state.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);

    // 15) Order sent
    assertHandlerThrowsBizViolation(new HandleAgvOrderSent(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);

    assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);

    // 16) At quay.
    assertHandlerRunsOk(new HandleAgvAtQcToUnload(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "QCTP.QC101"));
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);
    assertUfvLastKnownEciPos("QCTP.QC101");
    assertEcEvent("AVDR", true);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", false);

    // 17) Work assignment initialized
    assertHandlerThrowsBizViolation(new HandleAgvInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);
    // 18) Order sent.
    assertHandlerThrowsBizViolation(new HandleAgvOrderSent(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);
    // 19) Travel to destination.
    assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
    // The travel-to-block handler runs without error while the CHE is at the quay, but changes no
    // state.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);

    qcLiftContainerOffAgv();
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);
    // 20) Unloaded at quay.
    assertHandlerRunsOk(new HandleAgvUnloadedAtQc(), inMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.IDLE);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", true);

    // A second laden dispatch with the false flag after completion leaves the completed state and
    // the IDLE event in place.
    assertLadenItvDispatched(false);

    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.IDLE);
    assertEcEvent("IDLE", true);

    // =========================================================================

    // 21) Work assignment initialized
    assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap, false);
    // After the final completion, the earlier handlers run with the false flag and change nothing.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.IDLE);

    // 22) Order sent.
    assertHandlerRunsOk(new HandleAgvOrderSent(), inMap, false);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.IDLE);

    // 23) Travel to destination.
    assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap, false);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.IDLE);

    // 24) At alternate storage block.
    assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap, false);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.IDLE);
  }

  public void testAbortUnladenAgvWithDestinationUnreachable() {
    // Aborts while the AGV is still travelling to the block, before any container is loaded.
    runTestForAbortUnladenAgv("DESTINATION_UNREACHABLE");

    // An unladen abort leaves the instruction PLANNED with no suspend state and the CHE idle, and
    // records the ABUL event for the carrying CHE.
    assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
    assertEcEvent(_data.getCarryCheName(), "ABUL", true);

    // The instruction must no longer be dispatched to the AGV after this abort.
    assertWiItvUndispatched();
  }

  public void testAbortUnladenAgvWithExecutionFailed() {
    // Same unladen abort as above with a different abort code; the expected outcome is identical.
    runTestForAbortUnladenAgv("EXECUTION_FAILED");

    assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
    assertEcEvent(_data.getCarryCheName(), "ABUL", true);

    assertWiItvUndispatched();
  }

  /**
   * Runs the order only through acceptance of travel to the block, then invokes the abort
   * extension with the given code on the carry assignment.
   */
  private void runTestForAbortUnladenAgv(@NotNull String inAbortCode) {
    createTestEntities();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
    assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

    assertAbortTaskHandlerExtensionRunsOk(_data.getCarryWaGkey(), inAbortCode);
  }

  public void testAbortLadenAgvWaWithDestinationUnreachable() {
    // Aborts while laden, after the AGV has left the block on the quay leg.
    runTestForAbortLadenAgv("DESTINATION_UNREACHABLE");

    // Check system bypass for CARRY stage.
    assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
    assertEcEvent(_data.getCarryCheName(), "ABLA", true);

    // After a laden abort the carrying CHE must be in the auto-dispatch state.
    assertCarryCheAutoDispatchState(true);
  }

  public void testAbortLadenAgvWithExecutionFailed() {
    // Same laden abort with a different abort code; the expected outcome matches the other laden
    // case.
    runTestForAbortLadenAgv("EXECUTION_FAILED");

    // Check system bypass for CARRY stage.
    assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
    assertCarryCheAutoDispatchState(true);
    assertEcEvent(_data.getCarryCheName(), "ABLA", true);
  }

  /**
   * Runs the full first leg and the quay leg up to exiting the origin, then aborts with the given
   * code while the instruction is CARRY_UNDERWAY.
   */
  private void runTestForAbortLadenAgv(@NotNull String inAbortCode) {
    createTestEntities();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

    // 1) Work assignment initialized
    assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    // 2) Order sent
    assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    // 3) Travel to alternate storage block
    assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

    // 4) At alternate storage block
    assertHandlerRunsOk(new HandleAgvAtAscToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "WSTP.01WS.1"));
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // 5) Loaded at alternate storage block
    completeAscTransferContainerOnAgv();
    assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    assertLadenItvDispatched();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // =========================================================================

    // 6) Work assignment initialized
    inMap = handlerInputMap(_data.getCarryWaGkey());
    assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEcEvent("TVDR", false);

    // 7) Order sent
    assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEcEvent("TVDR", false);

    // 8) Travel to quay
    assertHandlerRunsOk(new HandleAgvTravelToQcToUnload(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);

    assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);


    // The abort is raised on the current carry assignment gkey, which belongs to the quay leg
    // after the rebuild above.
    assertAbortTaskHandlerExtensionRunsOk(_data.getCarryWaGkey(), inAbortCode);
  }

  public void testNoWqWhenAgvUnloadedAtQc() {

    createTestEntities();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    // Runs a shortened order to the point where the container is on the crane, then clears the
    // work queue before unloading.
    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

    // 1) Work assignment initialized
    assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    // 2) Travel to alternate storage block
    assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

    // 3) At alternate storage block.
    assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    completeAscTransferContainerOnAgv();

    // 4) Loaded at alternate storage block.
    assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    assertLadenItvDispatched();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // =========================================================================

    // 5) Travel to quay
    inMap = handlerInputMap(_data.getCarryWaGkey());
    // The quay leg skips initialize and order-sent; travel is accepted from the UNKNOWN status
    // left by the laden dispatch.
    assertHandlerRunsOk(new HandleAgvTravelToQcToUnload(), inMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);

    // 6) At quay.
    assertHandlerRunsOk(new HandleAgvAtQcToUnload(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "QCTP.QC101"));
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);

    qcLiftContainerOffAgv();
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);

    // Clear the work queue of the carry WI.
    startHibernateAtYard1111();
    // The work queue is cleared inside its own session so that the change is stored before the
    // unloaded handler reads the instruction.
    _data.getCarryWi().updateWiWorkQueue(null);
    endHibernate();

    // 7) Unloaded at quay.
    assertHandlerRunsOk(new HandleAgvUnloadedAtQc(), inMap);
    // With no work queue the unload still completes the assignment and idles the CHE, the same
    // states as the normal run.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.IDLE);
  }

  /**
   * Checks for an event recorded against a named CHE rather than the default one, passing null for
   * the remaining match criteria, and wraps the lookup in its own session.
   */
  protected void assertEcEvent(String inCheName, String inEcEventType, boolean inExists) {
    startHibernateAtYard1111();
    assertEcEvent(inCheName, inEcEventType, null, null, null, null, inExists);
    endHibernate();
  }

  /**
   * Debug level is set on this logger in setUp, so only this class's output is affected.
   */
  private static final Logger LOGGER = Logger.getLogger(AgvToQcLadenTaskHandlerSaTestSuite.class);

}
