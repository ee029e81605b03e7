/*
 * Times each pass through a flow: before stores the bus event id, and last takes the start time
 * Mule supplies and logs the flow name, the id and the elapsed milliseconds. Every hook returns
 * the event unchanged.
 */
package com.talbero.control.esb.mule;

import com.talbero.framework.esb.eventbus.util.MuleEventUtils;

import org.apache.log4j.Logger;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.interceptor.AbstractEnvelopeInterceptor;
import org.mule.management.stats.ProcessingTime;

/**
 * Logs the execution time of a flow at debug level.
 */
public class CustomMuleEnvelopInterceptor extends AbstractEnvelopeInterceptor {

	@Override
	public MuleEvent last(MuleEvent inEvent, ProcessingTime inTime, long inStartTime, boolean inExceptionWasThrown) throws MuleException {
		if (LOGGER.isDebugEnabled()) {
			final long endTime = System.currentTimeMillis();
			// Elapsed time is the current wall clock minus inStartTime, so a start of 1000 and an
			// end of 1250 logs "[250] ms".
			LOGGER.debug(String.format(LOG_MSG, inEvent.getFlowConstruct().getName(), _id, (endTime - inStartTime)));
		}

		return inEvent;
	}

	@Override
	public MuleEvent before(final MuleEvent inEvent) throws MuleException {
		if (LOGGER.isDebugEnabled()) {
			_id = MuleEventUtils.getBusEventId(inEvent);
		}

		return inEvent;
	}

	@Override
	public MuleEvent after(final MuleEvent inEvent) throws MuleException {
		return inEvent;
	}

	/**
	 * Shared between before and last on the same instance; it stays "-" until before has run with
	 * debug logging enabled.
	 */
	private String _id = "-";

	private static final Logger LOGGER = Logger.getLogger(CustomMuleEnvelopInterceptor.class);
	private static final String LOG_MSG = "%s[%s] executed in [%d] ms";
}
