package com.talbero.control.esb.mule;

import com.talbero.control.eci.api.IEciMapProcessor;

import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;

/**
 * Routes incoming ECI message maps to a go-between at a fixed delivery URL.
 */
public class InContextEciMessageRouter extends InContextPayloadEndpointForwarder implements IEciMapProcessor<Object> {


  /**
   * Constructor. Don't expect anyone other than Spring to call this.
   *
   * @param inDeliveryUrl The endpoint URL to which received message maps should be forwarded.
   */
  public InContextEciMessageRouter(@NotNull String inDeliveryUrl) {
    // The URL is fixed for the life of the router; every map goes to this one address.
    _deliveryUrl = inDeliveryUrl;
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%x: created(deliveryUrl(%s))", this.hashCode(), _deliveryUrl));
    }
  }

  /**
   * Forwards <code>inEciMessageMap</code> to the delivery URL given at construction.
   *
   * @see com.talbero.control.eci.api.IEciMapProcessor#processMap(java.util.Map)
   */
  @Override
  @Nullable
  public Object processMap(@NotNull Map<String, Object> inEciMessageMap) {
    // This inherits the superclass failure rules: no context, an unstarted context, no client, or
    // a MuleException all yield a logged error and null.
    return forwardPayload(_deliveryUrl, inEciMessageMap);
  }

  // The log appender we'll use.
  private static final org.apache.log4j.Category LOGGER = Logger.getLogger(InContextEciMessageRouter.class);

  // Set in the constructor. Drives processMap.
  @NotNull
  private final String _deliveryUrl;

  // Not used here; the superclass keeps its own Mule context.
  @Nullable
  private MuleContext _muleContext;
}
