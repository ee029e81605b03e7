/*
 * Drives an integration test of a single reposition job: testRepositionFlow reloads test data
 * inside a Hibernate session and then hands over to the inherited Mule, scheduling and dispatching
 * harness. That harness runs performTestScenario, which dispatches the drive instruction, and
 * verifyTestOutcome, which reads the stored entities back. Meanwhile evaluateEventChecklist sees
 * each bus message, learns the work assignment gkey from the events and marks checklist items.
 * Subclasses supply the data, the ECS order and command checks and the event type that counts as
 * completion, while the ASC scheduler, AHT scheduler and CHE dispatcher hooks all answer false.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.data.BaseRepositionTestData;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public abstract class BaseRepositionJobExecutionTestCase extends BaseAutoJobExecutionTestCase {

  private static final Logger LOGGER = Logger.getLogger(BaseRepositionJobExecutionTestCase.class);

  /**
   * Filled only from incoming bus events, not from the test data, so it stays null until a
   * matching WorkAssignment or drive instruction event arrives; checkWorkAssignment hydrates
   * whatever was captured.
   */
  private Serializable _workAssignmentGkey;
  protected BaseRepositionTestData _data;
  /**
   * Upper bound in seconds given to waitForCheckListItem for the final acknowledgement item.
   */
  private static final int MAX_TESTCOMPLETION_TIME_SECS = 30;

  private enum CheckListItem implements ICheckListItem {
    JOB_INITIALIZED,
    JOB_SENT,
    JOB_ACCEPTED,
    DI_UNDERWAY,
    CHE_REPOSITIONING,
    JOB_COMPLETED,
    DI_COMPLETE,
    JOB_COMPLETED_ACK
  }

  /**
   * Constructor.
   */
  public BaseRepositionJobExecutionTestCase(@NotNull String inTestName) {
    super(inTestName);
  }

  public void testRepositionFlow() throws BizViolation {
    failIfNoCandidateEci();
    resetTestData();
    assertScenarioWithMuleAndSchedulingAndDispatching();      
  }

  /**
   * Resets data (must be called before test).
   *
   * @throws BizViolation if errors occur during the reset process
   */
  private void resetTestData() throws BizViolation {
    startHibernateWithEciUser();
    BaseRepositionTestData data = getLocalTestData();
    data.reset();
    setTestData(data);
    endHibernate();
  }

  public void setTestData(@NotNull BaseRepositionTestData inData) {
    // Guards against reuse: a second call on the same instance fails here because _data is already
    // set.
    assertNull(_data);
    _data = inData;
    _standAlone = false;
    resetCheckList();
    _timer.reportInterval("Start Execution Timer", true);
  }

  @Override
  protected void performTestScenario() throws Exception {
    // The dispatch runs in its own session at the yard, and the session is closed before the wait
    // for the acknowledgement begins.
    startHibernateAtYard1111();
    _data.dispatchDi();
    endHibernate();
    waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
    _timer.reportTotalInterval("End Execution Timer");
    reportAndAssertCheckList();
  }

  @Override
  protected void verifyTestOutcome() throws BizViolation {
    checkWorkAssignment();
    checkDriveInstruction();
    // After a completed reposition the CHE is expected back at IDLE.
    CheJobStepStateEnum cheJobStep = CheJobStepStateEnum.IDLE;
    checkChe(cheJobStep);
    checkEcsOrder();
    checkEcsCommand();
    checkEcEvents();
  }

  private void checkEcEvents() throws BizViolation {
    startHibernateWithEciUser();
    checkAgvRepositionEvents(_data.getCheName(), _data.getWaGkey());
    reportUncheckedEcEvents();
    endHibernate();
  }

  /**
   * Checks checklist items related to the particular integration's event.
   *
   * @param inMessage bus event to check.
   */
  @Override
  protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
    BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
    LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId["
        + inMessage.getCorrelationId() + "] Recipients["
        + inMessage.getOutboundProperty("recipients") + "]");
    // Takes the gkey from the first WorkAssignment event whose CHE field equals the test CHE gkey;
    // the null check keeps later assignments for the same CHE from replacing it.
    if(WorkAssignment.class.getSimpleName().equals(inEvent.getPrimaryEntityName())
        && _data.getCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))
        && _workAssignmentGkey == null) {
      _workAssignmentGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
    }
    // Matches events whose primary key is the test CHE, so only a CHE update showing the
    // REPOSITIONING step marks the item.
    if(_data.getCheGkey() != null && _data.getCheGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))
        && CheJobStepStateEnum.REPOSITIONING.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
      markCheckListItem(CheckListItem.CHE_REPOSITIONING);
    }
    if(_data.getDiGkey() != null && _data.getDiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      // Fallback when no WorkAssignment event was seen first: the drive instruction event carries
      // the assignment gkey in DI_WORK_ASSIGNMENT.
      if(_workAssignmentGkey == null) {
        _workAssignmentGkey = (Serializable) inEvent.getFieldValue(ControlField.DI_WORK_ASSIGNMENT);
      }
      // Only UNDERWAY and COMPLETE are tracked; any other drive instruction status marks nothing.
      if(DriveInstructionStatusEnum.UNDERWAY.equals(inEvent.getFieldValue(ControlField.DI_STATUS))) {
        markCheckListItem(CheckListItem.DI_UNDERWAY);
      } else if(DriveInstructionStatusEnum.COMPLETE.equals(inEvent.getFieldValue(ControlField.DI_STATUS))) {
        markCheckListItem(CheckListItem.DI_COMPLETE);
      }
    }
    // Events on the work assignment itself pass to markCheckListWaStatusChange along with the four
    // job items, so it can only fire once the gkey has been learned above.
    if(_workAssignmentGkey != null && _workAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      markCheckListWaStatusChange(inEvent, CheckListItem.JOB_INITIALIZED, CheckListItem.JOB_SENT,
          CheckListItem.JOB_ACCEPTED, CheckListItem.JOB_COMPLETED);
    }
    // Completion is an ECS update acknowledgement whose ECI bus event type field names the
    // subclass's completion event type, e.g. the type returned by getCheCompletionEventType.
    if(BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
        && getCheCompletionEventType().getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
      markCheckListItem(CheckListItem.JOB_COMPLETED_ACK);
    }
  }

  protected void checkWorkAssignment() {
    // The finally block closes the session even when the assertion fails, so later checks can open
    // a new one.
    try {
      startHibernateWithEciUser();
      WorkAssignment wa = WorkAssignment.hydrate(_workAssignmentGkey);
      assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
    } finally {
      endHibernate();
    }
  }

  protected void checkDriveInstruction() {
    try {
      startHibernateWithEciUser();
      assertEquals(DriveInstructionStatusEnum.COMPLETE, _data.getDi().getDiStatus());
    } finally {
      endHibernate();
    }
  }

  protected void checkChe(@NotNull CheJobStepStateEnum inExpectedJobStep) {
    try {
      startHibernateWithEciUser();
      assertEquals(inExpectedJobStep, _data.getChe().getCheJobStepStateEnum());
      // Besides the job step, the CHE's last known position must equal the drive instruction's
      // position, which shows the move reached its target.
      assertEquals(_data.getDi().getDiPosition(), _data.getChe().getCheLastKnownLocPos());
    } finally {
      endHibernate();
    }
  }

  @Override
  protected ICheckListItem[] getCheckListItemValues() {
    return CheckListItem.values();
  }

  @Override
  protected boolean shouldStartAscScheduler() {
    return false;
  }

  @Override
  protected boolean shouldStartAhtScheduler() {
    return false;
  }

  @Override
  protected boolean shouldStartCheDispatcher() {
    return false;
  }

  protected abstract BaseRepositionTestData getLocalTestData();

  protected abstract void checkEcsCommand() throws BizViolation;

  protected abstract void checkEcsOrder() throws BizViolation;

  @NotNull
  protected abstract BusEventTypeEnum getCheCompletionEventType();

}
