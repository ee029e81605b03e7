/*
 * Emulates two aborted yard crane command queue entries for the carry CHE: one from the RMG origin
 * slot to the spreader, and one from the spreader to an RMG destination. It then checks that both
 * unordered ASC moves end aborted. The test registers itself as a bus event callback.
 * evaluateEventChecklist captures the two work assignment gkeys in arrival order and ticks
 * checklist items, and performScenario waits until the last of those items is reached. The checks
 * that follow read the captured gkeys to verify work assignment status, an idle CHE, the unit
 * still at its origin slot, EC events and ECI abort messages. The gkey fields use -1 to mean "not
 * seen yet".
 */
package com.talbero.control.integration.yardcrane;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.esb.yardcrane.emulation.YardCraneCommandEmulationHelper;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public class YcAscAbortedUnorderedMoveJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase {

  public YcAscAbortedUnorderedMoveJobExecutionSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // The command emulation helper and the JMS polling restart are set up only when ECI is
    // initialized; otherwise the helper stays null.
    if (isEciInitialized()) {
      EciEmulationContext eciEmulationContext = getEciEmulationTestHelper().getEciEmulationContext();
      _yardCraneCommandEmulationHelper = new YardCraneCommandEmulationHelper(eciEmulationContext.getEsbConfigurationTypeEnum());
      ControlTestUtils.restartJmsPollingThreads();
    }
  }

  public void testUnorderedMoveWithStatusAborted() throws BizViolation {
    failIfNoYcEci();
    resetTestData();
    // The callback is registered before any command is inserted, so events caused by the inserts
    // reach evaluateEventChecklist. The finally block unregisters it even if an assertion fails.
    MuleTestComponent muleComponent = setupTestComponent();

    try {

      // order 1
      Map<String, Object> commandFields = new HashMap<>();
      // Both orders carry status ABORT with problem code ABORT_02. Order 1 moves from block 01ASC,
      // bay 005, cell 4, tier 1 to the spreader, and order 2 moves from the spreader to bay 018,
      // cell 1, tier 1.
      commandFields.put("YCCOQ_CQ_STATUS", "ABORT");
      commandFields.put("YCCOQ_PROBLEM_CODE", "ABORT_02");
      commandFields.put("YCCOQ_CHE_ID", _data.getCarryCheName());
      commandFields.putAll(getCommandQueueOriginFields("01ASC", "RMG", "005", "4", "1"));
      commandFields.putAll(getCommandQueueActualDestFields("01ASC", "SPREADER", "0", "0", "0"));

      _yardCraneCommandEmulationHelper.emulateYardCraneCommandQueueInsert(commandFields);

      // order 2
      commandFields = new HashMap<>();
      commandFields.put("YCCOQ_CQ_STATUS", "ABORT");
      commandFields.put("YCCOQ_PROBLEM_CODE", "ABORT_02");
      commandFields.put("YCCOQ_CHE_ID", _data.getCarryCheName());
      commandFields.putAll(getCommandQueueOriginFields("01ASC", "SPREADER", "0", "0", "0"));
      commandFields.putAll(getCommandQueueActualDestFields("01ASC", "RMG", "018", "1", "1"));

      _yardCraneCommandEmulationHelper.emulateYardCraneCommandQueueInsert(commandFields);


      executeUnorderedIntraBlockMove();
    } finally {
      muleComponent.removeEventCallback(this);
      muleComponent.setActive(false);
    }
  }

  public void executeUnorderedIntraBlockMove() throws BizViolation {
    // performScenario must finish first, because the checks below use the work assignment gkeys
    // captured by the event callback while it waits.
    performScenario();

    checkWorkAssignment(); // is on ABORT
    checkChe(); // is idle

    // the unit stays at its origin slot
    startHibernateWithEciUser();
    // The unit is expected at the origin slot, not the destination, because both moves were
    // aborted.
    assertEquals(_data.getOrigin(), _data.getUfv().getLastYardPosition().getPosSlot());
    endHibernate();

    checkEcEvents();


    // The spreader work assignment is asserted as an aborted order, and the destination work
    // assignment as an aborted command.
    getEciAssertionHelper().assertAscOrderAborted(_waGkeyForMoveToSpreader, _data.getCarryCheName(), null, null, null);
    getEciAssertionHelper().assertAscCommandAborted(_waGkeyForMoveToDestination, _data.getCarryCheName(), null, null, null);
  }

  private void checkUnitFacilityVisit() {
    startHibernateWithEciUser();
    assertEquals(_data.getDestination(), _data.getUfv().getLastYardPosition().getPosSlot());
    endHibernate();
  }

  private void checkChe() {
    startHibernateWithEciUser();
    assertEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());
    endHibernate();
  }

  private void checkWorkAssignment() {
    startHibernateWithEciUser();
    // Both gkeys are the ones captured from bus events in evaluateEventChecklist.
    assertEquals(WaStatusEnum.ABORTED, WorkAssignment.hydrate(_waGkeyForMoveToSpreader).getWorkassignmentStatusEnum());
    assertEquals(WaStatusEnum.ABORTED, WorkAssignment.hydrate(_waGkeyForMoveToDestination).getWorkassignmentStatusEnum());
    endHibernate();
  }

  private void checkEcEvents() {
    startHibernateWithEciUser();
    // The edvoEventGkeys list and the two loaded work assignments are not read again in this
    // method; the assertions go by gkey and CHE name.
    List<Serializable> edvoEventGkeys = new ArrayList<>();

    WorkAssignment originToSpreaderWa = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, _waGkeyForMoveToSpreader);
    WorkAssignment spreaderToDestWa = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, _waGkeyForMoveToDestination);

    LOGGER.info("checkUnorderedAscContainerMoveEvents(" + _waGkeyForMoveToSpreader + ", " + _data.getCarryCheName());
    // Each work assignment is expected to have a DSPT and an ERTP event, and the CHE one SUMA
    // event with no work assignment. Events for the unit that no assertion consumed are then
    // reported.
    assertEcEvent(_data.getCarryCheName(), "DSPT", _waGkeyForMoveToSpreader, null, true);

    assertEcEvent(_data.getCarryCheName(), "ERTP", _waGkeyForMoveToSpreader, null, true);

    LOGGER.info("checkUnorderedAscContainerMoveEvents(" + _waGkeyForMoveToDestination + ", " + _data.getCarryCheName());
    assertEcEvent(_data.getCarryCheName(), "DSPT", _waGkeyForMoveToDestination, null, true);
    assertEcEvent(_data.getCarryCheName(), "ERTP", _waGkeyForMoveToDestination, null, true);

    assertEcEvent(_data.getCarryCheName(), "SUMA", null, null, true);

    reportUncheckedEcEvents(_data.getUnitId());
    endHibernate();
  }

  private void performScenario() {
    // The wait ends when the last item, SPREADER_DEST_JOB_ABORTED, is marked or after 600 seconds.
    // The final assertTrue then requires every item, since reaching the last one does not prove
    // the earlier ones.
    waitForCheckListItem(CheckListItem.SPREADER_DEST_JOB_ABORTED, MAX_TESTCOMPLETION_TIME_SECS);
    sleep(10);
    _timer.reportTotalInterval("End Execution Timer");
    reportCheckList(_data.getUnitId());
    assertTrue(getFirstUncompletedCheckListItem() + " occurred", checkListComplete());
  }

  /**
   * There are four items per work assignment: entered, dispatched, accepted and aborted. The first
   * group is for the move to the spreader and the second for the move to the destination.
   */
  private enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
    ORIGIN_SPREADER_ECI_ASC_UNORDERED_ENTERED,
    ORIGIN_SPREADER_CONTAINER_DISPATCHED,
    ORIGIN_SPREADER_JOB_ACCEPTED,
    ORIGIN_SPREADER_JOB_ABORTED,

    SPREADER_DEST_ECI_ASC_UNORDERED_ENTERED,
    SPREADER_DEST_CONTAINER_DISPATCHED,
    SPREADER_DEST_JOB_ACCEPTED,
    SPREADER_DEST_JOB_ABORTED
  }

  private MuleTestComponent setupTestComponent() {
    MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
    muleComponent.addEventCallback(this);
    muleComponent.setActive(true);
    return muleComponent;
  }

  public void setTestData(BasicIntraBlockJobTestData inData) {
    assertNull(_data);

    // Setting the data also clears _standAlone, resets the checklist and starts the execution
    // timer that performScenario reports at its end.
    _data = inData;
    _standAlone = false;
    resetCheckList();
    _timer.reportInterval("Start Execution Timer", true);
  }

  public BasicIntraBlockJobTestData getTestData() {
    return _data;
  }

  private void resetTestData() throws BizViolation {
    // _data is cleared first so that the assertNull in setTestData passes on a reset.
    _data = null;

    startHibernateWithEciUser();

    BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
    data.reset();
    setTestData(data);

    endHibernate();
  }

  @Override
  protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
    return CheckListItem.values();
  }

  @Override
  protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
    BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
    LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

    // A CHE event for the carry CHE of type ECI_ASC_UNORDERED_ENTERED is assigned by whether the
    // spreader gkey is already known. For example, if the first such event arrives while the gkey
    // is still -1, it marks the origin item; any later one marks the destination item.
    if ("Che".equals(inEvent.getPrimaryEntityName())) {
      Serializable cheGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
      if (cheGkey.equals(_data.getCarryCheGkey()) && inEvent.getEventType().equals(BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED.getName())) {
        if (_waGkeyForMoveToSpreader.longValue() == -1L) {
          markCheckListItem(CheckListItem.ORIGIN_SPREADER_ECI_ASC_UNORDERED_ENTERED, null);
        } else {
          markCheckListItem(CheckListItem.SPREADER_DEST_ECI_ASC_UNORDERED_ENTERED, null);
        }
      }
    }

    // The first ASC_UNORDERED WA event for the carry che sets the spreader WA gkey and the first
    // for another WA sets the destination WA gkey; after both are set, further events change neither.
    if ("WorkAssignment".equals(inEvent.getPrimaryEntityName()) &&
        _data.getCarryCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE)) &&
        WaMovePurposeEnum.ASC_UNORDERED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM))) {
      if (_waGkeyForMoveToSpreader.longValue() == -1L) {
        _waGkeyForMoveToSpreader = (Long) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
      } else if (_waGkeyForMoveToDestination.longValue() == -1L &&
          !_waGkeyForMoveToSpreader.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
        _waGkeyForMoveToDestination = (Long) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
      }
    }

    // This status check applies to any event whose primary key equals the captured gkey, not only
    // to WorkAssignment events. The status values UNKNOWN, ACCEPTED and ABORTED map to the
    // dispatched, accepted and aborted items in turn.
    if (_waGkeyForMoveToSpreader.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
        markCheckListItem(CheckListItem.ORIGIN_SPREADER_CONTAINER_DISPATCHED, _data.getUnitId());
      } else if (WaStatusEnum.ACCEPTED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
        markCheckListItem(CheckListItem.ORIGIN_SPREADER_JOB_ACCEPTED, _data.getUnitId());
      } else if (WaStatusEnum.ABORTED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
        markCheckListItem(CheckListItem.ORIGIN_SPREADER_JOB_ABORTED, _data.getUnitId());
      }
    }

    if (_waGkeyForMoveToDestination.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
        markCheckListItem(CheckListItem.SPREADER_DEST_CONTAINER_DISPATCHED, _data.getUnitId());
      } else if (WaStatusEnum.ACCEPTED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
        markCheckListItem(CheckListItem.SPREADER_DEST_JOB_ACCEPTED, _data.getUnitId());
      } else if (WaStatusEnum.ABORTED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
        markCheckListItem(CheckListItem.SPREADER_DEST_JOB_ABORTED, _data.getUnitId());
      }
    }
  }


  /**
   * 10 * 60 gives a 600-second limit, passed to waitForCheckListItem as seconds.
   */
  private static final int MAX_TESTCOMPLETION_TIME_SECS = 10 * 60;

  /**
   * Builds the YCCOQ_ORIG_* columns for an emulated command queue row. All values are passed as
   * strings, for example bay "005".
   */
  private static Map<String, Object> getCommandQueueOriginFields(String inBlock, String inBayType, String inBay, String inCell, String inTier) {
    Map<String, Object> fields = new HashMap<>();

    fields.put("YCCOQ_ORIG_BLOCK", inBlock);
    fields.put("YCCOQ_ORIG_BAY_TYPE", inBayType);
    fields.put("YCCOQ_ORIG_BAY", inBay);
    fields.put("YCCOQ_ORIG_CELL", inCell);
    fields.put("YCCOQ_ORIG_TIER", inTier);

    return fields;
  }

  /**
   * Same as the origin builder but for the YCCOQ_ACTUAL_DEST_* columns; the spreader rows use "0"
   * for bay, cell and tier.
   */
  private static Map<String, Object> getCommandQueueActualDestFields(String inBlock, String inBayType, String inBay, String inCell, String inTier) {
    Map<String, Object> fields = new HashMap<>();

    fields.put("YCCOQ_ACTUAL_DEST_BLOCK", inBlock);
    fields.put("YCCOQ_ACTUAL_DEST_BAY_TYPE", inBayType);
    fields.put("YCCOQ_ACTUAL_DEST_BAY", inBay);
    fields.put("YCCOQ_ACTUAL_DEST_CELL", inCell);
    fields.put("YCCOQ_ACTUAL_DEST_TIER", inTier);

    return fields;
  }

  private static final Logger LOGGER = Logger.getLogger(YcAscAbortedUnorderedMoveJobExecutionSaTestSuite.class);

  /**
   * -1 marks a work assignment gkey that no bus event has supplied yet. evaluateEventChecklist
   * replaces it once, and the checks read it afterwards.
   */
  private Long _waGkeyForMoveToSpreader = -1L;
  private Long _waGkeyForMoveToDestination = -1L;
  private BasicIntraBlockJobTestData _data;
  /**
   * The helper stays null unless setUp found ECI initialized.
   */
  private YardCraneCommandEmulationHelper _yardCraneCommandEmulationHelper;

}
