/*
 * Integration test that walks a vessel-discharge job through the ASC scheduler in stages, then
 * waits over the event bus for the crane job to finish. After resetting data and dispatching the
 * carry WI, it runs the scheduler and CHE dispatcher three times, moving the UTR to the exchange
 * lane and then the transfer point between runs. After each run it checks the ASC and UFV
 * positions and the ASC moves the solver produced for the unit. Bus events reach
 * evaluateEventChecklist, which marks checklist items and records the ASC work-assignment gkey
 * that the final checks read.
 */
package com.talbero.control.integration.yardcrane;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.data.yc.YcTranstainerVesselDischargeJobTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Test ASC covering the following job steps:
 * <ul>
 * <li>Tranfer UTR from vessel berth to exchange lane
 * <li>Transfer UTR from exchange lane to ASC
 */
public class YcCarmgVesselDischargeJobExecutionSaTestSuite extends YcSchedulerIntegrationTestCase {

  public YcCarmgVesselDischargeJobExecutionSaTestSuite(String inS) {
    super(inS);
  }

  @Override
  public void setUp() throws Exception {
    super.setUp();
    ControlTestUtils.restartJmsPollingThreads();
  }

  public void testUtrDeliveryFromVesselToAscBlock() throws BizViolation {
    failIfNoYcEci();

    resetTestData();

    // Snapshot the starting ASC and UFV positions so they can be compared later to assert
    // that they have not changed.
    startHibernateWithEciUser();
    LocPosition ascInitialPos = _data.getFetchChe().getCheLastKnownLocPos();
    LocPosition ufvInitalPos = _data.getUfv().getUfvLastKnownPosition();
    endHibernate();

    // Registers this test as the bus callback so events reach evaluateEventChecklist; the callback
    // must be active before the scheduler runs so the early WA events are not missed.
    MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
    muleComponent.setEventCallback(this);
    muleComponent.setActive(true);

    //////////////////////////////////////////////////////////////////
    // First scheduler run
    Serializable ascBlockGkey = getAscBlocksToSchedule().get(0);
    // The block list holds a single gkey, and this same block is scheduled in all three runs.
    ISolveStatusEvent scheedulerRes = runCarmgScheduler(ascBlockGkey);

    runCheDispatcher();

    checkChes();
    // After the first run nothing has moved yet, so both positions must still equal the snapshot.
    assertAscUfvPositions(ascInitialPos, ufvInitalPos);
    // no ASC moves are expected for the unit yet
    assrttUnitMoveProperties(scheedulerRes, _data.getUnitId(), Collections.<MoveWaProperty>emptyList());

    // Move UTR to the exchange lane
    arriveUtrInExchangeLane();

    startHibernateWithEciUser();
    // The expected unit position is read only after the UTR has arrived, and it becomes the
    // expected UFV position for the second run.
    LocPosition unitPosAtTz = _data.getDestinationTzLocPosition();
    endHibernate();

    ///////////////////////////////////////////////////////////////////////////////
    // Second scheduler run
    scheedulerRes = runCarmgScheduler(ascBlockGkey);

    runCheDispatcher();

    checkChes();
    // The ASC must still be at its start while the unit is now expected at the exchange lane
    // position.
    assertAscUfvPositions(ascInitialPos, unitPosAtTz);
    // one TRANSFER_IN move, pending dispatch
    assrttUnitMoveProperties(scheedulerRes, _data.getUnitId(), Arrays.asList(
        new MoveWaProperty(WaMovePurposeEnum.TRANSFER_IN, WaStatusEnum.PENDING_DISPATCH)));

    // Move UTR to the transfer point
    arriveUtrAtTp();

    startHibernateWithEciUser();
    LocPosition unitPosAtTp = _data.getDestinationTpLocPosition();
    endHibernate();

    //////////////////////////////////////////////////////////////////////////////////////
    // Third scheduler run
    scheedulerRes = runCarmgScheduler(ascBlockGkey);

    runCheDispatcher();

    assertAscUfvPositions(ascInitialPos, unitPosAtTp);
    // one TRANSFER_IN move, with status UNKNOWN
    assrttUnitMoveProperties(scheedulerRes, _data.getUnitId(), Arrays.asList(
        new MoveWaProperty(WaMovePurposeEnum.TRANSFER_IN, WaStatusEnum.UNKNOWN)));

    // Complete the UTR move so the ASC job can proceed.
    startHibernateWithEciUser();
    _data.completeUtrMove();
    endHibernate();

    // The finally block unregisters the callback and deactivates the component even when a check
    // fails, so later tests get no stray events.
    try {
      executeTransferToAsc();
    } finally {
      muleComponent.removeEventCallback(this);
      muleComponent.setActive(false);
    }
  }

  /**
   * performScenario must run first: it waits for the completion acknowledgement, and the checks
   * after it use _ascWaGkey, which is only set while events are handled.
   */
  protected void executeTransferToAsc() throws BizViolation {
    performScenario();
    checkWorkAssignments();
    checkWorkInstructions();
    checkUnitFacilityVisit();
    checkChes();
    checkEcEvents();
    checkAscTransportOrders();
    checkAscCommandQueue();
  }

  private void performScenario() {
    // Blocks for up to MAX_TESTCOMPLETION_TIME_SECS (60) seconds; the callback is removed before
    // reporting so no further event changes the checklist while it is reported.
    waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
    EventBusTestUtils.getTestComponent().removeEventCallback(this);
    _timer.reportTotalInterval("End Execution Timer");
    reportAndAssertCheckList(_data.getUnitId());
  }

  @Override
  protected List<Serializable> getAscBlocksToSchedule() {
    startHibernateWithEciUser();
    try {
      // The block is looked up by the destination block name from the test data; the finally block
      // closes the session even if the lookup throws.
      StackBlock ascBlock = YardTestUtils.findStackBlock(_data.getDestinationAscBlockName());
      return Arrays.asList(ascBlock.getAbnGkey());
    } finally {
      endHibernate();
    }
  }

  @Override
  protected Serializable getAhtPoolToSchedule() {
    // Returns null: this suite names no AHT pool to schedule.
    return null;
  }

  /**
   * Uses two separate sessions: the first replaces _data and resets it and the checklist, and the
   * second dispatches the carry WI and asserts that both the WA and the WI now exist.
   */
  protected void resetTestData() throws BizViolation {
    startHibernateWithEciUser();
    _data = YcTranstainerVesselDischargeJobTestData.getTestData();
    _data.reset();
    resetCheckList();
    endHibernate();
    // Start dispatching the Vessel-to-Exchange Carry WI.
    startHibernateWithEciUser();
    _data.dispatchCarryWi();
    assertNotNull(_data.getCarryWaFromWi());
    assertNotNull(_data.getCarryWi());
    endHibernate();
  }

  @Override
  @NotNull
  protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
    return CheckListItem.values();
  }


  @Override
  protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
    // The payload is cast directly, so a payload that is not a BaseBusEvent throws
    // ClassCastException.
    BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
    LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
    // Only events for the test unit's yard visit are evaluated; all others are only logged.
    if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {

      LOGGER.debug("Full event details = " + inEvent);
      // save the ASC WA gkey
      if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))
          && !inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY).equals(_data.getCarryWaGkey())) {
        _ascWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
        markCheckListItem(CheckListItem.JOB_DISPATCHED_TO_ASC, _data.getUnitId());
      }

      // The inherited helper receives the four WA lifecycle items in this order.
      markCheckListWaStatusChange(inEvent, _data.getUnitId(), CheckListItem.JOB_INITIALIZED,
          CheckListItem.JOB_SENT, CheckListItem.JOB_ACCEPTED, CheckListItem.JOB_COMPLETED);

      // The null check skips this block until the carry WI exists. Then CARRY_UNDERWAY marks the
      // unit as lifted and COMPLETE marks the put as done.
      if (_data.getCarryWiGkey() != null &&
          _data.getCarryWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
        if (WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE))) {
          markCheckListItem(CheckListItem.JOB_LIFTED, _data.getUnitId());
        }
        if (WiMoveStageEnum.COMPLETE.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE))) {
          markCheckListItem(CheckListItem.JOB_PUT_COMPLETE, _data.getUnitId());
        }
      }

      // Completion is an ECS update acknowledgement whose wrapped bus event type is the ASC order
      // completion; this is the item performScenario waits on.
      if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
          BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
        markCheckListItem(CheckListItem.JOB_COMPLETED_ACK, _data.getUnitId());
      }
    }

  }

  private void checkWorkAssignments() {
    startHibernateWithEciUser();
    // Uses the gkey captured in evaluateEventChecklist, so this only works after the ASC WA event
    // has been seen.
    WorkAssignment ascWa = WorkAssignment.hydrate(_ascWaGkey);
    assertEquals(WaStatusEnum.COMPLETED, ascWa.getWorkassignmentStatusEnum());
    endHibernate();
  }

  private void checkUnitFacilityVisit() {
    startHibernateWithEciUser();
    UnitFacilityVisit ufv = _data.getUfv();
    LocPosition ufvLastKnownPosition = ufv.getUfvLastKnownPosition();
    // An explicit fail gives a message that names the UFV, rather than a NullPointerException on
    // getPosSlot.
    if (ufvLastKnownPosition == null) {
      fail(String.format("null last known position for UFV(%s)", ufv));
      return;
    }
    assertEquals(_data.getDestination(), ufvLastKnownPosition.getPosSlot());
    endHibernate();
  }

  private void checkWorkInstructions() {
    startHibernateWithEciUser();
    WorkInstruction wi = WorkInstruction.hydrate(_data.getCarryWiGkey());
    assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
    endHibernate();

    // This runs in its own session, opened after the one above has closed.
    assertWiMvhsCheIdFields();
  }

  private void assertWiMvhsCheIdFields() {
    startHibernateWithEciUser();
    WorkInstruction fetchWi = WorkInstruction.hydrate(_data.getCarryWiGkey());
    // The expected CHE names are passed in fetch, carry, put order.
    assertMoveHistoryCheId(fetchWi, _data.getFetchCheName(), _data.getCarryCheName(), _data.getPutCheName());
    endHibernate();
  }

  private void checkChes() {
    startHibernateWithEciUser();
    // Only the put CHE's job step state is checked. It is called after the first two scheduler
    // runs and again at the end.
    assertEquals(CheJobStepStateEnum.IDLE, _data.getPutChe().getCheJobStepStateEnum());
    endHibernate();
  }

  private void checkEcEvents() {
    startHibernateWithEciUser();
    // Unit events are checked against the ASC WA first, then any events left unmatched are
    // reported.
    checkAscContainerMoveEvents(_data.getPutCheName(), _ascWaGkey, _data.getUnitId());
    reportUncheckedEcEvents(_data.getUnitId());
    endHibernate();
  }

  private void checkAscTransportOrders() throws BizViolation {
    getEciAssertionHelper().assertAscOrderCompleted(_ascWaGkey, _data.getPutCheName(),
        _data.getUnitId(), _data.getOriginPositionEcsFormat(), _data.getOriginPositionEcsFormat(), null);
  }

  private void checkAscCommandQueue() throws BizViolation {
    getEciAssertionHelper().assertAscCommandCompleted(_ascWaGkey, _data.getPutCheName(),
        _data.getUnitId(), _data.getOriginPositionEcsFormat(), _data.getOriginPositionEcsFormat());
  }

  /**
   * Holds the expected purpose and WA status for one ASC move in the solver results; the
   * two-argument constructor leaves the alternate status null.
   */
  private class MoveWaProperty {
    private WaMovePurposeEnum _waMovePurposeEnum;
    private WaStatusEnum _waStatusEnum;
    private WaStatusEnum _altWaStatusEnum;

    MoveWaProperty(WaMovePurposeEnum inWaMovePurposeEnum, WaStatusEnum inWaStatusEnum) {
      _waMovePurposeEnum = inWaMovePurposeEnum;
      _waStatusEnum = inWaStatusEnum;
    }

    MoveWaProperty(WaMovePurposeEnum inWaMovePurposeEnum, WaStatusEnum inWaStatusEnum, WaStatusEnum inAltWaStatusEnum) {
      _waMovePurposeEnum = inWaMovePurposeEnum;
      _waStatusEnum = inWaStatusEnum;
      _altWaStatusEnum = inAltWaStatusEnum;
    }

    public WaMovePurposeEnum getWaMovePurposeEnum() {
      return _waMovePurposeEnum;
    }

    public WaStatusEnum getWaStatusEnum() {
      return _waStatusEnum;
    }

    public WaStatusEnum getAltWaStatusEnum() {
      return _altWaStatusEnum;
    }
  }

  /**
   * The move count must equal the expected count, and then every move is checked against every
   * expected entry. An empty list therefore requires zero moves and skips the loops. With one
   * entry, the single move must have that purpose and its WA that status.
   */
  private void assrttUnitMoveProperties(@NotNull ISolveStatusEvent inISolveStatusEvent, @NotNull String inUnitId, @NotNull List<MoveWaProperty> inMoveWaProperties) {
    startHibernateWithEciUser();
    List<IAscMove> moves = getUnitMoves(inISolveStatusEvent, inUnitId);
    assertEquals(inMoveWaProperties.size(), moves.size());

    for (IAscMove move : moves) {
      for (MoveWaProperty moveWaProperty : inMoveWaProperties) {
        WaMovePurposeEnum movePurpose = move.getMovePurpose();
        assertNotNull(movePurpose);
        assertTrue(movePurpose.equals(moveWaProperty.getWaMovePurposeEnum()) ||
            movePurpose.equals(moveWaProperty.getAltWaStatusEnum()));
        // The persisted move is loaded from the solver's move gkey to reach its work assignment,
        // whose stored status is what gets compared.
        AscMove moveEntity = AscMove.hydrate(move.getMoveGkey());
        WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
        assertNotNull(wa);
        assertEquals("For " + wa.describeWa(), moveWaProperty.getWaStatusEnum(), wa.getWorkassignmentStatusEnum());
      }
    }
    endHibernate();
  }

  /**
   * The completion event must be an AscSolveCompletionEvent. A null results model or a unit
   * missing by name key both give an empty list, so an expectation of no moves passes in either
   * case.
   */
  private List<IAscMove> getUnitMoves(@NotNull ISolveStatusEvent inISolveStatusEvent, @NotNull String inUnitId) {
    assertNotNull(inISolveStatusEvent.getCompletionEvent());
    assertTrue(inISolveStatusEvent.getCompletionEvent() instanceof AscSolveCompletionEvent);
    AscSolveCompletionEvent ascSolveCompletionEvent = (AscSolveCompletionEvent) inISolveStatusEvent.getCompletionEvent();
    IAscModel results = ascSolveCompletionEvent.getResultsModel();
    if (results != null) {
      IndexSet<IAscUnit> units = results.getUnits();
      IAscUnit unit = units.findByNameKey(inUnitId);
      if (unit != null) {
        return unit.getMoves();
      }
    }
    return Collections.emptyList();
  }

  private void assertAscUfvPositions(@NotNull LocPosition inExpectedAscPos, @NotNull LocPosition inExpectedUfvPos) {
    startHibernateWithEciUser();
    // The fetch CHE's last known position stands for the ASC position.
    assertEquals("ASC posiiton has unexpectedly changed", inExpectedAscPos, _data.getFetchChe().getCheLastKnownLocPos());
    assertEquals("UFV posiiton has unexpectedly changed", inExpectedUfvPos, _data.getUfv().getUfvLastKnownPosition());
    endHibernate();
  }

  /**
   * Each arrival helper wraps one test-data step in its own session.
   */
  private void arriveUtrInExchangeLane() throws BizViolation {
    startHibernateWithEciUser();
    _data.arriveUtrInExchangeLane();
    endHibernate();
  }

  private void arriveUtrAtTp() throws BizViolation {
    startHibernateWithEciUser();
    _data.arriveUtrAtTp();
    endHibernate();
  }

  /**
   * Null until an event identifies the ASC WA; read by the final WA, event, order and command
   * checks.
   */
  private Serializable _ascWaGkey;
  private static final String YARD_MODEL_CODE = "62958_003";

  /**
   * List of items to be found on the check list
   */
  private enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
    /**
     * JOB_DISPATCHED_TO_ASC is marked when the ASC WA gkey is captured, JOB_LIFTED and
     * JOB_PUT_COMPLETE come from carry WI stages, and JOB_COMPLETED_ACK ends the wait in
     * performScenario.
     */
    JOB_DISPATCHED_TO_ASC,
    JOB_INITIALIZED,
    JOB_SENT,
    JOB_ACCEPTED,
    JOB_LIFTED,
    JOB_PUT_COMPLETE,
    JOB_COMPLETED,
    JOB_COMPLETED_ACK
  }

  @Override
  protected String getYardModelCode() {
    return YARD_MODEL_CODE;
  }

  /**
   * Replaced on every resetTestData call and read in many short sessions throughout the test.
   */
  protected YcTranstainerVesselDischargeJobTestData _data;
  private static final Logger LOGGER = Logger.getLogger(YcCarmgVesselDischargeJobExecutionSaTestSuite.class);

  private static final int MAX_TESTCOMPLETION_TIME_SECS = 60;
}
