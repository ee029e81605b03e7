/*
 * Mule filter that accepts a message only once the configured minimum interval has passed since
 * the last accepted message, and drops the rest. Its state is a next-allowed timestamp that moves
 * forward on each acceptance.
 */
package com.talbero.control.esb.mule;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.framework.util.LogUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;
import org.mule.api.routing.filter.Filter;

/**
 * Simple filter to drop messages based on elapsed time since the last message accpeted.
 * <p/>
 *
 */
public class RateLimitingFilter implements Filter {

    public RateLimitingFilter() {
        LogUtils.forceLogAtInfo(LOGGER, String.format("creating(%s)", this));
    }

    public void setMinimumMsecBetweenMessages(long inMinimumMsecBetweenMessages) {
        _minimumMsecBetweenMessages = inMinimumMsecBetweenMessages;
        // Resetting the deadline to zero means the first message after reconfiguring is accepted.
        _minimumMsecForNextPassedMessage = 0;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s: setMinimumMsecBetweenMessages(%s)", this, inMinimumMsecBetweenMessages));
        }
    }


    @Override
    public boolean accept(@NotNull MuleMessage inMessage) {
        long timeNow = ArgoUtils.timeNowMillis();
        // Example: with a 1000 ms interval and an acceptance at 5000, the deadline is 6000. A
        // message at 5999 is dropped, and one at 6000 passes because the comparison is strict.
        if (timeNow < _minimumMsecForNextPassedMessage) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("discarding(%s)", inMessage));
            }
            return false;
        }
        // Dropped messages leave the deadline unchanged, so the interval always counts from the
        // last accepted message.
        _minimumMsecForNextPassedMessage = timeNow + _minimumMsecBetweenMessages;
        return true;
    }

    private static final Logger LOGGER = Logger.getLogger(RateLimitingFilter.class);

    private volatile long _minimumMsecForNextPassedMessage;
    private long _minimumMsecBetweenMessages;
}
