package com.talbero.control.business.taskhandlers.asc;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.taskhandlers.BaseTaskHandlerTestCaseForReposition;
import com.talbero.control.data.BaseRepositionTestData;
import com.talbero.control.data.BasicAscRepositionTestData;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Map;

/**
 * ECC Reposition tasks tests for ASC
 */
public class AscRepositionTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForReposition {

	public AscRepositionTaskHandlerSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	protected BaseRepositionTestData getTestData() {
		return BasicAscRepositionTestData.getTestData();
	}

	/**
	 * Only delegates to the base class; each test builds its own entities through
	 * createTestEntities.
	 */
	@Override
	public void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * A gkey of -1 matches no work assignment, so each handler should take its no-WA path and
	 * return a false result.
	 */
	public void testNonExistentWorkAssignment() {
		Map<String, Object> inMap = handlerInputMap( -1L);
		assertHandlerRunsOk(new HandleAscTravelToRepos(), inMap, false);
		assertHandlerRunsOk(new HandleAscReposComplete(), inMap, false);
	}

	/**
	 * Runs the full sequence of initialize, sent, travel and complete. Each step asserts the
	 * states the previous one left, so the order must stay.
	 */
	public void testAllTasksInOrder() {
		createTestEntities();
		assertWaDiCheStates(WaStatusEnum.UNKNOWN,
				DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
		// The gkey is read in its own session, and only that key goes into the handler map.
		startHibernate();
		Serializable waGkey = _data.getWaGkey();
		endHibernate();
		Map<String, Object> inMap = handlerInputMap(waGkey);
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);
		// Wa should go to SENDING, DI should still be PLANNED
		assertWaDiCheStates(WaStatusEnum.SENDING,
				DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		// Wa should go to SENT, DI should still be PLANNED
		assertWaDiCheStates(WaStatusEnum.SENT,
				DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
		// The RPSN event must not exist before travel to reposition; it is asserted absent here
		// and present after travel.
		assertEcEvent("RPSN", false);
		assertHandlerRunsOk(new HandleAscTravelToRepos(), inMap);
		// Wa should go to ACCEPTED, DI should go to UNDERWAY
		assertWaDiCheStates(WaStatusEnum.ACCEPTED,
				DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);
		assertEcEvent("RPSN", true);
		assertHandlerRunsOk(new HandleAscReposComplete(), inMap);
		// Wa should go to COMPLETED, DI should go to COMPLETE
		assertWaDiCheStates(WaStatusEnum.COMPLETED,
				DriveInstructionStatusEnum.COMPLETE, CheJobStepStateEnum.IDLE);
	}

	/**
	 * Rejected before travel: the DI goes from PLANNED straight to CANCELED, and the CHE stays
	 * IDLE throughout.
	 */
	public void testRepositionRejected() {
		createTestEntities();
		assertWaDiCheStates(WaStatusEnum.UNKNOWN,
				DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
		startHibernate();
		Serializable waGkey = _data.getWaGkey();
		endHibernate();
		Map<String, Object> inMap = handlerInputMap(waGkey);
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);
		// Wa should go to SENDING, DI should still be PLANNED
		assertWaDiCheStates(WaStatusEnum.SENDING,
				DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		// Wa should go to SENT, DI should still be PLANNED
		assertWaDiCheStates(WaStatusEnum.SENT,
				DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("RPSN", false);
		assertHandlerRunsOk(new HandleAscOrderRejected(), inMap);
		// Wa should go to REJECTED, DI should go to CANCELED
		assertWaDiCheStates(WaStatusEnum.REJECTED,
				DriveInstructionStatusEnum.CANCELED, CheJobStepStateEnum.IDLE);
	}

	/**
	 * Cancelling takes two steps. The request leaves the DI UNDERWAY and the CHE REPOSITIONING;
	 * only the accepted cancel moves the WA to REJECTED and the DI to CANCELED.
	 */
	public void testRepositionCanceled() {
		createTestEntities();
		assertWaDiCheStates(WaStatusEnum.UNKNOWN,
				DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
		startHibernate();
		Serializable waGkey = _data.getWaGkey();
		endHibernate();
		Map<String, Object> inMap = handlerInputMap(waGkey);
		assertHandlerRunsOk(new HandleAscInitializeOrder(), inMap);
		// Wa should go to SENDING, DI should still be PLANNED
		assertWaDiCheStates(WaStatusEnum.SENDING,
				DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAscOrderSent(), inMap);
		// Wa should go to SENT, DI should still be PLANNED
		assertWaDiCheStates(WaStatusEnum.SENT,
				DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAscTravelToRepos(), inMap);
		// Wa should go to ACCEPTED, DI should go to UNDERWAY
		assertWaDiCheStates(WaStatusEnum.ACCEPTED,
				DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);
		assertEcEvent("RPSN", true);
		assertHandlerRunsOk(new HandleAscRequestCancel(), inMap);
		// Wa should go to PENDING_REJECTION, DI should stay UNDERWAY
		assertWaDiCheStates(WaStatusEnum.PENDING_REJECTION,
				DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);
		assertHandlerRunsOk(new HandleAscCancelAccepted(), inMap);
		// Wa should go to REJECTED, DI should go to CANCELED
		assertWaDiCheStates(WaStatusEnum.REJECTED,
				DriveInstructionStatusEnum.CANCELED, CheJobStepStateEnum.IDLE);
	}

	/**
	 * Skips initialize and sent, so travel to reposition must accept a WA still in UNKNOWN. The
	 * abort is run by name as an extension, not as a handler instance.
	 */
	public void testAbortRepositionMove() {
		createTestEntities();
		assertWaDiCheStates(WaStatusEnum.UNKNOWN,
				DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
		startHibernate();
		Serializable waGkey = _data.getWaGkey();
		endHibernate();
		Map<String, Object> inMap = handlerInputMap(waGkey);
		assertHandlerRunsOk(new HandleAscTravelToRepos(), inMap);
		// Wa should go to ACCEPTED, DI should go to UNDERWAY
		assertWaDiCheStates(WaStatusEnum.ACCEPTED,
				DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);
		assertTaskHandlerExtensionRunsOk("HandleAscOrderAborted", inMap);
		// Wa should go to ABORTED, DI should go to CANCELED
		assertWaDiCheStates(WaStatusEnum.ABORTED,
				DriveInstructionStatusEnum.CANCELED, CheJobStepStateEnum.IDLE);
	}

	/**
	 * Resets the data, then dispatches the DI, with each step in its own session closed in
	 * finally. A BizViolation fails the test.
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

	/**
	 * Replaces _data with fresh test data and resets it, so no test sees state left by an earlier
	 * one.
	 */
	private void resetTestData() {
		try {
			startHibernateAtYard1111();
			_data = BasicAscRepositionTestData.getTestData();
			_data.reset();
		} catch (BizViolation inViolation) {
			failOnException("resetTestData", inViolation);
		} finally {
			endHibernate();
		}

	}
}
