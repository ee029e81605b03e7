/*
 * Walks the AgvReposition and AgvServicing workflows through a full successful order and an
 * aborted order, publishing scheduler events and checking work assignment, drive instruction and
 * CHE job step states. Test data comes from BasicAgvRepositionTestData through the getTestData
 * hook. createTestEntities sets the drive instruction type: the tests expect REPOSITION to launch
 * AgvReposition and SERVICING to launch AgvServicing. The happy path tests also assert, before
 * each parallel buffer event, whether the workflow is waiting for it. This shows that buffer
 * events sent before acceptance or sent a second time are not awaited.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.data.BaseRepositionTestData;
import com.talbero.control.data.BasicAgvRepositionTestData;
import com.talbero.framework.metafields.MetafieldId;

import java.io.Serializable;
import java.util.Map;

/**
 * Simulate agv scheduler agent responses and driver events for status updates to di chain
 * 
 */
public class ControlAgvRepositionWorkflowSaTestSuite extends BaseRepositionWorkflowTestCase {

	public ControlAgvRepositionWorkflowSaTestSuite(String inS) {super(inS);}

	/**
	 * Happy path for a REPOSITION instruction: entered, accepted, exited origin, one awaited
	 * buffer visit, destination and completion. It ends COMPLETED, COMPLETE and IDLE.
	 */
	public void testAvgRepositionWorkflow() throws Exception {

		createTestEntities(DriveInstructionTypeEnum.REPOSITION);
		
		assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// intialize the workflow
		startHibernate();
		Serializable waGkey = _data.getWaGkey();
		endHibernate();
		// Built once and passed to every published event, so all events target the same work
		// assignment.
		Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);

		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReposition");
		
		assertWaDiCheStates(WaStatusEnum.SENDING, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// emulate ship side scheduler events
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
		assertWaDiCheStates(WaStatusEnum.SENT, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// Currently we proceed on wf without need to wait for any response from schedulere
		assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
		publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);

		assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
		publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);

		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
		assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);

		// Waiting for buffer-related events begins only after ECI_AGV_ORDER_ACCEPTED, starting
		// with leaving the origin, which changes no state.
		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN);
		publishEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN, eventMap);
		assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);

		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
		// Entering the buffer is the only event here that moves the CHE step, from REPOSITIONING
		// to ATPARALLELBUFFER.
		publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
		assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.ATPARALLELBUFFER);

		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
		publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);

		// Only one buffer visit is awaited; a second enter and exit are still published but not
		// waited for.
		assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
		publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);

		assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
		publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);

		// Arrival changes no state, and the CHE stays at ATPARALLELBUFFER; the workflow stays
		// active until ECI_AGV_ORDER_COMPLETED below.
		publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
		assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.ATPARALLELBUFFER);

		assertWorkflowIsActive();

		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);

		assertWaDiCheStates(WaStatusEnum.COMPLETED, DriveInstructionStatusEnum.COMPLETE, CheJobStepStateEnum.IDLE);

		assertWorkflowIsComplete();

	}

	/**
	 * Same event sequence and expected states as the reposition test, but with a SERVICING
	 * instruction, which the test expects to launch AgvServicing.
	 */
	public void testAvgServicingWorkflow() throws Exception {

		createTestEntities(DriveInstructionTypeEnum.SERVICING);

		assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// intialize the workflow
		startHibernate();
		Serializable waGkey = _data.getWaGkey();
		endHibernate();
		Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);

		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvServicing");

		assertWaDiCheStates(WaStatusEnum.SENDING, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// emulate ship side scheduler events
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
		assertWaDiCheStates(WaStatusEnum.SENT, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// Currently we proceed on wf without need to wait for any response from schedulere
		assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
		publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);

		assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
		publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);

		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
		assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);

		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN);
		publishEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN, eventMap);
		assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);

		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
		publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
		assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.ATPARALLELBUFFER);

		assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
		publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);

		assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
		publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);

		assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
		publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);

		publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
		assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.ATPARALLELBUFFER);

		assertWorkflowIsActive();

		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);

		assertWaDiCheStates(WaStatusEnum.COMPLETED, DriveInstructionStatusEnum.COMPLETE, CheJobStepStateEnum.IDLE);

		assertWorkflowIsComplete();

	}

	/**
	 * ECI_AGV_ORDER_ABORTED after acceptance ends the workflow with the assignment ABORTED, the
	 * drive instruction CANCELED and the CHE IDLE.
	 */
	public void testAgvRepositionAbortWorkflow(){

		createTestEntities(DriveInstructionTypeEnum.REPOSITION);
		assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// intialize the workflow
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
		
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, eventMap);
		assertWaDiCheStates(WaStatusEnum.ABORTED, DriveInstructionStatusEnum.CANCELED, CheJobStepStateEnum.IDLE);
		assertWorkflowIsComplete();

		
	}

	/**
	 * Hook called by the base class's resetTestData to obtain the data it then resets.
	 */
	@Override
	protected BaseRepositionTestData getTestData() {
		return BasicAgvRepositionTestData.getTestData();
	}
}
