/*
 * Drives the AgvReposition workflow through rejection, hard reset and cancel request paths. It
 * publishes scheduler and CHE events and checks work assignment, drive instruction and CHE job
 * step states after each one. Every test first resets and dispatches the test data, reads the work
 * assignment gkey in a short session, and builds an event map from it. That one map goes to the
 * launch check and to every published event. Setup and state checks each open and close their own
 * yard 1111 session, while the gkey read uses startHibernate.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.data.BasicAgvRepositionTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Map;

/**
 * Simulate agv scheduler agent responses and driver events for status updates to di chain
 * 
 */
public class ControlAgvRepositionCancelAndRejectedWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {

	/**
	 * Set by resetTestData; null until createTestEntities runs, and every assert helper depends on
	 * it.
	 */
	private BasicAgvRepositionTestData _data;

	public ControlAgvRepositionCancelAndRejectedWorkflowSaTestSuite(String inS) {super(inS);}

	/**
	 * An ECI_AGV_ORDER_REJECTED after acceptance ends the workflow, leaving the assignment
	 * REJECTED, the drive instruction CANCELED and the CHE IDLE.
	 */
	public void testAgvRepositionRejectedEndsWorkflow(){

		createTestEntities();
		assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// intialize the workflow
		startHibernate();
		Serializable waGkey = _data.getWaGkey();
		endHibernate();
		// The same map is reused for the launch check and every later event, so all of them refer
		// to this one gkey.
		Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);

		// Launching moves the assignment from UNKNOWN to SENDING while the drive instruction stays
		// PLANNED and the CHE IDLE.
		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReposition");
		assertWaDiCheStates(WaStatusEnum.SENDING, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// emulate ship side scheduler events
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
		assertWaDiCheStates(WaStatusEnum.SENT, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
		assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);
		
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, eventMap);
		assertWorkflowIsComplete();
		assertWaDiCheStates(WaStatusEnum.REJECTED, DriveInstructionStatusEnum.CANCELED, CheJobStepStateEnum.IDLE);
	}

	/**
	 * Follows the rejection test's path, but an ECI_CHE_HARD_RESET after acceptance ends the
	 * workflow with the same REJECTED, CANCELED, IDLE outcome.
	 */
	public void testAgvRepositionHardCancelEndsWorkflow(){

		createTestEntities();
		assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// initialize 
		startHibernate();
		Serializable waGkey = _data.getWaGkey();
		endHibernate();
		Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);

		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReposition");
		assertWaDiCheStates(WaStatusEnum.SENDING, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// emulate ship side scheduler events
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
		assertWaDiCheStates(WaStatusEnum.SENT, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
		assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);
		
		publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, eventMap);
		assertWorkflowIsComplete();
		assertWaDiCheStates(WaStatusEnum.REJECTED, DriveInstructionStatusEnum.CANCELED, CheJobStepStateEnum.IDLE);
		
	}





	/**
	 * An ECI_CHE_RESET at each stage tried here only marks the assignment PENDING_REJECTION and
	 * keeps the workflow active. The following scheduler event still advances it, and
	 * ECI_AGV_ORDER_COMPLETED finishes it as COMPLETED rather than rejected.
	 */
	public void testAgvRepositionCancelRequestIgnoredWorkflow(){

		createTestEntities();
		assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

		startHibernate();
		Serializable waGkey = _data.getWaGkey();
		endHibernate();
		Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);

		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReposition");
		assertWaDiCheStates(WaStatusEnum.SENDING, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

		publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
		assertWaDiCheStates(WaStatusEnum.PENDING_REJECTION, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertWorkflowIsActive();
		// ECI_AGV_ORDER_ENTERED replaces the pending rejection and puts the assignment back to
		// SENT.
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);

		assertWaDiCheStates(WaStatusEnum.SENT, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
		publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
		assertWaDiCheStates(WaStatusEnum.PENDING_REJECTION, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertWorkflowIsActive();
		
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
		assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);
		// After acceptance the reset changes only the assignment status; the drive instruction
		// stays UNDERWAY and the CHE REPOSITIONING.
		publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
		assertWaDiCheStates(WaStatusEnum.PENDING_REJECTION, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);
		assertWorkflowIsActive();

		// Arrival at destination does not clear PENDING_REJECTION, unlike the earlier entered and
		// accepted events.
		publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
		assertWaDiCheStates(WaStatusEnum.PENDING_REJECTION, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);
		publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
		assertWaDiCheStates(WaStatusEnum.PENDING_REJECTION, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);
		assertWorkflowIsActive();

		// Completion takes precedence over the pending rejection: the assignment ends COMPLETED,
		// the drive instruction COMPLETE, and the workflow finishes.
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
		assertWaDiCheStates(WaStatusEnum.COMPLETED, DriveInstructionStatusEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertWorkflowIsComplete();

	}

	/**
	 * After a reset has left the assignment PENDING_REJECTION, ECI_AGV_ORDER_CANCEL_ACCEPTED ends
	 * the workflow as REJECTED with the drive instruction CANCELED. This holds even after the AGV
	 * has reported reaching its destination.
	 */
	public void testAgvRepositionCancelRequestAcceptedAndEndsWorkflow() {
		createTestEntities();
		assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

		startHibernate();
		Serializable waGkey = _data.getWaGkey();
		endHibernate();
		Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);

		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReposition");
		assertWaDiCheStates(WaStatusEnum.SENDING, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
		assertWaDiCheStates(WaStatusEnum.SENT, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
		assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);
		
		publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
		assertWaDiCheStates(WaStatusEnum.PENDING_REJECTION, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);

		assertWorkflowIsActive();

		publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
		assertWaDiCheStates(WaStatusEnum.PENDING_REJECTION, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);
		assertWorkflowIsActive();
		
		// Only this cancel acceptance ends the workflow; the reset and the arrival before it both
		// left it active.
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED, eventMap);
		assertWorkflowIsComplete();
		assertWaDiCheStates(WaStatusEnum.REJECTED, DriveInstructionStatusEnum.CANCELED, CheJobStepStateEnum.IDLE);

	}







	/**
	 * Checks all three states against the data in one yard 1111 session; requires
	 * createTestEntities to have set _data.
	 */
	protected void assertWaDiCheStates(
			WaStatusEnum inExpectedWaStatus,
			DriveInstructionStatusEnum inExpectedDriveInstructionState,
			CheJobStepStateEnum inExpectedCheJobStepState){
		startHibernateAtYard1111();
		_data.assertWaDiCheStates(inExpectedWaStatus, inExpectedDriveInstructionState, inExpectedCheJobStepState);
		endHibernate();
	}

	/**
	 * Hydrates the work assignment from its gkey inside the session and checks only the assignment
	 * and CHE states, not the drive instruction.
	 */
	protected void assertWaCheStates(
			WaStatusEnum inExpectedWaStatus,
			CheJobStepStateEnum inExpectedCheJobStepState) {

		startHibernateAtYard1111();
		WorkAssignment wa = WorkAssignment.hydrate(_data.getWaGkey());
		_data.assertWaCheStates(wa, inExpectedWaStatus, inExpectedCheJobStepState);
		endHibernate();
	}

	/**
	 * Takes data from the static BasicAgvRepositionTestData.getTestData rather than a subclass
	 * hook; a BizViolation fails the test and the session is closed either way.
	 */
	private void resetTestData() {
		try {
			startHibernateAtYard1111();
			_data = BasicAgvRepositionTestData.getTestData();
			_data.reset();
		} catch (BizViolation inViolation) {
			failOnException("resetTestData", inViolation);
		} finally {
			endHibernate();
		}

	}

	/**
	 * Resets in one session, then dispatches the drive instruction in another, setting no
	 * instruction type here.
	 */
	private void createTestEntities() {
		resetTestData();
		try {
			startHibernateAtYard1111();
			_data.dispatchDi();
		} catch (BizViolation bv) {
			failOnException("createTestEntities", bv);
		} finally {
			endHibernate();
		}
	}

}
