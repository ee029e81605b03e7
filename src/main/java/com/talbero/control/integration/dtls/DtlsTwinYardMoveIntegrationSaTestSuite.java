/*
 * Integration tests that drive a twin yard move of two containers through the DTLS interface and
 * check the results. testTwinYardMove records outbound DTLS requests while the fixture is reset
 * and the work queue is toggled off and on. It then injects simulated DTLS events and calls
 * verifyTestOutcome, which checks stored entities and the recorded requests.
 * evaluateEventChecklist marks checklist items as bus events arrive, and performTestScenario waits
 * on each item before sending the next event. The fixture _data is replaced by resetTestData, and
 * each entity check runs inside its own startHibernateWithEciUser/endHibernate pair.
 */
package com.talbero.control.integration.dtls;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.AddWorkQueueRequest;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.ContainerActionEnum;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerMoveStatusEnum;
import com.talbero.control.beans.dtls.ContainerMoveTypeEnum;
import com.talbero.control.beans.dtls.ContainerUpdateRequest;
import com.talbero.control.beans.dtls.FixedStack;
import com.talbero.control.beans.dtls.RemoveWorkQueueRequest;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.beans.dtls.SlotPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.dtls.DtlsTwinYardMoveTestData;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * The fields _data, _dtlsRequests and _waGkey used throughout are inherited, since none is
 * declared here.
 */
public class DtlsTwinYardMoveIntegrationSaTestSuite extends BaseDtlsTwinIntegrationTestCase {

  public DtlsTwinYardMoveIntegrationSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Steps must stay in this order because checkEciRequests expects exactly four captured requests
   * at indexes 0 to 3: two AddContainerMoveRequests, one RemoveWorkQueueRequest and one
   * AddWorkQueueRequest.
   */
  public void testTwinYardMove() throws Exception {
    failIfNoDtlsEci();
    try {
      // Start in a clean state
      purgeTestData();
      sleep(2);

      startOutboundDtlsMessageCapture();

      // Container updates are excluded from capture so they cannot shift the request indexes
      // asserted later.
      doNotCapture(ContainerUpdateRequest.class);
      // The listener is registered before resetTestData, because the reset itself triggers the
      // container move requests and they would otherwise be missed.
      listenForOutboundMsg(AddContainerMoveRequest.class);

      resetTestData();
      resetCheckList();

      // Wait for moves to be sent
      waitForOutboundMsg(AddContainerMoveRequest.class, 5);
      sleep(1);

      // Disconnect AutoHystaTwin listener
      useMuleTestComponent(this, true);
      sleep(2);

      // Remove WQs - and wait for removal messages
      listenForOutboundMsg(RemoveWorkQueueRequest.class);
      // Only carry WI 1's queue is toggled; checkEciRequests expects both moves to carry that same
      // queue's name.
      updateWqActiveForWi(_data.getCarryWi1Gkey(), false);
      waitForOutboundMsg(RemoveWorkQueueRequest.class, 5);

      // Re-activate WQs - and wait for add messages
      listenForOutboundMsg(AddWorkQueueRequest.class);
      updateWqActiveForWi(_data.getCarryWi1Gkey(), true);
      waitForOutboundMsg(AddWorkQueueRequest.class, 5);
      sleep(1);
      // Capture ends before the scenario, because the final count check allows no requests beyond
      // the four above.
      doNotCapture();

      performTestScenario();
      verifyTestOutcome();

    } finally {
      useMuleTestComponent(this, false);
    }
  }

  /**
   * Setup and listener handling match testTwinYardMove, but without capture; the queue cycling and
   * its assertions come from the inherited helper, with SingleTarget as the expected target type.
   */
  public void testCycleWisThroughDiffWqs() throws Exception {
    failIfNoDtlsEci();
    try {
      // Start in a clean state
      purgeTestData();
      resetTestData();
      resetCheckList();
      sleep(5);

      // Disconnect AutoHystaTwin listener
      useMuleTestComponent(this, true);

      cycleWisThroughDiffWqsAndAssert(SingleTarget.class);

    } finally {
      useMuleTestComponent(this, false);
    }
  }

  /**
   * Passes only if detwinning and then re-twinning the two carry WIs sends no outbound DTLS
   * request.
   */
  public void testWiTwinUpAndDetwin() throws Exception {
    failIfNoDtlsEci();
    try {
      // Start in a clean state
      purgeTestData();
      resetTestData();
      resetCheckList();
      sleep(5);

      // Disconnect DTLS listener
      useMuleTestComponent(this, true);

      // The current request count is the baseline; the assertion below requires the count to be
      // unchanged after both operations.
      int nextReqIndex = _dtlsRequests.getRequestCount();
      startHibernateWithEciUser();
      // Detwin and twin up the twin WIs again
      getControlManager().deTwinWis(Arrays.asList(_data.getCarryWi1(), _data.getCarryWi2()));
      endHibernate();
      sleep(2);

      startHibernateWithEciUser();
      ControlTestUtils.twinUpPlans(_data.getCarryWi1(), _data.getCarryWi2());
      endHibernate();
      sleep(2);

      _dtlsRequests.log();
      _dtlsRequests.assertRequestCount(nextReqIndex);

    } finally {
      useMuleTestComponent(this, false);
    }
  }

  /**
   * Sends four DTLS events for the twin move and waits up to MAX_TESTCOMPLETION_TIME_SECS after
   * each for its checklist item. Each event names both WI gkeys and both container ISO ids
   * together. Units are picked facing NORTH and SOUTH and grounded facing EAST and WEST;
   * checkUnitFacilityVisit expects the EAST and WEST door directions.
   */
  @Override
  protected void performTestScenario() throws Exception {
    // AHT starts processing the twin move
    receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(_data.getCarryCheName(), ContainerMoveStatusEnum.PROCESSING, String.valueOf(_data.getCarryWi1Gkey()), DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnit1Id()), String.valueOf(_data.getCarryWi2Gkey()), DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnit2Id())));
    waitForCheckListItem(CheckListItem.AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

    // Notify picking up twin containers
    receiveEventFromDtls(DtlsInboundTestMessageFactory.createTwinCompositionContainerEvent(ContainerActionEnum.PICKED, _data.getCarryCheName(), DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()), DtlsInboundTestMessageFactory.createFixedStackSlotPosition(_data.getOrigin1PosParts().getParts(), CardinalDirectionEnum.NORTH), DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit2Id()), DtlsInboundTestMessageFactory.createFixedStackSlotPosition(_data.getOrigin2PosParts().getParts(), CardinalDirectionEnum.SOUTH)));
    waitForCheckListItem(CheckListItem.AHT_JOB_PICKED, MAX_TESTCOMPLETION_TIME_SECS);

    // Notify grounding twin containers
    receiveEventFromDtls(DtlsInboundTestMessageFactory.createTwinCompositionContainerEvent(ContainerActionEnum.GROUNDED, _data.getCarryCheName(), DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()), DtlsInboundTestMessageFactory.createFixedStackSlotPosition(_data.getDest1PosParts().getParts(), CardinalDirectionEnum.EAST), DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit2Id()), DtlsInboundTestMessageFactory.createFixedStackSlotPosition(_data.getDest2PosParts().getParts(), CardinalDirectionEnum.WEST)));
    waitForCheckListItem(CheckListItem.AHT_JOB_GROUNDED, MAX_TESTCOMPLETION_TIME_SECS);

    // Notify completion of the twin move
    receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(_data.getCarryCheName(), ContainerMoveStatusEnum.COMPLETED, String.valueOf(_data.getCarryWi1Gkey()), DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnit1Id()), String.valueOf(_data.getCarryWi2Gkey()), DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnit2Id())));
    waitForCheckListItem(CheckListItem.AHT_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

    // Runs after all four waits, so it reports the checklist state reached by the whole scenario.
    reportAndAssertCheckList();
  }

  /**
   * Gives the base class the full set of items to track and report, including AHT_JOB_DISPATCHED,
   * which performTestScenario never waits on.
   */
  @Override
  @NotNull
  protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
    return CheckListItem.values();
  }

  /**
   * Ignores events unless they concern one of the two test units' UYV gkeys; otherwise it offers
   * the event to each AHT item in turn through markedSomeAhtCheckListItem.
   */
  @Override
  protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
    BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
    LOGGER.debug("Evaluate->" + inEvent);
    if (isEventForTestUnit(inEvent, _data.getUyv1Gkey(), _data.getUyv2Gkey())) {
      if (markedSomeAhtCheckListItem(inEvent, CheckListItem.AHT_JOB_DISPATCHED, CheckListItem.AHT_JOB_ACCEPTED, CheckListItem.AHT_JOB_PICKED,
                                     CheckListItem.AHT_JOB_GROUNDED, CheckListItem.AHT_JOB_COMPLETED)) {
        return;
      }
    }
  }

  /**
   * Each check opens and closes its own session, so they can be run or reordered on their own.
   */
  @Override
  protected void verifyTestOutcome() throws BizViolation {
    checkWorkAssignments();
    checkWorkInstructions();
    checkUnitFacilityVisit();
    checkChes();
    checkEcEvents();
    checkEciRequests();
  }

  private void checkWorkAssignments() {
    startHibernateWithEciUser();

    // The work assignment is loaded fresh by gkey, so the status read reflects what the scenario
    // persisted.
    WorkAssignment wa = WorkAssignment.hydrate(_waGkey);
    assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
    endHibernate();
  }

  private void checkWorkInstructions() {
    startHibernateWithEciUser();

    WorkInstruction wi1 = _data.getCarryWi1();
    assertEquals(WiMoveStageEnum.COMPLETE, wi1.getWiMoveStage());
    WorkInstruction wi2 = _data.getCarryWi2();
    assertEquals(WiMoveStageEnum.COMPLETE, wi2.getWiMoveStage());

    // Move history CHE ids are checked only for WI 1: fetch CHE 1, the carry CHE, then put CHE 1.
    assertMoveHistoryCheId(_data.getCarryWi1(), _data.getFetchChe1Name(), _data.getCarryCheName(), _data.getPutChe1Name());
    endHibernate();
  }

  private void checkUnitFacilityVisit() {
    startHibernateWithEciUser();

    final UnitFacilityVisit ufv1 = _data.getUfv1();
    assertNotNull("ufv1.lastYardPosition", ufv1.getLastYardPosition());
    // The last yard slot must equal destination 1, the slot reported in the GROUNDED event.
    assertEquals(_data.getDestination1(), ufv1.getLastYardPosition().getPosSlot());
    assertNotNull("ufv1.DoorDirection", ufv1.getUfvDoorDirection());
    assertEquals(DoorDirectionEnum.EAST, ufv1.getUfvDoorDirection());

    final UnitFacilityVisit ufv2 = _data.getUfv2();
    assertNotNull("ufv2.lastYardPosition", ufv2.getLastYardPosition());
    assertEquals(_data.getDestination2(), ufv2.getLastYardPosition().getPosSlot());
    assertNotNull("ufv2.DoorDirection", ufv2.getUfvDoorDirection());
    assertEquals(DoorDirectionEnum.WEST, ufv2.getUfvDoorDirection());

    endHibernate();
  }

  private void checkChes() {
    startHibernateWithEciUser();
    final Che carryChe = _data.getCarryChe();
    // The carry CHE must have returned to IDLE once the COMPLETED event was processed.
    assertEquals(CheJobStepStateEnum.IDLE, carryChe.getCheJobStepStateEnum());
    endHibernate();
  }

  private void checkEcEvents() {
    startHibernateWithEciUser();

    // Event checks run once per container, because both units share one CHE and one work
    // assignment.
    checkAstrEvents(_data.getCarryCheName(), _waGkey, _data.getUnit1Id());
    checkAstrEvents(_data.getCarryCheName(), _waGkey, _data.getUnit2Id());

    // Reports any EC events for the fixture's unit id that the assertions above did not consume.
    reportUncheckedEcEvents(_data.getUnitId());

    endHibernate();
  }

  /**
   * Asserts five event codes, each passed with the flag true, for one CHE, work assignment and
   * unit.
   */
  protected void checkAstrEvents(String inCheName, Serializable inWaGkey, String inUnitId) {
    assertEcEvent(inCheName, "DSPT", inWaGkey, inUnitId, true);
    assertEcEvent(inCheName, "ETRW", inWaGkey, inUnitId, true);
    assertEcEvent(inCheName, "LTRW", inWaGkey, inUnitId, true);
    assertEcEvent(inCheName, "IDLE", inWaGkey, inUnitId, true);
    assertEcEvent(inCheName, "CMPL", inWaGkey, inUnitId, true);
  }

  /**
   * Walks the captured requests in the order they were sent, using nextReqIndex as a cursor that
   * advances once per asserted request.
   */
  protected void checkEciRequests() {
    _dtlsRequests.log();

    startHibernateWithEciUser();
    // The cursor starts at 0 because testTwinYardMove began capture before any move was sent.
    int nextReqIndex = 0;

    // The queue is read from WI 1 only and used for both moves, so both WIs must sit on that
    // queue.
    final WorkQueue wq = _data.getCarryWi1().getWiWorkQueue();

    // Check initial ContainerMove outbound messages

    _dtlsRequests.assertRequestSent(nextReqIndex++)
        .assertRootType(AddContainerMoveRequest.class)
        .assertElement("ContainerMove")
          .assertElement("ContainerMoveID").assertValue(_data.getCarryWi1Gkey()).up()
          .assertTypeInstance("Target", SingleTarget.class)
            .assertTypeInstance("HandlingPosition", SlotPosition.class)
              .assertTypeInstance("Stack", FixedStack.class)
                .assertElement("AreaID").assertValue(_data.getDest1PosParts().getPart(0)).up()
                .assertElement("LaneID").assertValue(_data.getDest1PosParts().getPart(1)).up()
                .assertElement("BayID").assertValue(_data.getDest1PosParts().getPart(2)).up().up()
              .assertElement("Tier").assertValue(_data.getDest1PosParts().getPart(3)).up().up()
          .assertTypeInstance("ContainerID", ContainerID.class)
            .assertAttribute("ISOID", _data.getUnit1Id()).up()
          .assertElement("SequencingInformation")
            .assertAttribute("Sequence", String.valueOf(_data.getCarryWi1().getWiSequence()))
            .assertAttribute("QueueID", wq.getWqName())
            .assertAttribute("QueueSequence", String.valueOf(wq.getWqOrder())) // WQ_ORDER
            .assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName()).up().up()
          .assertElement("MoveType").assertValue(ContainerMoveTypeEnum.HOUSEKEEPING.value()).up() // MOVE TYPE
          .assertElement("MoveSequenceIdentifier").assertValue(String.valueOf(_data.getCarryWi1().getWiMoveNumber())); // MOVE NUM

    // Mirrors the first request using WI 2, unit 2 and destination 2 parts; the asserted path is
    // the same even though the chain is not indented.
    _dtlsRequests.assertRequestSent(nextReqIndex++)
        .assertRootType(AddContainerMoveRequest.class)
        .assertElement("ContainerMove")
        .assertElement("ContainerMoveID").assertValue(_data.getCarryWi2Gkey()).up()
        .assertTypeInstance("Target", SingleTarget.class)
        .assertTypeInstance("HandlingPosition", SlotPosition.class)
        .assertTypeInstance("Stack", FixedStack.class)
        .assertElement("AreaID").assertValue(_data.getDest2PosParts().getPart(0)).up()
        .assertElement("LaneID").assertValue(_data.getDest2PosParts().getPart(1)).up()
        .assertElement("BayID").assertValue(_data.getDest2PosParts().getPart(2)).up().up()
        .assertElement("Tier").assertValue(_data.getDest2PosParts().getPart(3)).up().up()
        .assertTypeInstance("ContainerID", ContainerID.class)
        .assertAttribute("ISOID", _data.getUnit2Id()).up()
        .assertElement("SequencingInformation")
        .assertAttribute("Sequence", String.valueOf(_data.getCarryWi2().getWiSequence()))
        .assertAttribute("QueueID", wq.getWqName())
        .assertAttribute("QueueSequence", String.valueOf(wq.getWqOrder())) // WQ_ORDER
        .assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName()).up().up()
        .assertElement("MoveType").assertValue(ContainerMoveTypeEnum.HOUSEKEEPING.value()).up() // MOVE TYPE
        .assertElement("MoveSequenceIdentifier").assertValue(String.valueOf(_data.getCarryWi2().getWiMoveNumber())); // MOVE NUM

    // Remove WQs
    _dtlsRequests.assertRequestSent(nextReqIndex++)
        .assertRootType(RemoveWorkQueueRequest.class)
        .assertElement("QueueID").assertValue(wq.getWqName());

    // Add WQs
    _dtlsRequests.assertRequestSent(nextReqIndex++)
        .assertRootType(AddWorkQueueRequest.class)
        .assertElement("QueueID").assertValue(wq.getWqName()).up()
        .assertElement("VirtualBufferID").assertValue(wq.getWqPowViaWorkShift().getPointofworkName()).up()

        // both containers should be re-added to the WQ
        .assertElement("ContainerMoves")
        // ContainerMove 1
        .assertElement("ContainerMove")
          .assertElement("ContainerMoveID").assertValue(_data.getCarryWi1Gkey()).up()
          .assertTypeInstance("Target", SingleTarget.class)
          .assertTypeInstance("HandlingPosition", SlotPosition.class).up()
          .assertTypeInstance("ContainerID", ContainerID.class)
          .assertAttribute("ISOID", _data.getUnit1Id()).up()
          .assertElement("SequencingInformation").up().up()
          .assertElement("MoveType").assertValue(ContainerMoveTypeEnum.HOUSEKEEPING.value()).up().up()
        // ContainerMove 2
        .assertElement("ContainerMove", 1)
          .assertElement("ContainerMoveID").assertValue(_data.getCarryWi2Gkey()).up()
          .assertTypeInstance("Target", SingleTarget.class)
          .assertTypeInstance("HandlingPosition", SlotPosition.class).up()
          .assertTypeInstance("ContainerID", ContainerID.class)
          .assertAttribute("ISOID", _data.getUnit2Id()).up()
          .assertElement("SequencingInformation").up();

    // The session is closed before the count check because that check reads only the captured
    // requests.
    endHibernate();
    // No more than the asserted requests
    _dtlsRequests.assertRequestCount(nextReqIndex);
  }

  /**
   * Replaces _data with the shared twin yard move fixture and resets it, passing false, inside a
   * session.
   */
  protected void resetTestData() throws BizViolation {
    startHibernateWithEciUser();
    _data = DtlsTwinYardMoveTestData.getTestData();
    _data.reset(false);
    endHibernate();
  }


  /**
   * Items follow the scenario lifecycle, and evaluateEventChecklist offers them in this order.
   */
  protected static enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
    AHT_JOB_DISPATCHED,
    AHT_JOB_ACCEPTED,
    AHT_JOB_PICKED,
    AHT_JOB_GROUNDED,
    AHT_JOB_COMPLETED,
  }

  /**
   * The logger level is set to INFO, so the debug line in evaluateEventChecklist stays silent
   * unless this level is lowered.
   */
  protected static final Logger LOGGER = Logger.getLogger(DtlsTwinYardMoveIntegrationSaTestSuite.class);
  static {
    LOGGER.setLevel(Level.INFO);
  }

  /**
   * Upper bound in seconds for each checklist wait in performTestScenario; the whole scenario can
   * take up to four times this.
   */
  protected static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

}
