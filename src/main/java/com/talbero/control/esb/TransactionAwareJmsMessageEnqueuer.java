/*
 * Sets up the abstract JMS enqueuer with a filter that accepts every message and with a publisher,
 * which is either looked up as the "jmsMessagePublisher" bean or passed in by the caller. The two
 * overrides shape each outgoing message: one copies only three named properties from the caller's
 * map, and the other builds the queue name by putting "a4." in front of the caller's "a4QueueName"
 * value.
 */
package com.talbero.control.esb;

import com.talbero.control.esb.api.IJmsMessagePublisher;
import com.talbero.framework.business.Roastery;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The default IJmsMessageEnqueuer configured for JMS persistence.
 * <p>
 * By default, the filter method returns true for all enqueueable messages.
 */
public class TransactionAwareJmsMessageEnqueuer extends AbstractJmsMessageEnqueuer {
	/**
	 * Default ctor
	 */
	@SuppressWarnings("unused")
	public TransactionAwareJmsMessageEnqueuer() {
		// The publisher is fetched by bean name and cast once, when the object is built.
		super(NOP_FILTER, (IJmsMessagePublisher) Roastery.getBean("jmsMessagePublisher"));
	}

	/**
	 * Enabled for unit testability.
	 */
	public TransactionAwareJmsMessageEnqueuer(@NotNull final IJmsMessagePublisher inJmsMessagePublisher) {
		super(NOP_FILTER, inJmsMessagePublisher);
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	protected Function getFilter() {
		return NOP_FILTER;
	}

	@Override
	protected Map<String, Object> getJmsMessageProperties(@NotNull final Map<String, Object> inMsgProperties) {
		// Keys missing from the input are still put, with null values, because HashMap allows
		// nulls; all other input properties are dropped.
		final Map<String, Object> msgProperties = new HashMap<>();
		msgProperties.put("paramDestinationService", inMsgProperties.get("paramDestinationService"));
		msgProperties.put("JMSXGroupID", inMsgProperties.get("JMSXGroupID"));
		msgProperties.put("txAware", inMsgProperties.get("txAware"));
		return msgProperties;
	}

	@Override
	protected String getJmsQueueName(@NotNull final Map<String, Object> inMsgProperties) {
		// For example, "MockQueueName" gives "a4.MockQueueName". A missing entry gives "a4.null"
		// through string concatenation, and a value that is not a String throws
		// ClassCastException.
		return "a4." + (String) inMsgProperties.get("a4QueueName");
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static final String BEAN_ID = "transactionAwareEnqueuer";

	private static final Logger LOGGER = Logger.getLogger(TransactionAwareJmsMessageEnqueuer.class);
	/**
	 * Returns TRUE for any map, including an empty one.
	 */
	static final Function NOP_FILTER = new Function<Map<?, ?>, Boolean>() {
		@NotNull
		@Override
		public Boolean apply(@NotNull final Map<?, ?> inMessage) {
			return Boolean.TRUE;
		}
	};
}
