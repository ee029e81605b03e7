package com.talbero.control.esb.mule;

import com.talbero.framework.util.LogUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleMessage;
import org.mule.api.routing.filter.Filter;

/**
 * Filters out messages while this filter is set not to accept messages.
 */
public class EciFlowFilter implements Filter {

  /**
   * Constructor. Initially accepts messages.
   */
  public EciFlowFilter() {
    // Creation and every toggle are logged so the filter's on/off history can be traced.
    LogUtils.forceLogAtInfo(LOGGER, String.format("creating(%s)", this));
  }

  /**
   * Returns whether we're currently accepting messages.
   */
  public boolean isAcceptingMessages() {
    return _isAcceptingMessages;
  }

  /**
   * Sets whether we're currently accepting messages. Initially true.
   */
  public void setAcceptingMessages(boolean inIsAcceptingMessages) {
    // The new value is logged before it is stored.
    LogUtils.forceLogAtInfo(LOGGER, String.format("%s: setAcceptingMessages(%s)", this, inIsAcceptingMessages));
    _isAcceptingMessages = inIsAcceptingMessages;
  }

  /**
   * Returns true if we are accepting messages, false otherwise.
   *
   * @param inMessage Ignored.
   *
   * @see org.mule.api.routing.filter.Filter#accept(org.mule.api.MuleMessage)
   */
  public boolean accept(@Nullable MuleMessage inMessage) {
    // The flag is read once so the logged value is the one returned.
    final boolean isAccepting = _isAcceptingMessages;
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s: returning(%s) for(%s)", this, isAccepting, inMessage));
    }
    return isAccepting;
  }

  private static final Logger LOGGER = Logger.getLogger(EciFlowFilter.class);

  // Whether messages are accepted. Set through setAcceptingMessages; initially true.
  private boolean _isAcceptingMessages = true;
}
