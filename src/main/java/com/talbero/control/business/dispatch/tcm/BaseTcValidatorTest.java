/*
 * Base test case that gives subclasses helpers to run a Callable or CheckedRunnable in a yard 1111
 * session, rethrowing any error raised inside it. setUp and tearDown only delegate to the parent.
 */
package com.talbero.control.business.dispatch.tcm;

import com.talbero.control.BaseControlTestCase;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.CheckedRunnable;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

public class BaseTcValidatorTest extends BaseControlTestCase{

  public BaseTcValidatorTest(@NotNull final String inTestName) {
    super(inTestName);
  }

  @Override
  public void setUp() throws Exception {
    super.setUp();
  }

  @Override
  public void tearDown() throws Exception {
    super.tearDown();
  }

  /**
   * throwIfError rethrows any failure from the session, so a return value means the callable
   * completed. The result is cast unchecked to T.
   */
  public <T> T invokeCallableOnYard1111(Callable<T> inCallable) {
    PersistenceTemplate<T> pt = sessionForYard1111().invokeCallable(inCallable).throwIfError();
    return (T) pt.getResult();
  }

  /**
   * Like the callable helper, but nothing is returned; a failure is rethrown from throwIfError.
   */
  public void invokeRunnableForYard1111(CheckedRunnable inRunnable) {
    sessionForYard1111().invokeRunnable(inRunnable).throwIfError();
  }
}
