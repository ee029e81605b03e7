/*
 * Persistent RTG move entity on top of RtgMoveHbr that caps both user-facing messages at 255
 * characters before storing them, and passes audit events through unchanged. A new instance starts
 * at version number 0.
 */
package com.talbero.control.business.rtg;

import com.talbero.control.business.rtg.hbr.RtgMoveHbr;
import com.talbero.framework.persistence.AuditEvent;
import com.talbero.framework.persistence.Auditable;

@SuppressWarnings("serial")
public class RtgMove extends RtgMoveHbr implements Auditable {
	protected static final int USER_MESSAGE_LENGTH_THRESHOLD = 255;

	@SuppressWarnings("unused")
	public RtgMove() {
		super();
		setRtgmoveVersionNumber(0);
	}

	public void updateRtgMessage(String inMessage) {
		setRtgmoveMessage(truncateMessage(inMessage));
	}

	public void updateRtgDispatchMessage(String inMessage) {
		setRtgmoveDispatcherMessage(truncateMessage(inMessage));
	}

	private String truncateMessage(String inMessage) {
		// Keeps at most the first 255 characters; for example, a 500-character message becomes 255
		// characters and a 10-character message is stored as is. A null message throws
		// NullPointerException.
		return inMessage.substring(0, Math.min(inMessage.length(), USER_MESSAGE_LENGTH_THRESHOLD));
	}

	@Override
	public AuditEvent vetAuditEvent(final AuditEvent inEvent) {
		// Returns the same event, so no audit event is filtered or changed.
		return inEvent;
	}
}
