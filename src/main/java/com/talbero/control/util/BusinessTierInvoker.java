package com.talbero.control.util;

import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;

import org.jetbrains.annotations.NotNull;

/**
 * <p>Performs the canonical steps of:</p>
 * <ul>
 * <li>create a {@link PersistenceTemplate} for the given {@link UserContext}</li>
 * <li>invoke the {@link Invokable} within a minimal implementation of {@link CarinaPersistenceCallback}</li>
 * <li>check the resulting {@link MessageCollector} for errors</li>
 * <li>either throw BizViolation on error or return result</li>
 * </ul>
 */
public final class BusinessTierInvoker {

  /**
   * Errors collected during the transaction are thrown as BizViolation. The result cast is
   * unchecked, so a wrong R surfaces as ClassCastException at the caller's assignment.
   */
  public static <R> R invokeInBusinessTier(@NotNull UserContext inUserContext, @NotNull final Invokable<R> inInvokable) throws BizViolation {
    final PersistenceTemplate pt = new PersistenceTemplate(inUserContext);

    // the invokable runs inside the persistence callback's transaction
    MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
      protected void doInTransaction() {
        setResult(inInvokable.invoke());
      }
    });

    // convert collected errors into a BizViolation
    if (mc.hasError()) {
      throw CarinaUtils.convertToBizViolation(mc);
    }

    // Read only after the error check, so a failed transaction never returns a result.
    return (R) pt.getResult();
  }

  private BusinessTierInvoker() {
    //Utility Class
  }
}
