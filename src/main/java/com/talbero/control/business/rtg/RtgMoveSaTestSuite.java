/*
 * Unit tests showing that both message setters on RtgMove truncate a 500-character input to
 * exactly USER_MESSAGE_LENGTH_THRESHOLD characters.
 */
package com.talbero.control.business.rtg;

import org.junit.Assert;
import org.junit.Test;

public class RtgMoveSaTestSuite {
	@Test
	public void testTruncatedRtgMessage() {
		String message = getMessageOfLength(500);
		RtgMove rtgMove = new RtgMove();
		rtgMove.updateRtgMessage(message);

		Assert.assertEquals(RtgMove.USER_MESSAGE_LENGTH_THRESHOLD, rtgMove.getRtgmoveMessage().length());
	}

	@Test
	public void testTruncatedRtgDispatchMessage() {
		String message = getMessageOfLength(500);
		RtgMove rtgMove = new RtgMove();
		rtgMove.updateRtgDispatchMessage(message);

		Assert.assertEquals(RtgMove.USER_MESSAGE_LENGTH_THRESHOLD, rtgMove.getRtgmoveDispatcherMessage().length());
	}

	// Creates a string of the specified length made of null chars.
	private String getMessageOfLength(int inLength) {
		return String.valueOf(new char[inLength]);
	}
}
