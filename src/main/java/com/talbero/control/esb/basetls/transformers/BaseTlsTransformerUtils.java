package com.talbero.control.esb.basetls.transformers;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility methods for transformers: timestamp conversion and formatted logging.
 */
@SuppressWarnings("unchecked")
public class BaseTlsTransformerUtils {

	protected BaseTlsTransformerUtils() {
	}

	@NotNull
	public static XMLGregorianCalendar getTimestamp() {
		return convert(new Date());
	}


	public static XMLGregorianCalendar convert(@NotNull Date inDate) {
		// GregorianCalendar uses the default time zone, so the XML value carries the JVM's zone
		// offset.
		GregorianCalendar gregory = new GregorianCalendar();
		gregory.setTime(inDate);
		try {
			// A DatatypeFactory is looked up on every call. A configuration failure becomes a
			// BizFailure under ECI_PROCESSING_ERROR.
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(gregory);
		} catch (DatatypeConfigurationException datatypeConfigurationException) {
			throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, datatypeConfigurationException, "Can not create a proper request timestamp");
		}
	}

	/**
	 * Logs with an inLevel attached to the inLogger the given inMessageTemplate
	 * filled in with inMessageArgs format string arguments.
	 * <p/>
	 * If logging fails, the raw template and arguments are logged instead; any further failure is ignored.
	 *
	 * @param inLogger          Org.apache.log4j.Logger used for the logging.
	 * @param inLevel           Level at which to log.
	 * @param inMessageTemplate format string
	 * @param inMessageArgs     format string arguments
	 */
	public static void logAtLevel(@NotNull Logger inLogger, @NotNull Level inLevel, @NotNull String inMessageTemplate, @Nullable Object... inMessageArgs) {
		try {
			// The enabled check comes first, so a disabled level costs no String.format.
			if (LogUtils.isLoggerEnabledFor(inLogger, inLevel)) {
				// A call with no arguments passes an empty array, not null, so the template still
				// goes through String.format. A '%s' then throws and lands in the fallback. Only
				// an explicit null logs the template raw.
				if (inMessageArgs != null) {
					inLogger.log(inLevel, String.format(inMessageTemplate, inMessageArgs));
				} else {
					inLogger.log(inLevel, inMessageTemplate);
				}
			}
		} catch (Exception ignore) {
			// A bad template or a failing toString lands here. Any failure in the fallback is
			// swallowed, so this method never throws to its caller.
			try {
				inLogger.log(inLevel, String.format("Failed to log properly: msg:(%s), args(%s)", inMessageTemplate, inMessageArgs));
			} catch (Exception ignoreAgain) {
			}
		}
	}

	/**
	 * A shortcut to logAtLevel with Level.ERROR
	 *
	 * @param inLogger          Apache Logger used for the logging.
	 * @param inMessageTemplate format string
	 * @param inMessageArgs     format string arguments
	 */
	public static void logAtError(@NotNull Logger inLogger, @NotNull String inMessageTemplate, @Nullable Object... inMessageArgs) {
		logAtLevel(inLogger, Level.ERROR, inMessageTemplate, inMessageArgs);
	}

	/**
	 * A shortcut to logAtLevel with Level.WARN
	 *
	 * @param inLogger          Apache Logger used for the logging.
	 * @param inMessageTemplate format string
	 * @param inMessageArgs     format string arguments
	 */
	public static void logAtWarn(@NotNull Logger inLogger, @NotNull String inMessageTemplate, @Nullable Object... inMessageArgs) {
		logAtLevel(inLogger, Level.WARN, inMessageTemplate, inMessageArgs);
	}

	/**
	 * A shortcut to logAtLevel with Level.INFO
	 *
	 * @param inLogger          Apache Logger used for the logging.
	 * @param inMessageTemplate format string
	 * @param inMessageArgs     format string arguments
	 */
	public static void logAtInfo(@NotNull Logger inLogger, @NotNull String inMessageTemplate, @Nullable Object... inMessageArgs) {
		logAtLevel(inLogger, Level.INFO, inMessageTemplate, inMessageArgs);
	}

	/**
	 * A shortcut to logAtLevel with Level.DEBUG
	 *
	 * @param inLogger          Apache Logger used for the logging.
	 * @param inMessageTemplate format string
	 * @param inMessageArgs     format string arguments
	 */
	public static void logAtDebug(@NotNull Logger inLogger, @NotNull String inMessageTemplate, @Nullable Object... inMessageArgs) {
		logAtLevel(inLogger, Level.DEBUG, inMessageTemplate, inMessageArgs);
	}

	/**
	 * A shortcut to logAtLevel with Level.TRACE
	 *
	 * @param inLogger          Apache Logger used for the logging.
	 * @param inMessageTemplate format string
	 * @param inMessageArgs     format string arguments
	 */
	public static void logAtTrace(@NotNull Logger inLogger, @NotNull String inMessageTemplate, @Nullable Object... inMessageArgs) {
		logAtLevel(inLogger, Level.TRACE, inMessageTemplate, inMessageArgs);
	}
}
