package com.talbero.control.integration.dtls;

import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.ContainerActionEnum;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerMoveStatusEnum;
import com.talbero.control.beans.dtls.ContainerMoveTypeEnum;
import com.talbero.control.beans.dtls.ContainerRemoveRequest;
import com.talbero.control.beans.dtls.ContainerUpdateRequest;
import com.talbero.control.beans.dtls.FixedStack;
import com.talbero.control.beans.dtls.RemoveSingleContainerInfo;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.beans.dtls.SlotPosition;
import com.talbero.control.beans.dtls.UpdateContainerMoveRequest;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.dtls.DtlsAutoMannedExchangeTestData;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Test scenario for moving a container carried by an auto-straddle carrier to a manned carrier
 * via an exchange position. The auto-straddle carries the load to the exchange position, optionally after the
 * carry work instruction has been split at the exchange. The second part of the scenario moves the UFV away from
 * the exchange position in one of three ways: by the XPS check tool, by an XPS CTRL-E single move, or by default
 * through a dispatched, lifted and grounded manned carry work instruction.
 */
public class DtlsAutoToMannedExchangeIntegrationSaTestSuite extends BaseDtlsIntegrationTestCase {

  @SuppressWarnings({"UnusedDeclaration"})
  public DtlsAutoToMannedExchangeIntegrationSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Create and send then verify correct XML move request creation when
   * a manned carrier move exchanges place with an auto-carry move (expected)
   */
  public void testMoveViaExchange() throws BizViolation {
    failIfNoDtlsEci();

    try {
      purgeTestData();
      // Pause after purging before starting the capture.
      sleep(2);
      startOutboundDtlsMessageCapture();
      // Update requests are not captured, so the request indexes checked in checkEciRequests()
      // count only add, split-update and remove requests.
      doNotCapture(ContainerUpdateRequest.class);
      useMuleTestComponent(this, true); // redirect messages to test code

      resetTestData();
      performTestScenario();
    }
    finally {
      // Runs even when the scenario fails, so later tests are not left with messages redirected to
      // test code.
      useMuleTestComponent(this, false); // restore normal message routing
    }
  }

  /**
   * Conduct same test scenario as testMoveViaExchange() test method except instead of the simulated
   * manned straddle/carrier move, the UFV is moved using the XPS check tool, without splitting the
   * carry work instruction at the exchange.
   */
  public void testCheckToolViaExchange() throws BizViolation {
    // The check tool variant runs without the split, so no UpdateContainerMoveRequest is expected:
    // one add request and one remove request in total.
    _xpsCheckToolInsteadOfMannedStradMove = true;
    _splitWiAtExchange = false;
    testMoveViaExchange();
  }

  /**
   * Conduct same test scenario as testMoveViaExchange() test method except instead of the simulated
   * manned straddle/carrier move, the UFV is moved using an XPS CTRL-E single manual move.
   */
  public void testCtrlEViaExchange() throws BizViolation {
    // The CTRL-E variant keeps the split: one add request, one update request and one remove
    // request in total.
    _xpsCtrlEInsteadOfMannedStradMove = true;
    _splitWiAtExchange = true;
    testMoveViaExchange();
  }

  /**
   * Reset the exchange test data and wait for the carry request; if configured, split the carry work instruction
   * at the exchange position and wait for the resulting update request.
   *
   * @throws BizViolation if the test data cannot be reset or split
   */
  private void resetTestData() throws BizViolation {
    // The listener is registered before the data reset that triggers the request, so the request
    // cannot be sent before the test starts listening.
    listenForOutboundMsg(AddContainerMoveRequest.class); // expect carry request sent
    startHibernateWithEciUser();
    DtlsAutoMannedExchangeTestData data = DtlsAutoMannedExchangeTestData.getAutoToMannedTestData();
    data.reset();
    // Set before any other step reads _data; the other steps cast it to
    // DtlsAutoMannedExchangeTestData.
    _data = data;
    endHibernate();
    waitForOutboundMsg(AddContainerMoveRequest.class, 5);
    sleep(2);

    // The split retargets the carry work instruction to the exchange position; checkEciRequests()
    // expects the update request only when this flag is set.
    if (_splitWiAtExchange) {
      listenForOutboundMsg(UpdateContainerMoveRequest.class); // expect split request sent
      startHibernateWithEciUser();
      data.splitWiAtExchange();
      endHibernate();
      waitForOutboundMsg(UpdateContainerMoveRequest.class, 5);
    }
  }

  /**
   * Conduct the auto-straddle carry move; then conduct a manned move (individually or via XPS check tool/CTRL-E)
   */
  @Override
  protected void performTestScenario() throws BizViolation {
    resetCheckList();
    // The auto carry must finish at the exchange position before the UFV can be moved away from
    // it.
    performAutoStradMove();
    if (_xpsCheckToolInsteadOfMannedStradMove) {
      replaceMannedStradMoveWithXpsCheckTool();
    }
    else if (_xpsCtrlEInsteadOfMannedStradMove) {
      replaceMannedStradMoveWithXpsCtrlE();
    }
    else {
      performMannedStradMove();
    }
    verifyTestOutcome();
  }

  /**
   * Inbound DTLS events are sent in job order: PROCESSING, PICKED, GROUNDED, COMPLETED. Each one
   * waits for its checklist item before the next is sent, so events are never processed out of
   * order.
   */
  protected void performAutoStradMove() throws BizViolation {
    receiveEventFromDtls( // carry move (PROCESSING)
        DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
            _data.getCarryCheName(),
            ContainerMoveStatusEnum.PROCESSING,
            String.valueOf(_data.getCarryWiGkey()),
            DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnitId())));
    waitForCheckListItem(CheckListItem.AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

    // The pick is reported at the origin position with the current door direction.
    receiveEventFromDtls( // carry move (PICKED)
        DtlsInboundTestMessageFactory.createContainerEvent(
            ContainerActionEnum.PICKED,
            _data.getCarryCheName(),
            DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnitId()),
            DtlsInboundTestMessageFactory.createFixedStackSlotPosition(
                _data.getOriginParts().getParts(),
                DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DtlsAutoMannedExchangeTestData.CURR_DOOR_DIR, null))));
    waitForCheckListItem(CheckListItem.AHT_JOB_PICKED, MAX_TESTCOMPLETION_TIME_SECS);

    // The ground is reported at the exchange position with the exchange door direction; the remove
    // requests later assert the same position and door orientation.
    receiveEventFromDtls( // carry move (GROUNDED)
        DtlsInboundTestMessageFactory.createContainerEvent(
            ContainerActionEnum.GROUNDED,
            _data.getCarryCheName(),
            DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnitId()),
            DtlsInboundTestMessageFactory.createFixedStackSlotPosition(
                DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.getParts(),
                DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR, null))));
    waitForCheckListItem(CheckListItem.AHT_JOB_GROUNDED, MAX_TESTCOMPLETION_TIME_SECS);

    receiveEventFromDtls( // carry move (COMPLETED)
        DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
            _data.getCarryCheName(),
            ContainerMoveStatusEnum.COMPLETED,
            String.valueOf(_data.getCarryWiGkey()),
            DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnitId())));
    waitForCheckListItem(CheckListItem.AHT_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

    // Checked after COMPLETED, so every job step has had its chance to be marked.
    reportAndAssertCheckList();
  }

  protected void performMannedStradMove() throws BizViolation {
    // The cast relies on resetTestData() having stored a DtlsAutoMannedExchangeTestData in _data.
    DtlsAutoMannedExchangeTestData exchData = (DtlsAutoMannedExchangeTestData)_data;

    // Dispatch the manned carry work instruction
    startHibernateWithEciUser();
    exchData.dispatchMannedCarryWi();
    endHibernate();

    // Manned carrier lifts the container from the exchange position
    listenForOutboundMsg(ContainerRemoveRequest.class);
    startHibernateWithEciUser();
    exchData.liftMannedCarryWi();
    endHibernate();
    this.waitForOutboundMsg(ContainerRemoveRequest.class, 5);

    // Manned carrier grounds the container and completes the work instruction
    listenForOutboundMsg(ContainerRemoveRequest.class);
    startHibernateWithEciUser();
    exchData.groundAndCompleteMannedCarryWi();
    endHibernate();
    waitForOutboundMsg(ContainerRemoveRequest.class, 5);
  }

  // Moves the UFV away from the exchange position with the XPS check tool instead of a manned carrier move
  protected void replaceMannedStradMoveWithXpsCheckTool() {
    listenForOutboundMsg(ContainerRemoveRequest.class);
    performUfvCheckTool(DtlsAutoMannedExchangeTestData.MSTR_POS_PARTS); // simulate moving UFV away from exchange position
    waitForOutboundMsg(ContainerRemoveRequest.class, 5);
  }

  protected void replaceMannedStradMoveWithXpsCtrlE() {
    listenForOutboundMsg(ContainerRemoveRequest.class);
    performManualUfvMove(DtlsAutoMannedExchangeTestData.MSTR_POS_PARTS); // simulate moving UFV away from exchange position
    waitForOutboundMsg(ContainerRemoveRequest.class, 5);
  }

  /**
   * A BizViolation becomes a test failure here because this method declares no checked exception.
   */
  private void performManualUfvMove(PositionParts inPositionParts) {
    DtlsAutoMannedExchangeTestData exchData = (DtlsAutoMannedExchangeTestData)_data;

    startHibernateWithEciUser();
    try {
      exchData.moveUfvManually(inPositionParts, DtlsAutoMannedExchangeTestData.PLANNED_DOOR_DIR);
    }
    catch (BizViolation bv) {
      fail(bv.getLocalizedMessage());
    }
    endHibernate();
  }

  private void performUfvCheckTool(PositionParts inPositionParts) {
    DtlsAutoMannedExchangeTestData exchData = (DtlsAutoMannedExchangeTestData)_data;

    startHibernateWithEciUser();
    try {
      exchData.checkToolUfv(inPositionParts, DtlsAutoMannedExchangeTestData.PLANNED_DOOR_DIR);
    }
    catch (BizViolation bv) {
      fail(bv.getLocalizedMessage());
    }
    endHibernate();
  }

  @NotNull
  @Override
  protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
    return CheckListItem.values();
  }

  @Override
  protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
    BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();
    LOGGER.debug("Evaluate->" + inEvent);
    // Only events for the test unit's UFV can mark checklist items.
    if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
      if (markedSomeAhtCheckListItem(inEvent, CheckListItem.AHT_JOB_DISPATCHED, CheckListItem.AHT_JOB_ACCEPTED,
                                     CheckListItem.AHT_JOB_PICKED, CheckListItem.AHT_JOB_GROUNDED,
                                     CheckListItem.AHT_JOB_COMPLETED)) {
        return;
      }
    }
  }

  /**
   * Verify the DTLS requests sent during the test scenario
   *
   * @throws BizViolation unanticipated test case failure
   */
  @Override
  protected void verifyTestOutcome() throws BizViolation {
    checkEciRequests();
  }

  /**
   * Assuming that the WQ and sequence correctly created ensure that WI data has properly been sent
   * to AHT controller.  This does not prove correct AHT implementation, but does prove correct
   * request implementation.
   */
  protected void checkEciRequests() {
    DtlsAutoMannedExchangeTestData exchData = (DtlsAutoMannedExchangeTestData)_data;
    _dtlsRequests.log();

    startHibernateWithEciUser();

    WorkQueue wq = exchData.getCarryWi().getWiWorkQueue();
    // Request indexes follow send order. The final count check rejects extra requests: the default
    // run expects 4 (add, update, 2 removes), check tool 2, CTRL-E 3.
    int nextReqIndex = 0;
    _dtlsRequests.assertRequestSent(nextReqIndex++)
        .assertRootType(AddContainerMoveRequest.class)
        .assertElement("ContainerMove")
        .assertElement("ContainerMoveID")
        .assertValue(exchData.getCarryWiGkey()).up()
        .assertTypeInstance("Target", SingleTarget.class)
        .assertTypeInstance("HandlingPosition", SlotPosition.class)
        .assertTypeInstance("Stack", FixedStack.class)
        .assertElement("AreaID").assertValue(exchData.getDestinationPart(0)).up()
        .assertElement("LaneID").assertValue(exchData.getDestinationPart(1)).up()
        .assertElement("BayID").assertValue(exchData.getDestinationPart(2)).up().up()
        .assertElement("Tier").assertValue(exchData.getDestinationPart(3)).up().up()
        .assertTypeInstance("ContainerID", ContainerID.class)
        .assertAttribute("ISOID", exchData.getUnitId()).up()
        .assertElement("SequencingInformation")
        .assertAttribute("Sequence", String.valueOf(exchData.getCarryWi().getWiSequence()))
        .assertAttribute("QueueID", wq.getWqName())
        .assertAttribute("QueueSequence", String.valueOf(wq.getWqOrder()))
        .assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName()).up().up()
        .assertElement("MoveType").assertValue(ContainerMoveTypeEnum.VISUALIZATION.value()).up()
        .assertElement("MoveSequenceIdentifier").assertValue(String.valueOf(exchData.getCarryWi().getWiMoveNumber())).up()
    ;

    if (_splitWiAtExchange) {
      _dtlsRequests.assertRequestSent(nextReqIndex++)
          .assertRootType(UpdateContainerMoveRequest.class)
          .assertElement("ContainerMove")
          .assertElement("ContainerMoveID")
          .assertValue(exchData.getCarryWiGkey()).up()
          .assertTypeInstance("Target", SingleTarget.class)
          .assertTypeInstance("HandlingPosition", SlotPosition.class)
          .assertTypeInstance("Stack", FixedStack.class)
          .assertElement("AreaID").assertValue(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.getPart(0)).up() // target is now the exchange position
          .assertElement("LaneID").assertValue(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.getPart(1)).up()
          .assertElement("BayID").assertValue(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.getPart(2)).up().up()
          .assertElement("Tier").assertValue(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.getPart(3)).up().up()
          .assertTypeInstance("ContainerID", ContainerID.class)
          .assertAttribute("ISOID", exchData.getUnitId()).up()
          .assertElement("SequencingInformation")
          .assertAttribute("Sequence", String.valueOf(exchData.getCarryWi().getWiSequence()))
          .assertAttribute("QueueID", wq.getWqName())
          .assertAttribute("QueueSequence", String.valueOf(wq.getWqOrder()))
          .assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName()).up().up()
          .assertElement("MoveType").assertValue(ContainerMoveTypeEnum.HOUSEKEEPING.value()).up()
      ;
    }

    // The XPS check tool and CTRL-E variants send a single remove request; the manned move sends one on lift
    // and one on ground
    int numberOfRemoveReqs =
        _xpsCheckToolInsteadOfMannedStradMove || _xpsCtrlEInsteadOfMannedStradMove ? 1 : 2;
    // Every remove request reports the exchange position and exchange door orientation, including
    // the one sent when the manned carrier grounds the container.
    for (int i = 0; i < numberOfRemoveReqs; i++) {
      _dtlsRequests.assertRequestSent(nextReqIndex++)
          .assertRootType(ContainerRemoveRequest.class)
          .assertTypeInstance("ContainerInfo", RemoveSingleContainerInfo.class)
          .assertElement("ContainerID")
          .assertAttribute("ISOID", exchData.getUnitId()).up()
          .assertTypeInstance("Position", SlotPosition.class)
          .assertTypeInstance("Stack", FixedStack.class)
          .assertElement("AreaID").assertValue(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.getPart(0)).up().assertElement("LaneID").assertValue(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.getPart(1)).up()
          .assertElement("BayID").assertValue(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.getPart(2)).up().up().assertElement("Tier").assertValue(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.getPart(3)).up()
          .assertElement("DoorOrientation").assertValue(DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR, null).value()).up()
      ;
    }

    // The session is closed before the count check, so it is not left open when the assertions
    // above pass.
    endHibernate();

    // nextReqIndex now equals the number of requests asserted above.
    _dtlsRequests.assertRequestCount(nextReqIndex);
  }

  /**
   * The discrete steps of the AHT job, used as the test evaluation checklist
   */
  protected enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
    /**
     * The constant order follows the job steps. DISPATCHED is evaluated in
     * evaluateEventChecklist() but never waited for.
     */
    AHT_JOB_DISPATCHED,
    AHT_JOB_ACCEPTED,
    AHT_JOB_PICKED,
    AHT_JOB_GROUNDED,
    AHT_JOB_COMPLETED
  }

  protected static final Logger LOGGER = Logger.getLogger(DtlsAutoToMannedExchangeIntegrationSaTestSuite.class);
  static {
    // At INFO the debug trace in evaluateEventChecklist() is not written.
    LOGGER.setLevel(Level.INFO);
  }

  /**
   * Upper wait for each checklist item in performAutoStradMove().
   */
  protected static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

  /**
   * True by default, so testMoveViaExchange() on its own runs with the split.
   */
  private boolean _splitWiAtExchange = true; // whether the carry WI is split at the exchange position
  private boolean _xpsCheckToolInsteadOfMannedStradMove; // move the UFV with the XPS check tool instead of a manned carrier move
  private boolean _xpsCtrlEInsteadOfMannedStradMove; // move the UFV with an XPS CTRL-E single move instead of a manned carrier move
}
