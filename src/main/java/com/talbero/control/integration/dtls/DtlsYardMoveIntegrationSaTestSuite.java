/*
 * Runs integration tests of a yard-to-yard container move through the DTLS interface, feeding
 * emulated DTLS inbound events and checking the persisted results. Each test checks for a DTLS
 * ECI, purges and reloads the yard-move test data, resets the checklist and enables the Mule test
 * component, which is disabled again in a finally block. testYardMove first captures the outbound
 * AddContainerMoveRequest. It then sends processing, picked, grounded and completed events in that
 * order, and after each one waits until evaluateEventChecklist marks the matching checklist item
 * from bus events of the test unit. verifyTestOutcome then checks the work assignment, work
 * instruction, unit visit, CHE, EC events and captured requests, each check in its own Hibernate
 * session.
 */
package com.talbero.control.integration.dtls;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.ContainerActionEnum;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerMoveStatusEnum;
import com.talbero.control.beans.dtls.ContainerMoveTypeEnum;
import com.talbero.control.beans.dtls.ContainerUpdateRequest;
import com.talbero.control.beans.dtls.FixedStack;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.beans.dtls.SlotPosition;
import com.talbero.control.data.dtls.DtlsYardMoveTestData;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Tests a move being performed from a yard block to another.
 * Emulates the events received from a DTLS system that physically executes the scenario.
 * Waits for the checklist items to be reached:
 *
 *     <li>AHT job dispatched
 *     <li>AHT job accepted
 *     <li>AHT job picked
 *     <li>AHT job grounded
 *     <li>AHT job completed
 *
 * At the end, the end results of the execution are asserted.
 */
public class DtlsYardMoveIntegrationSaTestSuite extends BaseDtlsIntegrationTestCase {
  public DtlsYardMoveIntegrationSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  /**
   * The objective here was to emulate an SA AGV move from a block to another.
   *
   * @throws Exception if errors occur.
   */
  public void testYardMove() throws Exception {
    failIfNoDtlsEci();
    try {
      purgeTestData();
      sleep(2);
      // start listing for outbound (from EC) messages
      startOutboundDtlsMessageCapture();

      // ContainerUpdateRequest is left out of the capture while AddContainerMoveRequest is
      // listened for. This keeps the recorded list to the move request that checkEciRequests
      // asserts as request 0 and as the only request.
      doNotCapture(ContainerUpdateRequest.class);
      listenForOutboundMsg(AddContainerMoveRequest.class);

      // The data is reset only after capture and the listener are in place, so the move request
      // that the wait below expects is not sent before anything is recording.
      resetTestData();
      resetCheckList();

      // wait for the yard move request to be sent
      waitForOutboundMsg(AddContainerMoveRequest.class, 5);
      sleep(2);

      // The test component is switched on only after the outbound request has arrived, so the
      // inbound events sent by performTestScenario reach evaluateEventChecklist.
      useMuleTestComponent(this, true);
      doNotCapture();
      performTestScenario();
      verifyTestOutcome();
    } finally {
      // Runs in finally so the test component is not left enabled for the next test when a wait or
      // assertion throws.
      useMuleTestComponent(this, false);
    }
  }

  /**
   * Unlike testYardMove, no outbound capture is started here; after the reset it pauses and then
   * hands over to performWiUpdatesAndAssert.
   */
  public void testWiUpdates() throws Exception {
    failIfNoDtlsEci();
    try {
      purgeTestData();
      resetTestData();
      resetCheckList();

      sleep(5);
      useMuleTestComponent(this, true);
      performWiUpdatesAndAssert();
    } finally {
      useMuleTestComponent(this, false);
    }
  }

  /**
   * Follows the same setup as testWiUpdates, then runs the base scenario that moves the work
   * instruction through different work queues.
   */
  public void testCycleWiThroughDiffWqs() throws Exception {
    failIfNoDtlsEci();
    try {
      purgeTestData();
      resetTestData();
      resetCheckList();

      sleep(5);
      useMuleTestComponent(this, true);
      cycleWiThroughDiffWqsAndAssert();
    } finally {
      useMuleTestComponent(this, false);
    }
  }

  /**
   * Manually complete the WI and assert its effect.
   *
   * @throws Exception when test fails.
   */
  public void testManualWiCompletion() throws Exception {
    failIfNoDtlsEci();
    try {
      purgeTestData();
      resetTestData();
      resetCheckList();

      sleep(5);
      useMuleTestComponent(this, true);
      performManualWiCompletionAndAssert();
    } finally {
      useMuleTestComponent(this, false);
    }
  }

  // ---------------------------------------------- override superclass -----------------------------------
  @Override
  protected void performTestScenario() throws Exception {
    // We register SA_SAASCONTAINERMOVESTATUS/Processing
    receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(_data.getCarryCheName(), ContainerMoveStatusEnum.PROCESSING,
        String.valueOf(_data.getCarryWiGkey()), DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnitId())));
    // Each wait blocks until the named item is marked or MAX_TESTCOMPLETION_TIME_SECS pass, so an
    // event is only sent once the previous step is reached.
    waitForCheckListItem(CheckListItem.AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

    // We emulate an SA_SAASCONTAINERACTIONPICKED event
    receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(ContainerActionEnum.PICKED, _data.getCarryCheName(),
        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnitId()),
        DtlsInboundTestMessageFactory.createFixedStackSlotPosition(_data.getOriginParts().getParts(), CardinalDirectionEnum.SOUTH)));
    // The picked event reports the origin slot parts and the grounded event reports the
    // destination parts, both with a SOUTH door. checkUnitFacilityVisit later expects exactly this
    // destination slot and door.
    waitForCheckListItem(CheckListItem.AHT_JOB_PICKED, MAX_TESTCOMPLETION_TIME_SECS);

    // Emulate an SA_SAASCONTAINERACTIONGROUNDED event
    receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(ContainerActionEnum.GROUNDED, _data.getCarryCheName(),
        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnitId()),
        DtlsInboundTestMessageFactory.createFixedStackSlotPosition(_data.getDestinationParts().getParts(), CardinalDirectionEnum.SOUTH)));
    waitForCheckListItem(CheckListItem.AHT_JOB_GROUNDED, MAX_TESTCOMPLETION_TIME_SECS);

    // Finally register SA_SAASCONTAINERMOVESTATUS/COMPLETED
    receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(_data.getCarryCheName(), ContainerMoveStatusEnum.COMPLETED,
        String.valueOf(_data.getCarryWiGkey()), DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnitId())));
    waitForCheckListItem(CheckListItem.AHT_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

    // Asserts the checklist after all four waits have passed.
    reportAndAssertCheckList();
  }

  @Override
  @NotNull
  protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
    // All five items are returned, including AHT_JOB_DISPATCHED. performTestScenario never waits
    // for that item, so it depends on markings from events seen before the scenario starts.
    return CheckListItem.values();
  }

  @Override
  protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
    // Mark appropriate checklist item
    BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
    LOGGER.debug("Evaluate->" + inEvent);
    // Only events tied to the test unit's visit gkey are matched against the five AHT items; all
    // other events are ignored.
    if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
      if (markedSomeAhtCheckListItem(inEvent, CheckListItem.AHT_JOB_DISPATCHED, CheckListItem.AHT_JOB_ACCEPTED,
          CheckListItem.AHT_JOB_PICKED, CheckListItem.AHT_JOB_GROUNDED, CheckListItem.AHT_JOB_COMPLETED)) {
        return;
      }
    }
  }

  @Override
  protected void verifyTestOutcome() throws BizViolation {
    // The checks run in sequence, and each one opens and ends its own Hibernate session around its
    // asserts.
    checkWorkAssignments();
    checkWorkInstructions();
    checkUnitFacilityVisit();
    checkChes();
    checkEcEvents();
    checkEciRequests();
  }

  // ---------------------------------------------- helpers -----------------------------------

  private void checkWorkAssignments() {
    startHibernateWithEciUser();
    // _waGkey is not set in this class; the assignment is reloaded by that key and must have
    // reached COMPLETED.
    WorkAssignment wa = WorkAssignment.hydrate(_waGkey);
    assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
    endHibernate();
  }

  private void checkWorkInstructions() {
    startHibernateWithEciUser();
    WorkInstruction wi = _data.getCarryWi();
    assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
    // The move history must name the fetch, carry and put CHEs recorded in the test data.
    assertMoveHistoryCheId(_data.getCarryWi(), _data.getFetchCheName(), _data.getCarryCheName(), _data.getPutCheName());
    endHibernate();
  }

  private void checkUnitFacilityVisit() {
    startHibernateWithEciUser();
    UnitFacilityVisit ufv = _data.getUfv();
    LocPosition lastYardPosition = ufv.getLastYardPosition();
    assert lastYardPosition != null : "last yard position missing";
    assertEquals(_data.getDestination(), lastYardPosition.getPosSlot());
    // The expected SOUTH door matches the CardinalDirectionEnum.SOUTH sent in the picked and
    // grounded events.
    DoorDirectionEnum ufvDoorDirection = _data.getUfv().getUfvDoorDirection();
    assertNotNull("null ufvDoorDirection", ufvDoorDirection);
    assertEquals(DoorDirectionEnum.SOUTH, ufvDoorDirection);
    endHibernate();
  }

  private void checkChes() {
    startHibernateWithEciUser();
    Che carryChe = _data.getCarryChe();
    // After the completed event, the carry CHE's job step state must be back at IDLE.
    assertEquals(CheJobStepStateEnum.IDLE, carryChe.getCheJobStepStateEnum());
    endHibernate();
  }

  private void checkEcEvents() {
    startHibernateWithEciUser();
    // Asserts five EC event codes for the carry CHE, assignment and unit, then reports any
    // remaining EC events for the unit.
    checkAstrEvents(_data.getCarryCheName(), _waGkey, _data.getUnitId());
    reportUncheckedEcEvents(_data.getUnitId());
    endHibernate();
  }

  /**
   * Protected, so subclasses can change the set of EC event codes that are expected.
   */
  protected void checkAstrEvents(String inCheName, Serializable inWaGkey, String inUnitId) {
    assertEcEvent(inCheName, "DSPT", inWaGkey, inUnitId, true);
    assertEcEvent(inCheName, "ETRW", inWaGkey, inUnitId, true);
    assertEcEvent(inCheName, "LTRW", inWaGkey, inUnitId, true);
    assertEcEvent(inCheName, "IDLE", inWaGkey, inUnitId, true);
    assertEcEvent(inCheName, "CMPL", inWaGkey, inUnitId, true);
  }

  //----------------------------------- ECI request asserting ----------------------------------------

  protected void checkEciRequests() {
    // The captured requests are logged before they are asserted, so a failure can be matched
    // against the log.
    _dtlsRequests.log();
    startHibernateWithEciUser();
    WorkQueue wq = _data.getCarryWi().getWiWorkQueue();
    // The index goes up once for each asserted request, so the count check at the end requires
    // exactly one captured request.
    int nextReqIndex = 0;
    // assertElement moves down into a child and up() returns to the parent. Destination parts 0 to
    // 3 map to AreaID, LaneID, BayID and Tier, and the door orientation is SOUTH after cardinal
    // conversion. Sequence, queue name, queue order and point-of-work name come from the work
    // instruction and its work queue. The move type must be HOUSEKEEPING, and the move sequence
    // identifier must equal the instruction's move number.
    _dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(AddContainerMoveRequest.class).assertElement("ContainerMove").assertElement(
        "ContainerMoveID").assertValue(_data.getCarryWiGkey()).up().assertTypeInstance("Target", SingleTarget.class).assertTypeInstance(
        "HandlingPosition", SlotPosition.class).assertTypeInstance("Stack", FixedStack.class).assertElement("AreaID").assertValue(
        _data.getDestinationPart(0)).up().assertElement("LaneID").assertValue(_data.getDestinationPart(1)).up().assertElement("BayID").assertValue(
        _data.getDestinationPart(2)).up().up().assertElement("Tier").assertValue(_data.getDestinationPart(3)).up().assertElement(
        "DoorOrientation").assertValue(
        DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DoorDirectionEnum.SOUTH, null).value()).up().up().assertTypeInstance("ContainerID",
        ContainerID.class).assertAttribute("ISOID", _data.getUnitId()).up().assertElement("SequencingInformation").assertAttribute("Sequence",
        String.valueOf(_data.getCarryWi().getWiSequence())).assertAttribute("QueueID", wq.getWqName()).assertAttribute("QueueSequence",
        String.valueOf(wq.getWqOrder())).assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName()).up().up().assertElement(
        "MoveType").assertValue(ContainerMoveTypeEnum.HOUSEKEEPING.value()).up().assertElement("MoveSequenceIdentifier").assertValue(
        String.valueOf(_data.getCarryWi().getWiMoveNumber()));
    endHibernate();
    _dtlsRequests.assertRequestCount(nextReqIndex);
  }

  //------------------------------ reset -----------------------------
  // Test data is reset for each test
  protected void resetTestData() throws BizViolation {
    // The test data is loaded and reset(false) is applied inside a session; the result becomes the
    // _data that every helper and check reads.
    startHibernateWithEciUser();
    _data = DtlsYardMoveTestData.getTestData();
    _data.reset(false);
    endHibernate();

  }

  //----------- fields

  protected enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
    AHT_JOB_DISPATCHED,
    AHT_JOB_ACCEPTED,
    AHT_JOB_PICKED,
    AHT_JOB_GROUNDED,
    AHT_JOB_COMPLETED,
    ;
  }

  /**
   * Applies to each checklist wait separately, so a full scenario can take up to four times this.
   */
  protected static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

  protected static final Logger LOGGER = Logger.getLogger(DtlsYardMoveIntegrationSaTestSuite.class);

  static {
    // Because the level is INFO, the debug call in evaluateEventChecklist prints nothing unless
    // the level is changed.
    LOGGER.setLevel(Level.INFO);
  }
}
