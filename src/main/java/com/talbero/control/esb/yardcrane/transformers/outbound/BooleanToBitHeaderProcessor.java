package com.talbero.control.esb.yardcrane.transformers.outbound;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transport.PropertyScope;

/**
 * This Mule Message Processor converts boolean outbound headers into bit strings.
 * <p/>
 * The space separated list of header names to process is read from the "boolean_headers" invocation property;
 * each non-blank outbound header in that list is replaced by "1" when it is "true" and by "0" otherwise.
 */
public class BooleanToBitHeaderProcessor implements MessageProcessor {

	@Override
	public MuleEvent process(final MuleEvent inEvent) throws MuleException {
		final MuleMessage message = inEvent.getMessage();

		// The invocation property must be present. Names are split on single spaces, so two
		// adjacent spaces yield an empty header name, which finds no header and is only logged.
		final String[] headers = ((String) message.getProperty(
				"boolean_headers",
				PropertyScope.INVOCATION)).split(" ");
		for (@NotNull final String header : headers) {
			final String currentHeader = (String) message.getProperty(header,
					PropertyScope.OUTBOUND);
			// Blank or absent headers are left as they are rather than turned into "0".
			if (StringUtils.isNotBlank(currentHeader)) {
				message.setProperty(header, booleanToBitString(currentHeader),
						PropertyScope.OUTBOUND);
			} else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.
							debug(String.format(
									"Received Null Header >%s< property not set at scope %s",
									currentHeader, PropertyScope.OUTBOUND));
				}
			}

		}
		return inEvent;
	}

	private static String booleanToBitString(@NotNull final String inCurrentHeader) {
		// Only the exact lowercase text "true" maps to "1". "TRUE", "yes" or any other text maps
		// to "0".
		return (Boolean.TRUE.toString().equals(inCurrentHeader)) ? "1" : "0";
	}

	final static Logger LOGGER = Logger.getLogger(BooleanToBitHeaderProcessor.class);
}
