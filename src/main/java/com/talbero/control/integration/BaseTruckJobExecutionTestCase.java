/*
 * Runs a truck transfer job for one container and checks its results, leaving subclasses to name
 * the transfer work instruction and CHE, supply the data and check the unit visit.
 * testTruckJobExecution reloads the data, registers this instance as the Mule event callback and
 * starts the ASC auto-dispatch Quartz job, then executeTruckTransfer waits for the completion
 * acknowledgement and checks the stored entities. The finally block stops the job and unregisters
 * the callback in reverse order. Event handling follows the transtainer test, keyed by the unit
 * id, and _waGkey is learned from bus events.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * Base class for Eci tests that perform Truck jobs.
 *
 */
public abstract class BaseTruckJobExecutionTestCase extends BaseAutoJobExecutionTestCase {

  private static final Logger LOGGER = Logger.getLogger(BaseTruckJobExecutionTestCase.class);

  /**
   * Protected, together with the checklist enum, so subclasses can use the same limit and items.
   */
  protected static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

  protected enum CheckListItem implements ICheckListItem {
    JOB_DISPATCHED_TO_ASC,
    JOB_INITIALIZED,
    JOB_SENT,
    JOB_ACCEPTED,
    JOB_LIFTED,
    JOB_COMPLETED,
    JOB_COMPLETED_ACK
  }

  /**
   * Constructor.
   */
  public BaseTruckJobExecutionTestCase(@NotNull String inTestName) {
    super(inTestName);
  }

  public void testTruckJobExecution() throws BizViolation {
    failIfNoCandidateEci();
    resetTestData();
    // The callback is registered before auto-dispatch starts, so events from the first dispatch
    // are already seen.
    useMuleTestComponent(this, true);
    startAscAutoDispatchJob();
    try {
      executeTruckTransfer();
    } finally {
      stopAscAutoDispatchJob();
      useMuleTestComponent(this, false);
    }
  }

  protected void startAscAutoDispatchJob() {
    _ascScheduleJob = startAscAutoDispatch();
  }

  protected void stopAscAutoDispatchJob() {
    // Deletes the Quartz job stored by startAscAutoDispatchJob.
    deleteQuartzJobIfScheduled(_ascScheduleJob);
  }

  @Override
  protected void useMuleTestComponent(@NotNull EventCallback inCallback, boolean inActivate) {
    // Logged at INFO, whatever level the logger is set to.
    LogUtils.forceLogAtInfo(LOGGER, String.format("%s mule event listener...", inActivate ? "Starting" : "Stopping"));
    MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
    if (inActivate) {
      muleComponent.setEventCallback(inCallback);
    } else {
      muleComponent.removeEventCallback(inCallback);
    }
    // The component's active flag follows inActivate, so deactivating both removes the callback
    // and switches the component off.
    muleComponent.setActive(inActivate);
  }

  protected abstract Serializable getTransferWiGkey();

  protected abstract Che getTransferChe();

  protected abstract String getTransferCheName();

  protected abstract BaseSingleCntrMoveTestData getLocalTestData();

  protected abstract void checkUnitFacilityVisit();

  /**
   * Reset data must be called before the test.
   */
  protected void resetTestData() throws BizViolation {
    startHibernateWithEciUser();
    // Unlike the other two test bases, this assigns _data directly with no null assertion and
    // leaves _standAlone and the timer untouched, so reset can be repeated.
    _data = getLocalTestData();
    _data.reset();
    resetCheckList();
    endHibernate();
  }

  protected void executeTruckTransfer() {
      // performScenario comes first because it waits for the events that set _waGkey, which
      // checkWorkAssignments then hydrates.
      performScenario();
      checkWorkAssignments();
      checkWorkInstructions();
      checkUnitFacilityVisit();
      checkChes();
      checkEcEvents();
  }

  protected void checkEciRequests(){
  }

  @Override
  @NotNull
  protected ICheckListItem[] getCheckListItemValues() {
    return CheckListItem.values();
  }

  /**
   * Simple method that sorts through Event Bus messages and marks checklist items acordingly.
   *
   * @param inMessage bus event.
   */
  @Override
  protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
    BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
    LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId["
        + inMessage.getCorrelationId() + "] Recipients["
        + inMessage.getOutboundProperty("recipients") + "]");

    if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
      // Each event with UNKNOWN status replaces _waGkey and marks the job as sent to the ASC.
      if(WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
        _waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
        markCheckListItem(CheckListItem.JOB_DISPATCHED_TO_ASC, _data.getUnitId());
      }
      markCheckListWaStatusChange(inEvent, _data.getUnitId(),
          CheckListItem.JOB_INITIALIZED,
          CheckListItem.JOB_SENT,
          CheckListItem.JOB_ACCEPTED,
          CheckListItem.JOB_COMPLETED);

      // getTransferWiGkey is read twice per event; a null result marks nothing.
      if (getTransferWiGkey() != null && WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE))
          && getTransferWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
        markCheckListItem(CheckListItem.JOB_LIFTED, _data.getUnitId());
      }

      if(BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
          && BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
        markCheckListItem(CheckListItem.JOB_COMPLETED_ACK, _data.getUnitId());
      }
    }
  }

  /**
   * Execute the test scenario.
   */
  protected void performScenario() {
    waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
    // The callback is removed right after the wait so verification is not disturbed by later
    // events; the finally block in testTruckJobExecution removes it again.
    EventBusTestUtils.getTestComponent().removeEventCallback(this);
    _timer.reportTotalInterval("End Execution Timer");
    reportAndAssertCheckList(_data.getUnitId());
  }

  protected void checkWorkAssignments() {
    startHibernateWithEciUser();
    // _waGkey was captured from the bus events; if none with UNKNOWN status arrived it is still
    // null here.
    WorkAssignment wa = WorkAssignment.hydrate(_waGkey);
    assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
    endHibernate();
  }

  protected void checkWorkInstructions() {
    startHibernateWithEciUser();
    WorkInstruction wi = WorkInstruction.hydrate(getTransferWiGkey());
    assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
    endHibernate();
    assertWiMvhsCheIdFields();
  }

  /**
   * We verify that Che Id is properly set in MoveHistory.
   */
  protected void assertWiMvhsCheIdFields() {
    startHibernateWithEciUser();
    WorkInstruction transferWi = WorkInstruction.hydrate(getTransferWiGkey());
    // Unlike the transtainer test, expects possibly different CHEs for the fetch, carry and put
    // steps, as named in the test data.
    assertMoveHistoryCheId(transferWi, _data.getFetchCheName(), _data.getCarryCheName(), _data.getPutCheName());
    endHibernate();
  }

  protected void checkChes() {
    startHibernateWithEciUser();
    Che che = getTransferChe();
    assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
    endHibernate();
  }

  protected void checkEcEvents() {
    startHibernateWithEciUser();
    checkAscContainerMoveEvents(getTransferCheName(), _waGkey, _data.getUnitId());
    reportUncheckedEcEvents(_data.getUnitId());
    endHibernate();
  }

  /**
   * Stays null until resetTestData loads it; evaluateEventChecklist and the checks all read it.
   */
  protected BaseSingleCntrMoveTestData _data = null;
  protected Serializable _waGkey;
  protected QuartzJobDetail _ascScheduleJob;

}
