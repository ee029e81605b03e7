package com.talbero.control.business.dispatch2;

import com.talbero.optimization.portal.api.IDataProvider;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * Data provider of a dispatcher: creates the dispatch requests and their contexts.
 */
public interface IDispatchDataProvider extends IDataProvider {
    /** Create dispatch requests. */
    List<IDispatchRequest> createDispatchRequests();

    /** Create dispatch context. */
    IDispatchContext createDispatchContext(IDispatchRequest inRequest);

    /** Find next after failure. */
    IDispatchRequest findNextAfterFailure(@NotNull IDispatchRequest inFailedRequest);

    /** Find next after success. */
    IDispatchRequest findNextAfterSuccess(@NotNull IDispatchRequest inSuccessRequest);
}
