/*
 * Mule filter that lets every message through until it is activated. Once active, a message passes
 * only if the optional payload predicate accepts its payload, or if no predicate is set.
 */
package com.talbero.control.esb.mule;

import com.google.common.base.Predicate;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleMessage;
import org.mule.api.routing.filter.Filter;

public class CallbackFilter implements Filter {

  public CallbackFilter() {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%x: created", this.hashCode()));
    }
  }

  public void setPayloadPredicate(@Nullable Predicate<Object> inPayloadPredicate) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%x: setPayloadPredicate(%s)", this.hashCode(), inPayloadPredicate));
    }
    // With lazySet, a thread calling accept right afterwards may still see the previous predicate
    // for a short time.
    _payloadPredicateReference.lazySet(inPayloadPredicate);
  }

  public void setActive(boolean inActive) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%x: setActive(%s)", this.hashCode(), inActive));
    }
    _isActivated = inActive;
  }

  @Override
  public boolean accept(@NotNull MuleMessage inMessage) {
    // While inactive, the predicate is ignored and every message passes.
    if (!_isActivated) {
      return true;
    }
    final Predicate<Object> payloadPredicate = _payloadPredicateReference.get();
    return ((payloadPredicate != null) ? payloadPredicate.apply(inMessage.getPayload()) : true);
  }

  private static final Logger LOGGER = Logger.getLogger(CallbackFilter.class);
  private final AtomicReference<Predicate<Object>> _payloadPredicateReference =
    new AtomicReference<Predicate<Object>>();
  /**
   * Starts false, so a new filter accepts everything until setActive(true) is called.
   */
  private boolean _isActivated;
}
