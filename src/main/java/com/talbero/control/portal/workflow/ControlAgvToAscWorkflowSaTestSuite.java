/*
 * Integration tests for the AGV-to-ASC workflows: each test sets up inter-block job data, launches
 * the AgvReceiveFromAsc or AgvDeliverToAsc workflow for a carry work assignment, and feeds it a
 * scripted series of ECI bus events. After the key events it asserts the work assignment status,
 * the work instruction move stage and the CHE job step state together. Database work runs inside
 * paired startHibernateAtYard1111/endHibernate calls or sessionForYard1111 runnables, so entity
 * reads and writes happen in their own sessions between event publications. The shared _data
 * fixture is replaced by each setup helper, and in the twin test it is switched between two plans
 * to choose which one later assertions check.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobAltTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each test method walks one workflow scenario end to end. The helpers setupLongShuffleData and
 * setupTwinFromAndToDiffAscData must run before any event is published, because handlerInputMap
 * and the state assertions read the carry work assignment from _data.
 */
public class ControlAgvToAscWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {

  private WorkInstruction _fetchWi;

  @SuppressWarnings({"UnusedDeclaration"})
  public ControlAgvToAscWorkflowSaTestSuite(String inS) {
    // Passes the test name straight to the base test case.
    super(inS);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Clears the live positionable cache for the thread's yard inside a yard session, so positions
    // cached by an earlier test do not leak into this one; throwIfError makes any failure inside
    // the runnable fail setUp.
    sessionForYard1111().invokeRunnable(() ->
        YardTestUtils.clearLivePositionableCacheForYard((Long)ContextHelper.getThreadYardKey())).throwIfError();
    // Debug level is needed for the progress messages each test logs at debug.
    LOGGER.setLevel(Level.DEBUG);
  }

  /**
   * Full receive-then-deliver cycle for one container, including out-of-order parallel-buffer
   * events, repeated acceptances and an ETA progress update in both workflows.
   */
  public void testBasicAscToAgvToAscMove() throws Exception {
    LOGGER.debug("AgvReceiveFromAsc started");
    setupLongShuffleData();
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

    // Before the workflow starts, the WA is UNKNOWN, the WI is PLANNED and the CHE is IDLE; every
    // later assertion checks these three together.
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    // The same event map, keyed by the carry WA gkey, is reused for every event of the receive
    // workflow so each one reaches the same running instance.
    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    // Launching alone moves the WA to SENDING; only ORDER_ENTERED moves it on to SENT.
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    // Buffer events that arrive before acceptance are not awaited by the workflow, so publishing
    // them must leave the states unchanged, as the assertion after ORDER_ACCEPTED confirms.
    assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
    assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);
    // Acceptance is what moves the WA to ACCEPTED and the CHE to TOROWTOCOLLECTCNTR.
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

    assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN);
    publishEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN, eventMap);

    // Exiting the origin does not change any of the three states on its own; it only makes the
    // workflow start waiting for the parallel-buffer entry.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
    // Entering the parallel buffer is the first event here that changes the CHE step, to
    // ATPARALLELBUFFER; the exit that follows leaves it there.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATPARALLELBUFFER);
    assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATPARALLELBUFFER);

    // A second round of buffer events plus a repeated acceptance is not awaited by the workflow,
    // so the CHE must stay ATPARALLELBUFFER rather than go back to TOROWTOCOLLECTCNTR.
    assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
    assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATPARALLELBUFFER);

    // The ETA is the current time, and it goes in a separate map so that only the progress update
    // carries it.
    Date updatedEta = new Date();
    Map<MetafieldId, Serializable> eventMapWithEta = handlerInputMapWithEtaUpdate(_data.getCarryWaGkey(), updatedEta);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, eventMapWithEta);

    // The job step projection is looked up under the TOROWTOCOLLECTCNTR state, not the CHE's
    // current ATPARALLELBUFFER, and must carry the ETA just sent.
    assertJspMatches(_data.getCarryWaGkey(), CheJobStepStateEnum.TOROWTOCOLLECTCNTR, updatedEta);

    publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // The ASC transfer by itself must not end the workflow; it stays active until ORDER_COMPLETED
    // arrives.
    completeAscTransferContainerOnAgv();
    assertWorkflowIsActive();

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    // On completion of the receive, the WI moves to CARRY_UNDERWAY while the CHE stays
    // ATROWTOCOLLECTCNTR, ready for the delivery leg.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertWorkflowIsComplete();
    LOGGER.debug("AgvReceiveFromAsc completed");

    assertLadenItvDispatched();
    // After the laden dispatch the WA is UNKNOWN again while the WI and CHE keep their receive-end
    // states; this is the starting point for the deliver workflow.
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    LOGGER.debug("AgvDeliverToAsc started");


    // A fresh map is built for the deliver leg so the AgvDeliverToAsc instance is launched and
    // addressed with the current carry WA gkey.
    eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToAsc");
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // The deliver leg repeats the receive leg's event pattern, but acceptance moves the CHE to
    // TOROWTODROPCNTR and the WI stays CARRY_UNDERWAY throughout.
    assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
    assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

    assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN);
    publishEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN, eventMap);

    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
    assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATPARALLELBUFFER);
    assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATPARALLELBUFFER);

    assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
    assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATPARALLELBUFFER);

    updatedEta = new Date();
    eventMapWithEta = handlerInputMapWithEtaUpdate(_data.getCarryWaGkey(), updatedEta);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, eventMapWithEta);

    // As in the receive leg, the ETA is checked on the projection for the moving-to-row state,
    // here TOROWTODROPCNTR.
    assertJspMatches(_data.getCarryWaGkey(), CheJobStepStateEnum.TOROWTODROPCNTR, updatedEta);

    publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);

    // No ASC transfer step is run in this leg; the workflow is expected to be active at
    // destination and to end only on ORDER_COMPLETED.
    assertWorkflowIsActive();
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    // Completing the delivery finishes the whole move: the WI reaches COMPLETE and the CHE goes
    // back to IDLE.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
    assertWorkflowIsComplete();
    LOGGER.debug("AgvDeliverToAsc completed");

  }

  /**
   * Takes the first job step projection found for the WA gkey and CHE state, and asserts that its
   * ETA is within one second of inEta.
   */
  private void assertJspMatches(@NotNull Serializable inCarryWaGkey, @NotNull CheJobStepStateEnum inCheJobStepStateEnum, @Nullable Date inEta) {
    // The session is closed in the finally block, so a failed assertion does not leave the
    // Hibernate session open for the next test.
    startHibernateAtYard1111();
    try {
      JobStepProjection jsp = (JobStepProjection) JobStepProjection.findJobStepProjection(inCarryWaGkey, inCheJobStepStateEnum).get(0);
      assertTrue("Eta value on the Jsp does not match the updated Eta",
          areDatesWithinOneSecond(inEta, jsp.getEta()));
    } finally {
      endHibernate();
    }
  }

  /**
   * Compares the millisecond difference of the two dates with a strict bound. Example: 12.200 s
   * against 13.100 s differs by 900 ms and passes; an exact 1000 ms difference fails. Because of
   * Math.abs, argument order does not matter.
   */
  private boolean areDatesWithinOneSecond(Date inUtilDate, Date inSqlDate) {
    return (Math.abs(inUtilDate.getTime() - inSqlDate.getTime()) < 1000 ? true : false);
  }

  /**
   * Checks that the origin-exit event rewrites the AGV's last known position to the origin ASC
   * block's transfer zone.
   */
  public void testAgvPositionUpdateAfterOriginExit() throws Exception {
    LOGGER.debug("testAgvPositionUpdateAfterOriginExit started");
    setupLongShuffleData();

    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

    // Puts the AGV at the origin TZ position before the event, so the later check can only pass if
    // the event handler actually updates the position.
    startHibernateAtYard1111();
    Che agvBefore = _data.getCarryChe();
    assertNotNull(agvBefore);
    // The cast relies on setupLongShuffleData having assigned a BasicInterBlockJobTestData to
    // _data.
    String agvTpPos = ((BasicInterBlockJobTestData)_data).getOriginTzPosition();
    LocPosition agvLocPosToSet = LocPosition.createYardPosition(getYrd1111(), agvTpPos, null, null, true);
    assertNotNull(agvLocPosToSet);
    agvBefore.setCheLastKnownLocPos(agvLocPosToSet);
    agvBefore.setCheLastPosition(agvTpPos);
    endHibernate();

    // Rereads the CHE in a new session to confirm the position set above was stored and is visible
    // to later sessions before the event fires.
    startHibernateAtYard1111();
    agvBefore = _data.getCarryChe();
    LocPosition agvLocPosBefore = agvBefore.getCheLastKnownLocPos();
    assertNotNull(agvLocPosBefore);
    endHibernate();

    assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN);
    publishEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN, eventMap);

    // After the exit event, both the position's slot and its bin name must equal the origin ASC
    // block TZ name.
    startHibernateAtYard1111();
    Che agvAfter = _data.getCarryChe();
    String originAscBlockTzName = ((BasicInterBlockJobTestData)_data).getOriginAscBlockTzName();
    assertNotNull(originAscBlockTzName);
    LocPosition agvLocPosAfter = agvAfter.getCheLastKnownLocPos();
    assertNotNull(agvLocPosAfter);

    assertTrue(originAscBlockTzName.equals(agvLocPosAfter.getPosSlot()));
    assertNotNull(agvLocPosAfter.getPosBin());
    assertTrue(originAscBlockTzName.equals(agvLocPosAfter.getPosBin().getAbnName()));
    endHibernate();

    // The remaining events just drive the workflow to completion; the test asserts only that it
    // ends complete.
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
    publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);

    publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
    completeAscTransferContainerOnAgv();

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    assertWorkflowIsComplete();
    LOGGER.debug("testAgvPositionUpdateAfterOriginExit");
  }


  /**
   * Runs receive and deliver workflows for two twinned AGV plans whose from and to ASCs differ.
   */
  public void testTwinFromAndToDiffAsc() throws Exception {
    // Two twinned plans are prepared; index 0 is the dispatched plan and index 1 is the alternate
    // plan twinned to it.
    BasicInterBlockJobTestData[] testData = setupTwinFromAndToDiffAscData();

    LOGGER.debug("AgvReceiveFromAsc1 started");
    // Which plan's WA every later handlerInputMap and state assertion uses is set by assigning
    // _data.
    _data = testData[0];

    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

    // This shorter path skips the exit-origin and buffer events; AT_DESTINATION right after
    // acceptance must still bring the CHE to ATROWTOCOLLECTCNTR.
    publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // The container move to the first TZ runs in its own session between AT_DESTINATION and
    // ORDER_COMPLETED, which matches where the ASC transfer happens in the single-container test.
    startHibernateAtYard1111();
    _data.performMoveTo1stTz();
    endHibernate();
    assertWorkflowIsActive();

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertWorkflowIsComplete();
    LOGGER.debug("AgvReceiveFromAsc1 completed");

    assertLadenItvDispatched();
    LOGGER.debug("AgvReceiveFromAsc3 started");
    _data = testData[1];
    // The second plan starts with the CHE already ATROWTOCOLLECTCNTR, the state the first receive
    // left it in, not IDLE.
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

    publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    startHibernateAtYard1111();
    _data.performMoveTo1stTz();
    endHibernate();
    assertWorkflowIsActive();

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertWorkflowIsComplete();
    LOGGER.debug("AgvReceiveFromAsc3 completed");

    assertLadenItvDispatched();
    LOGGER.debug("AgvDeliverToAsc2 started");
    // Deliveries run in the same order as the receives: the first plan's container is delivered
    // first.
    _data = testData[0];

    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToAsc");
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

    publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);

    startHibernateAtYard1111();
    _data.performMoveFromTz();
    endHibernate();
    assertWorkflowIsActive();

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    // After the first delivery the WI reaches COMPLETE but the CHE stays ATROWTODROPCNTR, because
    // the second plan's container still has to be delivered.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.ATROWTODROPCNTR);
    assertWorkflowIsComplete();
    LOGGER.debug("AgvDeliverToAsc2 completed");

    // Here _data is switched before assertLadenItvDispatched, so that check runs against the
    // second plan.
    _data = testData[1];
    assertLadenItvDispatched();
    LOGGER.debug("AgvDeliverToAsc4 started");
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);

    eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToAsc");
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

    publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);

    startHibernateAtYard1111();
    _data.performMoveFromTz();
    endHibernate();
    assertWorkflowIsActive();

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    // Only after the last delivery is the CHE expected to return to IDLE.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
    assertWorkflowIsComplete();
    LOGGER.debug("AgvDeliverToAsc4 completed");
  }

  /**
   * Aborting after acceptance must end the workflow, mark the WA ABORTED and return the CHE to
   * IDLE, with the WI left PLANNED.
   */
  public void testAbortAgvReceiveFromAsc() throws Exception {
    LOGGER.debug("AgvReceiveFromAsc started");
    setupLongShuffleData();
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, eventMap);
    assertWorkflowIsComplete();
    assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    LOGGER.debug("AbortAgvReceiveFromAsc completed");
  }

  /**
   * A CHE reset sent while the WA is UNKNOWN, with no workflow launched, must move the WA to
   * REJECTED and leave the WI and CHE unchanged.
   */
  public void testCancelAgvWaInUnknownState() throws Exception {
    setupLongShuffleData();
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    String cancelReason = "Cancel Request By User";
    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    // The cancel reason travels in the error-details field of the event map.
    eventMap.put(ArgoField.WORKASSIGNMENT_ERROR_DETAILS, cancelReason);
    publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
    assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
  }

  /**
   * Checks that a CHE reset outside any workflow rejects a PENDING_DISPATCH WA and clears the WI's
   * intended CHE and its index.
   */
  public void testAgvCancelOutsideWorkflowClearsWiIntendedChe() throws Exception {
    setupLongShuffleData();
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

    // The WA status is set directly in a session so the reset starts from PENDING_DISPATCH rather
    // than UNKNOWN.
    sessionForYard1111().invokeRunnable(() -> {
      WorkAssignment wa = _data.getCarryWaFromWi();
      wa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
    }).throwIfError();

    assertWaWiCheStates(WaStatusEnum.PENDING_DISPATCH, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    // A one-element array lets the lambda hand the WI gkey out, since a lambda can only capture
    // effectively final locals.
    final Long[] wiGkey = {null};
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi = _data.getCarryWi();
      wiGkey[0] = wi.getWiGkey();
      assertNotNull("WI should be not null.", wi);
      assertNotNull("WI IntendedChe should be not null.", wi.getWiIntendedChe());
      assertNotNull("WI IntendedCheIndex should be not null.", wi.getWiIntendedCheIndex());
    }).throwIfError();

    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    eventMap.put(ArgoField.WORKASSIGNMENT_ERROR_DETAILS, "Cancelled by Che dispatcher - WorkQueue is not active");
    publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
    assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    // The WI is reloaded by gkey in a new session so the null checks see the stored state after
    // the reset.
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey[0]);
      assertNull("WI IntendedChe should be null.", wi.getWiIntendedChe());
      assertNull("WI IntendedCheIndex should be null.", wi.getWiIntendedCheIndex());
    }).throwIfError();
  }

  /**
   * Runs the receive workflow nine times (i from 1 to 9) against the same carry CHE and WI, each
   * time on a newly created WA.
   */
  public void testMultipleSequentialAgvReceiveFromAscMoves() throws Exception {
    startHibernateAtYard1111();
    _data = BasicInterBlockJobTestData.getTestData();
    _data.reset();
    endHibernate();

    for (int i = 1; i < 10; i++) {
      LOGGER.info("");
      LOGGER.info("***** Iteration " + i + " *****");
      LOGGER.info("");

      startHibernateAtYard1111();
      // Each iteration creates a new WA for the carry CHE, with purpose ITV_RECEIVE and status
      // ABORTED, and links it to the carry WI; the workflow is expected to launch and complete for
      // it.
      WorkAssignment wa = WorkAssignment.create(_data.getCarryChe());
      wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
      wa.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
      _hibernateApi.saveOrUpdate(wa);
      _data.getCarryWi().updateWiItvWorkAssignment(wa);
      // The gkey is read inside the session after saveOrUpdate, and is then used to build the
      // event map once the session has ended.
      Serializable waGkey = wa.getWorkassignmentGkey();
      endHibernate();

      Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);
      assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");

      publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
      publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
      publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
      publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);
      publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
      assertWorkflowIsActive();
      publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
      assertWorkflowIsComplete();
    }
  }

  /**
   * Resets the single-plan test data and dispatches its carry WI, in two separate sessions with
   * the reset first, leaving _data ready for handlerInputMap.
   */
  private void setupLongShuffleData() throws BizViolation {
    startHibernateAtYard1111();
    _data = BasicInterBlockJobTestData.getTestData();
    _data.reset();
    endHibernate();

    startHibernateAtYard1111();
    _data.dispatchCarryWi();
    _fetchWi = _data.getMoveTo1stTz();
    endHibernate();
  }

  /**
   * Builds and twins the two plans in one session, then dispatches only the first plan's carry WI
   * in a second session; the second plan is tied to it by twinUpPlans.
   */
  private BasicInterBlockJobTestData[] setupTwinFromAndToDiffAscData() throws BizViolation {
    startHibernateAtYard1111();

    BasicInterBlockJobTestData[] testDatas = new BasicInterBlockJobTestData[2];

    BasicInterBlockJobTestData testData1 = BasicInterBlockJobTestData.getTestData();
    testData1.reset();

    BasicInterBlockJobTestData testData2 = BasicInterBlockJobAltTestData.getTestData();
    testData2.reset(false);
    // Twinning happens after both resets, so neither reset undoes the link between the two carry
    // WIs.
    ControlTestUtils.twinUpPlans(testData1.getCarryWi(), testData2.getCarryWi());

    endHibernate();

    startHibernateAtYard1111();
    testData1.dispatchCarryWi();
    testDatas[0] = testData1;
    testDatas[1] = testData2;

    endHibernate();
    return testDatas;
  }

  /**
   * Shared by all tests; setUp raises it to DEBUG.
   */
  private static final Logger LOGGER = Logger.getLogger(ControlAgvToAscWorkflowSaTestSuite.class);

}
