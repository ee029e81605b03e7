/*
 * Runs an automated twin inter-block move test in which one carry machine moves two containers and
 * is tracked through an unladen job and then a laden job. resetTestData turns bus events off while
 * it builds the data, prepares transfer-zone work instructions and two fetch moves, and then turns
 * events back on. evaluateEventChecklist marks checklist items as bus events arrive, and it
 * records the first and second work assignments dispatched to the carry machine. call() runs
 * performTestScenario, which waits for the final acknowledgement and checks the two job-order
 * requests. It then runs verifyTestOutcome, which checks work assignments, work instructions, unit
 * visits, machines and equipment events against the stored data and keys.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.TwinTarget;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.data.tls.TlsInterBlockTwinJobTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.ServicesMovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.services.ServicesField;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public class TlsAutoShuttleTwinInterBlockJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object>, TlsXmlNames {

  /**
   * Items are marked from bus events, and performTestScenario waits only for the last item,
   * LADEN_JOB_COMPLETED_ACK. reportAndAssertCheckList then reports on the whole list.
   */
  private enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
    UNLADEN_JOB_DISPATCHED,
    UNLADEN_JOB_INITIALIZED,
    UNLADEN_JOB_SENT,
    UNLADEN_JOB_ACCEPTED,
    UNLADEN_JOB_ARRIVED,
    UNLADEN_JOB_COMPLETED,
    LADEN_JOB_DISPATCHED,
    LADEN_JOB_INITIALIZED,
    LADEN_JOB_SENT,
    LADEN_JOB_ACCEPTED,
    LADEN_JOB_ARRIVED,
    LADEN_JOB_COMPLETED,
    LADEN_JOB_COMPLETED_ACK;

  }
  private static final Logger LOGGER = Logger.getLogger(TlsAutoShuttleTwinInterBlockJobExecutionSaTestSuite.class);

  static {
    LOGGER.setLevel(Level.INFO);
  }

  /**
   * Upper bound on how long performTestScenario waits for the laden completion acknowledgement.
   */
  private static final int MAX_TESTCOMPLETION_TIME_SECS = 600; // 10 mins

  private BasicInterBlockTwinJobTestData _data;
  /**
   * Work-assignment keys of the two fetch moves are recorded in resetTestData and later used by
   * checkEcEvents to match equipment events. Each stays -1L until it is set.
   */
  private Serializable _fetchWorkAssignment1Gkey = -1L;
  private Serializable _fetchWorkAssignment2Gkey = -1L;
  /**
   * -1L means not yet known. The first dispatch event for the carry machine fills the unladen key
   * and the second fills the laden key. isEventOfInterest and the status matching compare incoming
   * events against these keys.
   */
  private Serializable _unladenWorkAssignmentGkey = -1L;
  private Serializable _ladenWorkAssignmentGkey = -1L;

  // xml requests
  private TlsAssertRequests _tlsRequests;


  public TlsAutoShuttleTwinInterBlockJobExecutionSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Fails at once if there is no TLS ECI. It then prepares the data before it runs the scenario.
   */
  public void testInterBlockJobExecution() throws BizViolation {
    failIfNoTlsEci();
    resetTestData();
    assertScenarioWithMuleAndSchedulingAndDispatching();
  }

  /**
   * Because _data must be null, test data can be set only once per instance. Clearing _standAlone
   * makes verifyTestOutcome skip checkChes.
   */
  public void setTestData(@NotNull BasicInterBlockTwinJobTestData inData) {
    assertNull(_data);
    _data = inData;
    _standAlone = false;
    resetCheckList();
    _timer.reportInterval("Start Execution Timer", true);
  }

  @Override
  public Object call() throws Exception {
    LogUtils.forceLogAtInfo(LOGGER, String.format("call() started"));
    MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();

    try {
      LOGGER.info("Performing Inter block move for " + _data.getUnitId());
      performTestScenario();
      verifyTestOutcome();
    } finally {
      // Runs even if the scenario or the verification throws, so this instance stops receiving
      // event callbacks in every case.
      testComponent.removeEventCallback(this);
    }
    LogUtils.forceLogAtInfo(LOGGER, String.format("call() finished"));
    return new Object();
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
  protected void performTestScenario() throws Exception {
    // Takes a new request recorder before waiting, and checkEciRequests later reads from it.
    _tlsRequests = TlsAssertRequests.getNewInstance();

    // Blocks until the acknowledgement item is marked or 600 seconds pass.
    waitForCheckListItem(CheckListItem.LADEN_JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);

    // The callback is removed before the checks so that late events cannot mark items while the
    // checklist is reported. call() removes it again in its finally block.
    EventBusTestUtils.getTestComponent().removeEventCallback(this);

    _timer.reportTotalInterval("End Execution Timer");

    checkEciRequests();
    reportAndAssertCheckList();
  }

  protected boolean checkEciRequests() {
    // log order move request for quick visual inspection
    _tlsRequests.log().assertRequestCount(2);

    // The first request must be an AddJobOrderRequest for the carry machine with a PICK step. Its
    // TwinTarget must name unit 1 as Container1ID and unit 2 as Container2ID.
    _tlsRequests.assertRequestSent(0)
            .assertRootType(AddJobOrderRequest.class)
            .assertJob()
            .assertElement("CHEID").assertValue(_data.getCarryCheName()).up()
            .assertJobSteps().assertJobStep(JobTypeEnum.PICK.value(), true)
            .assertTypeInstance("Target", TwinTarget.class)
            .assertElement("Container1ID").assertAttribute("Name", _data.getUnit1Id())
            .up()
            .assertElement("Container2ID").assertAttribute("Name", _data.getUnit2Id())
            .up();

    // The second request has the same shape with a GROUND step, and the containers keep the same
    // order.
    _tlsRequests.assertRequestSent(1)
            .assertRootType(AddJobOrderRequest.class)
            .assertJob()
            .assertElement("CHEID").assertValue(_data.getCarryCheName()).up()
            .assertJobSteps().assertJobStep(JobTypeEnum.GROUND.value(), true)
            .assertTypeInstance("Target", TwinTarget.class)
            .assertElement("Container1ID").assertAttribute("Name", _data.getUnit1Id())
            .up()
            .assertElement("Container2ID").assertAttribute("Name", _data.getUnit2Id())
            .up();

    return true;
  }

  @Override
  protected void verifyTestOutcome() throws BizViolation {
    checkWorkAssignments();
    checkWorkInstructions();
    checkUnitFacilityVisit();

    // setTestData sets _standAlone to false, so this branch is skipped after resetTestData has
    // run.
    if (_standAlone) {
      // Validate only if we are running the test case alone
      checkChes();
    }

    checkEcEvents();
  }

  @Override
  protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
    // The payload is cast to BaseBusEvent, so any other payload type throws ClassCastException
    // here.
    BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();

    LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage
            .getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

    if (!isEventOfInterest(inEvent)) {
      return;
    }

    // dispatch event
    if (_data.getCarryCheGkey() != null //is not null value
        && _data.getCarryCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
      // Any relevant event whose WORKASSIGNMENT_CHE is the carry machine counts as a dispatch. For
      // example, if events for assignments 101 and then 102 arrive, the unladen key becomes 101,
      // the laden key becomes 102, and later events leave both unchanged.
      if (_unladenWorkAssignmentGkey.equals(-1L)) { // first job
        _unladenWorkAssignmentGkey = (Serializable) inEvent.getFieldValue(inEvent
            .getPrimaryKeyField());
        markCheckListItem(CheckListItem.UNLADEN_JOB_DISPATCHED, _data.getUnitId());

      } else if (!_unladenWorkAssignmentGkey.equals(-1L) && _ladenWorkAssignmentGkey.equals(-1L)) {
        _ladenWorkAssignmentGkey = (Serializable) inEvent.getFieldValue(inEvent
            .getPrimaryKeyField());
        markCheckListItem(CheckListItem.LADEN_JOB_DISPATCHED, _data.getUnitId());
      }
    }

    //jobStep event
    if (!_unladenWorkAssignmentGkey.equals(-1L)
        && CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
      // The collect-row state marks the unladen arrival once the unladen key is known. Because of
      // the else, the drop-row check for the laden arrival runs only when the collect-row case did
      // not match.
      markCheckListItem(CheckListItem.UNLADEN_JOB_ARRIVED, _data.getUnitId());
    } else if (!_ladenWorkAssignmentGkey.equals(-1L)
        && CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
      markCheckListItem(CheckListItem.LADEN_JOB_ARRIVED, _data.getUnitId());
    }

    //WorkAssignment events
    if (_unladenWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent
        .getPrimaryKeyField()))) {
      // Events whose primary key is the unladen assignment pass through
      // markCheckListWaStatusChange, which marks the unladen status items.
      markCheckListWaStatusChange(inEvent, _data.getUnitId(),
                                  CheckListItem.UNLADEN_JOB_INITIALIZED,
                                  CheckListItem.UNLADEN_JOB_SENT,
                                  CheckListItem.UNLADEN_JOB_ACCEPTED,
                                  CheckListItem.UNLADEN_JOB_COMPLETED
      );
    }
    if (_ladenWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent
        .getPrimaryKeyField()))) {
      markCheckListWaStatusChange(inEvent, _data.getUnitId(),
                                  CheckListItem.LADEN_JOB_INITIALIZED,
                                  CheckListItem.LADEN_JOB_SENT,
                                  CheckListItem.LADEN_JOB_ACCEPTED,
                                  CheckListItem.LADEN_JOB_COMPLETED
      );
      // The completion acknowledgement is accepted only on the laden assignment. The event must be
      // an ECSUPDATE_ACKNOWLEDGED event whose ECI bus event type field is AGV_ORDER_COMPLETED.
      if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
          && BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
        markCheckListItem(CheckListItem.LADEN_JOB_COMPLETED_ACK, _data.getUnitId());
      }
    }
  }


  private void resetTestData() throws BizViolation { //NOSONAR
    // Turning event distribution off keeps setup changes from reaching the checklist callback. It
    // is turned back on as the last step.
    EventBusTestUtils.setEventDistribution(false); // no msgs while initializing automation data
    changeModelForYard1111("641211");
    startHibernateWithEciUser();

    BasicInterBlockTwinJobTestData data = TlsInterBlockTwinJobTestData.getTestData();
    data.reset();
    // setTestData asserts that _data is null, so this method can run only once per instance.
    setTestData(data);


    // After this setting changes, the session is closed and reopened, so the setup that follows
    // runs in a fresh session.
    setSetting(ControlConfig.CONTROL_ASH_QUEUE_NEXT_ORDER, true);

    endHibernate();
    startHibernateWithEciUser();

    Che carryChe = data.getCarryChe();

    WorkInstruction carryWi = data.getCarryWi1();
    // Both carry work instructions get a transfer-zone work instruction for the carry machine,
    // using the same asynchronous transfer type request.
    ControlTestUtils.findOrCreateTransferZoneWorkInstruction(carryWi, QueueServerClass.getAsynchronousTransferTypeRequest(true), carryChe);

     carryWi = data.getCarryWi2();
    ControlTestUtils.findOrCreateTransferZoneWorkInstruction(carryWi, QueueServerClass.getAsynchronousTransferTypeRequest(true), carryChe);

    // Each unit's yard visit is moved by its own fetch machine. The resulting work-assignment keys
    // are kept for checkEcEvents.
    WorkInstruction wiToTz1 = data.performAscMove(data.getUyv1(), data.getFetchChe1());
    _fetchWorkAssignment1Gkey = wiToTz1.getWiCheWorkAssignment().getWorkassignmentGkey();

    WorkInstruction wiToTz2 = data.performAscMove(data.getUyv2(), data.getFetchChe2());
    _fetchWorkAssignment2Gkey = wiToTz2.getWiCheWorkAssignment().getWorkassignmentGkey();

    endHibernate();
    EventBusTestUtils.setEventDistribution(true);
  }

  /**
   * An event is relevant if it is a work-assignment event for a recorded key, a machine event for
   * the carry machine, or an event about either unit. While both keys are still -1L, a
   * work-assignment event can pass only through the unit checks.
   */
  private boolean isEventOfInterest(@NotNull BaseBusEvent inEvent) throws BizViolation {
    boolean isOfInterest = false;

    if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
      Serializable waGkey = inEvent.getEntityPrimaryKey();
      // This is a Java assert, so it is checked only when assertions are enabled.
      assert (waGkey != null);

      isOfInterest = waGkey.equals(_unladenWorkAssignmentGkey) || waGkey.equals(_ladenWorkAssignmentGkey);
    } else if ("Che".equals(inEvent.getPrimaryEntityName())) {
      isOfInterest = _data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
    }

    return isOfInterest || isEventForTestUnit(inEvent, _data.getUyv1Gkey()) || isEventForTestUnit(inEvent, _data.getUyv2Gkey());
  }

  private void checkWorkAssignments() {
    startHibernateWithEciUser();

    // Each assignment is loaded by its recorded key and must be COMPLETED. If no dispatch was
    // seen, the key is still -1L.
    WorkAssignment unladenWa = WorkAssignment.hydrate(_unladenWorkAssignmentGkey);
    assertEquals(WaStatusEnum.COMPLETED, unladenWa.getWorkassignmentStatusEnum());
    WorkAssignment ladenWa = WorkAssignment.hydrate(_ladenWorkAssignmentGkey);
    assertEquals(WaStatusEnum.COMPLETED, ladenWa.getWorkassignmentStatusEnum());
    endHibernate();
  }

  private void checkWorkInstructions() {
    startHibernateWithEciUser();
    // Both carry work instructions must be COMPLETE with door direction AFT. The time fields and
    // move-history machine IDs are then checked, each in its own session, after this session ends.
    WorkInstruction wi = _data.getCarryWi1();
    assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
    DoorDirectionEnum carryWiDoorDir = wi.getWiDoorDirection();
    assertNotNull("null carryWiDoorDir", carryWiDoorDir);
    assertEquals(DoorDirectionEnum.AFT, carryWiDoorDir);

    wi = _data.getCarryWi2();
    assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
    carryWiDoorDir = wi.getWiDoorDirection();
    assertNotNull("null carryWiDoorDir", carryWiDoorDir);
    assertEquals(DoorDirectionEnum.AFT, carryWiDoorDir);

    endHibernate();

    assertCarryCheTimeFields();
    assertWiMvhsCheIdFields();
  }

  private void assertWiMvhsCheIdFields() {
    startHibernateWithEciUser();
    assertMoveHistoryCheId(_data.getCarryWi1());
    assertMoveHistoryCheId(_data.getCarryWi2());
    endHibernate();

  }

  private void assertMoveHistoryCheId(WorkInstruction inCarryWi1) {
    // Passes the carry machine's name for each of the three machine-name arguments of the
    // overload.
    assertMoveHistoryCheId(inCarryWi1,
                           _data.getCarryCheName(),
                           _data.getCarryCheName(),
                           _data.getCarryCheName()
    );
  }

  private void assertCarryCheTimeFields() {
    startHibernateWithEciUser();

    assertCarryCheTimeFields(_data.getCarryWi1());
    assertCarryCheTimeFields(_data.getCarryWi2());

    endHibernate();

  }

  /**
   * Each move-history time field is checked against a carry-machine equipment event of a given
   * type on a given assignment. Dispatch time uses DSPT on the laden job and fetch-ready uses AYCO
   * on the unladen job. Arrival, put-ready and carry-complete all use AYDR on the laden job. The
   * fetch and put times are compared with move events ordered by applied date, earliest first.
   */
  private void assertCarryCheTimeFields(WorkInstruction inCarryWi) {
    String carryChe = _data.getCarryCheName();
    String dispatchEcEventType = "DSPT";

    assertWiMvhsTimeField(inCarryWi,
                          MovesField.MVHS_TIME_CARRY_CHE_DISPATCH,
                          carryChe,
                          dispatchEcEventType,
                          _ladenWorkAssignmentGkey
    );

    String artcEcEventType = "AYCO";
    assertWiMvhsTimeField(inCarryWi,
                          MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY,
                          carryChe,
                          artcEcEventType,
                          _unladenWorkAssignmentGkey
    );

    assertWiMvEventTimeField(inCarryWi,
                             BaseControlTestCase.CheMoveRoleTypeEnum.CARRY,
                             MovesField.MVHS_TIME_FETCH,
                             ServicesMovesField.MVE_TIME_FETCH,
                             Ordering.asc(ServicesField.EVNT_APPLIED_DATE)
    );

    String artdEcEventType = "AYDR";
    assertWiMvhsTimeField(inCarryWi,
                          MovesField.MVHS_T_Z_ARRIVAL_TIME,
                          carryChe,
                          artdEcEventType,
                          _ladenWorkAssignmentGkey
    );

    assertWiMvhsTimeField(inCarryWi,
                          MovesField.MVHS_TIME_CARRY_CHE_PUT_READY,
                          carryChe,
                          artdEcEventType,
                          _ladenWorkAssignmentGkey
    );

    assertWiMvhsTimeField(inCarryWi,
                          MovesField.MVHS_TIME_CARRY_COMPLETE,
                          carryChe,
                          artdEcEventType,
                          _ladenWorkAssignmentGkey
    );

    assertWiMvEventTimeField(inCarryWi,
                             BaseControlTestCase.CheMoveRoleTypeEnum.CARRY,
                             MovesField.MVHS_TIME_PUT,
                             ServicesMovesField.MVE_TIME_PUT,
                             Ordering.asc(ServicesField.EVNT_APPLIED_DATE)
    );
  }

  /**
   * Runs only when _standAlone is true. Fetch machine 1, the carry machine and put machine 1 must
   * all be IDLE.
   */
  private void checkChes() {
    startHibernateWithEciUser();

    Che fetchChe = _data.getFetchChe1();
    assertEquals(CheJobStepStateEnum.IDLE, fetchChe.getCheJobStepStateEnum());

    Che carryChe = _data.getCarryChe();
    assertEquals(CheJobStepStateEnum.IDLE, carryChe.getCheJobStepStateEnum());

    Che putChe = _data.getPutChe1();
    assertEquals(CheJobStepStateEnum.IDLE, putChe.getCheJobStepStateEnum());

    endHibernate();
  }

  private void checkEcEvents() {
    startHibernateWithEciUser();

    // For each unit, checks the fetch machine's move events under its fetch assignment. It then
    // checks the carry machine's receive events under the unladen job and its deliver events under
    // the laden job. Finally, any equipment events left unchecked are reported.
    checkAscContainerMoveEvents(_data.getFetchChe1Name(), _fetchWorkAssignment1Gkey, _data.getUnit1Id());
    checkAscContainerMoveEvents(_data.getFetchChe2Name(), _fetchWorkAssignment2Gkey, _data.getUnit2Id());

    checkAgvReceiveFromAscEvents(_data.getCarryCheName(), _unladenWorkAssignmentGkey, _data.getUnit1Id());
    checkAgvDeliverToAscEvents(_data.getCarryCheName(), _ladenWorkAssignmentGkey, _data.getUnit1Id());

    checkAgvReceiveFromAscEvents(_data.getCarryCheName(), _unladenWorkAssignmentGkey, _data.getUnit2Id());
    checkAgvDeliverToAscEvents(_data.getCarryCheName(), _ladenWorkAssignmentGkey, _data.getUnit2Id());


    reportUncheckedEcEvents(_data.getUnitId());

    endHibernate();
  }

  private void checkUnitFacilityVisit() {
    startHibernateWithEciUser();

    // For both unit visits, the last yard position must exist and the door direction must be
    // NORTH. The position check is a Java assert, so it runs only when assertions are enabled.
    UnitFacilityVisit ufv = _data.getUfv1();
    LocPosition lastYardPosition = ufv.getLastYardPosition();
    assert (lastYardPosition != null) : "last yard position missing";

    DoorDirectionEnum ufvDoorDirection = _data.getUfv1().getUfvDoorDirection();
    assertNotNull("null ufvDoorDirection", ufvDoorDirection);
    assertEquals(DoorDirectionEnum.NORTH, ufvDoorDirection);

    ufv = _data.getUfv2();
    lastYardPosition = ufv.getLastYardPosition();
    assert (lastYardPosition != null) : "last yard position missing";

    ufvDoorDirection = _data.getUfv2().getUfvDoorDirection();
    assertNotNull("null ufvDoorDirection", ufvDoorDirection);
    assertEquals(DoorDirectionEnum.NORTH, ufvDoorDirection);

    endHibernate();
  }

}
