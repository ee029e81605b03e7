/*
 * Carries the list of dispatch requests that one completion event reports, returning the same list
 * it was given.
 */
package com.talbero.control.business.dispatch2;

import com.google.common.base.Preconditions;

import java.util.List;

public class DefaultDispatchCompletionEvent implements IDispatchCompletionEvent {

  /**
   * Rejects a null list with NullPointerException.
   */
  public DefaultDispatchCompletionEvent(List<IDispatchRequest> inRequests) {
    _requests = Preconditions.checkNotNull(inRequests);
  }

  @Override
  public List<IDispatchRequest> getDispatchRequests() {
    return _requests;
  }

  final List<IDispatchRequest> _requests;
}
