package com.talbero.control.esb.mule;

import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.autodb.emulation.AutoDbEmulationOrderResponseFactory;
import com.talbero.control.eci.emulation.DefaultEciEmulationOrderProcessor;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.IEciEmulationOrderProcessor;
import com.talbero.control.eci.emulation.IEciEmulationResponseFactory;
import com.talbero.control.esb.autodb.routers.AutoDbEmulationEciMessageRouter;
import com.talbero.framework.util.LogUtils;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;

/**
 *  The standard AutoDb emulation scenario EventCallback.
 */
public class StandardAutoDbEmulationScenarioCallback4 implements EventCallback {

  /**
   *  Constructs an instance of StandardAutoDbEmulationScenarioCallback4 with an AutoDbEmulationEciMessageRouter.
   *
   *  @param inEciEmulationContext specifies the emulation context.
   *
   *  @deprecated use the other constructor
   */
  @Deprecated
  public StandardAutoDbEmulationScenarioCallback4(@NotNull final EciEmulationContext inEciEmulationContext) {
    // The router is built from the context's active ESB configuration type.
    this(inEciEmulationContext, new AutoDbEmulationEciMessageRouter(inEciEmulationContext.getActiveEsbConfigurationTypeEnum()));
  }

  /**
   *  Constructs an instance of this class with the specified arguments.
   *
   *  @param inEciEmulationContext   specifies the emulation context.
   *  @param inEciMessageRouter      specifies the routing functionality to be used by the emulator.
   */
  public StandardAutoDbEmulationScenarioCallback4(@NotNull final EciEmulationContext inEciEmulationContext
          , @NotNull final IEciMapProcessor<Object> inEciMessageRouter) {
    _eciEmulationContext = inEciEmulationContext;
    _eciMessageRouter = inEciMessageRouter;
  }

  /**
   *  The method accepts the ECI messages for emulation.
   *
   *  @param inContext   specifies the message context, whose payload is expected to be a Map
   *  @param inComponent specifies the component
   */
  public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) {
    // Map payloads go to the order processor shared through the context. Any other payload, null
    // included, is logged and dropped without an exception.
    final Object messagePayload = inContext.getMessage().getPayload();
    LOGGER.debug("getStandardScenarioHandler received: " + messagePayload);
    if (messagePayload instanceof Map) {
      getEciEmulationOrderProcessor().processMap((Map) messagePayload);
    } else {
      final String payloadDescription = messagePayload == null ? null : String.format("class=%s", messagePayload.getClass().getName());
      LOGGER.warn(String.format("unexpected ECI message payload ignored: %s", payloadDescription));
    }
  }

  /**
   * Creates the processor at most once per context. Locking on the shared context keeps concurrent
   * callbacks from each building and installing their own.
   */
  @NotNull
  private IEciMapProcessor<Object> getEciEmulationOrderProcessor() {
    synchronized (_eciEmulationContext) {
      // An existing processor is reused even if another callback built it with a different router.
      final IEciMapProcessor<Object> currentEmulationOrderProcessor = _eciEmulationContext.getEciEmulationOrderProcessor();
      if (currentEmulationOrderProcessor != null) {
        return currentEmulationOrderProcessor;
      }

      final IEciEmulationResponseFactory eciEmulationOrderResponseFactory = new AutoDbEmulationOrderResponseFactory(_eciEmulationContext, _eciMessageRouter);
      final IEciEmulationOrderProcessor newEciEmulationOrderProcessor = new DefaultEciEmulationOrderProcessor(eciEmulationOrderResponseFactory);
      // Stored on the context so later messages and other callbacks sharing the context reuse this
      // instance.
      _eciEmulationContext.setEciEmulationOrderProcessor(newEciEmulationOrderProcessor);
      LogUtils.forceLogAtInfo(LOGGER, String.format("created(%s)", newEciEmulationOrderProcessor));
      return newEciEmulationOrderProcessor;
    }
  }

  private final EciEmulationContext _eciEmulationContext;
  private final IEciMapProcessor<Object> _eciMessageRouter;

  private static final Logger LOGGER = Logger.getLogger(StandardAutoDbEmulationScenarioCallback4.class);
}
