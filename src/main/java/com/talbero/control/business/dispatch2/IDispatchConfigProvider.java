package com.talbero.control.business.dispatch2;

import com.talbero.optimization.portal.api.IConfigurationProvider;

import java.util.List;

/**
 * Configuration of a dispatcher: the handlers of a request and how often and on how many threads it runs.
 */
public interface IDispatchConfigProvider extends IConfigurationProvider {
    /** @return the handlers */
    List<IDispatchHandler> getHandlers(IDispatchRequest inRequest);

    /** @return whether it is run once */
    boolean isRunOnce();

    /** @return the delay millis */
    long getDelayMillis();

    /** @return the worker thread count */
    int getWorkerThreadCount();
}
