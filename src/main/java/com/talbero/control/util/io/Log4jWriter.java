package com.talbero.control.util.io;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link Writer} intended to write into log. It writes into log on flush or close,
 * depending on auto-flush settings.
 * <p><b>Notes:</b>
 * To write into log after lengthy tasks, it is recommended to use this class with
 * {@link java.io.PrintWriter} with the auto-flush option on.
 */
public class Log4jWriter extends Writer {

	/**
	 * @param inLogger the "logger" object.
	 * @param inLevel the logging level.
	 */
	public Log4jWriter(@NotNull Logger inLogger, @NotNull Level inLevel) {
		this._logger = inLogger;
		this._level = inLevel;
		this._stringBuilder = new StringBuilder();
		// Auto-flush is always on, so each write logs every complete line at once, and a partial
		// line stays buffered.
		this._autoFlush = true;
	}

	/**
	 * Constructs object with the logging level as current level of {@param inLogger}.
	 * @param inLogger th "logger" object.
	 */
	public Log4jWriter(@NotNull Logger inLogger) {
		this(inLogger, inLogger.getEffectiveLevel());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void write(char[] inBuffer, int inOffset, int inLength) throws IOException {
		_stringBuilder.append(inBuffer, inOffset, inLength);
		if (_autoFlush) flush();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void flush() throws IOException {
		// Each complete line is logged without its separator, and text after the last separator
		// stays buffered. For example, "a\nb\nc" with "\n" logs "a" and "b" and keeps "c".
		if (0 == _stringBuilder.length()) return;
		String lineSeparatorString = getLineSeparatorString();
		int lineSeparatorStringLength = lineSeparatorString.length();
		while (_stringBuilder.length() > 0) {
			int lineSeparatorPosition = _stringBuilder.indexOf(lineSeparatorString);
			if (lineSeparatorPosition < 0) break;
			_logger.log(_level, _stringBuilder.substring(0, lineSeparatorPosition));
			String continuation = _stringBuilder.substring(lineSeparatorPosition + lineSeparatorStringLength);
			_stringBuilder.setLength(0);
			_stringBuilder.append(continuation);
		}
	}

	/**
	 * {@inheritDoc}
	 * Closing the {@link Writer} has no effect. It will result in a flush operation. However, it guarantees to
	 * generate complete lines and write everything to the log file.
	 */
	@Override
	public void close() throws IOException {
		int bufferLength = _stringBuilder.length();
		String lineSeparatorString = getLineSeparatorString();
		int lineSeparatorStringLength = lineSeparatorString.length();
		// Adds a separator to non-empty text that lacks one, so flush also logs the trailing
		// partial line. The length check comes first because a buffer shorter than the separator
		// cannot end with it and would give a negative substring index.
		if (bufferLength > 0
				&& (bufferLength < lineSeparatorStringLength
				|| !lineSeparatorString.equals(_stringBuilder.substring(bufferLength - lineSeparatorStringLength)))) {
			_stringBuilder.append(lineSeparatorString);
		}
		flush();
	}

	@NotNull
	private static String getLineSeparatorString() {
		// Uses the platform separator, so on a "\r\n" platform text holding only "\n" is not split
		// into lines.
		String lineSeparatorString = System.lineSeparator();
		assert null != lineSeparatorString;
		return lineSeparatorString;
	}

	private final Logger _logger;
	private final Level _level;
	private final boolean _autoFlush;
	private final StringBuilder _stringBuilder;
}
