package com.talbero.control.business.dispatch2;

import com.talbero.optimization.portal.api.IDataProvider;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Data provider of a dispatcher: creates the dispatch requests and their contexts.
 */
public interface IDispatchDataProvider extends IDataProvider {
    /** Creates the dispatch requests. */
    List<IDispatchRequest> createDispatchRequests();

    /** Creates the dispatch context. */
    IDispatchContext createDispatchContext(IDispatchRequest inRequest);

    /** Finds the next after failure. */
    IDispatchRequest findNextAfterFailure(@NotNull IDispatchRequest inFailedRequest);

    /** Finds the next after success. */
    IDispatchRequest findNextAfterSuccess(@NotNull IDispatchRequest inSuccessRequest);
}
