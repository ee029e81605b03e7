package com.talbero.control.esb.tls.transformers.inbound;

import com.google.common.base.Optional;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.beans.tls.JobIdentification;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.esb.basetls.transformers.inbound.BaseTlsEventGeneratorUtils;
import com.talbero.control.esb.basetls.transformers.inbound.TlsDataException;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility methods for TLS bus-event generators. Supplies support methods for repetitive code.
 *
 */
public final class TlsEventGeneratorUtils extends BaseTlsEventGeneratorUtils {

	/**
	 * Retrieve internal WA gkey from a JobIdentification object.
	 *
	 * @param inJobIdentification external JobIdentification object
	 * @return found internal WA gkey, or {@code null} if a job_id can't be found
	 */
	@Nullable
	public static Long getWaGkeyFromJobID(@Nullable JobIdentification inJobIdentification, @NotNull Object inEvent) {
		// A null JobIdentification is logged and mapped to null rather than failing, so callers
		// must handle a missing gkey.
		if (inJobIdentification == null) {
			TlsTransformerUtils.logAtDebug(LOGGER, "JobIdentification for %s was null", inEvent.getClass().getSimpleName());
			return null;
		}
		String waGkeyString = inJobIdentification.getValue();
		if (waGkeyString == null) {
			TlsTransformerUtils.logAtDebug(LOGGER, "JobIdentification.getValue() for %s was null", inEvent.getClass().getSimpleName());
			return null;
		}
		// Only the text after the last dash is parsed, by the String overload below.
		return getWaGkeyFromJobID(waGkeyString, inEvent);
	}

	/**
	 * Retrieve internal WA gkey (from decomposing the supplied RequestID)
	 *
	 * @param inRequestId external Job ID, expected format: {@code "WA-<WA-gkey>-ADD"}
	 * @return internal WA gkey, or {@code null} if a job_id can't be found
	 */
	public static Long getWaGkeyFromRequestId(String inRequestId, Object inEvent) {
		if (inRequestId == null) {
			TlsTransformerUtils.logAtDebug(LOGGER, "RequestID for %s was null", inEvent.getClass().getSimpleName());
			return null;
		}
		try {
			if (inRequestId.startsWith("WA-") || inRequestId.startsWith("DT-")) {
				// Takes the text between the first and the last dash, e.g. "WA-123-ADD" gives 123.
				// With a single dash, as in "WA-123", the range is inverted and the exception path
				// returns null.
				return Long.valueOf(inRequestId.substring(inRequestId.indexOf('-') + 1, inRequestId.lastIndexOf('-')));
			} else if (inRequestId.startsWith("UFV-")) {
				// If UFV move then we are not interested in this event
				return null;
			} else {
				// Any prefix other than WA-, DT- or UFV- is logged and falls through to the null
				// return.
				TlsTransformerUtils.logAtDebug(LOGGER, "Invalid response not related to work assignment. RequestID = %s", inRequestId);
			}
		} catch (Exception ignored) {
			// A non-numeric middle part or a bad substring range yields null without a log entry,
			// unlike the job-id overload.
			return null;
		}
		return null;
	}

	/**
	 * Retrieve internal WA gkey from a Job ID.
	 *
	 * @param inJobId external Job ID, expected format: {@code "WA-<...>-<WA-gkey>"}, the gkey following the last dash
	 * @return internal WA gkey, or {@code null} if a job_id can't be found
	 */
	@Nullable
	public static Long getWaGkeyFromJobID(@Nullable String inJobId, @NotNull Object inEvent) {
		if (inJobId == null) {
			TlsTransformerUtils.logAtDebug(LOGGER, "JobId for %s was null", inEvent.getClass().getSimpleName());
			return null;
		}
		try {
			if (inJobId.startsWith("WA-") || inJobId.startsWith("DT-")) {
				// Takes everything after the last dash, e.g. "WA-X-42" gives 42 and "WA-42" gives
				// 42. A trailing dash leaves nothing to parse and lands in the catch.
				return Long.valueOf(inJobId.substring(inJobId.lastIndexOf('-') + 1, inJobId.length()));
			} else if (inJobId.startsWith("UFV-")) {
				// If UFV move then we are not interested in this event
				return null;
			} else {
				TlsTransformerUtils.logAtDebug(LOGGER, "Invalid response not related to work assignment. RequestID = %s", inJobId);
			}
		} catch (Exception ignored) {
			// Parse failures are logged with the event's class name and the raw id, then mapped to
			// null.
			TlsTransformerUtils.logAtDebug(LOGGER, LOG_S_RECEIVED_FOR_UNKNOWN_WA_S, inEvent.getClass().getSimpleName(), inJobId);
			return null;
		}
		return null;
	}

	/**
	 * Returns the CHE_ID from the provided RequestID. RequestID is expected in following format: CHE_&lt;CHE_ID&gt;-XXX[-...]
	 * i.e. "CHE_CHE-ID-101-YYY" -> "CHE-ID-101" where "CHE-ID-101" is CHE_ID
	 *
	 * @param inRequestId request-id to decompose
	 * @param inEvent     response for which acquiring theARGO CHE failed - for logging purposes
	 * @return CHE_ID extracted from request-id or {@code null}, if supplied request-id can't be decomposed as expected
	 */
	@Nullable
	public static String getCheIdFromRequestID(@Nullable String inRequestId, @NotNull Object inEvent) {
		if (inRequestId == null) {
			TlsTransformerUtils.logAtDebug(LOGGER, "RequestId for %s was null", inEvent.getClass().getSimpleName());
			return null;
		}
		try {
			String cheStautsRequestPrefix = "CHE_".toString();
			if (inRequestId.startsWith(cheStautsRequestPrefix)) {
				// Strips the "CHE_" prefix and drops the last dash-separated part, e.g.
				// "CHE_CHE-ID-101-YYY" gives "CHE-ID-101". With no dash, the negative end index
				// throws and null is returned.
				return inRequestId.substring("CHE_".length(), inRequestId.lastIndexOf('-'));
			} else {
				TlsTransformerUtils.logAtDebug(LOGGER, "Invalid response not related to CHE. RequestID = %s", inRequestId);
			}
		} catch (Exception ignored) {
			// Unlike the WA lookups, CHE ids that fail to parse are reported with their own
			// unknown-CHE message.
			TlsTransformerUtils.logAtDebug(LOGGER, LOG_S_RECEIVED_FOR_UNKNOWN_CHE_S, inEvent.getClass().getSimpleName(), inRequestId);
			return null;
		}
		return null;
	}

	/**
	 * Retrieve the {@link CheKindEnum CheKind} deduced from a WA
	 *
	 * @param inWaGkey   gkey of WA for which assigned CHE should be checked
	 * @param inEvent    for logging purposes
	 * @param inUserContext user context
	 * @return located CheKind - never {@code null}, throws exception if it can't be acquired
	 */
	@NotNull
	public static CheKindEnum retrieveWaCheKind(@NotNull Long inWaGkey, @NotNull Object inEvent, @NotNull UserContext inUserContext) {
		// Collects errors from the facade load so that they are raised before the null checks
		// below.
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		ValueSource waValueSource = EciConfigurationHelper.getEciBizFacade()
		                                                  .loadWaValues(inUserContext, mc, inWaGkey,
		                                                                ControlCompoundField.WA_CHE_KIND_ENUM,
		                                                                ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
		// Load errors take precedence over the missing-value failures that follow.
		AbstractEciEventGenerator.assertNoErrors(mc);
		failOnNull(waValueSource, S_FOR_WA_S_PROCESSING_EVENT_S, "loadWaValues failed", inWaGkey, inEvent);
		// Only the CHE kind is read here, although the move purpose is loaded as well.
		CheKindEnum cheKind = (CheKindEnum) waValueSource.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
		// A WA without a CHE kind ends in an exception, never a null return, as the method
		// contract states.
		failOnNull(cheKind, S_FOR_WA_S_PROCESSING_EVENT_S, "missing field(%s) value",
		           ControlCompoundField.WA_CHE_KIND_ENUM, inWaGkey, inEvent);
		return cheKind;
	}

	/**
	 * Retrieves supplied BusEvent name that is correct for supplied CheKind
	 *
	 * @param inCheKind       CheKind for which matching BusEventType is needed
	 * @param inAscBusEvent   BusEvent applicable for yard-crane, null if can't be generated event for supplied ASC response
	 * @param inAgvBusEvent   BusEvent applicable for AGV, null if can't be generated event for supplied AGV response
	 * @return supplied BusEvent name that is correct for supplied CheKind
	 */
	@Nullable
	public static BusEventTypeEnum chooseCheSpecificBusEvent(@NotNull CheKindEnum inCheKind,
															 @Nullable BusEventTypeEnum inAscBusEvent,
															 @Nullable BusEventTypeEnum inAgvBusEvent) {
		// Yard crane is tested first. Any kind that is neither a yard crane nor an auto shuttle
		// throws instead of returning null.
		if (Che.isYardCrane(inCheKind)) {
			// Null is still returned when the matching event argument is null.
			return inAscBusEvent;
		} else if (Che.isAutoShuttle(inCheKind)) {
			return inAgvBusEvent;
		} else {
			throw new TlsDataException(String.format("Can't match CheKind %s as supported Che!", inCheKind));
		}
	}

	/**
	 * Retrieves supplied ECI problem code that is correct for supplied CheKind
	 *
	 * @param inCheKind       CheKind for which matching problem code is needed
	 * @param inAscError      ECI problem code applicable for yard-crane
	 * @param inAgvError      ECI problem code applicable for AGV
	 * @return supplied problem code that is correct for supplied CheKind, or "ECI_UNRECOGNIZED" if there is none
	 */
	@NotNull
	public static String chooseCheSpecificError(@Nullable CheKindEnum inCheKind, @Nullable String inAscError, @Nullable String inAgvError) {
		// Unlike chooseCheSpecificBusEvent, a null or unsupported kind never throws and falls back
		// to "ECI_UNRECOGNIZED".
		if (Che.isYardCrane(inCheKind)) {
			return Optional.fromNullable(inAscError).or("ECI_UNRECOGNIZED");
		} else if (Che.isAutoShuttle(inCheKind)) {
			return Optional.fromNullable(inAgvError).or("ECI_UNRECOGNIZED");
		}
		return "ECI_UNRECOGNIZED";
	}

	/**
	 * Static utility class; no instances.
	 */
	private TlsEventGeneratorUtils() {
	}

	private static final Logger LOGGER = Logger.getLogger(TlsEventGeneratorUtils.class);

	/**
	 * Argument order is reason, WA gkey, event.
	 */
	public static final String S_FOR_WA_S_PROCESSING_EVENT_S = "%s for WA(%s) while processing(%s)";
	/**
	 * Format: "<some reason for failure> for CHE(<CHE_ID>) while processing(<TLS event>)"
	 */
	public static final String S_FOR_CHE_S_PROCESSING_EVENT_S = "%s for CHE(%s) while processing(%s)";

	//@checkstyle:off VisibilityModifier
	static final String LOG_S_RECEIVED_FOR_UNKNOWN_WA_S = "%s received for unknown WA(%s)";
	static final String LOG_S_RECEIVED_FOR_UNKNOWN_CHE_S = "%s received for unknown CHE(%s)";
	/**
	 * %d needs an integral argument such as the Long gkey.
	 */
	static final String LOG_MESSAGE_S_FOR_WA_D = "message %s received for WA(%d)";
	static final String LOG_UNSUPPORTED_S_RECEIVED = "unsupported error(%s) received";
	//@checkstyle:on VisibilityModifier
}
