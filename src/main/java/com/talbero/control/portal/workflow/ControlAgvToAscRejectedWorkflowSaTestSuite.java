/*
 * Runs automated AGV workflows step by step against shared test data, checking the state of the
 * work assignment, work instruction and CHE job step after each published bus event, and checking
 * that an AGV order rejection ends the running workflow. Each test calls setupLongShuffleData to
 * reset and dispatch the carry work instruction. It then launches a workflow from an event map
 * keyed by the carry work assignment and publishes order events into it in a fixed order. Two
 * tests first run the receive workflow to completion so the deliver workflow starts from the
 * carrying state. The inherited _data field is replaced on every setup and read by all three
 * tests.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ControlAgvToAscRejectedWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {
	// --------------------------------------------------------------------------
	/**
	 * Instantiates a new AGV to ASC rejected workflow test case.
	 *
	 * @param inS the in s
	 */
	public ControlAgvToAscRejectedWorkflowSaTestSuite(final String inS) {
		super(inS);
	}

	// --------------------------------------------------------------------------
	/**
	 * Sets up the test and enables debug logging.
	 *
	 * @throws Exception the exception
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Only this class's logger is raised to debug, so the started and completed messages
		// around each workflow are printed.
		LOGGER.setLevel(Level.DEBUG);
	}

	// --------------------------------------------------------------------------
	/**
	 * test 1. AutomatedAgv getting job from ASC
	 */
	public void testAgvReceiveFromAscRejectedEndsWorkflow() throws Exception {
		//step 0. before update work instruction and launch workflow
		LOGGER.debug("AgvReceiveFromAsc started");

		// setup data
		setupLongShuffleData();
		LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

		// Baseline check before launch, so the state changes asserted later can be traced to the
		// workflow and its events.
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		// This one map identifies the carry work assignment by its key and is reused for every
		// event sent to this workflow instance.
		Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
		// Launching moves only the work assignment status, to SENDING; the work instruction stage
		// and the CHE job step are unchanged.
		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);

		// che job step still in IDLE
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		// Acceptance is the first event that moves the CHE job step, which changes from IDLE to
		// TOROWTOCOLLECTCNTR.
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);

		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

		//Agv rejected the job
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, eventMap);

  		// The rejection arrives right after acceptance, with no arrival or completion event, and
  		// still completes the workflow.
  		assertWorkflowIsComplete();
		// This overload also checks the suspend state. A rejection keeps the move stage at
		// PLANNED, sets SYSTEM_BYPASS and returns the CHE job step to IDLE.
		assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);

		LOGGER.debug("AgvReceiveFromAsc completed");

	}
	// -----------------------------testAgvDeliverToAscRejectedEndsWorkflow----------------------------------
	 /*
	 * test 2. AutomatedAgv to ASC for re-shuffling
	 */
	public void testAgvDeliverToAscRejectedEndsWorkflow() throws Exception {
		//step 0. before update work instruction and launch workflow
		LOGGER.debug("AgvReceiveFromAsc started");

		// setup data
		setupLongShuffleData();
		LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());

		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);

		// che job step still in IDLE
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

		// Arrival changes only the CHE job step, to ATROWTOCOLLECTCNTR; the work assignment stays
		// ACCEPTED.
		publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		//ASC finished transferring contanier
		completeAscTransferContainerOnAgv();
		// The ASC transfer alone does not finish the workflow, which keeps waiting for the
		// order-completed event.
		assertWorkflowIsActive();

		//publish WaCmplt signal
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
		// Completion is what advances the work instruction stage from PLANNED to CARRY_UNDERWAY.
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertWorkflowIsComplete();
		LOGGER.debug("AgvReceiveFromAsc completed");

		// Dispatching the laden vehicle resets the work assignment status to UNKNOWN while the CHE
		// job step stays at the collect row, which is the start state the deliver workflow needs.
		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);


		LOGGER.debug("AgvDeliverToAsc started");

		// The map is rebuilt from the same carry work-assignment key, because the deliver workflow
		// runs against that same work assignment.
		eventMap = handlerInputMap(_data.getCarryWaGkey());
		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToAsc");
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);

		//che job step still in ATROWTOCOLLECTCNTR
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		// In the deliver workflow, acceptance moves the CHE job step to TOROWTODROPCNTR instead of
		// the collect-row step.
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);

		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

		//Agv rejected the job
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, eventMap);
  		assertWorkflowIsComplete();

		// The rejection leaves the stage at CARRY_UNDERWAY reached by the receive workflow, sets
		// SYSTEM_BYPASS and resets the CHE job step to IDLE.
		assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
		LOGGER.debug("AgvDeliverToAsc completed");
	}
	// -----------------------------testBasicAscToAgvToAscMoveRejectedEndsWorkflow----------------------------------
	 /*
	 * test 3. AutomatedAgv to ASC for re-shuffling - basic move
	 */
	public void testBasicAscToAgvToAscMoveRejectedEndsWorkflow() throws Exception {
		//step 0. before update work instruction and launch workflow
		LOGGER.debug("AgvReceiveFromAsc started");

		// setup data
		setupLongShuffleData();
		LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());

		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);


		// che job step still in IDLE
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);


		publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);


		//ASC finished transferring contanier
		completeAscTransferContainerOnAgv();
		assertWorkflowIsActive();
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);

		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);


		assertWorkflowIsComplete();
		LOGGER.debug("AgvReceiveFromAsc completed");

		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);


		LOGGER.debug("AgvDeliverToAsc started");

		eventMap = handlerInputMap(_data.getCarryWaGkey());
		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToAsc");
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		// This test skips acceptance, so the rejection below arrives while the work assignment is
		// still SENT.
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);

		// che job step still in ATROWTOCOLLECTCNTR
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		//Agv rejected the job
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, eventMap);
  		assertWorkflowIsComplete();

		// The end state matches the test that rejected after acceptance, so a rejection gives the
		// same result whether or not the order was accepted.
		assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
		LOGGER.debug("AgvDeliverToAsc completed");
	}
	// --------------------------------------------------------------------------
   /**
	* setupLongShuffleData()
	* ---------------
	* 1. call this function to set up data in long shuffle mode
	* 
	* @throws BizViolation the biz violation
	*/
	private void setupLongShuffleData() throws BizViolation {
		// The reset runs in its own session, which is closed before the dispatch opens a second
		// one, so dispatch works on the data left by the reset.
		startHibernateAtYard1111();
		_data = BasicInterBlockJobTestData.getTestData();
		_data.reset();
		endHibernate();
		startHibernateAtYard1111();
		// Dispatching the carry work instruction and calling getMoveTo1stTz prepares the state the
		// tests expect before any workflow is launched: status UNKNOWN, stage PLANNED and CHE job
		// step IDLE.
		_data.dispatchCarryWi();
		_data.getMoveTo1stTz();
		endHibernate();
	}	

	// --------------------------------------------------------------------------
	// Members

	private static final Logger LOGGER = Logger.getLogger(ControlAgvToAscRejectedWorkflowSaTestSuite.class);
}
