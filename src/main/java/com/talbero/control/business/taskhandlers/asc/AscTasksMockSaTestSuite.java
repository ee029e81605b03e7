/*
 * Checks how AscTasks.shouldRedirectAscWi decides from a mocked work assignment's error details
 * alone. The two cancel-and-redirect messages give true, while a different control message or null
 * details give false. Each test records the expected getter call, replays the mock, runs the check
 * and then verifies the mock.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.ControlPropertyKeys;

import org.easymock.EasyMock;

public class AscTasksMockSaTestSuite extends BaseArgoTestCase {

	public AscTasksMockSaTestSuite(final String inS) {
		super(inS);
	}

	public void testShouldRedirectAscWiAgvDelayed() throws Exception { 
		WorkAssignment mockWa = EasyMock.createMock(WorkAssignment.class);
		final String controlMsgDelay = 
				ControlPropertyKeys.CANCEL_ASC_WA_DUE_TO_AGV_DELAY_AND_REDIRECT_IF_LADEN.getDefaultFormat();
		// The delay message's default format is followed by extra text, so the test expects true
		// even when the details only begin with that message.
		String waErrorDetails = controlMsgDelay + "blahblahblah";
		// atLeastOnce makes verify fail if shouldRedirectAscWi never reads the error details.
		EasyMock.expect(mockWa.getWorkassignmentErrorDetails()).andReturn(waErrorDetails).atLeastOnce();
		EasyMock.replay(mockWa);
		// The check runs inside a session for yard 1111, with the assertion inside the runnable.
		sessionForYard1111().invokeRunnable(() -> {
			final boolean shouldRedirect = new AscTasks().shouldRedirectAscWi(mockWa);
			assertTrue(shouldRedirect);
		}).throwIfError();
		EasyMock.verify(mockWa);
	}

	public void testShouldRedirectAscWiLadenAsc() throws Exception {
		WorkAssignment mockWa = EasyMock.createMock(WorkAssignment.class);
		final String controlMsg = ControlPropertyKeys.CANCEL_LADEN_ASC_WA_AND_REDISPATCH_TO_ANOTHER_LOCATION.getDefaultFormat();
		EasyMock.expect(mockWa.getWorkassignmentErrorDetails()).andReturn(controlMsg).atLeastOnce();
		EasyMock.replay(mockWa);
		sessionForYard1111().invokeRunnable(() -> {
			final boolean shouldRedirect = new AscTasks().shouldRedirectAscWi(mockWa);
			assertTrue(shouldRedirect);
		}).throwIfError();
		EasyMock.verify(mockWa);
	}

	public void testShouldRedirectAscWiDiffMsg() throws Exception {
		WorkAssignment mockWa = EasyMock.createMock(WorkAssignment.class);
		// The CHE swap abort message is a control message that must not trigger a redirect.
		final String controlMsg = ControlPropertyKeys.ABORT_CHE_SWAP.getDefaultFormat();
		EasyMock.expect(mockWa.getWorkassignmentErrorDetails()).andReturn(controlMsg).atLeastOnce();
		EasyMock.replay(mockWa);
		sessionForYard1111().invokeRunnable(() -> {
			final boolean shouldRedirect = new AscTasks().shouldRedirectAscWi(mockWa);
			assertFalse(shouldRedirect);
		}).throwIfError();
		EasyMock.verify(mockWa);
	}

	public void testShouldRedirectAscWiWaErrorMsgNull() throws Exception {
		WorkAssignment mockWa = EasyMock.createMock(WorkAssignment.class);
		EasyMock.expect(mockWa.getWorkassignmentErrorDetails()).andReturn(null).atLeastOnce();
		EasyMock.replay(mockWa);
		// Unlike the other tests, this one calls the check directly, without opening a yard
		// session.
		final boolean shouldRedirect = new AscTasks().shouldRedirectAscWi(mockWa);
		assertFalse(shouldRedirect);
		EasyMock.verify(mockWa);
	}

}
