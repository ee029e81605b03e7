package com.talbero.framework.esb.test;

import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;
import org.mule.tck.functional.FunctionalTestComponent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host platform's test component on the event bus: Mule's functional test component that,
 * while active, also hands each event to the callbacks added to it.
 */
public class MuleTestComponent extends FunctionalTestComponent {

    private final List<EventCallback> _eventCallbacks = new CopyOnWriteArrayList<>();
    private volatile boolean _active;

    /** @return whether the component hands events on */
    public boolean isActive() {
        return _active;
    }

    /** @param inActive whether the component hands events on */
    public void setActive(final boolean inActive) {
        _active = inActive;
    }

    /** Adds a callback that hears every event. */
    public void addEventCallback(@NotNull final EventCallback inCallback) {
        _eventCallbacks.add(inCallback);
    }

    /** Removes a callback added before. */
    public void removeEventCallback(@NotNull final EventCallback inCallback) {
        _eventCallbacks.remove(inCallback);
    }

    @Override
    public Object onCall(final MuleEventContext inContext) throws Exception {
        if (_active) {
            for (EventCallback callback : _eventCallbacks) {
                callback.eventReceived(inContext, this);
            }
        }
        return super.onCall(inContext);
    }
}
