package com.talbero.control.portal.logging;

import org.jetbrains.annotations.NotNull;

/**
 * Consumer of log events, each one line of log text. It is closed when no more lines come.
 */
public interface ILogEventConsumer extends AutoCloseable {

	/**
	 * Takes one line of log text, without its line terminator.
	 */
	void accept(@NotNull String inLineText);

	/**
	 * Ends the consumption of log lines.
	 */
	@Override
	void close();
}
