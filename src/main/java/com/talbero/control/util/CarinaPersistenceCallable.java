package com.talbero.control.util;

import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;

import java.util.concurrent.Callable;

/**
 * Callable that performs its work inside a Carina persistence transaction and returns the result.
 */
public abstract class CarinaPersistenceCallable<R> extends CarinaPersistenceCallback implements Callable<R> {

  /**
   * Retrieves the user context for this handler, called by {@link #call} method to retrieve the {@link UserContext} that all backend work will
   * occur with regard to.
   *
   * @return {@link UserContext}
   */
  protected abstract UserContext getUserContext();

  /**
   * Implemented with persistence work that will take place in this method
   */
  protected abstract R callInTransaction() throws Exception;

  /**
   * Final so subclasses put their work in callInTransaction. Any Throwable, checked ones included,
   * is wrapped in BizFailure because doInTransaction declares no checked exceptions.
   */
  @Override
  protected final void doInTransaction() {
    try {
      setResult(callInTransaction());
    } catch (Throwable t) {
      throw BizFailure.wrap(t);
    }
  }

  /**
   * Runs {@link #callInTransaction()} through a new {@link PersistenceTemplate}, checks the message collector and returns the result.
   */
  @Override
  public final R call() throws Exception {
    // Each call builds a new template, so each call runs in its own transaction and asks
    // getUserContext() again.
    PersistenceTemplate pt = new PersistenceTemplate(getUserContext());
    MessageCollector mc = pt.invoke(this);
    // The collector is checked before the result is read, so an error is thrown instead of a
    // result being returned.
    checkMessageCollector(mc);
    return (R) pt.getResult();
  }

  /**
   * Checks message collector, overridable so subclasses may want to do additional error handling
   *
   * @param inMessageCollector to check for {@link MessageCollector#hasError()}
   * @throws Exception if {@link MessageCollector#hasError()}
   */
  protected void checkMessageCollector(MessageCollector inMessageCollector) throws Exception {
    // Only errors throw; warnings or info messages in the collector are ignored here unless a
    // subclass overrides this method.
    if (inMessageCollector.hasError()) {
      throw CarinaUtils.convertToBizViolation(inMessageCollector);
    }
  }
}
