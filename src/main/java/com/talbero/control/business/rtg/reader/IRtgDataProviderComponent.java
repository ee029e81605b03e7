/*
 * Defines one step in a chain of steps that share an IRtgDataProviderContext. Only run is
 * abstract, so a step can be written as a lambda. A step overrides setContext only if it keeps the
 * context, and overrides createUserMessage only if it builds its messages another way.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.UserMessage;

/**
 * One step of the data provider of the RTG sequencer.
 */
public interface IRtgDataProviderComponent {

	/**
	 * Runs this step over the context.
	 *
	 * @param inContext the values the steps share
	 */
	void run(IRtgDataProviderContext inContext);

	/**
	 * Gives the step the context it works on before it is run on its own. A step that keeps no context ignores it.
	 *
	 * @param inContext the values the steps share
	 */
	default void setContext(IRtgDataProviderContext inContext) {
	}

	/**
	 * Creates the user message of the key with the given parameters, e.g. for a move this step blocks.
	 *
	 * @param inPropertyKey the key of the message
	 * @param inParams the parameters of the message
	 * @return the message
	 */
	default UserMessage createUserMessage(PropertyKey inPropertyKey, Object... inParams) {
		// Passes the key and the varargs array on unchanged; with no parameters the array is
		// empty, not null.
		return BasicUserMessage.create(inPropertyKey, inParams);
	}
}
