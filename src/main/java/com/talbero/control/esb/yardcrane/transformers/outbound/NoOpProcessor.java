/*
 * Passes each Mule event on exactly as it arrived, so a flow can hold a processor step that
 * changes neither the message nor its properties.
 */
package com.talbero.control.esb.yardcrane.transformers.outbound;

import org.apache.log4j.Logger;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;

/**
 * Message processor that returns the event unchanged
 */
public class NoOpProcessor implements MessageProcessor {
	@Override
	public MuleEvent process(final MuleEvent inEvent) throws MuleException {
		return inEvent;
	}
	final static Logger LOGGER = Logger.getLogger(NoOpProcessor.class);
}
