/*
 * Drives one truck receival through the DTLS equipment control interface and checks what the
 * system does with it. resetTestData builds a gate, a truck visit and a submitted transaction.
 * performTestScenario then feeds inbound DTLS container and move-status events in order, waiting
 * after each for a checklist item. Those items are marked when bus events pass through
 * evaluateEventChecklist and markedSomeAhtCheckListItem, which also stores the work assignment key
 * in _waGkey. verifyTestOutcome then checks database state using _data and _waGkey, cancels the
 * visit, and matches the captured outbound requests by position.
 */
package com.talbero.control.integration.dtls;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.ChassisLengthEnum;
import com.talbero.control.beans.dtls.ContainerActionEnum;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerMoveStatusEnum;
import com.talbero.control.beans.dtls.ContainerMoveTypeEnum;
import com.talbero.control.beans.dtls.FixedStack;
import com.talbero.control.beans.dtls.ProgressTruckVisitRequest;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.beans.dtls.SlotPosition;
import com.talbero.control.beans.dtls.StackLengthEnum;
import com.talbero.control.beans.dtls.TransferPointLane;
import com.talbero.control.beans.dtls.TruckVisitCancelled;
import com.talbero.control.beans.dtls.TruckVisitCompleted;
import com.talbero.control.beans.dtls.TruckVisitCreated;
import com.talbero.control.beans.dtls.TruckVisitReadyForOperation;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.dtls.DtlsTruckReceivalWithTvAndTranTestData;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.control.esb.dtls.transformers.DtlsTransformerUtils;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.RoadConfig;
import com.talbero.road.business.model.Gate;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Includes integration tests for DTLS2N4 outbound messages.
 */
public class DtlsTruckReceivalIntegrationSaTestSuite extends BaseDtlsIntegrationTestCase implements DtlsXmlNames {

  /**
   * Seconds allowed for each waitForCheckListItem call in performTestScenario; the scenario makes
   * four such waits in a row.
   */
  protected static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

  public DtlsTruckReceivalIntegrationSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Note this runs as a test case. But here it does most of its work through the job engine, not through test calls.
   */
  public void testTruckJobExecution() throws Exception {
    failIfNoDtlsEci();
    try {
      purgeTestData();
      sleep(2);
      // Now zero in and start testing
      startOutboundDtlsMessageCapture();
      // The listener is registered before resetTestData so that the AddContainerMoveRequest raised
      // while the data is built can be awaited at the next wait, which is given the value 5L.
      listenForOutboundMsg(AddContainerMoveRequest.class);
      resetTestData();
      resetCheckList(); // do this in the with-EC session...
      waitForOutboundMsg(AddContainerMoveRequest.class, 5L);
      sleep(2);
      // Turned on only after setup is finished, and turned off again in the finally block whether
      // or not an assertion fails.
      useMuleTestComponent(this, true);
      // Transfer the event plumbing back over to control events now.
      ((DtlsTruckReceivalWithTvAndTranTestData)_data).arriveTruckAtTp();
      // performTestScenario must run first because verifyTestOutcome reads _waGkey, which is only
      // set when the dispatched event is seen during the run.
      performTestScenario();
      verifyTestOutcome();
    } finally {
      useMuleTestComponent(this, false);
    }
  }

  /**
   * Uses the same setup as the job test, but never arrives the truck; the work instruction checks
   * are left to performWiUpdatesAndAssert.
   */
  public void testWiUpdates() throws Exception {
    failIfNoDtlsEci();
    try {
      purgeTestData();
      // Now zero in and start testing
      startOutboundDtlsMessageCapture();
      resetTestData();
      resetCheckList(); // do this in the with-EC session...
      sleep(5);
      useMuleTestComponent(this, true);
      performWiUpdatesAndAssert();
    } finally {
      useMuleTestComponent(this, false);
    }

  }

  // testcase to check the hold on unit facility visits due to any active FLAGS, VETOES or FLAG_RULES applicable for PUT and Fetch moves.
  public void testUnitHoldForTruckReceivalMoves() throws Exception {
    failIfNoDtlsEci();
    try {
      // Builds the visit plus a yard carry work instruction; the hold test then passes the receive
      // and deliver events as the put and fetch cases.
      createTruckReceivalTestDataForHoldOrPermission();
      //assert the carry wi for hold UnitFlags and assert AttachInstance for HoldUnitFlag and if 'Has Permission', assert null attach inst.
      performHoldUpdatesAndAssert(EventEnum.UNIT_RECEIVE, EventEnum.UNIT_DELIVER);
    } finally {
      // Flags, vetoes and rules are purged here even when the assertions fail, so they cannot leak
      // into later tests.
      purgeFlagsVetosRules();
      useMuleTestComponent(this, false);
    }

  }

  // testcase to check the permission on unit-facility visits for active FLAGS due to any active FLAG_RULES or FLAGS applicable for PUT and Fetch moves.
  public void testUnitPermissionForTruckReceivalMoves() throws Exception {
    failIfNoDtlsEci();
    try {
      // Shares its setup with the hold test; only the assertion helper differs.
      createTruckReceivalTestDataForHoldOrPermission();
      //assert the carry wi for permit UnitFlags and assert AttachInstance for HoldUnitFlag and if 'Has Permission', assert null attach inst.
      performPermissionUpdatesAndAssert(EventEnum.UNIT_RECEIVE, EventEnum.UNIT_DELIVER);
    } finally {
      purgeFlagsVetosRules();
      useMuleTestComponent(this, false);
    }
  }

  /**
   * Creates test data for Truck Receival workflow for hold/permission tests.
   */
  protected void createTruckReceivalTestDataForHoldOrPermission() throws Exception {
    // Flags, vetoes and rules are purged both before and after, so leftovers from an earlier
    // failed run cannot change the result.
    purgeTestData();
    purgeFlagsVetosRules();
    // Now zero in and start testing
    startOutboundDtlsMessageCapture();
    resetTestData();
    // The carry work instruction is inserted inside the yard session; throwIfError is called on
    // the result so that a failure inside the runnable does not pass silently.
    sessionForYard1111().invokeRunnable(new Runnable() {
      public void run() {
        DtlsControlTestUtils.insertYardWi(_data.getCarryWi(), _data.getCarryCheName());
        // Runs after the insert because it works on the carry work instruction just created.
        updateWqOrderAndPowMode(_data.getCarryWi());
      }
    }).throwIfError();
    resetCheckList(); // do this in the with-EC session...
    sleep(5);
    useMuleTestComponent(this, true);
  }

  /**
   * Builds the data in three separate sessions: reset, then gate and truck visit, then transaction
   * and gate submit. The transaction is created only after the session that created its truck
   * visit has ended.
   */
  protected void resetTestData() throws BizViolation {
    startHibernateWithEciUser();

    // Sets the delay for deleting pre-advised units after a transaction cancel to 0.
    setSetting(RoadConfig.DELETE_PREAD_UNIT_AFTER_TRAN_CANCEL_TIME, 0);

    // Set up base test data for a truck receival.
    doNotCapture(ProgressTruckVisitRequest.class);
    _data = DtlsTruckReceivalWithTvAndTranTestData.getTestData(); // Test data

    // T1
    _data.reset();

    endHibernate();
    // wait for DGWIP to process
    sleep(5);
    doNotCapture();

    startHibernateWithEciUser();
    // We have to use instance accessors, not static DTLS accessors, for this test. Note the specific cast.
    DtlsTruckReceivalWithTvAndTranTestData data = (DtlsTruckReceivalWithTvAndTranTestData) _data;
    // TT2
    Gate gate = data.createTestGate();
    // Tasks are included or excluded on the gate before the truck visit is created, so the visit
    // goes through that configured gate.
    DtlsTruckReceivalWithTvAndTranTestData.includeExcludeNecessaryTasks(gate);
    // TT5
    TruckVisitDetails tvdtls = data.createTruckVisit();
    endHibernate();

    startHibernateWithEciUser();
    TruckTransaction tran = data.createTransaction(tvdtls, 1);
    // Here we should have a truck visit, so we can submit the transaction at the gate
    data.submitTransactionDoneForGate(tvdtls, tran);
    endHibernate();
  }

  @Override
  protected void performTestScenario() throws Exception {

    // Sends four inbound events in order: processing, picked, grounded, completed. Each one is
    // followed by a wait for its checklist item, so the next event is only sent after the previous
    // one has been handled.
    DtlsTruckReceivalWithTvAndTranTestData data = (DtlsTruckReceivalWithTvAndTranTestData) _data;

    // TD1.1
    receiveEventFromDtls(
            DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
                    data.getPutCheName(),
                    ContainerMoveStatusEnum.PROCESSING,
                    String.valueOf(data.getPutWiGkey()),
                    DtlsInboundTestMessageFactory.createContainerIsoId(data.getUnitId())
            )
    );
    // Marked when a bus event for the test unit carries work assignment status ACCEPTED.
    waitForCheckListItem(CheckListItem.AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

    // TD1
    receiveEventFromDtls(
            DtlsInboundTestMessageFactory.createContainerEvent(
                    ContainerActionEnum.PICKED,
                    data.getPutCheName(),
                    DtlsInboundTestMessageFactory.createContainerWithIsoId(data.getUnitId()),
                    DtlsInboundTestMessageFactory.createChassisPosition(
                            data.getTruckIdOrLicenseNbr(),
                            data.getDestinationAscLsTzName(),
                            data.getDestinationLsTzPosPart(1),
                            data.getChassisId(),
                            data.getContainerLength(),
                            data.getPositionOnTruck(),
                            DtlsCompassDirectionUtil.convertCompass2Cardinal(DtlsControlTestUtils.EXCH_AREA_DIRECTION)
                    )
            )
    );
    // Marked when the put work instruction's move stage becomes CARRY_UNDERWAY.
    waitForCheckListItem(CheckListItem.AHT_JOB_PICKED, MAX_TESTCOMPLETION_TIME_SECS);

    startHibernateWithEciUser();
    // The flag is expected to be unset here; set it so the order can proceed to completion.
    assertNull(((DtlsTruckReceivalWithTvAndTranTestData) _data).getPutWi().getWiIsN4ToCompleteMove());
    ((DtlsTruckReceivalWithTvAndTranTestData) _data).getPutWi().updateWiIsN4ToCompleteMove(true);
    endHibernate();

    // TD2
    receiveEventFromDtls(
            DtlsInboundTestMessageFactory.createContainerEvent(
                    ContainerActionEnum.GROUNDED,
                    data.getPutCheName(),
                    DtlsInboundTestMessageFactory.createContainerWithIsoId(data.getUnitId()),
                    DtlsInboundTestMessageFactory.createFixedStackSlotPosition(
                            data.getDestinationParts().getParts(),
                            CardinalDirectionEnum.NORTH
                    ) // Required
            )
    );
    // Marked when the put work instruction's move stage becomes CARRY_COMPLETE.
    waitForCheckListItem(CheckListItem.AHT_JOB_GROUNDED, MAX_TESTCOMPLETION_TIME_SECS);

    // TD3
    receiveEventFromDtls(
            DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
                    data.getPutCheName(),
                    ContainerMoveStatusEnum.COMPLETED,
                    String.valueOf(data.getPutWiGkey()),
                    DtlsInboundTestMessageFactory.createContainerIsoId(data.getUnitId())
            )
    );
    // Marked only when an ECS update acknowledgement arrives whose event type metafield is AGV
    // order completed.
    waitForCheckListItem(CheckListItem.AHT_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

    // Also covers AHT_JOB_DISPATCHED, which no step here waits for because it is marked during
    // arrival.
    reportAndAssertCheckList();

  }



  /**
   * Checks resulting state of DB
   */
  @Override
  protected void verifyTestOutcome() throws BizViolation {
    // The database checks run before the cancel, because the cancel changes the truck visit.
    // checkEciRequests runs after it, because the last request it expects is the cancellation.
    checkWorkAssignments();
    checkWorkInstructions();
    checkUnitFacilityVisit();
    checkChes();
    checkEcEvents();

    // Cancel TV
    cancelTruckVisit();
    checkEciRequests();

  }

  private void checkWorkAssignments() {
    startHibernateWithEciUser();
    // _waGkey is the key captured from the bus event with status UNKNOWN; it is null if that event
    // never arrived.
    WorkAssignment wa = WorkAssignment.hydrate(_waGkey);
    assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
    endHibernate();
  }

  private void checkWorkInstructions() {
    startHibernateWithEciUser();
    DtlsTruckReceivalWithTvAndTranTestData data = (DtlsTruckReceivalWithTvAndTranTestData) _data;
    WorkInstruction wi = data.getPutWi();
    assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
    // The expected move history is the fetch CHE, then the put CHE twice.
    assertMoveHistoryCheId(data.getPutWi(),
                           data.getFetchCheName(),
                           data.getPutCheName(),
                           data.getPutCheName()
                          );
    endHibernate();
  }

  /**
   * Checks the yard position, door direction and ECS unit reference of the received unit.
   */
  private void checkUnitFacilityVisit() {
    startHibernateWithEciUser();
    DtlsTruckReceivalWithTvAndTranTestData data = (DtlsTruckReceivalWithTvAndTranTestData) _data;
    UnitFacilityVisit ufv = data.getUfv();
    LocPosition lastYardPosition = ufv.getLastYardPosition();
    // A Java assert is only checked when assertions are enabled; otherwise a missing position
    // shows up as a NullPointerException on the next line.
    assert lastYardPosition != null : "last yard position missing";
    assertEquals(data.getDestination(), lastYardPosition.getPosSlot());
    // Check the additional field from completing the PUT task
    DoorDirectionEnum ufvDoorDirection = data.getUfv().getUfvDoorDirection();
    assertNotNull("null ufvDoorDirection", ufvDoorDirection);
    assertEquals(DoorDirectionEnum.NORTH, ufvDoorDirection);
    // The same generated GUID is expected in the container GUID of the ready-for-operation
    // request.
    assertEquals(DtlsTransformerUtils.generateGuidForUfv(ufv), ufv.getUfvEcsUnitReference());

    endHibernate();
  }

  private void checkChes() {
    startHibernateWithEciUser();
    DtlsTruckReceivalWithTvAndTranTestData data = (DtlsTruckReceivalWithTvAndTranTestData) _data;

    // After the job completes, the put CHE must be back in IDLE.
    assertEquals(CheJobStepStateEnum.IDLE, data.getPutChe().getCheJobStepStateEnum());
    endHibernate();
  }

  private void checkEcEvents() {
    startHibernateWithEciUser();
    checkAstrEvents(_data.getPutCheName(), _waGkey, _data.getUnitId());
    // Runs after the five expected events have been asserted, so it reports any other event for
    // the unit that no check consumed.
    reportUncheckedEcEvents(_data.getUnitId());
    endHibernate();

  }

  /**
   * Validates events on the same ASTR subject.
   */
  protected void checkAstrEvents(String inCheName, Serializable inWaGkey, String inUnitId) {

    // Asserts the five event codes for the put CHE, work assignment and unit, each with the flag
    // true.
    assertEcEvent(inCheName, "DSPT", inWaGkey, inUnitId, true);
    assertEcEvent(inCheName, "ETGD", inWaGkey, inUnitId, true);
    assertEcEvent(inCheName, "LTRW", inWaGkey, inUnitId, true);
    assertEcEvent(inCheName, "IDLE", inWaGkey, inUnitId, true);
    assertEcEvent(inCheName, "CMPL", inWaGkey, inUnitId, true);

  }


  protected void cancelTruckVisit() {
    // The listener goes on before the cancel so the resulting ProgressTruckVisitRequest can be
    // awaited before checkEciRequests reads the captured list.
    listenForOutboundMsg(ProgressTruckVisitRequest.class);
    startHibernateWithEciUser();
    DtlsTruckReceivalWithTvAndTranTestData data = (DtlsTruckReceivalWithTvAndTranTestData) _data;
    data.getTvdtls().cancelTruckVisitAndTransactions();
    endHibernate();
    waitForOutboundMsg(ProgressTruckVisitRequest.class, 5L);
  }

  protected void checkEciRequests() {

    startHibernateWithEciUser();

    // Output to see what we have actually done
    _dtlsRequests.log();

    DtlsTruckReceivalWithTvAndTranTestData data = (DtlsTruckReceivalWithTvAndTranTestData) _data;
    WorkInstruction wi = data.getPutWi();
    WorkQueue wq = wi.getWiWorkQueue();
    // Counts the requests as they are matched by position. After the five blocks below it is 5,
    // and the check at the end then requires exactly 5 captured requests, so an extra request
    // fails the test.
    int nextReqIndex = 0;

    // REQ01
    _dtlsRequests.assertRequestSent(nextReqIndex++).
            assertRootType(ProgressTruckVisitRequest.class).
            assertTypeInstance("TruckVisit", TruckVisitCreated.class).
                  assertElement("TruckIdentification").
                  assertValue(data.getTruckIdOrLicenseNbr()).
            up().
                  assertElement("TruckVisitID").
                  assertValue(data.getTvGkey());
    // REQ02
    _dtlsRequests.assertRequestSent(nextReqIndex++).
            assertRootType(AddContainerMoveRequest.class).
            assertElement("ContainerMove").
                  assertElement("ContainerMoveID").
                  assertValue(wi.getWiGkey()).
            up().
                  assertTypeInstance("Target", SingleTarget.class). // substitution group for Target
                        assertTypeInstance("HandlingPosition", SlotPosition.class).
                              assertTypeInstance("Stack", FixedStack.class).
                                    assertElement("AreaID").
                                    assertValue(_data.getDestinationPart(0)).
                              up().
                                    assertElement("LaneID").
                                    assertValue(_data.getDestinationPart(1)).
                              up().
                                    assertElement("BayID").
                                    assertValue(_data.getDestinationPart(2)).
                              up().
                           up().
                                 assertElement("Tier").
                                 assertValue(_data.getDestinationPart(3)).
                              up().
                                 assertElement("DoorOrientation").
                                 assertValue(DtlsCompassDirectionUtil.convertCompass2Cardinal(DtlsControlTestUtils.STACK_BLOCK_DIRECTION).value()).
                        up().
                  up(). // end target
                  assertTypeInstance("ContainerID", ContainerID.class).
                         assertAttribute("ISOID", _data.getUnitId()).
                  up().
                  assertElement("SequencingInformation").
                         assertAttribute("Sequence", String.valueOf(wi.getWiSequence())).
                         assertAttribute("QueueID", wq.getWqName()).
                         assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName()).
                  up().
           up().
           assertElement("MoveType").
                 assertValue(ContainerMoveTypeEnum.PRODUCTIVE.value()).
            up().
            assertElement("MoveSequenceIdentifier").
                 assertValue(String.valueOf(wi.getWiMoveNumber()));

    // REQ03
    _dtlsRequests.assertRequestSent(nextReqIndex++).
            assertRootType(ProgressTruckVisitRequest.class).
            assertTypeInstance("TruckVisit", TruckVisitReadyForOperation.class).
                  assertElement("TruckIdentification").
                  assertValue(data.getTruckIdOrLicenseNbr()).
            up().
                  assertElement("TruckVisitID").
                  assertValue(data.getTvGkey()).
            up().
                  assertTypeInstance("TransferPoint", TransferPointLane.class).
                         assertElement("AreaID").
                         assertValue(data.getDestinationAscLsTzName()).
                  up().
                         assertElement("LaneID").
                         assertValue(data.getDestinationLsTzPosPart(1)).
            up().
      up().
            assertElement("TruckInformation").
                  assertElement("Chassis").
                        assertAttribute("Length", ChassisLengthEnum.FEET_40.value()).
                  assertElement("PositionOnChassisDefinition").
                        assertAttribute("ID", data.getPositionOnTruck()).
                        assertAttribute("Length", StackLengthEnum.FEET_40.value()).
                  assertElement("Container").
                        assertElement("GUID").
                              assertAttribute("GUID", DtlsTransformerUtils.generateGuidForUfv(data.getUfv())).
                        up().
                        assertElement("ID").
                              assertAttribute("ISOID", data.getUnitId()).
                        up();
    // REQ04
    _dtlsRequests.assertRequestSent(nextReqIndex++).
            assertRootType(ProgressTruckVisitRequest.class). // Truck visit should complete
            assertTypeInstance("TruckVisit", TruckVisitCompleted.class).
                  assertElement("TruckIdentification").
                  assertValue(data.getTruckIdOrLicenseNbr()).
            up().
                  assertElement("TruckVisitID").
                  assertValue(data.getTvGkey());
    // REQ05
    _dtlsRequests.assertRequestSent(nextReqIndex++).
            assertRootType(ProgressTruckVisitRequest.class). // Truck visit should cancel at end
            assertTypeInstance("TruckVisit", TruckVisitCancelled.class).
                  assertElement("TruckIdentification").
                  assertValue(data.getTruckIdOrLicenseNbr()).
            up().
                  assertElement("TruckVisitID").
                  assertValue(data.getTvGkey());

    endHibernate();


    // With five blocks matched, nextReqIndex is 5 here, so exactly five captured requests are
    // required.
    _dtlsRequests.assertRequestCount(nextReqIndex);
  }

  // ------------------- ▲ UTILITY METHODS ▲ -------------------
  // ------------------- ▼ FRAMEWORK METHODS ▼ -------------------

  @Override
  @NotNull
  protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
    // Returns all five items, in the order they are declared in the enum.
    return CheckListItem.values();
  }

  @Override
  protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
    // The payload is cast without a check, so a message whose payload is not a BaseBusEvent throws
    // ClassCastException.
    BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
    LOGGER.debug("Evaluate->" + inEvent);
    // Only events for the test unit's yard visit gkey are passed on; events for any other unit are
    // ignored.
    if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
      if (markedSomeAhtCheckListItem(inEvent, CheckListItem.AHT_JOB_DISPATCHED,
                                     CheckListItem.AHT_JOB_ACCEPTED, CheckListItem.AHT_JOB_PICKED,
                                     CheckListItem.AHT_JOB_GROUNDED, CheckListItem.AHT_JOB_COMPLETED)) {
        return;
      }
    }
  }

  @Override
  protected boolean markedSomeAhtCheckListItem(@NotNull BaseBusEvent inEvent, @NotNull ICheckListItem inAhtJobDispatchedItem, @NotNull ICheckListItem inAhtJobAcceptedItem, @NotNull ICheckListItem inAhtJobPickedItem, @NotNull ICheckListItem inAhtJobGroundedItem, @NotNull ICheckListItem inAhtJobCompletedItem) throws BizViolation {

    DtlsTruckReceivalWithTvAndTranTestData data = (DtlsTruckReceivalWithTvAndTranTestData) _data;
    // The checks run in lifecycle order, and the first match returns, so each event marks at most
    // one item. Seeing status UNKNOWN also stores the event's primary key as _waGkey for
    // checkWorkAssignments.
    if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) ) {
      _waGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
      markCheckListItem(inAhtJobDispatchedItem, data.getUnitId());
      return true;
    }

    if (WaStatusEnum.ACCEPTED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
      markCheckListItem(inAhtJobAcceptedItem, data.getUnitId());
      return true;
    }

    // The null check guards the equals call. Comparing the event's primary key with the put gkey
    // makes move stage events for any other work instruction, such as the fetch, fall through.
    if (data.getPutWiGkey() != null &&
        WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
        data.getPutWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      markCheckListItem(inAhtJobPickedItem, data.getUnitId());
      return true;
    }

    if (data.getPutWiGkey() != null &&
        WiMoveStageEnum.CARRY_COMPLETE.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
        data.getPutWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
      markCheckListItem(inAhtJobGroundedItem, data.getUnitId());
      return true;
    }

    // Both conditions must hold: the event type is an acknowledgement, and its metafield names AGV
    // order completion.
    if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
        BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))
     ) {
      markCheckListItem(inAhtJobCompletedItem, data.getUnitId());
      return true;
    }
    // Returns false when the event matches none of the five cases, and nothing is marked.
    return false;
  }

  /**
   * The items follow the job's lifecycle from dispatch to completion; markedSomeAhtCheckListItem
   * takes them in this order.
   */
  protected enum CheckListItem implements ICheckListItem {
    AHT_JOB_DISPATCHED,
    AHT_JOB_ACCEPTED,
    AHT_JOB_PICKED,
    AHT_JOB_GROUNDED,
    AHT_JOB_COMPLETED
  }

  private static final Logger LOGGER = Logger.getLogger(DtlsTruckReceivalIntegrationSaTestSuite.class);

  static{
    // Forces DEBUG level so the evaluate line logs every bus event received.
    LOGGER.setLevel(Level.DEBUG);
  }
}
