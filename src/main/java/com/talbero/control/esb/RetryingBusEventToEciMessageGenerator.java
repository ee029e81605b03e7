package com.talbero.control.esb;

import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * IBusEventToEciMessageGenerator that retries its underlying IBusEventToEciMessageGenerator a configurable
 * number of times with a configurable delay between retries.
 * <p>
 * If the original IBusEventToEciMessageGenerator and all of its retries don't succeed, it allows the BizViolation
 * or runtime exception from the last attempted retry to bubble up back to the caller.
 */
@SuppressWarnings("unused")
public class RetryingBusEventToEciMessageGenerator implements IBusEventToEciMessageGenerator {
	/**
	 * Default ctor
	 */
	public RetryingBusEventToEciMessageGenerator() {
		LOGGER.debug("created");
	}

	@Nullable
	public IBusEventToEciMessageGenerator getBusEventToEciMessageGenerator() {
		return _busEventToEciMessageGenerator;
	}

	public void setBusEventToEciMessageGenerator(@Nullable final IBusEventToEciMessageGenerator inBusEventToEciMessageGenerator) {
		_busEventToEciMessageGenerator = inBusEventToEciMessageGenerator;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("setBusEventToEciMessageGenerator(%s)", inBusEventToEciMessageGenerator));
		}
	}

	@Nullable
	public Number getRetryCount() {
		return _retryCount;
	}

	public void setRetryCount(@Nullable final Number inRetryCount) {
		_retryCount = inRetryCount;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("setRetryCount(%s)", inRetryCount));
		}
	}

	@Nullable
	public Number getRetryDelayMillis() {
		return _retryDelayMillis;
	}

	public void setRetryDelayMillis(@Nullable final Number inRetryDelayMillis) {
		_retryDelayMillis = inRetryDelayMillis;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("setRetryDelayMillis(%s)", _retryDelayMillis));
		}
	}

	@Override
	public void generateEciMessages(@NotNull final IBusEvent inBusEvent, @NotNull final Collection<Map<String, Object>> inOutEciMessages) throws BizViolation {
		// With no delegate the call logs and returns normally, leaving the collection untouched,
		// so the caller sees success with no messages added.
		if (null == _busEventToEciMessageGenerator) {
			LOGGER.error("no-operation: unconfigured property(busEventToEciMessageGenerator)");
			return;
		}

		// One first try plus the retries. For example, a retry count of 2 gives 3 tries, and null
		// gives 1. A negative count still allows exactly one try, because the check below is >=.
		final int maxTryNumber = null == _retryCount ? 1 : 1 + _retryCount.intValue();

		int tryNumber = 1;
		while (true) {
			// The first try is not logged as a retry.
			if ((1 < tryNumber) && LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("executing retry(%s/%s) for(%s)", tryNumber, maxTryNumber, inBusEvent));
			}

			try {
				// The same collection is passed on every try, and nothing added by a failed try is
				// removed here.
				_busEventToEciMessageGenerator.generateEciMessages(inBusEvent, inOutEciMessages);
				break;
			}
			catch (final Exception exception) {
				final String retryMessageDelayQualifier = (null == _retryDelayMillis) ? "" : String.format(" in(%s ms)", _retryDelayMillis);
				LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(exception, String.format("while trying(%s/%s)%s for(%s)",
						tryNumber,
						maxTryNumber,
						retryMessageDelayQualifier,
						inBusEvent)), exception);

				if (tryNumber >= maxTryNumber) {
					LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(exception, "maximum number of retries exceeded; re-throwing"));
					// Rethrowing a caught Exception compiles because the try body can only throw
					// BizViolation or unchecked exceptions, so the original exception reaches the
					// caller.
					throw exception;
				}

				if (null != _retryDelayMillis) {
					try {
						Thread.sleep(_retryDelayMillis.longValue());
					}
					catch (final InterruptedException interruptedException) {
						LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(interruptedException, "interrupted"));

						// Restores the interrupt flag and stops retrying. The caller gets the last
						// generation failure, not the InterruptedException.
						Thread.currentThread().interrupt();
						throw exception;
					}
				}
			}
			++tryNumber;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static final Logger LOGGER = Logger.getLogger(RetryingBusEventToEciMessageGenerator.class);

	/**
	 * IBusEventToEciMessageGenerator to retry.
	 */
	private IBusEventToEciMessageGenerator _busEventToEciMessageGenerator;

	/**
	 * Total number of times IBusEventToEciMessageGenerator is to be retried (total execution is 1 plus this number);
	 * set it to null to execute only once without retrying.
	 */
	private Number _retryCount;

	/**
	 * Number of milliseconds to delay prior to a retry (0 means it won't delay); set it to null to retry without
	 * inserting a delay.
	 */
	private Number _retryDelayMillis;
}
