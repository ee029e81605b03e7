package com.talbero.control.util;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * ExceptionUtils provides exception helper utility static methods.
 */
public final class ExceptionUtils {

	/**
	 * Get a message indicating the caught exception type and message as well as indicating an associated disposition description.
	 *
	 * @param inCaughtThrowable exception that was just caught
	 * @param inDisposition     associated disposition description
	 * @return caught exception message
	 */
	@NotNull
	public static String getCaughtThrowableMessage(@NotNull final Throwable inCaughtThrowable, @NotNull final String inDisposition) {
		// Example: "caught(class java.lang.IllegalStateException(boom)); ignored".
		// Class.toString() adds the "class " prefix, and a null message prints as "null".
		return String.format("caught(%s(%s)); %s", inCaughtThrowable.getClass(), inCaughtThrowable.getMessage(), inDisposition);
	}

	/**
	 * Trace when an exception is ignored, but only if trace or more enabled.
	 *
	 * @param inLogger          logger to which to log the trace
	 * @param inIgnoredThrowable exception being ignored
	 */
	public static void traceIgnoredException(
		@SuppressWarnings("NullableProblems") @NotNull final Logger inLogger, @SuppressWarnings("NullableProblems") @NotNull final Throwable inIgnoredThrowable) {
		// The guard avoids building the message string when trace logging is off.
		if (inLogger.isTraceEnabled()) {
			inLogger.trace(getCaughtThrowableMessage(inIgnoredThrowable, IGNORED), inIgnoredThrowable);
		}
	}


	/**
	 * Prevent instantiation of this utility class.
	 */
	private ExceptionUtils() {
	}


	private static final String IGNORED = "ignored";
}
