/*
 * Drives the AGV BPMN workflows with scripted bus events and, after each event, checks three
 * values together through assertWaWiCheStates: the work assignment status, the work instruction
 * move stage and the CHE job step state. Each test first loads a vessel load or discharge job into
 * the inherited _data field, builds an event map from the carry WA gkey and asserts that a named
 * workflow launched. It then publishes order, reset and cancel events in a fixed order. Two-stage
 * tests wait for the first workflow to complete and for assertLadenItvDispatched before building a
 * new map and launching the delivery workflow. The cases cover hard resets that end a workflow,
 * soft resets that only mark PENDING_REJECTION, and accepted cancels that reject the assignment.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Basic test of AGV workflow processes and their handling of cancel and reset requests.
 */
public class ControlAgvToQcCancelWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {
	public ControlAgvToQcCancelWorkflowSaTestSuite(String inName) {
		super(inName);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Runs after the base setup, so each test's LOGGER.debug progress lines are not dropped by
		// the logger's own level, whatever level was configured before.
		LOGGER.setLevel(Level.DEBUG);
	}


  /**
 * Test that AgvReceiveFromQc ends when a HARD_RESET is received in ACCEPTED state.
 */
  public void testAgvReceiveFromQcHardCancelEndsWorkflow() throws Exception {
    LOGGER.debug("AgvReceiveFromQc started");
    // Must run first: the event map and every state assertion below read _data, which this call
    // replaces with the discharge job and its dispatched carry instruction.
    setupVslDschData();
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

    // Before launch nothing has been sent, so the assignment is UNKNOWN, the instruction PLANNED
    // and the CHE IDLE.
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    // One map serves every event of this workflow, so each event published below names the same
    // carry work assignment.
    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromQc");

    // Launching alone moves the assignment to SENDING; the CHE stays IDLE until the AGV accepts
    // the order.
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);

    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    // Acceptance is the first event that changes the CHE state; for a pickup at the QC it becomes
    // TOSHIPTOCOLLECTCNTR.
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);

    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);


      // A hard reset in ACCEPTED ends the workflow at once, with no further AGV events needed.
      publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, eventMap);
      assertWorkflowIsComplete();
      // The assignment ends REJECTED and the CHE goes back to IDLE, while the move stage stays
      // PLANNED.
      assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    LOGGER.debug("AgvReceiveFromQc completed");
  }




  /**
 * Test that AgvDeliverToQc ends when a HARD_RESET is received in ACCEPTED state.
 */
  public void testAgvDeliverToQcHardCancelEndsWorkflow() throws Exception {
     // === create Asc to Agv New WI ===//
    LOGGER.debug("AgvReceiveFromAsc started");
    // Load data puts the container in the yard, so the first workflow launched is
    // AgvReceiveFromAsc rather than a QC workflow.
    setupVslLoadData();
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");

    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    // Arrival at the row only moves the CHE from TOROWTOCOLLECTCNTR to ATROWTOCOLLECTCNTR; the
    // assignment stays ACCEPTED.
    publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // Simulates the ASC putting the container on the AGV; the workflow must still be active
    // afterwards, because only ECI_AGV_ORDER_COMPLETED finishes it.
    completeAscTransferContainerOnAgv();

    assertWorkflowIsActive();

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    // Completion moves the stage to CARRY_UNDERWAY but leaves the CHE at ATROWTOCOLLECTCNTR; the
    // delivery workflow below starts from these values.
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertWorkflowIsComplete();
    LOGGER.debug("AgvReceiveFromAsc completed");

    // The laden dispatch must be confirmed before the second launch; the assignment then reads
    // UNKNOWN again, the same status it had before the first launch.
    assertLadenItvDispatched();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    LOGGER.debug("AgvDeliverToQc started");
    // Rebuilt from getCarryWaGkey after the dispatch, because reusing the first map would keep the
    // gkey it was built with.
    eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToQc");

    // The CHE still holds its ATROWTOCOLLECTCNTR state from the receive stage until acceptance
    // sets TOSHIPTODROPCNTR.
    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR   );
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR  );
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);

    
      // Same hard-reset rule as the receive case: the workflow completes, the assignment is
      // REJECTED and the CHE goes to IDLE.
      publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, eventMap);
      assertWorkflowIsComplete();
      // The move stage is not rolled back; it stays CARRY_UNDERWAY after the reset.
      assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

    LOGGER.debug("AgvDeliverToQc completed");
  }
  
  
  
  
  /**
   * Test that CHE_RESET requests do not end the ASC to AGV to QC workflow; it runs on to completion.
   */
  public void testBasicAscToAgvToQcMoveCancelRequestIgnored() throws Exception {


    // === create Asc to Agv New WI ===//

    LOGGER.debug("AgvReceiveFromAsc started");
    setupVslLoadData();
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");

    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    
    // A soft reset while SENDING only marks PENDING_REJECTION and leaves the workflow running.
    publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
    assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertWorkflowIsActive();
    

    // The next order event overwrites the pending mark: entering the order moves the status on to
    // SENT, so a reset before acceptance does not stick.
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    
    publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
    assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertWorkflowIsActive();

    
    // Acceptance likewise replaces PENDING_REJECTION with ACCEPTED.
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

    
      // After acceptance a reset behaves differently: PENDING_REJECTION is set and stays in place
      // through later progress events.
      publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
      assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
      assertWorkflowIsActive();

      // Example: arrival still moves the CHE from TOROWTOCOLLECTCNTR to ATROWTOCOLLECTCNTR, yet
      // the status stays PENDING_REJECTION instead of going back to ACCEPTED.
      publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
      assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
      
      publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
      assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
      assertWorkflowIsActive();
      
    // Physical steps go on while the rejection is pending. Only ECI_AGV_ORDER_COMPLETED replaces
    // PENDING_REJECTION, and it sets COMPLETED.
    completeAscTransferContainerOnAgv();

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);

    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertWorkflowIsComplete();
    LOGGER.debug("AgvReceiveFromAsc completed");

    // The second stage repeats the same reset pattern inside AgvDeliverToQc.
    assertLadenItvDispatched();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    LOGGER.debug("AgvDeliverToQc started");
    eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToQc");

    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // A reset while SENDING is again overwritten by ECI_AGV_ORDER_ENTERED below, which sets SENT.
    publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
    assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertWorkflowIsActive();
    
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    
    publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
    assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertWorkflowIsActive();
    
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);
    
      // Once the order is accepted the pending mark stays, and arrival only changes the CHE to
      // ATSHIPTODROPCNTR.
      publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
      assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);
      assertWorkflowIsActive();
      
      publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);

      assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);
      
    // Lifting the container off the AGV moves the instruction to PUT_UNDERWAY, while the
    // assignment stays PENDING_REJECTION.
    handleQcLiftedOffAgv();
    assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);
    
    publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
    assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);
    assertWorkflowIsActive();
    
    // Delivery to the QC ends with the CHE IDLE and the stage PUT_UNDERWAY, while the receive
    // workflow above left the CHE at its collect position.
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.IDLE);
    assertWorkflowIsComplete();
    LOGGER.debug("AgvDeliverToQc completed");
  }
  
  
  /**
   * Test that a cancel accepted by the AGV rejects the work assignment and ends the AgvReceiveFromAsc workflow.
   */
  public void testBasicAscToAgvToQcMoveCancelRequestAcceptedAndEndsWorkflow() throws Exception {

    // === create Asc to Agv New WI ===//

    LOGGER.debug("AgvReceiveFromAsc started");
    // This case stops after the receive stage: the accepted cancel ends it, so no delivery
    // workflow is launched.
    setupVslLoadData();
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");

    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);

    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    // A reset in SENT state marks PENDING_REJECTION, which the acceptance below overwrites again.
    publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
    assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertWorkflowIsActive();

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

    // Unlike a soft reset, an accepted cancel ends the workflow. The status becomes REJECTED, the
    // CHE drops from TOROWTOCOLLECTCNTR to IDLE, and the stage stays PLANNED.
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertWorkflowIsComplete();

    LOGGER.debug("AgvDeliverToQc completed");
  }

  
  
  /**
   * Test that CHE_RESET requests do not end the QC to AGV to ASC workflow; it runs on to completion.
   */
  public void testBasicQcToAgvToAscMoveCancelRequestIgnored() throws Exception {


    // === create Qc to Agv New WI ===//

    LOGGER.debug("AgvReceiveFromQc started");
    // Discharge data puts the container at the QC, so AgvReceiveFromQc runs first and
    // AgvDeliverToAsc follows.
    setupVslDschData();
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromQc");

    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    
    // A reset while SENDING marks PENDING_REJECTION; ECI_AGV_ORDER_ENTERED below moves the status
    // to SENT again.
    publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
    assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertWorkflowIsActive();

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
   
    publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
    assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    assertWorkflowIsActive();

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);

    
      // After acceptance the pending mark holds through arrival, which moves the CHE from
      // TOSHIPTOCOLLECTCNTR to ATSHIPTOCOLLECTCNTR.
      publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
      assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
      assertWorkflowIsActive();

      publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
      assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
      
      publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
      assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
      assertWorkflowIsActive();
    
      
    // The QC unload onto the AGV moves the instruction to CARRY_UNDERWAY, leaves the pending
    // rejection and the CHE state as they were, and keeps the workflow active.
    handleQcUnloadedToAgv();

    assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
    assertWorkflowIsActive();
    

    // Completion replaces PENDING_REJECTION with COMPLETED and ends the receive workflow.
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
 
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
    assertWorkflowIsComplete();
    LOGGER.debug("AgvReceiveFromQc completed");

    // The delivery stage starts from CARRY_UNDERWAY with the CHE still at ATSHIPTOCOLLECTCNTR.
    assertLadenItvDispatched();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
    LOGGER.debug("AgvDeliverToAsc started");
    eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToAsc");

    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

    publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
    assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
    assertWorkflowIsActive();

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
   
    publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
    assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
    assertWorkflowIsActive();

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    // Acceptance for the ASC delivery sets the CHE to TOROWTODROPCNTR; arrival below changes it to
    // ATROWTODROPCNTR.
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

    
      publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
      assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
      assertWorkflowIsActive();

      publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
      assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);
      
      publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
      assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);
      assertWorkflowIsActive();
      
    // Delivery to the ASC is the only case in this suite that reaches move stage COMPLETE, and the
    // CHE returns to IDLE.
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
 
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
    assertWorkflowIsComplete();
    LOGGER.debug("AgvDeliverToAsc completed");
  }
  
  
  
  /**
   * Test that a cancel accepted by the AGV in SENT state rejects the work assignment and ends the AgvDeliverToAsc workflow.
   */
  public void testBasicQcToAgvToAscMoveCancelRequestAcceptedAndEndsWorkflow() throws Exception {

    // === create Qc to Agv New WI ===//

    LOGGER.debug("AgvReceiveFromQc started");
    setupVslDschData();
    LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromQc");

    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);

    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);

    // The receive stage publishes no resets here, so the cancel below is exercised only in the
    // delivery workflow.
    publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

    // The unload must come before ECI_AGV_ORDER_COMPLETED; the assertion below checks that only
    // the move stage changed, to CARRY_UNDERWAY.
    handleQcUnloadedToAgv();

    assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
    assertWorkflowIsActive();

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
 
    assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
    assertWorkflowIsComplete();
    LOGGER.debug("AgvReceiveFromQc completed");

    assertLadenItvDispatched();
    assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
    LOGGER.debug("AgvDeliverToAsc started");
    eventMap = handlerInputMap(_data.getCarryWaGkey());
    assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToAsc");

    assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

    // A reset while SENDING marks PENDING_REJECTION, and ECI_AGV_ORDER_ENTERED then moves the
    // status to SENT.
    publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
    assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
    assertWorkflowIsActive();

    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
    assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
   
    // The cancel is accepted in SENT state, before the AGV accepted the order. The assignment is
    // REJECTED, the CHE goes from ATSHIPTOCOLLECTCNTR to IDLE, and the stage stays CARRY_UNDERWAY.
    publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED, eventMap);
    assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
    assertWorkflowIsComplete();
    
    LOGGER.debug("AgvDeliverToAsc completed");
  }
  
  
  
  /**
   * Leaves _data pointing at the load job with its carry instruction dispatched; the load tests
   * need this before any state assertion.
   */
  private void setupVslLoadData() throws BizViolation {
    startHibernateAtYard1111();
    _data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    // The reset runs before the dispatch, so each test starts from UNKNOWN, PLANNED and IDLE, the
    // states every test asserts first.
    _data.reset();
    endHibernate();
    // The session is ended after the reset and a new one is opened, so dispatchCarryWi runs in its
    // own session.
    startHibernateAtYard1111();
    _data.dispatchCarryWi();
    endHibernate();
  }

  /**
   * Unlike the load setup, this one does the purge, reset and dispatch in a single Hibernate
   * session.
   */
  private void setupVslDschData() throws BizViolation {
    startHibernateAtYard1111();
    _data = BasicVesselDschOnAgvJobTestData.getDefaultData();
    // Purges the carrier visit and active units for the job's carrier visit id before the reset;
    // the cast throws ClassCastException unless the default data is a BasicVesselDschJobTestData.
    ControlTestUtils.purgeCarrierVisitAndActiveUnits(((BasicVesselDschJobTestData)_data).getCvId());
    _data.reset();
    _data.dispatchCarryWi();
    endHibernate();
  }

  /**
   * Static logger for the class; setUp sets it to DEBUG before every test.
   */
  private static final Logger LOGGER = Logger.getLogger(ControlAgvToQcCancelWorkflowSaTestSuite.class);
}
