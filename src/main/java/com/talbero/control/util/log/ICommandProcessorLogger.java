package com.talbero.control.util.log;

import org.jetbrains.annotations.NotNull;

/** Logger interface to be used by the {@link ILoggingCommandProcessor#process} method.*/
public interface ICommandProcessorLogger {

	/**
	 * Logs an info message.
	 */
	void info(@NotNull String inMessage);

}
