/*
 * Runs one dispatch as a task: it takes the request from the context and hands the context to each
 * configured handler in order, calling process only on handlers whose shouldRun is true. After
 * each processed handler it checks the context for failure; on failure it reports it and stops, so
 * later handlers never run. The request is returned whether it succeeded, failed or was left
 * untouched.
 */
package com.talbero.control.business.dispatch2;

import com.talbero.argo.ContextHelper;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.PropertyKeyFactory;
import com.talbero.framework.util.message.MessageCollector;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class DispatchCallable implements Callable<IDispatchRequest> {

  public DispatchCallable(IDispatchContext inDispatchContext) {
    _dispatchContext = inDispatchContext;
  }

  @Override
  public IDispatchRequest call() {
    IDispatchRequest request = _dispatchContext.getDispatchRequest();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("entering dispatch for " + request + ' ' +
                   request.getCheKind() + ' ' + request.getWaMovePurpose());
    }
    // The context is set before shouldRun so the handler can consult it when deciding whether to
    // run.
    for (IDispatchHandler handler : _dispatchContext.getDispatchHandlers()) {
      handler.setDispatchContext(_dispatchContext);
      if (!handler.shouldRun()) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("shouldRun=false, skipping: " + handler.getClass().getSimpleName() + " for " + request);
        }
        continue;
      }
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(handler.getClass().getSimpleName() + " processing " + request);
      }
      handler.process();
      if (_dispatchContext.isDispatchFailed()) {
        handleFailure(handler, request);
        break;
      }
    }
    return request;
  }

  /**
   * Turns the request's failure key, failure message and the handler's class name into one text,
   * logs it, and appends it to the calling thread's message collector as a violation keyed by that
   * text.
   */
  protected void handleFailure(IDispatchHandler inHandler, IDispatchRequest inRequest) {
    final String message = inRequest + " is not dispatched: " +
                     inRequest.getFailureKey().getKey() +
                     " (" + inRequest.getFailureMessage() + ')' +
                     " class=" + inHandler.getClass().getSimpleName();

    LOGGER.debug(message);
    MessageCollector mc = ContextHelper.getThreadMessageCollector();
    mc.appendMessage(BizViolation.create(PropertyKeyFactory.valueOf(message), null));
  }

  final IDispatchContext _dispatchContext;

  private static final Logger LOGGER = Logger.getLogger(DispatchCallable.class);
}
