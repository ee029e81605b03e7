package com.talbero.control.eci.emulation;

import com.google.common.base.Function;
import com.talbero.control.eci.util.EciMessageNameEvaluator;
import com.talbero.control.esb.api.IPayloadForwarder;
import com.talbero.framework.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the payloads forwarded to it so that the test can examine them.
 */
@SuppressWarnings({"unchecked", "RawUseOfParameterizedType", "ClassTooDeepInInheritanceTree"})
public class CollectingResponseMapRouter extends EciMessageCallbacks implements IPayloadForwarder<String, Map<String, Object>> {
	@Override
	public String toString() {
		// Message names only, e.g. "A,B,".
		return formatMessageSequence("%s,");
	}

	@NotNull
	public String formatMessageSequence(@NotNull final String inFormat) {
		final StringBuilder stringBuilder = new StringBuilder(16);
		// The lock is held for the whole loop, so a concurrent forwardPayload() cannot change the
		// list while it is being iterated.
		synchronized (_routerCalls) {
			if (!_routerCalls.isEmpty()) {
				// Each entry is [address, payload, millis]. Times print relative to the first
				// entry: calls at 1000 and 1250 ms print 0 and 250.
				final Long timeZero = (Long) _routerCalls.get(0).get(2); // the time when the first message was sent/received
				for (final List<Object> routerCall : _routerCalls) {
					final String evaluatedMessageName = _eciMessageNameEvaluator.apply(routerCall.get(1));
					final String routedDestination = (String) routerCall.get(0);
					final Long timeOfReceipt = (Long) routerCall.get(2) - timeZero;
					stringBuilder.append(String.format(inFormat, evaluatedMessageName, routedDestination, timeOfReceipt));
				}
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Makes a copy of <code>Map payload</code>, adds the copy to <code>routerCalls</code>, and fires any waiting
	 * callbacks using {@link EciMessageCallbacks}.
	 *
	 * @param inEsbEndpointAddress - the destination address to which the payload needs to be sent
	 * @param inMap                - the payload/message that needs to be routed
	 */
	@Override
	public Object forwardPayload(@NotNull final String inEsbEndpointAddress, @Nullable final Map<String, Object> inMap) {
		// Shallow copy. Later changes to the sender's map are not collected, but nested values are
		// shared.
		final Map<String, Object> mapCopy = new HashMap<>(inMap);
		LogUtils.forceLogAtInfo(LOGGER, String.format("route(%s): %s", inEsbEndpointAddress, mapCopy));

		// Taken before the lock. With concurrent forwards, list order can differ from time order,
		// so a relative time may be negative.
		final long timeNowMillis = System.currentTimeMillis();
		synchronized (_routerCalls) {
			_routerCalls.add(Arrays.asList(inEsbEndpointAddress, mapCopy, timeNowMillis));
		}

		// Fired after the call is recorded, so a callback already sees it in getRouterCalls().
		fireCallbacks(mapCopy);

		return mapCopy;
	}

	/**
	 * @return a semi-deep copy (no actual copies of the <code>Lists</code> or <code>Maps</code> being made) of the
	 * internal list of calls to the <code>IPayloadForwarder&lt;String,Map&gt;</code> interface
	 */
	@NotNull
	public List<List<Object>> getRouterCalls() {
		synchronized (_routerCalls) {
			return new ArrayList<>(_routerCalls);
		}
	}

	/**
	 * Passing an <code>int</code> allows this method to obtain that response in the order it was received. The
	 * indices supplied to this method SHALL be zero-indexed.
	 *
	 * @param inIndex - zero-indexed value of the desired response data
	 * @return - a copy of the collected payload at <code>inIndex</code>
	 * @throws AssertionFailedError if <code>inIndex</code> &gt;= <code>routerCalls.size()</code>
	 */
	@NotNull
	public Map<String, Object> getResponseMap(final int inIndex) {
		synchronized (_routerCalls) {
			final int numRouterCalls = _routerCalls.size();
			// Reports a one-based number: index 2 with 2 responses reports #3 out of 2. A negative
			// index passes this check and fails in get().
			Assert.assertTrue(String.format("expected response(#%s) not found (out of %s total responses received)", inIndex + 1, numRouterCalls),
					inIndex < numRouterCalls);
			// Returns a copy, so changes made by the test do not alter the collected payload.
			return new HashMap<>((Map<String, Object>) _routerCalls.get(inIndex).get(1));
		}
	}

	/**
	 * @return - <code>int</code> number of collected router calls
	 */
	public int getRouterCallsSize() {
		synchronized (_routerCalls) {
			return _routerCalls.size();
		}
	}

	/**
	 * removes all data from <code>this.routerCalls</code>, resetting the object to be used for test method
	 */
	public void clearResults() {
		synchronized (_routerCalls) {
			_routerCalls.clear();
		}
	}

	/**
	 * Each collected call holds the endpoint address, the payload copy and the time of receipt in milliseconds.
	 */
	@NotNull
	private final List<List<Object>> _routerCalls = new ArrayList<>(10);

	@NotNull
	private final Function<Object, String> _eciMessageNameEvaluator = new EciMessageNameEvaluator();
	private static final Logger LOGGER = Logger.getLogger(CollectingResponseMapRouter.class);
}
