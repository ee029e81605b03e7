package com.talbero.control.eventbus.processors;

import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.message.MessageCollector;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps another IEventBusResponseHandler and times how much time has passed between construction of the instance and invocation
 * of the {@code handle} method implementation.
 */
public class TimingEventBusResponseHandlerWrapper implements IEventBusResponseHandler {
    /**
     * Create new instance.
     *
     * @param inWrappedHandler                      handler to delegate to. Cannot be {@code null}.
     * @param inEventBusMessageProcessingTimeCallback   callback to register the processing time with. Cannot be {@code null}.
     */
    public TimingEventBusResponseHandlerWrapper(@NotNull IEventBusResponseHandler inWrappedHandler,
                                                @NotNull IEventBusMessageProcessingTimeCallback inEventBusMessageProcessingTimeCallback) {
        _wrappedHandler = inWrappedHandler;
        _eventBusMessageProcessingTimeCallback = inEventBusMessageProcessingTimeCallback;
    }

    /**
     * Create new instance whose processing time is logged by an {@link EventBusMessageProcessingTimeLogger}.
     *
     * @param inWrappedHandler handler to delegate to. Cannot be {@code null}.
     */
    public TimingEventBusResponseHandlerWrapper(@NotNull IEventBusResponseHandler inWrappedHandler) {
        this(inWrappedHandler, new EventBusMessageProcessingTimeLogger());
    }

    @Override
    public void handle(@NotNull IBusEvent inEvent,
                       @Nullable Map inProperties,
                       @NotNull IEventBusBaseResponseHandler.ResponseState inResponseState,
                       @NotNull MessageCollector inMessageCollector) {
        // Elapsed time is taken before delegating, so the wrapped handler's own run time is
        // excluded. Example: constructed at 1000 ms and handled at 1250 ms gives 250.
        long processingTimeMillis = System.currentTimeMillis() - _creationTimeMillis;
        _wrappedHandler.handle(inEvent, inProperties, inResponseState, inMessageCollector);
        // -1 marks "not yet handled". A second call still delegates, but it only logs an error and
        // neither overwrites the time nor registers it again.
        if (_processingTimeMillis >= 0) {
            LOGGER.error("invalid usage: handle() should only be called once");
        } else {
            _processingTimeMillis = processingTimeMillis;
            _eventBusMessageProcessingTimeCallback.registerEventBusMessageProcessingTime(inEvent, processingTimeMillis);
        }

    }

    /**
     * Returns -1 until handle has run.
     */
    public long getProcessingTimeMillis() {
        return _processingTimeMillis;
    }

    private static final Logger LOGGER = Logger.getLogger(TimingEventBusResponseHandlerWrapper.class);

    private static final long serialVersionUID = -773871663676148L;

    private long _processingTimeMillis = -1L;
    /**
     * The clock starts at construction, so create the wrapper when the message is sent.
     */
    private final long _creationTimeMillis = System.currentTimeMillis();
    private final IEventBusResponseHandler _wrappedHandler;
    private final IEventBusMessageProcessingTimeCallback _eventBusMessageProcessingTimeCallback;
}
