package com.talbero.control.portal.logging;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import org.jetbrains.annotations.NotNull;

/**
 * Emitter of log events taken as lines of text over any {@link Reader} instance.
 *
 */
public class LogEventEmitter {
	@NotNull
	private final ILogEventConsumer _logEventConsumer;

	public LogEventEmitter(@NotNull final ILogEventConsumer inLogEventConsumer) {
		_logEventConsumer = inLogEventConsumer;
	}

	/**
	 * The file is read with the platform default charset and is closed when this returns or
	 * throws.
	 */
	public void emitFromLogFile(@NotNull final String inFileName) throws IOException {
		try(
				Reader logFileReader = new FileReader(inFileName)) {
			emitFromLogReader(logFileReader);
		}
	}

	/**
	 * Closing the buffered reader also closes inReader, so a caller cannot reuse it. Lines reach
	 * the consumer without their terminators.
	 */
	public void emitFromLogReader(@NotNull final Reader inReader) throws IOException {
		try(BufferedReader bufferedReader = new BufferedReader(inReader)) {
			String line;
			// Pick lines up to End-Of-Stream (null) condition.
			while ((line = bufferedReader.readLine()) != null) {
				_logEventConsumer.accept(line);
			}
		}
	}
}
