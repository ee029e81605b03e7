/*
 * Implements a JMS Connection entirely in memory. Each createSession returns a new MockJmsSession
 * built from the queue-lookup function and session callback fixed at construction. start, stop and
 * close only set volatile flags and log, with start throwing IllegalStateException once the
 * connection is closed. Metadata, exception-listener and connection-consumer methods throw
 * UnsupportedOperationException.
 */
package com.talbero.control.esb.jms;

import com.google.common.base.Function;
import com.talbero.framework.esb.listeners.callback.EventCallback;
import com.talbero.framework.util.LogUtils;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MockJmsConnection implements Connection {

    public MockJmsConnection(
        @NotNull Function<String, MockJmsBlockingQueue> inMockJmsBlockingQueueFunction,
        @Nullable EventCallback inSessionCallback) {

        _mockJmsBlockingQueueFunction = inMockJmsBlockingQueueFunction;
        _sessionCallback = inSessionCallback;

        LogUtils.forceLogAtDebug(LOGGER, String.format("%s created(mockJmsBlockingQueueFunction(%s))",
            this, _mockJmsBlockingQueueFunction));
    }

    @Override
    @NotNull
    public Session createSession(boolean inTransacted, int inAcknowledgeMode) {

        LogUtils.forceLogAtDebug(LOGGER,
            String.format("%s creating session(transacted(%s), acknowledgeMode(%s))",
                this, inTransacted, inAcknowledgeMode));

        // The transacted flag and acknowledge mode pass through unchanged, and every session
        // created from this connection shares the same function and callback.
        return new MockJmsSession(inTransacted, inAcknowledgeMode, _mockJmsBlockingQueueFunction, _sessionCallback);
    }

    public String getClientID() {
        return _clientId;
    }

    @Override
    public void setClientID(@Nullable String inClientId) {
        _clientId = inClientId;
        LogUtils.forceLogAtDebug(LOGGER, String.format("%s clientId(%s) set", this, _clientId));
    }

    public ConnectionMetaData getMetaData() {
        throw new UnsupportedOperationException();
    }

    public ExceptionListener getExceptionListener() {
        throw new UnsupportedOperationException();
    }

    public void setExceptionListener(ExceptionListener inExceptionListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void start() {
        LogUtils.forceLogAtDebug(LOGGER, String.format("%s starting", this));
        // Only closing blocks a restart; start after stop simply sets _isStarted again.
        if (_isClosed) {
            throw new IllegalStateException("connection is closed");
        }
        _isStarted = true;
    }

    @Override
    public void stop() {
        LogUtils.forceLogAtDebug(LOGGER, String.format("%s stopping", this));
        // _isStopped stays true even if start is called afterwards, and start does not check it.
        _isStopped = true;
        _isStarted = false;
    }

    @Override
    public void close() {
        LogUtils.forceLogAtDebug(LOGGER, String.format("%s closing", this));
        // Closing only sets the flag; it neither clears _isStarted nor reaches sessions already
        // created.
        _isClosed = true;
    }

    public ConnectionConsumer createConnectionConsumer(
        Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) {

        throw new UnsupportedOperationException();
    }

    public ConnectionConsumer createDurableConnectionConsumer(
        Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) {

        throw new UnsupportedOperationException();
    }

    private static final Logger LOGGER = Logger.getLogger(MockJmsConnection.class);
    private final Function<String, MockJmsBlockingQueue> _mockJmsBlockingQueueFunction;
    private final EventCallback _sessionCallback;
    /**
     * These fields are volatile so a value set on one thread is seen by others calling start, stop
     * or getClientID.
     */
    private volatile String _clientId;
    private volatile boolean _isStarted;
    private volatile boolean _isStopped;
    private volatile boolean _isClosed;
}
