/*
 * Immutable result of an ASC dispatch cancellation check: whether to cancel, a delay and an
 * optional reason suffix, together with the context used to build the work assignment reason text.
 * getReason asks the context whether a transfer-out assignment exists, which queries the control
 * finder on first use and caches the answer.
 */
package com.talbero.control.business.dispatch.cancel;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AscDispatchCancellationResponse {
	
	private final AscDispatchCancellationContext _context;
	private final String _reason ;
	private final long _delay;
	private final boolean _cancel;
	
	public AscDispatchCancellationResponse(@NotNull AscDispatchCancellationContext inContext, @Nullable String inReasonContext, long inDelayInSeconds,
										   boolean inCancelDispatch) {
		_context = inContext;
		_reason = inReasonContext;
		_delay = inDelayInSeconds;
		_cancel = inCancelDispatch;
	}
	
    /**
     * Builds the Work Assignment reason text to communicate error details,
     * appending the transfer kind, the delay and the reason context.
     */
    @Nullable
    public String getReason() {
    	String transferKindForReason = _context.isTransferOutDispatched() ? "transfer out" : "transfer in";
    	// Example: for a transfer-out dispatch with delay 30 the text reads the message, then "
    	// for transfer out; delay=30 ms", then the suffix with no separator.
    	return getWaErrorDetailsMessage() + " for " + transferKindForReason + "; delay=" + _delay + " ms" + _reason;
    }

    public String getWaErrorDetailsMessage() {
        return ControlUtils.getMessage(ControlPropertyKeys.CANCEL_ASC_WA_DUE_TO_AGV_DELAY_AND_REDIRECT_IF_LADEN, null);
    }
    
    public boolean shouldCancelDispatch() {
    	return _cancel;
    }
}
