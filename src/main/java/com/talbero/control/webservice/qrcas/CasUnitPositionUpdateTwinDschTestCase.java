/*
 * Runs integration tests of a twin discharge from a quay crane onto the QC lane, driven through
 * CAS position updates and unit-capture web service calls. Each test sends a Lift and a Set for
 * both containers, then polls for EcEvent rows (QCFL, QCPL, UCID, CMPL) or the work assignment's
 * error details before it asserts the work instruction move stage, the work assignment status and
 * the unit slot. All steps share `_testData`, which `setUp` replaces and `reset` gives fresh,
 * timestamp-based transaction and reference ids. The vessel discharge bento job is run and its
 * counts asserted only when the control manager reports that the task handler does not send the
 * bento itself.
 */
package com.talbero.control.webservice.qrcas;

import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.business.taskhandlers.qc.dischargebento.VesselDischargeBentoJobTester;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The overridden id getters below read from `_testData`, so the base class's helpers target the
 * twin fixture's units, references and crane.
 */
public class CasUnitPositionUpdateTwinDschTestCase extends BaseCasUnitPositionUpdateTestCase {
  /**
   * Upper bound of 15 000 ms for `waitForEcEvents`. With its 1 s sleep between queries, that
   * allows about 15 queries before the test fails.
   */
  private static final long MAX_WAIT_FOR_EVENT_TIME = 1000L * 15L;
  /**
   * Fixture that supplies unit ids, QC reference ids, CV ids, CHE names, work instructions and
   * UFVs. It is replaced in `setUp`, and its transaction and reference ids are rewritten in
   * `reset`.
   */
  private BasicVesselTwinDschJobTestData _testData;


  public CasUnitPositionUpdateTwinDschTestCase(String inS) {
    super(inS);
  }

  /**
   * Covers identifying both units before the Set. Order: Lift, then identify both in one twin
   * call, then Set, then completion. The job counts go 0/0 before the Set, 1/2 after completion
   * (one bento for two UFVs), then 0/0 again. `inUsingDschBentoJob` only controls whether the test
   * waits for the job-not-launched error detail.
   */
  protected void testTwinDischargeToQcLane(boolean inUsingDschBentoJob) {
    // The Lift must produce QCFL events for both references before anything else is sent. The
    // waits that follow enforce that order.
    sendPositionUpdateForTwins("Lift", getOrigin1QcTransId(), "S", "YRD1111", "QC102", "C", "H", "L", null, null, null, null, null);

    // Each twin has its own EcEvent keyed by its QC reference id, so the two events are awaited
    // one by one.
    waitForEcEvent(getQcName(), "QCFL", getQcRefId1(), "QC102");
    waitForEcEvent(getQcName(), "QCFL", getQcRefId2(), "QC102");

    // Both units are identified in a single twin call before the Set. In
    // `testTwinDischargeToQcLaneEcEventsWithUnIdentifiedSet`, which skips this step, the work
    // assignments end up waiting for container identification instead.
    invokeWSForTwinUnitCaptureAndVerify("Identify", getOrigin1QcTransId(), _testData, "Y");
    waitForEcEvent(getQcName(), "UCID", getQcRefId1(), null);
    waitForEcEvent(getQcName(), "UCID", getQcRefId2(), null);

    // Nothing has been set on the lane yet, so no bento and no UFV are expected.
    runAndAssertVslDschBentoSenderJobIfEnabled(0, 0);

    sendPositionUpdateForTwins("Set", getOrigin1QcTransId(), "Q", "YRD1111", "QC102", "1", "H", "L", null, null, null, null, null);

    // After the Set, both twins report the same lane slot in their QCPL events.
    waitForEcEvent(getQcName(), "QCPL", getQcRefId1(), "QC10211.1");
    waitForEcEvent(getQcName(), "QCPL", getQcRefId2(), "QC10211.1");
    // CMPL events are matched on the unit id as well, so each completion is tied to the right
    // container.
    waitForEcEvent(getQcName(), "CMPL", getQcRefId1(), _testData.getUnit1Id(), null);
    waitForEcEvent(getQcName(), "CMPL", getQcRefId2(), _testData.getUnit2Id(), null);

    // In job mode, the QC work assignments carry the `VSL_DSCH_BENTO_JOB_NOT_LAUNCHED` error
    // detail. The test waits for it before running the job.
    if (inUsingDschBentoJob) {
      waitForWaErrorDetails(getWorkAssignmentGkeyFromEcEvents(getQcRefId1()), ControlPropertyKeys.VSL_DSCH_BENTO_JOB_NOT_LAUNCHED);
      waitForWaErrorDetails(getWorkAssignmentGkeyFromEcEvents(getQcRefId2()), ControlPropertyKeys.VSL_DSCH_BENTO_JOB_NOT_LAUNCHED);
    }
    // One bento covers both twin UFVs, hence the counts 1 and 2.
    runAndAssertVslDschBentoSenderJobIfEnabled(1, 2);

    // The entity reads and asserts below run inside one yard session, which `endHibernate` closes.
    startHibernateAtYard1111();
    WorkInstruction wi1 = _testData.getCarryWi1();
    WorkInstruction wi2 = _testData.getCarryWi2();

    WorkAssignment qcWa1 = wi1.getWiCheWorkAssignment();
    WorkAssignment qcWa2 = wi2.getWiCheWorkAssignment();
    assertEquals("Expecting the work instruction move stage to be ", WiMoveStageEnum.CARRY_READY, wi1.getWiMoveStage());
    assertEquals("Expecting the work instruction move stage to be ", WiMoveStageEnum.CARRY_READY, wi2.getWiMoveStage());

    // A non-blank actual sequence is what the assert messages treat as the work instruction being
    // discharged.
    assertFalse("Expecting the work instruction to be discharged", wi1.isActualSequenceBlank());
    assertFalse("Expecting the work instruction to be discharged", wi2.isActualSequenceBlank());

    assertEquals("Expecting the work assignment status to be ", WaStatusEnum.COMPLETED, qcWa1.getWorkassignmentStatusEnum());
    assertEquals("Expecting the work assignment status to be ", WaStatusEnum.COMPLETED, qcWa2.getWorkassignmentStatusEnum());

    assertEquals("Expecting the unit position to be ", "QC10211.1", _testData.getUfv1().getUfvLastKnownPosition().getPosSlot());
    assertEquals("Expecting the unit position to be ", "QC10211.1", _testData.getUfv2().getUfvLastKnownPosition().getPosSlot());

    endHibernate();

    // run again to verify that job does not perform any more action
    runAndAssertVslDschBentoSenderJobIfEnabled(0, 0);

  }

  /**
   * Same flow as the plain lane test, with `BENTO_PROCESSING_MECHANISM` set to "XPS_SERVER". After
   * the first successful job run, the actual sequence on both work instructions is cleared. With
   * it cleared, the job sends nothing but still reports both UFVs as processed, on two runs in a
   * row. Once sequences 1 and 2 are restored, the job sends nothing and reports no UFV at all.
   */
  protected void testTwinDischargeToQcLaneDelayedResultFromXps(boolean inUsingDschBentoJob) {
    // The setting is applied inside a yard session, before the Lift, so that it is in effect for
    // the whole flow.
    sessionForYard1111().invokeRunnable(() -> setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, "XPS_SERVER")).throwIfError();
    sendPositionUpdateForTwins("Lift", getOrigin1QcTransId(), "S", "YRD1111", "QC102", "C", "H", "L", null, null, null, null, null);

    waitForEcEvent(getQcName(), "QCFL", getQcRefId1(), "QC102");
    waitForEcEvent(getQcName(), "QCFL", getQcRefId2(), "QC102");

    invokeWSForTwinUnitCaptureAndVerify("Identify", getOrigin1QcTransId(), _testData, "Y");
    waitForEcEvent(getQcName(), "UCID", getQcRefId1(), null);
    waitForEcEvent(getQcName(), "UCID", getQcRefId2(), null);

    runAndAssertVslDschBentoSenderJobIfEnabled(0, 0);

    sendPositionUpdateForTwins("Set", getOrigin1QcTransId(), "Q", "YRD1111", "QC102", "1", "H", "L", null, null, null, null, null);

    waitForEcEvent(getQcName(), "QCPL", getQcRefId1(), "QC10211.1");
    waitForEcEvent(getQcName(), "QCPL", getQcRefId2(), "QC10211.1");
    waitForEcEvent(getQcName(), "CMPL", getQcRefId1(), _testData.getUnit1Id(), null);
    waitForEcEvent(getQcName(), "CMPL", getQcRefId2(), _testData.getUnit2Id(), null);

    if (inUsingDschBentoJob) {
      waitForWaErrorDetails(getWorkAssignmentGkeyFromEcEvents(getQcRefId1()), ControlPropertyKeys.VSL_DSCH_BENTO_JOB_NOT_LAUNCHED);
      waitForWaErrorDetails(getWorkAssignmentGkeyFromEcEvents(getQcRefId2()), ControlPropertyKeys.VSL_DSCH_BENTO_JOB_NOT_LAUNCHED);
    }

    runAndAssertVslDschBentoSenderJobIfEnabled(1, 2);
    // The last run must have processed exactly these two UFV gkeys. The casts are needed because
    // the fixture's gkey getters are not declared as `Long`.
    _vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun((Long) _testData.getUfv1Gkey(), (Long) _testData.getUfv2Gkey());

    startHibernateAtYard1111();
    WorkInstruction wi1 = _testData.getCarryWi1();
    WorkInstruction wi2 = _testData.getCarryWi2();
    assertFalse("WI is discharged", wi1.isActualSequenceBlank());
    assertFalse("WI is discharged", wi2.isActualSequenceBlank());

    // clear the actual sequence to simulate a delayed result
    wi1.updateWiActualSequence(null);
    wi2.updateWiActualSequence(null);
    endHibernate();

    // run again to verify that dsch bento job does not send anything
    runAndAssertVslDschBentoSenderJobIfEnabled(0, 0);
    // Even with zero bentos sent, both UFVs are still listed as processed, because their work
    // instructions now lack an actual sequence.
    _vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun((Long) _testData.getUfv1Gkey(), (Long) _testData.getUfv2Gkey());

    // run again to verify that dsch bento job does not send anything
    runAndAssertVslDschBentoSenderJobIfEnabled(0, 0);
    // A second run gives the same result, so the cleared state is not consumed by one run.
    _vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun((Long) _testData.getUfv1Gkey(), (Long) _testData.getUfv2Gkey());

    // set the actual sequence again
    startHibernateAtYard1111();
    wi1 = _testData.getCarryWi1();
    wi2 = _testData.getCarryWi2();
    // The sequences are restored to 1 and 2, one per twin.
    wi1.updateWiActualSequence(1L);
    wi2.updateWiActualSequence(2L);
    endHibernate();

    // run again to verify that dsch bento job does not send anything
    runAndAssertVslDschBentoSenderJobIfEnabled(0, 0);
    // Called with no gkeys, this asserts that the last run processed no UFV once the sequences
    // were back.
    _vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun();
  }

  /**
   * Sends Lift and Set without any identification. Each QCPL event must carry the operational
   * position that matches its side of the "H"/"L" pair: "...1.1.H" for twin 1 and "...1.1.L" for
   * twin 2. Each QC work assignment must then hold the waiting-for-identification error detail.
   */
  protected void testTwinDischargeToQcLaneEcEventsWithUnIdentifiedSet() {
    sendPositionUpdateForTwins("Lift", getOrigin1QcTransId(), "S", "YRD1111", "QC102", "C", "H", "L", null, null, null, null, null);

    waitForEcEvent(getQcName(), "QCFL", getQcRefId1(), "QC102");
    waitForEcEvent(getQcName(), "QCFL", getQcRefId2(), "QC102");

    sendPositionUpdateForTwins("Set", getOrigin1QcTransId(), "Q", "YRD1111", "QC102", "1", "H", "L", null, null, null, null, null);

    // `waitForEcEvents` returns the matching list itself, so its size and the first event can be
    // inspected here.
    List<EcEvent> events = waitForEcEvents(getQcName(), "QCPL", getQcRefId1(), "QC10211.1");
    // This is the language `assert` statement. It is evaluated only when the JVM runs with
    // assertions enabled, whereas the `assertEquals` below always runs.
    assert (events.size() == 1);
    assertEquals("Unexpected ops_pos_id value for EcEvent",
                 events.get(0).getEceventPosOperationalPosId(), "QCLANE.QC102.1.1.H");
    waitForWaErrorDetails(getWorkAssignmentGkeyFromEcEvents(getQcRefId1()), ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION);

    events = waitForEcEvents(getQcName(), "QCPL", getQcRefId2(), "QC10211.1");
    assert (events.size() == 1);
    assertEquals("Unexpected ops_pos_id value for EcEvent",
                 events.get(0).getEceventPosOperationalPosId(), "QCLANE.QC102.1.1.L");
    waitForWaErrorDetails(getWorkAssignmentGkeyFromEcEvents(getQcRefId2()), ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION);
  }

  /**
   * Verifies that identifying the twin containers one at a time is processed correctly: the work instruction
   * of the unit not yet identified stays planned until that unit is identified as well.
   */
  protected void testTwinDischargeToQcLaneIdentifyOneAtAtime() throws InterruptedException {
    // Lift, then Set with no identification, so both work assignments stop and wait for
    // identification.
    sendPositionUpdateForTwins("Lift", getOrigin1QcTransId(), "S", "YRD1111", "QC102", "C", "H", "L", null, null, null, null, null);

    waitForEcEvent(getQcName(), "QCFL", getQcRefId1(), "QC102");
    waitForEcEvent(getQcName(), "QCFL", getQcRefId2(), "QC102");

    // The Set carries origin 2's transaction id. `reset` gives both origins the same timestamp, so
    // this equals the id sent with the Lift.
    sendPositionUpdateForTwins("Set", getOrigin2QcTransId(), "Q", "YRD1111", "QC102", "1", "H", "L", null, null, null, null, null);

    waitForEcEvent(getQcName(), "QCPL", getQcRefId1(), "QC10211.1");
    waitForEcEvent(getQcName(), "QCPL", getQcRefId2(), "QC10211.1");

    // These are the QC move work assignment gkeys for each twin, looked up through their EcEvents.
    // Their order decides which unit is identified first.
    Long waGkey1 = getWorkAssignmentGkeyFromEcEvents(_testData.getOrigin1QcRefId());
    Long waGkey2 = getWorkAssignmentGkeyFromEcEvents(_testData.getOrigin2QcRefId());

    waitForWaErrorDetails(waGkey1, ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION);
    waitForWaErrorDetails(waGkey2, ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION);

    // Both unit payloads carry origin 1's transaction id, a north door direction and the
    // container's measured weight as text.
    String unit2Xml = CasTestUtils.getUnitCaptureUnitElementXmlPayload(_testData.getOrigin2QcRefId(), getOrigin1QcTransId(), _testData.getUnit2Id(),
            DoorDirectionEnum.NORTH, String.valueOf(_testData.getContainer2MeasuredWeightKg()), null);
    String unit1Xml = CasTestUtils.getUnitCaptureUnitElementXmlPayload(_testData.getOrigin1QcRefId(), getOrigin1QcTransId(), _testData.getUnit1Id(),
            DoorDirectionEnum.NORTH, String.valueOf(_testData.getContainer1MeasuredWeightKg()), null);
    Long waGkey;
    Serializable identifiedWiGkey;
    Serializable unIdentifiedWiGkey;
    // The unit whose work assignment has the smaller gkey is identified first. For example, with
    // waGkey1=100 and waGkey2=101, unit 1 is identified through origin 1's CV and fetch CHE 1,
    // `waGkey` becomes 100, and carry WI2 is the one still unidentified.
    if (waGkey1 < waGkey2) {
      waGkey = waGkey1;
      identifiedWiGkey = _testData.getCarryWi1Gkey();
      unIdentifiedWiGkey = _testData.getCarryWi2Gkey();
      invokeWsForUnitCaptureAndVerify("Identify", _testData.getOrigin1CvId(), _testData.getFetchChe1Name(), "Y", unit1Xml);
      waitForEcEvent(_testData.getFetchChe1Name(), "UCID", _testData.getOrigin1QcRefId(), null);
    } else {
      waGkey = waGkey2;
      identifiedWiGkey = _testData.getCarryWi2Gkey();
      unIdentifiedWiGkey = _testData.getCarryWi1Gkey();
      invokeWsForUnitCaptureAndVerify("Identify", _testData.getOrigin2CvId(), _testData.getFetchChe2Name(), "Y", unit2Xml);
      waitForEcEvent(_testData.getFetchChe2Name(), "UCID", _testData.getOrigin2QcRefId(), null);
    }

    // wait till the work assignment is completed
    BusEventMatcher waCompletionMatcher = new BusEventMatcher(BusEventTypeEnum.DB_ENTITY_UPDATED.getName());
    // The matcher selects `DB_ENTITY_UPDATED` events on WorkAssignment where the status is
    // COMPLETED and the gkey is that of the first-identified work assignment.
    waCompletionMatcher.setPrimaryEntityNames("WorkAssignment");
    waCompletionMatcher.setMetafieldValuePairs(new MetafieldValuePair(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.COMPLETED),
                                               new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, waGkey));

    // The queue collects bus events accepted by the matcher. It is polled below, and once more
    // after the second identification.
    BlockingQueue<IBusEvent> busEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(), waCompletionMatcher);

    startHibernateAtYard1111();
    // All three entities are loaded by gkey in the same session so they can be asserted together
    // after the poll.
    WorkInstruction identifiedWi = WorkInstruction.hydrate(identifiedWiGkey);
    assertNotNull(identifiedWi);
    WorkInstruction unidentifiedWi = WorkInstruction.hydrate(unIdentifiedWiGkey);
    assertNotNull(unidentifiedWi);
    WorkAssignment identifiedWa = WorkAssignment.hydrate(waGkey);
    assertNotNull(identifiedWa);

    // Bounded wait of up to 10 s for the completion event. A timeout returns null, and the status
    // assert after the refresh decides the outcome. The refresh rereads the row, so a completion
    // written after the hydrate above is seen.
    IBusEvent event = busEventQueue.poll(10, TimeUnit.SECONDS);
    HibernateApi.getInstance().refresh(identifiedWa);
    assertEquals("Expecting the QC WA status to be ", WaStatusEnum.COMPLETED, identifiedWa.getWorkassignmentStatusEnum());

    // The identified unit's work assignment is completed and its work instruction is CARRY_READY,
    // yet its actual sequence stays blank while its twin partner is unidentified.
    assertTrue("Expecting the work instruction to be not discharged", identifiedWi.isActualSequenceBlank());
    assertEquals("Expecting the work instruction move stage to be ", WiMoveStageEnum.CARRY_READY, identifiedWi.getWiMoveStage());

    // The partner's work instruction has not moved past PLANNED.
    assertEquals("Expecting the work instruction move stage to be ", WiMoveStageEnum.PLANNED, unidentifiedWi.getWiMoveStage());
    assertTrue("Expecting the work instruction to be not discharged", unidentifiedWi.isActualSequenceBlank());

    endHibernate();

    // run VslDschBentoSenderJob, should not produce any message
    runAndAssertVslDschBentoSenderJobIfEnabled(0, 0);

    // This condition is the inverse of the one above, so the unit that was not identified earlier
    // is identified now. With 100 < 101, this goes to the else branch and identifies unit 2.
    if (waGkey1 > waGkey2) {
      invokeWsForUnitCaptureAndVerify("Identify", _testData.getOrigin1CvId(), _testData.getFetchChe1Name(), "Y", unit1Xml);
      waitForEcEvent(_testData.getFetchChe1Name(), "UCID", _testData.getOrigin1QcRefId(), null);
    } else {
      invokeWsForUnitCaptureAndVerify("Identify", _testData.getOrigin2CvId(), _testData.getFetchChe2Name(), "Y", unit2Xml);
      waitForEcEvent(_testData.getFetchChe2Name(), "UCID", _testData.getOrigin2QcRefId(), null);
    }
    // Once both twins are identified, one bento covers both UFVs.
    runAndAssertVslDschBentoSenderJobIfEnabled(1, 2);
    // run VslDschBentoSenderJob, should not produce any message
    runAndAssertVslDschBentoSenderJobIfEnabled(0, 0);

    startHibernateAtYard1111();
    WorkInstruction wi1 = _testData.getCarryWi1();
    WorkInstruction wi2 = _testData.getCarryWi2();

    WorkAssignment qcWa1 = wi1.getWiCheWorkAssignment();
    WorkAssignment qcWa2 = wi2.getWiCheWorkAssignment();
    assertEquals("Expecting the work instruction move stage to be ", WiMoveStageEnum.CARRY_READY, wi1.getWiMoveStage());
    assertEquals("Expecting the work instruction move stage to be ", WiMoveStageEnum.CARRY_READY, wi2.getWiMoveStage());

    assertFalse("Expecting the work instruction to be discharged", wi1.isActualSequenceBlank());
    assertFalse("Expecting the work instruction to be discharged", wi2.isActualSequenceBlank());

    // The return of the second poll is not read. The poll only bounds the wait at 10 s before the
    // refreshes, and the status asserts decide the outcome.
    event = busEventQueue.poll(10, TimeUnit.SECONDS);
    HibernateApi.getInstance().refresh(qcWa1);
    HibernateApi.getInstance().refresh(qcWa2);
    assertEquals("Expecting the work assignment status to be ", WaStatusEnum.COMPLETED, qcWa1.getWorkassignmentStatusEnum());
    assertEquals("Expecting the work assignment status to be ", WaStatusEnum.COMPLETED, qcWa2.getWorkassignmentStatusEnum());

    assertEquals("Expecting the unit position to be ", "QC10211.1", _testData.getUfv1().getUfvLastKnownPosition().getPosSlot());
    assertEquals("Expecting the unit position to be ", "QC10211.1", _testData.getUfv2().getUfvLastKnownPosition().getPosSlot());

    endHibernate();
  }

  /**
   * Lift, Set, then both identifications sent back to back through the shared helper. The job
   * sends nothing before and one bento for two UFVs after, then CMPL events for both and the final
   * states are asserted. The queue returned by the helper is not used here.
   */
  protected void testTwinDischargeToQcLaneIdentifyConcurrently() throws Exception {

    // run VslDschBentoSenderJob, should not produce any message
    runAndAssertVslDschBentoSenderJobIfEnabled(0, 0);

    // A null callable means no target-lock step runs between the PLANNED check and the
    // identifications.
    runConcurrentIdentificationAfterDischargeToLane(null);

    runAndAssertVslDschBentoSenderJobIfEnabled(1, 2);
    // run VslDschBentoSenderJob, should not produce any message
    runAndAssertVslDschBentoSenderJobIfEnabled(0, 0);

    // CMPL events are looked up by each fetch CHE's name and matched on unit id.
    waitForEcEvent(_testData.getFetchChe1Name(), "CMPL", _testData.getOrigin1QcRefId(), _testData.getUnit1Id(), null);
    waitForEcEvent(_testData.getFetchChe2Name(), "CMPL", _testData.getOrigin2QcRefId(), _testData.getUnit2Id(), null);

    startHibernateAtYard1111();
    WorkInstruction wi1 = _testData.getCarryWi1();
    WorkInstruction wi2 = _testData.getCarryWi2();

    // The move stages and statuses are read into locals inside the session, and the asserts then
    // run on those values.
    WiMoveStageEnum wi1MoveStage = wi1.getWiMoveStage();
    WiMoveStageEnum wi2MoveStage = wi2.getWiMoveStage();

    WaStatusEnum wa1StatusEnum = wi1.getWiCheWorkAssignment().getWorkassignmentStatusEnum();
    WaStatusEnum wa2StatusEnum = wi2.getWiCheWorkAssignment().getWorkassignmentStatusEnum();
    assertEquals("Expecting the work instruction move stage to be ", WiMoveStageEnum.CARRY_READY, wi1MoveStage);
    assertEquals("Expecting the work instruction move stage to be ", WiMoveStageEnum.CARRY_READY, wi2MoveStage);
    assertFalse("Expecting the work instruction to be discharged", wi1.isActualSequenceBlank());
    assertFalse("Expecting the work instruction to be discharged", wi2.isActualSequenceBlank());
    assertEquals("Expecting the work assignment status to be ", WaStatusEnum.COMPLETED, wa1StatusEnum);
    assertEquals("Expecting the work assignment status to be ", WaStatusEnum.COMPLETED, wa2StatusEnum);

    assertEquals("Expecting the unit position to be ", "QC10211.1", _testData.getUfv1().getUfvLastKnownPosition().getPosSlot());
    assertEquals("Expecting the unit position to be ", "QC10211.1", _testData.getUfv2().getUfvLastKnownPosition().getPosSlot());
    endHibernate();

  }

  /**
   * Dispatches the twinned carry work instruction and switches the carry CHE to kind ASH. It then
   * has the QC target locked by that AHT work assignment after the Set and before the concurrent
   * identifications. State is captured in a session, the AHT-arrives-at-QC processing runs, and
   * only then are the captured values asserted.
   */
  protected void testTwinDischargeTargetLockedWithConcurrentIdentification() throws Exception {
    startHibernateAtYard1111();
    // The carry work assignment's gkey is passed to both the target-lock and the arrival
    // callables.
    WorkAssignment carryWa = _testData.dispatchTwinnedCarryWi();
    Long ahtWaGkey = carryWa.getWorkassignmentGkey();
    // The CHE kind change is made in the same session as the dispatch, before any position update
    // is sent.
    _testData.getCarryChe().updateCheKindEnum(CheKindEnum.ASH);
    endHibernate();

    // run VslDschBentoSenderJob, should not produce any message
    runAndAssertVslDschBentoSenderJobIfEnabled(0, 0);

    // The target-lock callable runs inside the helper, after the PLANNED check and before either
    // identification.
    runConcurrentIdentificationAfterDischargeToLane(registerTargetLockedTask(ahtWaGkey));

    waitForEcEvent(_testData.getFetchChe1Name(), "CMPL", _testData.getOrigin1QcRefId(), _testData.getUnit1Id(), null);
    waitForEcEvent(_testData.getFetchChe2Name(), "CMPL", _testData.getOrigin2QcRefId(), _testData.getUnit2Id(), null);

    runAndAssertVslDschBentoSenderJobIfEnabled(1, 2);

    // run VslDschBentoSenderJob, should not produce any message
    runAndAssertVslDschBentoSenderJobIfEnabled(0, 0);

    startHibernateAtYard1111();
    WorkInstruction wi1 = _testData.getCarryWi1();
    WorkInstruction wi2 = _testData.getCarryWi2();

    WiMoveStageEnum wi1MoveStage = wi1.getWiMoveStage();
    WiMoveStageEnum wi2MoveStage = wi2.getWiMoveStage();

    WaStatusEnum wa1StatusEnum = wi1.getWiCheWorkAssignment().getWorkassignmentStatusEnum();
    WaStatusEnum wa2StatusEnum = wi2.getWiCheWorkAssignment().getWorkassignmentStatusEnum();

    // Slots are read before the session ends, so the asserts below see the state from before the
    // arrival call.
    String ufv1PosSlot = _testData.getUfv1().getUfvLastKnownPosition().getPosSlot();
    String ufv2PosSlot = _testData.getUfv2().getUfvLastKnownPosition().getPosSlot();
    endHibernate();

    // Calling the callable runs `processAhtAtQcToLoad` in its own transaction. An exception from
    // it fails the test before the captured values are checked.
    Callable<Object> registeredAhtArrived = registerAhtArriveAtQc(ahtWaGkey);
    if (registeredAhtArrived != null) {
      registeredAhtArrived.call();
    }

    // These asserts use the values captured before the arrival call, not state reread afterwards.
    assertEquals(WiMoveStageEnum.CARRY_READY, wi1MoveStage);
    assertEquals(WiMoveStageEnum.CARRY_READY, wi2MoveStage);
    assertEquals(WaStatusEnum.COMPLETED, wa1StatusEnum);
    assertEquals(WaStatusEnum.COMPLETED, wa2StatusEnum);

    assertEquals("QC10211.1", ufv1PosSlot);
    assertEquals("QC10211.1", ufv2PosSlot);

  }

  /**
   * Dispatches the carry to an ASH CHE, sends Lift and Set with no identification, and waits until
   * both work assignments wait for identification. It then applies the target lock and checks that
   * no bento is sent yet. The unit with the smaller work assignment gkey gets a reconciled QCPL
   * and a directly registered UCID, while its partner is identified through the web service. After
   * the AHT arrives, the partner's work instruction must be CARRY_UNDERWAY and the AHT work
   * assignment PENDING_COMPLETION.
   */
  protected void testTwinDischUnitNotIdentified() throws Exception {
    startHibernateAtYard1111();
    WorkAssignment carryWa = _testData.dispatchTwinnedCarryWi();
    Long ahtWaGkey = carryWa.getWorkassignmentGkey();
    _testData.getCarryChe().updateCheKindEnum(CheKindEnum.ASH);
    endHibernate();

    // Both callables are created up front but do nothing until `call()`, so their position in the
    // flow is decided by the calls below.
    Callable<Object> inRegisterTargetLocked = registerTargetLockedTask(ahtWaGkey);
    Callable<Object> inRegisterAhtArriveAtQc = registerAhtArriveAtQc(ahtWaGkey);

    // The Lift and Set are sent with no identification, so both work assignments stop and wait.
    performTwinLiftAndSet();

    Long waGkey1 = getWorkAssignmentGkeyFromEcEvents(_testData.getOrigin1QcRefId());
    Long waGkey2 = getWorkAssignmentGkeyFromEcEvents(_testData.getOrigin2QcRefId());

    waitForWaErrorDetails(waGkey1, ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION);
    waitForWaErrorDetails(waGkey2, ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION);

    if (inRegisterTargetLocked != null) {
      inRegisterTargetLocked.call();
    }
    // dsch bento job should not create anything
    runAndAssertVslDschBentoSenderJobIfEnabled(0, 0);

    Long identifiedWiGkey;
    Long lateIdentifiedWiGkey;
    // With waGkey1 < waGkey2, twin 1 is the one reconciled and unit 2 is identified through the
    // web service, so carry WI2 is the identified work instruction and carry WI1 the late one.
    if (waGkey1 < waGkey2) {
      performLateIdentification(_testData.getOrigin1QcRefId(), _testData.getUnit1Id(), _testData.getOrigin1QcTransId(),
                                _testData.getOrigin2QcRefId(), _testData.getUnit2Id(),
                                _testData.getContainer2MeasuredWeightKg(), _testData.getOrigin2CvId());


      if (inRegisterAhtArriveAtQc != null) {
        inRegisterAhtArriveAtQc.call();
      }

      startHibernateAtYard1111();
      WorkInstruction wi = _testData.getCarryWi2();
      identifiedWiGkey = wi.getWiGkey();
      lateIdentifiedWiGkey = _testData.getCarryWi1().getWiGkey();
      WorkAssignment ahtWa = WorkAssignment.hydrate(ahtWaGkey);
      assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, wi.getWiMoveStage());
      assertEquals(WaStatusEnum.PENDING_COMPLETION, ahtWa.getWorkassignmentStatusEnum());
      endHibernate();

    } else {
      performLateIdentification(_testData.getOrigin2QcRefId(), _testData.getUnit2Id(), _testData.getOrigin2QcTransId(),
                                _testData.getOrigin1QcRefId(), _testData.getUnit1Id(),
                                _testData.getContainer1MeasuredWeightKg(), _testData.getOrigin1CvId());

      if (inRegisterAhtArriveAtQc != null) {
        inRegisterAhtArriveAtQc.call();
      }

      startHibernateAtYard1111();
      WorkInstruction wi = _testData.getCarryWi1();
      identifiedWiGkey = wi.getWiGkey();
      lateIdentifiedWiGkey = _testData.getCarryWi2().getWiGkey();
      WorkAssignment ahtWa = WorkAssignment.hydrate(ahtWaGkey);
      assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, wi.getWiMoveStage());
      assertEquals(WaStatusEnum.PENDING_COMPLETION, ahtWa.getWorkassignmentStatusEnum());
      endHibernate();
    }

    // One bento for one UFV: only the unit identified through the web service is sent.
    runAndAssertVslDschBentoSenderJobIfEnabled(1, 1);
    runAndAssertVslDschBentoSenderJobIfEnabled(0, 0);

    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction identifiedWi = WorkInstruction.hydrate(identifiedWiGkey);
      WorkInstruction notIdentifiedWi = WorkInstruction.hydrate(lateIdentifiedWiGkey);
      assertNotNull(identifiedWi);
      assertNotNull(notIdentifiedWi);
      assertFalse(identifiedWi.isActualSequenceBlank());
      // The blank-sequence check on the late work instruction applies only when the background
      // job, not the task handler, sends the bento.
      if (!getControlManager().shouldTaskHandlerSendVesselDischargeBento()) {
        assertTrue("Actual sequence should not be set for a PLANNED work instruction", notIdentifiedWi.isActualSequenceBlank());
      }
    }).throwIfError();
  }

  /**
   * Does nothing when the task handler sends the bento itself. Otherwise it rebuilds the live data
   * cache when that is enabled, then runs the job at YRD1111 and asserts the bento and UFV counts.
   */
  private void runAndAssertVslDschBentoSenderJobIfEnabled(int inExpectedCountOfBentosProcessed, int inExpectedCountOfUfvsProcessed) {
    if (shouldBackgroundJobSendVslDschBento()) {
      rebuildLivePositionableCacheForYard1111IfEnabled();
      runAndAssertVslDschBentoSenderJobAtYrd1111(_vesselDischargeBentoJobTester, inExpectedCountOfBentosProcessed, inExpectedCountOfUfvsProcessed);
    }
  }

  private void rebuildLivePositionableCacheForYard1111IfEnabled() {
    if (!isLdcEnabled()) {
      return;
    }
    ControlTestUtils.rebuildLiveDataCacheForYard(getYrd1111Gkey());
  }

  /**
   * Returns the negation of the control manager's flag, evaluated in a yard session on every call:
   * true means the background job is expected to send the bento.
   */
  private Boolean shouldBackgroundJobSendVslDschBento() {
    return (Boolean) sessionForYard1111().invokeCallable(() -> !getControlManager().shouldTaskHandlerSendVesselDischargeBento())
            .throwIfError()
            .getResult();
  }

  /**
   * True only when live data caching and its use for business components are both switched on for
   * the session's user context.
   */
  private Boolean isLdcEnabled() {
    return (Boolean) sessionForYard1111().invokeCallable(() -> {
      UserContext userContext = ContextHelper.getThreadUserContext();
      return FrameworkConfig.ENABLE_LIVE_DATA_CACHING.isOn(userContext) &&
              FrameworkConfig.USE_LDC_FOR_BUSINESS_COMPONENTS.isOn(userContext);
    }).throwIfError()
            .getResult();
  }

  /**
   * Returns a deferred action, so nothing runs until `call()`. It looks up the QC move work
   * assignment through origin 1's EcEvents and, if one is found, marks the QC target as locked by
   * the AHT work assignment. Both reference ids are passed joined by one space, with the current
   * time. A missing work assignment skips the step silently, and a `BizViolation` fails the test.
   */
  private Callable<Object> registerTargetLockedTask(final Long inAhtWaGkey) {
    return new Callable<Object>() {
      @Override
      public Object call() throws Exception {
        sessionForYard1111().invoke(new CarinaPersistenceCallback() {
          @Override
          protected void doInTransaction() {
            try {
              WorkAssignment qcWa = getControlFinder().findWaFromEcEvents(_testData.getOrigin1QcRefId(),
                                                                          WaMovePurposeEnum.QC_MOVE);
              if (qcWa != null) {
                new QcTasks().processQcTargetLockedByAht(qcWa,
                                                         _testData.getOrigin1QcRefId() + " " + _testData.getOrigin2QcRefId(),
                                                         inAhtWaGkey, new Date());
              }
            } catch (BizViolation inBv) {
              failOnException(inBv.getMessage(), inBv);
            }
          }
        });
        return new Object();
      }
    };
  }

  /**
   * Deferred like the target-lock callable. When called, it loads the AHT work assignment and, if
   * present, processes its arrival at the QC to load at the ECI position for `getOrigin1QcTp()`,
   * with the current time. A `BizViolation` fails the test.
   */
  private Callable<Object> registerAhtArriveAtQc(final Long inAhtWaGkey) {
    return new Callable<Object>() {
      @Override
      public Object call() throws Exception {
        sessionForYard1111().invoke(new CarinaPersistenceCallback() {
          @Override
          protected void doInTransaction() {
            try {
              WorkAssignment ahtWa = WorkAssignment.hydrate(inAhtWaGkey);
              if (ahtWa != null) {
                new AshTasks().processAhtAtQcToLoad(ahtWa, _testData.getEciPositionFor(_testData.getOrigin1QcTp()),
                                                    new Date());
              }
            } catch (BizViolation inBv) {
              failOnException(inBv.getMessage(), inBv);
            }
          }
        });
        return new Object();
      }
    };
  }

  /**
   * Sends Lift and Set, waits until both work assignments wait for identification, and checks both
   * work instructions are still PLANNED. It then runs the optional callable and sends both
   * identifications without waiting in between. Finally it returns a queue that matches the
   * COMPLETED update of the work assignment identified first.
   */
  private BlockingQueue<IBusEvent> runConcurrentIdentificationAfterDischargeToLane(final @Nullable Callable<Object> inRegisterTargetLocked)
          throws Exception {
    sendPositionUpdateForTwins("Lift", getOrigin1QcTransId(), "S", "YRD1111", "QC102", "C", "H", "L", null, null, null, null, null);

    waitForEcEvent(getQcName(), "QCFL", getQcRefId1(), "QC102");
    waitForEcEvent(getQcName(), "QCFL", getQcRefId2(), "QC102");

    sendPositionUpdateForTwins("Set", getOrigin1QcTransId(), "Q", "YRD1111", "QC102", "1", "H", "L", null, null, null, null, null);

    waitForEcEvent(getQcName(), "QCPL", getQcRefId1(), "QC10211.1");
    waitForEcEvent(getQcName(), "QCPL", getQcRefId2(), "QC10211.1");

    Long waGkey1 = getWorkAssignmentGkeyFromEcEvents(_testData.getOrigin1QcRefId());
    Long waGkey2 = getWorkAssignmentGkeyFromEcEvents(_testData.getOrigin2QcRefId());

    waitForWaErrorDetails(waGkey1, ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION);
    waitForWaErrorDetails(waGkey2, ControlPropertyKeys.WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION);

    String unit2Xml = CasTestUtils.getUnitCaptureUnitElementXmlPayload(_testData.getOrigin2QcRefId(), getOrigin1QcTransId(), _testData.getUnit2Id(),
            DoorDirectionEnum.NORTH, String.valueOf(_testData.getContainer2MeasuredWeightKg()), null);
    String unit1Xml = CasTestUtils.getUnitCaptureUnitElementXmlPayload(_testData.getOrigin1QcRefId(), getOrigin1QcTransId(), _testData.getUnit1Id(),
            DoorDirectionEnum.NORTH, String.valueOf(_testData.getContainer1MeasuredWeightKg()), null);

    startHibernateAtYard1111();
    WorkInstruction wi1 = _testData.getCarryWi1();
    WorkInstruction wi2 = _testData.getCarryWi2();

    // The Set alone must not advance either work instruction. The move only proceeds after
    // identification.
    assertEquals("Expecting the work instruction move stage to be ", WiMoveStageEnum.PLANNED, wi1.getWiMoveStage());
    assertEquals("Expecting the work instruction move stage to be ", WiMoveStageEnum.PLANNED, wi2.getWiMoveStage());

    endHibernate();

    // Runs after the PLANNED check and before the first identification, so the target lock falls
    // between the Set and identification.
    if (inRegisterTargetLocked != null) {
      inRegisterTargetLocked.call();
    }

    Long waGkey;
    // The unit with the larger gkey goes first here, the reverse of the one-at-a-time test. With
    // waGkey1=100 and waGkey2=101, unit 2 is identified first, then unit 1, and the matcher tracks
    // gkey 101.
    if (waGkey1 < waGkey2) {
      waGkey = waGkey2;
      invokeWsForUnitCaptureAndVerify("Identify", _testData.getOrigin2CvId(), _testData.getFetchChe2Name(), "Y", unit2Xml);
      invokeWsForUnitCaptureAndVerify("Identify", _testData.getOrigin1CvId(), _testData.getFetchChe1Name(), "Y", unit1Xml);

    } else {
      waGkey = waGkey1;
      invokeWsForUnitCaptureAndVerify("Identify", _testData.getOrigin1CvId(), _testData.getFetchChe1Name(), "Y", unit1Xml);
      invokeWsForUnitCaptureAndVerify("Identify", _testData.getOrigin2CvId(), _testData.getFetchChe2Name(), "Y", unit2Xml);

    }

    // Both UCID events are awaited only after both identifications have been sent.
    waitForEcEvent(_testData.getFetchChe1Name(), "UCID", _testData.getOrigin1QcRefId(), null);
    waitForEcEvent(_testData.getFetchChe2Name(), "UCID", _testData.getOrigin2QcRefId(), null);

    // wait till the work assignment is completed
    BusEventMatcher waCompletionMatcher = new BusEventMatcher(BusEventTypeEnum.DB_ENTITY_UPDATED.getName());
    waCompletionMatcher.setPrimaryEntityNames("WorkAssignment");
    waCompletionMatcher.setMetafieldValuePairs(new MetafieldValuePair(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.COMPLETED),
                                               new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, waGkey));
    return EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(), waCompletionMatcher);
  }

  /**
   * Sleeps 1 s before each query, so even an event already present costs one second. It loops
   * until the list is non-empty. Past 15 s, `fail` throws and ends the test. On interrupt, the
   * loop stops and returns the last result, which is null if no query ran. The QC reference id
   * filters on the unit reference, and the slot matches as a prefix.
   */
  protected List<EcEvent> waitForEcEvents(@NotNull String inCheName, @NotNull String inEcEventType, @NotNull String inQcRefId,
                                         @Nullable String inExpectedEventLocSlot) {
    long startTime = ArgoUtils.timeNowMillis();
    List<EcEvent> foundEcEvents = null;
    while (foundEcEvents == null || foundEcEvents.isEmpty()) {
      // Example: with a start at t=0, the check passes at t=15 000, and the first iteration that
      // sees t>15 000 fails.
      if (ArgoUtils.timeNowMillis() > startTime + MAX_WAIT_FOR_EVENT_TIME) {
        fail("Failed to get expected event within the required time limit, timeout = " + MAX_WAIT_FOR_EVENT_TIME);
        break;
      }
      try {
        //noinspection BusyWait
        Thread.sleep(1000);
        foundEcEvents = findEcEvents(inCheName, inEcEventType, null, inQcRefId, inExpectedEventLocSlot);
      } catch (InterruptedException ex) {
        break;
      }
    }
    return foundEcEvents;
  }

  /**
   * Opens a yard session, builds an EcEvent query on CHE name and event type, adds each optional
   * filter only when its argument is non-null, and ends the session before returning the list.
   */
  protected List<EcEvent> findEcEvents(@NotNull String inCheName, @NotNull String inEcEventType,
      @Nullable String inUnitId, @Nullable String inUnitRef, @Nullable String inLocSlot) {
    startHibernateAtYard1111();
    DomainQuery ecEventsDq = QueryUtils.createDomainQuery("EcEvent")
            .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, inCheName))
            .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, inEcEventType));
    if (inUnitId != null) {
      // Substring match: the id "AB12" also matches a stored unit id such as "XAB123".
      ecEventsDq.addDqPredicate(PredicateFactory.like(ArgoField.ECEVENT_UNIT_ID_NAME, "%" + inUnitId + "%"));
    }
    if (inUnitRef != null) {
      ecEventsDq.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRef));
    }
    if (inLocSlot != null) {
      // Prefix match: "QC10211.1" also matches "QC10211.10".
      ecEventsDq.addDqPredicate(PredicateFactory.like(ArgoField.ECEVENT_LOC_SLOT, inLocSlot + "%"));
    }
    List<EcEvent> ecEvents = _hibernateApi.findEntitiesByDomainQuery(ecEventsDq);
    endHibernate();
    return ecEvents;
  }
  @Override
  protected void setUp() throws Exception {
    // The fixture must be assigned first, because the purge calls below read unit and reference
    // ids through the getters that delegate to it.
    _testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
    startHibernateAtYard1111();
    // The purges run inside a yard session before the base `setUp`, so each test starts without
    // moves, history or units left by an earlier run.
    ControlTestUtils.purgeMovesAndHistory();
    // Clear out any work instructions from the last test
    ControlTestUtils.purgeUnitAndRef(getUnitId1(), getQcRefId1());
    ControlTestUtils.purgeUnitAndRef(getUnitId2(), getQcRefId2());
    endHibernate();
    super.setUp();
  }

  /**
   * Wraps `setSetting` in its own yard session.
   */
  protected void updateSetting(Config inConfig, Object inValue) {
    startHibernateAtYard1111();
    setSetting(inConfig, inValue);
    endHibernate();
  }

  @Override
  protected void reset() throws BizViolation {
    // Both transaction ids get the same timestamp. Each reference id gets "_" plus a fresh
    // timestamp appended to its current value, so repeated resets grow it: "REF1" becomes
    // "REF1_5", then "REF1_5_9".
    _testData.reset(false);
    long tranId = ArgoUtils.timeNowMillis();
    _testData.setOrigin1QcTransId(tranId);
    _testData.setOrigin2QcTransId(tranId);
    _testData.setOrigin1QcRefId(_testData.getOrigin1QcRefId() + "_" + ArgoUtils.timeNowMillis());
    _testData.setOrigin2QcRefId(_testData.getOrigin2QcRefId() + "_" + ArgoUtils.timeNowMillis());
  }

  /**
   * These overrides route the base class's unit and reference lookups to the fixture.
   */
  @Override
  protected String getUnitId2() {
    return _testData.getUnit2Id();
  }

  @Override
  protected String getUnitId1() {
    return _testData.getUnit1Id();
  }

  @Override
  protected String getQcRefId1() {
    return _testData.getOrigin1QcRefId();
  }

  @Override
  protected String getQcRefId2() {
    return _testData.getOrigin2QcRefId();
  }

  /**
   * Transaction ids are stored as numbers and turned into strings for the web service payloads.
   */
  protected String getOrigin1QcTransId() {
    return String.valueOf(_testData.getOrigin1QcTransId());
  }

  protected String getOrigin2QcTransId() {
    return String.valueOf(_testData.getOrigin2QcTransId());
  }

  /**
   * The vessel visit is identified by origin 1's CV id.
   */
  @Override
  protected String getVesselVisitId() {
    return _testData.getOrigin1CvId();
  }
  /**
   * The QC name is fetch CHE 1's name, so every `waitForEcEvent(getQcName(), ...)` call uses that
   * CHE for both twins' references.
   */
  @Override
  protected String getQcName() {
    return _testData.getFetchChe1Name();
  }

  /**
   * Needs an open session. Returns the first QCPL event for the reference among those whose sub
   * type is not 44. On an empty result, `List.get(0)` throws `IndexOutOfBoundsException`.
   */
  private EcEvent findQCPLeventForUnitRef(String inUnitRef) {

    DomainQuery dq = QueryUtils.createDomainQuery("EcEvent")
            .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, inUnitRef))
            .addDqPredicate(PredicateFactory.ne(ArgoField.ECEVENT_SUB_TYPE, 44L))
            .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, new Object[]{"QCPL"}));

    List<EcEvent> ecEvents = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    return ecEvents.get(0);
  }

  /**
   * Registers a reconciled EcEvent on the twin's QCPL event with its unit id and a single-space
   * value. It then identifies the other unit through the web service under fetch CHE 2's name.
   * Next, it registers a UCID EcEvent for the twin's QC work assignment directly, with the twin's
   * transaction id. Finally it waits for UCID on both origin references.
   */
  private void performLateIdentification(String inTwinRefId, String inTwinUnitId, Long inTwinTransId, String inLeaderRefId, String inLeaderUnitId, int inLeaderMeasuredWeight, String inLeaderOriginCvId) {
    startHibernateAtYard1111();
    new QcTasks();
    QcTasks.registerReconciledEcEvent(findQCPLeventForUnitRef(inTwinRefId), inTwinUnitId, " ");
    endHibernate();

    String unitXml = CasTestUtils.getUnitCaptureUnitElementXmlPayload(inLeaderRefId, getOrigin1QcTransId(), inLeaderUnitId,
            DoorDirectionEnum.NORTH, String.valueOf(inLeaderMeasuredWeight), null);
    invokeWsForUnitCaptureAndVerify("Identify", inLeaderOriginCvId, _testData.getFetchChe2Name(), "Y", unitXml);

    startHibernateAtYard1111();
    WorkAssignment qcWa = getControlFinder().findWaFromEcEvents(inTwinRefId, WaMovePurposeEnum.QC_MOVE);
    // The UCID is registered through the control manager against the QC move work assignment found
    // from the twin's EcEvents, not through the web service.
    getControlManager().registerEcEvent("UCID", new Date(), qcWa, inTwinRefId, inTwinTransId.toString(), null, false, null);

    endHibernate();

    waitForEcEvent(_testData.getFetchChe1Name(), "UCID", _testData.getOrigin1QcRefId(), null);
    waitForEcEvent(_testData.getFetchChe2Name(), "UCID", _testData.getOrigin2QcRefId(), null);

  }

  /**
   * Sends Lift and Set with no identification and returns once both twins have their QCPL at the
   * lane slot.
   */
  private void  performTwinLiftAndSet() {
    sendPositionUpdateForTwins("Lift", getOrigin1QcTransId(), "S", "YRD1111", "QC102", "C", "H", "L", null, null, null, null, null);

    waitForEcEvent(getQcName(), "QCFL", getQcRefId1(), "QC102");
    waitForEcEvent(getQcName(), "QCFL", getQcRefId2(), "QC102");

    sendPositionUpdateForTwins("Set", getOrigin1QcTransId(), "Q", "YRD1111", "QC102", "1", "H", "L", null, null, null, null, null);

    waitForEcEvent(getQcName(), "QCPL", getQcRefId1(), "QC10211.1");
    waitForEcEvent(getQcName(), "QCPL", getQcRefId2(), "QC10211.1");

  }

  /**
   * Created as part of instance initialization, so it exists before `setUp` and is shared by every
   * job run and every last-run UFV assert in a test.
   */
  private VesselDischargeBentoJobTester _vesselDischargeBentoJobTester = VesselDischargeBentoJobTester.createVesselDischargeBentoTester();
}
