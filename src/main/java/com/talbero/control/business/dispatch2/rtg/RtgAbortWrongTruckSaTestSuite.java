/*
 * Checks what happens when a dispatched RTG intrastack work assignment is aborted with a problem
 * code and the ABORT_EXECUTION type, before and after the container is lifted. Each test writes a
 * one-crane, one-move model, runs the RTG dispatcher and expects one successful request. It then
 * drives that request's work assignment through its workflow to a chosen step, sets the abort
 * fields and aborts. Inside a session it checks that the aborted assignment holds the joined error
 * detail and looks up the crane's active assignment, which differs between the two cases.
 */
package com.talbero.control.business.dispatch2.rtg;

import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.testharness.execution.WorkflowExecution;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RtgAbortWrongTruckSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testAbortAfterLiftForRtgTests() {
		RtgModelBuilder model = singleIntrastackMove();
		harness().writeModel(model);

		// The dispatcher must yield exactly one successful request, and its work assignment gkey
		// is the one the workflow execution drives.
		IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneDispatchSuccess();
		WorkflowExecution wfx = execute(dispatchRequest.getWaGkey());

		// advance past the container lifted step.
		wfx.advancePast(HandleAscContainerLifted.class);

		// ECI_ABORT_TYPE is ABORT_EXECUTION
		wfx.override(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ABORT_05");
		wfx.override(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "Wrong Truck");
		// These overrides must be set before abort(), since the assertions below expect the code
		// and detail joined as "ABORT_05: Wrong Truck" in the error details.
		wfx.override(EciBizMetafield.ECI_ABORT_TYPE, WaAbortTypeEnum.ABORT_EXECUTION);
		wfx.abort();
		session().openAndRun(() -> {
			WorkAssignment abortedWa = getEntity(WorkAssignment.class, wfx.getWaGkey());
			assertEquals(WaStatusEnum.ABORTED, abortedWa.getWorkassignmentStatusEnum());
			assertEquals("ABORT_05: Wrong Truck", abortedWa.getWorkassignmentErrorDetails());

			IControlFinder finder = getRoasteryBean("controlFinder");
			WorkAssignment activeWa = finder.findActiveWorkAssignmentForChe(abortedWa.getWorkassignmentChe());
			// The abort comes after the container-lifted step, so the crane is expected to already
			// have a new active assignment with UNKNOWN status and LADEN_REDIRECT purpose.
			assertEquals(WaStatusEnum.UNKNOWN, activeWa.getWorkassignmentStatusEnum());
			assertEquals(WaMovePurposeEnum.LADEN_REDIRECT, activeWa.getWorkassignmentMovePurposeEnum());

		});
	}

	@Test
	public void testAbortBeforeLiftForRtgTests() {
		RtgModelBuilder model = singleIntrastackMove();
		harness().writeModel(model);
		IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneDispatchSuccess();

		WorkflowExecution wfx = execute(dispatchRequest.getWaGkey());

		// Stopping after the order-accepted step aborts before the lift, unlike the test above.
		wfx.advancePast(HandleAscOrderAccepted.class);

		// ECI_ABORT_TYPE is ABORT_EXECUTION
		wfx.override(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ABORT_05");
		wfx.override(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "Wrong Truck");
		wfx.override(EciBizMetafield.ECI_ABORT_TYPE, WaAbortTypeEnum.ABORT_EXECUTION);
		wfx.abort();
		session().openAndRun(() -> {
			WorkAssignment abortedWa = getEntity(WorkAssignment.class, wfx.getWaGkey());
			assertEquals(WaStatusEnum.ABORTED, abortedWa.getWorkassignmentStatusEnum());
			assertEquals("ABORT_05: Wrong Truck", abortedWa.getWorkassignmentErrorDetails());

			IControlFinder finder = getRoasteryBean("controlFinder");
			WorkAssignment activeWa = finder.findActiveWorkAssignmentForChe(abortedWa.getWorkassignmentChe());
			// With the abort before the lift, the crane's active-assignment lookup must return
			// null.
			assertNull("crane should not have any active was", activeWa);

		});
	}

	/**
	 * Builds a lane A model with one crane covering the whole lane and one intrastack move within
	 * block A1, from coordinate 1,1,1 to 5,1,1, assigned to that crane and written as an RTG move
	 * entity.
	 */
	RtgModelBuilder singleIntrastackMove() {
		RtgModelBuilder model = RtgModelFactory.newBuilderForLaneA();
		model.createCrane().coveringEntireLane();

		model.createIntrastackMove()
				.from(model.coordinate("A1", 1, 1, 1))
				.to(model.coordinate("A1", 5, 1, 1))
				.assignTo(model.lastCrane())
				.writeRtgMoveEntity();
		return model;
	}

}
