/*
 * After a dispatch attempt, writes a dispatch message onto the RtgMove that the request's
 * RTG_MOVE_GKEY resource points to. A success clears the message to an empty string. A failure
 * translates the request's failure message and stores it. Failures whose key is in
 * DO_NOT_UPDATE_MESSAGE_FOR_KEYS leave the move's existing message unchanged.
 */
package com.talbero.control.business.dispatch2.rtg;

import com.google.common.collect.Lists;
import com.talbero.argo.ContextHelper;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.util.internationalization.ITranslationContext;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.TranslationUtils;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.resolver.N4Resolver;

import java.util.List;

/**
 * Sets the move.dispatchMessage field with relevant information about the dispatch attempt.
 *
 */
public class RtgDispatcherMessageRunnable implements Runnable, N4Resolver {

	private final IDispatchRequest _request;

	/**
	 * Failure keys that must not overwrite the move's current message.
	 * RTG_DISPATCHER_INVALID_WI_MOVE_STAGE is the only entry.
	 */
	protected static final List<PropertyKey> DO_NOT_UPDATE_MESSAGE_FOR_KEYS = Lists.newArrayList(
			ControlPropertyKeys.RTG_DISPATCHER_INVALID_WI_MOVE_STAGE);

	public RtgDispatcherMessageRunnable(IDispatchRequest inRequest) {
		_request = inRequest;
	}

	@Override
	public void run() {
		RtgMove move = getRtgMove();
		if (_request.isDispatchSuccess()) {
			move.updateRtgDispatchMessage("");
		} else {
			UserMessage message = _request.getFailureMessage();
			// The contains check compares the failure's message key against the list entries with
			// equals.
			if(!DO_NOT_UPDATE_MESSAGE_FOR_KEYS.contains(message.getMessageKey())) {
				String translatedMessage = getTranslatedMessage(message);
				move.updateRtgDispatchMessage(translatedMessage);
			}
		}
	}

	/**
	 * The translator comes from the user context bound to the current thread. The result therefore
	 * depends on who runs the dispatch, and the UserMessage parameters fill in the message for its
	 * key.
	 */
	protected String getTranslatedMessage(UserMessage inMessage) {
		ITranslationContext translationContext = TranslationUtils.getTranslationContext(ContextHelper.getThreadUserContext());
		MessageTranslator messageTranslator = translationContext.getMessageTranslator();
		return messageTranslator.getMessage(inMessage.getMessageKey(), inMessage.getParms());
	}

	protected RtgMove getRtgMove() {
		// The move's gkey comes from the request's resources under RTG_MOVE_GKEY, and the entity
		// is then loaded by that gkey.
		Long moveGkey = _request.findResource(RtgKeys.RTG_MOVE_GKEY);
		return getEntity(RtgMove.class, moveGkey);
	}
}
