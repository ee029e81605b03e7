/*
 * Holds the callables that rules queue while firing and runs them later, one by one on the calling
 * thread, in the order they were added. Each result is handed to the mutable object, if one is
 * set, so it can merge the result into a shared structure; with a null mutable the results are
 * discarded.
 */
package com.talbero.control.portal.optimization.agv.rules;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.util.BizViolation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class RulesThreadManager {

  private IRulesThreadManagerMutable _mutableObject;
  public RulesThreadManager(IRulesThreadManagerMutable inMutableObject, final String inSourceIdentifier) {
    _mutableObject = inMutableObject;
  }

  public void addToQueue(Callable<Object> inCallable) {
    _callables.add(inCallable);
  }

  /**
   * The queue is copied and cleared first, so callables queued while this runs wait for a later
   * call; the first failure logs, throws a BizViolation, and drops the rest of the snapshot.
   */
  public void waitForQueueToComplete() throws BizViolation {
    Object result;
    // Take a snapshot of the queue and empty it before running the callables
    final List<Callable<?>> copy = new ArrayList<Callable<?>>(_callables);

    _callables.clear();

    for(Callable<?> c : copy) {
      try {
        result = c.call();
        if (_mutableObject != null)
          _mutableObject.updateFieldValue(result);
      } catch (Exception e) {
        LOGGER.error("exception while running " + c, e);
        throw BizViolation.create(
                ControlPropertyKeys.ERROR__RULES_THREAD_MANAGER_WAIT_FOR_QUEUE,
                null,
                e.getLocalizedMessage());
      }
    }
  }

  public IRulesThreadManagerMutable getMutableObject() {
    return _mutableObject;
  }

  private final List<Callable<?>> _callables = new LinkedList<Callable<?>>();
  public static final String MAP_NAME = "threadManager";
  public static final Integer INTEGER_VALUE = new Integer(1);


  private static final Logger LOGGER = Logger.getLogger(RulesThreadManager.class);

}
