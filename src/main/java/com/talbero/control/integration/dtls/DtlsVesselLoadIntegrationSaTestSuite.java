/*
 * Integration tests that drive a vessel load through the DTLS channel: an automated carrier takes
 * the container from its fixed stack slot to the QC transfer point, then the QC lifts it onto the
 * vessel. Each test purges and resets the data in `_data`, optionally records outbound DTLS
 * requests, enables the Mule test component and then runs a scenario. During the scenario, inbound
 * DTLS events are injected and the test blocks on checklist items. `evaluateEventChecklist` marks
 * those items from captured bus events, and it records the QC load work assignment key in
 * `_qcLoadWaGkey`, which later steps match against. After the scenario, inventory, CHE state, EC
 * events and the recorded outbound requests are checked; the Mule component is switched off in
 * every `finally`.
 */
package com.talbero.control.integration.dtls;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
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
import com.talbero.control.beans.dtls.QCPosition;
import com.talbero.control.beans.dtls.RemoveWorkQueueRequest;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.dtls.DtlsVesselLoadTestData;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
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
 * All six tests follow the same order: fail-fast check, purge, optional outbound capture, data
 * reset, checklist reset, a settle sleep, enable the Mule component, run the scenario, and disable
 * the component in `finally`.
 */
@SuppressWarnings({"JavadocReference", "JavadocTagContinuationIndentation"})
public class DtlsVesselLoadIntegrationSaTestSuite extends BaseDtlsIntegrationTestCase {
  // The test name is passed unchanged to the base constructor.
  public DtlsVesselLoadIntegrationSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * <p/>
   * Carry the container by AHT from its fixed stack slot to the QC transfer point
   * and complete the quayside QC load move to the vessel.
   * <p/>
   */

  public void testVesselLoad() throws Exception {
   // Runs before any purge, so a failing check leaves existing data untouched.
   failIfNoDtlsEci();
    try {
      purgeTestData();

      // This is cycle 1.
      sleep(2);

      // Capture the outbound DTLS messages. These will be the ContainerMove request and subsequent markers
      startOutboundDtlsMessageCapture();

      // Don't capture unit updates not being checked in this test.
      doNotCapture(ContainerUpdateRequest.class);

      // The listener is registered before `resetTestData`, because the reset is what makes the
      // AddContainerMove request go out; listening afterwards could miss it.
      listenForOutboundMsg(AddContainerMoveRequest.class);

      // Assigns `_data`, which every later step reads, including the CHE names, WI gkey and unit
      // id.
      resetTestData();

      // Clears the checklist after the reset, so events raised while the data was rebuilt cannot
      // pre-mark any item.
      resetCheckList();

      // Wait for the new container move request allow 5 seconds, message should be sent immediately
      waitForOutboundMsg(AddContainerMoveRequest.class, 5);
      // Enabled only after the initial move request has been seen; the matching disable is in
      // `finally`.
      useMuleTestComponent(this, true);
      doNotCapture();
      sleep(2);  // wait for all set up.

      // -----------------------------------------------------------
      // START CYCLE 2
      // -----------------------------------------------------------
      // Deactivate and reactivate the carry WI's work queue, expecting a RemoveWorkQueue
      // and then an AddWorkQueue request.
      updateCvPhaseForWi(_data.getCarryWiGkey(), CarrierVisitPhaseEnum.WORKING);

      // Listen before toggling the queue, so the RemoveWorkQueue request sent by the deactivation
      // is caught within the 5 second wait.
      listenForOutboundMsg(RemoveWorkQueueRequest.class);
      // Deactivation comes first and reactivation second, so the recorded requests are Remove then
      // Add, which is the index order `checkEciRequests` asserts (1 and 2).
      updateWqActiveForWi(_data.getCarryWiGkey(), false);
      waitForOutboundMsg(RemoveWorkQueueRequest.class, 5);

      // Re-arm the listener for the AddWorkQueue request before reactivating the queue.
      listenForOutboundMsg(AddWorkQueueRequest.class);
      updateWqActiveForWi(_data.getCarryWiGkey(), true);
      waitForOutboundMsg(AddWorkQueueRequest.class, 5);


      // -----------------------------------------------------------
      // START CYCLE 3
      // -----------------------------------------------------------
      performTestScenario();

      // Runs only after `performTestScenario` returns, so every waited checklist item is already
      // marked.
      verifyTestOutcome();

    } finally {
      // Runs even when an assertion fails, so the Mule component is never left enabled for the
      // next test.
      useMuleTestComponent(this, false);
    }
  }

  // Same setup as `testVesselLoad` but without outbound capture; the WI updates and their
  // assertions come from `performWiUpdatesAndAssert`.
  public void testWiUpdates() throws Exception {
    failIfNoDtlsEci();
    try {
      purgeTestData();
      resetTestData();
      resetCheckList();
      // Waits five seconds after the checklist reset before enabling the Mule component.
      sleep(5);

      useMuleTestComponent(this, true);
      performWiUpdatesAndAssert();
    } finally {
      useMuleTestComponent(this, false);
    }
  }

  // Moves the carry WI through different work queues via `cycleWiThroughDiffWqsAndAssert`, using
  // the same setup and teardown as the other tests.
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

  // Completes the WI through the manual path; in this class that path ends in
  // `completeWiManually`, which runs the QC load.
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

  // Flags, vetoes and rules are purged both before and after the test, so holds applied here
  // cannot affect other tests.
  public void testUnitHoldForVesselLoadMoves() throws Exception {
    failIfNoDtlsEci();
    try {
      purgeTestData();
      purgeFlagsVetosRules();
      // Capture the outbound DTLS messages. These will be the ContainerMove request and subsequent markers
      startOutboundDtlsMessageCapture();

      // Must precede the yard WI insertion, because the lambda reads `_data.getCarryWi()`, which
      // this reset assigns.
      resetTestData();
      // Don't actually conduct the move in the yard, just add the yard stage wi
      sessionForYard1111()
          .invokeRunnable(() -> DtlsControlTestUtils.insertYardWi(_data.getCarryWi(), _data.getCarryCheName()))
          .throwIfError();
      // Reset after the yard WI insert, so events from the insert are not counted.
      resetCheckList();
      sleep(5);

      useMuleTestComponent(this, true);
      // `UNIT_LOAD` and `UNIT_DERAMP` are passed as the event types whose holds are exercised.
      performHoldUpdatesAndAssert(EventEnum.UNIT_LOAD, EventEnum.UNIT_DERAMP);
    } finally {
      purgeFlagsVetosRules();
      useMuleTestComponent(this, false);
    }
  }

  // Same setup as the hold test, including the yard-stage WI insert, but it exercises permissions
  // instead of holds.
  public void testUnitPermissionForVesselLoadMoves() throws Exception {
    failIfNoDtlsEci();
    try {
      purgeTestData();
      purgeFlagsVetosRules();
      // Capture the outbound DTLS messages. These will be the ContainerMove request and subsequent markers
      startOutboundDtlsMessageCapture();

      resetTestData();
      // Don't actually conduct the move in the yard, just add the yard stage wi
      sessionForYard1111()
          .invokeRunnable(() -> DtlsControlTestUtils.insertYardWi(_data.getCarryWi(), _data.getCarryCheName()))
          .throwIfError();
      resetCheckList();
      sleep(5);

      useMuleTestComponent(this, true);
      // Uses the same two event types as the hold test.
      performPermissionUpdatesAndAssert(EventEnum.UNIT_LOAD, EventEnum.UNIT_DERAMP);
    } finally {
      purgeFlagsVetosRules();
      useMuleTestComponent(this, false);
    }
  }
  // ------------------------------------------------------------------------------------------
  //         Steps of the test.
  // ------------------------------------------------------------------------------------------

  /**
   * Complete the vessel load by performing the QC load move.
   * @throws BizViolation
   */
  @Override
  protected void completeWiManually() throws BizViolation {
    // Manual completion reuses the event-driven QC load steps, so the vessel-side checklist items
    // are marked the same way as in the full scenario.
    performQcLoad();
  }

  /**
   * Minimally, send an incoming events in on the DTLS channel and they should be converted into inventory updates.
   * @throws Exception
   */
  @Override
  protected void performTestScenario() throws Exception {

    //      Step 1: Carry Che move status 'PROCESSING'
    receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
        _data.getCarryCheName(),
        ContainerMoveStatusEnum.PROCESSING,
        String.valueOf(_data.getCarryWiGkey()),
        DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnitId())
    ));

    //      Wait for the AHT_JOB_ACCEPTED checklist item.
    waitForCheckListItem(CheckListItem.AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

    //      Step 2: Carry Che Action 'PICKED'
    receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(
        ContainerActionEnum.PICKED,
        _data.getCarryCheName(),
        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnitId()),
        DtlsInboundTestMessageFactory.createFixedStackSlotPosition(
            _data.getOriginParts().getParts(), CardinalDirectionEnum.SOUTH)
    ));

    //      Wait for the AHT_JOB_PICKED checklist item.
    waitForCheckListItem(CheckListItem.AHT_JOB_PICKED, MAX_TESTCOMPLETION_TIME_SECS);

    //      Step 3: Carry Che Action 'GROUNDED'
    receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(
        ContainerActionEnum.GROUNDED,
        _data.getCarryCheName(),
        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnitId()),
        DtlsInboundTestMessageFactory.createQCSlotPosition(
            DtlsVesselLoadTestData.QC_TP_POS_PARTS, CardinalDirectionEnum.SOUTH)
    ));

    //      Wait for the AHT_JOB_GROUNDED checklist item.
    waitForCheckListItem(CheckListItem.AHT_JOB_GROUNDED, MAX_TESTCOMPLETION_TIME_SECS);

    //      Step 4: Carry Che move status 'COMPLETED'
    receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
        _data.getCarryCheName(),
        ContainerMoveStatusEnum.COMPLETED,
        String.valueOf(_data.getCarryWiGkey()),
        DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnitId())
    ));

    //      Wait for the AHT_JOB_COMPLETED checklist item.
    waitForCheckListItem(CheckListItem.AHT_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

    // -----------------------------------------
    //      Step 5 is a qc load move via events.
    // -----------------------------------------
    performQcLoad();

    // Indicate if we received all the expected events, or which ones are still missing.
    reportAndAssertCheckList();
  }

  // The cast requires `_data` to come from `DtlsVesselLoadTestData.getTestData()`, which
  // `resetTestData` ensures.
  protected void performQcLoad() {
    final DtlsVesselLoadTestData testData = (DtlsVesselLoadTestData) _data;

    // The wait on `QC_LOAD_JOB_STARTED` must come before the image and vessel steps. Marking that
    // item is what stores `_qcLoadWaGkey`, and until then the later checklist branches compare
    // against -1.
    testData.performCasMoveToMainTrolley();
    waitForCheckListItem(CheckListItem.QC_LOAD_JOB_STARTED, MAX_TESTCOMPLETION_TIME_SECS);

    final MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    // The test asserts that a quayside-to-vessel WI exists for the test UFV once the QC job has
    // started and before image capture.
    assertTrue(getControlBizFacade().isQuaySideToVesselLoadWiExist(getEciUserContext(), mc, _data.getUfvGkey()));

    testData.performCasImageCapture();
    testData.performCasImageIdentify();
    // Only job completion is waited on here. The image-captured and identified items are checked
    // later by `reportAndAssertCheckList`, or left unmarked in the manual path.
    testData.performCasMoveToVessel();
    waitForCheckListItem(CheckListItem.QC_LOAD_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

  }

  // Returns all nine `CheckListItem` constants, so the checklist the caller builds covers both the
  // AHT steps and the QC steps.
  @NotNull
  @Override
  protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
    return CheckListItem.values();
  }

  // Each captured bus event marks at most one item and then returns. Before the QC start is seen,
  // the first event whose work assignment CHE equals the put CHE gkey is taken as the QC load.
  // After that, events keyed by that WA mark the image, identify and complete items. Other events
  // about the test unit go to the AHT matcher.
  @Override
  protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
    // The message payload should be our captured ARGO event messages.
    final BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
    // At debug level; with `LOGGER` set to INFO in the static block, this line prints nothing
    // unless the level is lowered.
    LOGGER.debug("Evaluate->" + inEvent);

    // Mark the checklist items for this specific use case
    if (!isCheckListItemMarked(CheckListItem.QC_LOAD_JOB_STARTED)) {
      // The null check on the put CHE gkey prevents a null gkey from matching an event whose CHE
      // field is also null.
      if (_data.getPutCheGkey() != null && _data.getPutCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
        // The event's own primary key becomes the QC load WA gkey; later events are matched
        // against it by primary key.
        this.setQcLoadWaGkey((Long) inEvent.getFieldValue(inEvent.getPrimaryKeyField()));
        markCheckListItem(CheckListItem.QC_LOAD_JOB_STARTED);
        return;
      }
    }

    // The boxed `Long` `equals` only matches a primary key that is also a `Long` with the same
    // value. While the field is -1, only an event keyed -1 would match.
    if (getQcLoadWaGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      // Each sub-item is marked once. Its own flag guards it, so a repeated event type falls
      // through to the next test.
      if (!isCheckListItemMarked(CheckListItem.QC_LOAD_IMAGE_CAPTURED) && BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED.getName().equals(inEvent.getEventType())) {
        markCheckListItem(CheckListItem.QC_LOAD_IMAGE_CAPTURED);
        return;
      }
      if (!isCheckListItemMarked(CheckListItem.QC_LOAD_IDENTIFIED) && BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
        markCheckListItem(CheckListItem.QC_LOAD_IDENTIFIED);
        return;
      }
      // Completion needs all three conditions: the item is unmarked, the event is an entity
      // update, and the WA status field is COMPLETED. An earlier status update of the same WA
      // therefore does not mark it.
      if (!isCheckListItemMarked(CheckListItem.QC_LOAD_JOB_COMPLETED)
              && BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType())
              && WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))
      ) {
        markCheckListItem(CheckListItem.QC_LOAD_JOB_COMPLETED);
        return;
      }
    }

    // `markedSomeAhtCheckListItem` is given the five AHT items in progress order, from dispatched
    // to completed.
    if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
      // Lets not care about the events unrelated to the test.
      if (markedSomeAhtCheckListItem(
          inEvent, CheckListItem.AHT_JOB_DISPATCHED, CheckListItem.AHT_JOB_ACCEPTED,
          CheckListItem.AHT_JOB_PICKED, CheckListItem.AHT_JOB_GROUNDED, CheckListItem.AHT_JOB_COMPLETED
      )) {
        return;
      }
    }


  }

  // ------------------------------------------------------------------------------------------
  //         Check for success or failure within inventory or other outcome resources.
  // ------------------------------------------------------------------------------------------

  @Override
  protected void verifyTestOutcome() throws BizViolation {
    // Each check opens and closes its own Hibernate session, so a failure in one leaves the others
    // unrun.
    checkWorkAssignments();
    checkWorkInstructions();
    checkUnitFacilityVisit();
    checkChes();
    checkEcEvents();
    checkEciRequests();
  }

  private void checkWorkAssignments() {
    startHibernateWithEciUser();

    // `_waGkey` is the carrier's work assignment; it must have reached COMPLETED.
    final WorkAssignment wa = WorkAssignment.hydrate(_waGkey);
    assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

    endHibernate();
  }

  private void checkWorkInstructions() {
    startHibernateWithEciUser();

    final WorkInstruction wi = _data.getCarryWi();
    assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
    // Move history must name the fetch, carry and put CHEs in that order for the carry WI.
    assertMoveHistoryCheId(_data.getCarryWi(), _data.getFetchCheName(), _data.getCarryCheName(), _data.getPutCheName());

    endHibernate();
  }

  private void checkUnitFacilityVisit() {
    startHibernateWithEciUser();

    final UnitFacilityVisit ufv = _data.getUfv();

    // A Java `assert` runs only when assertions are enabled. The later `assertNotNull` and
    // `assertEquals` are JUnit calls and run regardless.
    final LocPosition lastYardPosition = ufv.getLastYardPosition();
    assert lastYardPosition != null : "last yard position missing";
    // The container's last yard slot is expected to be the QC transfer point slot rather than the
    // origin stack slot.
    assertEquals("QC10111.A", lastYardPosition.getPosSlot());
    DoorDirectionEnum ufvDoorDirection = _data.getUfv().getUfvDoorDirection();
    assertNotNull("null ufvDoorDirection", ufvDoorDirection);
    assertEquals(DoorDirectionEnum.UNKNOWN, ufvDoorDirection);
    // check that ECS Reference of this UFV is updated with the QC reference id
    assertEquals(((DtlsVesselLoadTestData) _data).getQcRefId(), ufv.getUfvEcsUnitReference());


    endHibernate();
  }

  private void checkChes() {
    startHibernateWithEciUser();

    Che carryChe = _data.getCarryChe();
    // After grounding and completion, the carrier must be back to IDLE.
    assertEquals(CheJobStepStateEnum.IDLE, carryChe.getCheJobStepStateEnum());

    endHibernate();
  }

  private void checkEcEvents() {
    startHibernateWithEciUser();

    // Carry Che move events
    checkAstrEvents(_data.getCarryCheName(), _waGkey, _data.getUnitId());
    // QC load move events
    checkQcKnownCntrMoveEvents(_data.getPutCheName(), _qcLoadWaGkey, _data.getUnitId(),
                               ((DtlsVesselLoadTestData) _data).getQcRefId(),
                               ((DtlsVesselLoadTestData) _data).getQcMainTrolleyEciPos(), _data.getDestinationPositionEcsFormat(),
                               false, true);

    // Indicate any EC Events we missed marking up.
    reportUncheckedEcEvents(_data.getUnitId());

    endHibernate();
  }

  // Asserts one EC event for each of the five listed codes, each for the same CHE, WA and unit,
  // with the trailing flag set to true.
  protected void checkAstrEvents(String inCheName, Serializable inWaGkey, String inUnitId) {
    assertEcEvent(inCheName, "DSPT", inWaGkey, inUnitId, true);
    assertEcEvent(inCheName, "ETRW", inWaGkey, inUnitId, true);
    assertEcEvent(inCheName, "LTSH", inWaGkey, inUnitId, true);
    assertEcEvent(inCheName, "IDLE", inWaGkey, inUnitId, true);
    assertEcEvent(inCheName, "CMPL", inWaGkey, inUnitId, true);
  }

  /**
   * Check the outbound DTLS requests.
   */
  protected void checkEciRequests() {
    // Logs the recorded requests before any assertion, so a failure still shows the full list.
    _dtlsRequests.log();

    startHibernateWithEciUser();

    // We are tracking 3 DTLS requests in this test.
    final WorkQueue wq = _data.getCarryWi().getWiWorkQueue();
    // Each request assertion uses and then increments the index. The final count check against
    // three then fails on any extra recorded request. `ContainerUpdateRequest` is never recorded,
    // because the capture setup excludes it.
    int nextReqIndex = 0;
    // `up()` returns to the parent element. The chain checks the QC handling position (QC id,
    // visit id, first destination part as bay, queue name) and then the sequencing attributes
    // taken from the WI and its work queue.
    _dtlsRequests.assertRequestSent(nextReqIndex++)
                 .assertRootType(AddContainerMoveRequest.class)
                 .assertElement("ContainerMove")
                 .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                 .assertTypeInstance("Target", SingleTarget.class)
                 .assertTypeInstance("HandlingPosition", QCPosition.class)
                 .assertElement("QCID").assertValue(_data.getPutCheName()).up()
                 .assertElement("VesselVisitID").assertValue(String.valueOf(((DtlsVesselLoadTestData) _data).getCvId())).up()
                 .assertElement("BayID").assertValue(_data.getDestinationPart(0)).up()
                 .assertElement("WorkQueueID").assertValue(wq.getWqName()).up()
                 .up()
                 .assertTypeInstance("ContainerID", ContainerID.class)
                 .assertAttribute("ISOID", _data.getUnitId()).up()
                 .assertElement("SequencingInformation")
                 .assertAttribute("Sequence", String.valueOf(_data.getCarryWi().getWiSequence()))
                 .assertAttribute("MeterMark", null)
                 .assertAttribute("QueueID", wq.getWqName())
                 .assertAttribute("QueueSequence", String.valueOf(wq.getWqOrder()))
                 .assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName())
                 .up().up().assertElement("MoveType").assertValue(ContainerMoveTypeEnum.PRODUCTIVE.value())
                 .up().assertElement("MoveSequenceIdentifier").assertValue(String.valueOf(_data.getCarryWi().getWiMoveNumber()));

    // The second request must remove the same queue the carry WI belongs to.
    _dtlsRequests.assertRequestSent(nextReqIndex++)
                 .assertRootType(RemoveWorkQueueRequest.class)
                 .assertElement("QueueID").assertValue(wq.getWqName());

    // The third request re-adds the queue with the put CHE as virtual buffer. It carries the same
    // container move id and unit as the first request.
    _dtlsRequests.assertRequestSent(nextReqIndex++)
                 .assertRootType(AddWorkQueueRequest.class)
                 .assertElement("QueueID").assertValue(wq.getWqName()).up()
                 .assertElement("VirtualBufferID").assertValue(_data.getPutCheName()).up()
                 .assertElement("MeterMark").up()
                 .assertElement("ContainerMoves")
                 .assertElement("ContainerMove")
                 .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                 .assertTypeInstance("Target", SingleTarget.class)
                 .assertTypeInstance("HandlingPosition", QCPosition.class).up()
                 .assertTypeInstance("ContainerID", ContainerID.class)
                 .assertAttribute("ISOID", _data.getUnitId()).up()
                 .assertElement("SequencingInformation").up().up()
                 .assertElement("MoveType").assertValue(ContainerMoveTypeEnum.PRODUCTIVE.value()).up();

    // Should be all
    endHibernate();
    // The count is checked after the session ends; it equals the number of assertions made above.
    _dtlsRequests.assertRequestCount(nextReqIndex);
  }


  // -----------------------------------------------------------------------------------------------
  //                  TEST DATA AND SETUP
  // -----------------------------------------------------------------------------------------------

  protected void resetTestData() throws BizViolation {
    // `_data` is replaced on every call, so each test starts with its own instance of the
    // vessel-load data.
    startHibernateWithEciUser();
    _data = DtlsVesselLoadTestData.getTestData();
    // Resets the data with the flag set to false.
    _data.reset(false);

    endHibernate();
  }

  // -----------------------------------------------------------------------------------------------
  //                  CHECKLIST ITEMS to be validated as they are received
  // -----------------------------------------------------------------------------------------------
  protected enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
    /**
     * AHT items are listed in the order the carrier reports progress. The scenario first waits on
     * ACCEPTED, so DISPATCHED is verified only by the final checklist report.
     */
    AHT_JOB_DISPATCHED,
    AHT_JOB_ACCEPTED,
    AHT_JOB_PICKED,
    AHT_JOB_GROUNDED,
    AHT_JOB_COMPLETED,
    /**
     * QC items are marked only by the `_qcLoadWaGkey` branches in `evaluateEventChecklist`;
     * STARTED must come first, because it sets that key.
     */
    QC_LOAD_JOB_STARTED,
    QC_LOAD_IMAGE_CAPTURED,
    QC_LOAD_IDENTIFIED,
    QC_LOAD_JOB_COMPLETED
  }

  // Holds -1 until `QC_LOAD_JOB_STARTED` is marked. The field is instance state, so each test
  // instance begins at -1.
  private long _qcLoadWaGkey = -1;

  // Called once from `evaluateEventChecklist`, with the unboxed primary key of the first matching
  // put-CHE event.
  protected void setQcLoadWaGkey(long inQcLoadWaGkey) {
    _qcLoadWaGkey = inQcLoadWaGkey;
  }

  // Returns the value boxed as a `Long`, so `equals` against event field values compares both type
  // and value.
  protected Serializable getQcLoadWaGkey() {
    return _qcLoadWaGkey;
  }

    // ------------------------------------------------------------------------------------------
  //          Context flags
  // ------------------------------------------------------------------------------------------

  protected static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

  // A shared static logger for this suite, used for the debug trace in `evaluateEventChecklist`.
  protected static final Logger LOGGER = Logger.getLogger(DtlsVesselLoadIntegrationSaTestSuite.class);

  static {

    // Runs once at class load and fixes the level at INFO, so the debug trace in
    // `evaluateEventChecklist` is not printed by default.
    LOGGER.setLevel(Level.INFO);
  }
}
