package com.talbero.control.portal.workflow;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ControlAshWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {

	private static final String ORDER_PROGRESS = "Order progress...";

    public ControlAshWorkflowSaTestSuite(String inS) {
		super(inS);
		// Every test in this suite talks to a mock ECI adapter of type tls.
		setMockEciAdapterId("tls1");
		setMockEciAdapterType("tls");
		// Debug level is needed for the progress messages written by each test to be logged.
		LOGGER.setLevel(Level.DEBUG);
	}

	public void testAshUnorderedMove() throws Exception {

		createUnorderedWa(WaMovePurposeEnum.AHT_UNORDERED);

		// Confirm WA and WI and CHE of carry WA are as expected
		assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

		// Start the workflow
		Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshUnorderedMove");

		// Confirm WA and WI and CHE of carry WA are as expected
		assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);

		// Publish event to start user task
		publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED, eventMap);

		// Confirm WA and WI and CHE of carry WA are as expected
		assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);

		// Confirm the carry progress is not set
		assertCarryWaProgress(null);

		// Fire progress event
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, eventFieldMapForAscProgress(_data.getCarryWaGkey(), ORDER_PROGRESS));

		// Confirm the carry progress is set
		assertCarryWaProgress(ORDER_PROGRESS);

		// Workflow ready for user task
		assertWorkflowIsActive();

		// Fire completed event
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventFieldMapForAshCompleted(_data.getCarryWaGkey()));

		// Confirm the WA and WI and CHE of carry WA is as expected
		assertCarryWaCheStates(WaStatusEnum.COMPLETED, CheJobStepStateEnum.IDLE);

		// Workflow now complete
		assertWorkflowIsComplete();
	}

	public void testAbortAshReceiveFromAsc() throws Exception {
		LOGGER.debug("AshReceiveFromAsc started");

		// #1 HIBERNATE BLOCK START
		// Initialize data
		startHibernateAtYard1111();
		// The receive-from-ASC tests use vessel-load data, while the deliver and unordered tests
		// use interblock data.
		_data = TlsVesselLoadJobTestData.getTestData();
		// Reset test data and dispatch the carry work instruction
		_data.reset();
		// Only the dispatch happens here; the WA stays UNKNOWN until the workflow is launched.
		_data.dispatchCarryWi();
		endHibernate();
		// #1 HIBERNATE BLOCK END

		LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

		// Confirm WA is as expected
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// Start workflow
		Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshReceiveFromAsc");

		// Confirm WA is as expected
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// Publish event
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);

		// Confirm WA is as expected
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// Publish event
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);

		// Confirm WA is as expected
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

		// Publish event
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, eventMap);


		// Confirm process has reached end state
		assertWorkflowIsComplete();

		// Confirm the WA and WI are as expected
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);


		LOGGER.debug("AbortAshReceiveFromAsc completed");
	}
	
	public void testHardCancelAshReceiveFromAsc() throws Exception {
		LOGGER.debug("AshReceiveFromAsc started");

		// #1 HIBERNATE BLOCK START
		// Initialize data
		startHibernateAtYard1111();
		_data = TlsVesselLoadJobTestData.getTestData();
		// Reset test data and dispatch the carry work instruction
		_data.reset();
		_data.dispatchCarryWi();
		endHibernate();
		// #1 HIBERNATE BLOCK END

		LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

		// Confirm WA is as expected
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// Start workflow
		Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshReceiveFromAsc");

		// Confirm WA is as expected
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// Publish event
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);

		// Confirm WA is as expected
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// Publish event
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);

		// Confirm WA is as expected
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

		// Publish event
		publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, eventMap);


		// Confirm process has reached end state
		assertWorkflowIsComplete();

		// Confirm the WA and WI are as expected
		assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);


		LOGGER.debug("AshReceiveFromAsc rejected due to hard cancel ");
	}
	
	public void testRejectForAshReceiveFromAsc() throws Exception {
		LOGGER.debug("AshReceiveFromAsc started");

		// #1 HIBERNATE BLOCK START
		// Initialize data
		startHibernateAtYard1111();
		_data = TlsVesselLoadJobTestData.getTestData();
		// Reset test data and dispatch the carry work instruction
		_data.reset();
		_data.dispatchCarryWi();
		endHibernate();
		// #1 HIBERNATE BLOCK END

		LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

		// Confirm WA is as expected
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// Start workflow
		Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshReceiveFromAsc");

		// Confirm WA is as expected
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// Publish event
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);

		// Confirm WA is as expected
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// Publish event
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);

		// Confirm WA is as expected
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

		// Publish event
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, eventMap);


		// Confirm process has reached end state
		assertWorkflowIsComplete();

		// Confirm the WA and WI are as expected
		assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);


		LOGGER.debug("AbortAshReceiveFromAsc completed");
	}

	public void testHardCancelAshDeliverToAsc() throws Exception {
		LOGGER.debug("AshDeliverToAsc started");

		// #1 HIBERNATE BLOCK START
		// Initialize data
		startHibernateAtYard1111();
		_data = TlsInterblockJobTestData.getTestData();
		_data.reset();
		// Pending changes from the reset are flushed to the database before the session ends and
		// the next session reads them.
		_hibernateApi.flush();
		endHibernate();
		// #1 HIBERNATE BLOCK END


		startHibernateAtYard1111();

		// Place the carry CHE at the origin transfer zone position
		String originTzName = _data.getOriginTzPosition();

		// The carry CHE must sit at the origin transfer zone before the carry work instruction is
		// dispatched. Its last known position is set and committed in a session of its own, so the
		// dispatch in the next session starts from that position.
		LocPosition originPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), originTzName, null, EquipBasicLengthEnum.BASIC20, false);

		_data.getCarryChe().setCheLastKnownLocPos(originPos);
		endHibernate();

		startHibernateAtYard1111();
		// Dispatch carry work instruction to ITV
		WorkAssignment receiveWa1 = _data.dispatchCarryWi();

		AgvTasks agvTasks = new AgvTasks();

		Date testDate = new Date();
		// The current time is passed as the travel time for the AHT trip to the ASC.
		agvTasks.processAhtTravelToAscToLoad(receiveWa1, testDate);
		//AHT arrives at ASC
		_data.arriveAgvAtAscToLoad(receiveWa1);
		// ASC lifts container on to AHT
		_data.completeAscLoadContainerOnAgv(receiveWa1);

		// Recall dispatcher to get the laden work assignment
		WorkAssignment newWa = getControlDispatcher().attemptLadenItvDispatch(_data.getCarryChe());

		// After the ASC load, the laden dispatch must produce a new work assignment. Every later
		// step runs the workflow against that assignment, not against receiveWa1.
		assertNotNull("No dispatch by CheDispatcher", newWa);
		// The gkey is copied into a primitive while the session is still open. Only this long is
		// used after endHibernate; the WorkAssignment itself is not touched again.
		long waGkey = newWa.getWorkassignmentGkey();
		endHibernate();

		// #2 HIBERNATE BLOCK START
		// Confirm WA is as expected

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		// Run workflow
		Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);
		// In the deliver flow the CHE step stays ATROWTOCOLLECTCNTR from launch through SENT,
		// because the container is already loaded before launch.
		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshDeliverToAsc");

		// Confirm WA is as expected
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		// Publish order entered
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);

		// Confirm WA is as expected
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		// Publish hard reset event
		publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, eventMap);

		// Confirm process has reached end state and the WA and WI are as expected
		assertWorkflowIsComplete();
		assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		// #2 HIBERNATE BLOCK END

		LOGGER.debug("AshDeliverToAsc Rejected due to hard reset");
	}

	public void testAbortAshDeliverToAsc() throws Exception {
		LOGGER.debug("AshDeliverToAsc started");

		// #1 HIBERNATE BLOCK START
		// Initialize data
		startHibernateAtYard1111();
		_data = TlsInterblockJobTestData.getTestData();
		_data.reset();
		// Both door directions are set to FWD before the run. The hard-cancel deliver test skips
		// this step.
		_data.updateDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
		_hibernateApi.flush();
		endHibernate();


		startHibernateAtYard1111();

		// Place the carry CHE at the origin transfer zone position
		String originTzName = _data.getOriginTzPosition();

		LocPosition originPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), originTzName, null, EquipBasicLengthEnum.BASIC20, false);

		_data.getCarryChe().setCheLastKnownLocPos(originPos);
		endHibernate();

		startHibernateAtYard1111();
		// Dispatch carry work instruction to ITV
		WorkAssignment receiveWa1 = _data.dispatchCarryWi();

		AgvTasks agvTasks = new AgvTasks();

		Date testDate = new Date();
		agvTasks.processAhtTravelToAscToLoad(receiveWa1, testDate);
		//AHT arrives at ASC
		_data.arriveAgvAtAscToLoad(receiveWa1);
		// ASC lifts container on to AHT
		_data.completeAscLoadContainerOnAgv(receiveWa1);

		// Recall dispatcher to get the laden work assignment
		WorkAssignment newWa = getControlDispatcher().attemptLadenItvDispatch(_data.getCarryChe());

		assertNotNull("No dispatch by CheDispatcher", newWa);
		long waGkey = newWa.getWorkassignmentGkey();
		endHibernate();

		// #2 HIBERNATE BLOCK START
		// Confirm WA is as expected

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		// Run workflow
		Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);
		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshDeliverToAsc");

		// Confirm WA is as expected
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		// Publish order entered
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);

		// Confirm WA is as expected
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		// Publish event
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, eventMap);

		// Confirm process has reached end state and the WA and WI are as expected
		assertWorkflowIsComplete();
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		// #2 HIBERNATE BLOCK END

		LOGGER.debug("AshDeliverToAsc completed");
	}
	
	public void testLadenRejectAshDeliverToAsc() throws Exception {
		LOGGER.debug("AshDeliverToAsc started");
		
		
		// #1 HIBERNATE BLOCK START
		// Initialize data
		startHibernateAtYard1111();
		_data = TlsInterblockJobTestData.getTestData();
		_data.reset();
		_data.updateDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
		_hibernateApi.flush();
		endHibernate();


		startHibernateAtYard1111();

		// Place the carry CHE at the origin transfer zone position
		String originTzName = _data.getOriginTzPosition();

		LocPosition originPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), originTzName, null, EquipBasicLengthEnum.BASIC20, false);

		_data.getCarryChe().setCheLastKnownLocPos(originPos);
		endHibernate();

		startHibernateAtYard1111();
		// Dispatch carry work instruction to ITV
		WorkAssignment receiveWa1 = _data.dispatchCarryWi();

		AgvTasks agvTasks = new AgvTasks();

		Date testDate = new Date();
		agvTasks.processAhtTravelToAscToLoad(receiveWa1, testDate);
		//AHT arrives at ASC
		_data.arriveAgvAtAscToLoad(receiveWa1);
		// ASC lifts container on to AHT
		_data.completeAscLoadContainerOnAgv(receiveWa1);
		
		// Recall dispatcher to get the laden work assignment
		WorkAssignment newWa = getControlDispatcher().attemptLadenItvDispatch(_data.getCarryChe());

		assertNotNull("No dispatch by CheDispatcher", newWa);
		long waGkey = newWa.getWorkassignmentGkey();
		endHibernate();

		// #2 HIBERNATE BLOCK START
		// Confirm WA is as expected
		
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		
		// Run workflow
		Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);
		assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshDeliverToAsc");

		// Confirm WA is as expected
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		
		// Publish order entered
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
		
		// Confirm WA is as expected
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
				
		// Publish event
		publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, eventMap);		
		
		// Confirm process has reached end state and the WA and WI are as expected
		assertWorkflowIsComplete();
		assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		// #2 HIBERNATE BLOCK END		
		
		LOGGER.debug("AshDeliverToAsc completed");
	}


	 /**
	  * Builds the field map for the order-completed event on the given WA. It holds one origin
	  * position, one actual position and no unit gkeys.
	  */
	 protected Map<MetafieldId, Serializable> eventFieldMapForAshCompleted(Serializable inWaGkey) {

		 UserContext userContext = getTestUserContextAtYrd1111();

		 Map<MetafieldId, Serializable> eventFieldMap = new HashMap<MetafieldId, Serializable>();

		 	// Set WA in field map
			eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);

			// Add ECI_UFV_GKEYS with an empty container gkey list
			eventFieldMap.put(EciBizMetafield.ECI_UFV_GKEYS, new ArrayList<Serializable>(0));

			// Add ECI origin position list with one element, the origin transfer zone
			ArrayList<EciPosition> orgPosList = new ArrayList<EciPosition>(1);
			// This uses getOriginTzName, while the deliver tests place the CHE using
			// getOriginTzPosition.
			orgPosList.add(ControlTestUtils.getEciPositionFromPos(userContext, _data.getOriginTzName()));
			eventFieldMap.put(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITIONS, orgPosList);

			// Set ECI actual position list with one element, the carry CHE
			ArrayList<EciPosition> actPosList = new ArrayList<EciPosition>(1);
			// The actual position is built as the AHT position type, a dot, then the carry CHE
			// name. It marks the container as ending on the carry CHE itself.
			actPosList.add(ControlTestUtils.getEciPositionFromPos(userContext, EciPosType.AHT + "." +  _data.getCarryCheName()));
			eventFieldMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITIONS, actPosList);
			// Return the map
			return eventFieldMap;
	}
	
	
	/**
	 * Resets the interblock test data and dispatches an unordered move in a single session,
	 * leaving the carry WA ready for a workflow launch.
	 */
	private void createUnorderedWa(WaMovePurposeEnum inMovePurposeEnum) throws BizViolation {

		// #1 HIBERNATE BLOCK START
		startHibernateAtYard1111();

		_data = TlsInterblockJobTestData.getTestData();
		_data.reset();

		WorkAssignment wa = _data.dispatchForUnorderedMove();

		// The move purpose is set inside the open session, before endHibernate, so the workflow
		// later launched for this WA sees the purpose passed in.
		wa.setWorkassignmentMovePurposeEnum(inMovePurposeEnum);
		endHibernate();

	}

	/**
	 * The field is static, so it is already initialized when the constructor sets its level.
	 */
	private static final Logger LOGGER = Logger.getLogger(ControlAshWorkflowSaTestSuite.class); 
	
}
