/*
 * Shared base for reposition workflow tests. A subclass supplies its test data through
 * getTestData. createTestEntities resets that data and dispatches a drive instruction of the given
 * type. The assert helpers then check work assignment, drive instruction and CHE job step states.
 * Each helper opens its own yard 1111 session with startHibernateAtYard1111 and closes it with
 * endHibernate.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.data.BaseRepositionTestData;
import com.talbero.framework.util.BizViolation;

/**
 * Contains common workflow start test cases for parameterized test cases
 * 
 */
public abstract class BaseRepositionWorkflowTestCase extends BaseControlWorkflowTestCaseForSingles {

	/**
	 * Set only by resetTestData, so it stays null until createTestEntities has run; every assert
	 * helper reads it.
	 */
	protected BaseRepositionTestData _data;

	public BaseRepositionWorkflowTestCase(String inS) {super(inS);}

	protected void assertWaDiCheStates(
			WaStatusEnum inExpectedWaStatus,
			DriveInstructionStatusEnum inExpectedDriveInstructionState,
			CheJobStepStateEnum inExpectedCheJobStepState){
		startHibernateAtYard1111();
		_data.assertWaDiCheStates(inExpectedWaStatus, inExpectedDriveInstructionState, inExpectedCheJobStepState);
		endHibernate();
	}

	protected void assertWaCheStates(
			WaStatusEnum inExpectedWaStatus,
			CheJobStepStateEnum inExpectedCheJobStepState) {

		startHibernateAtYard1111();
		// The data object's check takes the hydrated work assignment rather than its gkey, so it
		// is loaded here inside the open session.
		WorkAssignment wa = WorkAssignment.hydrate(_data.getWaGkey());
		_data.assertWaCheStates(wa, inExpectedWaStatus, inExpectedCheJobStepState);
		endHibernate();
	}

	/**
	 * Fetches the data from the subclass hook and resets it in one session; a BizViolation fails
	 * the test, and the finally block closes the session either way.
	 */
	private void resetTestData() {
		try {
			startHibernateAtYard1111();
			_data = getTestData();
			_data.reset();
		} catch (BizViolation inViolation) {
			failOnException("resetTestData", inViolation);
		} finally {
			endHibernate();
		}

	}

	protected abstract BaseRepositionTestData getTestData();

	/**
	 * Resets in one session, then sets the instruction type before dispatchDi in a second session.
	 */
	protected void createTestEntities(final DriveInstructionTypeEnum inDiType) {
		resetTestData();
		try {
			startHibernateAtYard1111();
			_data.setDriveInstructionTypeEnum(inDiType);
			_data.dispatchDi();
		} catch (BizViolation bv) {
			failOnException("createTestEntities", bv);
		} finally {
			endHibernate();
		}
	}

}
