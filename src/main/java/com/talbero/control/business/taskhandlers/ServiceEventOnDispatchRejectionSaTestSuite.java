/*
 * Integration tests check that rejecting or aborting an AGV's dispatched work assignment leaves
 * exactly one unacknowledged service event (CHE_ORDER_REJECTION or CHE_ORDER_ABORT). The event
 * links the CHE as primary entity and the work or drive instruction as related entity. Some tests
 * also check that redispatching the pending work acknowledges it. Each test builds data and drives
 * the AGV through task handlers or AgvTasks calls inside one Hibernate session, ends it to commit,
 * then reopens a session to read the CHE and instruction. The two private assertion helpers query
 * the service finder in a session they open and close themselves.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtQcToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvInitializeOrder;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderSent;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToQcToLoad;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.optimization.asc.scenario.AbstractAscIntegrationScenarioSaTestSuite;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Yard setup, test data access, the dispatcher, the finders, _ascTasks and _blockGkey all come
 * from the ASC scenario base class; this suite adds only the event assertions and the scenarios.
 */
public class ServiceEventOnDispatchRejectionSaTestSuite extends AbstractAscIntegrationScenarioSaTestSuite {

	public ServiceEventOnDispatchRejectionSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	public String getBinModelCode() {
		// The base scenario uses this code as the bin model for the yard, so every test here runs
		// against the same model.
		return "SEREJECT";
	}

	/**
	 * Used by the tests built on vessel load and inter-block data to push AGV state changes
	 * directly; the discharge-data tests instead run the task handler classes through
	 * executeAgvTaskHandler.
	 */
	private final AgvTasks _agvTasks = new AgvTasks();

	/**
	 * After the QC puts the container on the AGV, rejecting the carry assignment must leave one
	 * open rejection event; a second rejection must still leave it open (only openness is checked
	 * afterwards, not the count).
	 */
	public void testSrvEvntCreatedWhenVesselDischargeMoveRejected() throws Exception {
		startHibernateAtYard1111();
		initVesselDischargeTestData(CTR_NBR, "M4XY", "E4XY", "E4002.1", "M40042.1", "C04XYE");
		StackBlock stackBlock = StackBlock.findStackBlock("M4XY");
		// The block key goes into the inherited field and stays null if the block is missing.
		_blockGkey = stackBlock != null ? stackBlock.getAbnGkey() : null;
		// Ending and reopening the session commits the discharge data before the carry work
		// instruction is dispatched against it.
		endHibernate();
		startHibernateAtYard1111();
		dispatchCarryWorkInstruction();
		endHibernate();
		// The same input map, keyed by the carry assignment's gkey, feeds the first three handlers
		// in this order; the at-QC handler instead gets an event field map naming QCTP.QC102 as
		// the destination.
		Map<String, Object> inMap = handlerInputMap(getTestData().getCarryWaGkey());
		executeAgvTaskHandler(new HandleAgvInitializeOrder(), inMap);
		executeAgvTaskHandler(new HandleAgvOrderSent(), inMap);
		executeAgvTaskHandler(new HandleAgvTravelToQcToLoad(), inMap);
		executeAgvTaskHandler(new HandleAgvAtQcToLoad(), eventFieldMapForAgvOrAscAtDest(getTestData().getCarryWaGkey(), "QCTP.QC102"));
		handleQcUnloadedToAgv();
		startHibernateAtYard1111();
		// The assignment is loaded here and reused in later sessions, so only its CHE reference
		// and gkey-based lookups are relied on afterwards.
		WorkAssignment itvWa = getTestData().getCarryWaFromWi();
		getControlDispatcher().rejectDispatch(itvWa, "Rejected");
		endHibernate();
		startHibernateAtYard1111();
		Che che = itvWa.getWorkassignmentChe();
		// Only the first instruction is checked, so the assertions rely on the finder returning at
		// least one for the assignment.
		List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(itvWa);
		WorkInstruction wi = wis.get(0);
		// The session is closed before asserting, because each helper opens its own.
		endHibernate();
		//Alarm should not be cleared since the dispatch is rejected
		assertIsAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_REJECTION, false);
		// Exactly one open event proves the single rejection produced a single alarm.
		assertCountOfAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_REJECTION, 1);
		startHibernateAtYard1111();
		// Rejecting the same assignment again exercises the duplicate case: the event must stay
		// unacknowledged.
		getControlDispatcher().rejectDispatch(itvWa, "Rejected twice");
		endHibernate();
		//Same alarm should not be posted.
		assertIsAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_REJECTION, false);
	}

	/**
	 * Same setup and rejection as the first test, followed by a fresh dispatch of the same unit to
	 * the same CHE, after which no open rejection event may remain.
	 */
	public void testSrvEvntAcknowledgedWhenRedispatched() throws Exception {
		startHibernateAtYard1111();
		initVesselDischargeTestData(CTR_NBR, "M4XY", "E4XY", "E4002.1", "M40042.1", "C04XYE");
		StackBlock stackBlock = StackBlock.findStackBlock("M4XY");
		_blockGkey = stackBlock != null ? stackBlock.getAbnGkey() : null;
		endHibernate();
		startHibernateAtYard1111();
		dispatchCarryWorkInstruction();
		endHibernate();
		Map<String, Object> inMap = handlerInputMap(getTestData().getCarryWaGkey());
		executeAgvTaskHandler(new HandleAgvInitializeOrder(), inMap);
		executeAgvTaskHandler(new HandleAgvOrderSent(), inMap);
		executeAgvTaskHandler(new HandleAgvTravelToQcToLoad(), inMap);
		executeAgvTaskHandler(new HandleAgvAtQcToLoad(), eventFieldMapForAgvOrAscAtDest(getTestData().getCarryWaGkey(), "QCTP.QC102"));
		handleQcUnloadedToAgv();
		startHibernateAtYard1111();
		WorkAssignment itvWa = getTestData().getCarryWaFromWi();
		getControlDispatcher().rejectDispatch(itvWa, "Rejected");
		endHibernate();
		startHibernateAtYard1111();
		Che che = itvWa.getWorkassignmentChe();
		List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(itvWa);
		WorkInstruction wi = wis.get(0);
		endHibernate();
		//Alarm should not be cleared since the dispatch is rejected
		assertIsAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_REJECTION, false);

		assertCountOfAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_REJECTION, 1);

		startHibernateAtYard1111();
		//Dispatch the work instruction again.
		HibernateApi.getInstance().refresh(wi);
		// A single unit assignment is built from the instruction's unit key and current position
		// and wrapped for the same CHE with a TRANSFER_OUT purpose. Dispatching it must
		// acknowledge the earlier event, which makes the query empty.
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(wi.getWiUyv().getUyvGkey(), wi.getWiPosition());
		CheAssignment cheAssignment = new CheAssignment(che.getCheGkey(), Collections.singletonList(cheUnitAssignment), WaMovePurposeEnum.TRANSFER_OUT);
		getControlDispatcher().dispatch(cheAssignment);
		endHibernate();
		//Alarm should be acknowledged since the work is redispatched.
		assertIsAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_REJECTION, true);
	}

	/**
	 * The AGV is sent to the ASC to load, the ASC reports the container lifted, and the assignment
	 * is then aborted; one open abort event is expected, and a second abort must not add another.
	 */
	public void testSrvEvntCreatedWhenVesselDschMoveAborted() throws BizViolation {
		startHibernateAtYard1111();
		initVesselDischargeTestData(CTR_NBR, "M4XY", "E4XY", "E4002.1", "M40042.1", "C04XYE");
		StackBlock stackBlock = StackBlock.findStackBlock("M4XY");
		_blockGkey = stackBlock != null ? stackBlock.getAbnGkey() : null;

		endHibernate();
		startHibernateAtYard1111();
		dispatchCarryWorkInstruction();
		endHibernate();
		startHibernateAtYard1111();
		Map<String, Object> inMap = handlerInputMap(getTestData().getCarryWaGkey());
		executeAgvTaskHandler(new HandleAgvInitializeOrder(), inMap);
		executeAgvTaskHandler(new HandleAgvOrderSent(), inMap);
		executeAgvTaskHandler(new HandleAgvTravelToAscToLoad(), inMap);
		executeAgvTaskHandler(new HandleAgvAtAscToLoad(), inMap);
		endHibernate();

		startHibernateAtYard1111();

		WorkAssignment fetchWa = getTestData().getCarryWaFromWi();
		assertNotNull(fetchWa);

		try {
			// The lift is processed first so that the abort hits an assignment already in the
			// middle of the ASC move; a BizViolation from either call fails the test with the
			// given label.
			_ascTasks.processAscContainerLifted(fetchWa, null, 40.5, ArgoUtils.timeNow());
			getControlDispatcher().abortDispatch(fetchWa, null, "Aborted");
		} catch (BizViolation bv) {
			failOnException("fetch ASC move", bv);
		} finally {
			// The finally block ends the session on both success and failure, so the next start
			// does not find one already open.
			endHibernate();
		}
		startHibernateAtYard1111();
		List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(fetchWa);
		WorkInstruction wi = wis.get(0);
		Che che = fetchWa.getWorkassignmentChe();
		endHibernate();
		//Alarm is not cleared since the dispatch is aborted

		assertIsAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_ABORT, false);

		assertCountOfAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_ABORT, 1);
		startHibernateAtYard1111();
		//Abort the dispatch again
		getControlDispatcher().abortDispatch(fetchWa, null, "Aborted twice");
		endHibernate();
		//Old alarm should still not be cleared.
		assertIsAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_ABORT, false);
		// The count stays at 1 after the second abort, so duplicates are not recorded.
		assertCountOfAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_ABORT, 1);
	}
	//Tests when reason is set to null during abort for a vessel load move
	public void testSrvEvntCreatedWhenVesselLoadMoveAbortedReasonNull() throws BizViolation {
		startHibernateAtYard1111();
		initVesselDischargeTestData(CTR_NBR, "M4XY", "E4XY", "E4002.1", "M40042.1", "C04XYE");
		StackBlock stackBlock = StackBlock.findStackBlock("M4XY");
		_blockGkey = stackBlock != null ? stackBlock.getAbnGkey() : null;

		endHibernate();
		startHibernateAtYard1111();
		dispatchCarryWorkInstruction();
		endHibernate();
		startHibernateAtYard1111();
		Map<String, Object> inMap = handlerInputMap(getTestData().getCarryWaGkey());
		executeAgvTaskHandler(new HandleAgvInitializeOrder(), inMap);
		executeAgvTaskHandler(new HandleAgvOrderSent(), inMap);
		executeAgvTaskHandler(new HandleAgvTravelToAscToLoad(), inMap);
		executeAgvTaskHandler(new HandleAgvAtAscToLoad(), inMap);
		endHibernate();

		startHibernateAtYard1111();

		WorkAssignment fetchWa = getTestData().getCarryWaFromWi();
		assertNotNull(fetchWa);

		try {
			_ascTasks.processAscContainerLifted(fetchWa, null, 40.5, ArgoUtils.timeNow());
			getControlDispatcher().abortDispatch(fetchWa, null, null);
		} catch (BizViolation bv) {
			failOnException("fetch ASC move", bv);
		} finally {
			endHibernate();
		}
		// Here the assertions run while this session is open; the helpers start and end their own
		// session inside it, and the outer endHibernate closes it afterwards.
		startHibernateAtYard1111();
		List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(fetchWa);
		WorkInstruction wi = wis.get(0);
		Che che = fetchWa.getWorkassignmentChe();
		assertIsAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_ABORT, false);
		assertCountOfAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_ABORT, 1);
		endHibernate();
	}
	//Tests when reason is set to null during reject for a vessel discharge move
	public void testSrvEvntCreatedWhenVesselDischargeMoveRejectedReasonNull() throws Exception {
		startHibernateAtYard1111();
		initVesselDischargeTestData(CTR_NBR, "M4XY", "E4XY", "E4002.1", "M40042.1", "C04XYE");
		StackBlock stackBlock = StackBlock.findStackBlock("M4XY");
		_blockGkey = stackBlock != null ? stackBlock.getAbnGkey() : null;
		endHibernate();
		startHibernateAtYard1111();
		dispatchCarryWorkInstruction();
		endHibernate();
		Map<String, Object> inMap = handlerInputMap(getTestData().getCarryWaGkey());
		executeAgvTaskHandler(new HandleAgvInitializeOrder(), inMap);
		executeAgvTaskHandler(new HandleAgvOrderSent(), inMap);
		executeAgvTaskHandler(new HandleAgvTravelToQcToLoad(), inMap);
		executeAgvTaskHandler(new HandleAgvAtQcToLoad(), eventFieldMapForAgvOrAscAtDest(getTestData().getCarryWaGkey(), "QCTP.QC102"));
		handleQcUnloadedToAgv();
		startHibernateAtYard1111();
		WorkAssignment itvWa = getTestData().getCarryWaFromWi();
		getControlDispatcher().rejectDispatch(itvWa, null);
		endHibernate();
		startHibernateAtYard1111();
		Che che = itvWa.getWorkassignmentChe();
		List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(itvWa);
		WorkInstruction wi = wis.get(0);
		assertIsAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_REJECTION, false);
		assertCountOfAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_REJECTION, 1);
		endHibernate();
	}
	
	/**
	 * The delivery leg of a load job is aborted at the QC. The carry assignment picks the
	 * container up from the ASC, a laden dispatch then produces the delivery assignment for the
	 * same CHE, and the AGV arrives at the QC transfer point before the abort.
	 */
	public void testServiceEventRecordedOnAgvWiAbort() throws BizViolation {
		startHibernateAtYard1111();
		String dischCtr = "TEST0000023";
		BasicVesselLoadJobTestData loadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		loadJobTestData.reset();
		// The unit is purged and the load data reset so that earlier runs do not leave a container
		// or assignments behind.
		ControlTestUtils.purgeUnit(dischCtr);
		endHibernate();
		// This holds the delivery assignment's gkey across sessions; the assignment is rehydrated
		// from it once the first session has ended.
		Long itvDeliverGkey = 0L;
		startHibernateAtYard1111();

		try {
		WorkAssignment itvRecievalWa = loadJobTestData.dispatchCarryWi();
		loadJobTestData.completeAscLoadContainerOnAgv(itvRecievalWa);
		
		// The delivery assignment comes from a laden dispatch of the carry CHE, not from the test
		// data, so its gkey is captured right away.
		WorkAssignment itvDeliverWa = getControlDispatcher().attemptLadenItvDispatch(loadJobTestData.getCarryChe());
		itvDeliverGkey = itvDeliverWa.getWorkassignmentGkey();
		
		_agvTasks.processAhtAtQcToUnload(itvDeliverWa, loadJobTestData
				.getEciPositionFor(loadJobTestData.getAutoDbPosQcTp()), ArgoUtils.timeNow());
		getControlDispatcher().abortDispatch(itvDeliverWa, null, "ABORTED");
		} finally {
			endHibernate();
		}
		startHibernateAtYard1111();
		// The assignment is rehydrated by gkey because the earlier entity belongs to the closed
		// session.
		WorkAssignment deliverWa = WorkAssignment.hydrate(itvDeliverGkey);
		List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(deliverWa);
		WorkInstruction wi = wis.get(0);
		Che che = deliverWa.getWorkassignmentChe();
		
		//Alarm should not be cleared since the dispatch is aborted
		assertIsAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_ABORT, false);
		
		assertCountOfAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_ABORT, 1);
		endHibernate();
	}

	/**
	 * Aborts the receival assignment at the QC and checks for one open abort event. It then
	 * redispatches the pending assignment and expects the event to be acknowledged. The CHE AGV02
	 * is also purged during setup.
	 */
	public void doNotTestServiceEventAcknowledgedOnAgvWiReDispatch() throws BizViolation {
		startHibernateAtYard1111();
		String dischCtr = "TEST0000023";
		BasicVesselLoadJobTestData loadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		loadJobTestData.reset();
		ControlTestUtils.purgeUnit(dischCtr);
		ControlTestUtils.purgeChe("AGV02");
		endHibernate();
		Long itvRecvGkey = null;
		startHibernateAtYard1111();

		try {
			WorkAssignment itvRecievalWa = loadJobTestData.dispatchCarryWi();
	
			_agvTasks.processAhtAtQcToLoad(itvRecievalWa, loadJobTestData
					.getEciPositionFor(loadJobTestData.getAutoDbPosQcTp()), ArgoUtils.timeNow());
			getControlDispatcher().abortDispatch(itvRecievalWa, null, "ABORTED");
			// The gkey is only captured after the abort succeeds; if the abort throws, it stays
			// null and the exception propagates after the session ends.
			itvRecvGkey = itvRecievalWa.getWorkassignmentGkey();
		} finally {
			endHibernate();
		}
		
		startHibernateAtYard1111();
		try {
			WorkAssignment recvWa = WorkAssignment.hydrate(itvRecvGkey);
			List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(recvWa);
			WorkInstruction wi = wis.get(0);
			Che che = recvWa.getWorkassignmentChe();
			
			//Alarm should not be cleared since the dispatch is aborted
			assertIsAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_ABORT, false);
			
			assertCountOfAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_ABORT, 1);
			// Redispatching inside the same session that read the event; the check below uses a
			// fresh session so that it sees the committed result.
			getControlDispatcher().dispatchPendingWorkAssignment(recvWa);
		} finally {
			endHibernate();
		}
		
		startHibernateAtYard1111();
		
		try {
			WorkAssignment deliverWa = WorkAssignment.hydrate(itvRecvGkey);
			List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(deliverWa);
			WorkInstruction wi = wis.get(0);
			Che che = deliverWa.getWorkassignmentChe();
			//Alarm should be cleared after the redispatch
			assertIsAlarmCleared(che.getEntityName(), che.getCheGkey(), wi, EventEnum.CHE_ORDER_ABORT, true);
		} finally {
			endHibernate();
		}
	}
		
	/**
	 * A reposition drive instruction to yard slot 020423.1 is dispatched to the carry CHE. The AGV
	 * travels there and reports its arrival, and the assignment is then aborted; the drive
	 * instruction, not a work instruction, is the event's related entity.
	 */
	public void testServiceEventRecordedOnAgvDiAbort() throws BizViolation {
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.reset();
		endHibernate();
		Long deliverWaGkey = null;
		startHibernateAtYard1111();
		try {
			String diPosSlot = "020423.1";
			// The slot is built as a 20-foot yard position in the thread's yard; the null and true
			// arguments are passed to createYardPosition as given.
			LocPosition diPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), diPosSlot,
					null, EquipBasicLengthEnum.BASIC20, true);
			WorkAssignment diWa = ControlTestUtils
					.dispatchDriveInstruction(testData.getCarryCheName(), diPos,
							DriveInstructionTypeEnum.REPOSITION);
			deliverWaGkey = diWa.getWorkassignmentGkey();
			_agvTasks.processAhtTravelToRepos(diWa, new Date());
			// when AHT is at repos destination
			String actPos = testData.getOrigin();
			// The arrival is reported at the test data's origin position, not at the dispatched
			// slot.
			_agvTasks.processAhtAtReposDest(diWa, testData.getEciPositionFor(actPos), new Date());
			getControlDispatcher().abortDispatch(diWa, null, "DI Abort");
		} finally {
			endHibernate();
		}
		startHibernateAtYard1111();
		try {
			WorkAssignment deliverWa = WorkAssignment.hydrate(deliverWaGkey);
			// The drive instruction is looked up by its assignment, so the helpers take the
			// DriveInstruction branch or overload.
			DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(deliverWa);
			Che che = deliverWa.getWorkassignmentChe();
			//Alarm should not be cleared since the dispatch is aborted
			assertIsAlarmCleared(che.getEntityName(), che.getCheGkey(), di, EventEnum.CHE_ORDER_ABORT, false);
			assertCountOfAlarmCleared(che.getEntityName(), che.getCheGkey(), di, EventEnum.CHE_ORDER_ABORT, 1);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Same reposition flow as the drive instruction abort test, but the assignment is rejected, so
	 * one open CHE_ORDER_REJECTION event is expected for the drive instruction.
	 */
	public void testServiceEventRecordedOnAgvDiReject() throws BizViolation {
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.reset();
		endHibernate();
		Long deliverWaGkey = null;
		startHibernateAtYard1111();
		try {
			String diPosSlot = "020423.1";
			LocPosition diPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), diPosSlot,
					null, EquipBasicLengthEnum.BASIC20, true);
			WorkAssignment diWa = ControlTestUtils
					.dispatchDriveInstruction(testData.getCarryCheName(), diPos,
							DriveInstructionTypeEnum.REPOSITION);
			deliverWaGkey = diWa.getWorkassignmentGkey();
			_agvTasks.processAhtTravelToRepos(diWa, new Date());
			// when AHT is at repos destination
			String actPos = testData.getOrigin();
			_agvTasks.processAhtAtReposDest(diWa, testData.getEciPositionFor(actPos), new Date());
			getControlDispatcher().rejectDispatch(diWa, "DI Reject");
		} finally {
			endHibernate();
		}
		startHibernateAtYard1111();
		try {
			WorkAssignment deliverWa = WorkAssignment.hydrate(deliverWaGkey);
			DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(deliverWa);
			Che che = deliverWa.getWorkassignmentChe();
			//Alarm should not be cleared since the dispatch is rejected
			assertIsAlarmCleared(che.getEntityName(), che.getCheGkey(), di, EventEnum.CHE_ORDER_REJECTION, false);
			assertCountOfAlarmCleared(che.getEntityName(), che.getCheGkey(), di, EventEnum.CHE_ORDER_REJECTION, 1);
		} finally {
			endHibernate();
		}
	}

	/**
	 * The reposition completes normally, so no open abort or rejection event may exist for the
	 * drive instruction.
	 */
	public void testNoServiceEventRecordedOnAgvDiSuccess() throws BizViolation {
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.reset();
		endHibernate();
		Long deliverWaGkey = null;
		startHibernateAtYard1111();
		try {
			String diPosSlot = "020423.1";
			LocPosition diPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), diPosSlot,
					null, EquipBasicLengthEnum.BASIC20, true);
			WorkAssignment diWa = ControlTestUtils
					.dispatchDriveInstruction(testData.getCarryCheName(), diPos,
							DriveInstructionTypeEnum.REPOSITION);
			deliverWaGkey = diWa.getWorkassignmentGkey();
			_agvTasks.processAhtTravelToRepos(diWa, new Date());
			// when AHT is at repos destination
			String actPos = testData.getOrigin();
			_agvTasks.processAhtAtReposDest(diWa, testData.getEciPositionFor(actPos), new Date());
			_agvTasks.processAhtReposComplete(diWa, new Date());
		} finally {
			endHibernate();
		}
		startHibernateAtYard1111();
		try {
			WorkAssignment deliverWa = WorkAssignment.hydrate(deliverWaGkey);
			DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(deliverWa);
			// Both event type gkeys go into one list, so a single query covers both kinds of
			// alarm.
			List<Long> evntList = Arrays.asList(EventType.resolveIEventType(EventEnum.CHE_ORDER_ABORT).getEvnttypeGkey(),
					EventType.resolveIEventType(EventEnum.CHE_ORDER_REJECTION).getEvnttypeGkey());
			// Unlike the helpers, this query names only the drive instruction as related entity,
			// not the CHE, so an event of either type on any primary entity would make the list
			// non-empty.
			List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(di.getEntityName(),
					di.getPrimaryKey(), evntList);
			assertTrue(events.isEmpty());
		} finally {
			endHibernate();
		}
	}

	/**
	 * The drive instruction is aborted, and the event is checked open with a count of 1 in one
	 * session. The pending assignment is then redispatched in a new session, after which the event
	 * must be acknowledged.
	 */
	public void testServiceEventAcknowledgedOnAgvDiAbortRedispatch() throws BizViolation {
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.reset();
		endHibernate();
		Long deliverWaGkey = null;
		startHibernateAtYard1111();
		try {
			String diPosSlot = "020423.1";
			LocPosition diPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), diPosSlot,
					null, EquipBasicLengthEnum.BASIC20, true);
			WorkAssignment diWa = ControlTestUtils
					.dispatchDriveInstruction(testData.getCarryCheName(), diPos,
							DriveInstructionTypeEnum.REPOSITION);
			deliverWaGkey = diWa.getWorkassignmentGkey();
			_agvTasks.processAhtTravelToRepos(diWa, new Date());
			// when AHT is at repos destination
			String actPos = testData.getOrigin();
			_agvTasks.processAhtAtReposDest(diWa, testData.getEciPositionFor(actPos), new Date());
			getControlDispatcher().abortDispatch(diWa, null, "DI Abort");
		} finally {
			endHibernate();
		}
		startHibernateAtYard1111();
		try {
			WorkAssignment deliverWa = WorkAssignment.hydrate(deliverWaGkey);
			DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(deliverWa);
			Che che = deliverWa.getWorkassignmentChe();
			//Alarm should not be cleared since the dispatch is aborted
			assertIsAlarmCleared(che.getEntityName(), che.getCheGkey(), di, EventEnum.CHE_ORDER_ABORT, false);
			assertCountOfAlarmCleared(che.getEntityName(), che.getCheGkey(), di, EventEnum.CHE_ORDER_ABORT, 1);
		} finally {
			endHibernate();
		}
		startHibernateAtYard1111();
		try {
			WorkAssignment deliverWa = WorkAssignment.hydrate(deliverWaGkey);
			// The redispatch runs before the lookups in this session, so the assertion sees its
			// effect once the helper queries in its own session.
			getControlDispatcher().dispatchPendingWorkAssignment(deliverWa);
			DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(deliverWa);
			Che che = deliverWa.getWorkassignmentChe();
			//Alarm should be cleared
			assertIsAlarmCleared(che.getEntityName(), che.getCheGkey(), di, EventEnum.CHE_ORDER_ABORT, true);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Same as the abort-and-redispatch test, but for a rejection; the CHE_ORDER_REJECTION event
	 * must go from open (count 1) to acknowledged.
	 */
	public void testServiceEventAcknowledgedOnAgvDiRejectRedispatch() throws BizViolation {
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.reset();
		endHibernate();
		Long deliverWaGkey = null;
		startHibernateAtYard1111();
		try {
			String diPosSlot = "020423.1";
			LocPosition diPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), diPosSlot,
					null, EquipBasicLengthEnum.BASIC20, true);
			WorkAssignment diWa = ControlTestUtils
					.dispatchDriveInstruction(testData.getCarryCheName(), diPos,
							DriveInstructionTypeEnum.REPOSITION);
			deliverWaGkey = diWa.getWorkassignmentGkey();
			_agvTasks.processAhtTravelToRepos(diWa, new Date());
			// when AHT is at repos destination
			String actPos = testData.getOrigin();
			_agvTasks.processAhtAtReposDest(diWa, testData.getEciPositionFor(actPos), new Date());
			getControlDispatcher().rejectDispatch(diWa, "DI Reject");
		} finally {
			endHibernate();
		}
		startHibernateAtYard1111();
		try {
			WorkAssignment deliverWa = WorkAssignment.hydrate(deliverWaGkey);
			DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(deliverWa);
			Che che = deliverWa.getWorkassignmentChe();
			//Alarm should not be cleared since the dispatch is rejected
			assertIsAlarmCleared(che.getEntityName(), che.getCheGkey(), di, EventEnum.CHE_ORDER_REJECTION, false);
			assertCountOfAlarmCleared(che.getEntityName(), che.getCheGkey(), di, EventEnum.CHE_ORDER_REJECTION, 1);
		} finally {
			endHibernate();
		}
		startHibernateAtYard1111();
		try {
			WorkAssignment deliverWa = WorkAssignment.hydrate(deliverWaGkey);
			getControlDispatcher().dispatchPendingWorkAssignment(deliverWa);
			DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(deliverWa);
			Che che = deliverWa.getWorkassignmentChe();
			//Alarm should be cleared
			assertIsAlarmCleared(che.getEntityName(), che.getCheGkey(), di, EventEnum.CHE_ORDER_REJECTION, true);
		} finally {
			endHibernate();
		}
	}
	/**
	 * Finds the unacknowledged events of the given type whose primary entity is the CHE and whose
	 * related entity is the instruction. An empty list counts as cleared. For example, with
	 * inIsCleared true and one event found, assertEquals(true, false) fails. inIsCleared must be
	 * non-null because it is unboxed.
	 */
	private boolean assertIsAlarmCleared(String inPrimaryEntityCls, Serializable inPrimaryEntityGkey, IJobStepModelInstruction inInstruction , EventEnum inEventType, Boolean inIsCleared) {
		String relatedEntityCls = null;
		Serializable relatedEntityGkey = null ;
		// Only work and drive instructions set the related entity; any other type leaves both
		// values null, and the assertNotNull checks below fail.
		if (inInstruction instanceof WorkInstruction) {
			WorkInstruction wi = (WorkInstruction) inInstruction;
			relatedEntityCls = wi.getEntityName();
			relatedEntityGkey = wi.getPrimaryKey();
		} else if (inInstruction instanceof DriveInstruction) {
			DriveInstruction di = (DriveInstruction) inInstruction;
			relatedEntityCls = di.getEntityName();
			relatedEntityGkey = di.getPrimaryKey();
		}
		assertNotNull(relatedEntityCls);
		assertNotNull(relatedEntityGkey);
		startHibernateAtYard1111();
		List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(inPrimaryEntityCls,
				inPrimaryEntityGkey, relatedEntityCls, relatedEntityGkey,
				EventType.resolveIEventType(inEventType));
		endHibernate();
		// This assertion fails on a mismatch, so the returned boolean is true whenever the method
		// returns normally.
		assertEquals("Unexpected alarm state", inIsCleared.booleanValue(), events.isEmpty());
		return inIsCleared.equals(events.isEmpty());
	}

	/**
	 * The overload for drive instructions: it asserts that the number of unacknowledged events of
	 * the type for this CHE and instruction equals inCountExp. Despite the name, it counts events
	 * still open, not cleared ones.
	 */
	private void assertCountOfAlarmCleared(String inPrimaryEntityCls, Serializable inPrimaryEntityGkey, DriveInstruction inDi, EventEnum inEventType, int inCountExp) {
		startHibernateAtYard1111();
		List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(inPrimaryEntityCls,
				inPrimaryEntityGkey, inDi.getEntityName(), inDi.getPrimaryKey(),
				EventType.resolveIEventType(inEventType));
		assertEquals("Incorrect alarm count", inCountExp, events.size());
		endHibernate();
	}

	/**
	 * The same count check for work instructions; the two overloads differ only in the instruction
	 * parameter type.
	 */
	private void assertCountOfAlarmCleared(String inPrimaryEntityCls, Serializable inPrimaryEntityGkey, WorkInstruction inDi, EventEnum inEventType, int inCountExp) {
		startHibernateAtYard1111();
		List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(inPrimaryEntityCls,
				inPrimaryEntityGkey, inDi.getEntityName(), inDi.getPrimaryKey(),
				EventType.resolveIEventType(inEventType));
		assertEquals("Incorrect alarm count", inCountExp, events.size());
		endHibernate();
	}

	/**
	 * The container number given to initVesselDischargeTestData by every discharge-data scenario
	 * in this suite.
	 */
	private static final String CTR_NBR = "TEST0000005";
}
