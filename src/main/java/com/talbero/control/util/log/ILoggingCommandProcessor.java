package com.talbero.control.util.log;

import org.jetbrains.annotations.NotNull;

/**
 * @param <P> the type of the argument of {@link ILoggingCommandProcessor#process} method.
 */
public interface ILoggingCommandProcessor<P> {

	/**
	 * Processes the item {@param inItem}.
	 * @param inLogger the logger for sending out messages.
	 */
	void process(@NotNull P inItem, @NotNull ICommandProcessorLogger inLogger);

}
