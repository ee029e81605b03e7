package com.talbero.control.business.dispatch2.mannedshuttle;

import com.talbero.control.business.dispatch2.DispatchCallable;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;

/**
 * Extends the base implementation to handle an additional failure scenario:
 * Requests whose container is planned to fail to deck in the TZ are not handled as failures.
 */
public class MannedShuttleDispatchCallable extends DispatchCallable {
  private static final org.apache.log4j.Logger LOGGER = org.apache.log4j.Logger.getLogger(MannedShuttleDispatchCallable.class);

  public MannedShuttleDispatchCallable(IDispatchContext inDispatchContext) {
    super(inDispatchContext);
  }

  /**
   * Fail-to-deck requests skip the base failure handling entirely and are only logged at debug
   * level.
   */
  @Override
  protected void handleFailure(IDispatchHandler inHandler, IDispatchRequest inRequest) {
    if (isFailToDeck(inRequest)) {
      LOGGER.debug(inRequest + " is not dispatched because it failed to deck in the transfer zone.");
    } else {
      super.handleFailure(inHandler, inRequest);
    }
  }

  /**
   * A request without the flag is treated as not planned to fail to deck.
   */
  protected boolean isFailToDeck(IDispatchRequest inRequest) {
    return inRequest.findResourceOptional(MannedShuttleDispatchKeys.REQUEST_WI_PLANNED_TO_FDEC).orElse(false);
  }

}
