/*
 * Exercises the quay crane known-container move workflow end to end against a live session. Each
 * test first calls createVslLoadTestEntities, which fills the shared _data fixture and returns the
 * key of a committed QC work assignment. The test then launches QcKnownCntrMove and publishes
 * crane events in a fixed order, checking the work assignment status and work instruction move
 * stage after each one. The order matters: a handled event lifting the box onto a spreader moves
 * the stage to PUT_UNDERWAY, and a handled event landing it at a vessel slot moves it to COMPLETE.
 * Only ECI_QC_ORDER_COMPLETED sets the assignment to COMPLETED and ends the workflow.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.util.log.CollectingLogEntrySubscriber;
import com.talbero.control.util.log.ILogEvent;
import com.talbero.control.util.log.LogMessageListener;
import com.talbero.framework.util.BizViolation;

import java.util.Collection;
import java.util.LinkedList;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests read the put CHE key and name from the inherited _data fixture, so each test must call
 * createVslLoadTestEntities before touching _data.
 */
@SuppressWarnings({"CloseableResource"})
public class ControlQcKnownCntrWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {

  // The logger is static, so raising it to DEBUG here applies to every instance and lets the start
  // and finish markers in the platform test print.
  public ControlQcKnownCntrWorkflowSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
    LOGGER.setLevel(Level.DEBUG);
  }

  // Runs the platform scenario while capturing dispatcher log output, then requires that at least
  // one captured message matched.
  public void testBasicQcKnownCntrMoveViaPlatform() throws Exception {
    Collection<ILogEvent> logEvents = new LinkedList<ILogEvent>();
    // Pattern.quote makes the trailing-space phrase match literally, so only messages containing
    // that exact text are collected into logEvents.
    LogMessageListener logMessageListener = new LogMessageListener(new CollectingLogEntrySubscriber(logEvents), Pattern.compile(Pattern.quote("Did not produce any job step projections for ")));
    Logger targetLogger = Logger.getLogger(ControlDispatcherPea.class);
    // Set to TRACE so that dispatcher messages at every level down to TRACE reach the listener
    // instead of being filtered by the logger.
    targetLogger.setLevel(Level.TRACE);
    logMessageListener.start(targetLogger);
    try {
      innerTestBasicQcKnownCntrMoveViaPlatform();
    } finally {
      // Stopping in finally detaches the listener even when the inner scenario throws, so a failed
      // run does not leave it attached to the shared logger.
      logMessageListener.stop(targetLogger);
    }
    assertFalse(logEvents.isEmpty());
  }

  // Covers a box lifted from the AGV straight onto the main spreader and landed on the vessel,
  // with identification events in between.
  public void testBasicQcKnownCntrMove() throws Exception {
    Long qcWaGkey = createVslLoadTestEntities();

    // Before launch the assignment status is UNKNOWN while the carry is still under way; launching
    // the workflow is what moves it to ACCEPTED.
    assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);

    assertWorkflowLaunched(handlerInputMap(qcWaGkey), "com.talbero.control.business.bpmn.QcKnownCntrMove");

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

    publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED, qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
        "AGV.AGV01.C.F", "AGV.AGV01.C.F", "QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

    // Image-captured and identified events are checked only to leave both states unchanged; the
    // stage moves only on handled events.
    publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED, qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

    publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED, qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

    // Here the middle position argument is null, unlike the ground test, which passes the spreader
    // position; the vessel slot as destination moves the stage to COMPLETE.
    publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED, qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
        "AGV.AGV01.C.F", null, "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);

    // The instruction is complete, but the workflow must still be waiting, because it ends only on
    // the order-completed event.
    assertWorkflowIsActive();

    publishEvent(BusEventTypeEnum.ECI_QC_ORDER_COMPLETED, handlerInputMap(qcWaGkey));

    assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);

    assertWorkflowIsComplete();

  }

  // Same sequence as testBasicQcKnownCntrMove, but the box is picked from the crane's ground stack
  // position instead of the AGV.
  public void testBasicQcKnownCntrMoveFromGround() throws Exception {
    Long qcWaGkey = createVslLoadTestEntities();

    assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);

    assertWorkflowLaunched(handlerInputMap(qcWaGkey), "com.talbero.control.business.bpmn.QcKnownCntrMove");

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

    publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED, qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
        "QCSTACK.QC101.C", "QCSTACK.QC101.C", "QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

    publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED, qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

    publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED, qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

    publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED, qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
        "QCSTACK.QC101.C", "QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);

    assertWorkflowIsActive();

    publishEvent(BusEventTypeEnum.ECI_QC_ORDER_COMPLETED, handlerInputMap(qcWaGkey));

    assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);

    assertWorkflowIsComplete();

  }

  // Checks that a misidentification does not advance the move: after the image capture the crane
  // gets a TROK event, and after ECI_QC_CONTAINER_MISIDENTIFIED it gets a TRNO event. The workflow
  // is left open.
  public void testMisidentifiedEvent() throws Exception {
    Long qcWaGkey = createVslLoadTestEntities();

    assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);

    assertWorkflowLaunched(handlerInputMap(qcWaGkey), "com.talbero.control.business.bpmn.QcKnownCntrMove");

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

    publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED, qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
        "AGV.AGV01.C.F", "AGV.AGV01.C.F", "QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

    publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED, qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

    // The final argument, true, is passed identically to both assertEcEvent calls, so the only
    // difference checked between the two is the event code.
    assertEcEvent("QC101", "TROK", qcWaGkey, null, "QC101_TEST0000001_REF", null, true);

    publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_MISIDENTIFIED, qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

    assertEcEvent("QC101", "TRNO", qcWaGkey, null, "QC101_TEST0000001_REF", null, true);

  }

  // Platform variant: the P spreader sets the box on the crane platform, then the M spreader picks
  // it up there and lands it on the vessel. Both intermediate handled events keep the stage at
  // PUT_UNDERWAY.
  private void innerTestBasicQcKnownCntrMoveViaPlatform() throws Exception {
    Long qcWaGkey = createVslLoadTestEntities();

    assertWaWiStates(qcWaGkey, WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY);

    LOGGER.debug("QcKnownCntrMove started");
    assertWorkflowLaunched(handlerInputMap(qcWaGkey), "com.talbero.control.business.bpmn.QcKnownCntrMove");

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

    publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED, qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
        "AGV.AGV01.C.F", "AGV.AGV01.C.F", "QCSPREADER.QC101.P.C.C", EciCraneLiftMode.SINGLE));

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

    publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED, qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
        "AGV.AGV01.C.F", "QCSPREADER.QC101.P.C.C", "QCPLATFORM.QC101.WS.C", EciCraneLiftMode.SINGLE));

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

    publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED, qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

    // Transfer-allowed events for the put CHE are counted cumulatively. Image captured gives 1,
    // identified gives 2 and updated gives 3, so each of these events must emit exactly one more.
    assertTransferAllowedEcEventCount(_data.getPutCheName(), "QC101_TEST0000001_REF", 1);

    publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED, qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

    assertTransferAllowedEcEventCount(_data.getPutCheName(), "QC101_TEST0000001_REF", 2);

    publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_UPDATED, qcEventFieldMapForCntrIdentified(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF", "TEST0000001"));

    assertTransferAllowedEcEventCount(_data.getPutCheName(), "QC101_TEST0000001_REF", 3);

    // The pickup from the platform by the main spreader is still part of the put, so the stage
    // stays PUT_UNDERWAY until the vessel landing.
    publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED, qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
        "AGV.AGV01.C.F", "QCPLATFORM.QC101.WS.C", "QCSPREADER.QC101.M.C.C", EciCraneLiftMode.SINGLE));

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY);

    publishEvent(BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED, qcEventFieldMapForCntrHandled(qcWaGkey, _data.getPutCheGkey(), "QC101_TEST0000001_REF",
        "AGV.AGV01.C.F", "QCSPREADER.QC101.M.C.C", "VESSEL.C11.01.01.82", EciCraneLiftMode.SINGLE));

    assertWaWiStates(qcWaGkey, WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);

    assertWorkflowIsActive();

    publishEvent(BusEventTypeEnum.ECI_QC_ORDER_COMPLETED, handlerInputMap(qcWaGkey));

    assertWaWiStates(qcWaGkey, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);

    assertWorkflowIsComplete();
    LOGGER.debug("QcKnownCntrMove completed");

  }

  // Builds the fixture in two sessions. The first resets _data and ends, committing the reset so
  // that the second session starts from it. The second dispatches the carry, completes the AGV
  // load, requires an ITV dispatch for the laden carry and initiates the QC move. It ends before
  // returning, so the workflow sees the committed assignment.
  @NotNull
  private Long createVslLoadTestEntities() throws BizViolation {
    startHibernateAtYard1111();
    _data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    _data.reset();

    // commit
    endHibernate();
    startHibernateAtYard1111();

    WorkAssignment recvWa = _data.dispatchCarryWi();
    _data.completeAscLoadContainerOnAgv(recvWa);

    // A null result means no ITV was dispatched, and the fixture fails here instead of later in
    // the workflow assertions.
    assertNotNull(getControlDispatcher().dispatchItvIfLaden(_data.getCarryWaFromWi(), true));
    WorkAssignment workAssignment = _data.initiateQcMove();

    assertNotNull(workAssignment);
    // The key is read while the session is open; only the Long outlives endHibernate.
    Long qcWaGkey = workAssignment.getWorkassignmentGkey();

    // commit
    endHibernate();

    assertNotNull(qcWaGkey);
    return qcWaGkey;
  }

  private static final Logger LOGGER = Logger.getLogger(ControlQcKnownCntrWorkflowSaTestSuite.class);
}
