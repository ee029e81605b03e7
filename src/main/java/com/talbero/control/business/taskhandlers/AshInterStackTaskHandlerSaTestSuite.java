/*
 * Drives the ASH task handlers for one carry work assignment through their event sequence, on a
 * yard built from TlsInterblockJobTestData. After each step it checks the work assignment status,
 * the work instruction move stage and the CHE job step state, and whether given EC events exist.
 * Most tests first build fresh entities through createTestEntities or
 * createTestEntitiesForWsTpToWsTpMoves, which purge old moves and dispatch the carry work
 * instruction. Every handler input map then reuses the gkey held in the shared _data. Persistence
 * work sits between startHibernateAtYard1111 and endHibernate pairs, and helpers that read
 * entities open and close their own session, so they are called while no session is open.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlConfig;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.taskhandlers.ash.HandleAshAtAscToLoad;
import com.talbero.control.business.taskhandlers.ash.HandleAshAtAscToUnload;
import com.talbero.control.business.taskhandlers.ash.HandleAshContainerGrounded;
import com.talbero.control.business.taskhandlers.ash.HandleAshContainerLifted;
import com.talbero.control.business.taskhandlers.ash.HandleAshInitializeOrder;
import com.talbero.control.business.taskhandlers.ash.HandleAshLoadedAtAsc;
import com.talbero.control.business.taskhandlers.ash.HandleAshOrderProgressUpdated;
import com.talbero.control.business.taskhandlers.ash.HandleAshOrderSent;
import com.talbero.control.business.taskhandlers.ash.HandleAshTravelToAscToLoad;
import com.talbero.control.business.taskhandlers.ash.HandleAshTravelToAscToUnload;
import com.talbero.control.business.taskhandlers.ash.HandleAshUnloadedAtAsc;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

@SuppressWarnings({"unchecked"})
public class AshInterStackTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {

  // Passes the test name straight to the base case; the constructor sets no state of its own.
  public AshInterStackTaskHandlerSaTestSuite(String inS) {
    super(inS);
  }

  // Base setup runs first, then the Yard 1111 model is switched to YARD_MODEL_CODE and this
  // class's logger is raised to DEBUG, so every test starts on that model.
  @Override
  @BeforeTest
  protected void setUp() throws Exception {
    super.setUp();
    changeModelForYard1111(YARD_MODEL_CODE);
    LOGGER.setLevel(Level.DEBUG);
  }

  // Only delegates to the base teardown; no suite state needs undoing here.
  @Override
  @AfterTest
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  // Supplies the shared scenario data, with yard and CHEs initialised before it is returned; the
  // rest of the suite reads it through _data.
  @Override
  protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
    BaseSingleCntrMoveTestData data;
    data = TlsInterblockJobTestData.getTestData();
    data.initYardAndChes();
    return data;
  }

  // Builds the standard scenario: activate the global data, force the queue-next-order setting on,
  // purge prior moves and history, create units, then dispatch the carry work instruction. The
  // session is ended and a new one opened between unit creation and dispatch, so the dispatch runs
  // in a different session from the one that created the units.
  private void createTestEntities() {
    try {
      startHibernateAtYard1111();
      activateInitializedGlobalData();

      // Enforce queue-next-order setting
      setSetting(ControlConfig.CONTROL_ASH_QUEUE_NEXT_ORDER, true);

      // Purging first lets tests such as testRejectAshInOrder call this method several times in a
      // row and still start each time from UNKNOWN, PLANNED and IDLE.
      _data.purgeMovesAndHistory();
      _data.initUnits();

      endHibernate();
      startHibernateAtYard1111();

      _data.dispatchCarryWi();

    } catch (BizViolation bv) {
      failOnException("createTestEntities", bv);

    } finally {
      // The finally closes whichever session is open at that point, including the second one
      // opened for dispatch, even when setup fails.
      endHibernate();
    }
  }

  // Variant used only by runLadenAshAbort: the same steps, but origin and destination are
  // overridden to two rack positions before the units are created, and
  // CONTROL_ASH_QUEUE_NEXT_ORDER is not set here.
  private void createTestEntitiesForWsTpToWsTpMoves() {
    try {
      startHibernateAtYard1111();
      activateInitializedGlobalData();

      _data.purgeMovesAndHistory();
      _data.setOrigin("W09A01.A");
      _data.setOriginParts(new PositionParts(new String[]{"W09", "A", "01", "A"}));
      _data.setDestination("W10A01.A");
      _data.setDestinationParts(new PositionParts(new String[]{"W10", "A", "01", "A"}));
      // The ECS form joins the same parts with dots after the WSRACK prefix. Each position is
      // given in three forms, and a change to one of them needs matching changes to the other two.
      _data.setOriginPositionEcsFormat("WSRACK.W09.A.01.A");
      _data.setDestinationPositionEcsFormat("WSRACK.W10.A.01.A");
      _data.initUnits();

      endHibernate();
      // Stack status for both ECS positions is cleared while no session is open: after the session
      // that created the units ends and before the dispatch session starts.
      clearStackStatusForEciPos(_data.getOriginPositionEcsFormat());
      clearStackStatusForEciPos(_data.getDestinationPositionEcsFormat());
      startHibernateAtYard1111();

      _data.dispatchCarryWi();

    } catch (BizViolation bv) {
      failOnException("createTestEntities", bv);

    } finally {
      endHibernate();
    }
  }

  //=======================================================================================================================
  // Test cases

  /**
   * Create test conditions and expect no exceptions for each of the handlers executed with invalid input.
   */
  public void testNonExistentWorkAssignment() {
    // No setup runs in this test, so -1 is used as a gkey that matches no work assignment. Each
    // handler is run with the false flag, and the Javadoc expects none of them to throw.
    Map<String, Object> inMap = handlerInputMap(-1L);

    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap, false);
    assertHandlerRunsOk(new HandleAshOrderSent(), inMap, false);
    assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap, false);
    assertHandlerRunsOk(new HandleAshAtAscToLoad(), inMap, false);
    assertHandlerRunsOk(new HandleAshLoadedAtAsc(), inMap, false);

    // The second group repeats initialise and order-sent, this time followed by the unload-side
    // handlers, so both halves of a laden move are tried against the missing assignment.
    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap, false);
    assertHandlerRunsOk(new HandleAshOrderSent(), inMap, false);
    assertHandlerRunsOk(new HandleAshTravelToAscToUnload(), inMap, false);
    assertHandlerRunsOk(new HandleAshAtAscToUnload(), inMap, false);
    assertHandlerRunsOk(new HandleAshContainerGrounded(), inMap, false);
    assertHandlerRunsOk(new HandleAshUnloadedAtAsc(), inMap, false);
  }


  // Full path through both halves. The load half goes SENDING, SENT, ACCEPTED, PENDING_COMPLETION,
  // COMPLETED. After the laden ITV dispatch the status reads UNKNOWN, and the unload half repeats
  // the cycle until the move stage is COMPLETE.
  public void testAllTasksInOrder() {

    createTestEntities();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

    // Runs before the first handler, as in the other load-path tests; the first state check comes
    // only after HandleAshInitializeOrder.
    completeAscTransferContainerOnAgv();

    // Run through the regular sequence of events associated with laden movement.
    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    // The boolean tells whether the event is expected to exist. Right after initialisation,
    // neither IDLE nor TYCO exists.
    assertEcEvent("IDLE", false);
    assertEcEvent("TYCO", false);

    assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("TYCO", false);

    // Travelling to the ASC to load moves the status to ACCEPTED and the CHE to
    // TOROWTOCOLLECTCNTR. This is the first point where TYCO exists.
    assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap);  // ACCEPTED
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    assertEcEvent("TYCO", true);
    assertEcEvent("AYCO", false);

    // The at-ASC event map carries the work assignment gkey and a null position, unlike the later
    // unload events, which pass a position or unit id.
    assertHandlerRunsOk(new HandleAshAtAscToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), null));
    assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEcEvent("AYCO", false);
    assertEcEvent("TYDR", false);

    assertHandlerRunsOk(new HandleAshLoadedAtAsc(), inMap);
    // LoadedAtAsc completes the load order while the move stage stays CARRY_UNDERWAY, because the
    // container is still on board for the unload half.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYDR", false);
    // After the laden ITV dispatch, only the work assignment status changes, back to UNKNOWN; the
    // move stage and the CHE step carry over into the unload half.
    assertLadenItvDispatched();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // For unloading
    inMap = handlerInputMap(_data.getCarryWaGkey());

    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEcEvent("TYDR", false);

    assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEcEvent("TYDR", false);

    assertHandlerRunsOk(new HandleAshTravelToAscToUnload(), inMap);  //ACCEPTED
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
    assertEcEvent("TYDR", true);
    assertEcEvent("AYDR", false);

    // The five-argument form puts the unit id in the fourth slot; the position and the other slots
    // are null.
    assertHandlerRunsOk(new HandleAshAtAscToUnload(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), null, null, _data.getUnitId(), null));
    // Arriving to unload moves the stage to CARRY_COMPLETE and the CHE back to IDLE, while the
    // status waits at PENDING_COMPLETION until HandleAshUnloadedAtAsc runs.
    assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
    assertEcEvent("AYDR", false);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", true);

    // The grounded event carries the ITV position at the destination TZ in ECS format, taken from
    // a fresh getTestData call. AYDR first appears after this step.
    assertHandlerRunsOk(new HandleAshContainerGrounded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), TlsInterblockJobTestData.getTestData().getItvPositionAtDestTzEcsFormat(), null, _data.getUnitId(), null));
    assertEcEvent("AYDR", true);

    assertHandlerRunsOk(new HandleAshUnloadedAtAsc(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), TlsInterblockJobTestData.getTestData().getItvPositionAtDestTzEcsFormat(), null, _data.getUnitId(), null));
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", true);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

  }

  // A shorter path. The load half skips order-sent and at-ASC, going from travel straight to
  // loaded, so the CHE step stays TOROWTOCOLLECTCNTR. The unload half skips order-sent and
  // at-ASC-to-unload, and ends with the CHE still at TOROWTODROPCNTR and no IDLE event.
  public void testLadenDischargeAfterContainerLifted() {

    createTestEntities();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

    completeAscTransferContainerOnAgv();

    // Run through the regular sequence of events associated with laden movement.
    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYCO", false);

    // Travel is taken straight from SENDING, and the status still reaches ACCEPTED; the event map
    // carries the origin TZ position from _tlsInterblockJobTestData.
    assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _tlsInterblockJobTestData.getOriginTzPosition()));  // ACCEPTED
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    assertEcEvent("TYCO", true);
    assertEcEvent("AYCO", false);

    assertHandlerRunsOk(new HandleAshLoadedAtAsc(), inMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYDR", false);
    assertLadenItvDispatched();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

    // For unloading
    inMap = handlerInputMap(_data.getCarryWaGkey());

    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    assertEcEvent("TYDR", false);

    assertHandlerRunsOk(new HandleAshTravelToAscToUnload(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _tlsInterblockJobTestData.getDestination()));
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
    assertEcEvent("TYDR", true);
    assertEcEvent("AYDR", false);

    // The unit is grounded at the plain destination, not at the ITV position used in
    // testAllTasksInOrder.
    assertHandlerRunsOk(new HandleAshContainerGrounded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), TlsInterblockJobTestData.getTestData().getDestination(), null, _data.getUnitId(), null));

    // The unload completes with the plain input map; the grounded event before it has already
    // supplied the position and unit id.
    assertHandlerRunsOk(new HandleAshUnloadedAtAsc(), inMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.TOROWTODROPCNTR);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", false);
  }


  // Follow-on order path. Loaded is taken straight from SENDING, so the CHE stays IDLE throughout.
  // IDLE is expected absent at the end, whereas in testAllTasksInOrder it first appears right
  // after HandleAshAtAscToUnload, a step this test never runs.
  public void testFollowOnAshOrder() {

    createTestEntities();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

    completeAscTransferContainerOnAgv();

    // Run through the regular sequence of events associated with laden movement.
    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYCO", false);

    assertHandlerRunsOk(new HandleAshLoadedAtAsc(), inMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYDR", false);
    assertLadenItvDispatched();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

    // For unloading
    inMap = handlerInputMap(_data.getCarryWaGkey());

    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
    assertEcEvent("TYDR", false);

    assertHandlerRunsOk(new HandleAshContainerGrounded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), TlsInterblockJobTestData.getTestData().getDestination(), null, _data.getUnitId(), null));

    assertHandlerRunsOk(new HandleAshUnloadedAtAsc(), inMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", false);
  }

  // An abort with DESTINATION_UNREACHABLE leaves the status at PENDING_DISPATCH, while the
  // INVALID_TIER case below ends at UNKNOWN. In both cases ABLA exists and IDLE does not.
  public void testFollowOnAshOrderAbortOnManufacturedMoves() {
    runLadenAshAbort("DESTINATION_UNREACHABLE");
    assertWaWiCheStates(
            WaStatusEnum.PENDING_DISPATCH,
            WiMoveStageEnum.CARRY_UNDERWAY,
            CheJobStepStateEnum.IDLE);
    assertEcEvent("ABLA", true);
    assertEcEvent("IDLE", false);
  }

  public void testInvalidTierLadenAbort() {
    runLadenAshAbort("INVALID_TIER");
    assertWaWiCheStates(
            WaStatusEnum.UNKNOWN,
            WiMoveStageEnum.CARRY_UNDERWAY,
            CheJobStepStateEnum.IDLE);
    assertEcEvent("ABLA", true);
    assertEcEvent("IDLE", false);

    // The carry work instruction and its destination bin are read inside their own session, which
    // is closed after the check. The check expects the bin not to be blocked after an INVALID_TIER
    // abort.
    startHibernateAtYard1111();
    WorkInstruction workInstruction = _data.getCarryWi();
    assertBinBlocked(workInstruction.getWiToPosition().getPosBin(), false);
    endHibernate();
  }

  // Shared body for the two abort tests. It uses the rack-position setup and takes the load half
  // straight from SENDING to COMPLETED, then dispatches the ITV and initialises the unload order
  // to SENDING. It then aborts with the given problem code and leaves the final state checks to
  // the caller. Unlike the other load paths, it never calls completeAscTransferContainerOnAgv.
  private void runLadenAshAbort(@NotNull String inAbortCode){
    createTestEntitiesForWsTpToWsTpMoves();

    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());


    // Run through the regular sequence of events associated with laden movement.
    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYCO", false);

    assertHandlerRunsOk(new HandleAshLoadedAtAsc(), inMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYDR", false);
    assertLadenItvDispatched();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

    // For unloading
    inMap = handlerInputMap(_data.getCarryWaGkey());

    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
    assertEcEvent("TYDR", false);

    // The event field map is built and the thread user context is read inside the session opened
    // here, and the session is closed right after the abort runs.
    startHibernateAtYard1111();
    Map<MetafieldId, Serializable> eventFieldMap = new HashMap<MetafieldId, Serializable>();
    eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, _data.getCarryWaGkey());
    // The outcome depends on this code. In this suite, DESTINATION_UNREACHABLE ends
    // PENDING_DISPATCH, INVALID_TIER ends UNKNOWN, and COULD_NOT_PICK or CHE_RESTRICTION_ERROR end
    // ABORTED.
    eventFieldMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, inAbortCode);
    // The abort handler is run by extension name through ControlTestUtils, with a map built from
    // the thread user context, not as a handler instance.
    ControlTestUtils.assertTaskHandlerExtensionRunsOk(ContextHelper.getThreadUserContext(), "HandleAshOrderAborted", BaseTaskHandlerTestCase.handlerInputMap(ContextHelper.getThreadUserContext(), eventFieldMap));
    endHibernate();
  }

  // This is the only load path that runs HandleAshContainerLifted, which is where AYCO and ASWP
  // first appear. The unload half starts with travel straight from UNKNOWN, with no initialise or
  // order-sent step, and still reaches ACCEPTED.
  public void testSingleAshDriveOrder() {
    // tests complete laden move

    createTestEntities();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

    completeAscTransferContainerOnAgv();

    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYCO", false);

    assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("TYCO", false);

    assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap);  // ACCEPTED
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    assertEcEvent("TYCO", true);
    assertEcEvent("AYCO", false);

    assertHandlerRunsOk(new HandleAshAtAscToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _tlsInterblockJobTestData.getOriginTzPosition()));
    assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEcEvent("AYCO", false);
    assertEcEvent("TYDR", false);

    // The lift event reuses the origin TZ position, the same as the preceding at-ASC event.
    assertHandlerRunsOk(new HandleAshContainerLifted(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _tlsInterblockJobTestData.getOriginTzPosition()));
    assertEcEvent("AYCO", true);
    assertEcEvent("ASWP", true);

    // Queued up in-motion event
    assertHandlerRunsOk(new HandleAshLoadedAtAsc(), inMap);
    // LoadedAtAsc after the lift completes the order and leaves the CHE at ATROWTOCOLLECTCNTR, the
    // step set by the at-ASC event.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYDR", false);
    assertLadenItvDispatched();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    inMap = handlerInputMap(_data.getCarryWaGkey());

    //Unloading
    assertHandlerRunsOk(new HandleAshTravelToAscToUnload(), inMap); //ACCEPTED
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
    assertEcEvent("TYDR", true);
    assertEcEvent("AYDR", false);

    assertHandlerRunsOk(new HandleAshAtAscToUnload(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), null));
    assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
    assertEcEvent("AYDR", false);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", true);

    assertHandlerRunsOk(new HandleAshContainerGrounded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), TlsInterblockJobTestData.getTestData().getDestination(), null, _data.getUnitId(), null));
    assertEcEvent("AYDR", true);

    // The unload completes with the destination TZ position, where the grounded event before it
    // used the plain destination.
    assertHandlerRunsOk(new HandleAshUnloadedAtAsc(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), TlsInterblockJobTestData.getTestData().getDestinationTzPosition()));
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
    assertEcEvent("AYDR", true);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", true);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
  }

  // Runs the main path, but each time the order is live (SENT, ACCEPTED or PENDING_COMPLETION) it
  // first tries handlers for earlier steps. Those must throw BizViolation, and the following state
  // check with the unchanged triple shows they wrote nothing. Once the order is COMPLETED, the
  // same earlier handlers run with the false flag and still leave every state as it was.
  public void testBackwardsTransitionsDisallowed() {

    createTestEntities();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

    completeAscTransferContainerOnAgv();

    // Run through the regular sequence of events associated with laden movement.
    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYCO", false);

    assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("TYCO", false);

    // The state triple after each expected throw equals the one before it, so a handler that
    // partly applied its change before throwing would fail the test.
    assertHandlerThrowsBizViolation(new HandleAshInitializeOrder(), inMap);  // no attempt to backtrack
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap);  // ACCEPTED
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    assertEcEvent("TYCO", true);
    assertEcEvent("AYCO", false);

    assertHandlerThrowsBizViolation(new HandleAshInitializeOrder(), inMap);  // no attempt to backtrack
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

    assertHandlerThrowsBizViolation(new HandleAshOrderSent(), inMap);  // rewrite order accepted to sent?? not sure if it should fail but does
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

    assertHandlerRunsOk(new HandleAshAtAscToLoad(), inMap);
    assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEcEvent("AYCO", false);
    assertEcEvent("TYDR", false);

    assertHandlerThrowsBizViolation(new HandleAshInitializeOrder(), inMap);  // no attempt to backtrack
    assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    assertHandlerThrowsBizViolation(new HandleAshOrderSent(), inMap);  // pending -> new sent??
    assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

// Queued up in-motion event waiting till now to go through
    assertHandlerRunsOk(new HandleAshContainerLifted(), inMap);
    assertHandlerRunsOk(new HandleAshLoadedAtAsc(), inMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYDR", false);

    // Some rewrite attempts
    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap, false);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    assertHandlerRunsOk(new HandleAshOrderSent(), inMap, false);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap, false);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    assertHandlerRunsOk(new HandleAshAtAscToLoad(), inMap, false);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // For unloading
    assertLadenItvDispatched();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    inMap = handlerInputMap(_data.getCarryWaGkey());

    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEcEvent("TYDR", false);

    assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertEcEvent("TYDR", false);

    assertHandlerThrowsBizViolation(new HandleAshInitializeOrder(), inMap);  // no attempt to backtrack
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);


    assertHandlerRunsOk(new HandleAshTravelToAscToUnload(), inMap);  // ACCEPTED
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
    assertEcEvent("TYDR", true);
    assertEcEvent("AYDR", false);

    assertHandlerThrowsBizViolation(new HandleAshInitializeOrder(), inMap);  // no attempt to backtrack
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

    assertHandlerThrowsBizViolation(new HandleAshOrderSent(), inMap);  // rewrite order??
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);


    assertHandlerRunsOk(new HandleAshAtAscToUnload(), inMap);
    assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
    assertEcEvent("AYDR", false);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", true);

    // Some rewriting attempts
    assertHandlerThrowsBizViolation(new HandleAshInitializeOrder(), inMap);  // no attempt to backtrack
    assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);

    assertHandlerThrowsBizViolation(new HandleAshOrderSent(), inMap);  // pending -> actually new??
    assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);

    // Even a load-side handler is refused while the unload order is PENDING_COMPLETION.
    assertHandlerThrowsBizViolation(new HandleAshTravelToAscToLoad(), inMap);  // can't move back
    assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);

    assertHandlerRunsOk(new HandleAshContainerGrounded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), TlsInterblockJobTestData.getTestData().getDestination(), null, _data.getUnitId(), null));  // In-flight AYDR
    assertEcEvent("AYDR", true);
    assertHandlerRunsOk(new HandleAshUnloadedAtAsc(), inMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", true);
    // Here the dispatch assertion runs with false once the move is COMPLETE; the states that
    // follow stay COMPLETED, COMPLETE and IDLE, unlike the load half, where the status went back
    // to UNKNOWN.
    assertLadenItvDispatched(false);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
    assertEcEvent("IDLE", true);

    // Some rewrite attempts

    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap, false);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

    assertHandlerRunsOk(new HandleAshOrderSent(), inMap, false);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

    assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap, false);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

    assertHandlerRunsOk(new HandleAshAtAscToLoad(), inMap, false);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
  }

  // The reject runs on a freshly dispatched assignment before any ASH handler; verifyReject
  // chooses the expected move stage from whether the CHE is laden.
  public void testRejectAshSimple() {
    // Only looking at the simple base case: reject immediately after creating order
    createTestEntities();
    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
    // The reject handler is run by extension name, unlike the instance-based handlers elsewhere in
    // the suite.
    assertTaskHandlerExtensionRunsOk("HandleAshOrderRejected", inMap);
    verifyReject();

  }

  // Aborts with COULD_NOT_PICK right after the at-ASC-to-load event. The result is ABORTED, with
  // the work instruction still PLANNED, its suspend state SYSTEM_BYPASS, and the CHE back to IDLE.
  public void testCannotLiftContainer() {

    createTestEntities();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

    completeAscTransferContainerOnAgv();

    // Run through the regular sequence of events associated with laden movement.
    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYCO", false);

    // At-ASC is taken straight from SENDING, with no order-sent or travel step, and its states are
    // not checked before the abort.
    assertHandlerRunsOk(new HandleAshAtAscToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _tlsInterblockJobTestData.getOriginTzPosition()));

    // Can't lift container, abort work instruction
    startHibernateAtYard1111();
    Map<MetafieldId, Serializable> eventFieldMap = new HashMap<MetafieldId, Serializable>();
    eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, _data.getCarryWaGkey());
    eventFieldMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "COULD_NOT_PICK");

    ControlTestUtils.assertTaskHandlerExtensionRunsOk(ContextHelper.getThreadUserContext(), "HandleAshOrderAborted", BaseTaskHandlerTestCase.handlerInputMap(ContextHelper.getThreadUserContext(), eventFieldMap));
    endHibernate();
    assertWaWiCheStates(
            WaStatusEnum.ABORTED,
            WiMoveStageEnum.PLANNED,
            WiSuspendStateEnum.SYSTEM_BYPASS,
            CheJobStepStateEnum.IDLE
    );
  }


  // Same abort point as testCannotLiftContainer, after the at-ASC-to-load event, but with
  // CHE_RESTRICTION_ERROR. The work instruction is suspended with SYSTEM_BYPASS, and the CHE keeps
  // auto dispatch.
  public void testCheRestrictionErrorUnladen() {
    createTestEntities();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

    completeAscTransferContainerOnAgv();

    // Run through the regular sequence of events associated with laden movement.
    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYCO", false);

    assertHandlerRunsOk(new HandleAshAtAscToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _tlsInterblockJobTestData.getOriginTzPosition()));

    // CHE restriction error, abort work instruction
    startHibernateAtYard1111();
    Map<MetafieldId, Serializable> eventFieldMap = new HashMap<MetafieldId, Serializable>();
    eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, _data.getCarryWaGkey());
    eventFieldMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "CHE_RESTRICTION_ERROR");

    ControlTestUtils.assertTaskHandlerExtensionRunsOk(ContextHelper.getThreadUserContext(), "HandleAshOrderAborted", BaseTaskHandlerTestCase.handlerInputMap(ContextHelper.getThreadUserContext(), eventFieldMap));
    endHibernate();
    assertWaWiCheStates(
            WaStatusEnum.ABORTED, 
            WiMoveStageEnum.PLANNED, 
            WiSuspendStateEnum.SYSTEM_BYPASS,
            CheJobStepStateEnum.IDLE
    );

    // Assert that the ASH CHE was not put on Auto Dispatch Suspension state
    startHibernateAtYard1111();
    // The carry CHE is read again in a new session, after the abort's session has ended.
    Che ashChe = _data.getCarryChe();
    assertFalse(ashChe.getCheSuspendAutoDispatch());
    endHibernate();
  }
  
  // The same problem code as the test above, but the abort comes right after initialisation, with
  // no at-ASC event. The outcome differs: the work instruction suspend state is NONE, the CHE is
  // put on auto-dispatch suspension, and a CHE-unavailable service event is recorded.
  public void testCheRestrictionErrorLaden() {
    createTestEntities();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

    completeAscTransferContainerOnAgv();

    // Run through the regular sequence of events associated with laden movement.
    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYCO", false);

    // CHE restriction error, abort work instruction
    startHibernateAtYard1111();
    Map<MetafieldId, Serializable> eventFieldMap = new HashMap<MetafieldId, Serializable>();
    eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, _data.getCarryWaGkey());
    eventFieldMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "CHE_RESTRICTION_ERROR");

    ControlTestUtils.assertTaskHandlerExtensionRunsOk(ContextHelper.getThreadUserContext(), "HandleAshOrderAborted", BaseTaskHandlerTestCase.handlerInputMap(ContextHelper.getThreadUserContext(), eventFieldMap));
    endHibernate();
    assertWaWiCheStates(
            WaStatusEnum.ABORTED,
            WiMoveStageEnum.PLANNED,
            WiSuspendStateEnum.NONE,
            CheJobStepStateEnum.IDLE
    );

    // Assert that the ASH CHE was put on Auto Dispatch Suspension state
    startHibernateAtYard1111();
    Che ashChe = _data.getCarryChe();
    assertTrue(ashChe.getCheSuspendAutoDispatch());
    endHibernate();
    // The service event is looked up by the carry work assignment gkey, with null in the last
    // argument.
    assertServiceEventExists(EventEnum.CHE_ERROR_CHE_IS_UNAVAILABLE, _data.getCarryWaGkey(), null);
  }

  // Six fresh scenarios, each rejected after one more handler than the one before. The first four
  // end as verifyReject expects. A reject after LoadedAtAsc leaves the completed load states
  // unchanged. The last one rejects a new unload order after the ITV dispatch.
  public void testRejectAshInOrder() {
    createTestEntities();
    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertTaskHandlerExtensionRunsOk("HandleAshOrderRejected", inMap);
    verifyReject();

    // Each call to createTestEntities purges and rebuilds the move, so every block starts again
    // from PLANNED with a new carry gkey read from _data.
    createTestEntities();
    inMap = handlerInputMap(_data.getCarryWaGkey());
    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
    assertTaskHandlerExtensionRunsOk("HandleAshOrderRejected", inMap);
    verifyReject();

    createTestEntities();
    inMap = handlerInputMap(_data.getCarryWaGkey());
    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
    assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap);
    assertTaskHandlerExtensionRunsOk("HandleAshOrderRejected", inMap);
    verifyReject();

    createTestEntities();
    inMap = handlerInputMap(_data.getCarryWaGkey());
    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
    assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap);
    assertHandlerRunsOk(new HandleAshAtAscToLoad(), inMap);
    assertTaskHandlerExtensionRunsOk("HandleAshOrderRejected", inMap);
    verifyReject();

    createTestEntities();
    inMap = handlerInputMap(_data.getCarryWaGkey());
    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
    assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap);
    assertHandlerRunsOk(new HandleAshAtAscToLoad(), inMap);
    assertHandlerRunsOk(new HandleAshLoadedAtAsc(), inMap);
    assertTaskHandlerExtensionRunsOk("HandleAshOrderRejected", inMap);
    // A reject after the load order is COMPLETED is expected to change nothing: the status stays
    // COMPLETED and the CHE stays at ATROWTOCOLLECTCNTR.
    assertWaWiCheStates(
            WaStatusEnum.COMPLETED,
            WiMoveStageEnum.CARRY_UNDERWAY,
            CheJobStepStateEnum.ATROWTOCOLLECTCNTR
    );

    createTestEntities();
    inMap = handlerInputMap(_data.getCarryWaGkey());
    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
    assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap);
    completeAscTransferContainerOnAgv();
    assertHandlerRunsOk(new HandleAshAtAscToLoad(), inMap);
    assertHandlerRunsOk(new HandleAshLoadedAtAsc(), inMap);
    assertLadenItvDispatched();
    // The work assignment for the unload is reached through the carry work instruction, so its
    // gkey is read inside a session opened just for that lookup.
    startHibernateAtYard1111();
    inMap = handlerInputMap(_data.getCarryWaFromWi().getWorkassignmentGkey());
    endHibernate();
    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
    assertTaskHandlerExtensionRunsOk("HandleAshOrderRejected", inMap);
    // Rejecting the unload order sets REJECTED with SYSTEM_BYPASS and an IDLE CHE, while the move
    // stage stays CARRY_UNDERWAY because the container is still carried.
    assertWaWiCheStates(
            WaStatusEnum.REJECTED,
            WiMoveStageEnum.CARRY_UNDERWAY,
            WiSuspendStateEnum.SYSTEM_BYPASS,
            CheJobStepStateEnum.IDLE
    );


  }

  // The progress starts as null, is set to PROGRESS1, is overwritten by PROGRESS2, and is then
  // cleared by an event carrying null. A null progress therefore replaces the stored value instead
  // of being ignored.
  public void testOrderProgress() {
    createTestEntities();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertCarryWaProgress(null);

    assertHandlerRunsOk(new HandleAshOrderProgressUpdated(), eventFieldMapForOrderProgress(_data.getCarryWaGkey(), PROGRESS1));
    assertCarryWaProgress(PROGRESS1);

    assertHandlerRunsOk(new HandleAshOrderProgressUpdated(), eventFieldMapForOrderProgress(_data.getCarryWaGkey(), PROGRESS2));
    assertCarryWaProgress(PROGRESS2);
    assertHandlerRunsOk(new HandleAshOrderProgressUpdated(), eventFieldMapForOrderProgress(_data.getCarryWaGkey(), null));
    assertCarryWaProgress(null);
  }

  
  /**
   * Testing updation of 'Measured Weight' for laden unit.
   */
  public void testUpdatingOfMeasuredWeightDuringContainerGrounded() {
    
    // Follows the follow-on path up to the unload order reaching SENDING, then builds the grounded
    // event by hand so that it can carry a measured weight.
    createTestEntities();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

    completeAscTransferContainerOnAgv();

    // Run through the regular sequence of events associated with laden movement.
    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYCO", false);

    assertHandlerRunsOk(new HandleAshLoadedAtAsc(), inMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
    assertEcEvent("CMPL", true);
    assertEcEvent("IDLE", false);
    assertEcEvent("TYDR", false);
    assertLadenItvDispatched();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

    // For unloading
    inMap = handlerInputMap(_data.getCarryWaGkey());

    assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
    assertEcEvent("TYDR", false);
    
    // Verify 'measured weight' for ufv before 'Container Grounded' is received is null.
    startHibernateAtYard1111();
    // The unit must have no yard-measured weight before grounding, so the later equality check
    // shows that the grounded handler set it.
    assertNull("Measured weight should be null", _data.getUfv().getUfvUnit().getUnitGoodsAndCtrWtKgYardMeasured());
    Map<MetafieldId, Serializable> eventFieldMap = new HashMap<MetafieldId, Serializable>();
    // The destination is turned into an EciPosition with the Yard 1111 user context. The same
    // position goes in both as a single value and as a one-element list.
    EciPosition actualEciPos = ControlTestUtils.getEciPositionFromPos(getTestUserContextAtYrd1111(), TlsInterblockJobTestData.getTestData().getDestination());
    ArrayList<EciPosition> actualEciPosList = new ArrayList<EciPosition>();
    actualEciPosList.add(actualEciPos);
    eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, _data.getCarryWaGkey());
    eventFieldMap.put(EciBizMetafield.ECI_UFV_GKEYS, _data.getUfv().getUfvGkey());
    eventFieldMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, actualEciPos);
    eventFieldMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITIONS, actualEciPosList);
    eventFieldMap.put(EciBizMetafield.ECI_AHT_CTR1_ID, _data.getUnitId());
    eventFieldMap.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, UNIT_MEASURED_WEIGHT_DURING_GROUNDING);
    // The single-argument handlerInputMap wraps the map built here, and it runs inside the open
    // session, unlike the helper-built maps.
    assertHandlerRunsOk(new HandleAshContainerGrounded(), handlerInputMap(eventFieldMap));
    endHibernate();
    
    // The weight is checked in a new session, after the grounding session has ended.
    startHibernateAtYard1111();
    // The expected value is the same constant that was sent, 20306.0.
    assertEquals("Ufv " + _data.getUfv() + " has wrong yard measured weight.", UNIT_MEASURED_WEIGHT_DURING_GROUNDING, _data.getUfv().getUfvUnit().getUnitGoodsAndCtrWtKgYardMeasured());
    endHibernate();
  }
  
  //=======================================================================================================================
  //  Other methods

  void verifyReject() {
    // The carry CHE gkey is cast to Long to match the parameter of isLaden.
    if (isLaden((Long)_data.getCarryCheGkey())) {
      assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
    } else {
      assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
    }
    assertEcEvent(_data.getCarryCheName(), "ABRJ", true);
  }

  // Opens its own session to hydrate the CHE by gkey and ask ControlUtils whether it is laden, and
  // closes it before returning. Callers here invoke it with no session open.
  boolean isLaden(@NotNull Long inCheGkey) {
    startHibernateAtYard1111();
    boolean isLaden = ControlUtils.isTheCheLaden(Che.hydrate(inCheGkey));
    endHibernate();
    return isLaden;
  }

  // Wraps the base seven-argument check in its own session, with the four middle filters left
  // null, so the match depends only on the CHE name, the event type and whether the event exists.
  @Override
  protected void assertEcEvent(String inCheName, String inEcEventType, boolean inExists) {
    startHibernateAtYard1111();
    assertEcEvent(inCheName, inEcEventType, null, null, null, null, inExists);
    endHibernate();
  }

  // An instance field set when the suite is constructed. It supplies the origin TZ position and
  // the destination for the position-bearing event maps.
  TlsInterblockJobTestData _tlsInterblockJobTestData = TlsInterblockJobTestData.getTestData();
  // Its level is raised to DEBUG in setUp.
  private static final Logger LOGGER = Logger.getLogger(AshInterStackTaskHandlerSaTestSuite.class);
  // Passed to changeModelForYard1111 in setUp, before any test runs.
  private static final String YARD_MODEL_CODE = "63264";
  // PROGRESS1 and PROGRESS2 only need to differ, so that the overwrite in testOrderProgress can be
  // seen.
  private static final String PROGRESS1 = "Progress1";
  private static final String PROGRESS2 = "Progress2";
  // Sent as ECI_MEASURED_WEIGHT_KG in the grounded event and expected back unchanged as the unit's
  // yard-measured weight.
  private static final Double UNIT_MEASURED_WEIGHT_DURING_GROUNDING = 20306.0;
}
