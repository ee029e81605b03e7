/*
 * Runs an integration test of an automated shuttle's inter-block move from start to finish. It
 * sets up one unit's move, lets scheduling and dispatching run, and follows bus events through an
 * unladen and then a laden work assignment of the carry CHE. resetTestData builds the data while
 * event distribution is off, then turns it back on. Each delivered event goes through
 * evaluateEventChecklist, which records the work assignment keys and marks checklist items. call()
 * then waits for the final acknowledgement and checks the persisted work assignments, work
 * instructions, unit visit and EC events. The three gkey fields start at -1L, meaning "not yet
 * seen", and are shared between event handling and those final checks.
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
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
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

public class TlsAutoShuttleInterBlockJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {
  private static final Logger LOGGER = Logger.getLogger(TlsAutoShuttleInterBlockJobExecutionSaTestSuite.class);
  /**
   * Upper bound in seconds that performTestScenario passes to waitForCheckListItem; 600 s is ten
   * minutes.
   */
  private static final int MAX_TESTCOMPLETION_TIME_SECS = 600; // 10 min

  static {
    // Fixes this logger at INFO, so the per-event debug line in evaluateEventChecklist is not
    // written.
    LOGGER.setLevel(Level.INFO);
  }

  /**
   * Check list orchestrating test success.
   */
  private enum CheckListItem implements ICheckListItem {
    /**
     * The first six items track the unladen work assignment and the next seven track the laden
     * one.
     */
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
    /**
     * Only this item is waited on directly; reportAndAssertCheckList then checks all the others.
     */
    LADEN_JOB_COMPLETED_ACK;
  }

  public TlsAutoShuttleInterBlockJobExecutionSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Assigned once per run through setTestData, whose assertNull makes a second assignment fail.
   */
  private BasicInterBlockJobTestData _data;

  /**
   * -1L means "not yet known"; equals(-1L) compares against a boxed Long. This key comes from the
   * move to the first transfer zone in resetTestData and is used only by checkEcEvents.
   */
  private Serializable _fetchWorkAssignmentGkey = -1L;
  /**
   * Claimed by the first work-assignment event for the carry CHE that passes the filter.
   */
  private Serializable _unladenWorkAssignmentGkey = -1L;
  /**
   * Claimed by the second such event, once the unladen key is set.
   */
  private Serializable _ladenWorkAssignmentGkey = -1L;

  /**
   * Fails at once when there is no TLS ECI, prepares the data, then hands off to the base class to
   * run the scenario and wait for it.
   */
  public void testInterBlockJobExecution() throws BizViolation {

    failIfNoTlsEci();
    resetTestData();
    //Now execute the scenario and wait until the whole test scenario finishes or times out.
    assertScenarioWithMuleAndSchedulingAndDispatching();

  }

  /**
   * Sets _standAlone to false, so verifyTestOutcome skips checkChes for any run set up this way,
   * including resetTestData.
   */
  public void setTestData(@NotNull BasicInterBlockJobTestData inData) {
    assertNull(_data);
    _data = inData;
    _standAlone = false;
    resetCheckList();
    // Starts the timer here so the interval reported at the end covers only execution, not data
    // setup.
    _timer.reportInterval("Start Execution Timer", true);
  }


  /**
   * After the job arrives at the first yard block, and we fetch it, we then auto drop off the container back into the yard.
   * we then check the block of the final drop off to ensure container arrived at the correct final destination.
   */
  @Override
  public Object call() throws Exception {

    // call comes from test generated event

    LogUtils.forceLogAtInfo(LOGGER, String.format("call() started"));
    // Fetched before the try so that the finally block can unregister this callback even when the
    // scenario or the verification throws.
    MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();

    try {
      LOGGER.info("Performing Inter block move for " + _data.getUnitId());
      performTestScenario();
      verifyTestOutcome();

    } finally {
      testComponent.removeEventCallback(this);
    }

    LogUtils.forceLogAtInfo(LOGGER, String.format("call() finished"));
    // The returned object carries no result; success or failure shows only as assertions thrown.
    return new Object();

  }

  @Override
  protected ICheckListItem[] getCheckListItemValues() {
    return CheckListItem.values();
  }

  @Override
  protected boolean shouldStartAscScheduler() {
    // This test does not ask the base class to start the ASC scheduler.
    return false;
  }

  @Override
  protected void performTestScenario() throws Exception {


    // Blocks until evaluateEventChecklist marks LADEN_JOB_COMPLETED_ACK, or for up to 600 seconds.
    waitForCheckListItem(CheckListItem.LADEN_JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);

    //Stop listening for carrier event callbacks
    EventBusTestUtils.getTestComponent().removeEventCallback(this);
    _timer.reportTotalInterval("End Execution Timer");

    // Runs after the wait, so a missed intermediate item still fails the test even when the final
    // acknowledgement arrived.
    reportAndAssertCheckList();

  }


  @Override
  protected void verifyTestOutcome() throws BizViolation {
    checkWorkAssignments();
    checkWorkInstructions();
    checkUnitFacilityVisit();
    if (_standAlone) {
      checkChes();
    }
    checkEcEvents();
  }


  @Override
  protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {

    // A payload that is not a BaseBusEvent throws ClassCastException here.
    BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload(); // cast payload as type of BaseBusEvent

    LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() +
                 "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

    if (!isEventOfInterest(inEvent)) {
      return;
    }

    // check_list reporting for source to destination
    if (_data.getCarryCheGkey() != null && _data.getCarryCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
      if (_unladenWorkAssignmentGkey.equals(-1L)) {
        _unladenWorkAssignmentGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
        markCheckListItem(CheckListItem.UNLADEN_JOB_DISPATCHED, _data.getUnitId());

      } else if (!_unladenWorkAssignmentGkey.equals(-1L) && _ladenWorkAssignmentGkey.equals(-1L)) {
        _ladenWorkAssignmentGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
        markCheckListItem(CheckListItem.LADEN_JOB_DISPATCHED, _data.getUnitId());

      }
    }

    // Arrival is taken from the CHE job step state. Because the unladen branch is tested first,
    // once the unladen key is known every ATROWTOCOLLECTCNTR event marks unladen arrival. Laden
    // arrival needs both the laden key and ATROWTODROPCNTR.
    if (!_unladenWorkAssignmentGkey.equals(-1L)
        && CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
      markCheckListItem(CheckListItem.UNLADEN_JOB_ARRIVED, _data.getUnitId());

    } else if (!_ladenWorkAssignmentGkey.equals(-1L)
               && CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
      markCheckListItem(CheckListItem.LADEN_JOB_ARRIVED, _data.getUnitId());

    }

    // The base helper maps this assignment's status changes onto its initialized, sent, accepted
    // and completed items.
    if (_unladenWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      markCheckListWaStatusChange(inEvent,
                                  _data.getUnitId(),
                                  CheckListItem.UNLADEN_JOB_INITIALIZED,
                                  CheckListItem.UNLADEN_JOB_SENT,
                                  CheckListItem.UNLADEN_JOB_ACCEPTED,
                                  CheckListItem.UNLADEN_JOB_COMPLETED
      );
    }

    if (_ladenWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      markCheckListWaStatusChange(inEvent,
                                  _data.getUnitId(),
                                  CheckListItem.LADEN_JOB_INITIALIZED,
                                  CheckListItem.LADEN_JOB_SENT,
                                  CheckListItem.LADEN_JOB_ACCEPTED,
                                  CheckListItem.LADEN_JOB_COMPLETED);
      // The acknowledgement is recognized when the outer event is an ECS update acknowledgement
      // and its inner bus event type field says the AGV order completed. It counts only for the
      // laden assignment.
      if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
          && BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED.getName()
                                                      .equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
        markCheckListItem(CheckListItem.LADEN_JOB_COMPLETED_ACK, _data.getUnitId());
      }

    }

  }


  private void resetTestData() throws BizViolation {
    /**
     * Test logic in call() method happens on event reception, so we start piping them into the mule test component before test scenario is about to kickoff.
     * to reduce log noise during data setup, temporarily disable event distribution for setup, and re-enable it once setup is done.
     */
    EventBusTestUtils.setEventDistribution(false);

    //We proceed by initialising the data, setting the transfer zones and performing the move to the first transfer zone.
    startHibernateWithEciUser();
    // Takes the shared TLS inter-block data and resets it before this run claims it.
    BasicInterBlockJobTestData data = TlsInterblockJobTestData.getTestData();
    data.reset();
    setTestData(data);
    // Enables queueing of the next order, then closes this session and opens a new one for the
    // transfer-zone setup.
    setSetting(ControlConfig.CONTROL_ASH_QUEUE_NEXT_ORDER, true);
    endHibernate();
    startHibernateWithEciUser();

    //Set the transfer zones so we're using transfer zones
    WorkInstruction carryWi = data.getCarryWi();
    Che carryChe = data.getCarryChe();

    // Finds or creates a transfer-zone work instruction for the carry move, using an asynchronous
    // transfer request and the carry CHE.
    ControlTestUtils.findOrCreateTransferZoneWorkInstruction(carryWi,
                                                             QueueServerClass.getAsynchronousTransferTypeRequest(true),
                                                             carryChe);

    WorkInstruction wiToTz = data.performMoveTo1stTz();
    // The work assignment behind the move to the first transfer zone is the fetch CHE's job; its
    // key is checked later against the ASC move events.
    _fetchWorkAssignmentGkey = wiToTz.getWiCheWorkAssignment().getWorkassignmentGkey();

    endHibernate();


    //Now that the test data is set up, enable event distribution, so we can start listening for events from execution.
    EventBusTestUtils.setEventDistribution(true);
  }


  /**
   * Do some event filtering based on the primary entity type encoded in the event
   *
   * @param inEvent event
   * @return true if relevant else false
   */
  private boolean isEventOfInterest(@NotNull BaseBusEvent inEvent) throws BizViolation {

    boolean isOfInterest = false;

    // A WorkAssignment event passes only when its key matches a recorded unladen or laden key, and
    // a Che event only when it is for the carry CHE. Any other event, or a WorkAssignment event
    // whose key is not yet recorded, can still pass through isEventForTestUnit.
    if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
      Serializable waGkey = inEvent.getEntityPrimaryKey();
      // This Java assert runs only when assertions are enabled; a null key would otherwise reach
      // the equals call below.
      assert waGkey != null;
      isOfInterest = (waGkey.equals(_unladenWorkAssignmentGkey) || waGkey.equals(_ladenWorkAssignmentGkey));
    } else if ("Che".equals(inEvent.getPrimaryEntityName())) {
      isOfInterest = _data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
    }

    return isOfInterest || isEventForTestUnit(inEvent, _data.getUyvGkey());

  }


  private void checkWorkAssignments() {

    startHibernateWithEciUser();
    //Check the work assignment status is completed
    WorkAssignment unladenWa = WorkAssignment.hydrate(_unladenWorkAssignmentGkey);
    assertEquals(WaStatusEnum.COMPLETED, unladenWa.getWorkassignmentStatusEnum());

    WorkAssignment ladenWa = WorkAssignment.hydrate(_ladenWorkAssignmentGkey);
    assertEquals(WaStatusEnum.COMPLETED, ladenWa.getWorkassignmentStatusEnum());
    endHibernate();

  }

  private void checkWorkInstructions() {
    startHibernateWithEciUser();
    WorkInstruction wi = _data.getCarryWi();
    // The carry work instruction must have completed, with door direction NORTH.
    assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

    DoorDirectionEnum carryWiDoorDir = wi.getWiDoorDirection();
    assertNotNull("null carryWiDoorDir", carryWiDoorDir);
    assertEquals(DoorDirectionEnum.NORTH, carryWiDoorDir);
    endHibernate();

    // Each of these helpers opens and closes its own session.
    assertCarryCheTimeFields();
    assertWiMvhsCheIdFields();

  }

  private void assertWiMvhsCheIdFields() {

    startHibernateWithEciUser();
    WorkInstruction carryWi = _data.getCarryWi();

    // The carry CHE's name is expected in all three CHE id slots of the move history.
    assertMoveHistoryCheId(carryWi, _data.getCarryCheName(),
                           _data.getCarryCheName(),
                           _data.getCarryCheName());
    endHibernate();

  }

  private void assertCarryCheTimeFields() {

    startHibernateWithEciUser();
    WorkInstruction carryWi = _data.getCarryWi();
    String carryChe = _data.getCarryCheName();
    // Each time field is checked against the carry CHE, an event code and the assignment that
    // should have set it. Fetch-ready comes from the unladen assignment; dispatch, transfer-zone
    // arrival, put-ready and completion come from the laden one.
    assertWiMvhsTimeField(carryWi,
                          MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY,
                          carryChe, //carryChe
                          "AYCO",
                          _unladenWorkAssignmentGkey);

    // Compares the move-history fetch time with the carry move event, taking events in ascending
    // applied-date order.
    assertWiMvEventTimeField(carryWi,
                             BaseControlTestCase.CheMoveRoleTypeEnum.CARRY,
                             MovesField.MVHS_TIME_FETCH,
                             ServicesMovesField.MVE_TIME_FETCH,
                             Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

    assertWiMvhsTimeField(carryWi,
                          MovesField.MVHS_TIME_CARRY_CHE_DISPATCH,
                          carryChe, //carryChe
                          "DSPT",
                          _ladenWorkAssignmentGkey);

    assertWiMvhsTimeField(carryWi,
                          MovesField.MVHS_T_Z_ARRIVAL_TIME,
                          carryChe, //carryChe
                          "AYDR",
                          _ladenWorkAssignmentGkey);

    assertWiMvhsTimeField(carryWi,
                          MovesField.MVHS_TIME_CARRY_CHE_PUT_READY,
                          carryChe, //carryChe
                          "AYDR",
                          _ladenWorkAssignmentGkey);

    assertWiMvhsTimeField(carryWi,
                          MovesField.MVHS_TIME_CARRY_COMPLETE,
                          carryChe, //carryChe
                          "AYDR",
                          _ladenWorkAssignmentGkey);

    assertWiMvEventTimeField(carryWi,
                             BaseControlTestCase.CheMoveRoleTypeEnum.CARRY,
                             MovesField.MVHS_TIME_PUT,
                             ServicesMovesField.MVE_TIME_PUT,
                             Ordering.asc(ServicesField.EVNT_APPLIED_DATE));


    endHibernate();

  }

  private void checkChes() {

    // ensure all CHEs are IDLE again
    startHibernateWithEciUser();
    Che fetchChe = _data.getFetchChe();
    // Reached only when _standAlone is true: fetch, carry and put CHEs must all be IDLE again.
    assertEquals(CheJobStepStateEnum.IDLE, fetchChe.getCheJobStepStateEnum());

    Che carryChe = _data.getCarryChe();
    assertEquals(CheJobStepStateEnum.IDLE, carryChe.getCheJobStepStateEnum());

    Che putChe = _data.getPutChe();
    assertEquals(CheJobStepStateEnum.IDLE, putChe.getCheJobStepStateEnum());
    endHibernate();

  }

  private void checkEcEvents() {

    startHibernateWithEciUser();
    // check for expected ECLs for fetch CHE
    checkAscContainerMoveEvents(_data.getFetchCheName(), _fetchWorkAssignmentGkey, _data.getUnitId());
    checkAgvReceiveFromAscEvents(_data.getCarryCheName(), _unladenWorkAssignmentGkey, _data.getUnitId());
    checkAgvDeliverToAscEvents(_data.getCarryCheName(), _ladenWorkAssignmentGkey, _data.getUnitId());

    // Runs after the expected events are matched, reporting whatever events remain unchecked for
    // the unit.
    reportUncheckedEcEvents(_data.getUnitId());

    endHibernate();

  }

  private void checkUnitFacilityVisit() {

    startHibernateWithEciUser();
    UnitFacilityVisit ufv = _data.getUfv();
    LocPosition lastYardPosition = ufv.getLastYardPosition();
    // This assert runs only when assertions are enabled.
    assert lastYardPosition != null : "last yard position missing";
    // The unit's last yard slot must equal the destination transfer-zone position, which shows it
    // was dropped where intended.
    assertEquals(_data.getDestinationTzPosition(), lastYardPosition.getPosSlot());
    DoorDirectionEnum ufvDoorDirection = _data.getUfv().getUfvDoorDirection();
    assertNotNull("null ufvDoorDirection", ufvDoorDirection);
    assertEquals(DoorDirectionEnum.NORTH, ufvDoorDirection);
    endHibernate();

  }
}
