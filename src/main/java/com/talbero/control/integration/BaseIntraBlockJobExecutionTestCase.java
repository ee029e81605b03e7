/*
 * Drives a single carry-and-drop RTG job inside one yard block and checks it end to end.
 * testIntraBlockJobExecution loads fresh data through resetTestData, which hands it to
 * setTestData, then runs the inherited scenario. evaluateEventChecklist takes Mule messages
 * carrying bus events, keeps only those for the test unit's yard visit, ticks CheckListItem
 * entries and captures the work assignment key. performTestScenario waits for JOB_COMPLETED_ACK
 * and reports the checklist. verifyTestOutcome then checks the work assignment, work instruction,
 * unit facility visit, CHE state, events and ECI records; call runs these two steps as a Callable
 * and removes the event callback in a finally block.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicIntraBlockJobTestData;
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
 * Base Integration Test Case for RTG intra-block jobs, i.e. an RTG carries a container from one pick to another within
 * the same yard block.
 */
public abstract class BaseIntraBlockJobExecutionTestCase extends BaseAutoJobExecutionTestCase implements Callable<Object> {

  private static final Logger LOGGER = Logger.getLogger(BaseIntraBlockJobExecutionTestCase.class);
  static {
    // Forces INFO on this logger, so the debug line in evaluateEventChecklist is not written
    // unless the level is changed.
    LOGGER.setLevel(Level.INFO);
  }

  /**
   * Seconds that performTestScenario waits for JOB_COMPLETED_ACK before giving up.
   */
  protected static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

  /**
   * Work assignment primary key, set from each event for the unit whose status is UNKNOWN and null
   * before that. The ASC order, command and event checks use it.
   */
  private Serializable _waGkey;
  /**
   * Scenario data. setTestData asserts it is still null, so data can be injected only once per
   * test instance.
   */
  private BasicIntraBlockJobTestData _data;

  /**
   * Constructor
   * @param inTestName
   */
  public BaseIntraBlockJobExecutionTestCase(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Validates move execution on a single carry-drop RTG job where both
   * the pick and drop stops are within the same block. Input test data is
   * configured by the getLocalTestData() method.
   */
  public void testIntraBlockJobExecution() throws BizViolation {
    failIfNoCandidateEci();

    // Data must be in place first because the event handler and every check dereference _data.
    resetTestData();
    assertScenarioWithMuleAndSchedulingAndDispatching();
  }

  @Override()
  protected void performTestScenario() throws Exception {
    /* wait for the job completion acknowledgement to be checked off */
    waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
    _timer.reportTotalInterval("End Execution Timer");

    /* validate results */
    reportAndAssertCheckList(_data.getUnitId());
  }

  @Override
  protected void verifyTestOutcome() throws BizViolation {
    // Each database check opens and closes its own Hibernate session as the ECI user.
    this.checkWorkAssignment();
    this.checkWorkInstruction();
    this.checkUnitFacilityVisit();
    // setTestData sets _standAlone to false, so the CHE idle check is skipped for injected data
    // unless the flag is set true again afterwards.
    if (_standAlone) {
      checkChe();
    }
    checkEcEvents();
    checkEciRequests();
    if (!this.isDbEciAssertionHelperSet()) {
      //We return here since its impossible to further verify anything
      //on the MW, because of no access to the MW
      return;
    }
    checkEciAscOrder();
    checkEciAscCommand();
    checkEciWorkInstructionStatus();
  }

  protected void checkEciRequests() {
    //do nothing here; implement in sub-classes as needed
  }

  /**
   * Asserts the ASC order for the captured work assignment, carry CHE, unit and ECS-formatted
   * origin and destination, with null as the last argument. Both vehicle type columns of
   * ASC_ORDERS are then checked with the value 0 for the same work assignment.
   */
  protected void checkEciAscOrder() throws BizViolation {
    getEciAssertionHelper().assertAscOrderCompleted(_waGkey,
                                                    _data.getCarryCheName(),
                                                    _data.getUnitId(),
                                                    _data.getOriginPositionEcsFormat(),
                                                    _data.getDestinationPositionEcsFormat(),
                                                    null);

    getEciAssertionHelper().assertWaRefTableValue(0, "ASC_ORDERS", "ORIG_VEHICLE_TYPE", _waGkey);
    getEciAssertionHelper().assertWaRefTableValue(0, "ASC_ORDERS", "DEST_VEHICLE_TYPE", _waGkey);
  }

  private void checkEciAscCommand() throws BizViolation {
    getEciAssertionHelper().assertAscCommandCompleted(_waGkey,
                                                      _data.getCarryCheName(),
                                                      _data.getUnitId(),
                                                      _data.getOriginPositionEcsFormat(),
                                                      _data.getDestinationPositionEcsFormat());
  }

  private void checkEciWorkInstructionStatus() throws BizViolation {
    // The carry work instruction's middleware status must be the string COMPLETE.
    getEciAssertionHelper().assertWorkInstructionStatus(_data.getCarryWiGkey(), "COMPLETE");
  }

  private void checkChe() {
    startHibernateWithEciUser();
    // After the job, the carry CHE must be back in the IDLE job step state.
    assertEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());
    endHibernate();
  }

  private void checkEcEvents() {
    startHibernateWithEciUser();
    // Matches ASC container move events against the carry CHE, the captured work assignment and
    // the unit, then reports any unit events that were not checked off.
    checkAscContainerMoveEvents(_data.getCarryCheName(), _waGkey, _data.getUnitId());
    reportUncheckedEcEvents(_data.getUnitId());
    endHibernate();
  }

  protected void checkUnitFacilityVisit() {
    startHibernateWithEciUser();

    // The unit's last yard slot must equal the scenario destination.
    LocPosition lastYardPosition = _data.getUfv().getLastYardPosition();
    assertNotNull("null lastYardPosition", lastYardPosition);
    assertEquals(_data.getDestination(), lastYardPosition.getPosSlot());

    // rtg lifts in north adapter
    DoorDirectionEnum ufvDoorDirection = _data.getUfv().getUfvDoorDirection();
    assertNotNull("null ufvDoorDirection", ufvDoorDirection);
    assertEquals(DoorDirectionEnum.NORTH, ufvDoorDirection);

    endHibernate();
  }

  private void checkWorkInstruction() {
    startHibernateWithEciUser();

    // The carry instruction must reach COMPLETE and, like the unit visit, must record NORTH as its
    // door direction.
    assertEquals(WiMoveStageEnum.COMPLETE, _data.getCarryWi().getWiMoveStage());

    // rtg lifts in north adapter
    DoorDirectionEnum wiDoorDirection = _data.getCarryWi().getWiDoorDirection();
    assertNotNull("null wiDoorDirection", wiDoorDirection);
    assertEquals(DoorDirectionEnum.NORTH, wiDoorDirection);

    endHibernate();

    assertWiMvhsCheIdFields();
  }

  private void assertWiMvhsCheIdFields() {
    startHibernateWithEciUser();

    WorkInstruction carryWi = _data.getCarryWi();
    // The carry CHE name is expected in all three CHE id fields of the move history, since one RTG
    // both lifts and drops within the block.
    this.assertMoveHistoryCheId(carryWi, _data.getCarryCheName(), _data.getCarryCheName(), _data.getCarryCheName());

    endHibernate();
  }


  private void checkWorkAssignment() {
    startHibernateWithEciUser();

    // The work assignment is reached through the carry instruction and must be COMPLETED.
    assertEquals(WaStatusEnum.COMPLETED, _data.getCarryWaFromWi().getWorkassignmentStatusEnum());

    endHibernate();
  }

  /**
   * Child class defines test data for a specific intra-block scenario
   * @return BasicIntraBlockJobTestData
   */
  protected BasicIntraBlockJobTestData getLocalTestData() {
    // Default scenario data; subclasses override this to supply other intra-block data.
    return BasicIntraBlockJobTestData.getTestData();
  }

  /**
   * Resets all test data
   * @throws BizViolation
   */
  protected void resetTestData() throws BizViolation {
    startHibernateWithEciUser();
    // The thread data source is set to AUTOMATION before the data is reset inside the session.
    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

    BasicIntraBlockJobTestData data = getLocalTestData();
    data.reset();
    // Runs inside the open session and fails if data was already injected.
    setTestData(data);
    endHibernate();
  }

  /**
   * Allows injection of intra-block job data into the test.
   *
   * @param inData    @NotNull
   */
  public void setTestData(@NotNull BasicIntraBlockJobTestData inData) {
    // A second injection fails here.
    assertNull(_data);
    _data = inData;
    // Clearing _standAlone, resetting the checklist and starting the timer make each injected run
    // begin from an unmarked checklist.
    _standAlone = false;
    resetCheckList();
    _timer.reportInterval("Start Execution Timer", true);
  }

  @Override
  protected ICheckListItem[] getCheckListItemValues() {
    return CheckListItem.values();
  }

  /** {@inheritDoc} **/
  @Override
  protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
    BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
    LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

    // Only events whose yard visit key matches the test unit are evaluated; all other events are
    // ignored.
    if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
      // A work assignment event with status UNKNOWN marks dispatch and supplies the work
      // assignment key from the event's primary key field.
      if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
        _waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
        markCheckListItem(CheckListItem.CONTAINER_DISPATCHED, _data.getUnitId());
      }
      // Hands the four job items to the shared helper, which marks them from work assignment
      // status changes.
      markCheckListWaStatusChange(inEvent,
                                  _data.getUnitId(),
                                  CheckListItem.JOB_INITIALIZED,
                                  CheckListItem.JOB_SENT,
                                  CheckListItem.JOB_ACCEPTED,
                                  CheckListItem.JOB_COMPLETED);
      // Lift is detected by a CARRY_UNDERWAY move stage on an event whose primary key equals the
      // carry instruction key. The null check avoids calling equals on an unset key.
      if (_data.getCarryWiGkey() != null &&
          WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE))) {
        Serializable originWiGkey = _data.getCarryWiGkey();
        if (originWiGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
          markCheckListItem(CheckListItem.CONTAINER_LIFTED, _data.getUnitId());
        }
      }
      // Landing uses the same key match, with move stage COMPLETE.
      if (_data.getCarryWiGkey() != null &&
          WiMoveStageEnum.COMPLETE.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE))) {
        Serializable origWiGkey = _data.getCarryWiGkey();
        if (origWiGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
          markCheckListItem(CheckListItem.CONTAINER_LANDED, _data.getUnitId());
        }
      }
      // The completion acknowledgement needs both an ECS-update-acknowledged event type and an
      // ASC-order-completed value in the ECI event type field. This is the item
      // performTestScenario waits for.
      if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
          BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().
              equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
        markCheckListItem(CheckListItem.JOB_COMPLETED_ACK, _data.getUnitId());
      }
    }
  }

  /**
   * Interface for Callable.
   * @return Object
   * @throws Exception
   */
  @Override
  public Object call() throws Exception {
    // Fetched before the scenario so the finally block can remove the callback even when the
    // scenario or the checks throw.
    MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
    LOGGER.info("Moving " + _data.getUnitId());
    try {
      performTestScenario();
      verifyTestOutcome();
    } finally {
      testComponent.removeEventCallback(this);
    }
    // Returns a fresh placeholder that carries no result data.
    return new Object();
  }

  /**
   * Accessor
   * @return BasicIntraBlockJobTestData
   */
  public BasicIntraBlockJobTestData getTestData() {
    return _data;
  }

  /**
   * Accessor
   * @return Serializable
   */
  protected Serializable getWaGkey() {
    return _waGkey;
  }

  /**
   * Checklist for one job, from dispatch to completion acknowledgement; getCheckListItemValues
   * exposes every item to the inherited checklist.
   */
  protected enum CheckListItem implements ICheckListItem {
    CONTAINER_DISPATCHED,
    JOB_INITIALIZED,
    JOB_SENT,
    JOB_ACCEPTED,
    CONTAINER_LIFTED,
    CONTAINER_LANDED,
    JOB_COMPLETED,
    JOB_COMPLETED_ACK;
  }

}
