package com.talbero.control.portal.workflow;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Description:
 * <p/>
 * Tests that a rejected AGV order ends the AGV workflows for vessel load and discharge jobs.
 * <p/>
 * Test strategy: <br>
 * Starts work assignment for loads and dschs (just one kind each)
 * and delivers from and to AGVs.
 */
public class ControlAgvToQcRejectedWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {

  /**
   * The name is the JUnit 3 test method name, passed on to the base test case.
   */
  public ControlAgvToQcRejectedWorkflowSaTestSuite(String inString) {
    super(inString);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // LOGGER is static, so this level also stays in force for every later test in the same JVM.
    LOGGER.setLevel(Level.DEBUG);
  }

  /**
   * Simple test testing the Agv order rejection for AgvReceiveFromQc and ending the workflow.
   *
   * @throws Exception
   */
  public void testAgvReceiveFromQcRejectEndsWorkflow() throws Exception {
    LOGGER.debug("AgvReceiveFromQc started");

    setupVslDschData();

    //dispatch the AGV agent book wi (assumes agent is "started")
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
    // Before the handler runs, the WA has no status yet (UNKNOWN) and the CHE is IDLE. Launching
    // the workflow is what moves it to SENDING.
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    // The same map is published with every event below, so all events target this carry WA's
    // workflow.
    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromQc");
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    /////////////////////////////// booked //////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    /////////////////////////// commenced ////////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    // For a discharge, acceptance sends the AGV to the ship (TOSHIPTOCOLLECTCNTR). The load tests
    // expect TOROWTOCOLLECTCNTR at this point.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);

    /////////////////////////////////////// rejected /////////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, eventMap);
    assertWorkflowIsComplete();
    // A rejection while the receive order is still PLANNED leaves the WI unsuspended (NONE) and
    // returns the CHE to IDLE, unlike the deliver-phase rejections, which end in SYSTEM_BYPASS.
    assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);

    LOGGER.debug("AgvReceiveFromQc completed");
  }

  /**
   * Simple test testing the Agv order rejection for AgvDeliverToQc and ending the workflow.
   *
   * @throws Exception
   */
  public void testAgvDeliverToQcRejectEndsWorkflow() throws Exception {
    // This test first runs the full load receive (AgvReceiveFromAsc) to get the container onto the
    // AGV. Only the later AgvDeliverToQc order is rejected, so the log text names the receive
    // workflow here.
    LOGGER.debug("AgvReceiveFromAsc started");

    setupVslLoadData();

    //dispatch the AGV agent book wi (assumes agent is "started")
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    /////////////////////////////// booked //////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    /////////////////////////// commenced ////////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

    /////////////////////////////////////// AtDestination /////////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    //Container lifts to agv and completes
    completeAscTransferContainerOnAgv();
    // The ASC transfer alone does not end the receive workflow; it stays active until
    // ECI_AGV_ORDER_COMPLETED arrives.
    assertWorkflowIsActive();

    //AGV order completes
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    // Order completion is what advances the WI to CARRY_UNDERWAY on a load. The CHE step stays at
    // ATROWTOCOLLECTCNTR until the next order is accepted.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertWorkflowIsComplete();

    LOGGER.debug("AgvReceiveFromAsc completed");

    //The ITV takes the container to qc: dispatch successfully to qc
    assertLadenItvDispatched();
    // After the laden ITV dispatch the WA status returns to UNKNOWN, ready for a second workflow
    // on the same carry WA.
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    //Start the agv to qc carry move.
    LOGGER.debug("AgvDeliverToQc started");
    // A fresh input map is built for the second workflow. Events for AgvDeliverToQc must use this
    // map, not the one from the finished receive workflow.
    eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToQc");
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    /////////////////////////////// booked //////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    /////////////////////////// commenced ////////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    // Acceptance of the deliver order is the first event that changes the CHE step away from
    // ATROWTOCOLLECTCNTR.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);

    /////////////////////////////////////// rejected /////////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, eventMap);
    assertWorkflowIsComplete();
    // Once the container is on the AGV (CARRY_UNDERWAY), a rejected deliver order suspends the WI
    // with SYSTEM_BYPASS. The move stage is not rolled back, and the CHE still drops to IDLE.
    assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);

    LOGGER.debug("AgvDeliverToQc completed");
  }

  /**
   * The AGV receives the container from the ASC and completes, then the AGV delivery to the QC is rejected
   * and ends the workflow.
   * <p/>
   * route: Agv order => To ASC => container on AGV => To QC
   * @throws Exception
   */
  public void testBasicAscToAgvToQcMoveRejectEndsWorkflow() throws Exception {
    LOGGER.debug("AgvReceiveFromAsc started");

    setupVslLoadData();

    //dispatch the AGV agent book wi (assumes agent is "started")
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    /////////////////////////////// booked //////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    /////////////////////////// commenced ////////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

    /////////////////////////////////////// AtDestination /////////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    //Container lifts to agv and completes
    completeAscTransferContainerOnAgv();
    assertWorkflowIsActive();

    //AGV order completes
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertWorkflowIsComplete();

    LOGGER.debug("AgvReceiveFromAsc completed");

    //The ITV takes the container to qc: dispatch successfully to qc
    assertLadenItvDispatched();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    //Start the agv to qc carry move.
    LOGGER.debug("AgvDeliverToQc started");
    eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToQc");
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    /////////////////////////////// booked //////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    /////////////////////////// commenced ////////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);

    /////////////////////////////////////// rejected /////////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, eventMap);
    assertWorkflowIsComplete();
    assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);

    LOGGER.debug("AgvDeliverToQc completed");
  }

  /**
   * The QC unloads the container to the AGV and the AGV order completes. Then the AGV delivery to the ASC
   * is reset, re-entered and rejected, which ends the workflow.
   * Route: QC move->Agv move->ASC move.
   * @throws Exception
   */
  public void testBasicQcToAgvToAscMoveRejectAndEndsWorkflow() throws Exception {
    LOGGER.debug("AgvReceiveFromQc started");

    setupVslDschData();

    //dispatch the AGV agent book wi (assumes agent is "started")
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromQc");
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    /////////////////////////////// booked //////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    /////////////////////////// commenced ////////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);

    /////////////////////////////////////// AtDestination /////////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

    //QC unloads the container to the agv
    handleQcUnloadedToAgv();
    // On a discharge, the QC unload is what moves the WI to CARRY_UNDERWAY, before the AGV order
    // completes. The workflow stays active until then.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
    assertWorkflowIsActive();

    //AGV order completes
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
    assertWorkflowIsComplete();

    LOGGER.debug("AgvReceiveFromQc completed");

    //The ITV takes the container to asc and the delivery is rejected
    assertLadenItvDispatched();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

    //Start the agv to asc carry move.
    LOGGER.debug("AgvDeliverToAsc started");
    eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToAsc");
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

    /////////////////////////////// reset //////////////////////////////
    publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
    // A CHE reset before the order is entered puts the WA in PENDING_REJECTION but keeps the
    // workflow active, so the later ENTERED event can still move it to SENT.
    assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
    assertWorkflowIsActive();

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
    // The rejection comes right after ENTERED, with no ACCEPTED, so this checks that rejecting a
    // re-entered order after a reset also completes the workflow.
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, eventMap);
    assertWorkflowIsComplete();
    assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);

    LOGGER.debug("AgvDeliverToAsc completed");
  }

    //----------------------------------------------------------------------------
    //
    //                         Setup utility methods
    //
    //----------------------------------------------------------------------------

  private void setupVslLoadData() throws BizViolation  {
    startHibernateAtYard1111();
    _data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    _data.reset();
    endHibernate();
    // For loads, the reset is committed in its own Hibernate session before the carry WI is
    // dispatched in a second one. setupVslDschData does both in a single session.
    startHibernateAtYard1111();
    _data.dispatchCarryWi();
    endHibernate();
  }

  private void setupVslDschData() throws BizViolation {
    startHibernateAtYard1111();
    // _data is replaced on every setup, so each test starts from freshly reset discharge data.
    _data = BasicVesselDschOnAgvJobTestData.getDefaultData();
    _data.reset();
    _data.dispatchCarryWi();
    endHibernate();
  }

  private static final Logger LOGGER = Logger.getLogger(ControlAgvToQcRejectedWorkflowSaTestSuite.class);
}
