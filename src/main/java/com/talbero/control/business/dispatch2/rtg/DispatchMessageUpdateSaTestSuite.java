package com.talbero.control.business.dispatch2.rtg;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.optimization.portal.api.ISolveStrategy;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.Arrays;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Test;

import static com.talbero.control.ControlPropertyKeys.RTG_DISPATCHER_INVALID_WI_MOVE_STAGE;
import static com.talbero.control.business.rtg.RtgTestUtils.buildRtgDispatcher;
import static com.talbero.control.business.rtg.RtgTestUtils.getRtgDispatchConfigForTests;
import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.notNull;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DispatchMessageUpdateSaTestSuite extends BaseN4Test implements RtgMixin {


	/**
	 * Test message key coming in from Dispatch Request is correctly resolved into string
	 */
	@Test
	public void testTranslatedMessageUpdate() {
		// The value is only a marker: the test checks that whatever getTranslatedMessage returns
		// is passed to the move unchanged.
		final String TRANSLATED_MESSAGE = "TRANSLATED_MESSAGE";
		UserMessage userMessage = EasyMock.createMock(UserMessage.class);
		// A null key differs from RTG_DISPATCHER_INVALID_WI_MOVE_STAGE, so run() takes the path
		// that translates the message and updates the move.
		expect(userMessage.getMessageKey()).andReturn(null); //message will be resolved using getTranslatedMessage() methos

		Capture<String> translatedMessageCapture = new Capture();

		RtgMove move = EasyMock.createMock(RtgMove.class);
		move.updateRtgDispatchMessage(capture(translatedMessageCapture));
		expectLastCall().once();

		//setup Dispatch request
		IDispatchRequest request = EasyMock.createMock(IDispatchRequest.class);
		expect(request.isDispatchSuccess()).andReturn(false).once();
		expect(request.getFailureMessage()).andReturn(userMessage).once();


		// This is a partial mock. Only getTranslatedMessage and getRtgMove are stubbed, so run()
		// executes its real logic against the given request.
		RtgDispatcherMessageRunnable runnable = EasyMock.createMockBuilder(RtgDispatcherMessageRunnable.class)
				.addMockedMethod("getTranslatedMessage", UserMessage.class)
				.addMockedMethod("getRtgMove")
				.withConstructor(request)
				.createMock();

		expect(runnable.getTranslatedMessage(userMessage)).andReturn(TRANSLATED_MESSAGE).once();
		expect(runnable.getRtgMove()).andReturn(move).once();

		// The partial runnable is replayed together with the plain mocks because its stubbed
		// methods are recorded the same way.
		replay(userMessage, runnable, request, move);

		runnable.run();

		assertEquals(TRANSLATED_MESSAGE, translatedMessageCapture.getValue());

		// verify enforces every once(), so a second update of the move or a second read of the
		// failure message fails the test.
		verify(userMessage, runnable, request, move);

	}

	/**
	 * Scenario: Due Invalid WI Move Status, we do not need to update Rtg Move's dispatch message.
	 * WA abort and WI Error message is needed instead for troubleshooting
	 */
	@Test
	public void testDoNotUpdateMessage() {
		UserMessage userMessage = EasyMock.createMock(UserMessage.class);
		// With this key the move has no recorded calls, so any updateRtgDispatchMessage on it
		// throws and fails the test.
		expect(userMessage.getMessageKey()).andReturn(RTG_DISPATCHER_INVALID_WI_MOVE_STAGE);

		RtgMove move = EasyMock.createMock(RtgMove.class);

		//setup Dispatch request
		IDispatchRequest request = EasyMock.createMock(IDispatchRequest.class);
		expect(request.isDispatchSuccess()).andReturn(false).once();
		expect(request.getFailureMessage()).andReturn(userMessage).once();


		RtgDispatcherMessageRunnable runnable = EasyMock.createMockBuilder(RtgDispatcherMessageRunnable.class)
				.addMockedMethod("getRtgMove")
				.withConstructor(request)
				.createMock();

		// getRtgMove is still expected once, so the runnable must look up the move before it
		// decides to skip the update.
		expect(runnable.getRtgMove()).andReturn(move).once();

		replay(userMessage, runnable, request, move);

		runnable.run();

		verify(userMessage, runnable, request, move);
	}

	/**
	 * If dispatch fails, Rtg Move's message will be updated through RtgDispatcherMessageRunnable
	 * Scenario: rtg move has issue causing it to fail during dispatch. then after a couple of dispatch cycle,
	 * rtg move's message will be cleared, but it should still have rtgmove message since the failure was due to
	 * rtg move failure.
	 */
	@Test
	public void testUpdateFailureWithException() {
		RtgModelBuilder builder = RtgModelFactory.createInboundMoves(1);
		harness().writeModel(builder);

		Runnable runnable = createMock(Runnable.class); //will be plug into solve strategy

		runnable.run();
		// The dispatch runnable throws, yet the solve is asserted successful below, so the solver
		// must absorb the exception.
		expectLastCall().andThrow(new NullPointerException()).once();//emulate uncaught exception during dispatch

		final String EXT_FILE_PATH = "extension/system/rtg/RtgDispatcherDefaultSolveStrategy.groovy";
		final String METHOD_NAME = "getRunnables";

		GroovyHelper groovyX = GroovyHelper.create(EXT_FILE_PATH, METHOD_NAME);
		// The extension's getRunnables is replaced so that, for any non-null request, the solver
		// runs only the throwing mock.
		groovyX.expect(METHOD_NAME, notNull(IDispatchRequest.class)).andReturn(Arrays.asList(runnable)).once();//getRunnable extension will give mocked dispatch runnable
		groovyX.replay();

		replay(runnable);
		IProblemSolver problemSolver = buildRtgDispatcher()
				.setConfigProvider(getRtgDispatchConfigForTests())
				.setSolveStrategy(groovyX.as(ISolveStrategy.class))//use default solve strategy
				.setUserContext(harness().getUserForYard())
				.buildProblemSolver();
		ISolveStatusEvent solveEvent = problemSolver.solve();

		assertTrue(solveEvent.isSuccess());

		verify(runnable);
		groovyX.verify();
	}

	/**
	 * Scenario: dispatcher has failed before, but further on the rtg dispatcher was able to assign move.
	 * So, any previous failure message will be cleared
	 */
	@Test
	public void testMessageClearOnSuccessFullDispatch() {
		Capture<String> translatedmessageCapture = new Capture();

		RtgMove move = EasyMock.createMock(RtgMove.class);
		move.updateRtgDispatchMessage(capture(translatedmessageCapture));
		// anyTimes also allows zero calls, but getValue below throws if nothing was captured, so
		// at least one update is still required.
		expectLastCall().anyTimes(); //process will check if message has changed so it needs to resolve to empty string

		//setup Dispatch request
		IDispatchRequest request = EasyMock.createMock(IDispatchRequest.class);
		// No getFailureMessage expectation is recorded, so reading the failure message on the
		// success path would fail the test.
		expect(request.isDispatchSuccess()).andReturn(true).once();

		RtgDispatcherMessageRunnable runnable = EasyMock.createMockBuilder(RtgDispatcherMessageRunnable.class)
				.addMockedMethod("getTranslatedMessage", UserMessage.class)
				.addMockedMethod("getRtgMove")
				.withConstructor(request)
				.createMock();

		expect(runnable.getRtgMove()).andReturn(move).once();

		replay(runnable, request, move);

		runnable.run();

		assertEquals("", translatedmessageCapture.getValue());

		verify(runnable, request, move);

	}

}
