/*
 * Tests the dispatch decisions of two ASC evaluators by partially mocking each one with EasyMock:
 * the lookups that an evaluator's evaluate() or cancellation check depends on are replaced with
 * canned answers, while the method under test runs its real code. Each public test walks a truth
 * table through a protected helper, which builds a fresh partial mock and fresh nice mocks per
 * case. The helper records expectations first and then switches the mocks to replay before calling
 * the method under test.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.asc.AscMove;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

import junit.framework.TestCase;

import org.easymock.EasyMock;

public class AscDispatchDecisionEvaluatorMockSaTestSuite extends TestCase {

	/**
	 * Across the four cases, the expected decision is PROCEED_NEXT_MOVE_IN_SEQUENCE only when the
	 * AGV is not at the TP and the prior move was cancelled; any case with the AGV at the TP
	 * continues the current dispatch.
	 */
	public void testAscCancelledMoveDispatchDecisionEvaluator() throws NoSuchMethodException {
		checkPriorCancelledMoveEvaluate(true, true, AscDispatchDecisionType.CONTINUE_WITH_CURRENT_DISPATCH);
		checkPriorCancelledMoveEvaluate(true, false, AscDispatchDecisionType.CONTINUE_WITH_CURRENT_DISPATCH);
		checkPriorCancelledMoveEvaluate(false, true, AscDispatchDecisionType.PROCEED_NEXT_MOVE_IN_SEQUENCE);
		checkPriorCancelledMoveEvaluate(false, false, AscDispatchDecisionType.CONTINUE_WITH_CURRENT_DISPATCH);
	}

	/**
	 * Only the three methods looked up by reflection are mocked, so evaluate() runs its real logic
	 * against the stubbed AGV position, move and cancellation flag.
	 */
	protected void checkPriorCancelledMoveEvaluate(boolean inAgvAtTp, boolean inWasMoveCancelled, AscDispatchDecisionType inExpectedDecision) throws NoSuchMethodException {
		// get the evaluator methods that are to be mocked
		final Method isAgvAtTpMethod = PriorCancelledAscMoveDispatchDecisionEvaluator.class.getDeclaredMethod("isAgvAtTp");
		final Method getAscMoveMethod = PriorCancelledAscMoveDispatchDecisionEvaluator.class.getDeclaredMethod("getAscMove");
		final Method wasCancelledMethod = PriorCancelledAscMoveDispatchDecisionEvaluator.class.getDeclaredMethod("wasMoveCancelledDueToDelayInThreshold", AscMove.class);
		final PriorCancelledAscMoveDispatchDecisionEvaluator evaluator = EasyMock.createMockBuilder(
				PriorCancelledAscMoveDispatchDecisionEvaluator.class).addMockedMethod(isAgvAtTpMethod).addMockedMethod(getAscMoveMethod).addMockedMethod(wasCancelledMethod).createMock();
		// A nice mock answers any unrecorded call with a default value such as null, zero or
		// false, so whatever evaluate() asks the move does not fail the test.
		final AscMove move = (AscMove) EasyMock.createNiceMock(AscMove.class);
		// The anyObject() matcher plus anyTimes() lets evaluate() pass any move and call this zero
		// or more times without breaking the expectation.
		EasyMock.expect(evaluator.wasMoveCancelledDueToDelayInThreshold((AscMove) EasyMock.anyObject())).andReturn(inWasMoveCancelled).anyTimes();
		EasyMock.expect(evaluator.isAgvAtTp()).andReturn(inAgvAtTp).anyTimes();
		EasyMock.expect(evaluator.getAscMove()).andReturn(move).anyTimes();
		// Both mocks leave record mode here; calls made before this line only register
		// expectations, so the evaluate() below must come after it.
		EasyMock.replay(evaluator, move);

		assertEquals(inExpectedDecision, evaluator.evaluate());
	}

	/**
	 * Uses the same truth table as the prior-cancelled evaluator, but the cancellation flag comes
	 * from the twin move check.
	 */
	public void testAscTwinMoveDispatchDecisionEvaluator() throws NoSuchMethodException {
		checkTwinMoveDispatchEvaluate(true, true, AscDispatchDecisionType.CONTINUE_WITH_CURRENT_DISPATCH);
		checkTwinMoveDispatchEvaluate(true, false, AscDispatchDecisionType.CONTINUE_WITH_CURRENT_DISPATCH);
		checkTwinMoveDispatchEvaluate(false, true, AscDispatchDecisionType.PROCEED_NEXT_MOVE_IN_SEQUENCE);
		checkTwinMoveDispatchEvaluate(false, false, AscDispatchDecisionType.CONTINUE_WITH_CURRENT_DISPATCH);
	}

	/**
	 * Mirrors the prior-cancelled helper, but here the stubbed cancellation method is
	 * wasTwinMoveCancelledDueToDelayInThreshold.
	 */
	protected void checkTwinMoveDispatchEvaluate(boolean inAgvAtTp, boolean inWasTwinMoveCancelled, AscDispatchDecisionType inExpectedDecision) throws NoSuchMethodException {
		// get the evaluator methods that are to be mocked
		final Method isAgvAtTpMethod = AscTwinMoveDispatchDecisionEvaluator.class.getDeclaredMethod("isAgvAtTp");
		final Method getAscMoveMethod = AscTwinMoveDispatchDecisionEvaluator.class.getDeclaredMethod("getAscMove");
		final Method wasCancelledMethod = AscTwinMoveDispatchDecisionEvaluator.class.getDeclaredMethod("wasTwinMoveCancelledDueToDelayInThreshold", AscMove.class);
		final AscTwinMoveDispatchDecisionEvaluator evaluator = (AscTwinMoveDispatchDecisionEvaluator)EasyMock.createMockBuilder(
				AscTwinMoveDispatchDecisionEvaluator.class).addMockedMethod(isAgvAtTpMethod).addMockedMethod(getAscMoveMethod).addMockedMethod(wasCancelledMethod).createMock();
		final AscMove move = (AscMove) EasyMock.createNiceMock(AscMove.class);
		EasyMock.expect(evaluator.wasTwinMoveCancelledDueToDelayInThreshold((AscMove) EasyMock.anyObject())).andReturn(inWasTwinMoveCancelled).anyTimes();
		EasyMock.expect(evaluator.isAgvAtTp()).andReturn(inAgvAtTp).anyTimes();
		EasyMock.expect(evaluator.getAscMove()).andReturn(move).anyTimes();
		EasyMock.replay(evaluator, move);

		assertEquals(inExpectedDecision, evaluator.evaluate());
	}


	/**
	 * Each case makes exactly one of the three inputs unavailable, and every case expects that no
	 * twin cancellation is reported.
	 */
	public void testTwinDispatchEvalutorMethods() throws NoSuchMethodException {
		checkWasTwinMoveCancelledDueToDelayInThreshold(false, true, true, false);
		checkWasTwinMoveCancelledDueToDelayInThreshold(true, false, true, false);
		checkWasTwinMoveCancelledDueToDelayInThreshold(true, true, false, false);
	}

	/**
	 * The first three flags choose whether the AGV work instruction, the twin work instruction and
	 * the block's ASC list are returned or replaced by null.
	 */
	protected void checkWasTwinMoveCancelledDueToDelayInThreshold(boolean inIsAgvWiAvailable, boolean inIsTwinWiAvailable, boolean inIsWorkAssignmentCheAvailable, boolean inExpectedReturn) throws NoSuchMethodException {
		// prepare the values
		final WorkInstruction agvWi = (WorkInstruction) EasyMock.createNiceMock(WorkInstruction.class);
		final WorkInstruction twinWi = (WorkInstruction) EasyMock.createNiceMock(WorkInstruction.class);

		// get the evaluator methods that are to be mocked
		final Method getAgvWorkInstructionMethod = AscTwinMoveDispatchDecisionEvaluator.class.getDeclaredMethod("getAgvWorkInstruction", AscMove.class);
		final Method getTwinWorkInstructionMethod = AscTwinMoveDispatchDecisionEvaluator.class.getDeclaredMethod("getTwinWorkInstruction", WorkInstruction.class);
		final Method getCutoffThresholdMethod = AscTwinMoveDispatchDecisionEvaluator.class.getDeclaredMethod("getCancellationCheckThreshold");
		final Method getAscsMethod = AscTwinMoveDispatchDecisionEvaluator.class.getDeclaredMethod("getAscsOnTheBlock");
		// The four lookups are mocked, so the real wasTwinMoveCancelledDueToDelayInThreshold runs
		// against them.
		final AscTwinMoveDispatchDecisionEvaluator evaluator = (AscTwinMoveDispatchDecisionEvaluator)EasyMock.createMockBuilder(
				AscTwinMoveDispatchDecisionEvaluator.class).addMockedMethod(getTwinWorkInstructionMethod).addMockedMethod(getCutoffThresholdMethod).addMockedMethod(getAscsMethod).addMockedMethod(getAgvWorkInstructionMethod).createMock();
		final AscMove move = (AscMove) EasyMock.createNiceMock(AscMove.class);
		final Che asc = (Che) EasyMock.createNiceMock(Che.class);
		// The threshold is the current time on every case, so only the missing inputs vary between
		// cases.
		EasyMock.expect(evaluator.getCancellationCheckThreshold()).andReturn(new Date()).anyTimes();
		EasyMock.expect(evaluator.getAgvWorkInstruction(move)).andReturn(inIsAgvWiAvailable ? agvWi : null).anyTimes();
		// This expectation is recorded only for the agvWi argument, which is the instruction
		// returned when the AGV work instruction is available.
		EasyMock.expect(evaluator.getTwinWorkInstruction(agvWi)).andReturn(inIsTwinWiAvailable ? twinWi : null).anyTimes();
		// A missing ASC list is modelled as null rather than as an empty list.
		EasyMock.expect(evaluator.getAscsOnTheBlock()).andReturn(inIsWorkAssignmentCheAvailable ? Arrays.asList(asc) : null).anyTimes();
		// All five mocks are replayed together; a mock left out of this call would still be in
		// record mode when the evaluator uses it.
		EasyMock.replay(agvWi, twinWi, evaluator, move, asc);

		assertEquals(inExpectedReturn, evaluator.wasTwinMoveCancelledDueToDelayInThreshold(move));
	}
}
