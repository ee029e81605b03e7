/*
 * Tests RtgDispatchWiStatusValidation in two ways: three tests drive it directly with EasyMock
 * request, context and resolver mocks and read the UserMessage passed to setDispatchFailed, while
 * the last builds a yard model, changes the lift work instruction's move stage and runs the whole
 * RTG dispatcher. Each mock test follows record, replay, exercise, verify, so verify also fails
 * when an expected call never happened.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class RtgDispatchWiStatusValidationSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testIsWorkInstructionRequired() {

		IDispatchRequest dispatchRequest = EasyMock.createMock(IDispatchRequest.class);
		// Chained andReturn values are handed out one per call in order, so the four
		// isWorkInstructionRequired calls below see REHANDLE, TRANSFER_OUT, TRANSFER_IN and
		// INTRASTACK, and verify fails unless all four are consumed.
		EasyMock.expect(dispatchRequest.getWaMovePurpose())
				.andReturn(WaMovePurposeEnum.REHANDLE)
				.andReturn(WaMovePurposeEnum.TRANSFER_OUT)
				.andReturn(WaMovePurposeEnum.TRANSFER_IN)
				.andReturn(WaMovePurposeEnum.INTRASTACK);

		EasyMock.replay(dispatchRequest);

		RtgDispatchWiStatusValidation wiStatusValidation = new RtgDispatchWiStatusValidation();

		// Only REHANDLE is expected not to need a work instruction; each of the other three
		// purposes must report true.
		Assert.assertFalse(wiStatusValidation.isWorkInstructionRequired(dispatchRequest));
		Assert.assertTrue(wiStatusValidation.isWorkInstructionRequired(dispatchRequest));
		Assert.assertTrue(wiStatusValidation.isWorkInstructionRequired(dispatchRequest));
		Assert.assertTrue(wiStatusValidation.isWorkInstructionRequired(dispatchRequest));

		EasyMock.verify(dispatchRequest);
	}

	@Test
	public void testNullWiGkey() {

		IDispatchRequest dispatchRequest = EasyMock.createMock(IDispatchRequest.class);
		// anyTimes lets the validation read the purpose as often as it needs; TRANSFER_OUT is one
		// of the purposes the first test shows to require a work instruction.
		EasyMock.expect(dispatchRequest.getWaMovePurpose()).andReturn(WaMovePurposeEnum.TRANSFER_OUT).anyTimes();
		// No N4Resolver is set in this test, and once() requires the gkey to be read exactly one
		// time.
		EasyMock.expect(dispatchRequest.getWiGkey()).andReturn(null).once();

		// The capture records the UserMessage argument so its text can be checked after process
		// returns.
		Capture<UserMessage> userMessageCapture = new Capture<>();
		IDispatchContext dispatchContext = EasyMock.createMock(IDispatchContext.class);
		EasyMock.expect(dispatchContext.getDispatchRequest()).andReturn(dispatchRequest).anyTimes();
		// Called while recording, this registers one expected setDispatchFailed call whose
		// argument goes into the capture.
		dispatchContext.setDispatchFailed(EasyMock.capture(userMessageCapture));

		EasyMock.replay(dispatchRequest, dispatchContext);

		RtgDispatchWiStatusValidation validation = new RtgDispatchWiStatusValidation();
		validation.setDispatchContext(dispatchContext);
		validation.process();

		Assert.assertTrue(userMessageCapture.getValue()
		                             .toString()
		                             .contains("rtg wi gkey is null"));

		EasyMock.verify(dispatchRequest, dispatchContext);
	}

	@Test
	public void testWorkInstructionNotPresentInDatabase() {

		IDispatchRequest dispatchRequest = EasyMock.createMock(IDispatchRequest.class);
		EasyMock.expect(dispatchRequest.getWaMovePurpose()).andReturn(WaMovePurposeEnum.TRANSFER_OUT).anyTimes();
		EasyMock.expect(dispatchRequest.getWiGkey()).andReturn(1L).anyTimes();

		Capture<UserMessage> userMessageCapture = new Capture<>();
		IDispatchContext dispatchContext = EasyMock.createMock(IDispatchContext.class);
		EasyMock.expect(dispatchContext.getDispatchRequest()).andReturn(dispatchRequest).anyTimes();
		dispatchContext.setDispatchFailed(EasyMock.capture(userMessageCapture));

		N4Resolver n4Resolver = EasyMock.createMock(N4Resolver.class);
		// The resolver mock answers the lookup for gkey 1 with null, the not-found case the
		// assertion below checks.
		EasyMock.expect(n4Resolver.getEntity(WorkInstruction.class, 1L)).andReturn(null).once();

		EasyMock.replay(dispatchRequest, dispatchContext, n4Resolver);

		RtgDispatchWiStatusValidation validation = new RtgDispatchWiStatusValidation();
		validation.setDispatchContext(dispatchContext);
		validation.setN4Resolver(n4Resolver);
		validation.process();

		Assert.assertTrue(userMessageCapture.getValue()
		                             .toString()
		                             .contains("work instruction not found in database"));

		EasyMock.verify(dispatchRequest, dispatchContext, n4Resolver);
	}

	@Test
	public void testInvalidWiMoveStage() {

		// One intrastack move is written, then its lift work instruction's stage is set to NONE
		// inside an open session before the dispatcher runs.
		RtgModelBuilder modelBuilder = RtgModelFactory.createIntrastackMoves(1);
		harness().writeModel(modelBuilder);

		session().openAndRun(() -> {
			WorkInstruction rtgWi = getEntity(WorkInstruction.class, modelBuilder.move(0).getLiftWiGkey());
			rtgWi.updateWiMoveStage(WiMoveStageEnum.NONE);
		});

		// The full dispatcher runs here, so the check is on the failure key of the single
		// resulting request rather than on a message text.
		IDispatchRequest dispatchRequest = runRtgDispatcher().getOnlyDispatchRequest();
		Assert.assertEquals("invalid failure reason", ControlPropertyKeys.RTG_DISPATCHER_INVALID_WI_MOVE_STAGE, dispatchRequest.getFailureKey());

	}

}
