/*
 * Runs one transtainer block move of a container and checks its results, acting either as a JUnit
 * test through testTranstainerBlockJobExecution or as a Callable whose call runs the scenario and
 * verification and then unregisters itself as the event callback. The test does not dispatch
 * anything itself: performTestScenario only waits up to 60 seconds while evaluateEventChecklist
 * marks items from bus events. Those events are filtered to the test unit, and each item is
 * recorded against the unit id. After the wait, verifyTestOutcome reads the work assignment, work
 * instruction, unit visit, ECS events, ASC order and ASC command back through Hibernate sessions.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BaseTranstainerTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Base class for Eci tests that perform Transtainer jobs.
 * 
 */
public class BaseTranstainerBlockJobExecutionTestCase extends BaseAutoJobExecutionTestCase implements Callable<Object> {

  private static final Logger LOGGER = Logger.getLogger(BaseTranstainerBlockJobExecutionTestCase.class);

  static {
    // Fixes this logger at INFO, so the DEBUG event trace in evaluateEventChecklist is not written
    // unless the level is changed again elsewhere.
    LOGGER.setLevel(Level.INFO);
  }

  private static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

  /**
   * Set from events whose work assignment status is UNKNOWN, and later used by the ECS event,
   * order and command checks.
   */
  private Serializable _waGkey;
  private BaseTranstainerTestData _data;

  private enum CheckListItem implements ICheckListItem {
    CONTAINER_DISPATCHED,
    JOB_INITIALIZED,
    JOB_SENT,
    JOB_ACCEPTED,
    CONTAINER_LIFTED,
    JOB_COMPLETED,
    JOB_COMPLETED_ACK
  }

  /**
   * Constructor.
   */
  public BaseTranstainerBlockJobExecutionTestCase(@NotNull String inTestName) {
    super(inTestName);
  }

  public void testTranstainerBlockJobExecution() throws BizViolation {
    failIfNoCandidateEci();
    resetTestData();
    assertScenarioWithMuleAndSchedulingAndDispatching();
  }

  @Override
  protected void performTestScenario() throws Exception {
    waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
    _timer.reportTotalInterval("End Execution Timer");
    reportAndAssertCheckList(_data.getUnitId());
  }

  @Override
  protected void verifyTestOutcome() throws BizViolation {
    checkWorkAssignment();
    checkWorkInstruction();
    checkUnitFacilityVisit();
    // setTestData clears _standAlone, so on the testTranstainerBlockJobExecution path the CHE idle
    // check is skipped.
    if(_standAlone) {
      checkChe();
    }
    checkEcEvents();
    checkEciAscOrder();
    checkEciAscCommand();
  }

  private void checkEciAscCommand() throws BizViolation {
    // Expects a completed ASC command for the captured assignment, moving the unit from the origin
    // to the destination, both in ECS position format.
    getEciAssertionHelper().assertAscCommandCompleted(_waGkey, _data.getAscCheName(),
        _data.getUnitId(), _data.getOriginPositionEcsFormat(), _data.getDestinationPositionEcsFormat());
  }

  private void checkEciAscOrder() throws BizViolation{
     // Same expectations as the command check, with null passed as the final argument.
     getEciAssertionHelper().assertAscOrderCompleted(_waGkey, _data.getAscCheName(),
        _data.getUnitId(), _data.getOriginPositionEcsFormat(), _data.getDestinationPositionEcsFormat(), null);
  }

  private void checkChe() {
    startHibernateWithEciUser();
    assertEquals(CheJobStepStateEnum.IDLE, _data.getAscChe().getCheJobStepStateEnum());
    endHibernate();
  }

  private void checkEcEvents() {
    startHibernateWithEciUser();
    checkAscContainerMoveEvents(_data.getAscCheName(), _waGkey, _data.getUnitId());
    reportUncheckedEcEvents(_data.getUnitId());
    endHibernate();
  }

  /**
   * Protected so subclasses can replace it; this version expects the unit's last yard slot to
   * equal the destination and its door to face NORTH.
   */
  protected void checkUnitFacilityVisit() {
    startHibernateWithEciUser();

    LocPosition lastYardPosition = _data.getUfv().getLastYardPosition();
    assertNotNull("null lastYardPosition", lastYardPosition);
    assertEquals(_data.getDestination(), lastYardPosition.getPosSlot());

    DoorDirectionEnum ufvDoorDirection = _data.getUfv().getUfvDoorDirection();
    assertNotNull("null ufvDoorDirection", ufvDoorDirection);
    assertEquals(DoorDirectionEnum.NORTH, ufvDoorDirection);

    endHibernate();
  }

  private void checkWorkInstruction() {
    startHibernateWithEciUser();
    assertEquals(WiMoveStageEnum.COMPLETE, _data.getAscWi().getWiMoveStage());
    DoorDirectionEnum wiDoorDirection = _data.getAscWi().getWiDoorDirection();
    assertNotNull("null wiDoorDirection", wiDoorDirection);
    assertEquals(DoorDirectionEnum.NORTH, wiDoorDirection);
    // The session is closed before the move history check because assertWiMvhsCheIdFields opens
    // its own.
    endHibernate();
    assertWiMvhsCheIdFields();
  }

  /**
   * We verify that Che Id is properly set in MoveHistory.
   */
  private void assertWiMvhsCheIdFields() {
    startHibernateWithEciUser();
    WorkInstruction ascWi = _data.getAscWi();
    // The ASC CHE name is passed for all three CHE arguments, where the truck variant passes
    // separate fetch, carry and put names.
    assertMoveHistoryCheId(ascWi, _data.getAscCheName(), _data.getAscCheName(), _data.getAscCheName());
    endHibernate();
  }

  private void checkWorkAssignment() {
    startHibernateWithEciUser();
    assertEquals(WaStatusEnum.COMPLETED, _data.getAscWaFromWi().getWorkassignmentStatusEnum());
    endHibernate();
  }

  protected BaseTranstainerTestData getLocalTestData() {
    return BaseTranstainerTestData.getTestData();
  }

  protected void resetTestData() throws BizViolation {
    startHibernateWithEciUser();
    BaseTranstainerTestData data = getLocalTestData();
    // Reset runs inside the session, so the reloaded entities and the definite move flag set below
    // belong to one session that is closed at the end.
    data.reset();
    // Goes through setTestData, so resetTestData can only run once per instance because of that
    // method's null assertion.
    setTestData(data);
    WorkInstruction wi = getTestData().getAscWi();
    assertNotNull(wi);
    // Marks the ASC work instruction as a definite move before the scenario starts; a null
    // instruction fails the assertion first.
    wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
    endHibernate();
  }

    public void setTestData(@NotNull BaseTranstainerTestData inData) {
    // Fails if data has already been set on this instance.
    assertNull(_data);
    _data = inData;
    _standAlone = false;
    resetCheckList();
    _timer.reportInterval("Start Execution Timer", true);
  }

  @Override
  protected ICheckListItem[] getCheckListItemValues() {
    return CheckListItem.values();
  }

  @Override
  protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
    BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
    LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId["
      + inMessage.getCorrelationId() + "] Recipients["
      + inMessage.getOutboundProperty("recipients") + "]");

    // Ignores every event that isEventForTestUnit rejects for the unit's yard visit gkey, so bus
    // traffic from other units marks nothing.
    if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
        // An UNKNOWN assignment status counts as the container being dispatched; each such event
        // overwrites _waGkey with the event's primary key.
        if(WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
            _waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            markCheckListItem(CheckListItem.CONTAINER_DISPATCHED, _data.getUnitId());
        }
        markCheckListWaStatusChange(inEvent, _data.getUnitId(),
            CheckListItem.JOB_INITIALIZED, CheckListItem.JOB_SENT,
            CheckListItem.JOB_ACCEPTED, CheckListItem.JOB_COMPLETED);
        // Lifted means the event is for the ASC work instruction and its move stage is
        // CARRY_UNDERWAY.
        if (_data.getAscWiGkey() != null && WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE))
              && _data.getAscWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListItem(CheckListItem.CONTAINER_LIFTED, _data.getUnitId());
        }
        // Completion is an ECS update acknowledgement for an ASC order completed event.
        if(BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
            && BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
          markCheckListItem(CheckListItem.JOB_COMPLETED_ACK, _data.getUnitId());
        }
    }
  }

  /**
   * Execute the test scenario.
   */
  @Override
  public Object call() throws Exception {
    MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
    LOGGER.info("Moving " + _data.getUnitId());
    // The finally block unregisters the callback even when the wait or a verification fails, so no
    // further events reach this instance.
    try {
      performTestScenario();
      verifyTestOutcome();
    } finally {
      testComponent.removeEventCallback(this);
    }
    // The returned object carries no data; only a normal return or a thrown exception matters to
    // the caller.
    return new Object();
  }

  public BaseTranstainerTestData getTestData() {
    return _data;
  }
}
