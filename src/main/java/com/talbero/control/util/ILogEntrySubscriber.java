/*
 * Receives each log entry as a log name, message and timestamp, none null.
 */
package com.talbero.control.util;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public interface ILogEntrySubscriber {
	void accept(@NotNull String logName, @NotNull String message, @NotNull Date messageTimestamp);

}
