package com.talbero.control.esb;

import com.google.common.base.Function;
import com.talbero.control.eci.api.IEciBeansRegistry;
import com.talbero.control.eci.api.IEciUpdateAcknowledgementGeneratorFactory;
import com.talbero.control.esb.api.IJmsMessageData;
import com.talbero.control.esb.api.IJmsMessageProcessor;
import com.talbero.control.eventbus.processors.EciEventBusResponseHandler;
import com.talbero.control.eventbus.processors.EventBusMessageProcessingTimeLogger;
import com.talbero.control.eventbus.processors.TimingEventBusResponseHandlerWrapper;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.SimpleFuture;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Takes one JMS message, turns it into bus events through the processor registered for its
 * paramDestinationService, and publishes those events. The return value is false only when the
 * message data, its payload or its properties cannot be used.
 */
public class EciJmsJavaProcessor implements Function<IJmsMessageData, Boolean> {

  private IEciUpdateAcknowledgementGeneratorFactory _eciUpdateAcknowledgementGeneratorFactory;
  private final IEventBusClient _eventBusClient;
  private final IESBClient _esbClient;
  private final IEciBeansRegistry _eciBeansRegistry;

  /**
   * Looks up its collaborators as beans; the other constructor takes them directly.
   */
  public EciJmsJavaProcessor() {
    _esbClient = (IESBClient) Roastery.getBean("esbClient");
    _eventBusClient = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
    _eciUpdateAcknowledgementGeneratorFactory = (IEciUpdateAcknowledgementGeneratorFactory) PortalApplicationContext.getBean("eciUpdateAcknowledgementGeneratorFactory");
    _eciBeansRegistry = (IEciBeansRegistry) PortalApplicationContext.getBean("eciParamDestinationServiceBeanRegistry");
  }

  public EciJmsJavaProcessor(IESBClient inIESBClient,IEventBusClient inEventBusClient, IEciUpdateAcknowledgementGeneratorFactory inEciUpdateAcknowledgementGeneratorFactory, IEciBeansRegistry inEciBeansRegistry) {
    _esbClient = inIESBClient;
    _eventBusClient = inEventBusClient;
    _eciUpdateAcknowledgementGeneratorFactory = inEciUpdateAcknowledgementGeneratorFactory;
    _eciBeansRegistry = inEciBeansRegistry;
  }


  /**
   * Process the incoming JMS message
   * 1. Validate
   * 2. Transform to bus event list
   * 3. Send through the Event Bus
   *
   * @param inIJmsMessageData JMS Message data
   * @return Boolean - false if the message data or its payload could not be used, true otherwise.
   */
  @Override
  @NotNull
  public  Boolean apply(@Nullable IJmsMessageData inIJmsMessageData) {
    if(inIJmsMessageData == null) {
      LOGGER.error("The JMS message data is null");
      return false;
    }

    final Map<String, Object> eciMessageMap;
    try {
      if (!(inIJmsMessageData.getPayload() instanceof Map)) {
        LOGGER.error("Payload is not an instance of Map. The payload is " + ControlEsbUtil.printableJmsMessagePayload(inIJmsMessageData.getPayload()));
        return false;
      }

      //Create an UUID and add this as a key value into the eciMap for post processing in case it is needed.
      eciMessageMap = (Map<String,Object>)inIJmsMessageData.getPayload();
      // This changes the payload map in place. The id is added before the properties are checked,
      // so messages that are later skipped carry an id as well.
      eciMessageMap.put("eciMessageId", UUID.randomUUID().toString());
      LOGGER.info("The JMS message obtained " + ControlEsbUtil.printableJmsMessagePayload(inIJmsMessageData.getPayload()));


    } catch (Exception inE) {
      LOGGER.error("Payload is not of the required format. The JMS message obtained is " + inIJmsMessageData + " The Exception encountered is " + inE);
      return false;
    }


    // Check the properties and return true (without sending for processing) if they are missing
    boolean resultNotNull = checkForNull(inIJmsMessageData);

    if(resultNotNull) {
      final String destination;
      final SimpleFuture<Boolean> txSuccess;
      try {
        Map<String, Object> properties = inIJmsMessageData.getProperties();

        if (properties == null) {
          LOGGER.error("The properties are null for " + inIJmsMessageData);
          return false;
        }
        Object paramDestService = properties.get("paramDestinationService");
        // checkForNull has already required this property. The empty-string fallback applies only
        // if the second read of the properties returns something different.
        destination = paramDestService == null ? "" : paramDestService.toString();

        // If there is a txSuccess, its value is set to true when no bus event is created
        Object txSuccessProperty = properties.get("txSuccess");

        // if there is a Simple Future, keep it for the response handling
        if (txSuccessProperty != null && txSuccessProperty instanceof SimpleFuture) {
          // The future is kept for this message only.
          txSuccess = (SimpleFuture<Boolean>) txSuccessProperty;

        } else {
          txSuccess = null;
        }
        // The field holds the latest message's future only for getOrCreateSimpleFutureForTxSuccess();
        // the response handler below takes this message's own future.
        _txSuccess = txSuccess;

      } catch (IOException inE) {
        LOGGER.error("An IO Exception was encountered " + inE);
        // An IOException here also returns true without publishing anything.
        return true;
      }

      // Only beans registered under this destination are invoked.
      _eciBeansRegistry.invokeBeans(
          Collections.singletonList(destination),
          (Consumer<IJmsMessageProcessor>) jmsProcessor -> {
            final List<IBusEvent> eventList;
            try {
              eventList = (List<IBusEvent>) jmsProcessor.processMap(eciMessageMap);
            } catch (Exception exc) {
              LOGGER.error("Error generating a list of bus events from this map " + eciMessageMap, exc);
              // When event generation fails, nothing is published and the txSuccess future is left
              // untouched.
              return;
            }


            // If no bus events are generated, then the results need to be set to true
            if (txSuccess != null && eventList.isEmpty()) {
              txSuccess.setValue(Boolean.TRUE);
            }

            IEventBusResponseHandler responseHandler = new EciEventBusResponseHandler(_esbClient,
                                                                                      _eventBusClient,
                                                                                      _eciUpdateAcknowledgementGeneratorFactory,
                                                                                      eciMessageMap,
                                                                                      eventList,
                                                                                      getOrCreateSimpleFutureForTxSuccess(txSuccess));


            // All events from one message share a single response handler. Each publish wraps it
            // so that processing time is logged at DEBUG.
            for (IBusEvent busEvent : eventList) {
              ControlEsbUtil.logBusEvent(LOGGER, Level.INFO, busEvent, "Publishing");

              _eventBusClient.publish(busEvent,
                                      null,
                                      new TimingEventBusResponseHandlerWrapper(responseHandler,
                                                                               LOGGING_EVENT_BUS_MESSAGE_PROCESSING_TIME_CALLBACK));
            }
          });
      return true;
    } else {
      return true;
    }
  }

  /**
   * Returns the txSuccess future of the message, or a new future already set to true if there is none.
   * The response handler uses it to tell whether the transaction was successful or not.
   *
   * @return the simple future
   */
  SimpleFuture<Boolean> getOrCreateSimpleFutureForTxSuccess() {
    return getOrCreateSimpleFutureForTxSuccess(_txSuccess);
  }

  private SimpleFuture<Boolean> getOrCreateSimpleFutureForTxSuccess(SimpleFuture<Boolean> inTxSuccess) {
    // With no caller-supplied future, a new future already set to true is returned, so the handler
    // reports success.
    if (inTxSuccess == null) {
      SimpleFuture<Boolean> processSuccess = new SimpleFuture<Boolean>();
      processSuccess.setValue(true);
      return processSuccess;

    } else {
      return inTxSuccess;
    }
  }

  /**
   * Check the properties of the inIJmsMessageData.
   *
   * @param inIJmsMessageData the JMS message data
   * @return true if the properties exist and contain a paramDestinationService
   */
  private boolean checkForNull(@NotNull IJmsMessageData inIJmsMessageData) {
    try{
      if (inIJmsMessageData.getProperties() == null) {
        LOGGER.debug("Properties for jmsMessageData is null");
        return false;
      }
    } catch (IOException inE) {
      LOGGER.error("An IO Exception was encountered");
      return false;
    }
    // only messages with a paramDestinationService are processed
    try{
      if (inIJmsMessageData.getProperties().get("paramDestinationService") == null) {
        LOGGER.debug("No paramDestinationService was found. The properties of the JMS message: " + inIJmsMessageData.getProperties());
        return false;
      }
    } catch (IOException inE) {
      LOGGER.error("An IO Exception was encountered");
      return false;
    }
    return true;
  }

  private SimpleFuture<Boolean> _txSuccess = null;

  private static final EventBusMessageProcessingTimeLogger LOGGING_EVENT_BUS_MESSAGE_PROCESSING_TIME_CALLBACK = new EventBusMessageProcessingTimeLogger(Level.DEBUG);
  private static final Logger LOGGER = Logger.getLogger(EciJmsJavaProcessor.class);
}
