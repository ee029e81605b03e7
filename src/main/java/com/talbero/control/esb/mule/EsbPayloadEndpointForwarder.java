package com.talbero.control.esb.mule;

import com.google.common.collect.ImmutableMap;
import com.talbero.control.esb.api.IPayloadForwarder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;
import org.mule.api.config.MuleConfiguration;
import org.mule.api.context.MuleContextAware;
import org.mule.transport.NullPayload;

/**
 * Does routing work to a specific configuration.
 */
public class EsbPayloadEndpointForwarder implements IPayloadForwarder<String, Object>, MuleContextAware {

  /**
   * Constructor. Defers configuration with a subsequent setMuleContext call.
   */
  public EsbPayloadEndpointForwarder() {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("created(%s)", super.toString()));
    }
  }

  /**
   * When appropriate, uses superclass method and appends the Mule configuration type enum.
   * Supports logging and other usages.
   * 
   * <br>
   * @see java.lang.Object#toString()
   */
  @Override
  @NotNull
  public String toString() {
    // Shows the identity string plus the configuration type, which is null until setMuleContext
    // succeeds.
    return String.format("%s(%s)", super.toString(), _esbConfigTypeEnum);
  }

  /**
   * Note well: sets null instead of erroring out if the Mule configuration or its ID is missing,
   * or if EsbConfigurationTypeEnum.getEnum(String) finds no matching type.
   *
   * @see org.mule.api.context.MuleContextAware#setMuleContext(org.mule.api.MuleContext)
   */
  public void setMuleContext(@Nullable MuleContext inMuleContext) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%x: setMuleContext(%s)", this.hashCode(), inMuleContext));
    }
    // The type is cleared first, so a null context or any failed step leaves the forwarder unable
    // to route instead of keeping an old type.
    _esbConfigTypeEnum = null;
    if (inMuleContext == null) {
      return;
    }
    final MuleConfiguration muleConfiguration = inMuleContext.getConfiguration();
    if (muleConfiguration == null) {
      LOGGER.error(String.format(X_NO_S, this.hashCode(), "configuration"));
      return;
    }
    final String muleConfigurationId = muleConfiguration.getId();
    if (muleConfigurationId == null) {
      LOGGER.error(String.format(X_NO_S, this.hashCode(), "configuration ID"));
      return;
    }
    // The Mule configuration ID must match an EsbConfigurationTypeEnum; otherwise routing stays
    // disabled.
    final EsbConfigurationTypeEnum esbConfigTypeEnum = EsbConfigurationTypeEnum.getEnum(muleConfigurationId);
    if (esbConfigTypeEnum == null) {
      LOGGER.error(String.format(X_NO_S, this.hashCode(), String.format("matching configuration type(%s)", muleConfigurationId)));
      return;
    }
    // So far so good.
    _esbConfigTypeEnum = esbConfigTypeEnum;
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%x: esbConfigTypeEnum(%s)", this.hashCode(), esbConfigTypeEnum));
    }
  }

  /**
   * Forwards a payload through the ESB client to the endpoint whose address is given by the
   * <code>inAddress</code> endpoint URL.
   * <p>
   * Logs an error and returns null if the configuration type enum isn't set (see setMuleContext above).
   *
   * @param inAddress The URL of the endpoint. Must be a Mule-compatible URL for the actual transport
   * (HTTP, SEDA, whatever).
   * @param inPayload The payload for the endpoint.
   * @return The payload result, or null if the configuration isn't set or the endpoint has no reply.
   *
   * @see com.talbero.control.esb.api.IPayloadForwarder#forwardPayload(Object, Object)
   */
  @Override
  @Nullable
  public Object forwardPayload(@NotNull String inAddress, @Nullable Object inPayload) {
    // When no type is set, routing is refused with a logged error and null, rather than an
    // exception.
    if (_esbConfigTypeEnum == null) {
      LOGGER.error(String.format(X_CANT_ROUTE_S_TO_S, this.hashCode(), inPayload, inAddress));
      return null;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format(X_ROUTING_S_TO_S_IN_S, this.hashCode(), inPayload, inAddress, _esbConfigTypeEnum));
    }
    // The ESB client bean is looked up on every call, not cached.
    final IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
    Object result = null;
    try {
      // Exceptions from the client are not caught here and reach the caller; the finally block
      // still logs.
      result = esbClient.sendSynchronousNotification(_esbConfigTypeEnum, inAddress, inPayload, ImmutableMap.of("n4TxMode", "JOIN_JDBC"), -1);
      // NullPayload is turned into null so callers see a single "no reply" value.
      if (result instanceof NullPayload) {
        // No reply from the endpoint.
        result = null;
      }
    } finally {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("%x: returning(%s)", this.hashCode(), result));
      }
    }
    return result;
  }
  private static final Logger LOGGER = Logger.getLogger(EsbPayloadEndpointForwarder.class);
  private static final String X_NO_S = "%x: no Mule %s";
  private static final String X_CANT_ROUTE_S_TO_S = "%x: can't route(%s) to(%s)";
  private static final String X_ROUTING_S_TO_S_IN_S = "%x: routing(%s) to(%s) in(%s)";

  private EsbConfigurationTypeEnum _esbConfigTypeEnum;

}
