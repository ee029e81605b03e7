package com.talbero.control.business.dispatch2;

import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import java.util.List;

/**
 * Result of a dispatch run: its dispatch requests.
 */
public interface IDispatchCompletionEvent extends ISolveCompletionEvent {
  /** @return the dispatch requests */
  List<IDispatchRequest> getDispatchRequests();
}
