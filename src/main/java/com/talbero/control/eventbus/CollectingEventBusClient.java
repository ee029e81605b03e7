package com.talbero.control.eventbus;

import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.events.eventbus.IBusEvent;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An IEventBusClient implementation that simply collects the published events. This can be useful for testing, for example.
 */

public class CollectingEventBusClient implements IEventBusClient {

  /**
   * The caller's collection is stored as is, not copied, so the caller sees each event as it is
   * published and owns any thread-safety it needs.
   */
  public CollectingEventBusClient(@NotNull Collection<IBusEvent> inOutEventCollection) {
      _eventCollection = inOutEventCollection;
  }

  @Override
  public void publish(@NotNull IBusEvent inEvent, @Nullable Map inMsgProperties, @NotNull IEventBusBaseResponseHandler inResponseHandler) {
    // Message properties and the response handler are ignored; the handler is never called.
    _eventCollection.add(inEvent);
  }


  //
  // Private members.
  //

  private final Collection<IBusEvent> _eventCollection;
}
