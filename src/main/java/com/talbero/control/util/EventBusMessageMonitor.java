/*
 * Passes each message payload seen by the shared Mule test component to the inherited acceptEvent
 * while started. start registers the interceptor callback and activates the component if it was
 * inactive, remembering that in _wasActive so stop undoes only what start did. All three public
 * methods are synchronized, and calls must alternate start, stop, start; repeating either throws
 * IllegalStateException.
 */
package com.talbero.control.util;

import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.LogUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * Event bus test utility class.  The event bus message monitor ties into the MuleTestComponent and passes the
 * IBusEvent payload of each received message on to the monitor.
 */
public class EventBusMessageMonitor extends ScriptExpressionEventMonitor<IBusEvent> {
    public synchronized void start()
    {
        if (_isStarted)
            throw new IllegalStateException("already started");

        try
        {
            final MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
            // Recorded so stop deactivates the component only when this monitor activated it.
            _wasActive = testComponent.isActive();
            testComponent.addEventCallback(_eventBusMessageInterceptor);
            if (!_wasActive)
                testComponent.setActive(true);

            LogUtils.forceLogAtInfo(LOGGER, "started" + (_wasActive ? "" : ", and activated event bus test component"));
        }
        finally
        {
            // Set in finally, so even if setup throws midway the monitor counts as started and
            // stop must come before another start.
            _isStarted = true;
        }
    }


    public synchronized void stop()
    {
        if (!_isStarted)
            throw new IllegalStateException("not started");

        try
        {
            final MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
            testComponent.removeEventCallback(_eventBusMessageInterceptor);
            if (!_wasActive)
                testComponent.setActive(false);

            LogUtils.forceLogAtInfo(LOGGER, "stopped" + (_wasActive ? "" : ", and deactivated event bus test component"));
        }
        finally
        {
            // Cleared in finally, so a failing teardown still allows start to be called again.
            _isStarted = false;
        }
    }


    public synchronized boolean isStarted()
    {
        return _isStarted;
    }


    private class EventBusMessageInterceptor implements EventCallback
    {
        public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent)
        {
            final MuleMessage message = inContext.getMessage();
            assert null != message : "null message";
            final Object payload = message.getPayload();

            // With assertions disabled, a payload of another type fails at the cast with
            // ClassCastException instead.
            assert payload instanceof IBusEvent : String.format("unsupported type(%s)", payload.getClass());
            acceptEvent((IBusEvent)payload);
        }
    }


    private static final Logger LOGGER = Logger.getLogger(EventBusMessageMonitor.class);

    @NotNull
    private final EventCallback _eventBusMessageInterceptor = new EventBusMessageInterceptor();

    private boolean _isStarted;
    private boolean _wasActive;
}
