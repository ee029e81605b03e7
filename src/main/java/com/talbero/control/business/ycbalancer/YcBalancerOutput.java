package com.talbero.control.business.ycbalancer;

import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.model.YcBalancerModelAssertions;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;
import com.talbero.optimization.rise.search.future.SearchResult;

/**
 * Wraps a solve status event and its balancer completion event for tests. When the solve
 * succeeded, construction runs the model assertions at once. The model and search-result accessors
 * throw AssertionError unless the solve succeeded, and the failure text includes the collected
 * messages.
 */
public class YcBalancerOutput {
  final ISolveStatusEvent _event;
  final YcBalancerCompletionEvent _completionEvent;

  public YcBalancerOutput(ISolveStatusEvent inEvent) {
    _event = inEvent;
    // The cast happens before any success check, so it applies to failed solves as well.
    _completionEvent = (YcBalancerCompletionEvent) inEvent.getCompletionEvent();
    doAsserts();
  }

  private void doAsserts() {
    if (getSolveStatusEvent().isSuccess()) {
      checkModel();
      checkSerializable();
    }
  }

  private void checkModel() {
    try {
      new YcBalancerModelAssertions(getModel()).doAssert();
    }
    catch (AssertionCollectorException inE) {
      // Rethrows as AssertionError so a failed model check fails the test.
      throw new AssertionError(inE);
    }
  }

  private void checkSerializable() {
    // no serialization check is performed
  }

  public ISolveStatusEvent getSolveStatusEvent() {
    return _event;
  }

  public IYcBalancerModel getModel() {
    assertSuccess();
    return _completionEvent.getModel();
  }


  public SearchResult getSearchResult() {
    assertSuccess();
    // An empty search result becomes an AssertionError rather than a null.
    return _completionEvent.getSearchResult()
        .orElseThrow(() -> new AssertionError("search result not available"));
  }


  public YcBalancerOutput assertSuccess() {
    if (!_event.isSuccess()) {
      MessageCollector mc = _event.getMessages();
      throw new AssertionError("solve status reports failure: " + mc.toCompactString());
    }

    return this;
  }
}
