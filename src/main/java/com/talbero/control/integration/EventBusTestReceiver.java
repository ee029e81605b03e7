/*
 * Collects bus events delivered to a Mule test callback until an expected number arrive, then
 * hands them to waiting test code through a future. The callback keeps only BaseBusEvent payloads
 * whose event type is in the set given to setEventTypes, counting them against the number set by
 * setCount, while getBusEvents waits on the future with a 120-second bound. Both setters must be
 * called before events arrive, and the counter and list are never cleared.
 */
package com.talbero.control.integration;

import com.talbero.framework.events.eventbus.AbstractBusEvent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.SimpleFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * This class is responsible to receive MuleMessages and make assertions on the payload
 *
 */

public class EventBusTestReceiver {

  public void setEventTypes(Set<String> inEvents) {
    _eventTypes = inEvents;
  }

  public void setCount(int inCount) {
    _count = inCount;
  }

  public EventCallback getEventCallback() {
    return _eventCallback;
  }

  public List<AbstractBusEvent> getBusEvents() throws Exception {
    return _future.getValue(120L, TimeUnit.SECONDS);
  }

  private List<AbstractBusEvent> _busEventPayloads = Collections.synchronizedList(new ArrayList<AbstractBusEvent>());

  /**
   * Counts accepted events; the atomic counter and synchronized list keep updates consistent
   * whichever thread calls the callback.
   */
  private AtomicInteger _entered = new AtomicInteger(0);

  private SimpleFuture<List<AbstractBusEvent>> _future = new SimpleFuture<>();

  private Set<String> _eventTypes;

  private int _count;

  private EventCallback _eventCallback = new EventCallback() {

    public void eventReceived(MuleEventContext inMuleEventContext, Object inO) throws Exception {

      MuleMessage message = inMuleEventContext.getMessage();
      // Payloads that are not BaseBusEvent are ignored without being counted.
      if (message.getPayload() instanceof BaseBusEvent) {
        LOGGER.info("Message is an instance of BaseBusEvent. The correlation ID of the message is " +
            message.getCorrelationId() + "and payload is of type " + message.getPayload());
      } else {
        return;
      }

      AbstractBusEvent abstractBusEvent = (AbstractBusEvent) message.getPayload();

      String eventTypeReceived = abstractBusEvent.getEventType();

      // With no event types set, every event is dropped.
      if (_eventTypes != null && _eventTypes.contains(eventTypeReceived)) {

        _entered.incrementAndGet();
        _busEventPayloads.add((BaseBusEvent) message.getPayload());         // Note that only those events that are created are collected,
        // so there is no need to check for whether the payload object is null or not

        if (_entered.get() == _count) {
          // The future completes only when the count equals _count exactly; with _count 2 the
          // second matching event releases the list, later ones are still added but release
          // nothing, and a _count of 0 never completes.
          _future.setValue(_busEventPayloads);
        }
      }
    }
  };
  private static final Logger LOGGER = Logger.getLogger(EventBusTestReceiver.class);

}
