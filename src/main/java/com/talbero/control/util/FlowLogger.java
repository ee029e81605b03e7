package com.talbero.control.util;

import com.talbero.control.eci.util.EciMessageNameEvaluator;
import com.talbero.framework.events.eventbus.IBusEvent;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Writes one entry per actor in the form "FLOWLOG:actor:generator:eventId:description", for
 * example "FLOWLOG:a1:gen:42:desc".
 */
public class FlowLogger {

	/**
	 * @param inGeneratorName Name of the generator of the flow entry.
	 * @param inBusEvent      Message of interest.
	 * @param inActorNames    Actor names an entry is logged for.
	 */
	public void log(@NotNull final String inGeneratorName, @NotNull final IBusEvent inBusEvent, @NotNull final String... inActorNames) {
		final String eventId = inBusEvent.getEventId();
		final String description = new EciMessageNameEvaluator().apply(inBusEvent);
		// This check only runs when assertions are enabled with -ea.
		assert description != null;
		log(inGeneratorName, eventId, description, inActorNames);
	}

	public FlowLogger() {
		this(LOGGER_DEFAULT_LEVEL);
	}

	public FlowLogger(@NotNull final Level inLevel) {
		// Logs go to the logger named by FLOWLOG_PREFIX, not to the class logger.
		this(Logger.getLogger(FLOWLOG_PREFIX), inLevel);
	}

	public FlowLogger(@NotNull final Logger inLogger) {
		this(inLogger, LOGGER_DEFAULT_LEVEL);
	}

	/**
	 * @param inLogger flow log.
	 * @param inLevel  log level.
	 */
	public FlowLogger(@NotNull final Logger inLogger, @NotNull final Level inLevel) {
		_logger = inLogger;
		_logLevel = inLevel;
	}

	public void setLogger(@NotNull final Logger inLogger) {
		_logger = inLogger;
	}

	public void setLevel(@NotNull final Level inLevel) {
		_logLevel = inLevel;
	}

	/**
	 * Logs one flow entry per actor name.
	 *
	 * @param inGeneratorName   Name of the generator of the flow entry.
	 * @param inEventId         Id of the event the entry is associated with.
	 * @param inDescriptionText Text description of the entry.
	 * @param inActorNames      Actor names an entry is logged for.
	 */
	public void log(@NotNull final String inGeneratorName, @NotNull final String inEventId, @NotNull final String inDescriptionText, @NotNull final String... inActorNames) {
		// The array is null only when a caller passes an explicit null. An empty array logs
		// nothing.
		if (inActorNames == null) {
			return;
		}
		for (String actorName : inActorNames) {
			// The entry appears only if the logger is enabled for _logLevel.
			_logger.log(_logLevel, String.format(FLOWLOG_ENTRY_FORMAT, actorName, inGeneratorName, inEventId, inDescriptionText));
		}
	}

	public static final Level LOGGER_DEFAULT_LEVEL = Level.INFO;
	public static final String FLOWLOG_PREFIX = "dev.com.navis.control.flowlog";
	public static final String FLOWLOG_ENTRY_FORMAT = "FLOWLOG:%s:%s:%s:%s";

	private Logger _logger = Logger.getLogger(FlowLogger.class);
	private Level _logLevel = LOGGER_DEFAULT_LEVEL;
}
