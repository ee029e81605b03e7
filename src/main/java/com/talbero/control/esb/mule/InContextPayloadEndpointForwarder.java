package com.talbero.control.esb.mule;

import com.talbero.control.esb.api.IPayloadForwarder;
import com.talbero.control.util.ExceptionUtils;

import java.util.Collections;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.client.MuleClient;
import org.mule.api.context.MuleContextAware;

/**
 * Forwards ECI message maps to go-between endpoints related to the endpoint where the message map
 * first arrives. Uses MuleClient. MuleClient calls on the go-between run synchronously.
 * <p>
 * This class doesn't throw any exceptions. Two ways errors may arise:
 * <ul>
 * <li>At configuration time: there's no Mule context, the Mule context isn't started, or it returns no Mule client.</li>
 * <li>At runtime: the Mule client throws a MuleException.</li>
 * </ul>
 * Both result in a logged error.
 */
public class InContextPayloadEndpointForwarder implements IPayloadForwarder<String, Object>, MuleContextAware {

  /**
   * Constructor. Defers configuration to Spring.
   */
  public InContextPayloadEndpointForwarder() {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("created(%s)", super.toString()));
    }
  }

  /**
   * For logging.
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Shows the Mule context, which is null until Spring calls setMuleContext.
    return String.format("%s(%s)", super.toString(), _muleContext);
  }

  /**
   * When constructed by Spring, gets the Mule context here. Don't expect to run without one.
   *
   * @param inMuleContext
   *
   * @see #forwardPayload(String, Object)
   */
  public void setMuleContext(@Nullable MuleContext inMuleContext) {
    _muleContext = inMuleContext;
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%x: setMuleContext(%s)", this.hashCode(), _muleContext));
    }
  }

  /**
   * Forwards a payload to an HTTP endpoint whose address is given by the <code>inAddress</code>
   * endpoint URL.
   * <p>
   * Logs an error and returns null if one of the following happens:
   * <ul>
   * <li>The Mule context isn't set
   * <li>The Mule context isn't started
   * <li>There's no Mule client
   * <li>The Mule client throws an exception
   * </ul>
   *
   * @param inAddress The URL of the endpoint. Must be a Mule-compatible URL for the actual transport
   *                  (HTTP, SEDA, whatever).
   * @param inPayload The payload for the endpoint.
   *
   * @return The payload result, or null if anything goes wrong, or if the endpoint has no reply.
   * @see com.talbero.control.esb.api.IPayloadForwarder#forwardPayload(Object, Object)
   */
  @Override
  @Nullable
  public Object forwardPayload(@NotNull String inAddress, @Nullable Object inPayload) {
    // The checks run in order: context set, then started, then a client is available. The first
    // one that fails is logged and returns null.
    if (_muleContext == null) {
      LOGGER.error(String.format("%x: no Mule context; can't route(%s)", this.hashCode(), inPayload));
      return null;
    }
    if (!_muleContext.isStarted()) {
      LOGGER.error(String.format("%x: Mule context is not started; can't route(%s)", this.hashCode(), inPayload));
      return null;
    }
    final MuleClient muleClient = _muleContext.getClient();
    if (muleClient == null) {
      LOGGER.error(String.format("%x: no Mule client; can't route(%s)", this.hashCode(), inPayload));
      return null;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%x: routing(%s) to(%s)", this.hashCode(), inPayload, inAddress));
    }
    // Stays null if the forward fails, so the finally block logs null for failures and for empty
    // replies alike.
    Object result = null;
    try {
      // Note: if you ever support routing expressions, you'll have to change the method-level nullability annotations.
      result = forwardAndReturnResult(muleClient, inAddress, inPayload);
    } finally {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("%x: returning(%s)", this.hashCode(), result));
      }
    }
    return result;
  }

  /*
    * Really forwards the payload and returns the result. Called by forwardPayload.
    */
  @Nullable
  private Object forwardAndReturnResult(@NotNull MuleClient inMuleClient, @NotNull String inMuleUrl, @Nullable Object inPayload) {
    final MuleMessage muleResponse;
    try {
      // This is a synchronous send with no extra message properties; the call blocks until the
      // endpoint replies.
      muleResponse = inMuleClient.send(inMuleUrl, inPayload, Collections.emptyMap());
    } catch (MuleException muleException) {
      final String complaint = String.format("%x: %s", this.hashCode(), ExceptionUtils.getCaughtThrowableMessage(muleException, "caught"));
      LOGGER.error(complaint, muleException);
      return null;
    }
    // No response message means no reply, reported as null.
    if (muleResponse == null) {
      return null;
    }
    return muleResponse.getPayload();
  }

  // The log appender we'll use.
  private static final org.apache.log4j.Category LOGGER = org.apache.log4j.Logger.getLogger(InContextPayloadEndpointForwarder.class);

  // Used by forwardPayload, but initialized by Spring.
  private MuleContext _muleContext;
}
