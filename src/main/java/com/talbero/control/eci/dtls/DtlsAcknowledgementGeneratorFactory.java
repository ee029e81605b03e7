/*
 * Acknowledgement factory for DTLS updates that never builds an acknowledgement. It reads the
 * event type of the first bus event, logs it with the problem description at debug level, and
 * returns null on every call.
 */
package com.talbero.control.eci.dtls;

import com.talbero.control.eci.IEciUpdateAcknowledgementGenerator;
import com.talbero.control.eci.api.IEciUpdateAcknowledgementGeneratorFactory;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Update acknowledgement generator factory for DTLS; currently generates no acknowledgement.
 *
 */
public class DtlsAcknowledgementGeneratorFactory implements IEciUpdateAcknowledgementGeneratorFactory {

	@SuppressWarnings("Duplicates")
	@Nullable
	@Override
	public IEciUpdateAcknowledgementGenerator getEciUpdateAcknowledgementGenerator(@NotNull Map<String,Object> inEciUpdateMessageMap,
			@NotNull IBusEvent[] inBusEvent, @Nullable String inProblemDescription) throws BizViolation {

		// The array needs at least one event. If assertions are disabled, an empty array instead
		// throws ArrayIndexOutOfBoundsException on the next line.
		assert (inBusEvent.length>0):"the bus event array is empty";

		String busEventType = inBusEvent[0].getEventType();

		// The guard skips building the String.format message when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("busEventType(%s), problemDescription(%s)", busEventType, inProblemDescription));
		}

		return null;
	}

	private static final Logger LOGGER = Logger.getLogger(DtlsAcknowledgementGeneratorFactory.class);
}
